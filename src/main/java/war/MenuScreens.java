/*
 * Draws the menu screens on a 176x208 area and reads their keys, one frame per paint call. The
 * static mode chooses the screen. Each screen tests bits of WarCanvas.keyPressed and changes mode,
 * scroll offsets, or the static running and exitRequested flags. Choosing the first item clears
 * running and drops the menu images. Help text is wrapped into helpLines and the about lines are
 * built when those screens open, and both are set to null when left through the back key.
 * drawChrome and drawHelp are static; drawHelp with a nonzero mode sets GameScreen.screenState
 * instead of returning to the main menu.
 */
package war;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreens {
	public byte menuIndex = 0;
	public long frameCount;
	public byte arrowPhase = 0;

	/**
	 * This field is set to null when a game starts, so drawChromeArrows reloads it on demand.
	 */
	static Image arrowBarImage;

	Image splashImage;
	Image arrowImage;

	/**
	 * exitRequested is set only by the exit item; running is cleared both by it and by the start
	 * item.
	 */
	public static boolean exitRequested = false;
	public static boolean running = true;
	// Whether the menu, and whether a game, is on the screen: WarCanvas paints the one that is.
	public static boolean menuShown = false;
	public static boolean gameStarted = false;

	public static byte mode = 1;
	public static final byte MODE_ABOUT = 4;
	public static final byte MODE_HELP = 3;
	public static final byte MODE_SETTINGS = 0x2;
	public static final byte MODE_HALL_OF_FAME = 0x8;
	public static final byte MODE_MAIN = 0x1;
	public static final byte MODE_NONE = 0;

	public MenuScreens() {
		frameCount = 0;
		splashImage = null;
		arrowImage = null;
		running = true;
		// If a load fails, the exception is ignored and the images stay null.
		try {
			splashImage = Image.createImage("/splash.png");
			arrowImage = Image.createImage("/menu_arrow.png");
			arrowBarImage = Image.createImage("/menu_arrow2.png");
		} catch (IOException e) {
		}
	}

	public static Vector helpLines = null;
	public static short helpScroll = 0;
	public static short aboutScroll = 0;
	public static short hallScroll = 0;
	public static String[] aboutLines = null;

	public static void drawChrome(Graphics g) {
		drawChromeArrows(g, 1);
	}

	// Draws the background with title and soft key bars; the left soft key arrow only when
	// leftArrowHidden is 0.
	public static void drawChromeArrows(Graphics g, int leftArrowHidden) {
		// The full clip is set here because callers may have narrowed it earlier.
		g.setClip(0, 0, 176, 208);

		g.setColor(0);
		g.fillRect(0, 0, 176, 208);

		g.setColor(6684825);
		g.fillRect(0, 0, 176, 24);
		g.fillRect(0, 184, 176, 208);

		g.setColor(102, 102, 102);
		g.drawLine(0, 24, 176, 24);
		g.drawLine(0, 184, 176, 184);

		// The reload covers the case where starting a game has released the image.
		if (arrowBarImage == null) {
			try {
				arrowBarImage = Image.createImage("/menu_arrow2.png");
			} catch (IOException e) {
			}
		}

		if (leftArrowHidden == 0) {
			WarCanvas.drawRegion(g, arrowBarImage, 3, 188, 0, 0, 12, 11);
		}
		// The right arrow is always drawn from the second 12-pixel cell of the strip.
		WarCanvas.drawRegion(g, arrowBarImage, 161, 188, 12, 0, 12, 11);
	}

	// Draws the scrollable help text; mode 0 returns to the main menu, otherwise to the game.
	public static void drawHelp(Graphics g, int mode) {
		g.setClip(0, 0, 176, 208);

		g.setColor(0xf0f000);
		g.drawString("帮助", (176 - g.getFont().stringWidth("帮助")) >> 1, 5,
				0);

		// The number of visible rows depends on the font. For example, a 14-pixel font gives 10
		// rows.
		int maxLines = 140 / g.getFont().getHeight();
		g.setColor(0xFFFFFF);
		for (int i = helpScroll; (i < helpScroll + maxLines)
				&& (i < helpLines.size()); ++i) {
			g.drawString((String) helpLines.elementAt(i), 5, 30
					+ g.getFont().getHeight() * (i - helpScroll) + 4,
					0);
		}

		// scroll indicators
		if (helpLines.size() - helpScroll > maxLines) {
			g.drawLine(170, 184, 166, 180);
			g.drawLine(170, 180, 170, 184);
			g.drawLine(171, 180, 171, 184);
			g.drawLine(171, 184, 175, 180);
		}
		if (helpScroll > 0) {
			g.drawLine(170, 26, 166, 30);
			g.drawLine(171, 26, 171, 31);
			g.drawLine(170, 26, 170, 31);
			g.drawLine(171, 26, 175, 30);
		}
		// Only one action runs per frame, and scrolling up wins over scrolling down. Down stops
		// once the last line fills the bottom row.
		if ((WarCanvas.keyPressed & 0x201L) != 0) {
			if (helpScroll > 0) {
				--helpScroll;
			}
		} else if ((WarCanvas.keyPressed & 0x8002L) != 0) {
			if (helpScroll < helpLines.size() - maxLines) {
				++helpScroll;
			}
		} else if ((WarCanvas.keyPressed & 0x20L) != 0) {
			// Only a return to the main menu frees helpLines.
			if (mode == 0) {
				MenuScreens.mode = MODE_MAIN;
				helpLines = null;
			} else {
				GameScreen.screenState = 2;
			}
		}
	}

	public void paint(Graphics g) {
		switch (mode) {
		case MODE_MAIN:
			g.setClip(0, 0, 176, 208);
			g.setColor(0xff0000);
			g.drawImage(splashImage, 0, 0, 0);

			switch (menuIndex) {
			case 0x0:
				WarCanvas.drawText(g, 75, 162, "开始");
				break;
			case 0x1:
				WarCanvas.drawText(g, 75, 162, "设置");
				break;
			case 0x2:
				WarCanvas.drawText(g, 75, 162, "帮助");
				break;
			case 0x3:
				WarCanvas.drawText(g, 68, 162, "名人堂");
				break;
			case 0x4:
				WarCanvas.drawText(g, 75, 162, "关于");
				break;
			case 0x5:
				WarCanvas.drawText(g, 75, 162, "退出");
			}

			g.setClip(0, 0, 176, 208);
			// arrowPhase cycles through 0, 1, 2. The left arrow takes 6-pixel cell 5-phase and the
			// right arrow takes cell phase; for example, phase 1 reads source x 24 and 6.
			WarCanvas.drawRegion(g, arrowImage, 55, 164, (5 - arrowPhase) * 6,
					0, 6, 9);
			WarCanvas.drawRegion(g, arrowImage, 115, 164, arrowPhase * 6, 0, 6,
					9);
			arrowPhase = (byte) (++arrowPhase % 3);

			// The index wraps within 0..5, so moving up from the first item selects the last.
			if ((WarCanvas.keyPressed & 0x804L) != 0) {
				if (--menuIndex < 0) {
					menuIndex = (byte) 0x5;
				}
			} else if ((WarCanvas.keyPressed & 0x2008L) != 0) {
				if (++menuIndex > 0x5) {
					menuIndex = 0x0;
				}
			}

			// The select keys act on the index after this frame's move has been applied.
			if ((WarCanvas.keyPressed & 0x101010L) != 0) {
				switch (menuIndex) {
				case 0:
					running = false;
					splashImage = null;
					arrowImage = null;
					arrowBarImage = null;
					System.gc();
					break;
				case 1:
					mode = MODE_SETTINGS;
					break;
				case 2:
					helpScroll = 0;
					int startIndex = 0;
					// wrap the help text into lines that fit the screen width
					helpLines = new Vector(30, 2);
					int i = 0;
					// A line ends when the text from startIndex through i reaches 162 pixels, or
					// at a newline, or at the last character. On a width break, character i starts
					// the next line. With 12-pixel characters, i=13 makes 168 pixels, so 13
					// characters are emitted and the next line starts at 13. A newline is dropped.
					while (i < MenuScreens.helpText.length()) {
						char c = MenuScreens.helpText.charAt(i);
						if ((g.getFont().stringWidth(MenuScreens.helpText
								.substring(startIndex, i + 1)) >= 162)
								|| (i == MenuScreens.helpText.length() - 1)
								|| (c == '\n')) {
							helpLines.addElement(MenuScreens.helpText.substring(
									startIndex, i));
							if (c == '\n') {
								startIndex = i + 1;
							} else {
								startIndex = i;
							}
						}
						i++;
					}
					mode = MODE_HELP;
					break;
				case 3:
					mode = MODE_HALL_OF_FAME;
					hallScroll = 0;
					break;
				case 4:
					mode = MODE_ABOUT;
					aboutScroll = 0;
					aboutLines = new String[] { "越战1975试玩版", "", "正式版请访问",
							"移动百箱下载", "", "开 发 商", "星河软件", "有限责任公司", "",
							"开发组", "", "项目经理", "王明", "", "策划", "李华", "",
							"程序", "李华", "", "美术设计", "陈静", "", "", "星河软件",
							"荣誉出品", "", "", "", "", "" };
					break;
				case 5:
					// Records are saved before the flags ask the application to exit.
					WarCanvas.saveRecords();
					running = false;
					exitRequested = true;
					break;
				}
			}
			break;
		case MODE_SETTINGS:
			drawChromeArrows(g, 0);
			g.setClip(0, 0, 176, 208);
			g.setColor(0xf0f000);
			g.drawString("设置", (176 - g.getFont().stringWidth("设置")) >> 1, 3,
					0);
			WarCanvas.drawText(g, 60, 60, "音量");
			if (WarCanvas.soundMuted) {
				WarCanvas.drawText(g, 90, 60, "关");
			} else {
				WarCanvas.drawText(g, 90, 60, "开");
			}
			// The back key is checked first; select toggles sound on and off.
			if ((WarCanvas.keyPressed & 0x20L) != 0) {
				MenuScreens.mode = MODE_MAIN;
			} else if ((WarCanvas.keyPressed & 0x101010L) != 0) {
				WarCanvas.soundMuted = !WarCanvas.soundMuted;
			}
			break;
		case MODE_HELP:
			drawChrome(g);
			drawHelp(g, 0);
			break;
		case MODE_ABOUT: {
			drawChrome(g);
			g.setClip(0, 0, 176, 208);
			g.setColor(0xf0f000);
			g.drawString("关于", (176 - g.getFont().stringWidth("关于")) >> 1, 5,
					0);

			// credits scroll upwards by one pixel per frame and wrap around
			int lineHeight = g.getFont().getHeight() + 4;
			int linePos = aboutScroll / lineHeight - 5;
			int maxLines = 167 / lineHeight;
			g.setClip(0, 25, 176, 156);

			for (int i = 0; i < maxLines; ++i) {
				int lineY = 30 + i * lineHeight
						+ (11 - aboutScroll % lineHeight);

				// Rows inside the 46..175 band are white, and rows near the clip edges are grey.
				if (lineY >= 46 && lineY <= 175) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0x808080);
				}

				if (linePos >= 0) {
					// The modulo restarts the credits from the first line once they run out.
					linePos %= aboutLines.length;
					g.drawString(
							aboutLines[linePos],
							(176 - g.getFont().stringWidth(
									aboutLines[linePos])) >> 1, lineY,
							0);
				}
				++linePos;
			}

			if ((WarCanvas.keyPressed & 0x20L) != 0) {
				aboutLines = null;
				mode = MODE_MAIN;
			}
			aboutScroll++;
			break;
		}
		case MODE_HALL_OF_FAME: {
			drawChrome(g);
			g.setClip(0, 0, 176, 208);

			int hallY = 16;

			// The list starts low and rises two pixels per frame. At hallScroll 0, the first row
			// sits at 176+22=198. At 80, where the scroll stops, it sits at 16+22=38. Rows are
			// drawn 16 pixels apart only while above y=160.
			hallY += 10 + (150 - hallScroll * 2);
			if (hallY < 16) {
				hallY = 16;
			}

			g.setColor(0xf0f000);
			g.drawString("名人堂", (176 - g.getFont().stringWidth("名人堂")) >> 1, 6,
					0);

			hallY += 22;

			g.setColor(0xffffff);

			int counter = 0;
			while (counter < 10) {
				if (hallY >= 160) {
					break;
				}
				int x = 30;
				int scoreNum = WarCanvas.scores[counter];
				String scoreStr = "";
				// score as six digits with leading zeros
				int digit = 0;
				// The score is built right to left from six digits, so 4250 shows as 004250 and
				// higher digits are dropped.
				while (digit < 6) {
					scoreStr = new StringBuffer().append(scoreNum % 10)
							.append(scoreStr).toString();
					scoreNum /= 10;
					++digit;
				}
				String levelStr = new StringBuffer().append("lv")
						.append(WarCanvas.levels[counter]).toString();
				g.drawString(WarCanvas.names[counter], x, hallY, 0);
				x += 30;
				g.drawString(levelStr, x, hallY, 0);
				x += 30;
				g.drawString(scoreStr, x, hallY, 0);
				hallY += 16;
				counter++;
			}

			if (hallScroll < 80) {
				hallScroll++;
			}
			if ((WarCanvas.keyPressed & 0x20L) != 0) {
				mode = MODE_MAIN;
			}
			break;
		}
		}
		++frameCount;
		// The frame counter restarts at zero before it can overflow.
		if (frameCount == Long.MAX_VALUE) {
			frameCount = 0;
		}
	}

	public static String helpText = "【描述】\n "
			+ "越南战争(1961年至1975年)，简称越战，又称第二次印度支那战争，越南方面称抗美救国战争，是越南共和国与美国同越南民主共和国及越南“民族解放阵线”之间的战争。越战是二战以来美国参与的伤亡人数最多的战争，很多人也认为它也是冷战的一部份，是冷战中的“一次热战”。希望统一越南的北越领导人胡志明支持南方的游击队“民族解放阵线”反对南越吴庭艳政府。美国则出兵帮助南越。最开始援助南越的美国总统是艾森豪威尔；肯尼迪开始支持在越南作战；约翰逊将战争扩大到不可收拾的地步。在尼克松执政时期，美国因国内的反战浪潮，逐步将军队撤出越南。越南南方军队被北越人民军和南越解放军消灭，越南获得最终的统一。\n"
			+ "【规则】\n    消灭每一关大怪就可以过关，顺利过完所有关卡，游戏胜利\n"
			+ "【操作】\n    数字键2为上方向键，8下方向键，4左方向键，6为右方向键；"
			+ "开始后主角自动开火,按方向键只能移动光标,按5键暂停开火，可用方向键移动主角，再次按5键恢复自动开火；按数字键0：扔手雷。"
			+ "游戏中按左软键进入菜单。\n" + "\n【提示】\n    游戏多种超酷音乐，"
			+ "可以将建筑物打跨、给玩家带来听觉和视觉刺激。"
			+ "星河软件为您带来更多无线娱乐产品，http://www.starriver.example \n";
}
