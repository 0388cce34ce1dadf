// Stand-in for the app's update server, which can't be had here. It answers the app's status
// and update calls from a release file and serves the APK, css and js files that file names,
// from the file's own folder. Start: java stubs/server/UpdateServer.java [port] [release file]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpdateServer {
    static final String ERROR_CODE = "400";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, new File(args.length > 1 ? args[1] : "stubs/release.properties"));
        System.out.println("update server on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port, File release) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, release);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, File release) throws IOException {
        Properties p = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(release), UTF_8)) {
            p.load(reader);
        }
        String path = exchange.getRequestURI().getPath();
        String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.startsWith("/files/")) {
            File file = new File(release.getParentFile(), new File(path.substring(7)).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
            return;
        } else if (path.equals("/status")) {
            boolean notice = p.containsKey("notice");
            answer.put("code", notice ? ERROR_CODE : "200");
            if (notice) {
                answer.put("msg", p.getProperty("notice"));
                answer.put("datas", pick(p, "title", "site", "sign", "force", "close"));
            }
        } else if (path.equals("/update")) {
            if (!p.getProperty("appId").equals(query.get("appId")) || !p.getProperty("appKey").equals(query.get("appKey"))) {
                answer.put("code", ERROR_CODE);
                answer.put("msg", "appId或appKey错误");
                answer.put("datas", new LinkedHashMap<>());
            } else {
                answer.put("code", "200");
                answer.put("msg", p.getProperty("msg"));
                Map<String, Object> datas = pick(p, "v_no", "force", "close");
                datas.put("path", files + p.getProperty("apk"));
                answer.put("datas", datas);
                if (p.containsKey("cssopen") || p.containsKey("jsopen")) {
                    Map<String, Object> inject = pick(p, "cssopen", "cssno", "jsopen", "jsno");
                    inject.put("cssurl", p.getProperty("cssno", "").equals(query.get("cssCode")) ? "" : files + p.getProperty("css"));
                    inject.put("jsurl", p.getProperty("jsno", "").equals(query.get("jsCode")) ? "" : files + p.getProperty("js"));
                    answer.put("inject", inject);
                }
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = json(answer).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    static Map<String, Object> pick(Properties p, String... keys) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : keys)
            if (p.containsKey(key))
                map.put(key, p.getProperty(key));
        return map;
    }

    @SuppressWarnings("unchecked")
    static String json(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1)
                sb.append(',');
            Object value = e.getValue();
            sb.append(quote(e.getKey())).append(':').append(value instanceof Map ? json((Map<String, Object>) value) : quote((String) value));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray())
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return sb.append('"').toString();
    }
}
