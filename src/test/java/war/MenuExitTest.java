package war;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuExitTest {

	@Test
	public void exitSavesTheHallOfFameAndClosesTheMidlet() throws Exception {
		Phone.start();
		// a score that a game over has ranked into the table, and not saved
		((int[]) Phone.stat("WarCanvas", "scores"))[0] = 99999;
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !Phone.running());
		// the next start reads the table back
		WarCanvas.scores[0] = 0;
		new WarCanvas();
		assertEquals(99999, WarCanvas.scores[0]);
	}
}
