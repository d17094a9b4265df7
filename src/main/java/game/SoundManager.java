/*
 * Plays MIDI tracks from resources, one at a time. setTracks must run first: it maps each name to
 * a path and sizes the player and state arrays, while each Player is built on its first play.
 * playOnce and playLoop both go through playTrack, which stops the current track, loads the new
 * one if needed and starts it. currentTrack and the states array hold which track is active and
 * the status this class gives it. Player events stop a finished one-shot track and close the
 * player when the device becomes unavailable.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
  private String[] paths = null;
  private Player[] players = null;
  public int[] states = null;

  private boolean playingOnce = true;

  public static int currentTrack = -1;
  private static int volume = 100;
  private int pendingTrack = -1;

  //// -> CORE

  public SoundManager () {
  }

  public SoundManager (String[] soundResources) {
    setTracks(soundResources);
  }

  public final synchronized boolean setTracks (String[] soundLoc) {
    int n = soundLoc.length;
    try {
      paths = new String[n];
      // Prepends a slash if missing and appends ".mid"; openStream then adds the "/a" folder, so
      // "jump" ends up as "/a/jump.mid".
      for (int i = 0; i < n; ++i)
        paths[i] = soundLoc[i].indexOf('/') != 0 ? "/" + soundLoc[i] + ".mid" : soundLoc[i] + ".mid";
      players = new Player[n];
      states = new int[n];
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Failures in realize, prefetch or addPlayerListener are ignored, so true only means the stream
   * opened and createPlayer succeeded.
   */
  public final synchronized boolean loadPlayer (int i) {
    try {
      InputStream in = openStream(i);
      players[i] = Manager.createPlayer(in, "audio/midi");
      try { players[i].realize(); } catch (Exception e) { }
      try { players[i].prefetch(); } catch (Exception e) { }
      try { players[i].addPlayerListener(this); } catch (Exception e) { }
      try { in.close(); } catch (Exception e) { }
      Thread.yield();
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * loop goes to setLoopCount: 1 plays once and -1 repeats until stopped.
   */
  private synchronized boolean playTrack (int index, int loop) {
    try {
      stopCurrent();
      if (players[index] == null) {
        if (!loadPlayer(index)) {
          return false;
        }
      }
      // currentTrack must point at the new track before applyVolume, which looks up
      // players[currentTrack].
      currentTrack = index;
      applyVolume(volume);
      players[index].setLoopCount(loop);
      Player player = players[index];
      try { player.setMediaTime(0); } catch (Exception e) { }
      player.start();
      applyVolume(volume);
      states[currentTrack] = Player.STARTED;
      return true;
    } catch (Exception e) {
      closePlayer();
      return false;
    }
  }

  public final synchronized void stopCurrent () {
    if (currentTrack == -1) {
      return;
    }
    // The track is marked PREFETCHED even if it has no player.
    states[currentTrack] = Player.PREFETCHED;
    if (null == players[currentTrack]) {
      return;
    }

    try { players[currentTrack].stop(); } catch (Exception e) { }

    try { players[currentTrack].setMediaTime(0); } catch (Exception e) { }
  }

  public final synchronized void closePlayer () {
    try {
      if (null == players[currentTrack]) {
        return;
      }
      // Only a track marked STARTED or PREFETCHED is closed. With currentTrack at -1, the array
      // access throws and the outer catch turns the call into a no-op.
      int s = getStatus();
      if (s != Player.STARTED && s != Player.PREFETCHED) {
        return;
      }
      try { players[currentTrack].close(); } catch (Exception e) { }
      players[currentTrack] = null;
      states[currentTrack] = Player.CLOSED;
    } catch (Exception e) {
    }
  }

  //// <- CORE
  public final int getStatus () {
    // Returns the status kept in states, not the Player's own state, or 0 when no player exists
    // for the track.
    return null != players && null != players[currentTrack] ? states[currentTrack] : 0;
  }

  public final synchronized void applyVolume (int vol) {
    try {
      // The static volume keeps the raw level, so later tracks reuse it; the boost only reaches
      // the VolumeControl.
      volume = vol;
      int newVol = vol;
      // While playingOnce is set (playOnce sets it), the level is raised halfway towards 100, so 40
      // becomes 70.
      if (playingOnce) {
        newVol += (100 - newVol) / 2;
      }
      if (players == null) {
        return;
      }
      Player player = players[currentTrack];
      if (player == null) {
        return;
      }
      VolumeControl volctrl = (VolumeControl)player.getControl("VolumeControl");
      volctrl.setLevel(newVol);
    } catch (Exception e) {
    }
  }

  public final boolean playOnce (int index) {
    playingOnce = true;
    return playTrack(index, 1);
  }

  public final boolean playLoop (int index) {
    pendingTrack = index;
    playingOnce = false;
    return playTrack(pendingTrack, -1);
  }

  public final void stop () {
    stopCurrent();
  }

  public final void playerUpdate (Player player, String event, Object eventData) {
    try {
      if (event == PlayerListener.END_OF_MEDIA) {
        // With playingOnce set, a finished track is stopped and rewound.
        if (playingOnce) {
          stopCurrent();
        }
      }
      if (event == PlayerListener.DEVICE_UNAVAILABLE) {
        try {
          closePlayer();
          Thread.yield();
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
    }
  }

  private InputStream openStream (int index) {
    String name = paths[index];
    return getClass().getResourceAsStream(name.startsWith("/") ? "/a" + name : "/a/" + name);
  }
}
