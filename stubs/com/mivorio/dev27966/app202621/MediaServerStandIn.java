/*
 * STAND-IN: a small working replacement for the media server of a live stream (SHOUTcast style).
 * It serves, on this machine, the stats page /7.html built from the stats it is given, and any
 * other path from the bodies it is given (the stream, a remote playlist, remote files).
 */
package com.mivorio.dev27966.app202621;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaServerStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private volatile String stats;

    /** Serves on 127.0.0.1 at the port; 0 takes a free one. */
    public MediaServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The fields of /7.html: current listeners, status (1 online), peak, max, unique, bitrate, song. */
    public MediaServerStandIn setStats(int current, int online, int peak, int max, int unique, int bitrate, String songTitle) {
        stats = current + "," + online + "," + peak + "," + max + "," + unique + "," + bitrate + "," + songTitle;
        return this;
    }

    public MediaServerStandIn serve(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.equals("/7.html") && stats != null) {
            body = ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else if (bodies.containsKey(path)) {
            body = bodies.get(path);
            type = types.get(path);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
