import javax.microedition.lcdui.Canvas;

/**
 * What TBookMIDlet needs of a canvas, whichever one the phone gets.
 */
public interface TBookCanvasInit {

	public Canvas getCanvas();

	public void setMidlet(TBookMIDlet tBookMIDlet);

	public void setLight(int level);

	public void setScreenMode(boolean bFull);
}
