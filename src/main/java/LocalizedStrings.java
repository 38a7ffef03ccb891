/*
 * Holds every user-facing string as a public field that a language subclass fills in its
 * constructor. wrapText then rewrites the help pages in place, turning each logical line into
 * several lines that fit a given pixel width in a given font. It reads the markers "%C%" (kept as
 * a prefix on every resulting piece) and "%I%" (one space of indent each). So wrapText must run
 * after the subclass constructor has set helpPages, upsellLines and trialLines, and again whenever
 * the font or width changes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public abstract class LocalizedStrings {

    public int lineSpacing;
    /**
     * When true, lines break only at spaces; when false, they break between any two characters.
     */
    protected boolean wrapEnabled = true;

    //global option
    public String startPrompt;
    public String soundOnLabel;
    public String soundOffLabel;
    public String loadingLabel;
    public String pauseLabel;
    public String helpLabel;
    public String resumeLabel;
    public String backLabel;
    public String exitLabel;
    public String titleLabel;
    public String menuLabel;
    public String aboutLabel;
    public String version;
    public String rotateScreenHint;
    public String highScoreLabel;
    public String newRecordLabel;

    /**
     * The emptyText fields start as empty strings, so they are never null even if a subclass
     * leaves them unset.
     */
    public String emptyText1 = "";
    //menu
    public String emptyText2 = "";
    public String emptyText3 = "";
    public String emptyText4 = "";
    public String emptyText5 = "";
    public String emptyText6 = "";
    public String emptyText7 = "";
    public String emptyText8 = "";
    public String emptyText9 = "";
    public String emptyText10 = "";
    public String menuTitle;
    public String summaryLabel;
    public String howToPlayLabel;
    public String detailedControlsLabel;
    public String tipsLabel;
    public String emptyText13 = "";
    public String startNewGameLabel;
    public String exitGameLabel;
    public String returnToTitleLabel;
    public String emptyText14 = "";
    public String emptyText15 = "";
    public String emptyText16 = "";
    public String emptyText17 = "";
    public String returnToLabel;
    public String titleQuestion;
    //pause
    public String pausedLabel;
    public String emptyText18 = "";
    public String emptyText19 = "";
    public String emptyText20 = "";
    public String emptyText21 = "";
    public String emptyText22 = "";
    public String emptyText23 = "";
    public String emptyText24 = "";
    public String emptyText25 = "";
    public String emptyText26 = "";
    public String emptyText27 = "";
    public String emptyText28 = "";
    public String emptyText29 = "";
    public String emptyText30 = "";
    public String emptyText31 = "";
    public String resumeGameLabel;
    public String menuButtonLabel;
    public String yesLabel;
    public String noLabel;


    //help pages
    public String[][] helpPages = new String[5][];


    public String emptyText32 = "";
    public String emptyText33 = "";
    public String emptyText11 = "";
    public String emptyText12 = "";


    //upsell pages
    public String continueLabel;            
    public String[] upsellLines;
    public String startLabel;
    public String exitButtonLabel;
    public String gameTitle;
    public String gameTitleFormatted;            
    
    //trial pages
    public String[] trialLines;
    public String trialOverLabel;
    public String freeTrialLabel;

    /**
     * Scan through the labels and split up the lines. Words and lines are broken
     * with respect to the specified font and width.
     *
     * @param f the font to use
     * @param width the width to wrap at (pixels)
     */
    public void wrapText(Font f, int width) {
    	// These indices match the order of the slots in helpPages and the first five rows of the
    	// working array.
    	final int SUMMARY = 0;
    	final int HOWTOPLAY = 1;
    	final int CONTROLS = 2;
    	final int TIPS = 3;
    	final int CREDITS = 4;

        String[][] p;

        // Collect the texts to wrap
        p = new String[][] {helpPages[SUMMARY],helpPages[HOWTOPLAY],helpPages[CONTROLS],helpPages[TIPS],helpPages[CREDITS],upsellLines,trialLines};

        // Split the strings
        for (int current = p.length - 1; current >= 0; current--) {
          // The vector starts empty and grows by one element at a time.
          Vector lines = new Vector(0, 1);
          int offset1;
          int offset2;
          boolean finished;
          boolean splitFound;
          String indent;
          String s;
          for (int i = 0; i < p[current].length; i++) // for each line of
                                                        // original text
          {
            finished = false;
            // The "%C%" marker is removed before measuring so it takes up no width; whether to put
            // it back is decided later by checking the unmodified source line.
            s = (p[current][i].indexOf("%C%") != 0 ? p[current][i]
                : p[current][i].substring("%C%".length())).trim();
            indent = "";
            // Trim special codes and set indent accordingly
            while (s.indexOf("%I%") == 0) {
              // Each leading "%I%" adds one space, so "%I%%I%Tip" becomes "  Tip".
              s = s.substring("%I%".length());
              indent = indent + " ";
            }
            s = indent + s;
            while (finished == false) // while there are still chunks of
                                        // the current line to be added
            {
              offset1 = -1;
              if (wrapEnabled) {
                // Keeps a 4 pixel margin; a line with no space is left whole even if it is too
                // wide.
                if (f.stringWidth(s) > width - 4 && s.indexOf(" ", 0) != -1) {
                  offset1 = 0;
                  offset2 = 0;
                  splitFound = false;
                  while (!splitFound) {
                    offset2 = offset1 - 1;
                    // offset1 steps from space to space and offset2 keeps the previous space. For
                    // "aa bb cc", where only "aa bb" fits, the spaces found are 2 and 5; the next
                    // search returns -1, so the break falls at 5, giving "aa bb" and leaving "cc".
                    offset1 = s.indexOf(" ", offset1);
                    if (offset1 == -1 || f.stringWidth(s.substring(0, offset1)) > width - 4) {
                      splitFound = true;
                      // It breaks at the previous space unless that space lies inside the indent;
                      // in that case it uses the current space. A result of -1 emits the line
                      // whole.
                      offset1 = offset2 >= indent.length() ? offset2 : offset1;
                    } else {
                      offset1++;
                    }
                  }
                }
              } else {
                if (f.stringWidth(s) > width - 4) {
                  offset1 = 0;
                  offset2 = 0;
                  splitFound = false;
                  while (!splitFound) {
                    offset1++;
                    // The prefix grows one character at a time, and the break lands just before
                    // the first character that overflows.
                    if (offset1 > s.length() || f.stringWidth(s.substring(0, offset1)) > width - 4) {
                      splitFound = true;
                      offset1 = offset1 > s.length() ? -1 : (offset1 - 1);
                    }
                  }
                }
              }

              // If the line is all good, put it in
              if (offset1 == -1) {
                finished = true;
                lines.addElement((p[current][i].indexOf("%C%") != 0 ? "" : "%C%") + s);
                continue;
              }

              // If the line was broken somewhere
              lines.addElement((p[current][i].indexOf("%C%") != 0 ? "" : "%C%")
                  + s.substring(0, offset1));
              if (wrapEnabled) {
                // In word mode the space at the break is dropped, and in character mode no
                // character is lost; either way the indent is put back on the remainder.
                s = indent + s.substring(offset1 + 1);
              } else {
                s = indent + s.substring(offset1);
              }
            }
          }
          // The wrapped lines replace the source array for this block.
          p[current] = new String[lines.size()];
          for (int j = 0; j < lines.size(); j++) {
            p[current][j] = (String) lines.elementAt(j);
          }
          lines = null;
          // Requests a collection after each block so the temporary vector can be freed.
          System.gc();
        }

        // Only the five help pages are written back to fields.
        helpPages[SUMMARY] = p[SUMMARY];
        helpPages[HOWTOPLAY] = p[HOWTOPLAY];
        helpPages[CONTROLS] = p[CONTROLS];
        helpPages[TIPS] = p[TIPS];
        helpPages[CREDITS] = p[CREDITS];

        // A subclass that sets no version gets the placeholder "VERSION".
        if (version == null) version = "VERSION";
      }

}
