/*
 * Serves a fixed body with a fixed Content-Type over HTTP on 127.0.0.1. A test can wait on
 * requested for the first request. When the server is built to hold back, each response waits
 * until release is counted down or the server is closed.
 */
package com.mivorio.dev27966.app202621;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** Test helper: an HTTP server on 127.0.0.1 serving one body at every path, optionally held back. */
final class LocalHttpServer implements AutoCloseable {

    private final HttpServer server;
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release;

    LocalHttpServer(String contentType, byte[] body, boolean holdBack) throws IOException {
        release = new CountDownLatch(holdBack ? 1 : 0);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            requested.countDown();
            try {
                // An interrupted wait is ignored and the response is sent anyway.
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Releasing first lets a held handler finish instead of blocking the stop.
        release.countDown();
        server.stop(0);
    }
}
