/*
 * Runs the game's logic as a set of state machines over a 32 KB byte array, where each piece of
 * state lives at a fixed address and is read masked with 0xFF so it counts as an unsigned byte.
 * dispatchState picks a handler from the top-level byte at 0x4E00. stateRunning, dispatchPhase and
 * dispatchSub then each step through their own counter at 0x4E02, 0x4E03 and 0x4E04. Many handlers
 * only bump their counter onto a value that has no case, so the sequence pauses there until
 * processTable fires a timed action such as stepForward, advancePhase or advanceStep. Methods pass
 * arguments and results through shared static scratch fields such as count, accumulator,
 * dataValue, posX and posY, so any call may overwrite them.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Pacman extends GameCanvas2 implements CommandListener, Runnable
{
    /**
     * Holds all game state at fixed offsets. Java bytes are signed, so reads mask with 0xFF and
     * writes cast back to byte, which wraps values outside 0..255.
     */
    private static final byte[] memory = new byte[0x8000];
    /**
     * Filled by loadPalette: entries 0..3 come from four words, and entries 4..15 hold three
     * further words, each repeated four times.
     */
    private static int[] bitHistory = new int[16];
    public int drawScore;

    private static int offsetY;
    private static int cursorX;
    private static int cursorY;

    private static int ghostMode;
    private static int bonusTimer;
    private static int bonusTimer2;
    private static int clearResetFlag;
    private static int clipX1;
    private static int clipY0;
    private static int clipY1;
    private static boolean soundOn = false;
    private static boolean dying = false;
    private static boolean gameOver = false;
    private static boolean checkDeath = false;
    private static boolean finished = false;
    private static boolean pendingReset = false;
    private static boolean sessionEnded;
    private static boolean exitRequested;
    /**
     * Paired with clearDots in stateRunning case 36: delayMillis is the remaining wait, and
     * clearDots is the timestamp of the previous call.
     */
    private static long clearDots;
    private static long delayMillis;
    private static boolean dirty;

    private static int screen = 0;
    private static int flashTimer;

    private static int deaths = 0;

    private static int animPhase = 0;
    private static int animCounter = 0;

    private static int menuIndex;
    private static Command[] commands;
    private static int[] commandKeys;
    String[][] labels;
    int[] widths;
    boolean[] enabled;
    int index;
    Font font;
    public static int keyMask;

    private static Image buffer = null;
    private static Graphics bufferGraphics = null;
    private static boolean keyUpHeld = false;
    private static boolean drawn = false;
    private static boolean firstPaint = false;
    private static boolean hideCursor = false;

    private static int lastLevel = 0;
    private static int loadProgress = 0;
    private static int[] imageSizes = {225, 5369, 132, 746, 746, 903};
    private static int[] flagTable;
    /**
     * count, accumulator, dataValue, posX, posY, baseIndex and cellAddress serve as shared scratch
     * registers: a caller sets them before a call and reads them afterwards, and nothing saves
     * them across nested calls.
     */
    private static int accumulator;
    private static int cursorY2;
    private static int count;
    private static int dataValue;
    private static int menuEnter;
    private static int colX;
    private static int posY;
    private static int posX;
    private static int dataOffset;
    private static int baseIndex;
    private static int cellAddress;
    private static int flashTimer2;
    private static int animFrame;
    private static int animTicks;
    private static int hitCount;
    private static int inputA;
    private static int bonusTimer3;
    private static int countGhosts;
    private static boolean digitTyped;
    private static boolean dying2;
    GameState game;
    GameRenderer renderer;

    /**
     * Walks a run of byte pairs starting at 0x4C84, after first adjusting the first two bytes by
     * +1 and -1. The loop count comes from count as the caller left it; a count of 0 wraps to 255
     * and gives 256 passes.
     */
    private static void buildTable()
    {
        setTimer4( 19588 );
        writeMemory(getTimer4(), memory[ getTimer4() ] + 1 );
        incrementTimer4();
        writeMemory(getTimer4(), memory[ getTimer4() ] - 1 );
        incrementTimer4();
        setTimer3( 537 );
        setTimer2( 1025 );
        // A pass goes on to the next pair only when both the low-nibble compare and the carried
        // high-nibble compare match. The first mismatch breaks out, and continue in a do-while
        // still runs the count test.
        do {
            writeMemory(getTimer4(), memory[ getTimer4() ] + 1 );
            accumulator = memory[ getTimer4() ] & 0xFF;
            accumulator &= 0xF;
            swapPointers();
            if ( accumulator == ( memory[ getTimer4() ] & 0xFF) )
            {
                dataValue++;
                accumulator = memory[ getTimer3() ] & 0xFF;
                accumulator += 16;
                accumulator &= 0xF0;
                writeMemory(getTimer3(), accumulator );
                incrementTimer4();
                if (accumulator == ( memory[ getTimer4() ] & 0xFF) )
                {
                    dataValue++;
                    swapPointers();
                    writeMemory(getTimer4(), 0 );
                    incrementTimer4();
                    incrementTimer3();
                    continue;
                }
            }
            break;
        } while ((--count & 0xFF) != 0);
        // dataValue is not cleared here, so the stored byte is the number of matches added to
        // whatever value the caller left in it.
        memory[ 0x4C8A ] = (byte)dataValue;
        // Both bytes step as x*5+1 and x*13+1, wrapped to a byte. For example, x=3 gives 16 and
        // 40, and x=51 gives 256, stored as 0.
        memory[ 0x4C8B ] = (byte)( memory[ 0x4C8B ] * 5 + 1 );
        memory[ 0x4C8C ] = (byte)( memory[ 0x4C8C ] * 13 + 1 );
    }

    /**
     * Ticks 16 three-byte entries starting at 0x4C90. The top two bits of an entry's first byte
     * are its class, and the low six bits are a countdown. Only entries whose class is below the
     * level stored at 0x4C8A by buildTable are decremented.
     */
    private static void processTable()
    {
        setTimer4( 19600 );
        dataValue = memory[ 0x4C8A ] & 0xFF;
        count = 16;
        do {
            accumulator = memory[ getTimer4() ] & 0xFF;
            if (accumulator != 0)
            {
                accumulator &= 0xC0;
                accumulator >>= 6;
                // Example: first byte 0x81 is class 2 with countdown 1. If the level is 3, then 2
                // < 3, so the byte drops to 0x80. Its low six bits are now 0, so the byte is
                // cleared and its action runs.
                if ((accumulator & 0xFF) < (dataValue & 0xFF))
                {
                    writeMemory(getTimer4(), memory[ getTimer4() ] - 1 );
                    accumulator = memory[ getTimer4() ] & 0xFF;
                    accumulator &= 0x3F;
                    if ( accumulator == 0 )
                    {
                          writeMemory(getTimer4(), accumulator );
                          // Timer2 and timer4 are saved and restored around the action, so the
                          // handler may move them freely and the walk still resumes at this entry.
                          int savedTimer2 = getTimer2();
                          int savedTimer4 = getTimer4();
                          // posX is stepped before each read so that the action code and then its
                          // argument byte are taken from the entry. Codes 0 to 9 select a handler,
                          // and any other code does nothing.
                          posX++;
                          accumulator = memory[ getTimer4() ] & 0xFF;
                          posX++;
                          count = memory[ getTimer4() ] & 0xFF;
                          switch ((accumulator & 0xFF) )
                          {
    case 0: advanceStep();
		break;
    case 1: advancePhase(); break;
    case 2: stepForward(); break;
    case 3: advanceDeathPhase(); break;
    case 4: resetBonusFlag();
               break;
    case 5: drawStatusBar(); break;
    case 6: setSpriteRegs( 28, 134); break;
    case 7: advanceState();	break;
    case 8:	advanceSubState(); break;
    case 9:	advanceCreditState(); break;
                          };
                          setTimer2( savedTimer2 );
                          setTimer4( savedTimer4 );
                    }
                }
            }
            // Moves on by one three-byte entry whether or not this entry fired.
            posX += 3;
        } while ((--count & 0xFF) != 0);
    }

    /**
     * Acts once per setting of pendingReset. Setting 0x4E6E makes the next stateRunning call leave
     * the running state, and zeroing delayMillis ends any countdown in step 36.
     */
    private static void clearPending()
    {
        if (!pendingReset)
        {
            return;
        } else
        {
	    pendingReset = false;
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
        int i = posX = memory[ 0x4D08 ] & 0xFF;
        int j = posY = memory[ 0x4D09 ] & 0xFF;
        count = 8;
        int k = dataValue = 16;
        // Example with x=100 and y=50: 0x4D06 and 0x4DD2 get 100, 0x4D02 and 0x4D04 get 84, 0x4D03
        // and 0x4D07 get 58, and 0x4D05 and 0x4DD3 get 42. An x below 16 wraps, so 10 becomes 250.
        memory[ 0x4D06 ] = (byte)i;
        memory[ 0x4DD2 ] = (byte)i;
        i -= k;
        memory[ 0x4D02 ] = (byte)i;
        memory[ 0x4D04 ] = (byte)i;
        i = j + count;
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
    private static void dispatchState()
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
   * Clears a fixed set of sprite register groups once. The bump of 0x4E01 makes every later call a
   * no-op until that byte is cleared again.
   */
  private static void stateInit()
  {
    if ((memory[ 0x4E01 ] & 0xff)  == 0)
    {
      setSpriteRegs(0, 0);
      setSpriteRegs(6, 0);
      setSpriteRegs(1, 0);
      setSpriteRegs(20, 0);
      setSpriteRegs(24, 0);
      setSpriteRegs(4, 0);
      setSpriteRegs(30, 0);
      setSpriteRegs(7, 0);
      memory[ 0x4E01 ] += 1;
    }
  }




    /**
     * Steps through a scripted sequence keyed on 0x4E02. The start helpers leave the counter on an
     * odd value with no case, so the script waits until processTable action 2 calls stepForward.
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
          case 0: setSpriteRegs( 0, 1);
                         setSpriteRegs( 1, 0);
                         setSpriteRegs( 4, 0);
                         setSpriteRegs( 30, 0);
                         // Starts a 10-second countdown and jumps straight to step 36, where the
                         // countdown runs.
                         delayMillis = 10000L;
                         clearDots = System.currentTimeMillis();
                         memory[ 0x4E02 ] = 36;
			 break;

    // Steps 2, 8, 14 and 20 each draw the same block three cells further right, with a value of 1,
    // 3, 5 or 7 in the second plane, before starting the next timed phase.
    case 2: setTimer4( 0x4304);
               accumulator = 1;
               drawFrame();
               dataValue = 12;
               startPhaseA();
               return;

    case 4: dataValue = 20;
               startPhaseB();
               return;

    case 6: dataValue = 13;
                         startPhaseB();
                         return;

    case 8: setTimer4( 0x4307);
               accumulator = 3;
               drawFrame();
               dataValue = 12;
               startPhaseA();
               return;

    case 10: dataValue = 22;
                             startPhaseB();
                             return;

    case 12: dataValue = 15;
                             startPhaseB();
                             return;

    case 14: setTimer4( 0x430A);
               accumulator = 5;
               drawFrame();
               dataValue = 12;
               startPhaseA();
                             return;

    case 16: dataValue = 51;
                             startPhaseB();
                             return;

    case 18: dataValue = 47;
                             startPhaseB();
                             return;

    case 20: setTimer4( 0x430D);
               accumulator = 7;
               drawFrame();
               dataValue = 12;
               startPhaseA();
               return;

    case 22: dataValue = 53;
                             startPhaseB();
                             return;

    case 24: dataValue = 49;
             startPhaseA();
             return;

    case 26: setSpriteRegs( 28, 17);
             dataValue = 18;
             startPhaseA();
             return;

    case 28: dataValue = 19;
                                 startPhaseA();
                                 // resetScreen ends by incrementing 0x4E04, so the decrement that
                                 // follows it cancels that step and leaves 0x4E04 where it was.
                                 resetScreen();
                                 memory[ 0x4E04 ]--;
                                 setSpriteRegs( 17, 0);
                                 setSpriteRegs( 5, 1);
                                 setSpriteRegs( 16, 20);
                                 setSpriteRegs( 4, 1);
                                 memory[ 0x4E14 ] = 1;
                                 memory[ 0x4E70 ] = 0;
                                 memory[ 0x4E15 ] = 0;
                                 writeMemory( 0x4332, 20 );
                                 clearBorder();
                                 return;

    // Steps 30 to 33 each wait for one watched byte to equal a target (33, 32, 34 or 36). Until it
    // does, each call runs one more updateAll pass.
    case 30: setTimer4( 0x4DA0);
             count = 33;
             accumulator = memory[ 0x4D3A ] & 0xFF;
             checkMatch();
             return;

    case 31: setTimer4( 0x4DA1);
             count = 32;
             accumulator = memory[ 0x4D32 ] & 0xFF;
             checkMatch();
             return;

    case 32: setTimer4( 0x4DA2);
             count = 34;
             accumulator = memory[ 0x4D32 ] & 0xFF;
             checkMatch();
             return;

    case 33: setTimer4( 0x4DA3);
             count = 36;
             accumulator = memory[ 0x4D32 ] & 0xff;
	     checkMatch();
             return;

    // Advances only when the low byte of the sum of 0x4DD0 and 0x4DD1 is exactly 6.
    case 34: int i = ( memory[ 0x4DD0 ] & 0xFF) + ( memory[ 0x4DD1 ] & 0xFF);
              if( (i  & 0xff) == 6) {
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
                dataValue = 12;
                memory[ 0x4E02 ] = 0;
                startPhaseA();
             }
             // Subtracts the wall-clock time since the previous call. Calls 40 ms apart take about
             // 250 calls to use up the 10000 ms.
             if(clearDots != 0L)
                delayMillis -= System.currentTimeMillis() - clearDots;
             clearDots = System.currentTimeMillis();
             instance.repaint();
             break;
        }
    }

    /**
     * Writes 252 into two cells of each of 28 rows, 32 bytes apart, starting at 0x4040. The first
     * row writes 0x4051 and 0x4053, and the last writes 0x43B1 and 0x43B3. The shared baseIndex is
     * left past the end.
     */
    private static void clearBorder()
    {
        count = 28;
        baseIndex = 16448;
        do
        {
            writeMemory(baseIndex + 17, 252 );
            writeMemory(baseIndex + 19, 252 );
            baseIndex += 32;
        } while(--count != 0);
    }

    /**
     * Needs accumulator, count and timer4 set by the caller. On a match, the byte at timer4 is set
     * to 1 as a flag and the script advances. Otherwise one more updateAll pass runs.
     */
    private static void checkMatch()
    {

        if( (accumulator & 0xff) == (count & 0xff)) {
            writeMemory( getTimer4(), 1);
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
        tryTurn1();
        tryTurn2();
        tryTurn3();
        tryTurn4();
    }

    /**
     * Differs from startPhaseB only in the table address passed to scanBlankRows: 1419 here, 1438
     * there. Both leave 0x4E02 on the next, odd value.
     */
    private static void startPhaseA()
    {
        count = 28;
        nextSequence();
        setTimer4( 1419 );
        scanBlankRows();
        stepForward();
    }

    private static void stepForward()
    {
        memory[ 0x4E02 ]++;
    }

    private static void startPhaseB()
    {
        count = 28;
        nextSequence();
        setTimer4( 1438 );
        scanBlankRows();
        stepForward();
    }

    /**
     * Runs only when the flag at 0x4DB5 is set, and clears it, so each setting has one effect. The
     * direction value is 0x4D30 with bit 1 flipped: 0 becomes 2 and 3 becomes 1. The current
     * posX/posY are then recorded at 0x4D26/0x4D27.
     */
    private static void updateBitIfSet()
    {
        if( (memory[ 0x4DB5 ] & 0xFF) == 0)
            return;
        memory[ 0x4DB5 ] = 0;
        memory[ 0x4D3C ] = (byte)( memory[ 0x4D30 ] ^ 2 );
        drawSprite( 13055, memory[ 0x4D3C ] & 0xFF );
        memory[ 0x4D26 ] = (byte)posX;
        memory[ 0x4D27 ] = (byte)posY;
    }

    /**
     * Writes six tile codes through timer4 in two groups of three: 177/179/181, then 176/178/180
     * after adding 30. It then adds 1024 and writes accumulator six times while stepping posX
     * back. posX moves +2, +2, -2, -2, so it ends where it started.
     */
    private static void drawFrame()
    {
        writeMemory( getTimer4(), 177);
        posX++;
        writeMemory( getTimer4(), 179);
        posX++;
        writeMemory( getTimer4(), 181);
        setTimer4( getTimer4() + 30 );
        writeMemory( getTimer4(), 176);
        posX++;
        writeMemory( getTimer4(), 178);
        posX++;
        writeMemory( getTimer4(), 180);
        setTimer4( getTimer4() + 1024 );
        writeMemory( getTimer4(),  accumulator );
        posX--;
        writeMemory( getTimer4(),  accumulator );
        posX--;
        writeMemory( getTimer4(),  accumulator );
        setTimer4( getTimer4() - 30 );
        writeMemory( getTimer4(),  accumulator );
        posX--;
        writeMemory( getTimer4(),  accumulator );
        posX--;
        writeMemory( getTimer4(),  accumulator );
    }

    /**
     * Value 3 of 0x4E03 has no case, so after phaseTwo the sequence waits until processTable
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
        setSpriteRegs(0, 1);
        setSpriteRegs(1, 0);
        setSpriteRegs(30, 0);
        memory[ 0x4E03 ]++;
        memory[ 0x4DD6 ] = 1;
    }

    private static void phaseOne()
    {
        count = 8;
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
        setSpriteRegs(0, 1);
        setSpriteRegs(1, 1);
        setSpriteRegs(2, 0);
        setSpriteRegs(18, 0);
        setSpriteRegs(3, 0);
        setSpriteRegs(28, 3);
        setSpriteRegs(28, 6);
        setSpriteRegs(24, 0);
        setSpriteRegs(27, 0);

        memory[ 0x4E13 ] = 0;
        // 0x4E14 and 0x4E15 both start from the byte at 0x4E6F. phaseFour later decrements 0x4E15.
        memory[ 0x4E14 ] = memory[ 0x4E6F ];
        memory[ 0x4E15 ] = memory[ 0x4E6F ];

        setSpriteRegs(26, 0);
        setTimer4( 1696 );

        scanBlankRows();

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
        redrawSprite();
        memory[ 0x4E03 ] = 0;
        memory[ 0x4E02 ] = 0;
        memory[ 0x4E04 ] = 0;
        memory[ 0x4E00 ]++;
    }

    /**
     * Values missing from the chain, such as 2, 5, 7, 10, 13 and 15, do nothing, so those steps
     * wait for processTable action 0 to call advanceStep. Steps 14 to 28 alternate subStep14 and
     * subStep16 four times. Steps 35 and 37 reuse subStep9 and subStep11.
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
     * A count of 0 means the record number is read from memory at timer4, and the position is
     * reloaded from 0x4E0A/0x4E0B. Any other count is used directly as the record number.
     */
    private static void loadSprite()
    {
        int idx;
        if(((idx = count) & 0xff) == 0) {
            posX = memory[ 0x4E0A ] & 0xFF;
            posY = memory[ 0x4E0B ] & 0xFF;
            idx = memory[ getTimer4() ] & 0xFF;
        }
        // Records are six bytes starting at 1942. Offsets are masked to a byte, so record 43
        // (43*6=258) wraps to offset 2.
        baseIndex = 1942 + ((idx * 6) & 0xff);

        // Each of the six record bytes indexes its own table. Byte 0 picks a 42-byte block
        // starting at 13071, which is exactly what loadPalette consumes (16+12+14 bytes). Again
        // only the low byte of the product is kept.
        setTimer4( 13071 + ((idx = memory[ baseIndex + 0 ] & 0xFF) * 42 & 0xff) );
        loadPalette();

        memory[ 0x4DB0 ] = memory[ baseIndex + 1 ];

        // Byte 2 selects a three-byte row at 2115. Bytes 3, 4 and 5 then select byte pairs at
        // 2127, 2145 and 2163.
        setTimer4( 2115 + ((memory[ baseIndex + 2 ] & 0xFF) * 3 & 0xff) );
        loadBlock();

        cellAddress = 2127 + ((memory[ baseIndex + 3 ] & 0xFF) * 2 & 0xff);

        memory[ 0x4DBB ] = memory[ cellAddress + 0 ];
        memory[ 0x4DBC ] = memory[ cellAddress + 1 ];

        cellAddress = 2145 + ((memory[ baseIndex + 4 ] & 0xFF) * 2 & 0xff);

        memory[ 0x4DBD ] = memory[ cellAddress + 0 ];
        memory[ 0x4DBE ] = memory[ cellAddress + 1 ];

        cellAddress = 2163 + ((memory[ baseIndex + 5 ] & 0xFF) * 2 & 0xff);

        memory[ 0x4D95 ] = memory[ cellAddress + 0 ];
        memory[ 0x4D96 ] = memory[ cellAddress + 1 ];

        drawLevelStrip();
    }

    /**
     * Assembles ints from four bytes in the order 2, 3, 0, 1, low to high. For example, bytes 12
     * 34 56 78 at offsets 0 to 3 give 0x34127856. A top byte of 0x80 or more makes the int
     * negative.
     */
    private static void loadPalette()
    {
        int address = getTimer4();
        for(int n = 0; n < 4; n++) {
            bitHistory[ n ] = ( memory[address + 2] & 0xff) + (( memory[address + 3] & 0xff) << 8) +
                                 (( memory[address + 0] & 0xff) << 16) + (( memory[address + 1] & 0xff) << 24);
            address += 4;
        }

        for( int n = 0; n < 3; n++) {
            bitHistory[ 4 + n] = ( memory[address + 2] & 0xff) + (( memory[address + 3] & 0xff) << 8) +
                                      ( (memory[ address + 0] & 0xff) << 16) +
                                      ( (memory[ address + 1] & 0xff) << 24);
            bitHistory[ 7 + n] = bitHistory[ 4 + n];
            bitHistory[ 10 + n] = bitHistory[ 4 + n];
            bitHistory[ 13 + n] = bitHistory[ 4 + n];
            address += 4;
        }

        // The last 14 bytes of the block are copied unchanged to 0x4D86..0x4D93.
        for(int n = 0; n < 14; n++)
            memory[ 19846 + n] = memory[address + n];
    }

    private static void loadBlock()
    {
        // Moves the three-byte row selected by loadSprite into 0x4DB8..0x4DBA.
        copyMemory(19896, getTimer4(), 3);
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

        setSpriteRegs(17, 0);
        setSpriteRegs(28, 131);
        setSpriteRegs(4, 0);
        setSpriteRegs(5, 0);
        setSpriteRegs(16, 0);
        setSpriteRegs(26, 0);
        setTimer4( 2232 );
        scanBlankRows();
        setTimer4( 2236 );
        scanBlankRows();
        advanceStep();
    }

    private static void subStep3()
    {
        // 0x4E0E holds 244 when its signed byte is -12. subStep32 starts it at -11, which reads as
        // 245.
        if( (memory[ 0x4E0E ] & 0xFF) == 244) {
            hideCursor = true;
            cursorX = 1;
            memory[ 0x4E04 ] = 12;
            return;
        }
        updateFrame();
        updateFrame();
        checkPelletCollision();
        moveGhosts();
        toggleBlink();
        movePlayer();
        updateGhostTargets();
        drawGhostFlags();
        animateFrame();
        updateSpeedBits();
        checkBonusSpawn();
    }

    /**
     * Adds 2 to skip step 5, landing on 6.
     */
    private static void subStep4()
    {
        memory[ 0x4E12 ] = 1;
        copyGrid();
        memory[ 0x4E04 ]++;
        memory[ 0x4E04 ]++;
    }

    private static void subStep6()
    {
        if(memory[ 0x4E14 ] != 0) {
            resetSub();
            return;
        }
        setSpriteRegs(28, 5);
        setTimer4( 2393 );
        scanBlankRows();
        memory[ 0x4E04 ]++;
    }

    private static void resetSub()
    {
        memory[ 0x4E04 ] = 9;
    }

    /**
     * Returns everything to state 1 with cleared counters. sessionEnded is raised only when
     * finished is false.
     */
    private static void subStep8()
    {
        memory[ 0x4E02 ] = 0;
        memory[ 0x4E04 ] = 0;
        memory[ 0x4E70 ] = 0;
        memory[ 0x4E09 ] = 0;
        memory[ 0x4E00 ] = 1;
        if(!finished)
            sessionEnded = true;
    }

    private static void subStep9()
    {
        setSpriteRegs(0, 1);
        setSpriteRegs(1, 1);
        setSpriteRegs(2, 0);
        setSpriteRegs(17, 0);
        setSpriteRegs(19, 0);
        setSpriteRegs(3, 0);
        setSpriteRegs(4, 0);
        setSpriteRegs(5, 0);
        setSpriteRegs(16, 0);
        setSpriteRegs(26, 0);
        setSpriteRegs(28, 6);
        // State 3 skips two register settings, and state 1 skips the second text row. The counter
        // is then left on 10, or on 36 when entered from 35, to wait.
        if( memory[ 0x4E00 ] != 3) {
            setSpriteRegs(28, 5);
            setSpriteRegs(29, 0);
        }
        setTimer4( 2487 );
        scanBlankRows();
        if( memory[ 0x4E00 ] != 1) {
            setTimer4( 2497 );
            scanBlankRows();
        }
        advanceStep();
    }

    private static void subStep11()
    {
        memory[ 0x4E04 ] = 3;
    }

    private static void subStep12()
    {
        setTimer4( 2521 );
        scanBlankRows();
        memory[ 0x4E04 ]++;
        memory[ 0x4EAC ] = 0;
        memory[ 0x4EBC ] = 0;
    }

    private static void subStep14()
    {
        dataValue = 2;
        subStepCommon();
    }

    /**
     * subStep14 passes dataValue 2 and subStep16 passes 0. The counter is left odd so the next
     * variant waits for a timed advance.
     */
    private static void subStepCommon()
    {
        count = 1;
        nextSequence();
        setTimer4( 2544 );
        scanBlankRows();
        setTimer4( 0 );
        setPositions();
        memory[ 0x4E04 ]++;
    }

    private static void subStep16()
    {
        dataValue = 0;
        subStepCommon();
    }

    private static void subStep30()
    {
        setSpriteRegs(0, 1);
        setSpriteRegs(6, 0);
        setSpriteRegs(17, 0);
        setSpriteRegs(19, 0);
        setSpriteRegs(4, 1);
        setSpriteRegs(5, 1);
        setSpriteRegs(16, 19);
        setTimer4( 2596 );
        scanBlankRows();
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
              cursorX = 3;
              cursorY = 17;
              runStateMachine1();
          } else
          if(step == 2) {
              skipStep();
          } else
          if(step == 3) {
              skipStep();
          } else
          if(step == 4)  {
              cursorX = 3;
              cursorY = 22;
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
              cursorX = 3;
              cursorY = 22;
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
              cursorX = 3;
              cursorY = 22;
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
              cursorX = 3;
              cursorY = 22;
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
        posX = memory[ 0x4E0A ] & 0xFF;
        posY = memory[ 0x4E0B ] & 0xFF;
        // posX/posY are written back after incrementTimer4 only when the byte at timer4 is not 20.
        // A 20 leaves 0x4E0A/0x4E0B unchanged.
        if( (memory[ getTimer4() ] & 0xff) != 20) {
            incrementTimer4();
            memory[ 0x4E0A ] = (byte)posX;
            memory[ 0x4E0B ] = (byte)posY;
        }
    }

    private static void updateGhostTargets()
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
            posX = memory[ 0x4DCB ] & 0xFF;
            posY = memory[ 0x4DCC ] & 0xFF;
            if(memory[ 0x4DA6 ] != 0 && getTimer4() < 256) {
                // Bit 7 of 0x4EAC is kept only on a pass where 0x4C0B was not yet 9. Later passes
                // clear the bit again.
                memory[ 0x4EAC ] |= 0x80;
                if( (memory[ 0x4C0B ] & 0xFF) == 9) {
                    memory[ 0x4EAC ] &= 0xffffff7f;
                }
                memory[ 0x4C0B ] = 9;
            }
            // For each of the four flags 0x4DA7..0x4DAA, a set flag toggles its byte between 17
            // and 18, but only while getTimer4() is below 256. A clear flag resets the byte to 1,
            // 3, 5 or 7.
            if( memory[ 0x4DA7 ] != 0) {
                posX = memory[ 0x4DCB ] & 0xFF;
                posY = memory[ 0x4DCC ] & 0xFF;
                if(getTimer4() < 256) {
                    if( (memory[ 0x4C03 ] & 0xFF) != 17)
                        writeMemory( 0x4C03, 17);

                    else
                        writeMemory( 0x4C03, 18);
                }
            } else {
                writeMemory( 0x4C03, 1);
            }
            if( memory[ 0x4DA8 ] != 0) {
                posX = memory[ 0x4DCB ] & 0xFF;
                posY = memory[ 0x4DCC ] & 0xFF;
                if(getTimer4() < 256) {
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
                posX = memory[ 0x4DCB ] & 0xFF;
                posY = memory[ 0x4DCC ] & 0xFF;
                if(getTimer4() < 256) {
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
                posX = memory[ 0x4DCB ] & 0xFF;
                posY = memory[ 0x4DCC ] & 0xFF;
                if(getTimer4() < 256) {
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

}
