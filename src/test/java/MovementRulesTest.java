import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player's move (movePacman) on a maze set up in memory. The game thread waits in the
 * language selector meanwhile, so only these calls touch memory. A cell is 0x4000 + n*32 + m;
 * the player's pixels are 0x4D08 (X = m*8+4) and 0x4D09 (Y = n*8+4), his cell 0x4D39/0x4D3A.
 */
public class MovementRulesTest extends EmulatorHarness {
    static final int WALL = 0xD0, DOT = 16, ENERGIZER = 20, BLANK = 0x40;
    static final int UP_BIT = 2, DOWN_BIT = 64; // inputBits as the keys set them
    static byte[] mem;

    static int cell(int n, int m) {
        return 0x4000 + n * 32 + m;
    }

    @BeforeClass
    public static void parkGame() throws Exception {
        start();
        mem = (byte[]) field("memory");
        // the direction vectors (dX, dY) of the rom: 0 right, 1 down, 2 left, 3 up
        int[] vectors = { 0, 0xFF, 1, 0, 0, 1, 0xFF, 0 };
        for (int i = 0; i < 8; i++) mem[0x32FF + i] = (byte) vectors[i];
        ((int[]) field("speedPatterns"))[0] = -1; // the player's speed pattern: a step every call
        mem[0x4E00] = 3; // playing
        mem[0x4E04] = 3;
        mem[0x4C80] = (byte) 0xC0; // the queue of script ops at 0x4CC0
        mem[0x4C81] = 0x4C;
        // the player at n=10, m=10, going left (direction 2) against a wall; a wall above too,
        // and a dot below
        mem[cell(11, 10)] = (byte) WALL;
        mem[cell(10, 9)] = (byte) WALL;
        mem[cell(10, 10)] = BLANK;
        mem[cell(10, 11)] = DOT;
        mem[cell(10, 12)] = ENERGIZER;
        place(10 * 8 + 4, 10 * 8 + 4);
        mem[0x4D1C] = 0; // current vector (19740): left
        mem[0x4D1D] = 1;
        mem[0x4D30] = 2; // current direction (19760)
    }

    static void place(int x, int y) {
        mem[0x4D08] = (byte) x;
        mem[0x4D09] = (byte) y;
        mem[0x4D39] = (byte) ((x >> 3) + 32);
        mem[0x4D3A] = (byte) ((y >> 3) + 30);
        mem[0x4D9D] = -1; // no stall
    }

    static int x() {
        return mem[0x4D08] & 0xFF;
    }

    static int y() {
        return mem[0x4D09] & 0xFF;
    }

    @Test
    public void wallsBlockAndDotsAreEaten() throws Exception {
        // no key: the wall ahead stops him; up, into a wall, changes nothing either
        setField("inputBits", 0);
        call("movePacman");
        assertEquals(84, x());
        assertEquals(84, y());
        setField("inputBits", UP_BIT);
        call("movePacman");
        assertEquals(84, x());
        assertEquals(84, y());

        // down is open: one pixel a call; entering the dot's cell (X 88) eats it
        setField("inputBits", DOWN_BIT);
        for (int i = 0; i < 3; i++) call("movePacman");
        assertEquals(87, x());
        assertEquals(84, y());
        assertEquals(DOT, mem[cell(10, 11)]);
        call("movePacman");
        assertEquals(88, x());
        assertEquals(BLANK, mem[cell(10, 11)]);
        assertEquals(1, mem[0x4E0E]); // dots eaten
        assertEquals(1, mem[0x4D9D]); // a dot stalls him for two calls
        assertEquals(25, mem[0x4CC0]); // op 25 (add points) queued with 0: a dot's 10
        assertEquals(0, mem[0x4CC1]);
        call("movePacman");
        call("movePacman");
        assertEquals(88, x());
        call("movePacman");
        assertEquals(89, x());

        // one pixel before the energizer's cell: eating it turns the ghosts blue
        place(95, 84);
        call("movePacman");
        assertEquals(96, x());
        assertEquals(BLANK, mem[cell(10, 12)]);
        assertEquals(2, mem[0x4E0E]);
        assertEquals(6, mem[0x4D9D]);
        assertEquals(25, mem[0x4CC2]); // op 25 with 1: an energizer's 50
        assertEquals(1, mem[0x4CC3]);
        assertEquals(1, mem[0x4DA6]); // blue
    }
}
