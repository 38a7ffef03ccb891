/*
 * Runs a MIDP game canvas whose behaviour depends on the screen id returned by getScreenId. Key
 * presses go first to the soft-key commands and then to per-screen branches, which set static
 * flags (startRequested, scoreSubmitted, restartRequested, continueRequested) or the direction
 * bits in inputBits instead of acting directly. commandAction and setScreen move between menus and
 * swap the visible command pair. loadResources must run before anything is drawn: it builds the
 * 196x252 off-screen buffer, loads the lookup table, the ROM bytes, the packed images and the
 * sounds, and repaints after each step so the progress shows. initLayout then centres the
 * playfield and marks every tile dirty, and drawTile paints clipped 7x7 tiles.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Both the key handlers and commandAction act on the same static state, so a key on one screen can
 * change what the next key does.
 */
public class Pacman extends GameCanvas2 implements CommandListener,
        Runnable {

    boolean exiting;

    GameState gameState;

    GameRenderer renderer;

    KeyHandler keyHandler;

    // true when the screen is too short for the full 196x252 playfield
    private static boolean compactScreen = false;

    // persisted settings; index 1 holds the sound flag
    private static byte[] settings = new byte[8];

    /**
     * Only the first 16384 bytes are filled from rom.bin; the French caption patch writes bytes
     * 14101 to 14110 inside that range.
     */
    private static final byte[] memory = new byte[32768];

    /**
     * One flag per tile; initLayout sets all 1024 to true so every tile is repainted after layout.
     */
    private static final boolean[] tileDirty = new boolean[1024];

    /**
     * drawTile picks an entry with (bpc & 0xf) >> 1, which is always 0 to 7; for example bpc 5
     * gives index 2, cyan.
     */
    private static final int[] hardwareColors = new int[] {
            0xff0000, // red
            0xffbdde, // pink
            0x00ffde, // cyan
            0xffbd42, // orange
            0xffff00, // yellow
            0x000000, // black
            0x000000, // black
            0xffffff }; // white

    private static int[] workValues = new int[16];

    /**
     * Decoded in order from png.dat using the lengths in imageSizes; images[3] and images[4] are
     * the whole-maze images drawn by drawTile.
     */
    private static Image[] images = new Image[5];

    private static Image menuImage;

    private static Image menuAccentImage;

    private static Image tileImage;

    private static Image spriteImage;

    public int status;

    /**
     * offsetX and offsetY are set by initLayout to centre the 196-pixel-wide playfield.
     */
    private static int offsetX, offsetY, viewX, viewY;

    private static int screenLeft, screenRight, screenTop, screenBottom;

    // clip area used when drawing tiles
    private static int clipLeft, clipRight, clipTop, clipBottom;

    private static boolean ready = false;

    private static boolean gameInProgress = false;

    private static boolean continueRequested = false;

    private static boolean paused = false;

    private static boolean pendingRedraw = false;

    private static boolean pendingReset = false;

    private static boolean scoreEntered;

    private static boolean restartRequested;

    private static long lastFrameTime;

    private static long pauseTime;

    private static boolean fullRedraw;

    private static int menuId = 0;

    private static int previousMenuId;

    private static int frameCount = 0;

    private static int tickCount = 0;

    private static int stepCount = 0;

    /**
     * First visible line of the current text page, kept between 0 and the line count minus the
     * visible lines.
     */
    private static int scrollOffset;

    /**
     * Indices as used by commandAction: 0 exits, 1 toggles the main menu, 2 continues, 3 resumes
     * play, 4 resets the scroll and forces a full redraw, and 5 opens the pause menu.
     */
    private static Command[] commands;

    // 1 for every command currently added to the canvas
    private static int[] commandShown;

    /**
     * One row of entries per menu; menuNavigate wraps within a row's length.
     */
    String[][] menuItems;

    int[] menuValues;

    /**
     * Only menu 0 consults these flags; menuNavigate and selectFirstEnabled skip entries that are
     * false.
     */
    boolean[] itemEnabled;

    int selectedIndex;

    Font font;

    /**
     * Created and cleared to black at the start of loadResources, before any other resource is
     * read.
     */
    private static Image screenBuffer = null;

    private static Graphics bufferGraphics = null;

    /**
     * Set by the first maze tile drawTile meets, so the maze image is drawn only once while it
     * stays true.
     */
    private static boolean overlayDrawn = false;

    private static boolean overlayPending = false;

    private static boolean resumed = false;

    /**
     * While true, drawTile skips tiles 206 and 207 entirely.
     */
    private static boolean blinkOff = false;

    private static int loadTotal = 0;

    /**
     * Advanced after each loading step and finally forced to 328 at the end of loadResources.
     */
    private static int loadProgress = 0;

    /**
     * Byte lengths of consecutive PNGs packed in png.dat; the loader uses only as many as images
     * has slots (five) and then drops the array.
     */
    private static int[] imageSizes = { 225, 5369, 132, 746, 746, 903 };

    /**
     * 2048 signed 16-bit values read big-endian from daa.bin.
     */
    private static int[] daaTable = new int[2048];

    /**
     * Each pair holds one 16-bit value as a high byte and a low byte; for example
     * setTimer2(0x1234) stores high 0x12 and low 0x34.
     */
    private static int timer1High, timer1Low, timer2High, timer2Low,
            timer3High, timer3Low, timer4High, timer4Low;

    private static int auxHigh, auxLow, auxFlags;

    // direction bits: 2 = up, 4 = left, 32 = right, 64 = down
    public static int inputBits;

    private static int totalCycles = 0;

    private static int tickCounter = 0;

    private static int currentHigh = 0;

    private static int currentLow = 0;

    private static int auxCounter = 0;

    private static int auxIndex = 0;

    /**
     * Copied back into currentHigh and currentLow by resumeGame.
     */
    private static int savedHigh = 0;

    private static int savedLow = 0;

    /**
     * Element 0 is fired by key code -6, and element 1 by -7 or -11.
     */
    Vector softCommands;

    long resumeTime;

    private static boolean interruptPending = false;

    private static boolean scoreSubmitted = false;

    private static boolean startRequested = false;

    /**
     * Filled by readScore when a score is submitted on screen 3.
     */
    private static int enteredScore = 0;

    static {
        int[] algorhytmID = { 110, 108, 110, 112, 112, 110, 110, 109, 110, 110, 110,
                107, 110, 106, 110, 109, 115, 115, 115, 115, 145, 145, 101, 101, 101,
                101, 101, 101, 101, 101, 101, 101, 122, 119, 118, 116, 101, 101, 120,
                120, 106, 110, 105, 109, 109, 109, 109, 101, 124, 122, 124, 126, 126,
                124, 124, 123, 124, 124, 126, 118, 103, 103, 103, 103, 101, 124, 121,
                124, 120, 124, 123, 124, 121, 120, 120, 124, 118, 124, 124, 120, 124,
                124, 124, 124, 119, 118, 120, 123, 126, 122, 126, 126, 124, 124, 124,
                119, 102, 104, 119, 104, 118, 104, 110, 104, 116, 104, 111, 104, 105,
                127, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101,
                101, 101, 101, 101, 101, 101, 107, 110, 109, 109, 106, 108, 106, 111,
                105, 111, 106, 111, 106, 101, 101, 136, 125, 132, 121, 133, 141, 121,
                132, 139, 138, 118, 121, 132, 136, 149, 143, 124, 130, 132, 122, 126,
                131, 130, 133, 129, 121, 124, 121, 122, 121, 106, 105, 120, 121, 142,
                153, 120, 120, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101,
                101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101, 101,
                104, 104 };
        int[] algorhytmCoordinate = { 202, 205, 189, 208, 190, 200, 206, 174, 199,
                202, 184, 177, 161, 161, 148, 148, 179, 172, 178, 169, 176, 179,
                174, 171, 175, 173, 171, 172, 192, 192, 191, 191, 209, 209, 214,
                214, 215, 215, 205, 205, 174, 171, 168, 169, 204, 210, 217, 224,
                213, 148, 217, 221, 212, 212, 203, 203, 193, 193, 182, 182, 171,
                171, 176, 148, 201, 201, 200, 200, 201, 201, 199, 199, 206, 206,
                208, 208, 208, 208, 204, 204, 215, 215, 222, 222, 215, 215, 207,
                207, 181, 181, 176, 182, 200, 211, 220, 226 };
    }

    /**
     * The bits above the low 16 are dropped by the masks.
     */
    private static void setTimer1(int val) {
        timer1High = (val >> 8) & 255;
        timer1Low = val & 255;
    }

    private static void setTimer2(int val) {
        timer2High = (val >> 8) & 255;
        timer2Low = val & 255;
    }

    /**
     * Shifts and & bind tighter than |, so this is (high << 8) | (low & 255).
     */
    private static int getTimer2() {
        return timer2High << 8 | timer2Low & 255;
    }

    private static void setTimer3(int val) {
        timer3High = (val >> 8) & 255;
        timer3Low = val & 255;
    }

    private static int getTimer3() {
        return timer3High << 8 | timer3Low & 255;
    }

    private static void setTimer4(int val) {
        timer4High = (val >> 8) & 255;
        timer4Low = val & 255;
    }

    private static int getTimer4() {
        return timer4High << 8 | timer4Low & 255;
    }

    /**
     * On a carry the low byte is left at 256 and the high byte is bumped; the next mask or getter
     * reads the low byte as 0, so 0x01FF becomes 0x0200.
     */
    private static void incrementTimer3() {
        timer3Low &= 255;
        timer3Low++;
        if (timer3Low > 255)timer3High++;
    }

    private static void incrementTimer4() {
        timer4Low &= 255;
        timer4Low++;
        if (timer4Low > 255)timer4High++;
    }

    /**
     * On a borrow the low byte becomes -1 and the high byte drops; the getter's & 255 reads -1 as
     * 255, so 0x0200 becomes 0x01FF.
     */
    private static void decrementTimer2() {
        timer2Low &= 255;
        timer2Low--;
        if (timer2Low < 0)timer2High--;
    }

    /**
     * The order matters: soft keys first, then screen 16 goes to keyHandler even before loading
     * ends, then the ready gate, the '*' sound toggle and the per-screen actions.
     */
    public final void handleKeyPressed(int keyCode) {
        if (keyCode == 0) return;

        // soft keys trigger the first or second registered command
        Command command = null;
        // Codes -6, -7 and -11 are treated as soft keys; the command only fires if softCommands
        // holds that many entries.
        if (keyCode == -6 && this.softCommands.size() > 0)
            command = (Command) this.softCommands.elementAt(0);
        if ((keyCode == -7 || keyCode == -11) && this.softCommands.size() > 1)
            command = (Command) this.softCommands.elementAt(1);

        if (command != null) {
            commandAction(command, canvas);
            return;
        }

        int screenId;
        // Screen 16 is served before the ready check, so its keys work while other screens still
        // ignore input.
        if ((screenId = getScreenId()) == 16) {
            try {
                this.keyHandler.handleGameAction(canvas.getGameAction(keyCode));
            } catch (IllegalArgumentException illegalargumentexception) {
            }
            return;
        }

        if (!ready) return;

        int gameAction;
        // getGameAction throws IllegalArgumentException for codes it does not know; such keys are
        // dropped.
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException ie) {
            return;
        }

        // '*' toggles the sound
        if (keyCode == Canvas.KEY_STAR) {
            switch (screenId) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                // settings[1] is flipped and persisted at once, so the sound choice survives a
                // restart.
                if (settings[1] != 0) {
                    settings[1] = 0;
                    gameState.disableSound();
                } else {
                    settings[1] = 1;
                    gameState.enableSound();
                }
                saveSettings();

                // A repaint is forced only while paused, so the changed sound state becomes
                // visible.
                if (pauseTime > 0L || paused) canvas.repaint();
                return;
            default:
                break;
            }
        }

        // The label lets the resume branch of case 5 leave the whole switch from inside the inner
        // one.
        screens: switch (screenId) {
        case 2:
            if (gameAction == Canvas.FIRE) {
                startRequested = true;
                return;
            }
            break;

        case 3:
            // Only fire or a digit key 0 to 9 submits the score; any other key falls through.
            if (gameAction != Canvas.FIRE
                    && (keyCode > Canvas.KEY_NUM9 || keyCode < Canvas.KEY_NUM0)) {
                break;
            }
            scoreEntered = true;
            enteredScore = readScore();
            scoreSubmitted = true;
            return;

        // Each press replaces inputBits, so only one direction is ever held at a time.
        case 4:
            if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                inputBits = 2;
                return;
            }
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                inputBits = 64;
                return;
            }
            if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                inputBits = 4;
                return;
            }
            if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                inputBits = 32;
                return;
            }
            break;

        case 5:
            // On the pause screen entry 0 resumes play and clears the held direction; entry 1 only
            // resets the cursor.
            switch (menuNavigate(1, keyCode, gameAction)) {
                case 0:
                    gameState.play();
                    setPaused(false);
                    setScreen(4);
                    inputBits = 0;
                    canvas.repaint();
                    break screens;
                case 1:
                    this.selectedIndex = 0;
                    fullRedraw = true;
                    break;
                default:
                    break;
            }
            return;

        case 6:
            changeOption(keyCode, gameAction);
            return;

        case 9:
            // On the main menu, entry 1 starts a game, entries 3 to 7 open a text page whose
            // menuId equals the entry, and entry 9 quits.
            switch (menuNavigate(0, keyCode, gameAction)) {
                case -1:
                    return;
                case 1:
                    menuId = 0;
                    startRequested = true;
                    break;
                case 3:
                    menuId = 3;
                    setScreen(6);
                    canvas.repaint();
                    break;
                case 4:
                    menuId = 4;
                    setScreen(6);
                    canvas.repaint();
                    break;
                case 5:
                    menuId = 5;
                    setScreen(6);
                    canvas.repaint();
                    break;
                case 6:
                    menuId = 6;
                    setScreen(6);
                    canvas.repaint();
                    break;
                case 7:
                    menuId = 7;
                    setScreen(6);
                    canvas.repaint();
                    break;
                case 9:
                    destroyApp(true);
                    notifyDestroyed();
                    break;
                default:
                    return;
            }
            break;

        case 10:
            // On screen 10, entry 0 ends the current game and asks for a restart, and entry 1
            // returns to the pause screen.
            switch (menuNavigate(2, keyCode, gameAction)) {
                case 0:
                    gameInProgress = false;
                    restartRequested = true;
                    canvas.repaint();
                    return;
                case 1:
                    menuId = 0;
                    setScreen(5);
                    canvas.repaint();
                    break;
                default:
                    break;
            }
            break;

        default:
            break;
        }
    }

    // moves the selection up or down; returns the chosen entry on fire, else -1
    private int menuNavigate(int menu, int keyCode, int gameAction) {
        if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            do {
                this.selectedIndex--;

                if (this.selectedIndex < 0) {
                    this.selectedIndex = menuItems[menu].length - 1;
                }

            } while (menu == 0 && !itemEnabled[this.selectedIndex]);
            canvas.repaint();
            return -1;
        }
        if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            do {
                this.selectedIndex++;

                if (this.selectedIndex >= menuItems[menu].length) {
                    this.selectedIndex = 0;
                }
            } while (menu == 0 && !itemEnabled[this.selectedIndex]);
            canvas.repaint();
            return -1;
        }
        if (gameAction == Canvas.FIRE) {
            int tmp = this.selectedIndex;
            if (menu != 0) this.selectedIndex = 0;
            return tmp;
        }
        return -1;
    }

    /**
     * If no entry is enabled the search wraps once and settles on index 0.
     */
    private void selectFirstEnabled() {
        selectedIndex = 0;
        while (!itemEnabled[selectedIndex]) {
            selectedIndex++;
            if (selectedIndex >= menuItems[0].length) {
                selectedIndex = 0;
                return;
            }
        }
    }

    static final int textPageIndex(int menu) {
        int unused = 0;
        int page;
        switch (menu) {
        case 7:
            page = 4;
            break;
        default:
            page = menu - 3;
            break;
        }
        return page;
    }

    // scrolls the text page shown for the current menu
    protected final void changeOption(int keyCode, int gameAction) {
        // Down moves one line, capped at the line count minus the visible lines. A page shorter
        // than the screen gives a negative cap, which the next check raises to 0. For example,
        // height 208 and font height 17 give (204 / 17) - 1 = 11 visible lines.
        if (gameAction != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                String[] lines = renderer.texts[textPageIndex(menuId)];
                int visibleLines = (canvas.getHeight() - 4) / font.getHeight() - 1;

                if (++scrollOffset > lines.length - visibleLines) {
                    scrollOffset = lines.length - visibleLines;
                }

                if (scrollOffset < 0) scrollOffset = 0;
                canvas.repaint();
            }
            return;
        }

        // Up moves back one line but never below 0; keys other than up and down are ignored.
        if (--scrollOffset < 0) {
            scrollOffset = 0;
        }
        canvas.repaint();
    }

    /**
     * Repeats only matter on the text screen 6, so holding a direction keeps scrolling.
     */
    public final void handleKeyRepeated(int keyCode) {
        if (getScreenId() != 6) return;
        try {
            changeOption(keyCode, canvas.getGameAction(keyCode));
        } catch (IllegalArgumentException illegalargumentexception) {
        }
    }

    public final synchronized void suspendGame() {
        pauseApp();
    }

    /**
     * resumeTime is recorded even before loading ends. After that the tick count restarts from the
     * saved values, and screens 2, 3 and 7 are unpaused.
     */
    public final synchronized void resumeGame() {
        resumeTime = System.currentTimeMillis();

        if (!ready) return;

        tickCounter = 0;
        currentHigh = savedHigh;
        currentLow = savedLow;
        resumed = true;

        switch (getScreenId()) {
            case 2:
            case 3:
            case 7:
                paused = false;
                break;
            default:
                break;
        }
    }

    final void updateAppInfoText() {
        renderer.texts[4][7] = "%C%" + getAppProperty("MIDlet-Name");
        renderer.texts[4][8] = "%C%" + getAppProperty("MIDlet-Vendor");
        renderer.texts[4][9] = "%C%" + renderer.versionLabel + " " + getAppProperty("MIDlet-Version");
        renderer.layoutText(font, canvas.getWidth());
    }

    /**
     * Each step bumps loadProgress and calls repaint with serviceRepaints, so the progress is
     * drawn before loading continues. Any exception skips the remaining steps, but the app info
     * text is still built and the progress still ends at 328.
     */
    public final void loadResources() {
        // Shared scratch buffer: first the 4096 table bytes, then the whole of png.dat.
        byte abyte0[] = new byte[23644];
        loadProgress = 0;
        try {
            screenBuffer = Image.createImage(196, 252);
            bufferGraphics = screenBuffer.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 196, 252);
            loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
            DataInputStream datainputstream = new DataInputStream(
                    getClass().getResourceAsStream("daa.bin"));
            datainputstream.readFully(abyte0, 0, 4096);
            datainputstream.close();
            // The high byte keeps its sign and the low byte is masked; for example, bytes 0xFF and
            // 0x10 give -256 + 16 = -240.
            for (int i1 = 0; i1 < 2048; i1++) {
                daaTable[i1] = (abyte0[i1 << 1] << 8)
                        + (abyte0[(i1 << 1) + 1] & 0xff);
            }

            loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
            datainputstream = new DataInputStream(getClass().getResourceAsStream("rom.bin"));
            datainputstream.readFully(memory, 0, 16384);
            datainputstream.close();
            // patch the high score caption for French
            if (renderer.isLanguage("fr")) {
                memory[14101] = '@';
                memory[14102] = '@';
                memory[14103] = 'R';
                memory[14104] = 'E';
                memory[14105] = 'C';
                memory[14106] = 'O';
                memory[14107] = 'R';
                memory[14108] = 'D';
                memory[14109] = '@';
                memory[14110] = '@';
            }

            loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
            Image aimage[][] = { images };
            String as[] = { "/png.dat" };
            int ai[][] = { imageSizes };
            // k1 is the running offset into the packed data; each image is decoded from k1 with
            // its listed length, and the inner loop repeats the decode until it yields an image.
            for (int j1 = aimage.length - 1; j1 >= 0; j1--) {
                int k1 = 0;
                int l1 = aimage[j1].length;
                datainputstream = new DataInputStream(getClass()
                        .getResourceAsStream(as[j1]));
                datainputstream.read(abyte0);
                datainputstream.close();
                for (int i2 = 0; i2 < l1; i2++) {
                    int j2 = ai[j1][i2];
                    do {
                        try {
                            if (j2 > 0) aimage[j1][i2] = Image
                                    .createImage(abyte0, k1, j2);
                        } catch (Exception exception) {
                        }
                    } while (j2 > 0 && aimage[j1][i2] == null);
                    k1 += j2;
                    loadProgress++;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }

            menuImage = Image.createImage("/menu.png");
            // This image is optional; if the language has no file, menuAccentImage stays null.
            try{menuAccentImage = Image.createImage("/menu_accent_" + renderer.getLanguage() + ".png");}catch(Exception e){}
            spriteImage = Image.createImage("/sp.png");

            loadProgress += 96;
            canvas.repaint();
            canvas.serviceRepaints();
            tileImage = Image.createImage("/bg.png");

            loadProgress += 208;
            canvas.repaint();
            canvas.serviceRepaints();

            imageSizes = null;
            System.gc();
            // Fifteen sound slots; only s0 and s3 to s7 get file names, and the other slots stay
            // null.
            int ai1[] = { 1, 0, 0, 2, 4, 2, 3, 1, 1, 1, 1, 1, 1, 1,
                    1 };
            int ai2[] = { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0,
                    0 };
            int ai3[] = { 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3,
                    3 };
            String as1[] = new String[15];
            String ext = ".mid";

            for (int l2 = 0; l2 < 8; l2++) {
                if (l2 != 1 && l2 != 2) {
                    as1[l2] = "s" + l2 + ext;
                }
            }

            gameState.loadSounds(as1, ai3, ai1, ai2);

            int i3;
            // loadNext reports how many units it just loaded; each unit adds one progress step,
            // and the loop ends when it returns 0 or less.
            while ((i3 = gameState.loadNext()) > 0) {
                while (i3 > 0) {
                    i3--;
                    loadProgress++;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }

            // Applies the persisted sound flag once the sounds exist.
            if (settings[1] != 0) gameState.enableSound();
            else gameState.disableSound();
        } catch (Exception exception2) {
        }

        updateAppInfoText();

        loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();

        imageSizes = null;
        System.gc();

        // Sets the final value whether or not every earlier step succeeded.
        loadProgress = 328;
    }

    public final void initLayout() {
        loadResources();
        // Subtraction binds tighter than >>, so this is (width - 196) / 2; a 240-pixel width gives
        // 22.
        offsetX = canvas.getWidth() - 196 >> 1;
        offsetY = canvas.getHeight() - 252 >> 1;
        // A screen shorter than 252 pixels switches to compact mode, which lowers the tile clip
        // bottom from 251 to 232.
        if (offsetY < 0) {
            offsetY = canvas.getWidth() - 233 >> 1;
            compactScreen = true;
        } else {
            compactScreen = false;
        }

        clipLeft = 0;
        clipRight = 195;
        clipTop = 0;
        clipBottom = compactScreen ? 232 : 251;
        screenLeft = 0;
        screenRight = 195;
        screenTop = 9;
        screenBottom = 232;
        for (int i1 = 0; i1 < tileDirty.length; i1++) {
            tileDirty[i1] = true;
        }
    }

    // input port value with the pressed direction bits cleared
    private static int readInputPort() {
        int value = 255;
        if ((inputBits & 2) != 0) {
            value = 254;
        }
        if ((inputBits & 0x40) != 0) {
            value ^= 8;
        }
        if ((inputBits & 4) != 0) {
            value ^= 2;
        }
        if ((inputBits & 0x20) != 0) {
            value ^= 4;
        }
        return value;
    }

    /**
     * Commands are matched by identity against the commands array.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == commands[0]) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        if (c == commands[4]) {
            scrollOffset = 0;
            fullRedraw = true;
            // gameState is stopped only when the back command arrives on the game screen 4.
            if (getScreenId() == 4) {
                gameState.stop();
            }
            canvas.repaint();
            return;
        }
        if (c == commands[1]) {
            // The same command toggles between menu 1 and the main menu screen 9.
            if (menuId == 1) {
                menuId = 0;

                // A continue is only offered when a game is in progress and hasSavedGame agrees;
                // otherwise screen 2 is shown unpaused.
                if (gameInProgress && hasSavedGame()) {
                    continueRequested = true;
                } else {
                    paused = false;
                    setScreen(2);
                }

                selectedIndex = 0;
            } else {
                menuId = 1;
                scrollOffset = 0;
                setScreen(9);
            }
            canvas.repaint();
            return;
        }
        if (c == commands[2]) {
            continueRequested = true;
            gameState.stop();
            return;
        }
        if (c == commands[3]) {
            setPaused(false);
            setScreen(4);
            inputBits = 0;
            gameState.play();
            canvas.repaint();
            selectedIndex = 0;
            return;
        }
        // Stops and pauses the game, then opens screen 10 with menuId 8 and the cursor at 0.
        if (c == commands[5]) {
            menuId = 8;
            gameState.stop();
            setPaused(true);
            selectedIndex = 0;
            setScreen(10);
            canvas.repaint();
        }
    }

    /**
     * Removes every shown command first, so at most this pair remains; the second command is added
     * before the first.
     */
    private static void setCommands(int first, int second) {
        for (int index = 0; index < commandShown.length; index++) {
            if (commandShown[index] == 1) {
                commandShown[index] = 0;
                canvas.removeCommand(commands[index]);
            }
        }

        commandShown[first] = 1;
        commandShown[second] = 1;
        canvas.addCommand(commands[second]);
        canvas.addCommand(commands[first]);
    }

    private static void clearCommands() {
        for (int i1 = 0; i1 < commandShown.length; i1++) {
            if (commandShown[i1] == 1) {
                commandShown[i1] = 0;
                canvas.removeCommand(commands[i1]);
            }
        }
    }

    /**
     * Only the command set changes here; screen 10 and unknown ids are left with no commands.
     */
    private void setScreen(int screenId) {
        clearCommands();

        switch (screenId) {
            case 1:
                setCommands(0, 6);
                return;
            case 2:
            case 3:
            case 7:
                setCommands(0, 4);
                return;
            case 4:
                setCommands(5, 2);
                break;
            case 5:
                setCommands(5, 3);
                return;
            case 6:
                setCommands(1, 6);
                return;
            case 9:
                setCommands(1, 6);
                return;
            case 10:
                return;
            default:
                break;
        }
    }

    /**
     * Shrinks the 7x7 tile where it crosses the clip area; for example x = 192 with clipRight 195
     * gives over = 3 and width 4.
     */
    private static void drawTile(Graphics g, int x, int y, int id, int bpc) {
        int height = 7;
        int width = 7;

        // shrink the tile where it crosses the clip area
        int over;
        if ((over = clipLeft - x) > 0
                || (over = x + 7 - 1 - clipRight) > 0)
            width = 7 - over;

        if ((over = clipTop - y) > 0
                || (over = y + 7 - 1 - clipBottom) > 0)
            height = 7 - over;

        // Tiles 47 and 64, and tile 20 when bpc is 0, are drawn as tile 31.
        if (id == 47 || id == 64 || (id == 20 && bpc == 0))
            id = 31;

        // Tiles 38 to 95 and 176 to 181 are first filled with the palette colour and then still
        // drawn from tileImage on top. Tiles from 208 up with bpc 31 move up by 48 into the 256 to
        // 299 range.
        if ((id >= 38 && id < 96) || (id >= 176 && id < 182)) {
            g.setColor(hardwareColors[(bpc & 0xf) >> 1]);
            g.fillRect(x, y, width, height);
        } else if (id >= 208 && bpc == 31) id += 48;

        if (blinkOff && (id == 206 || id == 207)) return;

        // the maze is drawn once as a whole image
        if (!overlayDrawn && id >= 208 && id <= 251) {
            overlayDrawn = true;
            if (compactScreen) {
                g.drawImage(images[3], 0, 16, 20);
                return;
            }
            g.drawImage(images[3], 0, 21, 20);
            return;
        }

        // The same as above, using images[4] for the shifted 256 to 299 range.
        if (!overlayDrawn && id >= 256 && id <= 299) {
            overlayDrawn = true;
            if (compactScreen) {
                g.drawImage(images[4], 0, 16, 20);
                return;
            }
            g.drawImage(images[4], 0, 21, 20);
            return;
        }

        // Tiles below 208 are cut from a sheet with 16 tiles per row on an 8-pixel pitch; for
        // example tile 35 is at (24, 16). Higher ids draw nothing once the maze image is down.
        if (id < 208) {
            g.drawRegion(tileImage, (id % 16) * 8, (id / 16) * 8, 7, 7,
                    Sprite.TRANS_NONE, x, y,
                    20);
        }
    }
}
