import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * FullCanvas is always full screen, so setScreenModeA is empty.
 */
public class TBookN1Canvas extends FullCanvas implements TBookCanvasInit {

	private TBookMIDlet midlet;

	public Canvas getCanvasA() {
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
	 * Light 0 is the backlight; Val ranges 0 to 100.
	 */
	public void setLightA(int Val) {
		DeviceControl.setLights(0, Val);
	}

	public void setMidletA(TBookMIDlet tBookMIDlet) {
		midlet = tBookMIDlet;
	}

	public void setScreenModeA(boolean bFull) {		
	}
}
