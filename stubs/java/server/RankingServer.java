package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's ranking server, on this machine only. GET ?name=&exp=&level=&gold=
 * keeps the player's latest figures in memory and answers the three boards (experience, level,
 * gold) in the form GameScreen.handleCommand(1) reads: "ok;" then per board its title and ten
 * name,score pairs ("null,0" for an empty place), then this player's place on each board.
 */
public final class RankingServer {
    static final String[] TITLES = { "经验", "等级", "金钱" };
    private final Map<String, int[]> scores = new HashMap<String, int[]>();
    private final HttpServer http;

    public RankingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Forms.query(exchange.getRequestURI().getRawQuery());
        String name = query.get("name");
        byte[] body;
        int status = 200;
        if (name == null || name.isEmpty()) {
            status = 400;
            body = "name missing".getBytes("UTF-8");
        } else {
            body = answer(name, new int[] { number(query.get("exp")), number(query.get("level")), number(query.get("gold")) })
                    .getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    synchronized String answer(String name, int[] figures) {
        scores.put(name, figures);
        StringBuilder reply = new StringBuilder("ok");
        int[] places = new int[3];
        for (int board = 0; board < 3; board++) {
            final int b = board;
            List<String> names = new ArrayList<String>(scores.keySet());
            names.sort((x, y) -> scores.get(y)[b] != scores.get(x)[b] ? scores.get(y)[b] - scores.get(x)[b] : x.compareTo(y));
            places[board] = names.indexOf(name) + 1;
            reply.append(';').append(TITLES[board]);
            for (int place = 0; place < 10; place++) {
                if (place < names.size()) {
                    reply.append(',').append(names.get(place)).append(',').append(scores.get(names.get(place))[board]);
                } else {
                    reply.append(",null,0");
                }
            }
        }
        return reply.append(';').append(places[0]).append(',').append(places[1]).append(',').append(places[2]).toString();
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws IOException {
        RankingServer server = new RankingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("ranking stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
