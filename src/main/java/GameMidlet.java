/*
 * Runs the game as a MIDlet: the constructor creates the one GameScreen and the Display, startApp
 * shows the screen, pauseApp stops its sounds and destroyApp releases them. The static fields let
 * other classes reach the game and the midlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

    /**
     * Shared handle to the game screen; Unit uses it for attacks, the camera position and state
     * values.
     */
    public static GameScreen game;
    public static Display display;
    public static GameMidlet instance;

    public GameMidlet()
    {
        instance = this;
        game = new GameScreen();
        display = Display.getDisplay(this);
    }

    protected final void startApp()
    {
        display.setCurrent(game);
    }

    protected final void pauseApp()
    {
        game.stopSounds();
    }

    protected final void destroyApp(boolean flag)
    {
        game.releaseSounds();
    }

    /**
     * Releases the sounds, notifies the platform, then clears instance, so a second call throws
     * NullPointerException.
     */
    public static final void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
