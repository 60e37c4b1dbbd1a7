package war;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class WarCanvas extends Canvas implements Runnable {

	// Held keys and the keys newly pressed since the last frame, as the bits that the screens
	// test: UP 0x1, DOWN 0x2, LEFT 0x4, RIGHT 0x8, left soft key 0x10, right soft key 0x20,
	// number key n 0x80 << n (0 is 0x20000), FIRE 0x100000.
	public static long keyState = 0;
	public static long keyPressed = 0;
	private long keysSinceFrame = 0;

	public static boolean soundMuted = false;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
	public static Player[] players = null;

	// The hall of fame: 8 entries, best first. GameScreen.recordScore ranks into them.
	public static String[] names = { "WAR", "SAM", "TOM", "BOB", "JIM", "KEN",
			"LEE", "DAN" };
	public static int[] levels = { 2, 2, 2, 1, 1, 1, 1, 1 };
	public static int[] flags = { 2, 2, 2, 1, 1, 1, 1, 1 };
	public static int[] scores = { 8000, 6400, 4800, 3200, 2400, 1600, 800,
			400 };

	private static final String RECORD_STORE = "war1975";
	private static final int FRAME_MILLIS = 60;
	private static final Random random = new Random();

	private MenuScreens menu;
	private GameScreen game;

	public WarCanvas() {
		setFullScreenMode(true);
		loadRecords();
		menu = new MenuScreens();
		new Thread(this).start();
	}

	// The menu runs until it is left; then either the MIDlet quits or a game runs, after which
	// the menu shows again.
	public void run() {
		while (true) {
			MenuScreens.menuShown = true;
			while (MenuScreens.running) {
				frame();
			}
			MenuScreens.menuShown = false;
			if (MenuScreens.exitRequested) {
				break;
			}
			// Each game cuts its images out of /p1.bin from the start.
			GameScreen.sheetOffset = 0;
			game = new GameScreen(this);
			MenuScreens.gameStarted = true;
			while (GameScreen.running) {
				frame();
			}
			MenuScreens.gameStarted = false;
			if (GameScreen.exitRequested) {
				break;
			}
			menu = new MenuScreens();
		}
		War1975.quit();
	}

	private void frame() {
		long start = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
		if (rest > 0) {
			try {
				Thread.sleep(rest);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (this) {
			keyPressed = keysSinceFrame;
			keysSinceFrame = 0;
		}
		if (MenuScreens.menuShown) {
			menu.paint(g);
		} else if (MenuScreens.gameStarted) {
			game.paint(g);
		}
	}

	// Number keys are mapped by key code: on a phone 2, 4, 6 and 8 are also game actions.
	private int keyBit(int keyCode) {
		if (keyCode == KEY_NUM0) {
			return 0x20000;
		} else if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			return 0x80 << (keyCode - KEY_NUM0);
		} else if (keyCode == -6) {
			return 0x10;
		} else if (keyCode == -7) {
			return 0x20;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 0x1;
		case DOWN:
			return 0x2;
		case LEFT:
			return 0x4;
		case RIGHT:
			return 0x8;
		case FIRE:
			return 0x100000;
		default:
			return 0;
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		keyState |= bit;
		keysSinceFrame |= bit;
	}

	protected synchronized void keyReleased(int keyCode) {
		keyState &= ~keyBit(keyCode);
	}

	// Draws the w x h part of the image that starts at srcX,srcY at x,y. The clip is left on
	// that part.
	public static void drawRegion(Graphics g, Image image, int x, int y,
			int srcX, int srcY, int w, int h) {
		g.setClip(x, y, w, h);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawText(Graphics g, int x, int y, String text) {
		g.setFont(font);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Both ends are included: randomInt(0, 2) gives 0, 1 or 2.
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	// Each sound is a WAV resource of exactly the given size. Without a sound device the player
	// stays null and the game goes on silent.
	public void loadSounds(String[] files, int[] sizes) {
		players = new Player[files.length];
		for (int i = 0; i < files.length; i++) {
			try {
				byte[] wav = new byte[sizes[i]];
				DataInputStream in = new DataInputStream(getClass()
						.getResourceAsStream(files[i]));
				in.readFully(wav);
				in.close();
				players[i] = Manager.createPlayer(new ByteArrayInputStream(wav),
						"audio/x-wav");
				players[i].realize();
				players[i].prefetch();
			} catch (Exception e) {
				System.out.println("sound " + files[i] + " off: " + e);
			}
		}
	}

	// 0 gun, 1 explosion, 2 death.
	public void playSound(int i) {
		if (players[i] == null) {
			return;
		}
		try {
			players[i].stop();
			players[i].setMediaTime(0);
			players[i].start();
		} catch (Exception e) {
			System.out.println("sound " + i + " failed: " + e);
		}
	}

	public static void saveRecords() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 8; i++) {
				out.writeUTF(names[i]);
				out.writeInt(levels[i]);
				out.writeInt(flags[i]);
				out.writeInt(scores[i]);
			}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						store.getRecord(1)));
				for (int i = 0; i < 8; i++) {
					names[i] = in.readUTF();
					levels[i] = in.readInt();
					flags[i] = in.readInt();
					scores[i] = in.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
