package com.mivorio.dev588280.app927269;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the remote and live tracks that the screens' arrays name, on localhost:8926.
 */
final class LocalServer implements AutoCloseable {

    volatile String liveStatus = "<html><body>12,1,30,100,9,128,Night Drive, Part 2</body></html>";
    final AtomicInteger statusRequests = new AtomicInteger();
    /** Holds the status page back until it counts down. */
    final CountDownLatch statusGate;

    private final HttpServer server;

    LocalServer() throws IOException {
        this(new CountDownLatch(0));
    }

    LocalServer(CountDownLatch statusGate) throws IOException {
        this.statusGate = statusGate;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8926), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
                try {
                    statusGate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            final byte[] body = (path.equals("/7.html") ? liveStatus : "track " + path).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
