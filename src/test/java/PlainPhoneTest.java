/*
 * Starts the reader on a MIDP 2 phone and then on a MIDP 1 phone, checking that each gets the
 * plain TBookCanvas. Under MIDP 2 the menu opens with Fire; under MIDP 1 it opens through the Menu
 * command.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A phone without the Nokia API; run without the stand-in on the class path. */
public class PlainPhoneTest extends Phone {

	@Test
	public void getsTBookCanvasWithMenuKeysOnMidp2AndTheMenuCommandOnMidp1() {
		start(MIDP2);
		assertEquals("TBookCanvas", current().getClass().getName());
		page(Canvas.KEY_POUND);
		assertEquals("Menu", open(FIRE));
		close();
		assertEquals("BackLight setup", open(Canvas.KEY_NUM3));
		assertTrue(text().contains("Backlight control works on Nokia phones only"));
		close();
		start(MIDP1);
		assertEquals("TBookCanvas", current().getClass().getName());
		// Here the plain canvas is not full screen, so its height is smaller than the display
		// image's.
		assertTrue("not full screen", ((Canvas) current()).getHeight() < image().getHeight());
		page(Canvas.KEY_POUND);
		command("Menu");
		assertEquals("Menu", shown("Menu"));
	}
}
