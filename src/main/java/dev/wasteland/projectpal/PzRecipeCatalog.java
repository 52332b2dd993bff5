/*
 * Builds a paged list of the enabled, non-debug recipes from the game's ScriptManager, in four
 * groups: craft, buildable, legacy and evolved; legacy and evolved recipes must also not be
 * hidden. Requesting cursor 0 refreshes the stations and rebuilds a list of suppliers, and later
 * cursors reuse that list. Each supplier turns one script object into an Entry only when its page
 * is read, normalising inputs and outputs into Line values whose choices are resolved items.
 * findCraft reverses the craft id scheme that collect builds, so the two must change together.
 */
package dev.wasteland.projectpal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import zombie.entity.components.resources.ResourceType;
import zombie.scripting.ScriptManager;
import zombie.scripting.entity.components.crafting.CraftRecipe;
import zombie.scripting.entity.components.crafting.InputScript;
import zombie.scripting.entity.components.crafting.OutputScript;
import zombie.scripting.objects.BaseScriptObject;
import zombie.scripting.objects.EvolvedRecipe;
import zombie.scripting.objects.Item;
import zombie.scripting.objects.Recipe;

final class PzRecipeCatalog {
    static final int PAGE_SIZE = 12;

    record Choice(String fullType, String name) {}

    /**
     * amount is the minimum and maxAmount is never below it; chance is 1 everywhere except craft
     * outputs, which take it from the script.
     */
    record Line(List<Choice> choices, String label, double amount, double maxAmount, String unit, boolean retained, double chance) {}

    /**
     * id carries a craft:, build:, legacy: or evolved: prefix, and family is craft, construction,
     * legacy or evolved to match.
     */
    record Entry(String id, String name, String family, String category, String source, String modId, String setup, boolean learn, List<String> skills, List<Line> inputs, List<Line> outputs) {}

    record Page(Integer nextCursor, List<Entry> recipes) {}

    /**
     * Set by collect only on page(0); until then it is empty, so every cursor returns an empty
     * page. Entries are built from these suppliers when a page is read, so they reflect script
     * data at that moment.
     */
    private List<Supplier<Entry>> recipes = List.of();
    private final PzCraftStations stations;

    PzRecipeCatalog(PzCraftStations stations) {
        this.stations = stations;
    }

    /**
     * With 30 suppliers, cursor 0 returns entries 0 to 11 with next cursor 12, cursor 24 returns
     * the last 6 with a null next cursor, and cursor 30 returns an empty page.
     */
    Page page(int cursor) {
        if (cursor == 0) {
            // Stations are refreshed only when the list is rebuilt, so later pages read whatever
            // state this refresh left.
            stations.refresh();
            recipes = collect();
        }
        if (cursor >= recipes.size()) {
            return new Page(null, List.of());
        }
        int end = Math.min(recipes.size(), cursor + PAGE_SIZE);
        return new Page(end == recipes.size() ? null : end,
            recipes.subList(cursor, end).stream().map(Supplier::get).toList());
    }

    /**
     * Craft, buildable, legacy and evolved recipes are added in that order, and this order fixes
     * cursor positions, so reordering shifts every later page.
     */
    private List<Supplier<Entry>> collect() {
        ScriptManager scripts = ScriptManager.instance;
        List<Supplier<Entry>> list = new ArrayList<>();
        // Duplicate names are counted among visible recipes only, the same set findCraft searches.
        List<CraftRecipe> active = scripts.getAllCraftRecipes().stream()
            .filter(PzRecipeCatalog::visible).toList();
        HashSet<String> names = new HashSet<>();
        HashSet<String> ambiguous = new HashSet<>();
        for (CraftRecipe recipe : active) {
            // A name enters ambiguous on its second appearance, so two visible recipes named Saw
            // would each take their full script type as id.
            if (!names.add(recipe.getName())) ambiguous.add(recipe.getName());
        }
        // Recipes sharing a name are identified by their full script type instead.
        for (CraftRecipe recipe : active) {
            String id = ambiguous.contains(recipe.getName())
                ? recipe.getScriptObjectFullType() : recipe.getName();
            list.add(() -> modern(recipe, "craft:" + id, false));
        }
        for (CraftRecipe recipe : scripts.getAllBuildableRecipes()) {
            // Buildable ids always use the plain name with no ambiguity check, and findCraft
            // returns null for them because of the build: prefix.
            if (visible(recipe)) list.add(() -> modern(recipe, "build:" + recipe.getName(), true));
        }
        for (Recipe recipe : scripts.getAllRecipes()) {
            if (visible(recipe) && !recipe.hidden) list.add(() -> legacy(recipe));
        }
        for (EvolvedRecipe recipe : scripts.getAllEvolvedRecipesList()) {
            if (visible(recipe) && !recipe.isHidden()) list.add(() -> evolved(recipe));
        }
        return list;
    }

    private static boolean visible(BaseScriptObject recipe) {
        return recipe != null && recipe.isEnabled() && !recipe.isDebugOnly();
    }

    /**
     * A full script type match returns at once, meeting a second visible recipe with the plain
     * name returns null, and a single name match is returned after the scan, which fits collect
     * giving duplicated names full-type ids.
     */
    static CraftRecipe findCraft(String id) {
        if (!id.startsWith("craft:")) return null;
        String name = id.substring("craft:".length());
        CraftRecipe match = null;
        for (CraftRecipe recipe : ScriptManager.instance.getAllCraftRecipes()) {
            if (!visible(recipe)) continue;
            if (name.equals(recipe.getScriptObjectFullType())) return recipe;
            if (!name.equals(recipe.getName())) continue;
            if (match != null) return null;
            match = recipe;
        }
        return match;
    }

    /**
     * Skill text is the perk name followed by the level. Setup is chosen in order: construction,
     * any work surface, in-hand craft, then the stations lookup. The source falls back to the
     * module name when no mod name is set.
     */
    private Entry modern(CraftRecipe recipe, String id, boolean construction) {
        ArrayList<String> skills = new ArrayList<>();
        for (int i = 0; i < recipe.getRequiredSkillCount(); i++) {
            CraftRecipe.RequiredSkill skill = recipe.getRequiredSkill(i);
            skills.add(skill.getPerk().getName() + " " + skill.getLevel());
        }
        String setup = construction ? "Place in world"
            : recipe.isAnySurfaceCraft() ? "Work surface"
            : recipe.isInHandCraftCraft() ? "Handcraft" : stations.setup(recipe);
        // Inputs and outputs each keep script order; an IO line that is neither InputScript nor
        // OutputScript is dropped.
        return new Entry(id, name(recipe.getTranslationName(), recipe.getName()),
            construction ? "construction" : "craft", name(recipe.getCategory(), ""),
            name(recipe.getModName(), module(recipe)), name(recipe.getModID(), ""),
            setup, recipe.needToBeLearn(), skills,
            recipe.getIoLines().stream().filter(InputScript.class::isInstance)
                .map(InputScript.class::cast).map(PzRecipeCatalog::input).toList(),
            recipe.getIoLines().stream().filter(OutputScript.class::isInstance)
                .map(OutputScript.class::cast).map(PzRecipeCatalog::output).toList());
    }

    /**
     * An Item line either accepts any item, giving a label and no choices, or lists its distinct
     * candidates; Fluid and Energy lines describe themselves through the label.
     */
    private static Line input(InputScript script) {
        List<Choice> choices = List.of();
        String label = "";
        switch (script.getResourceType()) {
            case Item -> {
                if (script.isAcceptsAnyItem()) label = "Any qualifying item";
                else choices = script.getPossibleInputItems().stream()
                    .map(PzRecipeCatalog::choice).distinct().toList();
            }
            case Fluid -> label = script.getInputFluidFilterDisplayName();
            case Energy -> label = script.isAcceptsAnyEnergy() ? "Any energy"
                : String.join(" / ", script.getPossibleInputEnergies().stream()
                    .map(value -> value.getDisplayName()).toList());
            // The unit switch below covers all four resource types without a default, so only Any
            // reaches this branch.
            default -> label = "Recipe resource";
        }
        String unit = switch (script.getResourceType()) {
            // The uses unit depends only on the first candidate being used partially; with no
            // candidates the unit is empty.
            case Item -> script.getPossibleInputItems().stream().findFirst()
                .filter(script::isUsesPartialItem).map(ignored -> "uses").orElse("");
            case Fluid -> "L";
            case Energy, Any -> "";
        };
        return line(choices, label, script.getAmount(), script.getMaxAmount(), unit, script.isKeep(), 1F);
    }

    /**
     * Outputs are never retained, and only Fluid outputs get the L unit.
     */
    private static Line output(OutputScript script) {
        List<Choice> choices = List.of();
        String label = "";
        String unit = "";
        switch (script.getResourceType()) {
            case Item -> choices = script.getPossibleResultItems().stream()
                .map(PzRecipeCatalog::choice).distinct().toList();
            case Fluid -> {
                label = String.join(" / ", script.getPossibleResultFluids().stream()
                    .map(value -> value.getDisplayName()).toList());
                unit = "L";
            }
            case Energy -> label = String.join(" / ", script.getPossibleResultEnergies().stream()
                .map(value -> value.getDisplayName()).toList());
            default -> label = "Recipe resource";
        }
        return line(choices, label, script.getAmount(), script.getMaxAmount(), unit, false,
            script.getChance());
    }

    /**
     * Each source becomes one input line: a use above 0, such as 0.5, gives amount 0.5 with unit
     * uses, otherwise the amount is the source count with no unit.
     */
    private static Entry legacy(Recipe recipe) {
        String module = module(recipe);
        List<Line> inputs = recipe.getSource().stream().map(source -> {
            List<Choice> choices = source.getItems().stream()
                .map(type -> choice(type, module)).distinct().toList();
            return line(choices, "", source.getUse() > 0F ? source.getUse() : source.getCount(),
                0F, source.getUse() > 0F ? "uses" : "", source.isKeep(), 1F);
        }).toList();
        ArrayList<Recipe.Result> results = recipe.getResults();
        // The single result is used only when the results list is empty; with neither, outputs
        // stay empty.
        List<Recipe.Result> outputs = results.isEmpty() && recipe.getResult() != null
            ? List.of(recipe.getResult()) : results;
        ArrayList<String> skills = recipe.getRequiredSkills();
        return new Entry("legacy:" + recipe.getFullType(), name(recipe.getName(), recipe.getOriginalname()),
            "legacy", "", module, "", name(recipe.getNearItem(), ""), false,
            skills == null ? List.of() : skills, inputs,
            outputs.stream().map(result -> line(List.of(choice(result.getFullType(), module)),
                "", result.getCount(), 0F, "", false, 1F)).toList());
    }

    /**
     * Possible items are sorted by full type and deduplicated on it, keeping the first, so
     * additions list each type once in a stable order.
     */
    private static Entry evolved(EvolvedRecipe recipe) {
        String module = module(recipe);
        LinkedHashMap<String, Choice> options = new LinkedHashMap<>();
        recipe.getPossibleItems().stream().sorted(Comparator.comparing(item -> item.getFullType()))
            .forEach(item -> options.putIfAbsent(item.getFullType(), choice(item.getFullType(), module)));
        ArrayList<Line> inputs = new ArrayList<>();
        if (recipe.getBaseItem() != null) {
            inputs.add(line(List.of(choice(recipe.getBaseItem(), module)), "Base dish",
                1F, 1F, "", false, 1F));
        }
        if (!options.isEmpty()) {
            inputs.add(line(List.copyOf(options.values()), "Possible additions", 0F, 0F, "",
                false, 1F));
        }
        // The output is present only when the raw resultItem field is set, though its choice is
        // built from getFullResultItem.
        List<Line> outputs = recipe.resultItem == null ? List.of()
            : List.of(line(List.of(choice(recipe.getFullResultItem(), module)), "", 1F, 1F, "",
                false, 1F));
        return new Entry("evolved:" + module + "." + recipe.getUntranslatedName(),
            name(recipe.getName(), recipe.getUntranslatedName()), "evolved", "Cooking",
            module, "", "", false, List.of(), inputs, outputs);
    }

    /**
     * A blank label becomes empty, and the maximum is raised to at least the amount, so amount 2
     * with maximum 0 gives 2 to 2.
     */
    private static Line line(List<Choice> choices, String label, float amount, float maxAmount,
        String unit, boolean retained, float chance) {
        double minimum = decimal(amount);
        return new Line(choices, name(label, ""),
            minimum, Math.max(minimum, decimal(maxAmount)), unit, retained, decimal(chance));
    }

    // Converts through the float's shortest text form so e.g. 0.1F becomes 0.1 rather than 0.10000000149.
    private static double decimal(float value) {
        return Float.isFinite(value) ? Double.parseDouble(Float.toString(value)) : 0D;
    }

    private static Choice choice(Item item) {
        return new Choice(item.getFullName(), item.getDisplayName());
    }

    /**
     * An unqualified type is looked up in the recipe's module and then in Base, for Nails in
     * module Farm first Farm.Nails then Base.Nails; if neither exists the choice keeps the
     * module-qualified type and the raw type as its name.
     */
    private static Choice choice(String type, String module) {
        String fullType = type.contains(".") ? type : module + "." + type;
        Item item = ScriptManager.instance.getSpecificItem(fullType);
        if (item == null && !type.contains(".")) item = ScriptManager.instance.getSpecificItem("Base." + type);
        return item == null ? new Choice(fullType, type) : choice(item);
    }

    private static String module(BaseScriptObject recipe) {
        return recipe.getModule() == null ? "" : recipe.getModule().getName();
    }

    /**
     * Null or blank values fall back, and a null fallback gives an empty string, so the result is
     * never null.
     */
    private static String name(String value, String fallback) {
        return value == null || value.isBlank() ? fallback == null ? "" : fallback : value;
    }
}
