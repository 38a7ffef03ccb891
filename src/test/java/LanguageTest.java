import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The selector lists en and fr from the JAD, up/down/fire picks one, the choice is kept in
 * "LanguageSelect" and preselected at the next start, and the texts follow it.
 */
public class LanguageTest extends EmulatorHarness {

    @Test
    public void frenchThenEnglishAtTheNextStart() throws Exception {
        Locale.setDefault(Locale.ENGLISH); // the device language, which picks the first preselection
        Object selector = selector();
        assertArrayEquals(new String[] {"English", "Fran\u00e7ais"}, (String[]) of(selector, "names"));
        assertEquals(0, of(selector, "selected"));
        press(LEFT); // not a selector key
        assertEquals(0, of(selector, "selected"));
        press(DOWN);
        press(DOWN); // wraps to the top
        press(UP); // wraps to the bottom
        assertEquals(1, of(selector, "selected"));
        press(FIRE);
        waitForScreen(2);
        assertArrayEquals(new byte[] {1}, record("LanguageSelect"));
        assertTexts("Touche centrale pour jouer", "Quitter", "Nouvelle partie", "@@RECORD@@");

        press(SOFT_RIGHT); // Quitter
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        selector = selector();
        assertEquals("French is preselected", 1, of(selector, "selected"));
        press(UP);
        press(FIRE);
        waitForScreen(2);
        assertArrayEquals(new byte[] {0}, record("LanguageSelect"));
        assertTexts("Press Center to Start", "Exit", "Start New Game", "HIGH@SCORE");
    }

    /** Starts the MIDlet and returns its LanguageSelector once it waits for a key. */
    static Object selector() throws Exception {
        startToSelector();
        return field("languageSelector");
    }

    /** The title prompt, the right soft key, the first menu entry and the top row caption. */
    static void assertTexts(String prompt, String exit, String start, String caption) throws Exception {
        assertEquals(prompt, of(field("localizedText"), "pressCenter"));
        assertEquals(exit, ((Command) ((Vector<?>) field("commandList")).elementAt(1)).getLabel());
        assertEquals(start, ((String[][]) field("labels"))[0][1]);
        // The caption bytes at 0x3715 (rom.bin, patched for French), drawn right to left from 0x43D4.
        waitFor("the caption in the top row", () -> {
            for (int i = 0; i < 10; i++) {
                assertEquals(caption.charAt(i), memory(0x3715 + i));
                if (memory(0x43D4 - i) != caption.charAt(i)) return false;
            }
            return true;
        });
    }
}
