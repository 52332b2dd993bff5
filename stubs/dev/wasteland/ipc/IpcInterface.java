// Stand-in for the mod loader's IPC: an interface's id, its OpenRPC document and its methods.
package dev.wasteland.ipc;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public record IpcInterface(String id, String version, String title, String openRpc, Map<String, Method> methods) {
    public static Builder builder(String id, String version, String title) {
        return new Builder(id, version, title);
    }

    public record Method(String name, ExecutionMode mode, Duration timeout, Handler handler) {
    }

    @FunctionalInterface
    public interface Handler {
        CompletableFuture<IpcValue> handle(Request request, IpcValue params);
    }

    /** owner is true when the caller is the launcher that owns the session. */
    public record Request(boolean owner) {
    }

    public static final class Builder {
        private final String id;
        private final String version;
        private final String title;
        private final Map<String, Method> methods = new LinkedHashMap<>();
        private String openRpc = "";

        private Builder(String id, String version, String title) {
            this.id = id;
            this.version = version;
            this.title = title;
        }

        public Builder openRpc(String document) {
            openRpc = document;
            return this;
        }

        public Builder method(String name, ExecutionMode mode, Duration timeout, Handler handler) {
            methods.put(name, new Method(name, mode, timeout, handler));
            return this;
        }

        public IpcInterface build() {
            return new IpcInterface(id, version, title, openRpc, Map.copyOf(methods));
        }
    }
}
