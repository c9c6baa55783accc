package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's ranking server, on this machine only. GET ?name=&exp=&level=&gold=
 * keeps the player's latest figures in memory and answers the three boards (experience, level,
 * gold) in the form GameScreen.handleCommand(1) reads: "ok;" then per board its title and ten
 * name,score pairs ("null,0" for an empty place), then this player's place on each board.
 */
public final class RankingServer extends StandIn {
    static final String[] TITLES = { "经验", "等级", "金钱" };
    private final Map<String, int[]> scores = new HashMap<String, int[]>();

    public RankingServer(int port) throws IOException {
        super(port);
    }

    String reply(String path, Map<String, String> query) {
        String name = query.get("name");
        if (name == null || name.isEmpty()) {
            return null;
        }
        return answer(name, new int[] { number(query.get("exp")), number(query.get("level")), number(query.get("gold")) });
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


    public static void main(String[] args) throws IOException {
        RankingServer server = new RankingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("ranking stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
