import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * writeMemory: only 0x4000..0x7FFF is written, and a changed byte of the video memory
 * (0x4000..0x47FF, tiles and their colours) marks its tile in dirtyTiles. The game thread waits
 * in the language selector meanwhile, so only these calls touch memory.
 */
public class MemoryRulesTest extends EmulatorHarness {
    static byte[] mem;

    @BeforeClass
    public static void parkGame() throws Exception {
        start();
        mem = (byte[]) field("memory");
    }

    @Test
    public void onlyRamIsWritten() throws Exception {
        call("writeMemory", 0x3FFF, 7); // rom
        call("writeMemory", 0x8000, 7); // past the end: dropped, no exception
        call("writeMemory", 0x4000, 8);
        call("writeMemory", 0x7FFF, 9);
        assertEquals(0, mem[0x3FFF]);
        assertEquals(8, mem[0x4000]);
        assertEquals(9, mem[0x7FFF]);
    }

    @Test
    public void changedVideoBytesMarkTheirTile() throws Exception {
        boolean[] dirty = (boolean[]) field("dirtyTiles");
        Arrays.fill(dirty, false);
        call("writeMemory", 0x4612, 5); // the colour of tile 0x212
        assertTrue(dirty[0x212]);
        dirty[0x212] = false;
        call("writeMemory", 0x4612, 5); // unchanged
        assertFalse(dirty[0x212]);
        call("writeMemory", 0x4212, 5); // the tile itself
        assertTrue(dirty[0x212]);
        dirty[0x212] = false;
        call("writeMemory", 0x4A12, 5); // not video memory
        assertEquals(5, mem[0x4A12]);
        for (boolean d : dirty) assertFalse(d);
    }
}
