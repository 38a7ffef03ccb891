import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound manager: fifteen MIDI slots that the game starts and stops by index.
 */
public class GameState {

  /**
   * Resource names of the slots (null where a slot has no sound), and their loop flags (0 loops).
   */
  private String[] names;
  private int[] once;

  /**
   * The loaded bytes and the current player of each slot.
   */
  private byte[][] data = new byte[15][];
  private Player[] players = new Player[15];

  /**
   * The slots that pause() or stop() interrupted, for play() to resume.
   */
  private boolean[] paused = new boolean[15];

  /**
   * The next slot for loadNext.
   */
  private int next;

  /**
   * Whether sounds may play.
   */
  private boolean enabled;

  public GameState(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Set the slots up for loadNext. The types and priorities are not needed here.
   */
  public synchronized void loadSounds(String[] names, int[] types, int[] priorities, int[] once) {
    this.names = names;
    this.once = once;
    next = 0;
  }

  /**
   * Load one slot. Returns 1, or 0 when all slots are loaded.
   */
  public synchronized int loadNext() {
    if (next >= players.length) {
      return 0;
    }
    if (names[next] != null) {
      try {
        InputStream in = getClass().getResourceAsStream("/" + names[next]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
        }
        in.close();
        data[next] = out.toByteArray();
        players[next] = create(next);
      } catch (Throwable t) {
      }
    }
    next++;
    return 1;
  }

  private Player create(int i) throws Exception {
    Player p = Manager.createPlayer(new ByteArrayInputStream(data[i]), "audio/midi");
    if (once[i] == 0) {
      p.setLoopCount(-1);
    }
    p.prefetch();
    return p;
  }

  public synchronized void enableSound() {
    enabled = true;
  }

  public synchronized void disableSound() {
    enabled = false;
    stopAll();
  }

  /**
   * Play a slot from the start. A finished player is closed, so it is replaced by a fresh one.
   */
  public synchronized void play(int i) {
    if (!enabled || data[i] == null) {
      return;
    }
    paused[i] = false;
    try {
      if (players[i] != null && players[i].getState() != Player.CLOSED) {
        players[i].stop();
        players[i].setMediaTime(0);
        players[i].start();
        return;
      }
    } catch (Throwable t) {
    }
    try {
      if (players[i] != null) {
        players[i].close();
      }
      players[i] = create(i);
      players[i].start();
    } catch (Throwable t) {
    }
  }

  /**
   * Stop a slot if it is playing. Returns whether it was.
   */
  private boolean halt(int i) {
    try {
      if (players[i] != null && players[i].getState() == Player.STARTED) {
        players[i].stop();
        return true;
      }
    } catch (Throwable t) {
    }
    return false;
  }

  public synchronized void stop(int i) {
    paused[i] = false;
    halt(i);
  }

  public synchronized boolean isPlaying(int i) {
    try {
      return players[i] != null && players[i].getState() == Player.STARTED;
    } catch (Throwable t) {
      return false;
    }
  }

  public synchronized void stopAll() {
    for (int i = 0; i < players.length; i++) {
      stop(i);
    }
  }

  /**
   * Stop what is playing and remember it for play().
   */
  public synchronized void pause() {
    for (int i = 0; i < players.length; i++) {
      if (halt(i)) {
        paused[i] = true;
      }
    }
  }

  public synchronized void stop() {
    pause();
  }

  /**
   * Resume what pause() or stop() interrupted.
   */
  public synchronized void play() {
    for (int i = 0; i < players.length; i++) {
      if (paused[i]) {
        paused[i] = false;
        try {
          if (enabled) {
            players[i].start();
          }
        } catch (Throwable t) {
        }
      }
    }
  }

  /**
   * Stop everything and forget what was paused.
   */
  public synchronized void reset() {
    stopAll();
  }

}
