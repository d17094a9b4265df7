package app.game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int colorOrange = 16752640;
    public int colorBlue = 41215;
    public int colorRed = 12583040;
    public int colorDisabled = 8429568;
    private boolean paused = false;
    private boolean colorCheatUnlocked = false;
    private int[] codeA = new int[]{42, 52, 54, 42, 35};
    private int[] bufferA = new int[this.codeA.length];
    private int[] codeC = new int[]{42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
    private int[] bufferB = new int[this.codeC.length];
    private int[] codeD = new int[]{42, 35, 52, 54, 52, 52, 55, 55, 57, 35};
    private int[] bufferC = new int[this.codeD.length];
    private int[] encodedD = new int[]{42, 35, 55, 51, 53, 50, 57, 35};
    private int[] buffer = new int[this.encodedD.length];
    private boolean flagD = false;
    private int[] encodedE = new int[]{42, 35, 55, 54, 50, 53, 52, 56, 35};
    private boolean flagE = false;
    private boolean fourthCheatDone = false;
    private boolean flagG = false;
    private boolean fifthCheatDone = false;
    private Image[] buttonImages = new Image[2];
    private static BitmapFont fontLarge;
    private static BitmapFont fontLarge2;
    public static boolean paused2 = false;
    public static byte byteB = -18;
    public static GameCanvas instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int cursorX;
    public static int centerX;
    public static int centerY;
    public static Graphics canvasGraphics;
    public static boolean soundOn = true;
    public static boolean soundEnabled = true;
    public static boolean dirty;
    public static long animTimer;
    public static Graphics screenGraphics;
    public static byte screenState = (byte) -1;
    public static byte nextState = (byte) -1;
    public static int stateTicks;
    public int rowHeight;
    public int rowGap;
    public static int blinkTimer;
    public static int blinkFrame;
    public static Image lineImage;
    public static int selectedIndex;
    public static int activeMode;
    public static int frameTimer;
    public static String[] menuLabels;
    public int cursorY;
    public int offsetX;
    public int contentTop;
    public static byte skipIndex;
    public static byte endStage;
    public static byte bestStage;
    public static byte currentStage;
    public static byte maxSpeed = (byte) 100;
    public static byte helpItemIndex;
    public static byte hintCount2;
    public static byte creditsItemIndex;
    public int stage;
    public int anchor;
    public int colCount;
    public int animTick;
    public int animFrame;
    public static int linesPerPage;
    public static int bonusCount;
    public static int pageIndex;
    public Unit arrowSprites;
    public Unit cursorSprite;
    public Unit bossSprite2;
    public static Image[] iconImages = null;
    public WaveScroller menuController;
    public static Vector itemList;
    public int animTick2 = 0;
    public int lineSpacing = 12;
    public boolean dirtyText;
    public static int lineHeight;
    private static final int baseFontHeight;
    public int itemHeight = 30;
    private Random localRandom = new Random();
    private static boolean initFailed;
    public static String homeUrl;
    public static String communityUrl;
    private static boolean demoBuild;

    public final int mirroredX(int order, int rotation, int index, boolean flip) {
        int x = toScreenX(order, rotation, index);
        // Only indices 0 and 2 are mirrored horizontally; 1 and 3 are left as computed.
        if (flip && (index == 0 || index == 2)) {
            x = screenWidth - x;
        }
        return x;
    }

    public final int mirroredYFull(int rot4, int trans, byte mode, byte script, int size, boolean usePatternHeight) {
        int y = toLocalXY(rot4, trans, mode, script, size);
        // Only sizes 1 and 3 are mirrored vertically.
        if (usePatternHeight && (size == 1 || size == 3)) {
            y = screenHeight - y;
        }
        return y;
    }

    public final int mirroredY(int fx, int fy, int size, boolean usePatternHeight) {
        int y = toLocalX(fx, fy, size);
        if (usePatternHeight && (size == 1 || size == 3)) {
            y = screenHeight - y;
        }
        return y;
    }

    public final int rotateX(int dx, int dy, int mirrorCode) {
        // Code 1 maps (dx, dy) to (W - dy, H - dx), 2 to (W - dx, dy) and 3 to (dy, dx). Anything
        // else maps to (dx, H - dy), so even code 0 flips y.
        switch (mirrorCode) {
            case 1:
                return screenWidth - dy;
            case 2:
                return screenWidth - dx;
            case 3:
                return dy;
            default:
                return dx;
        }
    }

    public final int rotateY(int dx, int dy, int mirrorCode) {
        switch (mirrorCode) {
            case 1:
                return screenHeight - dx;
            case 2:
                return dy;
            case 3:
                return dx;
            default:
                return screenHeight - dy;
        }
    }

    public final int rotationFlags(int rotationDeg, boolean flip) {
        // rotationDeg is a quarter-turn count, 0 to 3. It becomes degrees in the low bits, with a
        // mirror flag above them, which is the layout mirrorRotationCode reads. Example: (1, true)
        // gives 90 | 16384 = 16474.
        int rel = rotationDeg * 90;
        if (flip) {
            // Even turns get 8192 and odd turns 16384; both together (24576) are never produced
            // here.
            if (rotationDeg == 0 || rotationDeg == 2) {
                rel |= 8192;
            } else {
                rel |= 16384;
            }
        }
        return rel;
    }

    public final int menuIconSize(int displayType, boolean fullscreen) {
        int size = 20;
        if (displayType == 1) {
            size = 36;
        }
        if (displayType == 2) {
            size = 40;
        }
        if (displayType == 3) {
            size = 24;
        }
        if (fullscreen) {
            // Fullscreen moves each type to another tier: 0 to 24, 1 to 20, 2 to 36, 3 to 40.
            // Unknown types get 20 either way.
            if (displayType == 0) {
                size = 24;
            } else if (displayType == 1) {
                size = 20;
            } else if (displayType == 2) {
                size = 36;
            } else if (displayType == 3) {
                size = 40;
            }
        }
        return size;
    }

    // Maps a rotation in degrees (low 12 bits) plus mirror flags (high bits) to a transform code.
    public final int mirrorRotationCode(int mirrorCode) {
        int mirror = mirrorCode & 4095;
        int wall = mirrorCode & 61440;
        int baseRotation = mirror;
        // 90 and 270 are swapped before lookup, so every table below is keyed by the opposite turn
        // direction. Example: 90 with no flag bits gives 6, with 8192 gives 7, with 16384 gives 4.
        switch (baseRotation) {
            case 90:
                baseRotation = 270;
                break;
            case 270:
                baseRotation = 90;
                break;
        }
        int rot = 0;
        switch (baseRotation) {
            case 90:
                rot = 5;
                break;
            case 180:
                rot = 3;
                break;
            case 270:
                rot = 6;
                break;
        }
        // Only these three flag patterns are recognised; any other high bits return the plain
        // rotation code. A low part other than 0, 90, 180 or 270 yields 0 in every case.
        if (wall == 8192) {
            switch (baseRotation) {
                case 0:
                    return 2;
                case 90:
                    return 4;
                case 180:
                    return 1;
                case 270:
                    return 7;
            }
        } else if (wall == 16384) {
            switch (baseRotation) {
                case 0:
                    return 1;
                case 90:
                    return 7;
                case 180:
                    return 2;
                case 270:
                    return 4;
            }
        } else if (wall == 24576) {
            switch (baseRotation) {
                case 0:
                    return 3;
                case 90:
                    return 6;
                case 180:
                    return 0;
                case 270:
                    return 5;
            }
        }
        return rot;
    }

    public final int stepBackX(int mode, int index) {
        // Indices above 3 act as 0, while negative ones pass through. X steps back only for index
        // 3.
        if (index > 3) {
            index = 0;
        }
        if (index == 3) {
            return mode - 1;
        }
        return mode;
    }

    public final int stepBackY(int angle, int index) {
        // Same clamp as stepBackX, but Y steps back only for index 2.
        if (index > 3) {
            index = 0;
        }
        if (index == 2) {
            return angle - 1;
        }
        return angle;
    }

    public final void drawProgressBar(Graphics gr, int frame) {
        int i;
        // Despite the names, cy is the x of the 130-pixel frame, centred horizontally, and cx is
        // its y, centerY + 75.
        int cy = (screenWidth - 130) / 2;
        int cx = centerY + 40;
        cx -= 5;
        cx += 40;
        Painter.drawRectColor(gr, cy, cx, 130, 10, 7190016);
        // Integer division: with lineSpacing 12 each step adds 128 / 12 = 10 pixels, so step 11
        // fills only 110. The last step is forced to the full 128. A lineSpacing of 0 would divide
        // by zero.
        i = (128 / this.lineSpacing) * frame;
        if (frame == this.lineSpacing) {
            i = 128;
        }
        Painter.fillRectColor(gr, cy + 1, cx + 1, i, 8, 9624320);
        Painter.fillRectColor(gr, cy + 2, cx + 1, i - 2, 1, 16777215);
        Painter.fillRectColor(gr, cy + 1, cx + 2, 1, 6, 16777215);
        Painter.fillRectColor(gr, cy + 2, cx + 4, i - 2, 1, 9614848);
        // Paints the unfilled remainder, 128 - i pixels wide, right after the filled part.
        Painter.fillRectColor(gr, (cy + 1) + i, cx + 1, 128 - i, 8, 2377984);
    }

    public final void tickFrame() {
        // Tick 0 draws the logo, tick 1 resets the layout and restarts the loader, and later ticks
        // run one loader step each.
        if (stateTicks == 0) {
            Painter.fillBackground(screenGraphics, screenWidth, screenHeight);
            drawSpriteInGraphics(screenGraphics, this.bossSprite2, centerX, centerY, 0, 3);
        } else if (stateTicks == 1) {
            resetLayout();
            this.animTick2 = 0;
        } else if (advancePhase()) {
            // Drawing switches to canvasGraphics only once every step has run.
            SpriteLoader.setGraphics(canvasGraphics);
            if (initFailed) {
                changeState((byte) 101);
            } else {
                changeState((byte) 5);
            }
        }
    }

    // Loads resources one step per call; returns true once every step has run.
    public final boolean advancePhase() {
        if (this.animTick2 == 0) {
            // A fresh itemList is made before anything loads.
            itemList = new Vector();
            pauseAndCollect();
            loadTitleScreen();
        } else if (this.animTick2 == 1) {
            loadSoundMap(false);
        } else if (this.animTick2 == 2) {
            loadSoundMap(true);
        } else if (this.animTick2 == 3) {
            Painter.detectTransform();
        } else if (this.animTick2 == 4) {
            loadMainMenuSprite();
        } else if (this.animTick2 == 5) {
            // nothing to load at this step
        } else {
            if (this.animTick2 == 6) {
                loadLineImage();
            } else if (this.animTick2 == 7) {
                loadNomSprites();
            } else if (this.animTick2 == 8) {
                loadNpcSprites();
            } else if (this.animTick2 == 9) {
                loadObjSprites();
            } else if (this.animTick2 == 10) {
                // nothing to load at this step
            } else {
                if (this.animTick2 == 11) {
                    loadEffectSprites();
                } else if (this.animTick2 == this.lineSpacing) {
                    // Returns before pauseAndCollect and the increment, so further calls keep
                    // returning true.
                    return true;
                }
            }
        }
        pauseAndCollect();
        this.animTick2++;
        return false;
    }

    public final void refreshMenu() {
        if (stateTicks == 1) {
            resetLayout();
        }
    }

    public final void updateFrame2() {
        // Redraws only when the blink cycle asks for it, and draws the labels only in mode 0.
        if (shouldAnimate()) {
            drawTransitionBackground(screenGraphics);
            drawHeaderLabel(screenGraphics);
            if (activeMode == 0) {
                drawMenuLabels(screenGraphics);
            }
            resetLayout();
            dirty = true;
        }
    }

    public final boolean shouldAnimate() {
        boolean needsDraw = false;
        // dirtyText restarts the cycle so the next call redraws at once.
        if (this.dirtyText) {
            this.dirtyText = false;
            blinkTimer = 0;
        }
        // blinkFrame steps through 0 to 3 once every 20 calls; colorForIndex turns it into the
        // background colour.
        if (blinkTimer == 0) {
            blinkFrame++;
            if (blinkFrame > 3) {
                blinkFrame = 0;
            }
            needsDraw = true;
        }
        blinkTimer++;
        if (blinkTimer == 20) {
            blinkTimer = 0;
        }
        // While frameTimer is nonzero, blinkTimer is pinned at 10. It then never returns to 0, so
        // no blink redraw happens unless dirtyText forces one.
        if (frameTimer != 0) {
            blinkTimer = 10;
        }
        return needsDraw;
    }

    public final void drawMainScreen() {
        Painter.fillRectColor(screenGraphics, 0, 0, screenWidth, screenHeight, this.colorOrange);
        if (demoBuild && screenWidth <= 132) {
            // drawImage anchors: 36 is BOTTOM|LEFT, 20 is TOP|LEFT and 3 is HCENTER|VCENTER. The
            // first two icons therefore sit above and below centre, 13 pixels to the right.
            screenGraphics.drawImage(iconImages[0], centerX + 13, centerY - 13, 36);
            screenGraphics.drawImage(iconImages[1], centerX + 13, centerY + 13, 20);
            screenGraphics.drawImage(iconImages[2], centerX, centerY, 3);
            drawSpriteInGraphics(screenGraphics, this.cursorSprite, centerX, screenHeight - 10, 0, 33);
        } else {
            int halfExtent = SpriteLoader.getFrameWidth(this.cursorSprite, 2) / 2;
            int leftExtent = SpriteLoader.getFrameWidth(this.cursorSprite, 1);
            drawSpriteScaled(screenGraphics, this.cursorSprite, centerX - halfExtent - 10 - leftExtent, centerY - (SpriteLoader.getFrameHeight(this.cursorSprite, 1) / 2), 1);
            drawSpriteScaled(screenGraphics, this.cursorSprite, centerX - halfExtent, centerY - (SpriteLoader.getFrameHeight(this.cursorSprite, 2) / 2), 2);
            int rightExtent = SpriteLoader.getFrameWidth(this.cursorSprite, 3);
            drawSpriteScaled(screenGraphics, this.cursorSprite, centerX - halfExtent + 10 + rightExtent, centerY - (SpriteLoader.getFrameHeight(this.cursorSprite, 3) / 2), 3);
            drawSpriteInGraphics(screenGraphics, this.cursorSprite, centerX, screenHeight - 10, 0, 33);
            if (demoBuild) {
                screenGraphics.drawImage(iconImages[0], centerX + 43, centerY - 36, 36);
                screenGraphics.drawImage(iconImages[1], centerX + 43, centerY + 36, 20);
            }
        }
        queueLoop(0, true);
    }

    public final int colorForIndex(int index) {
        int c = this.colorOrange;
        switch (index) {
            case 1:
                return colorBlue;
            case 2:
                return this.colorRed;
            case 3:
                return this.colorDisabled;
            default:
                return c;
        }
    }

    public final void layoutScreen() {
        if (null != fontLarge) {
            lineHeight = countOf(fontLarge);
        }
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        this.itemHeight = 30;
        this.itemHeight = 55;
        // Screen-height bands: above 240 gives offsetX 10; 177 to 240 gives offsetX 5; 145 to 176
        // gives offsetX 5 with 25-pixel items; 144 and below gives offsetX 2.
        if (screenHeight > 176) {
            this.offsetX = 10;
            if (screenHeight <= 240) {
                this.offsetX = 5;
            }
            this.rowGap = 40;
        } else if (screenHeight > 144 && screenHeight <= 176) {
            this.offsetX = 5;
            this.itemHeight = 25;
            this.rowGap = 20;
        } else if (screenHeight <= 144) {
            this.offsetX = 2;
            this.itemHeight = 25;
            this.rowGap = 20;
        }
        this.contentTop = this.offsetX + this.itemHeight;
        int n = 5;
        if (null != homeUrl && 0 < homeUrl.length()) {
            n = 5 + 1;
        }
        if (null != communityUrl && 0 < communityUrl.length()) {
            n++;
        }
        // The space between contentTop and the bottom margin is split evenly across n rows.
        // Example: height 176 gives contentTop 5 + 25 = 30; with baseFontHeight 16 and 5 rows,
        // (176 - 16 - 30) / 5 = 26.
        this.rowHeight = (screenHeight - baseFontHeight) - this.contentTop;
        this.rowHeight /= n;
        int headerBottom = this.offsetX + 36;
        // The header band ends 36 pixels below offsetX, and one line is held back. lineHeight must
        // be nonzero, so fontLarge or an earlier call must set it before this runs.
        linesPerPage = (screenHeight - headerBottom - baseFontHeight) / lineHeight - 1;
    }

    public final void relayoutRows() {
        int n = 5;
        if (null != fontLarge) {
            lineHeight = countOf(fontLarge);
        }
        if (null != homeUrl && 0 < homeUrl.length()) {
            n = 5 + 1;
        }
        if (null != communityUrl && 0 < communityUrl.length()) {
            n++;
        }
        // Uses contentTop from the last layoutScreen call; only the row count is recomputed.
        this.rowHeight = (screenHeight - baseFontHeight) - this.contentTop;
        this.rowHeight /= n;
    }

    public final void relayoutFromLabels() {
        int count = menuLabels.length;
        // menuLabels must be built and non-empty, or this throws.
        this.rowHeight = (screenHeight - baseFontHeight) - this.contentTop;
        this.rowHeight /= count;
    }

    public static final void pauseAndCollect() {
        // The short sleep gives the collector time after gc; an interruption is ignored.
        System.gc();
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    public final void loadLogoImages() {
        try {
            Image[] imageArr = this.buttonImages;
            String str = "/lm_logo1.png";
            // Paths with a leading slash get "/d" and others "/d/", so both resolve inside the /d
            // folder. A failure on the first image skips the second; the logo sprite still loads.
            imageArr[0] = Image.createImage(new StringBuffer(str.startsWith("/") ? "/d" : "/d/").append(str).toString());
            imageArr = this.buttonImages;
            str = "/lm_logo2.png";
            imageArr[1] = Image.createImage(new StringBuffer(str.startsWith("/") ? "/d" : "/d/").append(str).toString());
        } catch (Exception e) {
        }
        this.bossSprite2 = SpriteLoader.load("/logo.pzx");
        pauseAndCollect();
    }

    public final void unloadLogoImages() {
        this.buttonImages[1] = null;
        this.buttonImages[0] = null;
        // buttonImages is null from here on, so a later loadLogoImages only reloads the sprite.
        this.buttonImages = null;
        SpriteLoader.runGc(this.bossSprite2);
        pauseAndCollect();
    }

    public final void loadTitleScreen() {
        this.cursorSprite = SpriteLoader.load("/title.pzx");
        if (demoBuild) {
            Image[] imageArr;
            String str;
            if (screenWidth > 132) {
                iconImages = new Image[2];
            } else {
                // Three icons on screens up to 132 wide, two otherwise. drawMainScreen reads
                // iconImages[2] only on that narrow branch, so both width tests must stay in step.
                iconImages = new Image[3];
            }
            try {
                for (int i = 0; i < iconImages.length; i++) {
                    imageArr = iconImages;
                    str = new StringBuffer().append("/title").append(i).append(".png").toString();
                    imageArr[i] = Image.createImage(new StringBuffer(str.startsWith("/") ? "/d" : "/d/").append(str).toString());
                }
            } catch (Exception e) {
                try {
                    for (int i2 = 0; i2 < iconImages.length; i2++) {
                        imageArr = iconImages;
                        str = new StringBuffer().append("/title").append(i2).append("__demo.png").toString();
                        imageArr[i2] = Image.createImage(new StringBuffer(str.startsWith("/") ? "/d" : "/d/").append(str).toString());
                    }
                } catch (Exception e2) {
                }
            }
        }
        pauseAndCollect();
    }

    public final void unloadTitleScreen() {
        this.cursorSprite = null;
        if (demoBuild) {
            // Requires loadTitleScreen to have run in a demo build, since iconImages is
            // dereferenced.
            for (int i = 0; i < iconImages.length; i++) {
                iconImages[i] = null;
            }
            iconImages = null;
        }
        pauseAndCollect();
    }

    public final void loadMainMenuSprite() {
        this.arrowSprites = SpriteLoader.load("/mainmenu.pzx");
    }

    public final void loadLineImage() {
        try {
            String str = "/line.png";
            lineImage = Image.createImage(new StringBuffer(str.startsWith("/") ? "/d" : "/d/").append(str).toString());
        } catch (Exception e) {
            new StringBuffer().append(" e = ").append(e).toString();
        }
        pauseAndCollect();
    }

    public final void startMenu() {
        activeMode = 0;
        this.cursorY = 0;
        this.dirtyText = true;
        buildMenuLabels();
    }

    public final void buildMenuLabels() {
        this.dirtyText = true;
        int i = 5;
        int arrayIndex = 0;
        if (null != homeUrl && 0 < homeUrl.length()) {
            i = 5 + 1;
        }
        if (null != communityUrl && 0 < communityUrl.length()) {
            i++;
        }
        // The row count uses the same URL tests as layoutScreen and relayoutRows. All three must
        // agree, or rowHeight and the label array diverge.
        menuLabels = new String[i];
        menuLabels[arrayIndex++] = getLabel(0);
        menuLabels[arrayIndex++] = getLabel(1);
        if (null != communityUrl && 0 < communityUrl.length()) {
            menuLabels[arrayIndex++] = getLabel(2);
        }
        menuLabels[arrayIndex++] = getLabel(3);
        menuLabels[arrayIndex++] = getLabel(4);
        if (null != homeUrl && 0 < homeUrl.length()) {
            menuLabels[arrayIndex++] = getLabel(5);
        }
        menuLabels[arrayIndex] = getLabel(6);
        // Row numbers of the optional entries depend on which labels were added above.
        int count = 2;
        skipIndex = (byte) 1;
        if (null != communityUrl && 0 < communityUrl.length()) {
            count++;
            // helpItemIndex and bestStage are only assigned when their entries exist; otherwise
            // they keep their earlier values.
            helpItemIndex = (byte) 2;
        }
        hintCount2 = (byte) count++;
        currentStage = (byte) count++;
        if (null != homeUrl && 0 < homeUrl.length()) {
            bestStage = (byte) count++;
        }
        endStage = (byte) count;
    }

    public final int menuRowY(int index, boolean isSubMenu) {
        int y = 0;
        if (index == 0) {
            // Five slots spaced rowGap apart, with rows 1 and 2 half a gap either side of centerY.
            // Example: centerY 160 and rowGap 40 give 100, 140, 180, 220, 260. Any other index
            // starts from 0.
            y = (centerY - (this.rowGap / 2)) - this.rowGap;
        } else if (index == 1) {
            y = centerY - (this.rowGap / 2);
        } else if (index == 2) {
            y = centerY + (this.rowGap / 2);
        } else if (index == 3) {
            y = (centerY + (this.rowGap / 2)) + this.rowGap;
        } else if (index == 4) {
            y = (centerY + (this.rowGap / 2)) + (this.rowGap * 2);
        }
        // Small screens shift the slots up; sub-menus then move them 12 pixels down.
        if (screenHeight <= 120) {
            y -= 4;
        } else if (screenHeight <= 132) {
            y -= 8;
        } else if (screenHeight <= 176) {
            y -= 7;
        }
        if (isSubMenu) {
            y += 12;
        }
        return y;
    }

    public final int itemY(int index) {
        // Row 0 sits a full rowHeight below contentTop. Example: contentTop 30 and rowHeight 26
        // put the rows at 56, 82 and 108.
        return this.contentTop + (this.rowHeight * (index + 1));
    }

    public final void loadLogoResource() {
        this.bossSprite2 = SpriteLoader.load("/logo.pzx");
        pauseAndCollect();
    }

    public final void unloadLogoResource() {
        SpriteLoader.runGc(this.bossSprite2);
        pauseAndCollect();
    }

    public final void startSubMenu() {
        this.cursorY = 0;
        this.dirtyText = true;
        selectedIndex = 0;
        activeMode = 0;
        buildSubMenuLabels();
        this.menuController.retarget(itemY(selectedIndex));
    }

    public final void buildSubMenuLabels() {
        this.dirtyText = true;
        menuLabels = new String[4];
        menuLabels[0] = getLabel(800);
        menuLabels[1] = getLabel(802);
        menuLabels[2] = getLabel(803);
        menuLabels[3] = getLabel(804);
        // hintCount2, helpItemIndex and bestStage keep their main-menu values here.
        // drawHeaderLabel tests endStage and currentStage first, so those win when a row number is
        // shared.
        skipIndex = (byte) 0;
        endStage = (byte) 2;
        currentStage = (byte) 1;
        creditsItemIndex = (byte) 3;
    }

    public final void drawTransitionBackground(Graphics g) {
        int x;
        int y;
        int[] colors = new int[]{10276599, 14389931, 13290170, 16776960};
        int[][][] patterns = new int[][][]{new int[][]{new int[]{1, 1, 0, 2, 0, 0}, new int[]{1, 1, 2, 1, 0, 2}, new int[]{1, 1, 1, 0, 2, 0}}, new int[][]{new int[]{0, 1, 0, 2, 1, 1}, new int[]{2, 0, 2, 2, 1, 1}, new int[]{0, 2, 1, 0, 1, 1}}};
        int offsetX = 0;
        // Screens at most 132 scaled pixels wide push each pattern two cells outward, partly off
        // screen.
        if (screenWidth <= scaleDp(132)) {
            offsetX = 2;
        }
        // Picked once per call, so every type-2 cell shares one colour per redraw. The remainder
        // lies in -3..3, so abs gives 0..3.
        int randomColor = colors[Math.abs(this.localRandom.nextInt() % 4)];
        int bg = colorForIndex(blinkFrame);
        Painter.fillRectColor(g, 0, 0, screenWidth, screenHeight, bg);
        // The header band is 36 pixels of black starting at the field offsetX, not the local
        // offsetX above.
        Painter.fillRectColor(g, 0, this.offsetX, screenWidth, 36, 0);
        for (y = 0; y < 3; y++) {
            for (x = 0; x < 6; x++) {
                // Cells are 4 scaled pixels on a 5-pixel pitch with a one-pixel margin. Value 0
                // leaves the band showing, 1 paints the background colour and 2 the random colour.
                int leftX = (scaleDp(5) * x) + scaleDp(1) - (scaleDp(5) * offsetX);
                int rowY = (scaleDp(5) * y) + scaleDp(2) + this.offsetX;
                switch (patterns[0][y][x]) {
                    case 1:
                        Painter.fillRectColor(g, leftX, rowY, scaleDp(4), scaleDp(4), bg);
                        break;
                    case 2:
                        Painter.fillRectColor(g, leftX, rowY, scaleDp(4), scaleDp(4), randomColor);
                        break;
                    default:
                        break;
                }
                // The right pattern, 6 * 5 + 1 scaled pixels wide, is anchored to end at the right
                // edge.
                int rightX = (scaleDp(5) * x) + scaleDp(1) + ((scaleDp(5) * offsetX) + screenWidth - ((scaleDp(5) * 6) + scaleDp(1)));
                switch (patterns[1][y][x]) {
                    case 1:
                        Painter.fillRectColor(g, rightX, rowY, scaleDp(4), scaleDp(4), bg);
                        break;
                    case 2:
                        Painter.fillRectColor(g, rightX, rowY, scaleDp(4), scaleDp(4), randomColor);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void drawHeaderLabel(Graphics g) {
        int str = 100;
        // The order of these tests sets priority when two row indices hold the same value.
        if (activeMode != 0) {
            if (selectedIndex == endStage) {
                // Row endStage shows label 105 while bonusCount is below pageIndex, and 103
                // otherwise.
                if (bonusCount < pageIndex) {
                    str = 105;
                } else {
                    str = 103;
                }
            } else if (selectedIndex == currentStage) {
                str = 102;
            } else if (selectedIndex == bestStage) {
                str = 104;
            } else if (selectedIndex == helpItemIndex) {
                str = 107;
            } else if (selectedIndex == maxSpeed) {
                str = 106;
            } else if (selectedIndex == hintCount2) {
                str = 101;
            }
        }
        selectItem(fontLarge2, 0);
        drawItem(fontLarge2, g, getLabel(str), centerX, (this.offsetX + ((36 - countOf(fontLarge2)) / 2)) - 1, 17);
    }

    public final void scrollMenu(int offset) {
        // Scroll step by width: 240 and up gives 30, up to 132 gives 10, anything between gives
        // 20.
        if (240 <= screenWidth) {
            scrollMenuBy(offset, 30);
        } else if (screenWidth <= 132) {
            scrollMenuBy(offset, 10);
        } else {
            scrollMenuBy(offset, 20);
        }
    }

    public final void scrollMenuBy(int n, int offset) {
        this.cursorY += 10;
        int minVisible = 0;
        int lastVisible = 0;
        this.menuController.step();
        this.menuController.draw(offset);
    }

    public final void drawMenuLabels(Graphics g) {
        int y;
        for (int i = 0; i < menuLabels.length; i++) {
            y = itemY(i);
            findIndex(fontLarge, menuLabels[i]);
            // On screen state 2, the skipIndex row uses style 2 while stage is 0.
            if (screenState == (byte) 2) {
                if (i == skipIndex && this.stage == 0) {
                    selectItem(fontLarge, 2);
                    drawItem(fontLarge, g, menuLabels[i], centerX, y, 33);
                } else {
                    selectItem(fontLarge, 0);
                    drawItem(fontLarge, g, menuLabels[i], centerX, y, 33);
                }
            } else {
                selectItem(fontLarge, 0);
                drawItem(fontLarge, g, menuLabels[i], centerX, y, 33);
            }
        }
    }
}
