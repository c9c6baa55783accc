import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Uploads the hero's score to the ranking server and keeps its answer. Each start() runs one
 * exchange on a new thread and drives the screens through GameMidlet.game.handleCommand: 0 while
 * connecting, 3 to send, 1 when the answer has arrived (a second 3 means it failed). The server's
 * address is the MIDlet attribute Rank-URL.
 */
public final class Network extends Thread {
    public static boolean requestSent;
    public byte[] responseData;

    public final void start() {
        requestSent = false;
        new Thread(this).start();
    }

    public final void run() {
        GameMidlet.game.handleCommand(0, 0);
        GameMidlet.game.handleCommand(3, 0);
    }

    public final void sendRequest() {
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            String url = GameMidlet.instance.getAppProperty("Rank-URL");
            if (url == null) {
                throw new IOException("no Rank-URL");
            }
            connection = (HttpConnection) Connector.open(url + "?name="
                    + ForumCanvas.encodeUrl(GameCanvas.getField(GameScreen.playerTitle, 1, " "))
                    + "&exp=" + GameScreen.hero.experience + "&level=" + GameScreen.hero.level
                    + "&gold=" + GameScreen.hero.gold);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            stream = connection.openInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int value;
            while ((value = stream.read()) != -1) {
                output.write(value);
            }
            responseData = output.toByteArray();
        } catch (Exception e) {
            GameMidlet.game.handleCommand(3, 0);
            return;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        GameMidlet.game.handleCommand(1, 0);
    }
}
