import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;

/** The loading bar fills while the data files load, and the title screen follows. */
public class StartTest extends EmulatorHarness {

    @After
    public void exit() throws Exception {
        press(SOFT_RIGHT); // Exit on the title, so that the next test starts a new MIDlet
    }

    @Test
    public void loadingBarFillsThenTitle() throws Exception {
        startToSelector();
        press(FIRE);
        // bar[0]: last value seen on the loading screen, bar[1]: values seen between 0 and 328
        int[] bar = {0, 0};
        waitFor("the title", () -> {
            int id = screenId(), progress = (Integer) field("loadProgress");
            if (id == 1) {
                assertTrue("the bar never shrinks", progress >= bar[0]);
                if (progress > 0 && progress < 328) bar[1]++;
                bar[0] = progress;
            }
            return id == 2;
        });
        assertTrue("the bar was seen filling", bar[1] > 0);
        assertEquals(328, field("loadProgress"));

        byte[] rom = Files.readAllBytes(Paths.get("target/classes/rom.bin"));
        assertArrayEquals(Arrays.copyOf(rom, 16384), Arrays.copyOf((byte[]) field("memory"), 16384));
        byte[] daa = Files.readAllBytes(Paths.get("target/classes/daa.bin"));
        int[] table = (int[]) field("daaTable");
        for (int i = 0; i < 2048; i++) {
            assertEquals("daa.bin entry " + i, (daa[2 * i] << 8) + (daa[2 * i + 1] & 0xff), table[i]);
        }
        for (Object image : (Object[]) field("images")) {
            assertNotNull("an image from png.dat", image);
        }
        assertNotNull(field("logo"));
        assertNotNull(field("spriteSheet"));
        assertNotNull(field("backgroundImage"));
        byte[][] sounds = (byte[][]) of(field("sounds"), "data");
        for (int slot : new int[] {0, 3, 4, 5, 6, 7}) {
            assertArrayEquals("s" + slot + ".mid", Files.readAllBytes(Paths.get("target/classes/s" + slot + ".mid")), sounds[slot]);
        }
    }

    /** A screen shorter than 252 pixels takes the 233-pixel compact field, centred in its height. */
    @Test
    public void shortScreenCentresTheCompactField() throws Exception {
        device = new String[] {"320", "240"};
        openTitle();
        assertTrue((Boolean) field("compactScreen"));
        assertEquals((((Canvas) field("canvas")).getHeight() - 233) >> 1, field("offsetY"));
    }
}
