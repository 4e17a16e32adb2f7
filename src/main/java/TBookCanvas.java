import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Portable variant using only MIDP calls; it has no backlight control.
 */
public class TBookCanvas extends Canvas implements TBookCanvasInit {

	private TBookMIDlet midlet;

	public Canvas getCanvasA() {
		return this;
	}

	public void keyPressed(int keyCode) {
		// Events arriving before setMidletA are ignored.
		if (midlet != null)
			midlet.keyPressed(keyCode, getGameAction(keyCode));
	}

	public void paint(Graphics g) {
		if (midlet != null)
			midlet.paint(g);
	}

	public void setLightA(int Val) {
	}

	public void setMidletA(TBookMIDlet tBookMIDlet) {
		midlet = tBookMIDlet;
	}

	public void setScreenModeA(boolean bFull) {
		setFullScreenMode(bFull);
	}
}
