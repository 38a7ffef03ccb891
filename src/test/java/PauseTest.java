import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** The Pause soft key or the host hiding the MIDlet stops play; Resume goes on where it stopped. */
public class PauseTest extends EmulatorHarness {

    static int[] bytes(int address, int count) throws Exception {
        int[] b = new int[count];
        for (int i = 0; i < count; i++) b[i] = memory(address + i);
        return b;
    }

    /** The player's position, the score and the game state bytes. */
    static int[] game() throws Exception {
        int[] b = new int[13];
        System.arraycopy(bytes(0x4D08, 2), 0, b, 0, 2);
        System.arraycopy(bytes(0x4E80, 3), 0, b, 2, 3);
        System.arraycopy(bytes(0x4E00, 8), 0, b, 5, 8);
        return b;
    }

    /** The ghosts' positions. */
    static int[] ghosts() throws Exception {
        return bytes(0x4D00, 8);
    }

    @Test
    public void pauseStopsPlayAndResumeGoesOn() throws Exception {
        openTitle();
        press(FIRE);
        waitForScreen(4);
        // With no key pressed the player runs from its start until a wall stops it, eating dots on
        // the way; from then on only the ghosts move, so the player's position stays put.
        waitFor("the player to stop at a wall", () -> {
            int[] before = bytes(0x4D08, 2);
            Thread.sleep(200);
            return memory(0x4E80) != 0 && memory(0x4E04) == 3 && Arrays.equals(before, bytes(0x4D08, 2));
        });

        // The host hides the MIDlet (e.g. a call screen) and shows it again.
        Displayable canvas = display().getCurrent();
        display().setCurrent(new Form(""));
        waitForScreen(5);
        display().setCurrent(canvas);
        flush(display());
        resumesWhereItStopped(FIRE); // the Resume entry

        press(SOFT_LEFT); // Pause
        waitForScreen(5);
        press(DOWN);
        press(FIRE); // the Menu entry opens the main menu, with no new game during a game
        waitForScreen(9);
        assertFalse(MenuTest.shownEntries().contains("Start New Game"));
        press(SOFT_RIGHT); // Back
        waitForScreen(5);
        resumesWhereItStopped(SOFT_LEFT); // the Resume soft key
    }

    /** On the pause box play stays stopped; the key resumes it with nothing changed. */
    static void resumesWhereItStopped(int key) throws Exception {
        int[] game = game(), ghosts = ghosts();
        press(LEFT); // the pause box ignores left
        Thread.sleep(300);
        assertEquals(5, screenId());
        assertArrayEquals(ghosts, ghosts());
        press(key);
        assertEquals(4, screenId());
        assertArrayEquals(game, game());
        waitFor("the ghosts to move on", () -> !Arrays.equals(ghosts, ghosts()));
        assertArrayEquals(game, game());
    }
}
