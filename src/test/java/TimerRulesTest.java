import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The timer table: 16 task slots of 3 bytes at 0x4C90 ([class << 6 | count, action, argument]),
 * filled by scheduleAction from records, counted down by tickTimedActions for the classes below the
 * level advanceTimers stores at 0x4C8A. The game thread waits in the language selector meanwhile,
 * so only these calls touch memory.
 */
public class TimerRulesTest extends EmulatorHarness {
    static byte[] mem;

    @BeforeClass
    public static void parkGame() throws Exception {
        start();
        mem = (byte[]) field("memory");
    }

    @Before
    public void clearSlots() {
        Arrays.fill(mem, 0x4C84, 0x4CC0, (byte) 0);
    }

    static byte[] slots() {
        return Arrays.copyOfRange(mem, 0x4C90, 0x4CC0);
    }

    @Test
    public void scheduleActionFillsTheFirstFreeSlot() throws Exception {
        mem[0x4C90] = 0x45;
        mem[0x4C93] = 0x46;
        byte[] record = { 0x42, 1, 7 };
        System.arraycopy(record, 0, mem, 0x5000, 3);
        call("runAt", 0x5000);
        assertArrayEquals(record, Arrays.copyOfRange(mem, 0x4C96, 0x4C99));
        assertEquals(0x45, mem[0x4C90]);
        assertEquals(0x46, mem[0x4C93]);
        // all 16 slots taken: the record is dropped
        for (int a = 0x4C99; a < 0x4CC0; a += 3) mem[a] = 0x41;
        byte[] full = slots();
        call("runAt", 0x5000);
        assertArrayEquals(full, slots());
        assertEquals(0, mem[0x4CC0]);
    }

    @Test
    public void tickTimedActionsFiresAnActionAfterItsCount() throws Exception {
        mem[0x4E02] = 0;
        mem[0x4E03] = 0;
        byte[] tasks = { 0x42, 1, 0, (byte) 0x81, 2, 0 }; // class 1 count 2 advancePhase, class 2 count 1 stepForward
        System.arraycopy(tasks, 0, mem, 0x4C90, 6);
        mem[0x4C8A] = 2; // classes 0 and 1 tick
        call("tickTimedActions");
        assertEquals(0x41, mem[0x4C90]);
        assertEquals((byte) 0x81, mem[0x4C93]);
        assertEquals(0, mem[0x4E03]);
        call("tickTimedActions");
        assertEquals(0, mem[0x4C90]); // free again
        assertEquals(1, mem[0x4E03]);
        assertEquals((byte) 0x81, mem[0x4C93]);
        assertEquals(0, mem[0x4E02]);
        mem[0x4C8A] = 3; // class 2 too
        call("tickTimedActions");
        assertEquals(0, mem[0x4C93]);
        assertEquals(1, mem[0x4E02]);
        assertEquals(1, mem[0x4E03]);
    }

    @Test
    public void buildTableCountsTheClasses() throws Exception {
        byte[] limits = { 0x06, (byte) 0xA0, 0x0A, 0x60, 0x0A, 0x60, 0x0A, 0x60 }; // as the rom's
        System.arraycopy(limits, 0, mem, 0x0219, 8);
        // counter 0 (0x4C86) counts ticks in its low nibble and sixes of ticks in its high one
        call("advanceTimers");
        assertEquals(1, mem[0x4C86]);
        assertEquals(1, mem[0x4C8A]); // class 0 every tick
        mem[0x4C86] = 0x05;
        call("advanceTimers");
        assertEquals(0x10, mem[0x4C86]);
        assertEquals(2, mem[0x4C8A]); // class 1 every 6th tick
        mem[0x4C86] = (byte) 0x95;
        call("advanceTimers");
        assertEquals(0, mem[0x4C86]);
        assertEquals(1, mem[0x4C87]); // counter 1 counts the 60s
        assertEquals(3, mem[0x4C8A]); // class 2 every 60th tick
    }
}
