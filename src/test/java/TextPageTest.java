import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import org.junit.Test;

/** The five text pages show, scroll line by line with up/down and a held key, and Back returns. */
public class TextPageTest extends EmulatorHarness {

    /** The lines of the page drawn now. */
    static String[] page() throws Exception {
        Object text = field("localizedText");
        String[][] pages = (String[][]) text.getClass().getField("helpTexts").get(text);
        return pages[(Integer) call("textPageIndex", field("menuId"))];
    }

    static int scroll() throws Exception {
        return (Integer) field("scrollOffset");
    }

    @Test
    public void pagesShowScrollAndReturn() throws Exception {
        openTitle();
        press(SOFT_LEFT);
        waitForScreen(9);
        Set<String[]> pages = new HashSet<>();
        for (String entry : new String[] {"Summary", "How to Play", "Detailed Controls", "Tips", "About"}) {
            press(DOWN);
            assertEquals(entry, MenuTest.selected());
            press(FIRE);
            assertEquals(6, screenId());
            pages.add(page());
            if (entry.equals("How to Play")) scrollHowToPlay();
            press(SOFT_RIGHT); // Back
            assertEquals(9, screenId());
        }
        assertEquals(5, pages.size());

        // About names the MIDlet, its vendor and version from the application properties.
        press(FIRE);
        List<String> about = Arrays.asList(page());
        assertTrue(about.contains("%C%" + midlet.getAppProperty("MIDlet-Name")));
        assertTrue(about.contains("%C%" + midlet.getAppProperty("MIDlet-Vendor")));
        assertTrue(about.contains("%C%Version " + midlet.getAppProperty("MIDlet-Version")));
    }

    /** How to Play is longer than the screen. */
    static void scrollHowToPlay() throws Exception {
        Canvas canvas = (Canvas) field("canvas");
        int last = page().length - ((canvas.getHeight() - 4) / ((Font) field("font")).getHeight() - 1);
        assertTrue(last > 2);
        repeat(DOWN);
        assertEquals(1, scroll());
        press(LEFT); // the page ignores left
        assertEquals(1, scroll());
        display().keyPressed(DOWN); // held: the run loop goes on scrolling until the last line shows
        waitFor("the last line", () -> scroll() == last);
        display().keyReleased(DOWN);
        flush(display());
        repeat(UP);
        assertEquals(last - 1, scroll());
    }
}
