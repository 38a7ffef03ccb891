import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LocalizedText's reading of the real local.txt: language and country suffixes, continued lines
 * and comments. Built through the MIDlet's class loader, as the game builds it.
 */
public class TextParsingTest extends EmulatorHarness {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    static Object text(String langCode) throws Exception {
        return Class.forName("LocalizedText", true, midlet.getClass().getClassLoader())
                .getConstructor(String.class).newInstance(langCode);
    }

    static Object get(Object text, String name) throws Exception {
        return text.getClass().getField(name).get(text);
    }

    @Test
    public void languageAndCountrySuffixes() throws Exception {
        assertEquals("Press Center to Start", get(text("en"), "pressCenter"));
        assertEquals("Touche centrale pour jouer", get(text("fr"), "pressCenter"));
        // Key_fr entries (read as ISO-8859-1) serve fr-FR too, as local.txt has no Key_fr_FR.
        Object frFR = text("fr-FR");
        assertEquals("fr", frFR.getClass().getMethod("getLanguage").invoke(frFR));
        assertEquals("\u00c0 propos", get(frFR, "about"));
        // A language without entries of its own gets the unsuffixed ones.
        assertEquals("Exit", get(text("de"), "softkeyEnd"));
    }

    @Test
    public void continuedLinesAndComments() throws Exception {
        Object en = text("en");
        String[][] help = (String[][]) get(en, "helpTexts");
        assertArrayEquals(new String[] {"%C%--Play Tips--", "",
                "For best results, try turning slightly before you reach the next maze intersection."}, help[3]);
        assertEquals(3, help[0].length);
        assertEquals("%C%R\u00c9SUM\u00c9", ((String[][]) get(text("fr"), "helpTexts"))[0][0]);
        // "!" inside a value is kept: only at the start of a line does it start a comment.
        assertEquals("NEW RECORD!", get(en, "newRecord"));
        assertEquals("RECORD !", get(text("fr"), "newRecord"));
    }

    /** An indented line whose first word is wider than the page breaks after that word. */
    @Test(timeout = 20000)
    public void indentedWordWiderThanThePage() throws Exception {
        Object en = text("en");
        String[][] help = (String[][]) get(en, "helpTexts");
        help[4][7] = help[4][8] = help[4][9] = "%C%x"; // as updateAppInfoText fills them
        Font font = (Font) field("font"); // the font the game wraps its pages with
        en.getClass().getMethod("wrapText", Font.class, int.class).invoke(en, font, font.stringWidth(" Movement:"));
        help = (String[][]) get(en, "helpTexts");
        assertTrue(Arrays.asList(help[2]).contains(" Movement:"));
    }
}
