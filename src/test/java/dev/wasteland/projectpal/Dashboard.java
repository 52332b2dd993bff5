/*
 * Joins the dashboard interface over the example world and calls its handlers directly, without
 * the loader's service. Each instance builds a world, a source that logs into an in-memory buffer,
 * and the interface defined over that source. Tests pass parameters as alternating keys and values
 * and read results back with path helpers that cast to the node type they expect, so a result of
 * the wrong shape fails with ClassCastException. queue reads the player's timed actions from the
 * Lua environment.
 */
package dev.wasteland.projectpal;

import dev.wasteland.api.ModuleLogger;
import dev.wasteland.example.ExampleWorld;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletionException;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaFunction;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;

/** The example world with the dashboard interface joined over it, as the module joins it at boot. */
final class Dashboard {
    /**
     * The source's log output goes to this buffer instead of the console.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final ExampleWorld world = ExampleWorld.build();
    final PzDashboardSource source = new PzDashboardSource(ModuleLogger.to(new PrintStream(log, true)), ExampleWorld.lua());
    final IpcInterface api = ProjectPalIpc.definition(source);

    /** Calls a method with params given as alternating keys and values. */
    IpcValue call(String method, Object... keysAndValues) {
        return call(api, method, params(keysAndValues));
    }

    static IpcValue call(IpcInterface api, String method, IpcValue params) {
        try {
            // Handlers answer with a future; join waits for it, and a CompletionException is
            // unwrapped so that tests see the handler's own exception.
            return api.methods().get(method).handler().handle(new IpcInterface.Request(false), params).join();
        } catch (CompletionException failure) {
            throw (RuntimeException) failure.getCause();
        }
    }

    /** The error a call fails with. */
    IpcException error(String method, Object... keysAndValues) {
        // Only an IpcException counts as the expected failure: any other exception propagates, and
        // a call that succeeds fails the test.
        try {
            call(method, keysAndValues);
        } catch (IpcException error) {
            return error;
        }
        throw new AssertionError(method + " did not fail");
    }

    static IpcValue params(Object... keysAndValues) {
        LinkedHashMap<String, IpcValue> values = new LinkedHashMap<>();
        // LinkedHashMap keeps the given key order. For example, params("cursor", 0) gives an
        // object with cursor set to number 0, and a null value is sent as nil rather than left
        // out.
        for (int i = 0; i < keysAndValues.length; i += 2)
            values.put((String) keysAndValues[i], value(keysAndValues[i + 1]));
        return IpcValue.object(values);
    }

    static IpcValue value(Object value) {
        return switch (value) {
            case null -> IpcValue.nil();
            case IpcValue ipc -> ipc;
            case String text -> IpcValue.string(text);
            case Integer number -> IpcValue.number(number);
            case Double number -> IpcValue.number(number);
            case Boolean bool -> IpcValue.bool(bool);
            case List<?> list -> IpcValue.array(list.stream().map(Dashboard::value).toList());
            // Only the types above convert, so a Long or any other type fails here.
            default -> throw new IllegalArgumentException("No IPC value for " + value);
        };
    }

    /** Follows object keys (String) and array indexes (Integer) into a value. */
    static IpcValue at(IpcValue value, Object... path) {
        // Each String step reads an object key and each Integer step an array index, so at(v,
        // "stations", 0, "id") reads the first station's id. A missing key yields null, and the
        // next step or cast then fails.
        for (Object step : path)
            value = step instanceof String key ? ((IpcValue.ObjectValue) value).values().get(key)
                    : ((IpcValue.ArrayValue) value).values().get((Integer) step);
        return value;
    }

    static String text(IpcValue value, Object... path) {
        return ((IpcValue.StringValue) at(value, path)).value();
    }

    static double number(IpcValue value, Object... path) {
        return ((IpcValue.NumberValue) at(value, path)).value().doubleValue();
    }

    static boolean bool(IpcValue value, Object... path) {
        return ((IpcValue.BooleanValue) at(value, path)).value();
    }

    static List<IpcValue> list(IpcValue value, Object... path) {
        return ((IpcValue.ArrayValue) at(value, path)).values();
    }

    /** The actions on the player's timed action queue, first to last. */
    static List<KahluaTable> queue(IsoPlayer player) {
        KahluaTable queues = (KahluaTable) LuaManager.env.rawget("ISTimedActionQueue");
        // The holder returned for the player keeps its actions under queue, a Lua array read from
        // index 1 up to its length.
        KahluaTable holder = (KahluaTable) ((LuaFunction) queues.rawget("getTimedActionQueue")).call(player);
        KahluaTable queue = (KahluaTable) holder.rawget("queue");
        List<KahluaTable> actions = new ArrayList<>();
        for (int i = 1; i <= queue.len(); i++)
            actions.add((KahluaTable) queue.rawget(i));
        return actions;
    }

    /** The reason in an unavailable error's data. */
    static String reason(IpcException error) {
        return text(error.data(), "reason");
    }
}
