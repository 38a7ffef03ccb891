import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From the pause box the Title soft key asks to confirm; No returns to the pause box, Yes ends the game. */
public class TitleReturnTest extends EmulatorHarness {

    @Test
    public void titleAsksAndYesEndsTheGame() throws Exception {
        openTitle();
        press(FIRE);
        waitForScreen(4);
        waitFor("points", () -> memory(0x4E80) != 0);
        press(SOFT_LEFT); // Pause
        waitForScreen(5);
        int[] game = PauseTest.game();

        press(SOFT_RIGHT); // Title
        assertEquals(10, screenId());
        press(SOFT_LEFT); // the confirmation has no soft keys
        assertEquals(10, screenId());
        press(DOWN);
        press(FIRE); // No
        assertEquals(5, screenId());
        assertArrayEquals(game, PauseTest.game());

        press(SOFT_RIGHT);
        assertEquals(10, screenId());
        press(FIRE); // Yes
        waitForScreen(2); // the title shows only once no game is running
    }
}
