// Stand-in for the game's item context menu builder (ISInventoryPaneContextMenu.createMenu): a
// small menu drawn from the item's kind whose options queue actions on the timed action queue.
package zombie.Lua;

import se.krka.kahlua.vm.KahluaTable;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.Clothing;
import zombie.inventory.types.Food;
import zombie.inventory.types.HandWeapon;

public final class InventoryContextMenu {
    /** onSelect(player, item, label): queues an action named after the option through Lua. */
    private static final LuaFunction ON_SELECT = args -> {
        KahluaTable action = LuaManager.platform.newTable();
        action.rawset("character", args[0]);
        action.rawset("item", args[1]);
        action.rawset("name", args[2]);
        Object add = ((KahluaTable) LuaManager.env.rawget("ISTimedActionQueue")).rawget("add");
        Object[] result = LuaManager.caller.pcall(LuaManager.thread, add, action);
        // A failing add fails the click too, as a Lua error would.
        if (Boolean.FALSE.equals(result[0]))
            throw new IllegalStateException(String.valueOf(result[1]));
        return null;
    };

    private static final LuaFunction CLOSE = args -> {
        hide((KahluaTable) args[0]);
        return null;
    };

    public static void install(KahluaTable pane) {
        pane.rawset("createMenu", (LuaFunction) args ->
                createMenu((IsoPlayer) args[0], (InventoryItem) ((KahluaTable) args[1]).rawget(1)));
    }

    private static KahluaTable createMenu(IsoPlayer player, InventoryItem item) {
        KahluaTable menu = newMenu();
        if (item instanceof Food) {
            // Eat only opens its sub-menu; the portions are the actions.
            KahluaTable portions = newMenu();
            addOption(portions, "All", ON_SELECT, player, item);
            addOption(portions, "Half", ON_SELECT, player, item);
            addOption(menu, "Eat", null, player, item).rawset("subMenu", portions);
        } else if (item instanceof HandWeapon) {
            addOption(menu, player.isEquipped(item) ? "Unequip" : "Equip", ON_SELECT, player, item);
        } else if (item instanceof Clothing) {
            addOption(menu, player.isEquippedClothing(item) ? "Take off" : "Wear", ON_SELECT, player, item);
        } else {
            addOption(menu, "Inspect", ON_SELECT, player, item);
        }
        addOption(menu, "Favourite", ON_SELECT, player, item).rawset("checked", item.isFavorite());
        // This stand-in has no rename dialog, so Rename is always unavailable. It keeps its onSelect,
        // so only the notAvailable flag stops a click.
        addOption(menu, "Rename", ON_SELECT, player, item).rawset("notAvailable", Boolean.TRUE);
        menu.rawset("visible", Boolean.TRUE);
        return menu;
    }

    private static KahluaTable newMenu() {
        KahluaTable menu = LuaManager.platform.newTable();
        menu.rawset("options", LuaManager.platform.newTable());
        menu.rawset("close", CLOSE);
        menu.rawset("visible", Boolean.FALSE);
        return menu;
    }

    private static KahluaTable addOption(KahluaTable menu, String name, LuaFunction onSelect,
            IsoPlayer player, InventoryItem item) {
        KahluaTable option = LuaManager.platform.newTable();
        option.rawset("name", name);
        option.rawset("onSelect", onSelect);
        option.rawset("target", player);
        option.rawset("param1", item);
        option.rawset("param2", name);
        KahluaTable options = (KahluaTable) menu.rawget("options");
        options.rawset(options.len() + 1, option);
        return option;
    }

    private static void hide(KahluaTable menu) {
        menu.rawset("visible", Boolean.FALSE);
        KahluaTable options = (KahluaTable) menu.rawget("options");
        for (int i = 1; i <= options.len(); i++)
            if (((KahluaTable) options.rawget(i)).rawget("subMenu") instanceof KahluaTable subMenu)
                hide(subMenu);
    }
}
