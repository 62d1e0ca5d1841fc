// Stand-in for the Roomin.ru API server, which can't be had here. It answers the four calls the app
// makes (app_login, app_session, app_logout, contacts_sync) from a data file of users and contacts,
// read afresh for each request; sessions live in memory. Listens on 127.0.0.1 only.
// Run: java stubs/RoominServer.java PORT stubs/data.txt
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RoominServer {
    private final Path data;
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>(); // hash -> user row
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    public RoominServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = new RoominServer(Path.of(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Roomin.ru stand-in on http://127.0.0.1:" + port);
    }

    // port 0 takes a free one; returns the port
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // lines "user ID LOGIN PASSWORD" and "contact USER ID DATE DELETED FNAME MNAME LNAME MOB WORK DEAL INFO", tab-separated
    private List<String[]> rows(String kind) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals(kind)) {
                rows.add(f);
            }
        }
        return rows;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String call = String.valueOf(ex.getRequestURI().getQuery());
        String[] user = sessions.get(String.valueOf(form.get("hash")));
        String answer;
        if (call.equals("user=app_login")) {
            answer = answer("error", quote("Неверный логин или пароль"));
            for (String[] u : rows("user")) {
                if (u[2].equals(form.get("login")) && u[3].equals(form.get("pass"))) {
                    String hash = String.format("%032x", new java.math.BigInteger(128, random));
                    sessions.put(hash, u);
                    answer = "{\"status\":\"ok\",\"login\":" + quote(u[2]) + ",\"data\":" + quote(hash) + "}";
                }
            }
        } else if (call.equals("user=app_session")) {
            answer = user == null ? answer("error", quote("login")) : answer("ok", quote(user[2]));
        } else if (call.equals("user=app_logout")) {
            sessions.remove(String.valueOf(form.get("hash")));
            answer = answer("ok", quote(""));
        } else if (call.equals("booking=contacts_sync")) {
            answer = user == null ? answer("error", quote("login")) : sync(user[1], form.get("date"));
        } else {
            answer = answer("error", quote("Неизвестный запрос"));
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // the user's contacts changed after the date (all when it is empty), and the date to send next time
    private String sync(String user, String last) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        String[] names = {"fname", "mname", "lname", "mob", "work", "deal", "info"};
        StringBuilder items = new StringBuilder();
        for (String[] c : rows("contact")) {
            if (!c[1].equals(user) || (last != null && !last.isEmpty() && Long.parseLong(c[3]) <= Long.parseLong(last))) {
                continue;
            }
            items.append(items.length() > 0 ? "," : "").append("{\"id\":").append(c[2]);
            if (c[4].equals("1")) {
                items.append(",\"del\":1");
            } else {
                for (int i = 0; i < names.length; i++) {
                    items.append(",\"").append(names[i]).append("\":").append(quote(c[5 + i]));
                }
            }
            items.append(",\"date\":").append(c[3]).append("}");
        }
        return "{\"status\":\"ok\",\"user\":" + quote(user) + ",\"date\":" + now + ",\"data\":[" + items + "]}";
    }

    private static String answer(String status, String data) {
        return "{\"status\":" + quote(status) + ",\"data\":" + data + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
