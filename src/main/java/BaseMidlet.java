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
	abstract void onKeyPressed( int k );
	abstract void onKeyReleased( int k );
	abstract void onKeyRepeated( int k );
	abstract void onShow();
	abstract void onHide();
}
