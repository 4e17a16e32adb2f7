/*
 * Adapts the standard MIDP canvas to TBookCanvasInit by forwarding key presses, with their game
 * action, and repaints to the TBookMIDlet, and drives light 0 through Nokia DeviceControl.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookN2Canvas extends Canvas implements TBookCanvasInit {

	private TBookMIDlet midlet;

	public Canvas getCanvas() {
		return this;
	}

	public void keyPressed(int keyCode) {
		// Input before setMidlet is dropped rather than failing on a null midlet.
		if (midlet != null)
			midlet.keyPressed(keyCode, getGameAction(keyCode));
	}

	public void paint(Graphics g) {
		if (midlet != null)
			midlet.paint(g);
	}

	public void setLight(int level) {
		DeviceControl.setLights(0, level);
	}

	public void setMidlet(TBookMIDlet tBookMIDlet) {
		midlet = tBookMIDlet;
	}

	public void setScreenMode(boolean bFull) {
		setFullScreenMode(bFull);
	}
}
