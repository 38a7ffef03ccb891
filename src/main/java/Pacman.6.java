/*
 * Runs per-frame game logic over one shared byte array that holds the whole game state at fixed
 * offsets, with static fields carrying arguments and results between routines in place of
 * parameters. Pac-Man's move reads the joystick, probes the requested and current directions,
 * moves, re-centres in the lane and then eats a dot or energizer on the new tile, which can start
 * fright mode. Ghosts move only on frames where their speed pattern's top bit is set, turning at
 * tile centres and storing pixel and tile positions. Collisions are checked first by tile and
 * then, if needed, by pixel distance, while the sprite routines write frame numbers through poke
 * at offsets from pointerX.
 */
import javax.microedition.lcdui.CommandListener;

public class Pacman extends GameCanvas2 implements CommandListener, Runnable {
    GameRenderer drawSprite;
    // emulated memory of the original game
    private static final byte[] memory = new byte[32768];
    // per-actor speed patterns, rotated one bit per frame
    private static int[] bitHistory = new int[16];
    public int drawScore;
    private static int hardwareTimerValue;
    private static int ghostMode;
    private static int auxState;
    /**
     * Set to 2 when a collision names a ghost or when a refused move leaves Pac-Man centred; bit 1
     * picks a fixed frame in the setPacmanFrame routines when hardwareTimerValue is not 1.
     */
    private static int caughtFlags = 0;
    int[] widths;
    boolean[] enabled;
    int index;
    // working registers shared by the game routines
    private static int accumulator;
    private static int flags;
    private static int counterB;
    private static int counterC;
    private static int tempD;
    private static int tempE;
    private static int coordY;
    private static int coordX;
    /**
     * Base address that the sprite and movement helpers offset from; callers must load it before
     * calling them, because it keeps whatever the last routine stored.
     */
    private static int pointerX;
    private static int pointerY;
    private static boolean pauseGame;

    /**
     * Writes one frame byte per ghost at pointerX+2, +4, +6 and +8, so the caller must first point
     * pointerX at the sprite table. Each byte starts as 28 plus the byte at 19904. A ghost whose
     * 19884-19887 flag is set, or whose 19879-19882 flag is clear, instead gets twice its
     * 19756-19759 byte plus that base plus 32: base 0 and value 3 give 38. counterB is left
     * untouched, so applySpriteOverrides sees the caller's value.
     */
    private static void setupSprites() {
        tempD = memory[19904] & 0xff;
        accumulator = 28 + tempD;
        poke(pointerX + 2, accumulator);
        poke(pointerX + 4, accumulator);
        poke(pointerX + 6, accumulator);
        poke(pointerX + 8, accumulator);
        counterC = 32;
        if (memory[19884] != 0 || (memory[19879] & 0xff) == 0) {
            poke(pointerX + 2, (memory[19756] & 0xff) * 2 + tempD + counterC);
        }
        if (memory[19885] != 0 || (memory[19880] & 0xff) == 0) {
            poke(pointerX + 4, (memory[19757] & 0xff) * 2 + tempD + counterC);
        }
        if (memory[19886] != 0 || (memory[19881] & 0xff) == 0) {
            poke(pointerX + 6, (memory[19758] & 0xff) * 2 + tempD + counterC);
        }
        if (memory[19887] != 0 || (memory[19882] & 0xff) == 0) {
            poke(pointerX + 8, (memory[19759] & 0xff) * 2 + tempD + counterC);
        }
        applySpriteOverrides();
    }

    /**
     * Lets three special cases overwrite the frames just set. Then, when the low byte of counterB
     * is nonzero, it sets the top two bits of the bytes at 19458, 19460, 19462, 19464 and 19468;
     * startFrightMode writes 28 into the first four of these.
     */
    private static void applySpriteOverrides() {
        updateSpecialSpriteA();
        updateSpecialSpriteB();
        updateSpecialSpriteC();
        if ((counterB & 0xff) == 0) {
            return;
        }
        counterC = 192;
        memory[19458] = (byte) (memory[19458] | counterC);
        memory[19460] = (byte) (memory[19460] | counterC);
        memory[19462] = (byte) (memory[19462] | counterC);
        memory[19464] = (byte) (memory[19464] | counterC);
        memory[19468] = (byte) (memory[19468] | counterC);
    }

    /**
     * Active only when the byte at 19974 is 5 or more. Bits 0-3 of Pac-Man's Y pixel pick a base
     * of 24 for 12-15, 16 for 4-7 and 20 otherwise. Slots +4, +6, +8 and +12 get base, base+1,
     * base+2 and base+3, so Y 13 writes 24, 25, 26 and 27. Slot +10 gets 63 and the odd slots +5,
     * +7, +9 and +13 get 22, which tempD still holds on return.
     */
    private static void updateSpecialSpriteA() {
        if ((memory[19974] & 0xff) < 5) {
            return;
        }
        int frame = memory[19721] & 0xff & 0xf;
        if (frame >= 12) {
            tempD = 24;
        } else if (frame >= 8 || frame < 4) {
            tempD = 20;
        } else {
            tempD = 16;
        }
        poke(pointerX + 4, tempD);
        tempD++;
        poke(pointerX + 6, tempD);
        tempD++;
        poke(pointerX + 8, tempD);
        tempD++;
        poke(pointerX + 12, tempD);
        poke(pointerX + 10, 63);
        tempD = 22;
        poke(pointerX + 5, tempD);
        poke(pointerX + 7, tempD);
        poke(pointerX + 9, tempD);
        poke(pointerX + 13, tempD);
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
            poke(pointerX + 11, 0);
        }
        if ((memory[19975] & 0xff) < 10) {
            return;
        }
        poke(pointerX + 2, 50);
        poke(pointerX + 3, 29);
        if ((memory[19975] & 0xff) < 12) {
            return;
        }
        poke(pointerX + 2, 51);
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
            poke(pointerX + 11, 0);
        }
        if ((memory[19976] & 0xff) < 1) {
            return;
        }
        poke(pointerX + 2, memory[19904] + 8);
        if ((memory[19976] & 0xff) < 3) {
            return;
        }
        int sprite = ((memory[19713] & 0xff & 8) >> 3) + 10;
        poke(pointerX + 12, sprite);
        sprite += 2;
        poke(pointerX + 2, sprite);
        poke(pointerX + 13, 30);
    }

    /**
     * Uses the low three bits of Pac-Man's Y pixel when hardwareTimerValue is 1; otherwise it uses
     * a fixed 2 if caughtFlags bit 1 is set, else 6. Values 2-3 write 44 and values 0-1 and 4-5
     * write 46, while 6-7, or 244 in the byte at 19982, write 48. So Y 0x13 gives 3 and frame 44.
     */
    private static void setPacmanFrameVertical() {
        int frame = hardwareTimerValue == 1 ? memory[19721] & 0xff & 7 : (caughtFlags & 2) == 0 ? 6 : 2;
        if (frame < 6 && (memory[19982] & 0xff) != 244) {
            if (frame >= 4 || frame < 2) {
                poke(pointerX + 10, 46);
                return;
            }
            poke(pointerX + 10, 44);
            return;
        }
        poke(pointerX + 10, 48);
    }

    /**
     * Same selection on the X pixel at 19720, with 0 or 4 as the fixed values. Values 6-7 and 2-3
     * write 47, 4-5 write 45, and 0-1 or 244 at 19982 write 48. The fixed path therefore gives 48
     * when caughtFlags bit 1 is clear and 45 when it is set.
     */
    private static void setPacmanFrameHorizontal() {
        int frame = hardwareTimerValue == 1 ? memory[19720] & 0xff & 7 : (caughtFlags & 2) == 0 ? 0 : 4;
        if ((memory[19982] & 0xff) != 244) {
            if (frame >= 6) {
                poke(pointerX + 10, 47);
                return;
            }
            if (frame >= 4) {
                poke(pointerX + 10, 45);
                return;
            }
            if (frame >= 2) {
                poke(pointerX + 10, 47);
                return;
            }
        }
        poke(pointerX + 10, 48);
    }

    /**
     * Mirrors setPacmanFrameHorizontal on the Y pixel, with frames 174, 172 and 176.
     */
    private static void setPacmanFrameVerticalAlt() {
        int frame = hardwareTimerValue == 1 ? memory[19721] & 0xff & 7 : (caughtFlags & 2) == 0 ? 0 : 4;
        if ((memory[19982] & 0xff) != 244) {
            if (frame >= 6) {
                poke(pointerX + 10, 174);
                return;
            }
            if (frame >= 4) {
                poke(pointerX + 10, 172);
                return;
            }
            if (frame >= 2) {
                poke(pointerX + 10, 174);
                return;
            }
        }
        poke(pointerX + 10, 176);
    }

    /**
     * Mirrors setPacmanFrameVertical on the X pixel, with frames 111, 109 and 112.
     */
    private static void setPacmanFrameHorizontalAlt() {
        int frame = hardwareTimerValue == 1 ? memory[19720] & 0xff & 7 : (caughtFlags & 2) == 0 ? 6 : 2;
        if (frame < 6 && (memory[19982] & 0xff) != 244) {
            if (frame >= 4 || frame < 2) {
                poke(pointerX + 10, 111);
                return;
            }
            poke(pointerX + 10, 109);
            return;
        }
        poke(pointerX + 10, 112);
    }

    // finds a ghost sharing Pac-Man's tile, counting down from ghost 4
    private static void checkGhostCollisionByTile() {
        // A ghost is tested only while its flag at 19884 + (ghost - 1) is zero. The test compares
        // tileAddress of its tile pair at 19761 + 2*(ghost - 1) with Pac-Man's, and the first
        // match passes its number in counterB. If none match, counterB has dropped to 0 and
        // handleGhostCollision records no collision. tempE and tempD are loaded with Pac-Man's
        // tile before the comparisons.
        counterB = 4;
        tempE = memory[19769] & 0xff;
        tempD = memory[19770] & 0xff;
        if ((memory[19887] & 0xff) == 0) {
            coordX = memory[19767] & 0xff;
            coordY = memory[19768] & 0xff;
            if (tileAddress() == pacmanTileAddress()) {
                handleGhostCollision();
                return;
            }
        }
        counterB--;
        if ((memory[19886] & 0xff) == 0) {
            coordX = memory[19765] & 0xff;
            coordY = memory[19766] & 0xff;
            if (tileAddress() == pacmanTileAddress()) {
                handleGhostCollision();
                return;
            }
        }
        counterB--;
        if ((memory[19885] & 0xff) == 0) {
            coordX = memory[19763] & 0xff;
            coordY = memory[19764] & 0xff;
            if (tileAddress() == pacmanTileAddress()) {
                handleGhostCollision();
                return;
            }
        }
        counterB--;
        if ((memory[19884] & 0xff) == 0) {
            coordX = memory[19761] & 0xff;
            coordY = memory[19762] & 0xff;
            if (tileAddress() == pacmanTileAddress()) {
                handleGhostCollision();
                return;
            }
        }
        counterB--;
        handleGhostCollision();
    }

    // counterB holds the colliding ghost (0 = none)
    private static void handleGhostCollision() {
        // Both 19876 and 19877 get the ghost number, or 0 when counterB is 0;
        // checkGhostCollisionByDistance does nothing while 19876 is nonzero.
        memory[19876] = (byte) counterB;
        memory[19877] = (byte) counterB;
        if ((counterB & 0xff) == 0) {
            return;
        }
        caughtFlags = 2;
        // The fright flag for ghost n sits at 19878 + n, so ghost 1 reads 19879 and ghost 4 reads
        // 19882, the bytes startFrightMode sets to 1.
        if ((memory[19878 + (counterB & 0xff)] & 0xff) == 0) {
            return;
        }
        // frightened ghost: it gets eaten instead
        memory[19877] = 0;
        // startFrightMode resets the count at 19920. The first ghost eaten after an energizer
        // makes it 1 and passes counterB = 2 to startGhostEaten, and the second passes 3.
        memory[19920] = (byte) (memory[19920] + 1);
        counterB = memory[19920] & 0xff;
        counterB++;
        startGhostEaten();
        memory[20156] = (byte) (memory[20156] | 8);
    }

    /**
     * Runs only when the tile test found nothing (19876 is 0) and the byte at 19878 is set, which
     * startFrightMode does. Starting from ghost 4, each routine in the chain compares one ghost's
     * pixel pair with Pac-Man's at pointerX = 19720 and falls through to the next lower ghost,
     * with counterB tracking the ghost number.
     */
    private static void checkGhostCollisionByDistance() {
        if (memory[19876] != 0) {
            return;
        }
        if ((memory[19878] & 0xff) == 0) {
            return;
        }
        counterC = 4;
        counterB = 4;
        pointerX = 19720;
        if (memory[19887] != 0) {
            checkGhost3Distance();
            return;
        }
        // The unsigned byte difference ghost minus Pac-Man is below 4 only when the ghost lies 0
        // to 3 pixels at or beyond Pac-Man on that axis. Ghost 100 against Pac-Man 98 gives 2 and
        // counts, while ghost 97 gives 255 and does not. Both axes must pass.
        if ((((memory[19718] & 0xff) - (memory[pointerX + 0] & 0xff)) & 0xff) >= counterC) {
            checkGhost3Distance();
            return;
        }
        if ((((memory[19719] & 0xff) - (memory[pointerX + 1] & 0xff)) & 0xff) < counterC) {
            handleGhostCollision();
            return;
        }
        checkGhost3Distance();
    }

    /**
     * Ghost 3 step, using the flag at 19886 and the pixel pair at 19716.
     */
    private static void checkGhost3Distance() {
        counterB--;
        if (memory[19886] != 0) {
            checkGhost2Distance();
            return;
        }
        if ((((memory[19716] & 0xff) - (memory[pointerX + 0] & 0xff)) & 0xff) >= counterC) {
            checkGhost2Distance();
            return;
        }
        if ((((memory[19717] & 0xff) - (memory[pointerX + 1] & 0xff)) & 0xff) < counterC) {
            handleGhostCollision();
            return;
        }
        checkGhost2Distance();
    }

    /**
     * Ghost 2 step, using the flag at 19885 and the pixel pair at 19714.
     */
    private static void checkGhost2Distance() {
        counterB--;
        if (memory[19885] != 0) {
            checkGhost1Distance();
            return;
        }
        if ((((memory[19714] & 0xff) - (memory[pointerX + 0] & 0xff)) & 0xff) >= counterC) {
            checkGhost1Distance();
            return;
        }
        if ((((memory[19715] & 0xff) - (memory[pointerX + 1] & 0xff)) & 0xff) < counterC) {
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
        counterB--;
        if (memory[19884] != 0) {
            noGhostCollision();
            return;
        }
        if ((((memory[19712] & 0xff) - (memory[pointerX + 0] & 0xff)) & 0xff) >= counterC) {
            noGhostCollision();
            return;
        }
        if ((((memory[19713] & 0xff) - (memory[pointerX + 1] & 0xff)) & 0xff) < counterC) {
            handleGhostCollision();
            return;
        }
        noGhostCollision();
    }

    /**
     * Drops counterB from 1 to 0, so handleGhostCollision writes 0 to 19876 and 19877.
     */
    private static void noGhostCollision() {
        counterB--;
        handleGhostCollision();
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
                        // The fright flag at 19878 selects the speed pattern in bitHistory[1],
                        // otherwise bitHistory[0]; a clear top bit skips the whole frame.
                        if (memory[19878] != 0) {
                            if ((bitHistory[1] & 0x80000000) == 0) {
                                bitHistory[1] = bitHistory[1] * 2;
                                return;
                            }
                            bitHistory[1] = bitHistory[1] * 2 + 1;
                        } else {
                            if ((bitHistory[0] & 0x80000000) == 0) {
                                bitHistory[0] = bitHistory[0] * 2;
                                return;
                            }
                            bitHistory[0] = bitHistory[0] * 2 + 1;
                        }
                        memory[19870] = memory[19982];
                        counterC = 0;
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
                        if (((joystick = readJoystick()) & 2) == 0) {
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
                        // (code 1). A request leaves counterB at 0. With no input, the current
                        // vector at 19740 is copied into the requested one at 19750 and counterB
                        // is set to 1.
                        if (((joystick = readJoystick()) & 2) == 0) {
                            memory[19772] = 2;
                            memory[19750] = memory[13059];
                            memory[19751] = memory[13060];
                            counterB = 0;
                        } else if ((joystick & 4) == 0) {
                            memory[19772] = 0;
                            memory[19750] = memory[13055];
                            memory[19751] = memory[13056];
                            counterB = 0;
                        } else if ((joystick & 1) == 0) {
                            memory[19772] = 3;
                            memory[19750] = memory[13061];
                            memory[19751] = memory[13062];
                            counterB = 0;
                        } else if ((joystick & 8) == 0) {
                            memory[19772] = 1;
                            memory[19750] = memory[13057];
                            memory[19751] = memory[13058];
                            counterB = 0;
                        } else {
                            memory[19750] = memory[19740];
                            memory[19751] = memory[19741];
                            counterB = 1;
                        }
                        // probeDirection checks the requested vector from Pac-Man's tile at 19769;
                        // an accumulator with both top bits set marks the move as refused.
                        pointerX = 19750;
                        pointerY = 19769;
                        probeDirection();
                        if ((accumulator & 0xc0) != 192) {
                            state = 6464;
                            continue;
                        }
                        // After a refused new request, counterB wraps to 255 and 6422 falls back
                        // to the current direction. With no input it reaches 0, and Pac-Man stops
                        // via caughtFlags = 2 once he is at 4 on the axis chosen by bit 0 of the
                        // direction code at 19760.
                        counterB--;
                        if ((counterB & 0xff) != 0) {
                            state = 6422;
                            continue;
                        }
                        if ((memory[19760] & 0xff & 1) == 0) {
                            if ((memory[19721] & 0xff & 7) == 4) {
                                caughtFlags = 2;
                                return;
                            }
                            state = 6464;
                            continue;
                        }
                        if ((memory[19720] & 0xff & 7) == 4) {
                            caughtFlags = 2;
                            return;
                        }
                        state = 6464;
                        continue;
                    }
                case 6422:
                    // The current vector is probed next. If it is refused too, Pac-Man stops when
                    // centred; otherwise he keeps moving the old way.
                    pointerX = 19740;
                    probeDirection();
                    if ((accumulator & 0xc0) != 192) {
                        state = 6480;
                        continue;
                    }
                    if ((memory[19760] & 0xff & 1) == 0) {
                        if ((memory[19721] & 0xff & 7) == 4) {
                            caughtFlags = 2;
                            return;
                        }
                        state = 6480;
                        continue;
                    }
                    if ((memory[19720] & 0xff & 7) == 4) {
                        caughtFlags = 2;
                        return;
                    }
                    state = 6480;
                    continue;
                case 6464:
                    // Commits the requested vector as current. The direction code at 19760 is
                    // replaced only when counterB entered as 0 (0 becomes 255), not when it
                    // entered as 1 for no input.
                    memory[19740] = memory[19750];
                    memory[19741] = memory[19751];
                    counterB--;
                    if ((counterB & 0xff) == 0) {
                        state = 6480;
                        continue;
                    }
                    memory[19760] = memory[19772];
                    // falls through
                case 6480:
                    // applyMovement leaves the new pixel position in coordX and coordY, computed
                    // from the current vector at 19740 and the position at 19720.
                    pointerX = 19740;
                    pointerY = 19720;
                    applyMovement();
                    // pull towards the centre of the lane
                    if ((memory[19760] & 0xff & 1) == 0) {
                        if ((coordX & 7) == 4) {
                            state = 6533;
                            continue;
                        }
                        if ((coordX & 7) >= 4) {
                            coordX--;
                            state = 6533;
                            continue;
                        }
                        coordX++;
                        state = 6533;
                        continue;
                    }
                    if ((coordY & 7) == 4) {
                        state = 6533;
                        continue;
                    }
                    if ((coordY & 7) >= 4) {
                        coordY--;
                        state = 6533;
                        continue;
                    }
                    coordY++;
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
            memory[19720] = (byte) coordX;
            memory[19721] = (byte) coordY;
            coordX = ((coordX & 0xff) >> 3) + 32;
            coordY = ((coordY & 0xff) >> 3) + 30;
            memory[19769] = (byte) coordX;
            memory[19770] = (byte) coordY;
            pointerX = 19903;
            // The flag set on rows outside 33-58 is read and cleared here; when it was set, no
            // bonus or dot is checked this frame.
            int pending = memory[pointerX] & 0xff;
            poke(pointerX, 0);
            if (pending != 0) {
                return;
            }
            int bonusValue;
            // The bonus check runs only while 19922 and 19924 are both nonzero and the pixel
            // position maps through tileAddress to 32916. It then scores twice from the value at
            // 19924 and sets bit 2 of 20156.
            if ((memory[19922] & 0xff) != 0 && (bonusValue = memory[19924] & 0xff) != 0) {
                coordX = memory[19720] & 0xff;
                coordY = memory[19721] & 0xff;
                if (tileAddress() == 32916) {
                    counterB = 25;
                    counterC = bonusValue;
                    addScore();
                    counterC = 21 + bonusValue;
                    counterB = 28;
                    addScore();
                    updateScoreDisplay();
                    runAt(6597);
                    refreshStatus();
                    memory[20156] = (byte) (memory[20156] | 4);
                }
            }
            // Resets the stall counter to 255, so the next frame moves unless a dot below
            // overrides it.
            memory[19869] = -1;
            coordX = memory[19769] & 0xff;
            coordY = memory[19770] & 0xff;
            alignPacmanPosition();
            int tile;
            // Tile codes 16 and 20 are the only edible ones. The tile is then overwritten with 64
            // so it cannot be eaten again.
            if ((tile = memory[tileAddress()] & 0xff) != 16 && tile != 20) {
                return;
            }
            // a dot or an energizer was eaten
            pointerX = 19982;
            poke(pointerX, memory[pointerX] + 1);
            // Code 16 gives points 0, scored as counterC 0 and stalled with 1. Code 20 gives
            // points 2, scored as counterC 1 and stalled with 3*2 = 6, the value checkEnergizer
            // tests for.
            int points = (tile & 0xf) >> 1;
            poke(tileAddress(), 64);
            counterB = 25;
            counterC = points >> 1;
            addScore();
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
     * readGhostFlags is called with accumulator 5, and a clear bit 0 in flags queues sound 23. The
     * queued vector at 19750 is applied from the position at 19730, and the requested vector and
     * code then become current before the normal step.
     */
    private static void turnPacman() {
        accumulator = 5;
        readGhostFlags();
        if ((flags & 1) == 0) {
            queueSound(23, 0);
        }
        pointerX = 19750;
        pointerY = 19730;
        applyMovement();
        memory[19730] = (byte) coordX;
        memory[19731] = (byte) coordY;
        memory[19740] = memory[19750];
        memory[19741] = memory[19751];
        memory[19760] = memory[19772];
        stepPacman();
    }

    private static void stepPacman() {
        pointerX = 19740;
        pointerY = 19720;
        applyMovement();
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
        // that handleGhostCollision uses to grow counterB.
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
        poke(19458, 28);
        poke(19460, 28);
        poke(19462, 28);
        poke(19464, 28);
        poke(19459, 17);
        poke(19461, 17);
        poke(19463, 17);
        poke(19465, 17);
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
     * it from collisions. Loads the ghost's tile pair from 19761 before selectGhostCounter and
     * updateGhostMode.
     */
    private static void moveGhost1() {
        if ((memory[19872] & 0xff) == 0) {
            return;
        }
        if (memory[19884] != 0) {
            return;
        }
        updateGhostRelease();
        coordX = memory[19761] & 0xff;
        coordY = memory[19762] & 0xff;
        selectGhostCounter(19865);
        updateGhostMode();
        // the top bit of the speed pattern decides whether the ghost moves this frame
        if (memory[19865] != 0) {
            if ((bitHistory[6] & 0x80000000) == 0) {
                bitHistory[6] = bitHistory[6] * 2;
                return;
            }
            bitHistory[6] = bitHistory[6] * 2 + 1;
        } else if (memory[19879] != 0) {
            if ((bitHistory[5] & 0x80000000) == 0) {
                bitHistory[5] = bitHistory[5] * 2;
                return;
            }
            bitHistory[5] = bitHistory[5] * 2 + 1;
        } else if (memory[19895] != 0) {
            if ((bitHistory[2] & 0x80000000) == 0) {
                bitHistory[2] = bitHistory[2] * 2;
                return;
            }
            bitHistory[2] = bitHistory[2] * 2 + 1;
        } else if (memory[19894] != 0) {
            if ((bitHistory[3] & 0x80000000) == 0) {
                bitHistory[3] = bitHistory[3] * 2;
                return;
            }
            bitHistory[3] = bitHistory[3] * 2 + 1;
        } else {
            if ((bitHistory[4] & 0x80000000) == 0) {
                bitHistory[4] = bitHistory[4] * 2;
                return;
            }
            bitHistory[4] = bitHistory[4] * 2 + 1;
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
     * With flags bit 0 clear, a frightened ghost queues sound 12; otherwise sound 8 is queued
     * unless the aligned tile from 19722 reads 26. After chooseGhost1Direction, the vector at
     * 19742 is applied from 19722 and becomes current in 19732, and the byte at 19756 is copied to
     * 19752 before stepping.
     */
    private static void turnGhost1() {
        accumulator = 1;
        readGhostFlags();
        if ((flags & 1) == 0) {
            if (memory[19879] != 0) {
                queueSound(12, 0);
            } else {
                coordX = memory[19722] & 0xff;
                coordY = memory[19723] & 0xff;
                alignGhostPosition();
                if ((memory[tileAddress()] & 0xff) != 26) {
                    queueSound(8, 0);
                }
            }
        }
        chooseGhost1Direction();
        pointerX = 19742;
        pointerY = 19722;
        applyMovement();
        memory[19722] = (byte) coordX;
        memory[19723] = (byte) coordY;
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
        pointerX = 19732;
        pointerY = 19712;
        applyMovement();
        memory[19712] = (byte) coordX;
        memory[19713] = (byte) coordY;
        coordX = ((coordX & 0xff) >> 3) + 32;
        coordY = ((coordY & 0xff) >> 3) + 30;
        memory[19761] = (byte) coordX;
        memory[19762] = (byte) coordY;
    }

    /**
     * Unlike ghost 1, it needs 19873 to equal exactly 1 and calls no updateGhostRelease. It uses
     * three patterns: 19866 picks bitHistory[9], fright flag 19880 picks [8], and otherwise [7].
     */
    private static void moveGhost2() {
        if (memory[19873] != 1) {
            return;
        }
        if (memory[19885] != 0) {
            return;
        }
        coordX = memory[19763] & 0xff;
        coordY = memory[19764] & 0xff;
        selectGhostCounter(19866);
        updateGhostMode();
        if (memory[19866] != 0) {
            if ((bitHistory[9] & 0x80000000) == 0) {
                bitHistory[9] = bitHistory[9] * 2;
                return;
            }
            bitHistory[9] = bitHistory[9] * 2 + 1;
        } else if (memory[19880] != 0) {
            if ((bitHistory[8] & 0x80000000) == 0) {
                bitHistory[8] = bitHistory[8] * 2;
                return;
            }
            bitHistory[8] = bitHistory[8] * 2 + 1;
        } else {
            if ((bitHistory[7] & 0x80000000) == 0) {
                bitHistory[7] = bitHistory[7] * 2;
                return;
            }
            bitHistory[7] = bitHistory[7] * 2 + 1;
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
     * Mirrors turnGhost1 for ghost 2: sounds 13 and 9, the vector at 19744 applied from 19724, and
     * 19757 copied to 19753.
     */
    private static void turnGhost2() {
        accumulator = 2;
        readGhostFlags();
        if ((flags & 1) == 0) {
            if (memory[19880] != 0) {
                queueSound(13, 0);
            } else {
                coordX = memory[19724] & 0xff;
                coordY = memory[19725] & 0xff;
                alignGhostPosition();
                if ((memory[tileAddress()] & 0xff) != 26) {
                    queueSound(9, 0);
                }
            }
        }
        chooseGhost2Direction();
        pointerX = 19744;
        pointerY = 19724;
        applyMovement();
        memory[19724] = (byte) coordX;
        memory[19725] = (byte) coordY;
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
        pointerX = 19734;
        pointerY = 19714;
        applyMovement();
        memory[19714] = (byte) coordX;
        memory[19715] = (byte) coordY;
        coordX = ((coordX & 0xff) >> 3) + 32;
        coordY = ((coordY & 0xff) >> 3) + 30;
        memory[19763] = (byte) coordX;
        memory[19764] = (byte) coordY;
    }
}
