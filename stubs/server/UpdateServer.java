// Stand-in for the app's update server, which can't be had. It answers the app's status
// and update calls from a release file and serves the APK, css and js files that file names,
// from the file's own folder.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Properties;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpdateServer {
    public static HttpServer start(int port, File release) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, release);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, File release) throws IOException {
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(release.toPath())) {
            p.load(reader);
        }
        Properties query = new Properties();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
            query.setProperty(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        String path = exchange.getRequestURI().getPath();
        String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        // the answers: UpdateMode's fields; 400 is its ERROR_CODE
        if (path.equals("/status")) {
            p.setProperty("code", p.containsKey("notice") ? "400" : "200");
            p.setProperty("msg", p.getProperty("notice", ""));
            p.setProperty("datas", json(p, "title", "site", "sign", "force", "close"));
        } else if (path.equals("/update") && p.getProperty("appId").equals(query.get("appId")) && p.getProperty("appKey").equals(query.get("appKey"))) {
            p.setProperty("code", "200");
            p.setProperty("path", files + p.getProperty("apk"));
            p.setProperty("datas", json(p, "v_no", "force", "close", "path"));
            p.setProperty("cssurl", p.getProperty("cssno", "").equals(query.get("cssCode")) ? "" : files + p.getProperty("css"));
            p.setProperty("jsurl", p.getProperty("jsno", "").equals(query.get("jsCode")) ? "" : files + p.getProperty("js"));
            if (p.containsKey("cssopen") || p.containsKey("jsopen"))
                p.setProperty("inject", json(p, "cssopen", "cssurl", "cssno", "jsopen", "jsurl", "jsno"));
        } else if (path.equals("/update")) {
            p.setProperty("code", "400");
            p.setProperty("msg", "appId或appKey错误");
            p.setProperty("datas", "{}");
        } else {
            File file = new File(release.getParentFile(), path.substring(path.lastIndexOf('/') + 1));
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
            if (file.isFile())
                Files.copy(file.toPath(), exchange.getResponseBody());
            return;
        }
        byte[] body = json(p, "code", "msg", "datas", "inject").getBytes(UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    // a JSON object of the keys that p holds: strings, but datas and inject are objects already
    static String json(Properties p, String... keys) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        for (String key : keys)
            if (p.containsKey(key))
                json.add(quote(key) + ":" + (key.equals("datas") || key.equals("inject") ? p.getProperty(key) : quote(p.getProperty(key))));
        return json.toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
