/*
 * Checks how GameScreen.recordScore ranks a score into WarCanvas's tables, and that saveRecords
 * and loadRecords keep them. Before each test the tables are reset to scores 800 down to 100 and
 * names AAA to HHH, so each ranking is easy to trace.
 */
package war;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hall of fame: a game over ranks the score into the tables, which are kept. */
public class RecordsTest {

	private static final int[] SCORES = { 800, 700, 600, 500, 400, 300, 200, 100 };

	@BeforeClass
	public static void start() throws Exception {
		Player.start();
	}

	@Before
	public void table() {
		System.arraycopy(SCORES, 0, WarCanvas.scores, 0, 8);
		for (int i = 0; i < 8; i++) {
			WarCanvas.names[i] = "" + (char) ('A' + i) + (char) ('A' + i) + (char) ('A' + i);
			WarCanvas.levels[i] = 1;
			WarCanvas.flags[i] = 1;
		}
	}

	/**
	 * Plays the second stage, then forces a game over with zero lives and a dead soldier, framing
	 * until the table screen, state 4, or the end of the game.
	 */
	private static GameScreen gameOver(int score) throws Exception {
		GameScreen game = Player.play(1);
		Phone.set(game, "score", score);
		Phone.set(game, "lives", (byte) 0);
		((GameObject) Phone.get(game, "player")).dead = true;
		Player.until(() -> GameScreen.screenState == 4 || !GameScreen.running);
		assertTrue((Boolean) Phone.get(game, "gameOverShown"));
		return game;
	}

	@Test
	public void aGameOverRanksTheScoreWhichIsReadBackAfterASave() throws Exception {
		gameOver(650);
		assertEquals(4, GameScreen.screenState);
		// 650 goes in at index 2, the entries below move down one place and 100 drops out; the
		// second stage is recorded as level 2.
		assertArrayEquals(new int[] { 800, 700, 650, 600, 500, 400, 300, 200 }, WarCanvas.scores);
		assertEquals(2, WarCanvas.levels[2]);
		assertEquals("CCC", WarCanvas.names[2]);
		WarCanvas.saveRecords();
		WarCanvas.scores[2] = 0;
		WarCanvas.levels[2] = 0;
		WarCanvas.loadRecords();
		assertEquals(650, WarCanvas.scores[2]);
		assertEquals(2, WarCanvas.levels[2]);
	}

	@Test
	public void aGameOverThatBeatsNoEntryReturnsToTheMenuAndLeavesTheTable() throws Exception {
		// 100 only ties the last entry, and a tie ranks below, so the game ends straight to the
		// menu.
		gameOver(100);
		assertFalse(GameScreen.running);
		assertArrayEquals(SCORES, WarCanvas.scores);
		Phone.waitFor(() -> MenuScreens.menuShown);
	}

	@Test
	public void aTieRanksBelowTheExistingEntry() throws Exception {
		GameScreen game = new GameScreen(Player.canvas);
		Phone.set(game, "score", 600);
		// A tie at 600 goes in at index 3, below the existing 600.
		assertEquals(3, game.recordScore());
		assertArrayEquals(new int[] { 800, 700, 600, 600, 500, 400, 300, 200 }, WarCanvas.scores);
		assertEquals("CCC", WarCanvas.names[2]);
		assertEquals("DDD", WarCanvas.names[3]);
	}

	@Test
	public void theOldEighthEntryDropsOut() throws Exception {
		GameScreen game = new GameScreen(Player.canvas);
		Phone.set(game, "score", 900);
		assertEquals(0, game.recordScore());
		assertArrayEquals(new int[] { 900, 800, 700, 600, 500, 400, 300, 200 }, WarCanvas.scores);
		// 900 goes first, so HHH drops out and GGG is last.
		assertEquals("GGG", WarCanvas.names[7]);
	}
}
