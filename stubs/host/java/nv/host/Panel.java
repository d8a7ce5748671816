// Panel stand-in: the reseller's panel server on this machine, answering from the data files in a
// folder (stubs/panel by default). Routes: POST /api/heartbeat, GET /api/eventi,
// GET /api/cert/vpn_black_udp.ovpn, POST /api/conn-pin/check, POST /graphql; other paths 404.
// Every answer is computed from the request and the data; each request line is printed.
package nv.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class Panel {

    /** The requests received, "METHOD path body", oldest first. */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File data;

    private Panel(int port, File data) throws Exception {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Panel start(int port, File data) throws Exception {
        return new Panel(port, data);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String body = read(ex.getRequestBody());
            requests.add(ex.getRequestMethod() + " " + path + " " + body);
            System.out.println("[panel " + server.getAddress().getPort() + "] " + requests.get(requests.size() - 1));
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && path.equals("/api/heartbeat")) {
                heartbeat(ex, new JSONObject(body));
            } else if (!post && path.equals("/api/eventi")) {
                JSONArray ev = new JSONArray(text("eventi.json"));
                long now = System.currentTimeMillis();
                for (int i = 0; i < ev.length(); i++) {
                    JSONObject e = ev.getJSONObject(i);
                    if (e.has("startInMin")) e.put("start", now + e.getLong("startInMin") * 60_000L);
                }
                send(ex, 200, ev.toString());
            } else if (!post && path.equals("/api/cert/vpn_black_udp.ovpn")) {
                send(ex, 200, text("vpn_black_udp.ovpn"));
            } else if (post && path.equals("/api/conn-pin/check")) {
                boolean ok = config().getString("pin").equals(new JSONObject(body).optString("pin"));
                send(ex, 200, ok ? "{\"ok\":true}" : "{\"ok\":false,\"error\":\"PIN errato\"}");
            } else if (post && path.equals("/graphql")) {
                JSONObject q = new JSONObject(body);
                if (!q.optString("query").contains("getSmartersProAll")) {
                    send(ex, 200, "{\"errors\":[{\"message\":\"unknown query\"}]}");
                } else {
                    send(ex, 200, new JSONObject().put("data", new JSONObject()
                            .put("getSmartersProAll", config().getJSONObject("getSmartersProAll"))).toString());
                }
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, new JSONObject().put("error", e.toString()).toString());
            } catch (Exception ignored) {
            }
        }
    }

    private void heartbeat(HttpExchange ex, JSONObject req) throws Exception {
        JSONObject cfg = config();
        String user = req.optString("username");
        JSONObject out = new JSONObject();
        String line;
        if (user.startsWith("__prelogin__")) {
            line = req.optString("line");
            out.put("prelogin", true);
        } else {
            JSONObject u = cfg.getJSONObject("users").optJSONObject(user);
            if (u == null) {
                send(ex, 404, "{\"error\":\"unknown user\"}");
                return;
            }
            String mode = req.optString("conn_mode", u.optString("conn_mode", "vpn"));
            line = "tunnel".equals(mode) ? "black-e" : "black-d";
            out.put("ok", true).put("username", user);
            for (String k : new String[]{"set_mode", "set_vpn_srv"}) {
                if (u.optString(k).length() > 0) out.put(k, u.getString(k));
            }
        }
        JSONObject l = cfg.getJSONObject("lines").optJSONObject(line);
        if (l == null) {
            send(ex, 404, "{\"error\":\"unknown line\"}");
            return;
        }
        out.put("server_config", new JSONObject().put("stream_server", l.getString("stream_server")))
                .put("login_endpoints", l.getString("login_endpoints"));
        send(ex, 200, out.toString());
    }

    private JSONObject config() throws Exception {
        return new JSONObject(text("panel.json"));
    }

    private String text(String name) throws Exception {
        return new String(Files.readAllBytes(new File(data, name).toPath()), "UTF-8");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        return bo.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int code, String body) throws Exception {
        byte[] b = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
