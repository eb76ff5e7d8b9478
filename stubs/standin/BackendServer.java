// A stand-in for the app's backend server (the REST API that se.melroro.common.backend.Server
// calls), for tests and local runs. It is a small working replacement: it keeps all state in
// memory, computes every answer from what was sent before, and speaks the request and reply shapes
// that Server.java builds and parses. It is not the real service and validates no purchase.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The stand-in backend: an HTTP server on 127.0.0.1. Each call is dispatched by its first path
 * segment to the handler of its route group (accounts, lists and items, recipes, shopping), which
 * switches on the call's route key, e.g. "PUT Items/{}/Checked".
 */
public final class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    final State state = new State();
    private final HttpServer http;
    private final ExecutorService pool;
    private final AccountRoutes accounts = new AccountRoutes(this);
    private final ListRoutes lists = new ListRoutes(this);
    private final RecipeRoutes recipes = new RecipeRoutes(this);
    private final ShoppingRoutes shopping = new ShoppingRoutes(this);
    /** A test's hook, or null: given each call's route key (e.g. "GET Items") before the call is handled. */
    public volatile Consumer<String> beforeCall;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static BackendServer start() {
        return start(0);
    }

    static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The API base URL, http://127.0.0.1:port/, to put in BackendHosts.apiUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Local run: starts the server (on the port given as argument, else a free one), prints its base URL and runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Call c = new Call(this, ex);
            Consumer<String> hook = beforeCall;
            if (hook != null) {
                hook.accept(c.route);
            }
            synchronized (state) {
                reply = route(c);
            }
        } catch (Fail f) {
            reply = Reply.json(f.status, obj("error", f.getMessage(), "errorString", f.getMessage()));
        } catch (JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException | NullPointerException e) {
            reply = Reply.json(400, obj("error", "BadRequest", "errorString", String.valueOf(e)));
        } catch (RuntimeException e) {
            reply = Reply.json(500, obj("error", "InternalError", "errorString", String.valueOf(e)));
        }
        try (OutputStream out = ex.getResponseBody()) {
            reply.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            if (reply.bytes() == null) {
                ex.sendResponseHeaders(reply.status(), -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", reply.contentType());
                ex.sendResponseHeaders(reply.status(), reply.bytes().length == 0 ? -1 : reply.bytes().length);
                out.write(reply.bytes());
            }
        }
    }

    private Reply route(Call c) {
        return switch (c.seg(0)) {
            case "", "Sessions", "Accounts", "accounts", "Me", "AppVersionInfo", "Purchases", "Images" -> accounts.handle(c);
            case "ItemLists", "Items", "ItemSearch", "Stores", "StoreSearch" -> lists.handle(c);
            case "RecipeBox", "Recipes", "ActiveRecipes" -> recipes.handle(c);
            case "PageImages" -> recipes.pageImage(c);
            case "Shopping" -> shopping.handle(c);
            case "Shop" -> shopping.page(c);
            default -> throw Fail.notFound();
        };
    }

    // ---- replies ----

    static Reply ok(JsonElement body) {
        return Reply.json(200, body);
    }

    static Reply created(JsonElement body) {
        return Reply.json(201, body);
    }

    static Reply done() {
        return ok(new JsonObject());
    }

    /** A list reply with its X-MD5-Sum, the same number the data indicators carry for it. */
    static Reply hashed(JsonElement body) {
        return ok(body).header("X-MD5-Sum", Integer.toString(hash(body)));
    }

    /** A reply with an ETag computed from the body; 304 without a body when the client already has it. */
    static Reply etagged(Call c, JsonElement body) {
        String etag = "\"" + Integer.toHexString(hash(body)) + "\"";
        return (etag.equals(c.ifNoneMatch) ? Reply.json(304, null) : ok(body)).header("ETag", etag);
    }

    // ---- helpers shared by the route groups ----

    /** Throws the failure (status, error code) unless ok. */
    static void check(boolean ok, int status, String error) {
        if (!ok) {
            throw new Fail(status, error);
        }
    }

    /** The value; 404 when it is null. */
    static <T> T found(T value) {
        check(value != null, 404, "NotFound");
        return value;
    }

    /** A decimal int from the MD5 of the JSON text (its first four bytes). */
    static int hash(JsonElement body) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            return ((d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    static String norm(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    static String slug(String text) {
        return norm(text).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
    }

    static String capitalize(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
            }
        }
        return o;
    }

    static JsonArray arr(Collection<? extends JsonElement> elements) {
        JsonArray a = new JsonArray();
        elements.forEach(a::add);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key, int def) {
        String s = str(o, key);
        return s == null || s.isEmpty() ? def : (int) Double.parseDouble(s);
    }

    static boolean flag(JsonObject o, String key) {
        return "true".equalsIgnoreCase(str(o, key));
    }

    /** A list of texts: a JSON array of strings or of {text}. */
    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> out.add(x.isJsonObject() ? str(x.getAsJsonObject(), "text") : x.getAsString()));
        }
        return out;
    }

    /** One request: method, path, route key, query, body (JSON or form, both as a JsonObject), session cookie. */
    static final class Call {
        /** The fixed words of the API's paths; any other segment (after the first) is a parameter, "{}" in the route key. */
        private static final Set<String> WORDS = Set.of("Sessions", "Accounts", "ForgotPassword", "Me", "UserLinks", "BugReport",
                "Feedback", "AppVersionInfo", "Android", "Purchases", "Images", "ItemLists", "Shares", "SortedByStore", "Items", "Checked",
                "ManualSort", "Favorites", "ManualFavoriteData", "ItemSearch", "Stores", "StoreSearch", "RecipeBox", "Recipes", "Views",
                "ActiveRecipes", "Shopping", "Comparison", "Cart", "Product", "Alternatives", "CheckoutInfo", "Order", "Retailer");
        final BackendServer server;
        final String method;
        final String route;
        final List<String> path = new ArrayList<>();
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final JsonObject body;
        final String session;
        final String ifNoneMatch;

        Call(BackendServer server, HttpExchange ex) throws IOException {
            this.server = server;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            StringJoiner key = new StringJoiner("/", method + " ", "");
            for (String s : ex.getRequestURI().getPath().split("/")) {
                if (!s.isEmpty()) {
                    key.add(path.isEmpty() || WORDS.contains(s) ? s : "{}");
                    path.add(s);
                }
            }
            route = key.toString();
            decodeForm(ex.getRequestURI().getRawQuery(), (k, v) -> query.computeIfAbsent(k, x -> new ArrayList<>()).add(v));
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean form = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("x-www-form-urlencoded");
            JsonElement parsed = form || text.isBlank() ? null : JsonParser.parseString(text);
            body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            if (form) {
                decodeForm(text, (k, v) -> body.addProperty(k, v));
            }
            ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
            String found = null;
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String part : header.split(";")) {
                    found = part.trim().startsWith("session=") ? part.trim().substring("session=".length()) : found;
                }
            }
            session = found;
        }

        private static void decodeForm(String text, BiConsumer<String, String> sink) {
            for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
                int eq = pair.indexOf('=');
                sink.accept(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String seg(int i) {
            return i < path.size() ? path.get(i) : "";
        }

        int id(int i) {
            check(seg(i).matches("-?\\d{1,9}"), 404, "NotFound");
            return Integer.parseInt(seg(i));
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /** The logged-in account; 401 without a valid session cookie. */
        State.Account me() {
            check(meOrNull() != null, 401, "NotLoggedIn");
            return meOrNull();
        }

        State.Account meOrNull() {
            return server.state.sessionAccount(session);
        }
    }

    /** Status, body (null: none), its content type and extra headers. */
    record Reply(int status, byte[] bytes, String contentType, Map<String, String> headers) {
        Reply(int status, byte[] bytes, String contentType) {
            this(status, bytes, contentType, new LinkedHashMap<>());
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An error reply: the status and a body {error, errorString} (both the error code), as Server.java reads them. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String error) {
            super(error);
            this.status = status;
        }

        static Fail notFound() {
            return new Fail(404, "NotFound");
        }
    }
}
