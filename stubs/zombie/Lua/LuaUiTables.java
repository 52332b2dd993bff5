// Stand-in for the game's Lua UI: the global functions and UI tables this module calls, each a
// plain function doing the least that lets the call mean what its caller expects. Actions are
// tables queued on the player's timed action queue; the tick (IngameState.onTick) finishes them.
package zombie.Lua;

import java.util.ArrayList;
import java.util.Iterator;

import se.krka.kahlua.vm.KahluaTable;
import zombie.characters.IsoPlayer;
import zombie.entity.components.crafting.CraftLogic;
import zombie.entity.components.crafting.CraftLogicUILogic;
import zombie.entity.components.crafting.CraftMode;
import zombie.entity.components.crafting.recipe.CraftRecipeData;
import zombie.entity.components.crafting.recipe.HandcraftLogic;
import zombie.entity.components.resources.Resource;
import zombie.entity.components.resources.ResourceItem;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.inventory.types.InventoryContainer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.scripting.entity.components.crafting.InputScript;
import zombie.scripting.objects.ItemTag;

final class LuaUiTables {
    private LuaUiTables() {
    }

    static KahluaTable create() {
        KahluaTable env = new KahluaTable();
        // The game's sendPlayerExtraInfo sends the player's info to the server; here it only
        // appends a line, the name after the username, to LuaManager.sentToServer.
        env.rawset("sendPlayerExtraInfo", (LuaFunction) args -> send("sendPlayerExtraInfo " + ((IsoPlayer) args[0]).getUsername()));
        // The game's SendCommandToServer sends the command text to the server; here the text is
        // only recorded in LuaManager.sentToServer.
        env.rawset("SendCommandToServer", (LuaFunction) args -> send(String.valueOf(args[0])));
        // Every module's tables are installed up front, so require has nothing left to load.
        env.rawset("require", (LuaFunction) args -> Boolean.TRUE);
        env.rawset("moduleDotType", (LuaFunction) args ->
                ((String) args[1]).contains(".") ? args[1] : args[0] + "." + args[1]);
        for (String cheat : new String[]{"ISFastTeleportMove", "ISBuildMenu", "ISFarmingMenu", "ISHealthPanel", "ISVehicleMechanics"})
            env.rawset(cheat, table("cheat", Boolean.FALSE));

        KahluaTable queues = new KahluaTable();
        env.rawset("ISTimedActionQueue", table(
                "getTimedActionQueue", (LuaFunction) args -> queueOf(queues, args[0]),
                // The action names its own character, whose queue it joins.
                "add", (LuaFunction) args -> {
                    KahluaTable action = (KahluaTable) args[0];
                    if (action.rawget("character") == null) return null;
                    KahluaTable holder = queueOf(queues, action.rawget("character"));
                    KahluaTable queue = (KahluaTable) holder.rawget("queue");
                    queue.rawset(queue.len() + 1, action);
                    return holder;
                }));
        env.rawset("ISInventoryTransferUtil", table("newInventoryTransferAction", (LuaFunction) args -> transfer(
                (IsoPlayer) args[0], (InventoryItem) args[1], (ItemContainer) args[2], (ItemContainer) args[3])));
        // Valid here only while the source container still holds the item; the game's isValid also
        // checks the destination, such as whether it has room for the item.
        env.rawset("ISInventoryTransferAction", table("isValid", (LuaFunction) args -> {
            KahluaTable action = (KahluaTable) args[0];
            return ((ItemContainer) action.rawget("srcContainer")).getItems().contains(action.rawget("item"));
        }));

        KahluaTable pane = table(
                "eatItem", (LuaFunction) args -> queue(IsoPlayer.players[((Number) args[2]).intValue()], "eat", args[0]),
                "onDrinkFluid", (LuaFunction) args -> queue((IsoPlayer) args[2], "drink", args[0]),
                "hasOpenFlame", (LuaFunction) args -> ((IsoPlayer) args[0]).getInventory().getItems().stream()
                        .anyMatch(item -> item.hasTag(ItemTag.START_FIRE)),
                "getContainers", (LuaFunction) args -> containers(((IsoPlayer) args[0]).getInventory(), new ArrayList<>()),
                "transferIfNeeded", (LuaFunction) args -> {
                    IsoPlayer player = (IsoPlayer) args[0];
                    InventoryItem item = (InventoryItem) args[1];
                    return item.getContainer() == player.getInventory() ? null
                            : add(transfer(player, item, item.getContainer(), player.getInventory()));
                });
        for (String function : new String[]{"onWearItems", "onUnEquip", "OnTwoHandsEquip", "OnPrimaryWeapon", "onPillsItems"})
            pane.rawset(function, (LuaFunction) args ->
                    queue(IsoPlayer.players[((Number) args[1]).intValue()], function, ((KahluaTable) args[0]).rawget(1)));
        InventoryContextMenu.install(pane);
        env.rawset("ISInventoryPaneContextMenu", pane);

        LuaFunction slotAdd = args -> {
            KahluaTable items = (KahluaTable) args[3];
            ResourceItem resource = (ResourceItem) ((KahluaTable) args[2]).rawget("resource");
            for (int i = 1; i <= items.len(); i++) {
                InventoryItem item = (InventoryItem) items.rawget(i);
                KahluaTable action = action((IsoPlayer) args[0], "load", item);
                action.rawset("resource", resource);
                // Finishing moves the item out of the player's container into the slot.
                action.rawset("perform", (LuaFunction) done -> {
                    item.getContainer().getItems().remove(item);
                    return resource.storedItems.add(item);
                });
                add(action);
            }
            return null;
        };
        KahluaTable reload = new KahluaTable();
        env.rawset("ISEntityUI", table(
                "FindCraftSurface", (LuaFunction) args -> findSurface((IsoPlayer) args[0], ((Number) args[1]).intValue()),
                "CanOpenWindowFor", (LuaFunction) args -> ((IsoObject) args[1]).getEntityScript() != null,
                "ItemSlotRemoveSingleItem", (LuaFunction) args -> {
                    IsoPlayer player = (IsoPlayer) args[0];
                    InventoryItem item = (InventoryItem) args[3];
                    ResourceItem resource = (ResourceItem) ((KahluaTable) args[2]).rawget("resource");
                    KahluaTable action = action(player, "collect", item);
                    action.rawset("resource", resource);
                    action.rawset("perform", (LuaFunction) done -> resource.storedItems.remove(item)
                            ? player.getInventory().add(item) : null);
                    return add(action);
                },
                "ItemSlotAddItems", slotAdd,
                "HandcraftStart", (LuaFunction) args -> craft((IsoPlayer) args[0], (HandcraftLogic) args[1]),
                "HandcraftStartMultiple", (LuaFunction) args -> {
                    KahluaTable actions = new KahluaTable();
                    for (int i = 1; i <= ((Number) args[3]).intValue(); i++)
                        actions.rawset(i, craft((IsoPlayer) args[0], (HandcraftLogic) args[1]));
                    return actions;
                },
                // The game's own station windows that are open: none until the host opens one.
                "GetReloadTable", (LuaFunction) args -> reload));
        env.rawset("ISCraftLogicPanel", table("ItemSlotAddItems", slotAdd));
        env.rawset("ISWidgetCraftLogicControl", table("startCraft", (LuaFunction) args -> {
            KahluaTable control = (KahluaTable) args[0];
            KahluaTable action = action((IsoPlayer) control.rawget("player"), "start", null);
            CraftLogic craft = ((CraftLogicUILogic) control.rawget("logic")).craft;
            action.rawset("component", craft);
            action.rawset("perform", (LuaFunction) done -> start(craft, (IsoPlayer) control.rawget("player")));
            return add(action);
        }));
        env.rawset("ISFluidContainer", table("new", (LuaFunction) args -> table("resource", args[1])));
        KahluaTable fluidUi = new KahluaTable();
        fluidUi.rawset("OpenPanel", (LuaFunction) args -> {
            fluidUi.rawset("instance", args[1]);
            return null;
        });
        env.rawset("ISFluidTransferUI", fluidUi);
        env.rawset("ISCraftingUI", table("ReturnItemsToOriginalContainer", (LuaFunction) args -> {
            KahluaTable action = action((IsoPlayer) args[0], "return-items", null);
            action.rawset("items", args[1]);
            return add(action);
        }));
        KahluaTable viewer = new KahluaTable();
        viewer.rawset("OnOpenPanel", (LuaFunction) args -> {
            // The game's OnOpenPanel builds and shows the item list window; here the instance is
            // only a table whose visible flag is true.
            viewer.rawset("instance", table("visible", Boolean.TRUE));
            return null;
        });
        env.rawset("ISItemsListViewer", viewer);
        return env;
    }

    private static Object send(String message) {
        LuaManager.sentToServer.add(message);
        return null;
    }

    private static KahluaTable table(Object... keysAndValues) {
        KahluaTable table = new KahluaTable();
        for (int i = 0; i < keysAndValues.length; i += 2)
            table.rawset(keysAndValues[i], keysAndValues[i + 1]);
        return table;
    }

    private static KahluaTable queueOf(KahluaTable queues, Object player) {
        if (queues.rawget(player) == null)
            queues.rawset(player, table("queue", new KahluaTable()));
        return (KahluaTable) queues.rawget(player);
    }

    private static KahluaTable action(IsoPlayer player, String name, Object item) {
        return table("character", player, "name", name, "item", item);
    }

    /** Queues through the Lua side, as the game's UI functions do. */
    private static Object add(KahluaTable action) {
        KahluaTable queueTable = (KahluaTable) LuaManager.env.rawget("ISTimedActionQueue");
        return ((LuaFunction) queueTable.rawget("add")).call(action);
    }

    private static Object queue(IsoPlayer player, String name, Object item) {
        return add(action(player, name, item));
    }

    /** A transfer that moves the item into the destination when the tick finishes it. */
    private static KahluaTable transfer(IsoPlayer player, InventoryItem item, ItemContainer source, ItemContainer destination) {
        KahluaTable action = action(player, "transfer", item);
        action.rawset("srcContainer", source);
        action.rawset("destContainer", destination);
        action.rawset("perform", (LuaFunction) args -> destination.add(item));
        return action;
    }

    private static KahluaTable craft(IsoPlayer player, HandcraftLogic logic) {
        KahluaTable action = action(player, "craft", null);
        action.rawset("craftRecipe", logic.getRecipe());
        return action;
    }

    /**
     * Begins one craft of the station's set recipe at progress 0, taking each input's amount of
     * items out of the input slots.
     */
    private static Object start(CraftLogic craft, IsoPlayer player) {
        CraftRecipeData data = CraftRecipeData.Alloc(CraftMode.Automation, false, false, false, false);
        data.setRecipe(craft.getCurrentRecipe());
        for (InputScript input : craft.getCurrentRecipe().getInputs()) {
            int needed = (int) Math.ceil(input.getAmount());
            for (Resource resource : craft.getInputResources()) {
                if (!(resource instanceof ResourceItem slot)) continue;
                for (Iterator<InventoryItem> items = slot.storedItems.iterator(); needed > 0 && items.hasNext(); ) {
                    InventoryItem item = items.next();
                    if (!input.canUseItem(item, player)) continue;
                    items.remove();
                    data.inputItems.add(item);
                    needed--;
                }
            }
        }
        return craft.inProgress.put(data, 0f);
    }

    /** The player's inventory and every bag inside it. */
    private static ArrayList<ItemContainer> containers(ItemContainer container, ArrayList<ItemContainer> out) {
        out.add(container);
        for (InventoryItem item : container.getItems()) {
            if (item instanceof InventoryContainer bag)
                containers(bag.getInventory(), out);
        }
        return out;
    }

    private static IsoObject findSurface(IsoPlayer player, int radius) {
        IsoGridSquare origin = player.getCurrentSquare();
        if (origin == null) return null;
        for (int y = origin.getY() - radius; y <= origin.getY() + radius; y++) {
            for (int x = origin.getX() - radius; x <= origin.getX() + radius; x++) {
                IsoGridSquare square = origin.getCell().getGridSquare(x, y, origin.getZ());
                if (square == null) continue;
                for (IsoObject object : square.getObjects())
                    if (object.surface) return object;
            }
        }
        return null;
    }
}
