import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules MenuTest and TextPageTest rest on: menuNavigate and selectFirstEnabled skip disabled
 * entries of the main menu and wrap; scrollText keeps scrollOffset between 0 and the line count
 * minus the visible lines. Run on the title screen, which leaves index and scrollOffset alone.
 */
public class MenuRulesTest extends EmulatorHarness {

    @BeforeClass
    public static void title() throws Exception {
        openTitle();
    }

    static int index() throws Exception {
        return (Integer) field("index");
    }

    static int navigate(int menu, int keyCode, int gameAction) throws Exception {
        return (Integer) call("menuNavigate", menu, keyCode, gameAction);
    }

    @Test(timeout = 20000) // a broken skip loop spins for ever
    public void navigationSkipsDisabledEntriesAndWraps() throws Exception {
        // Main menu: 0, 2 and 8 are disabled.
        boolean[] enabled = (boolean[]) field("enabled"), saved = enabled.clone();
        assertEquals("[false, true, false, true, true, true, true, true, false, true]", Arrays.toString(enabled));
        call("selectFirstEnabled");
        assertEquals(1, index());
        assertEquals(-1, navigate(0, UP, Canvas.UP));
        assertEquals(9, index());
        navigate(0, DOWN, Canvas.DOWN);
        assertEquals(1, index());
        navigate(0, Canvas.KEY_NUM8, 0);
        assertEquals(3, index());
        navigate(0, Canvas.KEY_NUM2, 0);
        assertEquals(1, index());
        setField("index", 7);
        navigate(0, DOWN, Canvas.DOWN);
        assertEquals(9, index());
        assertEquals(-1, navigate(0, LEFT, Canvas.LEFT));
        assertEquals(9, navigate(0, FIRE, Canvas.FIRE));
        assertEquals(9, index());

        // During a game Start New Game is disabled too.
        enabled[1] = false;
        call("selectFirstEnabled");
        assertEquals(3, index());
        navigate(0, UP, Canvas.UP);
        assertEquals(9, index());
        Arrays.fill(enabled, false);
        call("selectFirstEnabled");
        assertEquals(0, index());
        System.arraycopy(saved, 0, enabled, 0, saved.length);

        // The pause box (1) and the confirmation (2) skip nothing, and fire puts the cursor back on 0.
        setField("index", 0);
        navigate(1, UP, Canvas.UP);
        assertEquals(1, index());
        navigate(2, DOWN, Canvas.DOWN);
        assertEquals(0, index());
        navigate(2, DOWN, Canvas.DOWN);
        assertEquals(1, navigate(2, FIRE, Canvas.FIRE));
        assertEquals(0, index());
    }

    @Test
    public void scrollingStaysWithinThePage() throws Exception {
        Object text = field("localizedText");
        String[][] pages = (String[][]) text.getClass().getField("helpTexts").get(text);
        int visible = (((Canvas) field("canvas")).getHeight() - 4) / ((Font) field("font")).getHeight() - 1;

        setField("menuId", 4); // How to Play, longer than the screen
        int last = pages[1].length - visible;
        setField("scrollOffset", 0);
        call("scrollText", UP, Canvas.UP);
        assertEquals(0, field("scrollOffset"));
        for (int i = 0; i < pages[1].length; i++) call("scrollText", DOWN, Canvas.DOWN);
        assertEquals(last, field("scrollOffset"));
        call("scrollText", LEFT, Canvas.LEFT);
        assertEquals(last, field("scrollOffset"));
        call("scrollText", Canvas.KEY_NUM2, 0);
        assertEquals(last - 1, field("scrollOffset"));

        setField("menuId", 3); // Summary fits on the screen: it does not scroll
        setField("scrollOffset", 0);
        call("scrollText", DOWN, Canvas.DOWN);
        assertEquals(0, field("scrollOffset"));
        setField("menuId", 0);
    }
}
