package com.zaltero.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves one file at /doc.pdf on 127.0.0.1 at a free port, honouring Range with 206; /moved
 * answers 302 to it. Each request is recorded as "path range header". With ignoreRange set, a
 * Range is answered with the whole file and 200.
 */
final class TestServer implements AutoCloseable {
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    volatile boolean ignoreRange;
    private final HttpServer server;
    private final byte[] file;

    TestServer(byte[] file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range + " " + exchange.getRequestHeaders().getFirst("X-Token"));
        if (path.equals("/moved")) {
            exchange.getResponseHeaders().add("Location", "/doc.pdf");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        int start = 0, end = file.length - 1, status = 200;
        if (range != null && !ignoreRange) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Integer.parseInt(bounds[0]);
            end = Math.min(end, Integer.parseInt(bounds[1]));
            status = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        }
        exchange.getResponseHeaders().add("ETag", "\"v1\"");
        exchange.sendResponseHeaders(status, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, start, end - start + 1);
        } catch (IOException e) {
            // the reader may hang up once it has the length
        }
        exchange.close();
    }

    int count() {
        return requests.size();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
