import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * '*' toggles sound on the title and game screens, the setting is kept in the record and
 * restored at the next start, and game events reach GameState. With no audio device (as in CI)
 * MicroEmulator keeps a started MIDI player STARTED until it is stopped, so isPlaying shows it.
 */
public class SoundTest extends EmulatorHarness {

    static boolean soundEnabled() throws Exception {
        return (Boolean) of(field("sounds"), "enabled");
    }

    static boolean playing(int slot) throws Exception {
        Object sounds = field("sounds");
        return (Boolean) sounds.getClass().getMethod("isPlaying", int.class).invoke(sounds, slot);
    }

    @Test
    public void starTogglesSoundKeptAcrossRestartAndGameEventsReachGameState() throws Exception {
        openTitle();
        assertEquals(1, record("Pacman")[1]);
        press(STAR);
        assertEquals(0, record("Pacman")[1]);
        assertFalse(soundEnabled());
        press(STAR);
        assertEquals(1, record("Pacman")[1]);
        assertTrue(soundEnabled());

        // Starting a game sets the start-tune register, and updateSounds plays slot 0 (s0.mid).
        press(FIRE);
        waitForScreen(4);
        waitFor("the start tune", () -> playing(0));
        press(STAR);
        assertEquals(0, record("Pacman")[1]);
        assertFalse(playing(0));

        // The Title confirm box ignores '*'.
        press(SOFT_RIGHT);
        waitForScreen(10);
        press(STAR);
        assertEquals(0, record("Pacman")[1]);
        press(FIRE);
        waitForScreen(2);
        press(SOFT_RIGHT); // Exit

        openTitle(); // again, over the same record stores
        assertEquals(0, ((byte[]) field("settings"))[1]);
        assertFalse(soundEnabled());
        press(FIRE);
        waitFor("play to begin", () -> memory(19968) == 3);
        assertEquals(1, memory(0x4ECC));
        assertFalse(playing(0));
    }
}
