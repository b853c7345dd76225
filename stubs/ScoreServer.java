/*
 * Stand-in for the world-score server that res.dat's SCRIPT names: a small HTTP server on
 * localhost. It takes the game's POST (n0..n5 names, s0..s5 scores in the query), keeps the
 * best entries it has been sent and answers the best six as "NAME___-*-SCORE" lines.
 * Usage: java ScoreServer PORT
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {

    private static final int TABLE_SIZE = 6;
    private final List<String> names = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ScoreServer table = new ScoreServer();
        server.createContext("/", table::handle);
        server.start();
        System.out.println("Score server on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (int i = 0; query != null && i < TABLE_SIZE; i++) {
            String name = parameter(query, "n" + i);
            String score = parameter(query, "s" + i);
            if (name != null && score != null) {
                add(name, Integer.parseInt(score));
            }
        }
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            answer.append(names.get(i)).append("-*-").append(scores.get(i)).append("\r\n");
        }
        byte[] body = answer.append("\r\n").toString().getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String parameter(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** Keeps the entry in score order, once, and only the best TABLE_SIZE. */
    private void add(String name, int score) {
        name = (name + "_______").substring(0, 7);
        int at = 0;
        while (at < scores.size() && scores.get(at) >= score) {
            if (scores.get(at) == score && names.get(at).equals(name)) {
                return;
            }
            at++;
        }
        names.add(at, name);
        scores.add(at, score);
        if (names.size() > TABLE_SIZE) {
            names.remove(TABLE_SIZE);
            scores.remove(TABLE_SIZE);
        }
    }
}
