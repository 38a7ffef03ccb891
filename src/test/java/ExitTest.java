import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, from the title's right soft key or from the menu's last entry, saves the record and ends the MIDlet. */
public class ExitTest extends EmulatorHarness {

    @Test
    public void softKeyAndMenuEntry() throws Exception {
        openTitle();
        setScore(0x30, 0x39); // as if a game had just set a record of 0x3930 points
        press(SOFT_RIGHT);
        assertExitSaved(0x30, 0x39);

        openTitle();
        press(SOFT_LEFT);
        waitForScreen(9);
        press(SOFT_LEFT); // the blank left soft key of the menu does nothing
        assertEquals(9, screenId());
        setScore(0x12, 0x34);
        press(UP); // wraps from the first entry to Exit
        press(FIRE);
        assertExitSaved(0x12, 0x34);
    }


    /** Puts a high score into the game's settings; playing one out would take minutes. */
    static void setScore(int low, int high) throws Exception {
        byte[] settings = (byte[]) field("settings");
        settings[2] = (byte) low;
        settings[3] = (byte) high;
    }

    static void assertExitSaved(int low, int high) throws Exception {
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue((Boolean) field("exiting"));
        assertArrayEquals(new byte[] {(byte) low, (byte) high}, Arrays.copyOfRange(record("Pacman"), 2, 4));
    }
}
