/*
 * Runs game logic over a flat byte image. The static routines pass values through the shared
 * register fields and fixed memory addresses, not through parameters or return values. Movement
 * routines load a position, a direction and a target into registers, call pathFind or pathStep,
 * and store the returned table entry and direction back into memory. Drawing routines walk source
 * bytes with the getTimer/setTimer helpers and write tile values into the screen area. Callers
 * must load every register a routine reads before calling it, because each routine overwrites them
 * freely.
 */
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

public class Pacman extends GameCanvas2 implements CommandListener, Runnable {

  GameRenderer renderer;
  KeyHandler keyHandler;
  // Flat 32 KB memory image that the game routines read and write.
  private static final byte[] memory = new byte[32768];
  public int drawScore;
  private static int _offsetX;
  private static int _offsetY;
  /**
   * Set by enableGame at the same time as the flag byte at 19968.
   */
  private static boolean _advanceState;
  /**
   * Reset to 0 by both branches of initTables.
   */
  private static int _deaths = 0;
  /**
   * _animPhase and _animCounter are unsigned copies (0..255) of bytes 19720 and 19721, taken at
   * the end of initTables. They match memory only until those bytes are written again.
   */
  private static int _animPhase = 0;
  private static int _animCounter = 0;
  /**
   * Sized in initApp: three label rows, three values and ten enabled flags.
   */
  String[][] labels;
  int[] values;
  boolean[] enabled;
  int index;
  Font font;

  // Working registers shared by the routines below.
  private static int regA;
  private static int regF;
  private static int regB;
  private static int regC;
  private static int regD;
  private static int regE;
  private static int regH;
  private static int regL;
  /**
   * Set to 1 by startLevel before initScreen2 runs.
   */
  private static int modeFlag;
  /**
   * regIX and regIY hold memory addresses, not values. manhattanDistance reads byte pairs at them,
   * and pathFind and pathStep step regIX through the two-byte table starting at 13055.
   */
  private static int regIX;
  private static int regIY;
  /**
   * Cleared only in the first branch of initTables.
   */
  public static int keyMask;

  Vector commandList;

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
      _deaths = 0;
      // Example: memory[19720] was just set to -60, so _animPhase becomes -60 & 0xff = 196. In the
      // other branch, -108 gives 148.
      _animPhase = memory[19720] & 0xff;
      _animCounter = memory[19721] & 0xff;
      keyMask = 0;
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
      _deaths = 0;
      _animPhase = memory[19720] & 0xff;
      _animCounter = memory[19721] & 0xff;
      return;
    }
  }

  /**
   * Uses regL/regH as a coordinate pair, so callers must load them first. The pair is recorded at
   * 19922/19923 and 19720/19721, then setPositions copies it into all four pairs from 19712.
   * setTimer4(0) runs before these stores.
   */
  private static void resetPositions() {
    setTimer4(0);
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
   * Once 19968 is 1, renderMaze, redrawSprite and drawLevelStrip return without drawing anything.
   */
  private static void enableGame() {
    memory[19968] = 1;
    _advanceState = true;
    memory[19969] = 0;
  }

  private static void clearRegion() {
    // Covers 19712 to 19967, which holds every table initTables fills. The flag at 19968 that
    // enableGame sets lies just past the end and is left untouched.
    fillMemory(19712, 0, 256);
  }

  /**
   * Copies the byte at 10024 into 20081, which renderMaze later compares, minus one, with regH.
   * The regL/regH pair left after drawSprite is stored at 20083/20084.
   */
  private static void initEntity() {
    memory[20075] = 1;
    memory[20077] = 1;
    memory[20079] = 3;
    memory[20081] = memory[10024];
    drawSprite(10028, 0);
    memory[20083] = (byte) regL;
    memory[20084] = (byte) regH;
    memory[20082] = 0;
  }

  /**
   * Moves the entity whose position is at 19722/19723 and direction at 19756, and stores the
   * chosen entry at 19742/19743. When bit 0 of 19905 is clear, 19894 is zero and 19972 equals 3,
   * it heads for a constant supplied through setTimer3. Otherwise it loads the pair at 19769/19770
   * into regE/regD as the pathFind target.
   */
  private static void updateEntityA() {
    if ((((memory[19905] & 255) & 1) == 0) && ((memory[19894] & 255) == 0)
        && ((memory[19972] & 255) == 3)) {
      regL = memory[19722] & 255;
      regH = memory[19723] & 255;
      regA = memory[19756] & 255;
      setTimer3(8733);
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
      setTimer3(14621);
      pathFind();
      memory[19744] = (byte) regL;
      memory[19745] = (byte) regH;
      memory[19757] = (byte) regA;
    } else {
      regE = memory[19769] & 255;
      regD = memory[19770] & 255;
      regL = memory[19740] & 255;
      regH = memory[19741] & 255;
      // In this branch the target comes from timer arithmetic rather than a constant. After the
      // vector at 19740/19741 and the pair at 19769/19770 are loaded, timer4 is shifted left twice
      // (times 4), timer3 is added, and the sum goes to setTimer3 before pathFind.
      setTimer4(getTimer4() << 2);
      setTimer4(getTimer4() + getTimer3());
      setTimer3(getTimer4());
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
   * else branch doubles timer4 instead of quadrupling it, and also loads the position at
   * 19722/19723 into regC/regB.
   */
  private static void updateEntityC() {
    if ((((memory[19905] & 255) & 1) == 0) && ((memory[19972] & 255) == 3)) {
      regL = memory[19726] & 255;
      regH = memory[19727] & 255;
      regA = memory[19758] & 255;
      setTimer3(8256);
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
      setTimer4(getTimer4() * 2);
      setTimer4(getTimer4() + getTimer3());
      regL = regL * 2;
      regL = regL - regC;
      regH = regH * 2;
      regH = regH - regB;
      setTimer3(getTimer4());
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
   * Steps the entity at 19728/19729 toward the constant 15168 passed through setTimer3. The chosen
   * entry goes to 19748/19749 and the direction to 19759.
   */
  private static void moveEntityD() {
    regL = memory[19728] & 255;
    regH = memory[19729] & 255;
    regA = memory[19759] & 255;
    setTimer3(15168);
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
    manhattanDistance();
    if (getTimer4() < 64) {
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
      setTimer3(11820);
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
      setTimer3(getTimer4());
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
   * reverse, or updateCellState leaves both top bits of regA set, it advances regIX one table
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
    setTimer4(19771);
    writeMemory(getTimer4(), regA);
    regA = regA * 2;
    regIX = 13055 + regA;
    regIY = 19774;
    while (true) {
      if ((memory[19773] & 255) != (memory[getTimer4()] & 255)) {
        updateCellState();
        if ((regA & 192) != 192) {
          regL = memory[regIX + 0] & 255;
          regH = memory[regIX + 1] & 255;
          regA = memory[19771] & 255;
          return;
        }
      }
      regIX = regIX + 2;
      setTimer4(19771);
      writeMemory(getTimer4(), memory[getTimer4()] + 1);
      writeMemory(getTimer4(), memory[getTimer4()] & 3);
    }
  }

  /**
   * Inputs are a position in regL/regH, a target in regE/regD and the current direction in regA.
   * The counter at 19911 runs 0 to 3 while regIX steps through the table at 13055, skipping the
   * reverse direction (regA XOR 2). Each open candidate's manhattanDistance to the target is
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
    setTimer4(19911);
    writeMemory(getTimer4(), 0);
    do {
      if ((memory[19773] & 255) != (memory[getTimer4()] & 255)) {
        computeTargetPos();
        memory[19778] = (byte) regL;
        memory[19779] = (byte) regH;
        loadCellAtPos();
        // Candidates whose cell has both top bits (192) set are skipped.
        if ((((memory[getTimer4()] & 255) & 192) != 192)) {
          // manhattanDistance needs regIX/regIY aimed at the target and candidate pairs, so the
          // table pointers are saved and restored around the call. Without the restore, the next
          // regIX += 2 would walk on from 19776 instead of the table.
          int savedIX = regIX;
          int savedIY = regIY;
          regIX = 19776;
          regIY = 19778;
          manhattanDistance();
          regIX = savedIX;
          regIY = savedIY;
          setTimer3(getTimer4());
          regL = memory[19780] & 255;
          regH = memory[19781] & 255;
          if (getTimer4() >= getTimer3()) {
            memory[19780] = (byte) regE;
            memory[19781] = (byte) regD;
            // Records the current counter value at 19911 as the chosen direction.
            memory[19771] = memory[19911];
          }
        }
      }
      regIX = regIX + 2;
      setTimer4(19911);
      writeMemory(getTimer4(), memory[getTimer4()] + 1);
    } while ((memory[getTimer4()] & 255) != 4);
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
   * difference (14 and 9 give 5), passes it through distanceHelper, and adds the two timer4
   * results. The sum is left in timer4, and regA, regC, regD, regE, regH and regL are all
   * overwritten.
   */
  private static void manhattanDistance() {
    int a = memory[regIX + 0] & 255;
    int b = memory[regIY + 0] & 255;
    if (a >= b) {
      regA = a - b;
    } else {
      regA = b - a;
    }
    distanceHelper();
    // Keeps the first axis result, because the second distanceHelper call replaces timer4.
    int result = getTimer4();
    a = memory[regIX + 1] & 255;
    b = memory[regIY + 1] & 255;
    if (a >= b) {
      regA = a - b;
    } else {
      regA = b - a;
    }
    distanceHelper();
    setTimer4(getTimer4() + result);
  }

  /**
   * Loads regA into both regH and regE, clears regD and regL, then runs exactly 8 passes counted
   * down in regC. Each pass doubles timer4 and, when bit 15 was set before doubling, also adds
   * timer3.
   */
  private static void distanceHelper() {
    regH = regE = regA;
    regD = 0;
    regL = 0;
    regC = 8;
    do {
      if ((getTimer4() & 32768) == 0) {
        setTimer4(getTimer4() * 2);
      } else {
        setTimer4(getTimer4() * 2);
        setTimer4(getTimer4() + getTimer3());
      }
      regC = regC - 1;
    } while (regC != 0);
  }

  /**
   * Reads its state from 19913/19914 into regL/regH and multiplies timer4 by 5, then adds 1. It
   * keeps regH within 0..31, reads regA from the byte at timer4, and writes regL/regH back as the
   * next state.
   */
  private static void randomStep() {
    regL = memory[19913] & 255;
    regH = memory[19914] & 255;
    setTimer4(getTimer4() * 5);
    incrementTimer4();
    regH = regH & 31;
    regA = memory[getTimer4()] & 255;
    memory[19913] = (byte) regL;
    memory[19914] = (byte) regH;
  }

  /**
   * Scans the 896 bytes from 16448 to 17343 and rewrites every byte equal to 16, 18 or 20 to 64.
   * Other values are left unchanged.
   */
  private static void markDots() {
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
   * first. It then compares the three-byte value ending at timer3 with the one ending at 20106,
   * most significant byte first. It copies and redraws only when the first differing byte is
   * larger.
   */
  private static void renderMaze() {
    if ((memory[19968] & 255) == 1) {
      return;
    }
    drawSprite(11031, regB);
    swapPointers();
    resetScroll();
    regA = regE;
    addToAccumulator(memory[getTimer4()] & 255);
    pushFlags();
    writeMemory(getTimer4(), regA);
    incrementTimer4();
    regA = regD;
    addWithCarry(memory[getTimer4()] & 255);
    pushFlags();
    writeMemory(getTimer4(), regA);
    regE = regA;
    incrementTimer4();
    regA = 0;
    addWithCarry(memory[getTimer4()] & 255);
    pushFlags();
    writeMemory(getTimer4(), regA);
    regD = regA;
    swapPointers();
    setTimer4(getTimer4() * 16);
    int x = memory[20081] & 255;
    --x;
    // Compares unsigned bytes. With 20081 = 5 and regH = 6, 4 < 6 calls addScore. With 20081 = 0,
    // x masks to 255 and is never smaller.
    if ((x & 255) < (regH & 255)) {
      addScore();
    }
    drawFrame();
    setTimer3(getTimer3() + 3);
    setTimer4(20106);
    regB = 3;
    do {
      int a;
      // A smaller byte returns without copying, and a larger one breaks out to copy. Equal bytes
      // move on to the next lower byte. If all three match, regB reaches 0 and the check below
      // returns.
      if ((a = memory[getTimer3()] & 255) < (memory[getTimer4()] & 255)) {
        return;
      }
      if ((a) != (memory[getTimer4()] & 255)) {
        break;
      }
      setTimer3(getTimer3() - 1);
      setTimer4(getTimer4() - 1);
      --regB;
    } while ((regB & 255) != 0);
    if ((regB & 255) == 0) {
      return;
    }
    resetScroll();
    setTimer3(20104);
    setTimer2(3);
    do {
      // Copies three bytes, moving forward from timer4, into 20104 onward.
      writeMemory(getTimer3(), memory[getTimer4()]);
      incrementTimer3();
      incrementTimer4();
      decrementTimer2();
    } while (getTimer2() != 0);
    setTimer3(getTimer3() - 1);
    setTimer2(772);
    setTimer4(17394);
    drawRows();
  }

  private static void drawFrame() {
    setTimer2(772);
    setTimer4(17404);
    drawRows();
  }

  /**
   * Writes regB source bytes as two digits each, reading downward from timer3 while writeNibble
   * moves timer4 downward.
   */
  private static void drawRows() {
    regB = regB & 255;
    do {
      regA = memory[getTimer3()] & 255;
      // Swaps nibbles so the high digit is written first. For 0x47 the result is 0x474, whose low
      // four bits hold 4.
      regA = regA >> 4 | (regA << 4);
      writeNibble();
      regA = memory[getTimer3()] & 255;
      writeNibble();
      setTimer3(getTimer3() - 1);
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
    writeMemory(getTimer4(), a);
    setTimer4(getTimer4() - 1);
  }

  private static void initScreen() {
    regB = 0;
    drawHeader();
    // Zeroes 20096 onward so the first row set prints from cleared bytes.
    fillMemory(20096, 0, 8);
    setTimer2(772);
    setTimer3(20098);
    setTimer4(17404);
    drawRows();
    setTimer2(772);
    setTimer3(20102);
    setTimer4(17385);
    // Allows up to six suppressed leading zeros for this call. The first drawRows call uses
    // whatever regC drawHeader left.
    regC = 6;
    drawRows();
  }

  private static void resetScroll() {
    setTimer4(20096);
  }

  /**
   * Bit 0 of the byte after timer3 acts as a once-only marker: if it is already set, nothing
   * changes. Otherwise it sets that bit and bit 0 of 20124, increments 19988 and 19989 (wrapping
   * as bytes), and redraws the icon row using 19989 as the count.
   */
  private static void addScore() {
    int addr = getTimer3() + 1;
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
    setTimer4(16410);
    int b = 5;
    if (regB != 0 && regB < 6) {
      do {
        // Reset each time, because drawCellPairInc leaves regA three higher.
        regA = 32;
        drawCellPairInc();
        setTimer4(getTimer4() - 2);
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
      setTimer4(getTimer4() - 2);
    } while (true);
  }

  private static void redrawSprite() {
    if ((memory[19968] & 255) == 1) {
      return;
    }
    setTimer4(11123);
    drawBlock();
    regB = memory[19989] & 255;
    drawIconRow();
  }

  private static void drawBlankCell() {
    regA = 64;
    drawCellPair();
  }

  /**
   * Writes regA at timer4, +1, +32 and +33: a 2x2 block in rows 32 bytes wide.
   */
  private static void drawCellPair() {
    int addr;
    writeMemory(addr = getTimer4(), regA);
    ++addr;
    writeMemory(addr, regA);
    addr += 31;
    writeMemory(addr, regA);
    ++addr;
    writeMemory(addr, regA);
  }

  private static void drawCellPairInc() {
    int addr;
    writeMemory(addr = getTimer4(), regA);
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
   * Reads a five-byte header at timer4: two bytes into regE/regD, the fill value into regC, the
   * width into regB and the row count into regA. It then fills width bytes per row from the timer3
   * position, moving 32 bytes per row. Both counts must be at least 1, because each loop
   * decrements before testing for zero.
   */
  private static void drawBlock() {
    regE = memory[getTimer4()] & 255;
    incrementTimer4();
    regD = memory[getTimer4()] & 255;
    incrementTimer4();
    regC = memory[getTimer4()] & 255;
    incrementTimer4();
    regB = memory[getTimer4()] & 255;
    incrementTimer4();
    regA = memory[getTimer4()] & 255;
    incrementTimer4();
    setTimer4(getTimer3());
    do {
      int addr = getTimer4();
      int count = regB;
      do {
        writeMemory(addr, regC);
        ++addr;
      } while (--count != 0);
      setTimer4(getTimer4() + 32);
      regA--;
    } while (regA != 0);
  }

  /**
   * Unless 19968 is 1, draws up to seven items at 16388, two columns apart. Each item reads two
   * source bytes and fills two cell pairs, and the remaining slots are blanked. f_state_reg
   * chooses the entry path: 11242 starts, 11310 handles counts from 8 up, and 11261 falls through
   * to the drawing code.
   */
  private static void drawLevelStrip() {
    int a = 0;
    int f_state_reg = 11242;
    while (true) {
      switch (f_state_reg) {
      case 11242:
        if ((memory[19968] & 255) == 1) {
          return;
        }
        a = memory[19987] & 255;
        ++a;
        // The count is 19987 + 1. For 19987 = 2, three items are drawn, regC drops from 7 to 4,
        // and four blank slots follow. Counts of 8 or more draw seven items and no blanks.
        if ((a & 255) >= 8) {
          f_state_reg = 11310;
          continue;
        }
        setTimer3(15112);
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
        setTimer4(15112);
        setTimer4(getTimer4() + getTimer2());
        setTimer4(getTimer4() + getTimer2());
        swapPointers();
        regB = 7;
        f_state_reg = 11261;
        continue;
      default:
        continue;
      }
      regC = 7;
      setTimer4(16388);
      do {
        regA = memory[getTimer3()] & 255;
        drawCellPairInc();
        regH += 4;
        incrementTimer3();
        regA = memory[getTimer3()] & 255;
        drawCellPair();
        regH += 252;
        incrementTimer3();
        setTimer4(getTimer4() + 2);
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
        setTimer4(getTimer4() + 2);
      } while (true);
    }
  }

  /**
   * Reads string data from where drawSprite leaves timer4. It takes two bytes into regE/regD, then
   * a screen position of 17408 plus timer3 (reduced below 32768). A flag byte's bit 7 picks 65535
   * or 65504 as the regIX step. Characters follow up to a terminating 47, and regB counts them.
   * When bit 7 of regB is set, each character is written as 64 instead.
   */
  private static void drawHeader() {
    int b = 0;
    int f_state_reg = 11358;
    while (true) {
      switch (f_state_reg) {
      case 11358: {
        drawSprite(13989, regB);
        regE = memory[getTimer4()] & 255;
        incrementTimer4();
        regD = memory[getTimer4()] & 255;
        if (getTimer3() >= 32768) {
          setTimer3(getTimer3() - 32768);
        }
        regIX = 17408 + getTimer3();
        b = regIX;
        regIX += 64512;
        setTimer3(((memory[getTimer4()] & 255 & 128) != 0) ? 65535 : 65504);
        incrementTimer4();
        int savedB = regB;
        setTimer2(0);
        if ((savedB & 128) != 0) {
          f_state_reg = 11436;
          continue;
        }
        int a;
        while ((a = memory[getTimer4()] & 255) != 47) {
          writeMemory(regIX, a);
          incrementTimer4();
          regIX += getTimer3();
          regB++;
        }
        incrementTimer4();
        break;
      }
      case 11411:
        break;
      case 11436: {
        int a;
        while ((a = memory[getTimer4()] & 255) != 47) {
          writeMemory(regIX, 64);
          incrementTimer4();
          regIX += getTimer3();
          regB++;
        }
        incrementTimer4();
        regB++;
        do {
          regF = a == (memory[getTimer4()] & 255) ? 64 : 0;
          incrementTimer4();
          setTimer2(getTimer2() - 1);
        } while (getTimer2() != 0 && (regF & 64) == 0);
        f_state_reg = 11411;
        continue;
      }
      default:
        continue;
      }
      // The second pass writes regB bytes at the saved position b. If bit 7 of the next byte is
      // clear, bytes are copied one by one; otherwise that single byte is repeated.
      regIX = b;
      int a;
      if (((a = memory[getTimer4()] & 255) & 128) == 0) {
        do {
          writeMemory(regIX, memory[getTimer4()]);
          incrementTimer4();
          regIX += getTimer3();
        } while (--regB != 0);
        return;
      }
      do {
        writeMemory(regIX, a);
        regIX += getTimer3();
      } while (--regB != 0);
      return;
    }
  }

  private static void startLevel() {
    modeFlag = 1;
    initScreen2();
  }

  public void initApp() {
    // Runs the superclass setup before any of this class's fields are created.
    super.initApp();
    keyHandler = new KeyHandler();
    drawScore = 0;
    labels = new String[3][];
    values = new int[3];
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
