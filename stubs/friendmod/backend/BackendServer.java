// Stand-in for the FriendMod backend (the real one isn't available here): the HTTP API the mod's
// BackendClient calls (sign-in, presence, friends, chat, groups, sessions, news) plus the relay, all in memory.
package friendmod.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class BackendServer {
    private static final long CHALLENGE_TTL_S = 60;
    private static final long TOKEN_TTL_S = 3600;
    private static final long GUEST_TOKEN_TTL_S = 300;
    private static final long PRESENCE_TTL_MS = 60_000;
    private static final Set<String> STATUSES = Set.of("online", "away", "do_not_disturb", "offline");
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String INVITE_TEXT = "invited you to play";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService executor;
    private final Relay relay;
    private final String relayHost;
    private final Path dataDir;
    private final Media media = new Media();
    private final List<Route> routes = new ArrayList<>();

    // State, guarded by this. Players are their profiles; a name belongs to whoever signed in with it last.
    private final Map<String, Player> playersById = new HashMap<>();
    private final Map<String, Player> playersByName = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, RelayToken> relayTokens = new HashMap<>();
    private final Map<Player, Presence> presence = new HashMap<>();
    private final Map<Player, Set<Player>> friends = new HashMap<>();
    private final Map<String, FriendRequest> requests = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> chats = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    /** An error answer: the status and a short text. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    private static final class Player {
        final String id;
        String name;

        Player(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class Session {
        final String id = newId();
        final String joinCode;
        final Player host;
        boolean hostConnected;

        Session(String joinCode, Player host) {
            this.joinCode = joinCode;
            this.host = host;
        }
    }

    private record Challenge(String playerName, String profileId, long expiresAt) {}
    private record Token(Player player, long expiresAt) {}
    private record RelayToken(String sessionId, boolean host, long expiresAt) {}
    private record Presence(String status, String serverName, String serverAddress, String worldId,
                            Double x, Double y, Double z, long at) {}
    private record FriendRequest(String id, Player from, Player to, String createdAt) {}
    private record Group(String id, String name, Set<Player> members, String createdAt, List<JsonObject> messages) {}

    private interface Handler {
        Object handle(Call call) throws IOException;
    }

    private record Route(String method, String[] parts, boolean auth, boolean locked, Handler handler) {}
    private record Call(HttpExchange exchange, List<String> args, Player me, JsonObject body) {
        String arg(int index) {
            return args.get(index);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--port", "8787", "--relay-port", "8788", "--host", "localhost"));
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].matches("--(port|relay-port|host|data)") || i + 1 >= args.length) {
                System.err.println("usage: BackendServer [--port 8787] [--relay-port 8788] [--host localhost] [--data DIR]");
                System.exit(2);
            }
            options.put(args[i], args[i + 1]);
        }
        String data = options.get("--data");
        BackendServer server = start(Integer.parseInt(options.get("--port")), Integer.parseInt(options.get("--relay-port")),
                options.get("--host"), data == null ? null : Path.of(data));
        System.out.println("FriendMod backend on http://127.0.0.1:" + server.port() + "/ relay " + server.relayPort());
        new CountDownLatch(1).await();
    }

    /** Starts the API on 127.0.0.1:port and the relay on 127.0.0.1:relayPort (0 picks a free port). */
    public static BackendServer start(int port, int relayPort, String relayHost, Path dataDir) throws IOException {
        return new BackendServer(port, relayPort, relayHost, dataDir);
    }

    private BackendServer(int port, int relayPort, String relayHost, Path dataDir) throws IOException {
        this.relayHost = relayHost == null || relayHost.isBlank() ? "localhost" : relayHost;
        this.dataDir = dataDir;
        this.relay = new Relay(relayPort, this::relayGrant);
        try {
            this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        } catch (IOException exception) {
            relay.close();
            throw exception;
        }
        // Several threads: a chat link may point back at this server (/files/NAME).
        this.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "friendmod-backend-http");
            thread.setDaemon(true);
            return thread;
        });
        registerRoutes();
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int relayPort() {
        return relay.port();
    }

    public void close() {
        http.stop(0);
        relay.close();
        executor.shutdownNow();
    }

    private void registerRoutes() {
        on("POST", "/auth/challenge", false, this::authChallenge);
        on("POST", "/auth/complete", false, this::authComplete);
        on("POST", "/presence", true, this::postPresence);
        on("GET", "/friends", true, call -> toArray(friendSet(call.me()).stream()
                .sorted(Comparator.comparing(friend -> key(friend.name))).toList(), this::friendJson));
        on("GET", "/friends/requests", true, call -> toArray(requests.values().stream()
                .filter(request -> request.to() == call.me()).toList(), BackendServer::requestJson));
        on("POST", "/friends/requests", true, this::sendRequest);
        on("POST", "/friends/requests/*/accept", true, call -> answerRequest(call, true));
        on("POST", "/friends/requests/*/reject", true, call -> answerRequest(call, false));
        on("DELETE", "/friends/*", true, this::unfriend);
        unlocked("GET", "/chat/media/*", false, call -> media.serve(call.arg(0)));
        unlocked("GET", "/chat/media/*/chunk", false, call -> media.serveChunk(call.arg(0), query(call, "start_ms")));
        on("GET", "/chat/*", true, call -> toArray(conversation(call.me(), friendOf(call.me(), call.arg(0))), m -> m));
        unlocked("POST", "/chat", true, this::postChat);
        on("POST", "/chat/invite", true, call -> {
            Player friend = friendOf(call.me(), need(call.body(), "friend_name"));
            return addMessage(conversation(call.me(), friend), call.me(), friend.name, INVITE_TEXT, null, invite(call));
        });
        on("GET", "/groups", true, call -> toArray(groups.values().stream()
                .filter(group -> group.members().contains(call.me())).toList(), BackendServer::groupJson));
        on("POST", "/groups", true, this::createGroup);
        on("POST", "/groups/*/members", true, call -> {
            Group group = memberGroup(call);
            group.members().add(player(need(call.body(), "player_name")));
            return groupJson(group);
        });
        on("DELETE", "/groups/*/members/me", true, call -> {
            Group group = memberGroup(call);
            group.members().remove(call.me());
            if (group.members().isEmpty()) groups.remove(group.id());
            return new JsonObject();
        });
        on("GET", "/groups/*/messages", true, call -> toArray(memberGroup(call).messages(), m -> m));
        unlocked("POST", "/groups/*/messages", true, this::postGroupMessage);
        on("POST", "/groups/*/invite", true, call -> {
            Group group = memberGroup(call);
            return addMessage(group.messages(), call.me(), "group:" + group.id(), INVITE_TEXT, null, invite(call));
        });
        on("POST", "/sessions/create", true, this::createSession);
        on("GET", "/sessions/*", false, call -> sessionJson(sessions.values().stream()
                .filter(session -> session.joinCode.equalsIgnoreCase(call.arg(0))).findFirst()
                .orElseThrow(() -> new ApiError(404, "unknown join code"))));
        on("POST", "/sessions/*/join", true, this::joinSession);
        on("POST", "/sessions/*/heartbeat", true, call -> {
            Session session = hostedSession(call.me(), call.arg(0));
            JsonElement connected = call.body().get("host_connected");
            session.hostConnected = connected != null && connected.isJsonPrimitive() && connected.getAsBoolean();
            return sessionJson(session);
        });
        on("DELETE", "/sessions/*", true, call -> {
            closeSession(hostedSession(call.me(), call.arg(0)));
            return new JsonObject();
        });
        on("POST", "/relay/token", true, this::relayToken);
        unlocked("GET", "/servers/featured", false, call -> dataArray("featured.json"));
        unlocked("GET", "/news", false, call -> dataArray("news.json"));
        unlocked("GET", "/files/*", false, this::file);
    }

    private void on(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern.substring(1).split("/"), auth, true, handler));
    }

    /** A route run outside the state lock: it touches no state, or locks around a link fetch itself. */
    private void unlocked(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern.substring(1).split("/"), auth, false, handler));
    }

    // ---- HTTP plumbing

    private void dispatch(HttpExchange exchange) {
        try {
            String[] segments = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            }
            boolean pathKnown = false;
            for (Route route : routes) {
                List<String> args = match(route.parts(), segments);
                pathKnown |= args != null;
                if (args == null || !route.method().equals(exchange.getRequestMethod())) continue;
                Player me = route.auth() ? authenticate(exchange.getRequestHeaders().getFirst("Authorization")) : null;
                Call call = new Call(exchange, args, me, route.method().equals("POST") ? readBody(exchange) : new JsonObject());
                Object result;
                if (route.locked()) {
                    synchronized (this) {
                        result = route.handler().handle(call);
                    }
                } else {
                    result = route.handler().handle(call);
                }
                if (result instanceof Media.Blob blob) {
                    blob.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
                    send(exchange, 200, blob.type(), blob.body());
                } else {
                    send(exchange, 200, "application/json", GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            throw new ApiError(pathKnown ? 405 : 404, pathKnown ? "method not allowed" : "not found");
        } catch (ApiError error) {
            sendText(exchange, error.status, error.getMessage());
        } catch (IllegalArgumentException exception) {
            sendText(exchange, 400, "bad request");
        } catch (Exception exception) {
            sendText(exchange, 500, "internal error");
        } finally {
            exchange.close();
        }
    }

    private static List<String> match(String[] parts, String[] segments) {
        if (segments.length != parts.length) return null;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*") && !segments[i].isEmpty()) {
                args.add(segments[i]);
            } else if (!parts[i].equals(segments[i])) {
                return null;
            }
        }
        return args;
    }

    private static void sendText(HttpExchange exchange, int status, String text) {
        try {
            send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = in.readNBytes((1 << 20) + 1);
        }
        if (bytes.length > 1 << 20) throw new ApiError(413, "body too large");
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            JsonElement element = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
            if (element.isJsonObject()) return element.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        throw new ApiError(400, "expected a JSON object");
    }

    private static String query(Call call, String name) {
        String raw = call.exchange().getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** A trimmed string field, null when absent or blank. */
    private static String str(JsonObject body, String key) {
        JsonElement element = body.get(key);
        String value = element == null || !element.isJsonPrimitive() ? "" : element.getAsString().trim();
        return value.isEmpty() ? null : value;
    }

    private static String need(JsonObject body, String key) {
        String value = str(body, key);
        if (value == null) throw new ApiError(400, key + " required");
        return value;
    }

    private static Double number(JsonObject body, String key) {
        JsonElement element = body.get(key);
        if (element == null || element.isJsonNull()) return null;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw new ApiError(400, key + " must be a number");
        return element.getAsDouble();
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            object.add((String) pairs[i], value == null ? JsonNull.INSTANCE
                    : value instanceof JsonElement json ? json
                    : value instanceof Number number ? new JsonPrimitive(number)
                    : value instanceof Boolean bool ? new JsonPrimitive(bool)
                    : new JsonPrimitive(value.toString()));
        }
        return object;
    }

    private static <T> JsonArray toArray(List<T> items, Function<T, JsonElement> mapper) {
        JsonArray array = new JsonArray();
        items.forEach(item -> array.add(mapper.apply(item)));
        return array;
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    // ---- Sign-in and presence

    private Object authChallenge(Call call) {
        String name = need(call.body(), "player_name");
        String profileId = need(call.body(), "profile_id");
        long now = nowSeconds();
        challenges.values().removeIf(challenge -> challenge.expiresAt() < now);
        tokens.values().removeIf(token -> token.expiresAt() < now);
        relayTokens.values().removeIf(token -> token.expiresAt() < now);
        String id = newId();
        challenges.put(id, new Challenge(name, profileId, now + CHALLENGE_TTL_S));
        return obj("challenge_id", id, "server_id", randomToken().substring(0, 20), "expires_at", now + CHALLENGE_TTL_S);
    }

    private Object authComplete(Call call) {
        String id = need(call.body(), "challenge_id");
        String name = need(call.body(), "player_name");
        String profileId = need(call.body(), "profile_id").toLowerCase(Locale.ROOT);
        Challenge challenge = challenges.remove(id); // one use, whatever the outcome
        if (challenge == null || challenge.expiresAt() < nowSeconds()) throw new ApiError(401, "unknown or expired challenge");
        if (!challenge.playerName().equalsIgnoreCase(name) || !challenge.profileId().equalsIgnoreCase(profileId)) {
            throw new ApiError(401, "challenge was for another player");
        }
        Player player = playersById.computeIfAbsent(profileId, pid -> new Player(pid, name));
        playersByName.remove(key(player.name), player);
        player.name = name;
        playersByName.put(key(name), player);
        String token = randomToken();
        long expiresAt = nowSeconds() + TOKEN_TTL_S;
        tokens.put(token, new Token(player, expiresAt));
        return obj("player_name", player.name, "profile_id", player.id, "token", token, "expires_at", expiresAt);
    }

    private synchronized Player authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) throw new ApiError(401, "sign in first");
        Token token = tokens.get(header.substring(7).trim());
        if (token == null || token.expiresAt() < nowSeconds()) throw new ApiError(401, "unknown or expired token");
        return token.player();
    }

    private Player player(String name) {
        Player player = playersByName.get(key(name));
        if (player == null) throw new ApiError(404, "unknown player: " + name.trim());
        return player;
    }

    private Object postPresence(Call call) {
        JsonObject body = call.body();
        String status = need(body, "status").toLowerCase(Locale.ROOT);
        if (!STATUSES.contains(status)) throw new ApiError(400, "unknown status");
        presence.put(call.me(), new Presence(status, str(body, "current_server_name"), str(body, "current_server_address"),
                str(body, "world_id"), number(body, "pos_x"), number(body, "pos_y"), number(body, "pos_z"), System.currentTimeMillis()));
        return new JsonObject();
    }

    // ---- Friends

    private Set<Player> friendSet(Player player) {
        return friends.computeIfAbsent(player, p -> new HashSet<>());
    }

    private JsonObject friendJson(Player friend) {
        Presence p = presence.get(friend);
        if (p != null && (System.currentTimeMillis() - p.at() >= PRESENCE_TTL_MS || p.status().equals("offline"))) p = null;
        boolean on = p != null;
        Session s = sessions.values().stream().filter(session -> session.host == friend).findFirst().orElse(null);
        return obj("player_name", friend.name, "player_profile_id", friend.id, "status", on ? p.status() : "offline",
                "current_world_session_id", s == null ? null : s.id, "current_world_join_code", s == null ? null : s.joinCode,
                "current_world_host", s == null ? null : friend.name,
                "current_world_address", s == null ? null : relayHost + ":" + relay.port(),
                "current_server_name", on ? p.serverName() : null, "current_server_address", on ? p.serverAddress() : null,
                "world_id", on ? p.worldId() : null, "pos_x", on ? p.x() : null, "pos_y", on ? p.y() : null, "pos_z", on ? p.z() : null);
    }

    private static JsonObject requestJson(FriendRequest request) {
        return obj("request_id", request.id(), "from_player_name", request.from().name,
                "to_player_name", request.to().name, "created_at", request.createdAt());
    }

    private Object sendRequest(Call call) {
        Player me = call.me();
        Player to = player(need(call.body(), "friend_name"));
        if (to == me) throw new ApiError(409, "that is you");
        if (friendSet(me).contains(to)) throw new ApiError(409, "already friends");
        for (FriendRequest r : requests.values()) {
            if (r.from() == me && r.to() == to || r.from() == to && r.to() == me) throw new ApiError(409, "a request is already pending");
        }
        FriendRequest request = new FriendRequest(newId(), me, to, Instant.now().toString());
        requests.put(request.id(), request);
        return requestJson(request);
    }

    private Object answerRequest(Call call, boolean accept) {
        FriendRequest request = requests.get(call.arg(0));
        if (request == null) throw new ApiError(404, "unknown request");
        if (request.to() != call.me()) throw new ApiError(403, "not your request");
        requests.remove(request.id());
        if (accept) {
            friendSet(request.from()).add(request.to());
            friendSet(request.to()).add(request.from());
        }
        return requestJson(request);
    }

    private Object unfriend(Call call) {
        Player friend = player(call.arg(0));
        if (!friendSet(call.me()).remove(friend)) throw new ApiError(404, "not a friend");
        friendSet(friend).remove(call.me());
        return new JsonObject();
    }

    // ---- Chat and groups

    private Player friendOf(Player me, String name) {
        Player friend = player(name);
        if (!friendSet(me).contains(friend)) throw new ApiError(403, "not friends");
        return friend;
    }

    private List<JsonObject> conversation(Player a, Player b) {
        return chats.computeIfAbsent(a.id.compareTo(b.id) < 0 ? a.id + "|" + b.id : b.id + "|" + a.id, k -> new ArrayList<>());
    }

    private static JsonObject addMessage(List<JsonObject> into, Player from, String to, String text, JsonObject media, JsonObject invite) {
        JsonObject message = obj("message_id", newId(), "from_player_name", from.name, "from_player_profile_id", from.id,
                "to_player_name", to, "message", text, "created_at", Instant.now().toString());
        if (media != null) message.add("media", media);
        if (invite != null) message.add("invite", invite);
        message.addProperty("queued", false);
        message.add("dispatch_at", JsonNull.INSTANCE);
        into.add(message);
        return message;
    }

    private static String messageText(Call call) {
        JsonElement element = call.body().get("message");
        String text = element != null && element.isJsonPrimitive() ? element.getAsString() : "";
        if (text.isBlank()) throw new ApiError(400, "message required");
        return text;
    }

    // The rules are checked before and again after the link fetch, which runs outside the lock.
    private Object postChat(Call call) {
        String text = messageText(call);
        String friendName;
        synchronized (this) {
            friendName = friendOf(call.me(), need(call.body(), "friend_name")).name;
        }
        JsonObject attached = media.attach(text);
        synchronized (this) {
            Player friend = friendOf(call.me(), friendName);
            return addMessage(conversation(call.me(), friend), call.me(), friend.name, text, attached, null);
        }
    }

    private Object postGroupMessage(Call call) {
        String text = messageText(call);
        synchronized (this) {
            memberGroup(call);
        }
        JsonObject attached = media.attach(text);
        synchronized (this) {
            Group group = memberGroup(call);
            return addMessage(group.messages(), call.me(), "group:" + group.id(), text, attached, null);
        }
    }

    /** The invite of POST /chat/invite and /groups/{id}/invite: a session the caller hosts, or a server. */
    private JsonObject invite(Call call) {
        String sessionId = str(call.body(), "session_id");
        if (sessionId != null) {
            Session session = hostedSession(call.me(), sessionId);
            return obj("invite_type", "world", "session_id", session.id, "join_code", session.joinCode,
                    "host_player_name", session.host.name);
        }
        String address = str(call.body(), "server_address");
        if (address == null) throw new ApiError(400, "session_id or server_address required");
        String name = str(call.body(), "server_name");
        return obj("invite_type", "server", "server_name", name == null ? address : name, "server_address", address);
    }

    private static JsonObject groupJson(Group group) {
        JsonArray names = new JsonArray();
        group.members().forEach(member -> names.add(member.name));
        return obj("group_id", group.id(), "name", group.name(), "member_names", names, "created_at", group.createdAt());
    }

    private Group memberGroup(Call call) {
        Group group = groups.get(call.arg(0));
        if (group == null) throw new ApiError(404, "unknown group");
        if (!group.members().contains(call.me())) throw new ApiError(403, "not a member");
        return group;
    }

    private Object createGroup(Call call) {
        Set<Player> members = new LinkedHashSet<>(List.of(call.me()));
        JsonElement names = call.body().get("member_names");
        for (JsonElement name : names != null && names.isJsonArray() ? names.getAsJsonArray() : new JsonArray()) {
            if (name.isJsonPrimitive() && !name.getAsString().isBlank()) members.add(player(name.getAsString()));
        }
        if (members.size() < 2) throw new ApiError(400, "a group needs members");
        String name = str(call.body(), "name");
        if (name == null) name = members.stream().map(member -> member.name).collect(Collectors.joining(", "));
        Group group = new Group(newId(), name, members, Instant.now().toString(), new ArrayList<>());
        groups.put(group.id(), group);
        return groupJson(group);
    }

    // ---- Sessions and relay tokens

    private JsonObject sessionJson(Session session) {
        return obj("session_id", session.id, "join_code", session.joinCode, "host_player_name", session.host.name,
                "status", "open", "relay_host", relayHost, "relay_port", relay.port(),
                "queue_position", null, "host_connected", session.hostConnected);
    }

    private Session hostedSession(Player me, String id) {
        Session session = sessions.get(id);
        if (session == null) throw new ApiError(404, "unknown session");
        if (session.host != me) throw new ApiError(403, "not your session");
        return session;
    }

    private static void requireSelf(Call call, String field) {
        String name = str(call.body(), field);
        if (name != null && !name.equalsIgnoreCase(call.me().name)) throw new ApiError(403, field + " is not you");
    }

    private Object createSession(Call call) {
        requireSelf(call, "host_player_name");
        new ArrayList<>(sessions.values()).stream().filter(s -> s.host == call.me()).forEach(this::closeSession);
        String code;
        do {
            StringBuilder builder = new StringBuilder();
            RANDOM.ints(6, 0, CODE_CHARS.length()).forEach(i -> builder.append(CODE_CHARS.charAt(i)));
            code = builder.toString();
        } while (codeTaken(code));
        Session session = new Session(code, call.me());
        sessions.put(session.id, session);
        return sessionJson(session);
    }

    private boolean codeTaken(String code) {
        return sessions.values().stream().anyMatch(session -> session.joinCode.equals(code));
    }

    private void closeSession(Session session) {
        sessions.remove(session.id);
        relayTokens.values().removeIf(token -> token.sessionId().equals(session.id));
        relay.dropSession(session.id);
    }

    private Object joinSession(Call call) {
        requireSelf(call, "player_name");
        Session session = sessions.get(call.arg(0));
        if (session == null) throw new ApiError(404, "unknown session");
        String token = randomToken();
        long expiresAt = nowSeconds() + GUEST_TOKEN_TTL_S;
        relayTokens.put(token, new RelayToken(session.id, false, expiresAt));
        JsonObject json = sessionJson(session);
        json.addProperty("guest_token", token);
        json.addProperty("guest_token_expires_at", expiresAt);
        return json;
    }

    private Object relayToken(Call call) {
        requireSelf(call, "player_name");
        Session session = hostedSession(call.me(), need(call.body(), "session_id"));
        String role = str(call.body(), "role");
        if (role != null && !role.equals("host")) throw new ApiError(400, "only host tokens are issued here");
        String token = randomToken();
        long expiresAt = nowSeconds() + TOKEN_TTL_S;
        relayTokens.put(token, new RelayToken(session.id, true, expiresAt));
        return obj("relay_host", relayHost, "relay_port", relay.port(), "token", token, "expires_at", expiresAt);
    }

    private synchronized Relay.Grant relayGrant(String token) {
        RelayToken t = relayTokens.get(token);
        boolean valid = t != null && t.expiresAt() >= nowSeconds() && sessions.containsKey(t.sessionId());
        return valid ? new Relay.Grant(t.sessionId(), t.host()) : null;
    }

    // ---- Data directory

    private JsonArray dataArray(String name) throws IOException {
        Path file = dataDir == null ? null : dataDir.resolve(name);
        if (file == null || !Files.isRegularFile(file)) return new JsonArray();
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonArray();
        } catch (RuntimeException exception) {
            throw new ApiError(500, name + " is not a JSON array");
        }
    }

    private Object file(Call call) throws IOException {
        Path root = dataDir == null ? null : dataDir.resolve("files").toAbsolutePath().normalize();
        Path file;
        try {
            file = root == null ? null : root.resolve(call.arg(0)).normalize();
        } catch (RuntimeException exception) {
            file = null;
        }
        if (file == null || !file.startsWith(root) || !Files.isRegularFile(file) || !file.toRealPath().startsWith(root.toRealPath())) {
            throw new ApiError(404, "no such file");
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".gif") ? "image/gif" : name.endsWith(".fmv") ? Media.VIDEO_TYPE : "application/octet-stream";
        return new Media.Blob(Files.readAllBytes(file), type, Map.of());
    }
}
