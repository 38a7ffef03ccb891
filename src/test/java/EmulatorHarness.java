import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.junit.Assert;

/**
 * Runs the MIDlet headless in MicroEmulator inside the test JVM (Surefire forks one JVM per test
 * class) and drives it through its keys. The MIDlet is loaded by MicroEmulator's MIDlet class
 * loader from target/classes, as the README's start commands load it from the jar, so read its
 * state only through field, memory and screenId, not through the Pacman class itself.
 */
public abstract class EmulatorHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = Canvas.KEY_STAR;
    static final long TIMEOUT = 30000;

    /** The running MIDlet; kept after it has ended. */
    static MIDlet midlet;

    /** The device's width and height, as the README's start commands give them. */
    static String[] device = {"240", "320"};

    /**
     * Starts the MIDlet with the built JAD's properties. The RMS stores of a test JVM start empty.
     * Called again once the game has exited, it starts a new MIDlet, with fresh statics, over
     * the same stores: a restart.
     */
    static void start() throws Exception {
        if (midlet == null) {
            System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
        } else {
            // the old game thread's own last destroyApp/notifyDestroyed would end the new MIDlet
            waitFor("the previous game thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("MIDletThread")));
        }
        final MIDlet previous = midlet;
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", device[0], device[1], "--appclasspath",
                new File("target/classes").getAbsolutePath(), "Pacman", "--propertiesjad", new File("target/maze-chase.jad").getAbsolutePath()});
        waitFor("the MIDlet to start", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != previous && m.getClass().getName().equals("Pacman");
        });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits until the language selector takes keys. */
    static void startToSelector() throws Exception {
        start();
        waitFor("the language selector", () -> (Boolean) of(field("languageSelector"), "running"));
    }

    /** Starts the MIDlet, picks the preselected language and waits for the title. */
    static void openTitle() throws Exception {
        startToSelector();
        press(FIRE);
        waitForScreen(2);
    }

    /** Presses and releases a key, and returns once the event thread has handled both. */
    static void press(int key) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
        flush(display);
    }

    /** Sends the repeat event of a held key, and returns once the event thread has handled it. */
    static void repeat(int key) throws Exception {
        DisplayAccess display = display();
        display.keyRepeated(key);
        flush(display);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the events sent so far are handled (or the MIDlet has ended). */
    static void flush(DisplayAccess display) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        waitFor("the event thread", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** What Pacman's getScreenId returns now. */
    static int screenId() throws Exception {
        Method m = midlet.getClass().getDeclaredMethod("getScreenId");
        m.setAccessible(true);
        return (Integer) m.invoke(midlet);
    }

    /** Calls a method of Pacman (static or not) by its name and number of arguments. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : midlet.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(midlet, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A static field of Pacman or of a class it extends, e.g. (Integer) field("score"). */
    static Object field(String name) throws Exception {
        for (Class<?> c = midlet.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(midlet);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Sets an int field of Pacman, e.g. a register before calling a routine. */
    static void setField(String name, int value) throws Exception {
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(midlet, value);
    }

    /** A field of one of the game's objects other than Pacman. */
    static Object of(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** One byte of Pacman's emulated memory, 0..255. */
    static int memory(int address) throws Exception {
        return ((byte[]) field("memory"))[address] & 0xFF;
    }

    /**
     * Record 1 of an RMS store ("Pacman", "LanguageSelect"), or null while there is none or while
     * the game is writing the file (MicroEmulator then fails to read it and throws a NullPointer).
     */
    static byte[] record(String store) throws Exception {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException | NullPointerException e) {
            return null;
        }
        try {
            return rs.getRecord(1);
        } catch (InvalidRecordIDException e) {
            return null;
        } finally {
            rs.closeRecordStore();
        }
    }

    static void waitForScreen(int id) throws Exception {
        waitFor("screen " + id, () -> screenId() == id);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls the condition until it holds; fails after TIMEOUT. */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
