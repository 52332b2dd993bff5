package dev.wasteland.projectpal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherBrowserRulesTest {
    @TempDir
    Path root;
    @TempDir
    Path outside;
    private HttpServer server;
    private String host;

    @BeforeEach
    void start() throws IOException {
        Files.writeString(root.resolve("index.html"), "<!doctype html>");
        Path assets = Files.createDirectories(root.resolve("assets"));
        Files.writeString(assets.resolve("app.js"), "run()");
        Files.writeString(assets.resolve("notes.txt"), "text");
        Files.writeString(Files.createDirectories(assets.resolve("a")).resolve("b.js"), "nested()");
        // The link's target lies outside root, which lets a test check that the server does not
        // follow a link out of the folder.
        Files.createSymbolicLink(assets.resolve("link.js"), Files.writeString(outside.resolve("secret.js"), "secret()"));
        server = LauncherBrowser.start(root);
        // The expected Host value is built from the port the server actually bound, because that
        // port is only known after start.
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() throws IOException {
        server.stop(0);
        Files.delete(root.resolve("assets/link.js"));
    }

    /** Sends one raw HTTP/1.1 request and returns the whole response. */
    private String request(String method, String path, String hostHeader) throws IOException {
        // Sending "Connection: close" makes the server end the response by closing the socket, so
        // readAllBytes returns once the whole response has arrived. The five-second timeout keeps
        // a stalled server from hanging the test.
        try (Socket socket = new Socket("127.0.0.1", server.getAddress().getPort())) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: " + hostHeader + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int status(String method, String path, String hostHeader) throws IOException {
        // For a status line such as "HTTP/1.1 403 Forbidden", the second space-separated field is
        // the status code.
        return Integer.parseInt(request(method, path, hostHeader).split(" ", 3)[1]);
    }

    @Test
    void onlyGetRequestsForTheExactHostAreServed() throws IOException {
        // The Host check compares the whole value: a different name with the right port, the right
        // address without a port, or a foreign host all get 403, even for files that exist.
        assertEquals(403, status("GET", "/", "localhost:" + server.getAddress().getPort()));
        assertEquals(403, status("GET", "/", "127.0.0.1"));
        assertEquals(403, status("GET", "/assets/app.js", "evil.example"));
        // A non-GET method gets 405 with an Allow header listing only GET, and HEAD is refused the
        // same way.
        String post = request("POST", "/", host);
        assertTrue(post.startsWith("HTTP/1.1 405"), post);
        assertTrue(post.toLowerCase().contains("\r\nallow: get\r\n"), post);
        assertEquals(405, status("HEAD", "/assets/app.js", host));
    }

    @Test
    void onlyFlatKnownFilesInsideTheFolderAreServed() throws IOException {
        // Only app.js is served. Nested paths, missing files, /index.html requested directly, a
        // non-script extension, the symbolic link, a dot-dot segment and an encoded traversal all
        // return 404.
        assertEquals(404, status("GET", "/assets/a/b.js", host));
        assertEquals(404, status("GET", "/assets/missing.js", host));
        assertEquals(404, status("GET", "/index.html", host));
        assertEquals(404, status("GET", "/assets/notes.txt", host));
        assertEquals(404, status("GET", "/assets/link.js", host));
        assertEquals(404, status("GET", "/assets/..", host));
        assertEquals(404, status("GET", "/assets/%2e%2e%2findex.html", host));
        String script = request("GET", "/assets/app.js", host);
        assertTrue(script.startsWith("HTTP/1.1 200"), script);
        assertTrue(script.endsWith("\r\n\r\nrun()"), script);
    }

    @Test
    void servedFilesCarryTheSecurityHeaders() throws IOException {
        String index = request("GET", "/", host);
        assertTrue(index.startsWith("HTTP/1.1 200"), index);
        // The header block is cut just after the last header's CRLF, so every header line is
        // bounded by CRLF on both sides. It is lowercased because header names are
        // case-insensitive.
        String headers = index.substring(0, index.indexOf("\r\n\r\n") + 2).toLowerCase();
        assertTrue(headers.contains("\r\ncontent-type: text/html; charset=utf-8\r\n"), headers);
        assertTrue(headers.contains("\r\nx-content-type-options: nosniff\r\n"), headers);
        assertTrue(headers.contains("\r\nreferrer-policy: no-referrer\r\n"), headers);
        assertTrue(headers.contains("\r\ncache-control: no-store\r\n"), headers);
        // The policy forbids every source by default, allows scripts only from the page's own
        // origin and allows WebSocket connections to any port on 127.0.0.1.
        assertTrue(headers.contains("\r\ncontent-security-policy: default-src 'none'; script-src 'self';"), headers);
        assertTrue(headers.contains("connect-src ws://127.0.0.1:*;"), headers);
        assertTrue(headers.contains("frame-ancestors 'none'\r\n"), headers);
        assertTrue(index.endsWith("\r\n\r\n<!doctype html>"), index);
    }
}
