/*
 * Stand-in for the world-score server that res.dat's SCRIPT names: a small HTTP server on
 * localhost. It takes the game's POST (n0..n5 names, s0..s5 scores in the query), keeps the
 * best entries it has been sent and answers the best six as "NAME___-*-SCORE" lines.
 * It reads the request line itself: the game sends the mode marks '[', '\', ']' unescaped,
 * which com.sun.net.httpserver refuses.
 * Usage: java ScoreServer PORT
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class ScoreServer {

    private static final int TABLE_SIZE = 6;
    private final List<String> names = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Score server on http://localhost:" + port + "/");
        ScoreServer table = new ScoreServer();
        while (true) {
            try (Socket client = server.accept()) {
                table.handle(client);
            } catch (IOException e) {
                System.out.println("Score server: " + e);
            }
        }
    }

    private void handle(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        String requestLine = in.readLine();
        while (requestLine != null && !"".equals(in.readLine())) {
            // headers: the game sends no body
        }
        String target = requestLine == null ? "" : requestLine.split(" ")[1];
        String query = target.substring(target.indexOf('?') + 1);
        for (int i = 0; target.indexOf('?') >= 0 && i < TABLE_SIZE; i++) {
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
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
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
