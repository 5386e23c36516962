// Stand-in for the VCMC relay service (not available here). It serves on localhost what the plug-in
// calls: POST /coords/{room} (the heartbeat), POST /settings/{room} and the WebSocket
// /web-voice/plugin/{room}. The first x-vcmc-token seen for a room binds it; another token gets 403.
// Every answer is computed from the heartbeats received and from simulated app users that the
// console ("app ...") or a test drives.
package standin.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public final class RelayStandIn {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int FRAME_SAMPLES = 960; // 20 ms at 48 kHz

    private final InetAddress host;
    private final PluginSockets sockets;
    private final HttpServer http;
    private final ExecutorService httpThreads;
    private final SharedPort front;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, AppUser> users = new LinkedHashMap<>();
    private final Map<String, IssuedCode> codes = new HashMap<>();
    private String currentRoom; // room of the latest accepted heartbeat

    private static final class Room {
        final String id;
        String token;
        int heartbeats;
        int rejected;
        long lastHeartbeatAt;
        JsonObject lastHeartbeat;
        JsonObject lastAnswer;
        JsonObject lastSettingsPost;
        Set<String> inGame = new TreeSet<>();
        Set<String> external = new TreeSet<>();
        final Map<String, JsonObject> positions = new HashMap<>();
        JsonObject meta = new JsonObject();
        JsonObject settings = new JsonObject();
        JsonObject audioNode;
        JsonArray directVoiceOffers;
        String sfxRevision;
        JsonObject sfxCatalog;
        boolean restartNotice;
        final List<String> notices = new ArrayList<>();
        long graceUntil;
        WebSocket socket;
        final Set<String> announced = new HashSet<>(); // browser users the plug-in was told are connected

        Room(String id) {
            this.id = id;
        }
    }

    private static final class AppUser {
        final String key;
        final String name;
        String room; // null: the room of the latest heartbeat
        boolean connected;
        boolean web;
        boolean muted;
        boolean deafened;
        boolean forceMuted;
        boolean forceDeafened;
        boolean verified;
        boolean rejoinAfterRestart;
        double level;
        JsonObject config = new JsonObject();
        boolean configChanged;
        final Map<String, String> speech = new LinkedHashMap<>(); // utterance id -> text, until acked
        final Deque<String> uiActions = new ArrayDeque<>();
        int framesSent;
        int framesReceived;
        JsonObject lastFrame;

        AppUser(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    private record IssuedCode(String room, String gamertag) {}

    private RelayStandIn(int port) throws IOException, InterruptedException {
        host = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
        sockets = new PluginSockets(new InetSocketAddress(host, 0));
        sockets.start();
        if (!sockets.started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
        httpThreads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "relay-http");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(httpThreads);
        http.start();
        front = new SharedPort(host, port, http.getAddress().getPort(), sockets.getPort());
    }

    public static RelayStandIn start(int port) {
        try {
            RelayStandIn relay = new RelayStandIn(port);
            System.out.println("[relay] VCMC relay stand-in listening on " + relay.url());
            return relay;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("relay stand-in could not start: " + e.getMessage(), e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + front.port();
    }

    public void stop() {
        front.close();
        http.stop(0);
        httpThreads.shutdownNow();
        try {
            sockets.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String normalizeKey(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private void handleHttp(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] path = exchange.getRequestURI().getPath().split("/");
            String token = exchange.getRequestHeaders().getFirst("x-vcmc-token");
            JsonObject answer = new JsonObject();
            int code;
            if (path.length != 3 || path[2].isEmpty() || !(path[1].equals("coords") || path[1].equals("settings"))) {
                code = 404;
                answer.addProperty("error", "not_found");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                answer.addProperty("error", "method_not_allowed");
            } else {
                JsonObject request = parseObject(body);
                synchronized (this) {
                    Room room = bind(path[2], token);
                    if (room == null) {
                        code = 403;
                        answer.addProperty("error", "room_token_mismatch");
                    } else if (request == null) {
                        code = 400;
                        answer.addProperty("error", "bad_json");
                    } else if (path[1].equals("coords")) {
                        code = 200;
                        answer = heartbeat(room, request);
                    } else if (!request.has("player") || !request.has("settings") || !request.get("settings").isJsonObject()) {
                        code = 400;
                        answer.addProperty("error", "player_and_settings_required");
                    } else {
                        code = 200;
                        answer = playerSettings(room, request);
                    }
                }
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    // The first token seen binds a room; null when the token is missing or differs.
    private Room bind(String roomId, String token) {
        if (token == null || token.isEmpty()) {
            Room known = rooms.get(roomId);
            if (known != null) known.rejected++;
            return null;
        }
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room(roomId);
            room.token = token;
            rooms.put(roomId, room);
            System.out.println("[relay] room " + roomId + " bound to token " + token);
        }
        if (room.token.equals(token)) return room;
        if (room.rejected++ == 0) System.out.println("[relay] room " + roomId + ": another token, answering 403");
        return null;
    }

    private String roomOf(AppUser user) {
        return user.room != null ? user.room : currentRoom;
    }

    private List<AppUser> usersIn(String roomId) {
        List<AppUser> list = new ArrayList<>();
        for (AppUser user : users.values()) if (roomId.equals(roomOf(user))) list.add(user);
        return list;
    }

    private JsonObject heartbeat(Room room, JsonObject request) {
        long now = System.currentTimeMillis();
        room.heartbeats++;
        room.lastHeartbeatAt = now;
        room.lastHeartbeat = request;
        currentRoom = room.id;

        Set<String> inGame = new TreeSet<>();
        inGame.addAll(names(request, "alive"));
        inGame.addAll(names(request, "pendingPlayers"));
        room.inGame = inGame;
        room.external = new TreeSet<>(names(request, "externalVoicePlayers"));
        for (JsonObject pos : objects(request, "moved")) {
            if (pos.has("name")) room.positions.put(normalizeKey(pos.get("name").getAsString()), pos);
        }
        room.positions.keySet().retainAll(inGame);
        room.meta = request.has("meta") && request.get("meta").isJsonObject() ? request.getAsJsonObject("meta") : new JsonObject();
        if (request.has("roomSettings") && request.get("roomSettings").isJsonObject()) room.settings = request.getAsJsonObject("roomSettings");
        room.audioNode = request.has("audioNode") && request.get("audioNode").isJsonObject() ? request.getAsJsonObject("audioNode") : null;
        room.directVoiceOffers = request.has("directVoiceOffers") && request.get("directVoiceOffers").isJsonArray()
                ? request.getAsJsonArray("directVoiceOffers") : null;

        List<AppUser> roomUsers = usersIn(room.id);
        for (JsonObject entry : objects(request, "forceMutes")) {
            AppUser user = find(roomUsers, entry);
            if (user != null && entry.has("muted")) user.forceMuted = entry.get("muted").getAsBoolean();
        }
        for (JsonObject entry : objects(request, "selfMutes")) {
            AppUser user = find(roomUsers, entry);
            if (user != null && entry.has("muted")) user.muted = entry.get("muted").getAsBoolean();
        }
        for (JsonObject entry : objects(request, "forceDeafens")) {
            AppUser user = find(roomUsers, entry);
            if (user != null && entry.has("deafened")) user.forceDeafened = entry.get("deafened").getAsBoolean();
        }
        for (JsonObject entry : objects(request, "selfDeafens")) {
            AppUser user = find(roomUsers, entry);
            if (user != null && entry.has("deafened")) user.deafened = entry.get("deafened").getAsBoolean();
        }
        for (String id : strings(request, "speechToTextAcks")) {
            for (AppUser user : roomUsers) user.speech.remove(id);
        }

        if (request.has("sfxCatalog") && request.get("sfxCatalog").isJsonObject()) {
            room.sfxCatalog = request.getAsJsonObject("sfxCatalog");
            room.sfxRevision = room.sfxCatalog.has("revision") ? room.sfxCatalog.get("revision").getAsString() : null;
        }
        String announcedRevision = request.has("sfxCatalogRevision") ? request.get("sfxCatalogRevision").getAsString() : null;
        boolean needSfxCatalog = announcedRevision != null && !announcedRevision.equals(room.sfxRevision);

        List<AppUser> present = new ArrayList<>();
        for (AppUser user : roomUsers) if (user.connected && inGame.contains(user.key)) present.add(user);

        JsonObject answer = new JsonObject();
        JsonArray connected = new JsonArray();
        JsonArray muted = new JsonArray();
        JsonArray deafened = new JsonArray();
        JsonObject levels = new JsonObject();
        for (AppUser user : present) {
            boolean micOff = user.muted || user.forceMuted;
            connected.add(user.key);
            if (micOff) muted.add(user.key);
            if (user.deafened) deafened.add(user.key);
            levels.addProperty(user.key, micOff ? 0.0 : user.level);
        }
        answer.add("connected", connected);
        answer.add("muted", muted);
        answer.add("selfDeafened", deafened);
        answer.add("voiceLevels", levels);
        answer.addProperty("serverRestartGrace", inGrace(room, now));
        answer.addProperty("needSfxCatalog", needSfxCatalog);
        answer.add("voiceRoutes", voiceRoutes(room, present));
        answer.add("megaphoneRoute", megaphoneRoute(room, present));

        JsonArray results = new JsonArray();
        for (JsonObject item : objects(request, "verifications")) {
            if (!item.has("name") || !item.has("code")) continue;
            String name = item.get("name").getAsString();
            String code = item.get("code").getAsString();
            String status = verify(room.id, name, code);
            JsonObject row = new JsonObject();
            row.addProperty("name", name);
            row.addProperty("code", code);
            row.addProperty("status", status);
            results.add(row);
            System.out.println("[relay] verification " + name + " code " + code + " in room " + room.id + ": " + status);
        }
        if (results.size() > 0) answer.add("verificationResults", results);

        JsonArray speech = new JsonArray();
        for (AppUser user : present) {
            for (Map.Entry<String, String> utterance : user.speech.entrySet()) {
                JsonObject message = new JsonObject();
                message.addProperty("id", utterance.getKey());
                message.addProperty("player", user.key);
                message.addProperty("text", utterance.getValue());
                speech.add(message);
            }
        }
        if (speech.size() > 0) answer.add("speechToTextMessages", speech);

        Set<String> needConfig = new HashSet<>(names(request, "needConfig"));
        JsonObject newConfigs = new JsonObject();
        for (AppUser user : present) {
            if (!user.configChanged && !needConfig.contains(user.key)) continue;
            newConfigs.add(user.key, user.config.deepCopy());
            user.configChanged = false;
        }
        if (newConfigs.size() > 0) answer.add("newConfigs", newConfigs);

        JsonObject uiActions = new JsonObject();
        for (AppUser user : present) {
            if (user.uiActions.isEmpty()) continue;
            JsonArray actions = new JsonArray();
            while (!user.uiActions.isEmpty() && actions.size() < 4) actions.add(user.uiActions.poll());
            uiActions.add(user.key, actions);
        }
        if (uiActions.size() > 0) answer.add("uiActions", uiActions);

        if (room.restartNotice) {
            answer.addProperty("restartNotice", true);
            room.restartNotice = false;
        }
        if (!room.notices.isEmpty()) {
            JsonArray notices = new JsonArray();
            for (String notice : room.notices) notices.add(notice);
            answer.add("notices", notices);
            room.notices.clear();
        }
        room.lastAnswer = answer;
        syncBrowserUsers(room);
        return answer;
    }

    private AppUser find(List<AppUser> roomUsers, JsonObject entry) {
        if (!entry.has("name")) return null;
        String key = normalizeKey(entry.get("name").getAsString());
        for (AppUser user : roomUsers) if (user.key.equals(key)) return user;
        return null;
    }

    private boolean inGrace(Room room, long now) {
        if (now >= room.graceUntil) return false;
        for (AppUser user : usersIn(room.id)) if (user.rejoinAfterRestart) return true;
        return false;
    }

    private String verify(String roomId, String playerName, String code) {
        IssuedCode issued = codes.get(code.trim());
        if (issued == null) return "code_not_found";
        if (!issued.room().equals(roomId)) return "room_mismatch";
        if (!issued.gamertag().equals(normalizeKey(playerName))) return "gamertag_mismatch";
        codes.remove(code.trim());
        AppUser user = users.get(issued.gamertag());
        if (user != null) user.verified = true;
        return "verified";
    }

    // Who each connected app user hears: same dimension within the hearing radius (the room's
    // maxVoiceDistance, or the user's own audioRadius, or the one an admin forced, when the server does not force global audio),
    // a megaphone across its dimension, members of a global/outside-proximity group anywhere;
    // spectators are heard only by spectators; muted speakers and deafened listeners drop out.
    private JsonObject voiceRoutes(Room room, List<AppUser> present) {
        double maxDistance = number(room.settings, "maxVoiceDistance", 48.0);
        boolean forceGlobal = room.settings.has("forceGlobalAudioSettings") && room.settings.get("forceGlobalAudioSettings").getAsBoolean();
        boolean groups = room.settings.has("groups") && room.settings.get("groups").getAsBoolean();
        Set<String> wideGroups = new HashSet<>(strings(room.settings, "globalVoiceGroups"));
        wideGroups.addAll(strings(room.settings, "outsideProximityGroups"));
        JsonObject routes = new JsonObject();
        for (AppUser listener : present) {
            JsonObject policy = room.settings.has("playerVoicePolicies") ? room.settings.getAsJsonObject("playerVoicePolicies").getAsJsonObject(listener.key) : null;
            double own = policy != null && policy.has("audioRadius") ? policy.get("audioRadius").getAsDouble() : number(listener.config, "audioRadius", maxDistance);
            double radius = forceGlobal ? maxDistance : Math.min(maxDistance, own);
            JsonObject route = new JsonObject();
            route.addProperty("transport", listener.web ? "web" : room.external.contains(listener.key) ? "svc" : "app");
            route.addProperty("radius", radius);
            JsonArray hears = new JsonArray();
            for (AppUser speaker : present) {
                if (speaker == listener || speaker.muted || speaker.forceMuted || listener.deafened || listener.forceDeafened) continue;
                if (hears(room, listener.key, speaker.key, radius, groups, wideGroups)) hears.add(speaker.key);
            }
            route.add("hears", hears);
            routes.add(listener.key, route);
        }
        return routes;
    }

    private boolean hears(Room room, String listener, String speaker, double radius, boolean groups, Set<String> wideGroups) {
        JsonObject lm = room.meta.has(listener) ? room.meta.getAsJsonObject(listener) : new JsonObject();
        JsonObject sm = room.meta.has(speaker) ? room.meta.getAsJsonObject(speaker) : new JsonObject();
        boolean listenerSpectator = lm.has("spectator") && lm.get("spectator").getAsBoolean();
        if (sm.has("spectator") && sm.get("spectator").getAsBoolean() && !listenerSpectator) return false;
        if (groups && sm.has("group") && lm.has("group") && sm.get("group").getAsString().equals(lm.get("group").getAsString())
                && wideGroups.contains(sm.get("group").getAsString())) return true;
        JsonObject lp = room.positions.get(listener);
        JsonObject sp = room.positions.get(speaker);
        if (lp == null || sp == null || !text(lp, "dimensionId").equals(text(sp, "dimensionId"))) return false;
        if (sm.has("megaphone") && sm.get("megaphone").getAsBoolean()) return true;
        double dx = number(lp, "x", 0) - number(sp, "x", 0);
        double dy = number(lp, "y", 0) - number(sp, "y", 0);
        double dz = number(lp, "z", 0) - number(sp, "z", 0);
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= radius;
    }

    private JsonObject megaphoneRoute(Room room, List<AppUser> present) {
        JsonObject route = new JsonObject();
        route.addProperty("mode", text(room.settings, "megaphoneMode").isEmpty() ? "auto" : text(room.settings, "megaphoneMode"));
        JsonArray speakers = new JsonArray();
        for (AppUser user : present) {
            JsonObject meta = room.meta.has(user.key) ? room.meta.getAsJsonObject(user.key) : null;
            if (meta != null && meta.has("megaphone") && meta.get("megaphone").getAsBoolean()) speakers.add(user.key);
        }
        route.add("speakers", speakers);
        route.addProperty("listeners", present.size() - speakers.size());
        return route;
    }

    private JsonObject playerSettings(Room room, JsonObject request) {
        room.lastSettingsPost = request;
        AppUser user = user(request.get("player").getAsString());
        for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("settings").entrySet()) {
            user.config.add(entry.getKey(), entry.getValue());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("player", user.key);
        answer.add("config", user.config.deepCopy());
        return answer;
    }

    // ── WebSocket /web-voice/plugin/{room} ─────────────────────────────────────

    private final class PluginSockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        PluginSockets(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
                throws InvalidDataException {
            String roomId = roomFromPath(request.getResourceDescriptor());
            if (roomId == null) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "not found");
            synchronized (RelayStandIn.this) {
                if (bind(roomId, request.getFieldValue("x-vcmc-token")) == null)
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "room token mismatch");
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            WebSocket old;
            synchronized (RelayStandIn.this) {
                Room room = rooms.get(roomFromPath(conn.getResourceDescriptor()));
                if (room == null) {
                    conn.close(CloseFrame.POLICY_VALIDATION, "unknown room");
                    return;
                }
                old = room.socket;
                room.socket = conn;
                room.announced.clear();
                syncBrowserUsers(room);
                System.out.println("[relay] plug-in web voice socket open for room " + room.id);
            }
            if (old != null && old != conn) old.close(CloseFrame.NORMAL, "replaced");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (RelayStandIn.this) {
                for (Room room : rooms.values()) {
                    if (room.socket != conn) continue;
                    room.socket = null;
                    room.announced.clear();
                    System.out.println("[relay] plug-in web voice socket closed for room " + room.id);
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        // Type 4: the plug-in's final mix for one browser listener.
        @Override
        public void onMessage(WebSocket conn, ByteBuffer bytes) {
            ByteBuffer data = bytes.slice().order(ByteOrder.LITTLE_ENDIAN);
            if (data.remaining() < 2 || (data.get() & 0xFF) != 4) return;
            int length = data.get() & 0xFF;
            if (length < 1 || length > 64 || data.remaining() < length + 29) return;
            byte[] name = new byte[length];
            data.get(name);
            data.order(ByteOrder.BIG_ENDIAN);
            UUID source = new UUID(data.getLong(), data.getLong());
            data.order(ByteOrder.LITTLE_ENDIAN);
            float volume = data.getFloat();
            float pan = data.getFloat();
            int sampleRate = data.getInt();
            int channels = data.get() & 0xFF;
            int samples = data.remaining() / 2;
            int peak = 0;
            while (data.remaining() >= 2) peak = Math.max(peak, Math.abs((int) data.getShort()));
            JsonObject frame = new JsonObject();
            frame.addProperty("source", source.toString());
            frame.addProperty("volume", volume);
            frame.addProperty("pan", pan);
            frame.addProperty("sampleRate", sampleRate);
            frame.addProperty("channels", channels);
            frame.addProperty("samples", samples);
            frame.addProperty("peak", peak);
            synchronized (RelayStandIn.this) {
                AppUser user = users.get(normalizeKey(new String(name, StandardCharsets.UTF_8)));
                if (user == null) return;
                user.framesReceived++;
                user.lastFrame = frame;
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private static String roomFromPath(String resource) {
        if (resource == null) return null;
        int query = resource.indexOf('?');
        String path = query < 0 ? resource : resource.substring(0, query);
        String prefix = "/web-voice/plugin/";
        if (!path.startsWith(prefix) || path.length() == prefix.length() || path.indexOf('/', prefix.length()) >= 0) return null;
        return path.substring(prefix.length());
    }

    // Type 3 frames: tells the plug-in which browser users of the room are connected and in game.
    private void syncBrowserUsers(Room room) {
        if (room.socket == null || !room.socket.isOpen()) return;
        for (AppUser user : users.values()) {
            boolean want = room.id.equals(roomOf(user)) && user.connected && user.web && room.inGame.contains(user.key);
            if (want == room.announced.contains(user.key)) continue;
            byte[] name = user.name.getBytes(StandardCharsets.UTF_8);
            ByteBuffer out = ByteBuffer.allocate(3 + name.length);
            out.put((byte) 3).put((byte) name.length).put(name).put((byte) (want ? 1 : 0));
            room.socket.send(out.array());
            if (want) room.announced.add(user.key);
            else room.announced.remove(user.key);
        }
    }

    // ── simulated app users (public API for tests; the console calls the same) ──

    private AppUser user(String name) {
        String key = normalizeKey(name);
        if (key.isEmpty()) throw new IllegalArgumentException("bad name: " + name);
        return users.computeIfAbsent(key, k -> new AppUser(k, name));
    }

    private AppUser connectedUser(String name) {
        AppUser user = users.get(normalizeKey(name));
        if (user == null || !user.connected) throw new IllegalStateException(name + " is not connected to the app");
        return user;
    }

    private void changed(AppUser user) {
        Room room = roomOf(user) == null ? null : rooms.get(roomOf(user));
        if (room != null) syncBrowserUsers(room);
    }

    public void connect(String name) {
        connect(name, null, false);
    }

    /** room null: the room the server's latest heartbeat came from; web: the browser version of the app. */
    public synchronized void connect(String name, String room, boolean web) {
        AppUser user = user(name);
        String old = roomOf(user);
        user.connected = false;
        if (old != null && rooms.containsKey(old)) syncBrowserUsers(rooms.get(old));
        user.room = room;
        user.web = web;
        user.connected = true;
        user.rejoinAfterRestart = false;
        changed(user);
    }

    public synchronized void disconnect(String name) {
        AppUser user = user(name);
        user.connected = false;
        user.rejoinAfterRestart = false;
        changed(user);
    }

    public synchronized void mute(String name, boolean on) {
        user(name).muted = on;
    }

    public synchronized void deafen(String name, boolean on) {
        user(name).deafened = on;
    }

    public synchronized void level(String name, double level) {
        user(name).level = Math.max(0.0, Math.min(100.0, level));
    }

    /** Sets one app setting; the value is read as JSON when it parses (number, boolean, object...), else as text. */
    public synchronized void config(String name, String key, String value) {
        JsonElement element;
        try {
            element = JsonParser.parseString(value);
            if (element.isJsonNull()) element = new JsonPrimitive(value);
        } catch (JsonParseException e) {
            element = new JsonPrimitive(value);
        }
        AppUser user = user(name);
        user.config.add(key, element);
        user.configChanged = true;
    }

    public synchronized JsonObject config(String name) {
        AppUser user = users.get(normalizeKey(name));
        return user == null ? null : user.config.deepCopy();
    }

    /** A speech-to-text utterance; returns its id. Refused while the room has speech-to-text off. */
    public synchronized String say(String name, String text) {
        AppUser user = connectedUser(name);
        Room room = roomOf(user) == null ? null : rooms.get(roomOf(user));
        if (room != null && room.settings.has("speechToText") && !room.settings.get("speechToText").getAsBoolean())
            throw new IllegalStateException("speech-to-text is off in room " + room.id);
        byte[] id = new byte[8];
        RANDOM.nextBytes(id);
        StringBuilder hex = new StringBuilder();
        for (byte b : id) hex.append(String.format("%02x", b));
        user.speech.put(hex.toString(), text);
        return hex.toString();
    }

    public String issueCode(String name) {
        return issueCode(name, null);
    }

    /** A verification code for name's gamertag in the given room (null: the user's room). */
    public synchronized String issueCode(String name, String room) {
        AppUser user = user(name);
        String roomId = room != null ? room : roomOf(user);
        if (roomId == null) throw new IllegalStateException("no room yet: give one or wait for a heartbeat");
        String code;
        do {
            code = String.format("%06d", RANDOM.nextInt(1_000_000));
        } while (codes.containsKey(code));
        codes.put(code, new IssuedCode(roomId, user.key));
        return code;
    }

    public synchronized void uiAction(String name, String... actions) {
        AppUser user = connectedUser(name);
        user.uiActions.addAll(Arrays.asList(actions));
    }

    public synchronized void notice(String text) {
        if (rooms.isEmpty()) throw new IllegalStateException("no room yet");
        for (Room room : rooms.values()) room.notices.add(text);
    }

    /**
     * The relay restarts: each room gets the restart notice, plug-in sockets close, connected app users
     * drop and must connect again; until they do (or graceSeconds pass) answers carry serverRestartGrace.
     */
    public synchronized void restart(int graceSeconds) {
        long until = System.currentTimeMillis() + graceSeconds * 1000L;
        for (Room room : rooms.values()) {
            room.restartNotice = true;
            room.graceUntil = until;
            if (room.socket != null) room.socket.close(CloseFrame.GOING_AWAY, "relay restart");
        }
        for (AppUser user : users.values()) {
            if (!user.connected) continue;
            user.connected = false;
            user.rejoinAfterRestart = true;
        }
    }

    /** One browser microphone frame (type 1) to the plug-in; false when it cannot be sent. */
    public synchronized boolean sendPcm(String name, short[] samples, int sampleRate, int channels) {
        AppUser user = users.get(normalizeKey(name));
        if (user == null || !user.connected || !user.web) return false;
        Room room = roomOf(user) == null ? null : rooms.get(roomOf(user));
        if (room == null || room.socket == null || !room.socket.isOpen()) return false;
        byte[] bytes = user.name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(7 + bytes.length + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 1).put((byte) bytes.length).put(bytes).putInt(sampleRate).put((byte) channels);
        for (short sample : samples) out.putShort(sample);
        room.socket.send(out.array());
        user.framesSent++;
        return true;
    }

    /** frames x 20 ms of a 48 kHz mono sine tone, paced in real time; returns the frames sent. */
    public int sendTone(String name, int frames, double hz) {
        int sent = 0;
        for (int f = 0; f < frames; f++) {
            short[] samples = new short[FRAME_SAMPLES];
            for (int i = 0; i < samples.length; i++) {
                long n = (long) f * FRAME_SAMPLES + i;
                samples[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * hz * n / 48000.0));
            }
            if (!sendPcm(name, samples, 48000, 1)) break;
            sent++;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return sent;
    }

    public synchronized JsonObject lastHeartbeat(String room) {
        Room r = rooms.get(room);
        return r == null || r.lastHeartbeat == null ? null : r.lastHeartbeat.deepCopy();
    }

    public synchronized JsonObject lastAnswer(String room) {
        Room r = rooms.get(room);
        return r == null || r.lastAnswer == null ? null : r.lastAnswer.deepCopy();
    }

    public synchronized String boundToken(String room) {
        Room r = rooms.get(room);
        return r == null ? null : r.token;
    }

    public synchronized String currentRoom() {
        return currentRoom;
    }

    public synchronized int heartbeats(String room) {
        Room r = rooms.get(room);
        return r == null ? 0 : r.heartbeats;
    }

    public synchronized boolean isPluginSocketOpen(String room) {
        Room r = rooms.get(room);
        return r != null && r.socket != null && r.socket.isOpen();
    }

    public synchronized boolean isConnected(String name) {
        AppUser user = users.get(normalizeKey(name));
        return user != null && user.connected;
    }

    public synchronized boolean isMuted(String name) {
        AppUser user = users.get(normalizeKey(name));
        return user != null && (user.muted || user.forceMuted);
    }

    public synchronized boolean isDeafened(String name) {
        AppUser user = users.get(normalizeKey(name));
        return user != null && (user.deafened || user.forceDeafened);
    }

    public synchronized boolean isVerified(String name) {
        AppUser user = users.get(normalizeKey(name));
        return user != null && user.verified;
    }

    public synchronized int audioFramesReceived(String name) {
        AppUser user = users.get(normalizeKey(name));
        return user == null ? 0 : user.framesReceived;
    }

    public synchronized JsonObject lastAudioFrame(String name) {
        AppUser user = users.get(normalizeKey(name));
        return user == null || user.lastFrame == null ? null : user.lastFrame.deepCopy();
    }

    public synchronized String status() {
        long now = System.currentTimeMillis();
        StringBuilder out = new StringBuilder("[relay] " + url() + "\n");
        if (rooms.isEmpty()) out.append("  no room yet\n");
        for (Room room : rooms.values()) {
            out.append("  room ").append(room.id).append(room.id.equals(currentRoom) ? " (current)" : "")
                    .append(" token ").append(room.token).append(", heartbeats ").append(room.heartbeats)
                    .append(", rejected ").append(room.rejected)
                    .append(room.lastHeartbeatAt == 0 ? "" : ", last " + (now - room.lastHeartbeatAt) + " ms ago")
                    .append(", web socket ").append(room.socket != null && room.socket.isOpen() ? "open" : "closed")
                    .append(", in game ").append(room.inGame).append('\n');
            if (room.lastHeartbeat != null) out.append("    last heartbeat ").append(room.lastHeartbeat).append('\n');
            if (room.lastAnswer != null) out.append("    last answer ").append(room.lastAnswer).append('\n');
            if (room.lastSettingsPost != null) out.append("    last settings post ").append(room.lastSettingsPost).append('\n');
        }
        for (AppUser user : users.values()) {
            out.append("  app user ").append(user.name).append(": ")
                    .append(user.connected ? "connected" + (user.web ? " (browser)" : "") : user.rejoinAfterRestart ? "reconnecting" : "disconnected")
                    .append(", room ").append(roomOf(user) == null ? "-" : roomOf(user)).append(user.room == null ? " (follows current)" : "")
                    .append(user.muted ? ", muted" : "").append(user.forceMuted ? ", force-muted" : "")
                    .append(user.deafened ? ", deafened" : "").append(user.forceDeafened ? ", force-deafened" : "")
                    .append(", level ").append(user.level).append(user.verified ? ", verified" : "")
                    .append(", config ").append(user.config)
                    .append(user.speech.isEmpty() ? "" : ", unacked speech " + user.speech.size())
                    .append(user.uiActions.isEmpty() ? "" : ", ui actions " + user.uiActions)
                    .append(user.framesSent + user.framesReceived == 0 ? "" : ", pcm sent " + user.framesSent + " received " + user.framesReceived)
                    .append(user.lastFrame == null ? "" : " last " + user.lastFrame).append('\n');
        }
        for (Map.Entry<String, IssuedCode> code : codes.entrySet()) {
            out.append("  code ").append(code.getKey()).append(" for ").append(code.getValue().gamertag())
                    .append(" in room ").append(code.getValue().room()).append('\n');
        }
        return out.toString();
    }

    // ── console: "app ..." ───────────────────────────────────────────────────

    public void console(String[] args) {
        if (args.length < 2 || !"app".equals(args[0])) {
            System.out.println(USAGE);
            return;
        }
        try {
            String word = args[1];
            switch (word) {
                case "connect" -> {
                    String name = arg(args, 2);
                    boolean web = false;
                    String room = null;
                    for (int i = 3; i < args.length; i++) {
                        if ("web".equals(args[i])) web = true;
                        else room = args[i];
                    }
                    connect(name, room, web);
                    String resolved;
                    synchronized (this) {
                        resolved = roomOf(users.get(normalizeKey(name)));
                    }
                    System.out.println("[relay] " + name + " connected" + (web ? " from the browser" : "") + " to room "
                            + (resolved == null ? "(the server's, at its first heartbeat)" : resolved));
                }
                case "disconnect" -> {
                    disconnect(arg(args, 2));
                    System.out.println("[relay] " + args[2] + " disconnected");
                }
                case "mute" -> {
                    boolean on = args.length > 3 ? onOff(args[3]) : !isMuted(arg(args, 2));
                    mute(args[2], on);
                    System.out.println("[relay] " + args[2] + " mute " + (on ? "on" : "off") + (isMuted(args[2]) && !on ? " (still forced by the server)" : ""));
                }
                case "deafen" -> {
                    boolean on = args.length > 3 ? onOff(args[3]) : !isDeafened(arg(args, 2));
                    deafen(args[2], on);
                    System.out.println("[relay] " + args[2] + " deafen " + (on ? "on" : "off") + (isDeafened(args[2]) && !on ? " (still forced by the server)" : ""));
                }
                case "level" -> {
                    level(arg(args, 2), Double.parseDouble(arg(args, 3)));
                    System.out.println("[relay] " + args[2] + " voice level " + args[3]);
                }
                case "config" -> {
                    config(arg(args, 2), arg(args, 3), rest(args, 4));
                    System.out.println("[relay] " + args[2] + " config " + config(args[2]));
                }
                case "say" -> System.out.println("[relay] " + arg(args, 2) + " said (utterance " + say(args[2], rest(args, 3)) + ")");
                case "code" -> {
                    String code = issueCode(arg(args, 2), args.length > 3 ? args[3] : null);
                    System.out.println("[relay] verification code for " + args[2] + ": " + code);
                }
                case "ui" -> {
                    uiAction(arg(args, 2), Arrays.copyOfRange(args, 3, Math.max(3, args.length)));
                    System.out.println("[relay] ui actions queued for " + args[2]);
                }
                case "notice" -> {
                    notice(rest(args, 2));
                    System.out.println("[relay] notice queued");
                }
                case "restart" -> {
                    int grace = args.length > 2 ? Integer.parseInt(args[2]) : 30;
                    restart(grace);
                    System.out.println("[relay] restarted; app users must connect again (grace " + grace + " s)");
                }
                case "pcm" -> {
                    String name = arg(args, 2);
                    int frames = args.length > 3 ? Integer.parseInt(args[3]) : 50;
                    double hz = args.length > 4 ? Double.parseDouble(args[4]) : 440.0;
                    Thread thread = new Thread(() -> System.out.println("[relay] " + name + ": " + sendTone(name, frames, hz)
                            + "/" + frames + " pcm frames sent"), "relay-pcm");
                    thread.setDaemon(true);
                    thread.start();
                }
                case "status" -> System.out.print(status());
                default -> System.out.println(USAGE);
            }
        } catch (RuntimeException e) {
            System.out.println("[relay] " + e.getMessage());
        }
    }

    private static final String USAGE = "usage: app connect <name> [room] [web] | app disconnect <name>"
            + " | app mute <name> [on|off] | app deafen <name> [on|off] | app level <name> <0-100>"
            + " | app config <name> <key> <value> | app say <name> <text> | app code <name> [room]"
            + " | app ui <name> <action...> | app notice <text> | app restart [grace-seconds]"
            + " | app pcm <name> [frames] [hz] | app status";

    private static String arg(String[] args, int index) {
        if (args.length <= index) throw new IllegalArgumentException(USAGE);
        return args[index];
    }

    private static String rest(String[] args, int from) {
        arg(args, from);
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private static boolean onOff(String word) {
        if ("on".equals(word) || "true".equals(word)) return true;
        if ("off".equals(word) || "false".equals(word)) return false;
        throw new IllegalArgumentException("on or off, not " + word);
    }

    // ── JSON helpers ──────────────────────────────────────────────────────────

    private static List<String> names(JsonObject object, String key) {
        List<String> list = new ArrayList<>();
        for (String name : strings(object, key)) list.add(normalizeKey(name));
        return list;
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> list = new ArrayList<>();
        if (!object.has(key) || !object.get(key).isJsonArray()) return list;
        for (JsonElement element : object.getAsJsonArray(key)) if (element.isJsonPrimitive()) list.add(element.getAsString());
        return list;
    }

    private static List<JsonObject> objects(JsonObject object, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (!object.has(key) || !object.get(key).isJsonArray()) return list;
        for (JsonElement element : object.getAsJsonArray(key)) if (element.isJsonObject()) list.add(element.getAsJsonObject());
        return list;
    }

    private static double number(JsonObject object, String key, double fallback) {
        try {
            return object.has(key) ? object.get(key).getAsDouble() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
}
