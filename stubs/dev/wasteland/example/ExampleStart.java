// The example start, playing the loader's part: builds the example world, boots the module as the
// loader does, and serves one JSON-RPC request per line of standard input, running one game tick
// and the tick hook after each. At the end of input it runs the exit hook.
package dev.wasteland.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.WastelandIpc;
import dev.wasteland.projectpal.ProjectPalIpc;
import zombie.gameStates.IngameState;

public final class ExampleStart {
    private static final ObjectMapper JSON = new ObjectMapper();

    private ExampleStart() {
    }

    public static void main(String[] args) throws IOException {
        ExampleWorld.build();
        ProjectPalIpc.boot(new ModuleContext(ModuleLogger.to(System.err), ExampleWorld.lua(), ModuleContext.Side.CLIENT));
        IngameState state = new IngameState();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            System.out.println(JSON.writeValueAsString(answer(line)));
            System.out.flush();
            ExampleWorld.tick(state);
        }
        ProjectPalIpc.beforeExit(state);
        state.exit();
        // The game quits here, which also ends the launcher's page server.
        System.exit(0);
    }

    private static ObjectNode answer(String line) {
        ObjectNode response = JsonNodeFactory.instance.objectNode().put("jsonrpc", "2.0");
        JsonNode request;
        try {
            request = JSON.readTree(line);
        } catch (IOException error) {
            response.putNull("id");
            return error(response, -32700, "Parse error", IpcValue.nil());
        }
        response.set("id", request.get("id"));
        IpcValue params = request.has("params") ? ipc(request.get("params")) : IpcValue.object(Map.of());
        try {
            IpcValue result = WastelandIpc.service()
                    .call(request.path("method").asText(), params, request.path("owner").asBoolean(false)).join();
            return response.set("result", json(result));
        } catch (CompletionException failure) {
            if (failure.getCause() instanceof IpcException error)
                return error(response, error.code(), error.getMessage(), error.data());
            return error(response, -32603, String.valueOf(failure.getCause()), IpcValue.nil());
        }
    }

    private static ObjectNode error(ObjectNode response, int code, String message, IpcValue data) {
        response.putObject("error").put("code", code).put("message", message).set("data", json(data));
        return response;
    }

    private static IpcValue ipc(JsonNode node) {
        if (node.isObject()) {
            LinkedHashMap<String, IpcValue> values = new LinkedHashMap<>();
            node.properties().forEach(entry -> values.put(entry.getKey(), ipc(entry.getValue())));
            return IpcValue.object(values);
        }
        if (node.isArray()) {
            ArrayList<IpcValue> values = new ArrayList<>();
            node.forEach(value -> values.add(ipc(value)));
            return IpcValue.array(values);
        }
        if (node.isTextual()) return IpcValue.string(node.asText());
        if (node.isNumber()) return new IpcValue.NumberValue(node.decimalValue());
        if (node.isBoolean()) return IpcValue.bool(node.asBoolean());
        return IpcValue.nil();
    }

    private static JsonNode json(IpcValue value) {
        JsonNodeFactory nodes = JsonNodeFactory.instance;
        return switch (value) {
            case IpcValue.ObjectValue object -> {
                ObjectNode node = nodes.objectNode();
                object.values().forEach((key, entry) -> node.set(key, json(entry)));
                yield node;
            }
            case IpcValue.ArrayValue array -> {
                var node = nodes.arrayNode();
                array.values().forEach(entry -> node.add(json(entry)));
                yield node;
            }
            case IpcValue.StringValue string -> nodes.textNode(string.value());
            case IpcValue.NumberValue number -> nodes.numberNode(number.value());
            case IpcValue.BooleanValue bool -> nodes.booleanNode(bool.value());
            case IpcValue.NilValue nil -> nodes.nullNode();
        };
    }
}
