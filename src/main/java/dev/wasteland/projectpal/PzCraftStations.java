/*
 * Maps craft recipes to the names of the workstations and processing entities that can run them,
 * and finds a usable workstation near a player. `refresh` builds the recipe-to-names index from
 * every enabled, non-debug entity script with an enabled UI config. If `refresh` was never called,
 * the index is built on the first lookup. `hasBench` and `setup` read the index through
 * `stations`. `find` works on live world objects instead: it scans the squares around the player
 * for a reachable bench that offers the recipe. `name` turns either kind of entity into a display
 * label.
 */
package dev.wasteland.projectpal;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;

import zombie.characters.IsoPlayer;
import zombie.entity.ComponentType;
import zombie.entity.components.crafting.CraftBench;
import zombie.entity.components.crafting.recipe.CraftRecipeManager;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.scripting.ScriptManager;
import zombie.scripting.entity.ComponentScript;
import zombie.scripting.entity.GameEntityScript;
import zombie.scripting.entity.components.crafting.CraftBenchScript;
import zombie.scripting.entity.components.crafting.CraftLogicScript;
import zombie.scripting.entity.components.crafting.CraftRecipe;
import zombie.scripting.entity.components.ui.UiConfigScript;

final class PzCraftStations {
    /**
     * Null until the first refresh. Each refresh swaps in a fully built map, so readers never see
     * a half-filled index. Recipes that no entity offers have no entry.
     */
    private Map<CraftRecipe, Stations> index;

    boolean hasBench(CraftRecipe recipe) { var stations = stations(recipe); return stations != null && !stations.benches().isEmpty(); }
    String setup(CraftRecipe recipe) {
        var stations = stations(recipe);
        // Benches win over processors, so a recipe offered by both is labelled only by its
        // benches, joined in sorted order, e.g. "Workstation: A / B".
        if (stations != null && !stations.benches().isEmpty()) return "Workstation: " + String.join(" / ", stations.benches());
        if (stations != null && !stations.processors().isEmpty()) return "Processor: " + String.join(" / ", stations.processors());
        return "Workstation or recipe-specific setup";
    }

    /**
     * `free` is the nearest usable bench, or null. `occupied` records whether any matching bench
     * used by another player was met during the scan, so it can be true even when `free` is set.
     */
    record Match(IsoObject free, boolean occupied) {}

    /**
     * Sorted sets keep names alphabetical for the joined label in setup, and collapse the same
     * name coming from several entities.
     */
    private record Stations(SortedSet<String> benches, SortedSet<String> processors) {
        Stations() { this(new TreeSet<>(), new TreeSet<>()); }
    }

    void refresh() {
        var next = new HashMap<CraftRecipe, Stations>();
        for (var entity : ScriptManager.instance.getAllGameEntities()) {
            // Disabled and debug-only scripts, and scripts without an enabled UI config, are
            // skipped. A recipe offered only through them gets no entry, and hasBench reports
            // false for it.
            if (!entity.isEnabled() || entity.isDebugOnly()) continue;
            var ui = (UiConfigScript) entity.getComponentScriptFor(ComponentType.UiConfig);
            if (ui == null || !ui.isUiEnabled()) continue;
            var bench = (CraftBenchScript) entity.getComponentScriptFor(ComponentType.CraftBench);
            if (bench != null) {
                var name = name(entity);
                for (var recipe : bench.getRecipes()) {
                    next.computeIfAbsent(recipe, ignored -> new Stations()).benches().add(name);
                }
            }
            for (var component : entity.getComponentScripts()) {
                // Processors list no recipes directly: their tag query is resolved through the
                // recipe manager, and a component without a query adds nothing.
                if (component instanceof CraftLogicScript processor && processor.getRecipeTagQuery() != null) {
                    for (var recipe : CraftRecipeManager.queryRecipes(processor.getRecipeTagQuery())) {
                        next.computeIfAbsent(recipe, ignored -> new Stations()).processors().add(name(entity));
                    }
                }
            }
        }
        index = next;
    }

    private Stations stations(CraftRecipe recipe) {
        // Lazy build: if refresh was never called, the first lookup pays for a full scan of all
        // entity scripts.
        if (index == null) refresh();
        return index.get(recipe);
    }

    static String name(IsoObject object) {
        return name(object.getEntityScript());
    }

    private static String name(GameEntityScript entity) {
        var name = entity.getDisplayNameDebug();
        // Falls back to the script name with underscores turned into spaces when the display name
        // is null, blank or the default placeholder key; a script named Big_Oven becomes "Big
        // Oven".
        if (name == null || name.isBlank() || name.equals("EC_Entity_DisplayName_Default")) {
            name = entity.getName().replace('_', ' ');
        }
        return name;
    }


    /**
     * Scans a 7x7 block of squares centred on the player, on the player's floor. nearest starts at
     * 3 and shrinks to each accepted bench's distance, so a square is examined only if it is
     * closer than 3 and closer than the current best. Rows run from low y to high y, so on a
     * distance tie the first bench met stays.
     */
    static Match find(IsoPlayer player, CraftRecipe recipe, Predicate<IsoObject> canOpen) {
        var origin = player.getCurrentSquare();
        IsoObject free = null;
        var nearest = 3f;
        var occupied = false;
        for (var y = origin.getY() - 3; y <= origin.getY() + 3; y++) {
            for (var x = origin.getX() - 3; x <= origin.getX() + 3; x++) {
                var square = origin.getCell().getGridSquare(x, y, origin.getZ());
                if (square == null) continue;
                var distance = square.DistToProper(player);
                if (distance >= nearest) continue;
                for (var i = 0; i < square.getObjects().size(); i++) {
                    var object = square.getObjects().get(i);
                    var bench = (CraftBench) object.getComponent(ComponentType.CraftBench);
                    // A bench counts only if its component is valid, it has an entity script for
                    // naming, it lists the recipe, it is reachable from the player's square, and
                    // the caller's canOpen test passes.
                    if (bench == null || !bench.isValid() || object.getEntityScript() == null
                            || !bench.getRecipes().contains(recipe) || !origin.canReachTo(square)
                            || !canOpen.test(object)) continue;
                    // A bench used by another player only sets occupied and the search continues.
                    // A free one becomes the best so far, and the rest of that square's objects
                    // are skipped.
                    if (object.getUsingPlayer() != null && !object.isUsingPlayer(player)) occupied = true;
                    else { free = object; nearest = distance; break; }
                }
            }
        }
        return new Match(free, occupied);
    }
}
