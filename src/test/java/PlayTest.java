import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * One game played with the keys. The player's pixel position is 0x4D08 (X, down = row m*8+4)
 * and 0x4D09 (Y, left = column n*8+4); a maze cell is 0x4000 + n*32 + m (tools/MakeRom.java).
 * Where playing it out would take minutes, memory is set up and the game's code does the rest.
 */
public class PlayTest extends EmulatorHarness {
    static final int X = 0x4D08, Y = 0x4D09, DOT = 16, ENERGIZER = 20, EATEN = 0x40;

    static int cell(int n, int m) {
        return 0x4000 + n * 32 + m;
    }

    static void poke(int address, int value) throws Exception {
        ((byte[]) field("memory"))[address] = (byte) value;
    }

    /** The BCD score at 0x4E80..0x4E82. */
    static int score() throws Exception {
        return Integer.parseInt(String.format("%02x%02x%02x", memory(0x4E82), memory(0x4E81), memory(0x4E80)));
    }

    static void at(int m, int n) throws Exception {
        waitFor("the player at row " + m + ", column " + n, () -> memory(X) == m * 8 + 4 && memory(Y) == n * 8 + 4);
    }

    /**
     * Puts ghost 1 on the player's cell, heading right, until the byte at until is set: pixels
     * 0x4D00, cell 0x4D31, the cell ahead 0x4D0A, vector 0x4D14 and the next one 0x4D1E, and their
     * direction codes 0x4D28 and 0x4D2C (0 = right, vector 0,-1).
     */
    static void ghostOnPlayer(int until) throws Exception {
        waitFor("ghost 1 to meet the player", () -> {
            if (memory(until) != 0) return true;
            int tx = memory(0x4D39), ty = memory(0x4D3A);
            int[] ghost = { 0x4D00, memory(X), 0x4D01, memory(Y), 0x4D31, tx, 0x4D32, ty, 0x4D0A, tx, 0x4D0B, ty - 1,
                    0x4D14, 0, 0x4D15, 0xFF, 0x4D1E, 0, 0x4D1F, 0xFF, 0x4D28, 0, 0x4D2C, 0 };
            for (int i = 0; i < ghost.length; i += 2) poke(ghost[i], ghost[i + 1]);
            return false;
        });
    }

    @Test
    public void play() throws Exception {
        openTitle();
        press(FIRE);
        waitForScreen(4);
        waitFor("play", () -> memory(0x4E04) == 3);
        assertEquals(3, memory(0x4E14));

        // 6 steers right (Y falls) from the start in row 24: the dot at column 12 is eaten and the
        // wall at column 11 stops the player, who keeps pushing against it
        press('6');
        waitFor("ghost 2 out of its house (row 15) in row 12", () -> memory(0x4D02) == 12 * 8 + 4);
        at(24, 12);
        int t = memory(0x4DCE); // counts ticks
        waitFor("30 ticks", () -> (memory(0x4DCE) - t & 0xFF) >= 30);
        assertEquals("Y at the wall", 12 * 8 + 4, memory(Y));
        assertEquals(24 * 8 + 4, memory(X));
        assertEquals(EATEN, memory(cell(12, 24)));
        assertEquals(10, score());
        assertEquals(1, memory(0x4E0E));

        // up, through an energizer put on the dot in row 22, to the wall above row 21
        poke(cell(12, 22), ENERGIZER);
        press(UP);
        at(21, 12);
        assertEquals(EATEN, memory(cell(12, 22)));
        waitFor("3 dots and an energizer scored", () -> score() == 80);
        assertEquals(4, memory(0x4E0E));
        assertEquals("ghosts blue", 1, memory(0x4DA6));
        assertEquals("ghost 1 blue", 1, memory(0x4DA7));
        // blue ghost 1, moved onto the player, is eaten for 200
        ghostOnPlayer(0x4DD0); // ghosts eaten in this blue time
        waitFor("200 for the ghost", () -> score() == 280);
        assertEquals(3, memory(0x4E14));

        // the fruit comes at 70 dots: 69 are counted eaten, the next dot brings it
        poke(0x4E0E, 69);
        press(RIGHT);
        waitFor("the fruit", () -> memory(0x4DD4) != 0);
        assertEquals(0x94, memory(0x4DD2));
        assertEquals(0x80, memory(0x4DD3));
        // up column 11, then left along row 18 through the fruit
        press(UP);
        waitFor("the player above row 21", () -> memory(X) < 21 * 8);
        press(LEFT);
        waitFor("the fruit eaten", () -> memory(0x4DD4) == 0);
        waitFor("100 for the fruit and 10 for a dot", () -> score() == 390);

        // the player stops at the end of row 18. All dots but the one above him are eaten (243
        // counted); eating it clears the level.
        at(18, 24);
        for (int n = 2; n <= 29; n++) {
            for (int m = 1; m <= 31; m++) {
                int c = memory(cell(n, m));
                if ((c == DOT || c == ENERGIZER) && cell(n, m) != cell(24, 17)) poke(cell(n, m), EATEN);
            }
        }
        poke(0x4E0E, 243);
        press('2');
        waitFor("level 2", () -> memory(0x4E13) == 1);
        waitFor("play again", () -> memory(0x4E04) == 3);
        assertEquals(DOT, memory(cell(24, 17)));
        assertEquals(0, memory(0x4E0E));

        // at the start the player goes left by himself to the wall at column 20; ghost 1, moved
        // onto him, costs a life
        at(24, 19);
        ghostOnPlayer(0x4DA4); // the ghost that caught the player
        waitFor("a life lost", () -> memory(0x4E14) == 2);
        waitFor("play again", () -> memory(0x4E04) == 3);

        // with the last life, the ghosts chase (0x4DC1: the scatter/chase step, 7 = chase for
        // good) and catch the player at the wall; the game ends
        poke(0x4E14, 1);
        poke(0x4DC1, 7);
        waitFor("the game over", () -> memory(0x4E00) == 1);
        assertEquals(0, memory(0x4E14));
        waitFor("the title", () -> screenId() == 7 || screenId() == 2);
    }
}
