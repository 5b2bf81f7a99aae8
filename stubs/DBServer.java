/*
 * Stand-in for the app's two servers, which cannot be reached here: the version API (DBUpdate's
 * GET /api/helper) and the download server of the database zips (DBUpdateActivity). It serves a
 * folder of files named Databases_<version>.zip.
 *
 * Run: java stubs/DBServer.java <port> <folder>, then point BasicInfo.Api_Server and
 * BasicInfo.Download_Server at http://127.0.0.1:<port>. Tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBServer {
    private static final Pattern DATABASE_ZIP = Pattern.compile("Databases_(\\d+)\\.zip");

    /** Starts serving the folder on 127.0.0.1 (port 0 takes a free one). */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                File file = new File(folder, path.substring(1));
                if (path.equals("/api/helper")) {
                    answerLatest(exchange, folder);
                } else if (path.lastIndexOf('/') == 0 && file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** {"Data":{"idx":"<highest version>","Path":"/<its file>"}} on one line. */
    private static void answerLatest(HttpExchange exchange, File folder) throws IOException {
        Matcher latest = null;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher matcher = DATABASE_ZIP.matcher(name);
            if (matcher.matches() && (latest == null
                    || Long.parseLong(matcher.group(1)) > Long.parseLong(latest.group(1)))) {
                latest = matcher;
            }
        }
        if (latest == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String json = "{\"Data\":{\"idx\":\"" + latest.group(1) + "\",\"Path\":\"/" + latest.group() + "\"}}\n";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
