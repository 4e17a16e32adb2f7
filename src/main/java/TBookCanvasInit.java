import javax.microedition.lcdui.Canvas;

/**
 * What TBookMIDlet needs of a canvas, whichever one the phone gets.
 */
public interface TBookCanvasInit {

	public Canvas getCanvasA();

	public void setMidletA(TBookMIDlet tBookMIDlet);

	public void setLightA(int Val);

	public void setScreenModeA(boolean bFull);
}
