package com.evrarex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Stand-in for the Firebase Realtime Database REST endpoint that appsettings.json names
 * (Firebase_URL, Firebase_Current_Version). It serves a JSON file on 127.0.0.1: GET /a/b.json answers
 * with HTTP 200 and the JSON value at a/b (object, string or number), or null where there is none.
 *
 * Run: java ... com.evrarex.stubs.FirebaseStandIn PORT [DATA_FILE] (default stubs/firebase-data.json).
 */
public class FirebaseStandIn {
    public static void main(String[] args) throws Exception {
        String file = args.length > 1 ? args[1] : "stubs/firebase-data.json";
        start(Integer.parseInt(args[0]), new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** Serves the JSON object `data` until the returned server is stopped. */
    public static HttpServer start(int port, String data) throws Exception {
        JSONObject root = new JSONObject(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replaceFirst("\\.json$", "");
            Object value = root;
            for (String key : path.split("/")) {
                if (!key.isEmpty()) {
                    value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
                }
            }
            String body = value == null ? "null"
                    : value instanceof String ? JSONObject.quote((String) value) : value.toString();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
