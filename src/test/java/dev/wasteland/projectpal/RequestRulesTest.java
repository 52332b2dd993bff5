/*
 * Checks which request params the ProjectPal IPC definition refuses with -32602 before any
 * dashboard source method runs, and what the source receives when params are accepted. The source
 * is a dynamic proxy that records each call and then throws, so a call that gets through ends in
 * -32070 and leaves its converted arguments in calls. The calls list is shared by the helpers:
 * rejectedParams requires it to be empty, and reached requires exactly one entry and removes it,
 * so a test can mix accepted and refused calls in any order. JUnit creates a new instance for each
 * test method, so every test starts with an empty list.
 */
package dev.wasteland.projectpal;

import static dev.wasteland.projectpal.Dashboard.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcValue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Malformed params fail with -32602 before the source is called; well-formed ones reach it. */
class RequestRulesTest {
    /** Each source call is recorded as its method name followed by its arguments, then fails -32070. */
    private final List<List<Object>> calls = new ArrayList<>();
    /**
     * Every DashboardSource method goes to this one handler, so any IPC method the definition
     * forwards is recorded and fails in the same way.
     */
    private final IpcInterface api = ProjectPalIpc.definition((DashboardSource) Proxy.newProxyInstance(
            DashboardSource.class.getClassLoader(), new Class<?>[]{DashboardSource.class}, (proxy, method, args) -> {
                // The recorded name is the source method, which can differ from the IPC method:
                // getInventoryMenu records inventoryMenu and getVectorCellPage records
                // vectorCellPage.
                List<Object> call = new ArrayList<>(List.of(method.getName()));
                // Proxy passes null rather than an empty array for a method with no parameters.
                if (args != null)
                    Collections.addAll(call, args);
                calls.add(call);
                // Because the handler always throws, a call that reaches the source ends in an
                // IpcException, and code() can tell it apart from a validation error by its code.
                throw PzDashboardSource.unavailable("no-character");
            }));

    /**
     * Returns the code of the IpcException the call ends with; because the proxy never returns, a
     * normal return means nothing failed, and the test is failed.
     */
    private int code(String method, IpcValue params) {
        try {
            Dashboard.call(api, method, params);
        } catch (IpcException error) {
            return error.code();
        }
        throw new AssertionError(method + " did not fail");
    }

    /**
     * keysAndValues alternates keys and values, as in the calls below, and is built into one
     * params object.
     */
    private void rejected(String method, Object... keysAndValues) {
        rejectedParams(method, params(keysAndValues));
    }

    private void rejectedParams(String method, IpcValue params) {
        assertEquals(-32602, code(method, params), method + " " + params);
        // An empty list proves the refusal happened before the source; reached removes what it
        // records, so an earlier accepted call in the same test does not trip this.
        assertTrue(calls.isEmpty(), () -> method + " reached the source: " + calls);
    }

    /** Asserts the call reached the source and returns what the source received. */
    private List<Object> reached(String method, Object... keysAndValues) {
        assertEquals(-32070, code(method, params(keysAndValues)), method);
        // One IPC call must make exactly one source call.
        assertEquals(1, calls.size());
        // Removing the entry empties the list again, ready for the next rejected check.
        return calls.removeFirst();
    }

    private static List<String> strings(int count, String text) {
        return Collections.nCopies(count, text);
    }

    private static List<IpcValue> cells(int count) {
        // Every entry is the same {cellX: 0, cellY: 0} object, which is in range.
        return Collections.nCopies(count, params("cellX", 0, "cellY", 0));
    }

    @Test
    void paramsThatAreNotAnObjectAreRejected() {
        rejectedParams("getRecipeCatalogPage", IpcValue.array(List.of(IpcValue.number(0))));
        rejectedParams("getRecipeCatalogPage", IpcValue.nil());
        rejectedParams("getCraftAvailability", IpcValue.string("craft:Base.MakeShelf"));
        // A cells entry goes through the same object check.
        rejected("getRevealMasks", "cells", List.of(7));
        // The same method with a well-formed object gets through.
        reached("getRecipeCatalogPage", "cursor", 0);
    }

    @Test
    void nullableStringTellsAnAbsentKeyFromNil() {
        rejected("getProcessingStations");
        rejected("getProcessingStations", "stationId", " ");
        // Arrays.asList is used because List.of rejects null; an explicit nil reaches the source
        // as a Java null, while an absent key or a blank string is refused.
        assertEquals(Arrays.asList("getProcessingStations", null), reached("getProcessingStations", "stationId", null));
        rejected("getInventoryMenu", "itemId", "Base.Apple:1");
        // An empty string is refused just like the blank one.
        rejected("getInventoryMenu", "itemId", "Base.Apple:1", "sourceContainerId", "");
        assertEquals(Arrays.asList("inventoryMenu", "Base.Apple:1", null),
                reached("getInventoryMenu", "itemId", "Base.Apple:1", "sourceContainerId", null));
    }

    @Test
    void integersOutOfRangeFractionalOrTooLargeAreRejected() {
        rejected("getRecipeCatalogPage", "cursor", -1);
        rejected("getRecipeCatalogPage", "cursor", 1.5);
        // Built directly as a NumberValue so the value stays exact and is not rounded to an int
        // first.
        rejected("getRecipeCatalogPage", "cursor", new IpcValue.NumberValue(new BigDecimal("1e12")));
        // A numeric string is not taken as a number.
        rejected("getRecipeCatalogPage", "cursor", "1");
        // limit must be 1..512, so 513 and 0 both fail.
        rejected("getVectorCellPage", "cellX", 0, "cellY", 0, "cursor", 0, "limit", 513);
        rejected("getVectorCellPage", "cellX", 0, "cellY", 0, "cursor", 0, "limit", 0);
        // Cell coordinates run from -1000000 to 1000000; 1000001 is just outside.
        rejected("getVectorCellPage", "cellX", 1000001, "cellY", 0, "cursor", 0, "limit", 1);
        rejected("validateMapAction", "action", "teleport", "x1", 0, "y1", 0, "x2", 0, "y2", 0, "floor", 33, "count", 0);
        // slot -2 is refused while -1 is accepted below, so -1 is the lowest slot.
        rejected("invokeProcessing", "stationId", "s", "action", "load", "slot", -2, "itemId", null);
        // Both bounds are inclusive; 2.0 is an integer although written as a fraction.
        assertEquals(List.of("vectorCellPage", -1000000, 1000000, 1000000, 512),
                reached("getVectorCellPage", "cellX", -1000000, "cellY", 1000000, "cursor", 1000000, "limit", 512));
        // The source receives Integer 2, which List.of compares by equals, so 2.0 is converted to
        // an int.
        assertEquals(List.of("recipeCatalogPage", 2), reached("getRecipeCatalogPage", "cursor", 2.0));
        // The processing source receives one PzProcessing.Request record as its argument rather
        // than separate values.
        assertEquals(-1, ((PzProcessing.Request) reached("invokeProcessing",
                "stationId", "s", "action", "load", "slot", -1, "itemId", null).get(1)).slot());
    }

    @Test
    void batchesDefaultsToOneOnlyWhenAbsent() {
        // An explicit nil is refused; only a missing key gets the default.
        rejected("invokeCraft", "recipeId", "craft:Base.MakeShelf", "batches", null);
        // batches must be 1..100.
        rejected("invokeCraft", "recipeId", "craft:Base.MakeShelf", "batches", 0);
        rejected("invokeCraft", "recipeId", "craft:Base.MakeShelf", "batches", 101);
        assertEquals(List.of("invokeCraft", "craft:Base.MakeShelf", 1), reached("invokeCraft", "recipeId", "craft:Base.MakeShelf"));
        assertEquals(List.of("invokeCraft", "craft:Base.MakeShelf", 100),
                reached("invokeCraft", "recipeId", "craft:Base.MakeShelf", "batches", 100));
    }

    @Test
    void listSizesAndEntryTypesAreChecked() {
        // recipeIds takes 1..16 entries, each a non-blank string; a bare string is not accepted as
        // a one-entry list.
        rejected("getReadyCrafts", "recipeIds", List.of());
        rejected("getReadyCrafts", "recipeIds", strings(17, "craft:Base.MakeShelf"));
        rejected("getReadyCrafts", "recipeIds", List.of("craft:Base.MakeShelf", 3));
        rejected("getReadyCrafts", "recipeIds", List.of("craft:Base.MakeShelf", " "));
        rejected("getReadyCrafts", "recipeIds", "craft:Base.MakeShelf");
        reached("getReadyCrafts", "recipeIds", strings(16, "craft:Base.MakeShelf"));

        // cells takes 1..64 objects, each needing both coordinates within range.
        rejected("getRevealMasks", "cells", List.of());
        rejected("getRevealMasks", "cells", cells(65));
        rejected("getRevealMasks", "cells", List.of(params("cellX", 0, "cellY", 0), params("cellX", 0)));
        rejected("getRevealMasks", "cells", List.of(params("cellX", 0, "cellY", -1000001)));
        rejected("getRevealMasks", "cells", params("cellX", 0, "cellY", 0));
        // The source receives all 64 cells as one list.
        assertEquals(64, ((List<?>) reached("getRevealMasks", "cells", cells(64)).get(1)).size());
    }

    @Test
    void onlyMoveAcceptsADestination() {
        // Each of these actions is refused once it names a destination.
        for (String action : List.of("eat", "equip", "wear", "take"))
            rejected("invokeInventoryAction", "action", action, "itemId", "Base.Apple:1",
                    "sourceContainerId", null, "destinationContainerId", "Base.Schoolbag:5");
        reached("invokeInventoryAction", "action", "eat", "itemId", "Base.Apple:1",
                "sourceContainerId", null, "destinationContainerId", null);
        // For move the source gets one InventoryActionRequest record, with the absent source
        // container as null.
        assertEquals(new ProjectPalModels.InventoryActionRequest("move", "Base.Apple:1", null, "Base.Schoolbag:5"),
                reached("invokeInventoryAction", "action", "move", "itemId", "Base.Apple:1",
                        "sourceContainerId", null, "destinationContainerId", "Base.Schoolbag:5").get(1));
    }

    @Test
    void overlongStringsAreRejected() {
        // Length limits, each one past the highest allowed: recipeId 320, toggle id 64, action 16,
        // stationId 128, optionId 64, map action 32.
        rejected("getCraftAvailability", "recipeId", "r".repeat(321));
        rejected("setStaffToggle", "id", "g".repeat(65), "enabled", true);
        rejected("invokeProcessing", "stationId", "s", "action", "a".repeat(17), "slot", 0, "itemId", null);
        rejected("invokeProcessing", "stationId", "s".repeat(129), "action", "load", "slot", 0, "itemId", null);
        rejected("chooseInventoryMenu", "itemId", "Base.Apple:1", "sourceContainerId", null, "optionId", "o".repeat(65));
        rejected("validateMapAction", "action", "t".repeat(33), "x1", 0, "y1", 0, "x2", 0, "y2", 0, "floor", 0, "count", 0);
        // The exact limit itself is accepted.
        reached("getCraftAvailability", "recipeId", "r".repeat(320));
        reached("setStaffToggle", "id", "g".repeat(64), "enabled", true);
    }
}
