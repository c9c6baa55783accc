/*
 * Drives the game through the Phone helper against a local RankingServer to check the score
 * screen, the upload of the hero's figures, the boards shown afterwards and the failure when the
 * server is gone. The tests run in name order because each starts on the screen the one before
 * left: a ends on the score screen (state 40), b and c end back in state 16, and d stops the
 * shared server, so it has to stay last. The server is created once, and its port goes into the
 * Rank-URL property passed to Phone.start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.RankingServer;

/** The score screen, the upload and the boards, through the stand-in ranking server (issue "Ranking"). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
    static RankingServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server take any free port; server.port() then gives the real one, both
        // to the game's Rank-URL and to the direct request in c.
        server = new RankingServer(0);
        Phone.start("Rank-URL: http://127.0.0.1:" + server.port() + "/");
        Phone.newGame("榜主");
    }

    /**
     * Presses SOFT_LEFT on the score screen to start the exchange, then waits for state 44 instead
     * of asserting at once, because the network round trip takes a varying number of frames.
     */
    static void upload() throws Exception {
        // 网络连接中... (state 45) lasts as long as the exchange
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the boards", () -> Phone.state() == 44);
    }

    @Test
    public void a_poundShowsTheHerosFigures() throws Exception {
        Phone.hero("experience", 77);
        Phone.hero("level", 3);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.POUND);
        assertEquals(40, Phone.state());
        // The score figures hold the experience and level set just above, followed by a third
        // figure, 300 here, that this test does not set.
        assertArrayEquals(new int[] { 77, 3, 300 }, (int[]) Phone.get(Phone.screen, "scoreFigures"));
    }

    @Test
    public void b_uploadShowsEachBoardWithThePlayersPlace() throws Exception {
        upload();
        assertArrayEquals(new String[] { "经验", "等级", "金钱" }, Phone.labels("listMenu"));
        Phone.key(Phone.FIRE);
        assertEquals(51, Phone.state());
        // Board 0 is read as [board][row]: only one upload has reached the server so far, so the
        // player is row 0 with 77 and row 1 holds the filler name ***.
        assertEquals("榜主", ((String[][]) Phone.get("boardNames"))[0][0]);
        assertEquals("77", ((String[][]) Phone.get("boardScores"))[0][0]);
        assertEquals("***", ((String[][]) Phone.get("boardNames"))[0][1]);
        assertEquals("1", ((String[]) Phone.get("playerRanks"))[0]);
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(16, Phone.state());
    }

    @Test
    public void c_aSecondUploadSeesTheOthers() throws Exception {
        // another player uploads first
        new java.net.URL("http://127.0.0.1:" + server.port() + "/?name=" + java.net.URLEncoder.encode("富商", "UTF-8")
                + "&exp=5&level=9&gold=9000").openStream().close();
        // POUND reopens the score screen from the map (state 16 at the end of b) before the second
        // upload.
        Phone.key(Phone.POUND);
        upload();
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Two DOWN presses from the top of the board list open board 2, which boardIndex confirms.
        assertEquals(2, ((Number) Phone.get(Phone.screen, "boardIndex")).intValue());
        // On board 2 the other player's 9000 puts them first and the player second, while on board
        // 0 the player stays first because 77 beats the other player's exp of 5.
        assertEquals("富商", ((String[][]) Phone.get("boardNames"))[2][0]);
        assertEquals("9000", ((String[][]) Phone.get("boardScores"))[2][0]);
        assertEquals("榜主", ((String[][]) Phone.get("boardNames"))[2][1]);
        assertEquals("2", ((String[]) Phone.get("playerRanks"))[2]);
        assertEquals("1", ((String[]) Phone.get("playerRanks"))[0]);
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(16, Phone.state());
    }

    @Test
    public void d_withTheServerDownTheUploadFails() throws Exception {
        // Stops the server through Phone.stopServer, so no later request can reach its port.
        Phone.stopServer(server.port(), server::stop);
        Phone.key(Phone.POUND);
        Phone.key(Phone.SOFT_LEFT);
        // The failure screen (state 46) shows up only once the connection attempt has failed, so
        // the test waits for it.
        Phone.waitFor("网络连接失败！", () -> Phone.state() == 46);
        Phone.key(Phone.SOFT_RIGHT);
        // The first SOFT_RIGHT goes back from the failure to the score screen and the second back
        // to state 16.
        assertEquals(40, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(16, Phone.state());
    }
}
