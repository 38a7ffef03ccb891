/*
 * Declares the hooks a concrete MIDlet supplies for painting, key events, and showing or hiding,
 * sharing one static instance and its game canvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

abstract class BaseMidlet extends MIDlet
{
	//variables

	protected static BaseMidlet instance;
	protected static GameCanvas canvas;
	
	// actions

	abstract void paintScreen( Graphics g );
	abstract void onKeyPressed( int keyCode );
	abstract void onKeyReleased( int keyCode );
	abstract void onKeyRepeated( int keyCode );
	abstract void onShow();
	abstract void onHide();
}
