package app.game;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file shows one part of the GameCanvas class. It covers the intro and slide animations,
// the menu and text loading, language and locale selection, and the sprite drawing helpers.
public final class GameCanvas extends Canvas implements Runnable {
	private static long elapsedTicks = 0;

	/* colors definition */
	public int colorOrange = 0xffa000;
	public int colorBlue = 0x00a0ff;
	public int colorRed = 0xc00080;

	private int[] codeA = new int[] {42, 52, 54, 42, 35};
	private int[] bufferA = new int[codeA.length];
	private int[] codeC = new int[] {42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
	private int[] bufferB = new int[codeC.length];

	private int[] bufferC = new int[codeD.length];
	private int[] encodedD = new int[] {42, 35, 55, 51, 53, 50, 57, 35};

	private int[] buffer = new int[encodedD.length];

	private Image[] buttonImages = new Image[2];

	private static BitmapFont fontLarge;

	public static boolean paused2 = false;

	public static byte byteB = -18;

	public static GameCanvas instance;

	public static int screenWidth;
	public static int screenHeight;

	public static int cursorX;

	public static int animStep;
	public static int ammo;
	public static int clipBottom;
	public static int centerX;

	public static int centerY;

	public static boolean firstToggle = true;
	public static boolean secondToggle = true;

	public static int speed = 2;
	public static boolean dirty;

	public static Graphics screenGraphics;

	public static byte screenState = -1;
	public static byte drawState = -1;

	public static boolean exitRequested;

	public static int inputKey;
	public boolean running = true;

	public static int selectedIndex;

	public static int activeMode;

	public static int frameTimer;

	public static String[] menuLabels;
	public int cursorY;
	public static int gridRows;
	public static byte skipIndex;
	public static byte maxSpeed = 100;
	public int startX;

	public int stage;

	public int anchor;

	public int animTick;

	public int animFrame;

	public boolean introDone;

	public static int bestScore;

	public static byte keyMenu;
	public int cursorA;

	public int cursorB;

	public int cursorC;

	public static boolean[] activeFlags;

	public static Image[] frameImages;

	public static int[] spriteX;

	public static int[] spriteY;

	public static byte[] mapBytes;

	public static int playerPos;

	public static int actionTimer;

	public static int bonusDelay;

	public static int bonusX;

	public static int bonusY;

	public static int bonusTime;
	public static int recordDate;

	public static byte dialogState;

	public static int menuOffset;

	public static String[] lines;

	public static int optionCount;

	public static int decel;

	public static int autoSaveInterval = 80;

	public static int cameraX;

	public static int cameraY;

	public static byte[] unitKinds;
	public static int[] entityX;

	public static int[] entityY;

	public static byte[] colorIndexes;

	public MenuView menuController;

	public static String fileNamePrefix;
	private String[][] levelNames;

	public static Vector itemList;

	public int[] eventTimes;

	public int[] eventParams;

	public boolean facingLeft;

	public int dragDelta;
	public boolean dirtyText;

	public static int lineHeight;
	private static int[] frameSizes;

	public static int gameMode;

	public static int gameLevel;

	public static String[] commandLabels;

	public static String[] hintLabels;

	public static String homeUrl;

	public static String communityUrl;

	/**
	 * URL read from the demo section for the current language.
	 */
	public static String demoUrl;

	/**
	 * Message read from the demo section for the current language.
	 */
	public static String demoMessage;

	/**
	 * Set when lang.txt holds a demo section.
	 */
	private static boolean demoBuild;

	/**
	 * Runs the intro scene as a state machine on dialogState: 0 walks in, 1 spawns the rest of the
	 * group, 2 walks to the stop point, 3 reveals the text, 4 waits for a key. Each call advances
	 * one step.
	 */
	public final void updateIntro() {
		if (dialogState == 0) {
			playerPos += 5;
			actionTimer = 20;
			// Swaps in a fresh kind-19 unit once, when it would reach startX; introDone keeps this
			// from repeating on later calls.
			if (!introDone && playerPos - 60 >= startX) {
				clearUnit(findUnitOfKind(19));
				int i = addUnit((byte) 19, (byte) 0, playerPos, actionTimer, (byte) 0);
				introDone = true;

				byte pal = colorIndexes[i];
				activeFlags[pal] = true;
			}
			for (int i = 0; i < 12; i++) {
				if (unitKinds[i] >= 0) {
					if (unitKinds[i] == 23) {
						entityX[i] = playerPos - 30;
						entityY[i] = actionTimer;
					}
					if (unitKinds[i] == 19) {
						entityX[i] = playerPos - 60;
						entityY[i] = actionTimer;
						// Kind 19 trails the player by 60, so this fires once the player is 60
						// past startX + animFrame.
						if (entityX[i] > startX + animFrame) {
							dialogState = 1;
						}
					}
				}
			}
		}
		if (dialogState == 1) {
			// Spacing between group members. For example, animFrame 70 gives xoffset 10 and
			// playerPos = startX - 40.
			int xoffset = animFrame / 7;
			playerPos = startX - animFrame + xoffset * 3;
			for (int i = 0; i < 12; i++) {
				if (unitKinds[i] >= 0) {
					if (unitKinds[i] == 19) {
						entityX[i] = playerPos - xoffset * 2;
					}
					if (unitKinds[i] == 23) {
						entityX[i] = playerPos - xoffset * 1;
					}
				}
			}
			// The three units are added only here, and the return below keeps state 1 from running
			// twice.
			addUnit((byte) 22, (byte) 0, playerPos + xoffset * 1, actionTimer, (byte) 0);
			addUnit((byte) 24, (byte) 0, playerPos + xoffset * 2, actionTimer, (byte) 0);
			addUnit((byte) 20, (byte) 0, playerPos + xoffset * 3, actionTimer, (byte) 4);
			dialogState = 2;
			return;
		}

		if (dialogState == 2) {
			playerPos += 5;
			int xoffset = animFrame / 7;
			// Clamps the walk at startX + 3 * xoffset so the lead unit stops at a fixed point.
			if (playerPos > startX + xoffset * 3) {
				playerPos = startX + xoffset * 3;
				dialogState = 3;

				// Wraps the text 15 pixels inside each screen edge and freezes it into lines,
				// which paintCredits indexes.
				wrapText(itemList, getLabel(905), screenWidth - 30);
				lines = new String[itemList.size()];

				itemList.copyInto(lines);
				menuOffset = 0;
			}

			for (int i = 0; i < 12; i++) {
				if (unitKinds[i] >= 0) {
					if (unitKinds[i] == 19) {
						entityX[i] = playerPos - xoffset * 2;
					}
					if (unitKinds[i] == 23) {
						entityX[i] = playerPos - xoffset * 1;
					}
					if (unitKinds[i] == 22) {
						entityX[i] = playerPos + xoffset * 1;
					}
					if (unitKinds[i] == 24) {
						entityX[i] = playerPos + xoffset * 2;
					}
					if (unitKinds[i] == 20) {
						entityX[i] = playerPos + xoffset * 3;
					}
				}
			}
			return;
		}

		if (dialogState == 3) {
			// Reveals one more line every 5th tick, capped at the line count so paintCredits never
			// reads past lines.
			if (animTick % 5 == 0) {
				menuOffset++;
				if (menuOffset > itemList.size()) {
					menuOffset = itemList.size();
				}
			}

			// A key is accepted only once all but possibly the last line are shown.
			if (menuOffset >= itemList.size() - 1 && inputKey != 0) {
				dialogState = 4;
				// Clears the key because state 4 runs in the same call and must not take this
				// press as its own.
				inputKey = 0;
				keyMenu = 0;

				setSlideMode(1);
			}
		}

		if (dialogState == 4) {
			keyMenu++;
			// At least six calls must pass in state 4 before a key leaves the scene.
			if (keyMenu > 5 && inputKey != 0) {
				keyMenu = 0;
				lines = null;
				checkHighScore();
			}
		}
	}

	public final void paintCredits(Graphics g) {
		if (dialogState == 3) {
			// menuOffset never exceeds lines.length, as state 3 caps it.
			for (int i = 0; i < menuOffset; i++) {
				selectItem(fontLarge, 0);
				drawItem(fontLarge, g, lines[i], 10, 40 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws two black bars of thickness cursorB: top and bottom when align is 0 or 2, otherwise
	 * left and right. Nothing is drawn while cursorB is 0.
	 */
	public final void paintSplit(Graphics g, int align) {
		if (cursorB == 0) {
			return;
		}
		int xoff = 0;
		int xto = 0;
		int yto = 0;
		int yoff = 0;
		int w = 0;
		int h = 0;

		// These draw states always use top and bottom bars, whatever align is passed.
		if (drawState == 1 ||
				drawState == 3 ||
				drawState == 4) {
			align = 0;
		}

		if (align == 0 || align == 2) {
			h = cursorB;
			w = screenWidth;
			xoff = 0;
			yoff = 0;
			xto = 0;
			yto = screenHeight - cursorB;
		} else {
			h = screenHeight;
			w = cursorB;
			xoff = 0;
			yoff = 0;
			xto = screenWidth - cursorB;
			yto = 0;
		}

		Painter.fillRectColor(g, xoff, yoff, w, h, 0x000000);

		Painter.fillRectColor(g, xto, yto, w, h, 0x000000);
	}

	/**
	 * Bars grow by a shrinking step with a floor of 2, capped at 20. Starting from setSlideMode(1)
	 * (cursorB 0, cursorC 5) they go 5, 9, 12, 14, 16, 18, 20, reaching full size in seven
	 * updates.
	 */
	public final void updateSlide() {
		if (cursorA == 2) {
			cursorB += cursorC;
			cursorC--;
			if (cursorC < 2) {
				cursorC = 2;
			}
			if (cursorB > 10 * 2) {
				cursorB = 10 * 2;
			}
		}
	}

	/**
	 * Mode 0 hides the bars. Mode 1 restarts them from zero and turns into mode 2. Mode 2 keeps
	 * the current thickness and resets the step to 5.
	 */
	public final void setSlideMode(int mode) {
		cursorA = mode;
		if (cursorA == 0) {
			cursorB = 0;
		}
		if (cursorA == 1) {
			cursorB = 0;
			cursorA = 2;
		}
		if (cursorA == 2) {
			cursorC = 10 / 2;
		}
	}

	/**
	 * Mode 3 builds a single button image; any other mode builds six. frameSizes must already hold
	 * at least six entries.
	 */
	public final void loadFrames(int mode) {
		// Collects before creating images so the old set's memory can be reclaimed first.
		pauseAndCollect();
		if (mode == 3) {
			frameImages = new Image[1];
			frameImages[0] = createButtonImage(fontLarge, getLabel(1117), stage, anchor, facingLeft, true);
			// The stored size is the image height for anchor 0 or 2 and the width otherwise;
			// paintSprites adds it to the sprite's y.
			if (0 == anchor || 2 == anchor) {
				frameSizes[0] = frameImages[0].getHeight();
			} else {
				frameSizes[0] = frameImages[0].getWidth();
			}
			return;
		}
		frameImages = new Image[6];
		frameImages[0] = createButtonImage(fontLarge, getLabel(1112), stage, anchor, facingLeft, true);
		frameImages[1] = createButtonImage(fontLarge, getLabel(1113), stage, anchor, facingLeft, true);
		frameImages[2] = createButtonImage(fontLarge, getLabel(1114), stage, anchor, facingLeft, true);
		frameImages[3] = createButtonImage(fontLarge, getLabel(1115), stage, anchor, facingLeft, true);
		frameImages[4] = createButtonImage(fontLarge, getLabel(1115), stage, anchor, facingLeft, true);
		frameImages[5] = createButtonImage(fontLarge, getLabel(1116), stage, anchor, facingLeft, true);
		if (0 == anchor || 2 == anchor) {
			frameSizes[0] = frameImages[0].getHeight();
		} else {
			frameSizes[0] = frameImages[0].getWidth();
		}
		if (0 == anchor || 2 == anchor) {
			frameSizes[1] = frameImages[1].getHeight();
		} else {
			frameSizes[1] = frameImages[1].getWidth();
		}
		if (0 == anchor || 2 == anchor) {
			frameSizes[2] = frameImages[2].getHeight();
		} else {
			frameSizes[2] = frameImages[2].getWidth();
		}
		if (0 == anchor || 2 == anchor) {
			frameSizes[3] = frameImages[3].getHeight();
		} else {
			frameSizes[3] = frameImages[3].getWidth();
		}
		if (0 == anchor || 2 == anchor) {
			frameSizes[4] = frameImages[4].getHeight();
		} else {
			frameSizes[4] = frameImages[4].getWidth();
		}
		if (0 == anchor || 2 == anchor) {
			frameSizes[5] = frameImages[5].getHeight();
		} else {
			frameSizes[5] = frameImages[5].getWidth();
		}
	}

	public final void releaseFrames() {
		// Drops the reference before collecting so the images can be freed.
		frameImages = null;
		pauseAndCollect();
	}

	public final void paintSprites(Graphics g) {
		if (stage != 9) {
			return;
		}

		int x, y;
		x = 0;
		y = 0;
		for (int i = 0; i < spriteX.length; i++) {
			// mapBytes[i] picks both the frame image and its size. Layout modes 1 and 2 use
			// indices 4 and 5, which need the six-image set from loadFrames.
			x = mirroredX(spriteX[i], spriteY[i] + frameSizes[mapBytes[i]], anchor, facingLeft);
			y = mirroredY(spriteX[i], spriteY[i] + frameSizes[mapBytes[i]], anchor, facingLeft);
			g.drawImage(frameImages[mapBytes[i]], x, y, menuIconSize(anchor, facingLeft));
		}
	}

	/**
	 * Every mode except 3 sizes the arrays to dragDelta. Mode 0 writes up to index 6 and reads
	 * eventTimes and eventParams, so it needs dragDelta of at least 7.
	 */
	public final void layoutSprites(int mode) {
		if (mode != 3) {
			spriteX = new int[dragDelta];
			spriteY = new int[dragDelta];
			mapBytes = new byte[dragDelta];
		}
		if (mode == 0) {
			for (int i = 0; i < dragDelta - 1; i++) {
				spriteX[i] = eventTimes[i];
				spriteY[i] = eventParams[i] + scaleDp(20);
			}

			spriteX[dragDelta - 1] = eventTimes[dragDelta - 1] - scaleDp(20);
			spriteY[dragDelta - 1] = 20 + scaleDp(20);

			mapBytes[0] = 0;
			spriteY[1] = 20 + scaleDp(30);

			mapBytes[1] = 0;
			spriteY[1] = 20 + scaleDp(50);

			mapBytes[2] = 0;
			spriteY[2] = 20 + scaleDp(70);

			mapBytes[3] = 1;
			spriteY[3] = 20 + scaleDp(40);

			mapBytes[4] = 1;
			spriteY[4] = 20 + scaleDp(60);

			mapBytes[5] = 2;
			spriteY[5] = 20 + scaleDp(80);

			mapBytes[6] = 3;
			spriteX[6] -= scaleDp(70 - 10);
			return;
		}

		if (mode == 1) {
			spriteX[0] = eventTimes[0] - scaleDp(60 + 20);
			spriteY[0] = 20 + scaleDp(20);
			mapBytes[0] = 4;
			return;
		}

		if (mode == 2) {
			spriteX[0] = eventTimes[0] - scaleDp(80 + 20);
			spriteY[0] = 20 + scaleDp(20);
			mapBytes[0] = 5;
			return;
		}

		if (mode == 3) {
			spriteX = new int[1];
			spriteY = new int[1];
			mapBytes = new byte[1];
			spriteX[0] = scaleDp(100);
			spriteY[0] = 20 + scaleDp(20);
			mapBytes[0] = 0;
		}
	}

	public final void drawSpriteFx(SpriteData data, int x, int y, int layer, int anchor, boolean mirror, int transform) {
		try {
			int ox = SpriteLoader.getOffsetX(data, layer);
			int oy = SpriteLoader.getOffsetY(data, layer);

			// Offsets are cast to byte, so only values in -128..127 pass through unchanged.
			int sx = toScreenXYFlip(x, y, (byte) ox, (byte) oy, anchor, mirror);
			int sy = mirroredYFull(x, y, (byte) ox, (byte) oy, anchor, mirror);

			SpriteLoader.drawPart(data, sx, sy, layer, mirrorRotationCode(transform),
					menuIconSize(anchor, mirror));
		} catch (Exception ex) {
			// a failed render is ignored
		}
	}

	public final void drawSpriteAt(SpriteData data, int x, int y, int layer, int anchor) {
		SpriteLoader.drawLayers(data, x, y, layer, anchor);
	}

	public final void drawSpriteInGraphics(Graphics g, SpriteData data, int x, int y, int layer, int anchor) {
		SpriteLoader.drawLayersOn(g, data, x, y, layer, anchor);
	}

	public final void drawSpriteOffset(SpriteData data, int x, int y, int layer) {
		drawSpriteAt(data, x, y, layer, 0);
	}

	public final void drawSpriteScaled(Graphics g, SpriteData data, int x, int y, int layer) {
		drawSpriteInGraphics(g, data, x, y, layer, 0);
	}

	/**
	 * Returns 1 for a missing font instead of failing.
	 */
	private static final int countOf(BitmapFont font) {
		if (null == font) {
			return 1;
		}
		return font.getLineHeight();
	}

	/**
	 * Gets the width in pixels of a string using the given Font when it is
	 * rendered on the screen.
	 *
	 * @param font The Font used.
	 * @param text The string with the text.
	 * @return The width of the string in pixels.
	 */
	private static final int findIndex(BitmapFont font, String text) {
		return font.getStringWidth(text);
	}

	/**
	 * Predefines a color used to print the string.
	 *
	 * @param font  The Font used.
	 * @param color The color used to draw.
	 */
	public static final void selectItem(BitmapFont font, int color) {
		font.setColorIndex(color);
	}

	/**
	 * Draws a string on the screen using the given anchor.
	 *
	 * @param font   The Font used.
	 * @param g      The graphics where you wish to print the text.
	 * @param text   The string with the text.
	 * @param x      The x coordinate to print.
	 * @param y      The y coordinate to print.
	 * @param anchor The anchor used to draw the string.
	 */
	public static final void drawItem(BitmapFont font, Graphics g, String text, int x, int y, int anchor) {
		font.drawString(g, text, x, y, anchor);
	}

	/**
	 * Loads the texts from the file in the current language.
	 */
	public final void loadTexts() {
		try {
			// gameMode is 1-based, so language n uses commandLabels[n - 1].
			String lang = commandLabels[gameMode - 1];
			try {
				// Sections are stored in this fixed order. If the text file fails, the URL and
				// demo settings below are still read.
				levelNames = new String[13][];
				SectionFile textFile = new SectionFile("/text__" + lang + ".txt");

				levelNames[0] = textFile.getSection("menu");
				levelNames[1] = textFile.getSection("title");
				levelNames[2] = textFile.getSection("softkey");
				levelNames[3] = textFile.getSection("highscore");
				levelNames[4] = textFile.getSection("option");
				levelNames[5] = textFile.getSection("help");
				levelNames[6] = textFile.getSection("moregames");
				levelNames[7] = textFile.getSection("about");
				levelNames[8] = textFile.getSection("pause");
				levelNames[9] = textFile.getSection("dialog");
				levelNames[10] = textFile.getSection("player-info");
				levelNames[11] = textFile.getSection("game-message");
				levelNames[12] = textFile.getSection("community");

				textFile.reset();
				textFile = null;
				pauseAndCollect();
			} catch (Exception ex) {
			}

			SectionFile settings = new SectionFile("lang.txt");

			String[] urls = settings.getSection("urls");
			homeUrl = "";
			if (null != urls) {
				for (int i = 0; i < urls.length; i++) {
					// Entries look like portal=value. When several match, the last one wins; with
					// none, the value stays empty.
					if (0 == urls[i].indexOf("portal=")) {
						homeUrl = urls[i].substring("portal=".length());
					}
				}
			}
			communityUrl = "";
			if (null != urls) {
				for (int i = 0; i < urls.length; i++) {
					if (0 == urls[i].indexOf("community=")) {
						communityUrl = urls[i].substring("community=".length());
					}
				}
				urls = null;
			}
			String[] demo = settings.getSection("demo");
			demoMessage = "";
			demoUrl = "";
			if (null != demo) {
				for (int i = 0; i < demo.length; i++) {
					// Keys carry the language code. For language "en" they are msg__en= and
					// url__en=.
					if (0 == demo[i].indexOf("msg__" + lang + "=")) {
						demoMessage = demo[i].substring(("msg__" + lang + "=").length());
					}
					if (0 == demo[i].indexOf("url__" + lang + "=")) {
						demoUrl = demo[i].substring(("url__" + lang + "=").length());
					}
				}
				demo = null;
			}

			settings.reset();
			settings = null;

			relayoutRows();
		} catch (Exception ex) {
		}
	}

	/**
	 * With one language or none, language 1 is forced. A gameMode of 0 means none has been chosen
	 * yet: it is taken from the phone locale and false is returned.
	 */
	public static final boolean ensureLanguage() {
		loadLanguages();
		if (gameLevel <= 1) {
			gameMode = 1;
			return true;
		}
		if (gameMode == 0) {
			selectLocale();
			return false;
		}
		return true;
	}

	public static final void checkDemo() {
		demoBuild = false;
		try {
			SectionFile settings = new SectionFile("lang.txt");
			if (null != settings.getSection("demo")) {
				demoBuild = true;
				// Each call that finds a demo section appends the suffix again.
				fileNamePrefix += "_demo";
			}
			settings.reset();
			settings = null;
			pauseAndCollect();
		} catch (Exception ex) {

		}
	}

	/**
	 * Loads the languages from lang.txt and keeps those whose text file exists.
	 */
	private static void loadLanguages() {
		SectionFile settings = null;
		try {
			try {
				settings = new SectionFile("lang.txt");
			} catch (Exception ex) {
			}
			String[] langs = settings.getSection("lang");
			settings.reset();
			settings = null;
			pauseAndCollect();

			commandLabels = new String[langs.length];
			hintLabels = new String[langs.length];

			int nlangsFound = 0;

			Vector langs_validated = new Vector();

			// Each entry is "code,name". An entry without a comma throws and ends the whole load
			// through the outer catch.
			for (int i = 0; i < langs.length; i++) {

				int indexOfComma = langs[i].indexOf(",");

				// Writes at nlangsFound rather than i, so an entry whose file is missing is
				// overwritten by the next one. Only the first gameLevel entries of commandLabels
				// are valid.
				commandLabels[nlangsFound] = langs[i].substring(0, indexOfComma);

				hintLabels[nlangsFound] = langs[i].substring(
						indexOfComma + 1, langs[i].length());

				try {
					Class c = instance.getClass();
					String path = "/text__" + commandLabels[nlangsFound] + ".txt";
					// a missing resource makes close() fail, which counts as not found
					DataInputStream input = new DataInputStream(c.getResourceAsStream(
							(path.startsWith("/") ? "/d" : "/d/") + path));
					input.close();
					pauseAndCollect();
				} catch (Exception ex) {
					System.out.println("/text__" + commandLabels[nlangsFound] + ".txt NOT FOUND");
					continue;
				}
				System.out.println("/text__" + commandLabels[nlangsFound] + ".txt FOUND");
				langs_validated.addElement(hintLabels[nlangsFound]);

				nlangsFound++;
			}

			gameLevel = nlangsFound;
			// Rebuilt to exactly the number of languages found, so its length equals gameLevel.
			hintLabels = new String[gameLevel];
			int index = 0;
			for (Enumeration e = langs_validated.elements();
					e.hasMoreElements(); ) {
				hintLabels[index++] = (String) e.nextElement();
			}

			langs = null;
			pauseAndCollect();
		} catch (Exception ex) {
		}
	}

	/**
	 * Selects the default locale depending on the phone state
	 */
	private static void selectLocale() {
		String locale = System.getProperty("microedition.locale");
		if (locale == null) {
			gameMode = 1;
			return;
		}
		gameMode = 1;
		// Takes the first language whose code prefixes the locale, e.g. "de" for "de-DE". With no
		// match it falls back to language 1.
		while (gameMode <= gameLevel && !locale.startsWith(commandLabels[gameMode - 1])) {
			gameMode++;
		}
		if (gameMode >= gameLevel + 1) {
			gameMode = 1;
		}
	}

	/**
	 * <p>Scrolls to the selected item and shows the OK softkey.</p>
	 */
	private void showSelected(Graphics g) {
		scrollMenu(itemY(selectedIndex));

		setLabels("OK", null);
		drawFooter();
	}

	private void handleKeys() {
		// Confirming stores the 1-based language, reloads the texts and moves to state 5.
		if (inputKey == 8 || inputKey == -6) {
			gameMode = selectedIndex + 1;
			loadTexts();
			changeState((byte) 5);
		}

		if (inputKey == 1) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = menuLabels.length - 1;
			}
			// On this screen the entry at skipIndex is passed over by stepping once more.
			if (screenState == 2 && stage == 0 && selectedIndex == skipIndex) {
				selectedIndex--;
			}
			menuController.scrollTo(itemY(selectedIndex));
		}

		if (inputKey == 6) {
			selectedIndex++;
			if (selectedIndex > menuLabels.length - 1) {
				selectedIndex = 0;
			}
			if (screenState == 2 && stage == 0 && selectedIndex == skipIndex) {
				selectedIndex++;
			}
			menuController.scrollTo(itemY(selectedIndex));

		}

	}

	private void drawLanguageList() {
		if (shouldAnimate()) {
			drawTransitionBackground(screenGraphics);

			for (int i = 0; i < menuLabels.length; i++) {
				int y = itemY(i);

				drawItem(fontLarge, screenGraphics, menuLabels[i], centerX, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
			}
			resetLayout();

			// Marks the screen for repaint after the list is redrawn.
			dirty = true;
		}
	}

	public final void startMenu2() {
		cursorY = 0;
		dirtyText = true;
		activeMode = 0;
		menuLabels = new String[hintLabels.length];
		for (int i = 0; i < hintLabels.length; i++) {
			menuLabels[i] = hintLabels[i];
		}
		frameTimer = 0;
		selectedIndex = gameMode - 1;
		// Position and target start equal with no motion, so the list opens on the selected
		// language without a scroll animation.
		menuController.setPosition(itemY(selectedIndex));
		menuController.setTarget(itemY(selectedIndex));
		menuController.motion.velocity = 0;
		menuController.motion.acceleration = 0;
		relayoutFromLabels();
		menuController.scrollTo(itemY(selectedIndex));
	}

	public final void stopMenu() {
		try {
			// A failing sound stop is ignored so that running is still cleared.
			stopSound();
		} catch (Exception e) {
		}
		running = false;
	}

	/**
	 * Fills a new image with replacementColor and draws the source over it. Option 0 draws it as
	 * is, options 1 to 3 keep the size, and other transforms swap width and height. Returns null
	 * if anything fails.
	 */
	private Image tintImage(Image source, int replacementColor, int option) {
		try {
			int width = source.getWidth();
			int height = source.getHeight();
			Image image = null;
			Graphics img_g = null;

			if (0 == option) {
				image = Image.createImage(width, height);
				img_g = image.getGraphics();
				img_g.setClip(0, 0, image.getWidth(), image.getHeight());
				img_g.setColor(replacementColor);
				img_g.fillRect(0, 0, image.getWidth(), image.getHeight());
				img_g.setClip(0, 0, width, height);
				img_g.drawImage(source, 0, 0, Graphics.LEFT | Graphics.TOP);
			} else if (3 == option || 2 == option || 1 == option) {
				image = Image.createImage(width, height);
				img_g = image.getGraphics();
				img_g.setClip(0, 0, image.getWidth(), image.getHeight());
				img_g.setColor(replacementColor);
				img_g.fillRect(0, 0, image.getWidth(), image.getHeight());

				drawImageRegion(img_g, source, 0, 0, width, height, option, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				// other transforms swap width and height
				image = Image.createImage(height, width);
				img_g = image.getGraphics();
				img_g.setClip(0, 0, image.getWidth(), image.getHeight());
				img_g.setColor(replacementColor);
				img_g.fillRect(0, 0, image.getWidth(), image.getHeight());

				drawImageRegion(img_g, source, 0, 0, width, height, option, 0, 0, Graphics.TOP | Graphics.LEFT);

			}

			return image;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static final void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		Painter.drawRegionTransformed(g, image, x, y, x_dest, y_dest,
				width, height, transform, anchor);
	}
}
