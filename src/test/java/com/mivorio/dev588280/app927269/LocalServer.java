package com.mivorio.dev588280.app927269;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the remote and live tracks and the remote playlist files that the screens' arrays name,
 * on localhost:8926. One runs at a time; Host starts it afresh.
 */
final class LocalServer implements AutoCloseable {

    private static LocalServer running;

    /**
     * This is the body served for /7.html; it is volatile so a test thread can change it while the
     * server thread reads it.
     */
    volatile String liveStatus = "<html><body>12,1,30,100,9,128,Night Drive, Part 2</body></html>";
    /**
     * The counters are atomic because the server thread increments them while tests read them.
     */
    final AtomicInteger statusRequests = new AtomicInteger();
    final AtomicInteger listRequests = new AtomicInteger();
    /** Holds the status page back until it counts down. */
    volatile CountDownLatch statusGate = new CountDownLatch(0);
    private final HttpServer server;

    static LocalServer start() {
        if (running != null) {
            running.close();
        }
        try {
            running = new LocalServer();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return running;
    }

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8926), 0);
        // One handler covers all paths. /7.html is counted, waits on statusGate, then returns
        // liveStatus. Any .txt path is counted and returns a list naming tone.wav and tune.wav.
        // Anything else returns "track " followed by the path.
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            String body = "track " + path;
            if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
                try {
                    // With the default gate of count 0 this returns at once; an interrupt restores
                    // the flag and the page is served anyway.
                    statusGate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body = liveStatus;
            } else if (path.endsWith(".txt")) {
                listRequests.incrementAndGet();
                body = "# tracks\ntone.wav\ntune.wav\n";
            }
            final byte[] bytes = body.getBytes("UTF-8");
            // Only .wav paths are labelled audio/wav. The length sent is the UTF-8 byte count, not
            // the character count.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
        // Closing an older instance leaves a newer running server registered.
        if (running == this) {
            running = null;
        }
    }
}
