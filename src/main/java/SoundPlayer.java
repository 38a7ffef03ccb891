import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Encapsulates all the sound related operations.
 */
public class SoundPlayer {

  /**
   * Pointer to the live game instance
   */
  Pacman game;

  /**
   * One player per sound, by index.
   */
  private Player[] players = new Player[8];

  /**
   * If true, playSound does nothing. Set for a while after sound 6 starts.
   */
  private boolean locked;

  /**
   * The index in players of the sound that is currently playing (if any)
   */
  private int currentSound = 0;

  /**
   * The index of the sound queued for playPending, or -1
   */
  private int pendingSound = -1;

  /**
   * The priorities of the corresponding sounds.
   */
  private byte[] priorities = {8, 5, 5, 7, 8, 6, 8, 8};

  /**
   * File extensions and audio types for all sounds
   */
  private String[][] fileExtensions = {
      {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"},
      {"mid", "midi"}, {"mid", "midi"}, {"mid", "midi"}};

  /**
   * The maximum volume of each sound
   */
  private int[] maxVolumes = {100, 100, 100, 100, 100, 100, 100, 100};

  /**
   * Whether the sound is currently enabled or disabled.
   */
  private boolean enabled;

  /**
   * Queue the indexed sound.
   *
   * @param index - the index of the sound to play (see #players)
   */
  public void queueSound(int index) {
    if(enabled && (pendingSound == -1 || priorities[index] >= priorities[pendingSound])) {
      pendingSound = index;
    }
  }

  /**
   * Stop any other sounds and playt he indexed sound if it is not locked.
   *
   * @param index - the index of the sound to play (see #players)
   */
  public void playSound(int index) {
    try {
      // Return if disabled or locked
      if (!enabled || locked) {
        return;
      }

      stopSounds();

      // Play requested sound
      int state = players[index].getState();
      try {
        if (state != Player.UNREALIZED) {
          players[index].setMediaTime(0);
        }
      } catch (Exception e) {
      }
      players[index].start();
      currentSound = index;

      // If this is sound 6, lock down sounds for a while.
      if (currentSound == 6) {
        locked = true;
        new Thread() {
          public void run() {
            // unlock after 2.5 seconds
            try {
              Thread.sleep(2500);
            } catch (InterruptedException ie) {
            }
            ;
            locked = false;
          }
        }.start();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Stop all sounds.
   */
  public void stopSounds() {
    currentSound = -1;
    for (int i = 0; i < 8; i++) {
      try {
        players[i].stop();
      } catch (Exception re) {
      }
    }
  }

  /**
   * Construct the instance.
   *
   * @param game - pointer to the live instance of Pacman
   */
  public SoundPlayer(Pacman game) {
    this.game = game;
  }

  /**
   * Load all the sound files into memory as players.
   */
  public void loadSounds() {
    for (int i = 0; i < 8; i++) {
      try {
        if (game.soundSupported) {
          InputStream in = getClass().getResourceAsStream("snd/p" + i + "." + fileExtensions[i][0]);
          players[i] = Manager.createPlayer(in, "audio/" + fileExtensions[i][1]);
          players[i].prefetch();
          VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
          if (vc.getLevel() > maxVolumes[i]) {
            try {
              vc.setLevel(maxVolumes[i]);
            } catch (Exception e) {
            }
          }
          // Advance the loading progress
          game.gameState[42] = 70 + (i + 1) * 24 / (8);
          game.canvas.repaint();
          game.canvas.serviceRepaints();
        }
      } catch (Exception e) {
      }
    }
  }

  public void playPending() {
    if (pendingSound != -1) {
      playSound(pendingSound);
    }
    pendingSound = -1;
  }

  /**
   * Set whether sounds should be enabled or disabled.
   *
   * @param enabled - whether the sounds should be enabled
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
