/*
 * A full-screen MIDP canvas that holds game-wide static state and shared services. Key presses set
 * bits in keyState at once, while releases are queued in pendingKeys and applied only when
 * releaseKeys() is called, so a caller polling once per frame still sees a short tap. When
 * messages is non-null, drawMenuBar draws a sliding popup menu instead of the soft-key boxes,
 * animated by scrollPhase and scrollSpeed. The language loaders fill langCodes first, and the
 * later loaders index it by langIndex. All record helpers act on one static recordStore, so they
 * need openRecordStore() first and closeRecordStore() afterwards.
 */
package game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.game.BitmapFont;
import app.game.SectionFile;
import app.game.SoundPlayer;
import wrapper.WrapperMIDlet;

public class GameCanvas extends Canvas
{
	public DataInputStream inputStream;
	public DataOutputStream outputStream;
	public SoundPlayer player;
	/**
	 * Items of the popup menu. While non-null they replace the soft-key boxes in drawMenuBar, and
	 * selectedIndex is the row that gets the '>' cursor.
	 */
	public String[] messages;
	public int selectedIndex;
	/**
	 * -1 means no animation. Values 0 to 6 are the slide step, and scrollSpeed is added on each
	 * drawMenu call: positive opens the menu, negative closes it and sets messages to null when
	 * done.
	 */
	public int scrollPhase = -1;
	public int scrollSpeed = 0;
	/**
	 * Read by wobble to time the cursor shake; it is not advanced in this class.
	 */
	public static int tick = 0;
	/**
	 * 0 makes playSound and stopSound return at once.
	 */
	public int soundEnabled;
	public boolean vibrateEnabled = true;
	public static int screenWidth;
	public static int screenHeight;
	public static int cameraX;
	public static int cameraY;
	public static int mapWidth;
	public static int mapHeight;
	public static int levelIndex;
	public static int lives;
	public static int score = 0;
	public static String[] menuLabels;
	public static int spriteCount = 0;
	public static int levelNumber;
	public static String[] gameTexts;
	public static String[] commandTexts;
	public static String[] helpTexts;
	public static String[] aboutTexts;
	public static String[] creditsTexts;
	public static String[] demoTexts;
	public static Image logoImage = null;
	public static Graphics currentGraphics;
	public int lastKey = -1;
	public Image[] digitImages = new Image[2];
	public Image[] iconImages;
	public static Image titleImage;
	public static Image backgroundImage;
	public static Image tileImage;
	public static Image brickImage;
	public static Image floorImage;
	public static Image ladderImage;
	public static Image ropeImage;
	public static Image goldImage;
	public static Image enemyImage;
	public static Image playerImage;
	public static Image[] buttonImages = new Image[2];
	public static byte[] levelData;
	public static Image borderImage;
	public static Image barImage;
	public static Image spikeImage;
	public static Image doorImage;
	public Image[] animImages;
	public boolean paused = false;
	/**
	 * Index into palette for the fill colour of the command boxes and the menu.
	 */
	public static int colorIndex = 0;
	/**
	 * Height in pixels of the soft-key boxes; drawMenuBar also uses it to line up the floor tiles.
	 */
	public static int barHeight = 34;
	public static final int[] palette = {rgb(0xFF, 0xFF, 0xFF), rgb(0xED, 0xBE, 0x9D), rgb(0x94, 0xC4, 0xDA),
			rgb(0xEC, 0xCA, 0x79), rgb(0xB6, 0xFF, 0xDE)};
	public static final byte[][] spriteData = {
			null,
			null,
			 {
					 0, 0, 0, -1, -8, -98, -12, -30, 1, -55, -70, 1, -1, -1, -1
			 },
			 {
					 0, 0, 0, 41, -42, -116, 33, -75, -124, 18, -116, 117, -1, -1, -1
			 },
			 {
					 0, 0, 0, -5, -20, -58, -17, -50, -124, -50, -91, 123, -1, -1, -1
			 }
	};

	// === Text helpers ===
	private int textOffsetX = 5;
	private int rightMargin = 5;

	// === Command buttons ===
	public Command leftCommand = null;
	public Command rightCommand = null;

	// === Input system ===
	public static int keyState;
	/**
	 * Cleared together with keyState by resetKeys.
	 */
	public int[] keyCounters = new int[11];
	public static final int KEY_NUM0 = 0x1;
	public static final int KEY_NUM1 = 0x2;
	public static final int KEY_NUM2 = 0x4;
	public static final int KEY_NUM3 = 0x8;
	public static final int KEY_NUM4 = 0x10;
	public static final int KEY_NUM5 = 0x20;
	public static final int KEY_NUM6 = 0x40;
	public static final int KEY_NUM7 = 0x80;
	public static final int KEY_NUM8 = 0x100;
	public static final int KEY_NUM9 = 0x200;
	public static final int KEY_STAR = 0x400;
	public static final int KEY_POUND = 0x800;
	public static final int GAME_KEY_LEFT = 0x10000;
	public static final int GAME_KEY_UP = 0x20000;
	public static final int GAME_KEY_RIGHT = 0x40000;
	public static final int GAME_KEY_DOWN = 0x80000;
	public static final int GAME_KEY_ACTION = 0x100000;
	public static final int KEY_SOFT_LEFT = 0x200000;
	public static final int KEY_SOFT_RIGHT = 0x400000;

	// === Cheat codes ===
	public static final int[][] cheatCodes = {
			{35, 53, 54, 42},
			{35, 53, 54, 35, 42},
	};
	/**
	 * cheatProgress[i] counts how many keys of cheatCodes[i] have matched in a row. cheatDone[i]
	 * marks a finished sequence, which then stops matching.
	 */
	public static int[] cheatProgress = new int[cheatCodes.length];
	public static boolean[] cheatDone = new boolean[cheatCodes.length];

	/**
	 * Up to three released key codes waiting for releaseKeys; 0 marks a free slot.
	 */
	public int[] pendingKeys = new int[3];

	public final String[] resourceKeys = {
			"title_f", "title", "bonus_f", "bonus", "goal_f", "goal", "miss_f", "miss",
			"game_over_f", "game_over", "ending_f", "ending", "break_f", "break",
			"fall_f", "fall", "hasigo", "kinkai"
	};

	// === Fonts ===
	public static BitmapFont[] fonts;
	/**
	 * Each name is loaded from /c/<name>.png and /c/<name>.bin. fontSpacing gives the matching
	 * letter spacing, and wrapLines also adds it to each character width.
	 */
	public static String[] fontNames = { "font1", "font2", "font3" };
	public static int fontIndex;
	public static final int[] fontSpacing = { 1, -2, -1 };
	public static final byte[][][] fontData = {
			{ null }, { null },
			{ null,
					{ 0, 0, 100, -1, 122, 0, -1, -114, 0, -1, 105, 0, -1, -93, 0, -1, -1, 21, -1, -1, 66, -1, -1, 120, -1, 92, 0, -1, -4, 0, -1, -16, 0, -1, -33, 0, -1, -72, 0, -1, -52, 0, -1, -1, -86, -1, -1, -52, -27, 68, 0, -47, 65, 0, -9, 77, 0, -65, 64, 0, -1, -1, -1 },
					{ 0, 60, 0, 30, -16, 0, 67, -1, 0, 6, -30, 0, 107, -1, 0, -1, -1, 33, -1, -1, 59, -1, -1, 87, 0, -36, 0, -1, -1, 10, -7, -1, 0, -33, -1, 0, -108, -1, 0, -68, -1, 0, -1, -1, 111, -1, -1, -128, 0, -59, 0, 0, -72, 0, 0, -46, 0, 0, -84, 0, -1, -1, -1 },
					{ 60, 0, 60, -2, 1, -1, -11, 12, -1, -1, 0, -12, -27, 26, -1, 79, -114, -1, 54, -96, -1, 32, -80, -1, -11, 0, -30, 106, 122, -1, -123, 102, -1, -95, 81, -1, -46, 43, -1, -70, 61, -1, 13, -66, -1, 0, -56, -1, -61, 0, -75, -89, 0, -97, -33, 0, -51, -113, 0, -115, -1, -1, -1 },
					{ 50, 0, 0, -1, -72, 0, -1, -49, 0, -1, -95, 0, -1, -27, 0, -1, -59, 0, -1, -81, 0, -1, -102, 0, -1, -115, 0, -1, -35, 0, -1, -15, 0, -1, -3, 0, -1, -11, 0, -1, -1, 50, -1, -119, 0, -1, 125, 0, -1, 125, 0, -11, 115, 0, -1, 125, 0, -21, 107, 0, -1, -1, -1 } }
	};
	public static final int[] volumeLevels = { 30, 60, 90 };
	/**
	 * Number of languages listed in lang.txt whose text file exists; langNames holds exactly that
	 * many entries.
	 */
	public static int langCount;
	public static String[] langCodes;
	public static String[] langNames;
	public static boolean hasLanguages;
	public static int langIndex = 0;
	/**
	 * Shared reader. Each loader opens it, reads its sections, then clears and nulls it to free
	 * memory.
	 */
	public static SectionFile textReader = null;
	/**
	 * Set when lang.txt has a non-empty demo message for the current language. It then changes the
	 * store name and the title lines, and it blocks the community URL.
	 */
	public static boolean demoMode = false;
	public static String demoMessage;
	public static String demoUrl;
	public static String portalUrl;
	public static String portalTitle;
	public static String communityUrl = null;
	public static String portalSubtitle;
	public static String portalFooter;
	/**
	 * These three values are written as hex into the 32-character id from buildSessionId.
	 */
	public static long sessionId = 0L;
	public static int sessionHigh = 0;
	public static int sessionLow = 0;
	/**
	 * 48-bit generator state, seeded from the clock when the class loads.
	 */
	private static long randomState = System.currentTimeMillis();
	/**
	 * The record store is opened as "c_" plus this name.
	 */
	public static String storeName = "lrdx";
	private static RecordStore recordStore = null;

	/**
	 * Full-screen mode hides the system soft-key labels, which is why drawMenuBar paints its own
	 * command boxes.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		resetKeys();
	}

	/**
	 * Slot 0 is the left OK command and slot 1 the right BACK command; any other slot does
	 * nothing. A null label drops the command, an equal label keeps the same object, and a
	 * different label builds a new Command.
	 */
	public final void setCommandLabel(int slot, String label)
	{
		if (slot == 0)
		{
			if (label == null)
			{
				leftCommand = null;
			}
			else if (leftCommand == null)
			{
				leftCommand = new Command(label, Command.OK, 0);
			}
			else if (!leftCommand.getLabel().equals(label))
			{
				removeCommand(leftCommand);
				leftCommand = new Command(label, Command.OK, 0);
			}
		}

		if (slot == 1)
		{
			if (label == null)
			{
				if (rightCommand != null) removeCommand(rightCommand);
				rightCommand = null;
				return;
			}
			if (rightCommand == null)
			{
				rightCommand = new Command(label, Command.BACK, 1);
				return;
			}
			if (!rightCommand.getLabel().equals(label))
			{
				removeCommand(rightCommand);
				rightCommand = new Command(label, Command.BACK, 1);
			}
		}
	}

	/**
	 * Returns the mask as it was before the queued releases are applied. A key pressed and
	 * released between two frames therefore still shows for one frame.
	 */
	public final int releaseKeys()
	{
		int state = keyState;
		for (int i = 0; i < pendingKeys.length; i++)
		{
			if (pendingKeys[i] != 0) setKeyFlag(pendingKeys[i], false);
			pendingKeys[i] = 0;
		}
		// Soft-key bits are cleared here directly, because keyReleased queues them as 21 and 22
		// rather than -6 and -7.
		if ((keyState & KEY_SOFT_LEFT) != 0) keyState &= ~KEY_SOFT_LEFT;
		if ((keyState & KEY_SOFT_RIGHT) != 0) keyState &= ~KEY_SOFT_RIGHT;
		return state;
	}

	public final void resetKeys()
	{
		keyState = 0;
		keyCounters[1] = 0;
		keyCounters[0] = 0;
		keyCounters[2] = 0;
		keyCounters[3] = 0;
		keyCounters[4] = 0;
		keyCounters[5] = 0;
		keyCounters[6] = 0;
		keyCounters[7] = 0;
		keyCounters[8] = 0;
		keyCounters[9] = 0;
		keyCounters[10] = 0;
	}

	/**
	 * Draws only logoImage at the origin, and nothing while it is null.
	 */
	public void paint(Graphics graphics)
	{
		if (logoImage == null) return;
		graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawMenuBar(Graphics g, int y, boolean useBarImage)
	{
		int commandWidth = 0;
		// Shifts the 24-pixel bar tiles so that a seam falls on the screen centre. For example,
		// width 176 gives 88 % 24 = 16 and start -8, so tiles sit at -8, 16, ..., 88.
		int start = -24 + screenWidth / 2 % 24;
		int x;

		if (useBarImage)
		{
			for (x = start; x < screenWidth; x += 24)
				g.drawImage(barImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Lines the 20-pixel floor rows up with the area above the bar. For example, height
			// 208 and barHeight 34 give 174 % 20 = 14, so the rows start 14 pixels above y.
			int floorY = y - (screenHeight - barHeight) % 20;
			for (x = 0; x < screenWidth / 40 + 1; x++)
			{
				g.drawImage(floorImage, x * 40, floorY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(floorImage, x * 40, floorY + 20, Graphics.TOP | Graphics.LEFT);
				g.drawImage(floorImage, x * 40, floorY + 40, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(palette[colorIndex]);
		int textY = y + 5 + 6;

		if (leftCommand != null) commandWidth = textWidth(leftCommand.getLabel());
		if (rightCommand != null) commandWidth = Math.max(commandWidth, textWidth(rightCommand.getLabel()));
		// Both boxes share the width of the wider label plus 11 pixels of padding.
		commandWidth += 11;
		if (useBarImage)
			commandWidth += 24 - (commandWidth + start) % 24;
		else
			commandWidth += 4;

		if (messages == null)
		{
			if (leftCommand != null)
			{
				// Top border cells stop short of the corner cell. For example, width 56 draws
				// cells at x 0 to 40, and the corner goes at 48.
				for (int i = 0; i < commandWidth / 8 && i * 8 <= commandWidth - 8 - 1; i++)
					drawBorderCell(g, i * 8, y, 0);
				int cx = commandWidth - 8;
				// The vertical edge covers barHeight / 8 cells below the corner; for example,
				// barHeight 34 gives 4 cells, down to y + 32.
				for (x = 1; x <= barHeight / 8; x++)
					drawBorderCell(g, cx, y + 8 * x, 3);
				drawBorderCell(g, cx, y, 1);
				// drawBorderCell leaves the clip on its last 8 by 8 cell, so the clip must be reset
				// before the fill.
				g.setClip(0, 0, screenWidth, screenHeight);
				// The fill is inset 5 pixels from the top and the edge, so the border cells stay
				// visible.
				g.fillRect(0, y + 5, commandWidth - 5, barHeight - 5);
				drawText(g, leftCommand.getLabel(), textOffsetX, textY);
			}
			if (rightCommand != null)
			{
				// Mirrors the left box: top cells are placed leftwards from the screen's right
				// edge.
				for (int i = 0; i < commandWidth / 8 && i * 8 <= commandWidth - 8 - 1; i++)
					drawBorderCell(g, screenWidth - (i + 1) * 8, y, 0);
				int cx = screenWidth - commandWidth;
				for (x = 1; x <= barHeight / 8; x++)
					drawBorderCell(g, cx - 3, y + 8 * x, 3);
				drawBorderCell(g, cx, y, 2);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(screenWidth - commandWidth + 5, y + 5, commandWidth - 5, barHeight - 5);
				drawTextRightAligned(g, rightCommand.getLabel(), screenWidth - rightMargin, textY);
			}
		}
		else
		{
			drawMenu(g, y);
		}
	}

	public final void drawMenu(Graphics g, int menuTop)
	{
		int width = 0;
		for (int i = 0; i < messages.length; i++)
		{
			// The "> " prefix is measured so that the cursor column fits inside the box.
			width = Math.max(width, textWidth(new StringBuffer().append("> ").append(messages[i]).toString()));
		}
		width += 15;
		// The menu grows upward by 16 pixels per extra item, so its last row stays at the given y.
		menuTop -= 16 * (messages.length - 1);
		if (scrollPhase >= 0)
		{
			// Slides up from the screen bottom and widens in six steps. At phase 3 the top is
			// halfway between its target and the bottom edge, and the width is halved.
			menuTop += ((screenHeight - menuTop) * (6 - scrollPhase)) / 6;
			width = ((width * scrollPhase) / 6);
			scrollPhase += scrollSpeed;
		}
		int y = menuTop + 8;
		for (int i = 0; i < width / 8 && i * 8 <= width - 8 - 1; i++)
			drawBorderCell(g, i * 8, menuTop, 0);
		int cx = width - 8;
		// The right edge runs down to the bottom of the screen, because the menu box is open at
		// the bottom.
		while (y < screenHeight)
		{
			drawBorderCell(g, cx, y, 3);
			y += 8;
		}
		drawBorderCell(g, cx, menuTop, 1);
		// The clip keeps the item text inside the filled area while the box is still narrow.
		g.setClip(0, menuTop + 5, width - 5, screenHeight - menuTop - 5);
		g.fillRect(0, menuTop + 5, width - 5, screenHeight - menuTop - 5);
		int textY = menuTop + 5 + 6;
		for (int i = 0; i < messages.length; i++)
			drawText(g, messages[i], textOffsetX + 10, textY + 16 * i);
		drawText(g, ">", textOffsetX + this.wobble(2, 3), textY + 16 * selectedIndex);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Ends the animation at either end. A closing animation (negative speed) also removes the
		// menu, so drawMenuBar shows the commands again.
		if (scrollPhase >= 6 || scrollPhase <= 0)
		{
			scrollPhase = -1;
			if (scrollSpeed < 0) messages = null;
			scrollSpeed = 0;
		}
	}

	/**
	 * Yields a small periodic offset. With amplitude 2 and period 3, (tick / 3) % 2 is 0 or 1, so
	 * the result switches between 1 and 0 every 3 ticks.
	 */
	public final int wobble(int amplitude, int period)
	{
		return Math.abs((tick / period) % amplitude - amplitude / 2) - amplitude / 4;
	}

	/**
	 * Always draws with fonts[0], anchored top-left.
	 */
	public static void drawText(Graphics g, String text, int x, int y)
	{
		fonts[0].drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * x is the right end of the text.
	 */
	public static final void drawTextRightAligned(Graphics g, String text, int x, int y)
	{
		fonts[0].drawString(g, text, x, y, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * borderImage is read as a strip of 8 by 8 cells. cellIndex picks a cell by shifting the
	 * image left under the clip.
	 */
	public static final void drawBorderCell(Graphics g, int x, int y, int cellIndex)
	{
		g.setClip(x, y, 8, 8);
		g.drawImage(borderImage, x - (8 * cellIndex), y, Graphics.TOP | Graphics.LEFT);
	}

	public void keyPressed(int keyCode)
	{
		// Each sequence is tracked on its own. A mismatching key resets that sequence to 0 even if
		// the key equals the sequence's first code.
		for (int i = 0; i < cheatCodes.length; i++)
		{
			if (!cheatDone[i] && keyCode == cheatCodes[i][cheatProgress[i]])
			{
				if (++cheatProgress[i] == cheatCodes[i].length)
				{
					cheatProgress[i] = 0;
					cheatDone[i] = true;
					// The last key of a finished sequence becomes 0, which matches no case in
					// setKeyFlag, so it sets no flag.
					keyCode = 0;
				}
			}
			else
			{
				cheatProgress[i] = 0;
			}
		}
		setKeyFlag(keyCode, true);
	}

	// Released keys are queued and cleared on the next releaseKeys() call
	public final void keyReleased(int keyCode)
	{
		// Soft-key releases are queued as 21 and 22, and releaseKeys clears their bits itself.
		if (keyCode == -6) keyCode = 21;
		if (keyCode == -7) keyCode = 22;
		// If all three slots are taken, the release is dropped and the key stays set until
		// resetKeys.
		for (int i = 0; i < pendingKeys.length; i++)
		{
			if (pendingKeys[i] == 0)
			{
				pendingKeys[i] = keyCode;
				return;
			}
		}
	}

	private void setKeyFlag(int keyCode, boolean pressed)
	{
		int gameAction = 0;
		try
		{
			// getGameAction throws IllegalArgumentException for codes that are not valid keys,
			// such as the 0 left by a completed cheat. gameAction then stays 0 and matches no game
			// action.
			gameAction = getGameAction(keyCode);
		}
		catch (Exception ex)
		{
		}
		// Keypad and soft keys are tested first and return. A digit that the device also maps to a
		// game action therefore sets only its digit bit.
		switch (keyCode)
		{
			case -7:
				if (pressed)
					keyState |= KEY_SOFT_RIGHT;
				else
					keyState &= ~KEY_SOFT_RIGHT;
				return;
			case -6:
				if (pressed)
					keyState |= KEY_SOFT_LEFT;
				else
					keyState &= ~KEY_SOFT_LEFT;
				return;
			case Canvas.KEY_POUND:
				if (pressed)
					keyState |= KEY_POUND;
				else
					keyState &= ~KEY_POUND;
				return;
			case Canvas.KEY_STAR:
				if (pressed)
					keyState |= KEY_STAR;
				else
					keyState &= ~KEY_STAR;
				return;
			case Canvas.KEY_NUM0:
				if (pressed)
					keyState |= KEY_NUM0;
				else
					keyState &= ~KEY_NUM0;
				return;
			case Canvas.KEY_NUM1:
				if (pressed)
					keyState |= KEY_NUM1;
				else
					keyState &= ~KEY_NUM1;
				return;
			case Canvas.KEY_NUM2:
				if (pressed)
					keyState |= KEY_NUM2;
				else
					keyState &= ~KEY_NUM2;
				return;
			case Canvas.KEY_NUM3:
				if (pressed)
					keyState |= KEY_NUM3;
				else
					keyState &= ~KEY_NUM3;
				return;
			case Canvas.KEY_NUM4:
				if (pressed)
					keyState |= KEY_NUM4;
				else
					keyState &= ~KEY_NUM4;
				return;
			case Canvas.KEY_NUM5:
				if (pressed)
					keyState |= KEY_NUM5;
				else
					keyState &= ~KEY_NUM5;
				return;
			case Canvas.KEY_NUM6:
				if (pressed)
					keyState |= KEY_NUM6;
				else
					keyState &= ~KEY_NUM6;
				return;
			case Canvas.KEY_NUM7:
				if (pressed)
					keyState |= KEY_NUM7;
				else
					keyState &= ~KEY_NUM7;
				return;
			case Canvas.KEY_NUM8:
				if (pressed)
					keyState |= KEY_NUM8;
				else
					keyState &= ~KEY_NUM8;
				return;
			case Canvas.KEY_NUM9:
				if (pressed)
					keyState |= KEY_NUM9;
				else
					keyState &= ~KEY_NUM9;
				return;
		}
		switch (gameAction)
		{
			case FIRE:
				if (pressed)
					keyState |= GAME_KEY_ACTION;
				else
					keyState &= ~GAME_KEY_ACTION;
				return;
			case LEFT:
				if (pressed)
					keyState |= GAME_KEY_LEFT;
				else
					keyState &= ~GAME_KEY_LEFT;
				return;
			case RIGHT:
				if (pressed)
					keyState |= GAME_KEY_RIGHT;
				else
					keyState &= ~GAME_KEY_RIGHT;
				return;
			case UP:
				if (pressed)
					keyState |= GAME_KEY_UP;
				else
					keyState &= ~GAME_KEY_UP;
				return;
			case DOWN:
				if (pressed)
					keyState |= GAME_KEY_DOWN;
				else
					keyState &= ~GAME_KEY_DOWN;
				return;
		}
	}

	/**
	 * Each part is masked to 8 bits; for example, rgb(0xED, 0xBE, 0x9D) gives 0xEDBE9D.
	 */
	public static final int rgb(int r, int g, int b)
	{
		return ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
	}

	public final void vibrate()
	{
		if (vibrateEnabled)
		{
			try
			{
				// Vibrates for 400 ms on the shared display. Any failure is ignored.
				LodeRunner.display.vibrate(400);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public final void stopSound()
	{
		if (soundEnabled == 0) return;
		player.stopLooped();
	}

	/**
	 * A negative number stops the looped sound. Type 1 loops; any other type plays once. Player
	 * errors are ignored.
	 */
	public final void playSound(int number, int type)
	{
		if (soundEnabled == 0) return;
		if (number < 0)
		{
			stopSound();
			return;
		}
		try
		{
			if (type == 1)
				player.playLooped(number);
			else
				player.playOnce(number);
		}
		catch (Exception ex)
		{
		}
	}

	public static final void loadFonts()
	{
		try
		{
			// The array is created before the loop, so a failing font leaves fonts non-null with
			// the later entries null.
			fonts = new BitmapFont[fontNames.length];
			for (int i = 0; i < fonts.length; i++)
			{
				fonts[i] = new BitmapFont(fontData[i]);
				fonts[i].load(new StringBuffer().append("/c/").append(fontNames[i]).append(".png").toString(), new StringBuffer().append("/c/").append(fontNames[i]).append(".bin").toString());
				fonts[i].letterSpacing = fontSpacing[i];
			}
			fontIndex = 0;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Measures with fonts[fontIndex] and returns 0 before loadFonts has run. fontIndex is only
	 * ever set to 0 in this class.
	 */
	public static final int textWidth(String text)
	{
		if (fonts == null) return 0;
		return fonts[fontIndex].stringWidth(text);
	}

	public static final int getLineHeight()
	{
		// Falls back to 10 pixels before fonts are loaded.
		if (fonts == null) return 10;
		return fonts[fontIndex].getHeight();
	}

	public final void setVolumeLevel(int index)
	{
		// The index is 1-based. Values 1 to 3 pick an entry of volumeLevels, which is passed as the
		// player volume; anything else is ignored.
		index--;
		if (player == null || index < 0 || index >= volumeLevels.length) return;
		player.setVolume(volumeLevels[index]);
	}

	public final void openUrl(String url)
	{
		try
		{
			// The application exits afterwards even if the platform request throws.
			WrapperMIDlet.getInstance().handlePlatformRequest(url);
		}
		catch (Exception ex)
		{
		}
		exitApp();
	}

	public final void exitApp()
	{
		stopSound();
		// AppState.state is set to 1 before the MIDlet is told to close.
		AppState.state = 1;
		WrapperMIDlet.getInstance().handleNotifyDestroyed();
	}

	public final void loadLanguages()
	{
		try
		{
			textReader = new SectionFile("/c", "lang.txt");
		}
		catch (Exception ex)
		{
			return;
		}
		try
		{
			// Each line has the form code,name. An empty line ends the list, and a line with no
			// comma makes substring throw, which abandons the whole load.
			String[] languages = textReader.getSection("lang");
			textReader.sections.clear();
			textReader = null;
			System.gc();
			langCodes = new String[languages.length];
			langNames = new String[languages.length];
			int count = 0;
			String resourcePath = null;
			Vector availableLanguages = new Vector();
			for (int i = 0; i < languages.length; i++)
			{
				if (languages[i].length() == 0) break;
				int divider = languages[i].indexOf(",");
				langCodes[count] = languages[i].substring(0, divider);
				langNames[count] = languages[i].substring(divider + 1, languages[i].length());
				try
				{
					// Probes the language file, for example /c/text__en.txt for code "en". A
					// missing resource gives a null stream, so close() throws and the language is
					// skipped.
					String path = new StringBuffer().append("/text__").append(langCodes[count]).append(".txt").toString();
					if (!path.startsWith("/")) path = new StringBuffer().append("/c/").append(path).toString();
					else path = new StringBuffer().append("/c").append(path).toString();
					DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
					stream.close();
					System.gc();
				}
				catch (Exception ex)
				{
					continue;
				}
				availableLanguages.addElement(langNames[count]);
				// count compacts the arrays, so langCodes[i] and langNames[i] stay paired for the
				// languages that exist.
				count++;
			}
			langCount = count;
			// Rebuilt to hold only the available names, so its length equals langCount.
			langNames = new String[langCount];
			int index = 0;
			for (Enumeration elements = availableLanguages.elements(); elements.hasMoreElements(); )
			{
				langNames[index++] = (String) elements.nextElement();
			}
			System.gc();
		}
		catch (Exception ex)
		{
		}
	}

	public final void loadLanguage(int index)
	{
		loadDemoInfo(index);
		String langSuffix = new StringBuffer().append("__").append(langCodes[index]).toString();
		try
		{
			textReader = new SectionFile("/c", new StringBuffer().append("/text").append(langSuffix).append(".txt").toString());
			fontIndex = 0;
			gameTexts = textReader.getSection("game");
			commandTexts = textReader.getSection("cmd");
			// Help, about and credits are wrapped to 208 pixels when loaded; the other sections
			// stay as single lines.
			helpTexts = wrapLines(208, textReader.getSection("help"));
			aboutTexts = wrapLines(208, textReader.getSection("about"));
			creditsTexts = wrapLines(208, textReader.getSection("credits"));
			demoTexts = textReader.getSection("demo");
			textReader.getSection("community");
			textReader.sections.clear();
			textReader = null;
			System.gc();
			try
			{
				// Stores the chosen index as record 1. hasNoSaveData checks for that same record.
				openRecordStore();
				writeByte(1, (byte) index);
			}
			catch (Exception ex)
			{
			}
			closeRecordStore();
		}
		catch (Exception ex)
		{
			return;
		}
	}

	public static final void loadDemoInfo(int index)
	{
		try
		{
			textReader = new SectionFile("/c", "lang.txt");
		}
		catch (Exception ex)
		{
			return;
		}
		demoUrl = null;
		try
		{
			String[] demoEntries = textReader.getSection("demo");
			for (int i = 0; i < demoEntries.length; i++)
			{
				// Entries match when they contain msg__ or url__ followed by the code at
				// langIndex, and the value is the text after '='.
				if (demoEntries[i].indexOf(new StringBuffer().append("msg__").append(langCodes[langIndex]).toString()) != -1)
				{
					demoMessage = valueAfterEquals(demoEntries[i]);
					if (demoMessage.length() > 0) demoMode = true;
				}
				if (demoEntries[i].indexOf(new StringBuffer().append("url__").append(langCodes[langIndex]).toString()) != -1)
				{
					demoUrl = resolveUrl(valueAfterEquals(demoEntries[i]));
				}
			}
		}
		catch (Exception ex)
		{
			// A default message is used only when the demo section fails and no message was read.
			if (demoMessage == null) demoMessage = "Demo is over";
		}
		portalUrl = null;
		communityUrl = null;
		try
		{
			String[] urlEntries = textReader.getSection("urls");
			if (urlEntries != null)
			{
				for (int i = 0; i < urlEntries.length; i++)
				{
					if (urlEntries[i].indexOf("portal=") == 0) portalUrl = resolveUrl(valueAfterEquals(urlEntries[i]));
					// The demo section is read first, so demoMode is already known here; in demo
					// mode no community URL is set.
					if (urlEntries[i].indexOf("community=") == 0 && !demoMode) communityUrl = resolveUrl(valueAfterEquals(urlEntries[i]));
				}
			}
		}
		catch (Exception ex)
		{
		}
		closeTextReader();
		String code = langCodes[langIndex];
		try
		{
			textReader = new SectionFile("/c", new StringBuffer().append("portal__").append(code).append(".txt").toString());
			// The first three lines of the portal section are taken as title, subtitle and footer;
			// if any is missing, the method returns early.
			portalTitle = textReader.getSection("portal")[0];
			portalSubtitle = textReader.getSection("portal")[1];
			portalFooter = textReader.getSection("portal")[2];
		}
		catch (Exception ex)
		{
			return;
		}
		closeTextReader();
	}

	public static final void closeTextReader()
	{
		if (textReader != null)
		{
			textReader.sections.clear();
			textReader = null;
			System.gc();
		}
	}

	/**
	 * A value without the jad: prefix is returned unchanged. Otherwise it names an application
	 * property, optionally followed by |prefix. For example, with "jad:K|P" and property K = "a
	 * b", the result is "P&url=a+b". If that link is longer than 128 characters, the raw property
	 * is returned instead, and null is returned when the property is absent.
	 */
	public static final String resolveUrl(String value)
	{
		if (!value.startsWith("jad:")) return value;
		value = value.substring("jad:".length());
		int separator = value.lastIndexOf('|');
		if ((separator != -1) && (value.substring(separator + 1).trim().length() != 0))
		{
			String key = value.substring(0, separator);
			String prefix = value.substring(separator + 1);
			String property = WrapperMIDlet.getInstance().handleGetAppProperty(key);
			if (property == null) return null;
			String link = new StringBuffer().append(prefix).append("&url=").append(urlEncode(property)).toString();
			if (link.length() > 128) return property;
			return link;
		}
		// A blank text after '|' is ignored, and the part before it is used as the key.
		String key = separator == -1 ? value : value.substring(0, separator);
		return WrapperMIDlet.getInstance().handleGetAppProperty(key);
	}

	/**
	 * Keeps letters, digits, '-', '_' and '.', turns a space into '+', and writes any other
	 * character as '%' plus its code in upper-case hex with no padding; for example, '/' becomes
	 * %2F.
	 */
	private static String urlEncode(String src)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < src.length(); i++)
		{
			char c = src.charAt(i);
			if (c == ' ')
				result.append("+");
			else if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
				result.append(c);
			else if (c == '-' || c == '_' || c == '.')
				result.append(c);
			else
			{
				result.append("%");
				result.append(Integer.toHexString(c).toUpperCase());
			}
		}
		return result.toString();
	}

	public static final String valueAfterEquals(String line)
	{
		// With no '=', indexOf gives -1, so the whole line is returned.
		int i = line.indexOf("=");
		return line.substring(i + 1, line.length());
	}

	public final String[] wrapText(int maxWidth, String text)
	{
		return wrapLines(maxWidth, new String[]{text});
	}

	// Splits lines at '|' and wraps them to maxWidth pixels; '~' is replaced by the MIDlet version
	public final String[] wrapLines(int maxWidth, String[] lines)
	{
		Vector result = new Vector(lines.length * 2);
		for (int i = 0; i < lines.length; i++)
		{
			String text = lines[i];
			// Keeps the text before '~', adds the version and drops the rest. With no version
			// property, the whole line becomes empty.
			if (text.indexOf('~') != -1)
			{
				String version = WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version");
				if (version == null) text = "";
				else text = new StringBuffer().append(text.substring(0, text.indexOf('~'))).append(version).toString();
			}
			// In demo mode, lines containing the game title get "Demo " in front.
			if (text.indexOf("Lode Runner") != -1 && demoMode)
			{
				text = new StringBuffer().append("Demo ").append(text).toString();
			}
			int lineWidth = 0;
			int breakPoint = 0;
			int lineStart = 0;
			int textLength = text.length();
			int charIndex = 0;
			// The loop runs one step past the end, and that step is read as '|'; this flushes the
			// last line.
			while (charIndex <= textLength)
			{
				boolean breakLine = false;
				char ch = '|';
				if (charIndex < textLength)
					ch = text.charAt(charIndex);
				if (ch == ' ' || ch == '-')
				{
					// A space or hyphen becomes a break point, after the hyphen or before the
					// space. This does not happen within the last two characters, or when ':', '?'
					// or '!' follows, so such a mark stays with the word before it.
					if (charIndex < textLength - 2 &&
							text.charAt(charIndex + 1) != ':' &&
							text.charAt(charIndex + 1) != '?' &&
							text.charAt(charIndex + 1) != '!')
					{
						breakPoint = charIndex;
						if (ch == '-') breakPoint = charIndex + 1;
					}
				}
				if (ch == '|')
				{
					breakLine = true;
				}
				else
				{
					lineWidth += (fonts[fontIndex].charWidth(ch) + fontSpacing[fontIndex]);
					if (lineWidth > maxWidth)
						breakLine = true;
				}
				if (breakLine)
				{
					// With no break point since the line start, the line is cut at the current
					// character. For example, with 6 pixels per character and maxWidth 20, "ab cd"
					// gives "ab" then "cd".
					if ((breakPoint == lineStart) || (ch == '|'))
						breakPoint = charIndex;
					if (breakPoint != lineStart)
						charIndex = breakPoint;
					// Skips the '|' or space that caused the break; a space left at the start of a
					// line is removed by trim.
					if (ch == '|' || ch == ' ')
						charIndex++;
					if (lineStart <= breakPoint)
					{
						result.addElement(text.substring(lineStart, breakPoint).trim());
						lineStart = charIndex;
						breakPoint = charIndex;
					}
					else
					{
						lineStart = charIndex + 1;
						breakPoint = charIndex + 1;
					}
					lineWidth = 0;
					continue;
				}
				charIndex++;
			}
		}
		String[] resultLines = new String[result.size()];
		for (int i = 0; i < resultLines.length; i++)
		{
			resultLines[i] = (String) result.elementAt(i);
		}
		return resultLines;
	}

	/**
	 * Gives communityUrl + "=" + session id + "&l=" + language code + "&s=" + checksum string.
	 */
	public static final String buildSubmitUrl(int score)
	{
		String checksum = buildChecksum(score);
		return new StringBuffer().append(communityUrl).append("=").append(buildSessionId()).append("&l=").append(langCodes[langIndex]).append("&s=").append(checksum).toString();
	}

	// Masked score in hex, preceded by a two-digit checksum of its bytes
	public static final String buildChecksum(int score)
	{
		score = score ^ 0x40C2A537;
		// Adds the four bytes of the masked score modulo 256, then negates the sum modulo 256, so
		// bytes plus checksum add up to 0. For example, masked 0x105 gives a sum of 0x06 and
		// checksum 0xFA, so the string is "fa105". A one-digit checksum gets a leading 0.
		int checksum = (score & 0xFF) + ((score >> 8) & 0xFF) + ((score >> 16) & 0xFF) + ((score >> 24) & 0xFF) & 0xFF;
		checksum = (checksum ^ 0xFF) + 1 & 0xFF;
		StringBuffer result = new StringBuffer();
		String hex = Integer.toHexString(checksum);
		if (hex.length() != 2) result.append('0');
		result.append(hex);
		result.append(Integer.toHexString(score));
		return result.toString();
	}

	public static final String buildSessionId()
	{
		// 16 hex digits from sessionId, then 8 each from sessionHigh and sessionLow; only the low
		// 32 bits of each int are written.
		char[] id = new char[32];
		writeHex(id, 0, 16, sessionId);
		writeHex(id, 16, 8, sessionHigh);
		writeHex(id, 24, 8, sessionLow);
		return new String(id);
	}

	private static void writeHex(char[] id, int offset, int length, long value)
	{
		// Writes the most significant digit first and pads with leading zeros to the given length.
		for (int i = length - 1; i >= 0; i--)
			id[offset++] = "0123456789abcdef".charAt((int) (value >>> (4 * i)) & 0xf);
	}

	private static int nextRandom(int bits)
	{
		// 48-bit linear congruential step with the same constants as java.util.Random. It returns
		// the top bits, so nextRandom(8) gives 0 to 255, and 32 bits can come out negative.
		randomState = (randomState * 25214903917L + 11L) & 0xffffffffffffL;
		return (int) (randomState >>> (48 - bits));
	}

	public static final int random(int bits)
	{
		return nextRandom(bits);
	}

	public static final void openRecordStore() throws RecordStoreException
	{
		// Creates the store if it does not exist. Every read and write below needs this call
		// first.
		recordStore = RecordStore.openRecordStore(new StringBuffer("c_").append(storeName).toString(), true);
	}

	public static final void closeRecordStore()
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
		}
	}

	/**
	 * RMS ids start at 1 and are handed out in order. Writing id 3 to an empty store first adds
	 * placeholder records 1 to 3, then overwrites record 3.
	 */
	private static void writeRecord(int id, byte[] data) throws RecordStoreException
	{
		if (id >= recordStore.getNextRecordID()) ensureRecords(id);
		recordStore.setRecord(id, data, 0, data.length);
	}

	public static final void writeByte(int id, byte value) throws RecordStoreException
	{
		byte[] data = new byte[1];
		data[0] = value;
		writeRecord(id, data);
	}

	public static final void writeInt(int id, int value) throws RecordStoreException
	{
		// Stored as decimal text and read back by readInt with Integer.parseInt.
		writeString(id, Integer.toString(value));
	}

	public static final void writeLong(int id, long value) throws RecordStoreException
	{
		writeString(id, Long.toString(value));
	}

	public static final void writeString(int id, String value) throws RecordStoreException
	{
		// Uses the platform default encoding, as does readString.
		writeRecord(id, value.getBytes());
	}

	public static final void writeBytes(int id, byte[] value) throws RecordStoreException
	{
		writeRecord(id, value);
	}

	public static final void writeBoolean(int id, boolean value) throws RecordStoreException
	{
		writeByte(id, value ? (byte) 1 : (byte) 0);
	}

	public static final byte[] readBytes(int id) throws RecordStoreException
	{
		// Throws if the id does not exist in the store.
		return recordStore.getRecord(id);
	}

	public static final String readString(int id) throws RecordStoreException
	{
		return new String(readBytes(id));
	}

	public static final byte[] readRecord(int id) throws RecordStoreException
	{
		return readBytes(id);
	}

	public static final byte readByte(int id) throws RecordStoreException
	{
		return readBytes(id)[0];
	}

	public static final int readInt(int id) throws RecordStoreException
	{
		return Integer.parseInt(readString(id));
	}

	public static final long readLong(int id) throws RecordStoreException
	{
		return Long.parseLong(readString(id));
	}

	public static final boolean readBoolean(int id) throws RecordStoreException
	{
		return readBytes(id)[0] == 1;
	}

	public static final void ensureRecords(int count) throws RecordStoreException
	{
		while (recordStore.getNumRecords() < count) recordStore.addRecord(new byte[1], 0, 1);
	}

	public static final boolean hasNoSaveData()
	{
		// In demo mode the store name gets "demo" added, so demo saves stay apart from full saves.
		if (demoMode) storeName = new StringBuffer().append(storeName).append("demo").toString();
		try
		{
			recordStore = RecordStore.openRecordStore(new StringBuffer("c_").append(storeName).toString(), true);
			if (recordStore == null || recordStore.getNumRecords() == 0)
			{
				closeRecordStore();
				return true;
			}
			// Record 1 holds the language index saved by loadLanguage. If it is missing, getRecord
			// throws and the method reports no save data.
			recordStore.getRecord(1);
		}
		catch (Exception ex)
		{
			closeRecordStore();
			return true;
		}
		closeRecordStore();
		return false;
	}
}
