/*
 * Keeps every file in the files map, keyed by name without a leading slash, and serves it from a
 * JDK HttpServer on a free loopback port. Segment bytes come from a Random seeded with the segment
 * number, so each run gives the same content and tests can compare downloads with files. url
 * builds addresses from the bound port. put can add or replace files while the server runs.
 */
package com.galvilor.core.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test origin on loopback: serves a generated VOD playlist "index.m3u8" (#EXT-X-MEDIA-SEQUENCE:1,
 * segments of 10 s) and its segments, honouring "Range: bytes=N-".
 */
public class LocalOrigin implements AutoCloseable {

    private final HttpServer server;
    /**
     * Concurrent because tests may call put while the server thread reads.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public LocalOrigin(int segments, int segmentSize) throws IOException {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:1\n");
        for (int i = 1; i <= segments; i++) {
            byte[] data = new byte[segmentSize];
            // Seeding with i makes seg<i>.ts the same bytes on every run.
            new Random(i).nextBytes(data);
            files.put("seg" + i + ".ts", data);
            playlist.append("#EXTINF:10.0,\nseg").append(i).append(".ts\n");
        }
        put("index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString());
        // Port 0 picks a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void put(String name, String text) {
        files.put(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Drops the leading slash, so "/seg3.ts" looks up "seg3.ts"; a name with no entry gets an
        // empty 404.
        byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (body == null) {
            body = new byte[0];
            status = 404;
        } else if (range != null) {
            // All non-digits are stripped from the header, so "bytes=1000-" sends everything from
            // byte 1000 to the end, with status 206.
            body = Arrays.copyOfRange(body, Integer.parseInt(range.replaceAll("\\D", "")), body.length);
            status = 206;
        }
        // -1 tells HttpServer that no body follows, which is how the empty 404 is sent; otherwise
        // the exact length is declared.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
