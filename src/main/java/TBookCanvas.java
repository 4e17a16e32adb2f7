/*
 * Adapts the standard MIDP canvas to TBookCanvasInit: key presses, with their game action, and
 * repaints go to the TBookMIDlet given by setMidlet, full-screen mode uses the MIDP call, and
 * light requests do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookCanvas extends Canvas implements TBookCanvasInit {

	private TBookMIDlet midlet;

	public Canvas getCanvas() {
		return this;
	}

	public void keyPressed(int keyCode) {
		// Events arriving before setMidlet are ignored.
		if (midlet != null)
			midlet.keyPressed(keyCode, getGameAction(keyCode));
	}

	public void paint(Graphics g) {
		if (midlet != null)
			midlet.paint(g);
	}

	public void setLight(int level) {
	}

	public void setMidlet(TBookMIDlet tBookMIDlet) {
		midlet = tBookMIDlet;
	}

	public void setScreenMode(boolean bFull) {
		setFullScreenMode(bFull);
	}
}
