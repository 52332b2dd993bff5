/*
 * Answers whether a player can craft a recipe, given by id, right now: how many batches are
 * possible and, if not, why. When batches are requested, it also queues the craft. `check` wraps
 * the shared work in player-state and exception guards. `checkRecipe` finds a nearby station
 * through `PzCraftStations.find` or a surface through the Lua bridge, then runs the game's
 * `HandcraftLogic` over the player's crafting containers. It picks one reason string in a fixed
 * priority order. `readyCrafts` runs the same check without details over a list of ids and keeps
 * those craftable at once.
 */
package dev.wasteland.projectpal;

import dev.wasteland.api.ModuleLogger;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.entity.ComponentType;
import zombie.entity.components.crafting.CraftBench;
import zombie.entity.components.crafting.CraftMode;
import zombie.entity.components.crafting.recipe.CraftRecipeData;
import zombie.entity.components.crafting.recipe.CraftRecipeManager;
import zombie.entity.components.crafting.recipe.HandcraftLogic;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoObject;
import zombie.scripting.entity.components.crafting.CraftRecipe;
import zombie.scripting.entity.components.crafting.InputScript;
import zombie.scripting.objects.CraftRecipeTag;

final class PzCrafting {
    /**
     * Upper bound on the reported batch maximum. Requests above the computed maximum get
     * quantity-exceeds-max.
     */
    static final int MAX_BATCHES = 100;

    private final ModuleLogger logger;
    private final PzLuaAccess lua;
    private final PzCraftStations stations;

    PzCrafting(ModuleLogger logger, PzLuaAccess lua, PzCraftStations stations) {
        this.logger = logger; this.lua = lua; this.stations = stations;
    }

    Availability inspect(IsoPlayer player, String id) {
        // Zero batches never queues anything, so this only reports state, ending at "ready" when
        // every check passes.
        return check(player, id, 0);
    }

    String invoke(IsoPlayer player, String id, int batches) {
        // Returns "queued" only when the Lua bridge accepted the craft; any other string is the
        // reason it was not queued.
        return check(player, id, batches).reason();
    }

    List<String> readyCrafts(IsoPlayer player, List<String> ids) {
        // A craft already in the queue blocks every id, in line with the "busy" reason that
        // checkRecipe gives.
        if (!canAct(player) || lua.hasQueuedCraft(player)) return List.of();
        var containers = lua.craftingContainers(player);
        // Containers and their items are gathered once and shared by every id in the list.
        var items = CraftRecipeManager.getAllItemsFromContainers(containers, new ArrayList<>());
        // One CraftRecipeData is reused for all ids, with the recipe swapped in on each pass. Its
        // canPerform acts as a first filter before the full checkRecipe call.
        var test = new CraftRecipeData(CraftMode.Handcraft, false, true, false, true);
        test.setCharacter(player);
        var ready = new ArrayList<String>();
        for (var id : ids) {
            var recipe = supportedRecipe(id);
            if (recipe == null) continue;
            try {
                test.setRecipe(recipe);
                if (test.canPerform(player, List.of(), items, false, containers)
                        && checkRecipe(player, recipe, 0, containers, false).reason().equals("ready")) ready.add(id);
            } catch (RuntimeException error) {
                logger.error("project-pal.crafting-preview-failed", error, "recipe=%s", id);
            }
        }
        return ready;
    }

    private CraftRecipe supportedRecipe(String id) {
        var recipe = PzRecipeCatalog.findCraft(id);
        // Missing, buildable and right-click-only recipes give null. So do recipes that need a
        // bench when no indexed entity offers one. check reports all of these as "unsupported".
        return recipe == null || recipe.isBuildableRecipe() || recipe.hasTag(CraftRecipeTag.RIGHT_CLICK_ONLY)
                || needsBench(recipe) && !stations.hasBench(recipe) ? null : recipe;
    }

    private Availability check(IsoPlayer player, String id, int batches) {
        if (!canAct(player)) return unavailable("player-unavailable");
        try {
            lua.releaseFinishedStation(false);
            var recipe = supportedRecipe(id);
            if (recipe == null) return unavailable("unsupported");
            var containers = lua.craftingContainers(player);
            return checkRecipe(player, recipe, batches, containers, true);
        } catch (RuntimeException error) {
            // Any runtime failure is logged with the id and batch count, then reported as the
            // generic "unavailable".
            logger.error("project-pal.crafting-failed", error, "recipe=%s batches=%d", id, batches);
            return unavailable("unavailable");
        }
    }

    private Availability checkRecipe(
            IsoPlayer player, CraftRecipe recipe, int batches, ArrayList<ItemContainer> containers, boolean details) {
        var needsBench = needsBench(recipe);
        // A recipe that needs a bench is refused while the player is in a vehicle.
        if (needsBench && player.getVehicle() != null) return unavailable("player-unavailable");
        var match = needsBench ? PzCraftStations.find(player, recipe, object -> lua.canOpenStation(player, object)) : null;
        var station = match == null ? null : match.free();
        var bench = station == null ? null : (CraftBench) station.getComponent(ComponentType.CraftBench);
        // Any-surface recipes use a surface found through Lua. Other recipes reuse the station,
        // which stays null for in-hand recipes.
        var surface = recipe.isAnySurfaceCraft() ? lua.findCraftSurface(player) : station;
        // Quick path for readyCrafts: a missing station or surface ends the check before
        // HandcraftLogic is built.
        if (!details && (needsBench && station == null || recipe.isAnySurfaceCraft() && surface == null)) return unavailable("blocked");
        var logic = new HandcraftLogic(player, bench, surface);
        logic.setContainers(containers);
        logic.setManualSelectInputs(true);
        logic.setRecipe(recipe);
        var canCraft = logic.canPerformCurrentRecipe();
        if (!details) return unavailable(canCraft ? "ready" : "blocked");
        // The possible count is capped at MAX_BATCHES and raised to 1 when crafting is possible.
        // For example, 250 possible gives 100, and 0 possible with canCraft true gives 1.
        var max = Math.min(MAX_BATCHES, logic.getPossibleCraftCount(canCraft));
        if (canCraft) max = Math.max(1, max);
        var inputs = recipe.getIoLines().stream()
                .filter(InputScript.class::isInstance).map(InputScript.class::cast)
                .map(input -> {
                    // Selected uses for each input line: NaN or infinite values become 0, and
                    // negatives are clamped to 0.
                    var selected = logic.getInputUses(input);
                    return new Requirement(
                            logic.isInputSatisfied(input), Double.isFinite(selected) ? Math.max(0, selected) : 0
                    );
                }).toList();
        String reason;
        // Only the first failing condition is reported, in this order: busy, station, surface,
        // character, inputs, general block, quantity. When all pass, a positive batch count tries
        // to queue (queued, or blocked if Lua refuses), and zero gives ready.
        if (lua.hasQueuedCraft(player)) reason = "busy";
        else if (match != null && station == null) reason = match.occupied() ? "station-in-use" : "station-required";
        else if (recipe.isAnySurfaceCraft() && !logic.isCharacterInRangeOfWorkbench()) reason = "surface-required";
        else if (!CraftRecipeManager.isValidRecipeForCharacter(recipe, player, null, containers)) reason = "character-requirements";
        else if (inputs.stream().anyMatch(input -> !input.satisfied())) reason = "missing-inputs";
        else if (!canCraft) reason = "blocked";
        else if (batches > max) reason = "quantity-exceeds-max";
        else reason = batches > 0 && lua.queueCraft(player, logic, batches) ? "queued" : batches > 0 ? "blocked" : "ready";
        // The station name is filled only when a free bench was found.
        return new Availability(reason, inputs, station == null ? null : PzCraftStations.name(station), max);
    }

    private static boolean needsBench(CraftRecipe recipe) {
        // Recipes that are neither in-hand nor any-surface need a bench within reach.
        return !recipe.isInHandCraftCraft() && !recipe.isAnySurfaceCraft();
    }

    private static boolean canAct(IsoPlayer player) {
        // A null current square rules the player out, since the station search starts from that
        // square.
        return !player.isDead() && !player.isAsleep() && !player.isDraggingCorpse() && player.getCurrentSquare() != null;
    }

    private static Availability unavailable(String reason) {
        // Early failures carry no inputs, no station and a maximum of zero batches.
        return new Availability(reason, List.of(), null, 0);
    }

    record Requirement(boolean satisfied, double selected) {}
    /**
     * inputs follows the recipe's input lines in order. maxBatches is 0 on early failures.
     */
    record Availability(String reason, List<Requirement> inputs, String station, int maxBatches) {}
}
