/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on loopback that
 * records each purchase-cancel reason it is sent, and answers a user's purchases of a title from
 * its data file (lines of user_id,title_id,type,product_id).
 *
 * Start it from the project root: java stubs/com/newstand/stub/BackendStub.java [port] [data file]
 * (port 8095 and stubs/purchases.csv by default), and point the app at it with the system
 * property newstand.backend=http://127.0.0.1:PORT.
 */
package com.newstand.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStub {
    /** The form of each cancel reason received, in order. */
    public final List<Map<String, String>> reasons = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public BackendStub(int port, Path data) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/purchase/failure-reason", exchange -> {
            Map<String, String> form = form(exchange);
            reasons.add(form);
            System.out.println("cancel reason: " + form);
            reply(exchange, "ok");
        });
        server.createContext("/purchases", exchange -> {
            Map<String, String> form = form(exchange);
            StringBuilder answer = new StringBuilder();
            for (String line : Files.readAllLines(data)) {
                String[] f = line.split(",");
                if (f.length == 4 && f[0].equals(form.get("user_id")) && f[1].equals(form.get("title_id")) && f[2].equals(form.get("type"))) {
                    answer.append(f[3]).append('\n');
                }
            }
            reply(exchange, answer.toString());
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8095,
                Paths.get(args.length > 1 ? args[1] : "stubs/purchases.csv"));
        System.out.println("Backend stand-in at " + stub.url());
    }
}
