import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs TBookMIDlet in MicroEmulator's headless mode and drives it as a user does: keys on the
 * canvas, commands on the screen, and reads back what the screen shows.
 */
public abstract class Phone {

	static final String MIDP1 = "MIDP-1.0", MIDP2 = "MIDP-2.0";
	static final int FIRE = -5, SOFT = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** A new phone with the profile given and an empty record store; the reader opens on its first page. */
	static void start(String profile) {
		System.setProperty("microedition.profiles", profile);
		Common common = (Common) MIDletBridge.getMicroEmulator();
		if (common == null)
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TBookMIDlet"});
		else {
			common.setRecordStoreManager(new MemoryRecordStoreManager());
			common.initMIDlet(true);
		}
		opened();
	}

	/** Ends the reader as the phone does (destroyApp, if it still runs) and starts it again. */
	static void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		opened();
	}

	/** Waits for the splash, cuts it short with a key, and waits for the page it opens on. */
	static void opened() {
		waitFor("the splash", () -> {
			if (!(current() instanceof Canvas) || progress() >= 0)
				return false;
			int[] s = screen();
			return count(s, 0) > 0 && count(s, 0xffffff) > s.length / 2;
		});
		key(Canvas.KEY_NUM0);
		waitFor("a page", () -> progress() >= 0);
		sleep(200);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static String title() {
		Displayable d = current();
		return d == null ? null : d.getTitle();
	}

	static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
	}

	/** Presses a key that turns the page and returns the new screen. */
	static int[] page(int code) {
		int[] before = screen();
		key(code);
		return changed(before);
	}

	/** Waits for the screen to show another page than before. */
	static int[] changed(int[] before) {
		waitFor("another page", () -> current() instanceof Canvas && progress() >= 0
				&& !Arrays.equals(before, screen()));
		sleep(200);
		return screen();
	}

	/** Presses a key, or runs a command, that must leave the page as it is. */
	static void same(Runnable action) {
		int[] before = screen();
		action.run();
		sleep(700);
		assertTrue("the page stays", current() instanceof Canvas && Arrays.equals(before, screen()));
	}

	/** Opens the screen of a key, and returns its title. */
	static String open(int code) {
		key(code);
		return shown();
	}

	/**
	 * Waits for a screen other than the page to be shown, and returns its title; then gives the reader
	 * the moment that a person takes to read it.
	 */
	static String shown() {
		waitFor("a screen", () -> current() != null && !(current() instanceof Canvas) && progress() < 0);
		sleep(500);
		return title();
	}

	static String shown(String title) {
		waitFor(title, () -> title.equals(title()));
		return shown();
	}

	/** Runs a command of a screen that leads back to the page, and returns the page. */
	static int[] go(String label) {
		int[] before = screen();
		command(label);
		return changed(before);
	}

	/** Closes a screen with its Ok or Cancel. */
	static int[] close() {
		return go(hasCommand("Ok") ? "Ok" : "Cancel");
	}

	/** Picks entry n of the menu, opened with Fire. */
	static String menu(int n) {
		open(FIRE);
		((List) current()).setSelectedIndex(n, true);
		command("Select");
		waitFor("the menu's screen", () -> current() != null && !"Menu".equals(title()));
		return shown();
	}

	static void command(String label) {
		Command c = commandOf(label);
		assertNotNull("no " + label + " on " + title(), c);
		display().commandAction(c, current());
	}

	static boolean hasCommand(String label) {
		return commandOf(label) != null;
	}

	static Command commandOf(String label) {
		for (Object o : display().getCurrentUI().getCommandsUI())
			if (((CommandUI) o).getCommand().getLabel().equals(label))
				return ((CommandUI) o).getCommand();
		return null;
	}

	static Item item(int i) {
		return ((Form) current()).get(i);
	}

	/** Selects entry n, alone, of the choice group that is item i of the form. */
	static void choose(int i, int n) {
		ChoiceGroup c = (ChoiceGroup) item(i);
		boolean[] flags = new boolean[c.size()];
		flags[n] = true;
		c.setSelectedFlags(flags);
	}

	/** The text of the form's string items, or the entries of a list, one a line. */
	static String text() {
		StringBuilder s = new StringBuilder();
		if (current() instanceof List) {
			List l = (List) current();
			for (int i = 0; i < l.size(); i++)
				s.append(l.getString(i)).append('\n');
			return s.toString();
		}
		Form f = (Form) current();
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof StringItem)
				s.append(f.get(i).getLabel()).append(((StringItem) f.get(i)).getText());
			if (f.get(i) instanceof ChoiceGroup)
				for (int j = 0; j < ((ChoiceGroup) f.get(i)).size(); j++)
					s.append(((ChoiceGroup) f.get(i)).getString(j)).append('\n');
		}
		return s.toString();
	}

	static MutableImage image() {
		return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
	}

	static int[] screen() {
		MutableImage i = image();
		int[] rgb = new int[i.getWidth() * i.getHeight()];
		i.getRGB(rgb, 0, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());
		for (int p = 0; p < rgb.length; p++)
			rgb[p] &= 0xffffff;
		return rgb;
	}

	/**
	 * The share of the progress bar that is green: the right edge of the page, or its bottom edge when
	 * rotated; -1 where there is no bar, as on the splash.
	 */
	static double progress() {
		MutableImage i = image();
		if (i == null)
			return -1;
		int[] s = screen();
		double right = bar(s, i.getWidth() - 1, i.getWidth());
		return right >= 0 ? right : bar(s, s.length - i.getWidth(), 1);
	}

	/** The share of green among the green and red pixels from p on, a step apart; -1 if under half are. */
	static double bar(int[] s, int p, int step) {
		int green = 0, red = 0, n = 0;
		for (; p < s.length; p += step, n++) {
			green += s[p] == 0x00ff00 ? 1 : 0;
			red += s[p] == 0xff0000 ? 1 : 0;
		}
		return green + red < n / 2 ? -1 : green / (double) (green + red);
	}

	/** How many pixels of the screen have the colour. */
	static int count(int[] screen, int rgb) {
		int n = 0;
		for (int c : screen)
			if (c == rgb)
				n++;
		return n;
	}

	static void waitFor(String what, Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 8000;
		try {
			while (!done.call()) {
				if (System.currentTimeMillis() > end)
					fail("no " + what + "; on screen: " + title());
				sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
