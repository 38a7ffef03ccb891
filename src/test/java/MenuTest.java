import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The Menu soft key opens the main menu; up/down skip disabled entries, fire acts, Back leaves. */
public class MenuTest extends EmulatorHarness {

    /** The entries the main menu draws: those of menu 0 that are enabled. */
    static List<String> shownEntries() throws Exception {
        String[] labels = ((String[][]) field("labels"))[0];
        boolean[] enabled = (boolean[]) field("enabled");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            if (enabled[i]) shown.add(labels[i]);
        }
        return shown;
    }

    static String selected() throws Exception {
        return ((String[][]) field("labels"))[0][(Integer) field("index")];
    }

    @Test
    public void menuOpensPagesStartsAGameAndBackLeaves() throws Exception {
        openTitle();
        press(SOFT_LEFT);
        waitForScreen(9);
        assertEquals(Arrays.asList("Start New Game", "Summary", "How to Play", "Detailed Controls", "Tips", "About", "Exit"),
                shownEntries());
        assertEquals("Start New Game", selected());

        press(LEFT); // the menu ignores left
        assertEquals(9, screenId());
        assertEquals("Start New Game", selected());

        press(DOWN);
        assertEquals("Summary", selected());
        press(FIRE);
        assertEquals(6, screenId());
        press(SOFT_RIGHT); // Back to the menu
        assertEquals(9, screenId());
        press(SOFT_RIGHT); // Back to the title
        assertEquals(2, screenId());

        press(SOFT_LEFT);
        waitForScreen(9);
        press(FIRE); // Start New Game
        waitForScreen(4);
    }
}
