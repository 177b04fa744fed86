/*
 * Stand-in server (test code, not part of the app): stands in for the servers the app talks to,
 * which are not to be had. One process, two listeners on 127.0.0.1:
 *  - HTTPS, the API host (system property callzen.host): GET /server_pool/index.php, the commands
 *    POSTed (or GET) as action=<command>&name=value... to /cz_th_pub_api/index.php and
 *    /cz_ww_pub_api/index.php (any path ending in index.php or /), the V3 API under
 *    /app/v3/prod/api/, and images under /images/<id>.png;
 *  - HTTP, the chat host (system property callzen.chat.host): /chat_rest/index.php and
 *    /imserver/index.php.
 * Answers come from the data files (Data) and from what it was sent before (UIDs, chat rooms and
 * messages); every request is recorded (received()) and logged as one line on stderr.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String V3 = "/app/v3/prod/api/";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";

    private final Data data = new Data();
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> uids = new ConcurrentHashMap<>();
    private final Map<String, Integer> failing = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private int lastRoom;
    private ExecutorService executor;
    private HttpsServer https;
    private HttpServer http;

    private static final class Room {
        String id, number, username, topic;
        String status = "1";
        boolean closed;
        final List<String[]> messages = new ArrayList<>();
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

    private StandInServer() {
    }

    /** Starts both listeners on 127.0.0.1; a port of 0 takes any free port. */
    public static StandInServer start(int httpsPort, int httpPort) {
        StandInServer s = new StandInServer();
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            s.executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            });
            s.https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            s.https.createContext("/", ex -> s.handle(ex, true));
            s.https.setExecutor(s.executor);
            s.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
            s.http.createContext("/", ex -> s.handle(ex, false));
            s.http.setExecutor(s.executor);
            s.https.start();
            s.http.start();
        } catch (IOException e) {
            s.stop();
            throw new UncheckedIOException(e);
        }
        return s;
    }

    /** "127.0.0.1:port" of the HTTPS API host. */
    public String apiHost() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** "127.0.0.1:port" of the HTTP chat host. */
    public String chatHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Points the app at this server: sets the system properties callzen.host and callzen.chat.host. */
    public StandInServer useForApp() {
        System.setProperty("callzen.host", apiHost());
        System.setProperty("callzen.chat.host", chatHost());
        return this;
    }

    public void stop() {
        if (https != null)
            https.stop(0);
        if (http != null)
            http.stop(0);
        if (executor != null)
            executor.shutdownNow();
    }

    /**
     * Requests received so far, oldest first. Each map holds "_host" (api or chat), "_method",
     * "_path", "action" (the command, the V3 endpoint such as "api.php/news_list", "pool" or
     * "image") and then every parameter sent (query and form body).
     */
    public List<Map<String, String>> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The received requests of one action. */
    public List<Map<String, String>> received(String action) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> r : received())
            if (action.equals(r.get("action")))
                result.add(r);
        return result;
    }

    public void clearReceived() {
        received.clear();
    }

    /** Answers the next request of the action with the HTTP status code and no body, as a server in trouble does. */
    public void failNext(String action, int code) {
        failing.put(action, code);
    }

    /** Replaces a data file (e.g. "versions.properties") in memory; null goes back to the file. */
    public void setData(String name, String text) {
        data.set(name, text);
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("callzen.host=" + s.apiHost());
        System.out.println("callzen.chat.host=" + s.chatHost());
        Thread.currentThread().join();
    }

    /**
     * The API host's key and certificate: standin.p12 among the data files (password "standin"),
     * self-signed for 127.0.0.1 and localhost. truststore.p12 beside it holds the certificate alone;
     * the JVM that runs the app trusts it through javax.net.ssl.trustStore (pom.xml's surefire argLine).
     */
    public static SSLContext tls() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("standin.p12")) {
            char[] password = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ctx;
            try {
                ctx = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (GeneralSecurityException e) {
                ctx = SSLContext.getInstance("TLS");
            }
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ------------------------------------------------------------------ transport

    private void handle(HttpExchange ex, boolean api) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String action = "";
        Reply reply;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(Data.readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim(), p);
            if (!api) {
                action = value(p, "action");
                reply = chat(path, action, p);
            } else if (path.equals("/server_pool/index.php")) {
                action = "pool";
                JsonArray pool = new JsonArray();
                JsonObject server = new JsonObject();
                server.addProperty("ip", apiHost());
                server.addProperty("priority", 1);
                pool.add(server);
                reply = json(pool.toString());
            } else if (path.startsWith(V3)) {
                action = path.substring(V3.length());
                reply = v3(action, p);
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                action = "image";
                reply = png(data.image(path.substring(8, path.length() - 4), 1), true);
            } else if (path.endsWith("/index.php") || path.endsWith("/")) {
                action = value(p, "action");
                reply = command(action, p, method.equals("GET"));
            } else {
                reply = new Reply(404, TEXT, new byte[0]);
            }
            Integer code = failing.remove(action);
            if (code != null)
                reply = new Reply(code, TEXT, new byte[0]);
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("_host", api ? "api" : "chat");
            entry.put("_method", method);
            entry.put("_path", path);
            entry.put("action", action);
            for (Map.Entry<String, String> e : p.entrySet())
                if (!e.getKey().equals("action"))
                    entry.put(e.getKey(), e.getValue());
            received.add(Collections.unmodifiableMap(entry));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.err.println("standin " + (api ? "api " : "chat ") + method + " " + path
                + (action.isEmpty() || path.endsWith(action) ? "" : " " + action) + " -> " + reply.code + " (" + reply.body.length + " bytes)");
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        } catch (IOException e) {
            System.err.println("standin: cannot answer " + path + ": " + e);
        } finally {
            ex.close();
        }
    }

    private static void parse(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String val = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
        }
    }

    private static String value(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v;
    }

    private static Reply text(String s) {
        return new Reply(200, TEXT, (s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(String s) {
        return new Reply(200, JSON, s.getBytes(StandardCharsets.UTF_8));
    }

    /** Raw PNG bytes; an unknown image is 404 when asked by GET, else an empty reply. */
    private static Reply png(byte[] image, boolean get) {
        if (image == null)
            return get ? new Reply(404, TEXT, new byte[0]) : text("");
        return new Reply(200, "image/png", image);
    }

    private static Reply base64(byte[] image) {
        return text(image == null ? "" : Base64.getEncoder().encodeToString(image));
    }

    /** A data path such as "/images/601.png" becomes a URL on this server; other values stay. */
    private String url(String v) {
        return v.startsWith("/") ? "https://" + apiHost() + v : v;
    }

    // ------------------------------------------------------------------ API commands

    private Reply command(String action, Map<String, String> p, boolean get) {
        switch (action) {
            case "getUID": {
                String device = value(p, "googleid") + "|" + value(p, "manufacturer") + "|" + value(p, "model");
                String uid = uids.get(device);
                if (uid == null) {
                    uids.putIfAbsent(device, UUID.randomUUID().toString());
                    uid = uids.get(device);
                }
                return text(uid);
            }
            case "LanguageAvailiable":
                return text(String.join(";", data.lines("languages.txt")));
            case "LangPack":
                return text(langPack(value(p, "language")));
            case "dbVersion":
                return text(data.props("versions.properties").get("db"));
            case "v12_getPortalDB": {
                JsonArray list = new JsonArray();
                for (Map<String, String> row : data.table("portal.tsv")) {
                    JsonObject o = new JsonObject();
                    for (Map.Entry<String, String> e : row.entrySet())
                        o.addProperty(e.getKey(), e.getKey().equals("newicon") ? url(e.getValue()) : e.getValue());
                    list.add(o);
                }
                return text(list.toString());
            }
            case "v18_getPortalTarget":
                return text(target(value(p, "id")));
            case "iconImage":
                return base64(data.image(value(p, "rid"), density(p.get("screen"))));
            case "Resource":
                return get ? png(data.image(value(p, "rid"), 1), true) : base64(data.image(value(p, "rid"), 1));
            case "imageinfo":
                return base64(data.image(value(p, "id"), 1));
            case "ImageInfo":
                return png(data.image(p.containsKey("id") ? p.get("id") : value(p, ""), 1), get);
            case "textinfo":
            case "TextInfo": {
                Map<String, String> row = data.row("texts.tsv", "id", p.containsKey("id") ? p.get("id") : value(p, ""));
                return text(row == null ? "" : row.get("text"));
            }
            case "destination": {
                Map<String, String> row = data.row("destinations.tsv", "id", value(p, "id"));
                if (row == null)
                    return text("");
                byte[] image = data.image(row.get("image"), 1);
                JsonObject o = new JsonObject();
                o.addProperty("id", row.get("id"));
                o.addProperty("name", row.get("name"));
                o.addProperty("text", row.get("text"));
                o.addProperty("image", image == null ? "" : Base64.getEncoder().encodeToString(image));
                return text(o.toString());
            }
            case "postcorrection":
            case "feedback":
                return text("1");
            case "Country_Info_Version":
                return text(data.props("versions.properties").get("country"));
            case "Country_Info_Data": {
                JsonArray list = new JsonArray();
                for (Map<String, String> row : data.table("countries.tsv")) {
                    JsonObject o = new JsonObject();
                    for (Map.Entry<String, String> e : row.entrySet())
                        o.addProperty(e.getKey(), e.getKey().equals("url") ? url(e.getValue()) : e.getValue());
                    list.add(o);
                }
                return text(list.toString());
            }
            default:
                return text("");
        }
    }

    /** The pack of the language prefix; an unknown prefix gets the first language's pack. */
    private String langPack(String language) {
        String pack = language.matches("[A-Za-z0-9_-]+") ? data.text("lang_" + language + ".properties") : null;
        if (pack == null && !data.lines("languages.txt").isEmpty()) {
            String first = data.lines("languages.txt").get(0);
            language = first.substring(first.indexOf(':') + 1);
        }
        JsonArray list = new JsonArray();
        int id = 0;
        for (Map.Entry<String, String> e : data.props("lang_" + language + ".properties").entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(++id));
            o.addProperty("key", e.getKey());
            o.addProperty("data", e.getValue());
            list.add(o);
        }
        return list.toString();
    }

    /** The call menu of the company nid: its ntid row of targets.tsv and the tree/graph file. */
    private String target(String companyId) {
        Map<String, String> company = data.row("portal.tsv", "nid", companyId);
        if (company == null)
            return "";
        String ntid = company.get("ntid");
        Map<String, String> t = data.row("targets.tsv", "ntid", ntid);
        if (t == null)
            return "";
        String type = t.get("type");
        String body = type.equals("maintenance") ? "" : data.text("target_" + ntid + "." + type);
        if (body == null)
            return "";
        JsonObject o = new JsonObject();
        o.addProperty("id", ntid);
        o.addProperty("type", type);
        o.addProperty("data", body);
        o.addProperty("should_show_rating", t.get("should_show_rating"));
        o.addProperty("nw_alert", Boolean.parseBoolean(t.get("nw_alert")));
        o.addProperty("time_message", t.get("time_message"));
        return o.toString();
    }

    /** Scale of an icon for the screen density sent: a bucket name, a factor or a dpi value. */
    static double density(String screen) {
        if (screen == null)
            return 1;
        String[] names = {"ldpi", "mdpi", "tvdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
        double[] scales = {0.75, 1, 1.33, 1.5, 2, 3, 4};
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(screen.trim()))
                return scales[i];
        try {
            double d = Double.parseDouble(screen.trim());
            d = d > 10 ? d / 160 : d;
            return Math.max(0.5, Math.min(4, d));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    // ------------------------------------------------------------------ V3 API

    private Reply v3(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "force_update.php/check": {
                int build;
                try {
                    build = Integer.parseInt(value(p, "build").trim());
                } catch (NumberFormatException e) {
                    return new Reply(400, JSON, "{\"error\":\"build\"}".getBytes(StandardCharsets.UTF_8));
                }
                Map<String, String> v = data.props("versions.properties");
                String platform = value(p, "platform");
                String status = "no_update";
                if (v.containsKey(platform + ".minimum") && build < Integer.parseInt(v.get(platform + ".minimum").trim()))
                    status = "force_update";
                else if (v.containsKey(platform + ".latest") && build < Integer.parseInt(v.get(platform + ".latest").trim()))
                    status = "new_update";
                JsonObject o = new JsonObject();
                o.addProperty("status", status);
                return json(o.toString());
            }
            case "api.php/news_list": {
                List<Map<String, String>> news = data.table("news.tsv");
                int offset = number(p.get("offset"), 0);
                int count = number(p.containsKey("count") ? p.get("count") : p.get("limit"), 5);
                JsonArray page = new JsonArray();
                for (int i = Math.max(0, offset); i < news.size() && i < offset + count; i++) {
                    JsonObject o = new JsonObject();
                    for (Map.Entry<String, String> e : news.get(i).entrySet())
                        o.addProperty(e.getKey(), e.getKey().equals("img_url") ? url(e.getValue()) : e.getValue());
                    page.add(o);
                }
                return json(page.toString());
            }
            case "analytic.php/log":
            case "analytic.php/feedback":
            case "identity.php/device":
            case "identity.php/user":
            case "engagement.php/received":
            case "engagement.php/open":
            case "engagement.php/seen":
            case "fcm.php/update":
                return new Reply(200, JSON, new byte[0]);
            default:
                return new Reply(404, TEXT, new byte[0]);
        }
    }

    private static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // ------------------------------------------------------------------ chat host

    /**
     * /chat_rest/index.php: CreateRoom, RoomList, RoomData, DoChat (customer side);
     * /imserver/index.php: CloseRoom (customer), Reply and EndRoom (operator side).
     */
    private Reply chat(String path, String action, Map<String, String> p) {
        boolean rest = path.equals("/chat_rest/index.php");
        if (!rest && !path.equals("/imserver/index.php"))
            return new Reply(404, TEXT, new byte[0]);
        synchronized (rooms) {
            Room room = rooms.get(value(p, "room_id"));
            switch (rest ? "rest " + action : "im " + action) {
                case "rest CreateRoom": {
                    Room r = new Room();
                    r.id = String.valueOf(++lastRoom);
                    r.number = value(p, "number");
                    r.username = value(p, "username");
                    r.topic = value(p, "topic");
                    rooms.put(r.id, r);
                    return text(r.id);
                }
                case "rest RoomList": {
                    JsonArray list = new JsonArray();
                    for (Room r : rooms.values()) {
                        if (r.closed || !r.number.equals(value(p, "number")))
                            continue;
                        JsonObject o = new JsonObject();
                        o.addProperty("id", r.id);
                        o.addProperty("topic", r.topic);
                        o.addProperty("msg", r.messages.isEmpty() ? "" : r.messages.get(r.messages.size() - 1)[1]);
                        o.addProperty("customer_name", r.username);
                        o.addProperty("status", r.status);
                        list.add(o);
                    }
                    return text(list.toString());
                }
                case "rest RoomData": {
                    if (room == null)
                        return text("");
                    JsonArray list = new JsonArray();
                    for (String[] m : room.messages) {
                        JsonObject o = new JsonObject();
                        o.addProperty("by_name", m[0]);
                        o.addProperty("msg", m[1]);
                        list.add(o);
                    }
                    return text(list.toString());
                }
                case "rest DoChat":
                case "im Reply":
                    if (room == null || room.closed || !room.status.equals("1"))
                        return text("");
                    room.messages.add(new String[]{value(p, "username"), value(p, "msg")});
                    return text(String.valueOf(room.messages.size()));
                case "im EndRoom":
                    if (room == null)
                        return text("");
                    room.status = "0";
                    return text("1");
                case "im CloseRoom":
                    if (room == null)
                        return text("");
                    room.closed = true;
                    room.status = "0";
                    return text("1");
                default:
                    return text("");
            }
        }
    }
}
