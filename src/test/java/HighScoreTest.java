import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * A better score is stored in the record at the end of a game, NEW RECORD! blinks, and the
 * title has it, also after a restart.
 */
public class HighScoreTest extends EmulatorHarness {

    /** Record bytes 2..5: the high score, little-endian. */
    static int stored(byte[] r) {
        return (r[2] & 255) | (r[3] & 255) << 8 | (r[4] & 255) << 16 | (r[5] & 255) << 24;
    }

    /** Yellow (NEW RECORD!'s colour) pixels on the screen as painted now. */
    static int yellowPixels() {
        Image img = Image.createImage(240, 320);
        display().paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int p : px) {
            if ((p & 0xFFFFFF) == 0xFFFF00) n++;
        }
        return n;
    }

    @Test
    public void betterScoreIsStoredBlinksAndShownAfterRestart() throws Exception {
        openTitle();
        press(FIRE);
        waitFor("play to begin", () -> memory(19968) == 3);
        // Scoring a record and losing three lives would take minutes: while paused, the score is
        // set to 2350 (BCD, low byte first) and one life is left. The next dot (+10) makes the
        // game's own score add raise the high score to 2360; the next catch ends the game.
        press(SOFT_LEFT);
        waitForScreen(5);
        byte[] ram = (byte[]) field("memory");
        ram[20096] = 0x50;
        ram[20097] = 0x23;
        ram[19988] = 1;
        ram[19989] = 0;
        press(FIRE);
        waitForScreen(4);
        press(LEFT);

        waitFor("the game to end with a record", () -> (Integer) field("flashTimer") > 0);
        waitForScreen(7);
        waitFor("the record to be stored", () -> {
            byte[] r = record("Pacman");
            return r != null && stored(r) == 2360;
        });
        press(FIRE); // the screen ignores it; the hold goes on
        int[] range = {Integer.MAX_VALUE, 0};
        waitFor("NEW RECORD! to blink", () -> {
            int n = yellowPixels();
            range[0] = Math.min(range[0], n);
            range[1] = Math.max(range[1], n);
            // the play field stands still during the hold, so only the text comes and goes
            return range[1] - range[0] > 100;
        });
        assertTrue((Integer) field("flashTimer") > 0);
        assertEquals(7, screenId());

        waitForScreen(2);
        assertEquals(2360, stored((byte[]) field("settings")));
        press(SOFT_RIGHT); // Exit
        openTitle(); // again, over the same record stores
        assertEquals(2360, stored((byte[]) field("settings")));
        // and loadHighScore puts it back in memory as the game's high score (BCD, low byte first)
        waitFor("the high score restored", () -> memory(20104) == 0x60 && memory(20105) == 0x23);
        assertEquals(0, memory(20106));
    }
}
