/*
 * Plays one sound through a MIDP Player built from audioLoader data and realized up front. play
 * starts a new thread whose run calls startPlayback, so starting happens off the caller's thread.
 * Playback is skipped when configData[0] is 0, and loopPending makes a looping play set an endless
 * loop count only once. When player is null, starting, stopping and releasing do nothing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread
{
	public Player player;
	
	public boolean looping = false;
	
	public boolean loopPending = true;
	
	Thread thread;
	
	public SoundPlayer(String name, String type)
	{
		player = createPlayer(name, type);
	}

	private Player createPlayer(String name, String type)
	{
		Player player = null;
		
		try
		{
			player = Manager.createPlayer(GameScreen.audioLoader.openStream(name), type);
			player.realize();
		}

		catch (MediaException e) {}
		catch (IOException e) {}

		return player;
	}

	private void startPlayback(boolean looping)
	{
		if (GameScreen.configData[0] == 0)
			return ;

		if (player == null)
			return ;

		try
		{
			if (looping && loopPending)
			{
				player.setLoopCount(-1);
				loopPending = false;
			}
			
			player.start();
		}

		catch (MediaException e) {}
	}
	
	public final void run()
	{
		startPlayback(looping);
	}

	public final void play(boolean looping)
	{
		this.looping = looping;

		thread = new Thread(this);
		thread.start();
	}

	public final void stopPlayback()
	{
		if (player == null)
			return ;

		try
		{
			player.stop();
		}

		catch (MediaException e) {}
	}

	public final void release()
	{
		if (player == null)
			return ;

		// Frees the player's resources and then closes it, after which it cannot be started again.
		player.deallocate();
		player.close();
	}
}
