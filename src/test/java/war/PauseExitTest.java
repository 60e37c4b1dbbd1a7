/*
 * Goes from the main menu of the real MIDlet into a game, opens the pause menu during play,
 * presses 8 four times and then FIRE, and waits until the emulator no longer holds the MIDlet's
 * context, which Phone.running reports.
 */
package war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseExitTest {

	@Test
	public void exitInThePauseMenuClosesTheMidlet() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> (Boolean) Phone.stat("MenuScreens", "gameStarted"));
		Phone.frame();
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 300 && (Byte) Phone.stat("GameScreen", "screenState") != 2; i++) {
			Phone.frame();
		}
		assertEquals((byte) 2, Phone.stat("GameScreen", "screenState"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.stat("GameScreen", "pauseMenuOpen"));
		for (int i = 0; i < 4; i++) {
			Phone.press(Canvas.KEY_NUM8);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !Phone.running());
	}
}
