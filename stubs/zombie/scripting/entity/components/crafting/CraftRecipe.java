// Stand-in for the game's craft recipe script: plain fields the host sets, its input and output
// lines in order.
package zombie.scripting.entity.components.crafting;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.scripting.objects.BaseScriptObject;
import zombie.scripting.objects.CraftRecipeTag;

public final class CraftRecipe extends BaseScriptObject {
    public final String name;
    public String translationName;
    public String category = "";
    public String modName;
    public String modID = "";
    public boolean needToBeLearn;
    public boolean anySurfaceCraft;
    public boolean inHandCraft;
    public boolean buildable;
    public boolean canBeDoneFromFloor;
    public final Set<CraftRecipeTag> recipeTags = EnumSet.noneOf(CraftRecipeTag.class);
    /** Free-form tags that processors query by. */
    public final Set<String> tags = new HashSet<>();
    public final List<RequiredSkill> requiredSkills = new ArrayList<>();
    public final List<Object> ioLines = new ArrayList<>();

    public CraftRecipe(String module, String name) {
        super(module);
        this.name = name;
        translationName = name;
    }

    public String getName() {
        return name;
    }

    public String getScriptObjectFullType() {
        return getModule().getName() + "." + name;
    }

    public int getRequiredSkillCount() {
        return requiredSkills.size();
    }

    public RequiredSkill getRequiredSkill(int index) {
        return requiredSkills.get(index);
    }

    public boolean isAnySurfaceCraft() {
        return anySurfaceCraft;
    }

    public boolean isInHandCraftCraft() {
        return inHandCraft;
    }

    public boolean isBuildableRecipe() {
        return buildable;
    }

    public boolean hasTag(CraftRecipeTag tag) {
        return recipeTags.contains(tag);
    }

    public String getTranslationName() {
        return translationName;
    }

    public String getCategory() {
        return category;
    }

    public String getModName() {
        return modName;
    }

    public String getModID() {
        return modID;
    }

    public boolean needToBeLearn() {
        return needToBeLearn;
    }

    public List<Object> getIoLines() {
        return ioLines;
    }

    public boolean isCanBeDoneFromFloor() {
        return canBeDoneFromFloor;
    }

    public List<InputScript> getInputs() {
        return ioLines.stream().filter(InputScript.class::isInstance).map(InputScript.class::cast).toList();
    }

    /** How many times the items can fill every item input, each item used once. */
    public int craftCount(List<InventoryItem> items, IsoPlayer player) {
        int count = Integer.MAX_VALUE;
        for (InputScript input : getInputs()) {
            long usable = items.stream().filter(item -> input.canUseItem(item, player)).count();
            count = (int) Math.min(count, usable / Math.max(1, (long) Math.ceil(input.getAmount())));
        }
        return count == Integer.MAX_VALUE ? 1 : count;
    }

    public record RequiredSkill(Perk perk, int level) {
        public Perk getPerk() {
            return perk;
        }

        public int getLevel() {
            return level;
        }
    }

    public record Perk(String name) {
        public String getName() {
            return name;
        }
    }
}
