import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * FullCanvas is always full screen, so setScreenMode is empty.
 */
public class TBookN1Canvas extends FullCanvas implements TBookCanvasInit {

	private TBookMIDlet midlet;

	public Canvas getCanvas() {
		return this;
	}

	public void keyPressed(int keyCode) {
		if (midlet != null)
			midlet.keyPressed(keyCode, getGameAction(keyCode));
	}

	public void paint(Graphics g) {
		if (midlet != null)
			midlet.paint(g);
	}

	/**
	 * Light 0 is the backlight; level ranges 0 to 100.
	 */
	public void setLight(int level) {
		DeviceControl.setLights(0, level);
	}

	public void setMidlet(TBookMIDlet tBookMIDlet) {
		midlet = tBookMIDlet;
	}

	public void setScreenMode(boolean bFull) {		
	}
}
