/*
 * Drives inventory actions through the Dashboard's call interface against the ExampleWorld that
 * Dashboard creates, which holds a player, a bag, an apple and an axe. One test moves an item and
 * checks that the request is only queued on the player's action queue, which ExampleWorld.tick
 * then carries out. The other reads a context menu for an item, picks an entry by its opaque id,
 * and checks that an id read before the menu changed is refused. Item and container ids on both
 * sides come from PzInventoryActions.id.
 */
package dev.wasteland.projectpal;

import static dev.wasteland.projectpal.Dashboard.bool;
import static dev.wasteland.projectpal.Dashboard.list;
import static dev.wasteland.projectpal.Dashboard.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.wasteland.example.ExampleWorld;
import dev.wasteland.ipc.IpcValue;
import se.krka.kahlua.vm.KahluaTable;
import zombie.gameStates.IngameState;

class InventoryTest {
    @Test
    void moveIntoTheBagQueuesATransferThatTheTickPerforms() {
        Dashboard dashboard = new Dashboard();
        ExampleWorld world = dashboard.world;
        String bagId = PzInventoryActions.id(world.bag());

        // The apple is not in the bag yet, so no source container is given.
        IpcValue moved = dashboard.call("invokeInventoryAction", "action", "move",
                "itemId", PzInventoryActions.id(world.apple()), "sourceContainerId", null, "destinationContainerId", bagId);
        assertEquals("queued", text(moved, "reason"));
        List<KahluaTable> actions = Dashboard.queue(world.player());
        assertEquals(1, actions.size());
        assertEquals("transfer", actions.get(0).rawget("name"));
        assertSame(world.apple(), actions.get(0).rawget("item"));

        // Until a tick runs the queue the apple stays where it was; afterwards it sits in the
        // bag's container and the queue is empty.
        ExampleWorld.tick(new IngameState());
        assertSame(world.bag().getInventory(), world.apple().getContainer());
        assertTrue(Dashboard.queue(world.player()).isEmpty());

        // An axe offers no eat action, so the request is refused with a reason and nothing is
        // queued.
        IpcValue refused = dashboard.call("invokeInventoryAction", "action", "eat",
                "itemId", PzInventoryActions.id(world.axe()), "sourceContainerId", null, "destinationContainerId", null);
        assertEquals("action-unavailable", text(refused, "reason"));
    }

    @Test
    void menuOfABaggedItemIsChosenByIdAndAnOldIdReportsAChangedMenu() {
        Dashboard dashboard = new Dashboard();
        ExampleWorld world = dashboard.world;
        // With the apple inside the bag, the menu request must name the bag's id as the source
        // container.
        world.bag().getInventory().add(world.apple());
        String appleId = PzInventoryActions.id(world.apple());
        String bagId = PzInventoryActions.id(world.bag());

        List<IpcValue> options = list(dashboard.call("getInventoryMenu", "itemId", appleId, "sourceContainerId", bagId));
        // The menu comes back flat, and nesting is carried by parentId: "All" names "Eat" as its
        // parent, so "Eat" is a header that cannot be picked itself.
        assertEquals(List.of("Eat", "All", "Half", "Favourite", "Rename"), options.stream().map(o -> text(o, "label")).toList());
        // Option ids are 64 lowercase hex characters rather than positions, so a caller must send
        // back the id it was given.
        assertTrue(options.stream().allMatch(o -> text(o, "id").matches("[0-9a-f]{64}")));
        assertEquals(text(options.get(0), "id"), text(options.get(1), "parentId"));
        assertFalse(bool(options.get(0), "selectable"));
        assertFalse(bool(options.get(4), "enabled"));

        // Choosing the child queues an action named after the child's label, not after its parent.
        IpcValue chosen = dashboard.call("chooseInventoryMenu", "itemId", appleId, "sourceContainerId", bagId,
                "optionId", text(options.get(1), "id"));
        assertEquals("invoked", text(chosen, "reason"));
        List<KahluaTable> actions = Dashboard.queue(world.player());
        assertEquals(1, actions.size());
        assertEquals("All", actions.get(0).rawget("name"));
        assertSame(world.apple(), actions.get(0).rawget("item"));

        String axeId = PzInventoryActions.id(world.axe());
        IpcValue equip = list(dashboard.call("getInventoryMenu", "itemId", axeId, "sourceContainerId", null)).get(0);
        assertEquals("Equip", text(equip, "label"));
        // Putting the axe in the primary hand changes the axe's menu, so the earlier "Equip" id no
        // longer matches; the choice is refused and the queue still holds only the earlier action.
        world.player().primaryHand = world.axe();
        IpcValue stale = dashboard.call("chooseInventoryMenu", "itemId", axeId, "sourceContainerId", null,
                "optionId", text(equip, "id"));
        assertEquals("menu-changed", text(stale, "reason"));
        assertEquals(1, Dashboard.queue(world.player()).size());
    }
}
