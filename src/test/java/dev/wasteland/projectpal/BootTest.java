/*
 * Boots the module over the example world and drives it through the loader's IPC service, as a
 * launcher would. boot clears the IPC registry, builds a fresh world and calls ProjectPalIpc.boot
 * with a client-side context whose log goes to a discarded buffer. call then routes a full method
 * name through WastelandIpc.service() and unwraps asynchronous failures. Every test resets the
 * registry in a finally block, and the tests that set the assets property also clear it there, so
 * neither registrations nor the property carry into the next test.
 */
package dev.wasteland.projectpal;

import static dev.wasteland.projectpal.Dashboard.number;
import static dev.wasteland.projectpal.Dashboard.params;
import static dev.wasteland.projectpal.Dashboard.reason;
import static dev.wasteland.projectpal.Dashboard.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.example.ExampleWorld;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.WastelandIpc;
import zombie.gameStates.IngameState;
import zombie.iso.IsoObject;

class BootTest {
    /**
     * With this system property unset, boot registers no launcher interface; pointed at a
     * directory, it registers one, as the first test shows.
     */
    private static final String ASSETS = "wasteland.projectPalAssets";

    private static ExampleWorld boot() {
        // Resetting first drops the interfaces an earlier boot registered, so find and the method
        // counts below see only this boot.
        WastelandIpc.reset();
        ExampleWorld world = ExampleWorld.build();
        ProjectPalIpc.boot(new ModuleContext(ModuleLogger.to(new PrintStream(new ByteArrayOutputStream(), true)),
                ExampleWorld.lua(), ModuleContext.Side.CLIENT));
        return world;
    }

    /** Calls a method through the loader's service, as a launcher would. */
    private static IpcValue call(String method, IpcValue params, boolean owner) {
        try {
            // The owner flag goes straight to the service; the launcher test shows openBrowser
            // answering when it is true and refusing when it is false.
            return WastelandIpc.service().call(method, params, owner).join();
        } catch (CompletionException failure) {
            // join wraps a handler failure in CompletionException; rethrowing its cause lets tests
            // catch the IpcException itself, with its code and data.
            throw (RuntimeException) failure.getCause();
        }
    }

    @Test
    void bootRegistersTheDashboardWithItsDocumentAndTheLauncherOnlyWithAssets(@TempDir Path assets) throws Exception {
        try {
            boot();
            IpcInterface dashboard = WastelandIpc.service().find("project-pal.dashboard");
            // The registered dashboard has 23 methods, the same count the no-source test checks on
            // the bare definition.
            assertEquals(23, dashboard.methods().size());
            JsonNode document = new ObjectMapper().readTree(dashboard.openRpc());
            Set<String> documented = new HashSet<>();
            document.get("methods").forEach(method -> documented.add(method.get("name").asText()));
            // Comparing sets checks that the OpenRPC document names each registered method under
            // its full dotted name, in any order, and documents no extra one.
            assertEquals(dashboard.methods().keySet().stream().map(name -> "project-pal.dashboard." + name)
                    .collect(Collectors.toSet()), documented);
            assertNull(WastelandIpc.service().find("project-pal.launcher"));

            System.setProperty(ASSETS, assets.toString());
            // Booting again with the property set resets the registry, and this time the launcher
            // is found.
            boot();
            assertNotNull(WastelandIpc.service().find("project-pal.launcher"));
        } finally {
            System.clearProperty(ASSETS);
            WastelandIpc.reset();
        }
    }

    private static IsoObject loadClayIntoKiln(ExampleWorld world) {
        // Takes the id of the first listed station, queues a load of the world's clay into slot 0,
        // and checks that the kiln is claimed by the player as soon as the action is queued,
        // before any tick has run.
        String station = text(call("project-pal.dashboard.getProcessingStations", params("stationId", null), false),
                "stations", 0, "id");
        IpcValue loaded = call("project-pal.dashboard.invokeProcessing", params("stationId", station, "action", "load",
                "slot", 0, "itemId", PzInventoryActions.id(world.clay())), false);
        assertEquals("queued", text(loaded, "reason"));
        assertSame(world.player(), world.kiln().getUsingPlayer());
        return world.kiln();
    }

    @Test
    void kilnLoadsStartsAndGivesUpItsBrickHeldOnlyWhileEachActionIsPending() {
        try {
            ExampleWorld world = boot();
            IsoObject kiln = loadClayIntoKiln(world);
            // The module's after-tick hook alone leaves the claim in place while the load is still
            // queued; the world tick then runs the queue empty and releases the claim.
            ProjectPalIpc.afterTick(new IngameState());
            assertSame(world.player(), kiln.getUsingPlayer());
            ExampleWorld.tick(new IngameState());
            assertTrue(Dashboard.queue(world.player()).isEmpty());
            assertNull(kiln.getUsingPlayer());

            // The station id is written out here: it is the kiln's id in this world, whose x and y
            // are 99 and 100 as CraftingTest checks. The start action is sent with slot -1.
            IpcValue started = call("project-pal.dashboard.invokeProcessing", params("stationId", "99:100:0:8:CraftLogic",
                    "action", "start", "slot", -1, "itemId", "Base.FireClay"), false);
            assertEquals("queued", text(started, "reason"));
            assertSame(world.player(), kiln.getUsingPlayer());
            // Once the tick has begun the craft, the active count has changed and the claim goes.
            ExampleWorld.tick(new IngameState());
            assertNull(kiln.getUsingPlayer());
            IpcValue running = call("project-pal.dashboard.getProcessingStations", params("stationId", null), false);
            assertEquals(1.0, number(running, "selected", "active"));
            assertEquals("Fire Clay", text(running, "selected", "jobs", 0, "name"));
            assertEquals("Clay", text(running, "selected", "jobs", 0, "ingredients", 0));

            // Collecting from slot 1, the output slot, queues the move, and after one tick the
            // brick is in the player's inventory.
            IpcValue collected = call("project-pal.dashboard.invokeProcessing", params("stationId", "99:100:0:8:CraftLogic",
                    "action", "collect", "slot", 1, "itemId", PzInventoryActions.id(world.brick())), false);
            assertEquals("queued", text(collected, "reason"));
            ExampleWorld.tick(new IngameState());
            assertSame(world.player().getInventory(), world.brick().getContainer());
        } finally {
            WastelandIpc.reset();
        }
    }

    @Test
    void leavingTheWorldReleasesTheKilnAtOnce() {
        try {
            ExampleWorld world = boot();
            IsoObject kiln = loadClayIntoKiln(world);
            // Leaving the world releases the kiln's claim at once, even though the load action is
            // still on the queue, as the queue size of one shows.
            ProjectPalIpc.beforeExit(new IngameState());
            assertEquals(1, Dashboard.queue(world.player()).size());
            assertNull(kiln.getUsingPlayer());
        } finally {
            WastelandIpc.reset();
        }
    }

    @Test
    void launcherServesTheAppToItsOwnerOnly(@TempDir Path assets) throws Exception {
        Files.writeString(assets.resolve("index.html"), "<!doctype html><title>ProjectPal</title>");
        try {
            System.setProperty(ASSETS, assets.toString());
            boot();
            // The owner's openBrowser call returns the port of a local HTTP server and a string of
            // 43 characters made of letters, digits, underscores and hyphens.
            IpcValue handoff = call("project-pal.launcher.openBrowser", IpcValue.object(Map.of()), true);
            int port = (int) number(handoff, "port");
            assertTrue(text(handoff, "ticket").matches("[A-Za-z0-9_-]{43}"));
            // A plain GET of the root over loopback, sending nothing else, returns status 200 and
            // the index.html from the assets directory unchanged.
            HttpResponse<String> page = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertEquals("<!doctype html><title>ProjectPal</title>", page.body());

            // The same call from a non-owner fails with IPC error code -32072.
            IpcException refused = assertThrows(IpcException.class,
                    () -> call("project-pal.launcher.openBrowser", IpcValue.object(Map.of()), false));
            assertEquals(-32072, refused.code());
        } finally {
            System.clearProperty(ASSETS);
            WastelandIpc.reset();
        }
    }

    @Test
    void withoutASourceEveryMethodIsUnavailable() {
        // One params object carries the parameters used across the methods at once, so every
        // method is called with the same well-formed input.
        IpcValue valid = params("cursor", 0, "recipeId", "craft:MakeShelf", "recipeIds", List.of("craft:MakeShelf"),
                "stationId", "99:100:0:8:CraftLogic", "action", "move", "slot", 0, "itemId", "Base.Axe:3",
                "fullType", "Base.Axe", "sourceContainerId", null, "destinationContainerId", null, "optionId", "option",
                "cellX", 0, "cellY", 0, "limit", 1, "cells", List.of(params("cellX", 0, "cellY", 0)),
                "id", "god-mode", "enabled", true, "x1", 0, "y1", 0, "x2", 0, "y2", 0, "floor", 0, "count", 1);
        IpcInterface api = ProjectPalIpc.definition();
        assertEquals(23, api.methods().size());
        for (String method : api.methods().keySet()) {
            // Each method must fail with code -32070 and reason no-character; the method name is
            // passed as the assertion message, so a failure says which method it was.
            IpcException error = assertThrows(IpcException.class, () -> Dashboard.call(api, method, valid), method);
            assertEquals(-32070, error.code(), method);
            assertEquals("no-character", reason(error), method);
        }
    }
}
