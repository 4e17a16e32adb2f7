/*
 * Each test starts a new phone and drives the reader with keys and commands through the helpers in
 * Phone. It checks pages by comparing whole screens of pixels and by reading the green share of
 * the progress bar. The helpers at the end open a form by its number key, fill its items by index,
 * and run Apply or GoTo; find and navigate return the page that follows. light reads the levels
 * that DeviceControl prints to the captured System.out, and box and bounds measure the pixels of
 * one colour.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The reader's jobs on a Nokia MIDP 2 phone, and its canvases on the Nokia phones. */
public class ReaderTest extends Phone {

	@Test
	public void startsOnTheFirstPageAndResumesWhereReadingStopped() {
		start(MIDP2);
		// A page with text has more than 500 pure black pixels, since screen() masks off alpha.
		assertTrue("the first page has text", count(screen(), 0) > 500);
		int[] second = page(Canvas.KEY_POUND);
		// Entry 11 of the menu is the Launcher; the restart after it must bring back the page last
		// shown.
		assertEquals("Launcher", menu(11));
		restart();
		assertArrayEquals(second, screen());
		assertEquals("Date and Time", open(Canvas.KEY_NUM0));
		// Each start counts as an opening, so the count is 2 after one restart and 3 after the
		// next.
		assertTrue(text().contains("Book was opened: 2 time(s)"));
		close();
		int[] third = page(Canvas.KEY_POUND);
		restart();
		assertArrayEquals(third, screen());
		open(Canvas.KEY_NUM0);
		assertTrue(text().contains("Book was opened: 3 time(s)"));
		close();
		open(Canvas.KEY_NUM6);
		// Entry 1 of the BookMarks list leads to the second page, and the restart after it must
		// keep that page.
		choose(0, 1);
		assertArrayEquals(second, go("GoTo"));
		restart();
		assertArrayEquals("the bookmark gone to", second, screen());
	}

	@Test
	public void pagesForwardAndBackWithinTheBook() {
		start(MIDP2);
		int[] first = screen();
		double p = progress();
		// Each of #, Down and Right must move forward, seen as a larger green share of the bar.
		for (int code : new int[] {Canvas.KEY_POUND, DOWN, RIGHT}) {
			page(code);
			assertTrue("forward", progress() > p);
			p = progress();
		}
		for (int code : new int[] {Canvas.KEY_STAR, UP, LEFT}) {
			page(code);
			assertTrue("back", progress() < p);
			p = progress();
		}
		// Pages back with * until the first screen returns; there * must change nothing.
		while (!Arrays.equals(first, screen()))
			page(Canvas.KEY_STAR);
		same(() -> key(Canvas.KEY_STAR));
		// Navigator entry 2 lands near the end; one more # reaches the end, where the bar is all
		// green and # does nothing.
		navigate(2, null);
		page(Canvas.KEY_POUND);
		assertEquals("the end of the book", 1.0, progress(), 0);
		same(() -> key(Canvas.KEY_POUND));
	}

	@Test
	public void menuOpensEachScreen() {
		start(MIDP2);
		page(Canvas.KEY_POUND);
		assertEquals("Menu", open(SOFT));
		// The 12 entries are the 11 titles below plus the Launcher at index 11.
		assertEquals(12, ((List) current()).size());
		close();
		String[] titles = {"BookMark", "BookMarks", "Navigator", "Search", "Display setup", "BackLight setup",
				"Autoscrolling", "Date and Time", "Information", "Help", "About"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu(i));
			// The title is checked again after a pause, so a screen that closes by itself fails.
			sleep(300);
			assertEquals("stays open", titles[i], title());
			close();
		}
	}

	@Test
	public void savesBookmarksOnceAPageAndGoesBackToThem() {
		start(MIDP2);
		assertEquals("BookMarks", open(Canvas.KEY_NUM6));
		// With no bookmark saved, the list offers no GoTo command.
		assertFalse("none saved", hasCommand("GoTo"));
		close();
		int[] second = page(Canvas.KEY_POUND);
		assertEquals("BookMark", open(Canvas.KEY_NUM5));
		assertTrue(text().contains("BookMark saved"));
		close();
		// A second key 5 on a page already marked shows no screen and leaves the page.
		same(() -> key(Canvas.KEY_NUM5));
		page(Canvas.KEY_POUND);
		open(Canvas.KEY_NUM5);
		close();
		page(Canvas.KEY_POUND);
		open(Canvas.KEY_NUM6);
		// Two marks are listed, for the second and third pages; entry 1 is the second page's,
		// labelled with its percent and text.
		String[] marks = text().split("\n");
		assertEquals(2, marks.length);
		assertTrue(marks[1], marks[1].matches("2%, made up for this book.*"));
		choose(0, 1);
		assertArrayEquals(second, go("GoTo"));
	}

	@Test
	public void navigatorGoesToTheFirstPageTheLastAndAPercent() {
		start(MIDP2);
		int[] first = screen();
		// Entry 1 goes to the first page, entry 2 to the last, and entry 3 to the percent typed;
		// an empty percent lands on the first page.
		int[] last = navigate(2, null);
		assertTrue(progress() > 0.95);
		navigate(3, "50");
		assertTrue(progress() > 0.5 && progress() < 0.6);
		assertArrayEquals(first, navigate(1, null));
		assertArrayEquals(last, navigate(3, "100"));
		assertArrayEquals(first, navigate(3, ""));
	}

	@Test
	public void contentsNamesTheSectionsAndGoesToEach() {
		start(MIDP2);
		// Match case finds the page showing Chapter 2., which contents entry 4 must reproduce.
		int[] first = screen(), chapter2 = find("Chapter 2.", true, true);
		int[] s = null;
		double p = 0;
		for (int i = 0; i < 6; i++) {
			assertEquals("Navigator", open(Canvas.KEY_NUM4));
			command("GoTo");
			assertEquals("Contents", shown("Contents"));
			// Sections are indented two spaces under their chapter.
			assertEquals("Introduction\nChapter 1\n  Section 1\n  Section 2\nChapter 2\n  Section 1\n", text());
			((List) current()).setSelectedIndex(i, true);
			// Each entry must give a page other than the last one and a share no lower; s starts
			// as null, so the first comparison always differs.
			assertFalse(Arrays.equals(s, s = go("GoTo")));
			assertTrue(progress() >= p);
			p = progress();
			if (i == 0)
				assertArrayEquals(first, s);
			if (i == 4)
				assertArrayEquals(chapter2, s);
		}
	}

	@Test
	public void findsTextAndSearchesAgain() {
		start(MIDP2);
		// Key 9 repeats the last search, so before any search it leaves the page.
		same(() -> key(Canvas.KEY_NUM9));
		find("LANTERN", true, false);
		double any = progress();
		assertTrue(any < 0.1);
		page(Canvas.KEY_NUM9);
		assertTrue("the next match", progress() > any);
		// With match case on, the match lies further on than the case-blind one.
		find("LANTERN", true, true);
		assertTrue("the match in capitals, later", progress() > any);
		navigate(3, "50");
		// Not from the start: the search begins at the current page, so its match lies past the
		// middle.
		find("Harrow", false, false);
		assertTrue("from this page", progress() > 0.5);
		int[] s = find("Harrow", true, false);
		assertTrue("from the start", progress() < 0.1);
		// The book has no zebra, so Not Found appears; key 9 repeats the search, and closing
		// returns the unchanged page.
		search("zebra", true, false);
		assertEquals("Not Found", shown("Not Found"));
		close();
		key(Canvas.KEY_NUM9);
		assertEquals("Not Found", shown("Not Found"));
		assertArrayEquals("the page stays", s, close());
		search("zebra", true, false);
		// Searching for shows while the search runs, and its Cancel leads to Cancelled.
		waitFor("the search", () -> "Searching for".equals(title()));
		command("Cancel");
		assertEquals("Cancelled", shown("Cancelled"));
		close();
	}

	@Test
	public void displayOptionsChangeThePageAndSurviveARestart() {
		start(MIDP2);
		int[] s = screen();
		// Each pass changes one Display setup item by index (1, 2, 3, the font field 4, gauges 5
		// and 10, then item 0) and needs the page to look different after Apply.
		for (int i = 0; i < 7; i++) {
			assertEquals("Display setup", open(Canvas.KEY_NUM2));
			if (i == 0)
				((ChoiceGroup) item(1)).setSelectedIndex(0, false);
			if (i == 1 || i == 2)
				choose(i + 1, 2);
			if (i == 3)
				((TextField) item(4)).setString("3");
			if (i == 4 || i == 5)
				((Gauge) item(i == 4 ? 5 : 10)).setValue(200);
			if (i == 6)
				((ChoiceGroup) item(0)).setSelectedIndex(0, true);
			int[] t = go("Apply");
			assertFalse("option " + i, Arrays.equals(s, t));
			s = t;
		}
		// After all seven changes, more than half the screen is the background colour 0xc8ffff.
		assertTrue("back colour", count(s, 0xc8ffff) > s.length / 2);
		open(Canvas.KEY_NUM2);
		((TextField) item(4)).setString("");
		assertArrayEquals("the font is kept", s, go("Apply"));
		restart();
		assertArrayEquals(s, screen());
	}

	@Test
	public void key7CyclesThePhoneFontsThenTheBitmapFont() {
		start(MIDP2);
		int[] bitmap = screen(), s = null;
		// Every one of the 13 presses must change the page, and the 13th returns to the bitmap
		// font the page started with.
		for (int type = 1; type <= 13; type++)
			s = page(Canvas.KEY_NUM7);
		assertArrayEquals(bitmap, s);
	}

	@Test
	public void backlightFormSetsTheNokiaLight() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out so that light can read what DeviceControl prints; finally restores
		// it even when an assertion fails.
		System.setOut(new PrintStream(printed, true));
		try {
			start(MIDP2);
			// Mode 0 gives level 0, mode 1 the gauge level, and mode 2 the gauge level until a
			// pause.
			backlight(0, 60);
			light(printed, 0);
			backlight(1, 60);
			light(printed, 60);
			backlight(2, 40);
			light(printed, 40);
			// Within ten seconds mode 2 drops to 0, and turning a page raises it to 40 again.
			sleep(10000);
			light(printed, 0);
			page(Canvas.KEY_POUND);
			light(printed, 40);
			backlight(0, 40);
			light(printed, 0);
			// With mode 0 set, turning autoscroll on brings the light back to 40.
			autoscroll(true, "30");
			light(printed, 40);
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void autoscrollTurnsThePagesUntilAKey() {
		start(MIDP2);
		int[] s = autoscroll(true, "1");
		// Two page changes in a row show that autoscroll runs; a key stops it, so 1.5 s later the
		// page is unchanged.
		changed(changed(s));
		s = page(Canvas.KEY_POUND);
		sleep(1500);
		assertArrayEquals("stopped", s, screen());
		// Switching autoscroll off with delay 0 must keep the delay field at 1.
		autoscroll(true, "0");
		open(Canvas.KEY_NUM1);
		assertEquals("the delay kept", "1", ((TextField) item(1)).getString());
	}

	@Test
	public void infoScreensShowTheirItems() {
		start(MIDP2);
		assertEquals("Date and Time", open(Canvas.KEY_NUM0));
		// Just after start the reading time is under ten seconds, so it reads 00:00:0 followed by
		// one digit.
		assertTrue(text().contains("Total reading time: 00:00:0"));
		assertTrue(text().contains("Book was opened: 1 time(s)"));
		close();
		assertEquals("Information", menu(8));
		assertTrue(text().contains("Book details: The Lamp at Harrow Point"));
		// The book is 16651 bytes, and 0% of it is read on the first page.
		assertTrue(text().contains("Size 16651 byte(s), readed 0%"));
		close();
		assertEquals("Help", menu(9));
		assertTrue(text().contains("Key 5: Save bookmark"));
		close();
		assertEquals("About", menu(10));
		assertTrue(text().contains("Version: ") && text().contains(" 4.7"));
	}

	@Test
	public void drawsThePictureUnrotatedAndRotated() {
		start(MIDP2);
		// The picture in 0x4a7fb0 spans 60 by 40 pixels; rotating the page swaps this to 40 by 60.
		assertEquals(60 + "x" + 40, box(find("drawn in the margin", true, false), 0x4a7fb0));
		open(Canvas.KEY_NUM2);
		((ChoiceGroup) item(0)).setSelectedIndex(0, true);
		assertEquals(40 + "x" + 60, box(go("Apply"), 0x4a7fb0));
	}

	@Test
	public void drawsTheHebrewLineFromTheRightEdge() {
		start(MIDP2);
		int[] s = find("\u05e1\u05e4\u05e8 \u05d8\u05d5\u05d1", true, false);
		// The first 14 rows are taken as the first line; its black must start past column 30 and
		// reach within 10 pixels of the right edge.
		int w = image().getWidth(), first[] = bounds(Arrays.copyOf(s, 14 * w), 0);
		assertTrue(first[0] + "-" + first[2], first[0] > 30 && first[2] > w - 10);
	}

	@Test
	public void nokiaPhonesGetTheirCanvases() {
		for (String profile : new String[] {MIDP2, MIDP1}) {
			start(profile);
			assertEquals(profile == MIDP2 ? "TBookN2Canvas" : "TBookN1Canvas", current().getClass().getName());
			// Both Nokia canvases are as tall as the display image.
			assertEquals("full screen", image().getHeight(), ((Canvas) current()).getHeight());
			page(Canvas.KEY_POUND);
			assertEquals("Menu", open(FIRE));
		}
	}

	/** Goes to entry n of the Navigator, with the percent given. */
	static int[] navigate(int n, String percent) {
		assertEquals("Navigator", open(Canvas.KEY_NUM4));
		// Item 0 picks the target, and item 1 is the percent field, left as it is when percent is
		// null.
		choose(0, n);
		if (percent != null)
			((TextField) item(1)).setString(percent);
		return go("GoTo");
	}

	static void search(String text, boolean fromStart, boolean matchCase) {
		assertEquals("Search", open(Canvas.KEY_NUM8));
		((TextField) item(0)).setString(text);
		((ChoiceGroup) item(1)).setSelectedFlags(new boolean[] {fromStart, matchCase});
		command("Apply");
	}

	static int[] find(String text, boolean fromStart, boolean matchCase) {
		int[] before = screen();
		search(text, fromStart, matchCase);
		return changed(before);
	}

	static void backlight(int mode, int brightness) {
		assertEquals("BackLight setup", open(Canvas.KEY_NUM3));
		// Item 0 picks the mode, and item 1 is the brightness gauge.
		choose(0, mode);
		((Gauge) item(1)).setValue(brightness);
		go("Apply");
	}

	static int[] autoscroll(boolean on, String delay) {
		assertEquals("Autoscrolling", open(Canvas.KEY_NUM1));
		((ChoiceGroup) item(0)).setSelectedIndex(0, on);
		((TextField) item(1)).setString(delay);
		return go("Apply");
	}

	/** Waits for the Nokia stand-in to have printed the level as the last it was set to. */
	static void light(ByteArrayOutputStream printed, int level) {
		waitFor("backlight " + level, () -> {
			String s = printed.toString();
			int last = s.lastIndexOf("backlight 0: ");
			// Only the last line counts, since the output keeps every earlier level; the trailing
			// newline stops 4 from matching 40.
			return last >= 0 && s.startsWith("backlight 0: " + level + "\n", last);
		});
	}

	/** The width and height of what the screen shows in the colour. */
	static String box(int[] s, int rgb) {
		int[] b = bounds(s, rgb);
		// The edges are inclusive, so columns 10 to 69 give a width of 60.
		return (b[2] - b[0] + 1) + "x" + (b[3] - b[1] + 1);
	}

	/** The left, top, right and bottom edges of what the screen shows in the colour. */
	static int[] bounds(int[] s, int rgb) {
		// The edges start past the screen, so a colour that is absent gives left above right and a
		// negative size in box.
		int w = image().getWidth(), left = w, right = -1, top = s.length, bottom = -1;
		for (int p = 0; p < s.length; p++)
			if (s[p] == rgb) {
				// p % w is the pixel's column and p / w its row.
				left = Math.min(left, p % w);
				right = Math.max(right, p % w);
				top = Math.min(top, p / w);
				bottom = Math.max(bottom, p / w);
			}
		return new int[] {left, top, right, bottom};
	}
}
