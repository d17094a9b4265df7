package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sounds through two players: slot 0 holds the looped track and slot 1 one-shot effects.
 * Each public call selects a slot first, and getState, play and closePlayer then act only on that
 * slot.
 */
public final class SoundPlayer implements PlayerListener {
	private boolean playingOnce = true;


	public static int STATE_INDEX = 1;

	/**
	 * Shared by both slots: the index of the last sound started in either of them.
	 */
	public int currentIndex = -1;

	public int volume = 30;

	private int slot = 0;

	/**
	 * Per slot, column 0 holds the sound last started in it, and column STATE_INDEX holds
	 * Player.STARTED after start, PREFETCHED once a one-shot reaches its end, and CLOSED after close.
	 */
	public int[][] states;

	private int loopSlot = 0;

	private int oneShotSlot = 1;

	private int lastIndex = 0;

	private String[] sources = null;

	private byte[][] data = null;

	private Player[] players;

	/** The folder that sounds are read from: "/d" for this game, "/c" for game2. */
	public String folder = "/d";

	public SoundPlayer() {
	}

	/**
	 * Normalises names: a leading "/" is added, and ".mid" is appended unless the name ends in
	 * "wav" or ".mid", so "theme" becomes "/theme.mid". All data is read into memory here. A
	 * missing resource leaves a null entry, which fails only when it is played.
	 */
	public final synchronized boolean setSources(String[] names) {
		try {      
			this.sources = new String[names.length];

			for (int i = 0; i < names.length; ++i) {
				if(names[i].indexOf('/')!=0){
					sources[i] = "/" + names[i];
				}else{
					sources[i] = names[i];
				}

				if(!sources[i].endsWith("wav")&&!sources[i].endsWith(".mid")){
					sources[i] = sources[i]+".mid";
				}else{
					sources[i] = sources[i];
				}
				new StringBuffer().append("sound player: ").append(this.sources[i]).toString();
			}

			this.players = new Player[2];
			this.states = new int[2][];
			
			for(int i = 0; i < 2; i++){ 
				this.states[i] = new int[2];
			} 


			this.data = new byte[this.sources.length][];
			for (int i = 0; i < this.sources.length; ++i) {
				data[i] = readData(sources[i]);
			}
			return true;
		} catch (Exception exception) {
			new StringBuffer().append("Error: SoundPlayer, no sources: ").append(exception).toString();
		}
		return false;
	}
	private static String guessContentType(String name)
			throws Exception {
		String type = "";
		if (name.endsWith("wav"))
			type = "audio/x-wav";
		else if (name.endsWith("jts"))
			type = "audio/x-tone-seq";
		else if (name.endsWith("mid"))
			type = "audio/midi";
 else if (name.endsWith("mp3"))
			type = "audio/mpeg";
 else {
			throw new Exception(new StringBuffer().append(
					"Cannot guess content type from URL: ").append(name)
					.toString());
		}
		return type;
	}
	
	/**
	 * Builds the selected slot's player from the in-memory bytes. Failures in realize, prefetch or
	 * listener registration are ignored and the player is kept. Only createPlayer, an unknown
	 * extension or null data make this return false.
	 */
	public final synchronized boolean allocatePlayer(int index) {
		try {
			InputStream stream = openData(index);
			this.players[this.slot] = Manager.createPlayer(stream,
					guessContentType(this.sources[index]));

			try {
				players[slot].realize();
			} catch (Exception localException2) {
			}
			try {
				players[slot].prefetch();
			} catch (Exception localException3) {
			}

			try {
				players[slot].addPlayerListener(this);
			} catch (Exception localException4) {
			}
			try {
				stream.close();
			} catch (Exception localException5) {
			}
			// Applies the stored level so a new player does not start at its default volume.
			setVolume(volume);
			Thread.yield();
			return true;
		} catch (Exception localException1) {
			new StringBuffer().append("Error: playerAllocate(").append(
					index).append("), no sources: ").append(localException1)
					.toString();
		}
		return false;
	}
	
	/**
	 * Starts the sound in the selected slot; a count of -1 repeats it forever. A slot that is
	 * still playing is left alone and false is returned. A finished one-shot of the same sound
	 * restarts on its existing player, and any other sound closes the slot first.
	 */
	private synchronized boolean play(int number, int count) {
		if (this.sources == null || this.sources.length <= number) {
			new StringBuffer().append("sound player: invalid player number. Nr ").append(number).toString();

			return false;
		}
		try {
			if (getState() == Player.STARTED) {
				return false;
			}
			if (states[slot][0] != number) {
				closePlayer();
			}
			if ((players == null) || ((Player.STARTED != getState()) && (Player.PREFETCHED != getState()))) {
				if (!allocatePlayer(number)){
					return false;
				}
			}

			players[slot].setLoopCount(count);
			players[slot].start();
			setVolume(volume);
			states[this.slot][STATE_INDEX] = Player.STARTED;
			states[this.slot][0] = number;
			currentIndex = number;
			return true;
		} catch (Exception localException) {
			// Closing on failure makes the next call allocate a new player.
			closePlayer();
			new StringBuffer().append("Error: play(): ").append(localException)
					.toString();
		}
		return false;
	}
	
	public final synchronized void closeCurrent() {
		closePlayer();
	}
	
	/**
	 * Does nothing unless the selected slot holds a player, which is then released, also one that
	 * was allocated but never started.
	 */
	public final synchronized void closePlayer() {
		try {
			if ((players == null) || (players[slot] == null)) {
				return;
			}
			if (Player.STARTED == getState()) {
				try {
					players[slot].stop();
				} catch (Exception localException1) {
				}                       
			} 
			try {
				players[slot].removePlayerListener(this);
			} catch (Exception localException2) {
			}
			try {
				players[slot].deallocate();
			} catch (Exception localException3) {
			}
			try {
				players[slot].close();
			} catch (Exception localException4) {
			}
			players[slot] = null;
			this.states[slot][STATE_INDEX] = Player.CLOSED;
		} catch (Exception localException) {
			new StringBuffer().append("Error: close(int playerNr): ").append(localException).toString();
		}
	}
	
	
	/**
	 * Stores the level and applies it to every allocated player; VolumeControl levels run from 0
	 * to 100. Any exception, including a player without a volume control, ends the loop silently.
	 */
	public final synchronized void setVolume(int level) {
		try {
			this.volume = level;

			for (int i = 0; i < this.players.length; ++i){
				if (null != this.players[i]) {                  
					VolumeControl volumeControl = (VolumeControl) 
							this.players[i].getControl("VolumeControl");
					volumeControl.setLevel(this.volume);

				}
			}
		} catch (Exception localException) {
		}
	}
	
	/**
	 * Only one-shot playback turns END_OF_MEDIA into state PREFETCHED.
	 * The calls that select a slot hold the lock, so no other thread switches it in between.
	 */
	public final synchronized boolean playOnce(int index) {
		this.playingOnce = true;
		this.slot = this.oneShotSlot;
		return play(index, 1);
	}
	
	public final synchronized void stopSecondary() {
		this.slot = this.oneShotSlot;
		closeCurrent();
	}

	public final synchronized boolean playLooped(int index) {
		this.lastIndex = index;
		this.playingOnce = false;
		this.slot = this.loopSlot;
		return play(this.lastIndex, -1);
	}

	/**
	 * Restarts the last looped sound. It also restarts playback after DEVICE_UNAVAILABLE.
	 */
	public final synchronized boolean resume() {
		this.slot = this.loopSlot;
		return play(this.lastIndex, -1);
	}
	
	public final synchronized void stopLooped() {
		this.slot = this.loopSlot;
		closeCurrent();
	}
	
	public final synchronized int getLoopState() {
		this.slot = this.loopSlot;
		return getState();
	}
	
	/**
	 * Reports the selected slot only. Returns 0 until setSources has created the players array.
	 */
	public final int getState() {
		
		if (this.players == null) {
			return 0;
		}
		return this.states[this.slot][STATE_INDEX];
	}
	/**
	 * Compares by reference, so only the PlayerListener constants themselves match. END_OF_MEDIA
	 * is recorded on the one-shot slot, and only for its current player.
	 */
	public final void playerUpdate(Player player, String event,
			Object eventData) {
		try {
			if ((event == PlayerListener.END_OF_MEDIA)
					&& (player == players[oneShotSlot])) {
				states[oneShotSlot][STATE_INDEX] = Player.PREFETCHED;
			}

			// Closes the looped slot, blocks the listener thread for three seconds, then
			// restarts the looped track.
			if (event == PlayerListener.DEVICE_UNAVAILABLE) {
				try {
					stopLooped();
					Thread.yield();
					Thread.sleep(3000L);
					resume();
				} catch (Exception localException1) {
				}
			}
		} catch (Exception localException2) {
		}
	}
	/**
	 * Reads a resource under the folder into memory: "/a.mid" reads folder + "/a.mid" ("/d/a.mid"
	 * for this game, "/c/a.mid" for game2). Returns null when it is missing or a read fails.
	 */
	private byte[] readData(String name)
	{
		byte[] bytes = null;
		try
		{
			InputStream stream = getClass()
					.getResourceAsStream(
							new StringBuffer().append(
									(name.startsWith("/")) ? folder : folder + "/")
									.append(name).toString());
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int i = stream.read();

			while (i >= 0) {
				buffer.write((byte) i);

				i = stream.read();
			}

			bytes = buffer.toByteArray();

			stream.close();
			System.gc();
		} catch (Exception localException) {
			new StringBuffer().append("Error: readDataFromJar(").append(
					name).append("): ").append(localException)
					.toString();
		}
		return bytes;
	}

	private InputStream openData(int index) {    
		return new ByteArrayInputStream(data[index]);
	}
}
