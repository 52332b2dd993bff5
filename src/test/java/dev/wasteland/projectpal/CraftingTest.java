/*
 * Checks crafting and processing through Dashboard.call over the example world: catalog paging
 * across recipe families, a recipe's availability and queueing at its workbench, and the kiln's
 * slot listing and loading. Each test builds its own Dashboard and world, and finds queued work by
 * reading the player's timed action queue.
 */
package dev.wasteland.projectpal;

import static dev.wasteland.projectpal.Dashboard.at;
import static dev.wasteland.projectpal.Dashboard.bool;
import static dev.wasteland.projectpal.Dashboard.list;
import static dev.wasteland.projectpal.Dashboard.number;
import static dev.wasteland.projectpal.Dashboard.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import dev.wasteland.example.ExampleWorld;
import dev.wasteland.ipc.IpcValue;
import zombie.scripting.ScriptManager;
import zombie.scripting.entity.components.crafting.CraftRecipe;

class CraftingTest {
    @Test
    void catalogPagesByTwelveThroughAllFourFamilies() {
        Dashboard dashboard = new Dashboard();
        // Ten in-hand recipes are added to the script manager's list so that the catalog spans two
        // pages.
        for (int i = 0; i < 10; i++) {
            CraftRecipe extra = new CraftRecipe("Base", "Extra" + i);
            extra.inHandCraft = true;
            ScriptManager.instance.craftRecipes.add(extra);
        }
        IpcValue first = dashboard.call("getRecipeCatalogPage", "cursor", 0);
        // Pages hold twelve recipes: cursor 0 returns entries 0 to 11 and sets nextCursor to 12.
        assertEquals(12, list(first, "recipes").size());
        assertEquals(12, number(first, "nextCursor"));
        assertEquals("craft:MakeShelf", text(first, "recipes", 0, "id"));

        // With fifteen recipes in all, cursor 12 returns the last three, and nextCursor is nil
        // because nothing is left.
        IpcValue second = dashboard.call("getRecipeCatalogPage", "cursor", 12);
        assertEquals(3, list(second, "recipes").size());
        assertSame(IpcValue.nil(), at(second, "nextCursor"));

        Set<String> families = new HashSet<>();
        for (IpcValue page : List.of(first, second))
            list(page, "recipes").forEach(recipe -> families.add(text(recipe, "family")));
        // The families are gathered across both pages and must be exactly these four.
        assertEquals(Set.of("craft", "construction", "legacy", "evolved"), families);
    }

    @Test
    void shelfIsReadyAtTheWorkbenchAndQueuesItsCraft() {
        Dashboard dashboard = new Dashboard();
        ExampleWorld world = dashboard.world;
        IpcValue availability = dashboard.call("getCraftAvailability", "recipeId", "craft:MakeShelf");
        // The shelf is ready at the Workbench, with a batch limit of one and both inputs
        // satisfied.
        assertEquals("ready", text(availability, "reason"));
        assertEquals("Workbench", text(availability, "station"));
        assertEquals(1, number(availability, "maxBatches"));
        List<IpcValue> inputs = list(availability, "inputs");
        assertEquals(2, inputs.size());
        assertTrue(inputs.stream().allMatch(input -> bool(input, "satisfied")));

        // getReadyCrafts keeps only the ids that are ready now, so FireClay is dropped.
        IpcValue ready = dashboard.call("getReadyCrafts", "recipeIds", List.of("craft:MakeShelf", "craft:FireClay"));
        assertEquals(List.of("craft:MakeShelf"), list(ready).stream().map(Dashboard::text).toList());

        assertEquals("queued", text(dashboard.call("invokeCraft", "recipeId", "craft:MakeShelf"), "reason"));
        // The queued action is matched to the shelf recipe by identity on its craftRecipe field.
        assertTrue(Dashboard.queue(world.player()).stream()
                .anyMatch(action -> action.rawget("craftRecipe") == world.shelf()));

        // A second Dashboard with its own world loses the nails from the bag, which turns the same
        // recipe into missing-inputs.
        Dashboard bare = new Dashboard();
        bare.world.bag().getInventory().getItems().remove(bare.world.nails());
        IpcValue missing = bare.call("getCraftAvailability", "recipeId", "craft:MakeShelf");
        assertEquals("missing-inputs", text(missing, "reason"));
    }

    @Test
    void kilnListsItsSlotsAndLoadsClay() {
        Dashboard dashboard = new Dashboard();
        ExampleWorld world = dashboard.world;
        // A null stationId lists every station and selects one; here the only station, the clay
        // kiln at 99, 100, is the selected one.
        IpcValue snapshot = dashboard.call("getProcessingStations", "stationId", null);
        List<IpcValue> stations = list(snapshot, "stations");
        assertEquals(1, stations.size());
        assertEquals("Clay Kiln", text(stations.get(0), "name"));
        assertEquals(List.of(99.0, 100.0), List.of(number(stations.get(0), "x"), number(stations.get(0), "y")));
        String stationId = text(stations.get(0), "id");
        assertEquals(stationId, text(snapshot, "selected", "id"));

        List<IpcValue> slots = list(snapshot, "selected", "slots");
        // Slots come input first, then output, and the input slot offers only the clay as a
        // candidate.
        assertEquals(List.of("input", "output"), slots.stream().map(slot -> text(slot, "direction")).toList());
        String clayId = PzInventoryActions.id(world.clay());
        assertEquals(List.of(clayId), list(slots.get(0), "candidates").stream().map(c -> text(c, "id")).toList());

        // Slot 2 lies past the kiln's two slots and is refused as slot-unavailable; slot 0 queues
        // an action whose item is the clay.
        IpcValue badSlot = dashboard.call("invokeProcessing", "stationId", stationId, "action", "load", "slot", 2, "itemId", clayId);
        assertEquals("slot-unavailable", text(badSlot, "reason"));
        IpcValue loaded = dashboard.call("invokeProcessing", "stationId", stationId, "action", "load", "slot", 0, "itemId", clayId);
        assertEquals("queued", text(loaded, "reason"));
        assertTrue(Dashboard.queue(world.player()).stream().anyMatch(action -> action.rawget("item") == world.clay()));
    }
}
