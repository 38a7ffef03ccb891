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
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class Pacman extends GameCanvas implements CommandListener, Runnable {
  GameRenderer renderer;
  /**
   * Chooses between the two clear rectangles in drawBackground, changing the top and height of the
   * blanked area.
   */
  private static boolean blank = false;
  /**
   * Reads mask with 0xff to get 0..255, and writes through a (byte) cast keep only the low eight
   * bits, so sums above 255 wrap.
   */
  private static final byte[] memory = new byte[0x8000];
  /**
   * One flag per cell of a 32 by 32 grid; markAllDirty sets every entry.
   */
  private static final boolean[] dirtyTiles = new boolean[1024];
  /**
   * Rotating 32-bit patterns: updatePlayer1Input uses entries 10..12 and updatePlayer2Input uses
   * 13..15, letting a move proceed only on ticks where the bit rotated out of the top was 1.
   */
  private static int[] bitHistory = new int[16];
  public int drawScore;
  private static int cursorX;
  private static int cursorY;
  private static boolean gameOverFlag = false;
  private static long clearDotsTime;
  private static Command[] commands;
  String[][] commandTable;
  int[] commandWidths;
  int commandCount;
  private static Graphics bufferGraphics = null;
  private static boolean drawn = false;
  private static boolean hideCursor = false;
  /**
   * Scratch registers shared by the static helpers: callers set them before a call and read
   * results after it, so reordering calls or inserting a helper that writes one of them changes
   * results.
   */
  private static int accumulator;
  private static int tmp2;
  private static int tmp8;
  private static int posY;
  private static int posX;
  private static int baseIndex;
  private static int cellAddress;
  private static int animTicks;
  Vector items;
  
  /**
   * Runs only while the byte at 19874 equals 1 and the byte at 19886 is 0. It records in 19867
   * whether the current tile holds 27, picks one of three patterns by that flag or the one at
   * 19881, and moves only when the outgoing top bit was 1. Example: 0x80000001 becomes 0x00000003
   * and the move runs; 0x40000000 becomes 0x80000000 and the method returns.
   */
  private static void updatePlayer1Input() {
    if ((memory[19874] & 0xff) != 1) {
      return;
    }
    if ((memory[19886] & 0xff) != 0) {
      return;
    }
    posX = memory[19765] & 0xff;
    posY = memory[19766] & 0xff;
    // checkTileAtPos writes its 0 or 1 to the address held by timer 2, so this must be set first.
    setTimer2(19867);
    checkTileAtPos();
    // Each history entry is rotated left by one bit.
    if ((memory[19867] & 0xff) != 0) {
      if ((bitHistory[12] & 0x80000000) == 0) {
        bitHistory[12] = bitHistory[12] * 2;
        return;
      }
      bitHistory[12] = bitHistory[12] * 2 + 1;
    } else if ((memory[19881] & 0xff) != 0) {
      if ((bitHistory[11] & 0x80000000) == 0) {
        bitHistory[11] = bitHistory[11] * 2;
        return;
      }
      bitHistory[11] = bitHistory[11] * 2 + 1;
    } else {
      if ((bitHistory[10] & 0x80000000) == 0) {
        bitHistory[10] = bitHistory[10] * 2;
        return;
      }
      bitHistory[10] = bitHistory[10] * 2 + 1;
    }
    updatePlayer1Move();
  }
  
  /**
   * Turning happens only at the middle of an 8-pixel cell: when the delta at 19736 is nonzero the
   * first coordinate (19716) must have low three bits equal to 4, otherwise the second coordinate
   * (19717) is checked. Off centre the actor just steps by its current delta.
   */
  private static void updatePlayer1Move() {
    if ((memory[19736] & 0xff) != 0) {
      if ((memory[19716] & 0xff & 7) == 4) {
        turnPlayer1();
        return;
      }
      updatePlayer1Tile();
      return;
    }
    if ((memory[19717] & 0xff & 7) != 4) {
      updatePlayer1Tile();
      return;
    }
    turnPlayer1();
  }
  
  /**
   * Tests the coordinate at 19727 against the walkable band and may set a target entry, then adds
   * the delta at 19746 to the cell position at 19726 and copies 19746/19747 and 19758 into the
   * pixel delta 19736/19737 and 19754 before the pixel step.
   */
  private static void turnPlayer1() {
    // checkWalkable doubles this to 6, so it inspects 19721 + 6 = 19727, the second byte of the
    // pair at 19726.
    accumulator = 3;
    checkWalkable();
    // Bit 0 of tmp2 is clear only when that coordinate lies in 33..58; outside that band no target
    // entry is set.
    if ((tmp2 & 1) == 0) {
      if ((memory[19881] & 0xff) != 0) {
        setTimer4Entry(14, 0);
      } else {
        posX = memory[19726] & 0xff;
        posY = memory[19727] & 0xff;
        loadCellAtPosB();
        // 26 is one of the values drawHud writes into the map at 17472, which loadCellAtPosB
        // indexes.
        if ((memory[getTimer4()] & 0xff) != 26) {
          setTimer4Entry(10, 0);
        }
      }
    }
    // Runs before the position update so a pending request at 19891 can rewrite 19746/19747 and
    // 19758 first.
    tryTurn3();
    baseIndex = 19746;
    cellAddress = 19726;
    computeTargetPos();
    memory[19726] = (byte) posX;
    memory[19727] = (byte) posY;
    memory[19736] = memory[19746];
    memory[19737] = memory[19747];
    memory[19754] = memory[19758];
    updatePlayer1Tile();
  }
  
  /**
   * Adds the delta at 19736/19737 to the pixel position at 19716/19717, then derives tile
   * coordinates by dividing by 8 and adding 32 and 30. A delta byte of 255 acts as -1: 124 + 255 =
   * 379 is stored as 123, giving tile column (123 >> 3) + 32 = 47.
   */
  private static void updatePlayer1Tile() {
    baseIndex = 19736;
    cellAddress = 19716;
    computeTargetPos();
    memory[19716] = (byte) posX;
    memory[19717] = (byte) posY;
    // The mask applies the same 8-bit wrap as the byte stores above before dividing.
    posX = ((posX & 0xff) >> 3) + 32;
    posY = ((posY & 0xff) >> 3) + 30;
    memory[19765] = (byte) posX;
    memory[19766] = (byte) posY;
  }
  
  /**
   * Same steps as updatePlayer1Input for the second actor: gates 19875 and 19887, tile coordinates
   * 19767/19768, flag 19868, extra flag 19882 and patterns 13..15.
   */
  private static void updatePlayer2Input() {
    if ((memory[19875] & 0xff) != 1) {
      return;
    }
    if ((memory[19887] & 0xff) != 0) {
      return;
    }
    posX = memory[19767] & 0xff;
    posY = memory[19768] & 0xff;
    setTimer2(19868);
    checkTileAtPos();
    if ((memory[19868] & 0xff) != 0) {
      if ((bitHistory[15] & 0x80000000) == 0) {
        bitHistory[15] = bitHistory[15] * 2;
        return;
      }
      bitHistory[15] = bitHistory[15] * 2 + 1;
    } else if ((memory[19882] & 0xff) != 0) {
      if ((bitHistory[14] & 0x80000000) == 0) {
        bitHistory[14] = bitHistory[14] * 2;
        return;
      }
      bitHistory[14] = bitHistory[14] * 2 + 1;
    } else {
      if ((bitHistory[13] & 0x80000000) == 0) {
        bitHistory[13] = bitHistory[13] * 2;
        return;
      }
      bitHistory[13] = bitHistory[13] * 2 + 1;
    }
    updatePlayer2Move();
  }
  
  /**
   * Mirror of updatePlayer1Move using delta 19738 and position 19718/19719.
   */
  private static void updatePlayer2Move() {
    if ((memory[19738] & 0xff) != 0) {
      if ((memory[19718] & 0xff & 7) == 4) {
        turnPlayer2();
        return;
      }
      updatePlayer2Tile();
      return;
    }
    if ((memory[19719] & 0xff & 7) != 4) {
      updatePlayer2Tile();
      return;
    }
    turnPlayer2();
  }
  
  /**
   * Mirror of turnPlayer1 with every address two higher and tryTurn4; accumulator 4 makes
   * checkWalkable inspect 19729.
   */
  private static void turnPlayer2() {
    accumulator = 4;
    checkWalkable();
    if ((tmp2 & 1) == 0) {
      if ((memory[19882] & 0xff) != 0) {
        setTimer4Entry(15, 0);
      } else {
        posX = memory[19728] & 0xff;
        posY = memory[19729] & 0xff;
        loadCellAtPosB();
        if ((memory[getTimer4()] & 0xff) != 26) {
          setTimer4Entry(11, 0);
        }
      }
    }
    tryTurn4();
    baseIndex = 19748;
    cellAddress = 19728;
    computeTargetPos();
    memory[19728] = (byte) posX;
    memory[19729] = (byte) posY;
    memory[19738] = memory[19748];
    memory[19739] = memory[19749];
    memory[19755] = memory[19759];
    updatePlayer2Tile();
  }
  
  /**
   * Mirror of updatePlayer1Tile; results go to 19718/19719 and 19767/19768.
   */
  private static void updatePlayer2Tile() {
    baseIndex = 19738;
    cellAddress = 19718;
    computeTargetPos();
    memory[19718] = (byte) posX;
    memory[19719] = (byte) posY;
    posX = ((posX & 0xff) >> 3) + 32;
    posY = ((posY & 0xff) >> 3) + 30;
    memory[19767] = (byte) posX;
    memory[19768] = (byte) posY;
  }
  
  /**
   * Takes an index in accumulator and inspects the byte at 19721 + 2 * index. Value 29 is replaced
   * by 61 and 62 by 30, both then reported as outside; bit 0 of tmp2 ends clear only for 33..58
   * and set otherwise. accumulator keeps the doubled value afterwards.
   */
  private static void checkWalkable() {
    accumulator *= 2;
    int addr = 19721 + (accumulator & 0xff);
    if ((memory[addr] & 0xff) == 29) {
      writeMemory(addr, 61);
    } else if ((memory[addr] & 0xff) == 62) {
      writeMemory(addr, 30);
    } else if ((memory[addr] & 0xff) >= 33 && (memory[addr] & 0xff) < 59) {
      tmp2 &= ~1;
      return;
    }
    tmp2 |= 1;
  }
  
  /**
   * Consumes the one-shot flag at 19889. It stores at 19756 the code from 19752 with bit 1
   * flipped, pairing 0 with 2 and 1 with 3, passes it to drawSprite, then saves posX/posY as left
   * by that call into 19742/19743. Only when 0x4E02 holds 34 are posX/posY and tmp8 also written
   * to 19732/19733 and 19752.
   */
  private static void applyTurn1() {
    if ((memory[19889] & 0xff) == 0) {
      return;
    }
    memory[19889] = 0;
    memory[19756] = (byte) (memory[19752] ^ 2);
    drawSprite(0x32FF, memory[19756] & 0xff);
    memory[19742] = (byte) posX;
    memory[19743] = (byte) posY;
    if ((memory[0x4E02] & 0xff) != 34) {
      return;
    }
    memory[19732] = (byte) posX;
    memory[19733] = (byte) posY;
    memory[19752] = (byte) tmp8;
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
   * also leaves the byte from 0x4E02, or tmp8, in accumulator.
   */
  private static void doTurn2() {
    memory[19757] = (byte) (memory[19753] ^ 2);
    drawSprite(0x32FF, memory[19757] & 0xff);
    memory[19744] = (byte) posX;
    memory[19745] = (byte) posY;
    accumulator = memory[0x4E02] & 0xff;
    if ((accumulator & 0xff) != 34) {
      return;
    }
    memory[19734] = (byte) posX;
    memory[19735] = (byte) posY;
    memory[19753] = (byte) tmp8;
    accumulator = tmp8;
  }
  
  /**
   * Flag 19891 guards doTurn3; turnPlayer1 calls this for the first actor.
   */
  private static void tryTurn3() {
    if ((memory[19891] & 0xff) == 0) {
      return;
    }
    memory[19891] = 0;
    doTurn3();
  }
  
  /**
   * Slot 3 form: flips 19754 into 19758 and, when 0x4E02 holds 34, writes posX/posY into the delta
   * 19736/19737 that updatePlayer1Tile adds.
   */
  private static void doTurn3() {
    memory[19758] = (byte) (memory[19754] ^ 2);
    drawSprite(0x32FF, memory[19758] & 0xff);
    memory[19746] = (byte) posX;
    memory[19747] = (byte) posY;
    if ((memory[0x4E02] & 0xff) != 34) {
      return;
    }
    memory[19736] = (byte) posX;
    memory[19737] = (byte) posY;
    memory[19754] = (byte) tmp8;
    accumulator = tmp8;
  }
  
  /**
   * Flag 19892 guards doTurn4, which turnPlayer2 uses.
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
    drawSprite(0x32FF, memory[19759] & 0xff);
    memory[19748] = (byte) posX;
    memory[19749] = (byte) posY;
    if ((memory[0x4E02] & 0xff) != 34) {
      return;
    }
    memory[19738] = (byte) posX;
    memory[19739] = (byte) posY;
    memory[19755] = (byte) tmp8;
    accumulator = tmp8;
  }
  
  /**
   * Precondition: cellAddress and baseIndex name two consecutive byte pairs. The sums are not
   * masked and can reach 510; callers mask or truncate on store.
   */
  private static void computeTargetPos() {
    posX = (memory[cellAddress + 0] & 0xff) + (memory[baseIndex + 0] & 0xff);
    posY = (memory[cellAddress + 1] & 0xff) + (memory[baseIndex + 1] & 0xff);
  }
  
  /**
   * Leaves in accumulator the 0x4040 map byte at the cell reached by adding the pair at baseIndex
   * to the pair at cellAddress.
   */
  private static void updateCellState() {
    computeTargetPos();
    loadCellAtPos();
    accumulator = memory[getTimer4()] & 0xff;
  }
  
  /**
   * Rows are 32 bytes apart; posX - 32 is taken before the mask because subtraction binds tighter
   * than &. Example: posX 44, posY 35 gives 0x4040 + 12 + 3 * 32 = 0x40AC. The row mask keeps five
   * bits, so posY 64 maps back to row 0.
   */
  private static void loadCellAtPos() {
    setTimer4(0x4040 + (posX - 32 & 0xff) + ((posY - 32 & 0x1f) << 5));
  }
  
  /**
   * Same indexing as loadCellAtPos over the map starting at 0x4440 (17472), the area drawHud
   * fills.
   */
  private static void loadCellAtPosB() {
    setTimer4(0x4440 + (posX - 32 & 0xff) + ((posY - 32 & 0x1f) << 5));
  }
  
  /**
   * Writes 1 to the address in timer 2 when the 0x4440 map cell at posX/posY holds 27, else 0; 27
   * is the value drawHud places in its three-wide blocks.
   */
  private static void checkTileAtPos() {
    writeMemory(getTimer2(), (memory[0x4440 + (posX - 32 & 0xff) + ((posY - 32 & 0x1f) << 5)] & 0xff) == 27 ? 1 : 0);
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
   * the 1 that updatePlayer1Input requires.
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
    setTimer4(19982);
    if ((memory[19894] & 0xff) == 0) {
      int _tmp = 244 - (memory[getTimer4()] & 0xff);
      if ((memory[19899] & 0xff) < (_tmp & 0xff)) {
        return;
      }
      memory[19894] = 1;
    }
    if ((memory[19895] & 0xff) != 0) {
      return;
    }
    int _tmp = 244 - (memory[getTimer4()] & 0xff);
    if ((memory[19900] & 0xff) < (_tmp & 0xff)) {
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
   * Waits for 19770 to equal 33, then sets flags 19872 and 19895 and calls gameOver before moving
   * to step 1.
   */
  private static void stateIdle() {
    if ((memory[19770] & 0xff) != 33) {
      fallbackState();
      return;
    }
    memory[19872] = 1;
    memory[19895] = 1;
    gameOver();
    advanceState();
  }
  
  private static void advanceState() {
    memory[19974] = (byte) (memory[19974] + 1);
  }
  
  /**
   * Each waiting tick calls advanceActor twice, then advanceChaser twice and toggleBlink through
   * fallbackState2.
   */
  private static void fallbackState() {
    advanceActor();
    advanceActor();
    fallbackState2();
  }
  
  private static void fallbackState2() {
    advanceChaser();
    advanceChaser();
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
   * Waits for 19762 to reach 30. The posX/posY saved into 19740/19741 are whatever prepareChase
   * and clearDots leave, and scanBlankRows starts from the address placed in timer 4.
   */
  private static void stateStart() {
    if ((memory[19762] & 0xff) != 30) {
      fallbackState2();
      return;
    }
    prepareChase();
    memory[20140] = 0;
    memory[20156] = 0;
    clearDots();
    memory[19740] = (byte) posX;
    memory[19741] = (byte) posY;
    memory[19760] = memory[19772];
    setTimer4(0x216A);
    scanBlankRows();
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
    advanceActor();
    advanceActor();
    if ((memory[19770] & 0xff) != 61) {
      return;
    }
    memory[19974] = 0;
    setTimer4(0x2196);
    scanBlankRows();
    memory[19972] = (byte) (memory[19972] + 1);
  }
  
  /**
   * cellAddress is fixed at 16850 for every step, so the writeMemory calls below hit the same
   * cells; +32 is the cell directly below. Steps 1, 8, 10 and 12 have no case and do nothing.
   */
  private static void runStateMachine2() {
    cellAddress = 16850;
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
   * writes tiles 96/97 at cellAddress and calls scanBlankRows from 8668.
   */
  private static void stateIntro() {
    writeMemory(17874, 1);
    writeMemory(17875, 1);
    writeMemory(17906, 1);
    writeMemory(17907, 1);
    gameOver();
    writeMemory(cellAddress + 0, 96);
    writeMemory(cellAddress + 1, 97);
    setTimer4(8668);
    scanBlankRows();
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
   * fallbackSubState animates, then change the cells at cellAddress.
   */
  private static void stateMenuC() {
    if ((memory[19713] & 0xff) != 120) {
      fallbackSubState();
      return;
    }
    writeMemory(cellAddress + 0, 98);
    writeMemory(cellAddress + 1, 99);
    advanceSubState();
  }
  
  private static void stateMenuD() {
    if ((memory[19713] & 0xff) != 123) {
      fallbackSubState();
      return;
    }
    writeMemory(cellAddress + 0, 100);
    writeMemory(cellAddress + 1, 101);
    writeMemory(cellAddress + 32, 102);
    writeMemory(cellAddress + 33, 103);
    advanceSubState();
  }
  
  /**
   * Lighter than fallbackState: advanceChaser runs once per tick instead of twice.
   */
  private static void fallbackSubState() {
    advanceActor();
    advanceActor();
    advanceChaser();
    toggleBlink();
  }
  
  private static void stateMenuE() {
    if ((memory[19713] & 0xff) != 126) {
      fallbackSubState();
      return;
    }
    writeMemory(cellAddress + 0, 104);
    writeMemory(cellAddress + 1, 105);
    writeMemory(cellAddress + 32, 106);
    writeMemory(cellAddress + 33, 107);
    advanceSubState();
  }
  
  private static void stateMenuF() {
    if ((memory[19713] & 0xff) != 128) {
      fallbackSubState();
      return;
    }
    setTimer4(0x2265);
    scanBlankRows();
    advanceSubState();
  }
  
  /**
   * Runs without waiting and moves 19713 up by two, past the 128 tested in stateMenuF.
   */
  private static void stateMenuG() {
    memory[19713] = (byte) (memory[19713] + 2);
    writeMemory(cellAddress + 0, 108);
    writeMemory(cellAddress + 1, 109);
    writeMemory(cellAddress + 32, 64);
    writeMemory(cellAddress + 33, 64);
    setTimer4(0x2280);
    scanBlankRows();
    advanceSubState();
  }
  
  private static void stateMenuH() {
    setTimer4(0x2287);
    scanBlankRows();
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
    gameOver();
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
    setTimer4(8920);
    scanBlankRows();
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
   * Resets the step to 0, calls scanBlankRows from 8963 and bumps 19972 by one.
   */
  private static void stateCreditsEnd() {
    memory[19976] = 0;
    setTimer4(8963);
    scanBlankRows();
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
    // drawBackground reads its mode from tmp8, so this must precede the call.
    tmp8 = 0;
    drawBackground();
    memory[19584] = -64;
    memory[19585] = 76;
    memory[19586] = -64;
    memory[19587] = 76;
    fillMemory(19648, 255, 64);
    runScriptLoop();
  }
  
  /**
   * Consumes two-byte entries, an opcode then an argument left in tmp8, from the address given by
   * getTimer4, writing 255 over each consumed byte. Any opcode with bit 7 set ends the loop, so
   * the 255 fill marks empty slots. Opcode 29 and values 31..127 are consumed without action.
   */
  private static void runScriptLoop() {
    while (true) {
      posX = memory[19586] & 0xff;
      posY = memory[19587] & 0xff;
      int op;
      if (((op = memory[getTimer4()] & 0xff) & 0x80) != 0) {
        return;
      }
      writeMemory(getTimer4(), 255);
      posX++;
      tmp8 = memory[getTimer4()] & 0xff;
      writeMemory(getTimer4(), 255);
      posX++;
      // Keeps the pointer's low byte in 192..255, a 64-byte ring: 255 + 1 = 256 masks to 0 and is
      // reset to 192.
      if ((posX & 0xff) == 0) {
        posX = 192;
      }
      memory[19586] = (byte) posX;
      memory[19587] = (byte) posY;
      if (op == 0) {
        // drawn suppresses a repeat full clear.
        if (!drawn) {
          drawBackground();
        }
      } else if (op == 1) {
        drawHud();
      } else if (op == 2) {
        hideCursor = false;
        cursorX = 3;
        cursorY = 19;
        drawStringTable();
      } else if (op == 3) {
        drawGrid();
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
        scriptOp16();
      } else if (op == 17) {
        clearRegion();
      } else if (op == 18) {
        markAllDirty();
      } else if (op == 19) {
        markDots();
      } else if (op == 20) {
        initEntity();
      } else if (op == 21) {
        copyGrid();
      } else if (op == 22) {
        incrementCounter();
      } else if (op == 23) {
        updateEntityF();
      } else if (op == 24) {
        initScreen();
      } else if (op == 25) {
        renderMaze();
      } else if (op == 26) {
        redrawSprite();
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
   * Mode in tmp8: 0 blanks the pixel area and sets all 1024 cells from 16384 to 64; 1 blanks a
   * shorter area and sets 896 cells from 16448, leaving the first and last two 32-cell rows
   * untouched. Other modes do nothing. bufferGraphics starts null and must be assigned first.
   */
  private static void drawBackground() {
    if (tmp8 == 0) {
      bufferGraphics.setColor(0);
      if (blank) {
        bufferGraphics.fillRect(0, 0, 196, 233);
      } else {
        bufferGraphics.fillRect(0, 21, 196, 231);
      }
      fillMemory(16384, 64, 1024);
      return;
    }
    if (tmp8 == 1) {
      bufferGraphics.setColor(0);
      if (blank) {
        bufferGraphics.fillRect(0, 16, 196, 221);
      } else {
        bufferGraphics.fillRect(0, 21, 196, 217);
      }
      fillMemory(16448, 64, 896);
    }
  }
  
  /**
   * Zeros 960 bytes from 17408, which covers the map at 17472 that drawHud fills.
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
  private static void drawStringTable() {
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
      int saved = dst;
      int col;
      writeMemory((col = (dst & 0x1f) * 2 + 33760) - saved, ch ^ 1);
      dst = saved;
    }
  }
  
  /**
   * Expands 30 bitmask bytes at 19990 into 240 cells, most significant bit first. Each bit moves
   * dst by the next offset byte from the table at 13749, and a set bit writes 16 there. The four
   * cells written afterwards come from 20020..20023 rather than from bits.
   */
  private static void drawGrid() {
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
   * Inverse of drawGrid over the same offset table: each row byte is shifted left eight times,
   * taking a 1 for every cell holding 16, so after eight shifts none of its old bits remain. The
   * four separate cells are saved to 20020..20023.
   */
  private static void copyGrid() {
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
   * Sets all 240 bits so drawGrid writes every cell, and sets the four bytes at 0x4E34
   * (20020..20023, the ones drawGrid restores) to 20.
   */
  private static void markAllDirty() {
    fillMemory(19990, 255, 30);
    fillMemory(0x4E34, 20, 4);
    for (int i = 0; i < dirtyTiles.length; i++) {
      dirtyTiles[i] = true;
    }
  }
  
  /**
   * Fills the map at 17472 (896 cells, then 64 cells of 15 ending at 18432) with 31 when tmp8 is 2
   * and 16 otherwise. Only mode 1 adds two columns of 26 and two three-wide blocks of 27, the
   * values turnPlayer1/2 and checkTileAtPos test.
   */
  private static void drawHud() {
    fillMemory(17472, tmp8 == 2 ? 31 : 16, 896);
    fillMemory(18368, 15, 64);
    if ((tmp8 & 0xff) != 1) {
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
  
}
