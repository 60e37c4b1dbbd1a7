package war;

import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Plays the game in the tests' own copy of the classes: a WarCanvas whose frame loop runs, but
 * off the phone's screen, so that the tests paint its frames themselves, one right after another.
 */
class Player {
	static WarCanvas canvas;
	static Image screen;

	static void start() throws Exception {
		Phone.start();
		canvas = new WarCanvas();
		screen = Image.createImage(176, 208);
	}

	static void frame() {
		canvas.paint(screen.getGraphics());
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frame();
	}

	static void hold(int keyCode, int frames) {
		canvas.keyPressed(keyCode);
		frames(frames);
		canvas.keyReleased(keyCode);
	}

	// Frames until the condition holds.
	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 3000 && !condition.call(); i++) {
			frame();
		}
		if (!condition.call()) {
			throw new AssertionError("not reached");
		}
	}

	// Start on the main menu (ending a game that runs), up to the stage-select screen.
	static GameScreen startGame() throws Exception {
		if (MenuScreens.gameStarted) {
			GameScreen.running = false;
		}
		Phone.waitFor(() -> MenuScreens.menuShown);
		((Random) Phone.get(WarCanvas.class, "random")).setSeed(1975);
		press(Phone.FIRE);
		Phone.waitFor(() -> MenuScreens.gameStarted);
		frame();
		return (GameScreen) Phone.get(canvas, "game");
	}

	// A game on the given stage, loaded and past the entry walk.
	static GameScreen play(int stage) throws Exception {
		GameScreen game = startGame();
		for (int i = 0; i < stage; i++) {
			press(Canvas.KEY_NUM2);
		}
		press(Phone.FIRE);
		until(() -> GameScreen.screenState == 2 && !(Boolean) Phone.get(game, "introActive"));
		return game;
	}

	static int number(Object o, String field) throws Exception {
		return ((Number) Phone.get(o, field)).intValue();
	}

	static GameObject sprite(GameScreen game, int rank) throws Exception {
		for (GameObject[] layer : (GameObject[][]) Phone.get(game, "spriteSlots")) {
			for (GameObject sprite : layer) {
				if (sprite != null && sprite.rank == rank) {
					return sprite;
				}
			}
		}
		return null;
	}

	// Keeps the crosshair on the target for a frame.
	static void aim(GameScreen game, GameObject target) throws Exception {
		((GameObject) Phone.get(game, "helper")).setPosition(target.x, target.y);
		frame();
	}
}
