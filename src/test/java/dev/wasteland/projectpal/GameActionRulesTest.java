/*
 * Checks the refusal reasons of crafting, inventory, processing and staff calls over the example
 * world. The helpers send one call and return only its reason string, and queued counts the
 * player's timed actions, so a test can check both the reason and that a refusal queued nothing.
 * The fields are built per test instance, so under JUnit's default lifecycle each test starts from
 * its own Dashboard and world.
 */
package dev.wasteland.projectpal;

import static dev.wasteland.projectpal.Dashboard.bool;
import static dev.wasteland.projectpal.Dashboard.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.wasteland.ipc.IpcValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zombie.Lua.LuaFunction;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.entity.components.resources.ResourceItem;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.DrainableComboItem;
import zombie.inventory.types.InventoryContainer;
import zombie.scripting.objects.ItemTag;

/** Refusal reasons of crafting, inventory and processing actions over the example world. */
class GameActionRulesTest {
    private final Dashboard dashboard = new Dashboard();
    private final IsoPlayer player = dashboard.world.player();

    private int queued() {
        return Dashboard.queue(player).size();
    }

    private String craft(int batches) {
        // Passes the number of batches along with the recipe id.
        return text(dashboard.call("invokeCraft", "recipeId", "craft:Base.MakeShelf", "batches", batches), "reason");
    }

    private String move(InventoryItem item, String source, InventoryItem destination) {
        // A null source or destination is sent as an explicit nil; container ids come from
        // PzInventoryActions.id.
        return text(dashboard.call("invokeInventoryAction", "action", "move", "itemId", PzInventoryActions.id(item),
                "sourceContainerId", source, "destinationContainerId",
                destination == null ? null : PzInventoryActions.id(destination)), "reason");
    }

    private String processing(String action, int slot, String itemId) {
        // The kiln's id is read from the current selection each time rather than written out.
        String kiln = text(dashboard.call("getProcessingStations", "stationId", null), "selected", "id");
        return text(dashboard.call("invokeProcessing", "stationId", kiln, "action", action, "slot", slot,
                "itemId", itemId), "reason");
    }

    @Test
    void craftIsRefusedWhileACraftIsQueuedOrTheBenchIsTaken() {
        // Two batches exceed the limit and are refused before anything is queued.
        assertEquals("quantity-exceeds-max", craft(2));
        assertEquals(0, queued());
        // A claim on the workbench by another player refuses the craft; clearing the claim lets
        // the craft queue.
        dashboard.world.workbench().setUsingPlayer(new IsoPlayer());
        assertEquals("station-in-use", craft(1));
        assertEquals(0, queued());
        dashboard.world.workbench().setUsingPlayer(null);
        assertEquals("queued", craft(1));
        int queuedByCraft = queued();
        // With a craft already queued, another craft is refused as busy and the queue length does
        // not change.
        assertEquals("busy", craft(1));
        assertEquals(queuedByCraft, queued());
    }

    @Test
    void moveRefusesItsOwnInsideAndFullDestinations() {
        String bag = PzInventoryActions.id(dashboard.world.bag());
        InventoryContainer inner = dashboard.world.bag().inventory.add(new InventoryContainer("Base.Schoolbag", "Inner", 5));
        // Moving the bag into itself, into a bag inside it, the plank into the bag that already
        // holds it, and the apple into itself, which is no container, are all refused.
        assertEquals("invalid-destination", move(dashboard.world.bag(), null, dashboard.world.bag()));
        assertEquals("invalid-destination", move(dashboard.world.bag(), null, inner));
        assertEquals("invalid-destination", move(dashboard.world.plank(), bag, dashboard.world.bag()));
        assertEquals("invalid-destination", move(dashboard.world.apple(), null, dashboard.world.apple()));
        // Lowering the bag's capacity to 4 makes moving the axe into it fail as transfer-rejected,
        // and none of these refusals queued anything.
        dashboard.world.bag().inventory.capacity = 4f;
        assertEquals("transfer-rejected", move(dashboard.world.axe(), null, dashboard.world.bag()));
        assertEquals(0, queued());
    }

    @Test
    void sameItemCannotBeQueuedTwice() {
        assertEquals("queued", move(dashboard.world.apple(), null, dashboard.world.bag()));
        // The second move and an eat of the same apple are both refused as already-queued, leaving
        // one action on the queue.
        assertEquals("already-queued", move(dashboard.world.apple(), null, dashboard.world.bag()));
        assertEquals("already-queued", text(dashboard.call("invokeInventoryAction", "action", "eat",
                "itemId", PzInventoryActions.id(dashboard.world.apple()), "sourceContainerId", null,
                "destinationContainerId", null), "reason"));
        assertEquals(1, queued());
    }

    @Test
    void smokingNeedsTheRequiredItemWithUsesLeft() {
        // The cigarette has one use left and needs Matches in hand or in the inventory. Smoking is
        // refused with no matches, and still refused once matches sit in the bag, until the
        // matches are given two uses.
        DrainableComboItem cigarette = player.inventory.add(new DrainableComboItem("Base.Cigarette", "Cigarette"));
        cigarette.tags.addAll(List.of(ItemTag.SMOKABLE, ItemTag.CONSUMABLE));
        cigarette.currentUses = 1;
        cigarette.requireInHandOrInventory = new ArrayList<>(List.of("Matches"));
        IpcValue smoke = Dashboard.params("action", "smoke", "itemId", PzInventoryActions.id(cigarette),
                "sourceContainerId", null, "destinationContainerId", null);
        assertEquals("requirements-missing", text(Dashboard.call(dashboard.api, "invokeInventoryAction", smoke), "reason"));
        InventoryItem matches = dashboard.world.bag().inventory.add(new InventoryItem("Base.Matches", "Matches"));
        assertEquals("requirements-missing", text(Dashboard.call(dashboard.api, "invokeInventoryAction", smoke), "reason"));
        assertEquals(0, queued());
        matches.currentUses = 2;
        assertEquals("queued", text(Dashboard.call(dashboard.api, "invokeInventoryAction", smoke), "reason"));
    }

    @Test
    void processingIsRefusedForATakenKilnOrAFullInventory() {
        InventoryItem brick = new InventoryItem("Base.Brick", "Brick");
        brick.weight = 5;
        ((ResourceItem) dashboard.world.kilnLogic().outputResources.getFirst())
                .storedItems.add(brick);
        player.inventory.capacity = 10f;
        assertEquals("inventory-full", processing("collect", 1, PzInventoryActions.id(brick)));
        // Another player's claim refuses the load as station-in-use.
        dashboard.world.kiln().setUsingPlayer(new IsoPlayer());
        assertEquals("station-in-use", processing("load", 0, PzInventoryActions.id(dashboard.world.clay())));
        // Checked before the slot, so the claim is reported even where queueing is never tried.
        assertEquals("station-in-use", processing("load", 7, PzInventoryActions.id(dashboard.world.clay())));
        dashboard.world.kiln().setUsingPlayer(null);
        player.inventory.capacity = 50f;
        assertEquals("queued", processing("collect", 1, PzInventoryActions.id(brick)));
    }

    @Test
    void failedStaffToggleRestoresThePreviousState() {
        // Replaces sendPlayerExtraInfo in the Lua environment with a function that always throws.
        LuaManager.env.rawset("sendPlayerExtraInfo", (LuaFunction) args -> {
            throw new IllegalStateException("offline");
        });
        IpcValue result = dashboard.call("setStaffToggle", "id", "build-cheat", "enabled", true);
        // The toggle reports action-failed and inactive, and both the player's build-cheat flag
        // and ISBuildMenu.cheat are false again.
        assertEquals("action-failed", text(result, "reason"));
        assertFalse(bool(result, "success"));
        assertFalse(bool(result, "active"));
        assertFalse(player.isBuildCheat());
        assertEquals(Boolean.FALSE, PzLuaAccess.table("ISBuildMenu").rawget("cheat"));
    }
}
