/*
 * Runs per-frame game logic over one shared byte array, keeping all state at fixed addresses that
 * are read unsigned with & 255 and written back as truncated bytes. Helpers exchange arguments and
 * results through static fields such as accumulator, posX, posY, baseIndex, cellAddress, colX and
 * menuEnter rather than through parameters, so each caller must set them right before a call and
 * store them right after. updateFrame drives a frame: it always runs the state machine keyed by
 * the byte at 19877 and runs gameplay only while that byte is zero. drawSprites copies actor
 * coordinates into the block at 19456 and then picks the player frame.
 */
import javax.microedition.lcdui.CommandListener;

public class Pacman extends GameCanvas2 implements CommandListener, Runnable {

	GameRenderer drawSprite;
	
	// Emulated machine memory the game logic reads and writes.
	private static final byte[] memory = new byte[32768];

	/**
	 * The static fields below act as shared registers; any helper call may overwrite them, so a
	 * value must be consumed before the next call.
	 */
	private static int cursorY;

	private static int maxX;
	String[][] labels;
	int[] widths;
	boolean[] enabled;
	int index;
	/**
	 * Set to true only in startGameLoop.
	 */
	private static boolean drawn = false;

	private static int accumulator;
	private static int count;
	private static int dataValue;
	private static int menuEnter;
	private static int colX;
	private static int posY;
	private static int posX;
	private static int dataOffset;
	private static int baseIndex;
	private static int cellAddress;
	public static int keyMask;
	private static int flashTimer2;
	private static int animFrame;
	private static int animTicks;
	private static int hitCount;
	private static int inputA;
	private static int bonusTimer3;
	private static int inputC;
	private static int countGhosts;
	private static boolean gameFlag1;
	private static boolean gameFlag2;
	private static boolean gameFlag3;
	private static int extraCounter;

	/**
	 * Writes count (25, or 0 when the byte at 19970 is 34) to 19459, 19461, 19463 and 19465, each
	 * only when its flag at 19884 to 19887 is nonzero.
	 */
	private static void drawGhostFlags() {
		count = 25;
		if ((memory[19970] & 255) == 34) {
			count = 0;
		}

		baseIndex = 19456;
		if (memory[19884] != 0) {
			writeMemory(baseIndex + 3, count);
		}

		if (memory[19885] != 0) {
			writeMemory(baseIndex + 5, count);
		}

		if (memory[19886] != 0) {
			writeMemory(baseIndex + 7, count);
		}

		if (memory[19887] != 0) {
			writeMemory(baseIndex + 9, count);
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
	 * sets baseIndex and cellAddress, and afterwards it stores posX and posY at the slot's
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
			baseIndex = 13061;
			cellAddress = 19712;
			computeTargetPos();
			memory[19712] = (byte) posX;
			memory[19713] = (byte) posY;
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
				accumulator = memory[19714] & 255;
				if ((accumulator & 255) == 120) {
					doTurn2();
				}

				if ((accumulator & 255) == 128) {
					doTurn2();
				}

				memory[19753] = memory[19757];
				baseIndex = 19744;
				cellAddress = 19714;
				computeTargetPos();
				memory[19714] = (byte) posX;
				memory[19715] = (byte) posY;
			} else {
				baseIndex = 13061;
				cellAddress = 19714;
				computeTargetPos();
				memory[19714] = (byte) posX;
				memory[19715] = (byte) posY;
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
				accumulator = memory[19716] & 255;
				if ((accumulator & 255) == 120) {
					doTurn3();
				}

				if ((accumulator & 255) == 128) {
					doTurn3();
				}

				memory[19754] = memory[19758];
				baseIndex = 19746;
				cellAddress = 19716;
				computeTargetPos();
				memory[19716] = (byte) posX;
				memory[19717] = (byte) posY;
			} else if ((memory[19874] & 255) == 3) {
				baseIndex = 13055;
				cellAddress = 19716;
				computeTargetPos();
				memory[19716] = (byte) posX;
				memory[19717] = (byte) posY;
				memory[19754] = 0;
				memory[19758] = 0;
				if ((memory[19717] & 255) == 128) {
					memory[19874] = 2;
				}
			} else {
				baseIndex = 13061;
				cellAddress = 19716;
				computeTargetPos();
				memory[19716] = (byte) posX;
				memory[19717] = (byte) posY;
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
				accumulator = memory[19718] & 255;
				if ((accumulator & 255) == 120) {
					doTurn4();
				}

				if ((accumulator & 255) == 128) {
					doTurn4();
				}

				memory[19755] = memory[19759];
				baseIndex = 19748;
				cellAddress = 19718;
				computeTargetPos();
				memory[19718] = (byte) posX;
				memory[19719] = (byte) posY;
			} else if ((memory[19875] & 255) == 3) {
				baseIndex = 13059;
				cellAddress = 19718;
				computeTargetPos();
				memory[19718] = (byte) posX;
				memory[19719] = (byte) posY;
				memory[19755] = 2;
				memory[19759] = 2;
				if ((memory[19719] & 255) == 128) {
					memory[19875] = 2;
				}
			} else {
				baseIndex = 13061;
				cellAddress = 19718;
				computeTargetPos();
				memory[19718] = (byte) posX;
				memory[19719] = (byte) posY;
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
	 * Stops once the step byte at 19905 reaches 7. The counter pair is loaded into posX and posY
	 * around incrementTimer4 and written back before the comparison, so it advances even on frames
	 * that return early.
	 */
	private static void movePlayer() {
		if (memory[19878] != 0) {
			return;
		}

		if ((memory[19905] & 255) == 7) {
			return;
		}

		posX = memory[19906] & 255;
		posY = memory[19907] & 255;
		incrementTimer4();
		memory[19906] = (byte) posX;
		memory[19907] = (byte) posY;
		// The step indexes a table of two-byte entries at 19846; for example, step 2 reads 19850
		// and 19851 into colX and menuEnter.
		accumulator = (memory[19905] & 255) * 2;
		baseIndex = 19846 + (accumulator & 255);
		colX = memory[baseIndex + 0] & 255;
		menuEnter = memory[baseIndex + 1] & 255;
		if (getTimer4() != getTimer3()) {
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
	private static void updateSpeedBits() {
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
		int unusedIndex = 0;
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
		setTimer4(3833);
		scanBlankRows();
	}

	/**
	 * Tests only the low byte of dataOffset.
	 */
	private static void updateStage() {
		if ((dataOffset & 255) != 0) {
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
	 * The second setSpriteRegs call is skipped only when 19968 holds exactly 1.
	 */
	private static void drawStatusBar() {
		setSpriteRegs(28, 155);
		if ((memory[19968] & 255) == 1) {
			return;
		}

		setSpriteRegs(28, 162);
	}

	/**
	 * The order matters. checkGhostCollision can set 19876, and the early return then skips the
	 * input and move steps for the rest of that frame.
	 */
	private static void updateFrame() {
		dispatchState();
		if (memory[19877] != 0) {
			return;
		}

		tickTimers();
		updateFirstGhost();
		updateSecondGhost();
		updateThirdGhost();
		updateFourthGhost();
		if (memory[19876] != 0) {
			runDeathSequence();
		} else {
			updatePacman();
			checkGhostCollision();
			if (memory[19876] != 0) {
				return;
			}

			updatePlayer1Input();
			updatePlayer1Move();
			updatePlayer2Input();
			updatePlayer2Move();
			updateRemainingActors();
			if (memory[19972] == 3) {
				resetAfterDeath();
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
	private static void tickTimers() {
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
	 * State 1 steers home until getTimer4 equals 32868. State 2 moves with base 13057 until X is
	 * 128, then resets the slot's bytes and tries clearPauseBit.
	 */
	private static void updateFirstGhost() {
		if ((memory[19884] & 255) == 1) {
			steerGhost1Home();
			posX = memory[19712] & 255;
			posY = memory[19713] & 255;
			if (getTimer4() != 32868) {
				return;
			}

			memory[19884] = (byte) (memory[19884] + 1);
		} else if ((memory[19884] & 255) == 2) {
			baseIndex = 13057;
			cellAddress = 19712;
			computeTargetPos();
			memory[19712] = (byte) posX;
			memory[19713] = (byte) posY;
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
			clearPauseBit();
		}

	}

	private static void updateSecondGhost() {
		if ((memory[19885] & 255) == 1) {
			steerGhost2Home();
			posX = memory[19714] & 255;
			posY = memory[19715] & 255;
			if (getTimer4() != 32868) {
				return;
			}

			memory[19885] = (byte) (memory[19885] + 1);
		} else if ((memory[19885] & 255) == 2) {
			baseIndex = 13057;
			cellAddress = 19714;
			computeTargetPos();
			memory[19714] = (byte) posX;
			memory[19715] = (byte) posY;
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
			clearPauseBit();
		}

	}

	private static void updateThirdGhost() {
		if ((memory[19886] & 255) == 1) {
			steerGhost3Home();
			posX = memory[19716] & 255;
			posY = memory[19717] & 255;
			if (getTimer4() != 32868) {
				return;
			}

			memory[19886] = (byte) (memory[19886] + 1);
		} else if ((memory[19886] & 255) == 2) {
			baseIndex = 13057;
			cellAddress = 19716;
			computeTargetPos();
			memory[19716] = (byte) posX;
			memory[19717] = (byte) posY;
			memory[19754] = 1;
			memory[19758] = 1;
			if ((memory[19716] & 255) != 128) {
				return;
			}

			// Unlike the first two slots, this slot goes on to state 3, which moves with base
			// 13059 until Y reaches 144.
			memory[19886] = (byte) (memory[19886] + 1);
		} else if ((memory[19886] & 255) == 3) {
			baseIndex = 13059;
			cellAddress = 19716;
			computeTargetPos();
			memory[19716] = (byte) posX;
			memory[19717] = (byte) posY;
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
			clearPauseBit();
		}

	}

	private static void updateFourthGhost() {
		if ((memory[19887] & 255) == 1) {
			steerGhost4Home();
			posX = memory[19718] & 255;
			posY = memory[19719] & 255;
			if (getTimer4() != 32868) {
				return;
			}

			memory[19887] = (byte) (memory[19887] + 1);
		} else if ((memory[19887] & 255) == 2) {
			baseIndex = 13057;
			cellAddress = 19718;
			computeTargetPos();
			memory[19718] = (byte) posX;
			memory[19719] = (byte) posY;
			memory[19755] = 1;
			memory[19759] = 1;
			if ((memory[19718] & 255) != 128) {
				return;
			}

			// State 3 here uses base 13055 and ends when Y reaches 112.
			memory[19887] = (byte) (memory[19887] + 1);
		} else if ((memory[19887] & 255) == 3) {
			baseIndex = 13055;
			cellAddress = 19718;
			computeTargetPos();
			memory[19718] = (byte) posX;
			memory[19719] = (byte) posY;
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
			clearPauseBit();
		}

	}

	/**
	 * Clears bit 6 of 20140 (the mask -65 is ~64) only after all four slot states are zero.
	 * startDeath sets this bit.
	 */
	private static void clearPauseBit() {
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
	private static void runDeathSequence() {
		if ((memory[19921] & 255) == 0 || (memory[19921] & 255) == 2) {
			accumulator = (memory[19876] & 255) * 2;
			setTimer4(19456 + (accumulator & 255));
			if (memory[19921] != 0) {
				startDeath();
			} else {
				count = (memory[19920] & 255) + 39;
				writeMemory(getTimer4(), count);
				incrementTimer4();
				writeMemory(getTimer4(), 24);
				memory[19467] = 0;
				setTimer4(4719);
				scanBlankRows();
				advanceDeathPhase();
			}
		}
	}

	private static void advanceDeathPhase() {
		memory[19921] = (byte) (memory[19921] + 1);
	}

	/**
	 * Copies the value at 19876 into the countdown at 19883, which tickTimers later turns into one
	 * slot flag. It then clears 19876 and the phase, and sets bit 6 of 20140.
	 */
	private static void startDeath() {
		writeMemory(getTimer4(), 32);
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
	private static void dispatchState() {
		switch (memory[19877] & 255) {
		case 1:
			checkStartKey();
			break;
		case 2:
			checkStartKey();
			break;
		case 3:
			checkStartKey();
			break;
		case 4:
			checkStartKey();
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
			startGameLoop();
		}

	}

	/**
	 * The counter pair at 19909 and 19910 is shared with the intro steps. The state moves to 5
	 * only when the counter equals 120 exactly.
	 */
	private static void checkStartKey() {
		posX = memory[19909] & 255;
		posY = memory[19910] & 255;
		incrementTimer4();
		memory[19909] = (byte) posX;
		memory[19910] = (byte) posY;
		if (getTimer4() != 120) {
			return;
		}

		memory[19877] = 5;
	}

	private static void showLevelTitle() {
		setTimer4(0);
		setPositions();
		accumulator = 52;
		setTimer3(180);
		advanceIntroState();
	}

	/**
	 * Stores the step value from accumulator at 19466 and moves to the next state when the shared
	 * counter reaches the target from setTimer3. The targets rise by 15 per step (30 for the
	 * last), so the counter's next target is always ahead of it.
	 */
	private static void advanceIntroState() {
		dataValue = accumulator;
		memory[19466] = (byte) dataValue;
		posX = memory[19909] & 255;
		posY = memory[19910] & 255;
		incrementTimer4();
		memory[19909] = (byte) posX;
		memory[19910] = (byte) posY;
		if (getTimer4() != getTimer3()) {
			return;
		}

		memory[19877] = (byte) (memory[19877] + 1);
	}

	private static void drawTitleFrame() {
		memory[20156] = (byte) (memory[20156] | 16);
		accumulator = 53;
		setTimer3(195);
		advanceIntroState();
	}

	private static void showIntroStep7() {
		accumulator = 54;
		setTimer3(210);
		advanceIntroState();
	}

	private static void showIntroStep8() {
		accumulator = 55;
		setTimer3(225);
		advanceIntroState();
	}

	private static void showIntroStep9() {
		accumulator = 56;
		setTimer3(240);
		advanceIntroState();
	}

	private static void showIntroStep10() {
		accumulator = 57;
		setTimer3(255);
		advanceIntroState();
	}

	private static void showIntroStep11() {
		accumulator = 58;
		setTimer3(270);
		advanceIntroState();
	}

	private static void showIntroStep12() {
		accumulator = 59;
		setTimer3(285);
		advanceIntroState();
	}

	private static void showIntroStep13() {
		accumulator = 60;
		setTimer3(300);
		advanceIntroState();
	}

	private static void showIntroStep14() {
		accumulator = 61;
		setTimer3(315);
		advanceIntroState();
	}

	private static void showIntroStep15() {
		memory[20156] = 32;
		accumulator = 62;
		setTimer3(345);
		advanceIntroState();
	}

	/**
	 * At count 440, decrements 19988 and 19989, calls resetPositions, and increments 19972, which
	 * updateFrame tests for 3.
	 */
	private static void startGameLoop() {
		drawn = true;
		memory[19466] = 63;
		posX = memory[19909] & 255;
		posY = memory[19910] & 255;
		incrementTimer4();
		memory[19909] = (byte) posX;
		memory[19910] = (byte) posY;
		if (getTimer4() != 440) {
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
	private static void resetAfterDeath() {
		if ((memory[19878] & 255) == 0) {
			return;
		}

		if ((memory[19879] & 255 | memory[19880] & 255 | memory[19881] & 255 | memory[19882] & 255) != 0) {
			posX = memory[19915] & 255;
			posY = memory[19916] & 255;
			setTimer4(getTimer4() - 1);
			memory[19915] = (byte) posX;
			memory[19916] = (byte) posY;
			if (getTimer4() != 0) {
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
	private static void checkPelletCollision() {
		if ((memory[19982] & 255) != (memory[19870] & 255)) {
			memory[19863] = 0;
			memory[19864] = 0;
		} else {
			posX = memory[19863] & 255;
			posY = memory[19864] & 255;
			incrementTimer4();
			memory[19863] = (byte) posX;
			memory[19864] = (byte) posY;
			colX = memory[19861] & 255;
			menuEnter = memory[19862] & 255;
			if (getTimer4() != getTimer3()) {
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

	private static void drawSprites() {
		count = 0;
		colX = 9;
		dataValue = 7;
		menuEnter = 6;
		baseIndex = 19456;
		// ~x + 9 evaluates to 8 - x, so 100 gives -92. The odd offsets get mirrored X values and
		// the even offsets get Y plus 6 or 7.
		writeMemory(baseIndex + 19, ~(memory[19712] & 255) + colX);
		writeMemory(baseIndex + 18, (memory[19713] & 255) + menuEnter);
		writeMemory(baseIndex + 21, ~(memory[19714] & 255) + colX);
		writeMemory(baseIndex + 20, (memory[19715] & 255) + menuEnter);
		writeMemory(baseIndex + 23, ~(memory[19716] & 255) + colX);
		writeMemory(baseIndex + 22, (memory[19717] & 255) + dataValue);
		writeMemory(baseIndex + 25, ~(memory[19718] & 255) + colX);
		writeMemory(baseIndex + 24, (memory[19719] & 255) + dataValue);
		writeMemory(baseIndex + 27, ~(memory[19720] & 255) + colX);
		writeMemory(baseIndex + 26, (memory[19721] & 255) + dataValue);
		writeMemory(baseIndex + 29, ~(memory[19922] & 255) + colX);
		writeMemory(baseIndex + 28, (memory[19923] & 255) + dataValue);
		drawPlayerFrame();
	}

	private static void drawPlayerFrame() {
		if (memory[19877] != 0) {
			finishPlayerFrame();
		} else if (memory[19876] != 0) {
			setDyingFrame();
		} else {
			// drawSprites zeroed count, so the bit logic below runs only if a direction handler
			// leaves count nonzero.
			switch (memory[19760] & 255) {
			case 0:
				setFrameForDirection0();
				break;
			case 1:
				setFrameForDirection1();
				break;
			case 2:
				setFrameForDirection2();
				break;
			case 3:
				setFrameForDirection3();
			}

			if ((count & 255) == 0) {
				finishPlayerFrame();
			} else {
				dataValue = 192;
				accumulator = memory[19466] & 255;
				menuEnter = accumulator;
				// If neither bit 7 nor bit 6 of 19466 is set, both are set. Otherwise, direction 2
				// needs bit 7 and direction 3 needs bit 6, and XOR with 192 swaps them. For
				// example, 191 becomes 127.
				if ((accumulator & dataValue & 255) == 0) {
					accumulator = menuEnter | dataValue;
					saveDirection();
				} else {
					accumulator = memory[19760] & 255;
					if ((accumulator & 255) == 2) {
						if ((menuEnter & 128) == 0) {
							finishPlayerFrame();
						} else {
							accumulator = menuEnter ^ dataValue;
							saveDirection();
						}
					} else if ((accumulator & 255) != 3) {
						finishPlayerFrame();
					} else if ((menuEnter & 64) == 0) {
						finishPlayerFrame();
					} else {
						accumulator = menuEnter ^ dataValue;
						saveDirection();
					}
				}
			}
		}
	}

	/**
	 * Every path of drawPlayerFrame ends in finishPlayerFrame, either directly or through this
	 * method.
	 */
	private static void saveDirection() {
		memory[19466] = (byte) accumulator;
		finishPlayerFrame();
	}

}
