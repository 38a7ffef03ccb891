/*
 * Renders a game screen kept in a shared 32 KB byte array, plus the menu, splash, help, info and
 * loading screens around it, onto a MIDP canvas. paintScreen asks getScreenId which screen applies
 * and dispatches to a painter, then always draws the command bar. For the game itself, paintGame
 * redraws changed tiles from memory into a persistent off-screen buffer, copies that buffer to the
 * canvas and draws seven actors on top. Whatever writes memory must also set the matching
 * dirtyTiles entry, or the buffer keeps the old tile; fullScreen switches every layout between two
 * coordinate mappings.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Pacman extends GameCanvas2 implements CommandListener,Runnable {
    boolean exiting;
    GameState game;
    GameRenderer drawSprite;
    KeyHandler keys;
    private static boolean fullScreen=false;
    /**
     * Bytes 2..5 form a little-endian 32-bit number shown as digits on the splash screen; a
     * nonzero byte 1 makes sprites[2] appear on the game and splash screens.
     */
    private static byte[] flags=new byte[8];

    /**
     * drawTiles reads tile codes at 16384..17407 and attributes at 17408..18431, one per tile;
     * drawSprites reads positions downward from 20591 and codes and palettes downward from 20479.
     */
    private static final byte[] memory=new byte[32768];

    /**
     * One flag per tile of the 32x32 table, indexed like k in drawTiles and cleared when that tile
     * is redrawn.
     */
    private static final boolean[] dirtyTiles=new boolean[1024];

    private static Image[] sprites=new Image[5];
    private static Image logo;
    private static Image banner;
    private static Image backgroundImage;
    private static Image spriteSheet;
    public int drawScore;
    /**
     * offsetX and offsetY place the 196-pixel-wide play area on the canvas; paintGame blacks out
     * everything outside it.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * drawActor uses ghostMode and maxX as the left and right limits, and bonusTimer and
     * bonusTimer2 as the top and bottom limits, when rejecting off-screen actors.
     */
    private static int ghostMode;
    private static int maxX;
    private static int bonusTimer;
    private static int bonusTimer2;
    private static boolean soundOn=false;
    private static boolean checkDeath=false;
    private static boolean finished=false;
    /**
     * Positive selects the splash screen and negative selects screen 3 in getScreenId; the splash
     * blink timing is also derived from it.
     */
    private static long delayMillis;
    private static int screen=0;


    private static int flashTimer;
    private static int menuIndex;
    String[][] commandLabels;
    int[] commandItemCount;
    boolean[] enabled;
    int index;
    Font font;
    /**
     * Only changed tiles are redrawn into this image, so it must survive between frames.
     */
    private static Image buffer=null;
    private static Graphics bufferGraphics=null;

    private static boolean drawn=false;
    /**
     * When set, the next drawTiles call draws nothing and clears it, so those tiles stay dirty for
     * the following frame.
     */
    private static boolean keyUpHeld=false;
    private static boolean firstPaint=false;
    private static int lastLevel=0;
    /**
     * Counts up to 328, which fills the 180-pixel loading bar.
     */
    private static int loadProgress=0;
    private void drawTiles(Graphics g) {
        // i and j walk the tile and attribute tables downward in step with k, so i is always
        // 16384+k and j is always 17408+k.
        int i=17407;
        int j=18431;
        if (keyUpHeld) {
            keyUpHeld=false;
            return;
        }
        drawn=false;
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

                int i2=memory[i]&0xFF;
                int i3=memory[j]&0x1F;

                // In full screen, rows 0-1 and 30-31 become the top two screen rows, and rows
                // 2..29 are transposed into the play field below them.
                if (fullScreen) {
                    if (n<2) {
                        if ((m>=22)&&(m<28)) {
                            // This parses as (27-m)^1; for example, m=22 gives 5^1=4, which is
                            // drawn at x=(27-4)*7=161. Codes outside 32..35 in this strip are
                            // replaced by 31.
                            m=27-m^0x1;

                            if ((i2<32)||(i2>35)) {
                                i2=31;
                            }
                            drawTile(g,(27-m)*7,n>=2?n*7+2:n*7+0,i2,i3);
                        }
                    } else if (n>=30) {
                        if ((m>=8)&&(m<30)) {
                            m-=2;
                            n-=30;
                            drawTile(g,(27-m)*7,n>=2?n*7+2:n*7+0,i2,i3);
                        }
                    } else if (m!=0) {
                        int col=n-2;
                        n=m+1;
                        m=col;
                        drawTile(g,(27-m)*7,n>=2?n*7+2:n*7+0,i2,i3);
                    }

                }
                else if (n<2) {
                    if (((m>=22)&&(m<28))||((m>=4)&&(m<18))) {
                        m=m>=22?m-1:m-3;
                        n+=34;
                        drawTile(g,(27-m)*7,n*7,i2,i3);
                    }
                } else if (n>=30) {
                    if ((m>=8)&&(m<30)) {
                        m-=2;
                        n-=30;
                        drawTile(g,(27-m)*7,n*7,i2,i3);
                    }
                } else if (m!=0) {
                    int col=n-2;
                    n=m+2;
                    m=col;
                    drawTile(g,(27-m)*7,n*7,i2,i3);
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
        int j=14;
        int i=14;
        int k;
        if ((k=ghostMode-x)>0) {
            i=14-k;
        } else if ((k=x+14-1-maxX)>0) {
            i=14-k;
        }
        if ((k=bonusTimer-y)>0) {
            j=14-k;
        } else if ((k=y+14-1-bonusTimer2)>0) {
            j=14-k;
        }
        if ((i<=0)||(j<=0))
            return;
        if (((memory[19975]&0xFF)>=6)&&((sprite==48)||(sprite==92))) {
            return;
        }
        // lastLevel still holds the previous frame's value of byte 19975, because drawSprites
        // updates it only after all actors are drawn. When that byte drops, or once it reaches 13,
        // each actor is covered by a black 28x28 square instead.
        if (((memory[19975]&0xFF)<13)&&(lastLevel<=(memory[19975]&0xFF))){
            g.drawRegion(spriteSheet,sprite%16*16,sprite/16*16,16,16,0,offsetX+x,offsetY+y,20);
        } else {
            g.setColor(0);
            if (fullScreen) {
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
            int m;
            if (fullScreen) {
                m=272-(memory[(i--)]&0xFF)-8;
            }
            else {
                m=272-(memory[(i--)]&0xFF);
            }
            // The last two actors are shifted by one extra pixel.
            int n=239-(memory[(i--)]&0xFF)-(j>2?0:1);
            int i1=memory[(k--)]&0xFF;
            int i2=memory[(k--)]&0xFF;

            // scale to 7/8, rounding x up
            int i3=n*7>>3;
            if (i3<<3!=n*7) {
                i3=n*7>>3;
                i3++;
            } else {
                i3=n*7>>3;
            }
            int i4=m*7>>3;
            if (fullScreen) {
                drawActor(g,i3,i4+2,i2>>2,i1,(i2&0x3)!=0);
            } else {
                drawActor(g,i3,i4,i2>>2,i1,(i2&0x3)!=0);
            }
            j--;
        }

        // Stored for the next frame's comparison in drawActor.
        lastLevel=(memory[19975]&0xFF);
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
            int m1=k2&0x1F;
            int n1=k2>>5;

            int p1=memory[(i--)]&0xFF;
            int q1=memory[(j--)]&0x1F;
            if ((m1>=4)&&(m1<18)&&(p1>=144)&&(p1<=175)) {
                // For example, column m1=4 lands at x=27*7=189 from the play-area origin.
                drawTile(g,(27-(m1-4))*7+offsetX,(n1+31)*7+2+offsetY,p1,q1);
            }
            k2--;
        }
        g.setColor(255);
        g.drawRect(98+offsetX,219+offsetY,97,13);
    }
    public final void paintGame(Graphics g) {
        // If the first paint after firstPaint is set happens while the splash delay is still
        // running, that frame is skipped entirely.
        if (firstPaint) {
            firstPaint=false;
            if (delayMillis>0L) {
                return;
            }
        }
        // Tiles go into the persistent buffer, while actors are drawn straight onto g each frame,
        // so they never stay behind in the buffer.
        drawTiles(bufferGraphics);
        g.drawImage(buffer,offsetX,offsetY,20);
        drawSprites(g);
        // The strip appears only in full screen on screen 0, and only when byte 16978 equals 82 or
        // checkDeath is set.
        if ((fullScreen)&&((memory[16978]==82)||(checkDeath))&&(screen==0)) {
            drawLegend(g);
        }
        if (flags[1]!=0)
            if (fullScreen) {
                g.drawImage(sprites[2],offsetX,offsetY,20);
            } else {
                g.drawImage(sprites[2],196+offsetX,offsetY,24);
            }
        int i;
        // Paints black margins above and below the field (233 or 252 pixels tall) and to its left
        // and right.
        g.setColor(0);
        if (offsetY>0) {
            i=offsetY;
            g.fillRect(0,0,canvas.getWidth(),i);
            if (fullScreen) {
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
        if (drawSprite.isLocale("fr")) {
            g.drawRegion(backgroundImage,120,8,7,7,0,offsetX+63,offsetY,20);
            g.drawRegion(backgroundImage,120,8,7,7,0,offsetX+70,offsetY,20);
            g.drawRegion(backgroundImage,16,40,7,7,0,offsetX+77,offsetY,20);
            g.drawRegion(backgroundImage,40,32,7,7,0,offsetX+84,offsetY,20);
            g.drawRegion(backgroundImage,24,32,7,7,0,offsetX+91,offsetY,20);
            g.drawRegion(backgroundImage,120,32,7,7,0,offsetX+98,offsetY,20);
            g.drawRegion(backgroundImage,16,40,7,7,0,offsetX+105,offsetY,20);
            g.drawRegion(backgroundImage,32,32,7,7,0,offsetX+112,offsetY,20);
            g.drawRegion(backgroundImage,120,8,7,7,0,offsetX+119,offsetY,20);
            g.drawRegion(backgroundImage,120,8,7,7,0,offsetX+126,offsetY,20);
        } else {
            g.drawRegion(backgroundImage,64,32,7,7,0,offsetX+63,offsetY,20);
            g.drawRegion(backgroundImage,72,32,7,7,0,offsetX+70,offsetY,20);
            g.drawRegion(backgroundImage,56,32,7,7,0,offsetX+77,offsetY,20);
            g.drawRegion(backgroundImage,64,32,7,7,0,offsetX+84,offsetY,20);
            g.drawRegion(backgroundImage,120,8,7,7,0,offsetX+91,offsetY,20);
            g.drawRegion(backgroundImage,24,40,7,7,0,offsetX+98,offsetY,20);
            g.drawRegion(backgroundImage,24,32,7,7,0,offsetX+105,offsetY,20);
            g.drawRegion(backgroundImage,120,32,7,7,0,offsetX+112,offsetY,20);
            g.drawRegion(backgroundImage,16,40,7,7,0,offsetX+119,offsetY,20);
            g.drawRegion(backgroundImage,40,32,7,7,0,offsetX+126,offsetY,20);
        }
        int i;
        // Digit d is taken from glyph position (d*8, 0). Leading zeros are not drawn, but m still
        // advances past them, so a value such as 250 puts its digits at offsets 21, 28 and 35.
        if ((i=((flags[5]&0xFF)<<24|(flags[4]&0xFF)<<16|(flags[3]&0xFF)<<8|flags[2]&0xFF))!=0) {
            int k=100000;
            // leading zeros are skipped
            boolean digitShown=false;
            int m=0;
            while (k>0) {
                if ((digitShown)||(i/k%10>0)) {
                    g.drawRegion(backgroundImage,(i/k%10)%16*8,(i/k%10)/16*8,7,7,0,offsetX+77+m,offsetY+7,20);
                    digitShown=true;
                }
                m+=7;k/=10;
            }
        }
        int j=width>>1;
        int k=offsetY+14+2+56;
        int bottomY=height-5*13;
        g.drawImage(sprites[1],j,k,33);
        // The text baseline sits one third of the way from k to bottomY, plus half a font height.
        int m=(2*k+bottomY)/3+(font.getHeight()>>1);
        g.drawString(drawSprite.splashText,j-(flags[1]!=0?13:0),m,33);
        if (flags[1]!=0)
            g.drawImage(sprites[2],(width+font.stringWidth(drawSprite.splashText))>>1,m-(font.getHeight()>>1),6);
        g.drawImage(sprites[0],j,bottomY,17);
        g.drawString("\u00a91980-2005 EXAMPLE GAMES",j,bottomY+sprites[0].getHeight()+7,17);
        g.drawString("ALL RIGHTS RESERVED.",j,bottomY+sprites[0].getHeight()+7+font.getHeight(),17);
        // The prompt shows for 1000 ms out of every 1500 ms of the countdown. Its y value parses
        // as (bottomY+m+fontHeight)>>1.
        if ((10000L-delayMillis)%1500L<1000L) {
            g.setColor(16711680);
            g.drawString(drawSprite.pressKeyText,j,bottomY+m+font.getHeight()>>1,33);
        }
    }

    /**
     * Centres a title at one fifth of the height and then two lines of text. From three fifths
     * down it lists commandLabels[2], outlining the entry at index in yellow with a box
     * commandItemCount[2] wide.
     */
    private void drawInfoScreen(Graphics g,String title,String line1,String line2,int width,int height) {
        g.setColor(0);
        g.fillRect(0,0,width,height);
        int i=width>>1;


        int j=font.getHeight();
        int k=height/5;
        g.setColor(63231);
        if (title != null)
            g.drawString(title,i,k,17);
        g.setColor(16777215);
        k+=j+8;
        g.drawString(line1,i,k,17);
        k+=j+6;
        g.drawString(line2,i,k,17);
        k=3*height/5;
        int m=width-commandItemCount[2]>>1;
        int n=0;
        for (int i1=0;i1<commandLabels[2].length;i1++) {
            if (index==i1) {
                n=k-3;
                g.setColor(16776960);
            } else {
                g.setColor(16777215);
            }
            g.drawString(commandLabels[2][i1],i,k,17);
            k+=j+6;
        }
        if (n!=0) {
            g.setStrokeStyle(1);
            g.setColor(16776960);
            g.drawRect(m,n,commandItemCount[2]-1,j+6);
            g.setStrokeStyle(0);
        }
    }
    /**
     * Menu 0 fills the screen and shows the logo, and its height counts only enabled entries. Menu
     * 1 is a centred box drawn over the game, as wide as the wider of the title and the items plus
     * 16 pixels.
     */
    private void drawMenuBox(Graphics g,int menu,String title,int width,int height) {
        int i;
        if (commandItemCount[menu]>(i=font.stringWidth(title))) {
            i=commandItemCount[menu];
        }
        i+=8+8;
        String[] labels=commandLabels[menu];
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
            g.drawImage(logo,j,i1,17);
            if (banner!=null) {
                g.drawImage(banner,(width-logo.getWidth()>>1)+74,i1-6,20);
            }
            g.drawRegion(spriteSheet,0,64,16,16,0,(width-logo.getWidth()>>1)-16-2,i1+4,20);
            g.drawRegion(spriteSheet,192,64,16,16,0,(width+logo.getWidth()>>1)+4,i1+4,20);
            i1+=logo.getHeight()+8;
        } else {
            g.setColor(63231);
            g.drawString(title,j,i1,17);
            i1+=k+8;
        }
        int i2=width-commandItemCount[menu]>>1;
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
                g.drawString(label,j,i1,17);
                i1+=k+6;
            }
            i3++;
        }
        if (selectedY!=0) {
            g.setColor(16776960);
            g.setStrokeStyle(1);
            g.drawRect(i2,selectedY,commandItemCount[menu]-1,k+6);
            g.setStrokeStyle(0);
        }
    }
    /**
     * Shows one help page starting at line menuIndex, which acts as the scroll position. It draws
     * as many lines as fit, stopping after the page's last line, and clips 2 pixels inside the
     * edges.
     */
    private void drawHelpText(Graphics g,int width,int height) {
        int i=width>>1;
        int j=font.getHeight();
        g.setColor(0);
        g.fillRect(0,0,width,height);
        String[] lines=drawSprite.helpPages[toLevelIndex(screen)];
        g.setClip(2,2,width-4,height-4);
        g.setColor(16777215);
        for (int k=0;k<=(height-font.getBaselinePosition())/j;k++) {
            String str;
            // lines starting with %C% are centered
            if ((str=lines[menuIndex+k]).indexOf("%C%")==0)
                g.drawString(str.substring("%C%".length()),i,2+k*j,17);
            else
                g.drawString(str,2,2+k*j,20);
            if (menuIndex+k+1>=lines.length)
                break;
        }
        g.setClip(0,0,width,height);
    }
    /**
     * Maps state to the ids handled by paintScreen. The checks run in order, so finished overrides
     * isLevelActive, and both override the splash delay.
     */
    private int getScreenId() {
        // Until soundOn is set, KeyHandler paints when drawSprite is null; otherwise the loading
        // bar is shown.
        if (!soundOn)
            return drawSprite==null?16:1;
        switch (screen) {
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
        // A finished game shows the pause box over the play field when checkDeath is set, and
        // plain game view otherwise.
        if (finished) {
            if (checkDeath) {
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
        int i=getScreenId();
        try {
            switch (i) {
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
                        g.drawString(drawSprite.blinkText,canvas.getWidth()>>1,canvas.getHeight()-font.getHeight()>>1,17);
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
                    if (drawSprite.loadingText!=null)
                        g.drawString(drawSprite.loadingText,k,m,33);
                    break;
                case 10:
                    drawInfoScreen(g,null,drawSprite.infoLine1,drawSprite.infoLine2,canvas.getWidth(),canvas.getHeight());
                    break;
                case 5:
                    paintGame(g);
                    drawMenuBox(g,1,drawSprite.pauseTitle,canvas.getWidth(),canvas.getHeight());
                    break;
                case 9:
                    drawMenuBox(g,0,drawSprite.menuTitle,canvas.getWidth(),canvas.getHeight());
                    break;
                case 16:
                    keys.paint(g,canvas.getWidth(),canvas.getHeight());
                    break;
            }
            // Runs after every screen; any exception thrown while painting ends the frame early
            // instead of propagating.
            drawCommandBar(g);
        } catch (Exception ex) {
            // painting errors are ignored
        }
    }

}
