/*
 * Connects Java code to the game's Lua UI layer. It looks up global Lua tables, runs their
 * functions through protected calls, and turns a reported Lua failure into an
 * IllegalStateException. Inventory, crafting and station work is put on the player's native timed
 * action queue. Most queuing methods compare the queue length before and after, then return a
 * status string or a boolean. Station work marks the station as used by the player and records the
 * resulting actions in the single stationUse field, and releaseFinishedStation drops that claim
 * once those actions have left the queue.
 */
package dev.wasteland.projectpal;

import dev.wasteland.api.LuaService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.entity.components.crafting.CraftLogic;
import zombie.entity.components.crafting.CraftLogicUILogic;
import zombie.entity.components.crafting.recipe.CraftRecipeData;
import zombie.entity.components.crafting.recipe.HandcraftLogic;
import zombie.entity.components.resources.ResourceFluid;
import zombie.entity.components.resources.ResourceItem;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoObject;
import zombie.scripting.entity.components.crafting.CraftRecipe;
import zombie.scripting.objects.ItemTag;
import zombie.vehicles.BaseVehicle;

/**
 * Holds no Lua state itself apart from the one station claim; every other value is read fresh from
 * the Lua environment on each call.
 */
final class PzLuaAccess {
    private final LuaService lua;
    /**
     * Holds at most one claim and is null when there is none. A new claim replaces this value, and
     * releaseFinishedStation is the only place that sets it back to null.
     */
    private StationUse stationUse;

    /**
     * One station claim: the player and station, the queue table being watched, the exact action
     * tables queued under the claim, and an optional ProcessingStart that can hold the claim a
     * little longer.
     */
    private record StationUse(IsoPlayer player, IsoObject station, KahluaTable queue,
            ArrayList<KahluaTable> actions, ProcessingStart processingStart) {
    }

    /**
     * Records the craft's active count when built, so a later change in that count shows that the
     * game has taken up the queued start.
     */
    private static final class ProcessingStart {
        private final CraftLogic craft;
        private final int previousCount;
        private long deadline;

        ProcessingStart(CraftLogic craft) {
            this.craft = craft;
            this.previousCount = craft.getActiveCraftCount();
        }

        /**
         * Returns true only while the craft is valid, its active count is unchanged and the
         * deadline has not passed. The deadline is set on the first call, not in the constructor,
         * so the five-second window starts at the first check. The deadline is compared by
         * difference so the test holds even if nanoTime wraps.
         */
        boolean awaitingGame() {
            if (!craft.isValid() || craft.getActiveCraftCount() != previousCount) {
                return false;
            }
            long now = System.nanoTime();
            if (deadline == 0L) {
                deadline = now + TimeUnit.SECONDS.toNanos(5L);
            }
            return now - deadline < 0L;
        }
    }

    PzLuaAccess(LuaService lua) {
        this.lua = lua;
    }

    void sendPlayerExtraInfo(Object targetPlayer) throws Throwable {
        // The Lua result is checked only for an explicit false success flag; the values it returns
        // are ignored.
        requireSuccessful(lua.call("sendPlayerExtraInfo", new Object[]{targetPlayer}), "sendPlayerExtraInfo");
    }

    void sendCommand(String command) throws Throwable {
        requireSuccessful(lua.call("SendCommandToServer", new Object[]{command}), "SendCommandToServer");
    }

    void setCheatFlag(String modulePath, String tableName, boolean enabled) throws Throwable {
        // The module is loaded first so that the global table exists before the flag is written.
        // rawset writes the field directly and skips any Lua metamethods.
        requireSuccessful(lua.call("require", new Object[]{modulePath}), "require " + modulePath);
        table(tableName).rawset("cheat", enabled);
    }

    void openItemPicker() throws Throwable {
        String modulePath = "ISUI/AdminPanel/ISItemsListViewer";
        requireSuccessful(lua.call("require", new Object[]{modulePath}), "require " + modulePath);
        KahluaTable viewer = table("ISItemsListViewer");
        // Reads the panel's open function from the viewer table and calls it through a protected
        // call.
        Object open = viewer.rawget("OnOpenPanel");
        if (open == null) throw new IllegalStateException("ISItemsListViewer.OnOpenPanel is unavailable");
        requireSuccessful(LuaManager.caller.pcall(LuaManager.thread, open, new Object[0]),
                "ISItemsListViewer.OnOpenPanel");
    }

    /**
     * Returns "already-queued", "transfer-rejected" or "queued". The transfer action is built by
     * Lua, checked by the Lua validity test, and added to the queue only if both succeed.
     */
    String queueInventoryTransfer(IsoPlayer player, InventoryItem item, ItemContainer source,
            ItemContainer destination) {
        KahluaTable queue = actionQueue(player);
        if (alreadyQueued(queue, item)) return "already-queued";
        Object action = callTable("ISInventoryTransferUtil", "newInventoryTransferAction",
                player, item, source, destination);
        if (!(action instanceof KahluaTable transfer)
                || !Boolean.TRUE.equals(callTable("ISInventoryTransferAction", "isValid", transfer))) {
            return "transfer-rejected";
        }
        // A null return from ISTimedActionQueue.add counts as a rejection.
        return callTable("ISTimedActionQueue", "add", transfer) == null
                ? "transfer-rejected" : "queued";
    }

    /**
     * The Lua context-menu functions give no usable result, so success is judged only by whether
     * the queue grew.
     */
    String queueInventoryContextAction(IsoPlayer player, InventoryItem item, String function) {
        KahluaTable queue = actionQueue(player);
        if (alreadyQueued(queue, item)) return "already-queued";
        int before = queue.len();
        if ("eatItem".equals(function)) {
            // eatItem takes the item itself, a portion of 1 and the player number. Every other
            // function takes a one-item Lua list, filled at index 1 because Lua tables start at 1.
            callTable("ISInventoryPaneContextMenu", function, item, 1D, player.getPlayerNum());
        } else {
            KahluaTable items = LuaManager.platform.newTable();
            items.rawset(1, item);
            callTable("ISInventoryPaneContextMenu", function, items, player.getPlayerNum());
        }
        return queue.len() > before ? "queued" : "action-unavailable";
    }

    /**
     * Passes the amount straight to onDrinkFluid and reports "queued" only if the queue grew.
     */
    String queueInventoryDrink(IsoPlayer player, InventoryItem item, double amount) {
        KahluaTable queue = actionQueue(player);
        if (alreadyQueued(queue, item)) return "already-queued";
        int before = queue.len();
        callTable("ISInventoryPaneContextMenu", "onDrinkFluid", item, amount, player);
        return queue.len() > before ? "queued" : "action-unavailable";
    }

    /**
     * Returns true when the item has no requirements or at least one requirement is met. A
     * smokable item also passes if the player's vehicle can light it or the Lua open-flame check
     * returns true. Otherwise each requirement is resolved to a full type, and any matching
     * inventory item with uses left above zero is enough.
     */
    boolean inventoryConsumeRequirements(IsoPlayer player, InventoryItem item) throws Throwable {
        ArrayList<String> requirements = item.getRequireInHandOrInventory();
        if (requirements == null || requirements.isEmpty()) return true;
        if (item.hasTag(ItemTag.SMOKABLE)) {
            BaseVehicle vehicle = player.getVehicle();
            if ((vehicle != null && vehicle.canLightSmoke(player))
                    || Boolean.TRUE.equals(callTable("ISInventoryPaneContextMenu",
                            "hasOpenFlame", player))) {
                return true;
            }
        }
        for (String requirement : requirements) {
            Object[] result = lua.call("moduleDotType", new Object[]{item.getModule(), requirement});
            requireSuccessful(result, "moduleDotType");
            // Index 0 of a Lua result is the success flag and index 1 is the first returned value.
            // A requirement that does not resolve to a string is skipped rather than failing the
            // whole check.
            if (result == null || result.length < 2 || !(result[1] instanceof String type)) continue;
            if (player.getInventory().getItemsFromFullType(type, true).stream()
                    .anyMatch(i -> i.getCurrentUsesFloat() > 0)) return true;
        }
        return false;
    }

    /**
     * Returns the list object from Lua as it is; the unchecked cast does not check the element
     * types.
     */
    ArrayList<ItemContainer> craftingContainers(IsoPlayer player) {
        Object containers = callTable("ISInventoryPaneContextMenu", "getContainers", player);
        if (containers instanceof ArrayList<?> values) {
            @SuppressWarnings("unchecked")
            ArrayList<ItemContainer> result = (ArrayList<ItemContainer>) values;
            return result;
        }
        throw new IllegalStateException("Crafting containers are unavailable");
    }

    IsoObject findCraftSurface(IsoPlayer player) {
        Object value = callTable("ISEntityUI", "FindCraftSurface", player, 2);
        // Any value that is not an IsoObject, nil included, gives null.
        return value instanceof IsoObject object ? object : null;
    }

    boolean canOpenStation(IsoPlayer player, IsoObject station) {
        return Boolean.TRUE.equals(callTable("ISEntityUI", "CanOpenWindowFor", player, station));
    }

    /**
     * While a station claim is active, this reports a queued craft even if no craft action is in
     * the queue yet. Otherwise it looks for any queued action that carries a craftRecipe.
     */
    boolean hasQueuedCraft(IsoPlayer player) {
        if (stationUse != null) return true;
        KahluaTable queue = actionQueue(player);
        for (int i = 1; i <= queue.len(); i++) {
            if (queue.rawget(i) instanceof KahluaTable action
                    && action.rawget("craftRecipe") instanceof CraftRecipe) return true;
        }
        return false;
    }

    boolean hasQueuedStationAction(IsoPlayer player) {
        // Also counts queued actions that hold a ResourceItem or a CraftLogic component, which is
        // how item-slot and processing actions show up.
        if (hasQueuedCraft(player)) return true;
        KahluaTable queue = actionQueue(player);
        for (int i = 1; i <= queue.len(); i++) {
            if (queue.rawget(i) instanceof KahluaTable action
                    && (action.rawget("resource") instanceof ResourceItem
                        || action.rawget("component") instanceof CraftLogic)) return true;
        }
        return false;
    }

    /**
     * Returns "busy" if the item is already queued; otherwise it returns the status from
     * queueStationAction. The slot table carries the resource and any animation override for the
     * Lua slot functions.
     */
    String queueProcessingItem(IsoPlayer player, IsoObject station, CraftLogic craft,
            ResourceItem resource, InventoryItem item, boolean load) {
        KahluaTable queue = actionQueue(player);
        if (alreadyQueued(queue, item)) return "busy";
        KahluaTable slot = LuaManager.platform.newTable();
        slot.rawset("resource", resource);
        if (craft.getActionAnimOverride() != null) slot.rawset("actionAnim", craft.getActionAnimOverride());
        return queueStationAction(player, station, queue, null, () -> {
            if (!load) {
                callTable("ISEntityUI", "ItemSlotRemoveSingleItem", player, station, slot, item);
                return;
            }
            KahluaTable items = LuaManager.platform.newTable();
            items.rawset(1, item);
            // Crafts that have item outputs go through the craft-logic panel version of
            // ItemSlotAddItems, which also receives the craft; the others use the generic entity
            // version.
            if (PzProcessing.hasItemOutput(craft)) {
                callTable("ISCraftLogicPanel", "ItemSlotAddItems", player, station, slot, items, craft);
            } else {
                callTable("ISEntityUI", "ItemSlotAddItems", player, station, slot, items);
            }
        });
    }

    String queueProcessingStart(IsoPlayer player, IsoObject station, CraftLogic craft,
            CraftRecipe recipe) {
        // The ProcessingStart is built now, before the start is queued, so it records the active
        // count from before the craft begins.
        return queueStationAction(player, station, actionQueue(player),
                new ProcessingStart(craft), () -> {
            // Builds the control table that startCraft reads, with a fresh UI logic set to the
            // recipe and one craft requested.
            CraftLogicUILogic logic = new CraftLogicUILogic(player, station, craft);
            logic.setRecipe(recipe);
            KahluaTable control = LuaManager.platform.newTable();
            control.rawset("player", player);
            control.rawset("entity", station);
            control.rawset("logic", logic);
            control.rawset("craftTimes", 1D);
            callTable("ISWidgetCraftLogicControl", "startCraft", control);
        });
    }

    void openFluidTransfer(IsoPlayer player, ResourceFluid resource) {
        // Builds the Lua fluid container object by calling its constructor with the class table as
        // self, then opens the transfer panel with it.
        Object logic = callTable("ISFluidContainer", "new", table("ISFluidContainer"), resource);
        callTable("ISFluidTransferUI", "OpenPanel", player, logic);
    }

    /**
     * Claims the station if this player is not already using it, and returns "station-in-use" if
     * someone else is. Any actions appended after the old queue length go into the same list held
     * by the new StationUse. For example, with 2 actions before and 1 added, index 3 is recorded,
     * so the release below keeps the claim until that action leaves the queue. If the player
     * already held the station, no claim is made and the list is not kept.
     */
    private String queueStationAction(IsoPlayer player, IsoObject station, KahluaTable queue,
            ProcessingStart started, Runnable queueAction) {
        int before = queue.len();
        ArrayList<KahluaTable> queued = new ArrayList<>();
        if (!station.isUsingPlayer(player)) {
            if (station.getUsingPlayer() != null) return "station-in-use";
            station.setUsingPlayer(player);
            stationUse = new StationUse(player, station, queue, queued, started);
        }
        String result;
        try {
            queueAction.run();
            result = queue.len() > before ? "queued" : "action-unavailable";
        } catch (Throwable throwable) {
            // Actions queued before a failure are recorded too, so the claim still lasts while
            // they run; then the error is thrown again.
            for (int i = before + 1; i <= queue.len(); i++) {
                if (queue.rawget(i) instanceof KahluaTable action) queued.add(action);
            }
            releaseFinishedStation(false);
            throw throwable;
        }
        for (int i = before + 1; i <= queue.len(); i++) {
            if (queue.rawget(i) instanceof KahluaTable action) queued.add(action);
        }
        releaseFinishedStation(false);
        return result;
    }

    /**
     * Builds all actions first and returns false before claiming anything if Lua does not return
     * exactly times action tables. The count is passed as a double because Lua numbers are
     * doubles. The actions are not in the queue yet; queueCraftWithTransfers adds them.
     */
    boolean queueCraft(IsoPlayer player, HandcraftLogic craft, int times) {
        craft.updateManualInputAllowedItemTypes();
        ArrayList<KahluaTable> queued = new ArrayList<>(times);
        if (times == 1) {
            Object action = callTable("ISEntityUI", "HandcraftStart", player, craft, false, false, 0);
            if (!(action instanceof KahluaTable table)) return false;
            queued.add(table);
        } else {
            Object result = callTable("ISEntityUI", "HandcraftStartMultiple",
                    player, craft, false, (double) times, false);
            if (!(result instanceof KahluaTable actions) || actions.len() != times) return false;
            for (int i = 1; i <= times; i++) {
                if (!(actions.rawget(i) instanceof KahluaTable table)) return false;
                queued.add(table);
            }
        }
        // Only crafts that have a craft bench take a station claim.
        IsoObject station = craft.getCraftBench() == null ? null : craft.getIsoObject();
        if (station != null && !station.isUsingPlayer(player)) {
            if (station.getUsingPlayer() != null) return false;
            StationUse use = new StationUse(player, station, actionQueue(player), queued, null);
            station.setUsingPlayer(player);
            stationUse = use;
        }
        try {
            return queueCraftWithTransfers(player, craft, queued);
        } finally {
            releaseFinishedStation(false);
        }
    }

    /**
     * For recipes that cannot be done from the floor, inputs outside the main inventory are passed
     * to transferIfNeeded before the craft actions are added. Those that are also put-back inputs
     * are listed for return, starting at Lua index 1. The recipe's at-hand item, if used, is added
     * as an input and always marked for return.
     */
    private boolean queueCraftWithTransfers(IsoPlayer player, HandcraftLogic craft,
            ArrayList<KahluaTable> queued) {
        KahluaTable itemsToReturn = LuaManager.platform.newTable();
        if (!craft.getRecipe().isCanBeDoneFromFloor()) {
            CraftRecipeData data = craft.getRecipeData();
            ArrayList<InventoryItem> items = data.getAllInputItems();
            ArrayList<InventoryItem> returns = data.getAllPutBackInputItems();
            if (craft.isUsingRecipeAtHandBenefit() && craft.getUsingRecipeAtHandItem() != null) {
                InventoryItem bench = craft.getUsingRecipeAtHandItem();
                if (!items.contains(bench)) items.add(bench);
                returns.add(bench);
            }
            int returnIndex = 1;
            for (InventoryItem item : items) {
                if (item.getContainer() == player.getInventory()) continue;
                callTable("ISInventoryPaneContextMenu", "transferIfNeeded", player, item);
                if (returns.contains(item)) itemsToReturn.rawset(returnIndex++, item);
            }
        }
        for (KahluaTable action : queued) {
            // Stops at the first action the queue rejects; actions added before it stay queued.
            if (callTable("ISTimedActionQueue", "add", action) == null) return false;
        }
        if (itemsToReturn.len() > 0) {
            // The return step is requested only after all craft actions were added, and only when
            // something needs to go back.
            callTable("ISCraftingUI", "ReturnItemsToOriginalContainer", player, itemsToReturn);
        }
        return true;
    }

    /**
     * With allowSuspendedLoss true, the claim is always dropped. Otherwise it is kept while any
     * recorded action is still in the queue, or while a processing start still waits for the game.
     * When it is dropped, the station's user is cleared only if it is still this player, the
     * station is still in an object list, and either the drop was forced or no native window is
     * open for it.
     */
    void releaseFinishedStation(boolean allowSuspendedLoss) {
        StationUse current = stationUse;
        if (current == null) return;
        if (!allowSuspendedLoss) {
            for (int i = 1; i <= current.queue().len(); i++) {
                if (current.actions().contains(current.queue().rawget(i))) return;
            }
            // Example: the queued start has left the queue but the craft's active count has not
            // changed yet, so the claim is held until the count changes or five seconds pass after
            // the first check.
            if (!current.actions().isEmpty() && current.processingStart() != null
                    && current.station().isUsingPlayer(current.player())
                    && current.processingStart().awaitingGame()) return;
        }
        stationUse = null;
        if (current.station().isUsingPlayer(current.player())
                && current.station().getObjectIndex() >= 0
                && (allowSuspendedLoss || !hasNativeStationWindow(current.station()))) {
            current.station().setUsingPlayer(null);
        }
    }

    /**
     * Matches window entries by reference equality on the entity field; a missing or non-table
     * reload table means no window.
     */
    private static boolean hasNativeStationWindow(IsoObject station) {
        Object value = callTable("ISEntityUI", "GetReloadTable");
        if (!(value instanceof KahluaTable windows)) return false;
        for (int i = 1; i <= windows.len(); i++) {
            if (windows.rawget(i) instanceof KahluaTable window
                    && window.rawget("entity") == station) return true;
        }
        return false;
    }

    /**
     * The player's queue object keeps its actions in a queue field; this returns that inner table,
     * or throws if either level is missing.
     */
    private static KahluaTable actionQueue(IsoPlayer player) {
        Object value = callTable("ISTimedActionQueue", "getTimedActionQueue", player);
        if (value instanceof KahluaTable table && table.rawget("queue") instanceof KahluaTable queue) {
            return queue;
        }
        throw new IllegalStateException("Native timed action queue is unavailable");
    }

    /**
     * Checks each action's own item and also every item inside the groups of its queueList, if it
     * has one.
     */
    private static boolean alreadyQueued(KahluaTable queue, InventoryItem item) {
        for (int i = 1; i <= queue.len(); i++) {
            if (!(queue.rawget(i) instanceof KahluaTable action)) continue;
            if (sameItem(action.rawget("item"), item)) return true;
            if (action.rawget("queueList") instanceof KahluaTable list) {
                for (int listIndex = 1; listIndex <= list.len(); listIndex++) {
                    if (!(list.rawget(listIndex) instanceof KahluaTable group)
                            || !(group.rawget("items") instanceof KahluaTable items)) continue;
                    for (int j = 1; j <= items.len(); j++) {
                        if (sameItem(items.rawget(j), item)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Items match by ID and full type, not by object reference.
     */
    private static boolean sameItem(Object value, InventoryItem item) {
        return value instanceof InventoryItem other
                && other.getID() == item.getID() && other.getFullType().equals(item.getFullType());
    }

    static Object callTable(String tableName, String name, Object... arguments) {
        // Throws if the table or the function is missing, so callers never get a silent nil call.
        return callFunction(table(tableName).rawget(name), tableName + "." + name, arguments);
    }

    /**
     * Runs the function through a protected call. Only the first returned value is passed back,
     * and it is null when Lua returned nothing.
     */
    static Object callFunction(Object function, String name, Object... arguments) {
        if (function == null) throw new IllegalStateException(name + " is unavailable");
        Object[] result = LuaManager.caller.pcall(LuaManager.thread, function, arguments);
        requireSuccessful(result, name);
        return result != null && result.length > 1 ? result[1] : null;
    }

    /**
     * Defaults to true when the Lua environment or map instance is missing. It checks the global
     * instance first and then ISWorldMap.instance.
     */
    boolean hideUnvisited() {
        if (LuaManager.env == null) return true;
        Object map = LuaManager.env.rawget("ISWorldMap_instance");
        if (!(map instanceof KahluaTable)) {
            Object worldMap = LuaManager.env.rawget("ISWorldMap");
            if (worldMap instanceof KahluaTable type) map = type.rawget("instance");
        }
        if (map instanceof KahluaTable table) {
            return Boolean.TRUE.equals(table.rawget("hideUnvisitedAreas"));
        }
        return true;
    }

    static KahluaTable table(String name) {
        if (LuaManager.env == null) throw new IllegalStateException("Lua environment is unavailable");
        Object value = LuaManager.env.rawget(name);
        // A global that exists but is not a table is treated the same as a missing one.
        if (value instanceof KahluaTable table) return table;
        throw new IllegalStateException(name + " is unavailable");
    }

    /**
     * A null or empty result counts as success; only an explicit false flag throws, with the error
     * value as detail when there is one.
     */
    private static void requireSuccessful(Object[] result, String operation) {
        if (result != null && result.length > 0 && Boolean.FALSE.equals(result[0])) {
            String detail = result.length > 1 ? String.valueOf(result[1]) : "unknown Lua failure";
            throw new IllegalStateException(operation + " failed: " + detail);
        }
    }
}
