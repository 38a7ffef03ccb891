/*
 * Runs a MIDP game canvas whose behaviour depends on the screen id returned by getScreenId. Key
 * presses go first to the soft-key commands and then to per-screen branches, which set static
 * flags (startRequested, scoreSubmitted, restartRequested, pauseRequested) or the direction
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
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Both the key handlers and commandAction act on the same static state, so a key on one screen can
 * change what the next key does.
 */
public class Pacman extends BaseMidlet implements CommandListener,
        Runnable {

    boolean exiting;

    GameState sounds;

    LocalizedText localizedText;

    LanguageSelector languageSelector;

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
    private static final boolean[] dirtyTiles = new boolean[1024];

    /**
     * drawTile picks an entry with (attr & 0xf) >> 1, which is always 0 to 7; for example attr 5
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

    private static int[] speedPatterns = new int[16];

    /**
     * Decoded in order from png.dat using the lengths in imageSizes; images[3] and images[4] are
     * the whole-maze images drawn by drawTile.
     */
    private static Image[] images = new Image[5];

    private static Image logo;

    private static Image banner;

    private static Image backgroundImage;

    private static Image spriteSheet;

    public int heldKey;

    /**
     * offsetX and offsetY are set by initLayout to centre the 196-pixel-wide playfield.
     */
    private static int offsetX, offsetY, stepsPerFrame, stepMillis;

    private static int screenLeft, screenRight, screenTop, screenBottom;

    // clip area used when drawing tiles
    private static int clipLeft, clipRight, clipTop, clipBottom;

    private static boolean ready = false;

    private static boolean gameInProgress = false;

    private static boolean pauseRequested = false;

    private static boolean paused = false;

    private static boolean gameRequested = false;

    private static boolean restartPending = false;

    private static boolean refreshScreen;

    private static boolean restartRequested;

    private static long lastFrameTime;

    private static long delayMillis;

    private static boolean menuRequested;

    private static int menuId = 0;

    private static int flashTimer;

    private static int playerMoveFrames = 0;

    private static int lastPlayerX = 0;

    private static int lastPlayerY = 0;

    /**
     * First visible line of the current text page, kept between 0 and the line count minus the
     * visible lines.
     */
    private static int scrollOffset;

    /**
     * Indices as used by commandAction: 0 exits, 1 toggles the main menu, 2 pauses, 3 resumes
     * play, 4 resets the scroll and opens the main menu, and 5 asks to return to the title.
     */
    private static Command[] commands;

    // 1 for every command currently added to the canvas
    private static int[] commandShown;

    /**
     * One row of entries per menu; menuNavigate wraps within a row's length.
     */
    String[][] labels;

    int[] menuWidths;

    /**
     * Only menu 0 consults these flags; menuNavigate and selectFirstEnabled skip entries that are
     * false.
     */
    boolean[] enabled;

    int index;

    Font font;

    /**
     * Created and cleared to black at the start of loadResources, before any other resource is
     * read.
     */
    private static Image buffer = null;

    private static Graphics bufferGraphics = null;

    /**
     * Set by the first maze tile drawTile meets, so the maze image is drawn only once while it
     * stays true.
     */
    private static boolean mazeDrawn = false;

    private static boolean skipTileRedraw = false;

    private static boolean resumed = false;

    /**
     * While true, drawTile skips tiles 206 and 207 entirely.
     */
    private static boolean hideCursor = false;

    private static int lastMachine2Step = 0;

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
     * setBC(0x1234) stores high 0x12 and low 0x34.
     */
    private static int regA, regF, regB, regC,
            regD, regE, regH, regL;

    private static int levelStarted, regIX, regIY;

    // direction bits: 2 = up, 4 = left, 32 = right, 64 = down
    public static int inputBits;

    private static int lastSoundBits1 = 0;

    private static int lastSoundBits2 = 0;

    private static int lastSoundBits3 = 0;

    private static int lastSoundBits4 = 0;

    private static int soundBits1 = 0;

    private static int soundBits2 = 0;

    /**
     * Copied back into lastSoundBits3 and lastSoundBits4 by onShow.
     */
    private static int soundBits3 = 0;

    private static int soundBits4 = 0;

    /**
     * Element 0 is fired by key code -6, and element 1 by -7 or -11.
     */
    Vector commandList;

    long nextFrameTime;

    private static boolean needsLoad = false;

    private static boolean scoreSubmitted = false;

    private static boolean startRequested = false;

    /**
     * Filled by readScore when a score is submitted on screen 3.
     */
    private static int lastGameScore = 0;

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
    private static void setAF(int val) {
        regA = (val >> 8) & 255;
        regF = val & 255;
    }

    private static void setBC(int val) {
        regB = (val >> 8) & 255;
        regC = val & 255;
    }

    /**
     * Shifts and & bind tighter than |, so this is (high << 8) | (low & 255).
     */
    private static int getBC() {
        return regB << 8 | regC & 255;
    }

    private static void setDE(int val) {
        regD = (val >> 8) & 255;
        regE = val & 255;
    }

    private static int getDE() {
        return regD << 8 | regE & 255;
    }

    private static void setHL(int val) {
        regH = (val >> 8) & 255;
        regL = val & 255;
    }

    private static int getHL() {
        return regH << 8 | regL & 255;
    }

    /**
     * On a carry the low byte is left at 256 and the high byte is bumped; the next mask or getter
     * reads the low byte as 0, so 0x01FF becomes 0x0200.
     */
    private static void incrementDE() {
        regE &= 255;
        regE++;
        if (regE > 255)regD++;
    }

    private static void incrementHL() {
        regL &= 255;
        regL++;
        if (regL > 255)regH++;
    }

    /**
     * On a borrow the low byte becomes -1 and the high byte drops; the getter's & 255 reads -1 as
     * 255, so 0x0200 becomes 0x01FF.
     */
    private static void decrementBC() {
        regC &= 255;
        regC--;
        if (regC < 0)regB--;
    }

    /**
     * The order matters: soft keys first, then screen 16 goes to languageSelector even before
     * loading ends, then the ready gate, the '*' sound toggle and the per-screen actions.
     */
    public final void onKeyPressed(int keyCode) {
        if (keyCode == 0) return;

        // soft keys trigger the first or second registered command
        Command command = null;
        // Codes -6, -7 and -11 are treated as soft keys; the command only fires if commandList
        // holds that many entries.
        if (keyCode == -6 && this.commandList.size() > 0)
            command = (Command) this.commandList.elementAt(0);
        if ((keyCode == -7 || keyCode == -11) && this.commandList.size() > 1)
            command = (Command) this.commandList.elementAt(1);

        if (command != null) {
            commandAction(command, canvas);
            return;
        }

        int screenId;
        // Screen 16 is served before the ready check, so its keys work while other screens still
        // ignore input.
        if ((screenId = getScreenId()) == 16) {
            try {
                this.languageSelector.handleKey(canvas.getGameAction(keyCode));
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
                    sounds.disableSound();
                } else {
                    settings[1] = 1;
                    sounds.enableSound();
                }
                saveRecordStore();

                // A repaint is forced only during the splash countdown or while paused, so the
                // changed sound state becomes visible.
                if (delayMillis > 0L || paused) canvas.repaint();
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
            refreshScreen = true;
            lastGameScore = readScore();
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
            // On the pause screen entry 0 resumes play and clears the held direction; entry 1
            // resets the cursor and requests the main menu.
            switch (menuNavigate(1, keyCode, gameAction)) {
                case 0:
                    sounds.play();
                    setPaused(false);
                    setScreen(4);
                    inputBits = 0;
                    canvas.repaint();
                    break screens;
                case 1:
                    this.index = 0;
                    menuRequested = true;
                    break;
                default:
                    break;
            }
            return;

        case 6:
            scrollText(keyCode, gameAction);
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
                this.index--;

                if (this.index < 0) {
                    this.index = labels[menu].length - 1;
                }

            } while (menu == 0 && !enabled[this.index]);
            canvas.repaint();
            return -1;
        }
        if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            do {
                this.index++;

                if (this.index >= labels[menu].length) {
                    this.index = 0;
                }
            } while (menu == 0 && !enabled[this.index]);
            canvas.repaint();
            return -1;
        }
        if (gameAction == Canvas.FIRE) {
            int chosen = this.index;
            if (menu != 0) this.index = 0;
            return chosen;
        }
        return -1;
    }

    /**
     * If no entry is enabled the search wraps once and settles on index 0.
     */
    private void selectFirstEnabled() {
        index = 0;
        while (!enabled[index]) {
            index++;
            if (index >= labels[0].length) {
                index = 0;
                return;
            }
        }
    }

    static final int textPageIndex(int menu) {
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
    protected final void scrollText(int keyCode, int gameAction) {
        // Down moves one line, capped at the line count minus the visible lines. A page shorter
        // than the screen gives a negative cap, which the next check raises to 0. For example,
        // height 208 and font height 17 give (204 / 17) - 1 = 11 visible lines.
        if (gameAction != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                String[] lines = localizedText.helpTexts[textPageIndex(menuId)];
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
    public final void onKeyRepeated(int keyCode) {
        if (getScreenId() != 6) return;
        try {
            scrollText(keyCode, canvas.getGameAction(keyCode));
        } catch (IllegalArgumentException illegalargumentexception) {
        }
    }

    public final void onKeyReleased(int keyCode) {
        heldKey = 0;
    }

    public final synchronized void onHide() {
        pauseApp();
    }

    /**
     * nextFrameTime is recorded even before loading ends. After that the sound-change watch
     * takes sound bits 3 and 4 as already seen and forgets sound bits 2, so updateSounds restarts
     * the background sound, and screens 2, 3 and 7 are unpaused.
     */
    public final synchronized void onShow() {
        nextFrameTime = System.currentTimeMillis();

        if (!ready) return;

        lastSoundBits2 = 0;
        lastSoundBits3 = soundBits3;
        lastSoundBits4 = soundBits4;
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
        localizedText.helpTexts[4][7] = "%C%" + getAppProperty("MIDlet-Name");
        localizedText.helpTexts[4][8] = "%C%" + getAppProperty("MIDlet-Vendor");
        localizedText.helpTexts[4][9] = "%C%" + localizedText.version + " " + getAppProperty("MIDlet-Version");
        localizedText.wrapText(font, canvas.getWidth());
    }

    /**
     * Each step bumps loadProgress and calls repaint with serviceRepaints, so the progress is
     * drawn before loading continues. Any exception skips the remaining steps, but the app info
     * text is still built and the progress still ends at 328.
     */
    public final void loadResources() {
        // Shared scratch buffer: first the 4096 table bytes, then the whole of png.dat.
        byte scratch[] = new byte[23644];
        loadProgress = 0;
        try {
            buffer = Image.createImage(196, 252);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 196, 252);
            loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("daa.bin"));
            in.readFully(scratch, 0, 4096);
            in.close();
            // The high byte keeps its sign and the low byte is masked; for example, bytes 0xFF and
            // 0x10 give -256 + 16 = -240.
            for (int i = 0; i < 2048; i++) {
                daaTable[i] = (scratch[i << 1] << 8)
                        + (scratch[(i << 1) + 1] & 0xff);
            }

            loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
            in = new DataInputStream(getClass().getResourceAsStream("rom.bin"));
            in.readFully(memory, 0, 16384);
            in.close();
            // patch the high score caption for French
            if (localizedText.isLanguage("fr")) {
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
            Image imageSets[][] = { images };
            String imageFiles[] = { "/png.dat" };
            int imageLengths[][] = { imageSizes };
            // offset runs through the packed data; each image is decoded from offset with its
            // listed length, and the inner loop repeats the decode until it yields an image.
            for (int set = imageSets.length - 1; set >= 0; set--) {
                int offset = 0;
                int count = imageSets[set].length;
                in = new DataInputStream(getClass()
                        .getResourceAsStream(imageFiles[set]));
                // one read may return only part of the file: read on to its end
                for (int n = 0, got; (got = in.read(scratch, n, scratch.length - n)) > 0; n += got);
                in.close();
                for (int image = 0; image < count; image++) {
                    int length = imageLengths[set][image];
                    do {
                        try {
                            if (length > 0) imageSets[set][image] = Image
                                    .createImage(scratch, offset, length);
                        } catch (Exception exception) {
                        }
                    } while (length > 0 && imageSets[set][image] == null);
                    offset += length;
                    loadProgress++;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }

            logo = Image.createImage("/menu.png");
            // This image is optional; if the language has no file, banner stays null.
            try{banner = Image.createImage("/menu_accent_" + localizedText.getLanguage() + ".png");}catch(Exception e){}
            spriteSheet = Image.createImage("/sp.png");

            loadProgress += 96;
            canvas.repaint();
            canvas.serviceRepaints();
            backgroundImage = Image.createImage("/bg.png");

            loadProgress += 208;
            canvas.repaint();
            canvas.serviceRepaints();

            imageSizes = null;
            System.gc();
            // Fifteen sound slots; only s0 and s3 to s7 get file names, and the other slots stay
            // null.
            int soundPriorities[] = { 1, 0, 0, 2, 4, 2, 3, 1, 1, 1, 1, 1, 1, 1,
                    1 };
            int soundOnce[] = { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0,
                    0 };
            int soundTypes[] = { 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3,
                    3 };
            String soundNames[] = new String[15];
            String ext = ".mid";

            for (int slot = 0; slot < 8; slot++) {
                if (slot != 1 && slot != 2) {
                    soundNames[slot] = "s" + slot + ext;
                }
            }

            sounds.loadSounds(soundNames, soundTypes, soundPriorities, soundOnce);

            int units;
            // loadNext reports how many units it just loaded; each unit adds one progress step,
            // and the loop ends when it returns 0 or less.
            while ((units = sounds.loadNext()) > 0) {
                while (units > 0) {
                    units--;
                    loadProgress++;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }

            // Applies the persisted sound flag once the sounds exist.
            if (settings[1] != 0) sounds.enableSound();
            else sounds.disableSound();
        } catch (Exception e2) {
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
            offsetY = canvas.getHeight() - 233 >> 1;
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
        for (int i1 = 0; i1 < dirtyTiles.length; i1++) {
            dirtyTiles[i1] = true;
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
            menuRequested = true;
            // sounds are stopped only when the menu command arrives on the game screen 4.
            if (getScreenId() == 4) {
                sounds.stop();
            }
            canvas.repaint();
            return;
        }
        if (c == commands[1]) {
            // The same command toggles between menu 1 and the main menu screen 9.
            if (menuId == 1) {
                menuId = 0;

                // A continue is only offered when a game is in progress and isLevelActive agrees;
                // otherwise screen 2 is shown unpaused.
                if (gameInProgress && isLevelActive()) {
                    pauseRequested = true;
                } else {
                    paused = false;
                    setScreen(2);
                }

                index = 0;
            } else {
                menuId = 1;
                scrollOffset = 0;
                setScreen(9);
            }
            canvas.repaint();
            return;
        }
        if (c == commands[2]) {
            pauseRequested = true;
            sounds.stop();
            return;
        }
        if (c == commands[3]) {
            setPaused(false);
            setScreen(4);
            inputBits = 0;
            sounds.play();
            canvas.repaint();
            index = 0;
            return;
        }
        // Stops and pauses the game, then opens screen 10 with menuId 8 and the cursor at 0.
        if (c == commands[5]) {
            menuId = 8;
            sounds.stop();
            setPaused(true);
            index = 0;
            setScreen(10);
            canvas.repaint();
        }
    }

    /**
     * Removes every shown command first, so at most this pair remains; the second command is added
     * before the first.
     */
    private static void setCommands(int first, int second) {
        for (int i = 0; i < commandShown.length; i++) {
            if (commandShown[i] == 1) {
                commandShown[i] = 0;
                canvas.removeCommand(commands[i]);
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
    private static void drawTile(Graphics g, int x, int y, int id, int attr) {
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

        // Tiles 47 and 64, and tile 20 when attr is 0, are drawn as tile 31.
        if (id == 47 || id == 64 || (id == 20 && attr == 0))
            id = 31;

        // Tiles 38 to 95 and 176 to 181 are first filled with the palette colour and then still
        // drawn from backgroundImage on top. Tiles from 208 up with attr 31 move up by 48 into the
        // 256 to 299 range.
        if ((id >= 38 && id < 96) || (id >= 176 && id < 182)) {
            g.setColor(hardwareColors[(attr & 0xf) >> 1]);
            g.fillRect(x, y, width, height);
        } else if (id >= 208 && attr == 31) id += 48;

        if (hideCursor && (id == 206 || id == 207)) return;

        // the maze is drawn once as a whole image
        if (!mazeDrawn && id >= 208 && id <= 251) {
            mazeDrawn = true;
            if (compactScreen) {
                g.drawImage(images[3], 0, 16, Graphics.TOP | Graphics.LEFT);
                return;
            }
            g.drawImage(images[3], 0, 21, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // The same as above, using images[4] for the shifted 256 to 299 range.
        if (!mazeDrawn && id >= 256 && id <= 299) {
            mazeDrawn = true;
            if (compactScreen) {
                g.drawImage(images[4], 0, 16, Graphics.TOP | Graphics.LEFT);
                return;
            }
            g.drawImage(images[4], 0, 21, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Tiles below 208 are cut from a sheet with 16 tiles per row on an 8-pixel pitch; for
        // example tile 35 is at (24, 16). Higher ids draw nothing once the maze image is down.
        if (id < 208) {
            g.drawRegion(backgroundImage, (id % 16) * 8, (id / 16) * 8, 7, 7,
                    Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

/*
 * Renders a game screen kept in a shared 32 KB byte array, plus the menu, splash, help, info and
 * loading screens around it, onto a MIDP canvas. paintScreen asks getScreenId which screen applies
 * and dispatches to a painter, then always draws the command bar. For the game itself, paintGame
 * redraws changed tiles from memory into a persistent off-screen buffer, copies that buffer to the
 * canvas and draws seven actors on top. Whatever writes memory must also set the matching
 * dirtyTiles entry, or the buffer keeps the old tile; compactScreen switches every layout between
 * two coordinate mappings.
 */
    private void drawTiles(Graphics g) {
        // i and j walk the tile and attribute tables downward in step with k, so i is always
        // 16384+k and j is always 17408+k.
        int i=17407;
        int j=18431;
        if (skipTileRedraw) {
            skipTileRedraw=false;
            return;
        }
        mazeDrawn=false;
        // k indexes a 32x32 table with column m=k&31 and row n=k>>5; for example, k=100 gives m=4
        // and n=3.
        int k=1023;
        while (k>=0) {
            // in mode 2 every tile is redrawn, otherwise only the dirty ones
            boolean redraw=(memory[19968]&0xFF)==2;
            if (!redraw&&dirtyTiles[k]) {
                dirtyTiles[k]=false;
                redraw=true;
            }
            if (redraw) {
                int m=k&0x1F;
                int n=k>>5;

                int tile=memory[i]&0xFF;
                int attr=memory[j]&0x1F;

                // In compact mode, rows 0-1 and 30-31 become the top two screen rows, and rows
                // 2..29 are transposed into the play field below them.
                if (compactScreen) {
                    if (n<2) {
                        if ((m>=22)&&(m<28)) {
                            // This parses as (27-m)^1; for example, m=22 gives 5^1=4, which is
                            // drawn at x=(27-4)*7=161. Codes outside 32..35 in this strip are
                            // replaced by 31.
                            m=27-m^0x1;

                            if ((tile<32)||(tile>35)) {
                                tile=31;
                            }
                            drawTile(g,(27-m)*7,n>=2?n*7+2:n*7+0,tile,attr);
                        }
                    } else if (n>=30) {
                        if ((m>=8)&&(m<30)) {
                            m-=2;
                            n-=30;
                            drawTile(g,(27-m)*7,n>=2?n*7+2:n*7+0,tile,attr);
                        }
                    } else if (m!=0) {
                        int col=n-2;
                        n=m+1;
                        m=col;
                        drawTile(g,(27-m)*7,n>=2?n*7+2:n*7+0,tile,attr);
                    }

                }
                else if (n<2) {
                    if (((m>=22)&&(m<28))||((m>=4)&&(m<18))) {
                        m=m>=22?m-1:m-3;
                        n+=34;
                        drawTile(g,(27-m)*7,n*7,tile,attr);
                    }
                } else if (n>=30) {
                    if ((m>=8)&&(m<30)) {
                        m-=2;
                        n-=30;
                        drawTile(g,(27-m)*7,n*7,tile,attr);
                    }
                } else if (m!=0) {
                    int col=n-2;
                    n=m+2;
                    m=col;
                    drawTile(g,(27-m)*7,n*7,tile,attr);
                }

            }
            k--;
            i--;
            j--;
        }
    }
    /**
     * Remaps the sprite number by its range and palette, rejects cells lying wholly outside the
     * clip limits, and then draws the 16x16 cell from spriteSheet. Palette 0 draws nothing.
     */
    private void drawActor(Graphics g,int x,int y,int sprite,int palette,boolean altFrame) {
        if (palette==0)
            return;
        // Numbers 44..47 take the alternate frame 48 higher when altFrame is set, and all of them
        // become 63 while byte 19972 equals 31.
        if ((sprite>=44)&&(sprite<48)) {
            if (altFrame)
                sprite+=48;
            if (memory[19972]==31)
                sprite=63;
        } else if ((sprite>=32)&&(sprite<40)) {
            if (palette==25) {
                sprite=88+(sprite>>1&0x3);
            } else {
                // This reads (palette>>1)&3, and the offset added below is 32+((frame-1)<<3); for
                // example, palette 4 gives frame 2 and adds 40.
                int frame=palette>>1&0x3;
                if (frame!=0)
                    sprite+=32+(frame-1<<3);
            }
        } else if ((sprite>=28)&&(sprite<30)) {
            if (palette==18) {
                sprite+=2;
            }
        }
        // clip the 14x14 cell against the visible area
        int height=14;
        int width=14;
        int over;
        if ((over=screenLeft-x)>0) {
            width=14-over;
        } else if ((over=x+14-1-screenRight)>0) {
            width=14-over;
        }
        if ((over=screenTop-y)>0) {
            height=14-over;
        } else if ((over=y+14-1-screenBottom)>0) {
            height=14-over;
        }
        if ((width<=0)||(height<=0))
            return;
        if (((memory[19975]&0xFF)>=6)&&((sprite==48)||(sprite==92))) {
            return;
        }
        // lastMachine2Step still holds the previous frame's value of byte 19975, because
        // drawSprites updates it only after all actors are drawn. When that byte drops, or once it
        // reaches 13, each actor is covered by a black 28x28 square instead.
        if (((memory[19975]&0xFF)<13)&&(lastMachine2Step<=(memory[19975]&0xFF))){
            g.drawRegion(spriteSheet,sprite%16*16,sprite/16*16,16,16,Sprite.TRANS_NONE,offsetX+x,offsetY+y,Graphics.TOP|Graphics.LEFT);
        } else {
            g.setColor(0);
            if (compactScreen) {
                g.fillRect(x+98-7,y+116-7,28,28);
            } else {
                g.fillRect(x+98-7,y+126-7,28,28);
            }
        }
    }
    /**
     * Seven actors are processed, from j=7 down to 1. Each takes a y byte and an x byte from the
     * position table and a palette byte followed by a code byte from the other table; code>>2 is
     * the sprite and nonzero low bits select the alternate frame.
     */
    private void drawSprites(Graphics g) {
        int i=20591;
        int k=20479;

        int j=7;
        while (j>0) {
            int y;
            if (compactScreen) {
                y=272-(memory[(i--)]&0xFF)-8;
            }
            else {
                y=272-(memory[(i--)]&0xFF);
            }
            // The last two actors are shifted by one extra pixel.
            int x=239-(memory[(i--)]&0xFF)-(j>2?0:1);
            int palette=memory[(k--)]&0xFF;
            int code=memory[(k--)]&0xFF;

            // scale to 7/8, rounding x up
            int scaledX=x*7>>3;
            if (scaledX<<3!=x*7) {
                scaledX=x*7>>3;
                scaledX++;
            } else {
                scaledX=x*7>>3;
            }
            int scaledY=y*7>>3;
            if (compactScreen) {
                drawActor(g,scaledX,scaledY+2,code>>2,palette,(code&0x3)!=0);
            } else {
                drawActor(g,scaledX,scaledY,code>>2,palette,(code&0x3)!=0);
            }
            j--;
        }

        // Stored for the next frame's comparison in drawActor.
        lastMachine2Step=(memory[19975]&0xFF);
    }
    /**
     * Repaints a 98x14 strip below the maze from tile rows 0-1, drawing only columns 4..17 whose
     * codes lie in 144..175, and then outlines the strip in blue.
     */
    private void drawLegend(Graphics g) {
        int i=16447;
        int j=17471;


        g.setColor(0);
        g.fillRect(98+offsetX,219+offsetY,98,14);

        int k2=63;
        while (k2>=0) {
            int col=k2&0x1F;
            int row=k2>>5;

            int tile=memory[(i--)]&0xFF;
            int attr=memory[(j--)]&0x1F;
            if ((col>=4)&&(col<18)&&(tile>=144)&&(tile<=175)) {
                // For example, column col=4 lands at x=27*7=189 from the play-area origin.
                drawTile(g,(27-(col-4))*7+offsetX,(row+31)*7+2+offsetY,tile,attr);
            }
            k2--;
        }
        g.setColor(255);
        g.drawRect(98+offsetX,219+offsetY,97,13);
    }
    public final void paintGame(Graphics g) {
        // If the first paint after resumed is set happens while the splash delay is still
        // running, that frame is skipped entirely.
        if (resumed) {
            resumed=false;
            if (delayMillis>0L) {
                return;
            }
        }
        // Tiles go into the persistent buffer, while actors are drawn straight onto g each frame,
        // so they never stay behind in the buffer.
        drawTiles(bufferGraphics);
        g.drawImage(buffer,offsetX,offsetY,Graphics.TOP|Graphics.LEFT);
        drawSprites(g);
        // The strip appears only in compact mode with menuId 0, and only when byte 16978 equals 82
        // or paused is set.
        if ((compactScreen)&&((memory[16978]==82)||(paused))&&(menuId==0)) {
            drawLegend(g);
        }
        if (settings[1]!=0)
            if (compactScreen) {
                g.drawImage(images[2],offsetX,offsetY,Graphics.TOP|Graphics.LEFT);
            } else {
                g.drawImage(images[2],196+offsetX,offsetY,Graphics.TOP|Graphics.RIGHT);
            }
        int i;
        // Paints black margins above and below the field (233 or 252 pixels tall) and to its left
        // and right.
        g.setColor(0);
        if (offsetY>0) {
            i=offsetY;
            g.fillRect(0,0,canvas.getWidth(),i);
            if (compactScreen) {
                g.fillRect(0,offsetY+233,canvas.getWidth(),offsetY+1);
            } else {
                g.fillRect(0,offsetY+252,canvas.getWidth(),offsetY+1);
            }
        }
        if (offsetX>0) {
            g.fillRect(0,offsetY,offsetX,canvas.getHeight()-offsetY);
            g.fillRect(offsetX+196,offsetY,offsetX,canvas.getHeight()-offsetY);
        }
    }
    /**
     * Ten 7x7 glyphs from backgroundImage make a 70-pixel title strip, with one glyph sequence for
     * the "fr" locale and another for all other locales.
     */
    private void drawSplash(Graphics g,int width,int height) {
        g.setColor(0);
        g.fillRect(0,0,width,height);
        g.setColor(16777215);
        g.fillRect(offsetX+63,offsetY,70,7);
        if (localizedText.isLanguage("fr")) {
            g.drawRegion(backgroundImage,120,8,7,7,Sprite.TRANS_NONE,offsetX+63,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,120,8,7,7,Sprite.TRANS_NONE,offsetX+70,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,16,40,7,7,Sprite.TRANS_NONE,offsetX+77,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,40,32,7,7,Sprite.TRANS_NONE,offsetX+84,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,24,32,7,7,Sprite.TRANS_NONE,offsetX+91,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,120,32,7,7,Sprite.TRANS_NONE,offsetX+98,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,16,40,7,7,Sprite.TRANS_NONE,offsetX+105,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,32,32,7,7,Sprite.TRANS_NONE,offsetX+112,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,120,8,7,7,Sprite.TRANS_NONE,offsetX+119,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,120,8,7,7,Sprite.TRANS_NONE,offsetX+126,offsetY,Graphics.TOP|Graphics.LEFT);
        } else {
            g.drawRegion(backgroundImage,64,32,7,7,Sprite.TRANS_NONE,offsetX+63,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,72,32,7,7,Sprite.TRANS_NONE,offsetX+70,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,56,32,7,7,Sprite.TRANS_NONE,offsetX+77,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,64,32,7,7,Sprite.TRANS_NONE,offsetX+84,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,120,8,7,7,Sprite.TRANS_NONE,offsetX+91,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,24,40,7,7,Sprite.TRANS_NONE,offsetX+98,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,24,32,7,7,Sprite.TRANS_NONE,offsetX+105,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,120,32,7,7,Sprite.TRANS_NONE,offsetX+112,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,16,40,7,7,Sprite.TRANS_NONE,offsetX+119,offsetY,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(backgroundImage,40,32,7,7,Sprite.TRANS_NONE,offsetX+126,offsetY,Graphics.TOP|Graphics.LEFT);
        }
        int i;
        // Digit d is taken from glyph position (d*8, 0). Leading zeros are not drawn, but m still
        // advances past them, so a value such as 250 puts its digits at offsets 21, 28 and 35.
        if ((i=((settings[5]&0xFF)<<24|(settings[4]&0xFF)<<16|(settings[3]&0xFF)<<8|settings[2]&0xFF))!=0) {
            int k=100000;
            // leading zeros are skipped
            boolean digitShown=false;
            int m=0;
            while (k>0) {
                if ((digitShown)||(i/k%10>0)) {
                    g.drawRegion(backgroundImage,(i/k%10)%16*8,(i/k%10)/16*8,7,7,Sprite.TRANS_NONE,offsetX+77+m,offsetY+7,Graphics.TOP|Graphics.LEFT);
                    digitShown=true;
                }
                m+=7;k/=10;
            }
        }
        int j=width>>1;
        int k=offsetY+14+2+56;
        int bottomY=height-5*13;
        g.drawImage(images[1],j,k,Graphics.HCENTER|Graphics.BOTTOM);
        // The text baseline sits one third of the way from k to bottomY, plus half a font height.
        int m=(2*k+bottomY)/3+(font.getHeight()>>1);
        g.drawString(localizedText.soundOnOff,j-(settings[1]!=0?13:0),m,Graphics.HCENTER|Graphics.BOTTOM);
        if (settings[1]!=0)
            g.drawImage(images[2],(width+font.stringWidth(localizedText.soundOnOff))>>1,m-(font.getHeight()>>1),Graphics.VCENTER|Graphics.LEFT);
        g.drawImage(images[0],j,bottomY,Graphics.HCENTER|Graphics.TOP);
        g.drawString("\u00a91980-2005 EXAMPLE GAMES",j,bottomY+images[0].getHeight()+7,Graphics.HCENTER|Graphics.TOP);
        g.drawString("ALL RIGHTS RESERVED.",j,bottomY+images[0].getHeight()+7+font.getHeight(),Graphics.HCENTER|Graphics.TOP);
        // The prompt shows for 1000 ms out of every 1500 ms of the countdown. Its y value parses
        // as (bottomY+m+fontHeight)>>1.
        if ((10000L-delayMillis)%1500L<1000L) {
            g.setColor(16711680);
            g.drawString(localizedText.pressCenter,j,bottomY+m+font.getHeight()>>1,Graphics.HCENTER|Graphics.BOTTOM);
        }
    }

    /**
     * Centres a title at one fifth of the height and then two lines of text. From three fifths
     * down it lists labels[2], outlining the entry at index in yellow with a box
     * menuWidths[2] wide.
     */
    private void drawInfoScreen(Graphics g,String title,String line1,String line2,int width,int height) {
        g.setColor(0);
        g.fillRect(0,0,width,height);
        int centerX=width>>1;


        int lineHeight=font.getHeight();
        int y=height/5;
        g.setColor(63231);
        if (title != null)
            g.drawString(title,centerX,y,Graphics.HCENTER|Graphics.TOP);
        g.setColor(16777215);
        y+=lineHeight+8;
        g.drawString(line1,centerX,y,Graphics.HCENTER|Graphics.TOP);
        y+=lineHeight+6;
        g.drawString(line2,centerX,y,Graphics.HCENTER|Graphics.TOP);
        y=3*height/5;
        int boxX=width-menuWidths[2]>>1;
        int selectedY=0;
        for (int item=0;item<labels[2].length;item++) {
            if (index==item) {
                selectedY=y-3;
                g.setColor(16776960);
            } else {
                g.setColor(16777215);
            }
            g.drawString(labels[2][item],centerX,y,Graphics.HCENTER|Graphics.TOP);
            y+=lineHeight+6;
        }
        if (selectedY!=0) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(16776960);
            g.drawRect(boxX,selectedY,menuWidths[2]-1,lineHeight+6);
            g.setStrokeStyle(Graphics.SOLID);
        }
    }
    /**
     * Menu 0 fills the screen and shows the logo, and its height counts only enabled entries. Menu
     * 1 is a centred box drawn over the game, as wide as the wider of the title and the items plus
     * 16 pixels.
     */
    private void drawMenuBox(Graphics g,int menu,String title,int width,int height) {
        int i;
        if (menuWidths[menu]>(i=font.stringWidth(title))) {
            i=menuWidths[menu];
        }
        i+=8+8;
        String[] labels=this.labels[menu];
        int j=width>>1;
        int k=font.getHeight();
        int m;
        if (menu==0) {
            m=0;
            for (int n=labels.length-1;n>=0;n--) {
                if (enabled[n])
                    m++;
            }
            m=k*m+8+6*(m-1)+logo.getHeight();
        } else {
            m=k*(labels.length+1)+8+6*(labels.length-1);
        }
        g.setColor(0);
        if (menu==1) {
            g.fillRect(width-i>>1,height-m-24>>1,i,m+24);
            g.setColor(131582);
            g.drawRect(width-i>>1,height-m-24>>1,i,m+24);
        } else {
            g.fillRect(0,0,width,height);
        }
        int i1=height-m>>1;
        if (menu==0) {
            g.drawImage(logo,j,i1,Graphics.HCENTER|Graphics.TOP);
            if (banner!=null) {
                g.drawImage(banner,(width-logo.getWidth()>>1)+74,i1-6,Graphics.TOP|Graphics.LEFT);
            }
            g.drawRegion(spriteSheet,0,64,16,16,Sprite.TRANS_NONE,(width-logo.getWidth()>>1)-16-2,i1+4,Graphics.TOP|Graphics.LEFT);
            g.drawRegion(spriteSheet,192,64,16,16,Sprite.TRANS_NONE,(width+logo.getWidth()>>1)+4,i1+4,Graphics.TOP|Graphics.LEFT);
            i1+=logo.getHeight()+8;
        } else {
            g.setColor(63231);
            g.drawString(title,j,i1,Graphics.HCENTER|Graphics.TOP);
            i1+=k+8;
        }
        int i2=width-menuWidths[menu]>>1;
        int selectedY=0;
        int i3=0;
        while (i3<labels.length) {
            String label=labels[i3];
            if (index==i3) {
                selectedY=i1-3;
                g.setColor(16776960);
            } else {
                g.setColor(16777215);
            }
            // the main menu shows only the enabled entries
            if ((menu!=0)||(enabled[i3])) {
                g.drawString(label,j,i1,Graphics.HCENTER|Graphics.TOP);
                i1+=k+6;
            }
            i3++;
        }
        if (selectedY!=0) {
            g.setColor(16776960);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(i2,selectedY,menuWidths[menu]-1,k+6);
            g.setStrokeStyle(Graphics.SOLID);
        }
    }
    /**
     * Shows one help page starting at line scrollOffset, which acts as the scroll position. It
     * draws as many lines as fit, stopping after the page's last line, and clips 2 pixels inside
     * the edges.
     */
    private void drawHelpText(Graphics g,int width,int height) {
        int i=width>>1;
        int j=font.getHeight();
        g.setColor(0);
        g.fillRect(0,0,width,height);
        String[] lines=localizedText.helpTexts[textPageIndex(menuId)];
        g.setClip(2,2,width-4,height-4);
        g.setColor(16777215);
        for (int k=0;k<=(height-font.getBaselinePosition())/j;k++) {
            String str;
            // lines starting with %C% are centered
            if ((str=lines[scrollOffset+k]).indexOf("%C%")==0)
                g.drawString(str.substring("%C%".length()),i,2+k*j,Graphics.HCENTER|Graphics.TOP);
            else
                g.drawString(str,2,2+k*j,Graphics.TOP|Graphics.LEFT);
            if (scrollOffset+k+1>=lines.length)
                break;
        }
        g.setClip(0,0,width,height);
    }
    /**
     * Maps state to the ids handled by paintScreen. The checks run in order, so gameRequested
     * overrides isLevelActive, and both override the splash delay.
     */
    private int getScreenId() {
        // Until ready is set, LanguageSelector paints when localizedText is null; otherwise the
        // loading bar is shown.
        if (!ready)
            return localizedText==null?16:1;
        switch (menuId) {
            case 1:
                return 9;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return 6;
            case 8:
                return 10;
        }
        // A requested game shows the pause box over the play field when paused is set, and
        // plain game view otherwise.
        if (gameRequested) {
            if (paused) {
                return 5;
            }
            return 4;
        }
        if (isLevelActive())
            return 4;
        if (delayMillis>0L)
            return 2;
        if (delayMillis<0L)
            return 3;
        return 7;
    }
    public final void paintScreen(Graphics g) {
        g.setFont(font);
        int screenId=getScreenId();
        try {
            switch (screenId) {
                case 4:
                    paintGame(g);
                    break;
                case 7:
                    paintGame(g);
                    // The message is shown for 200 ms of every 400 ms while flashTimer is
                    // positive. Its y value parses as (height-fontHeight)>>1.
                    if ((flashTimer>0)&&(flashTimer%400<200)) {
                        g.setColor(0);
                        g.fillRect((canvas.getWidth()>>1)-36,(canvas.getHeight()>>1)-6,72,12);
                        g.setColor(16776960);
                        g.drawString(localizedText.newRecord,canvas.getWidth()>>1,canvas.getHeight()-font.getHeight()>>1,Graphics.HCENTER|Graphics.TOP);
                    }
                    break;
                case 3:
                    paintGame(g);
                    break;
                case 2:
                    drawSplash(g,canvas.getWidth(),canvas.getHeight());
                    break;
                case 6:
                    drawHelpText(g,canvas.getWidth(),canvas.getHeight());
                    break;
                case 1:
                    // loading progress bar
                    g.setColor(0);
                    g.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
                    int k=canvas.getWidth()/2;
                    int m=canvas.getHeight()/2-10;
                    g.setColor(2105376);
                    g.fillRect(k-90,m,180,20);
                    g.setColor(16777215);
                    g.drawRect(k-90,m,180,20);
                    // For example, loadProgress=164 fills 164*180/328=90 pixels.
                    g.fillRect(k-90,m,(loadProgress>328?328:loadProgress)*180/328,20);
                    m-=20;
                    if (localizedText.loading!=null)
                        g.drawString(localizedText.loading,k,m,Graphics.HCENTER|Graphics.BOTTOM);
                    break;
                case 10:
                    drawInfoScreen(g,null,localizedText.returnConfirmHeading1,localizedText.returnConfirmHeading2,canvas.getWidth(),canvas.getHeight());
                    break;
                case 5:
                    paintGame(g);
                    drawMenuBox(g,1,localizedText.pauseHeading1,canvas.getWidth(),canvas.getHeight());
                    break;
                case 9:
                    drawMenuBox(g,0,localizedText.menuHeading,canvas.getWidth(),canvas.getHeight());
                    break;
                case 16:
                    languageSelector.paint(g,canvas.getWidth(),canvas.getHeight());
                    break;
            }
            // Runs after every screen; any exception thrown while painting ends the frame early
            // instead of propagating.
            drawCommandBar(g);
        } catch (Exception ex) {
            // painting errors are ignored
        }
    }


/*
 * Runs a game by stepping a machine whose state lives in one shared byte array, then mirroring
 * that array into display, input, sound and storage for a MIDP device. The run thread picks a
 * language, builds commands and menu widths, loads the saved record and resets the machine. It
 * then loops at a fixed frame period: it handles menu and pause requests, runs a few steps per
 * frame, and reacts to register changes through updateSounds. It watches isLevelActive to detect
 * the end of a game and compares and stores the best score. Memory writes go through writeMemory
 * so that changed tiles are marked for redrawing.
 */
	// Reacts to changes of the control registers at 0x4e9c-0x4ecc.
	private void updateSounds() {
		// Reads four control bytes, then compares each with its value from the previous call;
		// requestReset zeroes lastSoundBits4, so after a reset any nonzero soundBits4 counts as a
		// change.
		soundBits1 = memory[0x4e9c] & 0xff;
		soundBits2 = memory[0x4eac] & 0xff;
		soundBits3 = memory[0x4ebc] & 0xff;
		soundBits4 = memory[0x4ecc] & 0xff;

		if (((lastSoundBits1 ^ soundBits1) != 0) && ((soundBits1 & 1) != 0)) {
			sounds.play(6);
		}
		// On any change all entries 8..14 are stopped, and at most one is started, chosen by the
		// first matching bit; for example 0x21 skips bit 1 because 0x60 is not clear, then matches
		// 0x20 and plays 12.
		if (((lastSoundBits2 ^ soundBits2) != 0)) {
			sounds.stop(8);
			sounds.stop(9);
			sounds.stop(10);
			sounds.stop(11);
			sounds.stop(12);
			sounds.stop(13);
			sounds.stop(14);
			if ((soundBits2 & 0x40) != 0) {
				sounds.play(8);
			} else if (((soundBits2 & 1) != 0) && (soundBits2 & 0x60) == 0) {
				sounds.play(9);
			} else if (((soundBits2 & 4) != 0) && (soundBits2 & 0x60) == 0) {
				sounds.play(10);
			} else if (((soundBits2 & 0x10) != 0) && (soundBits2 & 0x60) == 0) {
				sounds.play(11);
			} else if (((soundBits2 & 0x20) != 0) && (soundBits2 & 0x40) == 0) {
				sounds.play(12);
			} else if (((soundBits2 & 2) != 0) && (soundBits2 & 0x60) == 0) {
				sounds.play(13);
			} else if (((soundBits2 & 8) != 0) && (soundBits2 & 0x60) == 0) {
				sounds.play(14);
			}
		}

		// One sound bit is consumed per change, by clearing it in memory; bit 0x10 is never
		// cleared. While entry 6 is playing, the bit is cleared without starting anything.
		if (((lastSoundBits3 ^ soundBits3) != 0)
			|| ((lastSoundBits1 ^ soundBits1) != 0)) {
			if (sounds.isPlaying(6)) {
				if ((soundBits3 & 2) != 0) {
					memory[0x4ebc] &= ~2;
				} else if ((soundBits3 & 1) != 0) {
					memory[0x4ebc] &= ~1;
				} else if ((soundBits3 & 8) != 0) {
					memory[0x4ebc] &= ~8;
				} else if ((soundBits3 & 4) != 0) {
					memory[0x4ebc] &= ~4;
				}
			} else {
				if ((soundBits3 & 2) != 0) {
					memory[0x4ebc] &= ~2;
					sounds.play(2);
				} else if ((soundBits3 & 1) != 0) {
					memory[0x4ebc] &= ~1;
					sounds.play(1);
				} else if ((soundBits3 & 8) != 0) {
					memory[0x4ebc] &= ~8;
					sounds.play(3);
				} else if ((soundBits3 & 4) != 0) {
					memory[0x4ebc] &= ~4;
					sounds.play(5);
				} else if ((soundBits3 & 0x10) != 0) {
					sounds.play(4);
				}
			}
		}

		if ((lastSoundBits4 ^ soundBits4) != 0) {
			// Entries 0..7 are stopped only when bit 2 is clear; then bit 1 takes priority over
			// bit 2 for what is started.
			if ((soundBits4 & 2) == 0) {
				sounds.stop(0);
				sounds.stop(1);
				sounds.stop(2);
				sounds.stop(3);
				sounds.stop(4);
				sounds.stop(5);
				sounds.stop(6);
				sounds.stop(7);
			}
			if ((soundBits4 & 1) != 0) {
				sounds.play(0);
			} else if ((soundBits4 & 2) != 0) {
				sounds.play(7);
			}
		}

		lastSoundBits1 = soundBits1;
		lastSoundBits2 = soundBits2;
		lastSoundBits3 = soundBits3;
		lastSoundBits4 = soundBits4;
	}

	// Draws the command bar below the game area.
	public final void drawCommandBar(Graphics g) {
		// canvas.getHeight is overridden to leave out the bar, so this is the bar's top edge and n
		// is its height.
		int y = canvas.getHeight();
		int n = (font.getHeight() + 2);
		g.setClip(0, y, canvas.getWidth(), n);
		g.setColor(0xffffff);
		g.fillRect(0, y, canvas.getWidth(), n);
		g.setColor(0x000000);
		y += 1;
		if (commandList.size() > 0) {
			g.drawString(((Command) commandList.elementAt(0)).getLabel(),
				2, y, Graphics.TOP | Graphics.LEFT);
			if (commandList.size() > 1) {
				g.drawString(((Command) commandList.elementAt(1)).getLabel(),
					canvas.getWidth() - 2, y, Graphics.TOP | Graphics.RIGHT);
			}
		}
		// Restores the clip to the game area so later drawing cannot paint over the bar.
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	// Main game loop.
	public void run() {
		sounds = new GameState(true);
		String language = null;
		String localize;
		// The language selector runs only if the localize property starts with 'Y'. Any choice
		// whose first two letters are not in the available list falls back to the default, and
		// then to "en".
		if (((localize = getAppProperty("NAMCO-RUNTIME-LOCALIZE")) != null)
			&& (localize.charAt(0) == 'Y')) {
			if ((language = languageSelector.selectLanguage(canvas, getAppProperty("NAMCO-AVAILABLE-LANGUAGES"))) == null) {
				language = getAppProperty("NAMCO-DEFAULT-LANGUAGE");
			}
		}
		if ((language == null)
			|| (getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(
			language.substring(0, 2)) == -1)) {
			language = getAppProperty("NAMCO-DEFAULT-LANGUAGE");
		}
		if (language == null) {
			language = "en";
		}
		localizedText = new LocalizedText(language);
		commands = new Command[7];
		commands[0] = new Command(localizedText.softkeyEnd, Command.SCREEN, 1);
		commands[1] = new Command(localizedText.softkeyBack, Command.SCREEN, 1);
		commands[2] = new Command(localizedText.softkeyPause, Command.SCREEN, 1);
		commands[3] = new Command(localizedText.softkeyResume, Command.SCREEN, 1);
		commands[5] = new Command(localizedText.softkeyTitle, Command.SCREEN, 1);
		commands[6] = new Command(" ", Command.SCREEN, 1);
		commands[4] = new Command(localizedText.softkeyMenu, Command.SCREEN, 1);
		commandShown = new int[commands.length];
		for (int i = 0; i < commandShown.length; i++) {
			commandShown[i] = 0;
		}
		labels[0] = new String[]{
			"", localizedText.menuStart, "", localizedText.helpAim, localizedText.helpHowTo,
			localizedText.helpOperation, localizedText.helpKnack, localizedText.about, localizedText.blank,
			localizedText.menuQuit
		};
		labels[1] = new String[]{localizedText.continueGame, localizedText.menuItem};
		labels[2] = new String[]{localizedText.yes, localizedText.no};
		// Each menu's width is its widest label plus 12 pixels; menuWidths[i] only ever grows here.
		for (int i = 0; i < labels.length; i++) {
			for (int j = 0; j < labels[i].length; j++) {
				if (font.stringWidth(labels[i][j]) + 12 > menuWidths[i]) {
					menuWidths[i] = font.stringWidth(labels[i][j]) + 12;
				}
			}
		}
		stepsPerFrame = 3;
		stepMillis = 19;
		// First frame deadline is one frame period (57 ms) from now.
		nextFrameTime = System.currentTimeMillis() + stepMillis * stepsPerFrame;
		setScreen(1);
		loadRecordStore();
		initLayout();
		initLevel();
		while (!exiting) {
			if (pauseRequested) {
				index = 0;
				setPaused(true);
				pauseRequested = false;
				setScreen(5);
				canvas.repaint();
			}
			if (menuRequested) {
				lastFrameTime = 0;
				menuRequested = false;
				menuId = 1;
				setScreen(9);
				enabled[8] = false;
				enabled[1] = !gameInProgress && !isLevelActive();
				selectFirstEnabled();
				setPaused(true);
				canvas.repaint();
			}
			// On screen 6 a held key keeps scrolling every frame; exceptions from key mapping are
			// ignored.
			if (getScreenId() == 6) {
				if (heldKey != 0) {
					try {
						int i = canvas.getGameAction(heldKey);
						scrollText(heldKey, i);
					} catch (Exception e) {
					}
				}
			}
			// Any menu screen adds a 50 ms sleep on top of the frame wait.
			if (menuId != 0) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}

			// A restart request stops everything and sets scoreSubmitted, so the next block
			// reinitialises the machine in the same pass.
			if (restartRequested) {
				delayMillis = 0;
				gameRequested = false;
				paused = false;
				restartRequested = false;
				sounds.stopAll();
				scoreSubmitted = true;
			}
			if (scoreSubmitted) {
				initLevel();
				scoreSubmitted = false;
				menuId = 0;
			}
			if (startRequested) {
				requestReset();
				setPaused(false);
				startRequested = false;
				setScreen(4);
			}
			// While paused the loop skips stepping and the frame wait and only yields.
			if (paused) {
				Thread.yield();
				continue;
			}

			if (flashTimer <= 0) {
				// Runs frames until the level is active again or a frame is shown.
				while (true) {
					// Runs at most stepsPerFrame steps and stops early as soon as a high-score hold
					// starts.
					for (int i = 0; i < stepsPerFrame && flashTimer <= 0; i++) {
						if (gameInProgress) {
							if (!isLevelActive()) {
								gameInProgress = false;
								// End of game: a higher score starts a 3000 ms hold, then sound
								// stops, screen 7 is shown and the score is stored.
								if (isNewHighScore()) {
									flashTimer = 3000;
								}
								gameRequested = false;
								sounds.stopAll();
								setScreen(7);
								saveHighScore();
							}
						} else if (isLevelActive()) {
							gameInProgress = true;
						}
						if (flashTimer > 0) {
							break;
						}
						if (needsLoad) {
							loadHighScore();
						}

						updateSounds();

						updateStage();
						runScriptLoop();
					}

					// While gameRequested is set and gameInProgress is clear, nothing is drawn and
					// the outer while repeats the steps with no frame wait.
					if (!gameRequested || gameInProgress) {
						if (refreshScreen && !gameInProgress && flashTimer <= 0) {
							refreshScreen = false;
							if (!ready) {
								ready = true;
							}
							stepsPerFrame = 3;
							stepMillis = 19;
							setScreen(getScreenId());
							canvas.repaint();
							break;
						}
						if (flashTimer <= 0) {
							// When bytes 19720/19721 differ from the last seen pair,
							// playerMoveFrames is incremented and the pair remembered before
							// the repaint.
							writeMemory(17516, 15);
							if (lastPlayerX != (memory[19720] & 0xff)
								|| lastPlayerY != (memory[19721] & 0xff)) {
								playerMoveFrames++;
								lastPlayerX = memory[19720] & 0xff;
								lastPlayerY = memory[19721] & 0xff;
							}
							canvas.repaint();
							canvas.serviceRepaints();
						}
						break;
					}
				}
			} else {
				// During the hold no steps run; only the countdown and repaint.
				flashTimer -= stepMillis * stepsPerFrame;
				canvas.repaint();
			}

			long currentTime;
			do {
				// Sleeps until the deadline, rechecking the clock since sleep can end early. The
				// next deadline counts from the actual wake time, so a late frame is not made up.
				long timeDelta = nextFrameTime - System.currentTimeMillis();
				if (timeDelta > 0) {
					try {
						Thread.sleep(timeDelta);
					} catch (InterruptedException ex) {
					}
				}
			} while ((currentTime = System.currentTimeMillis()) < nextFrameTime);
			nextFrameTime = currentTime + stepMillis * stepsPerFrame;
		}
		try {
			// Called after the loop ends, so the record is saved again even after destroyApp has
			// run.
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public static boolean isLevelActive() {
		// True when the state byte is 3 or the countdown byte is at least 2, and only if
		// memory[19988] is nonzero.
		int state = memory[19968] & 0xff;
		int countdown = memory[19971] & 0xff;
		if (((state == 3) || (countdown >= 2))
			&& (memory[19988] != 0)) {
			return true;
		}
		return false;
	}

	private int readHighScore() {
		int i, k;
		int score = 0;
		// Scores are read only when byte 17361 equals 'E' with French or 'H' otherwise; in any
		// other case the result is 0.
		k = (localizedText.isLanguage("fr")) ? 'E' : 'H';
		if (memory[17361] == k) {
			// Decodes three packed BCD bytes, most significant at the highest address: 0x01, 0x23,
			// 0x45 at 20106..20104 give 1, 123, 12345.
			for (i = 2; i >= 0; i--) {
				score *= 100;
				score += ((memory[20104 + i] >> 4) & 0x0f) * 10
					+ (memory[20104 + i] & 0x0f);
			}
		}
		return score;
	}

	/**
	 * Same decoding as readHighScore, from the three bytes at 20096.
	 */
	private int readScore() {
		int i, k;
		int score = 0;
		k = (localizedText.isLanguage("fr")) ? 'E' : 'H';
		if (memory[17361] == k) {
			for (i = 2; i >= 0; i--) {
				score *= 100;
				score += ((memory[20096 + i] >> 4) & 0x0f) * 10
					+ (memory[20096 + i] & 0x0f);
			}
		}
		return score;
	}

	private void saveHighScore() {
		int i;
		int score = 0;
		int highScore;
		if (needsLoad) {
			return;
		}
		// Rebuilds the stored score from settings[2..5], with byte 5 as the most significant.
		for (i = 3; i >= 0; i--) {
			score <<= 8;
			score += settings[2 + i] & 0xff;
		}

		// Stores the current score when it is equal to or greater than the saved one, together
		// with memory[19987] + 1.
		if (score > readHighScore()) {
			return;
		}

		highScore = readHighScore();
		for (i = 0; i < 4; i++) {
			settings[2 + i] = (byte) (highScore & 0xff);
			highScore >>= 8;
		}

		int v = (memory[19987] & 0xff) + 1;
		for (int j = 0; j < 2; j++) {
			settings[6 + j] = (byte) (v & 0xff);
			v >>= 8;
		}
		saveRecordStore();
	}


	private void loadHighScore() {
		int i, j;
		int k;
		int score = 0;
		k = (localizedText.isLanguage("fr")) ? 'E' : 'H';
		if (memory[17361] == k) {
			needsLoad = false;
			// Clears needsLoad only once the check byte matches, so the load is retried on each
			// step until then. A zero stored score writes nothing.
			for (i = 3; i >= 0; i--) {
				score <<= 8;
				score += settings[2 + i] & 0xff;
			}
			if (score == 0) {
				return;
			}
			// Encodes the score back into BCD pairs, low pair first: 12345 gives 0x45, 0x23, 0x01.
			for (i = 0, j = score; i < 3; i++, j /= 100) {
				memory[20104 + i] = (byte) ((j % 10) + ((j / 10) % 10) * 0x10);
			}
			// Writes six digits, least significant first; once the remaining value is 0 the byte
			// 0x40 is written instead, so 12345 gives 5,4,3,2,1,0x40.
			for (i = 0, j = score; i < 6; i++, j /= 10) {
				memory[17389 + i] = (byte) ((j != 0) ? (j % 10) : 0x40);
			}
			if (lastGameScore > 0) {
				for (i = 0, j = lastGameScore; i < 3; i++, j /= 100) {
					memory[20096 + i] = (byte) ((j % 10) + ((j / 10) % 10) * 0x10);
				}
				for (i = 0, j = lastGameScore; i < 6; i++, j /= 10) {
					memory[17399 + i] = (byte) ((j != 0) ? (j % 10) : 0x40);
				}
				lastGameScore = 0;
			}
		}
	}

	private boolean isNewHighScore() {
		int i;
		int score = 0;
		int highScore;
		// True only when the current score is strictly greater than the saved one.
		for (i = 3; i >= 0; i--) {
			score <<= 8;
			score += settings[2 + i] & 0xff;
		}
		highScore = readHighScore();
		if (highScore > score) {
			return true;
		}
		return false;
	}

	private static void setPaused(boolean b) {
		// Does nothing if the state is unchanged; it repaints only when pausing.
		if (paused == b) {
			return;
		}
		if (paused = b) {
			canvas.repaint();
		}
	}

	private static void requestReset() {
		// Acts only once until gameRequested is cleared again; it also restores the default frame
		// timing and zeroes lastSoundBits4 for updateSounds.
		if (!gameRequested) {
			gameRequested = true;
			restartPending = true;
			refreshScreen = false;
			lastSoundBits4 = 0;
			stepsPerFrame = 3;
			stepMillis = 19;
		}
	}

	private void initLevel() {
		sounds.reset();
		clearLevelStarted();
		resetMachine();
		needsLoad = true;
		// All 0x400 tiles are marked so that the first paintScreen after a reset redraws everything.
		for (int i = 0; i < dirtyTiles.length; i++) {
			dirtyTiles[i] = true;
		}
	}

	private static void saveRecordStore() {
		try {
			// Record 1 is overwritten, or added if it does not exist yet; any storage failure is
			// silently ignored.
			RecordStore store = RecordStore.openRecordStore("Pacman", true);
			try {
				store.setRecord(1, settings, 0, settings.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(settings, 0, settings.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void loadRecordStore() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Pacman", true);
			boolean isNew = true;
			if (store.getNumRecords() > 0) {
				// settings is replaced by record 1 as stored.
				settings = store.getRecord(1);
				isNew = false;
			}
			// 'P' marks an initialised record.
			if (settings[0] != 80) {
				settings[0] = 80;
				settings[1] = 1;
				settings[2] = 0;
				settings[3] = 0;
				settings[4] = 0;
				settings[5] = 0;
				settings[6] = 0;
				settings[7] = 0;
				if (isNew) {
					store.addRecord(settings, 0, settings.length);
				} else {
					store.setRecord(1, settings, 0, settings.length);
				}
			}
		} catch (RecordStoreException e) {
		} finally {
			try {
				// If opening fails, store stays null and the exception from this close is
				// swallowed.
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public void startApp() {
		// The deadline resets on every start; the canvas and the run thread are created only on
		// the first call, so resuming never starts a second loop.
		nextFrameTime = System.currentTimeMillis();
		if (canvas == null) {
			canvas = new GameCanvas(false) {
				public final void paint(Graphics g) {
					if (BaseMidlet.instance != null) {
						BaseMidlet.instance.paintScreen(g);
					}
				}

				public final int getHeight() {
					// Reports a height without the command bar so the game area and drawCommandBar
					// agree on where the bar starts.
					return super.getHeight() - (font.getHeight() + 2);
				}

				public final void addCommand(Command c) {
					commandList.addElement(c);
				}

				public final void removeCommand(Command c) {
					commandList.removeElement(c);
				}

				public final void keyPressed(int i) {
					if (BaseMidlet.instance != null) {
						// Stores the key for held-key scrolling in run before passing it on.
						heldKey = i;
						BaseMidlet.instance.onKeyPressed(i);
					}
				}

				public final void keyReleased(int i) {
					if (BaseMidlet.instance != null) {
						BaseMidlet.instance.onKeyReleased(i);
					}
				}

				public final void keyRepeated(int i) {
					if (BaseMidlet.instance != null) {
						BaseMidlet.instance.onKeyRepeated(i);
					}
				}

				public final void hideNotify() {
					if (BaseMidlet.instance != null) {
						BaseMidlet.instance.onHide();
					}
				}

				public final void showNotify() {
					if (BaseMidlet.instance != null) {
						BaseMidlet.instance.onShow();
					}
				}
			};
			Display.getDisplay(instance).setCurrent(canvas);
			canvas.setFullScreenMode(true);
			new Thread(this).start();
		}
	}

	public void pauseApp() {
		// Screens 2, 7 and 3 pause by setting paused directly, with case 2 also clearing
		// lastFrameTime and falling through. Screen 4 switches to screen 5 with the first item
		// selected.
		if (paused) {
			return;
		}
		switch (getScreenId()) {
			case 2:
				lastFrameTime = 0L;
			case 7:
			case 3:
				paused = true;
				break;
			case 4:
				index = 0;
				sounds.pause();
				setPaused(true);
				setScreen(5);
				break;
			default:
				break;
		}

	}

	public void destroyApp(boolean unconditional) {
		// Saves first; setting exiting then ends the run loop.
		saveRecordStore();
		exiting = true;
	}

	private static void writeMemory(int address, int value) {
		int addr;
		// Writes outside 0x4000..0x7fff are dropped. In 0x4000..0x47ff only a changed byte marks a
		// tile, so both 1 KB halves share tile flags: 0x4412 marks tile 0x012.
		if ((addr = address & 0xffff) < 16384)//0x4000
		{
			return;
		}
		if (addr >= 32768)//0x8000
		{
			return;
		}
		if (addr >= 16384 && addr <= 18431)//0x4000 0x47ff
		{
			if ((memory[addr] & 0xff) != (value & 0xff)) {
				dirtyTiles[addr & 0x3ff] = true;
			}
		}
		memory[addr] = (byte) value;
	}

	private static int readWord(int address) {
		// Little-endian: the byte at address is the low half.
		return ((memory[address + 1] & 0xff) << 8) | (memory[address] & 0xff);
	}

	private static void writeWord(int address, int value) {
		writeMemory(address, value);
		writeMemory(address + 1, value >> 8);
	}

	private static void addToAccumulator(int v) {
		int r;
		// Bit 0 of the flags is the carry out of bit 7 and bit 4 is the carry out of bit 3. For
		// example 0xF8 + 0x0C gives 0x104 and flags 0x11. regA keeps the unmasked sum.
		regF = ((((r = regA + v) & 256) != 0) ? 1 : 0)
			| ((regA ^ r ^ v) & 0x10);
		regA = r;
	}

	private static void addWithCarry(int v) {
		int r;
		// Same flags as addToAccumulator, with the current carry bit added in.
		regF = ((((r = regA + v + (regF & 1)) & 256) != 0) ? 1 : 0)
			| ((regA ^ r ^ v) & 16);
		regA = r;
	}

	private static void decimalAdjust() {
		// Builds an 11-bit index from the low byte of regA, carry (bit 8), half-carry (bit 9)
		// and flag bit 1 (bit 10), so daaTable needs 2048 entries.
		int entry = regA & 0xff;
		if ((regF & 1) != 0) {
			entry |= 0x100;
		}
		if ((regF & 0x10) != 0) {
			entry |= 0x200;
		}
		if ((regF & 0x02) != 0) {
			entry |= 0x400;
		}
		setAF(daaTable[entry]);
	}

	private static void copyMemory(int dst, int src, int count) {
		// Targets at or above 0x4800 are copied directly, without writeMemory's range check or
		// tile marking; lower targets go byte by byte so changed tiles are marked.
		if (dst >= 0x4800) {
			System.arraycopy(memory, src, memory, dst, count);
			return;
		}
		do {
			writeMemory(dst++, memory[src++]);
		} while (--count != 0);
	}

	private static void fillMemory(int dst, int value, int count) {
		// Writes nothing when count is zero or negative.
		while (count-- > 0) {
			writeMemory(dst++, value);
		}
	}

	private static void swapPointers() {
		int t;
		t = getDE();
		setDE(getHL());
		setHL(t);
	}

	private static void swapBytes(int a, int b) {
		int t = memory[a] & 0xff;
		writeMemory(a, memory[b]);
		writeMemory(b, t);
	}

	private static void lookupWord(int table, int entry) {
		setHL(table);
		regB = entry;
		// Reads a word from the table; the index entry * 2 is masked to 8 bits, so entries 128 and
		// above wrap.
		setDE(readWord(getHL() + ((regB * 2) & 0xff)));
		swapPointers();
	}

	private static void queueOp(int op, int arg) {
		regB = op;
		// Passes the pair through regB and regC, which queueOpBC reads.
		regC = arg;
		queueOpBC();
	}

	// Power-up state: all RAM above the ROM reads 0, so stateInit runs first and loadHighScore
	// waits until initScreen has drawn the caption again.
	private static void resetMachine() {
		fillMemory(0x4000, 0, 0x4000);
	}

	private static void clearLevelStarted() {
		levelStarted = 0;
	}

	private static void scheduleAction() {
		setDE(0x4c90);
		regB = 0x10;
		// Stops at a zero byte or after 16 passes; if all 16 passes ran, nothing is copied.
		while ((memory[getDE()] & 0xff) != 0) {
			regE += 3;
			regB = (regB - 1) & 0xff;
			if ((regB & 0xff) == 0) {
				break;
			}
		}
		if ((regB & 0xff) == 0) {
			return;
		}
		regB = 3;
		do {
			writeMemory(getDE(), memory[getHL()]);
			incrementHL();
			regE++;
		} while ((regB = (regB - 1) & 0xff) != 0);
	}

	private static void queueOpBC() {
		// Reads the pointer stored at 0x4c80, writes both values through it and stores it back.
		setHL(readWord(0x4c80));
		writeMemory(getHL(), regB);
		regL = (regL + 1);
		writeMemory(getHL(), regC);
		regL = (regL + 1);
		// When regL's low byte wraps to 0 it restarts at 192; for example 0xFE becomes 0xFF, then
		// 0x100, then 192.
		if ((regL & 0xff) == 0) {
			regL = 192;
		}
		writeWord(0x4c80, getHL());
	}

	private static void initSprites() {
		copyMemory(20560, 20108, 0x10);
		// For each of three slots, uses the second source byte when its selector byte is nonzero
		// and the first otherwise.
		memory[20549] = (memory[20172] == 0) ? memory[20127] : memory[20175];
		memory[20554] = (memory[20188] == 0) ? memory[20143] : memory[20191];
		memory[20559] = (memory[20204] == 0) ? memory[20159] : memory[20207];
		copyMemory(0x4c22, 0x4c02, 0x1c);
		// Rotates each even byte from 0x4c22 to 0x4c2c left by two bits within 8 bits: 0xC1
		// becomes 0x07.
		memory[19490] = (byte) ((((memory[19490] & 0xff) << 2)
			| ((memory[19490] & 0xff) >> 6)));
		memory[19492] = (byte) ((((memory[19492] & 0xff) << 2)
			| ((memory[19492] & 0xff) >> 6)));
		memory[19494] = (byte) ((((memory[19494] & 0xff) << 2)
			| ((memory[19494] & 0xff) >> 6)));
		memory[19496] = (byte) ((((memory[19496] & 0xff) << 2)
			| ((memory[19496] & 0xff) >> 6)));
		memory[19498] = (byte) ((((memory[19498] & 0xff) << 2)
			| ((memory[19498] & 0xff) >> 6)));
		memory[19500] = (byte) ((((memory[19500] & 0xff) << 2)
			| ((memory[19500] & 0xff) >> 6)));
		if ((memory[0x4dd1] & 0xff) == 0x01) {
			// The swap partner is chosen by memory[0x4da4]: 0x4c20 plus twice its value, masked to
			// 8 bits.
			regIX = 0x4c20 + (((memory[0x4da4] & 0xff) * 2) & 0xff);
			swapBytes(0x4c24, regIX + 0x00);
			swapBytes(0x4c25, regIX + 0x01);
			swapBytes(0x4c34, regIX + 0x10);
			swapBytes(0x4c35, regIX + 0x11);
		}
		if (memory[0x4da6] != 0) {
			swapBytes(0x4c22, 0x4c2a);
			swapBytes(0x4c23, 0x4c2b);
			swapBytes(0x4c32, 0x4c3a);
			swapBytes(0x4c33, 0x4c3b);
		}
		// Copies are made after the rotations and swaps so that the two 12-byte areas hold the
		// adjusted values before the update calls run.
		copyMemory(20466, 19490, 0x0c);
		copyMemory(20578, 19506, 0x0c);
		advanceTimers();
		dispatchMainState();
		updateTextBlink();
		if (memory[0x4e00] != 0) {
			updateLayout();
			buildSpriteTable();
			tickTimedActions();
			clearPending();
		}
		if ((memory[0x4e00] & 0xff) == 0x01) {
			memory[20140] = 0;
			memory[20156] = 0;
		}
	}

/*
 * Runs the game's logic as a set of state machines over a 32 KB byte array, where each piece of
 * state lives at a fixed address and is read masked with 0xFF so it counts as an unsigned byte.
 * dispatchMainState picks a handler from the top-level byte at 0x4E00. stateRunning, dispatchPhase
 * and dispatchSub then each step through their own counter at 0x4E02, 0x4E03 and 0x4E04. Many
 * handlers only bump their counter onto a value that has no case, so the sequence pauses there
 * until tickTimedActions fires a timed action such as stepForward, advancePhase or advanceStep.
 * Methods pass arguments and results through shared static scratch fields such as regB, regA,
 * regC, regL and regH, so any call may overwrite them.
 */
    /**
     * Walks a run of byte pairs starting at 0x4C84, after first adjusting the first two bytes by
     * +1 and -1. setBC(1025) sets regB to 4 passes and regC to 1.
     */
    private static void advanceTimers()
    {
        setHL( 19588 );
        writeMemory(getHL(), memory[ getHL() ] + 1 );
        incrementHL();
        writeMemory(getHL(), memory[ getHL() ] - 1 );
        incrementHL();
        setDE( 537 );
        setBC( 1025 );
        // A pass goes on to the next pair only when both the low-nibble compare and the carried
        // high-nibble compare match. The first mismatch breaks out, and continue in a do-while
        // still runs the count test.
        do {
            writeMemory(getHL(), memory[ getHL() ] + 1 );
            regA = memory[ getHL() ] & 0xFF;
            regA &= 0xF;
            swapPointers();
            if ( regA == ( memory[ getHL() ] & 0xFF) )
            {
                regC++;
                regA = memory[ getDE() ] & 0xFF;
                regA += 16;
                regA &= 0xF0;
                writeMemory(getDE(), regA );
                incrementHL();
                if (regA == ( memory[ getHL() ] & 0xFF) )
                {
                    regC++;
                    swapPointers();
                    writeMemory(getHL(), 0 );
                    incrementHL();
                    incrementDE();
                    continue;
                }
            }
            break;
        } while ((--regB & 0xFF) != 0);
        // regC is not cleared here, so the stored byte is the number of matches added to
        // whatever value the caller left in it.
        memory[ 0x4C8A ] = (byte)regC;
        // Both bytes step as x*5+1 and x*13+1, wrapped to a byte. For example, x=3 gives 16 and
        // 40, and x=51 gives 256, stored as 0.
        memory[ 0x4C8B ] = (byte)( memory[ 0x4C8B ] * 5 + 1 );
        memory[ 0x4C8C ] = (byte)( memory[ 0x4C8C ] * 13 + 1 );
    }

    /**
     * Ticks 16 three-byte entries starting at 0x4C90. The top two bits of an entry's first byte
     * are its class, and the low six bits are a countdown. Only entries whose class is below the
     * level stored at 0x4C8A by advanceTimers are decremented.
     */
    private static void tickTimedActions()
    {
        setHL( 19600 );
        regC = memory[ 0x4C8A ] & 0xFF;
        regB = 16;
        do {
            regA = memory[ getHL() ] & 0xFF;
            if (regA != 0)
            {
                regA &= 0xC0;
                regA >>= 6;
                // Example: first byte 0x81 is class 2 with countdown 1. If the level is 3, then 2
                // < 3, so the byte drops to 0x80. Its low six bits are now 0, so the byte is
                // cleared and its action runs.
                if ((regA & 0xFF) < (regC & 0xFF))
                {
                    writeMemory(getHL(), memory[ getHL() ] - 1 );
                    regA = memory[ getHL() ] & 0xFF;
                    regA &= 0x3F;
                    if ( regA == 0 )
                    {
                          writeMemory(getHL(), regA );
                          // BC and HL are saved and restored around the action, so the
                          // handler may move them freely and the walk still resumes at this entry.
                          int savedBC = getBC();
                          int savedHL = getHL();
                          // regL is stepped before each read so that the action code and then its
                          // argument byte are taken from the entry. Codes 0 to 9 select a handler,
                          // and any other code does nothing.
                          regL++;
                          regA = memory[ getHL() ] & 0xFF;
                          regL++;
                          regB = memory[ getHL() ] & 0xFF;
                          switch ((regA & 0xFF) )
                          {
    case 0: advanceStep();
		break;
    case 1: advancePhase(); break;
    case 2: stepForward(); break;
    case 3: advanceGhostEatenPhase(); break;
    case 4: resetBonusFlag();
               break;
    case 5: drawStatusBar(); break;
    case 6: queueOp( 28, 134); break;
    case 7: advanceState();	break;
    case 8:	advanceSubState(); break;
    case 9:	advanceCreditState(); break;
                          };
                          setBC( savedBC );
                          setHL( savedHL );
                    }
                }
            }
            // Moves on by one three-byte entry whether or not this entry fired.
            regL += 3;
        } while ((--regB & 0xFF) != 0);
    }

    /**
     * Acts once per setting of restartPending. Setting 0x4E6E makes the next stateRunning call
     * leave the running state, and zeroing delayMillis ends any countdown in step 36.
     */
    private static void clearPending()
    {
        if (!restartPending)
        {
            return;
        } else
        {
	    restartPending = false;
            memory[ 0x4E6E ] = 1;
            delayMillis = 0L;
            memory[ 0x4E9C ] |= 2;
            memory[ 0x4E69 ] = 0;
            return;
        }
    }

    /**
     * 0x4DCE counts calls. In state 3, or once phase 0x4E03 reaches 2, bit 4 of the counter
     * alternates every 16 calls between blanking the three cells at 0x43D8 and writing the text
     * back, giving a 32-call blink.
     */
    private static void updateTextBlink()
    {
        memory[ 0x4DCE ]++;
        if((memory[ 0x4E00 ] == 3 || (memory[ 0x4E03 ] & 0xff) >= 2) && (memory[ 0x4DCE ] & 0xff & 0x10) != 0 ) {
            fillMemory( 0x43D8, 64, 3);
        } else {
            writeMemory( 0x43D8, 'P' );
            writeMemory( 0x43D9, 'U' );
            writeMemory( 0x43DA, '1' );
        }
    }

    /**
     * Derives four related coordinate pairs from the base pair at 0x4D08/0x4D09, using offsets of
     * 16 and 8. It does nothing until 0x4E06 reaches 5.
     */
    private static void updateLayout()
    {
        if ((memory[ 0x4E06 ] & 0xff)  < 5)
            return;
        int i = regL = memory[ 0x4D08 ] & 0xFF;
        int j = regH = memory[ 0x4D09 ] & 0xFF;
        regB = 8;
        int k = regC = 16;
        // Example with x=100 and y=50: 0x4D06 and 0x4DD2 get 100, 0x4D02 and 0x4D04 get 84, 0x4D03
        // and 0x4D07 get 58, and 0x4D05 and 0x4DD3 get 42. An x below 16 wraps, so 10 becomes 250.
        memory[ 0x4D06 ] = (byte)i;
        memory[ 0x4DD2 ] = (byte)i;
        i -= k;
        memory[ 0x4D02 ] = (byte)i;
        memory[ 0x4D04 ] = (byte)i;
        i = j + regB;
        memory[ 0x4D03 ] = (byte)i;
        memory[ 0x4D07 ] = (byte)i;
        i -= k;
        memory[ 0x4D05 ] = (byte)i;
        memory[ 0x4DD3 ] = (byte)i;
    }

    /**
     * Top-level dispatch on 0x4E00: 0 is init, 1 is running, 2 is the phase sequence and 3 is the
     * sub-step sequence. Any other value does nothing.
     */
    private static void dispatchMainState()
    {
        switch (memory[ 0x4E00 ] & 0xff)
        {
        case 0: stateInit();
		break;
        case 1: stateRunning(); break;

        case 2: dispatchPhase();
                           break;
        case 3: dispatchSub();
                         break;
        }
    }


  /**
   * Queues the start-up ops 0, 6, 1, 20, 24, 4, 30 and 7 once. The bump of 0x4E01 makes every later
   * call a no-op until that byte is cleared again.
   */
  private static void stateInit()
  {
    if ((memory[ 0x4E01 ] & 0xff)  == 0)
    {
      queueOp(0, 0);
      queueOp(6, 0);
      queueOp(1, 0);
      queueOp(20, 0);
      queueOp(24, 0);
      queueOp(4, 0);
      queueOp(30, 0);
      queueOp(7, 0);
      memory[ 0x4E01 ] += 1;
    }
  }




    /**
     * Steps through a scripted sequence keyed on 0x4E02. The start helpers leave the counter on an
     * odd value with no case, so the script waits until tickTimedActions action 2 calls
     * stepForward.
     */
    private static void stateRunning()
    {
        // 0x4E6E is set by clearPending. When it is set, the script is abandoned: the sub counters
        // are cleared and 0x4E00 moves on to state 2, which is dispatchPhase.
        if( memory[ 0x4E6E ] != 0 ) {
            memory[ 0x4E04 ] = 0;
            memory[ 0x4E02 ] = 0;
            memory[ 0x4E00 ]++;
            return;
        }
        switch (memory[ 0x4E02 ] & 0xFF)
        {
          case 0: queueOp( 0, 1);
                         queueOp( 1, 0);
                         queueOp( 4, 0);
                         queueOp( 30, 0);
                         // Starts a 10-second countdown and jumps straight to step 36, where the
                         // countdown runs.
                         delayMillis = 10000L;
                         lastFrameTime = System.currentTimeMillis();
                         memory[ 0x4E02 ] = 36;
			 break;

    // Steps 2, 8, 14 and 20 each draw the same block three cells further right, with a value of 1,
    // 3, 5 or 7 in the second plane, before starting the next timed phase.
    case 2: setHL( 0x4304);
               regA = 1;
               drawBoxTiles();
               regC = 12;
               startPhaseA();
               return;

    case 4: regC = 20;
               startPhaseB();
               return;

    case 6: regC = 13;
                         startPhaseB();
                         return;

    case 8: setHL( 0x4307);
               regA = 3;
               drawBoxTiles();
               regC = 12;
               startPhaseA();
               return;

    case 10: regC = 22;
                             startPhaseB();
                             return;

    case 12: regC = 15;
                             startPhaseB();
                             return;

    case 14: setHL( 0x430A);
               regA = 5;
               drawBoxTiles();
               regC = 12;
               startPhaseA();
                             return;

    case 16: regC = 51;
                             startPhaseB();
                             return;

    case 18: regC = 47;
                             startPhaseB();
                             return;

    case 20: setHL( 0x430D);
               regA = 7;
               drawBoxTiles();
               regC = 12;
               startPhaseA();
               return;

    case 22: regC = 53;
                             startPhaseB();
                             return;

    case 24: regC = 49;
             startPhaseA();
             return;

    case 26: queueOp( 28, 17);
             regC = 18;
             startPhaseA();
             return;

    case 28: regC = 19;
                                 startPhaseA();
                                 // resetScreen ends by incrementing 0x4E04, so the decrement that
                                 // follows it cancels that step and leaves 0x4E04 where it was.
                                 resetScreen();
                                 memory[ 0x4E04 ]--;
                                 queueOp( 17, 0);
                                 queueOp( 5, 1);
                                 queueOp( 16, 20);
                                 queueOp( 4, 1);
                                 memory[ 0x4E14 ] = 1;
                                 memory[ 0x4E70 ] = 0;
                                 memory[ 0x4E15 ] = 0;
                                 writeMemory( 0x4332, 20 );
                                 clearBorder();
                                 return;

    // Steps 30 to 33 each wait for one watched byte to equal a target (33, 32, 34 or 36). Until it
    // does, each call runs one more updateAll pass.
    case 30: setHL( 0x4DA0);
             regB = 33;
             regA = memory[ 0x4D3A ] & 0xFF;
             checkMatch();
             return;

    case 31: setHL( 0x4DA1);
             regB = 32;
             regA = memory[ 0x4D32 ] & 0xFF;
             checkMatch();
             return;

    case 32: setHL( 0x4DA2);
             regB = 34;
             regA = memory[ 0x4D32 ] & 0xFF;
             checkMatch();
             return;

    case 33: setHL( 0x4DA3);
             regB = 36;
             regA = memory[ 0x4D32 ] & 0xff;
	     checkMatch();
             return;

    // Advances only when the low byte of the sum of 0x4DD0 and 0x4DD1 is exactly 6.
    case 34: if( ((( memory[ 0x4DD0 ] & 0xFF) + ( memory[ 0x4DD1 ] & 0xFF)) & 0xff) == 6) {
                  stepForward();
              }
              else {
                  updateAll();
              }
              return;
    case 35: dispatchSub(); break;
    // The expiry check comes before this call's subtraction, so the restart happens on the call
    // after the countdown crosses zero. The restart resets 0x4E02 to 0, and startPhaseA then
    // leaves it at 1.
    case 36: if(delayMillis <= 0L)
             {
                regC = 12;
                memory[ 0x4E02 ] = 0;
                startPhaseA();
                delayMillis = -1L;
             }
             // Subtracts the wall-clock time since the previous call. Calls 40 ms apart take about
             // 250 calls to use up the 10000 ms.
             if(lastFrameTime != 0L)
                delayMillis -= System.currentTimeMillis() - lastFrameTime;
             lastFrameTime = System.currentTimeMillis();
             canvas.repaint();
             break;
        }
    }

    /**
     * Writes 252 into two cells of each of 28 rows, 32 bytes apart, starting at 0x4040. The first
     * row writes 0x4051 and 0x4053, and the last writes 0x43B1 and 0x43B3. The shared regIX is
     * left past the end.
     */
    private static void clearBorder()
    {
        regB = 28;
        regIX = 16448;
        do
        {
            writeMemory(regIX + 17, 252 );
            writeMemory(regIX + 19, 252 );
            regIX += 32;
        } while(--regB != 0);
    }

    /**
     * Needs regA, regB and HL set by the caller. On a match, the byte at HL is set
     * to 1 as a flag and the script advances. Otherwise one more updateAll pass runs.
     */
    private static void checkMatch()
    {

        if( (regA & 0xff) == (regB & 0xff)) {
            writeMemory( getHL(), 1);
            stepForward();
        }
        else {
            updateAll();
        }
    }

    /**
     * Runs one frame of updates in a fixed order, calling updateFrame twice. subStep3 uses a
     * longer list for the play step.
     */
    private static void updateAll()
    {
        updateFrame();
        updateFrame();
        toggleBlink();
        animateFrame();
        drawGhostFlags();
        updateBitIfSet();
        applyTurn1();
        tryTurn2();
        tryTurn3();
        tryTurn4();
    }

    /**
     * Differs from startPhaseB only in the table address passed to scheduleAction: 1419 here, 1438
     * there. Both leave 0x4E02 on the next, odd value.
     */
    private static void startPhaseA()
    {
        regB = 28;
        queueOpBC();
        setHL( 1419 );
        scheduleAction();
        stepForward();
    }

    private static void stepForward()
    {
        memory[ 0x4E02 ]++;
    }

    private static void startPhaseB()
    {
        regB = 28;
        queueOpBC();
        setHL( 1438 );
        scheduleAction();
        stepForward();
    }

    /**
     * Runs only when the flag at 0x4DB5 is set, and clears it, so each setting has one effect. The
     * direction value is 0x4D30 with bit 1 flipped: 0 becomes 2 and 3 becomes 1. The current
     * regL/regH are then recorded at 0x4D26/0x4D27.
     */
    private static void updateBitIfSet()
    {
        if( (memory[ 0x4DB5 ] & 0xFF) == 0)
            return;
        memory[ 0x4DB5 ] = 0;
        memory[ 0x4D3C ] = (byte)( memory[ 0x4D30 ] ^ 2 );
        lookupWord( 13055, memory[ 0x4D3C ] & 0xFF );
        memory[ 0x4D26 ] = (byte)regL;
        memory[ 0x4D27 ] = (byte)regH;
    }

    /**
     * Writes six tile codes through HL in two groups of three: 177/179/181, then 176/178/180
     * after adding 30. It then adds 1024 and writes regA six times while stepping regL
     * back. regL moves +2, +2, -2, -2, so it ends where it started.
     */
    private static void drawBoxTiles()
    {
        writeMemory( getHL(), 177);
        regL++;
        writeMemory( getHL(), 179);
        regL++;
        writeMemory( getHL(), 181);
        setHL( getHL() + 30 );
        writeMemory( getHL(), 176);
        regL++;
        writeMemory( getHL(), 178);
        regL++;
        writeMemory( getHL(), 180);
        setHL( getHL() + 1024 );
        writeMemory( getHL(),  regA );
        regL--;
        writeMemory( getHL(),  regA );
        regL--;
        writeMemory( getHL(),  regA );
        setHL( getHL() - 30 );
        writeMemory( getHL(),  regA );
        regL--;
        writeMemory( getHL(),  regA );
        regL--;
        writeMemory( getHL(),  regA );
    }

    /**
     * Value 3 of 0x4E03 has no case, so after phaseTwo the sequence waits until tickTimedActions
     * action 1 calls advancePhase.
     */
    private static void dispatchPhase()
    {
        if( (memory[ 0x4E03 ] & 0xff) == 0) {
            phaseZero();
            return;
        }
        if( (memory[ 0x4E03 ] & 0xff) == 1) {
            phaseOne();
            return;
        }
        if( (memory[ 0x4E03 ] & 0xff) == 2) {
            phaseTwo();
            return;
        }
        if( (memory[ 0x4E03 ] & 0xff) == 4) {
            phaseFour();
        }
    }

    private static void phaseZero()
    {
        queueOp(0, 1);
        queueOp(1, 0);
        queueOp(30, 0);
        memory[ 0x4E03 ]++;
        memory[ 0x4DD6 ] = 1;
    }

    private static void phaseOne()
    {
        regB = 8;
        drawHeader();
        memory[ 0x4E70 ] = 0;
        memory[ 0x4E6E ] = 0;
        memory[ 0x4E03 ]++;
        memory[ 0x4DD6 ] = 0;
        memory[ 0x4ECC ] = 1;
        memory[ 0x4EDC ] = 1;
    }

    private static void phaseTwo()
    {
        queueOp(0, 1);
        queueOp(1, 1);
        queueOp(2, 0);
        queueOp(18, 0);
        queueOp(3, 0);
        queueOp(28, 3);
        queueOp(28, 6);
        queueOp(24, 0);
        queueOp(27, 0);

        memory[ 0x4E13 ] = 0;
        // 0x4E14 and 0x4E15 both start from the byte at 0x4E6F. phaseFour later decrements 0x4E15.
        memory[ 0x4E14 ] = memory[ 0x4E6F ];
        memory[ 0x4E15 ] = memory[ 0x4E6F ];

        queueOp(26, 0);
        setHL( 1696 );

        scheduleAction();

        advancePhase();
    }

    private static void advancePhase()
    {
        memory[ 0x4E03 ]++;
    }

    /**
     * Finishes the phase sequence: it clears all three sub counters and moves 0x4E00 on to state
     * 3, the sub-step dispatcher.
     */
    private static void phaseFour()
    {
        memory[ 0x4E15 ]--;
        redrawLives();
        memory[ 0x4E03 ] = 0;
        memory[ 0x4E02 ] = 0;
        memory[ 0x4E04 ] = 0;
        memory[ 0x4E00 ]++;
    }

    /**
     * Values missing from the chain, such as 2, 5, 7, 10, 13 and 15, do nothing, so those steps
     * wait for tickTimedActions action 0 to call advanceStep. Steps 14 to 28 alternate subStep14
     * and subStep16 four times. Steps 35 and 37 reuse subStep9 and subStep11.
     */
    private static void dispatchSub()
    {
        int state;
        if( (state = (memory[ 0x4E04 ] & 0xff)) == 0) {
            resetScreen();
        } else
        if(state == 1) {
            subStep1();
        } else
        if( state == 3) {
            subStep3();
        } else
        if(state == 4) {
            subStep4();
        } else
        if(state == 6) {
            subStep6();
        } else
        if(state == 8) {
            subStep8();
        } else
        if(state == 9) {
            subStep9();
        } else
        if(state == 11) {
            subStep11();
        } else
        if(state == 12) {
            subStep12();
        } else
        if(state == 14) {
            subStep14();
        } else
        if(state == 16) {
            subStep16();
        } else
        if(state == 18) {
            subStep14();
        } else
        if(state == 20) {
            subStep16();
        } else
        if(state == 22) {
            subStep14();
        } else
        if(state == 24) {
            subStep16();
        } else
        if(state == 26) {
            subStep14();
        } else
        if(state == 28) {
            subStep16();
        } else
        if(state == 30) {
            subStep30();
        } else
        if(state == 32) {
            subStep32();
        } else
        if(state == 34) {
            subStep34();
        } else
        if(state == 35) {
            subStep9();
        } else
        if(state == 37) {
            subStep11();
        }
    }

    /**
     * regB = 0 means the record number is read from memory at HL, and the position is
     * reloaded from 0x4E0A/0x4E0B. Any other regB is used directly as the record number.
     */
    private static void loadLevelSettings()
    {
        int idx;
        if(((idx = regB) & 0xff) == 0) {
            regL = memory[ 0x4E0A ] & 0xFF;
            regH = memory[ 0x4E0B ] & 0xFF;
            idx = memory[ getHL() ] & 0xFF;
        }
        // Records are six bytes starting at 1942. Offsets are masked to a byte, so record 43
        // (43*6=258) wraps to offset 2.
        regIX = 1942 + ((idx * 6) & 0xff);

        // Each of the six record bytes indexes its own table. Byte 0 picks a 42-byte block
        // starting at 13071, which is exactly what loadSpeedPatterns consumes (16+12+14 bytes).
        // Again only the low byte of the product is kept.
        setHL( 13071 + ((memory[ regIX + 0 ] & 0xFF) * 42 & 0xff) );
        loadSpeedPatterns();

        memory[ 0x4DB0 ] = memory[ regIX + 1 ];

        // Byte 2 selects a three-byte row at 2115. Bytes 3, 4 and 5 then select byte pairs at
        // 2127, 2145 and 2163.
        setHL( 2115 + ((memory[ regIX + 2 ] & 0xFF) * 3 & 0xff) );
        loadBlock();

        regIY = 2127 + ((memory[ regIX + 3 ] & 0xFF) * 2 & 0xff);

        memory[ 0x4DBB ] = memory[ regIY + 0 ];
        memory[ 0x4DBC ] = memory[ regIY + 1 ];

        regIY = 2145 + ((memory[ regIX + 4 ] & 0xFF) * 2 & 0xff);

        memory[ 0x4DBD ] = memory[ regIY + 0 ];
        memory[ 0x4DBE ] = memory[ regIY + 1 ];

        regIY = 2163 + ((memory[ regIX + 5 ] & 0xFF) * 2 & 0xff);

        memory[ 0x4D95 ] = memory[ regIY + 0 ];
        memory[ 0x4D96 ] = memory[ regIY + 1 ];

        drawLevelStrip();
    }

    /**
     * Assembles ints from four bytes in the order 2, 3, 0, 1, low to high. For example, bytes 12
     * 34 56 78 at offsets 0 to 3 give 0x34127856. A top byte of 0x80 or more makes the int
     * negative.
     */
    private static void loadSpeedPatterns()
    {
        int address = getHL();
        for(int n = 0; n < 4; n++) {
            speedPatterns[ n ] = ( memory[address + 2] & 0xff) + (( memory[address + 3] & 0xff) << 8) +
                                 (( memory[address + 0] & 0xff) << 16) + (( memory[address + 1] & 0xff) << 24);
            address += 4;
        }

        for( int n = 0; n < 3; n++) {
            speedPatterns[ 4 + n] = ( memory[address + 2] & 0xff) + (( memory[address + 3] & 0xff) << 8) +
                                      ( (memory[ address + 0] & 0xff) << 16) +
                                      ( (memory[ address + 1] & 0xff) << 24);
            speedPatterns[ 7 + n] = speedPatterns[ 4 + n];
            speedPatterns[ 10 + n] = speedPatterns[ 4 + n];
            speedPatterns[ 13 + n] = speedPatterns[ 4 + n];
            address += 4;
        }

        // The last 14 bytes of the block are copied unchanged to 0x4D86..0x4D93.
        for(int n = 0; n < 14; n++)
            memory[ 19846 + n] = memory[address + n];
    }

    private static void loadBlock()
    {
        // Moves the three-byte row selected by loadLevelSettings into 0x4DB8..0x4DBA.
        copyMemory(19896, getHL(), 3);
    }

    private static void resetScreen()
    {
        // Clears 0x4E09..0x4E13. The position at 0x4E0A/0x4E0B is restored only afterwards, so the
        // clear does not wipe it.
        fillMemory(19977, 0, 11); //0x4E09;
        markAllDirty();
        memory[ 0x4E0A ]= memory[ 0x4E73 ];
        memory[ 0x4E0B ] = memory[ 0x4E74 ];
        copyMemory(20024, 0x4E0A, 46);
        advanceStep();
    }

    private static void advanceStep()
    {
        memory[ 0x4E04 ]++;
    }

    /**
     * When entered from state 1, which happens through stateRunning's step 28 or 35, this jumps to
     * step 9. Otherwise it sets up, draws two rows and leaves the counter at 2 to wait.
     */
    private static void subStep1()
    {
        if( (memory[ 0x4E00 ] & 0xff) == 1) {
            memory[ 0x4E04 ] = 9;
            return;
        }

        queueOp(17, 0);
        queueOp(28, 131);
        queueOp(4, 0);
        queueOp(5, 0);
        queueOp(16, 0);
        queueOp(26, 0);
        setHL( 2232 );
        scheduleAction();
        setHL( 2236 );
        scheduleAction();
        advanceStep();
    }

    private static void subStep3()
    {
        // 0x4E0E holds 244 when its signed byte is -12. subStep32 starts it at -11, which reads as
        // 245.
        if( (memory[ 0x4E0E ] & 0xFF) == 244) {
            hideCursor = true;
            stepsPerFrame = 1;
            memory[ 0x4E04 ] = 12;
            return;
        }
        updateFrame();
        updateFrame();
        tickDotIdleTimer();
        moveGhosts();
        toggleBlink();
        tickReverseTimer();
        updateFrightColors();
        drawGhostFlags();
        animateFrame();
        updateBackgroundSoundBits();
        checkBonusSpawn();
    }

    /**
     * Adds 2 to skip step 5, landing on 6.
     */
    private static void subStep4()
    {
        memory[ 0x4E12 ] = 1;
        saveDots();
        memory[ 0x4E04 ]++;
        memory[ 0x4E04 ]++;
    }

    private static void subStep6()
    {
        if(memory[ 0x4E14 ] != 0) {
            resetSub();
            return;
        }
        queueOp(28, 5);
        setHL( 2393 );
        scheduleAction();
        memory[ 0x4E04 ]++;
    }

    private static void resetSub()
    {
        memory[ 0x4E04 ] = 9;
    }

    /**
     * Returns everything to state 1 with cleared counters. refreshScreen is raised only when
     * gameRequested is false.
     */
    private static void subStep8()
    {
        memory[ 0x4E02 ] = 0;
        memory[ 0x4E04 ] = 0;
        memory[ 0x4E70 ] = 0;
        memory[ 0x4E09 ] = 0;
        memory[ 0x4E00 ] = 1;
        if(!gameRequested)
            refreshScreen = true;
    }

    private static void subStep9()
    {
        queueOp(0, 1);
        queueOp(1, 1);
        queueOp(2, 0);
        queueOp(17, 0);
        queueOp(19, 0);
        queueOp(3, 0);
        queueOp(4, 0);
        queueOp(5, 0);
        queueOp(16, 0);
        queueOp(26, 0);
        queueOp(28, 6);
        // State 3 skips two register settings, and state 1 skips the second text row. The counter
        // is then left on 10, or on 36 when entered from 35, to wait.
        if( memory[ 0x4E00 ] != 3) {
            queueOp(28, 5);
            queueOp(29, 0);
        }
        setHL( 2487 );
        scheduleAction();
        if( memory[ 0x4E00 ] != 1) {
            setHL( 2497 );
            scheduleAction();
        }
        advanceStep();
    }

    private static void subStep11()
    {
        memory[ 0x4E04 ] = 3;
    }

    private static void subStep12()
    {
        setHL( 2521 );
        scheduleAction();
        memory[ 0x4E04 ]++;
        memory[ 0x4EAC ] = 0;
        memory[ 0x4EBC ] = 0;
    }

    private static void subStep14()
    {
        regC = 2;
        subStepCommon();
    }

    /**
     * subStep14 passes regC 2 and subStep16 passes 0. The counter is left odd so the next
     * variant waits for a timed advance.
     */
    private static void subStepCommon()
    {
        regB = 1;
        queueOpBC();
        setHL( 2544 );
        scheduleAction();
        setHL( 0 );
        setPositions();
        memory[ 0x4E04 ]++;
    }

    private static void subStep16()
    {
        regC = 0;
        subStepCommon();
    }

    private static void subStep30()
    {
        queueOp(0, 1);
        queueOp(6, 0);
        queueOp(17, 0);
        queueOp(19, 0);
        queueOp(4, 1);
        queueOp(5, 1);
        queueOp(16, 19);
        setHL( 2596 );
        scheduleAction();
        memory[ 0x4E04 ]++;
    }

    /**
     * Picks the next action from the count at 0x4E13, clamped to 20. For example, 25 becomes 20,
     * which skips. Only counts 1, 4, 8, 12 and 16 run a state machine, with the cursor on row 17
     * for count 1 and row 22 otherwise.
     */
    private static void subStep32()
    {
        memory[ 0x4E0E ] = -11;
        memory[ 0x4EAC ] = 0;
        memory[ 0x4EBC ] = 0;
        memory[ 0x4ECC ] = 2;
        memory[ 0x4EDC ] = 2;
        int step;
        if( (step = memory[ 0x4E13 ] & 0xff) > 20)
            step = 20;

        if (step == 0) {
              skipStep();
        } else
          if(step == 1)  {
              stepsPerFrame = 3;
              stepMillis = 17;
              runStateMachine1();
          } else
          if(step == 2) {
              skipStep();
          } else
          if(step == 3) {
              skipStep();
          } else
          if(step == 4)  {
              stepsPerFrame = 3;
              stepMillis = 22;
              runStateMachine2();
          } else
          if(step == 5){
              skipStep();
          } else
          if(step == 6) {
              skipStep();
          } else
          if(step == 7)  {
              skipStep();
          } else
          if(step == 8) {
              stepsPerFrame = 3;
              stepMillis = 22;
              runStateMachine3();
          } else
          if(step == 9)  {
              skipStep();
          }
          else
          if(step == 10)  {
              skipStep();
          }
          else
          if(step == 11)  {
              skipStep();
          }
          else
          if(step == 12)  {
              stepsPerFrame = 3;
              stepMillis = 22;
              runStateMachine3();
          }
          else
          if(step == 13)  {
              skipStep();
          }
          else
          if(step == 14)  {
              skipStep();
          }
          else
          if(step == 15) {
              skipStep();
          }
          else
          if(step == 16)  {
              stepsPerFrame = 3;
              stepMillis = 22;
              runStateMachine3();
          }
          else
          if(step == 17)  {
              skipStep();
          }
          else
          if(step == 18) {
              skipStep();
          }
          else
          if(step == 19) {
              skipStep();
          }
          else
          if(step == 20)
              skipStep();
    }

    /**
     * Adding 2 moves from step 32 straight to 34. It also clears the two flags that subStep32 set
     * to 2.
     */
    private static void skipStep()
    {
        memory[ 0x4E04 ] += 2;
        memory[ 0x4ECC ] = 0;
        memory[ 0x4EDC ] = 0;
    }

    /**
     * Zeroes 0x4E0C..0x4E12, which includes 0x4E0E, and moves to step 35. It bumps 0x4E13, the
     * counter that subStep32 reads next time.
     */
    private static void subStep34()
    {
        memory[ 0x4ECC ] = 0;
        memory[ 0x4EDC ] = 0;
        fillMemory( 0x4E0C , 0, 7);
        markAllDirty();
        memory[ 0x4E04 ] += 1;
        memory[ 0x4E13 ]++;
        regL = memory[ 0x4E0A ] & 0xFF;
        regH = memory[ 0x4E0B ] & 0xFF;
        // regL/regH are written back after incrementHL only when the byte at HL is not 20.
        // A 20 leaves 0x4E0A/0x4E0B unchanged.
        if( (memory[ getHL() ] & 0xff) != 20) {
            incrementHL();
            memory[ 0x4E0A ] = (byte)regL;
            memory[ 0x4E0B ] = (byte)regH;
        }
    }

    private static void updateFrightColors()
    {
        // After this guard 0x4DA4 is 0, so the next test is simply whether the countdown at 0x4DC8
        // has reached 0.
        if( memory[ 0x4DA4 ] != 0)
            return;
        if( (memory[ 0x4DA4 ] & 0xff) == (memory[ 0x4DC8 ] & 0xff)) {
            // Reloading 14, followed by the decrement at the end of the method, makes the body run
            // every 14th call. It reloads to 14, decrements to 13, and after 13 more calls the
            // counter reads 0 again.
            writeMemory( 0x4DC8, 14);
            regL = memory[ 0x4DCB ] & 0xFF;
            regH = memory[ 0x4DCC ] & 0xFF;
            if(memory[ 0x4DA6 ] != 0 && getHL() < 256) {
                // Bit 7 of 0x4EAC is kept only on a pass where 0x4C0B was not yet 9. Later passes
                // clear the bit again.
                memory[ 0x4EAC ] |= 0x80;
                if( (memory[ 0x4C0B ] & 0xFF) == 9) {
                    memory[ 0x4EAC ] &= 0xffffff7f;
                }
                memory[ 0x4C0B ] = 9;
            }
            // For each of the four flags 0x4DA7..0x4DAA, a set flag toggles its byte between 17
            // and 18, but only while getHL() is below 256. A clear flag resets the byte to 1,
            // 3, 5 or 7.
            if( memory[ 0x4DA7 ] != 0) {
                regL = memory[ 0x4DCB ] & 0xFF;
                regH = memory[ 0x4DCC ] & 0xFF;
                if(getHL() < 256) {
                    if( (memory[ 0x4C03 ] & 0xFF) != 17)
                        writeMemory( 0x4C03, 17);

                    else
                        writeMemory( 0x4C03, 18);
                }
            } else {
                writeMemory( 0x4C03, 1);
            }
            if( memory[ 0x4DA8 ] != 0) {
                regL = memory[ 0x4DCB ] & 0xFF;
                regH = memory[ 0x4DCC ] & 0xFF;
                if(getHL() < 256) {
                    if( (memory[ 0x4C05 ] & 0xFF) != 17) {
                        writeMemory( 0x4C05, 17);
                    } else {
                        writeMemory( 0x4C05, 18);
                    }
                }
            } else {
                writeMemory( 0x4C05, 3);
            }
            if( memory[ 0x4DA9 ]!= 0) {
                regL = memory[ 0x4DCB ] & 0xFF;
                regH = memory[ 0x4DCC ] & 0xFF;
                if(getHL() < 256) {
                    if( (memory[ 0x4C07 ] & 0xFF) != 17) {
                        writeMemory( 0x4C07, 17);
                    } else {
                        writeMemory( 0x4C07, 18);
                    }
                }
            } else {
                writeMemory( 0x4C07, 5);
            }
            if( memory[ 0x4DAA ]!= 0) {
                regL = memory[ 0x4DCB ] & 0xFF;
                regH = memory[ 0x4DCC ] & 0xFF;
                if(getHL() < 256) {
                    if( (memory[ 0x4C09 ] & 0xFF) != 17) {
                        writeMemory( 0x4C09, 17);
                    } else {
                        writeMemory( 0x4C09, 18);
                    }
                }
            } else {
                writeMemory( 0x4C09, 7);
            }
        }
        writeMemory( 0x4DC8, memory[ 0x4DC8 ] - 1);
    }


/*
 * Runs per-frame game logic over one shared byte array, keeping all state at fixed addresses that
 * are read unsigned with & 255 and written back as truncated bytes. Helpers exchange arguments and
 * results through static fields such as regA, regL, regH, regIX and regIY
 * rather than through parameters, so each caller must set them right before a call and
 * store them right after. updateFrame drives a frame: it always runs the state machine keyed by
 * the byte at 19877 and runs gameplay only while that byte is zero. buildSpriteTable copies actor
 * coordinates into the block at 19456 and then picks the player frame.
 */
	/**
	 * Writes regB (25, or 0 when the byte at 19970 is 34) to 19459, 19461, 19463 and 19465, each
	 * only when its flag at 19884 to 19887 is nonzero.
	 */
	private static void drawGhostFlags() {
		regB = 25;
		if ((memory[19970] & 255) == 34) {
			regB = 0;
		}

		regIX = 19456;
		if (memory[19884] != 0) {
			writeMemory(regIX + 3, regB);
		}

		if (memory[19885] != 0) {
			writeMemory(regIX + 5, regB);
		}

		if (memory[19886] != 0) {
			writeMemory(regIX + 7, regB);
		}

		if (memory[19887] != 0) {
			writeMemory(regIX + 9, regB);
		}

	}

	/**
	 * The byte at 19919 counts calls, and only every tenth call acts. For example, if 17508 holds
	 * 16 on that tenth call, all four addresses get 0; on the next tenth call they get 16.
	 */
	private static void animateFrame() {
		memory[19919] = (byte) (memory[19919] + 1);
		if (memory[19919] != 10) {
			return;
		}

		memory[19919] = 0;
		if ((memory[19972] & 255) == 3) {
			int value = 16;
			if (16 == (memory[17508] & 255)) {
				value = 0;
			}

			writeMemory(17508, value);
			writeMemory(17528, value);
			writeMemory(18308, value);
			writeMemory(18328, value);
			return;
		}

		// Outside the 19972 == 3 case, the toggle is keyed on 18226 and writes only two addresses.
		int value = 16;
		if (16 == (memory[18226] & 255)) {
			value = 0;
		}

		writeMemory(18226, value);
		writeMemory(18040, value);
	}

	/**
	 * Acts only while 19876 is zero and the rotated pattern byte ends in 1. Each of the four slots
	 * then follows its state byte, 19872 to 19875. Before each computeTargetPos call, the code
	 * sets regIX and regIY, and afterwards it stores regL and regH at the slot's
	 * coordinate pair.
	 */
	private static void moveGhosts() {
		if (memory[19876] != 0) {
			return;
		}

		// Rotate the movement pattern left by one bit.
		memory[19860] = (byte) ((memory[19860] & 255) << 1 | (memory[19860] & 255) >> 7);
		// The low bit after rotation is the old bit 7. For example, 129 rotates to 3 and proceeds,
		// while 64 rotates to 128 and returns.
		if ((memory[19860] & 255 & 1) == 0) {
			return;
		}

		// For the first slot, only state 0 is handled here. It moves until the X byte reaches 100,
		// then sets fixed values and switches to state 1.
		if ((memory[19872] & 255) == 0) {
			regIX = 13061;
			regIY = 19712;
			computeTargetPos();
			memory[19712] = (byte) regL;
			memory[19713] = (byte) regH;
			memory[19752] = 3;
			memory[19756] = 3;
			if ((memory[19712] & 255) == 100) {
				memory[19722] = 44;
				memory[19723] = 46;
				memory[19732] = 0;
				memory[19733] = 1;
				memory[19742] = 0;
				memory[19743] = 1;
				memory[19752] = 2;
				memory[19756] = 2;
				memory[19872] = 1;
			}
		}

		// State 1 is skipped. State 0 calls doTurn2 at X 120 or 128, copies 19757 into 19753, and
		// moves with base 19744. Any other state moves with base 13061 until X is 100 and then
		// enters state 1.
		if (memory[19873] != 1) {
			if ((memory[19873] & 255) == 0) {
				regA = memory[19714] & 255;
				if ((regA & 255) == 120) {
					doTurn2();
				}

				if ((regA & 255) == 128) {
					doTurn2();
				}

				memory[19753] = memory[19757];
				regIX = 19744;
				regIY = 19714;
				computeTargetPos();
				memory[19714] = (byte) regL;
				memory[19715] = (byte) regH;
			} else {
				regIX = 13061;
				regIY = 19714;
				computeTargetPos();
				memory[19714] = (byte) regL;
				memory[19715] = (byte) regH;
				memory[19757] = 3;
				memory[19753] = 3;
				if ((memory[19714] & 255) == 100) {
					memory[19724] = 44;
					memory[19725] = 46;
					memory[19734] = 0;
					memory[19735] = 1;
					memory[19744] = 0;
					memory[19745] = 1;
					memory[19753] = 2;
					memory[19757] = 2;
					memory[19873] = 1;
				}
			}
		}

		if (memory[19874] != 1) {
			if ((memory[19874] & 255) == 0) {
				regA = memory[19716] & 255;
				if ((regA & 255) == 120) {
					doTurn3();
				}

				if ((regA & 255) == 128) {
					doTurn3();
				}

				memory[19754] = memory[19758];
				regIX = 19746;
				regIY = 19716;
				computeTargetPos();
				memory[19716] = (byte) regL;
				memory[19717] = (byte) regH;
			} else if ((memory[19874] & 255) == 3) {
				regIX = 13055;
				regIY = 19716;
				computeTargetPos();
				memory[19716] = (byte) regL;
				memory[19717] = (byte) regH;
				memory[19754] = 0;
				memory[19758] = 0;
				if ((memory[19717] & 255) == 128) {
					memory[19874] = 2;
				}
			} else {
				regIX = 13061;
				regIY = 19716;
				computeTargetPos();
				memory[19716] = (byte) regL;
				memory[19717] = (byte) regH;
				memory[19754] = 3;
				memory[19758] = 3;
				if ((memory[19716] & 255) == 100) {
					memory[19726] = 44;
					memory[19727] = 46;
					memory[19736] = 0;
					memory[19737] = 1;
					memory[19746] = 0;
					memory[19747] = 1;
					memory[19754] = 2;
					memory[19758] = 2;
					memory[19874] = 1;
				}
			}
		}

		if (memory[19875] != 1) {
			if ((memory[19875] & 255) == 0) {
				regA = memory[19718] & 255;
				if ((regA & 255) == 120) {
					doTurn4();
				}

				if ((regA & 255) == 128) {
					doTurn4();
				}

				memory[19755] = memory[19759];
				regIX = 19748;
				regIY = 19718;
				computeTargetPos();
				memory[19718] = (byte) regL;
				memory[19719] = (byte) regH;
			} else if ((memory[19875] & 255) == 3) {
				regIX = 13059;
				regIY = 19718;
				computeTargetPos();
				memory[19718] = (byte) regL;
				memory[19719] = (byte) regH;
				memory[19755] = 2;
				memory[19759] = 2;
				if ((memory[19719] & 255) == 128) {
					memory[19875] = 2;
				}
			} else {
				regIX = 13061;
				regIY = 19718;
				computeTargetPos();
				memory[19718] = (byte) regL;
				memory[19719] = (byte) regH;
				memory[19755] = 3;
				memory[19759] = 3;
				if ((memory[19718] & 255) == 100) {
					memory[19728] = 44;
					memory[19729] = 46;
					memory[19738] = 0;
					memory[19739] = 1;
					memory[19748] = 0;
					memory[19749] = 1;
					memory[19755] = 2;
					memory[19759] = 2;
					memory[19875] = 1;
				}
			}
		}

	}

	/**
	 * Flips bit 0 of 19904 once every eight calls; the counter at 19908 returns to 0 each time.
	 */
	private static void toggleBlink() {
		memory[19908] = (byte) (memory[19908] + 1);
		if (memory[19908] != 8) {
			return;
		}

		memory[19908] = 0;
		memory[19904] = (byte) (memory[19904] ^ 1);
	}

	/**
	 * Stops once the step byte at 19905 reaches 7. The counter pair is loaded into regL and regH
	 * around incrementHL and written back before the comparison, so it advances even on frames
	 * that return early.
	 */
	private static void tickReverseTimer() {
		if (memory[19878] != 0) {
			return;
		}

		if ((memory[19905] & 255) == 7) {
			return;
		}

		regL = memory[19906] & 255;
		regH = memory[19907] & 255;
		incrementHL();
		memory[19906] = (byte) regL;
		memory[19907] = (byte) regH;
		// The step indexes a table of two-byte entries at 19846; for example, step 2 reads 19850
		// and 19851 into regE and regD.
		regA = (memory[19905] & 255) * 2;
		regIX = 19846 + (regA & 255);
		regE = memory[regIX + 0] & 255;
		regD = memory[regIX + 1] & 255;
		if (getHL() != getDE()) {
			return;
		}

		// When the target is reached, the code moves to the next step and sets the four bytes
		// 19889 to 19892 to 1.
		memory[19905] = (byte) (memory[19905] + 1);
		memory[19889] = 1;
		memory[19890] = 1;
		memory[19891] = 1;
		memory[19892] = 1;
	}

	/**
	 * Keeps the top three bits of 20140 (mask 224) and sets exactly one low bit from the value at
	 * 19982. For example, 200 is at least 180, so bit value 4 is set. When 19877 is nonzero, the
	 * whole byte is cleared instead.
	 */
	private static void updateBackgroundSoundBits() {
		if (memory[19877] != 0) {
			memory[20140] = 0;
		} else if ((memory[19982] & 255) >= 228) {
			memory[20140] = (byte) (memory[20140] & 224 | 16);
		} else if ((memory[19982] & 255) >= 212) {
			memory[20140] = (byte) (memory[20140] & 224 | 8);
		} else if ((memory[19982] & 255) >= 180) {
			memory[20140] = (byte) (memory[20140] & 224 | 4);
		} else if ((memory[19982] & 255) >= 116) {
			memory[20140] = (byte) (memory[20140] & 224 | 2);
		} else {
			memory[20140] = (byte) (memory[20140] & 224 | 1);
		}
	}

	/**
	 * Fires once when 19982 equals 70 and once when it equals 170. The latch bytes 19980 and 19981
	 * prevent repeats, and a nonzero 19924 blocks any spawn until resetBonusFlag clears it.
	 */
	private static void checkBonusSpawn() {
		if (memory[19877] != 0) {
			return;
		}

		if (memory[19924] != 0) {
			return;
		}

		if (memory[19982] != 70) {
			if ((memory[19982] & 255) != 170) {
				return;
			}

			if (memory[19981] != 0) {
				return;
			}

			memory[19981] = (byte) (memory[19981] + 1);
		} else {
			if (memory[19980] != 0) {
				return;
			}

			memory[19980] = (byte) (memory[19980] + 1);
		}

		memory[19922] = -108;
		memory[19923] = -128;
		int level;
		// The level is capped at 20, so the three-byte entry read is at most 3837 + 60. For
		// example, level 5 reads 3852 to 3854.
		if ((level = memory[19987] & 255) >= 20) {
			level = 20;
		}

		int tableIndex = 3837 + level * 3;
		memory[19468] = memory[tableIndex];
		++tableIndex;
		memory[19469] = memory[tableIndex];
		++tableIndex;
		memory[19924] = memory[tableIndex];
		setHL(3833);
		scheduleAction();
	}

	/**
	 * Tests only the low byte of levelStarted.
	 */
	private static void updateStage() {
		if ((levelStarted & 255) != 0) {
			initSprites();
		} else {
			startLevel();
		}
	}

	/**
	 * Clearing 19924 reopens checkBonusSpawn; it does not clear the 70 and 170 latches.
	 */
	private static void resetBonusFlag() {
		memory[19924] = 0;
		clearBonusTimers();
	}

	private static void clearBonusTimers() {
		memory[19922] = 0;
		memory[19923] = 0;
	}

	/**
	 * The second queueOp call is skipped only when 19968 holds exactly 1.
	 */
	private static void drawStatusBar() {
		queueOp(28, 155);
		if ((memory[19968] & 255) == 1) {
			return;
		}

		queueOp(28, 162);
	}

	/**
	 * The order matters. checkGhostCollisionByTile can set 19876, and the early return then skips
	 * the input and move steps for the rest of that frame.
	 */
	private static void updateFrame() {
		dispatchDeathAnim();
		if (memory[19877] != 0) {
			return;
		}

		startGhostReturn();
		updateFirstGhost();
		updateSecondGhost();
		updateThirdGhost();
		updateFourthGhost();
		if (memory[19876] != 0) {
			runGhostEatenSequence();
		} else {
			movePacman();
			checkGhostCollisionByTile();
			if (memory[19876] != 0) {
				return;
			}

			moveGhost1();
			moveGhost2();
			moveGhost3();
			moveGhost4();
			checkGhostCollisionByDistance();
			if (memory[19972] == 3) {
				tickFrightTimer();
				advanceTimerA();
				advanceTimerB();
				advanceTimerC();
			}
		}
	}

	/**
	 * A nonzero value of 1, 2 or 3 clears the countdown and raises flag 19884, 19885 or 19886.
	 * Larger values take the last branch; for example, 4 leaves 1 in 19887 and 0 in 19883.
	 */
	private static void startGhostReturn() {
		int timer;
		if ((timer = memory[19883] & 255) == 0) {
			return;
		}

		if (--timer == 0) {
			memory[19883] = 0;
			memory[19884] = 1;
		} else if (--timer == 0) {
			memory[19883] = 0;
			memory[19885] = 1;
		} else if (--timer == 0) {
			memory[19883] = 0;
			memory[19886] = 1;
		} else {
			memory[19887] = (byte) timer;
			memory[19883] = (byte) (timer - 1);
		}
	}

	/**
	 * State 1 steers home until getHL equals 32868. State 2 moves with base 13057 until X is
	 * 128, then resets the slot's bytes and tries clearReturnSoundBit.
	 */
	private static void updateFirstGhost() {
		if ((memory[19884] & 255) == 1) {
			routeGhost1();
			regL = memory[19712] & 255;
			regH = memory[19713] & 255;
			if (getHL() != 32868) {
				return;
			}

			memory[19884] = (byte) (memory[19884] + 1);
		} else if ((memory[19884] & 255) == 2) {
			regIX = 13057;
			regIY = 19712;
			computeTargetPos();
			memory[19712] = (byte) regL;
			memory[19713] = (byte) regH;
			memory[19752] = 1;
			memory[19756] = 1;
			if ((memory[19712] & 255) != 128) {
				return;
			}

			memory[19722] = 47;
			memory[19723] = 46;
			memory[19761] = 47;
			memory[19762] = 46;
			memory[19872] = 0;
			memory[19884] = 0;
			memory[19879] = 0;
			clearReturnSoundBit();
		}

	}

	private static void updateSecondGhost() {
		if ((memory[19885] & 255) == 1) {
			routeGhost2();
			regL = memory[19714] & 255;
			regH = memory[19715] & 255;
			if (getHL() != 32868) {
				return;
			}

			memory[19885] = (byte) (memory[19885] + 1);
		} else if ((memory[19885] & 255) == 2) {
			regIX = 13057;
			regIY = 19714;
			computeTargetPos();
			memory[19714] = (byte) regL;
			memory[19715] = (byte) regH;
			memory[19753] = 1;
			memory[19757] = 1;
			if ((memory[19714] & 255) != 128) {
				return;
			}

			memory[19724] = 47;
			memory[19725] = 46;
			memory[19763] = 47;
			memory[19764] = 46;
			memory[19873] = 0;
			memory[19885] = 0;
			memory[19880] = 0;
			clearReturnSoundBit();
		}

	}

	private static void updateThirdGhost() {
		if ((memory[19886] & 255) == 1) {
			routeGhost3();
			regL = memory[19716] & 255;
			regH = memory[19717] & 255;
			if (getHL() != 32868) {
				return;
			}

			memory[19886] = (byte) (memory[19886] + 1);
		} else if ((memory[19886] & 255) == 2) {
			regIX = 13057;
			regIY = 19716;
			computeTargetPos();
			memory[19716] = (byte) regL;
			memory[19717] = (byte) regH;
			memory[19754] = 1;
			memory[19758] = 1;
			if ((memory[19716] & 255) != 128) {
				return;
			}

			// Unlike the first two slots, this slot goes on to state 3, which moves with base
			// 13059 until Y reaches 144.
			memory[19886] = (byte) (memory[19886] + 1);
		} else if ((memory[19886] & 255) == 3) {
			regIX = 13059;
			regIY = 19716;
			computeTargetPos();
			memory[19716] = (byte) regL;
			memory[19717] = (byte) regH;
			memory[19754] = 2;
			memory[19758] = 2;
			if ((memory[19717] & 255) != 144) {
				return;
			}

			memory[19726] = 47;
			memory[19727] = 48;
			memory[19765] = 47;
			memory[19766] = 48;
			memory[19754] = 1;
			memory[19758] = 1;
			memory[19874] = 0;
			memory[19886] = 0;
			memory[19881] = 0;
			clearReturnSoundBit();
		}

	}

	private static void updateFourthGhost() {
		if ((memory[19887] & 255) == 1) {
			routeGhost4();
			regL = memory[19718] & 255;
			regH = memory[19719] & 255;
			if (getHL() != 32868) {
				return;
			}

			memory[19887] = (byte) (memory[19887] + 1);
		} else if ((memory[19887] & 255) == 2) {
			regIX = 13057;
			regIY = 19718;
			computeTargetPos();
			memory[19718] = (byte) regL;
			memory[19719] = (byte) regH;
			memory[19755] = 1;
			memory[19759] = 1;
			if ((memory[19718] & 255) != 128) {
				return;
			}

			// State 3 here uses base 13055 and ends when Y reaches 112.
			memory[19887] = (byte) (memory[19887] + 1);
		} else if ((memory[19887] & 255) == 3) {
			regIX = 13055;
			regIY = 19718;
			computeTargetPos();
			memory[19718] = (byte) regL;
			memory[19719] = (byte) regH;
			memory[19755] = 0;
			memory[19759] = 0;
			if (memory[19719] != 112) {
				return;
			}

			memory[19728] = 47;
			memory[19729] = 44;
			memory[19767] = 47;
			memory[19768] = 44;
			memory[19755] = 1;
			memory[19759] = 1;
			memory[19875] = 0;
			memory[19887] = 0;
			memory[19882] = 0;
			clearReturnSoundBit();
		}

	}

	/**
	 * Clears bit 6 of 20140 (the mask -65 is ~64) only after all four slot states are zero.
	 * endGhostScore sets this bit.
	 */
	private static void clearReturnSoundBit() {
		if ((memory[19884] & 255 | memory[19885] & 255 | memory[19886] & 255 | memory[19887] & 255) != 0) {
			return;
		}

		memory[20140] = (byte) (memory[20140] & -65);
	}

	/**
	 * Acts only in phases 0 and 2. The target address is 19456 plus twice the value at 19876; for
	 * example, 3 gives 19462. Phase 0 writes 39 plus the value at 19920, writes 24 at the next
	 * address, and then moves to phase 1.
	 */
	private static void runGhostEatenSequence() {
		if ((memory[19921] & 255) == 0 || (memory[19921] & 255) == 2) {
			regA = (memory[19876] & 255) * 2;
			setHL(19456 + (regA & 255));
			if (memory[19921] != 0) {
				endGhostScore();
			} else {
				regB = (memory[19920] & 255) + 39;
				writeMemory(getHL(), regB);
				incrementHL();
				writeMemory(getHL(), 24);
				memory[19467] = 0;
				setHL(4719);
				scheduleAction();
				advanceGhostEatenPhase();
			}
		}
	}

	private static void advanceGhostEatenPhase() {
		memory[19921] = (byte) (memory[19921] + 1);
	}

	/**
	 * Copies the value at 19876 into the countdown at 19883, which startGhostReturn later turns
	 * into one slot flag. It then clears 19876 and the phase, and sets bit 6 of 20140.
	 */
	private static void endGhostScore() {
		writeMemory(getHL(), 32);
		memory[19467] = 9;
		memory[19883] = memory[19876];
		memory[19876] = 0;
		memory[19921] = 0;
		memory[20140] = (byte) (memory[20140] | 64);
	}

	/**
	 * States 1 to 4 wait on a counter, states 5 to 15 step through display values, and state 16
	 * runs until the counter reaches 440.
	 */
	private static void dispatchDeathAnim() {
		switch (memory[19877] & 255) {
		case 1:
			waitDeathPause();
			break;
		case 2:
			waitDeathPause();
			break;
		case 3:
			waitDeathPause();
			break;
		case 4:
			waitDeathPause();
			break;
		case 5:
			showLevelTitle();
			break;
		case 6:
			drawTitleFrame();
			break;
		case 7:
			showIntroStep7();
			break;
		case 8:
			showIntroStep8();
			break;
		case 9:
			showIntroStep9();
			break;
		case 10:
			showIntroStep10();
			break;
		case 11:
			showIntroStep11();
			break;
		case 12:
			showIntroStep12();
			break;
		case 13:
			showIntroStep13();
			break;
		case 14:
			showIntroStep14();
			break;
		case 15:
			showIntroStep15();
			break;
		case 16:
			finishDeathAnim();
		}

	}

	/**
	 * The counter pair at 19909 and 19910 is shared with the intro steps. The state moves to 5
	 * only when the counter equals 120 exactly.
	 */
	private static void waitDeathPause() {
		regL = memory[19909] & 255;
		regH = memory[19910] & 255;
		incrementHL();
		memory[19909] = (byte) regL;
		memory[19910] = (byte) regH;
		if (getHL() != 120) {
			return;
		}

		memory[19877] = 5;
	}

	private static void showLevelTitle() {
		setHL(0);
		setPositions();
		regA = 52;
		setDE(180);
		advanceIntroState();
	}

	/**
	 * Stores the step value from regA at 19466 and moves to the next state when the shared
	 * counter reaches the target from setDE. The targets rise by 15 per step (30 for the
	 * last), so the counter's next target is always ahead of it.
	 */
	private static void advanceIntroState() {
		regC = regA;
		memory[19466] = (byte) regC;
		regL = memory[19909] & 255;
		regH = memory[19910] & 255;
		incrementHL();
		memory[19909] = (byte) regL;
		memory[19910] = (byte) regH;
		if (getHL() != getDE()) {
			return;
		}

		memory[19877] = (byte) (memory[19877] + 1);
	}

	private static void drawTitleFrame() {
		memory[20156] = (byte) (memory[20156] | 16);
		regA = 53;
		setDE(195);
		advanceIntroState();
	}

	private static void showIntroStep7() {
		regA = 54;
		setDE(210);
		advanceIntroState();
	}

	private static void showIntroStep8() {
		regA = 55;
		setDE(225);
		advanceIntroState();
	}

	private static void showIntroStep9() {
		regA = 56;
		setDE(240);
		advanceIntroState();
	}

	private static void showIntroStep10() {
		regA = 57;
		setDE(255);
		advanceIntroState();
	}

	private static void showIntroStep11() {
		regA = 58;
		setDE(270);
		advanceIntroState();
	}

	private static void showIntroStep12() {
		regA = 59;
		setDE(285);
		advanceIntroState();
	}

	private static void showIntroStep13() {
		regA = 60;
		setDE(300);
		advanceIntroState();
	}

	private static void showIntroStep14() {
		regA = 61;
		setDE(315);
		advanceIntroState();
	}

	private static void showIntroStep15() {
		memory[20156] = 32;
		regA = 62;
		setDE(345);
		advanceIntroState();
	}

	/**
	 * At count 440, decrements 19988 and 19989, calls resetPositions, and increments 19972, which
	 * updateFrame tests for 3.
	 */
	private static void finishDeathAnim() {
		mazeDrawn = true;
		memory[19466] = 63;
		regL = memory[19909] & 255;
		regH = memory[19910] & 255;
		incrementHL();
		memory[19909] = (byte) regL;
		memory[19910] = (byte) regH;
		if (getHL() != 440) {
			return;
		}

		memory[19988] = (byte) (memory[19988] - 1);
		memory[19989] = (byte) (memory[19989] - 1);
		resetPositions();
		memory[19972] = (byte) (memory[19972] + 1);
	}

	/**
	 * While any of 19879 to 19882 is set, this counts the pair at 19915 and 19916 down and waits
	 * for zero. It then clears only the flags whose slot state is idle, and masks 20140 with ~160,
	 * which clears bits 7 and 5.
	 */
	private static void tickFrightTimer() {
		if ((memory[19878] & 255) == 0) {
			return;
		}

		if ((memory[19879] & 255 | memory[19880] & 255 | memory[19881] & 255 | memory[19882] & 255) != 0) {
			regL = memory[19915] & 255;
			regH = memory[19916] & 255;
			setHL(getHL() - 1);
			memory[19915] = (byte) regL;
			memory[19916] = (byte) regH;
			if (getHL() != 0) {
				return;
			}
		}

		memory[19467] = 9;
		if ((memory[19884] & 255) == 0) {
			memory[19879] = 0;
		}

		if ((memory[19885] & 255) == 0) {
			memory[19880] = 0;
		}

		if ((memory[19886] & 255) == 0) {
			memory[19881] = 0;
		}

		if ((memory[19887] & 255) == 0) {
			memory[19882] = 0;
		}

		memory[19915] = 0;
		memory[19916] = 0;
		memory[19878] = 0;
		memory[19912] = 0;
		memory[19920] = 0;
		memory[20140] = (byte) (memory[20140] & -161);
	}

	/**
	 * The counter runs only while 19982 equals 19870; any change resets it. On expiry, only the
	 * first idle slot among 19873 to 19875 is released.
	 */
	private static void tickDotIdleTimer() {
		if ((memory[19982] & 255) != (memory[19870] & 255)) {
			memory[19863] = 0;
			memory[19864] = 0;
		} else {
			regL = memory[19863] & 255;
			regH = memory[19864] & 255;
			incrementHL();
			memory[19863] = (byte) regL;
			memory[19864] = (byte) regH;
			regE = memory[19861] & 255;
			regD = memory[19862] & 255;
			if (getHL() != getDE()) {
				return;
			}

			memory[19863] = 0;
			memory[19864] = 0;
			if ((memory[19873] & 255) == 0) {
				setTimerA();
			} else if ((memory[19874] & 255) == 0) {
				setTimerB();
			} else if ((memory[19875] & 255) == 0) {
				setTimerC();
			}
		}
	}

	private static void buildSpriteTable() {
		regB = 0;
		regE = 9;
		regC = 7;
		regD = 6;
		regIX = 19456;
		// ~x + 9 evaluates to 8 - x, so 100 gives -92. The odd offsets get mirrored X values and
		// the even offsets get Y plus 6 or 7.
		writeMemory(regIX + 19, ~(memory[19712] & 255) + regE);
		writeMemory(regIX + 18, (memory[19713] & 255) + regD);
		writeMemory(regIX + 21, ~(memory[19714] & 255) + regE);
		writeMemory(regIX + 20, (memory[19715] & 255) + regD);
		writeMemory(regIX + 23, ~(memory[19716] & 255) + regE);
		writeMemory(regIX + 22, (memory[19717] & 255) + regC);
		writeMemory(regIX + 25, ~(memory[19718] & 255) + regE);
		writeMemory(regIX + 24, (memory[19719] & 255) + regC);
		writeMemory(regIX + 27, ~(memory[19720] & 255) + regE);
		writeMemory(regIX + 26, (memory[19721] & 255) + regC);
		writeMemory(regIX + 29, ~(memory[19922] & 255) + regE);
		writeMemory(regIX + 28, (memory[19923] & 255) + regC);
		drawPlayerFrame();
	}

	/**
	 * While a caught ghost shows its score (19876 set, 19877 clear), the ghost frames stay as
	 * runGhostEatenSequence left them and only the player's frame is blanked.
	 */
	private static void hidePlayerFrame() {
		writeMemory(regIX + 10, 63);
	}

	private static void drawPlayerFrame() {
		if (memory[19877] != 0) {
			setupSprites();
		} else if (memory[19876] != 0) {
			hidePlayerFrame();
		} else {
			// buildSpriteTable zeroed regB, so the bit logic below runs only if a direction handler
			// leaves regB nonzero.
			switch (memory[19760] & 255) {
			case 0:
				setPacmanFrameVertical();
				break;
			case 1:
				setPacmanFrameHorizontal();
				break;
			case 2:
				setPacmanFrameVerticalAlt();
				break;
			case 3:
				setPacmanFrameHorizontalAlt();
			}

			if ((regB & 255) == 0) {
				setupSprites();
			} else {
				regC = 192;
				regA = memory[19466] & 255;
				regD = regA;
				// If neither bit 7 nor bit 6 of 19466 is set, both are set. Otherwise, direction 2
				// needs bit 7 and direction 3 needs bit 6, and XOR with 192 swaps them. For
				// example, 191 becomes 127.
				if ((regA & regC & 255) == 0) {
					regA = regD | regC;
					saveDirection();
				} else {
					regA = memory[19760] & 255;
					if ((regA & 255) == 2) {
						if ((regD & 128) == 0) {
							setupSprites();
						} else {
							regA = regD ^ regC;
							saveDirection();
						}
					} else if ((regA & 255) != 3) {
						setupSprites();
					} else if ((regD & 64) == 0) {
						setupSprites();
					} else {
						regA = regD ^ regC;
						saveDirection();
					}
				}
			}
		}
	}

	/**
	 * Every path of drawPlayerFrame ends in setupSprites, either directly or through this
	 * method.
	 */
	private static void saveDirection() {
		memory[19466] = (byte) regA;
		setupSprites();
	}


/*
 * Runs per-frame game logic over one shared byte array that holds the whole game state at fixed
 * offsets, with static fields carrying arguments and results between routines in place of
 * parameters. Pac-Man's move reads the joystick, probes the requested and current directions,
 * moves, re-centres in the lane and then eats a dot or energizer on the new tile, which can start
 * fright mode. Ghosts move only on frames where their speed pattern's top bit is set, turning at
 * tile centres and storing pixel and tile positions. Collisions are checked first by tile and
 * then, if needed, by pixel distance, while the sprite routines write frame numbers through
 * writeMemory at offsets from regIX.
 */
    /**
     * Writes one frame byte per ghost at regIX+2, +4, +6 and +8, so the caller must first point
     * regIX at the sprite table. Each byte starts as 28 plus the byte at 19904. A ghost whose
     * 19884-19887 flag is set, or whose 19879-19882 flag is clear, instead gets twice its
     * 19756-19759 byte plus that base plus 32: base 0 and value 3 give 38. regB is left
     * untouched, so applySpriteOverrides sees the caller's value.
     */
    private static void setupSprites() {
        regD = memory[19904] & 0xff;
        regA = 28 + regD;
        writeMemory(regIX + 2, regA);
        writeMemory(regIX + 4, regA);
        writeMemory(regIX + 6, regA);
        writeMemory(regIX + 8, regA);
        regC = 32;
        if (memory[19884] != 0 || (memory[19879] & 0xff) == 0) {
            writeMemory(regIX + 2, (memory[19756] & 0xff) * 2 + regD + regC);
        }
        if (memory[19885] != 0 || (memory[19880] & 0xff) == 0) {
            writeMemory(regIX + 4, (memory[19757] & 0xff) * 2 + regD + regC);
        }
        if (memory[19886] != 0 || (memory[19881] & 0xff) == 0) {
            writeMemory(regIX + 6, (memory[19758] & 0xff) * 2 + regD + regC);
        }
        if (memory[19887] != 0 || (memory[19882] & 0xff) == 0) {
            writeMemory(regIX + 8, (memory[19759] & 0xff) * 2 + regD + regC);
        }
        applySpriteOverrides();
    }

    /**
     * Lets three special cases overwrite the frames just set. Then, when the low byte of regB
     * is nonzero, it sets the top two bits of the bytes at 19458, 19460, 19462, 19464 and 19468;
     * startFrightMode writes 28 into the first four of these.
     */
    private static void applySpriteOverrides() {
        updateSpecialSpriteA();
        updateSpecialSpriteB();
        updateSpecialSpriteC();
        if ((regB & 0xff) == 0) {
            return;
        }
        regC = 192;
        memory[19458] = (byte) (memory[19458] | regC);
        memory[19460] = (byte) (memory[19460] | regC);
        memory[19462] = (byte) (memory[19462] | regC);
        memory[19464] = (byte) (memory[19464] | regC);
        memory[19468] = (byte) (memory[19468] | regC);
    }

    /**
     * Active only when the byte at 19974 is 5 or more. Bits 0-3 of Pac-Man's Y pixel pick a base
     * of 24 for 12-15, 16 for 4-7 and 20 otherwise. Slots +4, +6, +8 and +12 get base, base+1,
     * base+2 and base+3, so Y 13 writes 24, 25, 26 and 27. Slot +10 gets 63 and the odd slots +5,
     * +7, +9 and +13 get 22, which regD still holds on return.
     */
    private static void updateSpecialSpriteA() {
        if ((memory[19974] & 0xff) < 5) {
            return;
        }
        int frame = memory[19721] & 0xff & 0xf;
        if (frame >= 12) {
            regD = 24;
        } else if (frame >= 8 || frame < 4) {
            regD = 20;
        } else {
            regD = 16;
        }
        writeMemory(regIX + 4, regD);
        regD++;
        writeMemory(regIX + 6, regD);
        regD++;
        writeMemory(regIX + 8, regD);
        regD++;
        writeMemory(regIX + 12, regD);
        writeMemory(regIX + 10, 63);
        regD = 22;
        writeMemory(regIX + 5, regD);
        writeMemory(regIX + 7, regD);
        writeMemory(regIX + 9, regD);
        writeMemory(regIX + 13, regD);
    }

    /**
     * Staged by the byte at 19975. Any nonzero value clears slot +11 while Pac-Man's tile row at
     * 19770 is 61. A value of 10 or more also sets slot +2 to 50 and slot +3 to 29, and 12 or more
     * raises slot +2 to 51.
     */
    private static void updateSpecialSpriteB() {
        if ((memory[19975] & 0xff) == 0) {
            return;
        }
        if ((memory[19770] & 0xff) == 61) {
            writeMemory(regIX + 11, 0);
        }
        if ((memory[19975] & 0xff) < 10) {
            return;
        }
        writeMemory(regIX + 2, 50);
        writeMemory(regIX + 3, 29);
        if ((memory[19975] & 0xff) < 12) {
            return;
        }
        writeMemory(regIX + 2, 51);
    }

    /**
     * Staged by the byte at 19976 in the same way as updateSpecialSpriteB. Any nonzero value
     * clears slot +11 on tile row 61 and sets slot +2 from the byte at 19904 plus 8. From 3 up,
     * bit 3 of ghost 1's Y pixel at 19713 picks frame 10 or 11 for slot +12 and frame 12 or 13 for
     * slot +2, with 30 in slot +13.
     */
    private static void updateSpecialSpriteC() {
        if ((memory[19976] & 0xff) == 0) {
            return;
        }
        if ((memory[19770] & 0xff) == 61) {
            writeMemory(regIX + 11, 0);
        }
        if ((memory[19976] & 0xff) < 1) {
            return;
        }
        writeMemory(regIX + 2, memory[19904] + 8);
        if ((memory[19976] & 0xff) < 3) {
            return;
        }
        int sprite = ((memory[19713] & 0xff & 8) >> 3) + 10;
        writeMemory(regIX + 12, sprite);
        sprite += 2;
        writeMemory(regIX + 2, sprite);
        writeMemory(regIX + 13, 30);
    }

    /**
     * Uses the low three bits of Pac-Man's Y pixel when stepsPerFrame is 1; otherwise it uses
     * a fixed 2 if playerMoveFrames bit 1 is set, else 6. Values 2-3 write 44 and values 0-1 and
     * 4-5 write 46, while 6-7, or 244 in the byte at 19982, write 48. So Y 0x13 gives 3 and frame
     * 44.
     */
    private static void setPacmanFrameVertical() {
        int frame = stepsPerFrame == 1 ? memory[19721] & 0xff & 7 : (playerMoveFrames & 2) == 0 ? 6 : 2;
        if (frame < 6 && (memory[19982] & 0xff) != 244) {
            if (frame >= 4 || frame < 2) {
                writeMemory(regIX + 10, 46);
                return;
            }
            writeMemory(regIX + 10, 44);
            return;
        }
        writeMemory(regIX + 10, 48);
    }

    /**
     * Same selection on the X pixel at 19720, with 0 or 4 as the fixed values. Values 6-7 and 2-3
     * write 47, 4-5 write 45, and 0-1 or 244 at 19982 write 48. The fixed path therefore gives 48
     * when playerMoveFrames bit 1 is clear and 45 when it is set.
     */
    private static void setPacmanFrameHorizontal() {
        int frame = stepsPerFrame == 1 ? memory[19720] & 0xff & 7 : (playerMoveFrames & 2) == 0 ? 0 : 4;
        if ((memory[19982] & 0xff) != 244) {
            if (frame >= 6) {
                writeMemory(regIX + 10, 47);
                return;
            }
            if (frame >= 4) {
                writeMemory(regIX + 10, 45);
                return;
            }
            if (frame >= 2) {
                writeMemory(regIX + 10, 47);
                return;
            }
        }
        writeMemory(regIX + 10, 48);
    }

    /**
     * Mirrors setPacmanFrameHorizontal on the Y pixel, with frames 174, 172 and 176.
     */
    private static void setPacmanFrameVerticalAlt() {
        int frame = stepsPerFrame == 1 ? memory[19721] & 0xff & 7 : (playerMoveFrames & 2) == 0 ? 0 : 4;
        if ((memory[19982] & 0xff) != 244) {
            if (frame >= 6) {
                writeMemory(regIX + 10, 174);
                return;
            }
            if (frame >= 4) {
                writeMemory(regIX + 10, 172);
                return;
            }
            if (frame >= 2) {
                writeMemory(regIX + 10, 174);
                return;
            }
        }
        writeMemory(regIX + 10, 176);
    }

    /**
     * Mirrors setPacmanFrameVertical on the X pixel, with frames 111, 109 and 112.
     */
    private static void setPacmanFrameHorizontalAlt() {
        int frame = stepsPerFrame == 1 ? memory[19720] & 0xff & 7 : (playerMoveFrames & 2) == 0 ? 6 : 2;
        if (frame < 6 && (memory[19982] & 0xff) != 244) {
            if (frame >= 4 || frame < 2) {
                writeMemory(regIX + 10, 111);
                return;
            }
            writeMemory(regIX + 10, 109);
            return;
        }
        writeMemory(regIX + 10, 112);
    }

    // finds a ghost sharing Pac-Man's tile, counting down from ghost 4
    private static void checkGhostCollisionByTile() {
        // A ghost is tested only while its flag at 19884 + (ghost - 1) is zero. The test compares
        // getHL of its tile pair at 19761 + 2*(ghost - 1) with Pac-Man's, and the first
        // match passes its number in regB. If none match, regB has dropped to 0 and
        // handleGhostCollision records no collision. regE and regD are loaded with Pac-Man's
        // tile before the comparisons.
        regB = 4;
        regE = memory[19769] & 0xff;
        regD = memory[19770] & 0xff;
        if ((memory[19887] & 0xff) == 0) {
            regL = memory[19767] & 0xff;
            regH = memory[19768] & 0xff;
            if (getHL() == getDE()) {
                handleGhostCollision();
                return;
            }
        }
        regB--;
        if ((memory[19886] & 0xff) == 0) {
            regL = memory[19765] & 0xff;
            regH = memory[19766] & 0xff;
            if (getHL() == getDE()) {
                handleGhostCollision();
                return;
            }
        }
        regB--;
        if ((memory[19885] & 0xff) == 0) {
            regL = memory[19763] & 0xff;
            regH = memory[19764] & 0xff;
            if (getHL() == getDE()) {
                handleGhostCollision();
                return;
            }
        }
        regB--;
        if ((memory[19884] & 0xff) == 0) {
            regL = memory[19761] & 0xff;
            regH = memory[19762] & 0xff;
            if (getHL() == getDE()) {
                handleGhostCollision();
                return;
            }
        }
        regB--;
        handleGhostCollision();
    }

    // regB holds the colliding ghost (0 = none)
    private static void handleGhostCollision() {
        // Both 19876 and 19877 get the ghost number, or 0 when regB is 0;
        // checkGhostCollisionByDistance does nothing while 19876 is nonzero.
        memory[19876] = (byte) regB;
        memory[19877] = (byte) regB;
        if ((regB & 0xff) == 0) {
            return;
        }
        playerMoveFrames = 2;
        // The fright flag for ghost n sits at 19878 + n, so ghost 1 reads 19879 and ghost 4 reads
        // 19882, the bytes startFrightMode sets to 1.
        if ((memory[19878 + (regB & 0xff)] & 0xff) == 0) {
            return;
        }
        // frightened ghost: it gets eaten instead
        memory[19877] = 0;
        // startFrightMode resets the count at 19920. The first ghost eaten after an energizer
        // makes it 1 and passes regB = 2 to addScore, and the second passes 3.
        memory[19920] = (byte) (memory[19920] + 1);
        regB = memory[19920] & 0xff;
        regB++;
        addScore();
        memory[20156] = (byte) (memory[20156] | 8);
    }

    /**
     * Runs only when the tile test found nothing (19876 is 0) and the byte at 19878 is set, which
     * startFrightMode does. Starting from ghost 4, each routine in the chain compares one ghost's
     * pixel pair with Pac-Man's at regIX = 19720 and falls through to the next lower ghost,
     * with regB tracking the ghost number.
     */
    private static void checkGhostCollisionByDistance() {
        if (memory[19876] != 0) {
            return;
        }
        if ((memory[19878] & 0xff) == 0) {
            return;
        }
        regC = 4;
        regB = 4;
        regIX = 19720;
        if (memory[19887] != 0) {
            checkGhost3Distance();
            return;
        }
        // The unsigned byte difference ghost minus Pac-Man is below 4 only when the ghost lies 0
        // to 3 pixels at or beyond Pac-Man on that axis. Ghost 100 against Pac-Man 98 gives 2 and
        // counts, while ghost 97 gives 255 and does not. Both axes must pass.
        if ((((memory[19718] & 0xff) - (memory[regIX + 0] & 0xff)) & 0xff) >= regC) {
            checkGhost3Distance();
            return;
        }
        if ((((memory[19719] & 0xff) - (memory[regIX + 1] & 0xff)) & 0xff) < regC) {
            handleGhostCollision();
            return;
        }
        checkGhost3Distance();
    }

    /**
     * Ghost 3 step, using the flag at 19886 and the pixel pair at 19716.
     */
    private static void checkGhost3Distance() {
        regB--;
        if (memory[19886] != 0) {
            checkGhost2Distance();
            return;
        }
        if ((((memory[19716] & 0xff) - (memory[regIX + 0] & 0xff)) & 0xff) >= regC) {
            checkGhost2Distance();
            return;
        }
        if ((((memory[19717] & 0xff) - (memory[regIX + 1] & 0xff)) & 0xff) < regC) {
            handleGhostCollision();
            return;
        }
        checkGhost2Distance();
    }

    /**
     * Ghost 2 step, using the flag at 19885 and the pixel pair at 19714.
     */
    private static void checkGhost2Distance() {
        regB--;
        if (memory[19885] != 0) {
            checkGhost1Distance();
            return;
        }
        if ((((memory[19714] & 0xff) - (memory[regIX + 0] & 0xff)) & 0xff) >= regC) {
            checkGhost1Distance();
            return;
        }
        if ((((memory[19715] & 0xff) - (memory[regIX + 1] & 0xff)) & 0xff) < regC) {
            handleGhostCollision();
            return;
        }
        checkGhost1Distance();
    }

    /**
     * Ghost 1 step, using the flag at 19884 and the pixel pair at 19712; a miss here ends the
     * chain.
     */
    private static void checkGhost1Distance() {
        regB--;
        if (memory[19884] != 0) {
            noGhostCollision();
            return;
        }
        if ((((memory[19712] & 0xff) - (memory[regIX + 0] & 0xff)) & 0xff) >= regC) {
            noGhostCollision();
            return;
        }
        if ((((memory[19713] & 0xff) - (memory[regIX + 1] & 0xff)) & 0xff) < regC) {
            handleGhostCollision();
            return;
        }
        noGhostCollision();
    }

    /**
     * Drops regB from 1 to 0, so handleGhostCollision writes 0 to 19876 and 19877.
     */
    private static void noGhostCollision() {
        regB--;
        handleGhostCollision();
    }

    // The eaten fruit is no longer active, so checkBonusSpawn may place the next one.
    private static void deactivateBonus() {
        memory[19924] = 0;
    }

    // Schedules the timed task whose 3-byte record is at address.
    private static void runAt(int address) {
        setHL(address);
        scheduleAction();
    }

    /**
     * A state machine whose cases jump by setting state and calling continue. Every path except
     * the early returns leaves the switch with a break into the position update after it. Case
     * 6150 handles the stall counter and speed pattern, 6315 and 6422 steer inside the maze, 6464
     * commits a direction, 6480 moves and re-centres, and 6681 continues a move through
     * continuePacman.
     */
    private static void movePacman() {
        int state = 6150;
        while (true) {
            switch (state) {
                case 6150:
                    {
                        // The byte at 19869 holds 255 between moves, and eating sets it to 1 for a
                        // dot or 6 for an energizer. Each call decrements it and returns until it
                        // wraps back to 255, so a dot costs two frames and an energizer seven.
                        if ((memory[19869] & 0xff) != 255) {
                            memory[19869] = (byte) (memory[19869] - 1);
                            return;
                        }
                        // The fright flag at 19878 selects the speed pattern in speedPatterns[1],
                        // otherwise speedPatterns[0]; a clear top bit skips the whole frame.
                        if (memory[19878] != 0) {
                            if ((speedPatterns[1] & 0x80000000) == 0) {
                                speedPatterns[1] = speedPatterns[1] * 2;
                                return;
                            }
                            speedPatterns[1] = speedPatterns[1] * 2 + 1;
                        } else {
                            if ((speedPatterns[0] & 0x80000000) == 0) {
                                speedPatterns[0] = speedPatterns[0] * 2;
                                return;
                            }
                            speedPatterns[0] = speedPatterns[0] * 2 + 1;
                        }
                        memory[19870] = memory[19982];
                        regC = 0;
                        // Rows 33 to 58 take the normal steering path. Any other row accepts only
                        // input selecting direction 2 or 0, and the flag set at 19903 stops dot
                        // eating this frame.
                        if ((memory[19770] & 0xff) >= 33 && (memory[19770] & 0xff) < 59) {
                            state = 6315;
                            continue;
                        }
                        // inside the tunnel: no steering
                        memory[19903] = 1;
                        // Either 19968 equal to 1 or 19972 at 16 or more skips input and continues
                        // the current move.
                        if ((memory[19968] & 0xff) == 1) {
                            state = 6681;
                            continue;
                        }
                        if ((memory[19972] & 0xff) >= 16) {
                            state = 6681;
                            continue;
                        }
                        int joystick;
                        // Joystick bits are tested low, so a clear bit selects a direction.
                        // Direction code d takes its two-byte vector from 13055 + 2*d, so code 2
                        // reads 13059 and 13060.
                        if (((joystick = readInputPort()) & 2) == 0) {
                            memory[19760] = 2;
                            memory[19740] = memory[13059];
                            memory[19741] = memory[13060];
                            state = 6480;
                            continue;
                        }
                        if ((joystick & 4) != 0) {
                            state = 6480;
                            continue;
                        }
                        memory[19760] = 0;
                        memory[19740] = memory[13055];
                        memory[19741] = memory[13056];
                        state = 6480;
                        continue;
                    }
                case 6315:
                    {
                        if ((memory[19968] & 0xff) == 1) {
                            state = 6681;
                            continue;
                        }
                        if ((memory[19972] & 0xff) >= 16) {
                            state = 6681;
                            continue;
                        }
                        int joystick;
                        // Priority is bit 1 (code 2), bit 2 (code 0), bit 0 (code 3), then bit 3
                        // (code 1). A request leaves regB at 0. With no input, the current
                        // vector at 19740 is copied into the requested one at 19750 and regB
                        // is set to 1.
                        if (((joystick = readInputPort()) & 2) == 0) {
                            memory[19772] = 2;
                            memory[19750] = memory[13059];
                            memory[19751] = memory[13060];
                            regB = 0;
                        } else if ((joystick & 4) == 0) {
                            memory[19772] = 0;
                            memory[19750] = memory[13055];
                            memory[19751] = memory[13056];
                            regB = 0;
                        } else if ((joystick & 1) == 0) {
                            memory[19772] = 3;
                            memory[19750] = memory[13061];
                            memory[19751] = memory[13062];
                            regB = 0;
                        } else if ((joystick & 8) == 0) {
                            memory[19772] = 1;
                            memory[19750] = memory[13057];
                            memory[19751] = memory[13058];
                            regB = 0;
                        } else {
                            memory[19750] = memory[19740];
                            memory[19751] = memory[19741];
                            regB = 1;
                        }
                        // readCellAhead checks the requested vector from Pac-Man's tile at 19769;
                        // regA with both top bits set marks the move as refused.
                        regIX = 19750;
                        regIY = 19769;
                        readCellAhead();
                        if ((regA & 0xc0) != 192) {
                            state = 6464;
                            continue;
                        }
                        // After a refused new request, regB wraps to 255 and 6422 falls back
                        // to the current direction. With no input it reaches 0, and Pac-Man stops
                        // via playerMoveFrames = 2 once he is at 4 on the axis chosen by bit 0 of
                        // the direction code at 19760.
                        regB--;
                        if ((regB & 0xff) != 0) {
                            state = 6422;
                            continue;
                        }
                        if ((memory[19760] & 0xff & 1) == 0) {
                            if ((memory[19721] & 0xff & 7) == 4) {
                                playerMoveFrames = 2;
                                return;
                            }
                            state = 6464;
                            continue;
                        }
                        if ((memory[19720] & 0xff & 7) == 4) {
                            playerMoveFrames = 2;
                            return;
                        }
                        state = 6464;
                        continue;
                    }
                case 6422:
                    // The current vector is probed next. If it is refused too, Pac-Man stops when
                    // centred; otherwise he keeps moving the old way.
                    regIX = 19740;
                    readCellAhead();
                    if ((regA & 0xc0) != 192) {
                        state = 6480;
                        continue;
                    }
                    if ((memory[19760] & 0xff & 1) == 0) {
                        if ((memory[19721] & 0xff & 7) == 4) {
                            playerMoveFrames = 2;
                            return;
                        }
                        state = 6480;
                        continue;
                    }
                    if ((memory[19720] & 0xff & 7) == 4) {
                        playerMoveFrames = 2;
                        return;
                    }
                    state = 6480;
                    continue;
                case 6464:
                    // Commits the requested vector as current. The direction code at 19760 is
                    // replaced only when regB entered as 0 (0 becomes 255), not when it
                    // entered as 1 for no input.
                    memory[19740] = memory[19750];
                    memory[19741] = memory[19751];
                    regB--;
                    if ((regB & 0xff) == 0) {
                        state = 6480;
                        continue;
                    }
                    memory[19760] = memory[19772];
                    // falls through
                case 6480:
                    // computeTargetPos leaves the new pixel position in regL and regH, computed
                    // from the current vector at 19740 and the position at 19720.
                    regIX = 19740;
                    regIY = 19720;
                    computeTargetPos();
                    // pull towards the centre of the lane
                    if ((memory[19760] & 0xff & 1) == 0) {
                        if ((regL & 7) == 4) {
                            state = 6533;
                            continue;
                        }
                        if ((regL & 7) >= 4) {
                            regL--;
                            state = 6533;
                            continue;
                        }
                        regL++;
                        state = 6533;
                        continue;
                    }
                    if ((regH & 7) == 4) {
                        state = 6533;
                        continue;
                    }
                    if ((regH & 7) >= 4) {
                        regH--;
                        state = 6533;
                        continue;
                    }
                    regH++;
                    break;
                case 6533:
                    break;
                // Continues the current move, turning at the tile centre when a turn is queued.
                case 6681:
                    continuePacman();
                    state = 6533;
                    continue;
                default:
                    continue;
            }
            // Stores the pixel position and converts it to tile coordinates as pixel/8 plus 32 for
            // X and plus 30 for Y, so X 100 lands in tile column 44.
            memory[19720] = (byte) regL;
            memory[19721] = (byte) regH;
            regL = ((regL & 0xff) >> 3) + 32;
            regH = ((regH & 0xff) >> 3) + 30;
            memory[19769] = (byte) regL;
            memory[19770] = (byte) regH;
            regIX = 19903;
            // The flag set on rows outside 33-58 is read and cleared here; when it was set, no
            // bonus or dot is checked this frame.
            int pending = memory[regIX] & 0xff;
            writeMemory(regIX, 0);
            if (pending != 0) {
                return;
            }
            int bonusValue;
            // The bonus check runs only while 19922 and 19924 are both nonzero and the pixel
            // position maps through getHL to 32916. It then scores twice from the value at
            // 19924 and sets bit 2 of 20156.
            if ((memory[19922] & 0xff) != 0 && (bonusValue = memory[19924] & 0xff) != 0) {
                regL = memory[19720] & 0xff;
                regH = memory[19721] & 0xff;
                if (getHL() == 32916) {
                    regB = 25;
                    regC = bonusValue;
                    queueOpBC();
                    regC = 21 + bonusValue;
                    regB = 28;
                    queueOpBC();
                    deactivateBonus();
                    runAt(6597);
                    clearBonusTimers();
                    memory[20156] = (byte) (memory[20156] | 4);
                }
            }
            // Resets the stall counter to 255, so the next frame moves unless a dot below
            // overrides it.
            memory[19869] = -1;
            regL = memory[19769] & 0xff;
            regH = memory[19770] & 0xff;
            loadCellAtPos();
            int tile;
            // Tile codes 16 and 20 are the only edible ones. The tile is then overwritten with 64
            // so it cannot be eaten again.
            if ((tile = memory[getHL()] & 0xff) != 16 && tile != 20) {
                return;
            }
            // a dot or an energizer was eaten
            regIX = 19982;
            writeMemory(regIX, memory[regIX] + 1);
            // Code 16 gives points 0, scored as regC 0 and stalled with 1. Code 20 gives
            // points 2, scored as regC 1 and stalled with 3*2 = 6, the value checkEnergizer
            // tests for.
            int points = (tile & 0xf) >> 1;
            writeMemory(getHL(), 64);
            regB = 25;
            regC = points >> 1;
            queueOpBC();
            if (++points != 1) {
                points *= 2;
            }
            memory[19869] = (byte) points;
            countDotEaten();
            checkEnergizer();
            // Alternates the low two bits of 20156 on the parity of the count at 19982, so
            // successive dots set bit 0 and bit 1 in turn.
            if ((memory[19982] & 0xff & 1) == 0) {
                memory[20156] = (byte) ((memory[20156] & 0xff | 1) & ~2);
                return;
            }
            memory[20156] = (byte) (memory[20156] & 0xff & ~1 | 2);
            return;
        }
    }

    /**
     * A nonzero first byte of the current vector at 19740 selects the X pixel for the test,
     * otherwise Y. Pac-Man turns only when that coordinate's low three bits are 4, and otherwise
     * keeps stepping.
     */
    private static void continuePacman() {
        if (memory[19740] != 0) {
            if ((memory[19720] & 0xff & 7) == 4) {
                turnPacman();
                return;
            }
            stepPacman();
            return;
        }
        if ((memory[19721] & 0xff & 7) != 4) {
            stepPacman();
            return;
        }
        turnPacman();
    }

    /**
     * checkWalkable is called with regA 5, and a clear bit 0 in regF queues op 23. The
     * queued vector at 19750 is applied from the position at 19730, and the requested vector and
     * code then become current before the normal step.
     */
    private static void turnPacman() {
        regA = 5;
        checkWalkable();
        if ((regF & 1) == 0) {
            queueOp(23, 0);
        }
        regIX = 19750;
        regIY = 19730;
        computeTargetPos();
        memory[19730] = (byte) regL;
        memory[19731] = (byte) regH;
        memory[19740] = memory[19750];
        memory[19741] = memory[19751];
        memory[19760] = memory[19772];
        stepPacman();
    }

    private static void stepPacman() {
        regIX = 19740;
        regIY = 19720;
        computeTargetPos();
    }

    /**
     * In movePacman, the stall value 6 comes only from an energizer, so this starts fright mode
     * just after one is eaten.
     */
    private static void checkEnergizer() {
        if (memory[19869] != 6) {
            return;
        }
        startFrightMode();
    }

    private static void startFrightMode() {
        // Besides the global and per-ghost fright flags at 19878-19882, it sets 19889-19893 and
        // copies 19901-19902 into 19915-19916. It also zeroes 19912 and the eaten count at 19920
        // that handleGhostCollision uses to grow regB.
        memory[19915] = memory[19901];
        memory[19916] = memory[19902];
        memory[19878] = 1;
        memory[19879] = 1;
        memory[19880] = 1;
        memory[19881] = 1;
        memory[19882] = 1;
        memory[19889] = 1;
        memory[19890] = 1;
        memory[19891] = 1;
        memory[19892] = 1;
        memory[19893] = 1;
        memory[19912] = 0;
        memory[19920] = 0;
        // Each ghost gets 28 in the even byte and 17 in the odd byte of its pair from 19458;
        // applySpriteOverrides ORs 192 into the same even bytes.
        writeMemory(19458, 28);
        writeMemory(19460, 28);
        writeMemory(19462, 28);
        writeMemory(19464, 28);
        writeMemory(19459, 17);
        writeMemory(19461, 17);
        writeMemory(19463, 17);
        writeMemory(19465, 17);
        memory[20140] = (byte) ((memory[20140] & 0xff | 0x20) & ~0x80);
    }

    /**
     * At most one counter changes per dot. 19871 changes while 19986 is set, and none changes
     * while 19875 is set. Otherwise 19985 changes when 19874 is set, 19984 when 19873 is set, and
     * 19983 in all other cases. Each counter is a byte and wraps after 255.
     */
    private static void countDotEaten() {
        if (memory[19986] != 0) {
            memory[19871] = (byte) (memory[19871] + 1);
            return;
        }
        if (memory[19875] != 0) {
            return;
        }
        if (memory[19874] != 0) {
            memory[19985] = (byte) (memory[19985] + 1);
            return;
        }
        if (memory[19873] != 0) {
            memory[19984] = (byte) (memory[19984] + 1);
            return;
        }
        memory[19983] = (byte) (memory[19983] + 1);
    }

    /**
     * Skipped while 19872 is zero or the ghost's flag at 19884 is set, the same flag that excludes
     * it from collisions. Loads the ghost's tile pair from 19761 before setBC and
     * checkTileAtPos.
     */
    private static void moveGhost1() {
        if ((memory[19872] & 0xff) == 0) {
            return;
        }
        if (memory[19884] != 0) {
            return;
        }
        updateEnergy();
        regL = memory[19761] & 0xff;
        regH = memory[19762] & 0xff;
        setBC(19865);
        checkTileAtPos();
        // the top bit of the speed pattern decides whether the ghost moves this frame
        if (memory[19865] != 0) {
            if ((speedPatterns[6] & 0x80000000) == 0) {
                speedPatterns[6] = speedPatterns[6] * 2;
                return;
            }
            speedPatterns[6] = speedPatterns[6] * 2 + 1;
        } else if (memory[19879] != 0) {
            if ((speedPatterns[5] & 0x80000000) == 0) {
                speedPatterns[5] = speedPatterns[5] * 2;
                return;
            }
            speedPatterns[5] = speedPatterns[5] * 2 + 1;
        } else if (memory[19895] != 0) {
            if ((speedPatterns[2] & 0x80000000) == 0) {
                speedPatterns[2] = speedPatterns[2] * 2;
                return;
            }
            speedPatterns[2] = speedPatterns[2] * 2 + 1;
        } else if (memory[19894] != 0) {
            if ((speedPatterns[3] & 0x80000000) == 0) {
                speedPatterns[3] = speedPatterns[3] * 2;
                return;
            }
            speedPatterns[3] = speedPatterns[3] * 2 + 1;
        } else {
            if ((speedPatterns[4] & 0x80000000) == 0) {
                speedPatterns[4] = speedPatterns[4] * 2;
                return;
            }
            speedPatterns[4] = speedPatterns[4] * 2 + 1;
        }
        routeGhost1();
    }

    /**
     * Same turning test as continuePacman, using the first byte of the vector at 19732 and the
     * pixel pair at 19712.
     */
    private static void routeGhost1() {
        if (memory[19732] != 0) {
            if ((memory[19712] & 0xff & 7) == 4) {
                turnGhost1();
                return;
            }
            stepGhost1();
            return;
        }
        if ((memory[19713] & 0xff & 7) != 4) {
            stepGhost1();
            return;
        }
        turnGhost1();
    }

    /**
     * With regF bit 0 clear, a frightened ghost queues op 12; otherwise op 8 is queued
     * unless the aligned tile from 19722 reads 26. After applyTurn1, the vector at
     * 19742 is applied from 19722 and becomes current in 19732, and the byte at 19756 is copied to
     * 19752 before stepping.
     */
    private static void turnGhost1() {
        regA = 1;
        checkWalkable();
        if ((regF & 1) == 0) {
            if (memory[19879] != 0) {
                queueOp(12, 0);
            } else {
                regL = memory[19722] & 0xff;
                regH = memory[19723] & 0xff;
                loadCellAtPosB();
                if ((memory[getHL()] & 0xff) != 26) {
                    queueOp(8, 0);
                }
            }
        }
        applyTurn1();
        regIX = 19742;
        regIY = 19722;
        computeTargetPos();
        memory[19722] = (byte) regL;
        memory[19723] = (byte) regH;
        memory[19732] = memory[19742];
        memory[19733] = memory[19743];
        memory[19752] = memory[19756];
        stepGhost1();
    }

    /**
     * Stores the pixel position at 19712 and its tile at 19761, using the same divide-by-8 and
     * 32/30 offsets as Pac-Man; the tile collision check reads this tile pair.
     */
    private static void stepGhost1() {
        regIX = 19732;
        regIY = 19712;
        computeTargetPos();
        memory[19712] = (byte) regL;
        memory[19713] = (byte) regH;
        regL = ((regL & 0xff) >> 3) + 32;
        regH = ((regH & 0xff) >> 3) + 30;
        memory[19761] = (byte) regL;
        memory[19762] = (byte) regH;
    }

    /**
     * Unlike ghost 1, it needs 19873 to equal exactly 1 and calls no updateEnergy. It uses
     * three patterns: 19866 picks speedPatterns[9], fright flag 19880 picks [8], and otherwise [7].
     */
    private static void moveGhost2() {
        if (memory[19873] != 1) {
            return;
        }
        if (memory[19885] != 0) {
            return;
        }
        regL = memory[19763] & 0xff;
        regH = memory[19764] & 0xff;
        setBC(19866);
        checkTileAtPos();
        if (memory[19866] != 0) {
            if ((speedPatterns[9] & 0x80000000) == 0) {
                speedPatterns[9] = speedPatterns[9] * 2;
                return;
            }
            speedPatterns[9] = speedPatterns[9] * 2 + 1;
        } else if (memory[19880] != 0) {
            if ((speedPatterns[8] & 0x80000000) == 0) {
                speedPatterns[8] = speedPatterns[8] * 2;
                return;
            }
            speedPatterns[8] = speedPatterns[8] * 2 + 1;
        } else {
            if ((speedPatterns[7] & 0x80000000) == 0) {
                speedPatterns[7] = speedPatterns[7] * 2;
                return;
            }
            speedPatterns[7] = speedPatterns[7] * 2 + 1;
        }
        routeGhost2();
    }

    /**
     * Mirrors routeGhost1, using the vector at 19734 and the pixels at 19714.
     */
    private static void routeGhost2() {
        if (memory[19734] != 0) {
            if ((memory[19714] & 0xff & 7) == 4) {
                turnGhost2();
                return;
            }
            stepGhost2();
            return;
        }
        if ((memory[19715] & 0xff & 7) != 4) {
            stepGhost2();
            return;
        }
        turnGhost2();
    }

    /**
     * Mirrors turnGhost1 for ghost 2: ops 13 and 9, the vector at 19744 applied from 19724, and
     * 19757 copied to 19753.
     */
    private static void turnGhost2() {
        regA = 2;
        checkWalkable();
        if ((regF & 1) == 0) {
            if (memory[19880] != 0) {
                queueOp(13, 0);
            } else {
                regL = memory[19724] & 0xff;
                regH = memory[19725] & 0xff;
                loadCellAtPosB();
                if ((memory[getHL()] & 0xff) != 26) {
                    queueOp(9, 0);
                }
            }
        }
        tryTurn2();
        regIX = 19744;
        regIY = 19724;
        computeTargetPos();
        memory[19724] = (byte) regL;
        memory[19725] = (byte) regH;
        memory[19734] = memory[19744];
        memory[19735] = memory[19745];
        memory[19753] = memory[19757];
        stepGhost2();
    }

    /**
     * Stores ghost 2's pixel pair at 19714 and its tile pair at 19763, which the tile collision
     * check reads.
     */
    private static void stepGhost2() {
        regIX = 19734;
        regIY = 19714;
        computeTargetPos();
        memory[19714] = (byte) regL;
        memory[19715] = (byte) regH;
        regL = ((regL & 0xff) >> 3) + 32;
        regH = ((regH & 0xff) >> 3) + 30;
        memory[19763] = (byte) regL;
        memory[19764] = (byte) regH;
    }

/*
 * Runs game logic over a 32 KB byte array in which every piece of state sits at a fixed address,
 * with static scratch fields carrying arguments and results between helpers instead of parameters.
 * Each actor's tick goes input gate, then rotation of a bit pattern that decides whether it moves,
 * then a turn at cell centre or a plain step, then conversion to tile coordinates. Three
 * byte-indexed step machines (19974, 19975, 19976) wait on position bytes, animate while waiting
 * and bump the shared counter at 19972 when done. A script loop drains opcode/argument pairs from
 * a 255-filled ring and calls routines that fill cell regions starting at 16384 and 17472. Call
 * order matters because each helper reads what the previous one left in the scratch fields.
 */
  /**
   * Runs only while the byte at 19874 equals 1 and the byte at 19886 is 0. It records in 19867
   * whether the current tile holds 27, picks one of three patterns by that flag or the one at
   * 19881, and moves only when the outgoing top bit was 1. Example: 0x80000001 becomes 0x00000003
   * and the move runs; 0x40000000 becomes 0x80000000 and the method returns.
   */
  private static void moveGhost3() {
    if ((memory[19874] & 0xff) != 1) {
      return;
    }
    if ((memory[19886] & 0xff) != 0) {
      return;
    }
    regL = memory[19765] & 0xff;
    regH = memory[19766] & 0xff;
    // checkTileAtPos writes its 0 or 1 to the address held by BC, so this must be set first.
    setBC(19867);
    checkTileAtPos();
    // Each speed pattern is rotated left by one bit.
    if ((memory[19867] & 0xff) != 0) {
      if ((speedPatterns[12] & 0x80000000) == 0) {
        speedPatterns[12] = speedPatterns[12] * 2;
        return;
      }
      speedPatterns[12] = speedPatterns[12] * 2 + 1;
    } else if ((memory[19881] & 0xff) != 0) {
      if ((speedPatterns[11] & 0x80000000) == 0) {
        speedPatterns[11] = speedPatterns[11] * 2;
        return;
      }
      speedPatterns[11] = speedPatterns[11] * 2 + 1;
    } else {
      if ((speedPatterns[10] & 0x80000000) == 0) {
        speedPatterns[10] = speedPatterns[10] * 2;
        return;
      }
      speedPatterns[10] = speedPatterns[10] * 2 + 1;
    }
    routeGhost3();
  }
  
  /**
   * Turning happens only at the middle of an 8-pixel cell: when the delta at 19736 is nonzero the
   * first coordinate (19716) must have low three bits equal to 4, otherwise the second coordinate
   * (19717) is checked. Off centre the actor just steps by its current delta.
   */
  private static void routeGhost3() {
    if ((memory[19736] & 0xff) != 0) {
      if ((memory[19716] & 0xff & 7) == 4) {
        turnGhost3();
        return;
      }
      stepGhost3();
      return;
    }
    if ((memory[19717] & 0xff & 7) != 4) {
      stepGhost3();
      return;
    }
    turnGhost3();
  }
  
  /**
   * Tests the coordinate at 19727 against the walkable band and may queue op 14 or 10, then adds
   * the delta at 19746 to the cell position at 19726 and copies 19746/19747 and 19758 into the
   * pixel delta 19736/19737 and 19754 before the pixel step.
   */
  private static void turnGhost3() {
    // checkWalkable doubles this to 6, so it inspects 19721 + 6 = 19727, the second byte of the
    // pair at 19726.
    regA = 3;
    checkWalkable();
    // Bit 0 of regF is clear only when that coordinate lies in 33..58; outside that band no op
    // is queued.
    if ((regF & 1) == 0) {
      if ((memory[19881] & 0xff) != 0) {
        queueOp(14, 0);
      } else {
        regL = memory[19726] & 0xff;
        regH = memory[19727] & 0xff;
        loadCellAtPosB();
        // 26 is one of the values fillAttributes writes into the map at 17472, which loadCellAtPosB
        // indexes.
        if ((memory[getHL()] & 0xff) != 26) {
          queueOp(10, 0);
        }
      }
    }
    // Runs before the position update so a pending request at 19891 can rewrite 19746/19747 and
    // 19758 first.
    tryTurn3();
    regIX = 19746;
    regIY = 19726;
    computeTargetPos();
    memory[19726] = (byte) regL;
    memory[19727] = (byte) regH;
    memory[19736] = memory[19746];
    memory[19737] = memory[19747];
    memory[19754] = memory[19758];
    stepGhost3();
  }
  
  /**
   * Adds the delta at 19736/19737 to the pixel position at 19716/19717, then derives tile
   * coordinates by dividing by 8 and adding 32 and 30. A delta byte of 255 acts as -1: 124 + 255 =
   * 379 is stored as 123, giving tile column (123 >> 3) + 32 = 47.
   */
  private static void stepGhost3() {
    regIX = 19736;
    regIY = 19716;
    computeTargetPos();
    memory[19716] = (byte) regL;
    memory[19717] = (byte) regH;
    // The mask applies the same 8-bit wrap as the byte stores above before dividing.
    regL = ((regL & 0xff) >> 3) + 32;
    regH = ((regH & 0xff) >> 3) + 30;
    memory[19765] = (byte) regL;
    memory[19766] = (byte) regH;
  }
  
  /**
   * Same steps as moveGhost3 for ghost 4: gates 19875 and 19887, tile coordinates
   * 19767/19768, flag 19868, extra flag 19882 and patterns 13..15.
   */
  private static void moveGhost4() {
    if ((memory[19875] & 0xff) != 1) {
      return;
    }
    if ((memory[19887] & 0xff) != 0) {
      return;
    }
    regL = memory[19767] & 0xff;
    regH = memory[19768] & 0xff;
    setBC(19868);
    checkTileAtPos();
    if ((memory[19868] & 0xff) != 0) {
      if ((speedPatterns[15] & 0x80000000) == 0) {
        speedPatterns[15] = speedPatterns[15] * 2;
        return;
      }
      speedPatterns[15] = speedPatterns[15] * 2 + 1;
    } else if ((memory[19882] & 0xff) != 0) {
      if ((speedPatterns[14] & 0x80000000) == 0) {
        speedPatterns[14] = speedPatterns[14] * 2;
        return;
      }
      speedPatterns[14] = speedPatterns[14] * 2 + 1;
    } else {
      if ((speedPatterns[13] & 0x80000000) == 0) {
        speedPatterns[13] = speedPatterns[13] * 2;
        return;
      }
      speedPatterns[13] = speedPatterns[13] * 2 + 1;
    }
    routeGhost4();
  }
  
  /**
   * Mirror of routeGhost3 using delta 19738 and position 19718/19719.
   */
  private static void routeGhost4() {
    if ((memory[19738] & 0xff) != 0) {
      if ((memory[19718] & 0xff & 7) == 4) {
        turnGhost4();
        return;
      }
      stepGhost4();
      return;
    }
    if ((memory[19719] & 0xff & 7) != 4) {
      stepGhost4();
      return;
    }
    turnGhost4();
  }
  
  /**
   * Mirror of turnGhost3 with every address two higher and tryTurn4; regA 4 makes
   * checkWalkable inspect 19729.
   */
  private static void turnGhost4() {
    regA = 4;
    checkWalkable();
    if ((regF & 1) == 0) {
      if ((memory[19882] & 0xff) != 0) {
        queueOp(15, 0);
      } else {
        regL = memory[19728] & 0xff;
        regH = memory[19729] & 0xff;
        loadCellAtPosB();
        if ((memory[getHL()] & 0xff) != 26) {
          queueOp(11, 0);
        }
      }
    }
    tryTurn4();
    regIX = 19748;
    regIY = 19728;
    computeTargetPos();
    memory[19728] = (byte) regL;
    memory[19729] = (byte) regH;
    memory[19738] = memory[19748];
    memory[19739] = memory[19749];
    memory[19755] = memory[19759];
    stepGhost4();
  }
  
  /**
   * Mirror of stepGhost3; results go to 19718/19719 and 19767/19768.
   */
  private static void stepGhost4() {
    regIX = 19738;
    regIY = 19718;
    computeTargetPos();
    memory[19718] = (byte) regL;
    memory[19719] = (byte) regH;
    regL = ((regL & 0xff) >> 3) + 32;
    regH = ((regH & 0xff) >> 3) + 30;
    memory[19767] = (byte) regL;
    memory[19768] = (byte) regH;
  }
  
  /**
   * Takes an index in regA and inspects the byte at 19721 + 2 * index. Value 29 is replaced
   * by 61 and 62 by 30, both then reported as outside; bit 0 of regF ends clear only for 33..58
   * and set otherwise. regA keeps the doubled value afterwards.
   */
  private static void checkWalkable() {
    regA *= 2;
    int addr = 19721 + (regA & 0xff);
    if ((memory[addr] & 0xff) == 29) {
      writeMemory(addr, 61);
    } else if ((memory[addr] & 0xff) == 62) {
      writeMemory(addr, 30);
    } else if ((memory[addr] & 0xff) >= 33 && (memory[addr] & 0xff) < 59) {
      regF &= ~1;
      return;
    }
    regF |= 1;
  }
  
  /**
   * Consumes the one-shot flag at 19889. It stores at 19756 the code from 19752 with bit 1
   * flipped, pairing 0 with 2 and 1 with 3, passes it to lookupWord, then saves regL/regH as left
   * by that call into 19742/19743. Only when 0x4E02 holds 34 are regL/regH and regB also written
   * to 19732/19733 and 19752.
   */
  private static void applyTurn1() {
    if ((memory[19889] & 0xff) == 0) {
      return;
    }
    memory[19889] = 0;
    memory[19756] = (byte) (memory[19752] ^ 2);
    lookupWord(0x32FF, memory[19756] & 0xff);
    memory[19742] = (byte) regL;
    memory[19743] = (byte) regH;
    if ((memory[0x4E02] & 0xff) != 34) {
      return;
    }
    memory[19732] = (byte) regL;
    memory[19733] = (byte) regH;
    memory[19752] = (byte) regB;
  }
  
  /**
   * Clears the flag at 19890 before doTurn2 so each request is applied once.
   */
  private static void tryTurn2() {
    if ((memory[19890] & 0xff) == 0) {
      return;
    }
    memory[19890] = 0;
    doTurn2();
  }
  
  /**
   * Same as the body of applyTurn1 one slot higher (19757, 19744/19745, 19734/19735, 19753); it
   * also leaves the byte from 0x4E02, or regB, in regA.
   */
  private static void doTurn2() {
    memory[19757] = (byte) (memory[19753] ^ 2);
    lookupWord(0x32FF, memory[19757] & 0xff);
    memory[19744] = (byte) regL;
    memory[19745] = (byte) regH;
    regA = memory[0x4E02] & 0xff;
    if ((regA & 0xff) != 34) {
      return;
    }
    memory[19734] = (byte) regL;
    memory[19735] = (byte) regH;
    memory[19753] = (byte) regB;
    regA = regB;
  }
  
  /**
   * Flag 19891 guards doTurn3; turnGhost3 calls this.
   */
  private static void tryTurn3() {
    if ((memory[19891] & 0xff) == 0) {
      return;
    }
    memory[19891] = 0;
    doTurn3();
  }
  
  /**
   * Slot 3 form: flips 19754 into 19758 and, when 0x4E02 holds 34, writes regL/regH into the delta
   * 19736/19737 that stepGhost3 adds.
   */
  private static void doTurn3() {
    memory[19758] = (byte) (memory[19754] ^ 2);
    lookupWord(0x32FF, memory[19758] & 0xff);
    memory[19746] = (byte) regL;
    memory[19747] = (byte) regH;
    if ((memory[0x4E02] & 0xff) != 34) {
      return;
    }
    memory[19736] = (byte) regL;
    memory[19737] = (byte) regH;
    memory[19754] = (byte) regB;
    regA = regB;
  }
  
  /**
   * Flag 19892 guards doTurn4, which turnGhost4 uses.
   */
  private static void tryTurn4() {
    if ((memory[19892] & 0xff) == 0) {
      return;
    }
    memory[19892] = 0;
    doTurn4();
  }
  
  /**
   * Slot 4 counterpart of doTurn3, writing 19759, 19748/19749 and, when 0x4E02 holds 34,
   * 19738/19739 and 19755.
   */
  private static void doTurn4() {
    memory[19759] = (byte) (memory[19755] ^ 2);
    lookupWord(0x32FF, memory[19759] & 0xff);
    memory[19748] = (byte) regL;
    memory[19749] = (byte) regH;
    if ((memory[0x4E02] & 0xff) != 34) {
      return;
    }
    memory[19738] = (byte) regL;
    memory[19739] = (byte) regH;
    memory[19755] = (byte) regB;
    regA = regB;
  }
  
  /**
   * Precondition: regIY and regIX name two consecutive byte pairs. The sums are not
   * masked and can reach 510; callers mask or truncate on store.
   */
  private static void computeTargetPos() {
    regL = (memory[regIY + 0] & 0xff) + (memory[regIX + 0] & 0xff);
    regH = (memory[regIY + 1] & 0xff) + (memory[regIX + 1] & 0xff);
  }
  
  /**
   * Leaves in regA the 0x4040 map byte at the cell reached by adding the pair at regIX
   * to the pair at regIY.
   */
  private static void readCellAhead() {
    computeTargetPos();
    loadCellAtPos();
    regA = memory[getHL()] & 0xff;
  }
  
  /**
   * Rows are 32 bytes apart; regL - 32 is taken before the mask because subtraction binds tighter
   * than &. Example: regL 44, regH 35 gives 0x4040 + 12 + 3 * 32 = 0x40AC. The row mask keeps five
   * bits, so regH 64 maps back to row 0.
   */
  private static void loadCellAtPos() {
    setHL(0x4040 + (regL - 32 & 0xff) + ((regH - 32 & 0x1f) << 5));
  }
  
  /**
   * Same indexing as loadCellAtPos over the map starting at 0x4440 (17472), the area fillAttributes
   * fills.
   */
  private static void loadCellAtPosB() {
    setHL(0x4440 + (regL - 32 & 0xff) + ((regH - 32 & 0x1f) << 5));
  }
  
  /**
   * Writes 1 to the address in BC when the 0x4440 map cell at regL/regH holds 27, else 0; 27
   * is the value fillAttributes places in its three-wide blocks.
   */
  private static void checkTileAtPos() {
    writeMemory(getBC(), (memory[0x4440 + (regL - 32 & 0xff) + ((regH - 32 & 0x1f) << 5)] & 0xff) == 27 ? 1 : 0);
  }
  
  /**
   * Sets 19873 to 2 once. While 19986 is nonzero it waits for the counter at 19871 to equal 7;
   * otherwise it waits until the byte at 19983 reaches the threshold at 19896. Once set, later
   * calls return at the first test.
   */
  private static void advanceTimerA() {
    if ((memory[19873] & 0xff) != 0) {
      return;
    }
    if ((memory[19986] & 0xff) != 0) {
      if ((memory[19871] & 0xff) != 7) {
        return;
      }
    } else if ((memory[19983] & 0xff) < (memory[19896] & 0xff)) {
      return;
    }
    setTimerA();
  }
  
  private static void setTimerA() {
    memory[19873] = 2;
  }
  
  /**
   * Same as advanceTimerA for slot 19874, with 17 or counter 19984 against 19897; it writes 3, not
   * the 1 that moveGhost3 requires.
   */
  private static void advanceTimerB() {
    if ((memory[19874] & 0xff) != 0) {
      return;
    }
    if ((memory[19986] & 0xff) != 0) {
      if ((memory[19871] & 0xff) != 17) {
        return;
      }
    } else if ((memory[19984] & 0xff) < (memory[19897] & 0xff)) {
      return;
    }
    setTimerB();
  }
  
  private static void setTimerB() {
    memory[19874] = 3;
  }
  
  /**
   * Slot 19875, with counter 19985 against 19898. When 19986 is nonzero and 19871 reaches 32 it
   * clears both bytes instead of setting the slot, which switches later calls of all three methods
   * to the threshold test.
   */
  private static void advanceTimerC() {
    if ((memory[19875] & 0xff) != 0) {
      return;
    }
    if ((memory[19986] & 0xff) != 0) {
      if ((memory[19871] & 0xff) != 32) {
        return;
      }
      memory[19986] = 0;
      memory[19871] = 0;
      return;
    }
    if ((memory[19985] & 0xff) < (memory[19898] & 0xff)) {
      return;
    }
    setTimerC();
  }
  
  private static void setTimerC() {
    memory[19875] = 3;
  }
  
  /**
   * Acts only once slot 19875 is nonzero. Each flag is set when its threshold is at least 244
   * minus the byte at 19982, taken modulo 256: with 200 stored, 19899 must be at least 44. Flag
   * 19895 is tested only after 19894 is set, because a failing first test returns early.
   */
  private static void updateEnergy() {
    if ((memory[19875] & 0xff) == 0) {
      return;
    }
    setHL(19982);
    if ((memory[19894] & 0xff) == 0) {
      if ((memory[19899] & 0xff) < ((244 - (memory[getHL()] & 0xff)) & 0xff)) {
        return;
      }
      memory[19894] = 1;
    }
    if ((memory[19895] & 0xff) != 0) {
      return;
    }
    if ((memory[19900] & 0xff) < ((244 - (memory[getHL()] & 0xff)) & 0xff)) {
      return;
    }
    memory[19895] = 1;
  }
  
  /**
   * Dispatches on the step byte at 19974; values without a case, such as 3, leave all state
   * unchanged. Each step either animates while waiting for a byte to reach a target or advances
   * the step.
   */
  private static void runStateMachine1() {
    switch (memory[19974] & 0xff) {
      case 0:
        stateIdle();
        return;
      case 1:
        stateWait();
        return;
      case 2:
        stateStart();
        return;
      case 4:
        stateReady();
        return;
      case 5:
        stateGo();
        return;
      case 6:
        stateDie();
        return;
    }
  }
  
  /**
   * Waits for 19770 to equal 33, then sets flags 19872 and 19895 and calls clearBorder before
   * moving to step 1.
   */
  private static void stateIdle() {
    if ((memory[19770] & 0xff) != 33) {
      fallbackState();
      return;
    }
    memory[19872] = 1;
    memory[19895] = 1;
    clearBorder();
    advanceState();
  }
  
  private static void advanceState() {
    memory[19974] = (byte) (memory[19974] + 1);
  }
  
  /**
   * Each waiting tick calls movePacman twice, then moveGhost1 twice and toggleBlink through
   * fallbackState2.
   */
  private static void fallbackState() {
    movePacman();
    movePacman();
    fallbackState2();
  }
  
  private static void fallbackState2() {
    moveGhost1();
    moveGhost1();
    toggleBlink();
  }
  
  private static void stateWait() {
    if ((memory[19770] & 0xff) != 30) {
      fallbackState();
      return;
    }
    advanceState();
  }
  
  /**
   * Waits for 19762 to reach 30. The regL/regH saved into 19740/19741 are whatever startFrightMode
   * and updateBitIfSet leave, and scheduleAction starts from the address placed in HL.
   */
  private static void stateStart() {
    if ((memory[19762] & 0xff) != 30) {
      fallbackState2();
      return;
    }
    startFrightMode();
    memory[20140] = 0;
    memory[20156] = 0;
    updateBitIfSet();
    memory[19740] = (byte) regL;
    memory[19741] = (byte) regH;
    memory[19760] = memory[19772];
    setHL(0x216A);
    scheduleAction();
    advanceState();
  }
  
  private static void stateReady() {
    if ((memory[19762] & 0xff) != 47) {
      fallbackState2();
      return;
    }
    advanceState();
  }
  
  private static void stateGo() {
    if ((memory[19762] & 0xff) != 61) {
      fallbackState();
      return;
    }
    advanceState();
  }
  
  /**
   * Unlike the other steps it advances the actor every tick; when 19770 reaches 61 it restarts at
   * step 0 and increments the counter at 19972, which each sequence bumps when it ends.
   */
  private static void stateDie() {
    movePacman();
    movePacman();
    if ((memory[19770] & 0xff) != 61) {
      return;
    }
    memory[19974] = 0;
    setHL(0x2196);
    scheduleAction();
    memory[19972] = (byte) (memory[19972] + 1);
  }
  
  /**
   * regIY is fixed at 16850 for every step, so the writeMemory calls below hit the same
   * cells; +32 is the cell directly below. Steps 1, 8, 10 and 12 have no case and do nothing.
   */
  private static void runStateMachine2() {
    regIY = 16850;
    switch (memory[19975] & 0xff) {
      case 0:
        stateIntro();
        return;
      case 2:
        stateMenuA();
        return;
      case 3:
        stateMenuB();
        return;
      case 4:
        stateMenuC();
        return;
      case 5:
        stateMenuD();
        return;
      case 6:
        stateMenuE();
        return;
      case 7:
        stateMenuF();
        return;
      case 9:
        stateMenuG();
        return;
      case 11:
        stateMenuH();
        return;
      case 13:
        stateMenuDone();
        return;
    }
  }
  
  /**
   * Runs once without waiting: sets a 2 by 2 block (17874/17875 and the row 32 bytes below) to 1,
   * writes tiles 96/97 at regIY and calls scheduleAction from 8668.
   */
  private static void stateIntro() {
    writeMemory(17874, 1);
    writeMemory(17875, 1);
    writeMemory(17906, 1);
    writeMemory(17907, 1);
    clearBorder();
    writeMemory(regIY + 0, 96);
    writeMemory(regIY + 1, 97);
    setHL(8668);
    scheduleAction();
    advanceSubState();
  }
  
  private static void stateMenuA() {
    if ((memory[19770] & 0xff) != 44) {
      fallbackState();
      return;
    }
    memory[19872] = 1;
    memory[19895] = 1;
    advanceSubState();
  }
  
  private static void advanceSubState() {
    memory[19975] = (byte) (memory[19975] + 1);
  }
  
  /**
   * Proceeds when 19713 is either 119 or 120; -124 is stored as the byte 132.
   */
  private static void stateMenuB() {
    if ((memory[19713] & 0xff) != 119 && (memory[19713] & 0xff) != 120) {
      fallbackState();
      return;
    }
    memory[19790] = -124;
    memory[19791] = 32;
    memory[19792] = -124;
    memory[19793] = 32;
    advanceSubState();
  }
  
  /**
   * Steps 4 to 7 each wait for 19713 to hit an exact value (120, 123, 126, 128) while
   * fallbackSubState animates, then change the cells at regIY.
   */
  private static void stateMenuC() {
    if ((memory[19713] & 0xff) != 120) {
      fallbackSubState();
      return;
    }
    writeMemory(regIY + 0, 98);
    writeMemory(regIY + 1, 99);
    advanceSubState();
  }
  
  private static void stateMenuD() {
    if ((memory[19713] & 0xff) != 123) {
      fallbackSubState();
      return;
    }
    writeMemory(regIY + 0, 100);
    writeMemory(regIY + 1, 101);
    writeMemory(regIY + 32, 102);
    writeMemory(regIY + 33, 103);
    advanceSubState();
  }
  
  /**
   * Lighter than fallbackState: moveGhost1 runs once per tick instead of twice.
   */
  private static void fallbackSubState() {
    movePacman();
    movePacman();
    moveGhost1();
    toggleBlink();
  }
  
  private static void stateMenuE() {
    if ((memory[19713] & 0xff) != 126) {
      fallbackSubState();
      return;
    }
    writeMemory(regIY + 0, 104);
    writeMemory(regIY + 1, 105);
    writeMemory(regIY + 32, 106);
    writeMemory(regIY + 33, 107);
    advanceSubState();
  }
  
  private static void stateMenuF() {
    if ((memory[19713] & 0xff) != 128) {
      fallbackSubState();
      return;
    }
    setHL(0x2265);
    scheduleAction();
    advanceSubState();
  }
  
  /**
   * Runs without waiting and moves 19713 up by two, past the 128 tested in stateMenuF.
   */
  private static void stateMenuG() {
    memory[19713] = (byte) (memory[19713] + 2);
    writeMemory(regIY + 0, 108);
    writeMemory(regIY + 1, 109);
    writeMemory(regIY + 32, 64);
    writeMemory(regIY + 33, 64);
    setHL(0x2280);
    scheduleAction();
    advanceSubState();
  }
  
  private static void stateMenuH() {
    setHL(0x2287);
    scheduleAction();
    advanceSubState();
  }
  
  /**
   * Ends the sequence: resets step 19975 and adds 2 to the counter at 19972.
   */
  private static void stateMenuDone() {
    memory[19975] = 0;
    memory[19972] = (byte) (memory[19972] + 2);
  }
  
  /**
   * Dispatches on 19976; step 2 has no case and does nothing.
   */
  private static void runStateMachine3() {
    switch (memory[19976] & 0xff) {
      case 0:
        stateCredits();
        return;
      case 1:
        stateCreditsB();
        return;
      case 3:
        stateCreditsC();
        return;
      case 4:
        stateCreditsD();
        return;
      case 5:
        stateCreditsEnd();
        return;
    }
  }
  
  private static void stateCredits() {
    if ((memory[19770] & 0xff) != 37) {
      fallbackState();
      return;
    }
    memory[19872] = 1;
    memory[19895] = 1;
    clearBorder();
    advanceCreditState();
  }
  
  private static void advanceCreditState() {
    memory[19976] = (byte) (memory[19976] + 1);
  }
  
  /**
   * Accepts 255 or 254 in 19713; adding 2 wraps these to 1 or 0. Setting 19889 just before
   * applyTurn1 makes that call act now and clear the flag again.
   */
  private static void stateCreditsB() {
    if ((memory[19713] & 0xff) != 255 && (memory[19713] & 0xff) != 254) {
      fallbackState();
      return;
    }
    memory[19713] = (byte) (memory[19713] + 2);
    memory[19889] = 1;
    applyTurn1();
    setHL(8920);
    scheduleAction();
    advanceCreditState();
  }
  
  private static void stateCreditsC() {
    if ((memory[19762] & 0xff) != 45) {
      fallbackCredits();
      return;
    }
    advanceCreditState();
  }
  
  /**
   * Copies 19712 and 19713 - 8 into 19922/19923 before the usual fallback, so those bytes follow
   * 19713 with an offset of 8 on each waiting tick.
   */
  private static void fallbackCredits() {
    memory[19922] = memory[19712];
    memory[19923] = (byte) (memory[19713] - 8);
    fallbackState();
  }
  
  private static void stateCreditsD() {
    if ((memory[19762] & 0xff) != 30) {
      fallbackCredits();
      return;
    }
    advanceCreditState();
  }
  
  /**
   * Resets the step to 0, calls scheduleAction from 8963 and bumps 19972 by one.
   */
  private static void stateCreditsEnd() {
    memory[19976] = 0;
    setHL(8963);
    scheduleAction();
    memory[19972] = (byte) (memory[19972] + 1);
  }
  
  /**
   * Clears working areas, blanks the screen in mode 0, and sets two equal pointers at 19584 and
   * 19586 (low byte 0xC0, high byte 0x4C, i.e. 19648) to a 64-byte ring filled with 255 before
   * draining it.
   */
  private static void initScreen2() {
    fillMemory(19456, 0, 958);
    fillMemory(20544, 0, 64);
    clearRegionTop();
    // drawBackground reads its mode from regB, so this must precede the call.
    regB = 0;
    drawBackground();
    memory[19584] = -64;
    memory[19585] = 76;
    memory[19586] = -64;
    memory[19587] = 76;
    fillMemory(19648, 255, 64);
    runScriptLoop();
  }
  
  /**
   * Consumes two-byte entries, an opcode then an argument left in regB, from the address given by
   * getHL, writing 255 over each consumed byte. Any opcode with bit 7 set ends the loop, so
   * the 255 fill marks empty slots. Opcode 29 and values 31..127 are consumed without action.
   */
  private static void runScriptLoop() {
    while (true) {
      regL = memory[19586] & 0xff;
      regH = memory[19587] & 0xff;
      int op;
      if (((op = memory[getHL()] & 0xff) & 0x80) != 0) {
        return;
      }
      writeMemory(getHL(), 255);
      regL++;
      regB = memory[getHL()] & 0xff;
      writeMemory(getHL(), 255);
      regL++;
      // Keeps the pointer's low byte in 192..255, a 64-byte ring: 255 + 1 = 256 masks to 0 and is
      // reset to 192.
      if ((regL & 0xff) == 0) {
        regL = 192;
      }
      memory[19586] = (byte) regL;
      memory[19587] = (byte) regH;
      if (op == 0) {
        // mazeDrawn suppresses a repeat full clear.
        if (!mazeDrawn) {
          drawBackground();
        }
      } else if (op == 1) {
        fillAttributes();
      } else if (op == 2) {
        hideCursor = false;
        stepsPerFrame = 3;
        stepMillis = 19;
        drawMaze();
      } else if (op == 3) {
        drawDots();
      } else if (op == 4) {
        initTables();
      } else if (op == 5) {
        setDirFlag();
      } else if (op == 6) {
        clearRegionTop();
      } else if (op == 7) {
        enableGame();
      } else if (op == 8) {
        updateEntityA();
      } else if (op == 9) {
        updateEntityB();
      } else if (op == 10) {
        updateEntityC();
      } else if (op == 11) {
        updateEntityD();
      } else if (op == 12) {
        updateEntity(0);
      } else if (op == 13) {
        updateEntity(1);
      } else if (op == 14) {
        updateEntity(2);
      } else if (op == 15) {
        updateEntity(3);
      } else if (op == 16) {
        loadLevelSettings();
      } else if (op == 17) {
        clearRegion();
      } else if (op == 18) {
        markAllDirty();
      } else if (op == 19) {
        clearDots();
      } else if (op == 20) {
        initEntity();
      } else if (op == 21) {
        saveDots();
      } else if (op == 22) {
        incrementCounter();
      } else if (op == 23) {
        updateEntityF();
      } else if (op == 24) {
        initScreen();
      } else if (op == 25) {
        addScore();
      } else if (op == 26) {
        redrawLives();
      } else if (op == 27) {
        drawLevelStrip();
      } else if (op == 28) {
        drawHeader();
      } else if (op == 30) {
        resetPositions();
      }
    }
  }
  
  private static void incrementCounter() {
    memory[19972] = (byte) (memory[19972] + 1);
  }
  
  /**
   * Mode in regB: 0 blanks the pixel area and sets all 1024 cells from 16384 to 64; 1 blanks a
   * shorter area and sets 896 cells from 16448, leaving the first and last two 32-cell rows
   * untouched. Other modes do nothing. bufferGraphics starts null and must be assigned first.
   */
  private static void drawBackground() {
    if (regB == 0) {
      bufferGraphics.setColor(0);
      if (compactScreen) {
        bufferGraphics.fillRect(0, 0, 196, 233);
      } else {
        bufferGraphics.fillRect(0, 21, 196, 231);
      }
      fillMemory(16384, 64, 1024);
      return;
    }
    if (regB == 1) {
      bufferGraphics.setColor(0);
      if (compactScreen) {
        bufferGraphics.fillRect(0, 16, 196, 221);
      } else {
        bufferGraphics.fillRect(0, 21, 196, 217);
      }
      fillMemory(16448, 64, 896);
    }
  }
  
  /**
   * Zeros 960 bytes from 17408, which covers the map at 17472 that fillAttributes fills.
   */
  private static void clearRegionTop() {
    fillMemory(17408, 0, 960);
  }
  
  /**
   * Walks a zero-terminated list at 13365, writing cells from 16384. A byte with bit 7 set goes to
   * the next cell; a byte with bit 7 clear skips that many cells and the byte after it is written
   * whatever its value. Example: 3 then 0x41 moves dst from 16384 to 16387 and writes 0x41 there.
   * The terminator is tested only at the top, so the byte after a skip never ends the list.
   */
  private static void drawMaze() {
    int dst = 16384;
    int ch;
    for (int p = 13365; (ch = memory[p] & 0xff) != 0; p++) {
      if ((ch & 0x80) == 0) {
        dst += ch;
        dst--;
        p++;
        ch = memory[p] & 0xff;
      }
      dst++;
      writeMemory(dst, ch);
      writeMemory((dst & 0x1f) * 2 + 33760 - dst, ch ^ 1);
    }
  }
  
  /**
   * Expands 30 bitmask bytes at 19990 into 240 cells, most significant bit first. Each bit moves
   * dst by the next offset byte from the table at 13749, and a set bit writes 16 there. The four
   * cells written afterwards come from 20020..20023 rather than from bits.
   */
  private static void drawDots() {
    int dst = 16384;
    int row = 19990;
    int src = 13749;
    int rows = 30;
    do {
      int bits = 8;
      int cur = memory[row] & 0xff;
      do {
        dst += memory[src] & 0xff;
        if ((cur & 0x80) != 0) {
          writeMemory(dst, 16);
        }
        cur <<= 1;
        src++;
      } while (--bits != 0);
      ++row;
    } while (--rows != 0);
    writeMemory(16484, memory[20020]);
    writeMemory(16504, memory[20021]);
    writeMemory(17284, memory[20022]);
    writeMemory(17304, memory[20023]);
  }
  
  /**
   * Inverse of drawDots over the same offset table: each row byte is shifted left eight times,
   * taking a 1 for every cell holding 16, so after eight shifts none of its old bits remain. The
   * four separate cells are saved to 20020..20023.
   */
  private static void saveDots() {
    int dst = 16384;
    int row = 19990;
    int src = 13749;
    int rows = 30;
    do {
      int bits = 8;
      do {
        dst += memory[src] & 0xff;
        writeMemory(row, memory[row] << 1);
        if ((memory[dst] & 0xff) == 16) {
          writeMemory(row, memory[row] | 1);
        }
        src++;
      } while (--bits != 0);
      ++row;
    } while (--rows != 0);
    memory[20020] = memory[16484];
    memory[20021] = memory[16504];
    memory[20022] = memory[17284];
    memory[20023] = memory[17304];
  }
  
  /**
   * Sets all 240 bits so drawDots writes every cell, and sets the four bytes at 0x4E34
   * (20020..20023, the ones drawDots restores) to 20.
   */
  private static void markAllDirty() {
    fillMemory(19990, 255, 30);
    fillMemory(0x4E34, 20, 4);
    for (int i = 0; i < dirtyTiles.length; i++) {
      dirtyTiles[i] = true;
    }
  }
  
  /**
   * Fills the map at 17472 (896 cells, then 64 cells of 15 ending at 18432) with 31 when regB is 2
   * and 16 otherwise. Only mode 1 adds two columns of 26 and two three-wide blocks of 27, the
   * values turnGhost1..4 and checkTileAtPos test.
   */
  private static void fillAttributes() {
    fillMemory(17472, regB == 2 ? 31 : 16, 896);
    fillMemory(18368, 15, 64);
    if ((regB & 0xff) != 1) {
      return;
    }
    // 17824 is 11 rows below 17472; this writes 26 in columns 12 and 24 of six rows.
    int base = 17824;
    for (int k = 0; k < 6; k++) {
      writeMemory(base + 12, 26);
      writeMemory(base + 24, 26);
      base += 32;
    }
    int p = 17472;
    for (int j = 0; j < 5; j++) {
      writeMemory(p + 14, 27);
      writeMemory(p + 15, 27);
      writeMemory(p + 16, 27);
      p += 32;
    }
    // 18208 is 23 rows below 17472, so this block repeats the first one at rows 23..27.
    int q = 18208;
    for (int m = 0; m < 5; m++) {
      writeMemory(q + 14, 27);
      writeMemory(q + 15, 27);
      writeMemory(q + 16, 27);
      q += 32;
    }
    // Cells 17901 and 17933 are column 13 of rows 13 and 14.
    writeMemory(17901, 24);
    writeMemory(17933, 24);
  }
  

/*
 * Runs game logic over a flat byte image. The static routines pass values through the shared
 * register fields and fixed memory addresses, not through parameters or return values. Movement
 * routines load a position, a direction and a target into registers, call pathFind or pathStep,
 * and store the returned table entry and direction back into memory. Drawing routines walk source
 * bytes through the HL and DE register pairs and write tile values into the screen area. Callers
 * must load every register a routine reads before calling it, because each routine overwrites them
 * freely.
 */
  /**
   * Seeds the per-entity tables in one of two layouts, chosen by the low byte of regB. Zero writes
   * a separate position, step pair and direction byte for each entity. Any other value puts every
   * position pair on the same coordinates with a (0,1) pair. Bytes 19458 to 19469 are written
   * identically in both cases, alternating a value byte and an index byte.
   */
  private static void initTables() {
    writeMemory(19458, 32);
    writeMemory(19460, 32);
    writeMemory(19462, 32);
    writeMemory(19464, 32);
    writeMemory(19466, 44);
    writeMemory(19468, 63);
    writeMemory(19459, 1);
    writeMemory(19461, 3);
    writeMemory(19463, 5);
    writeMemory(19465, 7);
    writeMemory(19467, 9);
    writeMemory(19469, 0);
    // Only the low byte is tested, so regB = 256 also takes this branch.
    if ((regB & 255) == 0) {
      memory[19712] = 100;
      memory[19713] = -128;
      memory[19714] = 124;
      memory[19715] = -128;
      memory[19716] = 124;
      memory[19717] = -112;
      memory[19718] = 124;
      memory[19719] = 112;
      memory[19720] = -60;
      memory[19721] = -128;
      memory[19722] = 44;
      memory[19723] = 46;
      memory[19761] = 44;
      memory[19762] = 46;
      memory[19724] = 47;
      memory[19725] = 46;
      memory[19763] = 47;
      memory[19764] = 46;
      memory[19726] = 47;
      memory[19727] = 48;
      memory[19765] = 47;
      memory[19766] = 48;
      memory[19728] = 47;
      memory[19729] = 44;
      memory[19767] = 47;
      memory[19768] = 44;
      memory[19730] = 56;
      memory[19731] = 46;
      memory[19769] = 56;
      memory[19770] = 46;
      memory[19732] = 0;
      memory[19733] = 1;
      memory[19742] = 0;
      memory[19743] = 1;
      memory[19734] = 1;
      memory[19735] = 0;
      memory[19744] = 1;
      memory[19745] = 0;
      // Pairs here hold 0, 1 or -1 as signed bytes. Readers mask with 255, so -1 comes back as
      // 255.
      memory[19736] = -1;
      memory[19737] = 0;
      memory[19746] = -1;
      memory[19747] = 0;
      memory[19738] = -1;
      memory[19739] = 0;
      memory[19748] = -1;
      memory[19749] = 0;
      memory[19740] = 0;
      memory[19741] = 1;
      memory[19750] = 0;
      memory[19751] = 1;
      memory[19752] = 2;
      memory[19753] = 1;
      memory[19756] = 2;
      memory[19757] = 1;
      memory[19754] = 3;
      memory[19755] = 3;
      memory[19758] = 3;
      memory[19759] = 3;
      memory[19760] = 2;
      memory[19772] = 2;
      memory[19922] = 0;
      memory[19923] = 0;
      playerMoveFrames = 0;
      // Example: memory[19720] was just set to -60, so lastPlayerX becomes -60 & 0xff = 196. In the
      // other branch, -108 gives 148.
      lastPlayerX = memory[19720] & 0xff;
      lastPlayerY = memory[19721] & 0xff;
      inputBits = 0;
      return;
    } else {
      memory[19712] = -108;
      memory[19713] = 0;
      memory[19714] = -108;
      memory[19715] = 0;
      memory[19716] = -108;
      memory[19717] = 0;
      memory[19718] = -108;
      memory[19719] = 0;
      memory[19722] = 50;
      memory[19723] = 30;
      memory[19724] = 50;
      memory[19725] = 30;
      memory[19726] = 50;
      memory[19727] = 30;
      memory[19728] = 50;
      memory[19729] = 30;
      memory[19761] = 50;
      memory[19762] = 30;
      memory[19763] = 50;
      memory[19764] = 30;
      memory[19765] = 50;
      memory[19766] = 30;
      memory[19767] = 50;
      memory[19768] = 30;
      memory[19732] = 0;
      memory[19733] = 1;
      memory[19734] = 0;
      memory[19735] = 1;
      memory[19736] = 0;
      memory[19737] = 1;
      memory[19738] = 0;
      memory[19739] = 1;
      memory[19742] = 0;
      memory[19743] = 1;
      memory[19744] = 0;
      memory[19745] = 1;
      memory[19746] = 0;
      memory[19747] = 1;
      memory[19748] = 0;
      memory[19749] = 1;
      memory[19740] = 0;
      memory[19741] = 1;
      memory[19750] = 0;
      memory[19751] = 1;
      fillMemory(19752, 2, 9);
      memory[19772] = 2;
      memory[19720] = -108;
      memory[19721] = 8;
      memory[19730] = 50;
      memory[19731] = 31;
      memory[19769] = 50;
      memory[19770] = 31;
      playerMoveFrames = 0;
      lastPlayerX = memory[19720] & 0xff;
      lastPlayerY = memory[19721] & 0xff;
      return;
    }
  }

  /**
   * Uses regL/regH as a coordinate pair, so callers must load them first. The pair is recorded at
   * 19922/19923 and 19720/19721, then setPositions copies it into all four pairs from 19712.
   * setHL(0) runs before these stores.
   */
  private static void resetPositions() {
    setHL(0);
    memory[19922] = (byte) regL;
    memory[19923] = (byte) regH;
    memory[19720] = (byte) regL;
    memory[19721] = (byte) regH;
    setPositions();
  }

  private static void setPositions() {
    memory[19712] = (byte) regL;
    memory[19713] = (byte) regH;
    memory[19714] = (byte) regL;
    memory[19715] = (byte) regH;
    memory[19716] = (byte) regL;
    memory[19717] = (byte) regH;
    memory[19718] = (byte) regL;
    memory[19719] = (byte) regH;
  }

  /**
   * Always writes 85 to 19860. Byte 19872 is set to 1 for every low byte of regB except 1.
   */
  private static void setDirFlag() {
    memory[19860] = 85;
    if ((regB & 255) == 1) {
      return;
    }
    memory[19872] = 1;
  }

  /**
   * Once 19968 is 1, addScore, redrawLives and drawLevelStrip return without drawing anything.
   */
  private static void enableGame() {
    memory[19968] = 1;
    refreshScreen = true;
    memory[19969] = 0;
  }

  private static void clearRegion() {
    // Covers 19712 to 19967, which holds every table initTables fills. The flag at 19968 that
    // enableGame sets lies just past the end and is left untouched.
    fillMemory(19712, 0, 256);
  }

  /**
   * Copies the byte at 10024 into 20081, which addScore later compares, minus one, with regH.
   * The regL/regH pair left after lookupWord is stored at 20083/20084.
   */
  private static void initEntity() {
    memory[20075] = 1;
    memory[20077] = 1;
    memory[20079] = 3;
    memory[20081] = memory[10024];
    lookupWord(10028, 0);
    memory[20083] = (byte) regL;
    memory[20084] = (byte) regH;
    memory[20082] = 0;
  }

  /**
   * Moves the entity whose position is at 19722/19723 and direction at 19756, and stores the
   * chosen entry at 19742/19743. When bit 0 of 19905 is clear, 19894 is zero and 19972 equals 3,
   * it heads for a constant supplied through setDE. Otherwise it loads the pair at 19769/19770
   * into regE/regD as the pathFind target.
   */
  private static void updateEntityA() {
    if ((((memory[19905] & 255) & 1) == 0) && ((memory[19894] & 255) == 0)
        && ((memory[19972] & 255) == 3)) {
      regL = memory[19722] & 255;
      regH = memory[19723] & 255;
      regA = memory[19756] & 255;
      setDE(8733);
      pathFind();
      memory[19742] = (byte) regL;
      memory[19743] = (byte) regH;
      memory[19756] = (byte) regA;
    } else {
      regL = memory[19722] & 255;
      regH = memory[19723] & 255;
      regE = memory[19769] & 255;
      regD = memory[19770] & 255;
      regA = memory[19756] & 255;
      pathFind();
      memory[19742] = (byte) regL;
      memory[19743] = (byte) regH;
      memory[19756] = (byte) regA;
    }
  }

  /**
   * Same pattern for the entity at 19724/19725 with direction 19757 and output at 19744/19745. The
   * condition leaves out the 19894 test.
   */
  private static void updateEntityB() {
    if ((((memory[19905] & 255) & 1) == 0) && ((memory[19972] & 255) == 3)) {
      regL = memory[19724] & 255;
      regH = memory[19725] & 255;
      regA = memory[19757] & 255;
      setDE(14621);
      pathFind();
      memory[19744] = (byte) regL;
      memory[19745] = (byte) regH;
      memory[19757] = (byte) regA;
    } else {
      regE = memory[19769] & 255;
      regD = memory[19770] & 255;
      regL = memory[19740] & 255;
      regH = memory[19741] & 255;
      // In this branch the target comes from HL/DE arithmetic rather than a constant. After the
      // vector at 19740/19741 and the pair at 19769/19770 are loaded, HL is shifted left twice
      // (times 4), DE is added, and the sum goes to setDE before pathFind.
      setHL(getHL() << 2);
      setHL(getHL() + getDE());
      setDE(getHL());
      regL = memory[19724] & 255;
      regH = memory[19725] & 255;
      regA = memory[19757] & 255;
      pathFind();
      memory[19744] = (byte) regL;
      memory[19745] = (byte) regH;
      memory[19757] = (byte) regA;
    }
  }

  /**
   * Same pattern for the entity at 19726/19727 with direction 19758 and output at 19746/19747. The
   * else branch doubles HL instead of quadrupling it, and also loads the position at
   * 19722/19723 into regC/regB.
   */
  private static void updateEntityC() {
    if ((((memory[19905] & 255) & 1) == 0) && ((memory[19972] & 255) == 3)) {
      regL = memory[19726] & 255;
      regH = memory[19727] & 255;
      regA = memory[19758] & 255;
      setDE(8256);
      pathFind();
      memory[19746] = (byte) regL;
      memory[19747] = (byte) regH;
      memory[19758] = (byte) regA;
    } else {
      regC = memory[19722] & 255;
      regB = memory[19723] & 255;
      regE = memory[19769] & 255;
      regD = memory[19770] & 255;
      regL = memory[19740] & 255;
      regH = memory[19741] & 255;
      setHL(getHL() * 2);
      setHL(getHL() + getDE());
      regL = regL * 2;
      regL = regL - regC;
      regH = regH * 2;
      regH = regH - regB;
      setDE(getHL());
      regL = memory[19726] & 255;
      regH = memory[19727] & 255;
      regA = memory[19758] & 255;
      pathFind();
      memory[19746] = (byte) regL;
      memory[19747] = (byte) regH;
      memory[19758] = (byte) regA;
    }
  }

  /**
   * Falls back to updateEntityE when bit 0 of 19905 is set or 19972 differs from 3. Only when both
   * tests fail does it take moveEntityD's constant target.
   */
  private static void updateEntityD() {
    if ((((memory[19905] & 255) & 1) != 0)) {
      updateEntityE();
    } else {
      if (memory[19972] != 3) {
        updateEntityE();
      } else {
        moveEntityD();
      }
    }
  }

  /**
   * Steps the entity at 19728/19729 toward the constant 15168 passed through setDE. The chosen
   * entry goes to 19748/19749 and the direction to 19759.
   */
  private static void moveEntityD() {
    regL = memory[19728] & 255;
    regH = memory[19729] & 255;
    regA = memory[19759] & 255;
    setDE(15168);
    pathFind();
    memory[19748] = (byte) regL;
    memory[19749] = (byte) regH;
    memory[19759] = (byte) regA;
  }

  /**
   * Measures the distance between the pairs at 19769 and 19728. Below 64 it switches to
   * moveEntityD's constant target; otherwise it pursues 19769/19770 directly.
   */
  private static void updateEntityE() {
    regIX = 19769;
    regIY = 19728;
    squaredDistance();
    if (getHL() < 64) {
      moveEntityD();
    } else {
      regL = memory[19728] & 255;
      regH = memory[19729] & 255;
      regE = memory[19769] & 255;
      regD = memory[19770] & 255;
      regA = memory[19759] & 255;
      pathFind();
      memory[19748] = (byte) regL;
      memory[19749] = (byte) regH;
      memory[19759] = (byte) regA;
    }
  }

  /**
   * Indexed form of the per-entity update. index selects the position pair at 19722 + 2*index, the
   * output pair at 19742 + 2*index and the direction byte at 19756 + index. For index 2 these are
   * 19726/19727, 19746/19747 and 19758. A nonzero byte at 19884 + index sends the entity toward
   * 11820 through pathFind; zero takes a random turn through pathStep.
   */
  private static void updateEntity(int index) {
    if ((memory[19884 + index] & 255) != 0) {
      setDE(11820);
      regL = memory[19722 + index * 2] & 255;
      regH = memory[19723 + index * 2] & 255;
      regA = memory[19756 + index] & 255;
      pathFind();
      writeMemory(19742 + index * 2, regL);
      writeMemory(19743 + index * 2, regH);
      writeMemory(19756 + index, regA);
    } else {
      regL = memory[19722 + index * 2] & 255;
      regH = memory[19723 + index * 2] & 255;
      regA = memory[19756 + index] & 255;
      pathStep();
      writeMemory(19742 + index * 2, regL);
      writeMemory(19743 + index * 2, regH);
      writeMemory(19756 + index, regA);
    }
  }

  /**
   * Handles the entity at 19730/19731 with direction 19772. When 19879 is nonzero, its target is
   * the pair at 19724/19725.
   */
  private static void updateEntityF() {
    if ((memory[19879]) != 0) {
      regL = memory[19730] & 255;
      regH = memory[19731] & 255;
      regE = memory[19724] & 255;
      regD = memory[19725] & 255;
      regA = memory[19772] & 255;
      pathFind();
      memory[19750] = (byte) regL;
      memory[19751] = (byte) regH;
      memory[19772] = (byte) regA;
      return;
    } else {
      regL = memory[19769] & 255;
      regH = memory[19770] & 255;
      regC = memory[19724] & 255;
      regB = memory[19725] & 255;
      // regL/regH become twice the pair at 19769/19770 minus the pair at 19724/19725. For example,
      // (10,12) and (8,15) give (12,9).
      regL = regL * 2;
      regL = regL - regC;
      regH = regH * 2;
      regH = regH - regB;
      setDE(getHL());
      regL = memory[19730] & 255;
      regH = memory[19731] & 255;
      regA = memory[19772] & 255;
      pathFind();
      memory[19750] = (byte) regL;
      memory[19751] = (byte) regH;
      memory[19772] = (byte) regA;
    }
  }

  /**
   * Picks a random direction that is neither the reverse of regA nor blocked. It starts from
   * randomStep's value masked to 0..3 and stores it at 19771. While the candidate equals the
   * reverse, or readCellAhead leaves both top bits of regA set, it advances regIX one table
   * entry and bumps 19771 modulo 4. On success it returns the entry in regL/regH and the direction
   * in regA. The loop ends only when such a direction is found.
   */
  private static void pathStep() {
    memory[19774] = (byte) regL;
    memory[19775] = (byte) regH;
    // XOR 2 pairs direction 0 with 2 and 1 with 3. For regA = 1, the excluded direction is 3.
    regA = regA ^ 2;
    memory[19773] = (byte) regA;
    randomStep();
    regA = regA & 3;
    setHL(19771);
    writeMemory(getHL(), regA);
    regA = regA * 2;
    regIX = 13055 + regA;
    regIY = 19774;
    while (true) {
      if ((memory[19773] & 255) != (memory[getHL()] & 255)) {
        readCellAhead();
        if ((regA & 192) != 192) {
          regL = memory[regIX + 0] & 255;
          regH = memory[regIX + 1] & 255;
          regA = memory[19771] & 255;
          return;
        }
      }
      regIX = regIX + 2;
      setHL(19771);
      writeMemory(getHL(), memory[getHL()] + 1);
      writeMemory(getHL(), memory[getHL()] & 3);
    }
  }

  /**
   * Inputs are a position in regL/regH, a target in regE/regD and the current direction in regA.
   * The counter at 19911 runs 0 to 3 while regIX steps through the table at 13055, skipping the
   * reverse direction (regA XOR 2). Each open candidate's squaredDistance to the target is
   * compared against the value held at 19780/19781. On return regL/regH hold the table entry for
   * the direction left at 19771, and regA holds that direction.
   */
  private static void pathFind() {
    memory[19774] = (byte) regL;
    memory[19775] = (byte) regH;
    memory[19776] = (byte) regE;
    memory[19777] = (byte) regD;
    memory[19771] = (byte) regA;
    regA = regA ^ 2;
    memory[19773] = (byte) regA;
    // Both bytes start at 255, so a value is in place before the first open candidate is compared.
    memory[19780] = -1;
    memory[19781] = -1;
    regIX = 13055;
    regIY = 19774;
    setHL(19911);
    writeMemory(getHL(), 0);
    do {
      if ((memory[19773] & 255) != (memory[getHL()] & 255)) {
        computeTargetPos();
        memory[19778] = (byte) regL;
        memory[19779] = (byte) regH;
        loadCellAtPos();
        // Candidates whose cell has both top bits (192) set are skipped.
        if ((((memory[getHL()] & 255) & 192) != 192)) {
          // squaredDistance needs regIX/regIY aimed at the target and candidate pairs, so the
          // table pointers are saved and restored around the call. Without the restore, the next
          // regIX += 2 would walk on from 19776 instead of the table.
          int savedIX = regIX;
          int savedIY = regIY;
          regIX = 19776;
          regIY = 19778;
          squaredDistance();
          regIX = savedIX;
          regIY = savedIY;
          setDE(getHL());
          regL = memory[19780] & 255;
          regH = memory[19781] & 255;
          if (getHL() >= getDE()) {
            memory[19780] = (byte) regE;
            memory[19781] = (byte) regD;
            // Records the current counter value at 19911 as the chosen direction.
            memory[19771] = memory[19911];
          }
        }
      }
      regIX = regIX + 2;
      setHL(19911);
      writeMemory(getHL(), memory[getHL()] + 1);
    } while ((memory[getHL()] & 255) != 4);
    regA = memory[19771] & 255;
    // Doubling gives the byte offset of the two-byte entry. Direction 3 reads 13061/13062, and the
    // shift back returns 3 in regA.
    regA = regA * 2;
    regA = regA & 255;
    regIX = 13055 + regA;
    regL = memory[regIX + 0] & 255;
    regH = memory[regIX + 1] & 255;
    regA = regA >> 1;
  }

  /**
   * Handles each byte of the pairs at regIX and regIY in turn. It takes the unsigned absolute
   * difference (14 and 9 give 5), passes it through squareA, and adds the two HL
   * results. The sum is left in HL, and regA, regC, regD, regE, regH and regL are all
   * overwritten.
   */
  private static void squaredDistance() {
    int a = memory[regIX + 0] & 255;
    int b = memory[regIY + 0] & 255;
    if (a >= b) {
      regA = a - b;
    } else {
      regA = b - a;
    }
    squareA();
    // Keeps the first axis result, because the second squareA call replaces HL.
    int result = getHL();
    a = memory[regIX + 1] & 255;
    b = memory[regIY + 1] & 255;
    if (a >= b) {
      regA = a - b;
    } else {
      regA = b - a;
    }
    squareA();
    setHL(getHL() + result);
  }

  /**
   * Loads regA into both regH and regE, clears regD and regL, then runs exactly 8 passes counted
   * down in regC. Each pass doubles HL and, when bit 15 was set before doubling, also adds
   * DE.
   */
  private static void squareA() {
    regH = regE = regA;
    regD = 0;
    regL = 0;
    regC = 8;
    do {
      if ((getHL() & 32768) == 0) {
        setHL(getHL() * 2);
      } else {
        setHL(getHL() * 2);
        setHL(getHL() + getDE());
      }
      regC = regC - 1;
    } while (regC != 0);
  }

  /**
   * Reads its state from 19913/19914 into regL/regH and multiplies HL by 5, then adds 1. It
   * keeps regH within 0..31, reads regA from the byte at HL, and writes regL/regH back as the
   * next state.
   */
  private static void randomStep() {
    regL = memory[19913] & 255;
    regH = memory[19914] & 255;
    setHL(getHL() * 5);
    incrementHL();
    regH = regH & 31;
    regA = memory[getHL()] & 255;
    memory[19913] = (byte) regL;
    memory[19914] = (byte) regH;
  }

  /**
   * Scans the 896 bytes from 16448 to 17343 and rewrites every byte equal to 16, 18 or 20 to 64.
   * Other values are left unchanged.
   */
  private static void clearDots() {
    for (int addr = 16448; addr != 17344; addr++) {
      if ((memory[addr] & 255) == 16
          || (memory[addr] & 255) == 18
          || (memory[addr] & 255) == 20) {
        writeMemory(addr, 64);
      }
    }
  }

  /**
   * Unless 19968 is 1, adds regE, regD and a final carry into the three bytes from 20096, low byte
   * first. It then compares the three-byte value ending at DE with the one ending at 20106,
   * most significant byte first. It copies and redraws only when the first differing byte is
   * larger.
   */
  private static void addScore() {
    if ((memory[19968] & 255) == 1) {
      return;
    }
    lookupWord(11031, regB);
    swapPointers();
    loadScoreAddress();
    regA = regE;
    addToAccumulator(memory[getHL()] & 255);
    decimalAdjust();
    writeMemory(getHL(), regA);
    incrementHL();
    regA = regD;
    addWithCarry(memory[getHL()] & 255);
    decimalAdjust();
    writeMemory(getHL(), regA);
    regE = regA;
    incrementHL();
    regA = 0;
    addWithCarry(memory[getHL()] & 255);
    decimalAdjust();
    writeMemory(getHL(), regA);
    regD = regA;
    swapPointers();
    setHL(getHL() * 16);
    int x = memory[20081] & 255;
    --x;
    // Compares unsigned bytes. With 20081 = 5 and regH = 6, 4 < 6 calls awardExtraLife.
    // With 20081 = 0, x masks to 255 and is never smaller.
    if ((x & 255) < (regH & 255)) {
      awardExtraLife();
    }
    printScore();
    setDE(getDE() + 3);
    setHL(20106);
    regB = 3;
    do {
      int a;
      // A smaller byte returns without copying, and a larger one breaks out to copy. Equal bytes
      // move on to the next lower byte. If all three match, regB reaches 0 and the check below
      // returns.
      if ((a = memory[getDE()] & 255) < (memory[getHL()] & 255)) {
        return;
      }
      if ((a) != (memory[getHL()] & 255)) {
        break;
      }
      setDE(getDE() - 1);
      setHL(getHL() - 1);
      --regB;
    } while ((regB & 255) != 0);
    if ((regB & 255) == 0) {
      return;
    }
    loadScoreAddress();
    setDE(20104);
    setBC(3);
    do {
      // Copies three bytes, moving forward from HL, into 20104 onward.
      writeMemory(getDE(), memory[getHL()]);
      incrementDE();
      incrementHL();
      decrementBC();
    } while (getBC() != 0);
    setDE(getDE() - 1);
    setBC(772);
    setHL(17394);
    drawBcdDigits();
  }

  private static void printScore() {
    setBC(772);
    setHL(17404);
    drawBcdDigits();
  }

  /**
   * Writes regB source bytes as two digits each, reading downward from DE while writeNibble
   * moves HL downward.
   */
  private static void drawBcdDigits() {
    regB = regB & 255;
    do {
      regA = memory[getDE()] & 255;
      // Swaps nibbles so the high digit is written first. For 0x47 the result is 0x474, whose low
      // four bits hold 4.
      regA = regA >> 4 | (regA << 4);
      writeNibble();
      regA = memory[getDE()] & 255;
      writeNibble();
      setDE(getDE() - 1);
      --regB;
    } while (regB != 0);
  }

  /**
   * regC controls leading-zero suppression. A nonzero digit is written as is and clears regC, so
   * later zeros print as 0. A zero digit while regC is nonzero becomes 64 and uses up one count.
   * With regC = 6 and bytes 0x00, 0x12, the output is 64, 64, 1, 2.
   */
  private static void writeNibble() {
    int a;
    if (((a = (regA & 15)) != 0)) {
      regC = 0;
    } else if (((a = (regC)) != 0)) {
      a = 64;
      regC--;
    }
    writeMemory(getHL(), a);
    setHL(getHL() - 1);
  }

  private static void initScreen() {
    regB = 0;
    drawHeader();
    // Zeroes 20096 onward so the first row set prints from cleared bytes.
    fillMemory(20096, 0, 8);
    setBC(772);
    setDE(20098);
    setHL(17404);
    drawBcdDigits();
    setBC(772);
    setDE(20102);
    setHL(17385);
    // Allows up to six suppressed leading zeros for this call. The first drawBcdDigits call uses
    // whatever regC drawHeader left.
    regC = 6;
    drawBcdDigits();
  }

  private static void loadScoreAddress() {
    setHL(20096);
  }

  /**
   * Bit 0 of the byte after DE acts as a once-only marker: if it is already set, nothing
   * changes. Otherwise it sets that bit and bit 0 of 20124, increments 19988 and 19989 (wrapping
   * as bytes), and redraws the icon row using 19989 as the count.
   */
  private static void awardExtraLife() {
    int addr = getDE() + 1;
    if (((((memory[addr]) & 255) & 1) != 0)) {
      return;
    }
    writeMemory(addr, memory[addr] | 1);
    memory[20124] = (byte) (memory[20124] | 1);
    memory[19988] = (byte) (memory[19988] + 1);
    memory[19989] = (byte) (memory[19989] + 1);
    regB = memory[19989] & 255;
    drawIconRow();
  }

  /**
   * Draws five 2x2 slots leftward from 16410, two columns apart. When regB is 1..5, the first regB
   * slots get tiles 32 to 35 and the rest get 64. For regB = 2 that is two icons and three blanks;
   * regB = 0 or 6 and above gives five blanks.
   */
  private static void drawIconRow() {
    regB = regB & 255;
    setHL(16410);
    int b = 5;
    if (regB != 0 && regB < 6) {
      do {
        // Reset each time, because drawCellPairInc leaves regA three higher.
        regA = 32;
        drawCellPairInc();
        setHL(getHL() - 2);
        --b;
        --regB;
      } while (regB != 0);
    }
    do {
      --b;
      // b goes negative (bit 7 set) after the last slot, which ends the blanks.
      if ((b & 128) != 0) {
        return;
      }
      drawBlankCell();
      setHL(getHL() - 2);
    } while (true);
  }

  private static void redrawLives() {
    if ((memory[19968] & 255) == 1) {
      return;
    }
    setHL(11123);
    drawBlock();
    regB = memory[19989] & 255;
    drawIconRow();
  }

  private static void drawBlankCell() {
    regA = 64;
    drawCellPair();
  }

  /**
   * Writes regA at HL, +1, +32 and +33: a 2x2 block in rows 32 bytes wide.
   */
  private static void drawCellPair() {
    int addr;
    writeMemory(addr = getHL(), regA);
    ++addr;
    writeMemory(addr, regA);
    addr += 31;
    writeMemory(addr, regA);
    ++addr;
    writeMemory(addr, regA);
  }

  private static void drawCellPairInc() {
    int addr;
    writeMemory(addr = getHL(), regA);
    regA++;
    ++addr;
    writeMemory(addr, regA);
    regA++;
    addr += 31;
    writeMemory(addr, regA);
    regA++;
    ++addr;
    writeMemory(addr, regA);
  }

  /**
   * Reads a five-byte header at HL: two bytes into regE/regD, the fill value into regC, the
   * width into regB and the row count into regA. It then fills width bytes per row from the DE
   * position, moving 32 bytes per row. Both counts must be at least 1, because each loop
   * decrements before testing for zero.
   */
  private static void drawBlock() {
    regE = memory[getHL()] & 255;
    incrementHL();
    regD = memory[getHL()] & 255;
    incrementHL();
    regC = memory[getHL()] & 255;
    incrementHL();
    regB = memory[getHL()] & 255;
    incrementHL();
    regA = memory[getHL()] & 255;
    incrementHL();
    setHL(getDE());
    do {
      int addr = getHL();
      int width = regB;
      do {
        writeMemory(addr, regC);
        ++addr;
      } while (--width != 0);
      setHL(getHL() + 32);
      regA--;
    } while (regA != 0);
  }

  /**
   * Unless 19968 is 1, draws up to seven items at 16388, two columns apart. Each item reads two
   * source bytes and fills two cell pairs, and the remaining slots are blanked. state
   * chooses the entry path: 11242 starts, 11310 handles counts from 8 up, and 11261 falls through
   * to the drawing code.
   */
  private static void drawLevelStrip() {
    int a = 0;
    int state = 11242;
    while (true) {
      switch (state) {
      case 11242:
        if ((memory[19968] & 255) == 1) {
          return;
        }
        a = memory[19987] & 255;
        ++a;
        // The count is 19987 + 1. For 19987 = 2, three items are drawn, regC drops from 7 to 4,
        // and four blank slots follow. Counts of 8 or more draw seven items and no blanks.
        if ((a & 255) >= 8) {
          state = 11310;
          continue;
        }
        setDE(15112);
        regB = a;
        break;
      case 11261:
        break;
      case 11310:
        // Clamped to 19 before 7 is subtracted.
        if ((a & 255) >= 19) {
          a = 19;
        }
        a -= 7;
        regC = a;
        regB = 0;
        setHL(15112);
        setHL(getHL() + getBC());
        setHL(getHL() + getBC());
        swapPointers();
        regB = 7;
        state = 11261;
        continue;
      default:
        continue;
      }
      regC = 7;
      setHL(16388);
      do {
        regA = memory[getDE()] & 255;
        drawCellPairInc();
        regH += 4;
        incrementDE();
        regA = memory[getDE()] & 255;
        drawCellPair();
        regH += 252;
        incrementDE();
        setHL(getHL() + 2);
        regC--;
      } while ((--regB & 255) != 0);
      do {
        --regC;
        if ((regC & 128) != 0) {
          return;
        }
        drawBlankCell();
        regH += 4;
        regA = 0;
        drawCellPair();
        regH += 252;
        setHL(getHL() + 2);
      } while (true);
    }
  }

  /**
   * Reads string data from where lookupWord leaves HL. It takes two bytes into regE/regD, then
   * a screen position of 17408 plus DE (reduced below 32768). A flag byte's bit 7 picks 65535
   * or 65504 as the regIX step. Characters follow up to a terminating 47, and regB counts them.
   * When bit 7 of regB is set, each character is written as 64 instead.
   */
  private static void drawHeader() {
    int b = 0;
    int state = 11358;
    while (true) {
      switch (state) {
      case 11358: {
        lookupWord(13989, regB);
        regE = memory[getHL()] & 255;
        incrementHL();
        regD = memory[getHL()] & 255;
        if (getDE() >= 32768) {
          setDE(getDE() - 32768);
        }
        regIX = 17408 + getDE();
        b = regIX;
        regIX += 64512;
        setDE(((memory[getHL()] & 255 & 128) != 0) ? 65535 : 65504);
        incrementHL();
        int savedB = regB;
        setBC(0);
        if ((savedB & 128) != 0) {
          state = 11436;
          continue;
        }
        int a;
        while ((a = memory[getHL()] & 255) != 47) {
          writeMemory(regIX, a);
          incrementHL();
          regIX += getDE();
          regB++;
        }
        incrementHL();
        break;
      }
      case 11411:
        break;
      case 11436: {
        int a;
        while ((a = memory[getHL()] & 255) != 47) {
          writeMemory(regIX, 64);
          incrementHL();
          regIX += getDE();
          regB++;
        }
        incrementHL();
        regB++;
        do {
          regF = a == (memory[getHL()] & 255) ? 64 : 0;
          incrementHL();
          setBC(getBC() - 1);
        } while (getBC() != 0 && (regF & 64) == 0);
        state = 11411;
        continue;
      }
      default:
        continue;
      }
      // The second pass writes regB bytes at the saved position b. If bit 7 of the next byte is
      // clear, bytes are copied one by one; otherwise that single byte is repeated.
      regIX = b;
      int a;
      if (((a = memory[getHL()] & 255) & 128) == 0) {
        do {
          writeMemory(regIX, memory[getHL()]);
          incrementHL();
          regIX += getDE();
        } while (--regB != 0);
        return;
      }
      do {
        writeMemory(regIX, a);
        regIX += getDE();
      } while (--regB != 0);
      return;
    }
  }

  private static void startLevel() {
    levelStarted = 1;
    initScreen2();
  }

  public Pacman() {
    initApp();
  }

  public void initApp() {
    languageSelector = new LanguageSelector();
    heldKey = 0;
    labels = new String[3][];
    menuWidths = new int[3];
    enabled = new boolean[] {
      false, true, false, true, true,
      true, true, true, false, true
    };
    // The bold font is the one kept in the font field.
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    commandList = new Vector(5);
    // Assigned last, after every field above is set.
    instance = this;
  }
}
