/*
 * Stand-in for the fleet backend server the app talks to, which can't be had here. A small HTTP
 * server on the JDK's com.sun.net.httpserver, bound to the loopback address. It holds its data in
 * memory, seeded from a JSON file (stubs/server/seed.json), answers the endpoints the app calls from
 * that data with the checks the app relies on (Bearer tokens issued at login, 401 for a wrong or
 * expired token, token refresh), and records what the app sends. Like chat messages, an order is
 * handed to its driver once, and again only after it changed. The endpoints the app's code does
 * not name are those its client (app.ui.ActivationHelper) chose; see that class. PUT (replace) or
 * POST (append) /admin/&lt;section&gt; with JSON changes its data, and the event stream
 * /chat/sse/registration tells the app with the section's command word. PUT /admin/failUploads with
 * a status (e.g. 500) makes every upload fail with it until it is set back to 0. The app's update
 * files (version file and APK) are made from the "update" section, see updateFile.
 *
 * It also stands in for the public translation service of the chat (app.ui.TranslateTask), which
 * can't be reached here: GET /translate with client, sl, tl, dt and q answers, in the shape the
 * app parses, q translated word by word from the seed's "glossary" for the pair ("en-pl": word to
 * word); a word the glossary doesn't hold stays as it is. It is a plain stand-in, not a service.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The event word sent on the SSE channel when a data section changes. */
    private static final Map<String, String> EVENTS = Map.of(
            "orders", "transport_order", "chat", "msg", "configs", "config",
            "statuses", "mobile_device_update_status", "acceptanceProtocol", "mobile_device_acceptance_report_update",
            "accounts", "account_update", "device", "mobile_device_update");

    private final JsonObject data;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Issued tokens: access and refresh tokens alike. */
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    /** Uploaded files by the id returned to the app. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** Work statuses started by the app, by the message id returned to it. */
    private final Map<String, JsonObject> startedStatuses = new HashMap<>();
    /** Each order as last handed to a driver ("login/id"); it is handed out again once it changes. */
    private final Map<String, String> deliveredOrders = new HashMap<>();
    /** Chat messages already handed to a driver ("login/id"). */
    private final Set<String> delivered = new HashSet<>();
    private final List<OutputStream> sseClients = new CopyOnWriteArrayList<>();
    private int nextId = 1;
    public boolean verbose;

    private static final class Token {
        final String login;
        final boolean refresh;
        long expiresAt;

        Token(String login, boolean refresh, long expiresAt) {
            this.login = login;
            this.refresh = refresh;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private StandInServer(JsonObject data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server seeded from the JSON file on the port (0: a free one). */
    public static StandInServer start(int port, Path seed) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        StandInServer server = new StandInServer(data, port);
        server.http.start();
        return server;
    }

    /** Usage: StandInServer [port [seed.json]]; port 0 or none picks a free one. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StandInServer server = start(port, seed);
        server.verbose = true;
        System.out.println("stand-in server listening on http://127.0.0.1:" + server.port() + " (seed " + seed + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        for (OutputStream client : sseClients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /** What the app sent of one kind (pings, statuses, orderChanges, chat, uploads, ...), oldest first. */
    public synchronized List<JsonObject> received(String kind) {
        return new ArrayList<>(received.getOrDefault(kind, List.of()));
    }

    /** Makes every access token issued so far expire now, and with refreshToo the refresh tokens. */
    public synchronized void expireTokens(boolean refreshToo) {
        for (Token token : tokens.values()) {
            if (!token.refresh || refreshToo) {
                token.expiresAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * Replaces a data section (or appends to an array section) and tells the SSE listeners with
     * the section's event word.
     */
    public void change(String section, JsonElement value, boolean append) {
        synchronized (this) {
            if (append && data.get(section) instanceof JsonArray) {
                data.getAsJsonArray(section).add(value);
            } else {
                data.add(section, value);
            }
        }
        String event = EVENTS.get(section);
        if (event != null) {
            publish(event);
        }
    }

    /** Sends one event to every open SSE stream; streams that fail are dropped. */
    public void publish(String event) {
        byte[] bytes = ("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream client : sseClients) {
            try {
                synchronized (client) {
                    client.write(bytes);
                    client.flush();
                }
            } catch (IOException e) {
                sseClients.remove(client);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange, body);
        } catch (RuntimeException e) {
            reply = text(500, e.toString());
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (reply == null ? "stream" : reply.code));
        }
        if (reply == null) {
            return;
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/admin/")) {
            String section = path.substring("/admin/".length());
            change(section, JsonParser.parseString(utf8(body)), "POST".equals(method));
            return text(200, "");
        }
        if (path.startsWith("/locales/") && path.endsWith("/translations.json")) {
            String language = path.substring("/locales/".length(), path.length() - "/translations.json".length());
            return found(section("translations").getAsJsonObject().get(language));
        }
        if ("GET /translate".equals(method + " " + path)) {
            return translate(exchange.getRequestURI().getRawQuery());
        }
        if (!path.startsWith("/api/") && !"/chat/sse/registration".equals(path)) {
            return text(404, "");
        }
        String command = path.startsWith("/api/") ? path.substring("/api/".length()) : path;
        switch (method + " " + command) {
            case "POST login":
                return login(body);
            case "POST token/refresh":
                return refresh(body);
            case "GET time": {
                JsonObject time = new JsonObject();
                time.addProperty("time", System.currentTimeMillis());
                return json(200, time);
            }
        }
        JsonObject driver = authorize(exchange);
        if (driver == null) {
            return text(401, "invalid or expired token");
        }
        String login = driver.get("login").getAsString();
        if ("GET /chat/sse/registration".equals(method + " " + command)) {
            stream(exchange, driver);
            return null;
        }
        String[] parts = command.split("/");
        switch (method + " " + parts[0]) {
            case "GET whoami":
                return json(200, whoami(driver));
            case "GET whoweare": {
                JsonObject items = new JsonObject();
                items.add("items", section("sosNumbers"));
                JsonObject answer = new JsonObject();
                answer.add("data", items);
                return json(200, answer);
            }
            case "PUT mobile":
                if (command.startsWith("mobile/device/knox/")) {
                    record("devices", login, command, body);
                    JsonObject answer = new JsonObject();
                    answer.add("knox", section("knox"));
                    return json(200, answer);
                }
                break;
            case "GET mobile":
                return command.startsWith("mobile/device/") ? found(section("device")) : text(404, "");
            case "GET transport-order":
                if (command.startsWith("transport-order/deviceSettings/")) {
                    return found(section("statuses"));
                }
                if ("transport-order/task".equals(command)) {
                    return json(200, deliverOrders(login));
                }
                break;
            case "PUT transport-order":
                if (parts.length == 3 && "task".equals(parts[1])) {
                    return changeOrder(login, parts[2], command, body);
                }
                break;
            case "GET accounts": {
                JsonObject answer = new JsonObject();
                answer.add("accounts", section("accounts"));
                return json(200, answer);
            }
            case "GET acceptance-report":
                return command.startsWith("acceptance-report/settings/") ? found(section("acceptanceProtocol")) : text(404, "");
            case "POST acceptance-report":
                if ("acceptance-report/report".equals(command)) {
                    record("reports", login, command, body);
                    return text(200, "");
                }
                break;
            case "POST rodo":
                return rodo(driver, command, body);
            case "GET download":
                if (command.startsWith("download/configs/")) {
                    JsonArray ids = new JsonArray();
                    for (JsonElement config : section("configs").getAsJsonArray()) {
                        ids.add(config.getAsJsonObject().get("id"));
                    }
                    JsonObject answer = new JsonObject();
                    answer.add("ids", ids);
                    return json(200, answer);
                }
                break;
            case "POST download":
                if ("download/binary".equals(command)) {
                    return download(exchange, body);
                }
                break;
            case "PUT transport":
                if (parts.length == 3 && "task-confirm".equals(parts[1])) {
                    JsonObject read = record("orderReads", login, command, body);
                    read.addProperty("remoteTime", exchange.getRequestURI().getQuery());
                    return order(login, parts[2]) != null ? text(200, "") : text(404, "");
                }
                if (parts.length == 3 && "status".equals(parts[1])) {
                    synchronized (this) {
                        if (!startedStatuses.containsKey(parts[2])) {
                            return text(404, "");
                        }
                    }
                    record("statuses", login, command, body);
                    return text(200, "");
                }
                break;
            case "POST transport":
                if ("transport/status".equals(command)) {
                    JsonObject status = record("statuses", login, command, body);
                    String id = newId("ms-");
                    status.addProperty("id", id);
                    synchronized (this) {
                        startedStatuses.put(id, status);
                    }
                    return text(200, id);
                }
                break;
            case "GET chat":
                if ("chat/in".equals(command)) {
                    return json(200, chatFor(driver, true));
                }
                break;
            case "POST chat":
                if ("chat/out".equals(command)) {
                    return chatOut(driver, command, body);
                }
                if ("chat/read".equals(command)) {
                    record("reads", login, command, body);
                    return text(200, "");
                }
                break;
            case "GET rtdriver":
                return parts.length == 2 ? found(section("tacho").getAsJsonObject().get(parts[1])) : text(404, "");
            case "POST upload": {
                // A non-zero "failUploads" stands for an outage of the file store: every upload is
                // answered with that status and recorded as failed.
                JsonElement outage = section("failUploads");
                if (outage.isJsonPrimitive() && outage.getAsInt() != 0) {
                    record("failedUploads", login, command, new byte[0]);
                    return text(outage.getAsInt(), "file store unavailable");
                }
                return upload(exchange, login, body);
            }
            case "POST pings": {
                JsonElement pings = parse(body);
                if (!(pings instanceof JsonArray)) {
                    return text(400, "a JSON array of pings expected");
                }
                record("pings", login, command, body);
                return text(200, "");
            }
            case "GET sent":
                return parts.length == 2 ? found(section("etoll").getAsJsonObject().get(URLDecoder.decode(parts[1], StandardCharsets.UTF_8))) : text(404, "");
            case "GET firebase":
                record("unregisters", login, command + "?" + exchange.getRequestURI().getQuery(), body);
                return text(200, "");
            case "POST logout":
                record("logouts", login, command, body);
                synchronized (this) {
                    tokens.values().removeIf(token -> token.login.equals(login));
                }
                return text(200, "");
        }
        return text(404, "");
    }

    /** A login: the password must be the driver's; every attempt is recorded, without the password. */
    private Reply login(byte[] body) {
        JsonElement request = parse(body);
        if (!(request instanceof JsonObject)) {
            return text(400, "Bad request");
        }
        String login = string(request.getAsJsonObject(), "login");
        String password = string(request.getAsJsonObject(), "password");
        record("logins", login, "login", new byte[0]);
        JsonObject driver = driver(login);
        if (driver == null || !password.equals(string(driver, "password"))) {
            return text(400, "Bad credentials");
        }
        return json(200, issueTokens(login));
    }

    private Reply refresh(byte[] body) {
        JsonElement request = parse(body);
        String refreshToken = request instanceof JsonObject ? string(request.getAsJsonObject(), "refresh_token") : "";
        synchronized (this) {
            Token token = tokens.get(refreshToken);
            if (token == null || !token.refresh || token.expiresAt <= System.currentTimeMillis()) {
                return text(400, "refresh token expired");
            }
            tokens.remove(refreshToken);
            return json(200, issueTokens(token.login));
        }
    }

    private synchronized JsonObject issueTokens(String login) {
        long now = System.currentTimeMillis();
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        tokens.put(access, new Token(login, false, now + data.get("accessTokenSeconds").getAsLong() * 1000L));
        tokens.put(refresh, new Token(login, true, now + data.get("refreshTokenSeconds").getAsLong() * 1000L));
        JsonObject pair = new JsonObject();
        pair.addProperty("access_token", access);
        pair.addProperty("refresh_token", refresh);
        return pair;
    }

    /** The driver whose unexpired access token the request carries, or null. */
    private synchronized JsonObject authorize(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        Token token = tokens.get(header.substring("Bearer ".length()).trim());
        if (token == null || token.refresh || token.expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return driver(token.login);
    }

    private synchronized JsonObject driver(String login) {
        for (JsonElement driver : data.getAsJsonArray("drivers")) {
            if (string(driver.getAsJsonObject(), "login").equals(login)) {
                return driver.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized JsonObject whoami(JsonObject driver) {
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"id", "roles", "firstName", "lastName", "description", "driverId", "permissions"}) {
            answer.add(key, driver.get(key));
        }
        JsonObject rodo = new JsonObject();
        rodo.add("rodoAccepted", driver.get("rodoAccepted"));
        answer.add("rodoStatus", rodo);
        return answer;
    }

    /** The RODO packet [{"name":"RODO","acceptedTimestamp":s}] records the driver's consent. */
    private Reply rodo(JsonObject driver, String command, byte[] body) {
        JsonElement packet = parse(body);
        if (packet instanceof JsonArray) {
            for (JsonElement entry : packet.getAsJsonArray()) {
                if (entry.isJsonObject() && "RODO".equals(string(entry.getAsJsonObject(), "name"))
                        && entry.getAsJsonObject().has("acceptedTimestamp")) {
                    synchronized (this) {
                        driver.addProperty("rodoAccepted", true);
                    }
                    record("rodo", driver.get("login").getAsString(), command, body);
                    return text(200, "");
                }
            }
        }
        return text(400, "RODO consent expected");
    }

    private synchronized JsonArray ordersOf(String login) {
        JsonArray orders = new JsonArray();
        for (JsonElement order : data.getAsJsonArray("orders")) {
            JsonElement owner = order.getAsJsonObject().get("driver");
            if (owner == null || owner.getAsString().equals(login)) {
                orders.add(order);
            }
        }
        return orders;
    }

    /** The driver's orders not handed to him yet, or changed since. */
    private synchronized JsonArray waitingOrders(String login) {
        JsonArray orders = new JsonArray();
        for (JsonElement order : ordersOf(login)) {
            if (!order.toString().equals(deliveredOrders.get(login + "/" + string(order.getAsJsonObject(), "id")))) {
                orders.add(order);
            }
        }
        return orders;
    }

    private synchronized JsonArray deliverOrders(String login) {
        JsonArray orders = waitingOrders(login);
        for (JsonElement order : orders) {
            deliveredOrders.put(login + "/" + string(order.getAsJsonObject(), "id"), order.toString());
        }
        return orders;
    }

    private synchronized JsonObject order(String login, String taskId) {
        for (JsonElement order : ordersOf(login)) {
            if (taskId.equals(string(order.getAsJsonObject(), "id"))) {
                return order.getAsJsonObject();
            }
        }
        return null;
    }

    /** An order change: its status and progressStatus, when sent, replace the order's. */
    private Reply changeOrder(String login, String taskId, String command, byte[] body) {
        JsonObject order = order(login, taskId);
        if (order == null) {
            return text(404, "");
        }
        record("orderChanges", login, command, body);
        JsonElement change = parse(body);
        if (change instanceof JsonObject) {
            synchronized (this) {
                for (String key : new String[]{"status", "progressStatus"}) {
                    if (change.getAsJsonObject().has(key)) {
                        order.add(key, change.getAsJsonObject().get(key));
                    }
                }
                // The driver's own change is not handed back to him as a new order.
                deliveredOrders.computeIfPresent(login + "/" + taskId, (key, delivered) -> order.toString());
            }
        }
        return text(200, "");
    }

    /** Messages to this driver's account not handed out before; deliver marks them handed out. */
    private synchronized JsonArray chatFor(JsonObject driver, boolean deliver) {
        String login = string(driver, "login");
        JsonArray messages = new JsonArray();
        for (JsonElement message : data.getAsJsonArray("chat")) {
            JsonObject item = message.getAsJsonObject();
            String recipient = string(item, "recipientId");
            if ((recipient.isEmpty() || recipient.equals(string(driver, "id"))) && !string(item, "senderId").equals(string(driver, "id"))
                    && (deliver ? delivered.add(login + "/" + string(item, "id")) : !delivered.contains(login + "/" + string(item, "id")))) {
                messages.add(item);
            }
        }
        return messages;
    }

    private Reply chatOut(JsonObject driver, String command, byte[] body) {
        JsonElement message = parse(body);
        if (!(message instanceof JsonObject) || string(message.getAsJsonObject(), "data").isEmpty()) {
            return text(400, "a message with data expected");
        }
        record("chat", string(driver, "login"), command, body);
        JsonObject stored = message.getAsJsonObject().deepCopy();
        stored.addProperty("id", newId("msg-"));
        stored.addProperty("senderId", string(driver, "id"));
        stored.addProperty("sender", string(driver, "firstName") + " " + string(driver, "lastName"));
        synchronized (this) {
            data.getAsJsonArray("chat").add(stored);
        }
        return text(200, "");
    }

    /**
     * The update files the app asks for under UPDATE_DIR, made from the "update" section
     * ({"ver", "released"}): the version file (lines "-", the release time in ms and {"ver":...},
     * CRLF-separated) and an APK of the stand-in's own (a few bytes naming the version).
     */
    private static final String UPDATE_DIR = "/kt4UpdateFilesPrivAPN/";

    private synchronized byte[] updateFile(String path) {
        JsonObject update = data.getAsJsonObject("update");
        if (update == null || !path.startsWith(UPDATE_DIR)) {
            return null;
        }
        if (path.endsWith(".ver")) {
            JsonObject ver = new JsonObject();
            ver.add("ver", update.get("ver"));
            return utf8Bytes("-\r\n" + string(update, "released") + "\r\n" + ver);
        }
        return path.endsWith(".apk") ? utf8Bytes("stand-in update APK " + string(update, "ver")) : null;
    }

    /** The file of the body's fileId (upload, config or file) or path; "Range: bytes=N-" gives the rest. */
    private Reply download(HttpExchange exchange, byte[] body) {
        JsonElement request = parse(body);
        if (!(request instanceof JsonObject)) {
            return text(400, "Bad request");
        }
        String fileId = string(request.getAsJsonObject(), "fileId");
        String path = string(request.getAsJsonObject(), "path");
        byte[] file;
        synchronized (this) {
            file = uploads.get(fileId);
            if (file == null) {
                for (JsonElement config : data.getAsJsonArray("configs")) {
                    if (fileId.equals(string(config.getAsJsonObject(), "id"))) {
                        file = utf8Bytes(string(config.getAsJsonObject(), "content"));
                    }
                }
            }
            JsonObject files = data.getAsJsonObject("files");
            String key = !fileId.isEmpty() && files.has(fileId) ? fileId : path;
            if (file == null && files.has(key)) {
                file = utf8Bytes(files.get(key).getAsString());
            }
            if (file == null) {
                file = updateFile(path);
            }
        }
        if (file == null) {
            return text(404, "");
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            if (from >= file.length) {
                return text(416, "");
            }
            byte[] rest = new byte[file.length - from];
            System.arraycopy(file, from, rest, 0, rest.length);
            return new Reply(206, "application/octet-stream", rest);
        }
        return new Reply(200, "application/octet-stream", file);
    }

    /** A multipart upload: the part named "file" is kept, its id is the answer. */
    private Reply upload(HttpExchange exchange, String login, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return text(400, "multipart body expected");
        }
        String delimiter = "--" + type.substring(at + "boundary=".length()).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the string handling.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"file\"")) {
                continue;
            }
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String id = newId("file-");
            JsonObject upload = record("uploads", login, "upload", new byte[0]);
            upload.addProperty("id", id);
            upload.addProperty("size", content.length());
            JsonObject headers = new JsonObject();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (header.getKey().toLowerCase().startsWith("renrovel-")) {
                    headers.addProperty(header.getKey(), header.getValue().get(0));
                }
            }
            upload.add("headers", headers);
            synchronized (this) {
                uploads.put(id, content.getBytes(StandardCharsets.ISO_8859_1));
            }
            return text(200, id);
        }
        return text(400, "no part named file");
    }

    /**
     * Holds an event stream open; events come from publish, a comment every 15 s finds closed streams.
     * As the stream opens, the driver is told of the orders and messages waiting for him, as a
     * server tells a terminal that comes online.
     */
    private void stream(HttpExchange exchange, JsonObject driver) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        OutputStream out = exchange.getResponseBody();
        // Listed before the headers go out (publish waits for them on the same lock), so an event
        // published once the app sees the stream open reaches it.
        synchronized (out) {
            sseClients.add(out);
            exchange.sendResponseHeaders(200, 0);
            if (waitingOrders(string(driver, "login")).size() > 0) {
                out.write(("data: " + EVENTS.get("orders") + "\n\n").getBytes(StandardCharsets.UTF_8));
            }
            if (chatFor(driver, false).size() > 0) {
                out.write(("data: " + EVENTS.get("chat") + "\n\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            while (sseClients.contains(out)) {
                synchronized (out) {
                    out.write(": keep-alive\n\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                Thread.sleep(15000);
            }
        } catch (IOException | InterruptedException e) {
            sseClients.remove(out);
        } finally {
            exchange.close();
        }
    }

    /** The query's q translated word by word from sl to tl, as the one-element JSON array ["text"]. */
    private Reply translate(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                params.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        JsonElement glossary = section("glossary");
        JsonElement words = glossary.isJsonObject() ? glossary.getAsJsonObject().get(params.get("sl") + "-" + params.get("tl")) : null;
        java.util.regex.Matcher word = java.util.regex.Pattern.compile("\\p{L}+").matcher(params.getOrDefault("q", ""));
        StringBuilder text = new StringBuilder();
        while (word.find()) {
            String known = words == null ? "" : string(words.getAsJsonObject(), word.group().toLowerCase());
            if (!known.isEmpty() && Character.isUpperCase(word.group().charAt(0))) {
                known = Character.toUpperCase(known.charAt(0)) + known.substring(1);
            }
            word.appendReplacement(text, java.util.regex.Matcher.quoteReplacement(known.isEmpty() ? word.group() : known));
        }
        word.appendTail(text);
        JsonArray answer = new JsonArray();
        answer.add(text.toString());
        return json(200, answer);
    }

    /** Records a received request and returns the record (login, path, body) for more fields. */
    private synchronized JsonObject record(String kind, String login, String path, byte[] body) {
        JsonObject entry = new JsonObject();
        entry.addProperty("login", login);
        entry.addProperty("path", path);
        JsonElement parsed = parse(body);
        entry.add("body", parsed != null ? parsed : new JsonPrimitive(utf8(body)));
        received.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
        return entry;
    }

    private synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    private synchronized JsonElement section(String name) {
        JsonElement section = data.get(name);
        return section == null ? JsonNull.INSTANCE : section.deepCopy();
    }

    private static JsonElement parse(byte[] body) {
        try {
            JsonElement parsed = JsonParser.parseString(utf8(body));
            return parsed.isJsonNull() ? null : parsed;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] utf8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Reply found(JsonElement value) {
        return value == null || value.isJsonNull() ? text(404, "") : json(200, value);
    }

    private static Reply json(int code, JsonElement value) {
        return new Reply(code, "application/json; charset=utf-8", utf8Bytes(new Gson().toJson(value)));
    }

    private static Reply text(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", utf8Bytes(text));
    }
}
