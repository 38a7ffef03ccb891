import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the score and the high score, through Pacman's own routines. The main menu
 * pauses the game thread, so it leaves the registers and memory alone meanwhile.
 */
public class ScoreRulesTest extends EmulatorHarness {

    @BeforeClass
    public static void onTheMainMenu() throws Exception {
        openTitle();
        waitFor("the HIGH SCORE caption", () -> memory(17361) == 'H');
        press(SOFT_LEFT);
        waitForScreen(9);
    }

    static int stored(byte[] r) {
        return (r[2] & 255) | (r[3] & 255) << 8 | (r[4] & 255) << 16 | (r[5] & 255) << 24;
    }

    static int bcd(int n) {
        return n / 10 * 16 + n % 10;
    }

    /** The score adds: addToAccumulator or addWithCarry, then decimalAdjust looks the sum up in daa.bin. */
    @Test
    public void decimalAdjustTableGivesBcdSums() throws Exception {
        for (int carry = 0; carry < 2; carry++) {
            for (int a = 0; a < 100; a++) {
                for (int b = 0; b < 100; b++) {
                    for (int withCarry = 0; withCarry < 2; withCarry++) {
                        setField("regA", bcd(a));
                        setField("regF", carry);
                        call(withCarry == 1 ? "addWithCarry" : "addToAccumulator", bcd(b));
                        call("decimalAdjust");
                        int sum = a + b + carry * withCarry;
                        String what = a + "+" + b + (withCarry == 1 ? "+carry " + carry : "");
                        assertEquals(what, bcd(sum % 100), (int) (Integer) field("regA"));
                        assertEquals(what + " carry out", sum / 100, (Integer) field("regF") & 1);
                    }
                }
            }
        }
    }

    /** BCD in memory (low byte first), binary little-endian in record bytes 2..5. */
    @Test
    public void highScoreIsDecodedComparedSavedAndRestored() throws Exception {
        byte[] ram = (byte[]) field("memory");
        ram[20096] = 0x45;
        ram[20097] = 0x23;
        ram[20098] = 0x01;
        ram[20104] = 0x17;
        ram[20105] = 0x08;
        ram[20106] = 0x09;
        assertEquals(12345, call("readScore"));
        assertEquals(90817, call("readHighScore"));
        assertEquals(true, call("isNewHighScore"));
        call("saveHighScore");
        byte[] r = record("Pacman");
        assertEquals(90817, stored(r));
        assertEquals(memory(19987) + 1, r[6]);
        assertEquals(false, call("isNewHighScore"));

        // a lower high score is not new and is not stored
        ram[20105] = 0x00;
        ram[20106] = 0x00;
        assertEquals(false, call("isNewHighScore"));
        call("saveHighScore");
        assertEquals(90817, stored(record("Pacman")));

        // the record goes back as BCD and as digits, least significant first, leading zeros blank
        ram[20104] = 0;
        Arrays.fill(ram, 17389, 17395, (byte) 0);
        call("loadHighScore");
        assertEquals(0x17, memory(20104));
        assertEquals(0x08, memory(20105));
        assertEquals(0x09, memory(20106));
        int[] digits = {7, 1, 8, 0, 9, 0x40};
        for (int i = 0; i < 6; i++) {
            assertEquals(digits[i], memory(17389 + i));
        }

        // without the HIGH SCORE caption nothing is read
        ram[17361] = 0;
        assertEquals(0, call("readHighScore"));
    }
}
