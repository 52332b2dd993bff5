/*
 * Exercises the map side of the Dashboard call interface against the example world. It covers the
 * manifest, vector pages and reveal masks of the ready cells, the loaded area and entity overlay,
 * and the validation and invocation of map actions. GameClient.client is a static flag, so each
 * test that turns it on for client behaviour turns it off again in a finally block, or it would
 * carry over into later tests. Commands sent to the server are read back from
 * LuaManager.sentToServer.
 */
package dev.wasteland.projectpal;

import static dev.wasteland.projectpal.Dashboard.bool;
import static dev.wasteland.projectpal.Dashboard.list;
import static dev.wasteland.projectpal.Dashboard.number;
import static dev.wasteland.projectpal.Dashboard.params;
import static dev.wasteland.projectpal.Dashboard.reason;
import static dev.wasteland.projectpal.Dashboard.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcValue;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.network.GameClient;
import zombie.worldMap.WorldMapVisited;

class MapTest {
    @Test
    void manifestVectorsAndRevealMasksDescribeTheReadyCell() {
        Dashboard dashboard = new Dashboard();
        IpcValue manifest = dashboard.call("getMapManifest");
        assertEquals("ready", text(manifest, "state"));
        assertEquals(List.of(0.0, 0.0, 1.0, 1.0), List.of(number(manifest, "minCellX"), number(manifest, "minCellY"),
                number(manifest, "maxCellX"), number(manifest, "maxCellY")));

        // A cursor of 0 and a limit of 512 ask for the first page of cell 0,0.
        IpcValue page = dashboard.call("getVectorCellPage", "cellX", 0, "cellY", 0, "cursor", 0, "limit", 512);
        List<IpcValue> primitives = list(page, "primitives");
        // Points are in world units within the cell, so this road runs across the whole 256-wide
        // cell at y = 128.
        IpcValue line = primitives.stream().filter(p -> text(p, "shape").equals("line")).findFirst().orElseThrow();
        assertEquals("road-primary", text(line, "category"));
        assertEquals(List.of(0.0, 128.0, 256.0, 128.0), List.of(number(line, "points", 0, "x"),
                number(line, "points", 0, "y"), number(line, "points", 1, "x"), number(line, "points", 1, "y")));
        List<IpcValue> triangles = primitives.stream().filter(p -> text(p, "shape").equals("polygon")).toList();
        assertEquals(2, triangles.size());
        assertTrue(triangles.stream().allMatch(t -> text(t, "category").equals("building-medical")
                && list(t, "points").size() == 3));

        // Besides the visited 0..127 corner, a strip that holds only the centre of unit (4, 0).
        WorldMapVisited.instance.setKnown(130, 0, 170, 20);
        IpcValue masks = dashboard.call("getRevealMasks", "cells", List.of(params("cellX", 0, "cellY", 0)));
        List<Boolean> known = list(masks, "cells", 0, "known").stream().map(Dashboard::bool).toList();
        List<Boolean> expected = new ArrayList<>();
        for (int unit = 0; unit < 64; unit++)
            expected.add(unit % 8 < 4 && unit / 8 < 4 || unit == 4);
        assertEquals(expected, known);

        // Cell 2,0 lies past the manifest's 0..1 range, so the call fails with code -32070. A
        // vector page for cell 0,5 fails with the same reason.
        IpcException outside = dashboard.error("getRevealMasks", "cells", List.of(params("cellX", 2, "cellY", 0)));
        assertEquals(-32070, outside.code());
        assertEquals("cell-unavailable", reason(outside));
        assertEquals("cell-unavailable", reason(dashboard.error("getVectorCellPage", "cellX", 0, "cellY", 5, "cursor", 0, "limit", 1)));
    }

    @Test
    void mapStateAndOverlayShowTheLoadedAreaThePlayerAndLiveZombies() {
        Dashboard dashboard = new Dashboard();
        // A dead zombie is added at 101.5. The expected overlay lists only zombies at 105.5, 105.2
        // and 90.5, so dead zombies are left out.
        dashboard.world.cell().zombies.add(dead(new IsoZombie(101.5f, 101.5f, 0)));
        IpcValue state = dashboard.call("getMapState");
        // The loaded area spans squares 80..119 on both axes, with floors 0..7.
        assertEquals(List.of(80.0, 80.0, 119.0, 119.0, 0.0, 7.0), Stream.of("minX", "minY", "maxX", "maxY", "minFloor", "maxFloor")
                .map(key -> number(state, "loadedArea", key)).toList());
        assertTrue(bool(state, "entityOverlayAuthorized"));

        IsoPlayer remote = new IsoPlayer();
        remote.username = "sam";
        GameClient.instance.connectedPlayers.add(remote);
        // With client mode on, the overlay lists the remote player from connectedPlayers after the
        // local player, who is the only one marked local.
        GameClient.client = true;
        IpcValue overlay;
        try {
            overlay = dashboard.call("getEntityOverlay");
        } finally {
            GameClient.client = false;
        }
        List<IpcValue> players = list(overlay, "players");
        assertEquals(List.of("kate", "sam"), players.stream().map(p -> text(p, "username")).toList());
        assertEquals(List.of(true, false), players.stream().map(p -> bool(p, "local")).toList());
        List<IpcValue> zombies = list(overlay, "zombies");
        assertEquals(List.of(105.5f, 105.2f, 90.5f), zombies.stream().map(z -> (float) number(z, "x")).toList());
    }

    private static IsoZombie dead(IsoZombie zombie) {
        zombie.dead = true;
        return zombie;
    }

    /**
     * Builds the alternating name and value parameters for a map action. The floor is always 0.
     */
    private static Object[] mapAction(String action, int x1, int y1, int x2, int y2, int count) {
        return new Object[]{"action", action, "x1", x1, "y1", y1, "x2", x2, "y2", y2, "floor", 0, "count", count};
    }

    @Test
    void mapActionsTeleportPlaceHordesAndRefuseLargeAreas() {
        Dashboard dashboard = new Dashboard();
        IsoPlayer player = dashboard.world.player();
        try {
            IpcValue check = dashboard.call("validateMapAction", mapAction("teleport", 110, 112, 110, 112, 0));
            assertTrue(bool(check, "valid"));
            assertTrue(bool(check, "loaded"));
            // Outside client mode a teleport moves the player directly to the centre of the target
            // square, so 110,112 becomes 110.5,112.5.
            IpcValue moved = dashboard.call("invokeMapAction", mapAction("teleport", 110, 112, 110, 112, 0));
            assertEquals("ok", text(moved, "reason"));
            assertEquals(List.of(110.5f, 112.5f), List.of(player.x, player.y));

            GameClient.client = true;
            // In client mode a teleport is sent to the server as a command and reported as
            // submitted, and the player does not move locally.
            IpcValue sent = dashboard.call("invokeMapAction", mapAction("teleport", 105, 106, 105, 106, 0));
            assertEquals("submitted", text(sent, "reason"));
            assertEquals("/teleportto 105,106,0", LuaManager.sentToServer.getLast());
            assertEquals(List.of(110.5f, 112.5f), List.of(player.x, player.y));

            assertTrue(bool(dashboard.call("validateMapAction", mapAction("place-horde", 95, 96, 95, 96, 4)), "valid"));
            IpcValue horde = dashboard.call("invokeMapAction", mapAction("place-horde", 95, 96, 95, 96, 4));
            assertTrue(bool(horde, "success"));
            assertEquals(4, number(horde, "requested"));
            // Only the command's prefix is checked; whatever follows the radius is not pinned
            // down.
            assertTrue(LuaManager.sentToServer.getLast().startsWith("/createhorde2 -x 95 -y 96 -z 0 -count 4 -radius 0 "));

            // The rectangle 90..115 spans 25 squares, so both validation and invocation reject it.
            // The unchanged size of sentToServer shows that nothing was sent.
            int sent0 = LuaManager.sentToServer.size();
            IpcValue wide = dashboard.call("validateMapAction", mapAction("remove-zombies", 90, 95, 115, 105, 0));
            assertFalse(bool(wide, "valid"));
            assertEquals("area-too-large", text(wide, "reason"));
            assertEquals("area-too-large", text(dashboard.call("invokeMapAction", mapAction("remove-zombies", 90, 95, 115, 105, 0)), "reason"));
            assertEquals(sent0, LuaManager.sentToServer.size());
        } finally {
            GameClient.client = false;
        }
    }
}
