/*
 * Runs a side-scrolling platform game on a full-screen MIDP canvas with its own thread. run loops
 * until exitRequested; each pass either loads the screen named by nextScreen through
 * applyScreenChange, or advances the current screen one frame and then calls handleInput, and it
 * always ends with one repaint. Screens are byte ids held in currentScreen and nextScreen. Menus,
 * text pages, story pages, intro slides, dialogs and the level itself are all branches of the same
 * switches in run, handleInput and paint. keyPressed and keyReleased only update the pressedKeys
 * bit mask and lastKeyCode, and the loop thread reads both. Level data is read from resources into
 * TileLayer, Enemy, Sprite and Trigger arrays. Settings, session data, saved progress and score
 * tables go to numbered records through ResourceLoader, and most state is static and shared by the
 * canvas callbacks and the loop.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.BitmapFont;
import app.game.SectionFile;
import wrapper.WrapperMIDlet;

public final class BonkGame extends Canvas implements Runnable {
    /**
     * Wrapped lines for the current text page, hint box or story page. applyScreenChange sets
     * every entry to null, then the array itself, before each switch, so a screen that draws
     * menuLines must build them again.
     */
    public static String[] menuLines = null;

    /**
     * Path prefixes indexed by bundle number. loadBundle appends "d.dat" for the frame table and
     * ".dat" for the animation table, so bundle 0 reads "/od.dat" and "/o.dat".
     */
    public static final String[] bundlePaths = new String[] { "/o", "/b", "/e", "/bo" };

    /**
     * Bit mask of held directions: 1 left, 2 right, 4 up, 8 fire, 16 down. keyPressed sets bits,
     * keyReleased clears them, and screen switches and hideNotify reset the mask to 0.
     */
    private static int pressedKeys = 0;

    /**
     * Raw code of the latest key event. handleInput sends -7 down the back path and -6 down the
     * select path, and it zeroes the code once a key has been handled.
     */
    private static int lastKeyCode = 0;

    /**
     * Once true, run leaves its loop, frees images and tables, stops sound and calls
     * BonksReturn.exitApp.
     */
    private static boolean exitRequested = false;

    /**
     * playSound does nothing while this is false. Screen 101 sets it to true on select and to
     * false on -7, and the options menu toggles it.
     */
    public static boolean soundEnabled = false;

    /**
     * Stored as byte 0 of record 1; when false, the hint check in run never opens a hint box.
     */
    public static boolean hintsEnabled = true;

    /**
     * One flag per hintZones row, so each hint opens at most once until resetPlayer clears all 14
     * flags.
     */
    private static boolean[] hintShown = new boolean[14];

    // each row: hint text index, world, stage, centre x, centre y, zone width, zone height
    public static final int[][] hintZones = new int[][] {
        { 1, 1, 1, 16, 96, 60, 40 }, { 2, 1, 1, 100, 96, 60, 80 }, { 3, 1, 1, 240, 80, 40, 160 }, { 4, 1, 1, 510, 48, 40, 160 }, { 5, 1, 1, 1480, 48, 40, 160 }, { 6, 1, 3, 520, 150, 2, 80 }, { 7, 1, 1, 1873, 32, 40, 160 }, { 8, 1, 3, 2000, 32, 40, 80 }, { 9, 1, 3, 986, 80, 40, 320 }, 
        { 10, 1, 2, 810, 80, 40, 320 }, { 11, 9, 1, 0, 755, 100, 100 }, { 11, 9, 2, 0, 223, 100, 100 }, { 11, 9, 3, 0, 143, 100, 100 }, { 12, 9, 4, 16, 96, 100, 100 }
    };

    /**
     * The screen that run, handleInput and paint act on. run switches screens on any pass where
     * this differs from nextScreen.
     */
    public static byte currentScreen = 0;

    /**
     * Target screen. Setting it to a value other than currentScreen makes the next run pass call
     * applyScreenChange.
     */
    public static byte nextScreen = 0;

    /**
     * Kept so that a -7 press on screen 9 can return to the screen shown before it.
     */
    private static byte previousScreen = 0;

    /**
     * False while a switch is pending or a level is loading. While it is false, handleInput
     * ignores keys and paint draws only the loading picture or a blank fill.
     */
    public static boolean screenReady = false;

    /**
     * Set by hideNotify and cleared by showNotify and by every paint. While it is true, text pages
     * do not start scrolling by themselves.
     */
    public static boolean paused = false;

    /**
     * Set by hideNotify on non-level screens; the next key press then replays sound 0 and clears
     * it.
     */
    public static boolean needsResume = false;

    /**
     * screenWidth and screenHeight are read from the canvas in paint, but only while currentScreen
     * is 1. Everything that sizes buffers or menus relies on screen 1 having painted at least
     * once.
     */
    public static int screenWidth = 0;

    public static int screenHeight = 0;

    /**
     * Half the screen width, from paint. It is the horizontal anchor for centred text and the
     * camera's player offset.
     */
    private static int centerX = 0;

    private static int centerY = 0;

    /**
     * Fixed pool of 56 image slots. loadImage returns a slot number as a byte id, and the parallel
     * imageNames entry marks the slot as used.
     */
    public Image[] images = null;

    public String[] imageNames = null;

    /**
     * Story layout 1..6, set before switching to screen 27. startStory reads it, and layout 6
     * leads to screen 11 instead of a level.
     */
    public int layoutId;

    /**
     * Story pages still to be shown after the current one. A select on screen 27 advances a page
     * while this is at least 1.
     */
    public int pendingPages;

    /**
     * 1-based indexes into the "story" text section, one per page.
     */
    public int[] storyIds = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Tells run to wrap the current story page's text on the next frame of screen 27.
     */
    public boolean needsRedraw;

    /**
     * paint redraws the story screen only while this is true, so idle story frames leave the last
     * picture on screen.
     */
    public boolean textScrolling;

    /**
     * Image slot shown beside each story page, parallel to storyIds.
     */
    public int[] storyImageIds = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * 1-based number of the page on show; run and paint read entries storyStep - 1.
     */
    public int storyStep;

    public Image backImage;

    public Image panelImage;

    public Image cornerImage;

    /**
     * cutsceneScreens and cutsceneLevels are read in pairs by playNextCutscene as worldId and
     * stageId: 2-2, then 3-1, then 5-4. After the third pair the game exits.
     */
    private static final byte[] cutsceneScreens = new byte[] { 2, 3, 5 };

    private static final byte[] cutsceneLevels = new byte[] { 2, 1, 4 };

    private static int cutsceneIndex = 0;

    /**
     * Per-bundle animation rows filled by loadBundle. frames holds the matching 64-bit frame
     * table, and a non-null frames[i] marks bundle i as loaded.
     */
    public int[][][] animations = null;

    public long[][] frames = null;

    private Thread gameThread = null;

    /**
     * Owner MIDlet, used by loadLanguages for getResourceAsStream.
     */
    public static BonksReturn midlet = null;

    private static Random random = null;

    public static SoundManager sound = null;

    /**
     * The one cached background picture; loadBackground replaces it only when currentBackground
     * changes or nothing is loaded.
     */
    public static Image worldBackground = null;

    public Player2 player = null;

    private static byte segmentCount = 0;

    /**
     * All tile layers of the loaded level. segments[0] is also drawn repeatedly above itself by
     * drawWorld.
     */
    private TileLayer[] segments = null;

    /**
     * The layer named "L" + world + level. Its scrollX (16.16) and offsetY (pixels) act as the
     * camera for every other layer and for sprite screen positions.
     */
    public static TileLayer currentSegment = null;

    private static byte enemyCount = 0;

    /**
     * Enemies read from the level file. A boss entry leaves its slot null and reduces enemyCount
     * instead.
     */
    private Enemy[] enemies = null;

    private static byte itemCount = 0;

    private Sprite[] items = null;

    private static byte triggerCount = 0;

    private Trigger[] triggers = null;

    /**
     * When true, run skips the updates of enemies, bullets, items, sprites and the boss, but the
     * player still animates.
     */
    public static boolean freezeWorld = false;

    /**
     * kind byte of the trigger that fired last. Kind 5 keeps worldId and stageId unchanged.
     */
    public static byte triggerType = 0;

    /**
     * Five reusable projectile slots filled by spawnProjectile. State 99 marks a slot as free, and
     * paint sets 99 on any slot that goes off screen.
     */
    private Enemy[] bullets = null;

    /**
     * projectileSpeedX and projectileSpeedY are entry 13 of sp.dat (speeds[26] and speeds[27]);
     * spawnProjectile adds random steps to them.
     */
    private static int projectileSpeedX = 0;

    private static int projectileSpeedY = 0;

    /**
     * Five extra sprite slots handed out by findFreeSlot, drawn and updated alongside items.
     */
    public Sprite[] sprites = null;

    /**
     * Created by loadLevel for an enemy record whose kind index is 15 or more; reloadLevel
     * disposes it.
     */
    public Trap boss = null;

    /**
     * World of the loaded level. World 0 holds the menu backdrops, and world 9 holds the timed
     * stages with their own menu, timer and best times.
     */
    public static byte worldId = 1;

    /**
     * In world 9 stage 4, reaching 10 freezes the world and ends the stage.
     */
    public static byte coinCount = 0;

    /**
     * Set when the player overlaps a trigger. Until loadLevel clears it, no further triggers are
     * tested and movement input is ignored.
     */
    public static boolean triggerFired = false;

    public static byte stageId = 1;

    /**
     * Running score. saveProgress stores it as four bytes and, on world 9 stages, overwrites it
     * with the new best time.
     */
    private static int score = 0;

    /**
     * Chooses the loading-screen text: 0 gives texts[47], 1 gives texts[48], and any other value
     * is put in place of '%' in texts[49]. New games start it at 19, and finishLevel lowers it by
     * one per stage.
     */
    public static byte messageId = 0;

    /**
     * True when record 4 holds a position other than world 1 stage 1. It decides whether screen 14
     * offers its first row and whether a new game asks first.
     */
    public static boolean canContinue = false;

    /**
     * Progress record 4: eleven bytes laid out by saveProgress and read back by continueGame.
     */
    public static byte[] saveData = null;

    /**
     * While it is non-zero, movement input is ignored. keyPressed counts it down on each key that
     * differs from the previous one and frees the player when it reaches 0.
     */
    public static byte keyDelay = 0;

    /**
     * Frame counter kept in 0..255 by a mask after each pass.
     */
    private static int frameCount = 0;

    private static boolean skipPressed = false;

    /**
     * The "game" section of the current language. Text ids used across the screens are plain
     * indexes into it, and paint replaces it on screen 100.
     */
    public static String[] texts = null;

    private static int newRecord = 0;

    public boolean newHighScore;

    /**
     * Seconds spent on a world 9 stage. run adds one per wall-clock second while the world is not
     * frozen.
     */
    public static int elapsedSeconds = 0;

    private static long lastSecondTick = 0L;

    private static long introStartTime = 0L;

    /**
     * Milliseconds each of the 20 intro slides stays up, 3320 ms in total, indexed by introIndex
     * like introFrameMap.
     */
    private static final long[] introDurations = new long[] { 
        540L, 60L, 90L, 30L, 60L, 30L, 90L, 90L, 60L, 150L, 
        120L, 120L, 220L, 240L, 360L, 220L, 140L, 270L, 180L, 250L
    };

    /**
     * Maps intro slide 0..19 to one of the 15 images in introImages, so several slides reuse an
     * image.
     */
    private static final int[] introFrameMap = new int[] { 
        0, 1, 2, 3, 4, 3, 4, 5, 6, 7, 
        8, 9, 10, 12, 11, 12, 11, 13, 1, 14
    };

    private static Image[] introImages = new Image[15];

    private static Image blackImage;

    private static boolean introRedraw = true;

    private static int introIndex = 0;

    /**
     * Slot of the "/arrows" image drawn under scrollable hint and story boxes.
     */
    private static byte arrowImageId = 0;

    /**
     * Pixel position where the last segment ends; updateCamera keeps the view from going below it.
     */
    private static short levelHeight = 0;

    /**
     * currentSegment.scrollX at the last camera update. The difference from it drives parallax for
     * the other layers.
     */
    private static int cameraX = 0;

    /**
     * How many copies of segment 0 drawWorld stacks above its top edge.
     */
    private static int copiesAbove = 0;

    /**
     * offsetY seen at the last camera update. -1 forces every layer's vertical position to be
     * recomputed.
     */
    private static short lastCameraY = 0;

    /**
     * Frames of random horizontal camera jitter left; updateCamera uses up one per call.
     */
    public static byte shakeFrames = 0;

    /**
     * lastDrawX and lastDrawY are the camera pixel position the level buffer was last drawn at.
     * loadLevel sets them to -999 so the next frame starts from a fresh buffer.
     */
    public static int lastDrawX = 0;

    public static int lastDrawY = 0;

    /**
     * Image slot ids for the HUD; -1 means not loaded yet.
     */
    private static byte heartImageId = -1;

    private static byte livesImageId = -1;

    private static byte bonusImageId = -1;

    private static byte iconImageId = -1;

    private static byte titleImageId = -1;

    /**
     * 176 by 19 bar built once in applyScreenChange and drawn behind the selected menu row.
     */
    private static Image selectionBarImage = null;

    /**
     * Frames the player sprite beside the main menu keeps walking after an up or down press.
     */
    private static int walkTimer = 0;

    private static byte panelImageId = -1;

    /**
     * 0-based cursor row. handleInput wraps it at both ends, and paint clamps negative values to
     * 0.
     */
    private static int menuIndex = 0;

    /**
     * Main-menu row saved on select and restored through pendingMenuIndex when a sub-screen goes
     * back.
     */
    private static int lastMenuIndex = 0;

    private static int lastLevelIndex = 0;

    /**
     * Number of rows or lines the current screen shows; menuFirstItem is the text id or line of
     * the first one.
     */
    private static int menuItemCount = 0;

    private static int menuFirstItem = 0;

    /**
     * Drawn top of the menu. On several screens run moves it 8 px per frame toward menuTargetY, so
     * the list slides in.
     */
    private static int menuY = 0;

    private static int menuTargetY = 0;

    private static int menuHeight = 0;

    /**
     * Text ids of the main-menu rows in order. handleInput maps each id, not the row number, to a
     * screen.
     */
    private static int[] menuIds;

    private static int[] optionTextIds = new int[8];

    /**
     * Text ids of the three rows of screen 14. menuFirstItem 1 skips the first row when there is
     * nothing to continue.
     */
    public static final int[] playMenuTextIds = new int[] { 0, 1, 16 };

    /**
     * Vertical shift of text lines in pixels, starting at 16. scrollVelocity is added to it each
     * frame.
     */
    private static int scrollOffset = 0;

    private static int scrollVelocity = 0;

    /**
     * Per-frame speeds of one scroll key press: nine frames moving 38 px in total.
     */
    private static final int[] scrollSteps = new int[] { 4, 6, 7, 6, 5, 4, 3, 2, 1 };

    /**
     * +1 after an up press and -1 after a down press; it sets the sign of the scrollSteps speeds.
     */
    private static int scrollDirection = 0;

    /**
     * Index into scrollSteps, or -1 while no key scroll is running.
     */
    private static int scrollStep = -1;

    /**
     * Text id drawn as the bottom-left label; 33 draws nothing. rightSoftKeyId works the same for
     * the right corner.
     */
    private static byte leftSoftKeyId = 33;

    private static byte rightSoftKeyId = 33;

    /**
     * Text id of the panel drawn above a list. Ids outside texts, such as -1, hide it, and 33
     * shows portalHint instead.
     */
    private static byte headerTextId = 0;

    /**
     * Text id of the dialog drawn by drawDialog; on screen 18 the value 52 selects the dialog
     * whose select leaves the level.
     */
    private static byte bodyTextId = 0;

    private static long frameBudgetMs = 0L;

    /**
     * Time taken at the start of each loop pass; stateStartTime and stateElapsed are measured
     * against it.
     */
    private static long now = 0L;

    private static long stateStartTime = 0L;

    private static long stateElapsed = 0L;

    /**
     * paint returns at once while this is true. run clears it just before each repaint, so each
     * pass paints at most once.
     */
    private static boolean repaintPending = true;

    /**
     * Cursor row to apply after the next switch; -1 means leave menuIndex alone.
     */
    private static int pendingMenuIndex = -1;

    /**
     * Largest camera scrollX in 16.16, that is the level width minus the screen width.
     */
    private static int cameraMaxX = 0;

    /**
     * Two off-screen level images. paint alternates between them, copying the previous frame into
     * the one it draws next.
     */
    private static Image bufferA = null;

    private static Image bufferB = null;

    private static boolean useBufferA;

    /**
     * Created on demand and set back to null after most uses, so each use starts from a fresh
     * loader.
     */
    public ResourceLoader resourceLoader = null;

    /**
     * shotSpeedX, shotSpeedY and shotHitLimit are sp.dat entry 8, the entry an enemy of kind 7
     * would use. spawnProjectile gives them to type 7 shots.
     */
    private static int shotSpeedX = 0;

    private static int shotSpeedY = 0;

    private static byte shotHitLimit = 0;

    /**
     * Background id 1..4 picks a prefix, so id 1 loads "/a/GRSbg.png".
     */
    private static final String[] worldCodes = new String[] { "GRS", "HIH", "ICE", "INV" };

    public static int currentBackground = 0;

    /**
     * Power level and timer carried from a finished level into the next one; resetPlayer clears
     * savedPowerup.
     */
    private static byte savedPowerup = 0;

    private static short savedPowerTimer = 0;

    /**
     * Set by hideNotify during a level's loading wait, so the first live frame opens screen 18
     * instead of playing.
     */
    private static boolean resumeOnShow = false;

    /**
     * Set outside this class; run calls updateCamera only on frames where it is true.
     */
    public static boolean cameraDirty = false;

    /**
     * Pressing these four keys in order toggles debugMode; any other key restarts the sequence.
     */
    public static final int[] cheatKeys = new int[] { KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_STAR };

    public static int cheatIndex = 0;

    /**
     * Shows world-stage in the corner. In a level, the star key adds a life, and the 0 key forces
     * trigger 1 to fire or, on 5-5, starts story layout 6.
     */
    public static boolean debugMode = false;

    public static boolean bossTriggered = false;

    public static BitmapFont font;

    public static final byte[][] fontData = null;

    /**
     * Volume level 1..5. setVolume gets it minus one as an index into volumeLevels, and the
     * options row shows it times 20 as a percent.
     */
    public static byte soundVolumeLevel;

    public static final int[] volumeLevels = new int[] { 30, 45, 60, 80, 100 };

    /**
     * Number of languages whose text file was found; languageNames has exactly this many entries.
     */
    public static int languageCount;

    public static String[] languageCodes;

    public static String[] languageNames;

    /**
     * True only when no settings record existed. It sends screen 3 to the language list when more
     * than one language is available.
     */
    public static boolean firstRun;

    public static int languageIndex = 0;

    /**
     * Current SectionFile. It is replaced by loadPortalInfo and loadGameText, and getSection calls
     * for hints, story and pages use whichever file it holds last.
     */
    public static SectionFile textLoader = null;

    /**
     * Turned on by loadPortalInfo when the current language has a non-empty demo message. It adds
     * the "demo" record suffix, hides the community row and blocks level starts.
     */
    public static boolean demoMode = false;

    public static String demoMessage;

    public static String demoUrl;

    public static String portalUrl = null;

    public static String portalLabel = null;

    public static boolean hasPortal = false;

    private static String communityUrl = null;

    private static String portalHint;

    private static String portalDetail;

    /**
     * saveTimestamp, saveSessionId and saveChecksum are stored in record 2 as a long and two ints,
     * and buildSessionKey writes them as 32 hex digits.
     */
    public static long saveTimestamp = 0L;

    public static int saveSessionId = 0;

    public static int saveChecksum = 0;

    /**
     * 48-bit state of nextLcg, seeded from the clock at class load.
     */
    private static long lcgState = System.currentTimeMillis();

    /**
     * Sets up the canvas for a new run. Image and bundle tables are sized here, and nextScreen 1
     * differs from the starting currentScreen of 0, so the first loop pass loads screen 1.
     */
    public BonkGame(BonksReturn owner) {
        setFullScreenMode(true);
        midlet = owner;
        random = new Random();
        random.setSeed(System.currentTimeMillis());

        // saveTimestamp is static and stays 0 only until the first construction or a loaded record
        // 2 sets it, so later constructions keep the same values.
        if (saveTimestamp == 0L) {
            saveTimestamp = System.currentTimeMillis();
            saveChecksum = random.nextInt();
        }

        images = new Image[56];
        imageNames = new String[56];
        animations = new int[4][][];
        frames = new long[4][];
        nextScreen = 1;
        // a game picked again from the launcher starts over from what the last run left
        exitRequested = false;
        skipPressed = false;
        titleImageId = -1;
        introImages = new Image[15];
        introIndex = 0;
        saveData = null;
    }

    /**
     * Reads record 1 into the settings and record 2 into the session fields, or writes default
     * settings when record 1 is missing or empty.
     */
    public final void loadSettings() {
        resourceLoader = new ResourceLoader();

        // The suffix is appended once, so the next pick keeps the same record store.
        if (demoMode && !ResourceLoader.storeSuffix.endsWith("demo")) {
            ResourceLoader.storeSuffix = String.valueOf(ResourceLoader.storeSuffix) + "demo";
        }

        byte[] data;
        // Record 1 layout: byte 0 hints flag, byte 2 volume level, byte 3 language index; byte 1
        // is written as 0 and never read.
        if ((data = resourceLoader.loadRecord(1)) != null && data.length != 0) {
            hintsEnabled = data[0] == 1 ? true : false;
            soundVolumeLevel = data[2];
            languageIndex = data[3];

            // A missing or short record 2 throws inside the try below, and the exception leaves
            // whichever session fields were already read.
            byte[] sessionData = resourceLoader.loadRecord(2);

            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(sessionData));
                saveTimestamp = dis.readLong();
                saveSessionId = dis.readInt();
                saveChecksum = dis.readInt();
                dis.close();
            } catch (Exception ignored) {}

        } else {
            // Defaults: hints on and volume level 3. firstRun is set so screen 3 can offer the
            // language list.
            data = new byte[4];
            hintsEnabled = true;
            data[0] = (byte)(hintsEnabled ? 1 : 0);
            soundVolumeLevel = 3;
            data[2] = soundVolumeLevel;
            firstRun = true;
            data[3] = 0;

            resourceLoader.saveRecord((byte)1, data);
        }

        resourceLoader = null;
    }

    /**
     * Writes the same four-byte record 1 layout that loadSettings reads.
     */
    public final void saveSettings() {
        byte[] data = new byte[4];
        data[2] = soundVolumeLevel;
        data[0] = (byte)(hintsEnabled ? 1 : 0);
        data[3] = (byte) languageIndex;
        resourceLoader = new ResourceLoader();
        resourceLoader.saveRecord((byte)1, data);
        resourceLoader = null;
    }

    /**
     * Prepares story layout 1..6 and shows its first page. Each page pairs a text id with one of
     * the three story images, and pendingPages counts the pages still to come. layoutId must be
     * 1..6; otherwise storyIds[0] stays 0 and run reads text index -1.
     */
    public final void startStory() {
        textScrolling = false;
        // loadImage returns an existing slot for a path already loaded, so reopening a story does
        // not use up more of the 56 slots.
        byte backId = loadImage("/cbb1");
        backImage = images[backId];
        byte panelId = loadImage("/cbd1");
        panelImage = images[panelId];
        byte cornerId = loadImage("/cbp1");
        cornerImage = images[cornerId];

        storyStep = 0;

        if (layoutId == 1) {
            storyImageIds[0] = cornerId;
            storyImageIds[1] = panelId;
            storyImageIds[2] = backId;
            storyIds[0] = 1;
            storyIds[1] = 2;
            storyIds[2] = 3;
            pendingPages = 3;
            loadBackground(1);
        } else if (layoutId == 2) {
            storyImageIds[0] = panelId;
            storyImageIds[1] = backId;
            storyImageIds[2] = panelId;
            storyImageIds[3] = backId;
            storyIds[0] = 4;
            storyIds[1] = 5;
            storyIds[2] = 6;
            storyIds[3] = 7;
            pendingPages = 4;
            loadBackground(1);
        } else if (layoutId == 3) {
            storyImageIds[0] = backId;
            storyImageIds[1] = panelId;
            storyImageIds[2] = backId;
            storyImageIds[3] = panelId;
            storyImageIds[4] = backId;
            storyIds[0] = 8;
            storyIds[1] = 9;
            storyIds[2] = 10;
            storyIds[3] = 11;
            storyIds[4] = 12;
            pendingPages = 5;
            loadBackground(2);
        } else if (layoutId == 4) {
            storyImageIds[0] = backId;
            storyImageIds[1] = panelId;
            storyImageIds[2] = backId;
            storyImageIds[3] = panelId;
            storyImageIds[4] = backId;
            storyIds[0] = 13;
            storyIds[1] = 14;
            storyIds[2] = 15;
            storyIds[3] = 16;
            storyIds[4] = 17;
            pendingPages = 5;
            loadBackground(3);
        } else if (layoutId == 5) {
            storyImageIds[0] = backId;
            storyImageIds[1] = panelId;
            storyImageIds[2] = panelId;
            storyImageIds[3] = backId;
            storyIds[0] = 18;
            storyIds[1] = 19;
            storyIds[2] = 20;
            storyIds[3] = 21;
            pendingPages = 4;
            loadBackground(4);
        } else if (layoutId == 6) {
            storyImageIds[0] = cornerId;
            storyImageIds[1] = backId;
            storyImageIds[2] = cornerId;
            storyImageIds[3] = backId;
            storyImageIds[4] = panelId;
            storyImageIds[5] = backId;
            storyImageIds[6] = panelId;
            storyImageIds[7] = backId;
            storyIds[0] = 22;
            storyIds[1] = 23;
            storyIds[2] = 24;
            storyIds[3] = 25;
            storyIds[4] = 26;
            storyIds[5] = 27;
            storyIds[6] = 28;
            storyIds[7] = 29;
            pendingPages = 8;
            loadBackground(1);
        }

        // The first page is shown at once, so storyStep becomes 1 and pendingPages drops to one
        // less than the page count; layout 1 leaves 2 pages to go.
        storyStep++;
        pendingPages--;
        needsRedraw = true;
    }

    /**
     * Frees the three story images and resets every story field, so a later startStory starts from
     * a clean state.
     */
    public final void endStory() {
        unloadImage("/cbb1");
        backImage = null;
        unloadImage("/cbd1");
        panelImage = null;
        unloadImage("/cbp1");
        cornerImage = null;
        layoutId = 0;
        pendingPages = 0;
        needsRedraw = false;
        textScrolling = false;
        storyStep = 0;

        for (int i = 0; i < 8; i++) {
            storyIds[i] = 0;
            storyImageIds[i] = 0;
        }
    }

    /**
     * Stores progress in record 4 and updates the score table in record 3. It runs before a level
     * loads and on the end screens 8 and 11. worldId 9 only updates best times, and a switch to
     * screen 11 skips the progress record.
     */
    public final void saveProgress() {
        if (worldId != 9 && nextScreen != 11) {
            // A record loaded shorter than two bytes is replaced by a fresh eleven-byte buffer.
            if (saveData == null || saveData.length < 2) {
                saveData = new byte[11];
            }

            // Record 4 holds world, stage, lives, score as four bytes low byte first, maxHearts,
            // strength, messageId and hearts. continueGame reads it back at the same offsets.
            saveData[0] = worldId;
            saveData[1] = stageId;
            saveData[2] = player.lives;
            saveData[3] = (byte)(score & 255);
            saveData[4] = (byte)(score >> 8 & 255);
            saveData[5] = (byte)(score >> 16 & 255);
            saveData[6] = (byte)(score >> 24 & 255);
            saveData[7] = player.maxHearts;
            saveData[8] = player.strength;
            saveData[9] = messageId;
            saveData[10] = player.hearts;

            resourceLoader.saveRecord((byte)4, saveData);
        }

        byte[] scores;
        // Record 3 holds eight ints: four score slots, then best times for world 9 stages 1..4. A
        // missing or short record starts from zeros.
        if ((scores = resourceLoader.loadRecord(3)) == null || scores.length < 32) {
            scores = new byte[32];
        }

        newHighScore = false;

        if (worldId != 9) {
            // Scores enter the table only when the game ends on screen 8 or 11, not on every level
            // change.
            if (nextScreen == 11 || nextScreen == 8) {
                // the four score slots are kept in descending order
                for (byte b = 0; b < 4; b++) {
                    int stored = resourceLoader.readIntAt(scores, b * 4);
                    if (score > stored) {
                        if (b == 0) {
                            newHighScore = true;
                        }

                        if (b < 3) {
                            // Shifts the lower slots down one place before writing. With 500, 300,
                            // 200, 100 and a score of 250, b is 2, the four bytes at 8 move to 12,
                            // and the table becomes 500, 300, 250, 200.
                            System.arraycopy(scores, b * 4, scores, (b + 1) * 4, (4 - b - 1) * 4);
                        }

                        newRecord = score;
                        System.arraycopy(resourceLoader.intToBytes(score), 0, scores, b * 4, 4);
                        break;
                    }
                }
            }
        } else {
            // bonus stages keep their best time after the four score slots
            int slot = 4 + stageId - 1;
            int best = resourceLoader.readIntAt(scores, slot * 4);
            // A stored 0 means no time yet, so the first finish is always a record.
            if (elapsedSeconds < best || best == 0) {
                newHighScore = true;
                newRecord = elapsedSeconds;
                // score takes the time so the end screens show it.
                score = newRecord;
                System.arraycopy(resourceLoader.intToBytes(elapsedSeconds), 0, scores, slot * 4, 4);
            }
        }

        resourceLoader.saveRecord((byte)3, scores);
    }

    /**
     * Loads bundle i only while frames[i] is null. Errors leave the arrays null or partly
     * filled.
     */
    public final void loadBundle(int i) {
        // frames[i] doubles as the loaded flag, so a bundle is read once until run clears the
        // tables on exit.
        if (frames[i] == null) {
            if (resourceLoader == null) {
                resourceLoader = new ResourceLoader();
            }

            try {
                InputStream is = resourceLoader.openResource(new StringBuffer(bundlePaths[i]).append("d.dat").toString());
                // The file starts with a count of frames, each stored as two big-endian ints.
                long[] frameTable = new long[resourceLoader.readIntBE(is)];

                int j = 0;
                while (j < frameTable.length) {
                    // Java evaluates the left read first, so the first int becomes the high 32
                    // bits.
                    frameTable[j++] = (long)resourceLoader.readIntBE(is) << 32 | (long)resourceLoader.readIntBE(is);
                }

                frames[i] = frameTable;
                is.close();
            } catch (Exception ignored) {}

            try {
                InputStream is = resourceLoader.openResource(new StringBuffer(bundlePaths[i]).append(".dat").toString());
                // The row count is stored negated.
                int rows = -resourceLoader.readIntBE(is);
                int[][] animTable = new int[rows][1];
                // row starts at -1, so the first value after the count must be negative; it sizes
                // row 0 before any value is stored.
                int row = -1;

                int col = 0;
                int j;
                // each row ends with a negative value giving the length of the next row
                while (row < animTable.length - 1) {
                    for (; (j = resourceLoader.readIntBE(is)) >= 0; animTable[row][col++] = j) {
                        ;
                    }

                    row++;
                    col = 0;
                    animTable[row] = new int[-j];
                }

                animations[i] = animTable;
                is.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Looks up path among the loaded names first, then loads it into the first free slot. "/p2"
     * becomes "/a/p2.png". All 56 slots in use gives -1. A failed load still returns the free
     * slot, whose image stays null.
     */
    public final byte loadImage(String path) {
        byte loaded = 0;
        byte index = -1;

        byte i;
        for (i = 0; i < images.length; i++) {
            if (imageNames[i] != null && path.equals(imageNames[i])) {
                index = i;
                loaded = 1;
                break;
            }
        }

        if (loaded == 0) {
            for (i = 0; i < images.length; i++) {
                if (imageNames[i] == null) {
                    index = i;
                    try {
                        images[i] = Image.createImage(new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).append(".png").toString());
                        imageNames[i] = path;
                        loaded = 1;
                    } catch (Exception ignored) {}
                    break;
                }
            }
        }

        return index;
    }

    public final void setLeftSoftKey(byte key) {
        leftSoftKeyId = key;
    }

    public final void setRightSoftKey(byte key) {
        rightSoftKeyId = key;
    }

    /**
     * Frees the first slot named path; a null path or unknown name does nothing.
     */
    public final void unloadImage(String path) {
        if (path != null) {
            for (byte i = 0; i < images.length; i++) {
                if (imageNames[i] != null && path.equals(imageNames[i])) {
                    images[i] = null;
                    imageNames[i] = null;
                    break;
                }
            }
        }
    }

    /**
     * Reads the speed table, then level file "H" + world + level, and builds the player, enemies,
     * boss, items, triggers and tile layers. It then sets the vertical layer offsets, levelHeight,
     * cameraMaxX and the background. A failed read is ignored, and the arrays stay as far as they
     * were filled.
     */
    private final void loadLevel(byte world, byte level) {
        triggerFired = false;
        InputStream is = null;
        DataInputStream dis = null;
        String[] segmentNames = null;
        short[] segmentParallax = null;
        int[] speeds = null;
        byte[] hitPoints = null;

        if (resourceLoader == null) {
            resourceLoader = new ResourceLoader();
        }

        int j;
        try {
            // sp.dat: a count byte, then per entry one hit-point byte and two speed ints; entry n
            // uses speeds[2n] and speeds[2n + 1].
            dis = new DataInputStream(resourceLoader.openResource("sp.dat"));
            int count = dis.readByte();
            speeds = new int[count * 2];
            hitPoints = new byte[count];

            j = 0;
            while (j < count) {
                hitPoints[j] = dis.readByte();
                speeds[j * 2] = dis.readInt();
                speeds[j * 2 + 1] = dis.readInt();
                ++j;
            }

            dis.close();
        } catch (Exception ignored) {}

        projectileSpeedX = speeds[26];
        projectileSpeedY = speeds[27];
        shotHitLimit = hitPoints[8];
        shotSpeedX = speeds[16];
        shotSpeedY = speeds[17];

        System.gc();

        try {
            is = resourceLoader.openResource(new StringBuffer().append("H").append(world).append(level).toString());
            segmentCount = (byte)(is.read() & 255);
            segments = new TileLayer[segmentCount];
            segmentNames = new String[segmentCount];
            segmentParallax = new short[segmentCount];

            for (byte i = 0; i < segmentCount; i++) {
                // Each segment is a three-character name followed by a short parallax factor.
                segmentNames[i] = new StringBuffer().append("").append((char)is.read()).append((char)is.read()).append((char)is.read()).toString();
                segmentParallax[i] = resourceLoader.readShort(is);
            }

            if (player == null) {
                player = new Player2(this);
            }

            // positions are 16.16 fixed point, map units are 16 pixels
            player.xPos = resourceLoader.readShort(is) * 16 << 16;
            player.yPos = resourceLoader.readShort(is) * 16 << 16;
            player.setState((byte)2);
            player.facing = 1;
            player.maxSpeedX = speeds[0];
            player.maxSpeedX = 170000;
            player.maxSpeedY = speeds[1];
            player.carried = null;
            player.resetFrame();
            // Each enemy record is a kind byte, then x and y shorts in 16 px map units.
            enemyCount = (byte)(is.read() & 255);
            enemies = new Enemy[enemyCount];
            Enemy e = null;

            for (byte i = 0; i < enemyCount; i++) {
                byte kindByte = (byte)(is.read() & 255);
                // The low seven bits minus one give the kind, and the top bit clear means facing
                // 1. A byte of 0x83 is -125 as a signed byte, so facing is 0 and k is 2. Kind k
                // reads sp.dat entry k + 1.
                int k = (kindByte & 127) - 1;
                if (k >= 15) {
                    boss = new Trap(k, this);
                    boss.facing = kindByte > 0 ? (byte) 1 : (byte) 0;
                    boss.moveDir = boss.facing;
                    boss.enemyType = k;
                    boss.maxHits = hitPoints[k + 1];
                    boss.maxSpeedX = speeds[(k + 1) * 2];
                    boss.maxSpeedY = speeds[(k + 1) * 2 + 1];
                    boss.xPos = resourceLoader.readShort(is) * 16 << 16;
                    boss.yPos = resourceLoader.readShort(is) * 16 << 16;
                    boss.state = 0;
                    --enemyCount;
                } else {
                    e = new Enemy(this);
                    e.facing = kindByte > 0 ? (byte) 1 : (byte) 0;
                    e.moveDir = e.facing;
                    e.enemyType = k;
                    e.hitLimit = hitPoints[k + 1];
                    e.maxSpeedX = speeds[(k + 1) * 2];
                    e.maxSpeedY = speeds[(k + 1) * 2 + 1];
                    e.xPos = resourceLoader.readShort(is) * 16 << 16;
                    e.yPos = resourceLoader.readShort(is) * 16 << 16;
                    e.state = 0;
                    enemies[i] = e;
                }
            }

            itemCount = (byte)(is.read() & 255);
            items = new Sprite[itemCount];
            Sprite item = null;

            for (byte i = 0; i < itemCount; i++) {
                item = new Sprite(this);
                item.state = 0;
                // Item type bytes of 33 and up hold a spawn type: byte 46 gives 45, nextType 13,
                // which is then changed to 7.
                item.enemyType = (byte)(is.read() & 255) - 1;
                if (item.enemyType >= 32) {
                    item.nextType = item.enemyType - 32;
                    item.enemyType = 0;
                    if (item.nextType == 13) {
                        item.nextType = 7;
                    }
                }

                item.xPos = resourceLoader.readShort(is) * 16 << 16;
                item.yPos = resourceLoader.readShort(is) * 16 << 16;
                items[i] = item;
            }

            triggerCount = (byte)(is.read() & 255);
            triggers = new Trigger[triggerCount];
            Trigger t = null;

            for (byte i = 0; i < triggerCount; i++) {
                // Trigger record: x and y shorts, then kind, target world and target stage bytes.
                t = new Trigger(player);
                short tx = resourceLoader.readShort(is);
                short ty = resourceLoader.readShort(is);
                t.x = tx * 16 << 16;
                t.y = ty * 16 << 16;
                t.kind = (byte)(is.read() & 255);
                t.world = (byte)(is.read() & 255);
                t.stage = (byte)(is.read() & 255);
                triggers[i] = t;
            }

            is.close();
        } catch (Exception ignored) {}

        resourceLoader = null;

        System.gc();
        short cumulativeOffset = 0;

        short currentSegOffset = 0;

        // relativeY starts as a running row count: each segment begins below the rows of the ones
        // before it. The segment named "L" + world + level becomes currentSegment. For levels 1-2,
        // 1-3, 1-4, 9-2 and 9-3 the running count is set to -7 or -4 right after it, so later
        // segments are placed from that value.
        for (byte i = 0; i < segmentCount; i++) {
            segments[i] = new TileLayer(segmentNames[i], segmentParallax[i], this);
            if (i > 0) {
                currentSegOffset += segments[i - 1].rowCount;
            }

            segments[i].relativeY = currentSegOffset;
            if (segmentNames[i].toString().equals(new StringBuffer().append("L").append(world).append(level).toString())) {
                if (world == 1 && level == 2) {
                    currentSegOffset = -7;
                }

                if (world == 1 && level == 3) {
                    currentSegOffset = -7;
                }

                if (world == 1 && level == 4) {
                    currentSegOffset = -7;
                }

                if (world == 9 && level == 2) {
                    currentSegOffset = -4;
                }

                if (world == 9 && level == 3) {
                    currentSegOffset = -4;
                }

                currentSegment = segments[i];
                cumulativeOffset = currentSegOffset;
            }

            segmentNames[i] = null;
        }

        // Row counts are made relative to the current segment and then turned into pixels. With
        // layers of 10 and 5 rows and the second one current, offsets 0 and 10 become -160 and 0
        // px.
        for (byte i = 0; i < segmentCount; i++) {
            segments[i].relativeY -= cumulativeOffset;
            segments[i].relativeY *= 16;
        }

        // levelHeight is the pixel position where the last segment's rows end. updateCamera uses it
        // as the lower limit of the view.
        levelHeight = (short)(segments[segmentCount - 1].relativeY + segments[segmentCount - 1].rowCount * 16);
        // Shift binds looser than subtraction, so the level width minus the screen width is
        // converted to 16.16: 100 columns on a 176 px screen gives 1424 px.
        cameraMaxX = currentSegment.colCount * 16 - screenWidth << 16;
        worldId = world;
        stageId = level;
        chooseBackground();
        if (player != null) {
            // colCount * 16 << 15 is half the level width in 16.16, so a player starting in the
            // right half faces 0.
            player.facing = player.xPos > currentSegment.colCount * 16 << 15 ? (byte) 0 : (byte) 1;
        }

        System.gc();
        // -999 is far from any real camera position, so the first level paint shifts the old
        // buffer fully away.
        lastDrawX = -999;
        lastDrawY = -999;
        cameraX = 0;
    }

    /**
     * Loads the world picture only when the id changes or none is cached; a failed load leaves
     * worldBackground null, and paint then fills a plain colour.
     */
    private void loadBackground(int backgroundId) {
        if (worldBackground == null || backgroundId != currentBackground) {
            currentBackground = backgroundId;

            try {
                String path = new StringBuffer().append("/").append(worldCodes[backgroundId - 1]).append("bg.png").toString();
                worldBackground = Image.createImage(new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).toString());
            } catch (Exception ignored) {}
        }
    }

    /**
     * World 2 uses background 2, world 3 uses 3, world 5 uses 4, and every other world, including
     * 0 and 9, uses 1.
     */
    private void chooseBackground() {
        int i = 1;

        if (worldId == 2) {
            i = 2;
        } else if (worldId == 3) {
            i = 3;
        } else if (worldId == 5) {
            i = 4;
        }

        loadBackground(i);
    }

    /**
     * Called on the level-end tile: the next stage of this world, or stage 1 of the next world when
     * this one has no more. The caller's switch to screen 7 loads it; one stage fewer is to go.
     */
    public final void finishLevel() {
        // both floor probes can stand on the level end: the first one leaves the level
        if (!screenReady) {
            return;
        }
        stageId++;
        // A missing level file ends the world: stage 5 of world 1 with no "H15" continues at world
        // 2 stage 1.
        if (new ResourceLoader().readResource(new StringBuffer().append("H").append(worldId).append(stageId).toString()) == null) {
            worldId++;
            stageId = 1;
        }
        messageId--;
    }

    public static final void addScore(int s) {
        score += s;
    }

    /**
     * Marks free slots as state 99 and returns one of them. The loop has no break, so the highest
     * free index is returned, or -1 when all five are busy.
     */
    public final int findFreeSlot() {
        byte i = -1;

        for (byte j = 0; j < 5; j++) {
            if (sprites[j] == null || sprites[j].state == 99) {
                if (sprites[j] == null) {
                    sprites[j] = new Sprite(this);
                }

                sprites[j].state = 99;
                i = j;
            }
        }

        return i;
    }

    /**
     * Fills the first free bullet slot; when all five are busy, nothing spawns.
     */
    public final void spawnProjectile(int x, int y, byte type) {
        Enemy e = null;

        for (byte i = 0; i < 5; i++) {
            // state 99 marks a free slot
            if (bullets[i] == null || bullets[i].state == 99) {
                if (bullets[i] == null) {
                    bullets[i] = new Enemy(this);
                }

                e = bullets[i];
                e.xPos = x;
                // Non-type-7 projectiles start shifted by randomInt(8) pixels, -7..7, since
                // randomInt may be negative.
                e.yPos = y - (type == 7 ? 0 : randomInt(8) << 16);
                e.state = 0;
                e.enemyType = type;
                e.loopAnimation = type != 7;
                if (type == 7) {
                    // Type 7 shots face 1 when they start left of the player, and launch upward at
                    // their full vertical speed.
                    e.facing = e.xPos < player.xPos ? (byte) 1 : (byte) 0;
                    e.hitLimit = shotHitLimit;
                    e.maxSpeedX = shotSpeedX;
                    e.maxSpeedY = shotSpeedY;
                    e.speedY = -e.maxSpeedY;
                } else {
                    e.facing = randomInt(99) < 50 ? (byte) 0 : (byte) 1;
                    // Type 13 gets maxSpeedY 524288, which is 8 px in 16.16, with no launch and
                    // moveDir -1. Other types get a random launch around the entry 13 bases, in
                    // steps of 4000 and 800.
                    e.maxSpeedY = type == 13 ? 524288 : projectileSpeedY + 4000 * randomInt(8);
                    e.speedY = type == 13 ? 0 : -e.maxSpeedY;
                    e.maxSpeedX = type == 13 ? 0 : projectileSpeedX + 800 * randomInt(8);
                }

                // Type 13 gets moveDir -1, every other type moves in its facing.
                e.moveDir = type == 13 ? (byte) -1 : e.facing;
                e.childSpawned = false;
                break;
            }
        }
    }

    /**
     * Loads a world 0 level as a menu backdrop. The player goes to x 0 and y centerY / 2 in 16.16,
     * so updateCamera computes offsetY as 0 before clamping.
     */
    private final void loadBackdrop(byte level) {
        loadLevel((byte)0, level);
        lastCameraY = -1;
        player.xPos = 0;
        player.yPos = centerY << 15;
        updateCamera();
    }

    /**
     * Plays the next of the three cutscene levels, or exits after the last. Each one starts with a
     * fresh player and runs ten update steps before the first frame.
     */
    private final void playNextCutscene() {
        if (cutsceneIndex >= cutsceneScreens.length) {
            exitRequested = true;
            screenReady = false;
        } else {
            worldId = cutsceneScreens[cutsceneIndex];
            stageId = cutsceneLevels[cutsceneIndex];
            loadBackground(worldId);
            resetPlayer();
            reloadLevel();
            player.yPos += 30;

            for (int i = 0; i < 10; i++) {
                player.animate();
                player.updateAI();
            }

            ++cutsceneIndex;
            // run's screen 104 branch measures its 5000 ms from this time before calling here
            // again.
            stateStartTime = now;
        }
    }

    /**
     * Sets both ids to 18, so run reloads nothing and the level stays in memory behind the dialog.
     */
    private final void openPauseDialog() {
        currentScreen = 18;
        nextScreen = currentScreen;
        setLeftSoftKey((byte)30);
        setRightSoftKey((byte)22);
        bodyTextId = 21;
    }

    /**
     * Loads the screen in nextScreen; only run calls this. For every target except 7 the new
     * screen becomes current at once. For 7, screenReady is left false so run shows the loading
     * picture first.
     */
    private final void applyScreenChange() {
        scrollOffset = 0;
        scrollVelocity = -2;

        if (menuLines != null) {
            for (int i = 0; i < menuLines.length; i++) {
                menuLines[i] = null;
            }

            menuLines = null;
        }

        if (resourceLoader == null) {
            resourceLoader = new ResourceLoader();
        }

        // && binds tighter than ||, so this runs for a switch from 6 to 7 and for any switch to 17
        // or 11. handleInput sets currentScreen 6 before a level start or continue so that this
        // saves first.
        if (currentScreen == 6 && nextScreen == 7 || nextScreen == 17 || nextScreen == 11) {
            playSound((byte)1);
            saveProgress();
            // Power is carried only out of normal worlds; world 9 stages never store it.
            if (player.powerLevel != 0 && worldId != 9) {
                savedPowerup = player.powerLevel;
                savedPowerTimer = player.powerTimer;
            }
        }

        setLeftSoftKey((byte)33);
        setRightSoftKey((byte)33);

        // Built once, on the first switch to a screen above 3, and kept for every later menu.
        if (selectionBarImage == null && nextScreen > 3) {
            int[] middle = new int[] { 105, 105, 129 };
            int[] edge = new int[] { 188, 190, 229 };
            selectionBarImage = Image.createImage(176, 19);
            Graphics g = selectionBarImage.getGraphics();
            g.setColor(middle[0], middle[1], middle[2]);
            g.fillRect(63, 0, 51, 19);

            // both ends fade towards the middle colour
            for (int i = 0; i < 63; i++) {
                // Each step moves 2/126 of the way from the edge colour to the middle colour. The
                // red channel goes from 188 at i 0 to 107 at i 62, next to the flat 105 band that
                // starts at x 63.
                g.setColor(edge[0] + (middle[0] - edge[0]) * i * 2 / 126, edge[1] + (middle[1] - edge[1]) * i * 2 / 126, edge[2] + (middle[2] - edge[2]) * i * 2 / 126);
                g.drawLine(i, 0, i, 19);
                g.drawLine(176 - i, 0, 176 - i, 19);
            }
        }

        switch (nextScreen) {
            case 1:
                iconImageId = loadImage("/l2");
                menuTargetY = centerY;
                menuY = menuTargetY;
                // Loads the language list first; loadPortalInfo(0) then reads demo and portal data
                // for languageIndex.
                loadLanguages();
                loadPortalInfo(0);
                break;
            case 2:
                unloadImage("/l2");
                iconImageId = loadImage("/l1");
                arrowImageId = loadImage("/arrows");
                menuTargetY = centerY;
                menuY = menuTargetY;
                // Settings are read here, before any text loads, so screen 3 knows languageIndex
                // and firstRun.
                loadSettings();
                setVolume(soundVolumeLevel - 1);
                break;
            case 3:
                unloadImage("/l1");
                iconImageId = loadImage("/l0");
                menuTargetY = centerY;
                menuY = menuTargetY;
                loadBackdrop((byte)1);

                if (font == null) {
                    loadFont();
                }

                // Text loads here unless this is a first run with several languages, in which case
                // screen 100 picks the language first.
                if (!firstRun || languageCount <= 1) {
                    if (languageIndex < 0 || languageIndex >= languageCount) {
                        languageIndex = 0;
                    }

                    loadGameText(languageIndex);
                }

                if (player == null) {
                    player = new Player2(this);
                }

                // On screen 3, player.xPos and yPos are plain pixels, not 16.16. The sprite starts
                // above the screen and drops in.
                player.xPos = centerX - 32;
                player.yPos = -30;
                player.setState((byte)14);
                player.animate();
                break;
            case 4: {
                loadBackdrop((byte)1);
                if (resourceLoader == null) {
                    resourceLoader = new ResourceLoader();
                }

                if (titleImageId == -1) {
                    titleImageId = loadImage("/title");
                }

                if (saveData == null) {
                    saveData = resourceLoader.loadRecord(4);
                }

                // Anything but world 1 stage 1 counts as progress that can be continued.
                if (saveData != null && saveData.length >= 2 && (saveData[0] != 1 || saveData[1] != 1)) {
                    canContinue = true;
                } else {
                    canContinue = false;
                }

                // Row ids map to screens in handleInput: 18 to 14, 2 to 10, 33 to 107, 17 to 105,
                // 3 to 5, 4 to 12, 5 to 13 and 6 to the exit dialog 19. Rows 33 and 17 appear only
                // when a community URL or a portal exists.
                Vector items = new Vector(8);
                items.addElement(new Integer(18));
                items.addElement(new Integer(2));
                if (communityUrl != null) {
                    items.addElement(new Integer(33));
                }

                if (hasPortal) {
                    items.addElement(new Integer(17));
                }

                items.addElement(new Integer(3));
                items.addElement(new Integer(4));
                items.addElement(new Integer(5));
                items.addElement(new Integer(6));
                menuFirstItem = 0;
                menuItemCount = items.size();
                menuIds = new int[menuItemCount];

                for (int i = 0; i < menuItemCount; i++) {
                    menuIds[i] = ((Integer)items.elementAt(i)).intValue();
                }

                // On a 208 px tall screen with six rows this is (208 - 120) / 2 + 20 = 64.
                menuTargetY = (screenHeight - menuItemCount * 20 >> 1) + 20;
                menuY = menuTargetY;
                playSound((byte)0);
                setLeftSoftKey((byte)29);
                break;
            }
            case 5:
                loadBackdrop((byte)1);
                menuFirstItem = 0;
                menuItemCount = 4;
                optionTextIds[0] = 9;
                optionTextIds[1] = 7;
                optionTextIds[2] = 8;
                // With a single language, the fourth row, the language choice, is dropped.
                if (languageCount == 1) {
                    --menuItemCount;
                }

                menuTargetY = screenHeight - menuItemCount * 20 >> 1;
                menuY = menuTargetY;
                playSound((byte)0);
                setLeftSoftKey((byte)32);
                setRightSoftKey((byte)31);
                headerTextId = 3;
                break;
            case 7:
                // reloadLevel also loads worldId and stageId and rebuilds the buffers.
                reloadLevel();
                if (savedPowerup != 0 && worldId != 9) {
                    player.powerLevel = savedPowerup;
                    player.powerTimer = savedPowerTimer;
                    savedPowerup = 0;
                    savedPowerTimer = 0;
                }

                stopSound();
                break;
            case 8:
                loadBackdrop((byte)1);
                if (resourceLoader == null) {
                    resourceLoader = new ResourceLoader();
                }

                // Updates the score table. touchRecord(4) and the null saveData make screen 4 read
                // record 4 again next time.
                saveProgress();
                resourceLoader.touchRecord(4);
                resourceLoader = null;
                saveData = null;
                headerTextId = 19;
                menuFirstItem = 24;
                // Rows start at text 24. The third row shows only for a new high score, and
                // texts[25] is set to the score.
                menuItemCount = 3 - (newHighScore ? 0 : 1);
                texts[25] = new StringBuffer().append("").append(score).toString();
                menuTargetY = screenHeight - menuItemCount * 20 >> 1;
                menuY = menuTargetY;
                resetPlayer();
                setLeftSoftKey((byte)29);
                playSound((byte)2);
                break;
            case 9:
                loadBackdrop((byte)1);
                setLeftSoftKey((byte)27);
                setRightSoftKey((byte)28);
                bodyTextId = 51;
                break;
            case 10:
                loadBackdrop((byte)1);
                menuFirstItem = 12;
                menuItemCount = 5;
                menuTargetY = screenHeight - menuItemCount * 20 >> 1;
                menuY = menuTargetY;
                playSound((byte)0);
                setLeftSoftKey((byte)29);
                setRightSoftKey((byte)31);
                headerTextId = 2;
                break;
            case 11:
                loadBackdrop((byte)0);
                headerTextId = 23;
                menuFirstItem = 24;
                menuItemCount = 3 - (newHighScore ? 0 : 1);
                texts[25] = new StringBuffer().append("").append(score).toString();
                menuTargetY = screenHeight - menuItemCount * 20 >> 1;
                // menuY starts at 0, so run slides the list down from the top to its target.
                menuY = 0;
                setLeftSoftKey((byte)29);
                if (resourceLoader == null) {
                    resourceLoader = new ResourceLoader();
                }

                resourceLoader.touchRecord(4);
                saveData = null;
                break;
            case 12:
                loadBackdrop((byte)1);
                showTextMenu(textLoader.getSection("instr"));
                playSound((byte)0);
                setRightSoftKey((byte)31);
                headerTextId = 4;
                break;
            case 13:
                loadBackdrop((byte)1);
                showTextMenu(textLoader.getSection("about"));
                playSound((byte)0);
                setRightSoftKey((byte)31);
                headerTextId = 5;
                break;
            case 14:
                loadBackdrop((byte)1);
                menuFirstItem = canContinue ? 0 : 1;
                menuItemCount = 3 - menuFirstItem;
                menuTargetY = screenHeight - menuItemCount * 20 >> 1;
                menuY = menuTargetY;
                playSound((byte)0);
                headerTextId = 18;
                setLeftSoftKey((byte)29);
                setRightSoftKey((byte)31);
                break;
            case 15:
            case 16: {
                loadBackdrop((byte)1);
                if (resourceLoader == null) {
                    resourceLoader = new ResourceLoader();
                }

                byte[] scores;
                if ((scores = resourceLoader.loadRecord(3)) == null || scores.length < 32) {
                    scores = new byte[32];
                }

                headerTextId = 16;
                int count = 0;

                // Screen 15 lists score slots 0..3; screen 16 lists the world 9 best times in
                // slots 4..7, each prefixed by the stage name texts[12..15].
                for (byte slot = nextScreen == 15 ? (byte) 0 : (byte) 4; slot < (nextScreen == 15 ? 4 : 8); slot++) {
                    ++count;
                    int n = resourceLoader.readIntAt(scores, slot * 4);
                    String s = nextScreen == 15 ? "" : texts[12 + (count - 1)];
                    // Two spaces separate name and value, or one when the name is longer than 12
                    // characters.
                    s = new StringBuffer().append(s).append(s.length() > 12 ? " " : "  ").toString();
                    int minutes = n / 60;
                    int seconds = n % 60;
                    if (nextScreen == 15) {
                        s = new StringBuffer().append(s).append(n).toString();
                    } else {
                        // Times show as minutes:seconds, so 65 s gives "1:05" and 75 s gives
                        // "1:15".
                        s = new StringBuffer().append(s).append(minutes).append(seconds < 10 ? ":0" : ":").append(seconds).toString();
                    }

                    // Results go to texts[34..41]; menuFirstItem points the list at 34 or 38.
                    texts[34 + slot] = s;
                }

                menuFirstItem = nextScreen == 15 ? 34 : 38;
                menuItemCount = nextScreen == 15 ? 4 : 4;
                menuTargetY = screenHeight - menuItemCount * 20 >> 1;
                menuY = menuTargetY;
                playSound((byte)0);
                setRightSoftKey((byte)31);
                break;
            }
            case 17: {
                loadBackdrop((byte)1);
                menuFirstItem = 43;
                menuItemCount = 3 - (newHighScore ? 0 : 1);
                menuTargetY = screenHeight - menuItemCount * 20 >> 1;
                menuY = menuTargetY;
                playSound((byte)0);
                int minutes = elapsedSeconds / 60;
                int seconds = elapsedSeconds % 60;
                // Time as mm:ss in texts[44], so 125 s gives "02:05".
                texts[44] = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(seconds < 10 ? ":0" : ":").append(seconds).toString();
                setLeftSoftKey((byte)29);
                headerTextId = 42;
                break;
            }
            case 25:
                loadIntroImages();
                break;
            case 27:
                startStory();
                scrollVelocity = 0;
                scrollStep = 0;
                setLeftSoftKey((byte)29);
                break;
            case 100:
                loadBackdrop((byte)1);
                menuFirstItem = 0;
                menuItemCount = languageCount;
                // The language list sits 8 px above centre and always opens on row 0.
                menuTargetY = (screenHeight - menuItemCount * 20 >> 1) - 8;
                menuY = menuTargetY;
                menuIndex = 0;
                break;
            case 101:
                loadBackdrop((byte)1);
                setLeftSoftKey((byte)27);
                setRightSoftKey((byte)28);
                bodyTextId = 50;
                break;
            case 102:
                loadBackdrop((byte)1);
                showTextMenu(new String[] { demoMessage });
                playSound((byte)0);
                if (demoUrl != null) {
                    setLeftSoftKey((byte)30);
                }

                setRightSoftKey((byte)31);
                headerTextId = -1;
                break;
            case 103:
                showTextMenu(textLoader.getSection("exitdemo"));
                playSound((byte)0);
                setLeftSoftKey((byte)30);
                headerTextId = -1;
                break;
            case 104:
                playNextCutscene();
                setLeftSoftKey((byte)30);
                break;
            case 105:
                loadBackdrop((byte)1);
                showTextMenu(new String[] { portalLabel });
                playSound((byte)0);
                if (hasPortal) {
                    setLeftSoftKey((byte)30);
                }

                setRightSoftKey((byte)31);
                headerTextId = 17;
                break;
            case 107:
                loadBackdrop((byte)1);
                showTextMenu(new String[] { portalDetail });
                playSound((byte)0);
                setLeftSoftKey((byte)30);
                setRightSoftKey((byte)31);
                headerTextId = 33;
                break;
            default:
                break;
        }

        // Loaded on every switch; loadImage returns the same slot once it is loaded.
        livesImageId = loadImage("/o3");
        if (nextScreen == 7) {
            screenReady = false;
        } else {
            screenReady = true;
            previousScreen = currentScreen;
            currentScreen = nextScreen;
        }

        lastKeyCode = 0;
        pressedKeys = 0;
        // pendingMenuIndex restores a cursor row saved before the switch, such as the main-menu
        // row.
        if (pendingMenuIndex != -1) {
            menuIndex = pendingMenuIndex;
            pendingMenuIndex = -1;
        }

        resourceLoader = null;
    }

    /**
     * Sets up a scrolling text page. Lines are wrapped to the screen width minus 32, and the box
     * is centred for at most 8 lines, so 20 lines place it at (screenHeight - 160) / 2.
     */
    private void showTextMenu(String[] lines) {
        scrollOffset = 16;
        scrollVelocity = 0;
        scrollDirection = 0;
        scrollStep = -1;
        menuLines = wrapTextLines(screenWidth - 18 - 14, lines);
        menuFirstItem = 0;
        menuItemCount = menuLines.length;
        menuTargetY = screenHeight - (menuItemCount > 8 ? 8 : menuItemCount) * 20 >> 1;
        menuY = menuTargetY;
    }

    /**
     * Disposes every object of the level in memory and loads worldId and stageId. The static
     * counts start at 0, so the first call skips the arrays that do not exist yet.
     */
    private void reloadLevel() {
        byte i;
        for (i = 0; i < enemyCount; i++) {
            enemies[i].dispose();
            enemies[i] = null;
        }

        for (i = 0; i < triggerCount; i++) {
            triggers[i].detach();
            triggers[i] = null;
        }

        for (i = 0; i < itemCount; i++) {
            items[i].dispose();
            items[i] = null;
        }

        for (i = 0; i < segmentCount; i++) {
            segments[i].clear();
            segments[i] = null;
        }

        if (boss != null) {
            boss.dispose();
            boss = null;
        }

        if (bullets == null) {
            bullets = new Enemy[5];
        } else {
            for (i = 0; i < 5; i++) {
                if (bullets[i] != null) {
                    bullets[i].dispose();
                    bullets[i] = null;
                }
            }
        }

        if (sprites == null) {
            sprites = new Sprite[5];
        } else {
            for (i = 0; i < 5; i++) {
                if (sprites[i] != null) {
                    sprites[i].dispose();
                    sprites[i] = null;
                }
            }
        }

        enemies = null;
        triggers = null;
        items = null;
        currentSegment = null;
        segments = null;
        freezeWorld = false;
        loadLevel(worldId, stageId);
        if (bufferA == null) {
            System.gc();
            // Buffers are at most 320 px tall; paint fills the rest of a taller screen with black.
            int height = screenHeight > 320 ? 320 : screenHeight;
            bufferA = Image.createImage(screenWidth, height);
            bufferB = Image.createImage(screenWidth, height);
        }

        lastCameraY = -1;
        updateCamera();
        heartImageId = loadImage("/o2");
        bonusImageId = loadImage("/e13");
        iconImageId = loadImage("/o0");
        addScore(0);
    }

    /**
     * Frees every image except names containing "/p" or "/arrows", then asks for garbage
     * collection.
     */
    private final void unloadAllImages() {
        for (byte i = 0; i < images.length; i++) {
            if (imageNames[i] != null && imageNames[i].indexOf("/p") == -1 && imageNames[i].indexOf("/arrows") == -1) {
                unloadImage(imageNames[i]);
            }
        }

        System.gc();
    }

    /**
     * A second start of the same thread throws IllegalThreadStateException, which is ignored, so
     * repeated calls leave one loop running.
     */
    public final void startGameLoop() {
        if (gameThread == null) {
            gameThread = new Thread(this);
        }

        try {
            gameThread.start();
        } catch (IllegalThreadStateException ignored) {}
    }

    /**
     * Places the camera from the player position, applies shake and clamps, moves the other layers
     * by parallax, and recomputes vertical layer offsets only when offsetY changed.
     */
    private final void updateCamera() {
        cameraDirty = false;
        currentSegment.scrollX = player.xPos + (-centerX << 16);
        // Keeps the player centerY / 2 px below the top: a player at y 300 with centerY 104 gives
        // offsetY -248.
        currentSegment.offsetY = (short)(-(player.yPos >> 16) + (centerY >> 1));
        if (shakeFrames != 0) {
            // randomInt(2) yields -1, 0 or 1, so the sign is + unless it is 0, and the jitter is
            // up to 7 px either way.
            currentSegment.scrollX += (randomInt(2) != 0 ? 1 : -1) * (randomInt(8) << 16);
            --shakeFrames;
        }

        // cameraMaxX is 0 or less for levels narrower than the screen, and then no right clamp
        // applies.
        if (currentSegment.scrollX > cameraMaxX && cameraMaxX > 0) {
            currentSegment.scrollX = cameraMaxX;
        }

        // Keeps the level's bottom edge from rising above the screen bottom.
        if (currentSegment.offsetY + levelHeight < screenHeight) {
            currentSegment.offsetY = (short)(screenHeight - levelHeight);
        }

        // Only when segment 0 is the current layer is the view kept from scrolling above its top.
        if (segments[0] == currentSegment && currentSegment.offsetY > 0) {
            currentSegment.offsetY = 0;
        }

        int delta = currentSegment.scrollX - cameraX;

        TileLayer seg;
        // other layers scroll by their parallax factor (1/128 units)
        for (byte i = 0; i < segmentCount; i++) {
            if ((seg = segments[i]) != currentSegment) {
                // With parallax 64, a 4 px camera move shifts that segment 2 px.
                seg.scrollX += delta * seg.parallax >> 7;
            }

            // Layers are never scrolled to the left of their start.
            if (seg.scrollX < 0) {
                seg.scrollX = 0;
            }

            if (lastCameraY != currentSegment.offsetY) {
                seg.offsetY = (short)(currentSegment.offsetY + seg.relativeY);
            }
        }

        seg = segments[0];
        if (lastCameraY != currentSegment.offsetY) {
            short top = seg.offsetY;
            short rows = seg.rowCount;
            if (top > 0) {
                // copiesAbove is how many copies of segment 0 fit above its top, rounded up. A
                // top of 70 with 4 rows (64 px) gives 2.
                copiesAbove = top / (rows * 16);
                if (top - copiesAbove * rows * 16 > 0) {
                    ++copiesAbove;
                }
            } else {
                copiesAbove = 0;
            }
        }

        lastCameraY = currentSegment.offsetY;
        cameraX = currentSegment.scrollX;
    }

    /**
     * Gives the player 2 of 2 hearts, strength 3 and 3 lives with no power, and clears score,
     * timer, coins, key delay and every shown-hint flag.
     */
    public final void resetPlayer() {
        if (player != null) {
            player.maxHearts = 2;
            player.strength = 3;
            player.hearts = 2;
            player.heartFill = 2;
            player.lives = 3;
            player.setPowerLevel((byte)0);
            player.resetFrame();
            savedPowerup = 0;
            savedPowerup = 0;
        }

        score = 0;
        elapsedSeconds = 0;
        keyDelay = 0;
        coinCount = 0;

        for (int i = 0; i < hintShown.length; i++) {
            hintShown[i] = false;
        }
    }

    /**
     * Runs on the loop thread after each frame. A -7 key takes the back path. Any other key takes
     * the movement and cursor path, unless it is -6 or fire off the level screen, which take the
     * select path. Screen switches are requested here and carried out by run.
     */
    private final void handleInput() {
        if (!screenReady) {
            return;
        }

        // Screen 26 restarts play: it resets the counters and takes the 6 to 7 route, so progress
        // is saved before the level reloads.
        if (currentScreen == 26) {
            try {
                if (player != null) {
                    player.resetFrame();
                    savedPowerup = 0;
                    savedPowerup = 0;
                }

                score = 0;
                elapsedSeconds = 0;
                keyDelay = 0;
                coinCount = 0;
                lastKeyCode = 0;
                nextScreen = 7;
                currentScreen = 6;
            } catch (Exception ignored) {}
        }

        if (lastKeyCode != 0) {
            switch (currentScreen) {
                case 3:
                    lastKeyCode = 0;
                    // On screen 3 a key counts only once the logo has reached its place.
                    if (menuY >= menuTargetY) {
                        skipPressed = true;
                    }
                    break;
                case 7:
                    // A finished coin stage moves to the results screen 17 once the player's stun
                    // timer is back to 0.
                    if (worldId == 9 && stageId == 4 && coinCount >= 10 && player.stunTimer == 0) {
                        lastKeyCode = 0;
                        nextScreen = 17;
                        screenReady = false;
                        break;
                    }

                    // With the world frozen in player state 32, a key press in world 9 returns to
                    // the level list. Elsewhere it restores the player only if lives remain:
                    // hearts back up to maxHearts, fill 2 and 60 frames of grace.
                    if (freezeWorld && player.state == 32) {
                        lastKeyCode = 0;
                        if (worldId == 9) {
                            resetPlayer();
                            nextScreen = 10;
                            screenReady = false;
                            return;
                        }

                        if (player.lives != 0) {
                            player.state = 2;
                            player.invincibleTimer = 60;
                            freezeWorld = false;
                            player.hearts = player.maxHearts;
                            player.heartFill = 2;
                            keyDelay = 0;
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        if (lastKeyCode != -6 && ((pressedKeys & 8) == 0 || currentScreen == 7)) {
            if (lastKeyCode == -7) {
                switch (currentScreen) {
                    // The options screen saves its settings on the way out, then returns to the
                    // main menu like the cases below.
                    case 5:
                        saveSettings();
                        // falls through
                    case 10:
                    case 14:
                        screenReady = false;
                        nextScreen = 4;
                        pendingMenuIndex = lastMenuIndex;
                        break;
                    case 7:
                        openPauseDialog();
                        break;
                    case 9:
                        nextScreen = previousScreen;
                        break;
                    case 12:
                    case 13:
                    case 102:
                    case 105:
                    case 107:
                        screenReady = false;
                        nextScreen = 4;
                        pendingMenuIndex = lastMenuIndex;
                        break;
                    case 15:
                        screenReady = false;
                        nextScreen = 14;
                        break;
                    case 16:
                        nextScreen = 10;
                        pendingMenuIndex = lastLevelIndex;
                        break;
                    case 18:
                        // The first -7 switches the dialog to text 52, and a second -7 returns it
                        // to text 21.
                        if (bodyTextId == 52) {
                            openPauseDialog();
                            break;
                        }

                        setLeftSoftKey((byte)27);
                        setRightSoftKey((byte)28);
                        bodyTextId = 52;
                        break;
                    case 19:
                        // Returns to the main menu in place; both ids are 4, so nothing reloads.
                        currentScreen = 4;
                        nextScreen = currentScreen;
                        setLeftSoftKey((byte)29);
                        setRightSoftKey((byte)33);
                        break;
                    case 101:
                        soundEnabled = false;
                        nextScreen = 4;
                        screenReady = false;
                        break;
                    default:
                        break;
                }

                lastKeyCode = 0;
                if (nextScreen != currentScreen) {
                    screenReady = false;
                }
            } else {
                switch (currentScreen) {
                    case 4:
                    case 5:
                    case 10:
                    case 14:
                    case 100: {
                        int keys = pressedKeys;
                        // Up on the first row wraps to the last row, and down on the last row
                        // wraps to the first.
                        if ((pressedKeys & 4) != 0) {
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = menuItemCount - 1;
                            }
                            pressedKeys &= ~4;
                        }

                        if ((pressedKeys & 16) != 0) {
                            if (menuIndex < menuItemCount - 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                            pressedKeys &= ~16;
                        }

                        if (currentScreen == 4) {
                            // On the main menu, an up or down press makes the player sprite beside
                            // the menu walk for walkTimer frames. With the cursor on the last row,
                            // powerup is set to 1; on any other row it is 0.
                            if ((keys & 20) != 0) {
                                walkTimer = 6;
                                if (menuIndex == menuItemCount - 1) {
                                    player.setState((byte)4);
                                    player.animate();
                                    player.powerLevel = 1;
                                    player.setState((byte)2);
                                } else {
                                    player.powerLevel = 0;
                                }
                            }

                            if ((keys & 8) != 0) {
                                walkTimer = 0;
                            }
                        }
                        break;
                    }
                    case 7:
                        // Movement is ignored while a trigger has fired, and in an unfrozen world
                        // while the player is in state 40 or keyDelay is running.
                        if (!freezeWorld && (player.state == 40 || keyDelay != 0) || triggerFired) {
                            break;
                        }

                        if ((pressedKeys & 4) != 0) {
                            switch (player.state) {
                                case 2:
                                case 4:
                                    player.setState((byte)48);
                                    break;
                                case 10:
                                case 34:
                                case 46:
                                    // In states 10, 34 and 46, holding the direction opposite to
                                    // facing turns the player before it enters state 10.
                                    if ((pressedKeys & 1) != 0 && player.facing == 1 || (pressedKeys & 2) != 0 && player.facing == 0) {
                                        player.facing = (pressedKeys & 1) != 0 ? (byte) 0 : (byte) 1;
                                    }
                                    player.setState((byte)10);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Left sets facing 0 and moveDir 0, except that state 6 keeps its moveDir
                        // and state 42 returns before anything changes. Right mirrors this with 1.
                        if ((pressedKeys & 1) != 0) {
                            switch (player.state) {
                                case 2:
                                    player.setState((byte)4);
                                    break;
                                case 34:
                                case 46:
                                    if (player.facing == 1) {
                                        player.setState((byte)10);
                                    }
                                    break;
                                case 42:
                                    return;
                                default:
                                    break;
                            }

                            player.facing = 0;
                            if (player.state != 6) {
                                player.moveDir = 0;
                            }
                        } else if ((pressedKeys & 2) != 0) {
                            switch (player.state) {
                                case 2:
                                    player.setState((byte)4);
                                    break;
                                case 34:
                                case 46:
                                    if (player.facing == 0) {
                                        player.setState((byte)10);
                                    }
                                    break;
                                case 42:
                                    return;
                                default:
                                    break;
                            }

                            player.facing = 1;
                            if (player.state != 6) {
                                player.moveDir = 1;
                            }
                        }

                        if ((pressedKeys & 8) != 0) {
                            switch (player.state) {
                                case 2:
                                case 4:
                                    player.setState((byte)8);
                                    break;
                                case 10:
                                case 12:
                                case 14:
                                case 18:
                                    player.setState((byte)16);
                                    break;
                                default:
                                    break;
                            }

                            // The fire bit is kept only while the player is in state 10, so every
                            // other state acts on fire once per press.
                            if (player.state != 10) {
                                pressedKeys &= ~8;
                            }
                        }
                        break;
                    case 12:
                    case 13:
                    case 27:
                    case 29:
                    case 102:
                    case 103:
                    case 105:
                    case 107:
                        scrollVelocity = 0;
                        // long texts start scrolling by themselves after a while
                        if (!paused && currentScreen != 27 && currentScreen != 29) {
                            if (currentScreen == 13 && stateElapsed > 1600L) {
                                scrollVelocity = -2;
                            } else if (currentScreen != 13 && stateElapsed > 3400L) {
                                scrollVelocity = -1;
                            }
                        }

                        // An up press runs the nine scrollSteps speeds upward, moving the text 38
                        // px; a down press runs them with the opposite sign.
                        if ((pressedKeys & 4) != 0) {
                            scrollStep = 0;
                            scrollDirection = 1;
                            stateStartTime = now;
                            textScrolling = true;
                        } else if ((pressedKeys & 16) != 0) {
                            scrollStep = 0;
                            scrollDirection = -1;
                            textScrolling = true;
                        }

                        // Past the last step, the key scroll ends and scrollVelocity stays at 0.
                        if (scrollStep > scrollSteps.length - 1) {
                            scrollStep = -1;
                            break;
                        }

                        if (scrollStep >= 0) {
                            scrollVelocity = scrollSteps[scrollStep] * scrollDirection;
                            scrollStep++;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // selected becomes menuIndex after the action; most cases leave it 0, so the next
            // screen opens on its first row.
            int selected = 0;
            switch (currentScreen) {
                case 4:
                    lastMenuIndex = menuIndex;
                    // The action follows the text id of the chosen row, so adding or removing rows
                    // does not break the mapping.
                    switch (menuIds[menuIndex]) {
                        case 2:
                            nextScreen = 10;
                            break;
                        case 3:
                            nextScreen = 5;
                            break;
                        case 4:
                            nextScreen = 12;
                            break;
                        case 5:
                            nextScreen = 13;
                            break;
                        case 6:
                            // The exit dialog opens in place: both ids become 19 and the backdrop
                            // stays loaded.
                            nextScreen = 19;
                            currentScreen = nextScreen;
                            setLeftSoftKey((byte)27);
                            setRightSoftKey((byte)28);
                            bodyTextId = 20;
                            selected = menuIndex;
                            break;
                        case 17:
                            nextScreen = 105;
                            break;
                        case 18:
                            nextScreen = 14;
                            break;
                        case 33:
                            nextScreen = 107;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (menuIndex) {
                        case 0:
                            hintsEnabled = !hintsEnabled;
                            break;
                        case 1:
                            soundEnabled = !soundEnabled;
                            if (soundEnabled) {
                                playSound((byte)0);
                                break;
                            }

                            stopSound();
                            break;
                        case 2:
                            // Volume cycles 1..5 and wraps from 5 back to 1.
                            soundVolumeLevel++;
                            if (soundVolumeLevel > 5) {
                                soundVolumeLevel = 1;
                            }

                            setVolume(soundVolumeLevel - 1);
                            if (soundEnabled) {
                                playSound((byte)0);
                            }
                            break;
                        case 3:
                            // The language cycles through the available ones, and its text loads
                            // at once so the menu redraws in it.
                            languageIndex++;
                            if (languageIndex > languageCount - 1) {
                                languageIndex = 0;
                            }

                            loadGameText(languageIndex);
                            break;
                        default:
                            break;
                    }

                    selected = menuIndex;
                    break;
                case 8:
                    lastKeyCode = 0;
                    menuIndex = 0;
                    nextScreen = 4;
                    // After a new high score, the community page opens instead of the main menu
                    // when a community URL exists.
                    if (communityUrl != null && newHighScore) {
                        nextScreen = 107;
                    }

                    screenReady = false;
                    break;
                // Confirms a new game over existing progress: starts at world 1 stage 1 and opens
                // story layout 1 with messageId 19.
                case 9:
                    worldId = 1;
                    stageId = 1;
                    if (resourceLoader == null) {
                        resourceLoader = new ResourceLoader();
                    }

                    resourceLoader.touchRecord(4);
                    resourceLoader = null;
                    resetPlayer();
                    nextScreen = 27;
                    layoutId = 1;
                    messageId = 19;
                    screenReady = false;
                    selected = 1;
                    break;
                case 10:
                    lastLevelIndex = menuIndex;
                    screenReady = false;
                    // The last row of the level list opens the best times; every other row starts
                    // world 9 stage menuIndex + 1.
                    if (menuIndex == menuItemCount - 1) {
                        nextScreen = 16;
                        break;
                    }

                    if (demoMode) {
                        openExitPrompt();
                        break;
                    }

                    resetPlayer();
                    stageId = (byte)(menuIndex + 1);
                    worldId = 9;
                    nextScreen = 7;
                    break;
                case 11:
                    nextScreen = 4;
                    if (communityUrl != null && newHighScore) {
                        nextScreen = 107;
                    }

                    screenReady = false;
                    break;
                case 14:
                    // menuFirstItem shifts the rows, so the row meaning stays fixed: 0 continue, 1
                    // new game, 2 scores.
                    switch (menuIndex + menuFirstItem) {
                        case 0:
                            continueGame();
                            break;
                        case 1:
                            startNewGame();
                            break;
                        case 2:
                            // Sets the cursor on the scores row, so it is still there on screen 14
                            // after backing out of screen 15.
                            pendingMenuIndex = 2 - menuFirstItem;
                            nextScreen = 15;
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    nextScreen = 10;
                    pendingMenuIndex = lastLevelIndex;
                    break;
                case 18:
                    // Select on the confirm text 52 leaves the level for the level list in world 9
                    // or the main menu otherwise; on text 21 it resumes play in place.
                    if (bodyTextId == 52) {
                        nextScreen = worldId == 9 ? (byte) 10 : (byte) 4;
                        pendingMenuIndex = worldId == 9 ? lastLevelIndex : 0;
                        screenReady = false;
                        break;
                    }

                    currentScreen = 7;
                    nextScreen = currentScreen;
                    setLeftSoftKey((byte)33);
                    setRightSoftKey((byte)33);
                    break;
                case 19:
                    if (demoMode) {
                        nextScreen = 103;
                        break;
                    }

                    exitRequested = true;
                    screenReady = false;
                    selected = menuIndex;
                    break;
                case 27:
                    // Select shows the next page while any remain. After the last page, layout 6
                    // ends on screen 11 and every other layout starts the level through 6 to 7, so
                    // progress is saved first.
                    if (pendingPages >= 1) {
                        scrollVelocity = 0;
                        scrollStep = -1;
                        storyStep++;
                        pendingPages--;
                        needsRedraw = true;
                        break;
                    }

                    if (layoutId == 6) {
                        nextScreen = 11;
                    } else {
                        nextScreen = 7;
                        currentScreen = 6;
                    }

                    lastKeyCode = 0;
                    screenReady = false;
                    needsRedraw = true;
                    endStory();
                    break;
                case 29:
                    // For the first 600 ms a held fire key does not close a hint.
                    if ((pressedKeys & 8) != 0 && stateElapsed < 600L) {
                        break;
                    }

                    lastKeyCode = 0;
                    scrollVelocity = 0;
                    scrollStep = -1;
                    setLeftSoftKey((byte)33);
                    currentScreen = 7;
                    nextScreen = currentScreen;
                    setLeftSoftKey((byte)33);
                    setRightSoftKey((byte)33);
                    break;
                case 100:
                    languageIndex = menuIndex;
                    loadGameText(languageIndex);
                    saveSettings();
                    nextScreen = 101;
                    break;
                case 101:
                    soundEnabled = true;
                    nextScreen = 4;
                    screenReady = false;
                    break;
                case 102:
                    if (demoUrl != null) {
                        // Hands the demo URL to the platform and leaves the application.
                        BonksReturn.platformRequest(demoUrl);
                        exitRequested = true;
                        screenReady = false;
                        BonksReturn.exitApp();
                    }
                    break;
                case 103:
                    nextScreen = 104;
                    break;
                case 104:
                    playNextCutscene();
                    break;
                case 105:
                    if (hasPortal) {
                        BonksReturn.platformRequest(portalUrl);
                        exitRequested = true;
                        screenReady = false;
                        BonksReturn.exitApp();
                    }
                    break;
                case 107: {
                    resourceLoader = new ResourceLoader();
                    byte[] scores;
                    if ((scores = resourceLoader.loadRecord(3)) == null || scores.length < 32) {
                        scores = new byte[32];
                    }

                    // Slot 0 of record 3 holds the best score, which is sent along with the
                    // session key.
                    int best = resourceLoader.readIntAt(scores, 0);
                    BonksReturn.platformRequest(buildSubmitUrl(best));
                    exitRequested = true;
                    screenReady = false;
                    BonksReturn.exitApp();
                    break;
                }
                default:
                    break;
            }

            if (nextScreen != currentScreen) {
                screenReady = false;
            }

            menuIndex = selected;
            lastKeyCode = 0;
            pressedKeys = 0;
        }

        // Any change to a screen above 4 other than 9 marks the screen not ready.
        if (nextScreen != currentScreen && nextScreen != 9 && nextScreen > 4) {
            screenReady = false;
        }
    }

    /**
     * With a saved game, screen 9 asks before record 4 is replaced; otherwise the new game starts
     * with story layout 1.
     */
    private final void startNewGame() {
        if (canContinue) {
            nextScreen = 9;
            return;
        }

        worldId = 1;
        stageId = 1;
        resourceLoader = new ResourceLoader();
        resourceLoader.touchRecord(4);
        resourceLoader = null;
        resetPlayer();
        nextScreen = 27;
        layoutId = 1;
        messageId = 19;
    }

    /**
     * Restores the position, lives, hearts and strength from record 4 at the offsets saveProgress
     * wrote. readIntAt reads the score from offset 3, and the new level loads on screen 7.
     */
    private final void continueGame() {
        worldId = saveData[0];
        stageId = saveData[1];
        resetPlayer();
        player.maxHearts = saveData[7];
        player.strength = saveData[8];
        player.lives = saveData[2];
        player.hearts = saveData[10];
        messageId = saveData[9];
        player.heartFill = 2;
        resourceLoader = new ResourceLoader();
        score = resourceLoader.readIntAt(saveData, 3);
        resourceLoader = null;
        nextScreen = 7;
    }

    /**
     * Sound 0 loops and every other id plays once; nothing plays while sound is disabled.
     */
    public final void playSound(byte soundIdx) {
        if (!soundEnabled) {
            return;
        }

        if (soundIdx == 0) {
            sound.playLoop(soundIdx);
            return;
        }

        sound.playOnce(soundIdx);
    }

    public static final void stopSound() {
        sound.stop();
    }

    public final void run() {
        Display.getDisplay(WrapperMIDlet.getInstance()).setCurrent(this);
        if (sound == null) {
            // A clip's index is its sound id, so playSound(1) plays "/win" and playSound(0) loops
            // "/intro".
            String[] clips = new String[]{
                "/intro", "/win", "/lose", "/oneup", "/eat",
                "/headbutt", "/hit", "/jump", "/grab", "/killed"
            };
            sound = new SoundManager(clips);
        }

        // Each pass either switches screens or runs one frame of the current screen, then paints
        // once. A switch happens whenever nextScreen differs from currentScreen. Code that wants a
        // new screen without reloading anything sets both ids to the same value, as openPauseDialog
        // and the hint and pause dialogs do.
        while (!exitRequested) {
            now = System.currentTimeMillis();
            if (currentScreen != nextScreen) {
                // Both level buffers are dropped before every switch so their memory is free while
                // the next screen loads. reloadLevel creates them again whenever bufferA is null.
                bufferA = null;
                bufferB = null;
                System.gc();
                Thread.yield();
                applyScreenChange();
                stateStartTime = now;
                // Only a switch to screen 7 comes back from applyScreenChange with screenReady
                // false. paint then draws the loading picture, and the level goes live after the
                // wait below.
                if (!screenReady) {
                    repaint();
                    serviceRepaints();
                    Thread.yield();

                    try {
                        // The sleep tops the load up to 2000 ms from the start of the switch. A
                        // load longer than that gives a negative time, which makes sleep throw,
                        // and the exception is ignored.
                        Thread.sleep(2000L - System.currentTimeMillis() + now);
                    } catch (Exception ignored) {}

                    stateStartTime = System.currentTimeMillis();
                    previousScreen = currentScreen;
                    currentScreen = nextScreen;
                    screenReady = true;
                }
            } else {
                stateElapsed = now - stateStartTime;

                switch (currentScreen) {
                    case 1:
                        // The first logo slides in and gives way to screen 2 after 2000 ms; screen
                        // 2 leads to the intro slides after another 2000 ms.
                        if (menuY < menuTargetY) {
                            menuY += 8;
                        }

                        if (now - stateStartTime > 2000L) {
                            nextScreen = (byte)(currentScreen + 1);
                        }
                        break;

                    case 2:
                        if (menuY < menuTargetY) {
                            menuY += 8;
                        }

                        if (stateElapsed > 2000L) {
                            nextScreen = 25;
                        }
                        break;

                    case 3:
                        // The player drops 8 px per frame to centerY - 24 and then idles. A key or
                        // 2000 ms then leads to the language list or the sound prompt.
                        if (skipPressed && player.state == 2 || player.state == 2 && now - stateStartTime > 2000L) {
                            unloadImage("/l0");
                            screenReady = false;
                            if (firstRun && languageCount > 1) {
                                nextScreen = 100;
                                break;
                            }
                            nextScreen = 101;
                            break;
                        }

                        if (menuY >= menuTargetY) {
                            player.state = 14;
                            player.loopAnimation = true;
                            if (player.yPos < centerY - 24) {
                                player.yPos += 8;
                                break;
                            }
                            player.state = 2;
                            player.animate();
                        }
                        break;

                    case 4:
                    case 5:
                    case 10:
                    case 11:
                        if (menuY < menuTargetY) {
                            menuY += 8;
                        }
                        break;

                    case 7:
                    case 104: {
                        if (resumeOnShow) {
                            resumeOnShow = false;
                            openPauseDialog();
                            break;
                        }

                        player.animate();
                        player.updateAI();
                        // The player update can start a screen switch, in which case the rest of
                        // this frame is skipped.
                        if (!screenReady) {
                            break;
                        }

                        if (cameraDirty) {
                            updateCamera();
                        }

                        if (!freezeWorld) {
                            Enemy e = null;

                            // Only objects whose isOnScreen is true are animated and updated.
                            for (int i = 0; i < enemyCount; ++i) {
                                if ((e = enemies[i]).isOnScreen()) {
                                    e.animate();
                                    e.updateAI();
                                }
                            }

                            for (int i = 0; i < 5; ++i) {
                                if ((e = bullets[i]) != null && e.isOnScreen()) {
                                    e.animate();
                                    e.updateAI();
                                }
                            }

                            Sprite sprite = null;

                            for (int i = 0; i < itemCount; ++i) {
                                if ((sprite = items[i]).isOnScreen()) {
                                    sprite.animate();
                                    sprite.update();
                                }
                            }

                            for (int i = 0; i < 5; ++i) {
                                if ((sprite = sprites[i]) != null && sprite.isOnScreen()) {
                                    sprite.animate();
                                    sprite.update();
                                }
                            }

                            if (boss != null && boss.isOnScreen()) {
                                boss.animate();
                                boss.updateAI();
                            }
                        }

                        // Cutscenes clear input, freeze the world and turn debug off, and move on
                        // after 5000 ms.
                        if (currentScreen == 104) {
                            player.moveInput = 0;
                            freezeWorld = true;
                            debugMode = false;
                            if (stateElapsed > 5000L) {
                                playNextCutscene();
                            }
                            break;
                        }

                        if (player != null) {
                            // Player position in screen pixels, which the hint zones are tested
                            // against.
                            int playerX = player.xPos + currentSegment.scrollX >> 16;
                            int playerY = player.yPos + currentSegment.offsetY >> 16;

                            for (int j = 0; j < 14; j++) {
                                // Zones are open boxes around their centre: row 1 opens for x in
                                // -14..46 and y in 76..116, exclusive, on world 1 stage 1.
                                if (hintsEnabled && !hintShown[j] && (stateElapsed > 600L || worldId == 9 && player.state == 2) && worldId == hintZones[j][1] && stageId == hintZones[j][2] && playerX > hintZones[j][3] - hintZones[j][5] / 2 && playerX < hintZones[j][3] + hintZones[j][5] / 2 && playerY > hintZones[j][4] - hintZones[j][6] / 2 && playerY < hintZones[j][4] + hintZones[j][6] / 2) {
                                    hintShown[j] = true;
                                    menuLines = wrapText(screenWidth - 16, textLoader.getSection("hints")[hintZones[j][0]]);
                                    scrollOffset = 16;
                                    menuFirstItem = 0;
                                    menuItemCount = menuLines.length;
                                    // The hint box is centred for at most four lines; longer hints
                                    // scroll.
                                    menuTargetY = screenHeight - (menuItemCount > 4 ? 4 : menuItemCount) * 20 >> 1;
                                    menuY = menuTargetY;
                                    setLeftSoftKey((byte)30);
                                    nextScreen = 29;
                                    // Both ids become 29, so the hint opens over the live level
                                    // without a reload.
                                    currentScreen = nextScreen;
                                    break;
                                }
                            }
                        }

                        if (debugMode && lastKeyCode == KEY_STAR) {
                            ++player.lives;
                        }

                        if (debugMode && lastKeyCode == KEY_NUM0 && worldId == 5 && stageId == 5) {
                            nextScreen = 27;
                            layoutId = 6;
                        }

                        if (!triggerFired) {
                            // The first overlapping trigger wins. Kind 5 only freezes the world;
                            // other kinds set the stage to load next, and 11 lives send the player
                            // to world 5 stage 5 with messageId 1.
                            for (int i = 0; i < triggerCount; ++i) {
                                Trigger tr = triggers[i];
                                triggerFired = tr.overlapsPlayer();
                                if (debugMode && i == 1 && lastKeyCode == KEY_NUM0) {
                                    triggerFired = true;
                                    bossTriggered = true;
                                }

                                if (triggerFired) {
                                    if (demoMode) {
                                        openExitPrompt();
                                        break;
                                    }

                                    freezeWorld = true;
                                    playSound((byte)1);
                                    triggerType = tr.kind;
                                    triggerFired = true;
                                    if (triggerType == 5) {
                                        break;
                                    }

                                    stageId = tr.stage;
                                    worldId = tr.world;
                                    if (player.lives == 11) {
                                        stageId = 5;
                                        worldId = 5;
                                        messageId = 1;
                                    }
                                    break;
                                }
                            }
                        }

                        if (worldId == 9) {
                            // Ten coins on stage 4 freeze the world, and the timer stops with it.
                            if (stageId == 4 && !freezeWorld && coinCount >= 10) {
                                player.stunTimer = 60;
                                freezeWorld = true;
                                lastKeyCode = 0;
                            }

                            // The timer adds one second per wall-clock second, not per frame.
                            if (worldId == 9 && !freezeWorld && System.currentTimeMillis() - lastSecondTick > 1000L) {
                                lastSecondTick = System.currentTimeMillis();
                                ++elapsedSeconds;
                            }
                        }
                        break;
                    }

                    case 12:
                    case 13:
                    case 29:
                    case 102:
                    case 103:
                    case 105:
                    case 107:
                        scrollOffset += scrollVelocity;
                        // Scrolling back past the top snaps the text to its start offset and
                        // stops.
                        if (scrollOffset > 0 && scrollVelocity > 0) {
                            scrollOffset = 16;
                            scrollVelocity = 0;
                        }
                        break;

                    case 25:
                        // Each slide stays for its introDurations entry; after slide 19, screen 3
                        // follows and the intro images are released.
                        if (introDurations[introIndex] < System.currentTimeMillis() - introStartTime) {
                            introStartTime = System.currentTimeMillis();
                            introRedraw = true;
                            ++introIndex;
                            if (introIndex == 20) {
                                nextScreen = 3;
                                introImages = null;
                                blackImage = null;
                                introRedraw = false;
                            }
                        }
                        break;

                    case 27:
                        if (needsRedraw) {
                            scrollOffset = 16;
                            // storyIds are 1-based, so story page 1 of layout 1 shows entry 0 of
                            // the "story" section.
                            String[] storyText = new String[]{textLoader.getSection("story")[storyIds[storyStep - 1] - 1]};
                            menuLines = wrapTextLines(screenWidth - 16, storyText);
                            menuFirstItem = 0;
                            menuItemCount = menuLines.length;
                            menuTargetY = screenHeight - (menuItemCount > 6 ? 6 : menuItemCount) * 20 >> 1;
                            menuY = menuTargetY;
                            needsRedraw = false;
                            textScrolling = true;
                            break;
                        }

                        scrollOffset += scrollVelocity;
                        if (scrollOffset > 0 && scrollVelocity > 0) {
                            scrollOffset = 16;
                            scrollVelocity = 0;
                        }
                        break;

                    default:
                        break;
                }

                handleInput();
            }

            repaintPending = false;
            repaint();
            serviceRepaints();
            Thread.yield();
            // aim for 50 ms per frame
            if (System.currentTimeMillis() - now < 50L) {
                // A frame that took 30 ms sleeps the remaining 20 ms; 8 ms or less of slack is not
                // slept.
                frameBudgetMs = 50L + now - System.currentTimeMillis();
                if (frameBudgetMs > 8L) {
                    try {
                        Thread.sleep(frameBudgetMs);
                    } catch (Exception ignored) {}
                }
            }

            ++frameCount;
            frameCount &= 255;
        }

        // The loop has ended: images, bundle tables and sound are released before the application
        // exits.
        unloadAllImages();

        for (byte b = 0; b < 4; b++) {
            animations[b] = null;
            frames[b] = null;
        }

        stopSound();
        BonksReturn.exitApp();
    }

    /**
     * Used in demo mode in place of starting a level: opens the demo message screen 102 on row 0.
     */
    private static void openExitPrompt() {
        lastKeyCode = 0;
        menuIndex = 0;
        nextScreen = 102;
        screenReady = false;
    }

    /**
     * nextInt can be negative and % keeps the sign, so the result lies in -(bound - 1)..bound - 1;
     * randomInt(99) < 50 is true for -98..49.
     */
    public static final int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Also resets the clip to the whole screen.
     */
    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the menu backdrop. It scrolls by itself, wraps back to 0 at the end of currentSegment,
     * and stacks copiesAbove copies of segment 0 above it.
     */
    private final void drawWorld(Graphics g) {
        // World 0 backdrops get a fill colour behind them: stage 1 one colour, stage 0 black.
        if (worldId == 0 && stageId == 1) {
            fillScreen(g, 16445670);
        } else if (worldId == 0 && stageId == 0) {
            fillScreen(g, 0);
        }

        if (currentSegment.scrollX > currentSegment.colCount * 16 << 16) {
            for (byte i = 0; i < segmentCount; i++) {
                segments[i].scrollX = 0;
            }

            cameraX = 0;
        }

        // menu backgrounds scroll by two pixels per frame
        currentSegment.scrollX += 131072;
        int delta = currentSegment.scrollX - cameraX;
        TileLayer bgSeg = segments[0];
        short originalOffset = bgSeg.offsetY;

        // Copies of segment 0 are drawn by moving its offsetY up one layer height at a time, and
        // the offset is put back afterwards.
        for (byte i = 0; i < copiesAbove; i++) {
            bgSeg.offsetY -= bgSeg.rowCount * 16;
            bgSeg.draw(g);
        }

        bgSeg.offsetY = originalOffset;

        for (byte i = 0; i < segmentCount; i++) {
            TileLayer seg = segments[i];
            if (seg != currentSegment) {
                seg.scrollX += delta * seg.parallax >> 7;
            }

            seg.draw(g);
        }

        cameraX = currentSegment.scrollX;
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a framed box from pieces of the "/p" image chosen through clip windows. Edges are
     * tiled in 32 px and 16 px steps, and the four corners are placed last. The clip is left on
     * the inner area for the caller's text.
     */
    private final void drawPanel(Graphics g, int x, int y, int w, int h) {
        panelImageId = loadImage("/p");
        g.setClip(x, y, w, h);
        g.setColor(12369637);
        g.fillRect(x + 5, y + 4, w - 10, h - 11);

        int pos;
        for (pos = x + 6; pos < x + w; pos += 32) {
            g.setClip(x, y, w - 6, h);
            g.clipRect(pos, y, 32, 4);
            g.drawImage(images[panelImageId], pos - 5, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, w - 6, h);
            g.clipRect(pos, y + h - 7, 32, 7);
            // The bottom edge shows image rows 22..28, and the left and right edges show columns
            // 0..4 and 39..43; the corners come from the same rows and columns.
            g.drawImage(images[panelImageId], pos - 5, y + h - 7 - 22, Graphics.TOP | Graphics.LEFT);
        }

        for (pos = y + 5; pos < y + h; pos += 16) {
            g.setClip(x, y, w, h - 7);
            g.clipRect(x, pos, 5, 16);
            g.drawImage(images[panelImageId], x, pos - 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, w, h - 7);
            g.clipRect(x + w - 5, pos, 5, 16);
            g.drawImage(images[panelImageId], x + w - 5 - 39, pos - 5, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(x, y, 6, 5);
        g.drawImage(images[panelImageId], x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + h - 8, 6, 8);
        g.drawImage(images[panelImageId], x, y + h - 8 - 21, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + w - 6, y, 6, 5);
        g.drawImage(images[panelImageId], x + w - 6 - 38, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + w - 6, y + h - 8, 6, 8);
        g.drawImage(images[panelImageId], x + w - 6 - 38, y + h - 8 - 21, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 4, w, h - 11);
    }

    /**
     * Draws the current screen. Before the screen is ready it shows the level loading picture or a
     * blank fill. It then draws the bottom labels for the soft keys, and the world-stage tag in
     * debug mode.
     */
    public final void paint(Graphics g) {
        if (repaintPending) {
            return;
        }

        repaintPending = true;
        // The screen size and centre are taken here only while screen 1 is shown; other screens
        // use these values.
        if (currentScreen == 1) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;
            menuTargetY = centerY;
            menuY = menuTargetY;
        }

        paused = false;

        if (!screenReady) {
            g.drawLine(0, 0, 1, 0);
            if (nextScreen == 7) {
                chooseBackground();
                if (worldBackground != null) {
                    fillScreen(g, 0);
                    g.drawImage(worldBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    fillScreen(g, 8106495);
                }

                int imageHalf = 0;
                try {
                    Image image;
                    if ((image = images[loadImage("/p2")]) != null) {
                        g.drawImage(image, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                        imageHalf = image.getHeight() >> 1;
                    }
                } catch (Exception ignored) {}

                String msg;
                if (messageId != 0) {
                    // replaceMarker puts messageId in place of the first '%' of texts[49], so 5
                    // shows as a 5 in that text.
                    msg = messageId == 1 ? texts[48] : replaceMarker(texts[49], '%', messageId);
                } else {
                    msg = texts[47];
                }

                // World 9 stages show the stage name texts[12..15] instead of a message.
                if (worldId == 9) {
                    msg = texts[12 + stageId - 1];
                }

                drawText(g, msg, centerX, centerY + imageHalf - 34, Graphics.TOP | Graphics.HCENTER);
            } else if (nextScreen == 1) {
                fillScreen(g, 8106495);
            }
        } else {
            if (menuIndex < 0) {
                menuIndex = 0;
            }

            switch (currentScreen) {
                case 1:
                case 2:
                case 3:
                    if (currentScreen == 3) {
                        drawWorld(g);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        fillScreen(g, 16777215);
                    }

                    if (iconImageId != -1 && images[iconImageId] != null) {
                        g.drawImage(images[iconImageId], centerX, menuY, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    if (currentScreen == 3) {
                        player.drawAt(g, player.xPos - 7, player.yPos + 16);
                        drawText(g, "(C) GAME STUDIO", centerX, screenHeight - 17 - 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 4:
                case 5:
                case 9:
                case 10:
                case 14:
                case 19:
                case 100:
                case 101:
                    drawWorld(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (currentScreen != 9 && currentScreen != 101 && currentScreen != 19) {
                        // The panel is one row taller than the list and starts 10 px above it; the
                        // selection bar sits under row menuIndex, 20 px per row.
                        drawPanel(g, 16, menuY - 10, screenWidth - 32, (menuItemCount + 1) * 20);
                        g.drawImage(selectionBarImage, centerX - 88 - 1, menuY + 1 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                        if (currentScreen == 100) {
                            for (byte i = 0; i < languageCount; i++) {
                                drawText(g, languageNames[i], centerX, menuY + i * 20, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else if (currentScreen == 4) {
                            for (byte i = 0; i < menuItemCount; i++) {
                                if (menuIds[i] == 33) {
                                    drawText(g, portalHint, centerX, menuY + i * 20, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    drawText(g, texts[menuIds[i]], centerX, menuY + i * 20, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        } else if (currentScreen == 5) {
                            for (byte i = 0; i < menuItemCount; i++) {
                                String line = texts[optionTextIds[i]];
                                if (i == 1) {
                                    // The options rows append their current value; volume level 3
                                    // shows as "60%", and row 3 shows the language name alone.
                                    line = new StringBuffer().append(line).append(" ").append(texts[soundEnabled ? 10 : 11]).toString();
                                }

                                if (i == 2) {
                                    line = new StringBuffer().append(line).append(" ").append(soundVolumeLevel * 20).append("%").toString();
                                }

                                if (i == 0) {
                                    line = new StringBuffer().append(line).append(" ").append(texts[hintsEnabled ? 10 : 11]).toString();
                                }

                                if (i == 3) {
                                    line = languageNames[languageIndex];
                                }

                                drawText(g, line, centerX, menuY + i * 20, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else if (currentScreen == 14) {
                            for (byte i = 0; i < menuItemCount; i++) {
                                drawText(g, texts[playMenuTextIds[menuFirstItem + i]], centerX, menuY + i * 20, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            for (byte i = 0; i < menuItemCount; i++) {
                                drawText(g, texts[menuFirstItem + i], centerX, menuY + i * 20, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }

                    switch (currentScreen) {
                        case 4:
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // The title sits 56 px above the panel, and the player stands on the
                            // panel's top right corner.
                            g.drawImage(images[titleImageId], 4, menuY - 10 - 56, Graphics.TOP | Graphics.LEFT);
                            if (player == null) {
                                player = new Player2(this);
                            }

                            player.xPos = screenWidth - 16 - player.width - 3;
                            player.yPos = menuY - 10 - player.height;
                            player.facing = 0;
                            player.loopAnimation = true;
                            if (walkTimer > 0) {
                                --walkTimer;
                            }

                            if (walkTimer > 0) {
                                player.setState((byte)4);
                            } else {
                                player.setState((byte)2);
                            }

                            player.animate();
                            player.drawAt(g, player.xPos, player.yPos);
                            break;
                        case 5:
                        case 10:
                        case 14:
                            drawHeader(g);
                            break;
                        case 9:
                        case 19:
                        case 101:
                            drawDialog(g);
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                case 18:
                case 29:
                case 104: {
                    // the level is drawn into two swapped buffers, shifted by the camera movement
                    int cameraPixelX = currentSegment.scrollX >> 16;
                    int cameraPixelY = -currentSegment.offsetY;
                    int deltaX = cameraPixelX - lastDrawX;
                    int deltaY = cameraPixelY - lastDrawY;
                    Image bufferToDraw = useBufferA ? bufferA : bufferB;
                    Graphics bufGraphics = bufferToDraw.getGraphics();
                    bufGraphics.setClip(0, 0, screenWidth, screenHeight);
                    // The previous frame is copied in, shifted against the camera move: after the
                    // camera moves 3 px right it is drawn at x -3. currentSegment.drawClipped then
                    // paints over it.
                    bufGraphics.drawImage(useBufferA ? bufferB : bufferA, -deltaX, -deltaY, Graphics.TOP | Graphics.LEFT);
                    lastDrawX = cameraPixelX;
                    lastDrawY = cameraPixelY;
                    currentSegment.drawClipped(bufGraphics, 0, 0, screenWidth, screenHeight);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(bufferToDraw, 0, 0, Graphics.TOP | Graphics.LEFT);
                    useBufferA = !useBufferA;

                    if (boss != null) {
                        boss.draw(g);
                        boss.drawHealthBar(g);
                    }

                    for (byte i = 0; i < enemyCount; ++i) {
                        enemies[i].draw(g);
                    }

                    Sprite sprite;
                    for (byte i = 0; i < 5; ++i) {
                        // Bullets and sprites that leave the screen are freed here by setting
                        // state 99.
                        if ((sprite = bullets[i]) != null) {
                            if (sprite.isOnScreen()) {
                                sprite.draw(g);
                            } else {
                                sprite.state = 99;
                            }
                        }
                    }

                    try {
                        for (byte i = 0; i < itemCount; ++i) {
                            items[i].draw(g);
                        }
                    } catch (Exception ignored) {}

                    for (byte i = 0; i < 5; ++i) {
                        if ((sprite = sprites[i]) != null) {
                            if (sprite.isOnScreen()) {
                                sprite.draw(g);
                            } else {
                                sprite.state = 99;
                            }
                        }
                    }

                    player.draw(g);
                    // Buffers stop at 320 px, so a taller screen gets a black band below the
                    // level.
                    if (currentScreen != 104 && screenHeight > 320) {
                        g.setColor(0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.fillRect(0, 320, screenWidth, screenHeight - 320);
                    }

                    // While the player waits in state 32 with lives left, a panel shows texts[46].
                    // World 9 adds texts[19] above it.
                    if (player.state == 32 && player.lives != 0) {
                        int panelWidth = measureText(texts[46]) + 16;
                        drawPanel(g, centerX - (panelWidth >> 1), centerY + 20, panelWidth, 29);
                        drawText(g, texts[46], centerX, centerY + 20 + 4, Graphics.TOP | Graphics.HCENTER);
                        if (worldId == 9) {
                            int retryWidth = measureText(texts[19]) + 16;
                            drawPanel(g, centerX - (retryWidth >> 1), centerY - 20, retryWidth, 29);
                            drawText(g, texts[19], centerX, centerY - 20 + 4, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    byte heart;
                    // The heart image holds 9 px cells, and each clip picks one. Full hearts show
                    // cell 0, the partial heart cell 2 - heartFill, and empty hearts cell 2. maxHearts
                    // + 1 heart places are drawn in total.
                    for (heart = 0; heart < player.hearts; heart++) {
                        g.setClip(4 + 9 * heart, 5, 9, 9);
                        g.drawImage(images[heartImageId], 4 + 9 * heart, 5, Graphics.TOP | Graphics.LEFT);
                    }

                    g.setClip(4 + 9 * heart, 5, 9, 9);
                    g.drawImage(images[heartImageId], 4 + 9 * heart - (2 - player.heartFill) * 9, 5, Graphics.TOP | Graphics.LEFT);

                    // With 1 heart, fill 1 and maxHearts 2: cell 0 at x 4, cell 1 at x 13 and cell
                    // 2 at x 22, since the image is drawn 18 px left of the clip.
                    for (byte empty = (byte)(heart + 1); empty < player.maxHearts + 1; empty++) {
                        g.setClip(4 + 9 * empty, 5, 9, 9);
                        g.drawImage(images[heartImageId], 4 + 9 * (empty - 2), 5, Graphics.TOP | Graphics.LEFT);
                    }

                    if (worldId != 9) {
                        if (player.lives > 0) {
                            // The count shows lives minus one, so 3 lives read "x 2".
                            String livesText = new StringBuffer().append("x ").append(player.lives - 1).toString();
                            int iconX = screenWidth - 16 - measureText(livesText);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(images[livesImageId], iconX, 5, Graphics.TOP | Graphics.LEFT);
                            drawText(g, livesText, screenWidth - 4, 1, Graphics.TOP | Graphics.RIGHT);
                        }

                        if (currentScreen != 18) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawText(g, String.valueOf(score), 2, screenHeight - 17, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (worldId == 9) {
                        if (currentScreen != 18 && (worldId != 9 || stageId != 4 || coinCount < 10)) {
                            g.setClip(1, screenHeight - 7 - 5 + 2, 8, 8);
                            if (iconImageId != -1) {
                                // The icon image is drawn at x -71 behind an 8 px clip at x 1,
                                // showing its columns 72..79.
                                g.drawImage(images[iconImageId], -71, screenHeight - 7 - 5 + 2, Graphics.TOP | Graphics.LEFT);
                            }

                            int minutes = elapsedSeconds / 60;
                            int seconds = elapsedSeconds % 60;
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawText(g, new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(seconds < 10 ? ":0" : ":").append(seconds).toString(), 12, screenHeight - 17 - 2 + 2, Graphics.TOP | Graphics.LEFT);
                        }

                        if (stageId == 4) {
                            if (coinCount >= 10) {
                                int doneWidth = measureText(texts[23]) + 16;
                                drawPanel(g, centerX - (doneWidth >> 1), centerY, doneWidth, 31);
                                drawText(g, texts[23], centerX, centerY + 6, Graphics.TOP | Graphics.HCENTER);
                            }

                            g.setClip(screenWidth - 47, 2, 15, 16);
                            g.drawImage(images[bonusImageId], screenWidth - 47, 2, Graphics.TOP | Graphics.LEFT);
                            // Coins still needed, padded to two places: 7 shows "x 7" and 10 shows
                            // "x10".
                            int left = 10 - coinCount;
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawText(g, new StringBuffer().append("x").append(left < 10 ? " " : "").append(left).toString(), screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
                        }
                    }

                    if (currentScreen == 18) {
                        drawDialog(g);
                        break;
                    }

                    if (currentScreen == 29) {
                        // Hint box: at most four lines visible, with the arrow image and a clip
                        // below it when there are more.
                        boolean scrollable = menuItemCount > 4;
                        menuHeight = (menuItemCount + 1 > 4 ? 4 : menuItemCount) * 20 + 4;
                        int boxY = centerY - menuHeight;
                        int titleY = boxY - 40;
                        drawPanel(g, 16, titleY, screenWidth - 32, 30);
                        drawText(g, textLoader.getSection("hints")[0], centerX, titleY + 4, Graphics.TOP | Graphics.HCENTER);
                        drawPanel(g, 0, boxY, screenWidth, menuHeight + 8 + (scrollable ? 15 : 0));
                        if (scrollable) {
                            int arrowY = boxY + 4 + menuHeight;
                            g.drawImage(images[arrowImageId], centerX, arrowY, Graphics.TOP | Graphics.HCENTER);
                            g.setClip(0, g.getClipY(), screenWidth, arrowY - g.getClipY());
                        }

                        int lineY = 0;
                        for (byte line = 0; line < menuItemCount; line++) {
                            if ((lineY = boxY + 4 - 16 + line * 20 + scrollOffset + 1) >= boxY - 20 && lineY < boxY + 4 + menuHeight - 6) {
                                drawText(g, menuLines[line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                            }
                        }

                        // A scrollable hint keeps moving down until its last line rises above the
                        // box edge; a box that fits always stops.
                        if (scrollable && (lineY >= boxY + menuHeight - 15 + 2 || scrollVelocity >= 0)) {
                            break;
                        }

                        scrollVelocity = 0;
                        break;
                    }

                    // The corner label texts[33] is hidden while another panel covers the level.
                    if (player.state == 32 && player.lives != 0 || worldId == 9 && stageId == 4 && coinCount >= 10 || currentScreen == 104) {
                        break;
                    }

                    int pauseWidth = measureText(texts[33]) + 2;
                    drawPanel(g, screenWidth - pauseWidth - 4, screenHeight - 17 - 4, pauseWidth + 10, 29);
                    drawText(g, texts[33], screenWidth - 2, screenHeight - 18, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
                case 8: {
                    drawWorld(g);
                    drawHeader(g);
                    // The result box grows with the rows but stops at 8 rows.
                    int boxHeight = (menuItemCount + 1 > 8 ? 8 : menuItemCount + 1) * 20;
                    drawPanel(g, 8, menuY - 10, screenWidth - 16, boxHeight);

                    for (byte i = 0; i < menuItemCount; ++i) {
                        int lineY;
                        if ((lineY = scrollOffset + menuY + i * 20) >= menuY - 20 && lineY < menuY + boxHeight) {
                            drawText(g, texts[menuFirstItem + i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    break;
                }
                case 11:
                case 15:
                case 16:
                case 17: {
                    drawWorld(g);
                    drawHeader(g);
                    int boxHeight = (menuItemCount + 1 > 8 ? 8 : menuItemCount + 1) * 20;
                    drawPanel(g, 8, menuY - 10, screenWidth - 16, boxHeight);

                    for (byte i = 0; i < menuItemCount; ++i) {
                        int lineY;
                        if ((lineY = scrollOffset + menuY + i * 20) >= menuY - 20 && lineY < menuY + boxHeight) {
                            drawText(g, texts[menuFirstItem + i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    if (currentScreen == 11) {
                        player.state = 4;
                        player.facing = 1;
                        player.animate();
                        player.drawAt(g, 16, screenHeight - 60);
                    }
                    break;
                }
                case 12:
                case 13:
                case 102:
                case 103:
                case 105:
                case 107: {
                    drawWorld(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawHeader(g);
                    int boxHeight = (menuItemCount + 1 > 8 ? 8 : menuItemCount + 1) * 20;
                    drawPanel(g, 9, menuY - 10, screenWidth - 18, boxHeight + 20);
                    int lineY = 0;

                    for (int i = 0; i < menuItemCount; ++i) {
                        if ((lineY = scrollOffset + menuY + i * 20) >= menuY - 20 && lineY < menuY + boxHeight + 20) {
                            drawText(g, menuLines[menuFirstItem + i], centerX, lineY - 17, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    // Scrolling down stops once the last line drawn is above the box bottom.
                    if (lineY < menuY + boxHeight && scrollVelocity < 0) {
                        scrollVelocity = 0;
                    }
                    break;
                }
                case 25:
                    if (introRedraw) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        int baseY = screenHeight - 4;
                        // Transform 2 is Sprite.TRANS_MIRROR, so slide 7 shows image 5 flipped.
                        if (introIndex == 7) {
                            try {
                                g.drawImage(Image.createImage(introImages[introFrameMap[introIndex]], 0, 0, introImages[introFrameMap[introIndex]].getWidth(), introImages[introFrameMap[introIndex]].getHeight(), 2), 60, baseY, Graphics.BOTTOM | Graphics.LEFT);
                            } catch (Exception ignored) {}
                        } else {
                            g.drawImage(introImages[introFrameMap[introIndex]], 60, baseY, Graphics.BOTTOM | Graphics.LEFT);
                        }

                        // From slide 10 on, the black image is drawn next to the slide picture.
                        if (introIndex > 9) {
                            g.drawImage(blackImage, 158, baseY, Graphics.BOTTOM | Graphics.LEFT);
                        }

                        introRedraw = false;
                    }
                    break;
                case 27:
                    if (textScrolling) {
                        // The frame after a key scroll ends is still drawn, and textScrolling then
                        // stops repaints until the next page or scroll.
                        if (scrollStep == -1) {
                            textScrolling = false;
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        fillScreen(g, 0);
                        chooseBackground();
                        if (worldBackground != null) {
                            fillScreen(g, 0);
                            g.drawImage(worldBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                        } else {
                            fillScreen(g, 8106495);
                        }

                        boolean scrollable = menuItemCount > 6;
                        menuHeight = (menuItemCount + 1 > 6 ? 6 : menuItemCount) * 20 + 4;
                        int boxHeight = menuHeight + 8 + (scrollable ? 15 : 0);
                        // The text box sits 102 px above the bottom, leaving room for the page
                        // image.
                        int boxY = screenHeight - 102 - boxHeight;
                        drawPanel(g, 0, boxY, screenWidth, boxHeight);
                        if (scrollable) {
                            int arrowY = boxY + 4 + menuHeight;
                            g.drawImage(images[arrowImageId], centerX, arrowY, Graphics.TOP | Graphics.HCENTER);
                            g.setClip(0, g.getClipY(), screenWidth, arrowY - g.getClipY());
                        }

                        int lineY = 0;
                        for (byte line = 0; line < menuItemCount; ++line) {
                            if ((lineY = boxY + 4 - 16 + line * 20 + scrollOffset + 1) >= boxY - 20 && lineY < boxY + 4 + menuHeight - 6) {
                                drawText(g, menuLines[line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                            }
                        }

                        if (!scrollable || lineY < boxY + menuHeight - 15 + 2 && scrollVelocity < 0) {
                            scrollVelocity = 0;
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The "/cbb1" image is drawn at the bottom left; the other two are drawn
                        // at the bottom right.
                        if (storyImageIds[storyStep - 1] != loadImage("/cbb1")) {
                            g.drawImage(images[storyImageIds[storyStep - 1]], screenWidth - images[storyImageIds[storyStep - 1]].getWidth(), screenHeight - images[storyImageIds[storyStep - 1]].getHeight(), Graphics.TOP | Graphics.LEFT);
                            break;
                        }

                        g.drawImage(images[storyImageIds[storyStep - 1]], 6, screenHeight - images[storyImageIds[storyStep - 1]].getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                default:
                    break;
            }

            if (texts != null || currentScreen == 100) {
                g.setClip(0, screenHeight - 20, screenWidth, 20);
                g.setColor(0);
                if (currentScreen == 100) {
                    texts = new String[2];
                    texts[0] = "OK";
                    leftSoftKeyId = 0;
                    rightSoftKeyId = 1;
                }

                if (leftSoftKeyId != 33 && texts[leftSoftKeyId] != null) {
                    int keyWidth = measureText(texts[leftSoftKeyId]) + 2;
                    drawPanel(g, -6, screenHeight - 17 - 4, keyWidth + 10, 29);
                    drawText(g, texts[leftSoftKeyId], 2, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
                }

                if (rightSoftKeyId != 33 && texts[rightSoftKeyId] != null) {
                    int keyWidth = measureText(texts[rightSoftKeyId]) + 2;
                    drawPanel(g, screenWidth - keyWidth - 4, screenHeight - 17 - 4, keyWidth + 10, 29);
                    drawText(g, texts[rightSoftKeyId], screenWidth - 2, screenHeight - 18, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        if (debugMode) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 0);
            g.drawString(new StringBuffer().append(worldId).append("-").append(stageId).toString(), 2, 12, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Puts value in place of the first marker only. With no marker, indexOf gives -1, substring
     * throws, and the original text is returned.
     */
    private static String replaceMarker(String original, char marker, int value) {
        try {
            return new StringBuffer().append(original.substring(0, original.indexOf(marker))).append(value).append(original.substring(original.indexOf(marker) + 1)).toString();
        } catch (Exception ignored) {
            return original;
        }
    }

    private final void drawHeader(Graphics g) {
        if (headerTextId >= 0 && headerTextId < texts.length) {
            String header;
            if (headerTextId == 33) {
                header = portalHint;
            } else {
                header = texts[headerTextId];
            }

            int y;
            // The header sits 52 px above the list but never above y 2.
            if ((y = menuY - 40 - 12) < 2) {
                y = 2;
            }

            drawPanel(g, 16, y, screenWidth - 32, 30);
            drawText(g, header, centerX, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private final void drawDialog(Graphics g) {
        // The dialog is 80% of the screen width, for example 140 px on a 176 px screen, with 17 px
        // lines centred around centerY - 16.
        int width = screenWidth * 8 / 10;
        String[] lines = wrapText(width - 8, texts[bodyTextId]);
        drawPanel(g, screenWidth - width >> 1, centerY - 16 - lines.length * 17 / 2, width, (lines.length + 1) * 17 + 4);

        for (int i = 0; i < lines.length; ++i) {
            drawText(g, lines[i], centerX, centerY - 16 - lines.length * 17 / 2 + 6 + 17 * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The anchor is made of Graphics constants, as Graphics.drawString takes it. Text is drawn 5 px
     * above y.
     */
    private static void drawText(Graphics g, String text, int x, int y, int anchor) {
        y -= 5;
        font.drawString(g, text, x, y, anchor);
    }

    public final void keyPressed(int keyCode) {
        // The first key after leaving a non-level screen hidden restarts the looping sound.
        if (needsResume) {
            playSound((byte)0);
            needsResume = false;
        }

        // On a first run, the first key press creates the session id and random check value and
        // writes them to record 2, together with saveTimestamp.
        if (firstRun && saveSessionId == 0) {
            saveSessionId = (int)System.currentTimeMillis();
            saveChecksum = nextRandomBits(32);

            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output;
                (output = new DataOutputStream(stream)).writeLong(saveTimestamp);
                output.writeInt(saveSessionId);
                output.writeInt(saveChecksum);
                resourceLoader = new ResourceLoader();
                resourceLoader.saveRecord((byte)2, stream.toByteArray());
                resourceLoader = null;
                stream.close();
            } catch (Exception ignored) {}
        }

        if (keyCode == cheatKeys[cheatIndex]) {
            ++cheatIndex;
            // The key that completes the sequence is handled as key 0.
            if (cheatIndex == cheatKeys.length) {
                cheatIndex = 0;
                debugMode = !debugMode;
                keyCode = 0;
            }
        } else {
            cheatIndex = 0;
        }

        // Each key different from the previous one counts keyDelay down; at 0 the player is
        // released with 60 frames of invincibility and state 10.
        if (lastKeyCode != keyCode && keyDelay != 0) {
            --keyDelay;
            if (keyDelay == 0) {
                player.caught = false;
                player.moveDir = player.facing;
                player.invincibleTimer = 60;
                player.setState((byte)10);
            }
        }

        lastKeyCode = keyCode;
        if (lastKeyCode != -6 && lastKeyCode != -7) {
            switch (lastKeyCode) {
                // Keys 1 and 3 mean up-left and up-right only in a level; elsewhere they do
                // nothing. 2, 4, 5, 6 and 8 always set up, left, fire, right and down.
                case KEY_NUM1:
                    if (currentScreen == 7) {
                        pressedKeys |= 1;
                        pressedKeys |= 4;
                        return;
                    }
                    break;
                case KEY_NUM2:
                    pressedKeys |= 4;
                    return;
                case KEY_NUM3:
                    if (currentScreen == 7) {
                        pressedKeys |= 2;
                        pressedKeys |= 4;
                        return;
                    }
                    break;
                case KEY_NUM4:
                    pressedKeys |= 1;
                    return;
                case KEY_NUM5:
                    pressedKeys |= 8;
                    return;
                case KEY_NUM6:
                    pressedKeys |= 2;
                    return;
                case KEY_NUM8:
                    pressedKeys |= 16;
                    return;
                default:
                    int action = 0;

                    // Other keys go through getGameAction; a failure leaves the action as 0, which
                    // is ignored.
                    try {
                        action = getGameAction(keyCode);
                    } catch (Exception ignored) {}

                    switch (action) {
                        case UP:
                            pressedKeys |= 4;
                            return;
                        case LEFT:
                            pressedKeys |= 1;
                            return;
                        case RIGHT:
                            pressedKeys |= 2;
                            return;
                        case DOWN:
                            pressedKeys |= 16;
                            return;
                        case FIRE:
                            pressedKeys |= 8;
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    public final void keyReleased(int keyCode) {
        lastKeyCode = keyCode;
        int action = 0;

        try {
            action = getGameAction(keyCode);
            // Releasing any key while the player is in state 10 resets heldLift to restLift.
            if (player != null && player.state == 10) {
                player.heldLift = player.restLift;
            }
        } catch (Exception ignored) {}

        // The -6 and -7 codes are dropped here so the switch below clears their game-action bits
        // instead.
        if (lastKeyCode == -6 || lastKeyCode == -7) {
            lastKeyCode = 0;
        }

        switch (lastKeyCode) {
            case KEY_NUM1:
                pressedKeys &= ~1;
                pressedKeys &= ~4;
                break;
            case KEY_NUM2:
                pressedKeys &= ~4;
                break;
            case KEY_NUM3:
                pressedKeys &= ~2;
                pressedKeys &= ~4;
                break;
            case KEY_NUM4:
                pressedKeys &= ~1;
                break;
            case KEY_NUM5:
                pressedKeys &= ~8;
                break;
            case KEY_NUM6:
                pressedKeys &= ~2;
                break;
            case KEY_NUM8:
                pressedKeys &= ~16;
                break;
            default:
                switch (action) {
                    case UP:
                        pressedKeys &= ~4;
                        break;
                    case LEFT:
                        pressedKeys &= ~1;
                        break;
                    case RIGHT:
                        pressedKeys &= ~2;
                        break;
                    case DOWN:
                        pressedKeys &= ~16;
                        break;
                    case FIRE:
                        pressedKeys &= ~8;
                        break;
                    default:
                        break;
                }
                break;
        }

        // Fire is cleared on every release, so a fire press never stays held past the next key
        // release.
        pressedKeys &= ~8;
        lastKeyCode = 0;
    }

    public final void showNotify() {
        paused = false;
    }

    /**
     * In a running level this opens the pause dialog in place. During a level's loading wait,
     * resumeOnShow makes the first live frame open it instead. On other screens, when
     * SoundManager.currentTrack is 0, needsResume lets the next key press restart the music.
     */
    public final void hideNotify() {
        paused = true;
        lastKeyCode = 0;
        pressedKeys = 0;
        if (currentScreen == 7 && nextScreen == currentScreen) {
            openPauseDialog();
        } else if (!screenReady && nextScreen == 7) {
            resumeOnShow = true;
        } else if (currentScreen != 7 && currentScreen != 18 && SoundManager.currentTrack == 0) {
            needsResume = true;
        }

        stopSound();
    }

    /**
     * Loads "/a/1.png" to "/a/15.png" and the black image. A failed image stays null, and the
     * slide timer starts when this returns.
     */
    private void loadIntroImages() {
        for (int i = 0; i < 15; i++) {
            try {
                String path = new StringBuffer().append("/").append(i + 1).append(".png").toString();
                introImages[i] = Image.createImage(new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).toString());
                if (i == 0) {
                    blackImage = Image.createImage(new StringBuffer("/black.png".startsWith("/") ? "/a" : "/a/").append("/black.png").toString());
                }
            } catch (Exception ignored) {}
        }

        introStartTime = System.currentTimeMillis();
    }

    public static final void loadFont() {
        try {
            font = new BitmapFont(fontData);
            font.load("/a/font.png", "/a/font.bin");
            font.letterSpacing = -1;
        } catch (Exception ignored) {}
    }

    public static final int measureText(String text) {
        // Widths include 4 px of padding; without a font every text measures 0.
        return font == null ? 0 : font.stringWidth(text) + 4;
    }

    public final void setVolume(int vol) {
        // vol is a 0-based level; values outside 0..4 change nothing.
        if (sound != null && vol >= 0 && vol < volumeLevels.length) {
            sound.applyVolume(volumeLevels[vol]);
        }
    }

    /**
     * Reads the "lang" section of lang.txt as "code,name" entries up to the first empty one. Only
     * languages whose "/a/text__code.txt" opens are kept, and the section loader is released
     * afterwards.
     */
    public static final void loadLanguages() {
        try {
            textLoader = new SectionFile("/a", "lang.txt");
        } catch (Exception ignored) {
            return;
        }

        try {
            String[] entries = textLoader.getSection("lang");
            textLoader.sections.clear();
            textLoader = null;
            System.gc();
            languageCodes = new String[entries.length];
            languageNames = new String[entries.length];
            int count = 0;
            Vector vec = new Vector();

            for (int i = 0; i < entries.length; i++) {
                if (entries[i].length() == 0) {
                    break;
                }

                int sep = entries[i].indexOf(",");
                languageCodes[count] = entries[i].substring(0, sep);
                languageNames[count] = entries[i].substring(sep + 1, entries[i].length());

                // only languages whose text file is present are offered
                try {
                    Class owner = midlet.getClass();
                    String path = new StringBuffer().append("/text__").append(languageCodes[count]).append(".txt").toString();
                    // A missing file gives a null stream, and close then throws, so the entry is
                    // skipped. count does not advance, and the next entry reuses the slot, keeping
                    // codes aligned with names.
                    DataInputStream in = new DataInputStream(owner.getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).toString()));
                    in.close();
                    System.gc();
                } catch (Exception ignored) {
                    continue;
                }

                vec.addElement(languageNames[count]);
                ++count;
            }

            languageCount = count;
            languageNames = new String[languageCount];
            int idx = 0;

            for (Enumeration e = vec.elements(); e.hasMoreElements(); idx++) {
                languageNames[idx] = (String)e.nextElement();
            }

            System.gc();
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Releases the previous loader and loads "/a/text__code.txt" for language idx. texts becomes
     * its "game" section, and a failed load keeps the old texts.
     */
    public static final void loadGameText(int idx) {
        if (textLoader != null) {
            textLoader.sections.clear();
            textLoader = null;
            System.gc();
        }

        // loadPortalInfo replaces textLoader, so it runs before the text file is opened; the other
        // order would drop the loader that hints, story and pages read from.
        loadPortalInfo(languageIndex);
        String path = new StringBuffer().append("__").append(languageCodes[idx]).toString();

        try {
            textLoader = new SectionFile("/a", new StringBuffer().append("/text").append(path).append(".txt").toString());
            texts = textLoader.getSection("game");
        } catch (Exception ignored) {}
    }

    /**
     * Reads demo settings and URLs from lang.txt, then the label, hint and detail lines of the
     * language's "portal__code.txt". Demo and portal data follow languageIndex, not the argument.
     * A missing portal file returns early and keeps textLoader on lang.txt.
     */
    public static final void loadPortalInfo(int idx) {
        try {
            textLoader = new SectionFile("/a", "lang.txt");
        } catch (Exception ignored) {
            return;
        }

        demoUrl = null;

        try {
            String[] demoEntries = textLoader.getSection("demo");

            for (int i = 0; i < demoEntries.length; i++) {
                // Entries containing "msg__" plus the language code give the demo message; a
                // non-empty one switches demo mode on.
                if (demoEntries[i].indexOf(new StringBuffer().append("msg__").append(languageCodes[languageIndex]).toString()) != -1) {
                    demoMessage = valueAfterEquals(demoEntries[i]);
                    if (demoMessage.length() > 0) {
                        demoMode = true;
                    }
                }

                if (demoEntries[i].indexOf(new StringBuffer().append("url__").append(languageCodes[languageIndex]).toString()) != -1) {
                    demoUrl = valueAfterEquals(demoEntries[i]);
                }
            }
        } catch (Exception e) {
            if (demoMessage == null) {
                demoMessage = "Demo is over";
            }
        }

        try {
            String[] urls;
            if ((urls = textLoader.getSection("urls")) != null) {
                // The first "urls" line must start with "portal=" and the second with
                // "community=". The community link is ignored in demo mode.
                if (urls[0].indexOf("portal=") == 0) {
                    portalUrl = urls[0].substring("portal=".length());
                    hasPortal = true;
                }

                if (urls[1].indexOf("community=") == 0 && !demoMode) {
                    communityUrl = urls[1].substring("community=".length());
                }
            }
        } catch (Exception ignored) {}

        String code = languageCodes[languageIndex];

        try {
            textLoader = new SectionFile("/a", new StringBuffer().append("portal__").append(code).append(".txt").toString());
            portalLabel = textLoader.getSection("portal")[0];
            portalHint = textLoader.getSection("portal")[1];
            portalDetail = textLoader.getSection("portal")[2];
        } catch (Exception ignored) {
            return;
        }

        if (textLoader != null) {
            textLoader.sections.clear();
            textLoader = null;
            System.gc();
        }
    }

    /**
     * Returns the text after the first '='; with no '=' the whole string comes back.
     */
    public static final String valueAfterEquals(String key) {
        return key.substring(key.indexOf("=") + 1, key.length());
    }

    public final String[] wrapText(int maxWidth, String text) {
        return wrapTextLines(maxWidth, new String[]{text});
    }

    /**
     * Wraps each input text to maxWidth pixels with the bitmap font. A '|' always ends a line, and
     * a line can also break at a space or after a hyphen. Trimmed lines from all texts are
     * returned in one array.
     */
    public final String[] wrapTextLines(int maxWidth, String[] lines) {
        Vector result = new Vector(lines.length * 2);

        for (int i = 0; i < lines.length; i++) {
            String text;
            // '~' is replaced with the application version
            if ((text = lines[i]).indexOf(126) != -1) {
                String key = "MIDlet-Version";
                String version;
                if ((version = WrapperMIDlet.getInstance().handleGetAppProperty(key)) == null) {
                    text = "";
                } else {
                    text = new StringBuffer().append(text.substring(0, text.indexOf(126))).append(version).toString();
                }
            }

            if (text.indexOf("Bonk's Return") != -1 && demoMode) {
                text = new StringBuffer().append("Demo ").append(text).toString();
            }

            int start = 0;
            int idx = 0;
            int width = 0;
            int len = text.length();
            int pos = 0;

            // '|' forces a line break; otherwise lines break at spaces or after hyphens
            while (pos <= len) {
                boolean isWrapped = false;
                char c = '|';
                if (pos < len) {
                    c = text.charAt(pos);
                }

                // A space or hyphen is a break point unless it is within the last two characters
                // or followed by ':', '?' or '!', which keeps such marks on the word's line; a
                // hyphen breaks after itself.
                if ((c == ' ' || c == '-') && pos < len - 2 && text.charAt(pos + 1) != ':' && text.charAt(pos + 1) != '?' && text.charAt(pos + 1) != '!') {
                    idx = pos;
                    if (c == '-') {
                        idx = pos + 1;
                    }
                }

                if (c == '|') {
                    isWrapped = true;
                } else if ((width += font.charWidth(c) - 1) > maxWidth) {
                    isWrapped = true;
                }

                if (isWrapped) {
                    // With no break point since the line start, the line is cut at the current
                    // character.
                    if (idx == start || c == '|') {
                        idx = pos;
                    }

                    if (idx != start) {
                        pos = idx;
                    }

                    if (c == '|' || c == ' ') {
                        ++pos;
                    }

                    if (start <= idx) {
                        result.addElement(text.substring(start, idx).trim());
                        start = pos;
                        idx = pos;
                    } else {
                        start = pos + 1;
                        idx = pos + 1;
                    }

                    width = 0;
                    continue;
                }

                pos++;
            }
        }

        String[] wrapped = new String[result.size()];

        for (int i = 0; i < wrapped.length; i++) {
            wrapped[i] = (String) result.elementAt(i);
        }

        return wrapped;
    }

    /**
     * Joins communityUrl, "=", the 32-digit session key, "&l=" with the language code and "&s="
     * with the checked value.
     */
    public static final String buildSubmitUrl(int value) {
        String sessionKey = buildSessionKey();
        String checksum = hexChecksum(value);
        String url = new StringBuffer().append(communityUrl).append("=").append(sessionKey).append("&l=").append(languageCodes[languageIndex]).append("&s=").append(checksum).toString();
        return url;
    }

    public static final String hexChecksum(int value) {
        // two hex digits of byte-sum check followed by the masked value
        int sum = 256 - (((value ^= 0x40c2a537) & 0xff) + (value >> 8 & 0xff) + (value >> 16 & 0xff) + (value >> 24 & 0xff) & 0xff) & 0xff;
        StringBuffer buf = new StringBuffer();
        String segment;
        if ((segment = Integer.toHexString(sum)).length() != 2) {
            buf.append('0');
        }

        buf.append(segment);
        // toHexString drops leading zeros, so the value part varies in length; a negative int
        // gives eight digits.
        buf.append(Integer.toHexString(value));
        return buf.toString();
    }

    /**
     * Writes the timestamp as 16 hex digits and the session id and check value as 8 each, 32
     * characters in all.
     */
    public static final String buildSessionKey() {
        char[] out = new char[32];
        writeHex(out, 0, 16, saveTimestamp);
        writeHex(out, 16, 8, (long)saveSessionId);
        writeHex(out, 24, 8, (long)saveChecksum);
        return new String(out);
    }

    /**
     * Writes the low width nibbles of value, most significant first, so bits above them are
     * dropped; width 8 with -1 gives "ffffffff".
     */
    private static void writeHex(char[] out, int pos, int width, long value) {
        for (int i = width - 1; i >= 0; i--) {
            out[pos++] = "0123456789abcdef".charAt((int)(value >>> 4 * i) & 15);
        }
    }

    private static int nextLcg(int shift) {
        // A 48-bit linear congruential step with the same multiplier and addend as
        // java.util.Random. The mask keeps the low 48 bits.
        lcgState = lcgState * 25214903917L + 11L & 281474976710655L;
        // Returns the top shift bits of the state: for 32 that is bits 16..47.
        return (int)(lcgState >>> 48 - shift);
    }

    public static final int nextRandomBits(int bits) {
        return nextLcg(bits);
    }
}
