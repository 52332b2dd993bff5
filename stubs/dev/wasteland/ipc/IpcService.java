// Stand-in for the mod loader's IPC service: holds the registered interfaces, routes a call by
// its full method name, and mints browser tickets.
package dev.wasteland.ipc;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class IpcService {
    private final Map<String, IpcInterface> interfaces = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public void register(IpcInterface definition) {
        interfaces.put(definition.id(), definition);
    }

    public IpcInterface find(String interfaceId) {
        return interfaces.get(interfaceId);
    }

    /** 32 random bytes in unpadded base64url: 43 characters. */
    public String createBrowserTicket(String origin, String interfaceId) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Calls "interface.method"; a handler's synchronous failure comes back as a failed future. */
    public CompletableFuture<IpcValue> call(String method, IpcValue params, boolean owner) {
        int split = method.lastIndexOf('.');
        IpcInterface target = split < 0 ? null : interfaces.get(method.substring(0, split));
        IpcInterface.Method handler = target == null ? null : target.methods().get(method.substring(split + 1));
        if (handler == null)
            return CompletableFuture.failedFuture(new IpcException(-32601, "Method not found: " + method));
        try {
            return handler.handler().handle(new IpcInterface.Request(owner), params);
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
    }
}
