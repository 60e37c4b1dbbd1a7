/*
 * Runs one play session on a 176 by 208 Java ME canvas: each call to paint is one frame, and paint
 * moves screenState through the map picture, stage select, staged loading, play, the end screen
 * and help. During play the map scrolls from tile layers read by loadMap into two offscreen
 * images, backBuffer for the distant layer and frameBuffer for the near one, which updateBoard
 * keeps in step with stageProgress. Enemies, shots, blasts and pickups all live in spriteSlots, a
 * fixed grid of layers and slots kept by addSprite and removeSprite. updateSprite picks each one's
 * behaviour from its rank, and drawSprites draws it from spriteImages[delay] with energy as the
 * frame. The helper is a crosshair steered by keys that damages what it covers while firing, and
 * the player sprite aims, throws bombs and dies. Key bitmasks, score tables and the sound flag are
 * static state shared with WarCanvas and MenuScreens.
 */
package war;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

	/**
	 * Values for screenState, which paint switches on; the end screen and the help screen use the
	 * plain values 4 and 5.
	 */
	private static final byte STATE_STAGE_SELECT = 3;

	private static final byte STATE_STAGE_PICTURE = 0;

	private static final byte STATE_LOADING = 1;

	private static final byte STATE_PLAYING = 2;

	/**
	 * First map layer paintTiles draws; on stage 0, layers from here up to layerCount are painted
	 * straight to the screen every frame.
	 */
	public static final byte LAYER_SKY = 2;

	public static final byte LAYER_CLOUD = 5;

	public static final byte LAYER_GROUND = 4;

	/**
	 * Map layer that redrawLayers paints once into backBuffer; layer 1 is the scrolling near layer
	 * kept in tileGrid.
	 */
	public static final byte LAYER_BACKGROUND = 0;

	public static final byte KIND_ENEMY = 1;

	public static final byte KIND_BOSS = 3;

	private static final byte SLOT_BULLET = 8;

	private static final byte SLOT_ENEMY = 9;

	private static final byte ANIM_FRAME_0 = 0;

	private static final byte ANIM_FRAME_1 = 1;

	private static final byte ANIM_FRAME_2 = 2;

	private static final byte ANIM_FRAME_3 = 3;

	private static final byte ANIM_FRAME_4 = 4;

	private static final byte ANIM_FRAME_5 = 5;

	private static final byte ANIM_FRAME_6 = 6;

	private static final byte ANIM_FRAME_7 = 7;

	private static final byte KIND_DEBRIS = 10;

	private static final byte KIND_COIN = 11;

	private static final byte KIND_SHOT = 12;

	private static final byte KIND_SPIKE = 13;

	private static final byte KIND_FLYER = 14;

	private static final byte KIND_WALKER = 15;

	private static final byte KIND_TURRET = 16;

	private static final byte KIND_EXPLOSION = 17;

	private static final byte KIND_PICKUP = 18;

	/**
	 * stageProgress modulo 192, the width of twelve 16 px tiles; it is the left shift at which
	 * frameBuffer is drawn so that the buffer wraps around.
	 */
	private short scrollOffset;

	/**
	 * Together with autoPilot this sets the firing mode: the helper fires when isActive is true
	 * and autoPilot false, or while a key in mask 0x101000 is held. The toggle key in paint and
	 * the throw, intro and death paths rewrite them.
	 */
	private boolean isActive;

	/**
	 * Set when a throw starts in paint and cleared by updatePlayer when the throw animation ends;
	 * no new throw can start while it is set.
	 */
	private boolean throwInProgress;

	/**
	 * Once set, several of the timed waves in spawnEnemies stop. It is set when the stage 0
	 * structure appears and with the bosses of stages 1 to 3.
	 */
	private boolean finalWaveSpawned;

	/**
	 * Set when the boss is added at stageProgress 1375; it also turns on the boss health bar and
	 * stops the soldier waves.
	 */
	private boolean bossSpawned;

	public static boolean exitRequested = false;

	private boolean autoPilot;

	/**
	 * True during the walk-in after each stage start and each respawn; updatePlayer keeps
	 * player.hitPoints at 1000 meanwhile, so no hit can kill.
	 */
	private boolean introActive;

	/**
	 * Set once the game-over picture is drawn; from then on updatePlayer no longer draws the
	 * player.
	 */
	private boolean gameOverShown = false;

	public static boolean pauseMenuOpen = false;

	public static boolean running = false;

	/**
	 * Width 176, height viewHeight; holds the background layer and is drawn twice side by side,
	 * shifted by bgScrollX, so that it wraps.
	 */
	private static Image backBuffer = null;

	/**
	 * Width 192, one tile wider than the screen, holds layer 1; updateBoard rewrites it one pixel
	 * column at a time so that paint can draw it as a ring.
	 */
	private static Image frameBuffer = null;

	/**
	 * Number of layers in the loaded map, read from the first short of the map file; at most 10
	 * fit in mapLayers.
	 */
	private byte layerCount;

	/**
	 * Boss hit points copied each frame from the rank 18 sprite; the bar fills bossHealth / 5 px,
	 * so 500 gives the full 100 px.
	 */
	private short bossHealth;

	/**
	 * Background shift in pixels, 0 to 175; advanced every frame on stages 0 and 1 only, and only
	 * while stageProgress is below 1375.
	 */
	private short bgScrollX;

	/**
	 * Frames the win picture has been shown; at 30 the next stage or the end screen follows.
	 */
	private byte exitCounter;

	/**
	 * Height of the near-layer band drawn at viewY: 64, 144 or 112 px, that is 4, 9 or 7 tile
	 * rows, chosen by setupStage for each stage.
	 */
	private int viewHeight;

	/**
	 * Counts frames; almost all timing is frameCounter modulo some period. It is reset to 0 on
	 * respawn and before it overflows.
	 */
	private int frameCounter;

	/**
	 * Time in milliseconds when the intro ended; paint lifts the 1000 hit point guard 3000 ms
	 * later.
	 */
	private long lastTime;

	private WarCanvas app;

	/**
	 * The whole packed image resource, read once by loadImage and dropped at load step 100.
	 */
	public static byte[] sheetBytes = null;

	/**
	 * Byte length of each of the 29 packed images in file order; loadImage slices sheetBytes by
	 * these.
	 */
	short[] imageSizes;

	/**
	 * Start of the next unread image in sheetBytes; it only moves forward.
	 */
	public static int sheetOffset = 0;

	/**
	 * 29 images indexed by a sprite's delay field; fixed indices also serve the player (0), the
	 * helper (1), HUD digits (3), flames (5), explosions (8) and shot-down marks (25).
	 */
	static Image[] spriteImages = null;

	public static byte screenState = 0;

	private short tileHeight;

	private short tileWidth;

	/**
	 * Tile ids per map layer as [layer][row][column]; 0 is an empty cell, and id n is sheet cell n
	 * - 1, counted left to right and then top to bottom.
	 */
	private short[][][] mapLayers;

	private short[] layerRows;

	private short[] layerCols;

	/**
	 * Scroll position in pixels. It advances one step every other frame and stops at 1375, where
	 * the boss appears; stage waves are gated on windows of this value.
	 */
	private short stageProgress;

	public byte pendingAction;

	/**
	 * Bombs the player holds: 3 at each stage start and at the end of each intro, one more per
	 * bomb pickup, and one less when a thrown bomb explodes.
	 */
	private byte bombCount;

	/**
	 * Stage 0 to 3; picks the map and image files, the view geometry, the spawn rules and the boss
	 * pattern.
	 */
	private byte stageIndex;

	private byte lives;

	private int score;

	Image stageBackground;

	/**
	 * When true, red collision boxes built from x, y and the half sizes are drawn over the player,
	 * the helper and the sprites.
	 */
	private boolean debugBoxes;

	/**
	 * True until the first full load finishes; afterwards STATE_LOADING only runs the progress
	 * bar, and stages are set up directly.
	 */
	private boolean loading;

	/**
	 * Set when the boss's hit points reach 0; paint then shows the win picture and moves on.
	 */
	private boolean levelCleared;

	/**
	 * True for the 3 s after an intro while the player blinks; it is cleared together with the hit
	 * point guard.
	 */
	private boolean startDelayActive;

	/**
	 * Number of occupied slots in each layer; every scan stops a layer after finding that many,
	 * which saves walking the empty tail.
	 */
	private byte[] spriteCountPerLayer;

	/**
	 * Sprite storage: 16 layers of fixed slot arrays, recreated empty by setupStage. Layer order
	 * sets both the update order and the draw order in drawSprites.
	 */
	private GameObject[][] spriteSlots;

	/**
	 * Slots per layer: layer 0, which holds the helper's scrolling impact marks, gets 32, and
	 * every other layer gets 8.
	 */
	private static byte[] slotCapacities = { 32, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8 };

	/**
	 * Loading progress from 0 to 176, in bar units of 10. It steps by 2 per frame while resources
	 * load and by 10 afterwards.
	 */
	private int loadStep;

	private GameObject player;

	/**
	 * Frame numbers in the player's sheet: row 0 is the intro walk, 1 standing and walking, 2 and
	 * 4 the two alternating firing poses by aim, 3 dying and 5 throwing.
	 */
	private byte[][] frameTable;

	/**
	 * The crosshair the player steers. Its position is the target for thrown bombs, and its
	 * overlaps decide hits while firing.
	 */
	private GameObject helper;

	/**
	 * Number of 16 px tiles across tileSheet, used to turn a tile id into a sheet column and row.
	 */
	private short tilesPerRow;

	/**
	 * Highlighted pause menu item, 0 to 4, wrapping at both ends.
	 */
	private static int pauseMenuIndex;

	private int viewY;

	/**
	 * Row at which the last score was placed in the high score table, or -1 when it didn't rank.
	 */
	public static byte rankIndex = -1;

	public byte rankSlot;

	/**
	 * First three characters of the name at rankIndex, filled in by recordScore.
	 */
	public char[] rankInitials;

	/**
	 * frameCounter % 2 as of the last updateBoard; stageProgress and the strip painting step only
	 * when it is 1.
	 */
	private int frameParity;

	/**
	 * Visible layer 1 tiles, 9 rows by 13 columns. Columns 0 to 11 match frameBuffer's tile
	 * columns, and column 12 holds the next map column, which is painted in strips.
	 */
	private short[][] tileGrid;

	/**
	 * frameBuffer tile column being replaced, 0 to 11; it equals the map column just ahead of the
	 * buffer, modulo 12.
	 */
	private short scrollColumn;

	/**
	 * Tile sheet for the stage; loadMap reads its width, so it must be loaded first.
	 */
	Image tileSheet;

	Image topBanner;

	/**
	 * Builds the two long-lived sprites and sets every field. screenState starts at
	 * STATE_STAGE_PICTURE, so the first paint loads the map picture. viewY 96 and viewHeight 64
	 * match what setupStage uses for stage 0. Sprite storage, buffers and images stay empty until
	 * setupStage and the loading state fill them.
	 */
	public GameScreen(WarCanvas host) {
		isActive = true;
		autoPilot = false;
		throwInProgress = false;
		finalWaveSpawned = false;
		bossSpawned = false;
		mapLayers = new short[10][][];
		tileGrid = new short[9][13];
		player = null;
		helper = null;
		app = null;
		stageBackground = null;
		debugBoxes = false;
		levelCleared = false;
		loading = true;
		startDelayActive = false;
		bossHealth = 0;
		spriteSlots = new GameObject[16][];
		spriteCountPerLayer = new byte[spriteSlots.length];
		frameTable = new byte[][] { { 0, 1, 2, 3, 4 }, { 5, 6, 7, 8, 9 },
				{ 10, 11, 12, 13, 14, 15, 16 }, { 17, 18, 19, 27 },
				{ 20, 21, 22, 23, 24, 25, 26 }, { 30, 31, 32, 33, 34 } };
		lives = 0;
		score = 0;
		bombCount = 0;
		stageIndex = 0;
		loadStep = 0;
		exitCounter = 0;
		lastTime = 0L;
		bgScrollX = 0;
		stageProgress = 0;
		scrollOffset = 0;
		scrollColumn = 0;
		viewY = 0;
		viewHeight = 0;
		tileSheet = null;
		topBanner = null;
		rankInitials = new char[3];
		rankSlot = 0;
		pendingAction = 0;
		imageSizes = new short[] { 6967, 251, 783, 244, 1257, 955, 1715, 269,
				1433, 126, 128, 224, 860, 1412, 1280, 1855, 1266, 250, 329, 681,
				3132, 209, 408, 5650, 6437, 187, 5261, 695, 4079 };
		stageIndex = 0;
		app = host;
		viewY = 96;
		viewHeight = 64;
		// updateCrosshair uses acceleration and maxSpeed as the helper's speed-up step and cap.
		helper = new GameObject(72, 80, 16, 16, 4);
		helper.delay = 1;
		helper.ticks = 0;
		helper.points = 0;
		helper.acceleration = 2;
		helper.maxSpeed = 25;
		// The player starts at x 23, left of where the intro walk takes it, with 1 hit point and a
		// collision box 8 by 16 in half size.
		player = new GameObject(23, 180, 46, 50, 5);
		helper.delay = 0;
		// ticks 8 is the player's step per move in walk and in the intro.
		player.ticks = 8;
		player.points = 0;
		player.hitPoints = 1;
		player.halfWidth = 8;
		player.halfHeight = 16;
		screenState = STATE_STAGE_PICTURE;
		running = true;
	}

	public void paintTiles(Graphics g, byte stage) {
		int row;
		int col;
		switch (stage) {
		case 0:
			for (int layer = LAYER_SKY; layer < layerCount; layer++) {
				for (row = 0; row < layerRows[layer]; row++) {
					for (col = 0; col < layerCols[layer]; col++) {
						short tileType = mapLayers[layer][row][col];
						// animated tiles on the sky layer switch frame every 5 ticks
						if (layer == LAYER_SKY && frameCounter % 10 >= 5) {
							// Tile ids 50 to 53 and 57 to 60 are two four-frame loops: stepping 53
							// gives 54, which wraps back to 50, and 60 wraps to 57.
							tileType++;
							if (tileType == 54) {
								tileType = 50;
							}
							if (tileType == 61) {
								tileType = 57;
							}
						}
						// Id 0 is an empty cell: sub becomes -1 and nothing is drawn.
						short sub = (short) (tileType - 1);
						if (sub >= 0) {
							int tx = (sub % tilesPerRow) * tileWidth;
							int ty = (sub / tilesPerRow) * tileHeight;
							if (layer == LAYER_SKY) {
								g.setClip(col * tileWidth, 160 + row
										* tileHeight, tileWidth, tileHeight);
								g
										.drawImage(tileSheet, col * tileWidth
												- tx, 160 + row * tileHeight
												- ty, 0);
							} else {
								int logicOffset = 0;
								if (frameCounter % 20 < 5) {
									logicOffset = 4;
								} else if (frameCounter % 20 < 10) {
									logicOffset = 5;
								} else if (frameCounter % 20 < 15) {
									logicOffset = 6;
								} else {
									logicOffset = 5;
								}
								g.setClip(col * tileWidth, logicOffset
										+ row * tileHeight + 180, tileWidth,
										tileHeight);
								g
										.drawImage(tileSheet, col * tileWidth
												- tx, logicOffset + row
												* tileHeight - ty + 180, 0);
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	public void updateBoard(byte stage) {
		Graphics g = frameBuffer.getGraphics();
		frameParity = (frameCounter % 2);
		if (stageProgress < 1375) {
			if (stageIndex < 2) {
				// Stages 0 and 1 slide the background one pixel per frame, wrapping at its 176 px
				// width.
				bgScrollX++;
				if (bgScrollX >= 176) {
					bgScrollX = 0;
				}
			}
			if (frameParity == 1) {
				stageProgress++;
			}
			// Same period as frameBuffer's width, 16 * 12 = 192.
			scrollOffset = (short) (stageProgress % (16 * 12));
		}
		switch (stage) {
		case 0:
			boolean redraw = false;
			int previousTileVal = -1;
			for (byte col = 0; col < 13; ++col) {
				for (byte row = 0; row < 4; ++row) {
					short tileType = tileGrid[row][col];
					// Every 10 frames, at remainder 5, each animated cell changes to its partner
					// id, in both the local copy and tileGrid, and redraw marks it for repainting
					// below. Pairs swap both ways, so a cell keeps alternating between two ids.
					if (frameCounter % 10 == 5) {
						if (tileType == 18) {
							tileType = 30;
							tileGrid[row][col] = 30;
							redraw = true;
						} else if (tileType == 30) {
							tileType = 18;
							tileGrid[row][col] = 18;
							redraw = true;
						}
						if (tileType == 19) {
							tileType = 31;
							tileGrid[row][col] = 31;
							redraw = true;
						} else if (tileType == 31) {
							tileType = 19;
							tileGrid[row][col] = 19;
							redraw = true;
						}
						if (tileType == 25) {
							tileType = 37;
							tileGrid[row][col] = 37;
							redraw = true;
						} else if (tileType == 37) {
							tileType = 25;
							tileGrid[row][col] = 25;
							redraw = true;
						}
						if (tileType == 26) {
							tileType = 38;
							tileGrid[row][col] = 38;
							redraw = true;
						} else if (tileType == 38) {
							tileType = 26;
							tileGrid[row][col] = 26;
							redraw = true;
						}
						if (tileType == 27) {
							tileType = 3;
							tileGrid[row][col] = 3;
							redraw = true;
						} else if (tileType == 3) {
							tileType = 27;
							tileGrid[row][col] = 27;
							redraw = true;
						}
						if (tileType == 56) {
							tileType = 22;
							tileGrid[row][col] = 22;
							redraw = true;
						} else if (tileType == 22) {
							tileType = 56;
							tileGrid[row][col] = 56;
							redraw = true;
						}
						if (tileType == 46) {
							tileType = 28;
							tileGrid[row][col] = 28;
							redraw = true;
						} else if (tileType == 28) {
							tileType = 46;
							tileGrid[row][col] = 46;
							redraw = true;
						} else if (tileType == 45) {
							tileType = 44;
							tileGrid[row][col] = 44;
							redraw = true;
						} else if (tileType == 44) {
							tileType = 45;
							tileGrid[row][col] = 45;
							redraw = true;
						}
						// The loops 50 to 53, 57 to 60 and 61 to 63 advance one id and wrap: 53 to
						// 50, 60 to 57 and 63 to 61.
						if ((tileType >= 50 && tileType <= 53)
								|| (tileType >= 57 && tileType <= 60)
								|| (tileType >= 61 && tileType <= 63)) {
							tileType++;
							tileGrid[row][col]++;
							if (tileType == 54) {
								tileType = 50;
								tileGrid[row][col] = 50;
							}
							if (tileType == 61) {
								tileType = 57;
								tileGrid[row][col] = 57;
							}
							if (tileType == 64) {
								tileType = 61;
								tileGrid[row][col] = 61;
							}
							redraw = true;
						}
					}
					short sub = (short) (tileType - 1);
					if (sub >= 0) {
						// On odd frames, the ones where stageProgress just stepped, one pixel
						// column of the incoming tile in column 12 is painted at x = stageProgress
						// mod 192 - 1. That is the buffer column now at the view's left edge,
						// which the wrapped second copy brings in from the right. At stageProgress
						// 40 that is x 39, showing pixel 7 of the tile, because the sheet is
						// placed at 32 - tx.
						if (col == 12 && frameParity == 1) {
							int tx = (sub % tilesPerRow) * tileWidth;
							int ty = (sub / tilesPerRow) * tileHeight;
							g.setClip(stageProgress % (176 + tileWidth) - 1,
									row * tileHeight, 1, tileHeight);
							g.drawImage(tileSheet, (stageProgress
									% (176 + tileWidth) - 1)
									/ tileWidth
									* tileWidth
									- tx, row * tileHeight - ty, 0);
						}
						// 刷新部分后台图块
						if (redraw) {
							// The flag is cleared for each cell, so each changed cell is repainted
							// once; column 12 lies past the buffer's twelve columns and is left to
							// the strip painting.
							redraw = false;
							if (col < 12) {
								int tx = (sub % tilesPerRow) * tileWidth;
								int ty = (sub / tilesPerRow) * tileHeight;
								g.setClip(col * tileWidth, row * tileHeight,
										tileWidth, tileHeight);
								g.drawImage(tileSheet, col * tileWidth - tx,
										row * tileHeight - ty, 0);
							}
						}
					}
				}
			}
			// scrollCol is the map column just past the right edge of the buffer ring. When it
			// reaches a new tile, column 12's tile, now painted in full, becomes the tileGrid
			// entry for scrollColumn, and column 12 loads the next map column. From stageProgress
			// 0 (map column 12, slot 0) to 16 (map column 13): slot 0 gets map column 12, column
			// 12 gets map column 13, and scrollColumn becomes 1. Layer 1 needs at least 98
			// columns, since (1375 + 192) / 16 = 97.
			short scrollCol = (short) ((stageProgress + 176 + 16) / 16);
			if (scrollCol % 12 != scrollColumn) {
				for (byte row = 0; row < 4; ++row) {
					// An animated tile leaving this slot may have been repainted whole by the
					// refresh above, over strips of the incoming tile. When the incoming tile
					// isn't animated, its whole cell is drawn again here.
					if (isAnimatedTile(tileGrid[row][scrollColumn])
							&& !isAnimatedTile(tileGrid[row][12])) {
						int tx = ((tileGrid[row][12] - 1) % tilesPerRow)
								* tileWidth;
						int ty = ((tileGrid[row][12] - 1) / tilesPerRow)
								* tileHeight;
						g.setClip(scrollColumn * tileWidth, row * tileHeight,
								tileWidth, tileHeight);
						g.drawImage(tileSheet, scrollColumn * tileWidth - tx,
								row * tileHeight - ty, 0);
					}
					short newTileVal = mapLayers[1][row][scrollCol];
					tileGrid[row][scrollColumn] = tileGrid[row][12];
					tileGrid[row][12] = newTileVal;
				}
				scrollColumn = (short) (scrollCol % 12);
			}
			break;
		case 1:
		case 2:
		case 3:
			for (byte col = 0; col < 13; ++col) {
				// Stage 2 stops at row 6, matching its 7-row view.
				for (byte row = 0; row < 9 && (stageIndex != 2 || row <= 6); ++row) {
					short sub = (short) (tileGrid[row][col] - 1);
					// Same single-pixel strip as on stage 0, without tile animation.
					if (sub >= 0 && (col == 12 && frameParity == 1)) {
						int tx = (sub % tilesPerRow) * tileWidth;
						int ty = (sub / tilesPerRow) * tileHeight;
						g.setClip(stageProgress % (16 * 12) - 1, row
								* tileHeight, 1, tileHeight);
						g
								.drawImage(tileSheet, (stageProgress
										% (16 * 12) - 1)
										/ 16
										* tileWidth
										- tx, row * tileHeight - ty, 0);
					}
				}
			}
			scrollCol = (short) ((stageProgress + 176 + 16) / 16);
			if (scrollCol % 12 != scrollColumn) {
				// Here col walks the rows: 0 to 8, or 0 to 6 on stage 2.
				for (byte col = 0; col < 9 && (stageIndex != 2 || col <= 6); ++col) {
					short newTileVal = mapLayers[1][col][scrollCol];
					tileGrid[col][scrollColumn] = tileGrid[col][12];
					tileGrid[col][12] = newTileVal;
				}
				scrollColumn = (short) (scrollCol % 12);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Paints a stage's starting picture. It draws the background layer's first 11 columns (176 px)
	 * of rows 0 to 3 into backBuffer, and layer 1's first 12 columns into frameBuffer, while
	 * copying 13 columns into tileGrid. Column 12 is left unpainted, because updateBoard paints it
	 * strip by strip as it scrolls in. Stage 0 takes 4 rows from layer 1, stages 1 and 3 take 9
	 * and stage 2 takes 7, matching viewHeight.
	 */
	public void redrawLayers(byte stage) {
		Graphics g = backBuffer.getGraphics();
		Graphics gf = frameBuffer.getGraphics();
		switch (stage) {
		case 0:
			for (int col = 0; col < 11; col++) {
				for (int row = 0; row < 4; row++) {
					short tileType = (short) (mapLayers[LAYER_BACKGROUND][row][col] - 1);
					if (tileType >= 0) {
						int tx = (tileType % tilesPerRow) * tileWidth;
						int ty = (tileType / tilesPerRow) * tileHeight;
						g.setClip(col * tileWidth, row * tileHeight, tileWidth,
								tileHeight);
						g
								.drawImage(tileSheet, col * tileWidth - tx, row
										* tileHeight - ty, 0);
					}
				}
			}
			for (int col = 0; col < 13; col++) {
				for (int row = 0; row < 4; row++) {
					short tileType = mapLayers[1][row][col];
					tileGrid[row][col] = tileType;
					if (col < 12) {
						short sub = (short) (tileType - 1);
						if (sub >= 0) {
							int tx = (sub % tilesPerRow) * tileWidth;
							int ty = (sub / tilesPerRow) * tileHeight;
							gf.setClip(col * tileWidth, row * tileHeight,
									tileWidth, tileHeight);
							gf
									.drawImage(tileSheet, col * tileWidth - tx,
											row * tileHeight - ty, 0);
						}
					}
				}
			}
			break;
		case 1:
		case 3:
			for (int col = 0; col < 11; col++) {
				for (int row = 0; row < 4; row++) {
					short tileType = (short) (mapLayers[LAYER_BACKGROUND][row][col] - 1);
					if (tileType >= 0) {
						int tx = (tileType % tilesPerRow) * tileWidth;
						int ty = (tileType / tilesPerRow) * tileHeight;
						g.setClip(col * tileWidth, row * tileHeight, tileWidth,
								tileHeight);
						g
								.drawImage(tileSheet, col * tileWidth - tx, row
										* tileHeight - ty, 0);
					}
				}
			}
			for (int col = 0; col < 13; col++) {
				for (int row = 0; row < 9; row++) {
					short tileType = mapLayers[1][row][col];
					tileGrid[row][col] = tileType;
					if (col < 12) {
						short sub = (short) (tileType - 1);
						if (sub >= 0) {
							int tx = (sub % tilesPerRow) * tileWidth;
							int ty = (sub / tilesPerRow) * tileHeight;
							gf.setClip(col * tileWidth, row * tileHeight,
									tileWidth, tileHeight);
							gf
									.drawImage(tileSheet, col * tileWidth - tx,
											row * tileHeight - ty, 0);
						}
					}
				}
			}
			break;
		case 2:
			for (int col = 0; col < 11; col++) {
				for (int row = 0; row < 4; row++) {
					short tileType = (short) (mapLayers[LAYER_BACKGROUND][row][col] - 1);
					if (tileType >= 0) {
						int tx = (tileType % tilesPerRow) * tileWidth;
						int ty = (tileType / tilesPerRow) * tileHeight;
						g.setClip(col * tileWidth, row * tileHeight, tileWidth,
								tileHeight);
						g
								.drawImage(tileSheet, col * tileWidth - tx, row
										* tileHeight - ty, 0);
					}
				}
			}
			for (int col = 0; col < 13; col++) {
				for (int row = 0; row < 7; row++) {
					short tileType = mapLayers[1][row][col];
					tileGrid[row][col] = tileType;
					if (col < 12) {
						short sub = (short) (tileType - 1);
						if (sub >= 0) {
							int tx = (sub % tilesPerRow) * tileWidth;
							int ty = (sub / tilesPerRow) * tileHeight;
							gf.setClip(col * tileWidth, row * tileHeight,
									tileWidth, tileHeight);
							gf
									.drawImage(tileSheet, col * tileWidth - tx,
											row * tileHeight - ty, 0);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True for exactly the ids that updateBoard swaps or cycles on stage 0; updateBoard uses it
	 * when a tile column leaves the buffer.
	 */
	public boolean isAnimatedTile(short id) {
		if (id >= 50 && id <= 53 || id >= 57 && id <= 60 || id >= 44 && id <= 46
				|| id >= 61 && id <= 63 || id == 18 || id == 19 || id == 30
				|| id == 31 || id == 25 || id == 26 || id == 27 || id == 37
				|| id == 38 || id == 3 || id == 22 || id == 56 || id == 28
				|| id == 46) {
			return true;
		}
		return false;
	}

	/**
	 * Puts the sprite in the first free slot of the layer and records its slot and layer in it
	 * so removeSprite can find it. When the layer is full the sprite is silently
	 * dropped.
	 */
	private void addSprite(int layer, GameObject sprite) {
		// find an available slot
		int place = 0;
		while (true) {
			if (place == spriteSlots[layer].length) {
				break;
			} else if (spriteSlots[layer][place] == null) {
				break;
			}
			place++;
		}
		if (place == spriteSlots[layer].length) {
			return;
		}
		spriteSlots[layer][place] = sprite;
		// removeSprite finds the entry again through these two fields, so a sprite may sit in only
		// one slot at a time.
		spriteSlots[layer][place].slot = (byte) place;
		spriteSlots[layer][place].layer = (byte) layer;
		spriteCountPerLayer[spriteSlots[layer][place].layer]++;
	}

	/**
	 * Scans layers from 15 down to 0, checking up to spriteCountPerLayer occupied slots in each,
	 * and returns at the first overlap. Every layer counts, including layer 0's impact marks and
	 * passing shots; updateCrosshair leaves a new mark only when this returns false.
	 */
	private boolean hitsAnySprite(GameObject obj) {
		int counter = 0;
		for (int i = spriteSlots.length - 1; i >= 0; i--) {
			counter = 0;
			int maxCount = spriteCountPerLayer[i];
			for (int j = 0; j < spriteSlots[i].length && counter < maxCount; j++) {
				if (spriteSlots[i][j] != null) {
					counter++;
					if (spriteSlots[i][j].collidesWith(obj)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Places score in WarCanvas's 8-row high score table, which is sorted high to low. It stops at
	 * the first row with a lower score, so a tie ranks below the existing entry; rows i to 6 shift
	 * down one and row 7 falls off. With scores 900, 500, … and a score of 600, i is 1 and rows 1
	 * to 6 move to rows 2 to 7. It returns the row, or -1 when no row is beaten; the names need at
	 * least three characters.
	 */
	public int recordScore() {
		int i = 0;
		for (i = 0; i < 8; i++) {
			if (score > WarCanvas.scores[i]) {
				break;
			}
		}
		if (i < 8) {
			rankIndex = (byte) i;
			for (int j = 6; j >= i; j--) {
				WarCanvas.names[j + 1] = WarCanvas.names[j];
				WarCanvas.levels[j + 1] = WarCanvas.levels[j];
				WarCanvas.flags[j + 1] = WarCanvas.flags[j];
				WarCanvas.scores[j + 1] = WarCanvas.scores[j];
			}
			// After the shift, rows i and i + 1 hold the same String; row i gets its own copy, and
			// it keeps the shifted name, whose first three letters seed rankInitials.
			WarCanvas.names[i] = new String(WarCanvas.names[i]);
			WarCanvas.flags[i] = stageIndex + 1;
			WarCanvas.scores[i] = score;
			WarCanvas.levels[i] = stageIndex + 1;
			rankSlot = 0;
			rankInitials[0] = WarCanvas.names[i].charAt(0);
			rankInitials[1] = WarCanvas.names[i].charAt(1);
			rankInitials[2] = WarCanvas.names[i].charAt(2);
		} else {
			rankIndex = -1;
		}
		pendingAction = 0;
		return rankIndex;
	}

	/**
	 * Runs once per play frame to add enemies. Each wave fires when frameCounter reaches a set
	 * remainder, and most also need a random check, a stageProgress window and the right state of
	 * finalWaveSpawned or bossSpawned. Group loops call randomInt again on every pass for their
	 * bound, so group size varies. Bosses and the stage 0 structure appear once, at fixed
	 * stageProgress values, and each sets its flag so it isn't added again.
	 */
	private void spawnEnemies() {
		int idx;
		// Rank 0 flyer: enters at x 223 and crosses from right to left with 15 hit points.
		if (!finalWaveSpawned && frameCounter % 300 == 50) {
			if (WarCanvas.randomInt(0, 2) > 0) {
				GameObject con = new GameObject(223, 20, 95, 34, 2);
				con.delay = 4;
				con.ticks = 2;
				con.points = 2;
				con.hitPoints = 15;
				con.halfWidth = 29;
				con.rank = 0;
				addSprite(1, con);
			}
		}
		// Rank 1 flyer from the left, on stages 0 to 2; it drops one bomb as it crosses.
		if (stageIndex != 3 && !finalWaveSpawned && frameCounter % 200 == 100) {
			if (WarCanvas.randomInt(0, 2) > 0) {
				GameObject con = new GameObject(-34, 80, 67, 26, 5);
				con.delay = 20;
				con.ticks = 2;
				con.hitPoints = 10;
				con.rank = 1;
				addSprite(2, con);
			}
		}
		// Same timing as the first wave: one or more rank 5 flyers come down from y -15, 65 px
		// apart.
		if (!finalWaveSpawned && frameCounter % 300 == 50) {
			if (WarCanvas.randomInt(0, 2) > 0) {
				for (byte i = 0; i < WarCanvas.randomInt(1, 2); i++) {
					GameObject con = new GameObject(30 + i * 65, -15,
							60, 30, 2);
					con.delay = 12;
					con.ticks = 4;
					con.points = 4;
					con.hitPoints = 10;
					con.halfWidth = 8;
					con.rank = 5;
					addSprite(2, con);
				}
			}
		}
		// Rank 2 soldier from the left edge; it stops around x 90 to attack.
		if (stageIndex != 3 && !bossSpawned && frameCounter % 150 == 2) {
			if (WarCanvas.randomInt(0, 2) > 0) {
				GameObject con = new GameObject(-17, 80, 17, 26, 10);
				con.delay = 14;
				con.hitPoints = 1;
				con.ticks = 2;
				con.points = 0;
				con.rank = 2;
				addSprite(3, con);
			}
		}
		switch (stageIndex) {
		case 0:
			// On stage 0, soldier groups come from the left only before progress 500 or after
			// 1200. cooldown keeps each soldier's place in its group, which spaces their stop
			// points in updateSprite.
			if ((stageProgress < 500 || stageProgress > 1200)
					&& (!bossSpawned && frameCounter % 100 == 50 && WarCanvas
							.randomInt(0, 2) > 0)) {
				for (idx = 0; idx < WarCanvas.randomInt(1, 3); idx++) {
					GameObject con = new GameObject(-(idx * 22), 110,
							22, 34, 10);
					con.delay = 15;
					con.hitPoints = 1;
					con.ticks = 2;
					con.points = 0;
					con.rank = 3;
					con.direction = 1;
					con.cooldown = (byte) idx;
					addSprite(4, con);
				}
			}
			// Groups come from the right every 50 frames while progress is at most 350, and every
			// 100 frames past 1100.
			if (!bossSpawned
					&& (stageProgress <= 350 && frameCounter % 50 == 5 || stageProgress > 1100
							&& frameCounter % 100 == 2
							&& WarCanvas.randomInt(0, 2) > 0)) {
				for (idx = 0; idx < WarCanvas.randomInt(1, 3); idx++) {
					GameObject con = new GameObject(176 + idx * 22,
							120, 22, 34, 10);
					con.delay = 15;
					con.hitPoints = 1;
					con.animFrame = 6;
					con.ticks = 2;
					con.rank = 4;
					con.direction = 0;
					con.cooldown = (byte) idx;
					addSprite(5, con);
				}
			}
			// Rank 6 aircraft from the left, between progress 650 and 900.
			if (stageProgress > 650 && stageProgress < 900
					&& (!finalWaveSpawned && frameCounter % 100 == 2
							&& WarCanvas.randomInt(0, 2) > 0 && stageProgress > 250)) {
				GameObject airplane = new GameObject(-50, 100, 97, 42, 2);
				airplane.delay = 16;
				airplane.hitPoints = 5;
				airplane.animFrame = 0;
				airplane.ticks = 4;
				airplane.points = 0;
				airplane.rank = 6;
				addSprite(5, airplane);
			}
			// Rank 7 jumper at x 190, y 208, thrown up at speed -20 with gravity 1, between
			// progress 570 and 900.
			if (stageProgress > 570 && stageProgress < 900
					&& (!finalWaveSpawned && frameCounter % 100 == 50 && WarCanvas
							.randomInt(0, 2) > 0)) {
				GameObject con = new GameObject(190, 208, 27, 43, 4);
				con.delay = 19;
				con.hitPoints = 1;
				con.animFrame = 0;
				con.gravity = 1;
				con.points = -20;
				con.maxSpeed = 10;
				con.ticks = -4;
				con.rank = 7;
				addSprite(6, con);
			}
			// The rank 17 structure, added at 1232, has 200 hit points and scrolls in with the
			// map; adding it sets finalWaveSpawned, which ends the timed waves gated on that flag.
			if (!finalWaveSpawned && stageProgress >= 1232) {
				finalWaveSpawned = true;
				GameObject port = new GameObject(240, 48, 128, 114, 2);
				port.delay = 24;
				port.hitPoints = 200;
				port.animFrame = 0;
				port.rank = 17;
				addSprite(2, port);
			}
			// At 1375, where scrolling stops, the stage 0 boss enters with 500 hit points; the
			// later stages' bosses appear at the same point.
			if (!bossSpawned && stageProgress >= 1375) {
				bossSpawned = true;
				GameObject boss1 = new GameObject(70, 100, 50, 50, 6);
				boss1.delay = 23;
				boss1.hitPoints = 500;
				boss1.direction = 1;
				boss1.animFrame = 0;
				boss1.rank = 18;
				addSprite(5, boss1);
			}
			break;
		case 1:
		case 2:
			// Stages 1 and 2 share the soldier groups from both sides and differ only in the boss.
			if (!bossSpawned && frameCounter % 100 == 50) {
				if (WarCanvas.randomInt(0, 2) > 0) {
					for (idx = 0; idx < WarCanvas.randomInt(1, 3); idx++) {
						GameObject con = new GameObject(-(idx * 22),
								110, 22, 34, 10);
						con.delay = 15;
						con.hitPoints = 1;
						con.ticks = 2;
						con.points = 0;
						con.rank = 3;
						con.direction = 1;
						con.cooldown = (byte) idx;
						addSprite(4, con);
					}
				}
			}
			if (!bossSpawned && frameCounter % 100 == 2) {
				if (WarCanvas.randomInt(0, 2) > 0) {
					for (idx = 0; idx < WarCanvas.randomInt(1, 3); idx++) {
						GameObject con = new GameObject(
								176 + idx * 22, 120, 22, 34, 10);
						con.delay = 15;
						con.hitPoints = 1;
						con.animFrame = 6;
						con.ticks = 2;
						con.rank = 4;
						con.direction = 0;
						con.cooldown = (byte) idx;
						addSprite(5, con);
					}
				}
			}
			if (stageIndex == 1) {
				if (!bossSpawned && stageProgress >= 1375) {
					bossSpawned = true;
					finalWaveSpawned = true;
					GameObject boss2 = new GameObject(70, 80, 149, 90, 3);
					boss2.delay = 26;
					boss2.hitPoints = 500;
					boss2.direction = 1;
					boss2.animFrame = 0;
					boss2.rank = 18;
					addSprite(5, boss2);
				}
			}
			if (stageIndex == 2) {
				if (!bossSpawned && stageProgress >= 1375) {
					bossSpawned = true;
					finalWaveSpawned = true;
					GameObject boss3 = new GameObject(70, 100, 30, 38, 2);
					boss3.delay = 27;
					boss3.hitPoints = 500;
					boss3.direction = 1;
					boss3.animFrame = 0;
					boss3.rank = 18;
					addSprite(5, boss3);
				}
			}
			if (stageIndex == 3) {
				if (!bossSpawned && stageProgress >= 1375) {
					bossSpawned = true;
					finalWaveSpawned = true;
					GameObject boss4 = new GameObject(70, 80, 176, 90, 2);
					boss4.delay = 28;
					boss4.hitPoints = 500;
					boss4.animFrame = 0;
					boss4.rank = 18;
					addSprite(5, boss4);
				}
			}
			break;
		case 3:
			// Stage 3 keeps these waves out of stageProgress 300..660 and 200..600. updateCrosshair
			// also skips impact marks for 200..660.
			if (!((stageProgress >= 300) && (stageProgress <= 660))) {
				if (!bossSpawned && frameCounter % 100 == 50) {
					if (WarCanvas.randomInt(0, 2) > 0) {
						for (idx = 0; idx < WarCanvas.randomInt(1, 3); idx++) {
							GameObject con = new GameObject(
									-(idx * 22), 120, 22, 34, 10);
							con.delay = 15;
							con.hitPoints = 1;
							con.ticks = 2;
							con.points = 0;
							con.rank = 3;
							con.direction = 1;
							con.cooldown = (byte) idx;
							addSprite(4, con);
						}
					}
				}
			}
			if (!((stageProgress >= 200) && (stageProgress <= 600))) {
				if (!bossSpawned && frameCounter % 100 == 2) {
					if (WarCanvas.randomInt(0, 2) > 0) {
						for (idx = 0; idx < WarCanvas.randomInt(1, 3); idx++) {
							GameObject con = new GameObject(
									176 + idx * 22, 130, 22, 34, 10);
							con.delay = 15;
							con.hitPoints = 1;
							con.animFrame = 6;
							con.ticks = 2;
							con.rank = 4;
							con.direction = 0;
							con.cooldown = (byte) idx;
							addSprite(5, con);
						}
					}
				}
			}
			if (!bossSpawned && stageProgress >= 1375) {
				bossSpawned = true;
				finalWaveSpawned = true;
				GameObject port = new GameObject(70, 80, 176, 90, 2);
				port.delay = 28;
				port.hitPoints = 500;
				port.animFrame = 0;
				port.rank = 18;
				addSprite(5, port);
			}
			break;
		default:
			break;
		}
	}

	private void drawHud(Graphics g) {
		WarCanvas.drawRegion(g, spriteImages[11], 10, 10, 0, 0, 16, 16);
		WarCanvas.drawRegion(g, spriteImages[7], 152, 10, 0, 0, 16, 16);
		// Negative counts are clamped first, since a negative digit would index above the digit
		// strip.
		if (lives < 0) {
			lives = 0;
		}
		if (bombCount < 0) {
			bombCount = 0;
		}
		int[] digits = new int[6];
		digits[0] = score / 100000;
		digits[1] = score % 100000 / 10000;
		digits[2] = score % 10000 / 1000;
		digits[3] = score % 1000 / 100;
		digits[4] = score % 100 / 10;
		digits[5] = score % 10;
		for (int i = 0; i < digits.length; i++) {
			WarCanvas.drawRegion(g, spriteImages[3], 66 + i * 8, 7, 0,
					digits[i] * 8, 8, 8);
		}
		digits[0] = lives % 100 / 10;
		digits[1] = lives % 10;
		for (int i = 0; i < 2; i++) {
			WarCanvas.drawRegion(g, spriteImages[3], 10 + i * 8, 25, 0,
					digits[i] * 8, 8, 8);
		}
		digits[0] = bombCount % 100 / 10;
		digits[1] = bombCount % 10;
		for (int i = 0; i < 2; i++) {
			WarCanvas.drawRegion(g, spriteImages[3], 152 + i * 8, 24, 0,
					digits[i] * 8, 8, 8);
		}
	}

	public static void drawPauseMenu(Graphics g) {
		MenuScreens.drawChromeArrows(g, 0);
		g.setColor(15790080);
		int stringWidth = g.getFont().stringWidth("暂停");
		g.setClip(0, 0, 176, 208);
		g.drawString("暂停", 176 - stringWidth >> 1, 5, 0);
		short x = 0;
		String label = "";
		for (int i = 0; i < 5; i++) {
			switch (i) {
			case 0:
				label = "继续";
				x = (short) (176 - g.getFont().stringWidth(label) >> 1);
				break;
			case 1:
				label = "音效 ";
				x = (short) ((176 - g.getFont().stringWidth(label) >> 1) - 10);
				break;
			case 2:
				label = "帮助";
				x = (short) (176 - g.getFont().stringWidth(label) >> 1);
				break;
			case 3:
				label = "返回主菜单";
				x = (short) (176 - g.getFont().stringWidth(label) >> 1);
				break;
			case 4:
				label = "退出";
				x = (short) (176 - g.getFont().stringWidth(label) >> 1);
				break;
			default:
				break;
			}
			if (i == 1) {
				if (!WarCanvas.soundMuted) {
					label = label + " 开";
				} else {
					label = label + " 关";
				}
			}
			if (i == pauseMenuIndex) {
				g.setColor(16777215);
			} else {
				g.setColor(5263440);
			}
			g.drawString(label, x, 35 + i * 20, 0);
		}
		// Movement is checked before selection, so a frame with a move key pressed never selects.
		if ((WarCanvas.keyPressed & 2L) == 0L
				&& (WarCanvas.keyPressed & 0x8000L) == 0L) {
			if ((WarCanvas.keyPressed & 1L) == 0L
					&& (WarCanvas.keyPressed & 0x200L) == 0L) {
				if ((WarCanvas.keyPressed & 0x100010L) != 0L) {
					switch (pauseMenuIndex) {
					case 0:
						pauseMenuOpen = false;
						break;
					case 1:
						WarCanvas.soundMuted = !WarCanvas.soundMuted;
						break;
					case 2: {
						// wrap the help text into lines that fit the screen
						MenuScreens.helpScroll = 0;
						int start = 0;
						MenuScreens.helpLines = new Vector<>(30, 2);
						for (int i1 = 0; i1 < MenuScreens.helpText.length(); i1++) {
							char ch = MenuScreens.helpText.charAt(i1);
							// Each line ends just before the character that would make it 162 px
							// wide or more, and that character starts the next line; a newline
							// ends a line and is dropped.
							if (g.getFont().stringWidth(
									MenuScreens.helpText.substring(start, i1 + 1)) >= 162
									|| i1 == MenuScreens.helpText.length() - 1
									|| ch == '\n') {
								MenuScreens.helpLines.addElement(MenuScreens.helpText
										.substring(start, i1));
								if (ch == '\n') {
									start = i1 + 1;
								} else {
									start = i1;
								}
							}
						}
						// State 5 makes paint show MenuScreens' help.
						screenState = 5;
						break;
					}
					case 3:
						// Back to the main menu: drops every sprite image, saves records and ends
						// the run through running.
						for (int i = 0; i < spriteImages.length; i++) {
							if (spriteImages[i] != null) {
								spriteImages[i] = null;
							}
						}
						System.gc();
						WarCanvas.saveRecords();
						running = false;
						break;
					// Quit: also saves records, sets exitRequested and clears MenuScreens' flags.
					case 4:
						WarCanvas.saveRecords();
						running = false;
						exitRequested = true;
						MenuScreens.menuShown = false;
						MenuScreens.gameStarted = false;
						break;
					default:
						break;
					}
				} else if ((WarCanvas.keyPressed & 0x20L) != 0L) {
					pauseMenuOpen = false;
				}
			} else {
				pauseMenuIndex--;
			}
		} else {
			pauseMenuIndex++;
		}
		if (pauseMenuIndex >= 5) {
			pauseMenuIndex = 0;
		}
		if (pauseMenuIndex < 0) {
			pauseMenuIndex = 4;
		}
	}

	/**
	 * Loads images from fromIndex up to but not including toIndex, clamped to the array. Ranges
	 * must go in increasing order, because loadImage slices sheetBytes sequentially.
	 */
	private void loadImageRange(int fromIndex, int toIndex) {
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		if (toIndex > spriteImages.length) {
			toIndex = spriteImages.length;
		}
		for (int i = fromIndex; i < toIndex; i++) {
			loadImage(i);
		}
	}

	/**
	 * Prepares stageIndex for play: view band, fresh buffers, counters and flags, the map, empty
	 * sprite layers, the first painted picture and the start positions. tileSheet must already be
	 * loaded, as loadMap reads its width, and loadMap must run before redrawLayers, which paints
	 * mapLayers into the buffers created here. Firing starts off (isActive false, autoPilot true),
	 * and the intro runs first.
	 */
	private void setupStage() {
		switch (stageIndex) {
		case 0:
			viewY = 96;
			viewHeight = 64;
			break;
		case 1:
		case 3:
			viewY = 64;
			viewHeight = 144;
			break;
		case 2:
			viewY = 96;
			viewHeight = 112;
			break;
		default:
			break;
		}
		// frameBuffer is 192 wide, so the incoming tile column has room beyond the 176 px screen.
		backBuffer = Image.createImage(176, viewHeight);
		frameBuffer = Image.createImage(192, viewHeight);
		bossHealth = 0;
		lives = 3;
		bombCount = 3;
		exitCounter = 0;
		finalWaveSpawned = false;
		bossSpawned = false;
		levelCleared = false;
		pauseMenuOpen = false;
		isActive = false;
		autoPilot = true;
		frameCounter = 0;
		introActive = true;
		loadMap(stageIndex);
		for (int i = 0; i < spriteSlots.length; i++) {
			// Every layer gets new empty slots, sized by slotCapacities.
			spriteSlots[i] = new GameObject[slotCapacities[i]];
		}
		redrawLayers(stageIndex);
		bgScrollX = 0;
		stageProgress = 0;
		helper.setPosition((short) 72, (short) 80);
		player.setPosition((short) 23, (short) 180);
	}

	/**
	 * Loads the images for the stage, named by stageIndex, such as /tile_0.png; a failed load is
	 * ignored and leaves the field as it was.
	 */
	private void loadStageImages() {
		try {
			tileSheet = Image.createImage("/tile_" + stageIndex + ".png");
			topBanner = Image.createImage("/top_" + stageIndex + ".png");
		} catch (IOException e) {
		}
	}

	/**
	 * Builds image idx from its slice of the packed resource, which is read into a 48343-byte
	 * buffer on first use. The 29 sizes sum to exactly 48343, so taken in index order the slices
	 * cover the file end to end. An image already present, or one of size 0, is skipped without
	 * moving sheetOffset, so the slices stay aligned only when every image is taken once, in
	 * order.
	 */
	private void loadImage(int idx) {
		if (sheetBytes == null) {
			InputStream sheetStream = getClass()
					.getResourceAsStream("/p1.bin");
			sheetBytes = new byte[48343];
			try {
				new DataInputStream(sheetStream).readFully(sheetBytes);
				sheetStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if ((idx < 29) && (spriteImages[idx] == null)
				&& (imageSizes[idx] != 0)) {
			spriteImages[idx] = Image.createImage(sheetBytes, sheetOffset,
					imageSizes[idx]);
			sheetOffset += imageSizes[idx];
		}
	}

	/**
	 * Walks while the helper isn't firing. Directions 0 and 1 move the player left or right by its
	 * ticks within x 23 to 153, and the helper alongside within x 16 to 160; directions 2 and 3
	 * move only the helper up or down. Outside the intro, each call also steps the walk frame from
	 * frameTable[1] through bounce, which wraps at 127.
	 */
	private void walk(byte direction) {
		if (!introActive) {
			player.bounce++;
			if (player.bounce == 127) {
				player.bounce = 0;
			}
			player.energy = frameTable[1][player.bounce
					% (frameTable[1]).length];
		}
		switch (direction) {
		case 0:
			// The player moves only when not firing, that is in autopilot mode or with the fire
			// keys 0x101000 released.
			if (player.x >= 23
					&& ((isActive && autoPilot) || (WarCanvas.keyState & 0x101000) == 0)) {
				player.move((short) -player.ticks, (short) 0);
			}
			if (helper.x >= 16) {
				helper.move((short) -helper.ticks, (short) 0);
			}
			break;
		case 1:
			if (player.x <= 153
					&& ((isActive && autoPilot) || (WarCanvas.keyState & 0x101000) == 0)) {
				player.move((short) player.ticks, (short) 0);
			}
			if (helper.x <= 160) {
				helper.move((short) helper.ticks, (short) 0);
			}
			break;
		case 2:
			if (helper.y >= 16) {
				helper.move((short) 0, (short) -helper.points);
			}
			break;
		case 3:
			if (helper.y < 148) {
				helper.move((short) 0, (short) helper.points);
			}
			break;
		default:
			break;
		}
	}

	public void paint(Graphics g) {
		// States: 0 loads the map image, 3 is stage select, 1 loads, 2 plays, 4 is the end screen,
		// 5 shows help.
		switch (screenState) {
		// On failure stageBackground stays null; the next frame shows stage select.
		case STATE_STAGE_PICTURE:
			try {
				stageBackground = Image.createImage("/stage.png");
			} catch (IOException e) {
			}
			screenState = STATE_STAGE_SELECT;
			break;
		case STATE_LOADING:
			stageBackground = null;
			g.setClip(0, 0, 176, 208);
			g.setColor(0x0);
			g.fillRect(0, 0, 176, 208);
			// An empty bar of 17 dark cells, 10 px apart; filled cells are drawn over it below,
			// one per 10 steps of loadStep.
			for (short i = 0; i < 17; i++) {
				g.setColor(0x5F, 0x0, 0x0);
				g.fillRect(i * 10 + 5, 104, 9, 8);
			}
			if (loadStep == 0) {
				g.setColor(0, 0, 0);
				g.setClip(0, 0, 176, 208);
				g.fillRect(68, 74, 70, 15);
				g.setColor(0xFF, 0xFF, 0xFF);
				String s = "载入中...";
				g.setFont(WarCanvas.font);
				g.drawString(s, 78, 74, 0);
				// The first frame of a full load releases the previous images, buffers, sprite
				// layers and WarCanvas.players before new images are built.
				if (loading) {
					if (spriteImages != null) {
						spriteImages = null;
					}
					spriteImages = new Image[29];
					if (tileSheet != null) {
						tileSheet = null;
					}
					if (topBanner != null) {
						topBanner = null;
					}
					if (backBuffer != null) {
						backBuffer = null;
					}
					if (frameBuffer != null) {
						frameBuffer = null;
					}
					if (spriteSlots != null) {
						for (byte i = 0; i < spriteSlots.length; i++) {
							spriteSlots[i] = null;
						}
					}
					if (WarCanvas.players != null) {
						WarCanvas.players = null;
					}
					System.gc();
				}
			}
			// resources are loaded a piece at a time as the progress bar advances
			if (loading) {
				// loadStep steps by 2 from 0, so only even values occur, and each multiple of 10
				// up to 100 runs exactly once, five frames apart. The order matters: images 0 to
				// 24 load in five batches, then the stage images at 60 because setupStage at 70
				// needs tileSheet, then sounds at 80 and images 25 to 28 at 90; at 100 the packed
				// bytes are freed and loading ends.
				if (loadStep == 10) {
					loadImageRange(0, 5);
				} else if (loadStep == 20) {
					loadImageRange(5, 10);
				} else if (loadStep == 30) {
					loadImageRange(10, 15);
				} else if (loadStep == 40) {
					loadImageRange(15, 20);
				} else if (loadStep == 50) {
					loadImageRange(20, 25);
				} else if (loadStep == 60) {
					loadStageImages();
				} else if (loadStep == 70) {
					setupStage();
				} else if (loadStep == 80) {
					try {
						app.loadSounds(new String[] { "/gun.wav",
								"/dynamite.wav", "/die.wav" }, new int[] { 3306,
								5304, 1700 });
					} catch (Exception e) {
					}
				} else if (loadStep == 90) {
					loadImageRange(25, 29);
				} else if (loadStep == 100) {
					sheetBytes = null;
					imageSizes = null;
					System.gc();
					loading = false;
				}
				// Once loading ends, the bar runs at 10 per frame: from 102 it reaches 182 after 8
				// frames, and play begins.
				loadStep += 2;
			} else {
				loadStep += 10;
			}
			if (loadStep >= 176) {
				screenState = STATE_PLAYING;
				break;
			}
			g.setColor(0, 0, 0);
			g.setClip(0, 0, 176, 208);
			g.fillRect(68, 74, 70, 15);
			g.setColor(0xFF, 0xFF, 0xFF);
			String s = "载入中";
			// The dots cycle with loadStep mod 9.
			if (loadStep % 9 == 1) {
				s = "载入中.";
			} else if (loadStep % 9 == 4) {
				s = "载入中..";
			} else if (loadStep % 9 == 7) {
				s = "载入中...";
			}
			g.setFont(WarCanvas.font);
			g.drawString(s, 78, 74, 0);
			for (short i = 0; i < loadStep / 10; i++) {
				g.setColor(0xFF, 0x0, 0x0);
				g.fillRect(i * 10 + 5, 104, 9, 8);
			}
			break;
		case STATE_PLAYING:
			g.setClip(0, 0, 176, 208);
			// Returning here also skips the frameCounter increment at the end of paint, so all
			// frame-timed behaviour is frozen while the menu is up.
			if (pauseMenuOpen) {
				drawPauseMenu(g);
				return;
			}
			updateBoard(stageIndex);
			// backBuffer is drawn twice to wrap. At bgScrollX 50 the first copy, drawn at x -50,
			// fills screen x 0 to 125, and the second, at 126, shows the buffer's start.
			g.setClip(0, 0, 176 - bgScrollX, 64);
			g.drawImage(backBuffer, -bgScrollX, 0, 0);
			g.setClip(176 - bgScrollX, 0, 176, 64);
			g.drawImage(backBuffer, 176 - bgScrollX, 0, 0);
			if (stageIndex != 3) {
				// The banner scrolls with stageProgress, and when less than 176 px of it remain a
				// second copy fills in from its end. With a 400 px banner at progress 300, the
				// first copy sits at -300 and ends at 100; since 300 >= 224, the second is drawn
				// at (400 - 300) % 224 = 100.
				g.setClip(0, 0, 176, 96);
				g.drawImage(topBanner, -stageProgress % topBanner.getWidth(), 0,
						0);
				if (stageProgress % topBanner.getWidth() >= topBanner.getWidth()
						- 176) {
					g
							.drawImage(
									topBanner,
									(topBanner.getWidth() - stageProgress
											% topBanner.getWidth())
											% (topBanner.getWidth() - 176), 0, 0);
				}
			}
			// The near layer is drawn as a ring. At scrollOffset 40 the first copy goes at x -39,
			// clipped to 153 px, showing buffer columns 39 to 191, and the second starts at 152
			// with columns 0 onward.
			g.setClip(0, viewY, 192 - scrollOffset + 1, this.viewHeight);
			g.drawImage(frameBuffer, -scrollOffset + 1, viewY, 0);
			g.setClip(192 - scrollOffset, viewY, 192, this.viewHeight);
			g.drawImage(frameBuffer, 192 - scrollOffset, viewY, 0);
			if (stageIndex == 0) {
				paintTiles(g, stageIndex);
			}
			// Frame order: spawning, then updating and drawing every sprite, the HUD, the boss bar
			// and the stage end, then input, the crosshair and the player last, so the player and
			// the helper are drawn on top.
			spawnEnemies();
			drawSprites(g);
			drawHud(g);
			if (bossSpawned && !levelCleared) {
				g.setClip(0, 0, 176, 208);
				g.setColor(255);
				g.drawRect(35, 15, 100, 10);
				g.setColor(0xFF0000);
				g.fillRect(36, 16, (bossHealth / 5), 9);
			}
			if (levelCleared) {
				// The win picture is read from its resource and shown for 29 frames, each of which
				// returns early; on the 30th the stage advances. Clearing stage 0 sets up stage 1,
				// and clearing any later stage leads to the end screen.
				if (++exitCounter < 30) {
					g.setClip(0, 0, 176, 208);
					try {
						g.setClip(0, 0, 176, 208);
						g.setColor(0x000000);
						g.fillRect(0, 0, 176, 208);
						g.drawImage(Image.createImage("/win.png"), 59, 79, 0);
						return;
					} catch (Exception e) {
					}
				} else {
					stageIndex++;
					if (stageIndex > 1) {
						screenState = 4;
					} else {
						loadStageImages();
						setupStage();
						// Through state 0, which loads the map image that loading released.
						screenState = STATE_STAGE_PICTURE;
					}
				}
			}
			// The toggle key flips firing on or off.
			if ((WarCanvas.keyPressed & 0x101000L) != 0L) {
				if (isActive) {
					autoPilot = true;
					isActive = false;
				} else {
					autoPilot = false;
					isActive = true;
				}
			}
			// A throw needs a bomb in hand and no throw under way. Firing stops, and player.weight
			// is reset for updatePlayer's throw frames; the bomb is counted off only when it
			// explodes.
			if (bombCount > 0 && !throwInProgress
					&& (WarCanvas.keyPressed & 0x20000L) != 0L) {
				isActive = false;
				throwInProgress = true;
				player.weight = 0;
			}
			updateCrosshair(g);
			updatePlayer(g);
			// After the intro, hitPoints above 1 is what remains of the intro's 1000; 3000 ms
			// after lastTime it drops back to 1 and the blinking stops.
			if (!introActive && player.hitPoints > 1
					&& System.currentTimeMillis() - lastTime > 3000L) {
				lastTime = 0L;
				startDelayActive = false;
				player.hitPoints = 1;
			}
			break;
		case STATE_STAGE_SELECT:
			// Reset so that the loading bar starts from zero after a choice.
			loadStep = 0;
			g.setClip(0, 0, 176, 208);
			g.setColor(0x000000);
			g.drawImage(stageBackground, 0, 0, 0);
			g.setColor(0xDDCCCC);
			g.fillRect(70, 180, 16, 16);
			g.fillRect(90, 160, 16, 16);
			g.fillRect(110, 140, 16, 16);
			g.fillRect(100, 120, 16, 16);
			g.setColor(0xFFFF00);
			// Stage markers: stages before the current one are dark, the current one red, the rest
			// yellow.
			if (stageIndex > 0) {
				g.setColor(0x330066);
			}
			g.fillRect(76, 184, 4, 2);
			g.fillRect(74, 186, 8, 6);
			g.setColor(0xFFFF00);
			if (stageIndex > 1) {
				g.setColor(0x330066);
			}
			g.fillRect(96, 164, 4, 2);
			g.fillRect(94, 166, 8, 6);
			g.setColor(0xFFFF00);
			if (stageIndex > 2) {
				g.setColor(0x330066);
			}
			g.fillRect(116, 144, 4, 2);
			g.fillRect(114, 146, 8, 6);
			g.setColor(0xFFFF00);
			g.fillRect(106, 124, 4, 2);
			g.fillRect(104, 126, 8, 6);
			g.setColor(0xFF0000);
			switch (stageIndex) {
			case 0:
				g.fillRect(76, 184, 4, 2);
				g.fillRect(74, 186, 8, 6);
				break;
			case 1:
				g.fillRect(96, 164, 4, 2);
				g.fillRect(94, 166, 8, 6);
				break;
			case 2:
				g.fillRect(116, 144, 4, 2);
				g.fillRect(114, 146, 8, 6);
				break;
			case 3:
				g.fillRect(106, 124, 4, 2);
				g.fillRect(104, 126, 8, 6);
				break;
			default:
				break;
			}
			// 0x8002 steps back and 0x201 steps forward, wrapping over 0 to 3.
			if ((WarCanvas.keyPressed & 0x8002L) != 0L) {
				if (--stageIndex < 0) {
					stageIndex = 3;
				}
			} else if ((WarCanvas.keyPressed & 0x201L) != 0L && ++stageIndex > 3) {
				stageIndex = 0;
			}
			if ((WarCanvas.keyPressed & 0x101010L) != 0L) {
				// After a cleared stage loading is over, so the stage chosen here is set up now.
				if (!loading) {
					loadStageImages();
					setupStage();
				}
				screenState = STATE_LOADING;
			}
			break;
		case 4:
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(0xFFFFFF);
			g.drawString("谢谢试玩，正式版本请通过", 88, 30, Graphics.TOP | Graphics.HCENTER);
			g.drawString("百宝箱下载,更多请访问：", 88, 50, Graphics.TOP | Graphics.HCENTER);
			g.drawString("www.portal.example", 88, 70, Graphics.TOP | Graphics.HCENTER);
			// Any key ends the run.
			if (WarCanvas.keyPressed != 0L) {
				running = false;
			}
			break;
		case 5:
			MenuScreens.drawChrome(g);
			MenuScreens.drawHelp(g, 1);
			break;
		default:
			break;
		}
		frameCounter++;
		// Reset before the counter overflows.
		if (frameCounter == Integer.MAX_VALUE) {
			frameCounter = 0;
		}
		// Read at the very end, so the menu appears from the next frame.
		if ((WarCanvas.keyPressed & 0x10L) != 0L) {
			pauseMenuOpen = true;
		}
	}

	/**
	 * Sound indices follow the file order given to loadSounds at load step 80: 0 is gun.wav, 1
	 * dynamite.wav and 2 die.wav.
	 */
	private void playDeathSound() {
		if (!WarCanvas.soundMuted) {
			app.playSound(2);
		}
	}

	void playExplosionSound() {
		if (!WarCanvas.soundMuted) {
			app.playSound(1);
		}
	}

	private void playGunSound() {
		if (!WarCanvas.soundMuted) {
			app.playSound(0);
		}
	}

	/**
	 * Runs one frame of a sprite's behaviour, chosen by rank; drawSprites calls it for every
	 * sprite before drawing any. energy is the frame drawn next; weight, bounce and drift are
	 * per-sprite counters; ticks and points usually act as x and y speeds. Most ranks check the
	 * helper's overlap only while firing, and many only on odd frames, which halves the damage
	 * rate.
	 */
	private void updateSprite(Graphics g, GameObject sprite) {
		if (sprite.dead) {
			return;
		}
		if ((sprite.x < -100) || (sprite.x > 276) || (sprite.y > 218)) {
			removeSprite(sprite);
		}
		switch (sprite.rank) {
		case 0:
			// Rank 0: every third frame it moves left by ticks and bobs, 1 px down for three steps
			// and then up for three, following weight % 6.
			if (frameCounter % 3 == 1) {
				if (sprite.weight++ == 126) {
					sprite.weight = 0;
				}
				if (sprite.weight % 6 < 3) {
					sprite.points = 1;
				} else {
					sprite.points = -1;
				}
				sprite.setPosition((short) (sprite.x - sprite.ticks),
						(short) (sprite.y + sprite.points));
			}
			// Frames 0 and 1 alternate, and a hit adds 2 to show the hit frames.
			sprite.energy = (byte) (frameCounter % 2);
			if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))
					&& ((frameCounter % 2) == 1)) {
				if (helper.collidesWith(sprite)) {
					sprite.hitPoints -= helper.damage;
					if (sprite.hitPoints <= 0) {
						playExplosionSound();
						sprite.dead = true;
					}
					sprite.energy += 2;
				}
			}
			// A destroyed flyer draws three explosion frames at random spots, then drops a score
			// pickup (rank 8 with energy 1, worth 800) and a bomb pickup (rank 9); both drift
			// towards the screen centre.
			if (sprite.dead) {
				for (int i = 0; i < 3; i++) {
					WarCanvas.drawRegion(g, spriteImages[8],
							WarCanvas.randomInt(sprite.x - 20,
									sprite.x + 20) - 24, WarCanvas.randomInt(
									sprite.y - 5, sprite.y + 5) - 23,
							48 * WarCanvas.randomInt(0, 2), 0, 48, 46);
				}
				GameObject picture = new GameObject(0, 0, 35, 20, 6);
				if (sprite.x > 88) {
					picture.ticks = 2;
				} else {
					picture.ticks = -2;
				}
				picture.points = 10;
				picture.acceleration = 4;
				picture.energy = 1;
				picture.rank = 8;
				picture.setPosition(sprite.x, sprite.y);
				picture.delay = 2;
				addSprite(13, picture);
				GameObject picture2 = new GameObject(0, 0, 16, 16, 2);
				if (sprite.x > 88) {
					picture2.ticks = 3;
				} else {
					picture2.ticks = -3;
				}
				picture2.points = 10;
				picture2.acceleration = 4;
				picture2.energy = 0;
				picture2.originY = -4;
				picture2.rank = 9;
				picture2.setPosition(sprite.x, sprite.y);
				picture2.delay = 7;
				addSprite(13, picture2);
				removeSprite(sprite);
			}
			break;
		case 1:
			// Rank 1: moves right by ticks on odd frames; its frame follows x, rising from 0 to 3
			// up to x 110 and falling back after.
			if (frameCounter % 2 == 1) {
				sprite.setPosition((short) (sprite.x + sprite.ticks),
						sprite.y);
			}
			if (sprite.x < 80) {
				sprite.energy = 0;
				if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						sprite.hitPoints -= helper.damage;
						if (sprite.hitPoints <= 0) {
							playExplosionSound();
							sprite.dead = true;
						}
						sprite.energy += 5;
					}
				}
			} else if (sprite.x < 90) {
				sprite.energy = 1;
				if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						sprite.hitPoints -= helper.damage;
						if (sprite.hitPoints <= 0) {
							playExplosionSound();
							sprite.dead = true;
						}
						sprite.energy += 5;
					}
				}
			} else if (sprite.x < 100) {
				sprite.energy = 2;
				if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						sprite.hitPoints -= helper.damage;
						if (sprite.hitPoints <= 0) {
							playExplosionSound();
							sprite.dead = true;
						}
						sprite.energy += 5;
					}
				}
			} else if (sprite.x < 110) {
				sprite.energy = 3;
				if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						sprite.hitPoints -= helper.damage;
						if (sprite.hitPoints <= 0) {
							playExplosionSound();
							sprite.dead = true;
						}
						sprite.energy += 5;
					}
				}
			} else if (sprite.x == 110 + sprite.ticks && (frameCounter % 2) == 1) {
				// drops a bomb once when passing this position
				GameObject picture = new GameObject(0, 0, 11, 10, 4);
				picture.rank = 10;
				picture.setPosition(sprite.x, sprite.y);
				// The bomb's gravity grows with the gap between player and helper, and its upward
				// start speed grows with it: player y 180 and helper y 80 give 100 / 51 + 1 = 2,
				// and a start speed of -10.
				picture.gravity = (short) ((player.y - helper.y) / 51 + 1);
				if (picture.gravity == 1) {
					picture.points = -5;
				} else if (picture.gravity == 2) {
					picture.points = -10;
				} else if (picture.gravity == 3) {
					picture.points = -15;
				} else {
					picture.points = -20;
				}
				picture.maxSpeed = 10;
				picture.delay = 21;
				addSprite(12, picture);
			} else if (sprite.x < 120) {
				sprite.energy = 2;
				if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						sprite.hitPoints -= helper.damage;
						if (sprite.hitPoints <= 0) {
							sprite.dead = true;
						}
						sprite.energy += 5;
					}
				}
			} else if (sprite.x < 130) {
				sprite.energy = 1;
				if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						sprite.hitPoints -= helper.damage;
						if (sprite.hitPoints <= 0) {
							sprite.dead = true;
						}
						sprite.energy += 5;
					}
				}
			} else if (sprite.x < 140) {
				sprite.energy = 0;
				if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						sprite.hitPoints -= helper.damage;
						if (sprite.hitPoints <= 0) {
							sprite.dead = true;
						}
						sprite.energy += 5;
					}
				}
			}
			if (sprite.dead) {
				for (int i = 0; i < 3; i++) {
					WarCanvas.drawRegion(g, spriteImages[8],
							WarCanvas.randomInt(sprite.x - 20,
									sprite.x + 20) - 24, WarCanvas.randomInt(
									sprite.y - 5, sprite.y + 5) - 23,
							48 * WarCanvas.randomInt(0, 2), 0, 48, 46);
				}
				GameObject picture = new GameObject(0, 0, 35, 20, 6);
				if (sprite.x > 88) {
					picture.ticks = 2;
				} else {
					picture.ticks = -2;
				}
				picture.points = 10;
				picture.acceleration = 4;
				picture.energy = 1;
				picture.rank = 8;
				picture.setPosition(sprite.x, sprite.y);
				picture.delay = 2;
				addSprite(13, picture);
				GameObject picture2 = new GameObject(0, 0, 16, 16, 2);
				if (sprite.x > 88) {
					picture2.ticks = 3;
				} else {
					picture2.ticks = -3;
				}
				picture2.points = 10;
				picture2.acceleration = 4;
				picture2.energy = 0;
				picture2.originY = -4;
				picture2.rank = 9;
				picture2.setPosition(sprite.x, sprite.y);
				picture2.delay = 7;
				addSprite(13, picture2);
				removeSprite(sprite);
			}
			break;
		case 2:
			// energy 4 is the pause frame. A paused soldier drifts left with the map, and drift
			// records how far so its stop point moves with it.
			if ((frameParity == 1) && (sprite.energy == 4)) {
				sprite.move((short) -1, (short) 0);
				sprite.drift++;
			}
			// Frame 7 marks a soldier hit on an earlier frame. This check comes before the hit
			// test, so that frame shows once before the soldier is replaced by a pickup worth 400
			// (rank 8 with energy 0).
			if (sprite.energy == 7) {
				GameObject picture3 = new GameObject(0, 0, 35, 20, 6);
				if (sprite.x > 88) {
					picture3.ticks = 2;
				} else {
					picture3.ticks = -2;
				}
				picture3.points = 10;
				picture3.acceleration = 4;
				picture3.energy = 0;
				picture3.rank = 8;
				picture3.setPosition(sprite.x, sprite.y);
				picture3.delay = 2;
				addSprite(13, picture3);
				removeSprite(sprite);
			}
			if (helper.collidesWith(sprite)
					&& ((isActive && !autoPilot) || ((WarCanvas.keyState & 0x101000) != 0))) {
				sprite.energy = 7;
				playDeathSound();
			} else if (sprite.x < 90 - sprite.drift) {
				sprite.energy = (byte) (frameCounter % 4);
				sprite.move(sprite.ticks, sprite.points);
			} else if ((sprite.weight++) < 20) {
				sprite.energy = 4;
				// At weight 10 a soldier either gets ready to throw (throwReady 1) or fires a
				// straight shot. A thrower releases its bomb at weight 15.
				if (sprite.weight == 10) {
					if (WarCanvas.randomInt(0, 1) == 1) {
						sprite.throwReady = 1;
					}
					if (sprite.throwReady != 1) {
						// Straight shot: rank 14, falling 4 px per update with 1 damage.
						GameObject picture3 = new GameObject(0, 0, 6, 5, 1);
						picture3.ticks = 0;
						picture3.points = 4;
						picture3.damage = 1;
						picture3.energy = 0;
						picture3.rank = 14;
						picture3.setPosition(sprite.x, sprite.y);
						picture3.delay = 9;
						addSprite(11, picture3);
					}
				}
				if ((sprite.throwReady == 1)) {
					if ((sprite.weight < 12)) {
						sprite.energy = 8;
					} else if ((sprite.weight < 15)) {
						sprite.energy = 9;
					} else if (sprite.weight == 15) {
						sprite.drift = 0;
						sprite.throwReady = 0;
						GameObject fb = new GameObject(0, 0, 14, 14, 4);
						fb.delay = 18;
						fb.energy = 0;
						fb.rank = 16;
						fb.direction = 3;
						fb.gravity = (short) ((player.y - helper.y) / 51 + 1);
						if (fb.gravity == 1) {
							fb.points = -5;
						} else if (fb.gravity == 2) {
							fb.points = -10;
						} else if (fb.gravity == 3) {
							fb.points = -15;
						} else {
							fb.points = -20;
						}
						fb.maxSpeed = 10;
						// Horizontal speed spreads the distance to the player over 15 updates:
						// player.x 30 and sprite.x 90 give -60 / 15 = -4.
						fb.ticks = (short) ((player.x - sprite.x) / 15);
						fb.setPosition(sprite.x, sprite.y);
						addSprite(12, fb);
					}
				}
			} else {
				// After the 20 pause updates it walks on; weight keeps rising, so it doesn't stop
				// again.
				sprite.drift = 0;
				sprite.energy = (byte) (frameCounter % 4);
				sprite.move(sprite.ticks, sprite.points);
			}
			break;
		// Rank 3 behaves like rank 2, but walks in a group: direction 1 walks right with frames 0
		// to 3, and after the pause they all walk back left with frames 5 and 6.
		case 3:
			if ((frameParity == 1) && (sprite.energy == 4)) {
				sprite.move((short) -1, (short) 0);
				sprite.drift++;
			}
			if (sprite.energy == 7) {
				GameObject picture3 = new GameObject(0, 0, 35, 20, 6);
				if (sprite.x > 88) {
					picture3.ticks = 2;
				} else {
					picture3.ticks = -2;
				}
				picture3.points = 10;
				picture3.acceleration = 4;
				picture3.energy = 0;
				picture3.rank = 8;
				picture3.setPosition(sprite.x, sprite.y);
				picture3.delay = 2;
				addSprite(13, picture3);
				removeSprite(sprite);
			}
			if (helper.collidesWith(sprite)
					&& ((isActive && !autoPilot) || ((WarCanvas.keyState & 0x101000) != 0))) {
				sprite.energy = 7;
				playDeathSound();
			} else if (sprite.x < 90 - (sprite.cooldown * sprite.width)
					- sprite.drift) {
				if (sprite.direction == 1) {
					sprite.energy = (byte) (frameCounter % 4);
					sprite.move(sprite.ticks, (short) 0);
				} else {
					sprite.energy = (byte) ((frameCounter % 2) + 5);
					sprite.move((short) -sprite.ticks, (short) 0);
				}
			} else if ((sprite.weight++) < 20) {
				sprite.energy = 4;
				if (sprite.weight == 10) {
					if (WarCanvas.randomInt(0, 1) == 1) {
						sprite.throwReady = 1;
					}
					if (sprite.throwReady != 1) {
						GameObject fb = new GameObject(0, 0, 6, 5, 1);
						fb.ticks = 0;
						fb.points = 4;
						fb.damage = 1;
						fb.energy = 0;
						fb.rank = 14;
						fb.setPosition(sprite.x, sprite.y);
						fb.delay = 9;
						addSprite(11, fb);
					}
				}
				if ((sprite.throwReady == 1)) {
					if ((sprite.weight < 12)) {
						sprite.energy = 8;
					} else if ((sprite.weight < 15)) {
						sprite.energy = 9;
					} else if (sprite.weight == 15) {
						sprite.drift = 0;
						sprite.throwReady = 0;
						GameObject fb = new GameObject(0, 0, 14, 14, 4);
						fb.delay = 18;
						fb.energy = 0;
						fb.rank = 16;
						fb.direction = 3;
						fb.gravity = (short) ((player.y - helper.y) / 51 + 1);
						if (fb.gravity == 1) {
							fb.points = -5;
						} else if (fb.gravity == 2) {
							fb.points = -10;
						} else if (fb.gravity == 3) {
							fb.points = -15;
						} else {
							fb.points = -20;
						}
						fb.maxSpeed = 10;
						fb.ticks = (short) ((player.x - sprite.x) / 15);
						fb.setPosition(sprite.x, sprite.y);
						addSprite(12, fb);
					}
				}
			} else {
				sprite.drift = 0;
				sprite.energy = (byte) ((frameCounter % 2) + 5);
				sprite.move((short) -sprite.ticks, (short) 0);
				sprite.direction = 0;
			}
			break;
		// Rank 4 enters from the right and stops at x 90 + cooldown * width, that is 90, 112 and
		// 134 for three. It pauses and attacks like rank 2, then walks off left alternating frames
		// 5 and 6; drift isn't used, so a paused one slides left on odd frames.
		case 4:
			if ((frameParity == 1) && (sprite.energy == 4)) {
				sprite.move((short) -1, (short) 0);
			}
			if (sprite.energy == 7) {
				GameObject fb2 = new GameObject(0, 0, 35, 20, 6);
				if (sprite.x > 88) {
					fb2.ticks = 2;
				} else {
					fb2.ticks = -2;
				}
				fb2.points = 10;
				fb2.acceleration = 4;
				fb2.energy = 0;
				fb2.rank = 8;
				fb2.setPosition(sprite.x, sprite.y);
				fb2.delay = 2;
				addSprite(13, fb2);
				removeSprite(sprite);
			}
			if (helper.collidesWith(sprite)
					&& ((isActive && !autoPilot) || ((WarCanvas.keyState & 0x101000) != 0))) {
				sprite.energy = 7;
				playDeathSound();
			} else if (sprite.x > 90 + ((sprite.cooldown * sprite.width))) {
				sprite.energy = (sprite.energy == 5 ? (byte) 6 : (byte) 5);
				sprite.move((short) -sprite.ticks, (short) 0);
			} else if ((sprite.weight++) < 20) {
				sprite.energy = 4;
				if (sprite.weight == 10) {
					if (WarCanvas.randomInt(0, 1) == 1) {
						sprite.throwReady = 1;
					}
					if (sprite.throwReady != 1) {
						GameObject fb = new GameObject(0, 0, 6, 5, 1);
						fb.ticks = 0;
						fb.points = 4;
						fb.damage = 1;
						fb.energy = 0;
						fb.rank = 14;
						fb.setPosition(sprite.x, sprite.y);
						fb.delay = 9;
						addSprite(11, fb);
					}
				}
				if ((sprite.throwReady == 1)) {
					if ((sprite.weight < 12)) {
						sprite.energy = 8;
					} else if ((sprite.weight < 15)) {
						sprite.energy = 9;
					} else if (sprite.weight == 15) {
						sprite.throwReady = 0;
						GameObject fb = new GameObject(0, 0, 14, 14, 4);
						fb.delay = 18;
						fb.energy = 0;
						fb.rank = 16;
						fb.direction = 3;
						fb.gravity = (short) ((player.y - helper.y) / 51 + 1);
						if (fb.gravity == 1) {
							fb.points = -5;
						} else if (fb.gravity == 2) {
							fb.points = -10;
						} else if (fb.gravity == 3) {
							fb.points = -15;
						} else {
							fb.points = -20;
						}
						fb.maxSpeed = 10;
						fb.ticks = (short) ((player.x - sprite.x) / 15);
						fb.setPosition(sprite.x, sprite.y);
						addSprite(12, fb);
					}
				}
			} else {
				sprite.energy = (sprite.energy == 5 ? (byte) 6 : (byte) 5);
				sprite.move((short) -sprite.ticks, (short) 0);
			}
			break;
		// Rank 5: on odd frames it moves down by points until y 60, then holds for 50 odd frames,
		// dropping a heavy shot (rank 15, 3 damage) at 20 and 40, and finally leaves up and to the
		// left. Once weight is nonzero, it never descends again.
		case 5:
			if (frameCounter % 2 == 1) {
				if (sprite.y < 60 && sprite.weight == 0) {
					sprite.move((short) 0, sprite.points);
				} else if (sprite.weight < 50) {
					sprite.weight++;
					if (sprite.weight == 20 || sprite.weight == 40) {
						GameObject picture3 = new GameObject(0, 0, 12, 31, 3);
						picture3.ticks = 0;
						picture3.points = 8;
						picture3.damage = 3;
						picture3.energy = 0;
						picture3.rank = 15;
						picture3.setPosition(sprite.x, (short) (sprite.y
								+ sprite.originY));
						picture3.delay = 22;
						addSprite(11, picture3);
					}
				} else {
					sprite.move((short) -sprite.ticks,
							(short) -sprite.points);
				}
			}
			sprite.energy = (byte) (frameCounter % 2);
			if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))
					&& ((frameCounter % 2) == 1)) {
				if (helper.collidesWith(sprite)) {
					sprite.hitPoints -= helper.damage;
					if (sprite.hitPoints <= 0) {
						playExplosionSound();
						sprite.dead = true;
					}
					sprite.energy += 2;
				}
			}
			if (sprite.dead) {
				for (int i = 0; i < 3; i++) {
					WarCanvas.drawRegion(g, spriteImages[8],
							WarCanvas.randomInt(sprite.x - 20,
									sprite.x + 20) - 24, WarCanvas
									.randomInt(sprite.y - 5, sprite.y + 5)
									- 23, 48 * WarCanvas.randomInt(0, 2),
							0, 48, 46);
				}
				GameObject fb2 = new GameObject(0, 0, 35, 20, 6);
				if (sprite.x > 88) {
					fb2.ticks = 2;
				} else {
					fb2.ticks = -2;
				}
				fb2.points = 10;
				fb2.acceleration = 4;
				fb2.energy = 1;
				fb2.rank = 8;
				fb2.setPosition(sprite.x, sprite.y);
				fb2.delay = 2;
				addSprite(13, fb2);
				removeSprite(sprite);
			}
			break;
		case 6:
			// Rank 6: every 20 updates it fires two straight shots 32 px apart. It crosses right
			// by ticks each update and takes helper damage on every frame, not only odd ones.
			if (++sprite.weight == 20) {
				sprite.weight = 0;
				GameObject fb2 = new GameObject(0, 0, 6, 5, 1);
				fb2.ticks = 0;
				fb2.points = 4;
				fb2.damage = 1;
				fb2.energy = 0;
				fb2.rank = 14;
				fb2.setPosition(sprite.x, sprite.y);
				fb2.delay = 9;
				addSprite(11, fb2);
				GameObject fb3 = new GameObject(0, 0, 6, 5, 1);
				fb3.ticks = 0;
				fb3.points = 4;
				fb3.damage = 1;
				fb3.energy = 0;
				fb3.rank = 14;
				fb3.setPosition((short) (sprite.x + 32), sprite.y);
				fb3.delay = 9;
				addSprite(11, fb3);
			}
			if ((((isActive) && (!autoPilot)) || ((WarCanvas.keyState & 0x101000) != 0))) {
				if (helper.collidesWith(sprite)) {
					sprite.hitPoints -= helper.damage;
					if (sprite.hitPoints <= 0) {
						playExplosionSound();
						sprite.dead = true;
					}
				}
			}
			if (!sprite.dead) {
				sprite.energy = (byte) (frameCounter % 2);
				sprite.move(sprite.ticks, (short) 0);
				return;
			}
			// On death it draws the same three explosions and drops the same two pickups as rank
			// 0.
			for (int i = 0; i < 3; i++) {
				WarCanvas.drawRegion(g, spriteImages[8],
						WarCanvas.randomInt(sprite.x - 20,
								sprite.x + 20) - 24, WarCanvas
								.randomInt(sprite.y - 5, sprite.y + 5) - 23,
						48 * WarCanvas.randomInt(0, 2), 0, 48,
						46);
			}
			GameObject fb2 = new GameObject(0, 0, 35, 20, 6);
			if (sprite.x > 88) {
				fb2.ticks = 2;
			} else {
				fb2.ticks = -2;
			}
			fb2.points = 10;
			fb2.acceleration = 4;
			fb2.energy = 1;
			fb2.rank = 8;
			fb2.setPosition(sprite.x, sprite.y);
			fb2.delay = 2;
			addSprite(13, fb2);
			GameObject fb3 = new GameObject(0, 0, 16, 16, 2);
			if (sprite.x > 88) {
				fb3.ticks = 3;
			} else {
				fb3.ticks = -3;
			}
			fb3.points = 10;
			fb3.acceleration = 4;
			fb3.energy = 0;
			fb3.originY = -4;
			fb3.rank = 9;
			fb3.setPosition(sprite.x, sprite.y);
			fb3.delay = 7;
			addSprite(13, fb3);
			removeSprite(sprite);
			break;
		case 7:
			// Rank 7 scrolls left with the map until the boss point.
			if ((stageProgress < 1375) && (frameCounter % 2 == 1)) {
				sprite.move((short) -1, (short) 0);
			}
			// While airborne the sprite falls under the same per-frame gravity as thrown
			// bombs. It lands once y passes a randomised 110..120.
			if ((sprite.y > 110 + WarCanvas.randomInt(0, 10))
					&& sprite.falling) {
				sprite.energy = (byte) (frameCounter % 2 + 1);
				sprite.halfWidth = 8;
				sprite.halfHeight = 8;
				sprite.y = 135;
				if (++sprite.bounce > 127) {
					sprite.bounce = 0;
				}
				// On the ground, bounce counts updates, and each 50-update cycle has a jump at t
				// 30 to 35 with a taller box and frame 3: the sprite sits 8 px above 135 for t 30
				// to 32 and 8 px below for t 33 to 35, firing one shot at t 32. Since y is set to
				// 135 first, each offset is taken from 135 afresh.
				byte t = (byte) (sprite.bounce % 50);
				if ((t >= 30 && (t <= 35))) {
					sprite.energy = 3;
					sprite.halfWidth = 8;
					sprite.halfHeight = 20;
					if (t < 33) {
						sprite.move((short) 0, (short) -8);
					} else {
						sprite.move((short) 0, (short) 8);
					}
					if (t == 32) {
						GameObject shot = new GameObject(0, 0, 6, 5, 1);
						shot.ticks = 0;
						shot.points = 4;
						shot.damage = 1;
						shot.energy = 0;
						shot.rank = 14;
						shot.setPosition(sprite.x, sprite.y);
						shot.delay = 9;
						addSprite(11, shot);
					}
				}
			} else {
				// Airborne, speed grows by gravity up to maxSpeed 10; starting at -20 with gravity
				// 1, it rises for 20 updates.
				sprite.points += sprite.gravity;
				if (sprite.points > sprite.maxSpeed) {
					sprite.points = sprite.maxSpeed;
				}
				if (sprite.points >= 0) {
					sprite.falling = true;
				}
				sprite.move(sprite.ticks, sprite.points);
			}
			// Killing it removes it without pickups.
			if (((isActive) && (!autoPilot))
					|| ((WarCanvas.keyState & 0x101000) != 0)) {
				if (helper.collidesWith(sprite)) {
					sprite.hitPoints -= helper.damage;
					if (sprite.hitPoints <= 0) {
						playDeathSound();
						removeSprite(sprite);
					}
				}
			}
			break;
		case 8:
			// Rank 8 score pickup: falls until y 180, then its frame flips by 3 on odd frames,
			// keeping its value tier. Touching the player scores 400, 800 or 1600 for energy mod 3
			// of 0, 1 or 2.
			if (sprite.y < 180) {
				sprite.setPosition((short) (sprite.x - sprite.ticks),
						(short) (sprite.y + sprite.points));
			} else if (frameCounter % 2 == 1) {
				if (sprite.energy < 3) {
					sprite.energy += 3;
				} else {
					sprite.energy -= 3;
				}
			}
			if (player.collidesWith(sprite)) {
				switch (sprite.energy) {
				case 0:
				case 3:
					score += 400;
					break;
				case 1:
				case 4:
					score += 800;
					break;
				case 2:
				case 5:
					score += 1600;
					break;
				default:
					break;
				}
				removeSprite(sprite);
			}
			break;
		case 9:
			// Rank 9 bomb pickup: falls the same way, flashes frames 0 and 1, and gives one bomb
			// on contact.
			if (sprite.y < 180) {
				sprite.setPosition((short) (sprite.x - sprite.ticks),
						(short) (sprite.y + sprite.points));
			} else if (frameCounter % 2 == 1) {
				sprite.energy = (sprite.energy == 1 ? (byte) 0 : (byte) 1);
			}
			if (player.collidesWith(sprite)) {
				bombCount++;
				removeSprite(sprite);
			}
			break;
		case 10:
			// Rank 10 flyer bomb: the helper can shoot it down while firing. Otherwise its frame
			// follows height bands, and it becomes an enemy blast (rank 11, cooldown 1) once it is
			// falling below player.y.
			if (helper.collidesWith(sprite)
					&& ((isActive && !autoPilot) || ((WarCanvas.keyState & 0x101000) != 0))) {
				removeSprite(sprite);
				for (int i = 0; i < 3; i++) {
					WarCanvas.drawRegion(g, spriteImages[25], sprite.x,
							sprite.y, 0, 0, 15, 14);
				}
			} else {
				if (sprite.y < 110) {
					sprite.energy = 0;
				} else if (sprite.y < 130) {
					sprite.energy = 1;
				} else if (sprite.y < 160) {
					sprite.energy = 2;
				} else {
					sprite.energy = 3;
				}
				// Gravity: speed grows by gravity each frame. A projectile thrown at -10 with
				// gravity 2 stops rising after 5 frames and counts as falling from then on.
				sprite.points += sprite.gravity;
				if (sprite.points >= 0) {
					sprite.falling = true;
				}
				if ((sprite.y > player.y) && (sprite.falling)) {
					playExplosionSound();
					GameObject fb4 = new GameObject(0, 0, 43, 79, 4);
					fb4.damage = 5;
					fb4.dead = false;
					fb4.rank = 11;
					fb4.setPosition(sprite.x, (short) (sprite.y - 30));
					fb4.delay = 6;
					fb4.cooldown = 1;
					addSprite(12, fb4);
					removeSprite(sprite);
				} else {
					sprite.move(sprite.ticks, sprite.points);
				}
			}
			break;
		case 11:
			// Rank 11 blast: frames 0 to 3 over 11 updates, removed on the twelfth. cooldown 1 is
			// an enemy blast, which each update it overlaps the living player subtracts its damage
			// 5; that kills a 1 hit point player with deathCause 1. cooldown 0 is the player's own
			// blast and goes to resolveHits instead.
			sprite.weight++;
			if (sprite.weight == 32767) {
				sprite.weight = 0;
			}
			if (sprite.weight < 3) {
				sprite.energy = 0;
			} else if (sprite.weight < 6) {
				sprite.energy = 1;
			} else if (sprite.weight < 9) {
				sprite.energy = 2;
			} else if (sprite.weight < 12) {
				sprite.energy = 3;
			} else {
				sprite.weight = 0;
				removeSprite(sprite);
			}
			if (sprite != null) {
				if (player.collidesWith(sprite) && (!player.dead)
						&& (sprite.cooldown == 1)) {
					player.hitPoints -= sprite.damage;
					if (player.hitPoints <= 0) {
						playDeathSound();
						player.dead = true;
						player.deathCause = 1;
					}
				}
				if (sprite.cooldown == 0) {
					resolveHits(g, sprite);
				}
			}
			break;
		case 12:
			// Rank 12 counts energy down and is removed below 0; spawned with energy 3, it is
			// drawn with frames 2, 1 and 0.
			sprite.energy--;
			if (sprite.energy < 0) {
				removeSprite(sprite);
			}
			break;
		case 13:
			// Rank 13 impact mark: scrolls with the map until the boss point and is removed past x
			// -5.
			if ((stageProgress < 1375) && (frameParity == 1)) {
				sprite.move((short) -1, (short) 0);
			}
			if (sprite.x < -5) {
				removeSprite(sprite);
			}
			break;
		case 14:
			// Rank 14 straight shot: the helper destroys it when isActive is set or the fire keys
			// are held. Otherwise it falls by points and, on contact, costs the player its damage
			// with deathCause 0.
			if (helper.collidesWith(sprite)
					&& ((isActive) || ((WarCanvas.keyState & 0x101000) != 0))) {
				removeSprite(sprite);
			} else if (player.collidesWith(sprite) && (!player.dead)) {
				player.hitPoints -= sprite.damage;
				if (player.hitPoints <= 0) {
					playDeathSound();
					player.dead = true;
					player.deathCause = 0;
				}
				removeSprite(sprite);
			} else {
				sprite.move((short) 0, sprite.points);
			}
			break;
		case 15:
			// Rank 15 heavy shot: can't be shot down, and cycles frames 0 to 2 while falling.
			if (player.collidesWith(sprite) && (!player.dead)) {
				player.hitPoints -= sprite.damage;
				if (player.hitPoints <= 0) {
					playDeathSound();
					player.dead = true;
					player.deathCause = 0;
				}
				removeSprite(sprite);
			} else {
				sprite.energy = (byte) (frameCounter % 3);
				sprite.move((short) 0, sprite.points);
			}
			break;
		case 16:
			// Rank 16 bomb. Direction 2 is the player's own: its speed is capped at maxSpeed, and
			// once falling past helper.y it costs one bomb and becomes a player blast (cooldown
			// 0). Enemy bombs can be shot by the helper, and once falling past player.y they
			// become enemy blasts. In both cases, horizontal speed drops to 0 outside originX to
			// 176 - originY.
			sprite.energy = (byte) (frameCounter % 4);
			if (sprite.direction == 2) {
				sprite.points += sprite.gravity;
				if (sprite.points > sprite.maxSpeed) {
					sprite.points = sprite.maxSpeed;
				}
				if (sprite.points >= 0) {
					sprite.falling = true;
				}
				if ((sprite.y > helper.y) && (sprite.falling)) {
					bombCount--;
					playExplosionSound();
					GameObject fb5 = new GameObject(0, 0, 43, 79, 4);
					fb5.damage = 5;
					fb5.dead = false;
					fb5.rank = 11;
					fb5.setPosition(sprite.x, (short) (sprite.y - 30));
					fb5.delay = 6;
					fb5.cooldown = 0;
					addSprite(12, fb5);
					removeSprite(sprite);
				} else {
					if ((sprite.x < sprite.originX)
							|| (sprite.x > 176 - sprite.originY)) {
						sprite.ticks = 0;
					}
					sprite.move(sprite.ticks, sprite.points);
				}
			}
			else if (helper.collidesWith(sprite)
					&& ((isActive) || ((WarCanvas.keyState & 0x101000) != 0))) {
				for (int i = 0; i < 3; i++) {
					WarCanvas.drawRegion(g, spriteImages[25], sprite.x,
							sprite.y, 0, 0, 15, 14);
				}
				removeSprite(sprite);
			} else {
				sprite.points += sprite.gravity;
				if (sprite.points >= 0) {
					sprite.falling = true;
				}
				if ((sprite.y > player.y) && (sprite.falling)) {
					playExplosionSound();
					GameObject fb5 = new GameObject(0, 0, 43, 79, 4);
					fb5.damage = 5;
					fb5.dead = false;
					fb5.rank = 11;
					fb5.setPosition(sprite.x, (short) (sprite.y - 30));
					fb5.delay = 6;
					fb5.cooldown = 1;
					addSprite(12, fb5);
					removeSprite(sprite);
				} else {
					if ((sprite.x < sprite.originX)
							|| (sprite.x > 176 - sprite.originY)) {
						sprite.ticks = 0;
					}
					sprite.move(sprite.ticks, sprite.points);
				}
			}
			break;
		case 17:
			// Rank 17 structure: takes helper damage on odd frames while it has hit points,
			// flashing frame 1, and scrolls with the map until the boss point.
			sprite.energy = 0;
			if (sprite.hitPoints > 0) {
				if (((isActive && !autoPilot)
						|| ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						if (sprite.hitPoints > 0) {
							sprite.hitPoints -= helper.damage;
						}
						if (sprite.hitPoints <= 0) {
						}
						sprite.energy = 1;
					}
				}
				if ((stageProgress < 1375) && (frameCounter % 2 == 1)) {
					sprite.move((short) -1, (short) 0);
				}
			} else {
				// destroyed: sink down while burning, then disappear
				if (sprite.height <= 0) {
					sprite.dead = true;
					removeSprite(sprite);
					break;
				}
				sprite.sinking = true;
				if (sprite.height > 0) {
					sprite.height--;
					sprite.move((short) 0, (short) 1);
				}
			}
			break;
		case 18:
			// Rank 18 boss: feeds the health bar and patrols between x 50 and 140 at 1 px per
			// update; killing it sets levelCleared.
			bossHealth = sprite.hitPoints;
			switch (stageIndex) {
			case 0:
			case 2:
				// On stage 0, energy climbs every third frame and a bomb is thrown when it reaches
				// 5, so one every 15 frames. Stage 2 forces energy to 5 on frames with remainder 1
				// mod 12 and holds it at 0 or 1 otherwise, so one bomb every 12 frames.
				if (frameCounter % 3 == 1) {
					sprite.energy++;
					if (stageIndex == 2) {
						if (frameCounter % 12 == 1) {
							sprite.energy = 5;
						}
						if ((frameCounter % 12 != 1)
								&& ((sprite.energy) > 1)) {
							sprite.energy = 0;
						}
					}
				}
				if (sprite.energy == 5) {
					sprite.energy = 0;
					GameObject fb = new GameObject(0, 0, 14, 14, 4);
					fb.delay = 18;
					fb.energy = 0;
					fb.rank = 16;
					fb.direction = 3;
					fb.gravity = (short) ((player.y - helper.y) / 51 + 1);
					if (fb.gravity == 1) {
						fb.points = -5;
					} else if (fb.gravity == 2) {
						fb.points = -10;
					} else if (fb.gravity == 3) {
						fb.points = -15;
					} else {
						fb.points = -20;
					}
					fb.maxSpeed = 10;
					fb.ticks = (short) ((player.x - sprite.x) / 15);
					fb.setPosition(sprite.x, sprite.y);
					addSprite(12, fb);
				}
				if ((((isActive) && (!autoPilot))
						|| ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						sprite.hitPoints -= helper.damage;
						if (sprite.hitPoints <= 0) {
							sprite.dead = true;
							levelCleared = true;
						}
					}
				}
				if (sprite.direction == 1) {
					sprite.move((short) 1, (short) 0);
				} else {
					sprite.move((short) -1, (short) 0);
				}
				if (sprite.x > 140) {
					sprite.direction = 0;
				}
				if (sprite.x < 50) {
					sprite.direction = 1;
				}
				break;
			case 1:
			case 3:
				sprite.energy = 0;
				// Stages 1 and 3: every 10 frames two bombs leave from 45 px above the boss, 20 px
				// apart. On stage 1, frame 2 shows every 5 frames, and a hit shows frame 1.
				if (frameCounter % 5 == 1) {
					if (stageIndex == 1) {
						sprite.energy = 2;
					}
					if (frameCounter % 10 == 1) {
						for (byte i = 0; i < 2; i++) {
							GameObject fb = new GameObject(sprite.x - i * 20,
									sprite.y - 45, 11, 10, 4);
							fb.delay = 21;
							fb.energy = 0;
							fb.rank = 16;
							fb.direction = 3;
							fb.gravity = (short) ((player.y - helper.y) / 51 + 1);
							if (fb.gravity == 1) {
								fb.points = -5;
							} else if (fb.gravity == 2) {
								fb.points = -10;
							} else if (fb.gravity == 3) {
								fb.points = -15;
							} else {
								fb.points = -20;
							}
							fb.maxSpeed = 10;
							fb.ticks = (short) ((player.x - sprite.x) / 15);
							addSprite(12, fb);
						}
					}
				}
				if ((((isActive) && (!autoPilot))
						|| ((WarCanvas.keyState & 0x101000) != 0))
						&& ((frameCounter % 2) == 1)) {
					if (helper.collidesWith(sprite)) {
						sprite.energy = 1;
						sprite.hitPoints -= helper.damage;
						if (sprite.hitPoints <= 0) {
							sprite.dead = true;
							levelCleared = true;
						}
					}
				}
				if (sprite.direction == 1) {
					sprite.move((short) 1, (short) 0);
				} else {
					sprite.move((short) -1, (short) 0);
				}
				if (sprite.x > 140) {
					sprite.direction = 0;
				}
				if (sprite.x < 50) {
					sprite.direction = 1;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the helper from held keys, handles firing and draws it. Masks 0x4904 and 0x12408 move
	 * it left and right, and 0x701 and 0x1c002 up and down. A move that would pass x 16 to 160 or
	 * y 16 to 164 is refused and the speed zeroed, rather than clamped. While firing and covering
	 * no sprite, it leaves a mark at its position, chosen from the layer 1 tile under it.
	 */
	private void updateCrosshair(Graphics g) {
		// Holding a direction speeds the helper up by acceleration per frame until it passes
		// maxSpeed. With acceleration 2 and maxSpeed 25 the speed goes 2, 4, ..., 26 and then
		// stays there.
		if ((WarCanvas.keyState & 0x4904) != 0) {
			if (helper.ticks <= helper.maxSpeed) {
				helper.ticks += helper.acceleration;
			}
			if ((helper.x - helper.ticks) > 16) {
				helper.move((short) -helper.ticks, (short) 0);
			} else {
				helper.ticks = 0;
			}
		} else if ((WarCanvas.keyState & 0x12408) != 0) {
			if (helper.ticks <= helper.maxSpeed) {
				helper.ticks += helper.acceleration;
			}
			if ((helper.x + helper.ticks) < 160) {
				helper.move((short) helper.ticks, (short) 0);
			} else {
				helper.ticks = 0;
			}
		} else {
			helper.ticks = 0;
		}
		if ((WarCanvas.keyState & 0x701) != 0) {
			if (helper.points <= helper.maxSpeed) {
				helper.points += helper.acceleration;
			}
			if ((helper.y - helper.points) >= 16) {
				helper.move((short) 0, (short) -helper.points);
			} else {
				helper.points = 0;
			}
		} else if ((WarCanvas.keyState & 0x1c002) != 0) {
			if (helper.points <= helper.maxSpeed) {
				helper.points += helper.acceleration;
			}
			if (helper.y + helper.points < 164) {
				helper.move((short) 0, (short) helper.points);
			} else {
				helper.points = 0;
			}
		} else {
			helper.points = 0;
		}
		if (((isActive && !autoPilot)
				|| ((WarCanvas.keyState & 0x101000) != 0))) {
			helper.energy = (byte) ((frameCounter % 2) + 2);
			if (!hitsAnySprite(helper)) {
				// On stage 0, the screen band between y 160 and 192 always gets the short-lived
				// rank 12 mark.
				if ((stageIndex == 0)
						&& (helper.y > 10 * tileHeight + helper.originY)
						&& (helper.y < 12 * tileHeight - helper.originY)) {
					GameObject mine = new GameObject(0, 0, 7, 21, 4);
					mine.delay = 17;
					mine
							.energy = 3;
					mine.rank = 12;
					mine.setPosition(helper.x, helper.y);
					addSprite(12, mine);
				}
				if ((helper.y > 5 * tileHeight + helper.originY)
						&& (helper.y < 10 * tileHeight - helper.originY)) {
					// Screen y 96 is row 0 of layer 1, and x is moved by stageProgress into map
					// space: the helper at (72, 120) at progress 100 reads row 24 / 16 = 1 and
					// column 172 / 16 = 10. Integer division truncates toward zero, so a y a
					// little under 96 also reads row 0.
					short tile = mapLayers[1][(helper.y - 96)
							/ tileHeight][(helper.x + stageProgress)
							/ tileWidth];
					switch (stageIndex) {
					case 0:
						// On stage 0, the tile ids listed give the short-lived mark (image 17);
						// any other tile gets a rank 13 mark on layer 0, which scrolls away with
						// the map.
						if (((tile >= 57) && (tile <= 60))
								|| ((tile >= 50) && (tile <= 53))
								|| ((tile >= 61) && (tile <= 63))
								|| ((tile >= 25) && (tile <= 28)) || tile == 44
								|| tile == 45 || tile == 18 || tile == 19) {
							GameObject mine = new GameObject(0, 0, 7, 21, 4);
							mine.delay = 17;
							mine
									.energy = 3;
							mine.rank = 12;
							mine.setPosition(helper.x, helper.y);
							addSprite(12, mine);
						} else {
							GameObject mine = new GameObject(0, 0, 5, 5, 2);
							mine.delay = 10;
							mine.energy = (byte) (WarCanvas.randomInt(
									0, 1));
							mine.rank = 13;
							mine.setPosition(helper.x, helper.y);
							addSprite(0, mine);
						}
						break;
					case 1:
					case 2:
						GameObject mine2 = new GameObject(0, 0, 5, 5, 2);
						mine2.delay = 10;
						mine2.energy = (byte) (WarCanvas.randomInt(
								0, 1));
						mine2.rank = 13;
						mine2.setPosition(helper.x, helper.y);
						addSprite(0, mine2);
						break;
					case 3:
						if ((stageProgress >= 200) && (stageProgress <= 660)) {
						} else {
							GameObject mine3 = new GameObject(0, 0, 5, 5, 2);
							mine3.delay = 10;
							mine3.energy = (byte) (WarCanvas.randomInt(
									0, 1));
							mine3.rank = 13;
							mine3.setPosition(helper.x, helper.y);
							addSprite(0, mine3);
						}
						break;
					default:
						break;
					}
				}
			}
		} else {
			helper.energy = (byte) (frameCounter % 2);
		}
		// Same sheet lookup as in drawSprites: `framesPerRow` frames per row.
		int h = ((helper.energy % helper.framesPerRow) * helper.width);
		int k = ((helper.energy / helper.framesPerRow) * helper.height);
		WarCanvas.drawRegion(g, spriteImages[1], helper.left, helper.top,
				h, k, helper.width, helper.height);
		if (debugBoxes) {
			g.setColor(0xFF, 0x0, 0x0);
			g
					.drawRect(helper.x - helper.halfWidth, helper.y
							- helper.halfHeight, 2 * helper.halfWidth - 1, 2
							* helper.halfHeight - 1);
		}
	}

	/**
	 * Applies a player blast to enemies on each blast update while they overlap. Ranks 0, 1, 5 and
	 * 6 lose obj.hitPoints and, at 0, are drawn exploding and removed without pickups. Soldiers
	 * (ranks 2 to 4) get frame 7, so their own update replaces them with pickups. Other ranks are
	 * ignored.
	 */
	private void resolveHits(Graphics g, GameObject obj) {
		int count = 0;
		int max = 0;
		for (int i = spriteSlots.length - 1; i >= 0; i--) {
			count = 0;
			max = spriteCountPerLayer[i];
			for (int j = 0; j < spriteSlots[i].length && count < max; j++) {
				if (spriteSlots[i][j] != null) {
					GameObject sprite = spriteSlots[i][j];
					switch (spriteSlots[i][j].rank) {
					case 0:
					case 1:
					case 5:
					case 6:
						if (obj.collidesWith(sprite)&&obj.cooldown ==0) {
							sprite.hitPoints -= obj.hitPoints;
							if (sprite.hitPoints <= 0) {
								//死亡爆炸效果
								for (int a = 0; a < 3; a++) {
									WarCanvas.drawRegion(g, spriteImages[8],
											WarCanvas.randomInt(sprite.x - 20,
													sprite.x + 20) - 24,
											WarCanvas
													.randomInt(sprite.y - 5,
															sprite.y + 5) - 23,
											48 * WarCanvas.randomInt(0, 2),
											0, 48, 46);
								}
								removeSprite(sprite);
							}
						}
						break;
					case 2:
					case 3:
					case 4:
						if (obj.collidesWith(sprite)&&obj.cooldown ==0) {
							sprite.hitPoints -= obj.hitPoints;
							if (sprite.hitPoints <= 0) {
								sprite.energy = 7;
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs the player's intro, normal play and death, then draws the player unless the game-over
	 * picture is up. The intro moves by ticks on weight 1 to 7, 7 × 8 = 56 px from x 23 to 79,
	 * then stands until weight 20. At that point it hands over control with 3 bombs and starts the
	 * 3 s guard.
	 */
	private void updatePlayer(Graphics g) {
		if (introActive) {
			player.hitPoints = 1000;
			player.weight++;
			if (player.weight < 2) {
				player.energy = frameTable[0][0];
				player.move(player.ticks, (short) 0);
			} else if (player.weight < 4) {
				player.energy = frameTable[0][1];
				player.move(player.ticks, (short) 0);
			} else if (player.weight < 6) {
				player.energy = frameTable[0][2];
				player.move(player.ticks, (short) 0);
			} else if (player.weight < 8) {
				player.energy = frameTable[0][3];
				player.move(player.ticks, (short) 0);
			} else if (player.weight < 20) {
				// Frames 4 and 5 (frameTable[0][4] and frameTable[1][0]) alternate while standing.
				if (player.energy != 4) {
					player.energy = frameTable[0][4];
				} else {
					player.energy = frameTable[1][0];
				}
			} else {
				player.energy = frameTable[1][0];
				introActive = false;
				player.dead = false;
				lastTime = System.currentTimeMillis();
				startDelayActive = true;
				player.weight = 0;
				bombCount = 3;
				isActive = true;
				autoPilot = false;
			}
		} else if (!player.dead) {
			// The throw plays frames 1..5 and releases the bomb on frame 5. At weight 6 control
			// returns and throwInProgress clears.
			if (throwInProgress) {
				if (++player.weight < 9) {
					if (player.weight == 1) {
						player.energy = frameTable[5][0];
					} else if (player.weight == 2) {
						player.energy = frameTable[5][1];
					} else if (player.weight == 3) {
						player.energy = frameTable[5][2];
					} else if (player.weight == 4) {
						player.energy = frameTable[5][3];
					} else if (player.weight == 5) {
						player.energy = frameTable[5][4];
						GameObject fb = new GameObject(0, 0, 14, 14, 4);
						fb.delay = 18;
						fb.energy = 0;
						fb.rank = 16;
						fb.direction = 2;
						// Twice the enemy throw speed: gravity 2 starts at -20, rising for 10
						// updates before falling toward helper.y.
						fb.gravity = (short) ((player.y - helper.y) / 51 + 1);
						if (fb.gravity == 1) {
							fb.points = -10;
						} else if (fb.gravity == 2) {
							fb.points = -20;
						} else if (fb.gravity == 3) {
							fb.points = -30;
						} else {
							fb.points = -40;
						}
						fb.maxSpeed = 10;
						// With the helper at x 120 and the player at x 79: 41 / 15 = 2 px per
						// update.
						fb.ticks = (short) ((helper.x - player.x) / 15);
						fb.weight = 0;
						fb.setPosition(player.x, (short) (player.y - player.originY));
						addSprite(12, fb);
					} else {
						player.weight = 0;
						throwInProgress = false;
						isActive = true;
						autoPilot = false;
					}
				}
			} else {
				// Firing pose: rows 2 and 4 alternate each frame, and the column follows the
				// helper's side and distance: 2 within 10 px, 1 or 3 within 20, 0 or 4 within 30.
				// Further off it is 6 or 5 when the helper is below y 120, and 0 or 4 otherwise.
				// With the player at x 79 and the helper at x 100, 21 px to the right, the column
				// is 4 and the frames are 14 and 24.
				if (((isActive && !autoPilot) || ((WarCanvas.keyState & 0x101000) != 0))) {
					if (frameCounter % 10 == 0) {
						playGunSound();
					}
					if (player.x > helper.x) {
						if (player.x - helper.x < 10) {
							if (frameCounter % 2 == 1) {
								player.energy = frameTable[2][2];
							} else {
								player.energy = frameTable[4][2];
							}
						} else if (player.x - helper.x < 20) {
							if (frameCounter % 2 == 1) {
								player.energy = frameTable[2][1];
							} else {
								player.energy = frameTable[4][1];
							}
						} else if (player.x - helper.x < 30) {
							if (frameCounter % 2 == 1) {
								player.energy = frameTable[2][0];
							} else {
								player.energy = frameTable[4][0];
							}
						} else {
							if (helper.y > 120) {
								if (frameCounter % 2 == 1) {
									player.energy = frameTable[2][6];
								} else {
									player.energy = frameTable[4][6];
								}
							} else if (frameCounter % 2 == 1) {
								player.energy = frameTable[2][0];
							} else {
								player.energy = frameTable[4][0];
							}
						}
					} else if (helper.x - player.x < 10) {
						if (frameCounter % 2 == 1) {
							player.energy = frameTable[2][2];
						} else {
							player.energy = frameTable[4][2];
						}
					} else if (helper.x - player.x < 20) {
						if (frameCounter % 2 == 1) {
							player.energy = frameTable[2][3];
						} else {
							player.energy = frameTable[4][3];
						}
					} else if (helper.x - player.x < 30) {
						if (frameCounter % 2 == 1) {
							player.energy = frameTable[2][4];
						} else {
							player.energy = frameTable[4][4];
						}
					} else {
						if (helper.y > 120) {
							if (frameCounter % 2 == 1) {
								player.energy = frameTable[2][5];
							} else {
								player.energy = frameTable[4][5];
							}
						} else if (frameCounter % 2 == 1) {
							player.energy = frameTable[2][4];
						} else {
							player.energy = frameTable[4][4];
						}
					}
				}
				// Without an active helper the player stands and can be walked with the direction
				// keys through walk.
				if (isActive && autoPilot
						|| !isActive
						&& ((WarCanvas.keyState & 0x101000) == 0)) {
					player.energy = frameTable[1][0];
					if ((WarCanvas.keyState & 0x804) != 0) {
						walk((byte) 0);
					} else if ((WarCanvas.keyState & 0x2008) != 0) {
						walk((byte) 1);
					} else if ((WarCanvas.keyState & 0x201) != 0) {
						walk((byte) 2);
					} else if ((WarCanvas.keyState & 0x8002) != 0) {
						walk((byte) 3);
					}
				}
			}
		} else {
			// Death plays 14 frames. deathCause 1 marks a death by blast, where the player is
			// lifted 8 px per frame for 4 frames and then dropped back.
			isActive = false;
			// weight stops at 14 here; the game-over branch below keeps counting it up by one each
			// frame.
			if (player.weight < 14) {
				player.weight++;
			}
			if (player.weight < 5) {
				if (player.deathCause == 0) {
					player.energy = frameTable[3][0];
				} else if (player.deathCause == 1) {
					player.energy = frameTable[3][3];
					player.setPosition((short) (player.x - 2), (short) (player.y - 8));
				}
			} else if (player.weight < 9) {
				if (player.deathCause == 0) {
					player.energy = frameTable[3][1];
				} else if (player.deathCause == 1) {
					player.energy = frameTable[3][3];
					player.setPosition(player.x, (short) (player.y + 8));
				}
			} else if (player.weight < 14) {
				if (player.deathCause == 0) {
					player.energy = frameTable[3][2];
				} else if (player.deathCause == 1) {
					player.energy = frameTable[3][3];
				}
			} else {
				// After the death frames, a life is spent and the intro replays from x 23 with
				// frameCounter reset; with 3 lives at stage start that makes 4 tries. With no
				// lives left, frames 15 to 19 show the game-over picture, and on frame 18 the
				// score is recorded: a ranking score leads to the end screen, otherwise the run
				// ends.
				if (lives > 0) {
					lives--;
					frameCounter = 0;
					player.setPosition((short) 23, (short) 180);
					player.weight = 0;
					introActive = true;
				} else {
					player.weight++;
					if (player.weight < 20) {
						g.setClip(0, 0, 176, 208);
						g.setColor(0x000000);
						g.fillRect(0, 0, 176, 208);
						try {
							g.drawImage(Image.createImage("/over.png"), 55, 77, 0);
							gameOverShown = true;
						} catch (IOException e) {
						}
						if (player.weight == 18) {
							if (recordScore() != -1) {
								screenState = 4;
							} else {
								running = false;
							}
						}
					}
				}
			}
		}
		if (!gameOverShown) {
			int h = ((player.energy % player.framesPerRow) * player.width);
			int k = ((player.energy / player.framesPerRow) * player.height);
			// blink while invulnerable after respawn
			if (startDelayActive) {
				if (frameCounter % 2 == 1) {
					WarCanvas.drawRegion(g, spriteImages[0], player.left,
							player.top, h, k, player.width, player.height);
				}
			} else {
				WarCanvas.drawRegion(g, spriteImages[0], player.left,
						player.top, h, k, player.width, player.height);
			}
			if (debugBoxes) {
				g.setColor(0xFF, 0x0, 0x0);
				g
						.drawRect(player.x - player.halfWidth, player.y
								- player.halfHeight, 2 * player.halfWidth - 1,
								2 * player.halfHeight - 1);
			}
		}
	}

	/**
	 * Handles every sprite in two passes. The first updates layers 15 down to 0; the second draws
	 * from layer 0 upward, so layer 0's marks lie under everything. Each layer is scanned only
	 * until spriteCountPerLayer sprites have been seen, and sprites removed during the update pass
	 * are gone before drawing.
	 */
	private void drawSprites(Graphics g) {
		int count = 0;
		int max = 0;
		for (int i = spriteSlots.length - 1; i >= 0; i--) {
			count = 0;
			max = spriteCountPerLayer[i];
			for (int j = 0; j < spriteSlots[i].length && (count < max); j++) {
				if (spriteSlots[i][j] != null) {
					count++;
					updateSprite(g, spriteSlots[i][j]);
				}
			}
		}
		for (int i = 0; i < spriteSlots.length - 1; i++) {
			count = 0;
			max = spriteCountPerLayer[i];
			for (int j = 0; j < spriteSlots[i].length && (count < max); j++) {
				if (spriteSlots[i][j] != null) {
					count++;
					GameObject sprite = spriteSlots[i][j];
					// The sheet is read as a grid of `framesPerRow` frames per row. With width 22,
					// framesPerRow 10 and energy 6: h = 6 * 22 = 132, k = 0.
					int h = ((sprite.energy % sprite.framesPerRow) * sprite.width);
					int k = ((sprite.energy / sprite.framesPerRow) * sprite.height);
					WarCanvas.drawRegion(g, spriteImages[sprite.delay],
							sprite.left, sprite.top, h, k, sprite.width,
							sprite.height);
					if (sprite.sinking) {
						// A burning structure gets width / 8 + 1 flames, 8 px apart along its
						// bottom edge with random jitter, drawn from the 30 px cells of
						// spriteImages[5].
						for (int a = 0; a < sprite.width / 8 + 1; a++) {
							WarCanvas.drawRegion(g, spriteImages[5],
									sprite.left + (8) * a
											+ WarCanvas.randomInt(0, 8) - 10,
									sprite.top
											+ sprite.height
											- WarCanvas.randomInt(15, 16),
									30 * WarCanvas.randomInt(0, 3), 0, 30, 30);
						}
					}
					if (debugBoxes) {
						g.setColor(0xFF0000);
						g.drawRect(sprite.x - sprite.halfWidth, sprite.y
								- sprite.halfHeight, 2 * sprite.halfWidth - 1,
								2 * sprite.halfHeight - 1);
					}
				}
			}
		}
	}

	/**
	 * Reads one byte and returns it sign-extended, so 0xFF gives -1; at end of stream, the array's
	 * initial 0 is returned.
	 */
	public static short readByte(InputStream in) throws IOException {
		byte[] b = new byte[1];
		in.read(b);
		return b[0];
	}

	/**
	 * Reads /map_<level>.map: a big-endian short layer count, then for each layer its column and
	 * row counts followed by rows × columns unsigned bytes, row by row. A layer of 100 columns and
	 * 4 rows takes 400 bytes. tileSheet must be loaded first, for tilesPerRow. On any error the
	 * trace is printed, and the layers read so far are kept.
	 */
	private void loadMap(byte level) {
		InputStream in = getClass().getResourceAsStream("/map_" + level + ".map");
		tileWidth = 16;
		tileHeight = 16;
		try {
			layerCount = (byte) (readShort(in));
			layerCols = new short[layerCount];
			layerRows = new short[layerCount];
			for (int i = 0; i < this.layerCount; i++) {
				layerCols[i] = readShort(in);
				layerRows[i] = readShort(in);
				tilesPerRow = (short) (tileSheet.getWidth() / tileWidth);

				byte[] b = new byte[(layerRows[i] * layerCols[i])];
				new DataInputStream(in).readFully(b);
				int pos = 0;
				mapLayers[i] = new short[layerRows[i]][layerCols[i]];
				for (int j = 0; j < layerRows[i]; j++) {
					for (int k = 0; k < layerCols[i]; k++) {
						// & 0xff turns the signed byte back into 0 to 255, so ids above 127
						// survive.
						mapLayers[i][j][k] = (short) (b[pos] & 0xff);
						pos++;
					}
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	 /**
	  * Big-endian 16-bit read: the bytes 0x01 and 0x2C give 256 + 44 = 300. readFully throws at
	  * end of stream rather than returning partial data.
	  */
	 public static short readShort(InputStream in)
     throws IOException
 {
     byte[] b = new byte[2];
     new DataInputStream(in).readFully(b);
     return (short) (b[1] & 0xFF | b[0] << 8);
 }

	/**
	 * Frees a sprite's slot through its stored layer and slot, and lowers the layer count. It must
	 * run once per added sprite, because each call lowers the count again. System.gc runs on every
	 * removal.
	 */
	private void removeSprite(GameObject sprite) {
		spriteCountPerLayer[sprite.layer]--;
		spriteSlots[sprite.layer][sprite.slot] = null;
		System.gc();
	}

}
