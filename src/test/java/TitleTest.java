import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * The title shows the stored high score and the blinking prompt; after its countdown the
 * attract sequence and the demo game run on their own; a digit in the demo returns to the title,
 * and fire on the title starts a game.
 */
public class TitleTest extends EmulatorHarness {

    @Test
    public void titleAttractDemoAndStart() throws Exception {
        startToSelector();
        // A high score of 12345 stored by an earlier game, before the game reads the store.
        RecordStore store = RecordStore.openRecordStore("Pacman", true);
        store.addRecord(new byte[] {'P', 1, 0x39, 0x30, 0, 0, 0, 0}, 0, 8);
        store.closeRecordStore();
        press(FIRE);
        waitForScreen(2);
        assertArrayEquals(new byte[] {0x39, 0x30, 0, 0}, java.util.Arrays.copyOfRange((byte[]) field("settings"), 2, 6));
        waitFor("the high score digits in the top row", () -> {
            int[] digits = {5, 4, 3, 2, 1, 0x40};
            for (int i = 0; i < 6; i++) if (memory(17389 + i) != digits[i]) return false;
            return true;
        });

        // The red prompt shows for 1000 of every 1500 ms of the countdown.
        boolean[] seen = new boolean[2];
        Image image = Image.createImage(240, 320);
        int[] pixels = new int[240 * 320];
        waitFor("the prompt shown and hidden", () -> {
            long before = (Long) field("delayMillis");
            display().paint(image.getGraphics());
            long after = (Long) field("delayMillis");
            boolean shown = (10000 - before) % 1500 < 1000;
            if (shown == (10000 - after) % 1500 < 1000) {
                image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
                int red = 0;
                for (int p : pixels) if ((p & 0xffffff) == 0xff0000) red++;
                assertEquals("prompt at " + before + " ms", shown, red > 0);
                seen[shown ? 1 : 0] = true;
            }
            return seen[0] && seen[1];
        });

        waitForScreen(3);
        press(LEFT); // neither fire nor a digit: the attract sequence goes on
        int step = memory(0x4E02);
        waitFor("the next attract step", () -> {
            assertEquals(3, screenId());
            return memory(0x4E02) > step;
        });
        waitFor("the demo game", () -> memory(0x4E02) == 0x23 && memory(0x4E04) == 3);
        press(Canvas.KEY_NUM5);
        waitFor("the title", () -> {
            assertNotEquals("the demo must not play out to its end", 7, memory(0x4E04));
            return screenId() == 2;
        });
        press(FIRE);
        waitForScreen(4);
    }
}
