/*
 * Runs a game by stepping a machine whose state lives in one shared byte array, then mirroring
 * that array into display, input, sound and storage for a MIDP device. The run thread picks a
 * language, builds commands and menu widths, loads the saved record and resets the machine. It
 * then loops at a fixed frame period: it handles menu and pause requests, runs a few steps per
 * frame, and reacts to register changes through updateInputs. It watches isLevelActive to detect
 * the end of a game and compares and stores the best score. Memory writes go through writeMemory
 * so that changed tiles are marked for redrawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Pacman extends GameCanvas2 implements CommandListener, Runnable {
	boolean exiting;
	GameState game;
	GameRenderer drawSprite2;
	KeyHandler keys;

	private static boolean fullScreen = false;
	/**
	 * Persistent record: byte 0 is the marker, bytes 2..5 hold the stored score little-endian, and
	 * bytes 6..7 hold a 16-bit value taken from memory[19987] plus one.
	 */
	private static byte[] flags = new byte[8];

	private static final int BUFFER_SIZE = 32768; // Size of the emulated address space.
	private static final byte[] memory = new byte[BUFFER_SIZE]; // Emulated memory.
	/**
	 * One flag per tile index; writeMemory sets it when a byte in 0x4000..0x47ff changes, and
	 * initLevel sets all of them so everything is redrawn.
	 */
	private static final boolean[] dirtyTiles = new boolean[0x400];

	private static final int[] colors = {
		0xff0000, 0xffbdde, 0x00ffde, 0xffbd42,
		0xffff00, 0x000000, 0x000000, 0xffffff
	};
	private static int[] bitHistory = new int[16];
	private static Image[] sprites = new Image[5];
	private static Image logo;
	private static Image banner;
	private static Image backgroundImage;
	private static Image spriteSheet;

	/**
	 * Last pressed key code, cleared on release; run uses it to repeat menu scrolling while a key
	 * is held on screen 6.
	 */
	public int drawScore;
	private static int offsetX, offsetY;
	/**
	 * cursorX is the number of machine steps per frame, and cursorX * cursorY is the frame period
	 * in ms: 3 * 19 = 57.
	 */
	private static int cursorX, cursorY;
	private static int ghostMode;
	private static int maxX, bonusTimer, bonusTimer2, clearResetFlag;
	private static int clipX1, clipY0, clipY1;
	private static boolean soundOn = false;
	/**
	 * Set once isLevelActive turns true; when it turns false again the game is treated as over.
	 */
	private static boolean dying = false;
	private static boolean gameOver = false;
	/**
	 * Pause flag, set through setPaused or pauseApp; while it is set the run loop only yields.
	 */
	private static boolean checkDeath = false;
	private static boolean finished = false;
	private static boolean restartPending = false;
	private static boolean advanceState;
	private static boolean exitRequested;
	private static long clearDots;
	private static long delayMillis;
	private static boolean dirty;
	private static int screen = 0;
	/**
	 * Countdown in ms that holds the game after a new high score; run subtracts one frame period
	 * per frame, so 3000 lasts 53 frames at 57 ms.
	 */
	private static int flashTimer;
	private static int deaths = 0;
	private static int animPhase = 0;
	private static int animCounter = 0;
	private static Command[] commands;
	private static int[] commandKeys;
	String[][] labels;
	int[] widths;
	boolean[] enabled;
	int index;
	Font font;

	private static int[] flagTable;
	private static int accumulator; // A
	private static int cursorY2; // Flags register
	private static int count, dataValue, colX, posX, dataOffset, baseIndex;
	public static int keyMask;
	/**
	 * flashTimer2, animFrame, animTicks and hitCount keep the register values seen on the previous
	 * updateInputs call, so that only changes trigger actions.
	 */
	private static int flashTimer2, animFrame, animTicks, hitCount, p1Control, p2Control, p1Direction;
	private static int countGhosts;
	/**
	 * Commands added to the canvas are kept here instead of going to the platform, and
	 * drawCommandBar draws the first two.
	 */
	Vector commandList;
	/**
	 * Time at which the next frame may start.
	 */
	long lastMillis;
	/**
	 * Set by initLevel; while set, saveHighScore does nothing and each step calls loadHighScore
	 * until the stored score has been put back into memory.
	 */
	private static boolean needsLoad;
	private static boolean digitTyped;
	private static boolean dying2;
	private static int highScoreCopy;

	// Reacts to changes of the control registers at 0x4e9c-0x4ecc.
	private void updateInputs() {
		// Reads four control bytes, then compares each with its value from the previous call;
		// requestReset zeroes hitCount, so after a reset any nonzero countGhosts counts as a
		// change.
		p1Control = memory[0x4e9c] & 0xff;
		p2Control = memory[0x4eac] & 0xff;
		p1Direction = memory[0x4ebc] & 0xff;
		countGhosts = memory[0x4ecc] & 0xff;

		if (((flashTimer2 ^ p1Control) != 0) && ((p1Control & 1) != 0)) {
			game.play(6);
		}
		// On any change all entries 8..14 are stopped, and at most one is started, chosen by the
		// first matching bit; for example 0x21 skips bit 1 because 0x60 is not clear, then matches
		// 0x20 and plays 12.
		if (((animFrame ^ p2Control) != 0)) {
			game.stop(8);
			game.stop(9);
			game.stop(10);
			game.stop(11);
			game.stop(12);
			game.stop(13);
			game.stop(14);
			if ((p2Control & 0x40) != 0) {
				game.play(8);
			} else if (((p2Control & 1) != 0) && (p2Control & 0x60) == 0) {
				game.play(9);
			} else if (((p2Control & 4) != 0) && (p2Control & 0x60) == 0) {
				game.play(10);
			} else if (((p2Control & 0x10) != 0) && (p2Control & 0x60) == 0) {
				game.play(11);
			} else if (((p2Control & 0x20) != 0) && (p2Control & 0x40) == 0) {
				game.play(12);
			} else if (((p2Control & 2) != 0) && (p2Control & 0x60) == 0) {
				game.play(13);
			} else if (((p2Control & 8) != 0) && (p2Control & 0x60) == 0) {
				game.play(14);
			}
		}

		// One direction bit is consumed per change, by clearing it in memory; bit 0x10 is never
		// cleared. While entry 6 is playing, the bit is cleared without starting anything.
		if (((animTicks ^ p1Direction) != 0)
			|| ((flashTimer2 ^ p1Control) != 0)) {
			if (game.isPlaying(6)) {
				if ((p1Direction & 2) != 0) {
					memory[0x4ebc] &= ~2;
				} else if ((p1Direction & 1) != 0) {
					memory[0x4ebc] &= ~1;
				} else if ((p1Direction & 8) != 0) {
					memory[0x4ebc] &= ~8;
				} else if ((p1Direction & 4) != 0) {
					memory[0x4ebc] &= ~4;
				}
			} else {
				if ((p1Direction & 2) != 0) {
					memory[0x4ebc] &= ~2;
					game.play(2);
				} else if ((p1Direction & 1) != 0) {
					memory[0x4ebc] &= ~1;
					game.play(1);
				} else if ((p1Direction & 8) != 0) {
					memory[0x4ebc] &= ~8;
					game.play(3);
				} else if ((p1Direction & 4) != 0) {
					memory[0x4ebc] &= ~4;
					game.play(5);
				} else if ((p1Direction & 0x10) != 0) {
					game.play(4);
				}
			}
		}

		if ((hitCount ^ countGhosts) != 0) {
			// Entries 0..7 are stopped only when bit 2 is clear; then bit 1 takes priority over
			// bit 2 for what is started.
			if ((countGhosts & 2) == 0) {
				game.stop(0);
				game.stop(1);
				game.stop(2);
				game.stop(3);
				game.stop(4);
				game.stop(5);
				game.stop(6);
				game.stop(7);
			}
			if ((countGhosts & 1) != 0) {
				game.play(0);
			} else if ((countGhosts & 2) != 0) {
				game.play(7);
			}
		}

		flashTimer2 = p1Control;
		animFrame = p2Control;
		animTicks = p1Direction;
		hitCount = countGhosts;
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
		game = new GameState(true);
		String language = null;
		String s;
		// The language selector runs only if the localize property starts with 'Y'. Any choice
		// whose first two letters are not in the available list falls back to the default, and
		// then to "en".
		if (((s = getAppProperty("NAMCO-RUNTIME-LOCALIZE")) != null)
			&& (s.charAt(0) == 'Y')) {
			if ((language = keys.selectLanguage(canvas, getAppProperty("NAMCO-AVAILABLE-LANGUAGES"))) == null) {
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
		drawSprite2 = new GameRenderer(language);
		commands = new Command[7];
		commands[0] = new Command(drawSprite2.commandLabel0, Command.SCREEN, 1);
		commands[1] = new Command(drawSprite2.commandLabel1, Command.SCREEN, 1);
		commands[2] = new Command(drawSprite2.commandLabel2, Command.SCREEN, 1);
		commands[3] = new Command(drawSprite2.commandLabel3, Command.SCREEN, 1);
		commands[5] = new Command(drawSprite2.commandLabel5, Command.SCREEN, 1);
		commands[6] = new Command(" ", Command.SCREEN, 1);
		commands[4] = new Command(drawSprite2.commandLabel4, Command.SCREEN, 1);
		commandKeys = new int[commands.length];
		for (int i = 0; i < commandKeys.length; i++) {
			commandKeys[i] = 0;
		}
		labels[0] = new String[]{
			"", drawSprite2.menuItem1, "", drawSprite2.menuItem3, drawSprite2.menuItem4,
			drawSprite2.menuItem5, drawSprite2.menuItem6, drawSprite2.menuItem7, drawSprite2.menuItem8,
			drawSprite2.menuItem9
		};
		labels[1] = new String[]{drawSprite2.submenu1Item0, drawSprite2.submenu1Item1};
		labels[2] = new String[]{drawSprite2.submenu2Item0, drawSprite2.submenu2Item1};
		// Each menu's width is its widest label plus 12 pixels; widths[i] only ever grows here.
		for (int i = 0; i < labels.length; i++) {
			for (int j = 0; j < labels[i].length; j++) {
				if (font.stringWidth(labels[i][j]) + 12 > widths[i]) {
					widths[i] = font.stringWidth(labels[i][j]) + 12;
				}
			}
		}
		cursorX = 3;
		cursorY = 19;
		// First frame deadline is one frame period (57 ms) from now.
		lastMillis = System.currentTimeMillis() + cursorY * cursorX;
		setScreen(1);
		loadRecordStore();
		initLayout();
		initLevel();
		while (!exiting) {
			if (gameOver) {
				index = 0;
				setPaused(true);
				gameOver = false;
				setScreen(5);
				canvas.repaint();
			}
			if (dirty) {
				clearDots = 0;
				dirty = false;
				screen = 1;
				setScreen(9);
				enabled[8] = false;
				enabled[1] = !dying && !isLevelActive();
				resetSelection();
				setPaused(true);
				canvas.repaint();
			}
			// On screen 6 a held key keeps scrolling every frame; exceptions from key mapping are
			// ignored.
			if (getScreenId() == 6) {
				if (drawScore != 0) {
					try {
						int i = canvas.getGameAction(drawScore);
						scrollMenu(drawScore, i);
					} catch (Exception e) {
					}
				}
			}
			// Any menu screen adds a 50 ms sleep on top of the frame wait.
			if (screen != 0) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}

			// Exit request stops everything and sets digitTyped, so the next block reinitialises
			// the machine in the same pass.
			if (exitRequested) {
				delayMillis = 0;
				finished = false;
				checkDeath = false;
				exitRequested = false;
				game.stopAll();
				digitTyped = true;
			}
			if (digitTyped) {
				initLevel();
				digitTyped = false;
				screen = 0;
			}
			if (dying2) {
				requestReset();
				setPaused(false);
				dying2 = false;
				setScreen(4);
			}
			// While paused the loop skips stepping and the frame wait and only yields.
			if (checkDeath) {
				Thread.yield();
				continue;
			}

			if (flashTimer <= 0) {
				// Runs frames until the level is active again or a frame is shown.
				while (true) {
					// Runs at most cursorX steps and stops early as soon as a high-score hold
					// starts.
					for (int i = 0; i < cursorX && flashTimer <= 0; i++) {
						if (dying) {
							if (!isLevelActive()) {
								dying = false;
								// End of game: a higher score starts a 3000 ms hold, then sound
								// stops, screen 7 is shown and the score is stored.
								if (isNewHighScore()) {
									flashTimer = 3000;
								}
								finished = false;
								game.stopAll();
								setScreen(7);
								saveHighScore();
							}
						} else if (isLevelActive()) {
							dying = true;
						}
						if (flashTimer > 0) {
							break;
						}
						if (needsLoad) {
							loadHighScore();
						}

						updateInputs();

						updateStage();
						runScriptLoop();
					}

					// While finished is set and dying is clear, nothing is drawn and the outer
					// while repeats the steps with no frame wait.
					if (!finished || dying) {
						if (advanceState && !dying && flashTimer <= 0) {
							advanceState = false;
							if (!soundOn) {
								soundOn = true;
							}
							cursorX = 3;
							cursorY = 19;
							setScreen(getScreenId());
							canvas.repaint();
							break;
						}
						if (flashTimer <= 0) {
							// When bytes 19720/19721 differ from the last seen pair, deaths is
							// incremented and the pair remembered before the repaint.
							writeMemory(17516, 15);
							if (animPhase != (memory[19720] & 0xff)
								|| animCounter != (memory[19721] & 0xff)) {
								deaths++;
								animPhase = memory[19720] & 0xff;
								animCounter = memory[19721] & 0xff;
							}
							canvas.repaint();
							canvas.serviceRepaints();
						}
						break;
					}
				}
			} else {
				// During the hold no steps run; only the countdown and repaint.
				flashTimer -= cursorY * cursorX;
				canvas.repaint();
			}

			long currentTime;
			do {
				// Sleeps until the deadline, rechecking the clock since sleep can end early. The
				// next deadline counts from the actual wake time, so a late frame is not made up.
				long timeDelta = lastMillis - System.currentTimeMillis();
				if (timeDelta > 0) {
					try {
						Thread.sleep(timeDelta);
					} catch (InterruptedException ex) {
					}
				}
			} while ((currentTime = System.currentTimeMillis()) < lastMillis);
			lastMillis = currentTime + cursorY * cursorX;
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
		k = (drawSprite2.isLanguage("fr")) ? 'E' : 'H';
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
	private int readBestScore() {
		int i, k;
		int score = 0;
		k = (drawSprite2.isLanguage("fr")) ? 'E' : 'H';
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
		// Rebuilds the stored score from flags[2..5], with byte 5 as the most significant.
		for (i = 3; i >= 0; i--) {
			score <<= 8;
			score += flags[2 + i] & 0xff;
		}

		// Stores the current score when it is equal to or greater than the saved one, together
		// with memory[19987] + 1.
		if (score > readHighScore()) {
			return;
		}

		highScore = readHighScore();
		for (i = 0; i < 4; i++) {
			flags[2 + i] = (byte) (highScore & 0xff);
			highScore >>= 8;
		}

		int v = (memory[19987] & 0xff) + 1;
		for (int j = 0; j < 2; j++) {
			flags[6 + j] = (byte) (v & 0xff);
			v >>= 8;
		}
		saveRecordStore();
	}


	private void loadHighScore() {
		int i, j;
		int k;
		int score = 0;
		k = (drawSprite2.isLanguage("fr")) ? 'E' : 'H';
		if (memory[17361] == k) {
			needsLoad = false;
			// Clears needsLoad only once the check byte matches, so the load is retried on each
			// step until then. A zero stored score writes nothing.
			for (i = 3; i >= 0; i--) {
				score <<= 8;
				score += flags[2 + i] & 0xff;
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
			if (highScoreCopy > 0) {
				for (i = 0, j = highScoreCopy; i < 3; i++, j /= 100) {
					memory[20096 + i] = (byte) ((j % 10) + ((j / 10) % 10) * 0x10);
				}
				for (i = 0, j = highScoreCopy; i < 6; i++, j /= 10) {
					memory[17399 + i] = (byte) ((j != 0) ? (j % 10) : 0x40);
				}
				highScoreCopy = 0;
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
			score += flags[2 + i] & 0xff;
		}
		highScore = readHighScore();
		if (highScore > score) {
			return true;
		}
		return false;
	}

	private static void setPaused(boolean b) {
		// Does nothing if the state is unchanged; it repaints only when pausing.
		if (checkDeath == b) {
			return;
		}
		if (checkDeath = b) {
			canvas.repaint();
		}
	}

	private static void requestReset() {
		// Acts only once until finished is cleared again; it also restores the default frame
		// timing and zeroes hitCount for updateInputs.
		if (!finished) {
			finished = true;
			restartPending = true;
			advanceState = false;
			hitCount = 0;
			cursorX = 3;
			cursorY = 19;
		}
	}

	private void initLevel() {
		game.reset();
		clearOffset();
		resetMachine();
		needsLoad = true;
		// All 0x400 tiles are marked so that the first render after a reset redraws everything.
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
				store.setRecord(1, flags, 0, flags.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(flags, 0, flags.length);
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
				// flags is replaced by record 1 as stored.
				flags = store.getRecord(1);
				isNew = false;
			}
			// 'P' marks an initialised record.
			if (flags[0] != 80) {
				flags[0] = 80;
				flags[1] = 1;
				flags[2] = 0;
				flags[3] = 0;
				flags[4] = 0;
				flags[5] = 0;
				flags[6] = 0;
				flags[7] = 0;
				if (isNew) {
					store.addRecord(flags, 0, flags.length);
				} else {
					store.setRecord(1, flags, 0, flags.length);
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
		lastMillis = System.currentTimeMillis();
		if (canvas == null) {
			canvas = new GameCanvas(false) {
				public final void paint(Graphics g) {
					if (GameCanvas2.instance != null) {
						GameCanvas2.instance.render(g);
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
					if (GameCanvas2.instance != null) {
						// Stores the key for held-key scrolling in run before passing it on.
						drawScore = i;
						GameCanvas2.instance.handleKeyPress(i);
					}
				}

				public final void keyReleased(int i) {
					if (GameCanvas2.instance != null) {
						drawScore = 0;
					}
				}

				public final void keyRepeated(int i) {
					if (GameCanvas2.instance != null) {
						GameCanvas2.instance.handleKeyRepeat(i);
					}
				}

				public final void hideNotify() {
					if (GameCanvas2.instance != null) {
						GameCanvas2.instance.handleHide();
					}
				}

				public final void showNotify() {
					if (GameCanvas2.instance != null) {
						GameCanvas2.instance.handleShow();
					}
				}
			};
			Display.getDisplay(instance).setCurrent(canvas);
			canvas.setFullScreenMode(true);
			new Thread(this).start();
		}
	}

	public void pauseApp() {
		// Screens 2, 7 and 3 pause by setting checkDeath directly, with case 2 also clearing
		// clearDots and falling through. Screen 4 switches to screen 5 with the first item
		// selected.
		if (checkDeath) {
			return;
		}
		switch (getScreenId()) {
			case 2:
				clearDots = 0L;
			case 7:
			case 3:
				checkDeath = true;
				break;
			case 4:
				index = 0;
				game.pause();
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
		// example 0xF8 + 0x0C gives 0x104 and flags 0x11. The accumulator keeps the unmasked sum.
		cursorY2 = ((((r = accumulator + v) & 256) != 0) ? 1 : 0)
			| ((accumulator ^ r ^ v) & 0x10);
		accumulator = r;
	}

	private static void addWithCarry(int v) {
		int r;
		// Same flags as addToAccumulator, with the current carry bit added in.
		cursorY2 = ((((r = accumulator + v + (cursorY2 & 1)) & 256) != 0) ? 1 : 0)
			| ((accumulator ^ r ^ v) & 16);
		accumulator = r;
	}

	private static void pushFlags() {
		// Builds an 11-bit index from the low accumulator byte, carry (bit 8), half-carry (bit 9)
		// and flag bit 1 (bit 10), so flagTable needs 2048 entries.
		int stack = accumulator & 0xff;
		if ((cursorY2 & 1) != 0) {
			stack |= 0x100;
		}
		if ((cursorY2 & 0x10) != 0) {
			stack |= 0x200;
		}
		if ((cursorY2 & 0x02) != 0) {
			stack |= 0x400;
		}
		setTimer1(flagTable[stack]);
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
		t = getTimer3();
		setTimer3(getTimer4());
		setTimer4(t);
	}

	private static void swapBytes(int a, int b) {
		int t = memory[a] & 0xff;
		writeMemory(a, memory[b]);
		writeMemory(b, t);
	}

	private static void drawSprite(int spriteGroup, int offset) {
		setTimer4(spriteGroup);
		count = offset;
		// Reads a word from the table at spriteGroup; the index offset * 2 is masked to 8 bits, so
		// offsets 128 and above wrap.
		setTimer3(readWord(getTimer4() + ((count * 2) & 0xff)));
		swapPointers();
	}

	private static void setSpriteRegs(int x, int y) {
		count = x;
		// Passes the pair through count and dataValue, which nextSequence reads.
		dataValue = y;
		nextSequence();
	}

	private static void clearOffset() {
		dataOffset = 0;
	}

	private static void scanBlankRows() {
		setTimer3(0x4c90);
		count = 0x10;
		// Stops at a zero byte or after 16 passes; if all 16 passes ran, nothing is copied.
		while ((memory[getTimer3()] & 0xff) != 0) {
			colX += 3;
			count = (count - 1) & 0xff;
			if ((count & 0xff) == 0) {
				break;
			}
		}
		if ((count & 0xff) == 0) {
			return;
		}
		count = 3;
		do {
			writeMemory(getTimer3(), memory[getTimer4()]);
			incrementTimer4();
			colX++;
		} while ((count = (count - 1) & 0xff) != 0);
	}

	private static void nextSequence() {
		// Reads the pointer stored at 0x4c80, writes both values through it and stores it back.
		setTimer4(readWord(0x4c80));
		writeMemory(getTimer4(), count);
		posX = (posX + 1);
		writeMemory(getTimer4(), dataValue);
		posX = (posX + 1);
		// When posX's low byte wraps to 0 it restarts at 192; for example 0xFE becomes 0xFF, then
		// 0x100, then 192.
		if ((posX & 0xff) == 0) {
			posX = 192;
		}
		writeWord(0x4c80, getTimer4());
	}

	private static void initSprites() {
		copyMemory(20560, 20108, 0x10);
		// For each of three slots, uses the second source byte when its selector byte is nonzero
		// and the first otherwise.
		memory[20549] = (byte) ((((memory[20172] == 0) ? memory[20127] : memory[20175]) & 0xff));
		memory[20554] = (byte) ((((memory[20188] == 0) ? memory[20143] : memory[20191]) & 0xff));
		memory[20559] = (byte) ((((memory[20204] == 0) ? memory[20159] : memory[20207]) & 0xff));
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
			baseIndex = 0x4c20 + (((memory[0x4da4] & 0xff) * 2) & 0xff);
			swapBytes(0x4c24, baseIndex + 0x00);
			swapBytes(0x4c25, baseIndex + 0x01);
			swapBytes(0x4c34, baseIndex + 0x10);
			swapBytes(0x4c35, baseIndex + 0x11);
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
		updateGhosts();
		updatePlayer();
		updateLights();
		if (memory[0x4e00] != 0) {
			drawBonusSprites();
			drawSprites();
			updateBonus();
			updateLevelState();
		}
		if ((memory[0x4e00] & 0xff) == 0x01) {
			memory[20140] = 0;
			memory[20156] = 0;
		}
	}
}
