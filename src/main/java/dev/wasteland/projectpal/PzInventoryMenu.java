package dev.wasteland.projectpal;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Function;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;

/** Reads and clicks the game's own context menu for an inventory item. */
final class PzInventoryMenu {
    // The getInventoryMenu schema allows 256 options with labels of 320 characters.
    private static final int MAX_OPTIONS = 256;
    private static final int MAX_LABEL = 320;

    /**
     * parentId is null for a top-level option, and otherwise the id of the option whose sub-menu
     * holds this one.
     */
    record Option(String id, String parentId, String label, boolean enabled, boolean selectable,
            boolean checked) {
    }

    /** An option with the Lua table it was read from, so invoke can run its onSelect. */
    private record Entry(Option option, KahluaTable table) {
    }

    /**
     * Options come back in menu order, with each parent before its children, and the menu is
     * closed before this returns.
     */
    List<Option> read(IsoPlayer player, InventoryItem item) {
        return withMenu(player, item, entries -> entries.stream().map(Entry::option).toList());
    }

    /**
     * Returns "menu-changed", "action-unavailable" or "invoked". A Lua failure escapes as
     * IllegalStateException.
     */
    String invoke(IsoPlayer player, InventoryItem item, String optionId) {
        // When no option has the id, the menu no longer has that label at that place, since the id
        // is made from both.
        return withMenu(player, item, entries -> {
            for (Entry entry : entries) {
                if (!entry.option().id().equals(optionId)) continue;
                // A disabled option, or one without onSelect, is refused without calling Lua.
                if (!entry.option().enabled() || !entry.option().selectable()) return "action-unavailable";
                // The same call the menu makes on a click.
                KahluaTable option = entry.table();
                PzLuaAccess.callFunction(option.rawget("onSelect"), "ISContextMenu.onSelect",
                        option.rawget("target"), option.rawget("param1"), option.rawget("param2"));
                return "invoked";
            }
            return "menu-changed";
        });
    }

    /** Builds the menu, hands its flat options to use, and closes the menu whatever happens. */
    private static <T> T withMenu(IsoPlayer player, InventoryItem item, Function<List<Entry>, T> use) {
        // Lua tables are 1-based, so the single item goes at key 1.
        KahluaTable items = LuaManager.platform.newTable();
        items.rawset(1, item);
        Object value = PzLuaAccess.callTable("ISInventoryPaneContextMenu", "createMenu", player, items);
        // This throws before the try, so close is never called when no menu was built.
        if (!(value instanceof KahluaTable menu)) {
            throw new IllegalStateException("ISInventoryPaneContextMenu.createMenu returned no menu");
        }
        // The finally runs close even when use throws, so a failing onSelect still closes the
        // menu.
        try {
            List<Entry> entries = new ArrayList<>();
            walk(menu, PzInventoryActions.id(item), null, entries);
            return use.apply(entries);
        } finally {
            PzLuaAccess.callFunction(menu.rawget("close"), "ISContextMenu.close", menu);
        }
    }

    /**
     * Depth-first in menu order: each option comes before its sub-menu's options. The cap also
     * ends the walk if a sub-menu leads back to a menu above it.
     */
    private static void walk(KahluaTable menu, String itemId, String parentId, List<Entry> entries) {
        if (!(menu.rawget("options") instanceof KahluaTable options)) return;
        // The list is shared across the recursion, so the cap bounds the total over all levels,
        // not each menu.
        for (int index = 1; index <= options.len() && entries.size() < MAX_OPTIONS; index++) {
            // A slot that is not a table is skipped but still uses up its index, so later ids keep
            // their positions.
            if (!(options.rawget(index) instanceof KahluaTable option)) continue;
            String label = label(option.rawget("name"));
            String id = id(itemId, parentId, index, label);
            entries.add(new Entry(new Option(id, parentId, label,
                    !Boolean.TRUE.equals(option.rawget("notAvailable")), option.rawget("onSelect") != null,
                    Boolean.TRUE.equals(option.rawget("checked"))), option));
            if (option.rawget("subMenu") instanceof KahluaTable subMenu) walk(subMenu, itemId, id, entries);
        }
    }

    private static String label(Object name) {
        // A missing or non-string name gives an empty label, and longer labels are cut to 320
        // UTF-16 units.
        String label = name instanceof String text ? text : "";
        return label.length() > MAX_LABEL ? label.substring(0, MAX_LABEL) : label;
    }

    /**
     * The id depends only on where the option sits and what it says, so an unchanged menu gives
     * the same ids on every read. Length prefixes keep the fields apart whatever the label holds.
     */
    private static String id(String itemId, String parentId, int index, String label) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
        // A top-level option hashes an empty parent. A child's parent id is 64 hex characters, so
        // the two cannot meet.
        for (String part : new String[]{itemId, parentId == null ? "" : parentId, Integer.toString(index), label}) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            // Each part is preceded by its byte length as four big-endian bytes, so "ab" is hashed
            // as 00 00 00 02 61 62.
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }
        // Always 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }
}
