package com.mivorio.dev588280.app927269;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Serves the remote and live tracks that the screens' arrays name, on localhost:8926.
 */
final class LocalServer implements AutoCloseable {

    static final String LIVE_STATUS = "<html><body>12,1,30,100,9,128,Night Drive, Part 2</body></html>";

    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8926), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = path.equals("/7.html") ? LIVE_STATUS.getBytes("UTF-8") : ("track " + path).getBytes("UTF-8");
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
