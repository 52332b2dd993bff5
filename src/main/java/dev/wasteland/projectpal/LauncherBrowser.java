/*
 * Serves a bundled browser app and hands it off through IPC. register adds a
 * "project-pal.launcher" interface only when a system property names the asset directory. The
 * single openBrowser method accepts owner requests only. On first use it starts a loopback HTTP
 * server on an OS-chosen port. Each call then returns that port with a new browser ticket from the
 * IPC service. The server answers only GET requests for index.html or single-segment files under
 * /assets, and adds restrictive response headers.
 */
package dev.wasteland.projectpal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.wasteland.api.ModuleLogger;
import dev.wasteland.ipc.ExecutionMode;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcService;
import dev.wasteland.ipc.IpcValue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

final class LauncherBrowser {
    /**
     * System property naming the asset directory; if it is unset or blank, no interface is
     * registered.
     */
    private static final String ASSETS_PROPERTY = "wasteland.projectPalAssets";
    /**
     * Describes the one method and its result shape; the error codes -32072 and -32073 listed here
     * are the ones thrown in register and open, so the two must change together.
     */
    private static final String OPEN_RPC = """
            {
              "openrpc": "1.2.6",
              "info": { "title": "ProjectPal Launcher", "version": "1.0.0" },
              "methods": [{
                "name": "project-pal.launcher.openBrowser",
                "x-wasteland-kind": "method", "x-wasteland-execution": "WORKER", "x-wasteland-timeout-ms": 5000,
                "params": [],
                "result": { "name": "handoff", "schema": {
                  "type": "object", "additionalProperties": false, "required": ["port", "ticket"],
                  "properties": {
                    "port": { "type": "integer", "minimum": 1, "maximum": 65535 },
                    "ticket": { "type": "string", "pattern": "^[A-Za-z0-9_-]{43}$" }
                  }
                } },
                "errors": [
                  { "code": -32072, "message": "Owner launcher capability required", "data": { "schema": { "type": "null" } } },
                  { "code": -32073, "message": "ProjectPal browser app is unavailable", "data": { "schema": { "type": "null" } } }
                ]
              }]
            }
            """;
    private final Path assets;
    private final IpcService ipc;
    private final ModuleLogger logger;
    /**
     * Null until the first successful open, then reused for every later call; it is only touched
     * inside the synchronized open.
     */
    private HttpServer server;

    private LauncherBrowser(Path assets, IpcService ipc, ModuleLogger logger) {
        this.assets = assets;
        this.ipc = ipc;
        this.logger = logger;
    }

    /**
     * The directory is not checked here, so a bad path surfaces only later, as error -32073 when
     * openBrowser is called.
     */
    static void register(IpcService ipc, ModuleLogger logger) {
        String directory = System.getProperty(ASSETS_PROPERTY, "");
        if (directory.isBlank()) {
            return;
        }
        LauncherBrowser browser = new LauncherBrowser(Path.of(directory), ipc, logger);
        ipc.register(IpcInterface.builder("project-pal.launcher", "1.0.0", "ProjectPal Launcher")
                .openRpc(OPEN_RPC)
                .method("openBrowser", ExecutionMode.WORKER, Duration.ofSeconds(5), (request, params) -> {
                    // Non-owner requests are rejected before any server is started.
                    if (!request.owner()) {
                        throw new IpcException(-32072, "Owner launcher capability required");
                    }
                    return CompletableFuture.completedFuture(browser.open());
                })
                .build());
    }

    /**
     * Synchronized so that two concurrent calls cannot start two servers. If start throws, server
     * stays null and the next call tries again. Each call creates a new ticket for the same port.
     */
    private synchronized IpcValue open() {
        try {
            if (server == null) {
                server = start(assets);
            }
            int port = server.getAddress().getPort();
            // The origin passed here uses the same loopback address and port that serve requires
            // in the Host header.
            String ticket = ipc.createBrowserTicket("http://127.0.0.1:" + port, ProjectPalIpc.INTERFACE_ID);
            return IpcValue.object(Map.of("port", IpcValue.number(port), "ticket", IpcValue.string(ticket)));
        } catch (IOException error) {
            logger.warn("project-pal.browser.unavailable", "Unable to serve the bundled browser app");
            throw new IpcException(-32073, "ProjectPal browser app is unavailable");
        }
    }

    /**
     * toRealPath resolves symlinks and throws if the directory is missing, so root is a canonical
     * path for the startsWith check in serve. Port 0 lets the OS pick a free port, and 8 is the
     * connection backlog.
     */
    static HttpServer start(Path directory) throws IOException {
        Path root = directory.toRealPath();
        if (!Files.isRegularFile(root.resolve("index.html"))) {
            throw new IOException("ProjectPal index is missing");
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        String host = "127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", exchange -> serve(exchange, host, root));
        http.start();
        return http;
    }

    private static void serve(HttpExchange exchange, String host, Path root) throws IOException {
        // try-with-resources closes the exchange on every return path, including the early error
        // responses.
        try (exchange) {
            // Only answer requests addressed to the exact loopback host and port.
            if (!host.equals(exchange.getRequestHeaders().getFirst("Host"))) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // The raw path keeps percent-escapes, and '%' is outside the pattern's character set,
            // so encoded paths never match. "/assets/app.js" maps to root/assets/app.js, and
            // "/assets/sub/x.js" maps to null.
            String path = exchange.getRequestURI().getRawPath();
            Path file = "/".equals(path) ? root.resolve("index.html")
                    : path.matches("/assets/[A-Za-z0-9_.-]+") ? root.resolve(path.substring(1)) : null;
            String type = file == null ? null : contentType(file.getFileName().toString());
            // type is checked first, so file is never null in the later checks. "/assets/.."
            // matches the pattern, but its extension is empty, so it gets 404. The real-path test
            // rejects symlinks that lead outside root.
            if (type == null || !Files.isRegularFile(file) || !file.toRealPath().startsWith(root)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", type);
            headers.set("Cache-Control", "no-store");
            headers.set("Referrer-Policy", "no-referrer");
            headers.set("X-Content-Type-Options", "nosniff");
            headers.set("Content-Security-Policy",
                    "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; " +
                            "img-src 'self' data:; connect-src ws://127.0.0.1:*; base-uri 'none'; frame-ancestors 'none'");
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        }
    }

    /**
     * Takes the text after the last dot; a name with no dot is used whole. Matching is
     * case-sensitive, so "APP.JS" gets null and then 404.
     */
    private static String contentType(String filename) {
        return switch (filename.substring(filename.lastIndexOf('.') + 1)) {
            case "html" -> "text/html; charset=utf-8";
            case "js" -> "text/javascript; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "png" -> "image/png";
            case "svg" -> "image/svg+xml";
            default -> null;
        };
    }
}
