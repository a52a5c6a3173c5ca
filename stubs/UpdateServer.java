// Stand-in for the app's update and event server, which can't be had here. It answers the version
// question for one task from what it is started with, serves that APK file, and prints each event.
//
//   java stubs/UpdateServer.java PORT TASK_ID VERSION_CODE VERSION_NAME FORCE APK_FILE
//
// GET /version?task=ID  -> {"versionCode":..,"versionName":"..","forceUpdate":..,"apkUrl":"..","updateTime":..}
//                          (updateTime is the APK file's modification time; 404 for another task)
// GET /app.apk          -> the APK file, with its Content-Length
// POST /event           -> the JSON event is printed; answers 204

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 6) {
            System.err.println("usage: java stubs/UpdateServer.java PORT TASK_ID VERSION_CODE VERSION_NAME FORCE APK_FILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String taskId = args[1];
        int versionCode = Integer.parseInt(args[2]);
        String versionName = args[3];
        boolean force = Boolean.parseBoolean(args[4]);
        Path apk = Path.of(args[5]);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version", exchange -> {
            if (!taskId.equals(queryParameter(exchange, "task"))) {
                send(exchange, 404, "text/plain", "unknown task".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String apkUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/app.apk";
            String json = String.format("{\"versionCode\":%d,\"versionName\":\"%s\",\"forceUpdate\":%b,\"apkUrl\":\"%s\",\"updateTime\":%d}",
                    versionCode, versionName, force, apkUrl, Files.getLastModifiedTime(apk).toMillis());
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app.apk", exchange ->
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
        server.createContext("/event", exchange -> {
            System.out.println("event " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("update server on http://127.0.0.1:" + port + " for task " + taskId);
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
