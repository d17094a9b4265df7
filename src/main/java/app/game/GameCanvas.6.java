package app.game;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: builds the menu, digit and status images, runs the per-frame state machine
// and steps the units and their animation scripts.
public final class GameCanvas extends Canvas implements Runnable {
    private static long startTime2 = 0L;
    public int colorOrange = 16752640;
    public int colorBlue = 41215;
    public int colorRed = 12583040;
    private boolean colorCheatUnlocked = false;
    // Key code sequences and buffers of the same length.
    private int[] codeA = {42, 52, 54, 42, 35};
    private int[] bufferA = new int[codeA.length];
    private int[] codeB = {42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
    private int[] bufferB = new int[codeB.length];
    private int[] bufferC = new int[codeC.length];
    private boolean fourthCheatDone = false;
    private boolean flagG = false;
    private boolean fifthCheatDone = false;
    private static BitmapFont fontSmall;
    private static BitmapFont fontLarge;
    private static BitmapFont fontLarge2;
    public static long startTime;
    public static boolean paused2 = false;
    public static byte byteA = -9;
    public static byte byteB = -18;
    public static int screenWidth;
    public static int canvasSize;
    public static int animStep;
    public static int lives;
    public static int ammo;
    public static int clipBottom;
    public static int clipLeft;
    public static int centerX;
    public static int speed = 2;
    public static Nom1 gameMidlet;
    public static byte screenState = -1;
    public static byte nextState = -1;
    public static byte drawState = -1;
    public static int inputKey;
    public boolean gameOver;
    public static int selectedIndex;
    public static int activeMode;
    public static int frameTimer;
    public boolean dirty2;
    public static int gridRows;
    public int scrollX;
    public int stage;
    public int anchor;
    public int colCount;
    public int animTick;
    public int viewWidth;
    public int areaHeight;
    public int savedScrollX;
    public boolean introDone;
    public static int bestScore;
    public static int pageCount;
    public static int bonusCount;
    public static int pageIndex;
    public static int scoreTextWidth;
    public boolean menuFlag;
    public static byte hitState;
    public static int bonusPoints;
    public static int bonusTimer2;
    public static int bonusCount2;
    public static int bonusLevel;
    public byte attackPhase;
    public byte jumpTimer;
    public boolean isPaused;
    public static byte dangerSlot;
    public static byte bossIndex;
    public static byte bossTarget;
    public static byte enemyCount;
    public static byte endingTarget;
    public int hintCount;
    public static boolean subMenuOpen;
    public static Image titleImage;
    public static Image buttonImage;
    public static Image cursorImage;
    public static Image[] digitImages = new Image[10];
    public static Image[] iconImages2;
    public static int playerPos;
    public static int actionTimer;
    public static int actionType;
    public static int animFrame2;
    public static int gravity;
    public static int distanceMoved;
    public static int bonusTimer;
    public static boolean busy;
    public static boolean bonusLevel2;
    public static int cooldown;
    public static int gridOffsetY;
    public static int bonusDelay;
    public static int bonusX;
    public static int bonusY;
    public static int bonusTime;
    public static String[] highScoreEntries;
    public static int recordDate;
    public static int[] highScores = new int[10];
    public static byte pendingFlag;
    public static int optionCount;
    public static String[] helpLines;
    public static int cursorFrame;
    public static byte remainingCount;
    public static byte idleCounter;
    public static int cameraLead = 80;
    public static int scrollLock;
    public static byte[] unitKinds;
    public static int[] entityX;
    public static int[] entityY;
    public static byte[] unitCards;
    public static byte[] cardKinds;
    public static byte[] cardLevels;
    public static byte[][] animationTable;
    public static byte[][] animationTableB;
    public static byte[] objectTimers;
    public static byte[] cardUnits;
    public static byte[] entityHits;
    public static byte[] objectScale;
    public static final byte[] kindMapA;
    public static final byte[] frameTable;
    public static Vector itemList;
    public int nextAction = -1;
    public boolean dirtyMenu;
    public long gameTime;
    public int itemCount;
    public int focusOffset;
    public boolean facingLeft;
    public static int lineHeight;
    private static int[] frameSizes;

    private Image buildTextImage(final int arg0, final int arg1,
                                 final boolean arg2) {
        Image image = null;
        try {
            final String label = this.getLabel(1103);
            final String path = "/aw.png";
            // Resource paths get a "/d" prefix, so "/aw.png" loads "/d/aw.png".
            final Image image2 = Image
                    .createImage(new StringBuffer().append(
                                    path.startsWith("/") ? "/d" : "/d/").append(path).toString());
            image = Image.createImage(this.findIndex(
                                          GameCanvas.fontLarge, label), GameCanvas.lineHeight
                                      + image2.getHeight());
            Graphics graphics;
            final Graphics g = graphics = image.getGraphics();

            g.setColor(this.colorForIndex(arg1));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            this.selectItem(GameCanvas.fontLarge, 1);
            // Anchor 33 is Graphics.HCENTER | BOTTOM, so the label sits on the bottom edge. The
            // icon is drawn above it with anchor 17 (HCENTER | TOP).
            this.drawItem(GameCanvas.fontLarge, image.getGraphics(), label,
                          image.getWidth() / 2, image.getHeight(), 33);
            image.getGraphics().drawImage(image2, image.getWidth() / 2, 0, 17);
            // byteA and byteB hold the offsets that place this image by its bottom centre, so a
            // 40x30 image gives -19 and -29. As bytes they wrap for images wider than 259 or
            // taller than 129 pixels.
            GameCanvas.byteA = (byte) (-image.getWidth() / 2 + 1);
            GameCanvas.byteB = (byte) (-image.getHeight() + 1);
        } catch (Exception ex) {
        }
        // On any failure image is still null, and that null is what reaches tintImage; byteA and
        // byteB then keep their previous values.
        return this.tintImage(image, this.colorForIndex(arg1),
                              indexToFrame(arg1, arg2));
    }

    private void buildStatusImage() {
        Image image = null;
        try {
            // Only the first part of a stage (colCount 0) gets a status image. Otherwise the
            // existing titleImage is kept and the trailing pauseAndCollect call is skipped.
            if (0 != this.colCount) {
                return;
            }
            // stage is zero-based, so it is shown plus one.
            final String label = new StringBuffer()
            .append(this.getLabel(1100)).append(" ")
            .append(this.stage + 1).toString();
            Graphics graphics;
            final Graphics g = graphics = (image = Image
                                           .createImage(this.findIndex(
                                                            GameCanvas.fontLarge2, label),
                                                        this.countOf(GameCanvas.fontLarge2) + 2))
                                          .getGraphics();

            g.setColor(this.colorForIndex(this.anchor));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            this.selectItem(GameCanvas.fontLarge2, 1);
            this.drawItem(GameCanvas.fontLarge2, image.getGraphics(), label,
                          image.getWidth() / 2, image.getHeight(), 33);
            GameCanvas.titleImage = this.tintImage(image,
                                                   this.colorForIndex(this.anchor),
                                                   this.indexToFrame(this.anchor, this.facingLeft));
        } catch (Exception ex) {
        }
        pauseAndCollect();
    }

    private void buildMenuImages(final int arg0, final int arg1,
                                 final boolean arg2) {
        Image image = null;
        try {
            // The old images are dropped and pauseAndCollect runs before loading, so the previous
            // and new sets are not held at the same time.
            GameCanvas.buttonImage = null;
            GameCanvas.cursorImage = null;
            for (int i = 0x0; i < 0xA; ++i) {
                GameCanvas.digitImages[i] = null;
            }
            pauseAndCollect();
            final String path = "/man.png";
            final Image image2 = Image
                                 .createImage(new StringBuffer().append(
                                                  path.startsWith("/") ? "/d" : "/d/").append(path).toString());
            GameCanvas.buttonImage = this.tintImage(image2,
                                                    this.colorForIndex(arg1), indexToFrame(arg1, arg2));
            this.selectItem(GameCanvas.fontSmall, 1);
            // If loading fails part way, the remaining digit slots stay null.
            for (int i = 0x0; i < 0xA; ++i) {
                Graphics graphics;
                final Graphics g = graphics = (image = Image
                                               .createImage(this.findIndex(GameCanvas.fontSmall,
                                                                           String.valueOf(i)), this.countOf(GameCanvas.fontSmall)))
                                              .getGraphics();

                g.setColor(this.colorForIndex(arg1));
                graphics.fillRect(0x0, 0x0, image.getWidth(),
                                  image.getHeight());
                // Anchor 36 is Graphics.LEFT | BOTTOM, so each digit sits at the bottom-left of an
                // image one font line high.
                this.drawItem(GameCanvas.fontSmall, image.getGraphics(),
                              String.valueOf(i), 0x0, this.countOf(GameCanvas.fontSmall),
                              36);
                GameCanvas.digitImages[i] = this.tintImage(image,
                                            this.colorForIndex(arg1), indexToFrame(arg1, arg2));
            }
        } catch (Exception ex2) {
        }
        pauseAndCollect();
    }

    private void buildHintImages(final int arg0, final int arg1,
                                 final boolean arg2) {
        Image image = null;
        try {
            GameCanvas.cursorImage = null;
            pauseAndCollect();
            final String label = this.getLabel(1000);
            final String label2 = this.getLabel(1001);
            this.selectItem(GameCanvas.fontSmall, 1);
            Graphics graphics;
            // Width comes from the first label alone and height is two font lines. The second
            // label is drawn on the second line.
            final Graphics g = graphics = (image = Image
                                           .createImage(this.findIndex(GameCanvas.fontSmall,
                                                                       label), this.countOf(GameCanvas.fontSmall) * 0x2))
                                          .getGraphics();

            g.setColor(this.colorForIndex(arg1));
            graphics.fillRect(0x0, 0x0, image.getWidth(), image.getHeight());
            this.drawItem(GameCanvas.fontSmall, image.getGraphics(), label,
                          0x0, this.countOf(GameCanvas.fontSmall), 36);
            this.drawItem(GameCanvas.fontSmall, image.getGraphics(), label2,
                          0x0, this.countOf(GameCanvas.fontSmall) * 0x2, 36);
            GameCanvas.cursorImage = this.tintImage(image,
                                                    this.colorForIndex(arg1), indexToFrame(arg1, arg2));
        } catch (Exception ex) {
        }
        pauseAndCollect();
    }

    public final void loadItemImages(final int arg0, final int arg1,
                                     final boolean arg2) {
        this.buildMenuImages(arg0, arg1, arg2);
        this.buildHintImages(arg0, arg1, arg2);
        // A fresh 13-slot array is made on each call, so any slot not built below for this stage
        // and colCount ends up null.
        GameCanvas.iconImages2 = new Image[13];
        if (arg0 == 0 && this.colCount == 0) {
            GameCanvas.iconImages2[0] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1104), arg0, arg1,
                                            arg2, true);
            if (0 == arg1 || 2 == arg1) {
                // frameSizes holds the image extent plus 22: height when arg1 is 0 or 2, width
                // otherwise. Slot 0 also subtracts 5, so a 20-pixel image gives 37 here and 42 in
                // the other slots.
                GameCanvas.frameSizes[0] = GameCanvas.iconImages2[0]
                                           .getHeight() - 0x5 - -22;
            } else {
                GameCanvas.frameSizes[0] = GameCanvas.iconImages2[0]
                                           .getWidth() - 0x5 - -22;
            }
        }
        if (arg0 == 0) {
            // Slot 12 is rebuilt for every part of stage 0.
            GameCanvas.iconImages2[12] = this.buildTextImage(arg0, arg1,
                                         arg2);
        }
        if (arg0 == 5 && this.colCount == 2) {
            GameCanvas.iconImages2[2] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1104), arg0, arg1,
                                            arg2, true);
            if (0 == arg1 || 2 == arg1) {
                GameCanvas.frameSizes[2] = GameCanvas.iconImages2[2]
                                           .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[2] = GameCanvas.iconImages2[2]
                                           .getWidth() - -22;
            }
        }
        if (arg0 == 6 && this.colCount == 4) {
            GameCanvas.iconImages2[8] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1118), arg0, arg1,
                                            arg2, true);
            GameCanvas.iconImages2[10] = this.createButtonImage(
                                             GameCanvas.fontLarge, this.getLabel(1109), arg0, arg1,
                                             arg2, true);
            if (0 == arg1 || 2 == arg1) {
                GameCanvas.frameSizes[8] = GameCanvas.iconImages2[8]
                                           .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[8] = GameCanvas.iconImages2[8]
                                           .getWidth() - -22;
            }
            if (0 == arg1 || 2 == arg1) {
                GameCanvas.frameSizes[10] = GameCanvas.iconImages2[10]
                                            .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[10] = GameCanvas.iconImages2[10]
                                            .getWidth() - -22;
            }
        }
        if (arg0 == 8 && this.colCount == 7) {
            GameCanvas.iconImages2[9] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1119), arg0, arg1,
                                            arg2, true);
            GameCanvas.iconImages2[10] = this.createButtonImage(
                                             GameCanvas.fontLarge, this.getLabel(1109), arg0, arg1,
                                             arg2, true);
            if (0 == arg1 || 2 == arg1) {
                GameCanvas.frameSizes[9] = GameCanvas.iconImages2[9]
                                           .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[9] = GameCanvas.iconImages2[9]
                                           .getWidth() - -22;
            }
            if (0 == arg1 || 2 == arg1) {
                GameCanvas.frameSizes[10] = GameCanvas.iconImages2[10]
                                            .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[10] = GameCanvas.iconImages2[10]
                                            .getWidth() - -22;
            }
        }
        if (arg0 == 8 && this.colCount == 21) {
            GameCanvas.iconImages2[4] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1110), arg0, arg1,
                                            arg2, false);
            GameCanvas.iconImages2[5] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1109), arg0, arg1,
                                            arg2, false);
            if (0 == arg1 || 2 == arg1) {
                GameCanvas.frameSizes[4] = GameCanvas.iconImages2[4]
                                           .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[4] = GameCanvas.iconImages2[4]
                                           .getWidth() - -22;
            }
            if (0 == arg1 || 2 == arg1) {
                GameCanvas.frameSizes[5] = GameCanvas.iconImages2[5]
                                           .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[5] = GameCanvas.iconImages2[5]
                                           .getWidth() - -22;
            }
        }
        pauseAndCollect();
    }

    /**
     * Unlike loadItemImages, this uses the canvas's current stage, anchor and facingLeft.
     */
    public final void loadSlotImage(final int arg0) {
        if (arg0 == 3) {
            GameCanvas.iconImages2[3] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1108), this.stage,
                                            this.anchor, this.facingLeft, false);
            if (0 == this.anchor || 2 == this.anchor) {
                GameCanvas.frameSizes[3] = GameCanvas.iconImages2[3]
                                           .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[3] = GameCanvas.iconImages2[3]
                                           .getWidth() - -22;
            }
        }
        if (arg0 == 6) {
            GameCanvas.iconImages2[6] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1106), this.stage,
                                            this.anchor, this.facingLeft, true);
            if (0 == this.anchor || 2 == this.anchor) {
                GameCanvas.frameSizes[6] = GameCanvas.iconImages2[6]
                                           .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[6] = GameCanvas.iconImages2[6]
                                           .getWidth() - -22;
            }
        }
        if (arg0 == 11) {
            GameCanvas.iconImages2[11] = this.createButtonImage(
                                             GameCanvas.fontLarge, this.getLabel(1111), this.stage,
                                             this.anchor, this.facingLeft, true);
            if (0 == this.anchor || 2 == this.anchor) {
                GameCanvas.frameSizes[11] = GameCanvas.iconImages2[11]
                                            .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[11] = GameCanvas.iconImages2[11]
                                            .getWidth() - -22;
            }
        }
        if (arg0 == 7) {
            GameCanvas.iconImages2[7] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1105), this.stage,
                                            this.anchor, this.facingLeft, true);
            if (0 == this.anchor || 2 == this.anchor) {
                GameCanvas.frameSizes[7] = GameCanvas.iconImages2[7]
                                           .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[7] = GameCanvas.iconImages2[7]
                                           .getWidth() - -22;
            }
        }
        if (arg0 == 1) {
            GameCanvas.iconImages2[1] = this.createButtonImage(
                                            GameCanvas.fontLarge, this.getLabel(1105), this.stage,
                                            this.anchor, this.facingLeft, true);
            if (0 == this.anchor || 2 == this.anchor) {
                GameCanvas.frameSizes[1] = GameCanvas.iconImages2[1]
                                           .getHeight() - -22;
            } else {
                GameCanvas.frameSizes[1] = GameCanvas.iconImages2[1]
                                           .getWidth() - -22;
            }
        }
        pauseAndCollect();
    }

    public final void clearSlotImage(final int arg0) {
        // Negative indexes are ignored. Other indexes must be below 13, and iconImages2 must
        // already exist from loadItemImages.
        if (arg0 < 0) {
            return;
        }
        if (GameCanvas.iconImages2[arg0] != null) {
            GameCanvas.iconImages2[arg0] = null;
        }
        pauseAndCollect();
    }

    public final void setState(final byte arg0) {
        // The logo resource loaded on entry to state 6 is released before any other state begins.
        if (GameCanvas.drawState == 6) {
            this.unloadLogoResource();
        }
        GameCanvas.drawState = arg0;
        // helpLines is cleared on every change and rebuilt only for state 1.
        GameCanvas.helpLines = null;
        this.dirty2 = true;
        if (arg0 == 2) {
            this.resetGame();
            this.scrollX = 0x0;
            this.setSlideMode(0);
        }
        if (arg0 == 1) {
            // Text is wrapped to 30 pixels less than the screen width. optionCount starts at 0 so
            // that update reveals the lines one by one.
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(904),
                               GameCanvas.screenWidth - 30);
            GameCanvas.helpLines = new String[GameCanvas.itemList.size()];
            GameCanvas.itemList.copyInto(GameCanvas.helpLines);
            GameCanvas.optionCount = 0x0;
            this.stage = 0x0;
            this.colCount = 0x0;
            this.setSlideMode(1);
        } else if (arg0 == 8) {
            this.loadAction((byte) 0xD);
            GameCanvas.playerPos = GameCanvas.centerX;
            GameCanvas.actionTimer = 0x14;
            this.scrollX = 0x0;
            this.anchor = 0x0;
            this.colCount = 0x0;
            GameCanvas.gridRows = 0x0;
            this.scrollX = 0x0;
        } else if (arg0 == 5) {
            this.loadAction((byte) 0xD);
            // One animation step runs now, so state 5 starts from a posed frame.
            this.stepAnimation();
            GameCanvas.playerPos = GameCanvas.centerX;
            GameCanvas.actionTimer = 0x14;
            this.scrollX = 0x0;
            this.anchor = 0x0;
            this.colCount = 0x0;
            GameCanvas.gridRows = 0x0;
            this.setSlideMode(2);
            this.setLabels(this.getLabel(200), null);
        } else if (arg0 == 0) {
            this.menuFlag = true;
            this.colCount = 0x0;
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(903),
                               GameCanvas.screenWidth - 10);
            this.setSlideMode(0);
        } else if (arg0 == 6) {
            this.stage = 0x0;
            this.colCount = 0x0;
            GameCanvas.bonusX = 0x0;
            this.saveRecord();
            GameCanvas.pendingFlag = 0x0;
            // The scroll position is saved in savedScrollX before the intro changes it.
            this.savedScrollX = this.scrollX;
            this.introDone = false;
            GameCanvas.actionTimer = 0x14;
            this.loadLogoResource();
            this.setSlideMode(0);
        } else if (arg0 == 3) {
            this.stopCurrentSound();
            this.setSlideMode(1);
            this.gameTime = System.currentTimeMillis();
            this.setLabels((String) null, (String) null);
        } else if (arg0 == 4) {
            GameCanvas.idleCounter = 0x0;
        } else if (arg0 == 7) {
            this.setSlideMode(0);
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(906),
                               GameCanvas.scoreTextWidth);
            // bonusTime sums the line counts of two wraps, and the array is sized to that sum. The
            // third wrap fills it, followed by the score. The score slot exists only if the text
            // wraps to at least one line, and entries after the score stay null.
            GameCanvas.bonusTime = GameCanvas.itemList.size();
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(906),
                               GameCanvas.scoreTextWidth);
            GameCanvas.bonusTime += GameCanvas.itemList.size();
            GameCanvas.highScoreEntries = new String[GameCanvas.bonusTime];
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(906),
                               GameCanvas.scoreTextWidth);
            int index = 0x0;
            for (int j = 0x0; j < GameCanvas.itemList.size(); ++j) {
                GameCanvas.highScoreEntries[index++] = (String) GameCanvas
                                                       .itemList.elementAt(j);
            }
            GameCanvas.highScoreEntries[index] = Integer
                                                 .toString(GameCanvas.bonusY);
        }
        this.animTick = 0x0;
        this.dirty2 = true;
    }

    public final void restart() {
        this.stopAllSound();
        this.dirtyMenu = false;
        GameCanvas.subMenuOpen = true;
        this.startSubMenu();
        // The key is cleared so the press that opened the sub-menu is not seen again by it.
        GameCanvas.inputKey = 0x0;
    }

    public final void update() {
        // The -6 key during play opens the sub-menu. While it is open, only runFrame runs each
        // frame.
        if (!GameCanvas.subMenuOpen && GameCanvas.drawState == 2
                && GameCanvas.inputKey == -6) {
            this.restart();
        }
        if (GameCanvas.subMenuOpen) {
            this.runFrame();
            return;
        }
        // With colorCheatUnlocked, key 35 sets gameOver so advanceTurn runs this frame. This is
        // skipped only on the last part of stage 9.
        if (this.colorCheatUnlocked
                && GameCanvas.inputKey == 35
                && (this.stage != 9 || this.colCount != this.itemCount - 1)) {
            this.gameOver = true;
        }
        if (this.gameOver) {
            // advanceTurn runs between two pauseAndCollect calls. gameOver is then cleared, so one
            // request runs it once.
            pauseAndCollect();
            this.advanceTurn();
            pauseAndCollect();
            this.gameOver = false;
        }
        ++this.animTick;
        this.updateSlide();
        switch (GameCanvas.drawState) {
        case 0:
            if (GameCanvas.inputKey == 1 || GameCanvas.inputKey == 6
                    || GameCanvas.inputKey == 2 || GameCanvas.inputKey == 5) {
                // Any of these four keys flips between the two menu entries.
                this.menuFlag = !this.menuFlag;
            }
            if (GameCanvas.inputKey == 8 || GameCanvas.inputKey == -6) {
                if (this.menuFlag) {
                    this.setState((byte) 0x1);
                    return;
                }
                this.changeState((byte) 0x2);
                return;
            } else {
                return;
            }
        case 1:
            this.scrollX += 0xA;
            // Every fifth frame one more help line is shown, capped at the number of wrapped
            // lines.
            if (this.animTick % 5 == 0) {
                ++GameCanvas.optionCount;
                if (GameCanvas.optionCount > GameCanvas.itemList.size()) {
                    GameCanvas.optionCount = GameCanvas.itemList.size();
                }
            }
            if (GameCanvas.inputKey != 0x0) {
                // Any key starts a new game from stage 0. setState(2) resets first, then progress
                // and distance are zeroed before the level is built, saved and given images. The
                // status image is built because colCount is 0.
                this.setState((byte) 0x2);
                this.stage = 0x0;
                this.colCount = 0x0;
                GameCanvas.distanceMoved = 0x0;
                this.flagG = false;
                GameCanvas.bonusX = 0x0;
                this.startLevel(this.stage, this.colCount);
                this.setupLevel(this.stage, this.colCount, false);
                this.saveRecord();
                this.loadItemImages(this.stage, this.anchor, this.facingLeft);
                this.buildStatusImage();
                return;
            }
            return;
        case 2:
            if (this.fourthCheatDone) {
                // Each flag is acted on only when the player is idle (actionType 0) with no
                // pending input, and is dropped otherwise. flagG limits the 500 distance bonus to
                // once per game.
                if (0x0 == GameCanvas.actionType
                        && !this.hasPendingInput()) {
                    this.loadAction((byte) 0x1b);
                    if (!this.flagG) {
                        this.addDistance(500);
                        this.flagG = true;
                    }
                    this.nextAction = 0x7;
                } else {
                    this.fourthCheatDone = false;
                }
            }
            if (this.fifthCheatDone) {
                if (0x0 == GameCanvas.actionType
                        && !this.hasPendingInput()) {
                    this.loadAction((byte) 0x1c);
                    this.nextAction = 0x7;
                } else {
                    this.fifthCheatDone = false;
                }
            }
            this.updateFrame();
            this.clampScroll();
            this.updateObjects();
            this.updateEffects();
            return;
        case 3:
            // remainingCount drops once per second. Below zero the countdown moves to state 4;
            // keys 8, 50, 52, 53 or 54 continue in state 5 instead.
            if (tickOneSecond()) {
                --GameCanvas.remainingCount;
                if (GameCanvas.remainingCount >= 0x0) {
                    this.nextAction = 0x8;
                }
            }
            if (GameCanvas.remainingCount < 0x0) {
                this.queueLoop(0x6, false);
                this.setState((byte) 0x4);
                return;
            }
            if (GameCanvas.inputKey == 8 || GameCanvas.inputKey == 50
                    || GameCanvas.inputKey == 53
                    || GameCanvas.inputKey == 52
                    || GameCanvas.inputKey == 54) {
                this.setState((byte) 0x5);
                return;
            } else {
                return;
            }
        case 4:
            ++GameCanvas.idleCounter;
            // State 4 waits for a key or 35 frames before checking the high score.
            if (GameCanvas.inputKey == 0 && GameCanvas.idleCounter != 35) {
                return;
            }
            GameCanvas.idleCounter = 0;
            this.checkHighScore();
            return;
        case 5:
            this.stepAnimation();
            ++GameCanvas.gridRows;
            // State 5 leaves after a key or after more than 30 frames.
            if (GameCanvas.inputKey == 0 && GameCanvas.gridRows <= 30) {
                return;
            }
            GameCanvas.gridRows = 0;
            this.setState((byte) 0x2);
            if (!this.loadRecord()) {
                this.saveRecord();
            }
            this.colCount = 0x0;
            // distanceMoved restarts from the value kept in bonusX, not from zero.
            GameCanvas.distanceMoved = GameCanvas.bonusX;
            this.stopAllSound();
            this.startLevel(this.stage, this.colCount);
            this.setupLevel(this.stage, this.colCount, false);
            // Stage 9 needs its sprites laid out and frames loaded before the item images are
            // built.
            if (this.stage == 9) {
                this.layoutSprites(this.colCount);
                this.loadFrames(this.colCount);
            }
            this.loadItemImages(this.stage, this.anchor, this.facingLeft);
            this.buildStatusImage();
            return;
        case 6:
            this.updateIntro();
            this.stepAnimation();
            this.addScore();
            // All 12 unit slots are scanned, but only card units are stepped, and without the
            // movement done in updateEnemies.
            for (int i = 0x0; i < 0xC; ++i) {
                if (GameCanvas.unitKinds[i] >= 0x12) {
                    this.stepScript(GameCanvas.unitCards[i]);
                }
            }
            return;
        case 7:
            if (GameCanvas.inputKey == -6) {
                this.changeState((byte) 0x2);
                return;
            }
            return;
        case 8:
            ++GameCanvas.gridRows;
            if (GameCanvas.drawState == 6) {
                this.unloadLogoResource();
            }
            GameCanvas.playerPos = 0x0;
            GameCanvas.actionTimer = 0x14;
            GameCanvas.gravity = scaleDp(10);
            GameCanvas.bonusTimer = 0x0;
            this.loadAction((byte) 0x0);
            GameCanvas.animFrame2 = GameCanvas.kindMapA[0x0];
            GameCanvas.busy = false;
            GameCanvas.bonusLevel2 = false;
            GameCanvas.gridOffsetY = 0x0;
            this.scrollX = 0x0;
            this.colCount = 0x0;
            this.stopAllSound();
            this.startLevel(this.stage, this.colCount);
            this.setupLevel(this.stage, this.colCount, false);
            if (this.stage == 9) {
                this.layoutSprites(this.colCount);
                this.loadFrames(this.colCount);
            }
            this.loadItemImages(this.stage, this.anchor, this.facingLeft);
            this.buildStatusImage();
            // drawState is set directly instead of through setState. State 2's entry work
            // (resetGame, scroll reset, slide mode) is therefore skipped, and the values prepared
            // above are kept.
            GameCanvas.drawState = 2;
            break;
        default:
            break;
        }
    }

    public final void checkHighScore() {
        // Only a strictly higher distance counts. A tie returns to play without touching the
        // table.
        if (GameCanvas.distanceMoved > GameCanvas.bonusY) {
            GameCanvas.bonusY = GameCanvas.distanceMoved;
            final Calendar calendar = Calendar.getInstance();
            // recordDate packs the day as year*10000 + month*100 + day, with +1 because
            // Calendar.MONTH is zero-based. A four-digit year gives an eight-digit number that
            // sorts in date order.
            GameCanvas.recordDate = calendar.get(1) * 10000
                                    + (calendar.get(2) + 1) * 100 + calendar.get(5);
            // The extra slot holds the new best, and index 10 relies on highScores keeping its
            // length of 10. Only the first highScores.length entries of the returned array are
            // copied back; the rest is discarded.
            final int[] array = new int[GameCanvas.highScores.length + 1];
            System.arraycopy(GameCanvas.highScores, 0, array, 0,
                             GameCanvas.highScores.length);
            array[10] = GameCanvas.bonusY;
            System.arraycopy(this.sortDescending(array), 0,
                             GameCanvas.highScores, 0, GameCanvas.highScores.length);
            this.saveRecord();
            this.setState((byte) 0x7);
        } else {
            this.changeState((byte) 0x2);
        }
    }

    public final void clampScroll() {
        // With bonusCount2 at 0 the scroll is left as it is.
        if (GameCanvas.bonusCount2 == 0) {
            return;
        }
        // Once the player has moved past cameraLead, the view keeps the player cameraLead pixels
        // (80 by default) from its left edge.
        if (GameCanvas.playerPos > GameCanvas.cameraLead) {
            this.scrollX = GameCanvas.playerPos - GameCanvas.cameraLead;
        }
        // A negative lock lets the view follow the player up to the end of the area.
        if (GameCanvas.scrollLock < 0) {
            // For example, playerPos 500, viewWidth 240, cameraLead 80 and focusOffset 600 give
            // 660 > 600. scrollX becomes 360 and that value is stored as the lock.
            if (GameCanvas.playerPos + this.viewWidth - GameCanvas.cameraLead > this.focusOffset) {
                this.scrollX = this.focusOffset - this.viewWidth;
                GameCanvas.scrollLock = this.scrollX;
            }
        } else {
            // Once the lock is zero or more, the view stays at the lock and the player-follow
            // value set above is overridden.
            this.scrollX = GameCanvas.scrollLock;
        }
    }

    public final void updateObjects() {
        this.processEvents();
        this.shiftQueue();
        this.updateEnemies();
    }

    public final void updateEnemies() {
        for (int i = 0x0; i < 0xC; ++i) {
            if (GameCanvas.unitKinds[i] >= 0x0) {
                // Slots with a negative unitKinds are empty. During play, a unit more than 30
                // pixels left of the view is removed before anything else is done with it.
                if (GameCanvas.drawState == 2
                        && GameCanvas.entityX[i] < this.scrollX - 30) {
                    this.clearUnit(i);
                } else if (GameCanvas.unitKinds[i] >= 0x12) {
                    final byte n = GameCanvas.unitCards[i];
                    if (GameCanvas.cardKinds[n] == 19) {
                        // Kind 19 starts only from level 0 and never for the slots held in
                        // dangerSlot or endingTarget. The distance test passes within 90 pixels
                        // ahead of the player, and also for any unit behind the player, since the
                        // difference is then negative.
                        if (GameCanvas.dangerSlot != i
                                && GameCanvas.endingTarget != i
                                && GameCanvas.cardLevels[n] == 0
                                && GameCanvas.entityX[i] - GameCanvas.playerPos < 90) {
                            this.initObject(n, (byte) 0x13, (byte) 0x1);
                        }
                    } else if (GameCanvas.cardKinds[n] == 20) {
                        if (GameCanvas.cardLevels[n] == 0) {
                            if (GameCanvas.entityX[i] - GameCanvas.playerPos < 90) {
                                this.initObject(n, (byte) 0x14,
                                                (byte) 0x1);
                            }
                        } else if (GameCanvas.cardLevels[n] == 3) {
                            final int[] entityX = GameCanvas.entityX;
                            final int n2 = i;
                            // At level 3 the unit moves 26 right and 13 down each frame. It is
                            // removed once it passes the right edge of the view.
                            entityX[n2] += 0x1A;
                            final int[] entityY = GameCanvas.entityY;
                            final int n3 = i;
                            entityY[n3] += 0xD;
                            if (GameCanvas.entityX[i] > this.scrollX
                                    + this.viewWidth) {
                                this.clearCard(n);
                                this.clearUnit(i);
                            }
                        }
                    } else if (GameCanvas.cardKinds[n] == 21) {
                        if (GameCanvas.cardLevels[n] == 1) {
                            final int[] entityY2 = GameCanvas.entityY;
                            final int n4 = i;
                            // objectScale acts as a vertical speed that drops by 3 each frame.
                            // Starting at 9, the unit moves 9, 6, 3, 0, -3 and so on: it slows,
                            // then rises until it passes y -10 and is removed. As a byte,
                            // objectScale wraps to a large positive value after passing -128.
                            entityY2[n4] += GameCanvas.objectScale[n];
                            final byte[] objectScale = GameCanvas.objectScale;
                            final int n5 = n;
                            objectScale[n5] -= 0x3;
                            if (GameCanvas.entityY[i] < -10) {
                                this.clearCard(n);
                                this.clearUnit(i);
                            }
                        }
                    } else if (GameCanvas.cardKinds[n] == 24) {
                        // While paused, the kind-24 card waits 40 frames. It then clears the
                        // pause, resets attackPhase, restarts the card at action 2 and returns the
                        // player to action 0.
                        if (GameCanvas.cardLevels[n] == 1 && this.isPaused) {
                            ++this.jumpTimer;
                            if (this.jumpTimer == 40) {
                                this.isPaused = false;
                                this.jumpTimer = 0x0;
                                this.attackPhase = 0x0;
                                this.initObject(n, (byte) 0x18,
                                                (byte) 0x2);
                                this.loadAction((byte) 0x0);
                            }
                        }
                    } else if (GameCanvas.cardKinds[n] == 22
                               && GameCanvas.drawState == 2) {
                        if (GameCanvas.cardLevels[n] == 0
                                && GameCanvas.entityX[i] - GameCanvas.playerPos <= 30) {
                            this.initObject(n, (byte) 0x16, (byte) 0x2);
                        }
                        if (GameCanvas.cardLevels[n] == 2) {
                            final int[] entityY3 = GameCanvas.entityY;
                            final int n6 = i;
                            entityY3[n6] += 0x4;
                        }
                        if (GameCanvas.cardLevels[n] == 1) {
                            // hitState counts frames at level 1. Action 0 is loaded only on the
                            // frame it reaches exactly 10.
                            ++GameCanvas.hitState;
                            if (GameCanvas.hitState == 10) {
                                this.loadAction((byte) 0x0);
                            }
                        }
                    }
                    this.stepScript(n);
                } else if (GameCanvas.unitKinds[i] == 16) {
                    // Kind 16 moves left at a speed set by stage and colCount. On any other level
                    // it does not move.
                    if (this.stage == 6
                            && this.colCount == 4) {
                        final int[] entityX2 = GameCanvas.entityX;
                        final int n7 = i;
                        entityX2[n7] -= scaleDp(5);
                    } else if (this.stage == 8 && this.colCount == 7) {
                        final int[] entityX3 = GameCanvas.entityX;
                        final int n8 = i;
                        entityX3[n8] -= scaleDp(6);
                    } else if (this.stage == 8
                               && this.colCount == 21) {
                        final int[] entityX4 = GameCanvas.entityX;
                        final int n9 = i;
                        entityX4[n9] -= scaleDp(8);
                    }
                    // Reaching the player removes the unit and lowers enemyCount. Action 7 and an
                    // energy loss of 21 apply only when the player is not in action 8.
                    if (GameCanvas.entityX[i] <= GameCanvas.playerPos) {
                        this.clearUnit(i);
                        final byte enemyCount = GameCanvas.enemyCount;
                        GameCanvas.enemyCount = (byte) (enemyCount - 0x1);
                        if (GameCanvas.actionType != 8) {
                            this.loadAction((byte) 0x7);
                            this.loseEnergy(21);
                        }
                    }
                }
            }
        }
    }

    // Script codes: 90 restarts the script, 91 holds at its end, 92 switches to the
    // action given by the next entry, 94 spawns a unit at the boss.
    public final void stepScript(final int arg0) {
        byte b;
        // objectTimers is a byte index, so a script must stay under 128 entries or the index wraps
        // negative. A timer that has reached the end of the script is handled like code 91.
        if (GameCanvas.objectTimers[arg0] == GameCanvas.animationTableB[arg0].length) {
            b = 91;
        } else {
            b = GameCanvas.animationTableB[arg0][GameCanvas.objectTimers[arg0]];
        }
        switch (b) {
        // After the reset the shared tail reads entry 0 as a frame and moves the timer to 1.
        case 90: {
            GameCanvas.objectTimers[arg0] = 0x0;
            break;
        }
        // The timer steps back one, the shared tail reads that entry and steps forward again. The
        // script therefore holds on the entry just before the 91 marker, or on its last entry once
        // it has run out.
        case 91: {
            final byte[] objectTimers2 = GameCanvas.objectTimers;
            final int n2 = arg0;
            --objectTimers2[n2];
            break;
        }
        // The timer moves onto the entry after 92, which names the new action. The shared tail
        // then reads that same entry as a frame index and moves past it.
        case 92: {
            final byte[] objectTimers = GameCanvas.objectTimers;
            final int n = arg0;
            ++objectTimers[n];
            this.initObject(arg0, GameCanvas.cardKinds[arg0],
                            GameCanvas.animationTableB[arg0][GameCanvas.objectTimers[arg0]]);
            break;
        }
        // The timer is left unchanged here, so the shared tail reads the 94 entry itself.
        case 94: {
            this.addUnit((byte) 0x10, (byte) 0x0,
                         GameCanvas.entityX[GameCanvas.bossIndex],
                         GameCanvas.entityY[GameCanvas.bossIndex] + 15, (byte) 0x0);
            ++GameCanvas.enemyCount;
            this.initObject(GameCanvas.bossTarget, (byte) 0x12,
                            (byte) 0x0);
            this.nextAction = 0xd;
            break;
        }
        default:
            break;
        }

        // Every path ends here. The entry under the timer indexes animationTable to pick the
        // card's frame, then the timer and entityHits each advance by one.
        final byte b2 = GameCanvas.animationTableB[arg0][GameCanvas.objectTimers[arg0]];
        GameCanvas.cardUnits[arg0] = GameCanvas.animationTable[arg0][b2];
        final byte[] objectTimers3 = GameCanvas.objectTimers;
        final int n3 = arg0;
        ++objectTimers3[n3];
        final byte[] entityHits = GameCanvas.entityHits;
        final int n4 = arg0;
        ++entityHits[n4];
        // bonusLevel counts up each time the card shows frameTable[1] outside action 12, and every
        // fourth count queues sound 18.
        if (GameCanvas.cardUnits[arg0] == GameCanvas.frameTable[0x1]
                && GameCanvas.actionType != 0xc) {
            ++GameCanvas.bonusLevel;
            if (GameCanvas.bonusLevel % 4 == 0) {
                this.queueSound(0x12);
            }
        }
    }
}
