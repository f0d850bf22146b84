package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the content server (CMS) and the analytics server: one small HTTP server on
 * 127.0.0.1 that keeps documents by path. PUT stores a body, GET returns it or 404, PATCH merges a
 * JSON object into the stored one and returns the result, POST appends the body to a JSON list
 * kept at that path and returns the body, DELETE removes. Every request is kept, so a run can read
 * back what the app sent. Seeding from a folder serves each file at its relative path; in text
 * files "{{server}}" becomes this server's address.
 */
public class StandInServer {
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    private final List<String> received = new ArrayList<>();
    private HttpServer http;
    private String url;

    /** Starts on a free port of 127.0.0.1 and returns the server's address. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    public void seed(File folder) throws IOException {
        for (File f : Files.walk(folder.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
            String path = "/" + folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            byte[] bytes = Files.readAllBytes(f.toPath());
            if (!path.endsWith(".wav")) {
                bytes = new String(bytes, StandardCharsets.UTF_8).replace("{{server}}", url).getBytes(StandardCharsets.UTF_8);
            }
            documents.put(path, bytes);
        }
    }

    public void put(String path, String body) {
        documents.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public String get(String path) {
        byte[] body = documents.get(path);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /** Each request as "METHOD /path?query body", oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        synchronized (this) {
            received.add(method + " " + path + (query != null ? "?" + query : "") + (body.length > 0 ? " " + text : ""));
        }
        byte[] answer = null;
        int status = 404;
        synchronized (documents) {
            try {
                switch (method) {
                    case "GET":
                        answer = documents.get(path);
                        break;
                    case "PUT":
                        documents.put(path, body);
                        answer = body;
                        break;
                    case "PATCH":
                        answer = merge(documents.get(path), text);
                        documents.put(path, answer);
                        break;
                    case "POST":
                        JsonElement list = documents.containsKey(path) ? JsonParser.parseString(get(path)) : null;
                        JsonArray items = list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
                        items.add(text.isEmpty() ? new JsonObject() : JsonParser.parseString(text));
                        documents.put(path, items.toString().getBytes(StandardCharsets.UTF_8));
                        answer = body;
                        break;
                    case "DELETE":
                        answer = documents.remove(path);
                        break;
                    default:
                        answer = null;
                }
            } catch (RuntimeException e) {
                status = 400; // a body or stored document that isn't the JSON the method needs
            }
        }
        exchange.sendResponseHeaders(answer == null ? status : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private static byte[] merge(byte[] stored, String patch) {
        JsonObject result = stored == null ? new JsonObject() : JsonParser.parseString(new String(stored, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(patch).getAsJsonObject().entrySet()) {
            result.add(e.getKey(), e.getValue());
        }
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }
}
