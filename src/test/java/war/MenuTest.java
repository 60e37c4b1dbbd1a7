/*
 * Drives the real MIDlet in the emulator through Phone, where every press paints two frames, and
 * reads the menu's state by class and field name from the emulator's class loader. Before each
 * test a RIGHT_SOFT returns to the main menu, so the tests do not depend on their order. The six
 * main entries are indexed 0 to 5, and open reaches any of them with RIGHT.
 */
package war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens behind it, in War1975 as MicroEmulator runs it. */
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	private static int index() throws Exception {
		// menuIndex belongs to the menu object held by the current displayable, the MIDlet's
		// WarCanvas, and is a byte.
		return (Byte) Phone.get(Phone.get(Phone.display().getCurrent(), "menu"), "menuIndex");
	}

	private static int mode() throws Exception {
		return (Byte) Phone.stat("MenuScreens", "mode");
	}

	private static int stat(String field) throws Exception {
		return ((Number) Phone.stat("MenuScreens", field)).intValue();
	}

	private static void open(int entry) throws Exception {
		// Six presses of RIGHT are enough to reach any of the six entries from any start.
		for (int i = 0; i < 6 && index() != entry; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
	}

	@Before
	public void backToTheMainMenu() throws Exception {
		// One RIGHT_SOFT leads back from any sub-screen, as each test asserts.
		if (mode() != MenuScreens.MODE_MAIN) {
			Phone.press(Phone.RIGHT_SOFT);
		}
	}

	@Test
	public void fourSixAndTheArrowKeysCycleTheSixEntriesWrapping() throws Exception {
		for (int i = 0; i < 6 && index() != 0; i++) {
			Phone.press(Phone.LEFT);
		}
		// From entry 0, 4 wraps to 5 and 6 from 5 wraps back to 0.
		Phone.press(Canvas.KEY_NUM4);
		assertEquals(5, index());
		Phone.press(Canvas.KEY_NUM6);
		assertEquals(0, index());
		Phone.press(Phone.RIGHT);
		assertEquals(1, index());
		Phone.press(Phone.LEFT);
		assertEquals(0, index());
	}

	@Test
	public void settingsTogglesTheSoundAndTheRightSoftKeyGoesBack() throws Exception {
		open(1);
		assertEquals(MenuScreens.MODE_SETTINGS, mode());
		// Read through the emulator's loader, so this is the MIDlet's own flag, not the tests'
		// copy.
		boolean muted = (Boolean) Phone.stat("WarCanvas", "soundMuted");
		Phone.press(Phone.FIRE);
		assertEquals(!muted, Phone.stat("WarCanvas", "soundMuted"));
		Phone.press(Phone.FIRE);
		assertEquals(muted, Phone.stat("WarCanvas", "soundMuted"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MenuScreens.MODE_MAIN, mode());
	}

	@Test
	public void helpIsWrappedToTheScreenScrollsToItsLastLineAndGoesBack() throws Exception {
		open(2);
		assertEquals(MenuScreens.MODE_HELP, mode());
		Vector lines = (Vector) Phone.stat("MenuScreens", "helpLines");
		Font font = Font.getDefaultFont();
		for (int i = 0; i < lines.size(); i++) {
			assertTrue(font.stringWidth((String) lines.elementAt(i)) < 162);
		}
		// The last scroll position is the line count minus the lines that fit in 140 pixels: 30
		// lines at height 14 fit 10, so last is 20.
		int last = lines.size() - 140 / font.getHeight();
		assertTrue(last > 0);
		// Three extra presses of 8 check that the scroll stops at the last position.
		for (int i = 0; i < last + 3; i++) {
			Phone.press(Canvas.KEY_NUM8);
		}
		assertEquals(last, stat("helpScroll"));
		Phone.press(Canvas.KEY_NUM2);
		assertEquals(last - 1, stat("helpScroll"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MenuScreens.MODE_MAIN, mode());
		assertNull(Phone.stat("MenuScreens", "helpLines"));
	}

	@Test
	public void hallOfFameSlidesTheTableInOnEveryVisit() throws Exception {
		for (int visit = 0; visit < 2; visit++) {
			open(3);
			assertEquals(MenuScreens.MODE_HALL_OF_FAME, mode());
			// On each of the two visits, the slide restarts below 10 and passes 80 after 80
			// frames.
			assertTrue(stat("hallScroll") < 10);
			for (int i = 0; i < 80; i++) {
				Phone.frame();
			}
			assertTrue(stat("hallScroll") >= 80);
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(MenuScreens.MODE_MAIN, mode());
		}
	}

	@Test
	public void aboutScrollsTheCreditsAndGoesBack() throws Exception {
		open(4);
		assertEquals(MenuScreens.MODE_ABOUT, mode());
		int scroll = stat("aboutScroll");
		for (int i = 0; i < 10; i++) {
			Phone.frame();
		}
		// The credits move at least one step per frame.
		assertTrue(stat("aboutScroll") >= scroll + 10);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MenuScreens.MODE_MAIN, mode());
		assertNull(Phone.stat("MenuScreens", "aboutLines"));
	}
}
