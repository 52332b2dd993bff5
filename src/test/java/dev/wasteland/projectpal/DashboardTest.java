/*
 * Checks the dashboard's read methods and staff controls over the example world: session status
 * and position with and without a character, the character and inventory snapshot, item icons, and
 * which staff controls the player's role allows. Tests change shared game state directly before
 * calling, such as the first player slot or the player's role.
 */
package dev.wasteland.projectpal;

import static dev.wasteland.projectpal.Dashboard.at;
import static dev.wasteland.projectpal.Dashboard.bool;
import static dev.wasteland.projectpal.Dashboard.list;
import static dev.wasteland.projectpal.Dashboard.number;
import static dev.wasteland.projectpal.Dashboard.reason;
import static dev.wasteland.projectpal.Dashboard.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcValue;
import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;
import zombie.characters.Capability;
import zombie.characters.IsoPlayer;
import zombie.characters.Role;

class DashboardTest {
    @Test
    void sessionAndPositionFollowThePlayerAndFailWithoutOne() {
        Dashboard dashboard = new Dashboard();
        IpcValue status = dashboard.call("getSessionStatus");
        assertEquals("ready", text(status, "state"));
        assertTrue(bool(status, "mapAvailable"));
        IpcValue position = dashboard.call("getPlayerPosition");
        assertEquals(List.of(100.5, 100.5, 0.0),
                List.of(number(position, "x"), number(position, "y"), number(position, "z")));

        // With player slot 0 emptied, getSessionStatus still answers and reports no-character,
        // while getPlayerPosition fails with code -32070 and the same reason.
        IsoPlayer.players[0] = null;
        assertEquals("no-character", text(dashboard.call("getSessionStatus"), "state"));
        IpcException error = dashboard.error("getPlayerPosition");
        assertEquals(-32070, error.code());
        assertEquals("no-character", reason(error));
    }

    @Test
    void snapshotCarriesTheCharacterAndTheInventoryTree() {
        Dashboard dashboard = new Dashboard();
        IpcValue snapshot = dashboard.call("getDashboardSnapshot");
        IpcValue character = at(snapshot, "character");
        assertEquals("Kate Hollis", text(character, "name"));
        assertEquals("Carpenter", text(character, "occupation"));
        assertEquals(List.of("Brave (trait)", "Strong (trait)"),
                list(character, "traits").stream().map(Dashboard::text).toList());
        // Each moodle comes with a name, a level and a polarity; the first, at level 1, is bad.
        List<IpcValue> moodles = list(character, "moodles");
        assertEquals(List.of("Hungry", "Thirsty"), moodles.stream().map(m -> text(m, "name")).toList());
        assertEquals(List.of(1.0, 2.0), moodles.stream().map(m -> number(m, "level")).toList());
        assertEquals("bad", text(moodles.get(0), "polarity"));

        // The items list has six entries and is not truncated; the bag appears as a container
        // whose children are the plank and then the nails.
        List<IpcValue> items = list(snapshot, "inventory", "items");
        assertEquals(6, items.size());
        assertFalse(bool(snapshot, "inventory", "truncated"));
        String bagId = PzInventoryActions.id(dashboard.world.bag());
        IpcValue bag = items.stream().filter(item -> text(item, "id").equals(bagId)).findFirst().orElseThrow();
        assertTrue(bool(bag, "isContainer"));
        assertEquals(List.of(PzInventoryActions.id(dashboard.world.plank()), PzInventoryActions.id(dashboard.world.nails())),
                list(bag, "children").stream().map(child -> text(child, "id")).toList());
    }

    @Test
    void itemIconIsAPngOfTheTextureSize() throws Exception {
        Dashboard dashboard = new Dashboard();
        // The icon comes back as base64 PNG text that decodes to a 32 by 32 image.
        byte[] png = Base64.getDecoder().decode(text(dashboard.call("getItemIcon", "fullType", "Base.Axe")));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertNotNull(image);
        assertEquals(List.of(32, 32), List.of(image.getWidth(), image.getHeight()));
        // An unknown full type answers with nil rather than an error.
        assertSame(IpcValue.nil(), dashboard.call("getItemIcon", "fullType", "Base.NoSuchThing"));
    }

    @Test
    void staffControlsFollowTheRole() {
        Dashboard dashboard = new Dashboard();
        IsoPlayer player = dashboard.world.player();
        // A role with just these two capabilities shows exactly these two controls, with god-mode
        // first.
        player.role = new Role("moderator", EnumSet.of(Capability.ToggleGodModHimself, Capability.AddItem));

        List<IpcValue> controls = list(dashboard.call("getStaffSnapshot"), "controls");
        assertEquals(List.of("god-mode", "open-item-picker"), controls.stream().map(c -> text(c, "id")).toList());
        assertFalse(bool(controls.get(0), "active"));
        // The toggle control reports active as false, while the item picker, an action rather than
        // a toggle, has a nil active.
        assertSame(IpcValue.nil(), at(controls.get(1), "active"));

        // Enabling god-mode sets the flag on the player and sends the player's extra info to the
        // server, which shows up in LuaManager.sentToServer.
        IpcValue toggled = dashboard.call("setStaffToggle", "id", "god-mode", "enabled", true);
        assertTrue(bool(toggled, "success"));
        assertTrue(bool(toggled, "active"));
        assertTrue(player.godMod);
        assertTrue(LuaManager.sentToServer.contains("sendPlayerExtraInfo kate"));

        assertTrue(bool(dashboard.call("invokeStaffAction", "id", "open-item-picker"), "success"));
        // The picker action leaves an instance on the Lua ISItemsListViewer table.
        assertNotNull(((KahluaTable) LuaManager.env.rawget("ISItemsListViewer")).rawget("instance"));

        // The role grants no noclip capability, so the toggle is refused and the player's flag
        // stays off.
        IpcValue refused = dashboard.call("setStaffToggle", "id", "noclip", "enabled", true);
        assertEquals("unauthorized", text(refused, "reason"));
        assertFalse(bool(refused, "success"));
        assertFalse(player.noClip);
        // A role without AddItem is refused the item picker.
        player.role = new Role("helper", EnumSet.of(Capability.ToggleGodModHimself));
        assertEquals("unauthorized", text(dashboard.call("invokeStaffAction", "id", "open-item-picker"), "reason"));
    }
}
