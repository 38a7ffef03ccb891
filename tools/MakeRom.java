import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Writes src/main/resources/rom.bin (the tables the game reads from memory[0..16383]) and
 * daa.bin (the decimal-adjust table decimalAdjust indexes). Run from the project root:
 * java tools/MakeRom.java
 * It fails loudly when a table breaks a rule the game's code relies on.
 */
public class MakeRom {
    static final Path OUT = Paths.get("src/main/resources");
    static final byte[] rom = new byte[16384];
    static final boolean[] used = new boolean[16384];

    static void fail(String why) {
        throw new IllegalStateException(why);
    }

    // Writes bytes at addr; two tables may never share a byte.
    static int put(int addr, int... bytes) {
        for (int b : bytes) {
            if (used[addr]) fail("tables overlap at 0x" + Integer.toHexString(addr));
            used[addr] = true;
            rom[addr++] = (byte) b;
        }
        return addr;
    }

    static int lo(int w) { return w & 0xFF; }
    static int hi(int w) { return (w >> 8) & 0xFF; }

    static int bcd(int v) {
        return Integer.parseInt(Integer.toString(v), 16);
    }

    // ---- timer tasks: [class << 6 | count, action, 0], scheduled by scheduleAction ----
    // The limits at 0x0219 make class 0 tick every tick, 1 every 6 ticks (0.1 s), 2 every 60
    // ticks (1 s) and 3 every 600 ticks (10 s), at 60 ticks a second.
    static final int TICKS = 0, TENTHS = 1, SECONDS = 2;

    static void task(int addr, int cls, int count, int action) {
        if (count < 1 || count > 63) fail("task count " + count);
        put(addr, cls << 6 | count, action, 0);
    }

    static void timers() {
        put(0x0219, 0x06, 0xA0, 0x0A, 0x60, 0x0A, 0x60, 0x0A, 0x60); // advanceTimers limits
        task(0x058B, TENTHS, 10, 2);  // attract step, startPhaseA: 0x4E02++
        task(0x059E, TENTHS, 5, 2);   // attract step, startPhaseB
        task(0x06A0, TENTHS, 20, 1);  // phaseTwo, before play: 0x4E03++
        task(0x08B8, TENTHS, 20, 0);  // subStep1, READY hold: 0x4E04++
        task(0x08BC, TENTHS, 20, 6);  // subStep1: erase READY
        task(0x0959, TENTHS, 30, 0);  // subStep6, GAME OVER hold
        task(0x09B7, TENTHS, 20, 0);  // subStep9, READY hold (the only task in the demo)
        task(0x09C1, TENTHS, 20, 6);  // subStep9: erase READY
        task(0x09D9, TENTHS, 20, 0);  // subStep12, board cleared
        task(0x09F0, TICKS, 15, 0);   // subStepCommon, one maze flash
        task(0x0A24, TENTHS, 5, 0);   // subStep30, before the cut-scene
        task(0x0EF9, SECONDS, 10, 4); // checkBonusSpawn: the fruit leaves, resetBonusFlag
        task(0x126F, TENTHS, 6, 3);   // runGhostEatenSequence, pause after eating a ghost: 0x4DD1++
        task(0x19C5, TENTHS, 20, 5);  // runAt(6597) after a fruit is eaten: erase its score
        task(0x216A, TENTHS, 10, 7);  // cut-scene 1 steps: 0x4E06++
        task(0x2196, TENTHS, 10, 0);  // cut-scene 1 end
        task(0x21DC, TENTHS, 10, 8);  // cut-scene 2 steps: 0x4E07++
        task(0x2265, TENTHS, 10, 8);
        task(0x2280, TENTHS, 10, 8);
        task(0x2287, TENTHS, 10, 8);
        task(0x22D8, TENTHS, 10, 9);  // cut-scene 3 step: 0x4E08++
        task(0x2303, TENTHS, 10, 0);  // cut-scene 3 end
    }

    // ---- levels (script op 16, loadLevelSettings) ----
    static final int RECORDS = 0x0796, LIST = 0x0814, RELEASE = 0x0843, FAST = 0x084F,
            FRIGHT = 0x0861, IDLE = 0x0873, SPEED = 0x330F;

    // k moves in 8 calls, spread evenly; the pattern is rotated once per call
    static int speed(int k) {
        int b = 0;
        for (int i = 0; i < 8; i++) b = b << 1 | ((i + 1) * k / 8 - i * k / 8);
        if (b == 0) fail("an actor that never moves");
        return b;
    }

    // A 42-byte block: seven patterns of 4 equal bytes, then the 7 tick counts at which the
    // scatter/chase step advances, given here as durations in seconds.
    static void speedBlock(int k, int player, int playerBlue, int fast2, int fast1, int ghost,
            int ghostBlue, int tunnel, int... seconds) {
        int a = SPEED + 42 * k;
        if (k > 6) fail("speed block past the maze stream");
        for (int s : new int[] { player, playerBlue, fast2, fast1, ghost, ghostBlue, tunnel }) {
            int b = speed(s);
            a = put(a, b, b, b, b);
        }
        int t = 0;
        for (int s : seconds) {
            t += s * 60;
            a = put(a, lo(t), hi(t));
        }
        if (seconds.length != 7) fail("7 mode steps");
    }

    static final int EXTRA_LIFE = 10;
    static final List<Integer> recordsUsed = new ArrayList<>();

    // block, byte 1 (stored at 0x4DB0, read by no code), then rows of the four small tables
    static void record(int idx, int block, int release, int fast, int fright, int idle) {
        if (!used[SPEED + 42 * block + 41] || !used[RELEASE + 3 * release + 2] || !used[FAST + 2 * fast + 1]
                || !used[FRIGHT + 2 * fright + 1] || !used[IDLE + 2 * idle + 1]) fail("record " + idx + " names a missing row");
        if (rom[FRIGHT + 2 * fright] == 0 && rom[FRIGHT + 2 * fright + 1] == 0) fail("blue time 0 lasts 65535");
        put(RECORDS + 6 * idx, block, 0, release, fast, fright, idle);
        recordsUsed.add(idx);
    }

    static void levels() {
        //            player  blue fast2 fast1 ghost  blue tunnel (eighths), scatter/chase s
        speedBlock(0, 5, 6, 6, 5, 4, 3, 2, 6, 18, 6, 18, 5, 18, 5);
        speedBlock(1, 6, 7, 7, 6, 5, 3, 3, 6, 20, 6, 20, 4, 20, 4);
        speedBlock(2, 6, 7, 7, 7, 6, 4, 3, 5, 20, 5, 20, 3, 30, 3);
        // 0x0843: dots ghosts 2, 3 and 4 eat in the house before they leave
        put(RELEASE, 0, 30, 60, 0, 15, 40, 0, 0, 20, 0, 0, 0);
        // 0x084F: dots left when ghost 1 speeds up (fast1), then again (fast2)
        put(FAST, 20, 10, 30, 15, 40, 20);
        // 0x0861: blue time, counted down twice a tick: 6, 5, 4 and 3 s
        for (int s = 6, a = FRIGHT; s >= 3; s--) a = put(a, lo(s * 120), hi(s * 120));
        // 0x0873: ticks without a dot eaten before the next ghost leaves: 4 and 3 s
        put(IDLE, lo(240), hi(240), lo(180), hi(180));
        //          block release fast fright idle
        record(0,   0,    0,      0,   0,     0);
        record(1,   1,    1,      1,   1,     0);
        record(2,   1,    2,      1,   2,     1);
        record(3,   2,    3,      2,   3,     1);
        record(19,  0,    0,      0,   0,     0); // cut-scenes
        record(20,  2,    3,      2,   2,     1); // every later level, and the attract chase
        for (int i = 0; i <= 20; i++) if (!recordsUsed.contains(i)) record(i, 0, 0, 0, 0, 0); // unread
        // level list: one record per level; subStep34 stops advancing at the 20
        int[] list = { 0, 1, 2, 3, 20 };
        if (list[list.length - 1] != 20) fail("the level list must end with 20");
        put(LIST, list);
        put(0x272C, lo(LIST), hi(LIST)); // initEntity: pointer to the list
        put(0x2728, bcd(EXTRA_LIFE));    // initEntity: extra life at this many thousand points
    }

    // ---- fruit ----
    static int fruitKind(int level) {
        return Math.min(level / 2, 7);
    }

    static void fruit() {
        // 0x0EFD: per level 0..20: sprite cell, palette (0 hides it), points index 6..13
        for (int l = 0; l <= 20; l++) put(0x0EFD + 3 * l, fruitKind(l), 1, 6 + fruitKind(l));
        // 0x3B08: the fruit strip, level 0..18: first of the 2x2 tiles 144..175, colour
        for (int l = 0; l <= 18; l++) put(0x3B08 + 2 * l, 0x90 + 4 * fruitKind(l), 0x0F);
    }

    // ---- points (op 25, addScore): BCD words ----
    static final int[] POINTS = { 10, 50, // dot, energizer
            200, 400, 600, 800, // ghosts 1..4 eaten in one blue time
            100, 200, 400, 600, 800, 1000, 1500, 2000 }; // fruit kinds 0..7

    static void scoring() {
        for (int i = 0; i < POINTS.length; i++) put(0x2B17 + 2 * i, lo(bcd(POINTS[i])), hi(bcd(POINTS[i])));
        put(0x2B73, 0x12, 0x40, 0x40, 10, 2); // op 26 fill: 0x4012, blank, 10 wide, 2 rows (lives)
        // 0x32FF: direction vectors (dX, dY): 0 right, 1 down, 2 left, 3 up; twice
        for (int a = 0x32FF; a < 0x330F; a += 8) put(a, 0, 0xFF, 1, 0, 0, 1, 0xFF, 0);
    }

    // ---- the maze: the right half of the screen as seen, rows m = 1..31, columns from the
    // centre (n = 15) to the edge (n = 2). # wall, - ghost-house door, : closed blank, . dot, o energizer,
    // space: corridor without a dot. The code writes each cell mirrored at n' = 31 - n.
    static final String[] MAZE = {
        "##############",
        "#.....##.....#",
        "#.###.##.###.#",
        "#.###.##.###o#",
        ".............#",
        "########.###.#",
        "########.###.#",
        "########.###.#",
        "###..........#",
        "###.####.#####",
        "###.####.#####",
        "        .#####", // m=12: ghosts leave the house here
        "-### ###.#####",
        ":::# ###.#####",
        ":::#    .     ", // m=15: tunnel
        ":::# ###.#####",
        "#### ###.#####",
        "        .#####", // m=18: fruit
        "#### ###.#####",
        "#### ###.#####",
        ".............#",
        "###.####.###.#",
        "###.####.###.#",
        "   .####....o#", // m=24: the player starts here
        "###.####.###.#",
        "###.####.###.#",
        ".............#",
        "#.###.##.###.#",
        "#.###.##.###.#",
        "#.....##.....#",
        "##############",
    };
    static final int TUNNEL = 15, WALL = 0xD0, DOOR = 0xCE;
    static final char[][] map = new char[32][33]; // [n][m]

    static boolean open(int n, int m) {
        if (n == 1 || n == 30) return m == TUNNEL; // through the tunnel to the other side
        return ".o ".indexOf(map[n][m]) >= 0;
    }

    static void expect(boolean ok, String why) {
        if (!ok) fail("maze: " + why);
    }

    static void maze() {
        expect(MAZE.length == 31, "31 rows");
        for (char[] col : map) Arrays.fill(col, '#');
        for (int m = 1; m <= 31; m++) {
            expect(MAZE[m - 1].length() == 14, "14 columns in row " + m);
            for (int n = 2; n <= 15; n++) {
                char c = MAZE[m - 1].charAt(15 - n);
                expect("#-:.o ".indexOf(c) >= 0, "unknown cell " + c);
                map[n][m] = map[31 - n][m] = c;
            }
        }
        for (int n = 2; n <= 29; n++) expect(map[n][1] == '#' && map[n][31] == '#', "top and bottom walls");
        for (int m = 1; m <= 31; m++) expect((map[2][m] == '#') != (m == TUNNEL), "side wall, open only at the tunnel");
        expect(TUNNEL >= 14 && TUNNEL <= 16, "tunnel inside the slow zone");
        // ghost house: walls at n=12..19, m=13..17, the door at n=15/16, m=13, blank inside
        for (int n = 12; n <= 19; n++) {
            for (int m = 13; m <= 17; m++) {
                char want = n > 12 && n < 19 && m > 13 && m < 17 ? ':' : m == 13 && (n == 15 || n == 16) ? '-' : '#';
                expect(map[n][m] == want, "ghost house at n=" + n + " m=" + m);
            }
        }
        // energizers: drawDots writes them at 0x4064, 0x4078, 0x4384 and 0x4398
        for (int n = 2; n <= 29; n++) {
            for (int m = 1; m <= 31; m++) {
                expect((map[n][m] == 'o') == ((n == 3 || n == 28) && (m == 4 || m == 24)), "energizer at n=" + n + " m=" + m);
            }
        }
        // start cells: the player (m=24), ghosts out of the house (m=12), fruit (m=18)
        for (int m : new int[] { 12, 18, 24 }) expect(open(15, m) && open(16, m), "start cells in row " + m);
        // attribute 26 (m=12 and 24, n=13..18): ghosts there keep going, so only straight rows
        for (int m : new int[] { 12, 24 }) {
            for (int n = 12; n <= 19; n++) expect(open(n, m), "row " + m + " open at n=12..19");
            for (int n = 13; n <= 18; n++) expect(!open(n, m - 1) && !open(n, m + 1), "no way across row " + m + " at n=" + n);
        }
        // no dead ends (pathStep would loop), every corridor reachable, closed blanks closed
        int[][] step = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        boolean[][] seen = new boolean[32][32];
        List<int[]> todo = new ArrayList<>();
        todo.add(new int[] { 16, 24 });
        seen[16][24] = true;
        while (!todo.isEmpty()) {
            int[] c = todo.remove(todo.size() - 1);
            for (int[] d : step) {
                int n = c[0] + d[1], m = c[1] + d[0];
                if (n == 1 || n == 30) n = n == 1 ? 29 : 2;
                if (open(n, m) && !seen[n][m]) {
                    seen[n][m] = true;
                    todo.add(new int[] { n, m });
                }
            }
        }
        int dots = 0;
        for (int n = 2; n <= 29; n++) {
            for (int m = 1; m <= 31; m++) {
                int ways = 0;
                for (int[] d : step) if (open(n + d[1], m + d[0])) ways++;
                if (open(n, m)) expect(ways >= 2 && seen[n][m], "dead end or unreachable at n=" + n + " m=" + m);
                if (map[n][m] == ':') expect(ways == 0, "closed blank next to a corridor at n=" + n + " m=" + m);
                if (map[n][m] == '.') {
                    expect(n >= 3 && n <= 28, "dot outside n=3..28");
                    dots++;
                }
            }
        }
        expect(dots == 240, dots + " dots, not 240 (the level ends at 240 + 4 energizers)");

        // 0x3435: the wall stream (op 2): a byte >= 0x80 goes to the next cell; 1..0x7F skips
        // that many cells and the next byte goes there; 0 ends. Only the right half is given.
        int dst = 0x4000, p = 0x3435;
        for (int n = 2; n <= 15; n++) {
            for (int m = 1; m <= 31; m++) {
                char c = map[n][m];
                if (c != '#' && c != '-') continue;
                int addr = 0x4000 + n * 32 + m, code = c == '-' ? DOOR : WALL;
                expect(addr - dst <= 0x7F, "skip too long");
                p = addr - dst == 1 ? put(p, code) : put(p, addr - dst, code);
                dst = addr;
            }
        }
        p = put(p, 0);
        expect(p <= 0x35B5, "wall stream is " + (p - 0x3435) + " bytes, more than 384");

        // 0x35B5: the 240 dot cells (op 3), each as its distance from the one before
        int last = 0x4000;
        p = 0x35B5;
        for (int n = 2; n <= 29; n++) {
            for (int m = 1; m <= 31; m++) {
                if (map[n][m] != '.') continue;
                int addr = 0x4000 + n * 32 + m;
                expect(addr - last <= 255, "gap between dots over 255");
                p = put(p, addr - last);
                last = addr;
            }
        }
    }

    // ---- strings (op 28, drawHeader) ----
    // Record: position word (0x4000 + position; bit 15 set steps -1 along the top and bottom
    // strips, clear steps -32 so the text runs rightwards in the play field), tile codes, 0x2F,
    // colour (bit 7 set: one for all), 0x2F, the colours that erasing (id | 0x80) puts back.
    static final int STRIP = 0x8000;
    static final int[] ptr = new int[55];
    static int at = 0x3713;

    static int cell(int n, int m) {
        return n * 32 + m;
    }

    // the attribute fillAttributes (op 1) gives a play-field cell:
    // 26 no turning, 27 tunnel, 24 door
    static int attr(int n, int m) {
        if ((m == 12 || m == 24) && n >= 13 && n <= 18) return 26;
        if (m >= 14 && m <= 16 && (n <= 6 || n >= 25)) return 27;
        if (m == 13 && (n == 15 || n == 16)) return 24;
        return 16;
    }

    // letters as ASCII, space = blank 0x40, digits 0-9 = 0..9, '.' = dot 16, '*' = energizer 20
    static int tile(char c) {
        if (c >= 'A' && c <= 'Z') return c;
        if (c >= '0' && c <= '9') return c - '0';
        int i = " .*".indexOf(c);
        if (i < 0) fail("no tile for " + c);
        return new int[] { 0x40, 16, 20 }[i];
    }

    static void text(int id, int pos, String s, int colour) {
        if (s.isEmpty() || s.indexOf('/') >= 0) fail("string " + id + " text");
        ptr[id] = at;
        at = put(at, lo(pos), hi(pos));
        for (char c : s.toCharArray()) at = put(at, tile(c));
        at = put(at, 0x2F, colour, 0x2F);
        if ((pos & STRIP) != 0) at = put(at, colour);
        else for (int i = 0; i < s.length(); i++) at = put(at, attr(pos / 32 - i, pos % 32));
    }

    // texts drawn while playing must sit on corridor cells without dots
    static void onCorridor(int pos, int length) {
        for (int i = 0; i < length; i++) {
            expect(map[pos / 32 - i][pos % 32] == ' ', "text on a wall or dot at n=" + (pos / 32 - i));
        }
    }

    static void strings() {
        text(0, STRIP | cell(30, 20), "HIGH SCORE", 0x8F); // the French patch rewrites 0x3715..0x371E
        // its 4th letter lands at 0x43D4 - 3 = 0x43D1, where the high-score code looks for 'H'
        if (ptr[0] != 0x3713 || rom[0x3718] != 'H') fail("string 0 must start at 0x3713");
        text(3, cell(20, 12), "PLAYER ONE", 0x85);
        text(5, cell(20, 18), "GAME  OVER", 0x81);
        text(6, cell(18, 18), "READY ", 0x89); // drawLegend tests 'R' at 0x4252
        text(12, cell(22, 2), "GHOST    COLOUR", 0x8F);
        String[] colours = { "RED", "PINK", "BLUE", "ORANGE" };
        int[] names = { 20, 22, 51, 53 }, nicks = { 13, 15, 47, 49 };
        for (int g = 0; g < 4; g++) {
            text(names[g], cell(22, 5 + 3 * g), "GHOST " + (g + 1), 0x81 + 2 * g);
            text(nicks[g], cell(13, 5 + 3 * g), colours[g], 0x81 + 2 * g);
        }
        text(17, cell(19, 22), ". " + POINTS[0] + " PTS", 0x8F);
        text(18, cell(19, 24), "* " + POINTS[1] + " PTS", 0x8F); // animateFrame blinks 0x4278
        text(19, cell(24, 28), "EXTRA LIFE AT " + EXTRA_LIFE * 1000, 0x83);
        for (int k = 0; k < 8; k++) text(27 + k, cell(17, 18), String.format("%4d", POINTS[6 + k]), 0x83);
        onCorridor(cell(20, 12), 10); // string 3
        onCorridor(cell(20, 18), 10); // strings 5, 6 and 27..34
        int dummy = at;
        text(1, STRIP | cell(30, 1), " ", 0x8F); // every other id (8 too): a blank in a hidden cell
        for (int id = 0; id < 55; id++) put(0x36A5 + 2 * id, lo(ptr[id] == 0 ? dummy : ptr[id]), hi(ptr[id] == 0 ? dummy : ptr[id]));
        if (at > 0x3B08) fail("strings run into the fruit strip");
    }

    // ---- daa.bin: Z80 DAA for index A | C << 8 | H << 9 | N << 10; entry = A', F' ----
    static byte[] daa() {
        byte[] t = new byte[4096];
        for (int i = 0; i < 2048; i++) {
            int a = i & 0xFF;
            boolean c = (i & 0x100) != 0, h = (i & 0x200) != 0, n = (i & 0x400) != 0;
            int fix = (h || (a & 0x0F) > 9 ? 0x06 : 0) | (c || a > 0x99 ? 0x60 : 0);
            int r = (n ? a - fix : a + fix) & 0xFF;
            boolean h2 = n ? h && (a & 0x0F) < 6 : (a & 0x0F) > 9;
            t[2 * i] = (byte) r;
            t[2 * i + 1] = (byte) ((r & 0xA8) | (r == 0 ? 0x40 : 0) | (h2 ? 0x10 : 0)
                    | (Integer.bitCount(r) % 2 == 0 ? 0x04 : 0) | (n ? 0x02 : 0) | (c || a > 0x99 ? 0x01 : 0));
        }
        return t;
    }

    public static void main(String[] args) throws IOException {
        // 0x0000-0x1FFF: frightened ghosts pick their first direction from bits 0-1 of these
        // bytes (randomStep); the tables below then take their own places.
        byte[] noise = new byte[0x2000];
        new Random(1).nextBytes(noise);
        System.arraycopy(noise, 0, rom, 0, noise.length);
        timers();
        levels();
        fruit();
        scoring();
        maze();
        strings();
        Files.createDirectories(OUT);
        Files.write(OUT.resolve("rom.bin"), rom);
        Files.write(OUT.resolve("daa.bin"), daa());
    }
}
