/**
 * Fills every inherited text field with English strings and sets a line spacing of 2 in the
 * constructor, so a caller gets a complete string set just by constructing it. Several strings
 * carry markers that the base class's wrapText reads: a leading "%C%" is taken off before wrapping
 * and put back on each wrapped piece, and each leading "%I%" becomes one space of indent that
 * carries over to continuation lines. The help pages, upsell lines and trial lines defined here
 * are the inputs that wrapText splits to the screen width.
 */
public class Localize_en extends LocalizedStrings {
public Localize_en(){
lineSpacing = 2;

startPrompt                 = "Press Center to Start";
soundOnLabel                = "[*]SOUND(ON)";
soundOffLabel               = "[*]SOUND(OFF)";
loadingLabel                = "Loading";
pauseLabel                  = "Pause";
helpLabel                   = "Help";
resumeLabel                 = "Resume";
backLabel                   = "Back";
exitLabel                   = "Exit";
titleLabel                  = "Title";
menuLabel                   = "Menu";
highScoreLabel              = "HIGH SCORE";
newRecordLabel              = "NEW RECORD!";
rotateScreenHint            = "([0] Rotate Screen)";
menuTitle                   = "Menu";
summaryLabel                = "Summary";
howToPlayLabel              = "How to Play";
detailedControlsLabel       = "Detailed Controls";
tipsLabel                   = "Tips";
startNewGameLabel           = "Start New Game";
exitGameLabel               = "Exit";
returnToTitleLabel          = "Return to Title";
returnToLabel               = "Return to";
titleQuestion               = "Title?";
pausedLabel                 = "Paused";
resumeGameLabel             = "Resume";
menuButtonLabel             = "Menu";
yesLabel                    = "Yes";
noLabel                     = "No";
aboutLabel                  = "About";
// These two reassign the same empty value the base class already gives these fields.
emptyText11                 = "";
emptyText12                 = "";
startLabel                  = "Start";
exitButtonLabel             = "Exit";
continueLabel               = "Continue";

// Each string is one logical line; wrapText breaks it further, so no manual line breaks are needed
// here.
upsellLines = new String[] {
                     "%C%Get the game!",
                     "%C%Download the full game now from '3'."
                   };
gameTitle                   = "%C%PAC-MAN";
gameTitleFormatted          = "%C%PAC-MAN";
// The bare "%C%" entry trims to an empty string and comes out of wrapText as one empty line that
// keeps its "%C%" prefix.
trialLines= new String[] {
            "%C%Free Trial",
            "%C%",
           "%C%45 Seconds available"};
trialOverLabel = "%C%Trial over!";
freeTrialLabel = "Free Trial";

// The base class allocates exactly five help page slots, so indices 0 to 4 are the only valid
// ones; wrapText reads all five, so each must be set to a non-null array.
helpPages[0] = new String[] {
"%C%SUMMARY",
" ",
"%I%Guide Pac-Man through the maze, avoiding the ghosts while gobbling up all the yellow pac-dots. Munching on the large power-pellets allows you to turn the table on the pesky ghosts!",
" "};

helpPages[1] = new String[] {
"%C%How to Play",
" ",
"--About the Ghosts--",
"There are 4 unique ghosts that chase Pac-Man around the maze:",
"%I%Blinky (RED): The fearless leader of the ghosts.",
"%I%Pinky (PINK): Smart and good at ambushing Pac-Man.",
"%I%Inky (BLUE): Tends to be a little off target, but watch out if he gets close!",
"%I%Clyde (ORANGE): The least intelligent ghost of the bunch.",
" ",
"--Game Rules--",
"Each maze has 240 pac-dots and 4 power-pellets. To clear the maze you must gobble them all! Watch out, each maze becomes progressively more difficult.",
" ",
"--Power Pellets--",
"These are the 4 large blinking dots. If Pac-Man eats one, the ghosts will turn blue temporarily. During this time you can eat the ghosts and score bonus points! ",
" ",
"--Fruit--",
"Different kinds of fruit will appear occasionally. Eat them up for extra bonus points!",
" ",
"--Warp Tunnel--",
"These are located on the left and right sides of the screen. You can use them to jump from one side to the other. Note that ghosts move more slowly through the warp tunnels.",
" "};

helpPages[2] = new String[] {
"%C%--Controls--",
"Sound: Press the [*] key to toggle ON/OFF.",
" ",
"1. Title Screen",
"%I%Start Game: Press the center navigation key.",
"%I%Exit: Press the left soft key",
"%I%Menu: Press the right soft key.",
" ",
"2. Gameplay",
"%I%Movement: Press the Navigation Keys.",
"%I%Pause Game: Press the right soft key.",
"%I%Title Screen: Press the left soft key.",
" ",
"3. Pause Screen",
"\"Resume\" and \"Menu\" can be selected from the Pause Screen menu.",
"%I%Title Screen: Press the left soft key.",
"%I%Resume Game: Press the right soft key.",
" ",
"4. Menu Screen",
"Game summary, help, tips, and game exit can be selected from the Menu Screen.",
"%I%Back: Press the left soft key to return to the previous screen.",
" "};

helpPages[3] = new String[] {
"%C%--Play Tips-- ",
" ",
"For best results, try turning slightly before you reach the next maze intersection. ",
" "};
// This slot holds a single empty string rather than null, because wrapText reads the length of
// every slot.
helpPages[4] = new String[] {""};
}}
