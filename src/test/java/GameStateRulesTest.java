/*
 * Checks GameState's slot rules through reflection alone. Before each test a fresh instance is
 * built with sound enabled and given its slots; each test then loads them with loadNext, drives
 * play, stop, pause and the enable switches by name, and reads the results through isPlaying. The
 * MIDlet is started once per JVM so that its class loader, which holds GameState and the MIDI
 * resources, can be used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/**
 * GameState's slot rules, on a GameState made by the MIDlet's class loader and given the slots
 * loadResources gives it: s0.mid and s3.mid..s7.mid play once, slots 1, 2 and 8..14 have no sound.
 * With no audio device (as in CI) MicroEmulator keeps a started MIDI player STARTED until it is
 * stopped, so isPlaying shows what was started.
 */
public class GameStateRulesTest extends EmulatorHarness {
    static Object sounds;

    /**
     * Takes the first public method with this name and argument count, so play(int) and play() are
     * told apart only by how many arguments are passed.
     */
    static Object sound(String name, Object... args) throws Exception {
        for (Method m : sounds.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(sounds, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean playing(int slot) throws Exception {
        return (Boolean) sound("isPlaying", slot);
    }

    @Before
    public void gameStateWithTheGamesSlots() throws Exception {
        // Only the first test in the JVM starts the MIDlet; later tests reuse its class loader.
        if (midlet == null) {
            start();
        }
        sounds = midlet.getClass().getClassLoader().loadClass("GameState").getConstructor(boolean.class).newInstance(true);
        String[] names = new String[15];
        for (int i : new int[] {0, 3, 4, 5, 6, 7}) {
            names[i] = "s" + i + ".mid";
        }
        // Slots 0..7 get 1 and play once; slots 8..14 get 0, which would make them loop, but they
        // have no names.
        int[] once = {1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        sound("loadSounds", names, new int[15], new int[15], once);
    }

    static void loadAll() throws Exception {
        // Each call loads one slot and returns 1; the sixteenth call returns 0 and ends the loop.
        while ((Integer) sound("loadNext") > 0) {
        }
    }

    @Test
    public void loadNextLoadsOneSlotPerCallThenReturnsZero() throws Exception {
        for (int i = 0; i < 15; i++) {
            assertEquals(1, sound("loadNext"));
        }
        assertEquals(0, sound("loadNext"));
        assertEquals(0, sound("loadNext"));
    }

    @Test
    public void eachSlotPlaysAndStopsOnItsOwnAndEmptySlotsDoNothing() throws Exception {
        loadAll();
        sound("play", 0);
        sound("play", 3);
        sound("play", 1);
        sound("play", 14);
        assertTrue(playing(0));
        assertTrue(playing(3));
        assertFalse(playing(1));
        assertFalse(playing(14));
        sound("stop", 0);
        sound("stop", 1);
        assertFalse(playing(0));
        assertTrue(playing(3));
        sound("stopAll");
        assertFalse(playing(3));
    }

    @Test
    public void disablingStopsWhatPlaysAndBlocksPlay() throws Exception {
        loadAll();
        sound("play", 4);
        sound("disableSound");
        assertFalse(playing(4));
        sound("play", 5);
        assertFalse(playing(5));
        sound("enableSound");
        sound("play", 5);
        assertTrue(playing(5));
    }

    @Test
    public void pauseAndStopAreResumedByPlayButResetForgets() throws Exception {
        loadAll();
        sound("play", 3);
        sound("play", 6);
        // stop(6) clears slot 6's paused flag, and pause() skips slot 6 because it is no longer
        // STARTED, so play() leaves it stopped.
        sound("stop", 6);
        sound("pause");
        assertFalse(playing(3));
        sound("play");
        assertTrue(playing(3));
        assertFalse(playing(6));
        sound("stop");
        assertFalse(playing(3));
        sound("play");
        assertTrue(playing(3));
        sound("pause");
        // reset() runs stopAll, whose stop(i) clears every paused flag, so the next play() has
        // nothing to resume.
        sound("reset");
        sound("play");
        assertFalse(playing(3));
    }
}
