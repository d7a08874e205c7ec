// Stand-in for the note server behind the app's fixed URLs: a small in-memory HTTP server (JDK
// only) for tests and the example. It answers createNote, updateNote, getNoteDetail,
// addMarketProductsToNote, searchProducts (from the invented products.json on the class path) and
// uploadByBase64, and serves uploaded files back at their resUri, whatever host the app used.
package com.bririlin.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Note and product calls need a non-empty accesstoken (else code "401"); unknown note ids answer
 * code "404". Every answer is HTTP 200 with a JSON body, except files (404 when unknown).
 */
public class NoteServer {

    private final HttpServer server;
    private final JsonArray products;
    private final Map<String, JsonObject> notes = new LinkedHashMap<>();
    private final Map<String, List<String>> links = new HashMap<>();
    /** Uploaded files by their path, "/res/<id>/<fileName>". */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private int nextId = 1;

    private NoteServer() throws IOException {
        InputStream in = NoteServer.class.getResourceAsStream("/products.json");
        products = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static NoteServer start() {
        try {
            NoteServer s = new NoteServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "http://127.0.0.1:PORT". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a note (a NoteBean as JSON) under a new id and returns the id. */
    public synchronized String storeNote(String noteJson) {
        return store(JsonParser.parseString(noteJson).getAsJsonObject());
    }

    /** A copy of the stored note, or null. */
    public synchronized JsonObject note(String noteId) {
        JsonObject note = notes.get(noteId);
        return note == null ? null : note.deepCopy();
    }

    /** The product ids linked to the note, in linking order. */
    public synchronized List<String> links(String noteId) {
        List<String> ids = links.get(noteId);
        return ids == null ? new ArrayList<String>() : new ArrayList<>(ids);
    }

    /** Links products to a stored note, as an earlier addMarketProductsToNote would have. */
    public synchronized void link(String noteId, String... productIds) {
        links.put(noteId, new ArrayList<>(java.util.Arrays.asList(productIds)));
    }

    /** How many requests came for the path, e.g. "/vgsapi/v1/note/createNote". */
    public synchronized int requestCount(String path) {
        Integer n = counts.get(path);
        return n == null ? 0 : n;
    }

    private String store(JsonObject note) {
        String id = "note" + nextId++;
        note.remove("accesstoken");
        note.addProperty("noteId", id);
        notes.put(id, note);
        return id;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        counts.put(path, requestCount(path) + 1);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith("/res/")) {
            byte[] file = files.get(path);
            String type = URLConnection.guessContentTypeFromName(path);
            send(ex, file == null ? 404 : 200, type == null ? "application/octet-stream" : type,
                    file == null ? new byte[0] : file);
            return;
        }
        if (path.equals("/vgsres/v1/uploadByBase64")) {
            Map<String, String> form = form(body);
            String resPath = "/res/r" + nextId++ + "/" + form.get("fileName");
            files.put(resPath, Base64.getMimeDecoder().decode(form.get("fileBase64")));
            JsonObject data = new JsonObject();
            data.addProperty("resUri", "http://" + ex.getRequestHeaders().getFirst("Host") + resPath);
            sendJson(ex, ok(data));
            return;
        }
        boolean json = path.endsWith("/createNote") || path.endsWith("/updateNote")
                || path.endsWith("/addMarketProductsToNote");
        JsonObject req = new JsonObject();
        if (json) {
            req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } else {
            for (Map.Entry<String, String> e : form(body).entrySet()) {
                req.addProperty(e.getKey(), e.getValue());
            }
        }
        JsonElement token = req.get("accesstoken");
        if (token == null || token.isJsonNull() || token.getAsString().isEmpty()) {
            sendJson(ex, fail("401", "请先登录"));
            return;
        }
        String noteId = req.has("noteId") ? req.get("noteId").getAsString() : null;
        JsonObject data = new JsonObject();
        if (path.equals("/vgsapi/v1/note/createNote")) {
            data.addProperty("noteId", store(req));
        } else if (path.equals("/vgsapi/v1/product/searchProducts")) {
            data.add("products", searchProducts(req.get("searchText").getAsString(),
                    req.get("pageIndex").getAsInt(), req.get("pageSize").getAsInt()));
        } else if (!path.equals("/vgsapi/v1/note/updateNote") && !path.equals("/vgsapi/v1/note/getNoteDetail")
                && !path.equals("/vgsapi/v1/product/addMarketProductsToNote")) {
            sendJson(ex, fail("404", "没有这个接口"));
            return;
        } else if (noteId == null || !notes.containsKey(noteId)) {
            sendJson(ex, fail("404", "笔记不存在"));
            return;
        } else if (path.endsWith("/updateNote")) {
            // Fields left out of the request (shortVideos, pos) keep their stored values.
            req.remove("accesstoken");
            for (Map.Entry<String, JsonElement> e : req.entrySet()) {
                notes.get(noteId).add(e.getKey(), e.getValue());
            }
            data.addProperty("noteId", noteId);
        } else if (path.endsWith("/getNoteDetail")) {
            data = detail(noteId);
        } else {
            // Adds the ids not linked yet, keeping the order.
            List<String> ids = links.get(noteId);
            if (ids == null) {
                ids = new ArrayList<>();
                links.put(noteId, ids);
            }
            for (JsonElement e : req.getAsJsonArray("productIds")) {
                if (!ids.contains(e.getAsString())) {
                    ids.add(e.getAsString());
                }
            }
        }
        sendJson(ex, ok(data));
    }

    /**
     * The stored note plus marketProductNoteRelations for its linked products; a product that is
     * not in the shop has a null marketProductDetail.
     */
    private JsonObject detail(String noteId) {
        JsonObject note = notes.get(noteId).deepCopy();
        JsonArray relations = new JsonArray();
        for (String id : links(noteId)) {
            JsonObject relation = new JsonObject();
            relation.add("marketProductDetail", JsonNull.INSTANCE);
            for (JsonElement p : products) {
                if (id.equals(p.getAsJsonObject().get("productId").getAsString())) {
                    relation.add("marketProductDetail", p);
                }
            }
            relations.add(relation);
        }
        note.add("marketProductNoteRelations", relations);
        return note;
    }

    /** Products whose name contains the text, page pageIndex (from 0) of pageSize. */
    private JsonArray searchProducts(String text, int pageIndex, int pageSize) {
        JsonArray found = new JsonArray();
        for (JsonElement p : products) {
            if (p.getAsJsonObject().get("productName").getAsString().contains(text)) {
                found.add(p);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = pageIndex * pageSize; i < found.size() && i < (pageIndex + 1) * pageSize; i++) {
            page.add(found.get(i));
        }
        return page;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "200");
        o.add("data", data);
        return o;
    }

    private static JsonObject fail(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("displayMessage", message);
        return o;
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                        URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
