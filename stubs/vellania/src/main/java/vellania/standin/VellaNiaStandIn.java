// Stand-in for the VellaNia service: the ingest API the plugin and server mods report to, the
// code link the client mod uses, the VellaNia app's local gateway on 127.0.0.1:8089, and a small
// control API for a person driving a run with curl.
package vellania.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * {@code java -jar stub-vellania.jar [--port 8765] [--dir received] [--token T]}. Without
 * {@code --token} any non-empty Bearer token is accepted on the ingest routes.
 */
public final class VellaNiaStandIn {

    /** Where the client mod looks for the app's gateway (GatewayClient.BASE). */
    static final int GATEWAY_PORT = 8089;
    static final int MAX_WAIT_SECONDS = 60;
    static final int KEEP_RECENT = 200;

    private static final Pattern GUILD = Pattern.compile("^[0-9A-Za-z-]{1,64}$");
    private static final Pattern UUID = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    private static final Pattern CODE = Pattern.compile("^[A-Z0-9]{8}$");
    /** Reply keys that stay until changed; every other key set by /stub/reply goes out once. */
    private static final Set<String> STICKY = Set.of("chat_out", "next_in");

    record Answer(int status, Object body) {}

    /** A gateway token: the app it was given to and what it may do. */
    record Grant(String app, Set<String> scopes) {}

    private final Path dir;
    private final String token;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong seq = new AtomicLong();
    private final LinkedBlockingQueue<Map<String, Object>> commands = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Map<String, Object>> queries = new LinkedBlockingQueue<>();

    // Everything below is guarded by this.
    private final Map<String, Integer> counts = new TreeMap<>();
    private final Deque<Map<String, Object>> recent = new ArrayDeque<>();
    private final Map<String, Object> sticky = new LinkedHashMap<>(Map.of("chat_out", true));
    private final Map<String, Object> once = new LinkedHashMap<>();
    private final Map<String, String> linkCodes = new HashMap<>();      // code -> display name
    private final Map<String, String> clientTokens = new HashMap<>();   // token -> player uuid
    private final Set<String> awaitedRenders = new HashSet<>();         // player|view
    private final Map<String, String> nonces = new HashMap<>();         // nonce -> guild|player
    private Map<String, Object> guild;                                  // {guild,name,icon_png}
    private String allow = "";
    private final Map<String, Grant> pairings = new HashMap<>();        // pair id -> asked grant
    private final Map<String, Map<String, Object>> linkRequests = new HashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();          // gateway token -> grant
    private final Set<String> linked = new HashSet<>();                 // guild|player

    VellaNiaStandIn(Path dir, String token) {
        this.dir = dir;
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = 8765;
        String dir = "received";
        String token = null;
        for (int a = 0; a < args.length; a += 2) {
            String v = a + 1 < args.length ? args[a + 1] : null;
            switch (args[a]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--dir" -> dir = v;
                case "--token" -> token = v;
                default -> {
                    System.err.println("usage: java -jar stub-vellania.jar [--port 8765] [--dir received] [--token T]");
                    System.exit(2);
                }
            }
        }
        VellaNiaStandIn s = new VellaNiaStandIn(Path.of(dir), token);
        Files.createDirectories(s.dir);
        HttpServer service = HttpServer.create(new InetSocketAddress(port), 0);
        service.createContext("/", ex -> s.serve(ex, false));
        service.setExecutor(Executors.newCachedThreadPool());
        service.start();
        System.out.println("VellaNia stand-in on port " + port + ", storing under " + s.dir.toAbsolutePath()
                + (token == null ? ", any token accepted" : ", one token accepted"));
        try {
            HttpServer gw = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), GATEWAY_PORT), 0);
            gw.createContext("/", ex -> s.serve(ex, true));
            gw.setExecutor(Executors.newCachedThreadPool());
            gw.start();
            System.out.println("VellaNia app gateway stand-in on 127.0.0.1:" + GATEWAY_PORT);
        } catch (IOException e) {
            System.out.println("No gateway: 127.0.0.1:" + GATEWAY_PORT + " is taken (" + e.getMessage() + ")");
        }
    }

    private void serve(HttpExchange ex, boolean gateway) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Answer a;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            a = gateway ? gateway(method, path, q, body, bearer) : service(method, path, q, body, bearer);
        } catch (IllegalArgumentException e) {
            a = error(400, e.getMessage(), "bad_request");
        } catch (InterruptedException e) {
            a = error(503, "The stand-in is stopping.", "stopping");
        } catch (RuntimeException e) {
            a = error(500, e.toString(), "error");
        }
        byte[] out = MiniJson.write(a.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(a.status(), out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
        System.out.println((gateway ? "gateway " : "") + method + " " + path + " -> " + a.status());
    }

    // ---- the service: ingest, client code link, control ----

    private Answer service(String m, String path, Map<String, String> q, byte[] body, String bearer)
            throws IOException, InterruptedException {
        if (path.startsWith("/stub/")) return control(m, path, body);
        if (path.startsWith("/client/v1/")) return client(m, path, q, body, bearer);
        if (!path.startsWith("/ingest/v1/")) return error(404, "No such route.", "no_route");
        if (bearer.isEmpty() || token != null && !token.equals(bearer)) {
            return error(401, "The token was not accepted.", "bad_token");
        }
        return switch (m + " " + path) {
            case "POST /ingest/v1/report" -> report(object(body));
            case "GET /ingest/v1/commands" -> {
                synchronized (this) { allow = q.getOrDefault("allow", ""); }
                yield new Answer(200, Map.of("commands", take(commands, q)));
            }
            case "GET /ingest/v1/queries" -> new Answer(200, Map.of("queries", take(queries, q)));
            case "POST /ingest/v1/command-result" -> result("command-result", object(body));
            case "POST /ingest/v1/query-result" -> result("query-result", object(body));
            case "POST /ingest/v1/link-code" -> linkCode(object(body));
            case "PUT /ingest/v1/head" -> {
                if (!UUID.matcher(q.getOrDefault("uuid", "")).matches()) {
                    throw new IllegalArgumentException("uuid is not a player id");
                }
                yield image("head", q.get("uuid"), body);
            }
            case "PUT /ingest/v1/tile" -> image("tile", name(q.get("dim")) + "_"
                    + Integer.parseInt(q.getOrDefault("x", "")) + "_" + Integer.parseInt(q.getOrDefault("z", "")), body);
            case "PUT /ingest/v1/icon" -> image("icon", name(q.get("id")), body);
            case "PUT /ingest/v1/cam-render" -> camRender(q, body);
            default -> error(404, "No such route.", "no_route");
        };
    }

    private Answer report(Map<String, Object> r) throws IOException {
        String file = store("report", MiniJson.write(r));
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("players", r.get("players") instanceof List<?> l ? l.size() : 0);
        note.put("events", r.get("events") instanceof List<?> l ? l.size() : 0);
        note.put("chat", r.get("chat") instanceof List<?> l ? l.size() : 0);
        received("report", file, note);
        Map<String, Object> reply = new LinkedHashMap<>();
        synchronized (this) {
            reply.putAll(sticky);
            if (guild != null) reply.put("guild", guild.get("guild"));
            reply.putAll(once);
            once.clear();
            List<Object> offers = new ArrayList<>(reply.get("link_offers") instanceof List<?> l ? l : List.of());
            // A player whose client mod can link gets an offer: at once when they asked
            // (/gvcam account), otherwise once while not linked to this server's guild.
            if (guild != null && r.get("players") instanceof List<?> players) {
                String g = (String) guild.get("guild");
                for (Object o : players) {
                    if (!(o instanceof Map<?, ?> p) || !(p.get("uuid") instanceof String u)) continue;
                    boolean ask = Boolean.TRUE.equals(p.get("link_ask"));
                    boolean want = Boolean.TRUE.equals(p.get("mod_link")) && !linked.contains(g + "|" + u)
                            && !nonces.containsValue(g + "|" + u);
                    if (ask || want) offers.add(Map.of("player", u, "nonce", secret(), "guild", g));
                }
            }
            for (Object o : offers) {
                if (o instanceof Map<?, ?> e && e.get("nonce") instanceof String n) {
                    nonces.put(n, e.get("guild") + "|" + e.get("player"));
                }
            }
            if (!offers.isEmpty()) reply.put("link_offers", offers);
            if (reply.get("cam_render") instanceof List<?> asked) {
                for (Object o : asked) {
                    if (o instanceof Map<?, ?> e) awaitedRenders.add(e.get("player") + "|" + e.get("view"));
                }
            }
        }
        return new Answer(200, reply);
    }

    /** Waits up to {@code wait} seconds for the first item, then hands out all queued ones. */
    private static List<Map<String, Object>> take(LinkedBlockingQueue<Map<String, Object>> queue,
                                                  Map<String, String> q) throws InterruptedException {
        int wait = Math.max(0, Math.min(MAX_WAIT_SECONDS, Integer.parseInt(q.getOrDefault("wait", "0"))));
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> first = queue.poll(wait, TimeUnit.SECONDS);
        if (first != null) {
            out.add(first);
            queue.drainTo(out);
        }
        return out;
    }

    private Answer result(String kind, Map<String, Object> r) throws IOException {
        if (!(r.get("id") instanceof String id) || id.isEmpty()) throw new IllegalArgumentException("id is missing");
        String file = store(kind, MiniJson.write(r));
        received(kind, file, Map.of("id", id, "ok", String.valueOf(r.get("ok"))));
        return new Answer(200, Map.of("ok", true));
    }

    private Answer linkCode(Map<String, Object> r) throws IOException {
        String code = code(r.get("code"));
        String display;
        synchronized (this) { display = code == null ? null : linkCodes.remove(code); }
        if (display == null) {
            return error(400, "That code is not valid or was already used. Get a new one in VellaNia.", "bad_code");
        }
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("uuid", r.get("uuid"));
        link.put("name", r.get("name"));
        link.put("display_name", display);
        received("link-code", store("link", MiniJson.write(link)), Map.of("name", String.valueOf(r.get("name"))));
        return new Answer(200, Map.of("display_name", display));
    }

    private Answer camRender(Map<String, String> q, byte[] body) throws IOException {
        String key = q.get("player") + "|" + q.get("view");
        BufferedImage img = decode(body);
        if (img == null) return error(400, "The picture did not decode.", "bad_image");
        synchronized (this) {
            if (!awaitedRenders.remove(key)) return error(409, "No picture of that view was asked for.", "not_asked");
        }
        return save("cam-render", name(q.get("player")) + "_" + name(q.get("view")), body);
    }

    private Answer client(String m, String path, Map<String, String> q, byte[] body, String bearer)
            throws IOException {
        if (m.equals("POST") && path.equals("/client/v1/pair")) {
            Map<String, Object> r = object(body);
            String code = code(r.get("code"));
            String t = secret();
            synchronized (this) {
                if (code == null || linkCodes.remove(code) == null) {
                    return error(400, "That code is not valid or was already used. Get a new one in VellaNia.", "bad_code");
                }
                clientTokens.put(t, String.valueOf(r.get("uuid")));
            }
            received("client-pair", null, Map.of("name", String.valueOf(r.get("name"))));
            return new Answer(200, Map.of("token", t));
        }
        if (m.equals("PUT") && path.equals("/client/v1/shot")) {
            String player;
            synchronized (this) { player = clientTokens.get(bearer); }
            if (player == null) return error(401, "This link is not known.", "bad_token");
            return image("shot", name(player) + "_" + name(q.get("view")), body);
        }
        return error(404, "No such route.", "no_route");
    }

    private Answer control(String m, String path, byte[] body) {
        if (m.equals("GET") && path.equals("/stub/received")) {
            synchronized (this) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("counts", new TreeMap<>(counts));
                out.put("recent", new ArrayList<>(recent));
                out.put("queued_commands", commands.size());
                out.put("queued_queries", queries.size());
                out.put("allow", allow);
                out.put("link_codes", linkCodes.size());
                out.put("linked", new TreeSet<>(linked));
                out.put("gateway_tokens", grants.size());
                return new Answer(200, out);
            }
        }
        if (!m.equals("POST")) return error(404, "No such route.", "no_route");
        Map<String, Object> r = object(body);
        switch (path) {
            case "/stub/commands" -> {
                if (!(r.get("action") instanceof String action)) throw new IllegalArgumentException("action is missing");
                String id = "c" + seq.incrementAndGet();
                commands.add(item(id, "action", action, "by", r.get("by") instanceof String by ? by : "stand-in", r));
                return new Answer(200, Map.of("id", id));
            }
            case "/stub/queries" -> {
                if (!(r.get("kind") instanceof String kind)) throw new IllegalArgumentException("kind is missing");
                String id = "q" + seq.incrementAndGet();
                queries.add(item(id, "kind", kind, null, null, r));
                return new Answer(200, Map.of("id", id));
            }
            case "/stub/reply" -> {
                synchronized (this) {
                    r.forEach((k, v) -> {
                        if (STICKY.contains(k)) sticky.put(k, v);
                        else if (v instanceof List<?> l && once.get(k) instanceof List<?> had) {
                            List<Object> both = new ArrayList<>(had);
                            both.addAll(l);
                            once.put(k, both);
                        } else once.put(k, v);
                    });
                    return new Answer(200, Map.of("next_reply", new LinkedHashMap<>(once), "every_reply", new LinkedHashMap<>(sticky)));
                }
            }
            case "/stub/link-codes" -> {
                String code = r.get("code") == null ? null : code(r.get("code"));
                if (r.get("code") != null && code == null) throw new IllegalArgumentException("a code is 8 letters or digits");
                if (code == null) {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < 8; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                    code = b.toString();
                }
                synchronized (this) {
                    linkCodes.put(code, r.get("display_name") instanceof String d ? d : "");
                }
                return new Answer(200, Map.of("code", code));
            }
            case "/stub/guild" -> {
                if (!(r.get("guild") instanceof String g) || !GUILD.matcher(g).matches()) {
                    throw new IllegalArgumentException("guild must be 1-64 letters, digits or dashes");
                }
                if (r.get("icon_png") instanceof String icon && decode(Base64.getDecoder().decode(icon)) == null) {
                    throw new IllegalArgumentException("icon_png is not a picture");
                }
                Map<String, Object> set = new LinkedHashMap<>();
                set.put("guild", g);
                set.put("name", r.get("name") instanceof String n ? n : g);
                if (r.get("icon_png") instanceof String icon) set.put("icon_png", icon);
                synchronized (this) { guild = set; }
                return new Answer(200, Map.of("guild", g));
            }
            default -> {
                return error(404, "No such route.", "no_route");
            }
        }
    }

    private static Map<String, Object> item(String id, String k1, String v1, String k2, String v2,
                                            Map<String, Object> r) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put(k1, v1);
        if (k2 != null) item.put(k2, v2);
        item.put("args", r.get("args") instanceof Map<?, ?> a ? a : Map.of());
        return item;
    }

    // ---- the app's local gateway ----

    private Answer gateway(String m, String path, Map<String, String> q, byte[] body, String bearer)
            throws IOException {
        Grant grant;
        synchronized (this) { grant = grants.get(bearer); }
        switch (m + " " + path) {
            case "GET /v1/hello" -> {
                return new Answer(200, Map.of("vellania_gateway", 1));
            }
            case "POST /v1/pair" -> {
                Map<String, Object> r = object(body);
                Set<String> scopes = strings(r.get("scopes"));
                if (scopes.isEmpty()) throw new IllegalArgumentException("no scopes asked for");
                String id = secret();
                synchronized (this) {
                    pairings.put(id, new Grant(r.get("id") instanceof String app ? app : "", scopes));
                }
                return new Answer(202, Map.of("pair_id", id));
            }
            case "GET /v1/me" -> {
                if (grant == null) return error(401, "This game is not allowed.", "bad_token");
                return new Answer(200, Map.of("app", Map.of("id", grant.app(), "scopes", grant.scopes())));
            }
            case "POST /v1/link" -> {
                if (!bearer.isEmpty() && grant == null) return error(401, "This game is not allowed.", "bad_token");
                Map<String, Object> r = object(body);
                String g = r.get("guild") instanceof String s ? s : "";
                String player = r.get("player") instanceof String s ? s : "";
                synchronized (this) {
                    String meant = nonces.remove(String.valueOf(r.get("nonce")));
                    if (!(g + "|" + player).equals(meant)) {
                        return error(400, "That link request is not known or was already used.", "bad_nonce");
                    }
                    String id = secret();
                    Map<String, Object> req = new LinkedHashMap<>(r);
                    req.put("token", bearer);
                    linkRequests.put(id, req);
                    return new Answer(202, Map.of("link_id", id));
                }
            }
            case "GET /v1/server" -> {
                if (grant == null) return error(401, "This game is not allowed.", "bad_token");
                synchronized (this) {
                    if (guild == null || !guild.get("guild").equals(q.get("guild"))) {
                        return error(404, "Not a member of that server.", "not_member");
                    }
                    Map<String, Object> out = new LinkedHashMap<>(guild);
                    out.remove("guild");
                    return new Answer(200, out);
                }
            }
            case "PUT /v1/image" -> {
                if (grant == null) return error(401, "This game is not allowed.", "bad_token");
                if (!grant.scopes().contains("images")) return error(403, "Pictures are not allowed.", "no_scope");
                return image("image", name(q.get("player")) + "_" + name(q.get("view")), body);
            }
            case "POST /v1/messages" -> {
                if (grant == null) return error(401, "This game is not allowed.", "bad_token");
                if (!grant.scopes().contains("position")) return error(403, "Positions are not allowed.", "no_scope");
                String text = MiniJson.write(object(body));
                // Voice sends several a second: the latest is kept, the rest counted.
                Files.writeString(dir.resolve("messages-latest.json"), text);
                synchronized (this) { counts.merge("messages", 1, Integer::sum); }
                return new Answer(200, Map.of("ok", true));
            }
            default -> { }
        }
        if (m.equals("GET") && path.startsWith("/v1/pair/")) {
            synchronized (this) {
                // The stand-in's user approves at the first poll; the token is handed out once.
                Grant asked = pairings.remove(path.substring("/v1/pair/".length()));
                if (asked == null) return error(404, "No such pairing.", "not_found");
                String t = secret();
                grants.put(t, asked);
                counts.merge("gateway-pair", 1, Integer::sum);
                return new Answer(200, Map.of("status", "approved", "token", t));
            }
        }
        if (m.equals("GET") && path.startsWith("/v1/link/")) {
            synchronized (this) {
                Map<String, Object> req = linkRequests.remove(path.substring("/v1/link/".length()));
                if (req == null) return error(404, "No such link request.", "not_found");
                String who = req.get("guild") + "|" + req.get("player");
                boolean prompted = linked.add(who);
                Set<String> pairScopes = req.get("pair") instanceof Map<?, ?> p ? strings(p.get("scopes")) : Set.of();
                String t = (String) req.get("token");
                Grant g = grants.get(t);
                if (g == null) {
                    t = secret();
                    String app = req.get("pair") instanceof Map<?, ?> p && p.get("id") instanceof String s ? s : "minecraft";
                    g = new Grant(app, new TreeSet<>(pairScopes.isEmpty() ? Set.of("images") : pairScopes));
                    grants.put(t, g);
                } else {
                    g.scopes().addAll(pairScopes);
                }
                counts.merge("gateway-link", 1, Integer::sum);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", "linked");
                out.put("prompted", prompted);
                out.put("display_name", req.get("name") instanceof String n ? n : "");
                out.put("token", t);
                return new Answer(200, out);
            }
        }
        return error(404, "No such route.", "no_route");
    }

    // ---- helpers ----

    private Answer image(String kind, String name, byte[] body) throws IOException {
        if (decode(body) == null) return error(400, "The picture did not decode.", "bad_image");
        return save(kind, name, body);
    }

    private Answer save(String kind, String name, byte[] body) throws IOException {
        boolean png = body.length > 4 && (body[0] & 0xff) == 0x89 && body[1] == 'P';
        String file = kind + "-" + name + (png ? ".png" : ".jpg");
        Files.write(dir.resolve(file), body);
        received(kind, file, Map.of("bytes", body.length));
        return new Answer(200, Map.of("ok", true, "file", file));
    }

    private static BufferedImage decode(byte[] body) {
        try {
            return body.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(body));
        } catch (IOException e) {
            return null;
        }
    }

    private String store(String kind, String json) throws IOException {
        String file = kind + "-" + seq.incrementAndGet() + ".json";
        Files.writeString(dir.resolve(file), json);
        return file;
    }

    private synchronized void received(String kind, String file, Map<String, Object> note) {
        counts.merge(kind, 1, Integer::sum);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("at", System.currentTimeMillis() / 1000);
        e.put("kind", kind);
        if (file != null) e.put("file", file);
        e.putAll(note);
        recent.addLast(e);
        while (recent.size() > KEEP_RECENT) recent.removeFirst();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(byte[] body) {
        if (MiniJson.parse(new String(body, StandardCharsets.UTF_8)) instanceof Map<?, ?> m) {
            return (Map<String, Object>) m;
        }
        throw new IllegalArgumentException("a JSON object was expected");
    }

    private static Set<String> strings(Object list) {
        Set<String> out = new TreeSet<>();
        if (list instanceof List<?> l) for (Object o : l) if (o instanceof String s) out.add(s);
        return out;
    }

    /** A typed code without the display dash, spaces or case; null when it is not one. */
    private static String code(Object typed) {
        if (!(typed instanceof String s)) return null;
        String c = s.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
        return CODE.matcher(c).matches() ? c : null;
    }

    /** A file-name-safe form of a query value. */
    private static String name(String v) {
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("a query value is missing");
        String n = v.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.length() > 100 ? n.substring(0, 100) : n;
    }

    /** 32 random bytes, base64url without padding: 43 characters. */
    private String secret() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Answer error(int status, String message, String code) {
        return new Answer(status, Map.of("error", message == null ? "" : message, "code", code));
    }
}
