/*
 * Plays whole games through Player, which paints the WarCanvas frames by hand one after another,
 * and checks GameScreen's state by reading its fields by name through Phone. Player.startGame
 * seeds WarCanvas's random with 1975 before each game, so enemies come the same way on every run.
 * All tests share one canvas and the static fields of GameScreen and MenuScreens; startGame ends
 * any running game by clearing GameScreen.running before starting the next one. Field names are
 * only strings here, so renaming a GameScreen field breaks these tests at run time, not at compile
 * time.
 */
package war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game, from Start on the main menu, with frames painted one right after another. */
public class GameTest {

	/**
	 * Player.start runs Phone.start and then builds one canvas with an off-screen image, and every
	 * test in the class uses them.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Player.start();
	}

	private static void choose(int entry) throws Exception {
		// Steps the pause selection with 8 until it reaches the entry, at most five presses, then
		// FIRE takes whatever is selected; choose(3) from entry 0 presses 8 three times.
		for (int i = 0; i < 5 && Player.number(GameScreen.class, "pauseMenuIndex") != entry; i++) {
			Player.press(Canvas.KEY_NUM8);
		}
		Player.press(Phone.FIRE);
	}

	// Scrolling stops at 1375, where the boss comes; the crosshair stays on it until it dies.
	private static void killTheBoss(final GameScreen game) throws Exception {
		// The value must be boxed as a Short, since Field.set rejects an Integer for a short
		// field; 1374 is just below the stop.
		Phone.set(game, "stageProgress", (short) 1374);
		Player.until(() -> Player.sprite(game, 18) != null);
		final GameObject boss = Player.sprite(game, 18);
		// Three hit points let a few aimed frames finish the boss; until gives up after 3000
		// frames.
		boss.hitPoints = 3;
		Player.until(() -> {
			// Each aim paints one frame, so the crosshair is moved back onto the moving boss
			// before every frame.
			Player.aim(game, boss);
			return (Boolean) Phone.get(game, "levelCleared");
		});
	}

	@Test
	public void startChoosesAStageAndLoadsIntoTheEntryWalk() throws Exception {
		// startGame stops on the stage-select screen, state 3.
		GameScreen game = Player.startGame();
		assertEquals(3, GameScreen.screenState);
		// From stage 0, 8 wraps to 3 and 2 from 3 wraps back to 0, as the two assertions expect.
		Player.press(Canvas.KEY_NUM8);
		assertEquals(3, Player.number(game, "stageIndex"));
		Player.press(Canvas.KEY_NUM2);
		assertEquals(0, Player.number(game, "stageIndex"));
		Player.press(Phone.FIRE);
		// FIRE leaves the select screen at once; play, state 2, comes only after more frames.
		assertEquals(1, GameScreen.screenState);
		Player.until(() -> GameScreen.screenState == 2);
		GameObject soldier = (GameObject) Phone.get(game, "player");
		assertTrue((Boolean) Phone.get(game, "introActive"));
		int x = soldier.x;
		// No key is held, so the soldier's rightward move over 8 frames comes from the entry walk
		// alone.
		Player.frames(8);
		assertTrue(soldier.x > x);
		Player.until(() -> !(Boolean) Phone.get(game, "introActive"));
		assertTrue((Boolean) Phone.get(game, "isActive"));
	}

	@Test
	public void theCrosshairSpeedsUpWhileHeldAndFiresOnItsOwn() throws Exception {
		GameScreen game = Player.play(0);
		GameObject crosshair = (GameObject) Phone.get(game, "helper");
		int x = crosshair.x;
		Player.hold(Canvas.KEY_NUM6, 1);
		// 6 and RIGHT move the crosshair the same way, so with the second frame's move larger than
		// the first, the total exceeds twice the first step.
		int step = crosshair.x - x;
		Player.hold(Phone.RIGHT, 1);
		assertTrue(step > 0 && crosshair.x - x > 2 * step);
		// down into the playfield, where a shot that hits nothing leaves a mark
		Player.hold(Phone.DOWN, 3);
		// Two frames with no key pressed, in which the crosshair fires on its own.
		Player.frames(2);
		assertNotNull(Player.sprite(game, 13));
	}

	@Test
	public void fiveStopsFiringSoFourAndSixWalkTheSoldierAndFiveFiresAgain() throws Exception {
		GameScreen game = Player.play(0);
		GameObject soldier = (GameObject) Phone.get(game, "player");
		GameObject crosshair = (GameObject) Phone.get(game, "helper");
		Player.press(Canvas.KEY_NUM5);
		Player.frame();
		// An energy below 2 is the only sign the test has that 5 turned firing off.
		assertTrue(crosshair.energy < 2);
		int x = soldier.x;
		Player.hold(Canvas.KEY_NUM6, 3);
		// Each frame with 6 held moves the soldier by its ticks; with ticks 2, three frames give x
		// + 6 and one frame of 4 brings it back to x + 4.
		assertEquals(x + 3 * soldier.ticks, soldier.x);
		Player.hold(Canvas.KEY_NUM4, 1);
		assertEquals(x + 2 * soldier.ticks, soldier.x);
		Player.press(Canvas.KEY_NUM5);
		assertTrue(crosshair.energy >= 2);
	}

	@Test
	public void zeroThrowsAGrenadeAndTheCountDrops() throws Exception {
		final GameScreen game = Player.play(0);
		assertEquals(3, Player.number(game, "bombCount"));
		Player.press(Canvas.KEY_NUM0);
		// The press paints one frame, which starts the throw; the count drops later, when the
		// blast (rank 11) is on the field.
		assertTrue((Boolean) Phone.get(game, "throwInProgress"));
		Player.until(() -> Player.number(game, "bombCount") == 2);
		GameObject blast = Player.sprite(game, 11);
		assertNotNull(blast);
		// the blast is 79 wide and 43 high, so a vehicle 30 px to its side is hit
		GameObject vehicle = new GameObject(blast.x - 30, blast.y, 6, 5, 1);
		vehicle.rank = 1;
		vehicle.delay = 9;
		vehicle.hitPoints = 10;
		// addSprite is private; Phone.call finds it by name and by the number of arguments.
		Phone.call(game, "addSprite", 2, vehicle);
		Player.frame();
		// Only the one frame after placing passes, and it takes exactly one hit point.
		assertEquals(9, vehicle.hitPoints);
	}

	@Test
	public void aSoldierShotDownDropsAMedalWorth400() throws Exception {
		final GameScreen game = Player.play(0);
		Player.until(() -> Player.sprite(game, 4) != null);
		GameObject enemy = Player.sprite(game, 4);
		// One aimed frame is enough to kill the soldier and drop its medal, rank 8.
		Player.aim(game, enemy);
		Player.frame();
		GameObject medal = Player.sprite(game, 8);
		assertNotNull(medal);
		GameObject soldier = (GameObject) Phone.get(game, "player");
		int score = Player.number(game, "score");
		// A medal moved onto the soldier is picked up in the next frame.
		medal.setPosition(soldier.x, soldier.y);
		Player.frame();
		assertEquals(score + 400, Player.number(game, "score"));
	}

	@Test
	public void aVehicleShotDownDropsAMedalWorth800AndAGrenade() throws Exception {
		final GameScreen game = Player.play(0);
		Player.until(() -> Player.sprite(game, 0) != null);
		final GameObject helicopter = Player.sprite(game, 0);
		Player.until(() -> {
			// Aims every frame until the grenade pickup, rank 9, has dropped beside the medal.
			Player.aim(game, helicopter);
			return Player.sprite(game, 9) != null;
		});
		GameObject soldier = (GameObject) Phone.get(game, "player");
		int score = Player.number(game, "score");
		Player.sprite(game, 8).setPosition(soldier.x, soldier.y);
		Player.sprite(game, 9).setPosition(soldier.x, soldier.y);
		Player.frame();
		assertEquals(score + 800, Player.number(game, "score"));
		// The pickup raises the count from 3 to 4.
		assertEquals(4, Player.number(game, "bombCount"));
	}

	@Test
	public void enemyFireKillsTheSoldierOnceTheEntryIsOverAndALifeIsLost() throws Exception {
		final GameScreen game = Player.play(0);
		GameObject soldier = (GameObject) Phone.get(game, "player");
		// The first shot comes during the protection after the entry walk, so the soldier lives;
		// the second comes after it.
		for (int shots = 0; shots < 2; shots++) {
			// an enemy's straight shot, as soldiers fire it, arriving at the player
			GameObject shot = new GameObject(0, 0, 6, 5, 1);
			shot.rank = 14;
			shot.delay = 9;
			shot.setPosition(soldier.x, soldier.y);
			Phone.call(game, "addSprite", 11, shot);
			Player.frame();
			assertEquals(shots == 1, soldier.dead);
			// three seconds after the entry walk the protection ends
			Phone.set(game, "lastTime", 1L);
			Player.frame();
		}
		// Losing a life starts a new entry walk, which puts the soldier back at x 23 with 2 lives.
		Player.until(() -> (Boolean) Phone.get(game, "introActive"));
		assertEquals(2, Player.number(game, "lives"));
		assertEquals(23, soldier.x);
	}

	@Test
	public void aShotThatMeetsTheCrosshairOnTheSoldierIsRemovedOnce() throws Exception {
		GameScreen game = Player.play(0);
		GameObject soldier = (GameObject) Phone.get(game, "player");
		GameObject[] shots = new GameObject[2];
		for (int i = 0; i < 2; i++) {
			shots[i] = new GameObject(0, 0, 6, 5, 1);
			shots[i].rank = 14;
			shots[i].delay = 9;
			shots[i].points = 1;
			// The first shot is on the soldier, the second 60 right of it and 60 above it.
			shots[i].setPosition((short) (soldier.x + 60 * i), (short) (soldier.y - 60 * i));
			Phone.call(game, "addSprite", 11, shots[i]);
		}
		((GameObject) Phone.get(game, "helper")).setPosition(soldier.x, soldier.y);
		Player.frame();
		int y = shots[1].y;
		Player.frame();
		// The far shot must still move exactly 1 down per frame after the near one is taken out.
		assertEquals(y + 1, shots[1].y);
	}

	@Test
	public void theSpriteSheetLoadsFromAStreamThatHandsOutPieces() throws Exception {
		// a resource stream that gives at most 1000 bytes a read, as a jar's stream may
		ClassLoader pieces = new ClassLoader(GameTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Classes outside war come from the parent, so platform and emulator types stay
				// shared with this copy.
				if (!name.startsWith("war.")) {
					return super.loadClass(name, resolve);
				}
				Class<?> loaded = findLoadedClass(name);
				try (DataInputStream in = new DataInputStream(
						getParent().getResourceAsStream(name.replace('.', '/') + ".class"))) {
					byte[] code = new byte[in.available()];
					in.readFully(code);
					// Each war class is defined once in this loader, so GameScreen here sees the
					// piecewise resource stream.
					return loaded != null ? loaded : defineClass(name, code, 0, code.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			@Override
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Only block reads are capped; single-byte reads pass through unchanged.
						return super.read(b, off, Math.min(len, 1000));
					}
				};
			}
		};
		Class<?> screen = pieces.loadClass("war.GameScreen");
		// A copy of GameScreen with its own statics, built with a null canvas.
		Object game = screen.getConstructor(pieces.loadClass("war.WarCanvas")).newInstance((Object) null);
		Phone.set(screen, "spriteImages", new Image[29]);
		Phone.call(game, "loadImageRange", 0, 29);
		// The offset after all 29 images must match a full-stream load, so short reads must not
		// shift where the next image is cut.
		assertEquals(48343, Phone.get(screen, "sheetOffset"));
	}

	@Test
	public void theBossComesWhenScrollingStopsAndItsDeathLeadsIntoTheNextStage() throws Exception {
		final GameScreen game = Player.play(0);
		Phone.set(game, "stageProgress", (short) 1374);
		Player.until(() -> Player.sprite(game, 18) != null);
		GameObject boss = Player.sprite(game, 18);
		Player.frame();
		// One frame after the boss arrives, its health reads above 490.
		int health = Player.number(game, "bossHealth");
		assertTrue(health > 490);
		for (int i = 0; i < 6; i++) {
			Player.aim(game, boss);
		}
		assertTrue(Player.number(game, "bossHealth") < health);
		killTheBoss(game);
		// Clearing the stage returns to stage select with stageIndex moved to 1.
		Player.until(() -> GameScreen.screenState == 3);
		assertEquals(1, Player.number(game, "stageIndex"));
		Player.press(Canvas.KEY_NUM2);
		Player.press(Phone.FIRE);
		Player.until(() -> GameScreen.screenState == 2);
		// The new stage loads with viewHeight 112 and with levelCleared reset.
		assertEquals(112, Player.number(game, "viewHeight"));
		assertFalse((Boolean) Phone.get(game, "levelCleared"));
	}

	@Test
	public void clearingTheSecondStageEndsTheTrialAndAKeyReturnsToTheMenu() throws Exception {
		GameScreen game = Player.play(1);
		killTheBoss(game);
		// After the second stage's boss, the game goes to state 4 instead of stage select.
		Player.until(() -> GameScreen.screenState == 4);
		Player.press(Canvas.KEY_NUM5);
		assertFalse(GameScreen.running);
		Phone.waitFor(() -> MenuScreens.menuShown);
	}

	@Test
	public void thePauseMenuHoldsPlayContinuesTogglesSoundAndShowsHelp() throws Exception {
		GameScreen game = Player.play(0);
		Player.press(Phone.LEFT_SOFT);
		assertTrue(GameScreen.pauseMenuOpen);
		int frame = Player.number(game, "frameCounter");
		Player.frames(3);
		// While the pause menu is open, frames do not advance frameCounter.
		assertEquals(frame, Player.number(game, "frameCounter"));
		choose(0);
		assertFalse(GameScreen.pauseMenuOpen);
		Player.press(Phone.LEFT_SOFT);
		boolean muted = WarCanvas.soundMuted;
		// The menu stays open after the sound toggle, so choose(2) steps on from entry 1.
		choose(1);
		assertEquals(!muted, WarCanvas.soundMuted);
		choose(2);
		assertEquals(5, GameScreen.screenState);
		Player.press(Phone.RIGHT_SOFT);
		// RIGHT_SOFT leaves the help screen, state 5, for play with the pause menu still open.
		assertEquals(2, GameScreen.screenState);
		assertTrue(GameScreen.pauseMenuOpen);
	}

	@Test
	public void returnToTheMainMenuThenANewGameLoadsAndPlays() throws Exception {
		Player.play(0);
		Player.press(Phone.LEFT_SOFT);
		choose(3);
		assertFalse(GameScreen.running);
		Phone.waitFor(() -> MenuScreens.menuShown);
		Player.play(0);
		// WarCanvas.run resets sheetOffset to 0 before each new GameScreen, so a second load ends
		// at the same offset instead of going past it.
		assertEquals(48343, GameScreen.sheetOffset);
	}
}
