package app.game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen: drawing of the menus and the play field, rectangle hit tests,
// turn advancing and stepping of the hero's action script.
public final class GameCanvas extends Canvas implements Runnable {
	public int colorOrange			= 16752640;

	public int colorBlue			= 41215;

	public int colorRed				= 12583040;

	private int[]		keyCodesA	= {
			'*', '4', '6', '*', '#'
	};

	private int[]		keyCodesB	= {
			'*', '#', '7', '2', '3', '9', '6', '7', '5', '3', '#'
	};

	private int[]		keyCodesC	= new int[keyCodesB.length];

	private static BitmapFont fontLarge;

	private static BitmapFont fontLarge2;

	public static long			startTime;
	public static boolean		paused2	= false;
	public static byte			byteB	= -18;

	public static GameCanvas	instance;

	public static int		screenWidth;
	public static int		screenHeight;
	public static int		animStep;
	public static int		lives;
	public static int		ammo;
	public static int		score;
	public static int		levelScore;
	public static int		gridRows;
	public static int		gridCols;
	public static int		centerX;
	public static int		centerY;

	public static boolean soundOn	= true;

	public static Nom1	gameMidlet;
	public static Image	backgroundImage;
	public static byte	screenState	= -1;
	public static byte	nextState	= -1;
	public static byte	drawState	= -1;
	public static int	mapWidth;
	public static Image	lineImage;
	public int cursorY;
	public boolean dirty2;
	public static int	effectTimer;
	public int offsetX;
	public int panelX;
	public int stage;
	public int anchor;
	public int colCount;
	public int animTick;
	public int animFrame;
	public int areaHeight;
	public int hudY;
	public static int	bestScore;
	public boolean blinkFlag;
	public static int	bonusCount2;
	public byte attackPhase;
	public static byte	bossPhase;
	public static int bossX;
	public int facing;
	public int cursorA;
	public static byte endingTarget;
	public int hintCount;
	public static boolean gameOver2;
	public SpriteData hero;
	public SpriteData effectSprite;
	public SpriteData bossSprite2;
	public static Image titleImage;
	public static Image[] iconImages2;
	public static int playerPos;
	public static int actionTimer;
	public static int actionType;
	public static int lastAction;
	public static int animFrame2;
	public static int gravity;
	public static int distanceMoved;
	public static int bonusTimer;
	public static int idleCounter2;
	public static boolean busy;
	public static boolean bonusLevel2;
	public static byte[] animFrames;
	public static byte[] animData;
	public static int bonusX;
	public static int highScoreCount;
	public static String[] highScoreEntries;
	public static int[] nearestIndex;
	public static byte dialogState;
	public static int optionCount;
	public static String[] helpLines;
	public static boolean effectActive;
	public static byte bonusState;
	public static int cursorFrame;
	public static int decel;
	public static byte coinCount;
	public static int autoSaveInterval	= 80;
	public static byte[] unitKinds;
	public static byte[] terrainMap;
	public static int[] entityX;
	public static boolean[] collisionFlags;
	public static final byte[] kindMapA;
	public static final byte[] kindMapN;
	public static final byte[] kindMapP;
	public static final byte[] kindMapAf;
	public static Vector itemList;
	public int itemCount;
	public boolean facingLeft;
	public static int lineHeight;
	private static int[] frameSizes;
	private static boolean demoBuild;

	// Overlap test using the corners, edge midpoints and centres of both rectangles.
	public final boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
		// Only a first rectangle ending at or before the second's left edge is rejected early;
		// touching there counts as no overlap, while every later point test includes the edges.
		if (x1 + w1 <= x2) {
			return false;
		}
		if (rectContainsEdgePoint(x1, y1, w1, h1, x2, y2, w2, h2)) {
			return true;
		}
		final int cx = x1 + w1 / 2;
		final int cy = y1 + h1 / 2;
		if (cx >= x2 && cx <= x2 + w2 && cy >= y2 && cy <= y2 + h2) {
			return true;
		}
		final int ex = x2 + w2 / 2;
		final int ey = y2 + h2 / 2;
		if (ex >= x1 && ex <= x1 + w1 && ey >= y1 && ey <= y1 + h1) {
			return true;
		}
		// Covers the second rectangle lying wholly inside the first, then the same eight-point
		// test with the roles swapped.
		if ( (x2 >= x1 && x2 <= x1 + w1 && x2 + w2 >= x1 && x2 + w2 <= x1 + w1 && y2 >= y1 && y2 <= y1 + h1 && y2 + h2 >= y1 && y2 + h2 <= y1 + h1)
		|| rectContainsEdgePoint(x2, y2, w2, h2, x1, y1, w1, h1)) {
			return true;
		}
		return false;
	}

	// True when one of the eight corner or edge-midpoint points of the first rectangle lies in the second.
	public final boolean rectContainsEdgePoint(final int x, final int y, final int w, final int h, final int rx, final int ry, final int rw, final int rh) {
		// Points are tested in this order: four corners, left and right edge midpoints, top and
		// bottom midpoints. Midpoints use integer division, so w=10, h=7 gives x+5 and y+3.
		int px = 0;
		int py = 0;
		for (int k = 0; k < 8; k++) {
			if (k == 0) {
				py = y;
				px = x;
			} else if (k == 1) {
				px = x + w;
				py = y;
			} else if (k == 2) {
				px = x;
				py = y + h;
			} else if (k == 3) {
				px = x + w;
				py = y + h;
			} else if (k == 4) {
				px = x;
				py = y + h / 2;
			} else if (k == 5) {
				px = x + w;
				py = y + h / 2;
			} else if (k == 6) {
				px = x + w / 2;
				py = y;
			} else if (k == 7) {
				px = x + w / 2;
				py = y + h;
			}
			// Inclusive bounds, so a point on the boundary of the second rectangle counts as
			// inside.
			if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh) {
				return true;
			}
		}
		return false;
	}

	public final void advanceTurn() {
		colCount++;
		// The wrap needs exact equality, so colCount must be below itemCount before the call.
		if (colCount == itemCount) {
			colCount = 0;
			// In the demo build, finishing the last item ends the run through state 102 without
			// advancing stage or setting up a level.
			if (demoBuild) {
				bonusX = distanceMoved;
				checkHighScore();
				changeState((byte) 102);
				return;
			}
			stage++;
			// bonusX is taken before saveRecord so the stored record sees this turn's distance.
			bonusX = distanceMoved;
			saveRecord();
		}
		startLevel(stage, colCount);
		if (stage == 9) {
			loadFrames(colCount);
		}
		loadItemImages(stage, anchor, facingLeft);
		buildStatusImage();
		setupLevel(stage, colCount, true);
		busy = false;
		loadAction((byte) 0);
		// Set before selectUnit, which receives this value.
		actionTimer = 20;
		if (stage == 9) {
			layoutSprites(colCount);
		}
		if (endingTarget != -1) {
			selectUnit(endingTarget, playerPos, actionTimer, (byte) 0);
		}
		// Clears the three remembered nearest-unit slots for the new level.
		for (int i = 0; i < 3; i++) {
			nearestIndex[i] = -1;
		}
	}

	// Script codes: 90 restarts the script, 91 holds the current step,
	// 92 and 93 run the following code as a new action.
	public final void stepScript() {
		lastAction++;
		// Keeps the index usable if the counter went negative.
		if (lastAction < 0) {
			lastAction = 0;
		}
		if (actionType == 28) {
			// For action 28, the first five steps each raise autoSaveInterval by scaleDp(10), and
			// from step 19 on decel turns negative.
			if (lastAction <= 5) {
				autoSaveInterval += scaleDp(10);
			}
			gravity = 0;
			if (19 <= lastAction) {
				decel = -scaleDp(4);
			}
		}
		byte code;
		// Running off the end of the script acts as code 91, so the last byte is held.
		if (lastAction == animData.length) {
			code = 91;
		}
		else {
			code = animData[lastAction];
		}
		switch (code) {
		case 90:
			lastAction = 0;
			break;
		case 91:
			lastAction -= 1;
			break;
		// The byte after 92 or 93 is an action id, not a frame, so these codes must never be the
		// script's last byte.
		case 92:
			lastAction += 1;
			loadAction(animData[lastAction]);
			break;
		case 93:
			// While actionTimer is above 20, the index steps back and the next call lands on 93
			// again, so the script waits here.
			if (actionTimer <= 20) {
				lastAction += 1;
				loadAction(animData[lastAction]);
			}
			else {
				lastAction -= 1;
			}
		default:
			break;
		}
		if (lastAction < 0) {
			lastAction = 0;
		}
		// Whatever byte ends up selected indexes animFrames, so every reachable byte must be a
		// valid frame index.
		final byte idx = animData[lastAction];
		animFrame2 = animFrames[idx];
	}

	public final int findNearestUnit() {
		int best = 1000;
		int bestIndex = -1;
		int count = 0;
		// Only the first 12 slots are scanned. Empty slots (-1) and colliding ones are skipped.
		for (int idx = 0; idx < 12; idx++) {
			int dist;
			if (unitKinds[idx] != -1 && !collisionFlags[idx]) {
				// While bonusCount2 is 0, only kinds 16 and 18 qualify.
				if (! (bonusCount2 != 0 || unitKinds[idx] == 18 || unitKinds[idx] == 16)) {
					continue;
				}
				if (terrainMap[idx] == 9 || terrainMap[idx] == 10) {
					continue;
				}
				if (terrainMap[idx] == 11 || terrainMap[idx] == 7 || terrainMap[idx] == 8) {
					continue;
				}
				dist = entityX[idx] - playerPos;
				// Only units at or ahead of the player count. A strict comparison keeps the lower
				// index on ties, and -1 comes back when none is closer than 1000.
				if (dist >= 0 && dist < best) {
					best = dist;
					bestIndex = idx;
				}
			}
		}
		return bestIndex;
	}

	public final void paintScreen(final Graphics g) {
		// The game-over path skips everything below, including paintSplit.
		if (gameOver2) {
			cursorY += 10;
			paintScene(g);
			return;
		}
		if (dirty2) {
			paintBackground();
			dirty2 = false;
		}
		Painter.drawImageIfPresent(g, 0, 0, backgroundImage);
		int panel = panelX;
		if (bonusCount2 == 0) {
			// Only state 2 uses this scroll value.
			panel = bossX;
		}
		switch (drawState) {
		case 0:
			Painter.fillRectColor(g, 0, 0, screenWidth, screenHeight, colorForIndex(0));
			// Centres the item lines plus the answer row. Example: height 208, 5 items, lineHeight
			// 12 gives (208 - 6*13)/2 = 65.
			int y = (screenHeight - ( (itemList.size() + 1) * (lineHeight + 1))) / 2;
			for (int k = 0; k < itemList.size(); k++) {
				selectItem(fontLarge, 0);
				drawItem(fontLarge, g, (String) itemList.elementAt(k), 5, y, 36);
				y += lineHeight + 1;
			}
			final int rowY = y + scaleDp(2);
			selectItem(fontLarge, 0);
			drawItem(fontLarge, g, "/", centerX, rowY, 33);
			drawItem(fontLarge, g, getLabel(203), centerX - 30, rowY, 33);
			drawItem(fontLarge, g, getLabel(204), centerX + 30, rowY, 33);
			// The selection frame shows for two ticks out of every four. blinkFlag picks the left
			// label (203) or the right one (204).
			if (animTick % 4 < 2) {
				if (blinkFlag) {
					Painter.drawFrame(g, centerX - 30 - scaleDp(12), rowY - (lineHeight + 3), scaleDp(25), (lineHeight + 3), 16777215);
				} else {
					Painter.drawFrame(g, centerX + 30 - scaleDp(12), rowY - (lineHeight + 3), scaleDp(25), (lineHeight + 3), 16777215);
				}
			}
			break;
		case 1:
			Painter.fillRectColor(g, 0, 0, screenWidth, screenHeight, colorForIndex(0));
			paintTiledBackground(g, 0, 20, panelX, 0, false);
			final byte kind = kindMapA[animTick % 3];
			drawSpriteFx(hero, panelX + centerX, 20, kind, 0, false, 0);
			for (int k = 0; k < optionCount; k++) {
				if (screenHeight <= 128) {
					selectItem(fontLarge, 0);
					drawItem(fontLarge, g, helpLines[k], 10, 30 + k * lineHeight, 36);
				}
				else {
					selectItem(fontLarge, 0);
					drawItem(fontLarge, g, helpLines[k], 10, 40 + k * lineHeight, 36);
				}
			}
			break;
		case 2:
			hintCount = rotationFlags(anchor, facingLeft);
			paintTiledBackground(g, 0, 20, panel, anchor, facingLeft);
			showHint(g, 1, 8, anchor);
			drawHeaderLabel(g, anchor);
			paintUnits(g);
			paintHero(g);
			paintTimer(g);
			paintEffects(g);
			paintSprites(g);
			break;
		case 3:
			selectItem(fontLarge2, 1);
			drawItem(fontLarge2, g, new StringBuffer().append(getLabel(1102)).append(" ").append(coinCount).toString(), centerX, centerY, 3);
			break;
		case 4:
			selectItem(fontLarge2, 1);
			drawItem(fontLarge2, g, getLabel(1101), centerX, centerY, 3);
			break;
		case 5:
			animFrame = screenWidth;
			areaHeight = screenHeight;
			// These resets persist after this state.
			anchor = 0;
			facingLeft = false;
			hintCount = rotationFlags(0, false);
			final String text = new StringBuffer().append(getLabel(1100)).append(" ").append(stage + 1).toString();
			selectItem(fontLarge2, 1);
			drawItem(fontLarge2, g, text, animFrame / 2, areaHeight / 2, 3);
			paintHero(g);
			break;
		case 6:
			if (dialogState < 4) {
				paintTiledBackground(g, 0, 20, hudY, anchor, facingLeft);
				paintHero(g);
				paintUnits(g);
				paintCredits(g);
			} else {
				Painter.fillRectColor(g, 0, 0, screenWidth, screenHeight, 16777215);
				drawSpriteAt(bossSprite2, centerX, centerY, 0, 3);
			}
			break;
		case 7:
			final int top = centerOffset(highScoreCount, 10);
			for (int k = 0; k < highScoreCount; k++) {
				if (highScoreEntries[k] != null) {
					selectItem(fontLarge, 0);
					drawItem(fontLarge, g, highScoreEntries[k], screenWidth / 2, top + k * lineHeight, 17);
				}
			}
			setLabels(getLabel(200), null);
			drawFooter();
			break;
		}
		// Runs for every state. State 1's footer is drawn afterwards so it lies on top.
		paintSplit(g, anchor);
		if (1 == drawState) {
			setLabels(getLabel(200), null);
			drawFooter();
		}
	}

	public final void paintTiledBackground(final Graphics g, final int ox, final int oy, final int span, final int kind, final boolean flip) {
		// Tiles are 24 px wide, so the scroll wraps every 24. Example: span 50 gives offset 2 and
		// tiles at -2, 22, 46. Flipping negates the offset and starts one tile further left so the
		// left edge stays covered.
		int offset = span % 24;
		int start = ox;
		if (flip) {
			offset = -(span % 24);
			start -= 24;
		}
		if (kind == 0) {
			for (int x = start; x < screenWidth; x += 24) {
				g.drawImage(lineImage, x - offset, screenHeight - oy, 0);
			}
			return;
		}
		if (kind == 2) {
			for (int x = 0; x < screenWidth; x += 24) {
				g.drawImage(lineImage, x - offset, oy - 1, 0);
			}
			return;
		}
		if (kind == 1) {
			// Looping to screenHeight+24 keeps the shifted last column covered. Kinds outside 0–3
			// draw nothing.
			for (int y = 0; y < screenHeight + 24; y += 24) {
				Painter.drawFrame(g, screenWidth - oy, screenHeight - y - offset, 1, 17, 0);
			}
			return;
		}
		if (kind == 3) {
			for (int y = 0; y < screenHeight + 24; y += 24) {
				Painter.drawFrame(g, oy - 1, screenHeight - y - offset, 1, 17, 0);
			}
		}
	}

	public final void drawHeaderLabel(final Graphics g, final int mode) {
		// Only while panelX is within the screen and on the first column. Modes 1 and 3 swap width
		// and height.
		if (panelX <= screenWidth && colCount == 0) {
			int sw = screenWidth;
			int sh = screenHeight;
			if (mode == 1 || mode == 3) {
				sw = screenHeight;
				sh = screenWidth;
			}
			final int unusedA = 0;
			findIndex(fontLarge2, new StringBuffer().append(getLabel(1100)).append("      ").append(stage + 1).toString());
			int cx;
			if (!facingLeft) {
				cx = sw / 2;
			} else {
				cx = sw / 2;
			}
			final int cy = sh / 2;
			final int unusedB = 0;
			final int unusedC = 0;
			final int dx = mirroredX(cx, cy, anchor, facingLeft);
			final int dy = mirroredY(cx, cy, anchor, facingLeft);
			g.drawImage(titleImage, dx, dy, menuIconSize(anchor, facingLeft));
		}
	}

	public final void showHint(final Graphics g, final int x, final int y, final int z) {
		setLabels(getLabel(202), null);
		drawHint();
	}

	public final int remapKey(final int key) {
		int mapped = key;
		// Keys are remapped only in state 2 on odd bonusTimer values. Otherwise they pass through
		// unchanged. A result of -1 means draw nothing.
		if (drawState == 2 && bonusTimer % 2 == 1) {
			if (key == kindMapN[0] || key == kindMapN[1] || key == kindMapN[2]) {
				mapped = key + 37;
			} else if (key == kindMapP[0]) {
				mapped = 49;
			} else if (key == kindMapA[0] || key == kindMapA[1] || key == kindMapA[2]) {
				mapped = key + 50;
			} else if (key == kindMapAf[0] || key == kindMapAf[1] || key == kindMapAf[2]) {
				if (bonusTimer % 2 == 1) {
					mapped = -1;
				}
			} else {
				mapped = -1;
			}
		}
		return mapped;
	}

	public final void paintHero(final Graphics g) {
		int pos = playerPos;
		int timer = actionTimer;
		// Keeps the frame's right edge inside the map. Example: mapWidth 240, width 20, offsetX 4
		// gives pos 216.
		if (drawState == 2 && playerPos >= mapWidth - SpriteLoader.getFrameWidth(hero, animFrame2) - SpriteLoader.getOffsetX(hero, animFrame2)) {
			pos = mapWidth - SpriteLoader.getFrameWidth(hero, animFrame2) - SpriteLoader.getOffsetX(hero, animFrame2);
		}
		int unusedA = 0;
		int hint = hintCount;
		final int unusedB = 0;
		final int unusedC = 0;
		int unusedD = 0;
		final int unusedE = 0;
		int frame;
		// A frame that remaps to -1 hides the hero and everything drawn after it.
		if ( (frame = remapKey(animFrame2)) == -1) {
			return;
		}
		if ( (actionType == 19 || bonusLevel2) && actionType != 20 && actionType != 9) {
			hint = rotationFlags(anchor, !facingLeft);
		}
		if (actionType == 13) {
			hint = rotationFlags(anchor, false);
		}
		// Checked last, so action 28 overrides the hint set for 13 or 19. The frame extent shifts
		// only the main hero frame.
		if (actionType == 28) {
			hint = rotationFlags(0, false);
			timer += SpriteLoader.getFrameExtent(hero, frame);
		}
		if (drawState == 2) {
			final int unusedF = 0;
			final int unusedG = 0;
			if (stage == 0 && colCount == 0 && animTick < 15) {
				int sx = mirroredX(pos, actionTimer + 30 + frameSizes[0], anchor, facingLeft);
				int sy = mirroredY(pos, actionTimer + 30 + frameSizes[0], anchor, facingLeft);
				g.drawImage(iconImages2[0], sx, sy, menuIconSize(anchor, facingLeft));
			}
			if (stage == 5 && colCount == 2 && animTick < 15) {
				int sx = mirroredX(pos, actionTimer + 30 + frameSizes[2], anchor, facingLeft);
				int sy = mirroredY(pos, actionTimer + 30 + frameSizes[2], anchor, facingLeft);
				g.drawImage(iconImages2[2], sx, sy, menuIconSize(anchor, facingLeft));
			}
			if (facing >= 0) {
				int sx = mirroredX(pos, actionTimer + 30 + frameSizes[facing], anchor, facingLeft);
				int sy = mirroredY(pos, actionTimer + 30 + frameSizes[facing], anchor, facingLeft);
				if (screenWidth < 176) {
					sx -= 10;
				}
				g.drawImage(iconImages2[facing], sx, sy, menuIconSize(anchor, facingLeft));
			}
		}
		if (actionType == 14 && attackPhase > 0) {
			int id = 31;
			if (attackPhase == 2) {
				id = 32;
			}
			drawSpriteFx(hero, pos, actionTimer, id, anchor, facingLeft, hint);
			// Cycles 1→2→0 once per paint, so the two overlay frames show on consecutive paints
			// and then stop.
			attackPhase++;
			if (attackPhase > 2) {
				attackPhase = 0;
			}
		}
		if (actionType == 28 && idleCounter2 <= 5) {
			int[][] ids = {
					{ 97 },
					{ 97, 96 },
					{ 97, 96, 95 },
					{ 97, 96, 95 },
					{ 97, 96, 95 },
					{ 97, 96, 95 } };
			int[][] dxs = {
					{ 8 },
					{ 8, 16 },
					{ 8, 16, 24 },
					{ 8, 16, 24 },
					{ 8, 16, 24 },
					{ 8, 16, 24 } };
			int[][] dys = {
					{ 8 },
					{ 8, 16 },
					{ 8, 12, 20 },
					{ 10, 18, 28 },
					{ 12, 16, 28 },
					{ 14, 20, 32 } };
			// idleCounter2 indexes the six rows and must be 0–5 here. Example: row 2 draws frames
			// 97, 96, 95 at scaled offsets 8, 16, 24 left and 8, 12, 20 down.
			for (int k = 0; k < ids[idleCounter2].length; k++) {
				drawSpriteFx(hero, pos - scaleDp(dxs[idleCounter2][k]), actionTimer + scaleDp(dys[idleCounter2][k]), ids[idleCounter2][k], anchor, facingLeft, hint);
			}
		}
		if (bonusCount2 == 0 && bossPhase == 5) {
			if (stage == 6 && colCount == 4) {
				g.drawImage(iconImages2[8], animFrame / 2, actionTimer + 23 + frameSizes[8], menuIconSize(anchor, facingLeft));
			} else if (stage == 8 && colCount == 7) {
				g.drawImage(iconImages2[9], animFrame / 2, actionTimer + 23 + frameSizes[9], menuIconSize(anchor, facingLeft));
			} else if (stage == 8 && colCount == 21) {
				g.drawImage(iconImages2[4], 43 + frameSizes[4], animFrame / 2, menuIconSize(anchor, facingLeft));
			}
		}
		drawSpriteFx(hero, pos, timer, frame, anchor, facingLeft, hint);
		if (effectActive) {
			// At bonusState 2 the effect is drawn one last time and then switched off. State 0
			// advances to 1 after its first draw.
			if (bonusState == 2) {
				effectActive = false;
			}
			drawSpriteFx(effectSprite, pos, actionTimer + 10, 0 + bonusState, anchor, facingLeft, hint);
			if (bonusState == 0) {
				bonusState = 1;
			}
		}
	}
}
