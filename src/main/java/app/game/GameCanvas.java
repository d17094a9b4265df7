package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

/**
 * Full-screen MIDP canvas that also runs its own thread. Screens are switched through changeState,
 * and most game state lives in static fields reached through instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static long startTime = 0L;
    private static long pauseTime = 0L;
    /**
     * Holds the seed picked once in initialize. Zero means "not picked yet", which is why a picked
     * seed is never zero.
     */
    private static long elapsedTicks = 0L;
	/* colors definition */
	/**
	 * These defaults must match case 0 of applyColorScheme, which restores them.
	 */
	public int colorOrange = 0xFFA000;
	public int colorBlue   = 0x00A0FF;
	public int colorRed   = 0xC00080;
	public int colorDisabled = 0x80A000;
	private boolean paused = false;
	private boolean partSkipUnlocked = false;
	private int unlockCodeIndex = 0;
	// Key code sequences and buffers of the same length.
	/**
	 * The values are MIDP key codes: 42 is KEY_STAR, 35 is KEY_POUND and 48 to 57 are KEY_NUM0 to
	 * KEY_NUM9.
	 */
	private int [] unlockCode = new int[] { 42, 52, 54, 42, 35 };                                                               //  *46*#
	/**
	 * Sized from the sequence above so the two lengths stay equal when the sequence is edited. The
	 * same pattern holds for each sequence and buffer pair below.
	 */
	private int [] unlockCodeInput = new int[unlockCode.length];
	private int unlockCodeLastKey = 0;

	private int colorCode1Index = 0;
	private int [] colorCode1 = new int[] { 42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35 };                                    //  *#72396753#
	private int [] colorCode1Input = new int[colorCode1.length];
	private int colorCode1LastKey = 0;

	private int colorCode2Index = 0;
	private int[] colorCode2 = new int[] { 42, 35, 52, 54, 52, 52, 55, 55, 57, 35};                                          //   *#4644779#
	private int [] colorCode2Input = new int[colorCode2.length];
	private int soundCode1Index = 0;
	
	private int[] soundCode1 = new int[] { 42, 35, 55, 51, 53, 50, 57, 35 };                                            //  *#73529#
	private int[] soundCode1Input = new int[soundCode1.length];
	private int soundCode1LastKey = 0;
	private boolean soundCode1On = false;

	private int soundCode2Index = 0;
	private int[] soundCode2 = new int[] { 42, 35, 55, 54, 50, 53, 52, 56, 35 };                                         //  *#762548#
	private int[] soundCode2Input = new int[soundCode2.length];
	private boolean soundCode2On = false;
	
	private int gameCode1Index = 0;
	private int[] gameCode1 = new int[]{ 42, 51, 42 }     ; // *3*
	private int [] gameCode1Input = new int[gameCode1.length];
	private boolean gameCheat1Entered = false;
	
	private boolean cheatBonusGiven = false;

    private int gameCode2Index = 0;
    private int[] gameCode2 = new int[]{ 35, 51, 35 }     ; // #3#
    private int [] gameCode2Input = new int[gameCode2.length];
    private boolean gameCheat2Entered = false;    
	
	private Image[] logoImages = new Image[2];
	
    public static long splashTime;
    public static boolean paintBlocked = false;
    public static byte softKeyCode = -9;
    public static byte altKeyCode = -18;
    
    public Thread gameThread;
    
    public static Random random = new Random();
    
	public static GameCanvas instance;

	public static int screenWidth;
	public static int screenHeight;

	public static int baseFrameRate;

	public static int frameRate;

	public static int fastFrameRate;

	public static int normalFrameRate;

	public static int slowFrameRate;

	public static int clipLeft;

	public static int ammo;

	public static int clipRight;

	public static int clipBottom;

	public static int centerX;

	public static int centerY;

	public static Graphics canvasGraphics;

	public static boolean soundOn = true;

	public static boolean soundEnabled = true;

	/**
	 * Kept in 1..3 by the options menu.
	 */
	public static int speed = 2;

	public static int difficulty;

	public static int musicMode;

	public static boolean dirty;

	public boolean isFocused;
	
	public static long frameStartTime;

	public static int highScore;
	
	public static Nom1 gameMidlet;
	
	public static Graphics screenGraphics;
	
	public static Image backgroundImage;
	
	public int dirtyX;

	public int dirtyY;

	public int dirtyW;
	
	public int dirtyH;
	
	/**
	 * -1 until the first changeState. Only changeState assigns state, and it stores the
	 * final newState.
	 */
	public static byte screenState = -1;
    public static byte nextState = -1;
    public static byte drawState = -1;
	public static int stateTicks;
	public static int frameTicks;
    public static boolean exitRequested;
    public static int bestStage;
    public static int inputKey = 0;
    public boolean running = true;
    
    public boolean partFinished;

    public static int mapWidth;
    
    public int rowHeight;
    
    public int rowGap;
    
    public static int blinkTimer;
    
    public static int blinkFrame;
    
    public static Image lineImage;
    
    public static int selectedIndex;
    
    public static int activeMode;
    
    public static int confirmKind;

    public static String[] menuTexts;
    
    public int cursorY;

    public boolean menuActive;
    
    public static int gridCols;
    
    public static int stateFrames;
    
    public int offsetX;
    
    public int contentTop;
    
    public int panelWidth;
    
    public static byte itemContinue;
    
    public static byte currentStage;

    public static byte helpItemIndex;
    
    public static byte hintCount2;
    
    public static byte itemNews = 100;
    
    public static byte creditsItemIndex;
    
    public static byte bombUnit;
    
    public static byte bombCard;
    
    public int panelHeight;
    
    public int stage;
    
    public int orientation;
    
    public int stagePart;
    
    public int animTick;
    
    public int areaWidth;
    
    public int areaHeight;
    
    public int hudY;
    
    public boolean endingUnitAdded;

	public static int bestScore;
	
	public static int pageCount;
	
	public static int bonusCount;
	
	public static int pageIndex;
	
	public static int hintCost;

	public boolean layoutDirty;

    public static byte cannonUnit;
    
    public static byte bridgeTicks; 

    public static byte levelIndex;

    public static byte levelCount;
	
	public static int triggerPos;
	
	public static int invulnerableTicks;
	
	public static int bonusLevel;
	
	public static int bossScrollX;

	public byte moveDir;

	public byte moveStep;

	public boolean upPressed;

	public boolean downPressed;

	public boolean leftPressed;

	public boolean rightPressed;

	public static byte tileType;

	public static byte tileFrame;

	public static byte tileRow;

	public static byte tileCol;

	public static byte tileStep;

	public static byte tileDelay;
	
	public static int spawnInterval;

	public static byte playerState;
	
	public static int bossJumpStep;

	public static byte playerFrame;

	public static byte playerDir;

	public static byte playerAnim;

	public static byte playerTimer;
	
	public static int pendingActor;

	public boolean playerVisible;

	public int playerX;

	public int playerY;

	public int targetX;

	public int targetY;

	public int moveCounter;

	public static byte sceneId;

	public static byte sceneStep;

	public static int[] tileX;

	public static int[] tileY;

	public static byte[] tileKinds;

	public static byte tileCount;

	public int tileSize;

	public static boolean imagesLoaded;

	public SpriteData firstActor;

	public SpriteData secondActor;

	public SpriteData thirdActor;

	public SpriteData fourthActor;

	public SpriteData fifthActor;

	public SpriteData sixthActor;

	public SpriteData seventhActor;

	public static boolean[] imageFlags;

	public static Image[] tileImages = null;

	public static Image titleImage;

	public static Image logoImage;

	public static Image frameImage;

	public static Image[] digitImages = new Image[10];

	public static Image[] spriteImages;

	public static Image[] titleImages;

	public static int[] spriteWidths;

	public static int[] spriteHeights;

	public static byte[] spriteFlags;
	
	public static int queuedMove;
	
	public static int slideMode;
	
	public static int barThickness;
	
	public static int barStep;
	
	public static int viewTransform;
	
	public static int playerPos;
	
	public static int heroHeight;
	
	public static int energy;
	
	public static int actionType;
	
	public static int scriptStep;
	
	public static int runSpeed;
	
	public static int aheadEventId;
	
	public static int aheadUnit;
	
	public static int riseSpeed;

	public static boolean airborne;
	
	public static boolean wallHit;
	
	public static boolean bonusLevelOn;
	
	public static byte[] animFrames;
	
	public static byte[] animData;

	public static int[] heightTable;

	public static int heightStep;
	
	public static int airTicks;
	
	public static boolean jumpQueued;
	
	public static int landingBonus;
	
	public static boolean wasAirborne;
	
	public static int stageStartDistance;
	
	public static int bestDistance;
	
	public static int bonusTime;

	public static String[] highScoreEntries;
	
	public static int recordDate;
		
	public static int[] highScores = new int[10];
	
	public static int[] nearestIndex;

	public static int[] nearestDist;

	public static byte endingScene;
	
	public static int endingLinesShown;

	public static String[] endingLines;

	public static int storyLinesShown;
	
	public static String[] storyLines;
	
	public static boolean effectActive;
	
	public static byte coinCount;

	public static int effectEndPos;

	public static int riseDecel;
	
	public static byte idleCounter;
	
	public static byte effectStage;

    public static int autoSaveInterval = 80;
	
    public static int cameraX;
	
	public static int nextEventIndex;

	public static byte[] unitKinds;          
	public static byte[] entityRef;   
	public static byte[] unitEventIds;          
	
	public static int[] entityX;           
	public static int[] entityY;      
	
	public static byte[] unitCardSlots;      
	public static boolean[] collisionFlags;
	
	public static byte[] frameDataA;
	public static byte[] cardKinds;
	public static byte[] cardStates;     
	public static byte[][] cardFrameTables;    
	public static byte[][] cardScripts; 
	public static byte[] cardSteps; 
	public static byte[] cardFrames; 
	public static byte[] cardTicks;      
	public static byte[] cardRiseSpeed; 
	public static int[] effectX;          
	public static int[] effectY;          
	public static byte[] effectTimers;     
	public static byte[] effectValues;    

    public WaveScroller menuController;
	
	private static SoundPlayer soundPlayer;
	
    public static final byte[] charCodes = {
        6, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72,
        73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84
    };
	
    public static final byte[] frameTable = {
        1, 1, 2, 2, 1, 3, 4, 5, 4, 3, 4, 5, 4, 3, 1, 6, 7, 6, 1, 8, 9, 8, 1, 10, 11, 10,
        1, 12, 13, 12, 1, 0, 14, 15, 16, 0, 1, 17, 18, 19, 20, 21, 22, 21, 22, 21, 22, 21, 22, 21, 23, 24, 25, 26,
        1, 27, 28, 29, 30, 27, 1, 31, 1, 32, 1, 92, 0
    };

    public static final byte[] poseSeq81 = {
        86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 100
    };

    public static final byte[] poseSeq82 = {
        7, 7, 8, 7, 8, 7, 8, 8, 8, 0, 0, 6, 4, 5, 5, 4, 6, 1, 2, 3, 12, 13, 14, 15, 16,
        12, 13, 14, 15, 16, 91
    };
    
    public static final byte[] edgeCodes = {
        0, 91
    };

    public static final byte[] patternTable01 = { 0, 1, 2, 3, 4, 91 };

    public static final byte[] patternTable02 = { 0, 1, 90 };

    public static final byte[] patternTable03 = { 0, 1, 2, 90 };

    public static final byte[] patternTable04 = { 0, 1, 2, 3, 4, 90 };

    public static final byte[] patternTable05 = { 0, 1, 2 };

    public static final byte[] patternTable06 = { 0, 1, 2, 90 };

    public static final byte[] patternTable07 = { 3, 4, 5 };

    public static final byte[] patternTable08 = { 0, 1, 2, 91 };

    public static final byte[] patternTable09 = { 9, 10, 11, 12 };

    public static final byte[] patternTable10 = { 0, 1, 1, 2, 3, 91 };

    public static final byte[] patternTable11 = { 1 };

    public static final byte[] patternTable12 = { 0, 91 };

    public static final byte[] patternTable13 = { 13, 14, 15, 16 };

    public static final byte[] patternTable14 = { 0, 0, 1, 2, 3, 3, 91 };

    public static final byte[] patternTable15 = { 6, 7, 8 };

    public static final byte[] patternTable16 = { 0, 1, 1, 1, 2, 2, 0, 91 };

    public static final byte[] patternTable17 = { 0, 1, 1, 1, 2, 2, 2, 2, 0, 91 };

    public static final byte[] patternTable18 = { 9, 10, 11 };

    public static final byte[] patternTable19 = { 0, 1, 2, 92, 0 };

    public static final byte[] patternTable20 = { 36 };

    public static final byte[] patternTable21 = { 0, 0, 0, 0, 92, 0 };

    public static final byte[] patternTable22 = { 17, 18, 19 };

    public static final byte[] patternTable23 = { 0, 1, 2, 92, 0 };

    public static final byte[] patternTable24 = { 20, 21 };

    public static final byte[] patternTable25 = { 0, 1, 1, 1, 92, 0 };

    public static final byte[] patternTable26 = { 22, 23, 24 };

    public static final byte[] patternTable27 = { 0, 1, 2, 2, 92, 0 };

    public static final byte[] patternTable28 = { 37, 38, 39 };

    public static final byte[] patternTable29 = { 0, 1, 2, 2, 92, 0 };

    public static final byte[] patternTable30 = { 25, 26 };

    public static final byte[] patternTable31 = { 0, 1, 90 };

    public static final byte[] patternTable32 = { 27, 28 };

    public static final byte[] patternTable33 = { 0, 0, 1, 1, 90 };

    public static final byte[] patternTable34 = { 29, 29, 30, 30 };

    public static final byte[] patternTable35 = { 0, 1, 2, 3, 90 };

    public static final byte[] patternTable36 = { 33, 34, 35 };

    public static final byte[] patternTable37 = { 0, 1, 2, 90 };

    public static final byte[] patternTable38 = { 0, 1, 2, 91 };

    public static final byte[] patternTable39 = { 40, 41 };

    public static final byte[] patternTable40 = { 0, 1, 1, 1, 1, 92, 0 };

    public static final byte[] patternTable41 = { 23, 22 };

    public static final byte[] patternTable42 = { 0, 1, 1, 1, 1, 92, 0 };

    public static final byte[] patternTable43 = { 42, 43 };

    public static final byte[] patternTable44 = { 0, 1, 90 };

    public static final byte[] patternTable45 = { 44, 45 };

    public static final byte[] patternTable46 = { 0, 0, 1, 1, 90 };

    public static final byte[] patternTable47 = { 13, 14, 15 };

    public static final byte[] patternTable48 = { 0, 0, 1, 2, 2, 91 };

    public static final byte[] patternTable49 = { 1 };

    public static final byte[] patternTable50 = { 0, 93, 0 };

    public static final byte[] patternTable51 = { 1 };

    public static final byte[] patternTable52 = { 0, 91 };

    public static final byte[] patternTable53 = { 0, 1 };

    public static final byte[] patternTable54 = { 2, 3, 4 };

    public static final byte[] patternTable55 = { 0, 1, 2, 94 };

    public static final byte[] patternTable56 = { 5 };

    public static final byte[] patternTable57 = { 0, 91 };

    public static final byte[] patternTable58 = { 6 };

    public static final byte[] patternTable59 = { 0, 91 };

    public static final byte[] patternTable60 = { 0 };

    public static final byte[] patternTable61 = { 0, 91 };

    public static final byte[] patternTable62 = { 7, 8, 9 };

    public static final byte[] patternTable63 = { 10, 11, 12 };

    public static final byte[] patternTable64 = { 13 };

    public static final byte[] patternTable65 = { 15, 16, 17, 18, 19 };

    public static final byte[] patternTable66 = { 0, 91 };

    public static final byte[] patternTable67 = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 92, 2 };

    public static final byte[] patternTable68 = { 3, 4, 90 };

    public static final byte[] patternTable69 = { 3, 4, 90 };

    public static final byte[] patternTable70 = { 20, 21 };

    public static final byte[] patternTable71 = { 1, 91 };

    public static final byte[] patternTable72 = { 22, 23 };

    public static final byte[] patternTable73 = { 24, 25 };

    public static final byte[] patternTable74 = { 0, 1, 90 };

    public static final byte[] patternTable75 = { 26, 27 };

    public static final byte[] patternTable76 = { 28, 29, 30 };

    public static final byte[] patternTable77 = { 31, 32, 33, 34, 35 };

    public static final byte[] patternTable78 = { 37, 38 };
    
    public static final byte[] patternTable79 = { 0, 0, 0, 1, 1, 1, 90 };

   public String leftSoftLabel = "";
    
    public String rightSoftLabel = "";
    
    public int animationTick2;
    
    public static String fileNamePrefix = "NOM";
    
    private String[][] textSections;
	
	public static Vector itemList;
	
	public static int[] itemSlots;
	
    public int pendingSound = -1;
	
    public int currentSound = -1;
	
    public int focusIndex = -1;

    public boolean dirtyText = false;

    public boolean dirtyMenu;

    public long gameTime;

    public long lastFrameTime;

    public int stageCount;

    public int[] stageOffsets;

    public byte[] itemFlags;

    public byte[] decodedFrames;

    public int partCount;

    public int[] eventTypes;

    public int[] eventTimes;

    public int[] eventParams;

    public int partLength;

    public boolean isCollapsed;

    public int visibleItems;

    public int scrollOffset = 0;

	public int loadStepCount = 12;

    public boolean initialized;

    public static int lineHeight = 11;

    /**
     * Static fields initialise in textual order, so this captures lineHeight's starting value of
     * 11. Later changes to lineHeight do not reach it.
     */
    private static final int baseFontHeight = lineHeight;
	
    public int itemHeight = 30;
    
    private Random localRandom = new Random();

	public int[] hitPoints;

    public String[] eventTexts;
	
	public int optionIndex1;
	
	public int optionIndex2;
	
	public int optionIndex3;
	
    public int loadStep = 0;
    
    private static int[] bubbleSizes = new int[13];
    
    public static int languageNumber = 0;
    
    public static int languageCount;
    
    public static String[] languageCodes = null;
    
    public static String[] languageNames = null;
    
    private static boolean initFailed = true;
    
    public static String homeUrl = "";
    
    public static String communityUrl = "";
    /**
     * URL read from the demo section for the current language.
     */
    
    public static String demoUrl = "";
    /**
     * Message read from the demo section for the current language.
     */
    
    public static String demoMessage = "";
    /**
     * Set when lang.txt holds a demo section.
     */
    
    private static boolean demoBuild = false;

    /**
     * Only stores the midlet. All setup waits for initialize().
     */
    public GameCanvas(Nom1 midlet) {
        GameCanvas.midlet = midlet;
    }

    /**
     * Theme 0 is the default palette, 1 is greys and 2 is saturated primaries. Any other value
     * leaves the current colours as they are.
     */
    public final void applyColorScheme(int theme) {
        switch (theme) {
	        case 0:
	            colorOrange = 0xFFA000;
	            colorBlue   = 0x00A0FF;
	            colorRed      = 0xC00080;
	            colorDisabled = 0x80A000;
	        	break;
	        case 1:
	            colorOrange = 0xCACACA;
	            colorBlue   = 0xACACAC;
	            colorRed    = 0x959595;
	            colorDisabled = 0x757575;
	        	break;
	        case 2:	
	            colorOrange = 0xFFFF00;
	            colorBlue   = 0x00FFFF;
	            colorRed    = 0xFF00FF;
	            colorDisabled = 0x00FF00;
	    		break;
	    	default:
        }
    }

    /**
     * Order matters here. Full-screen mode is set before getWidth/getHeight so the sizes are the
     * full-screen ones. computeFrameRates must run before setSpeedLevel. menuController must exist
     * before any changeState(2).
     */
    public final void initialize() {
        setFullScreenMode(true);
        baseFrameRate = 13;
        canvasGraphics = null;

        // wait until a first paint has supplied a Graphics
        for (int i = 0; i < 100; i++) {
            // The loop ends early once canvasGraphics is non-null. Otherwise it stops after 100
            // passes of 10 ms, about one second, and setup carries on with canvasGraphics possibly
            // still null.
            paintBlocked = true;
            try { Thread.sleep(10L); } catch (Exception e) {}
            repaint();
            // serviceRepaints blocks until the pending paint is done, so the null check right
            // after sees its result.
            serviceRepaints();
            if (null != canvasGraphics) break;
        }
        
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        // Uses baseFrameRate 13 set above, giving fastFrameRate 13, normalFrameRate 13*80/100 = 10 and slowFrameRate
        // 13*60/100 = 7.
        computeFrameRates();
        // Width less a margin. changeState(102) uses it as the wrap width for demoMessage.
        textWidth = screenWidth - scaleDp(10);
        layoutScreen();
        
        // Offscreen buffer the size of the full screen. It must be created after the width and
        // height are read.
        backgroundImage = Image.createImage(screenWidth, screenHeight);
        screenGraphics = backgroundImage.getGraphics();
        
        // Published before record loading and sound setup, so code reached from them can already
        // use instance.
        instance = this;
        // When loadRecord reports false, the current field values are written out at once.
        if (!loadRecord()) { saveRecord();
        }
        // Static, so a second initialize keeps the first start time.
        if (0L == startTime2) startTime2 = System.currentTimeMillis();
        // speed is 2 here because computeFrameRates just set it, so frameRate becomes normalFrameRate (10 for
        // baseFrameRate 13).
        setSpeedLevel(speed);

        initSound();
        loadLogoImages();
        pauseAndCollect();

        menuController = new WaveScroller(this);
        soundMap = new int[23];
        setVolume(volume);    
        resumeSoundPending = false;        
        // pick a nonzero random seed once
        if (0L == elapsedTicks) {
	        long t2 = 0L;
	        Random r = new Random(System.currentTimeMillis());  
	        // The first value from the fresh generator is thrown away and the second is used.
	        r.nextLong();
	        t2 = r.nextLong();
	        // Zero is mapped to 1 so the zero test above keeps meaning "not yet picked".
	        if (0L == t2) t2 = 1L;
	        elapsedTicks = t2;
        }
    }

    /**
     * Id -6 sets the left soft-key label and -7 the right one. Any other id is ignored.
     */
    public final void setLabel(int labelId, String text) {
    	
    	if ( labelId == -6 ) this.leftSoftLabel = text;
    	
    	if ( labelId == -7 ) this.rightSoftLabel = text;
    	
    }

    public final void setLabels(String left, String right) {
    	
    	setLabel( -6, left);
    	setLabel( -7, right);
    	
    }

    public final void showNotify() { }

    /**
     * MIDP calls this when the canvas leaves the screen. It is synchronized on this canvas.
     */
    public final synchronized void hideNotify() { 
    System.out.println(" HIDE NOTIFY===========");
    	suspend(); 
    }

    /**
     * Level 3 takes fastFrameRate, 2 takes normalFrameRate and 1 takes slowFrameRate. Any other level keeps the
     * previous frameRate. The result is never below 1.
     */
    public final void setSpeedLevel(int level) {
    	
    	if ( level == 3 ) frameRate = fastFrameRate;
    	
    	if ( level == 2 ) frameRate = normalFrameRate;
    	
    	if ( level == 1 ) frameRate = slowFrameRate;
    	
    	if ( frameRate < 1  ) frameRate = 1;
	
	}

    /**
     * Above 13, normalFrameRate is capped at 13 and slowFrameRate at 9. At 13 or below they are 80% and 60% of
     * baseFrameRate with integer division: 5 gives 4 and 3, and 1 gives 0 and 0, which are then
     * raised to 1. speed is reset to 2 on every call.
     */
    public final void computeFrameRates() {
    	
       if (baseFrameRate > 13) {
            fastFrameRate = baseFrameRate;

            normalFrameRate = 13;

            slowFrameRate = 9;
            
            speed = 2;
            
        } else {
            fastFrameRate = baseFrameRate;
            
            normalFrameRate = (baseFrameRate * 80) / 100;
            
            slowFrameRate = (baseFrameRate * 60) / 100;
            
            speed = 2;
        }
        
        if (normalFrameRate < 1) normalFrameRate  = 1;
        
        if (slowFrameRate    < 1) slowFrameRate     = 1;
        
    }

    /**
     * Creates and starts the run loop at most once. While gameThread is set, further calls do
     * nothing.
     */
    public final void startThread() {
        try {
	        if (gameThread == null) {
	            gameThread = new Thread(this);
	            gameThread.start();
	        }
        } catch(Exception e) { }
    }

    /**
     * Teardown of the old screen runs before setup of the new one. state is assigned only at
     * the end, so every state test in between refers to the screen being left.
     */
    public final void changeState(byte newState) {
    	
        pauseAndCollect();
        
        if (state == 1) {
            unloadTitleScreen();
            stopSound();
        }
        
        if (state == 3) {
        	releaseSpeechImages();
        }
        
        // Game data is loaded only on the title (1) to 2 transition. Other routes into 2 rely on
        // it having been loaded already.
        if (state == 1 && newState == 2) {
        	loadGameData();
        } 
        
        if (newState == 1) {
            drawMainScreen();
            unloadLogoImages();
        }
        
        if (newState == 2) {
            startMenu();
            
            // Stage 0 starts at the first item. Later stages resume at itemContinue.
            if (stage == 0) {
                selectedIndex = 0;
            } else {
                selectedIndex = itemContinue;
            }
            
            menuController.setPosition(itemY(selectedIndex));
            menuController.setTarget(itemY(selectedIndex));
            
            // The cursor is reset to 0 only when arriving from the title screen.
            if (state == 1) {
                menuController.head.x  = 0;
                menuController.head.targetY = 0;
            }
            
            queueLoop(1, true);
            
        } else if (newState == 3) {
        
            stopAllSound();
            
            resetSession();
        
        } else if (newState == 4) {
            confirmKind = 0;
            stopSound();
            quitGame();
            
        } else if (newState == 12) {
        
        } else if (newState == 11) {
            queueLoop(1, true);
            // State 11 is stored as 12, so state never holds 11.
            newState = 12; 
        
        } else if (100 == newState) {
            // The splash is drawn into the offscreen buffer: image 0 is centred, and image 1, when
            // present, is drawn against the top and bottom edges.
            Painter.fillBackground(screenGraphics, screenWidth, screenHeight);
            Painter.drawImageAt(screenGraphics, logoImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (null != logoImages[1]) {
                Painter.drawImageAt(screenGraphics, logoImages[1], screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
                Painter.drawImageAt(screenGraphics, logoImages[1], screenWidth / 2, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
            }
            startTime = 0L;
        
        } else if (101 == newState) {
        	startLanguageMenu();
            
        } else if (102 == newState) {
            // Pages hold linesPerPage lines each, rounded up: 25 lines with linesPerPage 10 gives 2,
            // then 3. linesPerPage must be above zero here or the division throws.
            page = 0;
            wrapTextLines(itemList, demoMessage, textWidth);
            pageCount = itemList.size() / linesPerPage;
            
            if (itemList.size() % linesPerPage != 0) pageCount++;
            menuLevel = 1;
            // itemNews is 100 unless it has been changed elsewhere.
            selectedIndex = itemNews;
            // Stored as state 2, so state never holds 102.
            newState = 2;
        }
        
        state = newState;
        // Every switch restarts the tick count for the new screen.
        stateTicks = 0;
        pauseAndCollect();
    }

    /**
     * Reads the packed data file first, then builds the tables in the order shown. Each call also
     * allocates fresh three-slot nearest arrays.
     */
    public final void loadGameData() {
        loadPackedData("/nom.nod");
        initTypeFrames();
        initAnims();
        initTrail();
        initPopups();
        initObjects();
        nearestIndex = new int[3];
        nearestDist = new int[3];
    }

    /**
     * Key input and the menus. keyPressed only records one pending key,
     * after any cheat-sequence matching. processKey later reads it, maps it and acts on it.
     */
    /**
     * The three values below are combined into the game_uid parameter built by uidQuery.
     */
    private static long uidSeed = 0L;
    /**
     * Stays 0 until the first key press, which sets it once and never again.
     */
    private static long firstKeyTime = 0L;
    private static long uidSuffix = 0L;
    public int orangeColor = 16752640;
    public int blueColor = 41215;
    public int purpleColor = 12583040;
    private boolean suspended = false;
    private boolean unlockCheat = false;

    // Cheat sequences, given as key codes
    private int unlockCheatIndex = 0;
    /**
     * Sequences that keep a LastKey field ignore a key equal to the previous press. Those
     * sequences therefore must not contain the same code twice in a row, or they could never
     * complete.
     */
    private int[] unlockCheatKeys = {42, 52, 54, 42, 35};
    private int[] unlockCheatInput = new int[unlockCheatKeys.length];
    private int unlockCheatLastKey = 0;

    private int colorCheat1Index = 0;
    private int[] colorCheat1Keys = {42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
    private int[] colorCheat1Input = new int[colorCheat1Keys.length];
    private int colorCheat1LastKey = 0;

    private int colorCheat2Index = 0;
    /**
     * This sequence has adjacent repeats, so it has no LastKey filter.
     */
    private int[] colorCheat2Keys = {42, 35, 52, 54, 52, 52, 55, 55, 57, 35};
    private int[] colorCheat2Input = new int[colorCheat2Keys.length];

    private int soundCheat1Index = 0;
    private int[] soundCheat1Keys = {42, 35, 55, 51, 53, 50, 57, 35};
    private int[] soundCheat1Input = new int[soundCheat1Keys.length];
    private int soundCheat1LastKey = 0;
    private boolean soundCheat1On = false;

    private int soundCheat2Index = 0;
    private int[] soundCheat2Keys = {42, 35, 55, 54, 50, 53, 52, 56, 35};
    private int[] soundCheat2Input = new int[soundCheat2Keys.length];
    private boolean soundCheat2On = false;

    private int gameCheat1Index = 0;
    private int[] gameCheat1Keys = {42, 51, 42};
    private int[] gameCheat1Input = new int[gameCheat1Keys.length];
    private boolean gameCheat1On = false;

    private int gameCheat2Index = 0;
    private int[] gameCheat2Keys = {35, 51, 35};
    private int[] gameCheat2Input = new int[gameCheat2Keys.length];
    private boolean gameCheat2On = false;

    private static GameCanvas engine;
    public static long lastTick;
    public static boolean active = false;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int clipTop;
    public static boolean vibrationOn = true;
    /**
     * The options menu keeps this in 0..5. It reaches 0 only together with turning sound off.
     */
    public static int volume;
    public static Nom1 midlet;
    public static Graphics graphics;
    public static byte state = -1;
    public static byte subState = -1;
    public static boolean fullRepaint;
    public static int currentKey;
    public static int pendingKey = 0;
    public static int menuIndex;
    public static int menuLevel;
    public static int confirmType;
    public static String[] menuItems;
    public int listOffset;
    public boolean resumeRequested;
    public static int optionIndex;
    public int offsetY;
    public static byte itemResume;
    public static byte itemAbout;
    public static byte itemLink;
    public static byte itemOptions;
    public static byte itemPromo = 100;
    public static byte itemScoreLink;
    public static byte itemScores;
    public static byte itemQuit;
    public int mode;
    public int modeParam;
    public int bonus;
    public static int linesPerPage;
    public static int textPageCount;
    public static int page;
    public static int textWidth;
    public boolean confirmYes;
    public static boolean gameMenuOpen;
    public static int score;
    public static int timeLeft;
    public WaveScroller menuView;
    public static Vector textLines;
    public int pendingEffect = -1;
    public boolean pauseDrawn;
    public boolean altMode;
    public boolean redrawMenu;
    public int scorePages;
    public int scorePage;
    /**
     * One-based: it cycles through 1..languages.length.
     */
    public static int languageIndex;
    public static String[] languages;
    public static String linkUrl;
    public static String scoreUrl;
    public static String promoUrl;
    private static boolean demo;

    public final void keyPressed(int keyCode) {
        // Recorded on the very first press only. Until then uidQuery encodes it as zeros.
        if (0L == firstKeyTime) {
            firstKeyTime = System.currentTimeMillis();
        }
        try {
            // Digits, star, pound and the codes -6 and -7 pass through raw, so the sequences can
            // match them. Any other key becomes its game action, or 0 if it has none.
            // getGameAction throws for an invalid key code; the catch then leaves the raw code.
            if (48 != keyCode && 49 != keyCode && 50 != keyCode && 51 != keyCode && 52 != keyCode && 53 != keyCode && 54 != keyCode
                    && 55 != keyCode && 56 != keyCode && 57 != keyCode && 42 != keyCode && 35 != keyCode && -6 != keyCode && -7 != keyCode) {
                keyCode = getGameAction(keyCode);
            }
        } catch (Exception ex) {
        }

        // A key that advances any sequence is swallowed, even if that attempt is later abandoned.
        // The menu or game never sees it.
        boolean consumed = false;

        // The menu sequences are matched only on the top menu level in state 2. The game sequences
        // are matched only in state 3, drawState 2.
        if (menuLevel == 0 && state == 2) {
            // The LastKey field is updated before the comparison, so a repeated key stays ignored
            // even after a mismatch.
            if (unlockCheatLastKey != keyCode && 0 != keyCode) {
                unlockCheatLastKey = keyCode;
                // Only the slot at the current index is compared. The input arrays are per-attempt
                // scratch.
                unlockCheatInput[unlockCheatIndex] = keyCode;
                if (unlockCheatInput[unlockCheatIndex] == unlockCheatKeys[unlockCheatIndex]) {
                    consumed = true;
                    unlockCheatIndex++;
                    if (unlockCheatIndex >= unlockCheatKeys.length) {
                        // Resetting the index lets the sequence be entered again.
                        unlockCheatIndex = 0;
                        partSkipUnlocked = true;
                        // All four menu sequences queue sound 7 on completion.
                        pendingSound = 7;
                    }
                } else {
                    // A mismatch restarts from the beginning without re-testing this key against
                    // the first entry. If the wrong key is itself the first entry, it must be
                    // pressed again.
                    unlockCheatIndex = 0;
                }
            }

            if (colorCheat1LastKey != keyCode && 0 != keyCode) {
                colorCheat1LastKey = keyCode;
                colorCheat1Input[colorCheat1Index] = keyCode;
                if (colorCheat1Input[colorCheat1Index] == colorCheat1Keys[colorCheat1Index]) {
                    System.out.println("colorCheat1Count " + colorCheat1Index);
                    consumed = true;
                    colorCheat1Index++;
                    if (colorCheat1Index >= colorCheat1Keys.length) {
                        colorCheat1Index = 0;
                        applyColorScheme(1);
                        pendingSound = 7;
                    }
                } else {
                    colorCheat1Index = 0;
                }
            }

            // This sequence repeats keys, so repeated presses are not filtered out
            if (0 != keyCode) {
                colorCheat2Input[colorCheat2Index] = keyCode;
                if (colorCheat2Input[colorCheat2Index] == colorCheat2Keys[colorCheat2Index]) {
                    System.out.println("colorCheat2Count " + colorCheat2Index);
                    consumed = true;
                    colorCheat2Index++;
                    if (colorCheat2Index >= colorCheat2Keys.length) {
                        colorCheat2Index = 0;
                        applyColorScheme(2);
                        pendingSound = 7;
                    }
                } else {
                    colorCheat2Index = 0;
                }
            }

            if (soundCheat1LastKey != keyCode && 0 != keyCode) {
                soundCheat1LastKey = keyCode;
                soundCheat1Input[soundCheat1Index] = keyCode;
                if (soundCheat1Input[soundCheat1Index] == soundCheat1Keys[soundCheat1Index]) {
                    System.out.println("soundCheat1Count " + soundCheat1Index);
                    consumed = true;
                    soundCheat1Index++;
                    if (soundCheat1Index >= soundCheat1Keys.length) {
                        soundCheat1Index = 0;
                        // The two sound sequences exclude each other: completing one clears the
                        // other.
                        soundCheat1On = true;
                        soundCheat2On = false;
                        pendingSound = 7;
                    }
                } else {
                    soundCheat1Index = 0;
                }
            }

            if (0 != keyCode) {
                soundCheat2Input[soundCheat2Index] = keyCode;
                if (soundCheat2Input[soundCheat2Index] == soundCheat2Keys[soundCheat2Index]) {
                    System.out.println("soundCheat2Count " + soundCheat2Index);
                    consumed = true;
                    soundCheat2Index++;
                    if (soundCheat2Index >= soundCheat2Keys.length) {
                        soundCheat2Index = 0;
                        soundCheat1On = false;
                        soundCheat2On = true;
                        pendingSound = 7;
                    }
                } else {
                    soundCheat2Index = 0;
                }
            }
        }

        if (state == 3 && drawState == 2) {
            if (0 != keyCode) {
                gameCheat1Input[gameCheat1Index] = keyCode;
                if (gameCheat1Input[gameCheat1Index] == gameCheat1Keys[gameCheat1Index]) {
                    consumed = true;
                    gameCheat1Index++;
                    if (gameCheat1Index >= gameCheat1Keys.length) {
                        gameCheat1Index = 0;
                        gameCheat1Entered = true;
                    }
                } else {
                    gameCheat1Index = 0;
                }
            }

            // The second game sequence only counts while orientation is 2.
            if (0 != keyCode && orientation == 2) {
                gameCheat2Input[gameCheat2Index] = keyCode;
                if (gameCheat2Input[gameCheat2Index] == gameCheat2Keys[gameCheat2Index]) {
                    consumed = true;
                    gameCheat2Index++;
                    if (gameCheat2Index >= gameCheat2Keys.length) {
                        gameCheat2Index = 0;
                        gameCheat2Entered = true;
                    }
                } else {
                    gameCheat2Index = 0;
                }
            }
        }

        if (consumed) {
            keyCode = 0;
        }

        // Only the latest press is kept. A press not yet taken by processKey is overwritten.
        pendingKey = keyCode;
    }

    /**
     * Takes the pending key and clears it, so each press is handled at most once.
     */
    public final void processKey() {
        currentKey = pendingKey;
        pendingKey = 0;

        if (0 == currentKey) {
            return;
        }

        if (state == 0) {
            return;
        }

        // Number keys act like the matching game actions
        if (KEY_NUM2 == currentKey) {
            currentKey = UP;
        } else if (KEY_NUM4 == currentKey) {
            currentKey = LEFT;
        } else if (KEY_NUM6 == currentKey) {
            currentKey = RIGHT;
        } else if (KEY_NUM8 == currentKey) {
            currentKey = DOWN;
        } else if (KEY_NUM5 == currentKey) {
            currentKey = FIRE;
        }

        // A key arriving while stateTicks is not positive is dropped. It was already cleared from
        // pendingKey.
        if (0 >= stateTicks) {
            return;
        }

        switch (state) {
            case 0:
                return;

            case 1:
                // State 1 needs more than one tick before any key moves on to the menu.
                if (1 < stateTicks && 0 != currentKey) {
                    changeState((byte) 2);
                    return;
                }

                break;

            case 2:
                handleMenuKey();
                break;

            case 5: {
                boolean answered = false;
                // FIRE or -6 means yes and -7 means no. Any other key leaves the question open.
                if (currentKey != -6 && currentKey != FIRE) {
                    if (currentKey == -7) {
                        soundEnabled = false;
                        answered = true;
                    }
                } else {
                    soundEnabled = true;
                    answered = true;
                    // Answering yes never leaves sound on at volume 0.
                    if (0 >= volume) {
                        volume = 1;
                        setVolume(volume);
                    }
                }

                if (answered) {
                    saveRecord();
                    changeState((byte) 1);
                    return;
                }

                break;
            }

            case 101:
                handleLanguageKey();
                return;

            default:
                break;
        }
    }

    public final void suspend() {
        // In the game the game menu opens instead of setting suspended. Elsewhere sound stops once
        // and the pause screen is marked for redrawing.
        if (state == 3) {
            if (!gameMenuOpen) {
                openGameMenu();
            }
        } else {
            if (!paused) {
                paused = true;
                stopSound();
                resumeSoundPending = false;
            }
        }

        // Clears any key being processed so it is not applied after suspending.
        currentKey = 0;
    }

    /**
     * Ends a pause, a confirmation or the game menu: the music of the current state is asked for
     * again.
     */
    public final void resume() {
        resumeSoundPending = true;
    }

    /**
     * Leaves the game for the main menu, as the confirmed quit of the game menu asks.
     */
    public final void quitToMenu() {
        changeState((byte) 2);
    }

    private void openUrl(String url) {
        try {
            // A null or empty URL does nothing. Any exception while handing the URL to the
            // platform exits the application.
            if (null != url && 0 < url.length()) {
                if (!paused) {
                    paused = true;
                    stopSound();
                    resumeSoundPending = false;
                }


                WrapperMIDlet.getInstance().handlePlatformRequest(url);

                // After the platform request the menu state is entered again.
                changeState((byte) 2);
            }
        } catch (Exception ex) {
            quitGame();
        }
    }

    public final void handleMenuKey() {
        // While suspended, the first key only resumes and is otherwise ignored.
        if (0 != currentKey && paused) {
            paused = false;
            resume();
            return;
        }

        if (confirmKind != 0) {
            // Any direction toggles between yes and no.
            if (currentKey == UP || currentKey == LEFT || currentKey == RIGHT || currentKey == DOWN) {
                yesSelected = !yesSelected;
            }

            if (FIRE == currentKey || -6 == currentKey) {
                // With yes selected and confirmKind other than 1 or 2, the dialog stays open.
                if (yesSelected) {
                    if (confirmKind == 1) {
                        confirmKind = 0;
                        quitGame();
                        return;
                    }
                    if (confirmKind == 2) {
                        gameMenuOpen = false;
                        confirmKind = 0;
                        resume();
                        quitToMenu();
                        return;
                    }
                } else {
                    confirmKind = 0;
                    resume();
                }
            }

            return;
        }

        if (menuLevel == 0) {
            if (UP == currentKey) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = menuLabels.length - 1;
                }

                // In state 2 with mode 0, the resume entry is stepped over in both directions.
                if (state == 2 && stage == 0 && selectedIndex == itemContinue) {
                    selectedIndex--;
                }

                menuController.moveTo(itemY(selectedIndex));
            }

            if (DOWN == currentKey) {
                selectedIndex++;
                if (selectedIndex > menuLabels.length - 1) {
                    selectedIndex = 0;
                }

                if (state == 2 && stage == 0 && selectedIndex == itemContinue) {
                    selectedIndex++;
                }

                menuController.moveTo(itemY(selectedIndex));
            }

            // On the top level, -7 asks to exit in the menu state. In the game it resumes, as the
            // next check shows.
            if (state == 2 && currentKey == -7) {
                askConfirm(1);
            }

            if (state == 3 && (selectedIndex == itemContinue && (currentKey == FIRE || currentKey == -6) || currentKey == -7)) {
                gameMenuOpen = false;
                backgroundDirty = true;
                resume();
                return;
            }

            if (currentKey == FIRE || currentKey == -6) {
                pageCount = 0;
                dirtyText = true;
                if (state == 2) {
                    // Item 0 and the resume entry both enter the game state.
                    if (selectedIndex == 0 || selectedIndex == itemContinue) {
                        changeState((byte) 3);
                    }

                    if (selectedIndex == itemHelp) {
                        page = 0;
                        // This first split only counts the lines of the bare about text.
                        // textPageCount keeps that count, rounded down.
                        wrapTextLines(itemList, getLabel(500), textWidth);
                        pageCount = itemList.size() / linesPerPage;
                        textPageCount = pageCount;

                        String aboutText = getLabel(500);
                        // Pads the about text with '|' before the version block. With 5 lines per
                        // page and 7 lines: (7 - 1) % 5 = 1, so 5 - 1 = 4 are added, and the
                        // version block starts a page.
                        for (int i = 0; i < linesPerPage - (itemList.size() - 1) % linesPerPage; i++) {
                            aboutText += "|";
                        }

                        // Guarantees at least one '|' between the about text and the version
                        // block.
                        if (!aboutText.endsWith("|")) {
                            aboutText += "|";
                        }

                        String fullText;
                        if (demoBuild) {
                            // The version comes from the MIDlet-Version application property. The
                            // demo flag only changes the product label.
                            fullText = aboutText + getLabel(700) + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")
                                    + "|NOM DEMO|" + getLabel(701);
                        } else {
                            fullText = aboutText + getLabel(700) + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")
                                    + "|NOM|" + getLabel(701);
                        }

                        wrapTextLines(itemList, fullText, textWidth);
                        // Rounds up. For example, 13 lines at 5 per page gives 2 + 1 = 3 pages.
                        // linesPerPage must not be 0.
                        pageCount = itemList.size() / linesPerPage;
                        if (itemList.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                        System.out.println("max_helpLine_per_page " + linesPerPage);
                        System.out.println("myVector.size() " + itemList.size());
                    } else if (selectedIndex == itemScores) {
                        menuLevel = 1;
                        initRankingLayout();
                    } else if (selectedIndex == itemOptions) {
                        optionIndex = 0;
                        menuLevel = 1;
                        menuController.moveTo(menuRowY(optionIndex, true));
                    } else if (null != homeUrl && 0 < homeUrl.length() && selectedIndex == itemLink) {
                        page = 0;
                        wrapTextLines(itemList, getLabel(600), textWidth);
                        pageCount = itemList.size() / linesPerPage;
                        if (itemList.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    } else if (null != communityUrl && 0 < communityUrl.length() && selectedIndex == itemScoreLink) {
                        page = 0;
                        wrapTextLines(itemList, getLabel(1200), textWidth);
                        pageCount = itemList.size() / linesPerPage;
                        if (itemList.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    }
                } else if (state == 3) {
                    if (selectedIndex == itemHelp) {
                        drawTransitionBackground(screenGraphics);
                        drawHeaderLabel(screenGraphics);

                        page = 0;
                        wrapTextLines(itemList, getLabel(500), textWidth);
                        pageCount = itemList.size() / linesPerPage;
                        textPageCount = pageCount;

                        String aboutText = getLabel(500);
                        for (int i = 0; i < linesPerPage - (itemList.size() - 1) % linesPerPage; i++) {
                            aboutText += "|";
                        }

                        if (!aboutText.endsWith("|")) {
                            aboutText += "|";
                        }

                        String fullText;
                        if (demoBuild) {
                            fullText = aboutText + getLabel(700) + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")
                                    + "|NOM DEMO|" + getLabel(701);
                        } else {
                            fullText = aboutText + getLabel(700) + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")
                                    + "|NOM|" + getLabel(701);
                        }

                        wrapTextLines(itemList, fullText, textWidth);
                        pageCount = itemList.size() / linesPerPage;
                        if (itemList.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    } else if (selectedIndex == itemLink) {
                        drawTransitionBackground(screenGraphics);
                        drawHeaderLabel(screenGraphics);
                        page = 0;
                        wrapTextLines(itemList, getLabel(600), textWidth);
                        pageCount = itemList.size() / linesPerPage;
                        if (itemList.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    } else if (selectedIndex == itemScoreLink) {
                        drawTransitionBackground(screenGraphics);
                        drawHeaderLabel(screenGraphics);
                        page = 0;
                        wrapTextLines(itemList, getLabel(1200), textWidth);
                        pageCount = itemList.size() / linesPerPage;
                        if (itemList.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    } else if (selectedIndex == itemOptions) {
                        drawTransitionBackground(screenGraphics);
                        drawHeaderLabel(screenGraphics);
                        optionIndex = 0;
                        menuLevel = 1;
                        menuController.moveTo(menuRowY(optionIndex, true));
                    } else if (selectedIndex == itemQuit) {
                        // Quitting from the game asks for confirmation type 2, which returns to
                        // the menu.
                        askConfirm(2);
                    }
                }
            }

            // The key is consumed so it is not handled twice.
            currentKey = 0;

            return;
        }

        if (menuLevel == 1) {
            // -7 leaves the sub-page. From the promo page it goes straight back to the menu state.
            if (currentKey == -7) {
                if (selectedIndex == itemNews) {
                    changeState((byte) 2);
                    return;
                }

                menuLevel = 0;
                dirtyText = true;
                if (selectedIndex == itemOptions) {
                    // Options are saved only when leaving the options page.
                    saveRecord();
                } else if (selectedIndex == itemScores) {
                    clearRanking();
                }

                menuController.moveTo(itemY(selectedIndex));
                return;
            }

            if (selectedIndex == itemHelp) {
                if (RIGHT == currentKey) {
                    page++;
                    dirtyText = true;
                    // Page stays in 0..pageCount-1. The about page is only redrawn when the page
                    // actually changed.
                    if (page + 1 > pageCount) {
                        page = pageCount - 1;
                        dirtyText = false;
                    }
                } else if (LEFT == currentKey) {
                    page--;
                    dirtyText = true;
                    if (page < 0) {
                        page = 0;
                        dirtyText = false;
                    }
                }
            } else if (selectedIndex == itemLink) {
                if (RIGHT == currentKey) {
                    page++;
                    if (page + 1 > pageCount) {
                        page = pageCount - 1;
                    }
                } else if (LEFT == currentKey) {
                    page--;
                    if (page < 0) {
                        page = 0;
                    }
                }

                if (-6 == currentKey) {
                    try {
                        if (null != homeUrl && 0 < homeUrl.length()) {
                            openUrl(homeUrl);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if (selectedIndex == itemScoreLink) {
                if (RIGHT == currentKey) {
                    page++;
                    if (page + 1 > pageCount) {
                        page = pageCount - 1;
                    }
                } else if (LEFT == currentKey) {
                    page--;
                    if (page < 0) {
                        page = 0;
                    }
                }

                if (-6 == currentKey) {
                    try {
                        if (null != communityUrl && 0 < communityUrl.length()) {
                            // Parameters are added only when the URL does not end in "/". They are
                            // joined with '?' or, if a query already exists, with '&'. They are
                            // appended to a copy, so every press opens the same URL.
                            String url = communityUrl;
                            if (!url.endsWith("/")) {
                                if (-1 != url.indexOf("?")) {
                                    url += "&";
                                } else {
                                    url += "?";
                                }

                                url += uidQuery();
                                url += "&score=" + bestDistance;
                            }

                            openUrl(url);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if (selectedIndex == itemNews) {
                if (RIGHT == currentKey) {
                    page++;
                    if (page + 1 > pageCount) {
                        page = pageCount - 1;
                    }
                } else if (LEFT == currentKey) {
                    page--;
                    if (page < 0) {
                        page = 0;
                    }
                }

                if (-6 == currentKey) {
                    try {
                        // The menu selection returns to the first entry before the promo URL is
                        // opened.
                        selectedIndex = 0;
                        if (null != demoUrl && 0 < demoUrl.length()) {
                            openUrl(demoUrl);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if (selectedIndex == itemScores) {
                if (RIGHT == currentKey) {
                    scorePage++;
                    if (scorePage > rankPageCount - 1) {
                        scorePage = rankPageCount - 1;
                    }
                } else if (LEFT == currentKey) {
                    scorePage--;
                    if (scorePage < 0) {
                        scorePage = 0;
                    }
                }
            } else if (selectedIndex == itemOptions) {
                int selectionChanged = 0;

                // The language option is offered only when there is a choice
                int lastOption = 3;
                // The language entry, option 4, exists only with at least two languages.
                if (2 <= languageNames.length) {
                    lastOption = 4;
                }

                if (currentKey == UP) {
                    optionIndex--;
                    if (optionIndex < 0) {
                        optionIndex = lastOption;
                    }
                    menuController.moveTo(menuRowY(optionIndex, true));
                }

                if (currentKey == DOWN) {
                    optionIndex++;
                    if (optionIndex > lastOption) {
                        optionIndex = 0;
                    }
                    menuController.moveTo(menuRowY(optionIndex, true));
                }

                if (currentKey == FIRE || currentKey == LEFT || currentKey == RIGHT || currentKey == -6) {
                    if (4 == optionIndex) {
                        // LEFT steps back and FIRE, RIGHT or -6 step forward, wrapping within
                        // 1..length. With 3 languages, 3 goes forward to 1 and 1 goes back to 3.
                        if (currentKey != FIRE && currentKey != RIGHT && currentKey != -6) {
                            languageNumber--;
                            if (languageNumber <= 0) {
                                languageNumber = languageNames.length;
                            }
                        } else {
                            languageNumber++;
                            if (languageNames.length < languageNumber) {
                                languageNumber = 1;
                            }
                        }

                        loadTexts();
                        // With the game menu open, the current level is rebuilt in this order:
                        // release, stage 9 speech, item images, status image, then the bubble of queuedMove.
                        if (gameMenuOpen) {
                            releaseSpeechImages();

                            if (stage == 9) {
                                layoutSpeech(stagePart);
                                loadSpeechImages(stagePart);
                            }

                            loadItemImages(stage, orientation, facingLeft);

                            buildStatusImage();

                            loadSlotImage(queuedMove);
                        } else {
                            buildMenuLabels();
                        }
                    } else if (optionIndex == 0) {
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopSound();
                        } else {
                            // Turning sound on restarts music only when the game menu is closed.
                            // The menu tune plays in state 2, stage music otherwise. A volume of 0
                            // is raised to 1.
                            if (state == 2) {
                                if (!gameMenuOpen) {
                                    queueLoop(1, true);
                                }
                            } else {
                                if (!gameMenuOpen) {
                                    playMenuSound(orientation);
                                }
                            }

                            if (volume == 0) {
                                volume = 1;
                                setVolume(volume);
                            }
                        }
                    } else if (optionIndex == 3) {
                        if (currentKey == FIRE || currentKey == RIGHT || currentKey == -6) {
                            // Difficulty cycles 1..3. For example, FIRE at 3 wraps to 1 and LEFT
                            // at 1 wraps to 3.
                            speed++;
                            if (speed > 3) {
                                speed = 1;
                            }
                        }
                        if (currentKey == LEFT) {
                            speed--;
                            if (speed < 1) {
                                speed = 3;
                            }
                        }
                        setSpeedLevel(speed);
                    } else if (optionIndex == 2) {
                        vibrationEnabled = !vibrationEnabled;
                        // Called after every toggle, whichever way vibration was switched.
                        vibrate(500);
                    } else if (optionIndex == 1) {
                        // FIRE or -6 cycles the volume. Sound off goes to 1, then 2..5, and past 5
                        // sound turns off with volume 0.
                        if (currentKey == FIRE || currentKey == -6) {
                            if (!soundEnabled) {
                                soundEnabled = true;

                                volume = 1;
                                setVolume(volume);

                                if (state == 2) {
                                    queueLoop(1, true);
                                } else {
                                    playMenuSound(orientation);
                                }
                            } else {
                                volume++;
                                if (volume > 5) {
                                    volume = 0;
                                    soundEnabled = false;
                                    stopSound();
                                } else {
                                    setVolume(volume);
                                }
                            }
                        }
                        // RIGHT turns sound on at volume 1 or raises the volume, capped at 5.
                        if (RIGHT == currentKey) {
                            if (!soundEnabled) {
                                soundEnabled = true;

                                volume = 1;
                                setVolume(volume);

                                if (state == 2) {
                                    queueLoop(1, true);
                                } else {
                                    playMenuSound(orientation);
                                }
                            } else {
                                volume++;
                                if (volume > 5) {
                                    volume = 5;
                                }

                                setVolume(volume);
                            }
                        }
                        if (LEFT == currentKey) {
                            // LEFT lowers the volume. Reaching 0 turns sound off.
                            volume--;
                            if (volume <= 0) {
                                volume = 0;
                                soundEnabled = false;
                                stopSound();
                            } else {
                                setVolume(volume);
                            }
                        }
                    }
                }
            }
        }

        currentKey = 0;
    }

    // Query parameter that identifies this installation to the score page
    private String uidQuery() {
        // Gives 32 hex digits: 16 from startTime2, then the low 8 of firstKeyTime and the low 8 of
        // elapsedTicks.
        String str = "game_uid=" + toHex(startTime2, 0);
        str += toHex(firstKeyTime, 8);
        str += toHex(elapsedTicks, 8);
        return str;
    }

    // Lowest (16 - skip) hex digits of the value, most significant first
    private String toHex(long value, int skip) {
        String digits = "0123456789abcdef";
        String str = "";

        for (int i = 15 - skip; 0 <= i; i--) {
            // Parses as (value >> (i * 4)) & 0xf, one digit per nibble.
            str += digits.charAt((int) (value >> i * 4 & 0xfL));
        }

        return str;
    }

    /**
     * Clips to the whole screen, e.g. 0..239 for a 240-pixel width, and requests a full repaint.
     */
    public final synchronized void resetLayout() {
        clipLeft = 0;
        clipTop = 0;
        clipRight = screenWidth - 1;
        clipBottom = screenHeight - 1;
        repaintRequested = true;
    }
    private static long startTime2 = 0L;
    private static long lastTickTime = 0L;
    private boolean soundBlocked = false;
    // key code sequences ('*' = 42, '#' = 35, digits = 48..57)
    private int[] keySequenceA = { 42, 52, 54, 42, 35 };
    private int[] keyProgressA = new int[keySequenceA.length];
    private int[] keySequenceB = {42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
    private int[] keySequenceC = {42, 35, 52, 54, 52, 52, 55, 55, 57, 35};
    private int[] keyProgressD = new int[soundCode1.length];
    private boolean specialMusicA = false;
    private int stepCount = 0;
    private boolean specialMusicB = false;
    private boolean savedFlag = false;
    private Image[] extraImages = new Image[2];

    private static BitmapFont fontSmall;
    private static BitmapFont fontLarge;
    private static BitmapFont fontLarge2;
    public static byte stateNone = -9;
    public static byte stateRunning = -18;
    public Thread animThread;
    public static int framesPerSecond;
    public static boolean vibrationEnabled = true;
    public static int savedLanguage;
    public static int frameDelay;
    public static byte previousState = -1;
    public static boolean repaintRequested;
    public static int pauseCount;
    public static int columnWidth;
    public int originX;
    public int originY;
    public static int stageMusic;
    public static boolean soundPaused;
    public SpriteData loadingSprite;
    public static int distanceMoved;
    public static int livesLeft;
    public static int sequenceId;
    public int animationTick;
    private String[][] labels;
    public static int[] soundMap;
    public int queuedSound = -1;
    public int currentLoop = -1;
    public int queuedLoop = -1;
    public boolean queuedLoopRepeat = false;
    public boolean resumeSoundPending;
    public long currentMillis;
    public long lastSecondMillis;
    public byte[] packedData;
    public byte[] partData;
    public boolean facingLeft;
    public int eventCount;
    public int progress = 0;
    private static boolean compactMode;

    /**
     * Shares the canvas lock with saveClipRegion, so the dirty rectangle cannot change during a
     * paint.
     */
    public final synchronized void paint(Graphics graphics) {
        GameCanvas.canvasGraphics = graphics;
        if (paintBlocked) {
            return;
        }
        canvasGraphics.setClip(dirtyX, dirtyY, dirtyW, dirtyH);
        switch (state) {
            case 3:
                paintScreen(canvasGraphics);
                if (3 <= endingScene && drawState == 6) {
                    setLabels(getLabel(200), null);
                    drawLeftSoftLabel();
                }
                break;
            case 2:
                Painter.drawImageIfPresent(canvasGraphics, 0, 0, backgroundImage);
                drawScreen(canvasGraphics);
                break;
            case 0:
                // Nothing is drawn before the first tick. The background is redrawn only on tick 1
                // or when dirty; other frames draw only the progress bar over what is already
                // there.
                if (stateTicks <= 0){ break; }
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                if ( 1 == stateTicks || dirty){
                    Painter.drawImageIfPresent(canvasGraphics, 0, 0, backgroundImage);
                }
                drawProgressBar(canvasGraphics, loadStep);
                break;
            case 1: {
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                if (0 == stateTicks || dirty) {
                    Painter.drawImageIfPresent(canvasGraphics, 0, 0, backgroundImage);
                }
                int speechY = 0;
                if (demoBuild && screenWidth <= 132) {
                    speechY = -22;
                }
                Painter.fillRectColor(canvasGraphics, GameCanvas.centerX - 12, GameCanvas.centerY - 14, 24, 26, colorOrange);
                // The loading sprite cycles through frames 4, 5 and 6.
                drawSpriteOffset(titleSprite, centerX, centerY + 9 + speechY, 4 + stateTicks % 3);
                setLabels(getLabel(200), null);
                drawLeftSoftLabel();
                break;
            }
            case 100:
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                Painter.drawImageIfPresent(canvasGraphics, 0, 0, GameCanvas.backgroundImage);
                break;
            case 5: {
                if (1 == stateTicks) {
                    SpriteLoader.setGraphics(canvasGraphics);
                }
                shouldAnimate();
                Painter.fillRectColor(canvasGraphics, 0, 0, screenWidth, screenHeight, colorForIndex(blinkFrame));
                wrapTextLines(itemList, getLabel(900), textWidth);
                for (int i = 0; i < itemList.size(); i++) {
                    setFontColor(fontLarge, 0);
                    drawText(fontLarge, canvasGraphics, (String) itemList.elementAt(i), GameCanvas.centerX, GameCanvas.centerY + i * lineHeight, 33);
                }
                setLabels(getLabel(203), getLabel(204));
                drawLeftSoftLabel();
                drawRightSoftLabel();
                break;
            }
            case 101:
                Painter.drawImageIfPresent(canvasGraphics, 0, 0, backgroundImage);
                showSelected(canvasGraphics);
                break;
            default:
                break;
        }// end switch
        dirty = false;
    }// end method

    /**
     * Clip bounds are inclusive, hence the +1: left 10 and right 29 give a width of 20. The bounds
     * are then left inverted, left at screenWidth and right at 0, until new dirty areas are
     * recorded.
     */
    public final synchronized void saveClipRegion() {
        dirtyX = clipLeft;
        dirtyY = clipTop;
        dirtyW = clipRight - clipLeft + 1;
        dirtyH = clipBottom - clipTop + 1;
        clipLeft = screenWidth;
        clipTop = screenHeight;
        clipBottom = 0;
        clipRight = 0;
    }

    public final void sleepMillis(long timeoutMs) {
        try {
            Thread.yield();
            Thread.sleep(timeoutMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void run() {
        initialize();
        changeState((byte) 100);
        while (running) {
            // Returning to the foreground asks for music to resume only once animationTick is
            // above 1.
            if (suspended && isShown() && suspended) {
                suspended = false;
                if (1 < animationTick && soundEnabled) {
                    resumeSoundPending = true;
                    System.out.println(" flg_resumeSnd #2 ");
                }
            }
            if (!suspended) {
                checkAutoResume();
                resumeSound();
                processKey();
                frameStartTime = System.currentTimeMillis();
                previousState = state;
                switch (state) {
                    case 0:
                        tickLoading();
                        break;
                    case 1:
                        tickTitle();
                        break;
                    case 2:
                        updateMenu();
                        break;
                    case 3:
                        update();
                        break;
                    // Startup takes three passes: the first only moves startTime from 0 to 1, the
                    // second loads settings, texts and fonts, and later passes wait until 2.5
                    // seconds after loading began before switching to state 0.
                    case 100:
                        resetLayout();
                        if (0L == startTime) {
                            startTime = 1L;
                            break;
                        }
                        if (1L == startTime) {
                            startTime = System.currentTimeMillis();
                            checkDemo();
                            loadRecord();
                            initFailed = false;
                            // Without a usable language, mode 0 is forced to 1 before texts load.
                            if (!ensureLanguage()) {
                                initFailed = true;
                                if (GameCanvas.languageNumber == 0) {
                                    GameCanvas.languageNumber = 1;
                                }
                                loadTexts();
                            } else {
                                loadTexts();
                            }
                            fontSmall = new BitmapFont(new byte[][]{
                                    {0, 0, 0, -8, -8, -8, 113, -77, -118, 60},
                                    {0, 0, 0, -8, -8, -8, 113, -77, -118, 60}
                            });
                            fontLarge = new BitmapFont(new byte[][]{
                                    {0, 0, 0, -8, -8, -8, 113, -77, -118, 60},
                                    {0, 0, 0, 0, 0, 0, -91, 103, -71, -49},
                                    {0, 0, 0, -103, -103, -103, 126, -11, 32, 3}
                            });
                            fontLarge2 = new BitmapFont(new byte[][]{
                                    {0, 0, 0, -8, -8, -8, 113, -77, -118, 60},
                                    {0, 0, 0, 0, 0, 0, -91, 103, -71, -49}
                            });
                            fontSmall.load("/d/sfont.png", "/d/sfont.bin");
                            fontLarge.load(null, null);
                            fontLarge2.load("/d/lfont.png", "/d/lfont.bin");
                            layoutScreen();
                            break;
                        }
                        if (2500L < System.currentTimeMillis() - startTime) {
                            changeState((byte) 0);
                            tickLoading();
                        }
                        break;
                    case 101:
                        drawLanguageList();
                        break;
                    default:
                        break;
                } // end switch

                processSoundQueue();
                resetLayout();
                // paint draws nothing while paused is true, so the flag is lowered only around
                // this requested repaint. The dirty rectangle is captured before repaint so paint
                // clips to it.
                if (repaintRequested) {
                    repaintRequested = false;
                    paintBlocked = false;
                    saveClipRegion();
                    System.currentTimeMillis();
                    repaint(dirtyX, dirtyY, dirtyW, dirtyH);
                    serviceRepaints();
                    paintBlocked = true;
                    System.currentTimeMillis();
                }// end if
                // previousState was taken before the update, so stateTicks counts only frames in
                // which the state did not change.
                if (state == previousState){ ++stateTicks; }

                // The frame period is floored at 50 ms, which caps the loop at 20 frames per
                // second. frameRate must not be 0, or the division throws.
                frameDelay = 1000 / frameRate;
                if (frameDelay < 50) {
                    frameDelay = 50;
                }
                // The loop yields in a busy wait until the period has passed since frameStartTime was
                // set, so frame time includes input and update work.
                while (System.currentTimeMillis() - frameStartTime < frameDelay) {
                    sleepMillis(0L);
                }// end while
                ++frameTicks;
            }
        } // end while
        midlet.quit();
    }// end method

    public final byte[] readResource(String name) {
        try{
            // Both "x" and "/x" resolve to "/d/x".
            String path = new StringBuffer(name.startsWith("/") ? "/d" : "/d/").append(name).toString();
            InputStream is = getClass().getResourceAsStream(path);
            if (is == null){ return null; }

            int dst = 0;
            int length2;
            byte[] file = new byte[1];

            // The buffer starts at 1 byte and grows by 4096 whenever it fills. A missing resource
            // or any exception returns null.
            while ((length2 = is.read(file, dst, file.length - dst)) != -1) {
                dst += length2;
                if (dst == file.length) {
                    byte[] temp_file = new byte[file.length + 4096];
                    System.arraycopy(file, 0, temp_file, 0, dst);
                    file = temp_file;
                }
            }// end while

            is.close();
            // Trimmed to the bytes read, so the length is the resource's size.
            byte[] data = new byte[dst];
            System.arraycopy(file, 0, data, 0, dst);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The record layout must match loadRecord byte for byte: 5 bytes, 4 ints, 10 scores, 3 longs
     * and a boolean make 86 bytes.
     */
    public final boolean saveRecord() {
        RecordStore recordStore = null;
        DataOutputStream dos = null;
        try{
            recordStore = RecordStore.openRecordStore(new StringBuffer("d_").append(fileNamePrefix).toString(), true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // A new, empty store first resets progress to defaults. The date is stored as
            // year*10000 + month*100 + day, with Calendar's zero-based month shifted by 1.
            if (recordStore.getNumRecords() == 0){
                stage = 0;
                distanceMoved = 0;
                cheatBonusGiven = false;
                stageStartDistance = 0;
                livesLeft = 1;
                energy = 100;
                volume = 3;
                bestDistance = 0;
                Calendar calendar = Calendar.getInstance();
                recordDate = 10000 * calendar.get(1) + 100 * (1 + calendar.get(2)) + calendar.get(5);
                highScores = new int[10];
            } // end if
            byte[] rData = null;
            try{
                dos.writeByte((byte) ((soundEnabled) ? 1 : 0));
                dos.writeByte((byte) speed);
                dos.writeByte((byte) ((vibrationEnabled) ? 1 : 0));
                savedLanguage = GameCanvas.languageNumber;
                dos.writeByte((byte) savedLanguage);
                dos.writeByte((byte) volume);
                dos.writeInt(stage);
                dos.writeInt(stageStartDistance);
                dos.writeInt(bestDistance);
                dos.writeInt(recordDate);
                for (int i = 0; i < 10; i++){
                    dos.writeInt(highScores[i]);
                }
                dos.writeLong(startTime2);
                dos.writeLong(firstKeyTime);
                dos.writeLong(elapsedTicks);
                dos.writeBoolean(cheatBonusGiven);
                dos.flush();
                rData = baos.toByteArray();
                recordStore.setRecord(1, rData, 0, rData.length);
            } catch (InvalidRecordIDException ex) {
                ex.printStackTrace();
                recordStore.addRecord(rData, 0, rData.length);
            }
        } catch (Exception ex1) {
            return false;
        }
        finally {
            // The store is closed before the stream, and a failure in either is ignored.
            try{
                if (null != recordStore) {
                    recordStore.closeRecordStore();
                }
                if (null != dos) {
                    dos.close();
                }
            } catch (Exception e) {}
            pauseAndCollect();
        }
        return true;
    }// end method

    /**
     * Any read failure returns false, but the fields read before the failure keep their new
     * values.
     */
    public final boolean loadRecord() {
        DataInputStream dis = null;
        RecordStore record = null;
        try{
            record = RecordStore.openRecordStore(new StringBuffer("d_").append(fileNamePrefix).toString(), true);
            byte[] rData = record.getRecord(1);
            dis = new DataInputStream(new ByteArrayInputStream(rData));
            soundEnabled = 1 == dis.readByte();
            speed = dis.readByte();
            vibrationEnabled = 1 == dis.readByte();
            savedLanguage = dis.readByte();
            // The saved mode overrides the current game mode.
            languageNumber = savedLanguage;
            volume = dis.readByte();
            stage = dis.readInt();
            stageStartDistance = dis.readInt();
            bestDistance = dis.readInt();
            recordDate = dis.readInt();
            for (int i = 0; i < 10; ++i){
                highScores[i] = dis.readInt();
            }
            startTime2 = dis.readLong();
            firstKeyTime = dis.readLong();

            elapsedTicks = dis.readLong();
            cheatBonusGiven = dis.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try{
                if (null != record) {
                    record.closeRecordStore();
                }
                if (null != dis) {
                    dis.close();
                }
            } catch (Exception e) {}
            pauseAndCollect();
        }
        return true;
    }// end method

    public final String getLabel(int index) {
        try {
            // Index 203 reads textSections[2][3]. Any bad index returns a placeholder text instead of
            // throwing.
            return this.textSections[index / 100][index % 100];
        } catch (Exception e) {
            return new StringBuffer().append("warnning ").append(index).toString();
        }
    }

    public static final int wrapTextLines(Vector paintRows, String text, int width) {
        paintRows.removeAllElements();
        // Only the first page of the paginated text is kept, and the returned count is its number
        // of lines.
        String[][] tmp = fontLarge.paginate(text, width, 10000);
        for (int k = 0; k < tmp[0].length; k++) {
            paintRows.addElement(tmp[0][k]);
        }
        return paintRows.size();
    }

    /**
     * The volume is clamped to 1..5 and sent to the player as 20..100.
     */
    public final void setVolume(int volume) {
        if (volume > 5) {
            volume = 5;
        }
        if (volume < 1) {
            volume = 1;
        }
        if (null != soundPlayer) {
            soundPlayer.setVolume(volume * 20);
        }
    }// end method

    public final void playSound(int sound) {
        if ( !soundEnabled) { return; }
        try{
            soundPlayer.stopSecondary();
            // Worked case after loadSoundMap: soundMap[15] is 19, so the call plays 19 and resets
            // the entry to 15; the next call plays 15 and sets it back to 19.
            if (sound == 15 || sound == 16 || sound == 17 || sound == 18) {
                int temp = sound;
                sound = soundMap[sound];
                // sounds 15..18 alternate with their variants 19..22
                if (soundMap[temp] == temp + 4) {
                    soundMap[temp] = temp;
                } else if (soundMap[temp] == temp) {
                    soundMap[temp] = temp + 4;
                }
            }
            soundPlayer.playOnce(sound);
        } catch (Exception e) {}
    }// end method

    public final void queueSound(int sndIdx) {
        if (sndIdx < 0) {
            return;
        }
        pendingSound = sndIdx;
    }// end method

    public final void stopSound() {
        System.out.println(" stopSound");
        soundPlayer.stopSecondary();
        stopCurrentSound();
        pendingSound = -1;
    }// end method

    public final void stopAllSound() {
        stopSound();
    }// end method

    public final void playLoop(int loopIdx, boolean looped) {
        if ( !soundEnabled) { return; }
        // Stopping the current loop also clears any queued loop.
        stopCurrentSound();
        currentLoop = loopIdx;
        if (looped) {
            soundPlayer.playLooped(currentLoop);
            return;
        }
        soundPlayer.playOnce(currentLoop);
    }// end method

    public final void queueLoop(int loopIdx, boolean looped) {
        queuedLoop = loopIdx;
        queuedLoopRepeat = looped;
    }// end method

    public final void stopCurrentSound() {
        soundPlayer.stopLooped();
        currentLoop = -1;
        queuedLoop = -1;
    }// end method

    /**
     * A queued loop starts before a queued one-shot. With sound off, both queues are dropped
     * instead of kept for later.
     */
    public final void processSoundQueue() {
        if (null == soundPlayer){ return; }
        if( !soundEnabled ){
            queuedLoop = -1;
            pendingSound = -1;
            return;
        }
        if ( queuedLoop >= 0 ) {
            playLoop(queuedLoop, queuedLoopRepeat);
            queuedLoop = -1;
            queuedLoopRepeat = false;
        }
        if ( pendingSound >= 0 ) {
            playSound(pendingSound);
            pendingSound = -1;
        }
    }// end method

    public static final void initSound() {
        soundPlayer = new SoundPlayer();
    }

    public final void loadSoundMap(boolean wavRes) {
        if (wavRes) {
            try{
                final SectionFile file = new SectionFile("/snd.txt");
                soundPlayer.setSources(file.getSection("list"));
                file.reset();
                soundMap[15] = 19;
                soundMap[16] = 20;
                soundMap[17] = 21;
                soundMap[18] = 22;
            } catch (Exception e) {}
        }

        pauseAndCollect();
    }

    public final void playMenuSound(int direction) {
        if (specialMusicA) {
            queueLoop(23, true);
            return;
        }
        if (specialMusicB) {
            queueLoop(24, true);
            return;
        }
        if (0 == direction) {
            queueLoop(2, true);
        } else if (1 == direction) {
            queueLoop(3, true);
        } else if (2 == direction) {
            queueLoop(4, true);
        } else if (3 == direction) {
            queueLoop(5, true);
        }
    }// end method

    public final void checkAutoResume() {
        if (!soundEnabled) {
            return;
        }
        // Runs every frame, so resumption is requested again whenever nothing holds the sound
        // paused.
        if (confirmKind == 0 && !gameMenuOpen && !paused) {
            resumeSoundPending = true;
        }
    }

    public final void resumeSound() {
        if (resumeSoundPending) {
            if (!soundEnabled) {
                return;
            }
            // 400 is the player's started state
            if (soundPlayer.getLoopState() == 400) {
                return;
            }
            // The music chosen depends on the current state; states with no match queue nothing.
            if (state == 1) {
                queueLoop(0, true);
                return;
            }
            if (state == 2) {
                queueLoop(1, true);
                return;
            }
            if (state == 3) {
                if (drawState == 2) {
                    if (sequenceId != 0) {
                        playMenuSound(orientation);
                        return;
                    }
                } else if (drawState == 4) {
                    queueLoop(6, false);
                    return;
                }
            } else if (state == 11 || state == 12) {
                queueLoop(1, true);
            }
        }
    }

    public final void vibrate(int time) {
        if (!vibrationEnabled){ return; }
        try{
            // vibrate(0) stops any running vibration, so the new duration starts fresh after a 10
            // ms gap.
            Display.getDisplay(WrapperMIDlet.getInstance()).vibrate(0);
            Thread.sleep(10L);
            Display.getDisplay(WrapperMIDlet.getInstance()).vibrate(time);
        } catch (Exception e) {}
    }// end method

    /**
     * max must not be 0. With max 10 the divisor is 6553 and 65535/6553 = 10, so results run from
     * 0 through 10.
     */
    public static final int randomScaled(int max) {
        return ((random.nextInt() >>> 16 & 0xFFFF) / (65535 / max));
    }

    /**
     * The destination comes first here, the reverse of System.arraycopy's order.
     */
    public static final void copyArray(Object arrDst, int dstPos, Object arrSrc, int srcPos, int length) {
        System.arraycopy(arrSrc, srcPos, arrDst, dstPos, length);
    }

    /**
     * Returns true at most once per 1000 ms. The next interval counts from the moment of the true
     * result, so late calls push later ticks back.
     */
    public final boolean tickOneSecond() {
        currentMillis = System.currentTimeMillis();
        if (currentMillis >= lastSecondMillis + 1000L) {
            lastSecondMillis = currentMillis;
            return true;
        }
        return false;
    }

    /**
     * Doubles the value: 7 becomes 14.
     */
    public static final int scaleDp(int value) {
        if (value == 0) {
            return 0;
        }
        return value * 200 / 100;
    }// end method

    /**
     * Worked case: height 320, 3 rows 20 apart gives 160 - 20 = 140, so the rows sit at 140, 160
     * and 180.
     */
    public final int centerOffset(int count, int dy) {
        return screenHeight / 2 - ((count - 1) * dy) / 2;
    }

    public final void loadPackedData(String filename) {
        packedData = readResource(filename);
        stageCount = packedData[0] & 0xFF;
        stageOffsets = new int[stageCount];
        int k = 0;
        for (int i = 0; i < stageCount; i++) {
            // Byte 0 holds the stage count (0..255), and stage offsets start at byte 1, built from
            // four bytes per stage.
            stageOffsets[i] = (packedData[++k] & 0xFF) | ((packedData[++k] & 0xFF) << 8)
                                | ((packedData[++k] & 0xFF) << 16)
                                | ((packedData[++k] & 0xFF) << 24);
        }// end for
    }// end method

    public final void clearDecodedData() {
        partData = null;
        eventTypes = null;
        eventTimes = null;
        eventParams = null;
    }

    public final void decodePart(int stageIndex, int part) {
        int offset = stageOffsets[stageIndex];
        partCount = packedData[offset] & 0xFF;
        int[] tempOffsets = new int[partCount];
        int[] subFrameParts = new int[partCount];
        int[] temp_partDataSizes = new int[partCount];
        tempOffsets[0] = offset + 1;
        // each block: 4 header bytes, then 4 bytes per entry (entry count at header byte 3)
        for (int i = 0; i < partCount; ++i) {
            subFrameParts[i] = (packedData[tempOffsets[i] + 3] & 0xFF);
            temp_partDataSizes[i] = 4 + 4 * subFrameParts[i];
            if (i < partCount - 1) {
                tempOffsets[i + 1] = tempOffsets[i] + temp_partDataSizes[i];
            }
        }//end for

        partData = new byte[temp_partDataSizes[part]];
        copyArray(partData, 0, packedData, tempOffsets[part], temp_partDataSizes[part]);
    }// end method

    public final void parsePartHeader() {
        // Bytes 0-1 give partLength low byte first, then it is doubled: bytes 44, 1 give 300,
        // scaled to 600.
        partLength = partData[0] & 0xFF | ((partData[1] & 0xFF) << 8);
        partLength = scaleDp(partLength);

        // The high nibble of byte 2 must be exactly 1 for mirroring; the low nibble is the orientation,
        // and orientations 1 and 3 measure against screen height instead of width.
        facingLeft = ((partData[2] & 0xF0) >> 4) == 1;

        orientation = partData[2] & 0x0F;
        int screenLength = screenWidth;
        if (1 == orientation || 3 == orientation) {
            screenLength = screenHeight;
        }
        boolean lengthRaised = false;
        // A part length shorter than the screen is raised to the screen size, and lengthRaised
        // records that this happened.
        if (partLength < screenLength) {
            partLength = screenLength;
            lengthRaised = true;
        }
        partEventCount = partData[3] & 0xFF;
        eventParams = null;
        eventTimes = null;
        eventTypes = null;
        eventTypes = new int[partEventCount];
        eventTimes = new int[partEventCount];
        eventParams = new int[partEventCount];
        for (int i = 0; i < partEventCount; ++i) {
            int offset = 4 + 4 * i;
            eventTypes[i] = partData[offset] & 0xFF;
            int timeSteps = (partData[offset + 1] & 0xFF);
            // Byte 1 counts steps of 120, so bytes 2 and 15 give 2*120 + 15 = 255, which scaling
            // then doubles to 510.
            eventTimes[i] = timeSteps * 120 + (partData[offset + 2] & 0xFF);
            eventParams[i] = partData[offset + 3] & 0xFF;
            // This is assigned before scaling, so it is doubled along with every other time.
            if ((eventTypes[i] == 21 || eventTypes[i] == 39) && !facingLeft && lengthRaised) {
                eventTimes[i] = partLength - 20;
            }
            eventTimes[i] = scaleDp(eventTimes[i]);
            eventParams[i] = scaleDp(eventParams[i]);
            // Mirroring happens after scaling, measuring each time back from the scaled part
            // length.
            if (facingLeft) {
                eventTimes[i] = partLength - eventTimes[i];
            }
        }// end for
    }// end method

    public final int toScreenXY(int x, int y, byte off_x, byte off_y, int r) {
        // off_x is added and off_y subtracted before the origin shift and rotation.
        return rotateX(x + off_x - originX, y - off_y, r);
    }// end method

    public final int toScreenX(int x, int y, int r) {
        return rotateX(x - originX, y, r);
    }// end method

    public final int toLocalXY(int x, int y, byte x1, byte y1, int r) {
        return rotateY(x + x1 - originX, y - y1, r);
    }// end method

    public final int toLocalX(int x, int y, int r) {
        return rotateY(x - originX, y, r);
    }// end method

    /**
     * Only rotations 0 and 2 are mirrored, measured from the right screen edge.
     */
    public final int toScreenXYFlip(int x, int y, byte off_x, byte off_y, int r, boolean flip) {
        int t = toScreenXY(x, y, off_x, off_y, r);
        if (flip && (0 == r || 2 == r)) {
            t = screenWidth - t;
        }
        return t;
    }
    public static byte byteB = -18;
    public static String[] menuLabels;
    public static byte itemHelp;
    public SpriteData arrowSprites;
    public SpriteData titleSprite;

    public final int toScreenX(int worldX, int worldY, int orientation, boolean flip) {
        int x = toScreenX(worldX, worldY, orientation);
        // Only orientations 0 and 2 are mirrored horizontally; 1 and 3 are left as computed.
        if (flip && (orientation == 0 || orientation == 2)) {
            x = screenWidth - x;
        }
        return x;
    }

    public final int mirroredYFull(int worldX, int worldY, byte offX, byte offY, int orientation, boolean flip) {
        int y = toLocalXY(worldX, worldY, offX, offY, orientation);
        // Only orientations 1 and 3 are mirrored vertically.
        if (flip && (orientation == 1 || orientation == 3)) {
            y = screenHeight - y;
        }
        return y;
    }

    public final int toScreenY(int worldX, int worldY, int orientation, boolean flip) {
        int y = toLocalX(worldX, worldY, orientation);
        if (flip && (orientation == 1 || orientation == 3)) {
            y = screenHeight - y;
        }
        return y;
    }

    public final int rotateX(int dx, int dy, int orientation) {
        // Orientation 1 maps (dx, dy) to (W - dy, H - dx), 2 to (W - dx, dy) and 3 to (dy, dx). Anything
        // else maps to (dx, H - dy), so even orientation 0 flips y.
        switch (orientation) {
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

    public final int rotateY(int dx, int dy, int orientation) {
        switch (orientation) {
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

    public final int imageAnchor(int orientation, boolean flip) {
        int anchor = 20;
        if (orientation == 1) {
            anchor = 36;
        }
        if (orientation == 2) {
            anchor = 40;
        }
        if (orientation == 3) {
            anchor = 24;
        }
        if (flip) {
            // Flipping moves each orientation to another anchor: 0 to 24, 1 to 20, 2 to 36, 3 to 40.
            // Unknown orientations get 20 either way.
            if (orientation == 0) {
                anchor = 24;
            } else if (orientation == 1) {
                anchor = 20;
            } else if (orientation == 2) {
                anchor = 36;
            } else if (orientation == 3) {
                anchor = 40;
            }
        }
        return anchor;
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

    public final int lineX(int value, int orientation) {
        // Orientations above 3 act as 0, while negative ones pass through. X steps back only for orientation
        // 3.
        if (orientation > 3) {
            orientation = 0;
        }
        if (orientation == 3) {
            return value - 1;
        }
        return value;
    }

    public final int lineY(int value, int orientation) {
        // Same clamp as lineX, but Y steps back only for orientation 2.
        if (orientation > 3) {
            orientation = 0;
        }
        if (orientation == 2) {
            return value - 1;
        }
        return value;
    }

    public final void drawProgressBar(Graphics gr, int stepsDone) {
        int fillWidth;
        // barX centres the 130-pixel frame horizontally, and barY is centerY + 75.
        int barX = (screenWidth - 130) / 2;
        int barY = centerY + 40;
        barY -= 5;
        barY += 40;
        Painter.drawFrame(gr, barX, barY, 130, 10, 7190016);
        // Integer division: with loadStepCount 12 each step adds 128 / 12 = 10 pixels, so step 11
        // fills only 110. The last step is forced to the full 128. A loadStepCount of 0 would divide
        // by zero.
        fillWidth = (128 / this.loadStepCount) * stepsDone;
        if (stepsDone == this.loadStepCount) {
            fillWidth = 128;
        }
        Painter.fillRectColor(gr, barX + 1, barY + 1, fillWidth, 8, 9624320);
        Painter.fillRectColor(gr, barX + 2, barY + 1, fillWidth - 2, 1, 16777215);
        Painter.fillRectColor(gr, barX + 1, barY + 2, 1, 6, 16777215);
        Painter.fillRectColor(gr, barX + 2, barY + 4, fillWidth - 2, 1, 9614848);
        // Paints the unfilled remainder, 128 - fillWidth pixels wide, right after the filled part.
        Painter.fillRectColor(gr, (barX + 1) + fillWidth, barY + 1, 128 - fillWidth, 8, 2377984);
    }

    public final void tickLoading() {
        // Tick 0 draws the logo, tick 1 resets the layout and restarts the loader, and later ticks
        // run one loader step each.
        if (stateTicks == 0) {
            Painter.fillBackground(screenGraphics, screenWidth, screenHeight);
            drawSpriteInGraphics(screenGraphics, this.logoSprite, centerX, centerY, 0, 3);
        } else if (stateTicks == 1) {
            resetLayout();
            this.loadStep = 0;
        } else if (loadNextStep()) {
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
    public final boolean loadNextStep() {
        if (this.loadStep == 0) {
            // A fresh itemList is made before anything loads.
            itemList = new Vector();
            pauseAndCollect();
            loadTitleScreen();
        } else if (this.loadStep == 1) {
            loadSoundMap(false);
        } else if (this.loadStep == 2) {
            loadSoundMap(true);
        } else if (this.loadStep == 3) {
            Painter.detectTransform();
        } else if (this.loadStep == 4) {
            loadMainMenuSprite();
        } else if (this.loadStep == 5) {
            // nothing to load at this step
        } else {
            if (this.loadStep == 6) {
                loadLineImage();
            } else if (this.loadStep == 7) {
                loadNomSprites();
            } else if (this.loadStep == 8) {
                loadNpcSprites();
            } else if (this.loadStep == 9) {
                loadObjSprites();
            } else if (this.loadStep == 10) {
                // nothing to load at this step
            } else {
                if (this.loadStep == 11) {
                    loadEffectSprites();
                } else if (this.loadStep == this.loadStepCount) {
                    // Returns before pauseAndCollect and the increment, so further calls keep
                    // returning true.
                    return true;
                }
            }
        }
        pauseAndCollect();
        this.loadStep++;
        return false;
    }

    public final void tickTitle() {
        if (stateTicks == 1) {
            resetLayout();
        }
    }

    public final void updateMenu() {
        // Redraws only when the blink cycle asks for it, and draws the labels only in mode 0.
        if (shouldAnimate()) {
            drawTransitionBackground(screenGraphics);
            drawHeaderLabel(screenGraphics);
            if (menuLevel == 0) {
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
        // While confirmKind is nonzero, blinkTimer is pinned at 10. It then never returns to 0, so
        // no blink redraw happens unless dirtyText forces one.
        if (confirmKind != 0) {
            blinkTimer = 10;
        }
        return needsDraw;
    }

    public final void drawMainScreen() {
        Painter.fillRectColor(screenGraphics, 0, 0, screenWidth, screenHeight, this.colorOrange);
        if (demoBuild && screenWidth <= 132) {
            // drawImage anchors: 36 is BOTTOM|LEFT, 20 is TOP|LEFT and 3 is HCENTER|VCENTER. The
            // first two icons therefore sit above and below centre, 13 pixels to the right.
            screenGraphics.drawImage(titleImages[0], centerX + 13, centerY - 13, 36);
            screenGraphics.drawImage(titleImages[1], centerX + 13, centerY + 13, 20);
            screenGraphics.drawImage(titleImages[2], centerX, centerY, 3);
            drawSpriteInGraphics(screenGraphics, this.titleSprite, centerX, screenHeight - 10, 0, 33);
        } else {
            int halfExtent = SpriteLoader.getFrameWidth(this.titleSprite, 2) / 2;
            int leftExtent = SpriteLoader.getFrameWidth(this.titleSprite, 1);
            drawSpriteScaled(screenGraphics, this.titleSprite, centerX - halfExtent - 10 - leftExtent, centerY - (SpriteLoader.getFrameHeight(this.titleSprite, 1) / 2), 1);
            drawSpriteScaled(screenGraphics, this.titleSprite, centerX - halfExtent, centerY - (SpriteLoader.getFrameHeight(this.titleSprite, 2) / 2), 2);
            int rightExtent = SpriteLoader.getFrameWidth(this.titleSprite, 3);
            drawSpriteScaled(screenGraphics, this.titleSprite, centerX - halfExtent + 10 + rightExtent, centerY - (SpriteLoader.getFrameHeight(this.titleSprite, 3) / 2), 3);
            drawSpriteInGraphics(screenGraphics, this.titleSprite, centerX, screenHeight - 10, 0, 33);
            if (demoBuild) {
                screenGraphics.drawImage(titleImages[0], centerX + 43, centerY - 36, 36);
                screenGraphics.drawImage(titleImages[1], centerX + 43, centerY + 36, 20);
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
            lineHeight = fontHeight(fontLarge);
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
            lineHeight = fontHeight(fontLarge);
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
            Image[] imageArr = this.logoImages;
            String str = "/lm_logo1.png";
            // Paths with a leading slash get "/d" and others "/d/", so both resolve inside the /d
            // folder. A failure on the first image skips the second; the logo sprite still loads.
            imageArr[0] = Image.createImage(new StringBuffer(str.startsWith("/") ? "/d" : "/d/").append(str).toString());
            imageArr = this.logoImages;
            str = "/lm_logo2.png";
            imageArr[1] = Image.createImage(new StringBuffer(str.startsWith("/") ? "/d" : "/d/").append(str).toString());
        } catch (Exception e) {
        }
        this.logoSprite = SpriteLoader.load("/logo.pzx");
        pauseAndCollect();
    }

    public final void unloadLogoImages() {
        this.logoImages[1] = null;
        this.logoImages[0] = null;
        // logoImages is null from here on, so a later loadLogoImages only reloads the sprite.
        this.logoImages = null;
        SpriteLoader.runGc(this.logoSprite);
        pauseAndCollect();
    }

    public final void loadTitleScreen() {
        this.titleSprite = SpriteLoader.load("/title.pzx");
        if (demoBuild) {
            Image[] imageArr;
            String str;
            if (screenWidth > 132) {
                titleImages = new Image[2];
            } else {
                // Three icons on screens up to 132 wide, two otherwise. drawMainScreen reads
                // titleImages[2] only on that narrow branch, so both width tests must stay in step.
                titleImages = new Image[3];
            }
            try {
                for (int i = 0; i < titleImages.length; i++) {
                    imageArr = titleImages;
                    str = new StringBuffer().append("/title").append(i).append(".png").toString();
                    imageArr[i] = Image.createImage(new StringBuffer(str.startsWith("/") ? "/d" : "/d/").append(str).toString());
                }
            } catch (Exception e) {
                try {
                    for (int i2 = 0; i2 < titleImages.length; i2++) {
                        imageArr = titleImages;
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
        this.titleSprite = null;
        if (demoBuild) {
            // Requires loadTitleScreen to have run in a demo build, since titleImages is
            // dereferenced.
            for (int i = 0; i < titleImages.length; i++) {
                titleImages[i] = null;
            }
            titleImages = null;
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
        menuLevel = 0;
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
        itemContinue = 1;
        if (null != communityUrl && 0 < communityUrl.length()) {
            count++;
            // itemScoreLink and itemLink are only assigned when their entries exist; otherwise
            // they keep their earlier values.
            itemScoreLink = 2;
        }
        itemScores = (byte) count++;
        itemOptions = (byte) count++;
        if (null != homeUrl && 0 < homeUrl.length()) {
            itemLink = (byte) count++;
        }
        itemHelp = (byte) count;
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
        this.logoSprite = SpriteLoader.load("/logo.pzx");
        pauseAndCollect();
    }

    public final void unloadLogoResource() {
        SpriteLoader.runGc(this.logoSprite);
        pauseAndCollect();
    }

    public final void startGameMenu() {
        this.cursorY = 0;
        this.dirtyText = true;
        selectedIndex = 0;
        menuLevel = 0;
        buildGameMenuLabels();
        this.menuController.moveTo(itemY(selectedIndex));
    }

    public final void buildGameMenuLabels() {
        this.dirtyText = true;
        menuLabels = new String[4];
        menuLabels[0] = getLabel(800);
        menuLabels[1] = getLabel(802);
        menuLabels[2] = getLabel(803);
        menuLabels[3] = getLabel(804);
        // itemScores, itemScoreLink and itemLink keep their main-menu values here.
        // drawHeaderLabel tests itemHelp and itemOptions first, so those win when a row number is
        // shared.
        itemContinue = 0;
        itemHelp = 2;
        itemOptions = 1;
        itemQuit = 3;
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
        int labelId = 100;
        // The order of these tests sets priority when two row indices hold the same value.
        if (menuLevel != 0) {
            if (selectedIndex == itemHelp) {
                // Row itemHelp shows label 105 while textPageCount is below page, and 103
                // otherwise.
                if (textPageCount < page) {
                    labelId = 105;
                } else {
                    labelId = 103;
                }
            } else if (selectedIndex == itemOptions) {
                labelId = 102;
            } else if (selectedIndex == itemLink) {
                labelId = 104;
            } else if (selectedIndex == itemScoreLink) {
                labelId = 107;
            } else if (selectedIndex == itemNews) {
                labelId = 106;
            } else if (selectedIndex == itemScores) {
                labelId = 101;
            }
        }
        setFontColor(fontLarge2, 0);
        drawText(fontLarge2, g, getLabel(labelId), centerX, (this.offsetX + ((36 - fontHeight(fontLarge2)) / 2)) - 1, 17);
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
        this.menuController.step();
        this.menuController.update(offset);
    }

    public final void drawMenuLabels(Graphics g) {
        int y;
        for (int i = 0; i < menuLabels.length; i++) {
            y = itemY(i);
            measureText(fontLarge, menuLabels[i]);
            // On screen state 2, the itemContinue row uses style 2 while stage is 0.
            if (state == 2) {
                if (i == itemContinue && this.stage == 0) {
                    setFontColor(fontLarge, 2);
                    drawText(fontLarge, g, menuLabels[i], centerX, y, 33);
                } else {
                    setFontColor(fontLarge, 0);
                    drawText(fontLarge, g, menuLabels[i], centerX, y, 33);
                }
            } else {
                setFontColor(fontLarge, 0);
                drawText(fontLarge, g, menuLabels[i], centerX, y, 33);
            }
        }
    }

    /**
     * Drawing of the menus, options, ranking and popups. Most layout and menu state is static
     * and shared.
     */
    public boolean yesSelected;
    public boolean leverPulled;
    public boolean bridgeActive;
    public boolean chestOpened;
    public boolean endingActive;
    public static byte endingUnit;
    public static byte leftKey;
    public static byte endingTarget;
    public static boolean gameOver2;
    public SpriteData npcSprite;
    public SpriteData objectSprite;
    public static int lastScore;
    public int[] rankScores;
    public String[] entryNames;
    public int rankPageCount;
    public int currentPage;
    public int rowsPerPage;
    public int animHeight = 0;

    public final void drawScreen(Graphics g)
    {
        // In menuLevel 0 the method returns early, so the rightSoftLabel and page indicator at the end
        // are drawn only in the other modes.
        if (menuLevel == 0)
        {
            scrollMenu(itemY(selectedIndex));
            if (confirmKind != 0)
            {
                setLabels(getLabel(200), null);
                drawLeftSoftLabel();
                drawRightSoftLabel();
                drawPopup(g);
            }
            else if (state == 2)
            {
                setLabels(getLabel(200), getLabel(207));
                drawLeftSoftLabel();
                drawRightSoftLabel();
            }
            if (state == 3 && confirmKind == 0)
            {
                setLabels(getLabel(200), getLabel(201));
                drawLeftSoftLabel();
                drawRightSoftLabel();
            }
            return;
        }

        // The first matching index wins. If two of these byte fields held the same value, the
        // later branch would never run.
        if (selectedIndex == itemHelp)
        {
            setLabels(null, getLabel(201));
            drawItemList(g);
        }
        else if (selectedIndex == itemOptions)
        {
            setLabels(getLabel(206), getLabel(201));
            drawLeftSoftLabel();
            drawOptionsMenu(g);
        }
        else if (selectedIndex == itemLink)
        {
            // With no URL there is no left label and drawLeftSoftLabel is skipped.
            if (null == homeUrl || 0 >= homeUrl.length())
                setLabels(null, getLabel(201));
            else
            {
                setLabels(getLabel(205), getLabel(201));
                drawLeftSoftLabel();
            }
            drawItemList(g);
        }
        else if (selectedIndex == itemScoreLink)
        {
            if (null == communityUrl || 0 >= communityUrl.length())
                setLabels(null, getLabel(201));
            else
            {
                setLabels(getLabel(205), getLabel(201));
                drawLeftSoftLabel();
            }
            drawItemList(g);
        }
        else if (selectedIndex == itemNews)
        {
            if (null == demoUrl || 0 >= demoUrl.length())
                setLabels(null, getLabel(201));
            else
            {
                setLabels(getLabel(205), getLabel(201));
                drawLeftSoftLabel();
            }
            drawItemList(g);
        }
        else if (selectedIndex == itemScores)
        {
            // Ranking pages are drawn inside drawRanking, but the list page indicator below is
            // still drawn from pageCount.
            drawRanking(g);
            setLabels(null, getLabel(201));
        }

        drawRightSoftLabel();
        drawPageIndicator(g, pageCount, page);
    }

    public final void drawRightSoftLabel()
    {
        String text = rightSoftLabel;
        setFontColor(fontLarge, 1);
        // outline: offset copies in color 1, then the text itself in color 0 (bottom-right aligned)
        drawText(fontLarge, canvasGraphics, text, (screenWidth - 3) - 1, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(fontLarge, canvasGraphics, text, (screenWidth - 3) + 1, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(fontLarge, canvasGraphics, text, (screenWidth - 3) + 0, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(fontLarge, canvasGraphics, text, (screenWidth - 3) - 1, screenHeight - 0, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(fontLarge, canvasGraphics, text, (screenWidth - 3) + 1, screenHeight - 0, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(fontLarge, canvasGraphics, text, (screenWidth - 3) + 0, screenHeight - 0, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(fontLarge, canvasGraphics, text, (screenWidth - 3) + 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(fontLarge, canvasGraphics, text, (screenWidth - 3) - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        // The centre copy is drawn last in color 0 so that it sits on top of the eight outline
        // copies.
        setFontColor(fontLarge, 0);
        drawText(fontLarge, canvasGraphics, text, (screenWidth - 3) + 0, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void drawLeftSoftLabel()
    {
        String text = leftSoftLabel;
        setFontColor(fontLarge, 1);
        // outline: offset copies in color 1, then the text itself in color 0 (bottom-left aligned)
        drawText(fontLarge, canvasGraphics, text, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        drawText(fontLarge, canvasGraphics, text, 2 + 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        drawText(fontLarge, canvasGraphics, text, 2 + 1, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        drawText(fontLarge, canvasGraphics, text, 2 + 2, screenHeight - 0, Graphics.BOTTOM | Graphics.LEFT);
        drawText(fontLarge, canvasGraphics, text, 2 + 0, screenHeight - 0, Graphics.BOTTOM | Graphics.LEFT);
        drawText(fontLarge, canvasGraphics, text, 2 + 1, screenHeight - 0, Graphics.BOTTOM | Graphics.LEFT);
        drawText(fontLarge, canvasGraphics, text, 2 + 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        drawText(fontLarge, canvasGraphics, text, 2 + 0, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        // The centre copy must be drawn last, at (3, screenHeight - 1), so the outline does not
        // cover it.
        setFontColor(fontLarge, 0);
        drawText(fontLarge, canvasGraphics, text, 2 + 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawHint()
    {
        String text = leftSoftLabel;
        setFontColor(fontSmall, 0);
        drawText(fontSmall, canvasGraphics, text, 3, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawItemList(Graphics g)
    {
        for (int i = 0; i < linesPerPage; i++)
        {
            int idx;
            // Only an index equal to the list size ends the page early, so page must not
            // start past the end of the list. Example: linesPerPage 5 and page 1 draw items 5
            // to 9.
            if ((idx = i + page * linesPerPage) == itemList.size())
                return;
            setFontColor(fontLarge, 1);
            // With a BOTTOM orientation, row i sits on baseline contentTop + (i + 1) * lineHeight, so
            // the first row lies fully below contentTop.
            drawText(fontLarge, g, (String) itemList.elementAt(idx), 5, contentTop + (i + 1) * lineHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void drawPageIndicator(Graphics g, int totalPages, int pageNum)
    {
        if (totalPages > 1)
        {
            int gap = 20;
            if (screenWidth <= 132)
                gap = 13;
            // The first page shows only the forward arrow (frame 9), the last page only the back
            // arrow (frame 8), and middle pages show both.
            if (pageNum == 0)
            {
                drawSprite(arrowSprites, centerX + scaleDp(gap), screenHeight - 7, 9, 3);
            }
            else if (pageNum + 1 == totalPages)
            {
                drawSprite(arrowSprites, centerX - scaleDp(gap), screenHeight - 7, 8, 3);
            }
            else
            {
                drawSprite(arrowSprites, centerX + scaleDp(gap), screenHeight - 7, 9, 3);
                drawSprite(arrowSprites, centerX - scaleDp(gap), screenHeight - 7, 8, 3);
            }
            setFontColor(fontLarge, 0);
            // Pages are shown counting from 1: pageNum 0 of 3 reads "1 / 3".
            String pageText = (new StringBuffer()).append(Integer.toString(pageNum + 1)).append(" / ").append(Integer.toString(totalPages)).toString();
            drawText(fontLarge, g, pageText, centerX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void drawOptionsMenu(Graphics g)
    {
        int languageRowY = 0;
        int labelX = screenWidth / 2;
        int valueX = screenWidth / 2 + 12;
        int soundRowY = menuRowY(0, false);
        if (2 <= languageNames.length)
            languageRowY = menuRowY(1, false);
        int volumeRowY = menuRowY(1, false);
        int vibrationRowY = menuRowY(2, false);
        int speedRowY = menuRowY(3, false);
        if (2 <= languageNames.length)
            languageRowY = menuRowY(4, false);
        // optionIndex is the focused row: 0 sound, 1 volume, 2 vibration, 3 speed, 4 language. The menu
        // scrolls so that row stays visible.
        int focusRowY = menuRowY(optionIndex, true);
        if (screenWidth <= 132)
        {
            scrollMenuBy(focusRowY, 10);
            valueX = screenWidth / 2 + 8;
        }
        else
            scrollMenuBy(focusRowY, 20);
        // The extra half pixel for an odd lineHeight keeps text vertically centred on the row.
        // Example: lineHeight 13 gives 6 + 1 + 1 = 8.
        int textBaseY = lineHeight / 2 + lineHeight % 2 + 1;

        // Sound row
        int soundIcon;
        if (optionIndex == 0)
        {
            setFontColor(fontLarge, 0);
            soundIcon = 1;
        }
        else
        {
            setFontColor(fontLarge, 1);
            soundIcon = 0;
        }
        drawText(fontLarge, g, truncateText(getLabel(400)), labelX, soundRowY + textBaseY, Graphics.BOTTOM | Graphics.RIGHT);
        drawSprite(arrowSprites, valueX, soundRowY - 4, soundIcon, 6);
        if (!soundEnabled)
            drawSprite(arrowSprites, valueX, soundRowY - 4, 7, 6);

        // Speed row
        String speedText = "";
        // A speed outside 1 to 3 leaves the text empty, and its highlight box shrinks to 4 pixels
        // wide.
        if (speed == 1)
            speedText = getLabel(406);
        else if (speed == 2)
            speedText = getLabel(405);
        else if (speed == 3)
            speedText = getLabel(404);
        int speedTextWidth = measureText(fontLarge, speedText);
        measureText(fontLarge, getLabel(403));
        int halfLine = lineHeight / 2;
        if (optionIndex == 3)
        {
            setFontColor(fontLarge, 0);
            Painter.drawFrame(g, valueX - 2, speedRowY - halfLine, speedTextWidth + 4, lineHeight + scaleDp(1), 0xffffff);
        }
        else
        {
            setFontColor(fontLarge, 1);
            Painter.drawFrame(g, valueX - 2, speedRowY - halfLine, speedTextWidth + 4, lineHeight + scaleDp(1), 0);
        }
        drawText(fontLarge, g, truncateText(getLabel(403)), labelX, speedRowY + textBaseY, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(fontLarge, g, truncateText(speedText), valueX, speedRowY + textBaseY, Graphics.BOTTOM | Graphics.LEFT);

        // Vibration row
        int vibrationIcon;
        if (optionIndex == 2)
        {
            setFontColor(fontLarge, 0);
            vibrationIcon = 3;
        }
        else
        {
            setFontColor(fontLarge, 1);
            vibrationIcon = 2;
        }
        drawText(fontLarge, g, truncateText(getLabel(402)), labelX, vibrationRowY + textBaseY, Graphics.BOTTOM | Graphics.RIGHT);
        drawSprite(arrowSprites, valueX, vibrationRowY - 4, vibrationIcon, 6);
        if (!vibrationEnabled)
            drawSprite(arrowSprites, valueX, vibrationRowY - 4, 7, 6);

        // Volume row: five boxes, filled up to the current level while sound is enabled
        int boxColor = 0xffffff;
        if (optionIndex == 1)
            setFontColor(fontLarge, 0);
        else
        {
            setFontColor(fontLarge, 1);
            boxColor = 0;
        }
        for (int i = 0; i < 5; i++)
            if (volume != 0 && soundEnabled)
            {
                // Boxes up to index volume - 1 are filled. Example: volume 3 fills boxes 0 to 2
                // and outlines 3 and 4. With volume 0 or sound off, all five are outlines. The
                // boxes are 9 wide at a 12-pixel pitch, spanning 57 pixels from valueX.
                if (volume - 1 >= i)
                    Painter.fillRectColor(g, valueX + i * 12, volumeRowY - 10, 9, 16, boxColor);
                else
                    Painter.drawFrame(g, valueX + i * 12, volumeRowY - 10, 9, 16, boxColor);
            }
            else
                Painter.drawFrame(g, valueX + i * 12, volumeRowY - 10, 9, 16, boxColor);

        drawText(fontLarge, g, truncateText(getLabel(401)), labelX, volumeRowY + textBaseY, Graphics.BOTTOM | Graphics.RIGHT);

        if (2 <= languageNames.length)
        {
            if (optionIndex == 4)
                setFontColor(fontLarge, 0);
            else
                setFontColor(fontLarge, 1);
            drawText(fontLarge, g, truncateText(getLabel(407)), labelX, languageRowY + textBaseY, Graphics.BOTTOM | Graphics.RIGHT);
            // languageNumber counts from 1, so it must lie between 1 and languageNames.length.
            drawText(fontLarge, g, truncateText(languageNames[languageNumber - 1]), valueX, languageRowY + textBaseY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private String truncateText(String s)
    {
        if (screenWidth / 2 - 16 < measureText(fontLarge, s))
        {
            // A label wider than the limit must have at least five characters, or substring
            // throws. Example: with screenWidth 176 the limit is 72 pixels, and a longer label
            // becomes its first five characters plus "...".
            s = (new StringBuffer()).append(s.substring(0, 5)).append("...").toString();
        }
        return s;
    }

    public final void drawRanking(Graphics g)
    {
        int y = offsetX + 36 + 1;
        int col = 10;
        int row = 0;
        // The wide layout fits label and score on one line at x 10. The narrow one puts the score
        // right-aligned on the next line at margin 2.
        if (scaleDp(136) < screenWidth)
        {
            String pointsText = (new StringBuffer()).append(getLabel(300)).append(" ").append(Integer.toString(bestDistance)).toString();
            setFontColor(fontLarge, 1);
            drawText(fontLarge, g, pointsText, 10, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            col = 2;
            setFontColor(fontLarge, 1);
            drawText(fontLarge, g, getLabel(300), 2, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
            drawText(fontLarge, g, Integer.toString(bestDistance), screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
        y += lineHeight + lineHeight;
        // recordDate is packed as yyyymmdd
        int year = recordDate / 10000;
        // recordDate is split as year, month and day. Month and day are printed without zero
        // padding.
        int month = recordDate % 10000 / 100;
        int day = recordDate % 100;
        String dateLabel = getLabel(301);
        setFontColor(fontLarge, 1);
        drawText(fontLarge, g, dateLabel, col, y, Graphics.BOTTOM | Graphics.LEFT);
        String dateValue = (new StringBuffer()).append(Integer.toString(day)).append("/").append(Integer.toString(month)).append("/").append(Integer.toString(year)).toString();
        y += lineHeight;
        setFontColor(fontLarge, 1);
        drawText(fontLarge, g, dateValue, screenWidth - col, y, Graphics.BOTTOM | Graphics.RIGHT);

        // divider line
        y += lineHeight / 2;
        Painter.drawLine(g, col, y - 4, screenWidth - col, y - 4, 0xffffff);
        y += lineHeight;

        // rank number X offset
        if (scaleDp(136) < screenWidth)
            col = 10;
        else
            col = 2;

        for (int i = 0; i < rowsPerPage; i++)
        {
            int idx;
            // Only the first ten sorted entries are ever shown, although twenty are stored.
            if ((idx = scorePage * rowsPerPage + i) < 10)
            {
                String scoreText = Integer.toString(rankScores[idx]);
                // Every entry whose score equals bestDistance is highlighted, including built-in
                // entries that share that value.
                if (rankScores[idx] == bestDistance)
                {
                    row = y + lineHeight * i;
                    setFontColor(fontLarge, 0);
                    drawText(fontLarge, g, Integer.toString(idx + 1), col, row, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(fontLarge, g, entryNames[idx], col + scaleDp(20), row, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(fontLarge, g, scoreText, screenWidth - col, row, Graphics.BOTTOM | Graphics.RIGHT);
                }
                else
                {
                    row = y + lineHeight * i;
                    setFontColor(fontLarge, 1);
                    drawText(fontLarge, g, Integer.toString(idx + 1), col, row, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(fontLarge, g, entryNames[idx], col + scaleDp(20), row, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(fontLarge, g, scoreText, screenWidth - col, row, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }

        if (rankPageCount > 1)
            drawPageIndicator(g, rankPageCount, scorePage);
    }

    public final void initRankingLayout()
    {
        scorePage = 0;
        if (scaleDp(136) < screenWidth)
            rowsPerPage = (screenHeight - (contentTop + lineHeight * 3) - baseFontHeight) / lineHeight;
        else
            rowsPerPage = (screenHeight - (contentTop + lineHeight * 4) - baseFontHeight) / lineHeight;
        // rowsPerPage must be at least 1, or this division throws; a screen too short for even one
        // ranking row breaks the layout. Example: 10 rows at 4 per page gives 2 pages, and the
        // remainder of 2 adds a third.
        rankPageCount = 10 / rowsPerPage;
        if (10 % rowsPerPage != 0)
            rankPageCount++;
        // Twenty slots hold the ten built-in entries followed by highScores, so highScores may
        // hold at most ten values.
        rankScores = new int[20];
        entryNames = new String[20];
        // Labels 302 to 311 name the built-in entries. Label 312 in slot 10 is copied into every
        // player slot below, which is why slot 10 is filled before that loop runs.
        for (int i = 0; i < 11; i++)
            entryNames[i] = getLabel(302 + i);

        // built-in ranking entries
        rankScores[0] = 14000;
        rankScores[1] = 12130;
        rankScores[2] = 12020;
        rankScores[3] = 10510;
        rankScores[4] = 9280;
        rankScores[5] = 8300;
        rankScores[6] = 7310;
        rankScores[7] = 3700;
        rankScores[8] = 830;
        rankScores[9] = 150;

        for (int i = 0; i < highScores.length; i++)
        {
            rankScores[10 + i] = highScores[i];
            entryNames[10 + i] = new String(entryNames[10]);
        }

        // Names are swapped together with scores so each name stays with its score. After sorting,
        // the ranking shows the top ten of all twenty values, descending.
        for (int i = 0; i < rankScores.length; i++)
        {
            for (int j = i; j < rankScores.length; j++)
            {
                if (rankScores[i] < rankScores[j])
                {
                    int temp = rankScores[i];
                    rankScores[i] = rankScores[j];
                    rankScores[j] = temp;
                    String s = entryNames[i];
                    entryNames[i] = entryNames[j];
                    entryNames[j] = s;
                }
            }
        }
    }

    /**
     * Sorts in place and returns the same array.
     */
    public final int[] sortDescending(int[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            for (int j = i; j < array.length; j++)
            {
                if (array[i] < array[j])
                {
                    int temp = array[i];
                    array[i] = array[j];
                    array[j] = temp;
                }
            }
        }
        return array;
    }

    public final void clearRanking()
    {
        // After this, drawRanking cannot run until initRankingLayout rebuilds both arrays.
        rankScores = null;
        entryNames = null;
        pauseAndCollect();
    }

    public final void askConfirm(int kind)
    {
        stopAllSound();
        resumeSoundPending = false;
        confirmKind = kind;
        animHeight = 0;
        yesSelected = false;
        int lineCount = 0;
        if (confirmKind == 2)
            lineCount = wrapTextLines(itemList, getLabel(902), screenWidth - 20);
        else if (confirmKind == 1)
            lineCount = wrapTextLines(itemList, getLabel(901), screenWidth - 20);
        // The extra line leaves room for the choice row. Example: 3 wrapped lines at lineHeight 14
        // give (3 + 1) * 14 + 10 = 66. A kind other than 1 or 2 wraps nothing, so the panel is one
        // line tall.
        panelHeight = (lineCount + 1) * lineHeight + 10;
    }

    public final void drawPopup(Graphics g)
    {
        int popupWidth = screenWidth - 10;
        // grow the panel each frame until it reaches its full height
        animHeight += 25;
        if (animHeight > panelHeight)
            animHeight = panelHeight;
        animHeight += 2;
        int left = (screenWidth - popupWidth) / 2;
        int top = centerY - animHeight / 2;
        Painter.fillRectColor(g, left, top, popupWidth, animHeight, 0xC0C0C0);
        Painter.drawFrame(g, left, top, popupWidth, animHeight, 0);
        Painter.drawFrame(g, left + 1, top + 1, popupWidth - 2, animHeight - 2, 0xffffff);
        if (animHeight > 25)
        {
            int lineCount = 0;
            if (confirmKind == 2)
                lineCount = wrapTextLines(itemList, getLabel(902), popupWidth - 10);
            else if (confirmKind == 1)
                lineCount = wrapTextLines(itemList, getLabel(901), popupWidth - 10);
            lineCount++;
            int textY = top + animHeight / (lineCount + 1) + 7;
            for (int i = 0; i < itemList.size(); i++)
            {
                setFontColor(fontLarge, 1);
                drawText(fontLarge, g, (String) itemList.elementAt(i), centerX, textY, Graphics.BOTTOM | Graphics.HCENTER);
                textY += lineHeight;
            }

            textY += scaleDp(2);
            setFontColor(fontLarge, 1);
            drawText(fontLarge, g, "/", centerX, textY, Graphics.BOTTOM | Graphics.HCENTER);
            drawText(fontLarge, g, getLabel(203), centerX - 30, textY, Graphics.BOTTOM | Graphics.HCENTER);
            drawText(fontLarge, g, getLabel(204), centerX + 30, textY, Graphics.BOTTOM | Graphics.HCENTER);
            textY -= 3;
            // yesSelected picks which choice is boxed: the label 203 at centerX - 30 when set,
            // otherwise the label 204 at centerX + 30.
            if (yesSelected)
            {
                Painter.drawFrame(g, (centerX - 30) - scaleDp(12), textY - lineHeight, scaleDp(25), lineHeight + 3, 0);
                return;
            }
            Painter.drawFrame(g, (centerX + 30) - scaleDp(12), textY - lineHeight, scaleDp(25), lineHeight + 3, 0);
        }
    }

    public final void resetSession()
    {
        stage = 0;
        // stage is cleared before loadRecord so that a failed load saves a fresh record from stage
        // 0. The stage test below must come after the load, since the load can change stage.
        if (!loadRecord())
            saveRecord();
        resetInputFlags();
        if (selectedIndex == itemContinue)
            setState((byte) 5);
        else if (stage == 0)
            setState((byte) 1);
        else
            setState((byte) 0);
        // -1 marks "none" for these fields.
        animTick = -1;
        nextEventIndex = 0;
        gameMenuOpen = false;
        pendingActor = -1;
        queuedMove = -1;
        flushQueuedMove();
        invulnerableTicks = 0;
        endingUnit = -1;
    }

    public final void resetInputFlags()
    {
        leverPulled = false;
        chestOpened = false;
        endingActive = false;
        bridgeActive = false;
        effectActive = false;
        followedAnim = -1;
        followedObject = -1;
    }

    /**
     * True if any of the five flags cleared by resetInputFlags is set.
     */
    private boolean hasPendingInput()
    {
        boolean result = false;

        if (leverPulled || chestOpened || endingActive || bridgeActive || effectActive)
            result = true;

        return result;
    }

    public final void loadNomSprites()
    {
        hero = SpriteLoader.load("/nom.pzx");
        // Layers without sprite ids get one-element arrays, so later code can read index 0 without
        // a null check. A negative first id is stored as its absolute value.
        for (int i = 0; i < hero.layers.length; i++)
            if (hero.layers[i].boxX == null)
            {
                hero.layers[i].boxX = new int[1];
                hero.layers[i].boxY = new int[1];
                hero.layers[i].boxWidth = new int[1];
                hero.layers[i].boxHeight = new int[1];
            }
            else if (hero.layers[i].boxX[0] < 0)
                hero.layers[i].boxX[0] = Math.abs(hero.layers[i].boxX[0]);
        pauseAndCollect();
    }

    public final void loadNpcSprites()
    {
        npcSprite = SpriteLoader.load("/npc.pzx");
        // There is no null guard here, so every layer in this file must carry sprite ids.
        for (int i = 0; i < npcSprite.layers.length; i++)
            if (npcSprite.layers[i].boxX[0] < 0)
                npcSprite.layers[i].boxX[0] = Math.abs(npcSprite.layers[i].boxX[0]);
        pauseAndCollect();
    }

    public final void loadObjSprites()
    {
        objectSprite = SpriteLoader.load("/obj.pzx");
        for (int i = 0; i < objectSprite.layers.length; i++)
            if (objectSprite.layers[i].boxX[0] < 0)
                objectSprite.layers[i].boxX[0] = Math.abs(objectSprite.layers[i].boxX[0]);
        pauseAndCollect();
    }

    public final void loadEffectSprites()
    {
        effectSprite = SpriteLoader.load("/effect.pzx");
        pauseAndCollect();
    }

    /**
     * Maps 0, 1, 2 and 3 to frames 0, 6, 3 and 5. Any other index gives 0, and active does not
     * change the result.
     */
    public final int indexToFrame(int idx, boolean active)
    {
        int i = 0;
        if (0 == idx)
            i = 0;
        if (1 == idx)
            i = 6;
        if (2 == idx)
            i = 3;
        if (3 == idx)
            i = 5;
        return i;
    }

    private Image createBubbleImage(BitmapFont font, String label, int reserved, int colorIndex, boolean active, boolean tailLeft)
    {
        int boxWidth = scaleDp(96);
        if (screenWidth <= scaleDp(120))
            boxWidth = scaleDp(75);
        // Only the first page of the paginated label is used. The box is 96 dp wide, or 75 dp when
        // the screen is no wider than 120 dp.
        String[][] lines = font.paginate(label, boxWidth, scaleDp(120));
        int max = 0;
        for (int i = 0; i < lines[0].length; i++)
            if (max < measureText(font, lines[0][i]))
                max = measureText(font, lines[0][i]);
        // The image is 8 pixels wider than the longest line and 8 taller than the lines, leaving a
        // 4-pixel margin and a bottom strip.
        Image image = Image.createImage(max + 8, lines[0].length * font.getHeight() + 8);
        Graphics graphics = image.getGraphics();
        graphics.setClip(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(colorForIndex(colorIndex));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(0xffffff);
        // The bottom 4 rows keep the colorForIndex fill as a coloured strip under the white
        // bubble, and the border stops above that strip.
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight() - 4);
        graphics.setColor(0);
        graphics.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 5);
        // speech-bubble tail, near the left or the right edge
        int tailX = 10;
        if (!tailLeft)
            tailX = image.getWidth() - 10;
        graphics.setColor(0xffffff);
        // The white fan fills the tail from the bubble's bottom edge to the image bottom. The two
        // black lines drawn after it form the tail's edges.
        graphics.drawLine(tailX, image.getHeight() - 5, tailX - 1, image.getHeight());
        graphics.drawLine(tailX + 1, image.getHeight() - 5, tailX - 1, image.getHeight());
        graphics.drawLine(tailX + 2, image.getHeight() - 5, tailX - 1, image.getHeight());
        graphics.drawLine(tailX + 3, image.getHeight() - 5, tailX - 1, image.getHeight());
        graphics.setColor(0);
        graphics.drawLine(tailX - 1, image.getHeight() - 5, tailX - 1, image.getHeight());
        graphics.drawLine(tailX + 4, image.getHeight() - 5, tailX - 1, image.getHeight());
        setFontColor(font, 1);
        for (int i = 0; i < lines[0].length; i++)
            drawText(font, image.getGraphics(), lines[0][i], 4, font.getHeight() * i + 2, Graphics.LEFT | Graphics.TOP);

        int tint = colorForIndex(colorIndex);
        return tintImage(image, tint, indexToFrame(colorIndex, active));
    }

    // Play: builds the menu, digit and status images, runs the per-frame state machine
    // and steps the units and their animation scripts.
    private int[] codeB = {42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
    public static byte byteA = -9;
    public boolean backgroundDirty;
    public int scrollX;
    public int viewWidth;
    public int savedScrollX;
    public static int scoreTextWidth;
    public boolean menuFlag;
    public static int armedSequence;
    public byte leverPhase;
    public byte leverTimer;
    public static byte bossUnit;
    public static byte bossCard;
    public static byte enemyCount;
    public static boolean subMenuOpen;
    public static Image lifeIcon;
    public static Image gaugeLabelImage;
    public static Image[] bubbleImages;
    public static int heroFrame;
    public static boolean bonusLevel2;
    public static byte pendingFlag;
    public static byte continueCountdown;
    public static int cameraLead = 80;
    public static int scrollLock;
    public static byte[] unitCards;

    private Image buildTextImage(final int stageIndex, final int orientation,
                                 final boolean mirrored) {
        Image image = null;
        try {
            final String label = this.getLabel(1103);
            final String path = "/aw.png";
            // Resource paths get a "/d" prefix, so "/aw.png" loads "/d/aw.png".
            final Image image2 = Image
                    .createImage(new StringBuffer().append(
                                    path.startsWith("/") ? "/d" : "/d/").append(path).toString());
            image = Image.createImage(this.measureText(
                                          GameCanvas.fontLarge, label), GameCanvas.lineHeight
                                      + image2.getHeight());
            Graphics graphics;
            final Graphics g = graphics = image.getGraphics();

            g.setColor(this.colorForIndex(orientation));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            this.setFontColor(GameCanvas.fontLarge, 1);
            // Anchor 33 is Graphics.HCENTER | BOTTOM, so the label sits on the bottom edge. The
            // icon is drawn above it with anchor 17 (HCENTER | TOP).
            this.drawText(GameCanvas.fontLarge, image.getGraphics(), label,
                          image.getWidth() / 2, image.getHeight(), 33);
            image.getGraphics().drawImage(image2, image.getWidth() / 2, 0, 17);
            // iconOffsetX and iconOffsetY hold the offsets that place this image by its bottom centre, so a
            // 40x30 image gives -19 and -29. As bytes they wrap for images wider than 259 or
            // taller than 129 pixels.
            GameCanvas.iconOffsetX = (byte) (-image.getWidth() / 2 + 1);
            GameCanvas.iconOffsetY = (byte) (-image.getHeight() + 1);
        } catch (Exception ex) {
        }
        // On any failure image is still null, and that null is what reaches tintImage; iconOffsetX and
        // iconOffsetY then keep their previous values.
        return this.tintImage(image, this.colorForIndex(orientation),
                              indexToFrame(orientation, mirrored));
    }

    private void buildStatusImage() {
        Image image = null;
        try {
            // Only the first part of a stage (stagePart 0) gets a status image. Otherwise the
            // existing titleImage is kept and the trailing pauseAndCollect call is skipped.
            if (0 != this.stagePart) {
                return;
            }
            // stage is zero-based, so it is shown plus one.
            final String label = new StringBuffer()
            .append(this.getLabel(1100)).append(" ")
            .append(this.stage + 1).toString();
            Graphics graphics;
            final Graphics g = graphics = (image = Image
                                           .createImage(this.measureText(
                                                            GameCanvas.fontLarge2, label),
                                                        this.fontHeight(GameCanvas.fontLarge2) + 2))
                                          .getGraphics();

            g.setColor(this.colorForIndex(this.orientation));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            this.setFontColor(GameCanvas.fontLarge2, 1);
            this.drawText(GameCanvas.fontLarge2, image.getGraphics(), label,
                          image.getWidth() / 2, image.getHeight(), 33);
            GameCanvas.titleImage = this.tintImage(image,
                                                   this.colorForIndex(this.orientation),
                                                   this.indexToFrame(this.orientation, this.facingLeft));
        } catch (Exception ex) {
        }
        pauseAndCollect();
    }

    private void buildMenuImages(final int stageIndex, final int orientation,
                                 final boolean mirrored) {
        Image image = null;
        try {
            // The old images are dropped and pauseAndCollect runs before loading, so the previous
            // and new sets are not held at the same time.
            GameCanvas.lifeIcon = null;
            GameCanvas.gaugeLabelImage = null;
            for (int i = 0x0; i < 0xA; ++i) {
                GameCanvas.digitImages[i] = null;
            }
            pauseAndCollect();
            final String path = "/man.png";
            final Image image2 = Image
                                 .createImage(new StringBuffer().append(
                                                  path.startsWith("/") ? "/d" : "/d/").append(path).toString());
            GameCanvas.lifeIcon = this.tintImage(image2,
                                                    this.colorForIndex(orientation), indexToFrame(orientation, mirrored));
            this.setFontColor(GameCanvas.fontSmall, 1);
            // If loading fails part way, the remaining digit slots stay null.
            for (int i = 0x0; i < 0xA; ++i) {
                Graphics graphics;
                final Graphics g = graphics = (image = Image
                                               .createImage(this.measureText(GameCanvas.fontSmall,
                                                                           String.valueOf(i)), this.fontHeight(GameCanvas.fontSmall)))
                                              .getGraphics();

                g.setColor(this.colorForIndex(orientation));
                graphics.fillRect(0x0, 0x0, image.getWidth(),
                                  image.getHeight());
                // Anchor 36 is Graphics.LEFT | BOTTOM, so each digit sits at the bottom-left of an
                // image one font line high.
                this.drawText(GameCanvas.fontSmall, image.getGraphics(),
                              String.valueOf(i), 0x0, this.fontHeight(GameCanvas.fontSmall),
                              36);
                GameCanvas.digitImages[i] = this.tintImage(image,
                                            this.colorForIndex(orientation), indexToFrame(orientation, mirrored));
            }
        } catch (Exception ex2) {
        }
        pauseAndCollect();
    }

    private void buildHintImages(final int stageIndex, final int orientation,
                                 final boolean mirrored) {
        Image image = null;
        try {
            GameCanvas.gaugeLabelImage = null;
            pauseAndCollect();
            final String label = this.getLabel(1000);
            final String label2 = this.getLabel(1001);
            this.setFontColor(GameCanvas.fontSmall, 1);
            Graphics graphics;
            // Width comes from the first label alone and height is two font lines. The second
            // label is drawn on the second line.
            final Graphics g = graphics = (image = Image
                                           .createImage(this.measureText(GameCanvas.fontSmall,
                                                                       label), this.fontHeight(GameCanvas.fontSmall) * 0x2))
                                          .getGraphics();

            g.setColor(this.colorForIndex(orientation));
            graphics.fillRect(0x0, 0x0, image.getWidth(), image.getHeight());
            this.drawText(GameCanvas.fontSmall, image.getGraphics(), label,
                          0x0, this.fontHeight(GameCanvas.fontSmall), 36);
            this.drawText(GameCanvas.fontSmall, image.getGraphics(), label2,
                          0x0, this.fontHeight(GameCanvas.fontSmall) * 0x2, 36);
            GameCanvas.gaugeLabelImage = this.tintImage(image,
                                                    this.colorForIndex(orientation), indexToFrame(orientation, mirrored));
        } catch (Exception ex) {
        }
        pauseAndCollect();
    }

    public final void loadItemImages(final int stageIndex, final int orientation,
                                     final boolean mirrored) {
        this.buildMenuImages(stageIndex, orientation, mirrored);
        this.buildHintImages(stageIndex, orientation, mirrored);
        // A fresh 13-slot array is made on each call, so any slot not built below for this stage
        // and stagePart ends up null.
        GameCanvas.bubbleImages = new Image[13];
        if (stageIndex == 0 && this.stagePart == 0) {
            GameCanvas.bubbleImages[0] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1104), stageIndex, orientation,
                                            mirrored, true);
            if (0 == orientation || 2 == orientation) {
                // bubbleSizes holds the image extent plus 22: height when orientation is 0 or 2, width
                // otherwise. Slot 0 also subtracts 5, so a 20-pixel image gives 37 here and 42 in
                // the other slots.
                GameCanvas.bubbleSizes[0] = GameCanvas.bubbleImages[0]
                                           .getHeight() - 0x5 - -22;
            } else {
                GameCanvas.bubbleSizes[0] = GameCanvas.bubbleImages[0]
                                           .getWidth() - 0x5 - -22;
            }
        }
        if (stageIndex == 0) {
            // Slot 12 is rebuilt for every part of stage 0.
            GameCanvas.bubbleImages[12] = this.buildTextImage(stageIndex, orientation,
                                         mirrored);
        }
        if (stageIndex == 5 && this.stagePart == 2) {
            GameCanvas.bubbleImages[2] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1104), stageIndex, orientation,
                                            mirrored, true);
            if (0 == orientation || 2 == orientation) {
                GameCanvas.bubbleSizes[2] = GameCanvas.bubbleImages[2]
                                           .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[2] = GameCanvas.bubbleImages[2]
                                           .getWidth() - -22;
            }
        }
        if (stageIndex == 6 && this.stagePart == 4) {
            GameCanvas.bubbleImages[8] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1118), stageIndex, orientation,
                                            mirrored, true);
            GameCanvas.bubbleImages[10] = this.createBubbleImage(
                                             GameCanvas.fontLarge, this.getLabel(1109), stageIndex, orientation,
                                             mirrored, true);
            if (0 == orientation || 2 == orientation) {
                GameCanvas.bubbleSizes[8] = GameCanvas.bubbleImages[8]
                                           .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[8] = GameCanvas.bubbleImages[8]
                                           .getWidth() - -22;
            }
            if (0 == orientation || 2 == orientation) {
                GameCanvas.bubbleSizes[10] = GameCanvas.bubbleImages[10]
                                            .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[10] = GameCanvas.bubbleImages[10]
                                            .getWidth() - -22;
            }
        }
        if (stageIndex == 8 && this.stagePart == 7) {
            GameCanvas.bubbleImages[9] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1119), stageIndex, orientation,
                                            mirrored, true);
            GameCanvas.bubbleImages[10] = this.createBubbleImage(
                                             GameCanvas.fontLarge, this.getLabel(1109), stageIndex, orientation,
                                             mirrored, true);
            if (0 == orientation || 2 == orientation) {
                GameCanvas.bubbleSizes[9] = GameCanvas.bubbleImages[9]
                                           .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[9] = GameCanvas.bubbleImages[9]
                                           .getWidth() - -22;
            }
            if (0 == orientation || 2 == orientation) {
                GameCanvas.bubbleSizes[10] = GameCanvas.bubbleImages[10]
                                            .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[10] = GameCanvas.bubbleImages[10]
                                            .getWidth() - -22;
            }
        }
        if (stageIndex == 8 && this.stagePart == 21) {
            GameCanvas.bubbleImages[4] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1110), stageIndex, orientation,
                                            mirrored, false);
            GameCanvas.bubbleImages[5] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1109), stageIndex, orientation,
                                            mirrored, false);
            if (0 == orientation || 2 == orientation) {
                GameCanvas.bubbleSizes[4] = GameCanvas.bubbleImages[4]
                                           .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[4] = GameCanvas.bubbleImages[4]
                                           .getWidth() - -22;
            }
            if (0 == orientation || 2 == orientation) {
                GameCanvas.bubbleSizes[5] = GameCanvas.bubbleImages[5]
                                           .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[5] = GameCanvas.bubbleImages[5]
                                           .getWidth() - -22;
            }
        }
        pauseAndCollect();
    }

    /**
     * Unlike loadItemImages, this uses the canvas's current stage, orientation and facingLeft.
     */
    public final void loadSlotImage(final int slot) {
        if (slot == 3) {
            GameCanvas.bubbleImages[3] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1108), this.stage,
                                            this.orientation, this.facingLeft, false);
            if (0 == this.orientation || 2 == this.orientation) {
                GameCanvas.bubbleSizes[3] = GameCanvas.bubbleImages[3]
                                           .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[3] = GameCanvas.bubbleImages[3]
                                           .getWidth() - -22;
            }
        }
        if (slot == 6) {
            GameCanvas.bubbleImages[6] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1106), this.stage,
                                            this.orientation, this.facingLeft, true);
            if (0 == this.orientation || 2 == this.orientation) {
                GameCanvas.bubbleSizes[6] = GameCanvas.bubbleImages[6]
                                           .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[6] = GameCanvas.bubbleImages[6]
                                           .getWidth() - -22;
            }
        }
        if (slot == 11) {
            GameCanvas.bubbleImages[11] = this.createBubbleImage(
                                             GameCanvas.fontLarge, this.getLabel(1111), this.stage,
                                             this.orientation, this.facingLeft, true);
            if (0 == this.orientation || 2 == this.orientation) {
                GameCanvas.bubbleSizes[11] = GameCanvas.bubbleImages[11]
                                            .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[11] = GameCanvas.bubbleImages[11]
                                            .getWidth() - -22;
            }
        }
        if (slot == 7) {
            GameCanvas.bubbleImages[7] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1105), this.stage,
                                            this.orientation, this.facingLeft, true);
            if (0 == this.orientation || 2 == this.orientation) {
                GameCanvas.bubbleSizes[7] = GameCanvas.bubbleImages[7]
                                           .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[7] = GameCanvas.bubbleImages[7]
                                           .getWidth() - -22;
            }
        }
        if (slot == 1) {
            GameCanvas.bubbleImages[1] = this.createBubbleImage(
                                            GameCanvas.fontLarge, this.getLabel(1105), this.stage,
                                            this.orientation, this.facingLeft, true);
            if (0 == this.orientation || 2 == this.orientation) {
                GameCanvas.bubbleSizes[1] = GameCanvas.bubbleImages[1]
                                           .getHeight() - -22;
            } else {
                GameCanvas.bubbleSizes[1] = GameCanvas.bubbleImages[1]
                                           .getWidth() - -22;
            }
        }
        pauseAndCollect();
    }

    public final void clearSlotImage(final int slot) {
        // Negative indexes are ignored. Other indexes must be below 13, and bubbleImages must
        // already exist from loadItemImages.
        if (slot < 0) {
            return;
        }
        if (GameCanvas.bubbleImages[slot] != null) {
            GameCanvas.bubbleImages[slot] = null;
        }
        pauseAndCollect();
    }

    public final void setState(final byte newState) {
        // The logo resource loaded on entry to state 6 is released before any other state begins.
        if (GameCanvas.drawState == 6) {
            this.unloadLogoResource();
        }
        GameCanvas.drawState = newState;
        // storyLines is cleared on every change and rebuilt only for state 1.
        GameCanvas.storyLines = null;
        this.backgroundDirty = true;
        if (newState == 2) {
            this.resetGame();
            this.originX = 0x0;
            this.setSlideMode(0);
        }
        if (newState == 1) {
            // Text is wrapped to 30 pixels less than the screen width. storyLinesShown starts at 0 so
            // that update reveals the lines one by one.
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(904),
                               GameCanvas.screenWidth - 30);
            GameCanvas.storyLines = new String[GameCanvas.itemList.size()];
            GameCanvas.itemList.copyInto(GameCanvas.storyLines);
            GameCanvas.storyLinesShown = 0x0;
            this.stage = 0x0;
            this.stagePart = 0x0;
            this.setSlideMode(1);
        } else if (newState == 8) {
            this.loadAction((byte) 0xD);
            GameCanvas.playerPos = GameCanvas.centerX;
            GameCanvas.heroHeight = 0x14;
            this.originX = 0x0;
            this.orientation = 0x0;
            this.stagePart = 0x0;
            GameCanvas.stateFrames = 0x0;
            this.originX = 0x0;
        } else if (newState == 5) {
            this.loadAction((byte) 0xD);
            // One animation step runs now, so state 5 starts from a posed frame.
            this.stepScript();
            GameCanvas.playerPos = GameCanvas.centerX;
            GameCanvas.heroHeight = 0x14;
            this.originX = 0x0;
            this.orientation = 0x0;
            this.stagePart = 0x0;
            GameCanvas.stateFrames = 0x0;
            this.setSlideMode(2);
            this.setLabels(this.getLabel(200), null);
        } else if (newState == 0) {
            this.yesSelected = true;
            this.stagePart = 0x0;
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(903),
                               GameCanvas.screenWidth - 10);
            this.setSlideMode(0);
        } else if (newState == 6) {
            this.stage = 0x0;
            this.stagePart = 0x0;
            GameCanvas.stageStartDistance = 0x0;
            this.saveRecord();
            GameCanvas.endingScene = 0x0;
            // The scroll position is saved in savedScrollX before the ending changes it.
            this.savedScrollX = this.originX;
            this.endingUnitAdded = false;
            GameCanvas.heroHeight = 0x14;
            this.loadLogoResource();
            this.setSlideMode(0);
        } else if (newState == 3) {
            this.stopCurrentSound();
            this.setSlideMode(1);
            this.currentMillis = System.currentTimeMillis();
            this.setLabels(null, null);
        } else if (newState == 4) {
            GameCanvas.idleCounter = 0x0;
        } else if (newState == 7) {
            this.setSlideMode(0);
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(906),
                               GameCanvas.textWidth);
            // highScoreCount sums the line counts of two wraps, and the array is sized to that sum. The
            // third wrap fills it, followed by the score. The score slot exists only if the text
            // wraps to at least one line, and entries after the score stay null.
            GameCanvas.highScoreCount = GameCanvas.itemList.size();
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(906),
                               GameCanvas.textWidth);
            GameCanvas.highScoreCount += GameCanvas.itemList.size();
            GameCanvas.highScoreEntries = new String[GameCanvas.highScoreCount];
            this.wrapTextLines(GameCanvas.itemList, this.getLabel(906),
                               GameCanvas.textWidth);
            int index = 0x0;
            for (int j = 0x0; j < GameCanvas.itemList.size(); ++j) {
                GameCanvas.highScoreEntries[index++] = (String) GameCanvas
                                                       .itemList.elementAt(j);
            }
            GameCanvas.highScoreEntries[index] = Integer
                                                 .toString(GameCanvas.bestDistance);
        }
        this.animTick = 0x0;
        this.backgroundDirty = true;
    }

    public final void openGameMenu() {
        this.stopAllSound();
        this.resumeSoundPending = false;
        GameCanvas.gameMenuOpen = true;
        this.startGameMenu();
        // The key is cleared so the press that opened the sub-menu is not seen again by it.
        GameCanvas.currentKey = 0x0;
    }

    public final void update() {
        // The -6 key during play opens the sub-menu. While it is open, only updateGameMenu runs each
        // frame.
        if (!GameCanvas.gameMenuOpen && GameCanvas.drawState == 2
                && GameCanvas.currentKey == -6) {
            this.openGameMenu();
        }
        if (GameCanvas.gameMenuOpen) {
            this.updateGameMenu();
            return;
        }
        // With partSkipUnlocked, key 35 sets partFinished so advancePart runs this frame. This is
        // skipped only on the last part of stage 9.
        if (this.partSkipUnlocked
                && GameCanvas.currentKey == KEY_POUND
                && (this.stage != 9 || this.stagePart != this.partCount - 1)) {
            this.partFinished = true;
        }
        if (this.partFinished) {
            // advancePart runs between two pauseAndCollect calls. partFinished is then cleared, so one
            // request runs it once.
            pauseAndCollect();
            this.advancePart();
            pauseAndCollect();
            this.partFinished = false;
        }
        ++this.animTick;
        this.updateSlide();
        switch (GameCanvas.drawState) {
        case 0:
            if (GameCanvas.currentKey == UP || GameCanvas.currentKey == DOWN
                    || GameCanvas.currentKey == LEFT || GameCanvas.currentKey == RIGHT) {
                // Any of these four keys flips between the two menu entries.
                this.yesSelected = !this.yesSelected;
            }
            if (GameCanvas.currentKey == FIRE || GameCanvas.currentKey == -6) {
                if (this.yesSelected) {
                    this.setState((byte) 0x1);
                    return;
                }
                this.changeState((byte) 0x2);
                return;
            } else {
                return;
            }
        case 1:
            this.originX += 0xA;
            // Every fifth frame one more help line is shown, capped at the number of wrapped
            // lines.
            if (this.animTick % 5 == 0) {
                ++GameCanvas.storyLinesShown;
                if (GameCanvas.storyLinesShown > GameCanvas.itemList.size()) {
                    GameCanvas.storyLinesShown = GameCanvas.itemList.size();
                }
            }
            if (GameCanvas.currentKey != 0x0) {
                // Any key starts a new game from stage 0. setState(2) resets first, then progress
                // and distance are zeroed before the level is built, saved and given images. The
                // status image is built because stagePart is 0.
                this.setState((byte) 0x2);
                this.stage = 0x0;
                this.stagePart = 0x0;
                GameCanvas.distanceMoved = 0x0;
                this.cheatBonusGiven = false;
                GameCanvas.stageStartDistance = 0x0;
                this.startLevel(this.stage, this.stagePart);
                this.setupLevel(this.stage, this.stagePart, false);
                this.saveRecord();
                this.loadItemImages(this.stage, this.orientation, this.facingLeft);
                this.buildStatusImage();
                return;
            }
            return;
        case 2:
            if (this.gameCheat1Entered) {
                // Each flag is acted on only when the player is idle (actionType 0) with no
                // pending input, and is dropped otherwise. cheatBonusGiven limits the 500 distance bonus to
                // once per game.
                if (0x0 == GameCanvas.actionType
                        && !this.hasPendingInput()) {
                    this.loadAction((byte) 0x1b);
                    if (!this.cheatBonusGiven) {
                        this.addDistance(500);
                        this.cheatBonusGiven = true;
                    }
                    this.pendingSound = 0x7;
                } else {
                    this.gameCheat1Entered = false;
                }
            }
            if (this.gameCheat2Entered) {
                if (0x0 == GameCanvas.actionType
                        && !this.hasPendingInput()) {
                    this.loadAction((byte) 0x1c);
                    this.pendingSound = 0x7;
                } else {
                    this.gameCheat2Entered = false;
                }
            }
            this.updateFrame();
            this.clampScroll();
            this.updateObjects();
            this.updatePopups();
            return;
        case 3:
            // continueCountdown drops once per second. Below zero the countdown moves to state 4;
            // keys 8, 50, 52, 53 or 54 continue in state 5 instead.
            if (tickOneSecond()) {
                --GameCanvas.continueCountdown;
                if (GameCanvas.continueCountdown >= 0x0) {
                    this.pendingSound = 0x8;
                }
            }
            if (GameCanvas.continueCountdown < 0x0) {
                this.queueLoop(0x6, false);
                this.setState((byte) 0x4);
                return;
            }
            if (GameCanvas.currentKey == FIRE || GameCanvas.currentKey == KEY_NUM2
                    || GameCanvas.currentKey == KEY_NUM5
                    || GameCanvas.currentKey == KEY_NUM4
                    || GameCanvas.currentKey == KEY_NUM6) {
                this.setState((byte) 0x5);
                return;
            } else {
                return;
            }
        case 4:
            ++GameCanvas.idleCounter;
            // State 4 waits for a key or 35 frames before checking the high score.
            if (GameCanvas.currentKey == 0 && GameCanvas.idleCounter != 35) {
                return;
            }
            GameCanvas.idleCounter = 0;
            this.checkHighScore();
            return;
        case 5:
            this.stepScript();
            ++GameCanvas.stateFrames;
            // State 5 leaves after a key or after more than 30 frames.
            if (GameCanvas.currentKey == 0 && GameCanvas.stateFrames <= 30) {
                return;
            }
            GameCanvas.stateFrames = 0;
            this.setState((byte) 0x2);
            if (!this.loadRecord()) {
                this.saveRecord();
            }
            this.stagePart = 0x0;
            // distanceMoved restarts from the value kept in stageStartDistance, not from zero.
            GameCanvas.distanceMoved = GameCanvas.stageStartDistance;
            this.stopAllSound();
            this.startLevel(this.stage, this.stagePart);
            this.setupLevel(this.stage, this.stagePart, false);
            // Stage 9 needs its sprites laid out and frames loaded before the item images are
            // built.
            if (this.stage == 9) {
                this.layoutSpeech(this.stagePart);
                this.loadSpeechImages(this.stagePart);
            }
            this.loadItemImages(this.stage, this.orientation, this.facingLeft);
            this.buildStatusImage();
            return;
        case 6:
            this.updateEnding();
            this.stepScript();
            this.scrollEnding();
            // All 12 unit slots are scanned, but only card units are stepped, and without the
            // movement done in updateEnemies.
            for (int i = 0x0; i < 0xC; ++i) {
                if (GameCanvas.unitKinds[i] >= 0x12) {
                    this.stepScript(GameCanvas.unitCardSlots[i]);
                }
            }
            return;
        case 7:
            if (GameCanvas.currentKey == -6) {
                this.changeState((byte) 0x2);
                return;
            }
            return;
        case 8:
            ++GameCanvas.stateFrames;
            if (GameCanvas.drawState == 6) {
                this.unloadLogoResource();
            }
            GameCanvas.playerPos = 0x0;
            GameCanvas.heroHeight = 0x14;
            GameCanvas.runSpeed = scaleDp(10);
            GameCanvas.invulnerableTicks = 0x0;
            this.loadAction((byte) 0x0);
            GameCanvas.heroFrame = GameCanvas.patternTable05[0x0];
            GameCanvas.wallHit = false;
            GameCanvas.bonusLevel2 = false;
            GameCanvas.airTicks = 0x0;
            this.originX = 0x0;
            this.stagePart = 0x0;
            this.stopAllSound();
            this.startLevel(this.stage, this.stagePart);
            this.setupLevel(this.stage, this.stagePart, false);
            if (this.stage == 9) {
                this.layoutSpeech(this.stagePart);
                this.loadSpeechImages(this.stagePart);
            }
            this.loadItemImages(this.stage, this.orientation, this.facingLeft);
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
        if (GameCanvas.distanceMoved > GameCanvas.bestDistance) {
            GameCanvas.bestDistance = GameCanvas.distanceMoved;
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
            array[10] = GameCanvas.bestDistance;
            System.arraycopy(this.sortDescending(array), 0,
                             GameCanvas.highScores, 0, GameCanvas.highScores.length);
            this.saveRecord();
            this.setState((byte) 0x7);
        } else {
            this.changeState((byte) 0x2);
        }
    }

    public final void clampScroll() {
        // With sequenceId at 0 the scroll is left as it is.
        if (GameCanvas.sequenceId == 0) {
            return;
        }
        // Once the player has moved past cameraLead, the view keeps the player cameraLead pixels
        // (80 by default) from its left edge.
        if (GameCanvas.playerPos > GameCanvas.cameraLead) {
            this.originX = GameCanvas.playerPos - GameCanvas.cameraLead;
        }
        // A negative lock lets the view follow the player up to the end of the area.
        if (GameCanvas.scrollLock < 0) {
            // For example, playerPos 500, areaWidth 240, cameraLead 80 and partLength 600 give
            // 660 > 600. originX becomes 360 and that value is stored as the lock.
            if (GameCanvas.playerPos + this.areaWidth - GameCanvas.cameraLead > this.partLength) {
                this.originX = this.partLength - this.areaWidth;
                GameCanvas.scrollLock = this.originX;
            }
        } else {
            // Once the lock is zero or more, the view stays at the lock and the player-follow
            // value set above is overridden.
            this.originX = GameCanvas.scrollLock;
        }
    }

    public final void updateObjects() {
        this.processEvents();
        this.updateFollowed();
        this.updateEnemies();
    }

    public final void updateEnemies() {
        for (int i = 0x0; i < 0xC; ++i) {
            if (GameCanvas.unitKinds[i] >= 0x0) {
                // Slots with a negative unitKinds are empty. During play, a unit more than 30
                // pixels left of the view is removed before anything else is done with it.
                if (GameCanvas.drawState == 2
                        && GameCanvas.entityX[i] < this.originX - 30) {
                    this.clearUnit(i);
                } else if (GameCanvas.unitKinds[i] >= 0x12) {
                    final byte n = GameCanvas.unitCardSlots[i];
                    if (GameCanvas.cardKinds[n] == 19) {
                        // Kind 19 starts only from level 0 and never for the slots held in
                        // endingUnit or followedObject. The distance test passes within 90 pixels
                        // ahead of the player, and also for any unit behind the player, since the
                        // difference is then negative.
                        if (GameCanvas.endingUnit != i
                                && GameCanvas.followedObject != i
                                && GameCanvas.cardStates[n] == 0
                                && GameCanvas.entityX[i] - GameCanvas.playerPos < 90) {
                            this.initObject(n, (byte) 0x13, (byte) 0x1);
                        }
                    } else if (GameCanvas.cardKinds[n] == 20) {
                        if (GameCanvas.cardStates[n] == 0) {
                            if (GameCanvas.entityX[i] - GameCanvas.playerPos < 90) {
                                this.initObject(n, (byte) 0x14,
                                                (byte) 0x1);
                            }
                        } else if (GameCanvas.cardStates[n] == 3) {
                            // At level 3 the unit moves 26 right and 13 down each frame. It is
                            // removed once it passes the right edge of the view.
                            GameCanvas.entityX[i] += 0x1A;
                            GameCanvas.entityY[i] += 0xD;
                            if (GameCanvas.entityX[i] > this.originX
                                    + this.areaWidth) {
                                this.removeAnim(n);
                                this.clearUnit(i);
                            }
                        }
                    } else if (GameCanvas.cardKinds[n] == 21) {
                        if (GameCanvas.cardStates[n] == 1) {
                            // cardRiseSpeed acts as a vertical speed that drops by 3 each frame.
                            // Starting at 9, the unit moves 9, 6, 3, 0, -3 and so on: it slows,
                            // then rises until it passes y -10 and is removed. As a byte,
                            // cardRiseSpeed wraps to a large positive value after passing -128.
                            GameCanvas.entityY[i] += GameCanvas.cardRiseSpeed[n];
                            GameCanvas.cardRiseSpeed[n] -= 0x3;
                            if (GameCanvas.entityY[i] < -10) {
                                this.removeAnim(n);
                                this.clearUnit(i);
                            }
                        }
                    } else if (GameCanvas.cardKinds[n] == 24) {
                        // While pulled, the kind-24 card waits 40 frames. It then clears the
                        // pull, resets leverPhase, restarts the card at action 2 and returns the
                        // player to action 0.
                        if (GameCanvas.cardStates[n] == 1 && this.leverPulled) {
                            ++this.leverTimer;
                            if (this.leverTimer == 40) {
                                this.leverPulled = false;
                                this.leverTimer = 0x0;
                                this.leverPhase = 0x0;
                                this.initObject(n, (byte) 0x18,
                                                (byte) 0x2);
                                this.loadAction((byte) 0x0);
                            }
                        }
                    } else if (GameCanvas.cardKinds[n] == 22
                               && GameCanvas.drawState == 2) {
                        if (GameCanvas.cardStates[n] == 0
                                && GameCanvas.entityX[i] - GameCanvas.playerPos <= 30) {
                            this.initObject(n, (byte) 0x16, (byte) 0x2);
                        }
                        if (GameCanvas.cardStates[n] == 2) {
                            GameCanvas.entityY[i] += 0x4;
                        }
                        if (GameCanvas.cardStates[n] == 1) {
                            // bridgeTicks counts frames at level 1. Action 0 is loaded only on the
                            // frame it reaches exactly 10.
                            ++GameCanvas.bridgeTicks;
                            if (GameCanvas.bridgeTicks == 10) {
                                this.loadAction((byte) 0x0);
                            }
                        }
                    }
                    this.stepScript(n);
                } else if (GameCanvas.unitKinds[i] == 16) {
                    // Kind 16 moves left at a speed set by stage and stagePart. On any other level
                    // it does not move.
                    if (this.stage == 6
                            && this.stagePart == 4) {
                        GameCanvas.entityX[i] -= scaleDp(5);
                    } else if (this.stage == 8 && this.stagePart == 7) {
                        GameCanvas.entityX[i] -= scaleDp(6);
                    } else if (this.stage == 8
                               && this.stagePart == 21) {
                        GameCanvas.entityX[i] -= scaleDp(8);
                    }
                    // Reaching the player removes the unit and lowers enemyCount. Action 7 and an
                    // energy loss of 21 apply only when the player is not in action 8.
                    if (GameCanvas.entityX[i] <= GameCanvas.playerPos) {
                        this.clearUnit(i);
                        --GameCanvas.enemyCount;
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
    public final void stepScript(final int cardSlot) {
        byte scriptCode;
        // cardSteps is a byte index, so a script must stay under 128 entries or the index wraps
        // negative. A timer that has reached the end of the script is handled like code 91.
        if (GameCanvas.cardSteps[cardSlot] == GameCanvas.cardScripts[cardSlot].length) {
            scriptCode = 91;
        } else {
            scriptCode = GameCanvas.cardScripts[cardSlot][GameCanvas.cardSteps[cardSlot]];
        }
        switch (scriptCode) {
        // After the reset the shared tail reads entry 0 as a frame and moves the timer to 1.
        case 90: {
            GameCanvas.cardSteps[cardSlot] = 0x0;
            break;
        }
        // The timer steps back one, the shared tail reads that entry and steps forward again. The
        // script therefore holds on the entry just before the 91 marker, or on its last entry once
        // it has run out.
        case 91: {
            --GameCanvas.cardSteps[cardSlot];
            break;
        }
        // The timer moves onto the entry after 92, which names the new action. The shared tail
        // then reads that same entry as a frame index and moves past it.
        case 92: {
            ++GameCanvas.cardSteps[cardSlot];
            this.initObject(cardSlot, GameCanvas.cardKinds[cardSlot],
                            GameCanvas.cardScripts[cardSlot][GameCanvas.cardSteps[cardSlot]]);
            break;
        }
        // The timer is left unchanged here, so the shared tail reads the 94 entry itself.
        case 94: {
            this.addUnit((byte) 0x10, (byte) 0x0,
                         GameCanvas.entityX[GameCanvas.bossUnit],
                         GameCanvas.entityY[GameCanvas.bossUnit] + 15, (byte) 0x0);
            ++GameCanvas.enemyCount;
            this.initObject(GameCanvas.bossCard, (byte) 0x12,
                            (byte) 0x0);
            this.pendingSound = 0xd;
            break;
        }
        default:
            break;
        }

        // Every path ends here. The entry under the timer indexes cardFrameTables to pick the
        // card's frame, then the timer and cardTicks each advance by one.
        final byte frameEntry = GameCanvas.cardScripts[cardSlot][GameCanvas.cardSteps[cardSlot]];
        GameCanvas.cardFrames[cardSlot] = GameCanvas.cardFrameTables[cardSlot][frameEntry];
        ++GameCanvas.cardSteps[cardSlot];
        ++GameCanvas.cardTicks[cardSlot];
        // bonusLevel counts up each time the card shows frameTable[1] outside action 12, and every
        // fourth count queues sound 18.
        if (GameCanvas.cardFrames[cardSlot] == GameCanvas.frameTable[0x1]
                && GameCanvas.actionType != 0xc) {
            ++GameCanvas.bonusLevel;
            if (GameCanvas.bonusLevel % 4 == 0) {
                this.queueSound(0x12);
            }
        }
    }
	public boolean isCacheMode = true;

	public int timeNow;
	public int partEventCount;

	// ============================================================
	// Game Event/Events
	// ============================================================

	public final void processEvents() {
		// Scans the event list from the resume index nextEventIndex up to partEventCount. Entries before
		// nextEventIndex are never looked at again, so the list must be ordered by time for later entries
		// to fire.
		for (int i = nextEventIndex; i < this.partEventCount; ++i)
			if (this.eventTypes[i] >= 0 && this.eventTimes[i] <= this.originX + this.areaWidth + runSpeed) {
				byte type = -1;
				int extra = 0;
				// Each unit type can be reached from up to three event ids; for example 8, 24 and
				// 30 all give type 13. Ids that only set a field (35, 40, 44, 0, 22, 42, 43) leave
				// type at -1, and addUnit is still called with -1.
				if (this.eventTypes[i] == 13) {
					type = 1;
				} else if (this.eventTypes[i] == 14) {
					type = 2;
				} else if (this.eventTypes[i] == 15) {
					type = 3;
				} else if (this.eventTypes[i] == 16) {
					type = 4;
				} else if (this.eventTypes[i] == 17) {
					type = 5;
				} else if (this.eventTypes[i] == 18) {
					type = 6;
				} else if (this.eventTypes[i] == 19) {
					type = 7;
				} else if (this.eventTypes[i] == 20) {
					type = 8;
				} else if (this.eventTypes[i] == 21) {
					type = 9;
				} else if (this.eventTypes[i] == 8 || this.eventTypes[i] == 24 || this.eventTypes[i] == 30) {
					type = 13;
				} else if (this.eventTypes[i] == 9 || this.eventTypes[i] == 25 || this.eventTypes[i] == 31) {
					type = 10;
				} else if (this.eventTypes[i] == 10 || this.eventTypes[i] == 26 || this.eventTypes[i] == 32) {
					type = 11;
				} else if (this.eventTypes[i] == 11 || this.eventTypes[i] == 27 || this.eventTypes[i] == 33) {
					type = 12;
				} else if (this.eventTypes[i] == 12 || this.eventTypes[i] == 28 || this.eventTypes[i] == 34) {
					type = 14;
				} else if (this.eventTypes[i] == 7 || this.eventTypes[i] == 23 || this.eventTypes[i] == 29) {
					type = 0;
				} else if (this.eventTypes[i] == 35) {
					effectEndPos = this.eventTimes[i];
				} else if (this.eventTypes[i] == 39) {
					type = 17;
				} else if (this.eventTypes[i] == 40) {
					triggerPos = this.eventTimes[i];
				} else if (this.eventTypes[i] == 36) {
					type = 15;
				} else if (this.eventTypes[i] == 44) {
					// Event 44 has an effect only while bridgeActive is set.
					if (this.bridgeActive) {
						triggerPos = this.eventTimes[i];
					}
				} else if (this.eventTypes[i] == 0) {
					// Puts the trigger point scaleDp(10) past the player's current position and
					// records event id 0 in armedSequence.
					triggerPos = playerPos + scaleDp(10);
					armedSequence = this.eventTypes[i];
				} else if (this.eventTypes[i] == 22) {
					triggerPos = this.eventTimes[i];
				} else if (this.eventTypes[i] == 42) {
					triggerPos = this.eventTimes[i];
					armedSequence = this.eventTypes[i];
				} else if (this.eventTypes[i] == 43) {
					// Event 43 has an effect only while chestOpened is set.
					if (this.chestOpened) {
						triggerPos = this.eventTimes[i];
					}
				} else if (this.eventTypes[i] == 1) {
					type = 19;
				} else if (this.eventTypes[i] == 2) {
					type = 20;
				} else if (this.eventTypes[i] == 3) {
					type = 21;
				} else if (this.eventTypes[i] == 4) {
					type = 22;
				} else if (this.eventTypes[i] == 5) {
					// In stage 2 with stagePart 2, this event also places the trigger scaleDp(10)
					// before its own time. The unit type 23 below is set in every case.
					if (this.stage == 2 && this.stagePart == 2) {
						triggerPos = this.eventTimes[i] - scaleDp(10);
						armedSequence = this.eventTypes[i];
					}

					type = 23;
				} else if (this.eventTypes[i] == 6) {
					type = 24;
				} else {
					new StringBuffer()
							.append(" objmake, default============event id=")
							.append(this.eventTypes[i])
							.toString();
				}

				// A negative j means no unit was created, and the kind checks below are skipped.
				// The entry is marked consumed either way.
				int j = addUnit(type, (byte) this.eventTypes[i], this.eventTimes[i],
						this.eventParams[i], (byte) 0);
				// The scan resumes from this index on the next call. The entry itself is skipped
				// because it is set to -1.
				nextEventIndex = i;
				this.eventTypes[i] = -1;
				if (j >= 0) {
					// Units of kind 22, 23 and 24 become pendingActor, and a move is queued that
					// checkArrival releases later. Stage 9 exempts kinds 23 and 24. For kind 24,
					// orientations other than 2 and 3 set pendingActor without queuing a move.
					if (unitKinds[j] == 24) {
						if (this.stage != 9) {
							this.pendingActor = j;
							if (this.orientation == 2) {
								queueMove((byte) 7);
							} else if (this.orientation == 3) {
								queueMove((byte) 1);
							}
						}
					} else if (unitKinds[j] == 23) {
						if (this.stage != 9) {
							this.pendingActor = j;
							queueMove((byte) 6);
						}
					} else if (unitKinds[j] == 22) {
						this.pendingActor = j;
						queueMove((byte) 3);
					}
				}
			}
	}

	// ============================================================
	// Game reset
	// ============================================================

	public final void resetGame() {
		// loadAction(0) installs patternTable05 as animFrames, so heroFrame starts on that table's
		// first entry.
		playerPos = 0;
		heroHeight = 20;
		livesLeft = 1;
		// loseEnergy never leaves energy below 0, so this refills to exactly 100 whenever energy
		// is not negative.
		addEnergy(100);
		runSpeed = 10;
		runSpeed = scaleDp(10);
		invulnerableTicks = 0;
		loadAction((byte) 0);
		heroFrame = patternTable05[0];
		wallHit = false;
		bonusLevel2 = false;
		airTicks = 0;
	}

	// ============================================================
	// Distance and energy
	// ============================================================

	public final void addDistance(int delta) {
		distanceMoved += delta;
	}

	/**
	 * Only the upper bound is clamped. A negative argument can take energy below 0.
	 */
	public final void addEnergy(int i) {
		energy += i;
		if (energy > 100)
			energy = 100;
	}

	/**
	 * The vibration happens even when energy is already 0. For example, 30 minus 50 stays at 0.
	 */
	public final void loseEnergy(int i) {
		vibrate(100);
		energy -= i;
		if (energy <= 0)
			energy = 0;
	}

	/**
	 * Resets the object's timers and hits, then picks its two animation tables by kind (18 to 24)
	 * and state. An unmatched state keeps the tables already stored at index i. A kind outside 18
	 * to 24 only performs the reset.
	 */
	public final void initObject(int i, byte kind, byte cardState) {
		cardStates[i] = cardState;
		cardSteps[i] = 0;
		cardTicks[i] = 0;
		if (kind == 18) {
			if (cardState == 0) {
				cardFrameTables[i] = patternTable53;
				cardScripts[i] = patternTable02;
			} else if (cardState == 1) {
				cardFrameTables[i] = patternTable54;
				cardScripts[i] = patternTable55;
			} else if (cardState == 2) {
				cardFrameTables[i] = patternTable56;
				cardScripts[i] = patternTable57;
				this.pendingSound = 11;
			} else if (cardState == 3) {
				cardFrameTables[i] = patternTable58;
				cardScripts[i] = patternTable59;
				this.pendingSound = 12;
			} else if (cardState == 4) {
				cardFrameTables[i] = patternTable60;
				cardScripts[i] = patternTable61;
			}
			return;
		}
		if (kind == 19) {
			if (cardState == 0) {
				cardFrameTables[i] = patternTable63;
				cardScripts[i] = patternTable03;
			} else if (cardState == 1) {
				cardFrameTables[i] = patternTable62;
				cardScripts[i] = patternTable03;
			} else if (cardState == 2) {
				cardFrameTables[i] = patternTable64;
				cardScripts[i] = edgeCodes;
				queueSound(15);
			}
			return;
		}
		if (kind == 20) {
			cardFrameTables[i] = patternTable65;
			if (cardState == 0) {
				cardScripts[i] = patternTable66;
			} else if (cardState == 1) {
				cardScripts[i] = patternTable67;
			} else if (cardState == 2) {
				cardScripts[i] = patternTable68;
			} else if (cardState == 3) {
				cardScripts[i] = patternTable69;
				queueSound(16);
			} else if (cardState == 4) {
				cardScripts[i] = patternTable04;
			}
			return;
		}
		if (kind == 21) {
			cardFrameTables[i] = patternTable70;
			if (cardState == 0) {
				cardScripts[i] = patternTable02;
			} else if (cardState == 1) {
				// Only this branch writes cardRiseSpeed; every other branch leaves it unchanged.
				cardRiseSpeed[i] = 12;
				cardScripts[i] = patternTable71;
				queueSound(17);
			}
			return;
		}
		if (kind == 22) {
			if (cardState == 0 || cardState == 2) {
				cardFrameTables[i] = patternTable73;
				cardScripts[i] = patternTable74;
			} else if (cardState == 1) {
				cardFrameTables[i] = patternTable72;
				cardScripts[i] = patternTable02;
			}
			return;
		}
		if (kind == 23) {
			if (cardState == 0) {
				cardFrameTables[i] = patternTable75;
				cardScripts[i] = patternTable02;
			} else if (cardState == 1) {
				cardFrameTables[i] = patternTable76;
				cardScripts[i] = patternTable03;
			} else if (cardState == 2) {
				cardFrameTables[i] = patternTable77;
				cardScripts[i] = patternTable01;
			}
			return;
		}
		if (kind == 24) {
			cardFrameTables[i] = patternTable78;
			cardScripts[i] = patternTable79;
		}
	}

	/**
	 * Everything is cleared first. An action with no case here (such as 15) ends with null
	 * animFrames, animData and heightTable.
	 */
	public final void loadAction(byte action) {
		airborne = false;
		runSpeed = getRunSpeed(action);
		riseSpeed = getRiseSpeed(action);
		riseDecel = getRiseDecel(action);
		airTicks = 0;
		actionType = action;
		scriptStep = -1;
		animData = null;
		animFrames = null;
		heightTable = null;
		heightStep = 0;
		switch (actionType) {
			case 1:
			case 2:
				airborne = true;
				animFrames = patternTable11;
				animData = patternTable12;
				break;
			case 3:
				airborne = true;
				animFrames = patternTable13;
				animData = patternTable14;
				heightTable = new int[7];
				heightTable[0] = scaleDp(38);
				heightTable[1] = scaleDp(57);
				heightTable[2] = scaleDp(74);
				heightTable[3] = scaleDp(74);
				heightTable[4] = scaleDp(54);
				heightTable[5] = scaleDp(36);
				// The last height is a fixed 20 and is not passed through scaleDp.
				heightTable[6] = 20;
				break;
			case 4:
				airborne = true;
				animFrames = patternTable15;
				animData = patternTable16;
				break;
			case 5:
				airborne = true;
				animFrames = patternTable15;
				animData = patternTable17;
				break;
			case 6:
				airborne = true;
				animFrames = patternTable18;
				animData = patternTable19;
				invulnerableTicks = 10;
				heightTable = new int[3];
				// Each later height lies halfway between the previous one and 20. For example,
				// heroHeight 20 gives [30, 25, 20].
				heightTable[0] = (heroHeight + 10);
				heightTable[1] = (heightTable[0] - (heightTable[0] - 20) / 2);
				heightTable[2] = 20;
				break;
			case 7:
				airborne = true;
				animFrames = patternTable20;
				animData = patternTable21;
				invulnerableTicks = 16;
				heightTable = new int[4];
				// The same halving toward 20 as action 6, but with one more step and each step
				// passed through scaleDp.
				heightTable[0] = scaleDp(heroHeight + 10);
				heightTable[1] = scaleDp(heightTable[0] - (heightTable[0] - 20) / 2);
				heightTable[2] = scaleDp(heightTable[1] - (heightTable[1] - 20) / 2);
				heightTable[3] = 20;
				break;
			case 8:
				animFrames = patternTable22;
				animData = patternTable23;
				this.pendingSound = 9;
				break;
			case 9:
				animFrames = patternTable24;
				animData = patternTable25;
				break;
			case 10:
				animFrames = patternTable26;
				animData = patternTable27;
				break;
			case 11:
				animFrames = patternTable28;
				animData = patternTable29;
				break;
			case 12:
				animFrames = patternTable30;
				animData = patternTable31;
				break;
			case 13:
				animFrames = patternTable32;
				animData = patternTable33;
				break;
			case 14:
				animFrames = patternTable34;
				animData = patternTable35;
				break;
			case 16:
				animFrames = patternTable39;
				animData = patternTable40;
				break;
			case 17:
				animFrames = patternTable41;
				animData = patternTable42;
				break;
			case 18:
				animFrames = patternTable43;
				animData = patternTable44;
				break;
			case 19:
				animFrames = patternTable45;
				animData = patternTable46;
				break;
			case 20:
				animFrames = patternTable47;
				animData = patternTable48;
				heightTable = new int[5];
				heightTable[0] = (20 + scaleDp(5));
				heightTable[1] = (20 + scaleDp(17));
				heightTable[2] = (20 + scaleDp(40));
				heightTable[3] = (20 + scaleDp(40));
				heightTable[4] = (20 + scaleDp(40));
				break;
			case 21:
				// Actions 6 and 7 derive their heights from heroHeight. After this action their
				// first height is based on screenHeight.
				heroHeight = screenHeight;
				animFrames = patternTable49;
				animData = patternTable50;
				invulnerableTicks = 10;
				addEnergy(100);
				break;
			case 22:
				animFrames = patternTable51;
				animData = patternTable52;
				break;
			case 23:
				airborne = true;
				animFrames = patternTable11;
				animData = patternTable12;
				break;
			case 24:
				airborne = true;
				animFrames = patternTable07;
				animData = patternTable08;
				break;
			case 25:
			case 26:
				airborne = true;
				animFrames = patternTable09;
				animData = patternTable10;
				break;
			case 27:
				animFrames = charCodes;
				animData = frameTable;
				break;
			case 28:
				animFrames = poseSeq81;
				animData = poseSeq82;
				break;
			case 0:
				animFrames = patternTable05;
				animData = patternTable06;
				break;
		}
		// This must run after the switch. While bridgeActive is set it replaces animFrames for
		// every action, and animData for the listed ones; every other action keeps patternTable37.
		if (this.bridgeActive) {
			animFrames = patternTable36;
			animData = patternTable37;
			switch (action) {
				case 1:
				case 2:
				case 3:
				case 24:
				case 25:
				case 26:
					animData = patternTable38;
					break;
				case 6:
					animData = patternTable19;
					break;
				case 7:
					animData = patternTable21;
					break;
			}
		}
	}

	/**
	 * Unlisted actions default to 10, and action 7 is the only negative time. Every result goes
	 * through scaleDp.
	 */
	public final int getRunSpeed(int action) {
		int i = 10;
		switch (action) {
			case 13:
				i = 0;
				break;
			case 14:
				i = 0;
				break;
			case 20:
				i = 8;
				break;
			case 22:
				i = 0;
				break;
			case 27:
				i = 0;
				break;
			case 16:
			case 17:
				i = 6;
				break;
			case 12:
				i = 0;
				break;
			case 7:
				i = -10;
				break;
			case 18:
				i = 0;
				break;
			case 9:
				i = 6;
				break;
			case 10:
			case 11:
				i = 6;
				break;
			case 1:
			case 2:
			case 3:
				i = 10;
				break;
			case 6:
				i = 10;
				break;
			case 24:
			case 25:
			case 26:
				i = 10;
				break;
		}
		i = scaleDp(i);
		return i;
	}

	/**
	 * Unlisted actions get speed 0, and action 22 moves backward. While bridgeActive is set,
	 * actions 24 to 26 take the speeds of actions 1 to 3.
	 */
	public final int getRiseSpeed(int action) {
		int value = 0;
		switch (action) {
			case 22:
				value = -6;
				break;
			case 20:
				value = 28;
				break;
			case 1:
				value = 10;
				break;
			case 2:
				value = 20;
				break;
			case 3:
				value = 28;
				break;
			case 23:
				value = 10;
				break;
			case 4:
				value = 15;
				break;
			case 5:
				value = 21;
				break;
			case 24:
				value = 5;
				break;
			case 25:
				value = 20;
				break;
			case 26:
				value = 25;
				break;
		}
		if (this.bridgeActive) {
			switch (action) {
				case 1:
				case 24:
					value = 10;
					break;
				case 2:
				case 25:
					value = 20;
					break;
				case 3:
				case 26:
					value = 28;
					break;
			}
		}
		value = scaleDp(value);
		return value;
	}

	/**
	 * Unlisted actions default to 8. While bridgeActive is set, actions 24 to 26 take the offsets
	 * of actions 1 to 3.
	 */
	public final int getRiseDecel(int action) {
		int value = 8;
		switch (action) {
			case 0:
				value = 0;
				break;
			case 14:
				value = 0;
				break;
			case 1:
				value = 4;
				break;
			case 2:
				value = 8;
				break;
			case 3:
				value = 8;
				break;
			case 25:
				value = 8;
				break;
			case 26:
				value = 10;
				break;
			case 20:
				value = 8;
				break;
			case 4:
			case 5:
				value = 6;
				break;
			case 28:
				value = 0;
				break;
			case 6:
			case 7:
				value = 0;
				break;
			case 24:
				value = 2;
				break;
		}
		if (this.bridgeActive) {
			switch (action) {
				case 1:
				case 24:
					value = 4;
					break;
				case 2:
				case 25:
					value = 8;
					break;
				case 3:
				case 26:
					value = 8;
					break;
			}
		}
		value = scaleDp(value);
		return value;
	}

	/**
	 * The order matters. The airborne state is captured first, behaviour may start a new action,
	 * and terrain is resolved after updateStage. A terminal partFinished skips motion, the landing
	 * payout and the arrival check.
	 */
	public final void updateFrame() {
		if (invulnerableTicks > 0)
			--invulnerableTicks;
		wasAirborne = airborne;
		updateBehaviour();
		updateStage();
		// aheadEventId stays -1 when findNearestUnit returns -1, and updateBehaviour treats -1 as
		// open ground.
		aheadEventId = -1;
		aheadUnit = findNearestUnit();

		if (aheadUnit != -1)
			aheadEventId = unitEventIds[aheadUnit];

		updateTargets();
		if (this.partFinished)
			return;
		updateMotion();
		updateIdle();
		stepScript();
		// Landing after an airborne action pays out the pending bonus distance
		if (wasAirborne && !airborne && landingBonus != 0) {
			addDistance(landingBonus);
			landingBonus = 0;
		}
		checkArrival();
	}

	public final void checkArrival() {
		// The difference is signed, so an actor that is already behind the player also counts as
		// arrived.
		if (this.pendingActor >= 0 && entityX[this.pendingActor] - playerPos < 20) {
			this.pendingActor = -1;
			flushQueuedMove();
		}
	}

	/**
	 * The early returns run in a fixed order: ending, sequenceId of 0, and then input. currentKey
	 * is checked only after the jumpQueued replay.
	 */
	public final void updateBehaviour() {
		if (this.endingActive)
			return;
		if (sequenceId == 0) {
			return;
		}
		// A flag set during jump-type actions replays currentKey 8 once the player is grounded
		// again.
		if (this.jumpQueued && !airborne) {
			currentKey = FIRE;
			this.jumpQueued = false;
		}
		if (currentKey != FIRE) {
			return;
		}
		switch (actionType) {
			case 1:
			case 2:
			case 3:
			case 24:
			case 25:
			case 26:
				this.jumpQueued = true;
				break;

			case 4:
			case 5:
				this.jumpQueued = true;
				break;
		}

		if (airborne) {
			return;
		}
		// Below phase 2, input is consumed without starting an action.
		if (this.animTick < 2) {
			return;
		}
		// Cleared before choosing an action. The values set below are added to distance on
		// landing, so terrain 19 starts action 4 and pays 50 when it lands.
		landingBonus = 0;
		if (actionType == 0) {
			switch (aheadEventId) {
				case -1:
					loadAction((byte) 23);
					break;
				case 21:
					// This fires only when partLength is 30 to 110 ahead of the player, and it
					// snaps the player to 90 behind it. For example, partLength 500 with
					// playerPos 420 gives a gap of 80, and the player moves to 410.
					if (this.partLength - playerPos <= 110 && this.partLength - playerPos >= 30) {
						loadAction((byte) 20);
						playerPos = this.partLength - 90;
					} else {
						loadAction((byte) 23);
					}

					break;
				case 13:
					loadAction((byte) 1);
					landingBonus = 10;
					break;
				case 14:
					loadAction((byte) 2);
					landingBonus = 20;
					break;
				case 15:
					landingBonus = 30;
					loadAction((byte) 3);
					break;
				case 3:
					if (bonusLevel2) {
						loadAction((byte) 16);
					} else {
						loadAction((byte) 17);
					}

					break;
				case 2:
					if (bonusLevel2) {
						loadAction((byte) 11);
					} else {
						loadAction((byte) 10);
					}

					break;
				case 1:
					loadAction((byte) 9);
					break;
				case 25:
				case 26:
				case 27:
					loadAction((byte) 2);
					break;
				case 9:
				case 10:
				case 11:
					loadAction((byte) 1);
					break;
				case 31:
				case 32:
				case 33:
					loadAction((byte) 3);
					break;
				case 28:
				case 29:
				case 30:
				case 34:
					loadAction((byte) 3);
					break;
				case 16:
					loadAction((byte) 24);
					landingBonus = 10;
					break;
				case 17:
					loadAction((byte) 25);
					landingBonus = 20;
					break;
				case 18:
					loadAction((byte) 26);
					landingBonus = 30;
					break;
				case 19:
					loadAction((byte) 4);
					landingBonus = 50;
					break;
				case 20:
					loadAction((byte) 5);
					landingBonus = 100;
					break;
				case 36:
					loadAction((byte) 1);
					landingBonus = 100;
					break;
				case 23:
				case 24:
					loadAction((byte) 2);
					break;

				// Unknown terrain leaves the current action in place.
				default:
					return;
			}

			return;
		}
		// Fires once: setting leverPhase to 1 blocks a repeat until something resets it. The
		// distance is added whether or not sound is enabled.
		if (actionType == 14 && this.leverPulled && this.leverPhase == 0) {
			this.leverPhase = 1;
			addDistance(10);
			if (soundEnabled) {
				soundPlayer.stopSecondary();
				soundPlayer.playOnce(14);
			}
			return;
		}
	}

    /**
     * Game screen and per-tick logic. Most state is static and so shared by every instance. sequenceTick is
     * the tick counter for every scripted sequence, so only one sequence can count at a time.
     */
    private static long lastTime = 0L;
    public static byte softKeyLeft = -9;
    public static byte softKeyRight = -18;
    public static int tickCount;
    public static int pressedKey;
    public static int textOffset;
    public static int pageNumber;
    public static int gameSpeed = 2;
    public static byte pendingDrawState = -1;
    public static int gameAction;
    public boolean needsReset;
    public static byte chestUnit;
    public boolean leverUsed;
    public static byte endingStep;
    public static byte bossPhase;
    public static byte sequenceTick;
    public static byte spawnTimer;
    public static byte bossHealthLeft;
    public static byte bossHealthMax;
    public static byte bossRiseSpeed;
    public boolean savedFacingLeft;
    public int auxCounter;
    public int auxTimer;
    public int auxState;
    public int auxIndex;
    public SpriteData effectAtlas;
    public static boolean[] cardFlipped;
    public static int animCounter;
    public static int actionTicks;
    public static boolean specialStage;

    public final void updateIdle() {
        if (this.endingActive) return;
        if (energy <= 0) {
            // With no energy left during action 22, the counter steps once per call. Step 1 queues
            // action 10; step 7 takes a life and restarts the counter.
            if (actionType == 22) {
                actionTicks++;
                if (actionTicks == 7) {
                    actionTicks = 0;
                    loseLife(actionType);
                    return;
                }
                if (actionTicks == 1) {
                    pendingSound = 10;
                    return;
                }
                return;
            } else if (actionType == 0 && heroHeight == 20) {
                loseLife(actionType);
                return;
            }
            return;
        }
        // With energy left, action 28 moves to state 8 after 33 calls. It shares actionTicks with
        // the action 22 branch, so it counts on from whatever that branch left.
        if (28 == actionType) {
            actionTicks++;
            if (actionTicks == 33) {
                actionTicks = 0;
                setState((byte) 8);
            }
        }
    }

    public final void loseLife(int actionCode) {
        livesLeft--;
        // Action 22 is left out because updateIdle already queued action 10 when its counter
        // reached 1.
        if (actionCode != 22) {
            pendingSound = 10;
        }
        bridgeActive = false;
        chestOpened = false;
        cancelSelection();
        // At zero or fewer lives play ends with state 3 and the respawn below is skipped.
        if (livesLeft <= 0) {
            setState((byte) 3);
            continueCountdown = 9;
            return;
        }
        loadAction((byte) 21);
        backgroundDirty = true;
    }

    /**
     * Per-tick vertical motion. heroHeight is used as the hero's height, with 20 as the floor.
     */
    public final void updateMotion() {
        if (this.endingActive) {
            heroHeight = 20;
            return;
        }
        switch (actionType) {
            default:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 23:
            case 24:
            case 25:
            case 26:
                // The landing test uses the height left by the previous tick and needs airTicks
                // above 0. On landing, a kind 7 or 8 unit nearest the player is handled at once.
                if (heroHeight <= 20 && airTicks > 0) {
                    heroHeight = 20;
                    loadAction((byte) 0);
                    if (nearestIndex[0] != -1
                            && (unitKinds[nearestIndex[0]] == 7
                            || unitKinds[nearestIndex[0]] == 8)) {
                        handleEntity(nearestIndex[0]);
                    }
                }
                airTicks++;
                break;
        }
        // Actions 6, 7, 20 and 3 take their heights from the heightTable table, one entry per tick.
        // The index is clamped to the last entry, so that value repeats once the table runs out.
        // Action 3 also goes through the landing test above.
        if (actionType == 6 || actionType == 7 || actionType == 20 || actionType == 3) {
            heroHeight = heightTable[heightStep];
            heightStep++;
            if (heightStep >= heightTable.length) {
                heightStep = heightTable.length - 1;
            }
        } else {
            // Other actions move ballistically: height += riseSpeed, then riseSpeed -= riseDecel. With
            // riseSpeed 12 and riseDecel 3 the height changes by 12, 9, 6, 3, 0, -3 ... per tick.
            heroHeight += riseSpeed;
            riseSpeed -= riseDecel;
        }
        // Only action 22 may go below the floor, and it drains 100 energy once the height is
        // negative. Every other action is snapped back to 20 with speed and deceleration zeroed.
        if (heroHeight < 20) {
            if (actionType == 22) {
                if (heroHeight < 0) {
                    loseEnergy(100);
                }
            } else {
                heroHeight = 20;
                riseDecel = 0;
                riseSpeed = 0;
            }
        }
        // While the boss sequence runs (sequenceId == 0), drift from runSpeed is suspended.
        if (sequenceId == 0) {
            return;
        }
        playerPos += runSpeed;
        // After the part is finished the player is held against mapWidth, using the same width and offset as
        // the wall stop in handleEntity.
        if (partFinished) {
            playerPos = mapWidth - SpriteLoader.getFrameWidth(hero, heroFrame) - SpriteLoader.getOffsetX(hero, heroFrame);
        }
    }

    /**
     * queuedMove doubles as the id of the loaded slot image. flushQueuedMove must run before another
     * move is queued, or the earlier image never reaches clearSlotImage here.
     */
    public final void queueMove(byte move) {
        queuedMove = move;
        loadSlotImage(move);
    }

    /**
     * When nothing is queued queuedMove is -1, and clearSlotImage then receives -1; setupLevel calls
     * this unconditionally.
     */
    public final void flushQueuedMove() {
        clearSlotImage(queuedMove);
        queuedMove = -1;
    }

    /**
     * sequenceId of -1 means no scripted sequence; updateStage runs sequence code only while it
     * is 0 or more.
     */
    public final void endSequence() {
        sequenceId = -1;
    }

    public final void updateStage() {
        // armedSequence holds an armed sequence id, or -1 for none, and starts once the player
        // passes triggerPos. It is moved into sequenceId and disarmed, so it fires once. sequenceTick
        // restarts at 0.
        if (armedSequence != -1 && playerPos >= triggerPos) {
            triggerPos = 0;
            sequenceTick = 0;
            sequenceId = armedSequence;
            armedSequence = -1;
            if (sequenceId == 42) {
                loadAction((byte) 13);
                queueMove((byte) 11);
            } else if (sequenceId == 0) {
                // The facing at the start of the fight is saved so phase 10 can restore it after
                // the jumps flip it.
                savedFacingLeft = facingLeft;
                bossPhase = 0;
                addUnit((byte) 18, (byte) 0, areaWidth + originX - 40, 20, (byte) 0);
                bossScrollX = originX;
                if (stage == 6 && this.stagePart == 4) {
                    // Each hit removes 10 and defeat is tested with an exact == 0, so these
                    // starting values must stay multiples of 10. Stage and stagePart pairs not
                    // listed keep whatever bossHealthLeft already held.
                    bossHealthLeft = 60;
                } else if (stage == 8 && this.stagePart == 7) {
                    bossHealthLeft = 60;
                } else if (stage == 8 && this.stagePart == 21) {
                    bossHealthLeft = 80;
                }
                bossHealthMax = bossHealthLeft;
                stopAllSound();
            }
        }
        if (sequenceId >= 0) {
            if (sequenceId == 5) {
                sequenceTick++;
                // Sequence 5 checks every 20 ticks, or at once when currentKey is 8. Only action
                // 12 with the cannon in state 3 fires the bomb, and the sequence does not end
                // here.
                if (sequenceTick >= 20 || currentKey == FIRE) {
                    sequenceTick = 0;
                    if (actionType == 12 && cardStates[cannonUnit] == 3) {
                        loadAction((byte) 0);
                        initObject(cannonUnit, (byte) 23, (byte) 1);
                        selectUnit(bombUnit, playerPos, heroHeight, (byte) 0);
                    }
                }
            }
            if (sequenceId == 42) {
                sequenceTick++;
                // Sequence 42 lasts exactly 20 ticks, then clears itself, unloads move 11 and
                // returns to action 0.
                if (sequenceTick == 20) {
                    endSequence();
                    sequenceTick = 0;
                    flushQueuedMove();
                    loadAction((byte) 0);
                }
            }
            if (sequenceId == 0) {
                bossScrollX += 10;
                // Intro: wait 20 ticks, boss slides to the middle at 5 per tick, wait 20, boss
                // slides back to 40 short of the right edge. The player then walks to the middle,
                // waits 20 and walks back to 40 from the left edge.
                if (bossPhase == 0) {
                    sequenceTick++;
                    if (sequenceTick == 20) {
                        bossPhase = 1;
                        sequenceTick = 0;
                    }
                } else if (bossPhase == 1) {
                    entityX[bossUnit] -= 5;
                    if (entityX[bossUnit] <= this.originX + areaWidth / 2) {
                        entityX[bossUnit] = this.originX + areaWidth / 2;
                        bossPhase = 2;
                        sequenceTick = 0;
                    }
                } else if (bossPhase == 2) {
                    sequenceTick++;
                    if (sequenceTick == 20) {
                        sequenceTick = 0;
                        bossPhase = 3;
                    }
                } else if (bossPhase == 3) {
                    entityX[bossUnit] += 5;
                    if (entityX[bossUnit] >= this.originX + areaWidth - 40) {
                        entityX[bossUnit] = this.originX + areaWidth - 40;
                        bossPhase = 4;
                    }
                } else if (bossPhase == 4) {
                    playerPos += 5;
                    if (playerPos >= this.originX + areaWidth / 2) {
                        playerPos = this.originX + areaWidth / 2;
                        bossPhase = 5;
                        sequenceTick = 0;
                    }
                } else if (bossPhase == 5) {
                    sequenceTick++;
                    if (sequenceTick == 20) {
                        sequenceTick = 0;
                        bossPhase = 6;
                    }
                } else if (bossPhase == 6) {
                    playerPos -= 5;
                    if (playerPos <= this.originX + 40) {
                        playerPos = this.originX + 40;
                        bossPhase = 7;
                    }
                } else if (bossPhase == 7) {
                    enemyCount = 0;
                    spawnInterval = 6 + randomScaled(20);
                    bossPhase = 8;
                } else if (bossPhase == 8) {
                    // Each time spawnTimer reaches spawnInterval another enemy may spawn, but not
                    // while enemyCount is 3 or more. enemyCount drops when the player touches a
                    // kind 16 unit.
                    if (cardStates[bossCard] == 0) {
                        spawnTimer++;
                        if (spawnTimer >= spawnInterval) {
                            spawnTimer = 0;
                            if (stage == 6 && this.stagePart == 4) {
                                spawnInterval = 6 + randomScaled(20);
                            } else if (stage == 8 && this.stagePart == 7) {
                                spawnInterval = 6 + randomScaled(14);
                            } else if (stage == 8 && this.stagePart == 21) {
                                spawnInterval = 6 + randomScaled(12);
                            }
                            if (enemyCount < 3) {
                                initObject(bossCard, (byte) 18, (byte) 1);
                            }
                        }
                    } else if (cardStates[bossCard] == 2) {
                        if (cardTicks[bossCard] > 4) {
                            bossPhase = 9;
                            initObject(bossCard, (byte) 18, (byte) 4);
                            bossRiseSpeed = 48;
                            // Horizontal step per tick of the boss jump is (areaWidth - 80) / 16,
                            // with integer division. For areaWidth 240 this is 10; orientation 3 takes
                            // a further 2 off.
                            bossJumpStep = ((areaWidth - 40) - 40) / 16;
                            if (this.orientation == 3) {
                                bossJumpStep -= 2;
                            }
                        }
                    } else if (cardStates[bossCard] == 3) {
                        loadAction((byte) 19);
                        bossPhase = 10;
                        sequenceTick = 0;
                    }
                    // The player walks right 5 per tick unless currentKey 8 starts action 8, the
                    // only action that damages the boss; action 7 pushes back 10. The position
                    // stays between 40 from the left edge and 40 short of the boss.
                    if (actionType == 0) {
                        if (currentKey == FIRE) {
                            loadAction((byte) 8);
                        } else {
                            playerPos += 5;
                        }
                    } else if (actionType == 7) {
                        playerPos -= 10;
                    }
                    if (playerPos > entityX[bossUnit] - 40) {
                        playerPos = entityX[bossUnit] - 40;
                    } else if (playerPos <= this.originX + 40) {
                        playerPos = this.originX + 40;
                    }
                } else if (bossPhase == 9) {
                    if (cardStates[bossCard] == 4) {
                        // Vertical speed starts at 48 and drops by 6 each tick (48, 42, 36 ...).
                        // The height rises, peaks and comes back to 20 on the 17th tick, when 48k
                        // - 3k(k-1) first reaches zero. With a step of 10 that jump carries the
                        // boss 170 pixels left.
                        entityY[bossUnit] += bossRiseSpeed;
                        bossRiseSpeed -= 6;
                        entityX[bossUnit] -= bossJumpStep;
                        if (entityY[bossUnit] <= 20) {
                            entityY[bossUnit] = 20;
                            initObject(bossCard, (byte) 18, (byte) 0);
                            this.facingLeft = !this.facingLeft;
                            // Mirror the player and the boss inside the area
                            playerPos = (this.originX + areaWidth) - playerPos;
                            playerPos = this.originX + playerPos;
                            int temp = entityX[bossUnit] - this.originX;
                            entityX[bossUnit] = (this.originX + areaWidth) - temp;
                            bossPhase = 7;
                            for (int i = 0; i < 12; i++) {
                                if (unitKinds[i] == 16) {
                                    clearUnit(i);
                                    enemyCount--;
                                    if (enemyCount == 0) {
                                        break;
                                    }
                                }
                                enemyCount = 0;
                            }
                        }
                    }
                } else if (bossPhase == 10) {
                    sequenceTick++;
                    // If the jumps left the player facing the other way, the position is mirrored
                    // back before the saved facing returns. The return skips the other triggers
                    // this tick.
                    if (sequenceTick == 10) {
                        sequenceTick = 0;
                        playMenuSound(this.orientation);
                        loadAction((byte) 0);
                        clearUnit(bossUnit);
                        if (this.facingLeft != savedFacingLeft) {
                            playerPos = this.originX + ((this.originX + areaWidth) - playerPos);
                        }
                        this.facingLeft = savedFacingLeft;
                        endSequence();
                        return;
                    }
                }
            }
        }
        // effectEndPos 0 means unset, so this fires only after a position is stored in it.
        if (effectActive && effectEndPos != 0 && playerPos >= effectEndPos) {
            effectStage = 2;
        }
        // triggerPos 0 means no position trigger. Each trigger below clears it when it fires,
        // which also disarms the others that share it.
        if (bridgeActive && stage == 4 && this.stagePart == 3
                && triggerPos != 0 && playerPos >= triggerPos) {
            bridgeActive = false;
            loadAction((byte) 18);
            playerPos += 10;
            addUnit((byte) 22, (byte) 44, triggerPos - 10, heroHeight, (byte) 1);
            bridgeTicks = 0;
            triggerPos = 0;
        }
        // The chest opens once; chestOpened is reset by loseLife and is required by the stage 8
        // ending below.
        if (!this.chestOpened && stage == 6 && this.stagePart == 4 && triggerPos != 0 && playerPos >= triggerPos) {
            cancelSelection();
            selectUnit(chestUnit, playerPos, heroHeight, (byte) 0);
            initObject(unitCardSlots[chestUnit], (byte) 19, (byte) 0);
            cardFlipped[unitCardSlots[chestUnit]] = true;
            this.chestOpened = true;
            triggerPos = 0;
        }
        if (this.chestOpened && !this.endingActive && stage == 8 && this.stagePart == 1
                && triggerPos != 0 && playerPos >= triggerPos) {
            triggerPos = 0;
            this.endingActive = true;
            endingStep = 0;
            endingUnit = followedObject;
            stopFollowing();
        }
        // Ending script: the unit slides right 9 per tick to x 190, which does not include
        // originX, then waits 10, 10 and 15 ticks before action 0 returns.
        if (this.endingActive) {
            if (endingStep == 0) {
                entityX[endingUnit] += 9;
                if (entityX[endingUnit] >= 190) {
                    entityX[endingUnit] = 190;
                    endingStep = 1;
                    cardFlipped[unitCardSlots[endingUnit]] = false;
                    initObject(unitCardSlots[endingUnit], (byte) 19, (byte) 0);
                    sequenceTick = 0;
                }
            } else if (endingStep == 1) {
                sequenceTick++;
                if (sequenceTick == 10) {
                    sequenceTick = 0;
                    initObject(unitCardSlots[endingUnit], (byte) 19, (byte) 1);
                    endingStep = 2;
                }
            } else if (endingStep == 2) {
                sequenceTick++;
                if (sequenceTick == 10) {
                    sequenceTick = 0;
                    initObject(unitCardSlots[endingUnit], (byte) 19, (byte) 0);
                    loadAction((byte) 18);
                    endingStep = 3;
                }
            } else if (endingStep == 3) {
                sequenceTick++;
                if (sequenceTick == 15) {
                    this.endingActive = false;
                    endingUnit = -1;
                    sequenceTick = 0;
                    endingStep = 0;
                    loadAction((byte) 0);
                }
            }
        }
        // This exit fires only while the player is at floor height 20.
        if (stage == 9 && this.stagePart == 3 && triggerPos != 0
                && playerPos >= triggerPos && heroHeight == 20) {
            triggerPos = 0;
            setState((byte) 6);
        }
    }

    /**
     * All tables are cleared before decodePart runs, and parsePartHeader runs only after it.
     */
    public final void startLevel(int level, int subLevel) {
        clearAnims();
        clearObjects();
        clearPopups();
        clearDecodedData();
        decodePart(level, subLevel);
        parsePartHeader();
    }

    public final void setupLevel(int stageId, int subLevel, boolean teaching) {
        playerPos = 0;
        originX = 0;
        this.backgroundDirty = true;
        bonusLevel2 = false;
        if (stageId == 6 && subLevel < 4) {
            bonusLevel2 = true;
        }
        areaWidth = screenWidth;
        this.areaHeight = screenHeight;
        // Width and height swap when the view is rotated
        if (this.orientation == 1 || this.orientation == 3) {
            areaWidth = screenHeight;
            this.areaHeight = screenWidth;
        }
        triggerPos = 0;
        effectEndPos = 0;
        armedSequence = -1;
        sequenceId = -1;
        playMenuSound(this.orientation);
        flushQueuedMove();
        scrollLock = -1;
        cameraLead = 80;
        // mapWidth stays at partLength until a kind 9 or 17 unit is touched and sets it to that
        // unit's x.
        mapWidth = this.partLength;
    }

    public final void paintBackground() {
        int bgColor = colorForIndex(this.orientation);
        Painter.fillRectColor(screenGraphics, 0, 0, screenWidth, screenHeight, bgColor);
        int index = 0;
        if (drawState == 2) {
            for (int i = 0; i < livesLeft; i++) {
                int imgX = rotateX(20 + (i * lineHeight), this.areaHeight - 20, this.orientation);
                int imgY = rotateY(20 + (i * lineHeight), this.areaHeight - 20, this.orientation);
                // The literal 3 is Graphics.HCENTER | Graphics.VCENTER, so each icon is centred on
                // its rotated point.
                screenGraphics.drawImage(lifeIcon, imgX, imgY, 3);
            }

            int iconWidth = scaleDp(48);
            int imgX = rotateX((areaWidth - iconWidth), (this.areaHeight - 20) - lineHeight, this.orientation);
            int imgY = rotateY((areaWidth - iconWidth), (this.areaHeight - 20) - lineHeight, this.orientation);
            screenGraphics.drawImage(gaugeLabelImage, imgX, imgY, 3);
        }
    }

    public final void findNearestTargets() {
        // Sentinel 1000: units 1000 or more pixels away never qualify. Distance is horizontal
        // only.
        for (int i = 0; i < 3; i++) {
            nearestIndex[i] = -1;
            nearestDist[i] = 1000;
        }
        // Keep the three entities closest to the player, nearest first
        for (int i = 0; i < 12; i++) {
            if (unitKinds[i] != -1 && !objectFollowed[i]) {
                int dist;
                if ((dist = entityX[i] - playerPos) < 0) {
                    dist *= -1;
                }
                for (int slot = 0; slot < 3; slot++) {
                    // This inserts into a sorted list of three. Later slots shift down one and the
                    // last drops off. The strict < keeps the lower index first on a tie.
                    if (dist < nearestDist[slot]) {
                        for (int shift = 2; shift > slot; shift--) {
                            nearestDist[shift] = nearestDist[shift - 1];
                            nearestIndex[shift] = nearestIndex[shift - 1];
                        }
                        nearestDist[slot] = dist;
                        nearestIndex[slot] = i;
                        break;
                    }
                }
            }
        }
    }

    public final void updateTargets() {
        if (this.endingActive) return;
        findNearestTargets();
        if (nearestIndex[0] == -1) {
            return;
        }
        // handleEntity returns at once for -1, so fewer than three candidates is fine.
        for (int slot = 0; slot < 3; slot++) {
            handleEntity(nearestIndex[slot]);
        }
    }

    public final void handleEntity(int index) {
        if (index == -1) {
            return;
        }
        int heroW = SpriteLoader.getBoxWidth(hero, heroFrame);
        int heroH = SpriteLoader.getBoxHeight(hero, heroFrame);
        int heroX = playerPos + SpriteLoader.getBoxX(hero, heroFrame);
        // The hero box hangs upward from heroHeight: its top is heroHeight + boxY - height.
        int heroY = (heroHeight + SpriteLoader.getBoxY(hero, heroFrame)) - heroH;
        // During the boss sequence only kinds 18 and 16 interact.
        if (sequenceId == 0 && unitKinds[index] != 18 && unitKinds[index] != 16) {
            return;
        }
        if (unitKinds[index] == 9) {
            // Kind 9 stops the player just before it. Under the effect it ends the level.
            // Otherwise the first contact sets wallHit and drains 20 energy; a contact while wallHit or
            // in action 20 ends the level.
            mapWidth = entityX[index];
            if (playerPos >= entityX[index] - SpriteLoader.getFrameWidth(hero, heroFrame) - SpriteLoader.getOffsetX(hero, heroFrame)) {
                playerPos = entityX[index] - SpriteLoader.getFrameWidth(hero, heroFrame) - SpriteLoader.getOffsetX(hero, heroFrame);
                if (effectActive) {
                    partFinished = true;
                    addDistance(50);
                    return;
                }
                if (wallHit || actionType == 20) {
                    if (soundEnabled) {
                        soundPlayer.stopSecondary();
                        soundPlayer.playOnce(7);
                    }
                    // Blocks the calling thread for 500 ms; nothing else on that thread advances
                    // meanwhile.
                    try { Thread.sleep(500L); } catch (Exception ex) {}
                    // Points are granted only when this was reached through action 20 rather than
                    // a repeat contact.
                    if (!wallHit) {
                        addDistance(50);
                    }
                    partFinished = true;
                    return;
                }
                wallHit = true;
                loadAction((byte) 7);
                loseEnergy(20);
                return;
            }
            return;
        }
        // Kind 17 always ends the level with 50 points once the player reaches it.
        if (unitKinds[index] == 17) {
            mapWidth = entityX[index];
            if (playerPos >= entityX[index] - SpriteLoader.getFrameWidth(hero, heroFrame) - SpriteLoader.getOffsetX(hero, heroFrame)) {
                playerPos = entityX[index] - SpriteLoader.getFrameWidth(hero, heroFrame) - SpriteLoader.getOffsetX(hero, heroFrame);
                addDistance(50);
                partFinished = true;
                return;
            }
            return;
        }
        int targetW;
        int targetH;
        int targetX;
        int targetY;
        // Kinds 18 and up use the boss frame that cardFrames picks for the color index; kinds 7 and
        // 8 use fixed 50x5 and 90x5 boxes centred on their x.
        if (unitKinds[index] >= 18) {
            byte colorIdx = unitCardSlots[index];
            byte unitIdx = cardFrames[colorIdx];
            targetW = SpriteLoader.getBoxWidth(npcSprite, unitIdx);
            targetH = SpriteLoader.getBoxHeight(npcSprite, unitIdx);
            targetX = entityX[index] + SpriteLoader.getBoxX(npcSprite, unitIdx);
            targetY = (entityY[index] + SpriteLoader.getBoxY(npcSprite, unitIdx)) - targetH;
        } else {
            byte refIdx = objectFrame[index];
            if (unitKinds[index] == 7) {
                targetW = 50;
                targetH = 5;
                targetX = entityX[index] - 25;
                targetY = entityY[index];
            } else if (unitKinds[index] == 8) {
                targetW = 90;
                targetH = 5;
                targetX = entityX[index] - 45;
                targetY = entityY[index];
            } else {
                targetW = SpriteLoader.getBoxWidth(objectSprite, refIdx);
                targetH = SpriteLoader.getBoxHeight(objectSprite, refIdx);
                targetX = entityX[index] + SpriteLoader.getBoxX(objectSprite, refIdx);
                targetY = (entityY[index] + SpriteLoader.getBoxY(objectSprite, refIdx)) - targetH;
            }
        }
        if (rectsIntersect(heroX, heroY, heroW, heroH, targetX, targetY,
                targetW, targetH)) {
            // Outside the effect landingBonus is zeroed on every contact, so it only builds up while
            // effectActive is set. Hazards touched during the effect pay it out instead of doing
            // damage.
            if (!effectActive) {
                landingBonus = 0;
            }
            // While invulnerableTicks is positive, kinds 1 to 8, 15 and 16 are ignored.
            if (invulnerableTicks > 0) {
                switch (unitKinds[index]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 15:
                    case 16:
                        return;
                }
            }
            byte colorIdx = unitCardSlots[index];
            switch (unitKinds[index]) {
                case 0:
                    clearUnit(index);
                    addEnergy(20);
                    return;
                case 1:
                    if (effectActive) {
                        addDistance(landingBonus);
                        landingBonus = 0;
                        return;
                    }
                    if (invulnerableTicks == 0) {
                        loadAction((byte) 6);
                        loseEnergy(20);
                        return;
                    }
                    return;
                case 2:
                    if (effectActive) {
                        addDistance(landingBonus);
                        landingBonus = 0;
                        return;
                    } else {
                        loadAction((byte) 7);
                        loseEnergy(20);
                        return;
                    }
                case 3:
                    if (effectActive) {
                        addDistance(landingBonus);
                        landingBonus = 0;
                        return;
                    } else {
                        loadAction((byte) 7);
                        loseEnergy(20);
                        return;
                    }
                case 4:
                    if (effectActive) {
                        addDistance(landingBonus);
                        landingBonus = 0;
                        return;
                    } else {
                        loadAction((byte) 6);
                        loseEnergy(20);
                        return;
                    }
                case 5:
                case 6:
                    if (effectActive) {
                        addDistance(landingBonus);
                        landingBonus = 0;
                        return;
                    } else {
                        loadAction((byte) 7);
                        loseEnergy(20);
                        return;
                    }
                case 7:
                case 8:
                    if (effectActive) {
                        addDistance(landingBonus);
                        landingBonus = 0;
                        return;
                    } else {
                        if (actionType != 22) {
                            loadAction((byte) 22);
                            return;
                        }
                        return;
                    }
                case 10:
                    clearUnit(index);
                    addDistance(20);
                    // The amount is cast to byte, so values above 127 would wrap.
                    addPopup(entityX[index], entityY[index], (byte) 20);
                    return;
                case 11:
                    clearUnit(index);
                    addDistance(40);
                    addPopup(entityX[index], entityY[index], (byte) 40);
                    return;
                case 12:
                    clearUnit(index);
                    addDistance(60);
                    addPopup(entityX[index], entityY[index], (byte) 60);
                    return;
                case 13:
                    clearUnit(index);
                    addEnergy(100);
                    return;
                case 14:
                    clearUnit(index);
                    startEffect();
                    return;
                case 15:
                    if (effectActive) {
                        addDistance(landingBonus);
                        landingBonus = 0;
                        return;
                    } else {
                        loadAction((byte) 7);
                        loseEnergy(50);
                        return;
                    }
                case 16:
                    clearUnit(index);
                    enemyCount--;
                    // A kind 16 unit is always removed and counted off; it hurts only outside
                    // action 8.
                    if (actionType != 8) {
                        loadAction((byte) 7);
                        loseEnergy(21);
                        return;
                    }
                    return;
                case 18:
                    // Action 8 damages the boss only in states 0 and 1. Otherwise contact costs 21
                    // energy unless the boss is in state 2 or 3 or invulnerableTicks is running.
                    if (actionType == 8) {
                        if (cardStates[colorIdx] == 0 || cardStates[colorIdx] == 1) {
                            bossHealthLeft -= 10;
                            if (bossHealthLeft == 0) {
                                initObject(colorIdx, (byte) 18, (byte) 3);
                                addDistance(100);
                                return;
                            } else {
                                initObject(colorIdx, (byte) 18, (byte) 2);
                                return;
                            }
                        }
                        return;
                    }
                    if (cardStates[colorIdx] != 3 && cardStates[colorIdx] != 2 && invulnerableTicks == 0) {
                        loadAction((byte) 7);
                        loseEnergy(21);
                        return;
                    }
                    return;
                case 19:
                    if (cardStates[colorIdx] != 2) {
                        if (effectActive || actionType == 9) {
                            initObject(colorIdx, (byte) 19, (byte) 2);
                            addDistance(60);
                            return;
                        } else if (invulnerableTicks == 0) {
                            loadAction((byte) 7);
                            loseEnergy(33);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 20:
                    if (cardStates[colorIdx] != 3) {
                        if (effectActive || actionType == 10 || actionType == 11) {
                            initObject(colorIdx, (byte) 20, (byte) 3);
                            addDistance(30);
                            return;
                        } else if (invulnerableTicks == 0) {
                            loadAction((byte) 6);
                            loseEnergy(25);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 21:
                    if (cardStates[colorIdx] == 0) {
                        if (effectActive || actionType == 17 || actionType == 16) {
                            initObject(colorIdx, (byte) 21, (byte) 1);
                            addDistance(30);
                            return;
                        } else if (invulnerableTicks == 0) {
                            loadAction((byte) 6);
                            loseEnergy(25);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 22:
                    if (cardStates[colorIdx] == 2) {
                        clearUnit(index);
                        this.bridgeActive = true;
                        loadAction((byte) 0);
                        return;
                    }
                    return;
                case 23:
                    // On stage 2 the cannon loads action 12 only when followedObject is -1, and
                    // sequence 5 fires it later. On stage 9 it fires the bomb at once.
                    if (cardStates[cannonUnit] == 0) {
                        if (stage == 2) {
                            if (followedObject == -1) {
                                loadAction((byte) 12);
                                initObject(cannonUnit, (byte) 23, (byte) 3);
                                return;
                            }
                            return;
                        } else if (stage == 9) {
                            initObject(cannonUnit, (byte) 23, (byte) 1);
                            selectUnit(bombUnit, playerPos, heroHeight, (byte) 0);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 24:
                    if (!leverPulled && cardStates[colorIdx] == 0) {
                        leverPulled = true;
                        leverPhase = 0;
                        loadAction((byte) 14);
                        initObject(colorIdx, (byte) 24, (byte) 1);
                        leverTimer = 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    // Game screen: drawing of the menus and the play field, rectangle hit tests,
    // turn advancing and stepping of the hero's action script.

	private int[]		keyCodesA	= {
			'*', '4', '6', '*', '#'
	};

	private int[]		keyCodesB	= {
			'*', '#', '7', '2', '3', '9', '6', '7', '5', '3', '#'
	};

	private int[]		keyCodesC	= new int[keyCodesB.length];
	public static int		levelScore;
	public static int	effectTimer;
	public int panelX;
	public SpriteData hero;
	public SpriteData effectSprite;
	public SpriteData logoSprite;
	public static int highScoreCount;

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
		// A cross, each rectangle spanning the other on one axis, has none of these points inside
		// the other.
		if ((x2 >= x1 && x2 + w2 <= x1 + w1 && y1 >= y2 && y1 + h1 <= y2 + h2)
		|| (x1 >= x2 && x1 + w1 <= x2 + w2 && y2 >= y1 && y2 + h2 <= y1 + h1)) {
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

	public final void advancePart() {
		stagePart++;
		// The wrap needs exact equality, so stagePart must be below partCount before the call.
		if (stagePart == partCount) {
			stagePart = 0;
			// In the demo build, finishing the last item ends the run through state 102 without
			// advancing stage or setting up a level.
			if (demoBuild) {
				stageStartDistance = distanceMoved;
				checkHighScore();
				changeState((byte) 102);
				return;
			}
			stage++;
			// stageStartDistance is taken before saveRecord so the stored record sees this turn's distance.
			stageStartDistance = distanceMoved;
			saveRecord();
		}
		startLevel(stage, stagePart);
		if (stage == 9) {
			loadSpeechImages(stagePart);
		}
		loadItemImages(stage, orientation, facingLeft);
		buildStatusImage();
		setupLevel(stage, stagePart, true);
		wallHit = false;
		loadAction((byte) 0);
		// Set before selectUnit, which receives this value.
		heroHeight = 20;
		if (stage == 9) {
			layoutSpeech(stagePart);
		}
		if (followedObject != -1) {
			selectUnit(followedObject, playerPos, heroHeight, (byte) 0);
		}
		// Clears the three remembered nearest-unit slots for the new level.
		for (int i = 0; i < 3; i++) {
			nearestIndex[i] = -1;
		}
	}

	// Script codes: 90 restarts the script, 91 holds the current step,
	// 92 and 93 run the following code as a new action.
	public final void stepScript() {
		scriptStep++;
		// Keeps the index usable if the counter went negative.
		if (scriptStep < 0) {
			scriptStep = 0;
		}
		if (actionType == 28) {
			// For action 28, the first five steps each raise cameraLead by scaleDp(10), and
			// from step 19 on riseDecel turns negative.
			if (scriptStep <= 5) {
				cameraLead += scaleDp(10);
			}
			runSpeed = 0;
			if (19 <= scriptStep) {
				riseDecel = -scaleDp(4);
			}
		}
		byte code;
		// Running off the end of the script acts as code 91, so the last byte is held.
		if (scriptStep == animData.length) {
			code = 91;
		}
		else {
			code = animData[scriptStep];
		}
		switch (code) {
		case 90:
			scriptStep = 0;
			break;
		case 91:
			scriptStep -= 1;
			break;
		// The byte after 92 or 93 is an action id, not a frame, so these codes must never be the
		// script's last byte.
		case 92:
			scriptStep += 1;
			loadAction(animData[scriptStep]);
			break;
		case 93:
			// While heroHeight is above 20, the index steps back and the next call lands on 93
			// again, so the script waits here.
			if (heroHeight <= 20) {
				scriptStep += 1;
				loadAction(animData[scriptStep]);
			}
			else {
				scriptStep -= 1;
			}
		default:
			break;
		}
		if (scriptStep < 0) {
			scriptStep = 0;
		}
		// Whatever byte ends up selected indexes animFrames, so every reachable byte must be a
		// valid frame index.
		final byte idx = animData[scriptStep];
		heroFrame = animFrames[idx];
	}

	public final int findNearestUnit() {
		int best = 1000;
		int bestIndex = -1;
		int count = 0;
		// Only the first 12 slots are scanned. Empty slots (-1) and colliding ones are skipped.
		for (int idx = 0; idx < 12; idx++) {
			int dist;
			if (unitKinds[idx] != -1 && !objectFollowed[idx]) {
				// While sequenceId is 0, only kinds 16 and 18 qualify.
				if (! (sequenceId != 0 || unitKinds[idx] == 18 || unitKinds[idx] == 16)) {
					continue;
				}
				if (unitEventIds[idx] == 9 || unitEventIds[idx] == 10) {
					continue;
				}
				if (unitEventIds[idx] == 11 || unitEventIds[idx] == 7 || unitEventIds[idx] == 8) {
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
		// The game-menu path skips everything below, including paintBars.
		if (gameMenuOpen) {
			cursorY += 10;
			drawBuffer(g);
			return;
		}
		if (backgroundDirty) {
			paintBackground();
			backgroundDirty = false;
		}
		Painter.drawImageIfPresent(g, 0, 0, backgroundImage);
		int panel = originX;
		if (sequenceId == 0) {
			// Only state 2 uses this scroll value.
			panel = bossScrollX;
		}
		switch (drawState) {
		case 0:
			Painter.fillRectColor(g, 0, 0, screenWidth, screenHeight, colorForIndex(0));
			// Centres the item lines plus the answer row. Example: height 208, 5 items, lineHeight
			// 12 gives (208 - 6*13)/2 = 65.
			int y = (screenHeight - ( (itemList.size() + 1) * (lineHeight + 1))) / 2;
			for (int k = 0; k < itemList.size(); k++) {
				setFontColor(fontLarge, 0);
				drawText(fontLarge, g, (String) itemList.elementAt(k), 5, y, 36);
				y += lineHeight + 1;
			}
			final int rowY = y + scaleDp(2);
			setFontColor(fontLarge, 0);
			drawText(fontLarge, g, "/", centerX, rowY, 33);
			drawText(fontLarge, g, getLabel(203), centerX - 30, rowY, 33);
			drawText(fontLarge, g, getLabel(204), centerX + 30, rowY, 33);
			// The selection frame shows for two ticks out of every four. yesSelected picks the left
			// label (203) or the right one (204).
			if (animTick % 4 < 2) {
				if (yesSelected) {
					Painter.drawFrame(g, centerX - 30 - scaleDp(12), rowY - (lineHeight + 3), scaleDp(25), (lineHeight + 3), 16777215);
				} else {
					Painter.drawFrame(g, centerX + 30 - scaleDp(12), rowY - (lineHeight + 3), scaleDp(25), (lineHeight + 3), 16777215);
				}
			}
			break;
		case 1:
			Painter.fillRectColor(g, 0, 0, screenWidth, screenHeight, colorForIndex(0));
			paintTiledBackground(g, 0, 20, originX, 0, false);
			final byte kind = patternTable05[animTick % 3];
			drawSpriteFx(hero, originX + centerX, 20, kind, 0, false, 0);
			for (int k = 0; k < storyLinesShown; k++) {
				if (screenHeight <= 128) {
					setFontColor(fontLarge, 0);
					drawText(fontLarge, g, storyLines[k], 10, 30 + k * lineHeight, 36);
				}
				else {
					setFontColor(fontLarge, 0);
					drawText(fontLarge, g, storyLines[k], 10, 40 + k * lineHeight, 36);
				}
			}
			break;
		case 2:
			viewTransform = rotationFlags(orientation, facingLeft);
			paintTiledBackground(g, 0, 20, panel, orientation, facingLeft);
			showHint(g, 1, 8, orientation);
			drawStageTitle(g, orientation);
			paintUnits(g);
			paintHero(g);
			drawScoreGauge(g);
			drawPopups(g);
			paintSpeech(g);
			break;
		case 3:
			setFontColor(fontLarge2, 1);
			drawText(fontLarge2, g, new StringBuffer().append(getLabel(1102)).append(" ").append(continueCountdown).toString(), centerX, centerY, 3);
			break;
		case 4:
			setFontColor(fontLarge2, 1);
			drawText(fontLarge2, g, getLabel(1101), centerX, centerY, 3);
			break;
		case 5:
			areaWidth = screenWidth;
			areaHeight = screenHeight;
			// These resets persist after this state.
			orientation = 0;
			facingLeft = false;
			viewTransform = rotationFlags(0, false);
			final String text = new StringBuffer().append(getLabel(1100)).append(" ").append(stage + 1).toString();
			setFontColor(fontLarge2, 1);
			drawText(fontLarge2, g, text, areaWidth / 2, areaHeight / 2, 3);
			paintHero(g);
			break;
		case 6:
			if (endingScene < 4) {
				paintTiledBackground(g, 0, 20, savedScrollX, orientation, facingLeft);
				paintHero(g);
				paintUnits(g);
				paintCredits(g);
			} else {
				Painter.fillRectColor(g, 0, 0, screenWidth, screenHeight, 16777215);
				drawSprite(logoSprite, centerX, centerY, 0, 3);
			}
			break;
		case 7:
			final int top = centerOffset(highScoreCount, 10);
			for (int k = 0; k < highScoreCount; k++) {
				if (highScoreEntries[k] != null) {
					setFontColor(fontLarge, 0);
					drawText(fontLarge, g, highScoreEntries[k], screenWidth / 2, top + k * lineHeight, 17);
				}
			}
			setLabels(getLabel(200), null);
			drawLeftSoftLabel();
			break;
		}
		// Runs for every state. State 1's label is drawn afterwards so it lies on top.
		paintBars(g, orientation);
		if (1 == drawState) {
			setLabels(getLabel(200), null);
			drawLeftSoftLabel();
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
			for (int x = flip ? -24 : 0; x < screenWidth; x += 24) {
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

	public final void drawStageTitle(final Graphics g, final int mode) {
		// Only while originX is within the screen and on the first column. Modes 1 and 3 swap width
		// and height.
		if (originX <= screenWidth && stagePart == 0) {
			int sw = screenWidth;
			int sh = screenHeight;
			if (mode == 1 || mode == 3) {
				sw = screenHeight;
				sh = screenWidth;
			}
			measureText(fontLarge2, new StringBuffer().append(getLabel(1100)).append("      ").append(stage + 1).toString());
			int cx;
			if (!facingLeft) {
				cx = sw / 2;
			} else {
				cx = sw / 2;
			}
			final int cy = sh / 2;
			final int dx = toScreenX(cx, cy, orientation, facingLeft);
			final int dy = toScreenY(cx, cy, orientation, facingLeft);
			g.drawImage(titleImage, dx, dy, imageAnchor(orientation, facingLeft));
		}
	}

	public final void showHint(final Graphics g, final int x, final int y, final int z) {
		setLabels(getLabel(202), null);
		drawHint();
	}

	public final int flickerFrame(final int frame) {
		int mapped = frame;
		// Frames are remapped only in state 2 on odd invulnerableTicks values. Otherwise they pass through
		// unchanged. A result of -1 means draw nothing.
		if (drawState == 2 && invulnerableTicks % 2 == 1) {
			if (frame == patternTable18[0] || frame == patternTable18[1] || frame == patternTable18[2]) {
				mapped = frame + 37;
			} else if (frame == patternTable20[0]) {
				mapped = 49;
			} else if (frame == patternTable05[0] || frame == patternTable05[1] || frame == patternTable05[2]) {
				mapped = frame + 50;
			} else if (frame == patternTable38[0] || frame == patternTable38[1] || frame == patternTable38[2]) {
				if (invulnerableTicks % 2 == 1) {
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
		int timer = heroHeight;
		// Keeps the frame's right edge inside the map. Example: mapWidth 240, width 20, offsetX 4
		// gives pos 216.
		if (drawState == 2 && playerPos >= mapWidth - SpriteLoader.getFrameWidth(hero, heroFrame) - SpriteLoader.getOffsetX(hero, heroFrame)) {
			pos = mapWidth - SpriteLoader.getFrameWidth(hero, heroFrame) - SpriteLoader.getOffsetX(hero, heroFrame);
		}
		int hint = viewTransform;
		int frame;
		// A frame that remaps to -1 hides the hero and everything drawn after it.
		if ( (frame = flickerFrame(heroFrame)) == -1) {
			return;
		}
		if ( (actionType == 19 || bonusLevel2) && actionType != 20 && actionType != 9) {
			hint = rotationFlags(orientation, !facingLeft);
		}
		if (actionType == 13) {
			hint = rotationFlags(orientation, false);
		}
		// Checked last, so action 28 overrides the hint set for 13 or 19. The frame extent shifts
		// only the main hero frame.
		if (actionType == 28) {
			hint = rotationFlags(0, false);
			timer += SpriteLoader.getFrameExtent(hero, frame);
		}
		if (drawState == 2) {
			if (stage == 0 && stagePart == 0 && animTick < 15) {
				int sx = toScreenX(pos, heroHeight + 30 + bubbleSizes[0], orientation, facingLeft);
				int sy = toScreenY(pos, heroHeight + 30 + bubbleSizes[0], orientation, facingLeft);
				g.drawImage(bubbleImages[0], sx, sy, imageAnchor(orientation, facingLeft));
			}
			if (stage == 5 && stagePart == 2 && animTick < 15) {
				int sx = toScreenX(pos, heroHeight + 30 + bubbleSizes[2], orientation, facingLeft);
				int sy = toScreenY(pos, heroHeight + 30 + bubbleSizes[2], orientation, facingLeft);
				g.drawImage(bubbleImages[2], sx, sy, imageAnchor(orientation, facingLeft));
			}
			if (queuedMove >= 0) {
				int sx = toScreenX(pos, heroHeight + 30 + bubbleSizes[queuedMove], orientation, facingLeft);
				int sy = toScreenY(pos, heroHeight + 30 + bubbleSizes[queuedMove], orientation, facingLeft);
				if (screenWidth < 176) {
					sx -= 10;
				}
				g.drawImage(bubbleImages[queuedMove], sx, sy, imageAnchor(orientation, facingLeft));
			}
		}
		if (actionType == 14 && leverPhase > 0) {
			int id = 31;
			if (leverPhase == 2) {
				id = 32;
			}
			drawSpriteFx(hero, pos, heroHeight, id, orientation, facingLeft, hint);
			// Cycles 1→2→0 once per paint, so the two overlay frames show on consecutive paints
			// and then stop.
			leverPhase++;
			if (leverPhase > 2) {
				leverPhase = 0;
			}
		}
		if (actionType == 28 && actionTicks <= 5) {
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
			// actionTicks indexes the six rows and must be 0–5 here. Example: row 2 draws frames
			// 97, 96, 95 at scaled offsets 8, 16, 24 left and 8, 12, 20 down.
			for (int k = 0; k < ids[actionTicks].length; k++) {
				drawSpriteFx(hero, pos - scaleDp(dxs[actionTicks][k]), heroHeight + scaleDp(dys[actionTicks][k]), ids[actionTicks][k], orientation, facingLeft, hint);
			}
		}
		if (sequenceId == 0 && bossPhase == 5) {
			if (stage == 6 && stagePart == 4) {
				g.drawImage(bubbleImages[8], areaWidth / 2, heroHeight + 23 + bubbleSizes[8], imageAnchor(orientation, facingLeft));
			} else if (stage == 8 && stagePart == 7) {
				g.drawImage(bubbleImages[9], areaWidth / 2, heroHeight + 23 + bubbleSizes[9], imageAnchor(orientation, facingLeft));
			} else if (stage == 8 && stagePart == 21) {
				g.drawImage(bubbleImages[4], 43 + bubbleSizes[4], areaWidth / 2, imageAnchor(orientation, facingLeft));
			}
		}
		drawSpriteFx(hero, pos, timer, frame, orientation, facingLeft, hint);
		if (effectActive) {
			// At effectStage 2 the effect is drawn one last time and then switched off. State 0
			// advances to 1 after its first draw.
			if (effectStage == 2) {
				effectActive = false;
			}
			drawSpriteFx(effectSprite, pos, heroHeight + 10, 0 + effectStage, orientation, facingLeft, hint);
			if (effectStage == 0) {
				effectStage = 1;
			}
		}
	}

    /**
     * Drawing of the game scene. Object, animation and popup state lives in static parallel
     * arrays indexed by slot: 12 object slots, 8 animation slots and 5 popup slots, with -1 marking a
     * free entry.
     */
  public int magentaColor = 12583040;
  private int[] unlockKeySequence = { 42, 52, 54, 42, 35 };
  private Image[] imagePair = new Image[2];
  public static byte iconOffsetX = -9;
  public static byte iconOffsetY = -18;
  public static int globalTimer;
  public static int globalCounter;
  public static int globalIndex;
  public static int globalState;
  public static int globalValue;
  public static boolean featureEnabled = true;
  public static int initialCount = 2;
  public static boolean screenPainted;
  public static Graphics bufferGraphics;
  public static Image bufferImage;
  public static byte pendingIndex = -1;
  public static int overlayMode;
  public static byte percentLimit = 100;
  public int rotation;
  public int frameCounter;
  public int viewHeight;
  public static byte specialObjectSlot;
  public static byte specialAnimSlot;
  public static byte secondaryObjectSlot;
  public static int overlayTimer;
  public boolean animationFlag;
  public static byte mainPhase;
  public static byte mainObjectSlot;
  public static byte mainAnimSlot;
  public static byte mainHealth;
  public static byte mainMaxHealth;
  public static byte followedAnim;
  public static byte followedObject;
  public static int[] trailX;
  public static int[] trailY;
  public static byte[] trailFrame;
  public static byte lastTrailFrame;
  public int drawMode;
  public SpriteData animSheet;
  public SpriteData objectSheet;
  public static boolean[] animHighlighted;
  public static Image gaugeIcon;
  public static int gaugePercent;
  public static int comboCount;
  public static int hitCount;
  public static int missCount;
  public static int lifeCount;
  public static int levelNumber;
  public static boolean transitionActive;
  public static byte transitionStep;
  public static int objectCount;
  public static byte[] objectType;
  public static byte[] objectFrame;
  public static byte[] objectParam;
  public static int[] objectX;
  public static int[] objectY;
  public static byte[] objectAnim;
  public static boolean[] objectFollowed;
  public static byte[] typeFrames;
  public static byte[] animKind;
  public static byte[] animState;
  public static byte[][] animSequence;
  public static byte[] animDelay;
  public static int[] popupX;
  public static int[] popupY;
  public static byte[] popupAge;
  public static byte[] popupValue;
  public int[] layoutValues;
  public boolean mirrored;
  private static int[] layoutOffsets;

  public final void paintUnits(Graphics g)
  {
    if (stage == 4 && stagePart == 3) {
      drawPlatform(g, eventTimes[10] - scaleDp(10), 20, 56);
    }
    for (int slot = 0; slot < 12; slot++) {
      // Objects are hidden in states 6/4, 8/7 and 8/21 unless sequenceId is nonzero. Types 18
      // and 16 are always drawn.
      if (unitKinds[slot] != -1 && ((stage != 6 || stagePart != 4) && (stage != 8 || stagePart != 7) && (stage != 8 || stagePart != 21) || sequenceId != 0
          || unitKinds[slot] == 18 || unitKinds[slot] == 16)) {
        int mode = this.viewTransform;
        // Types 18 and up are animated and draw from npcSprite through their animation slot. Lower
        // types draw a fixed frame from objectSprite.
        if (unitKinds[slot] >= 18) {
          byte anim = unitCardSlots[slot];
          byte frame = cardFrames[anim];
          // Type 24 in animation state 1 and type 23 in state 3 are not drawn. Type 18 in state 2
          // is drawn only on even frames, so it blinks.
          if ((unitKinds[slot] != 24 || cardStates[anim] != 1) && (unitKinds[slot] != 23 || cardStates[anim] != 3)
              && (unitKinds[slot] != 18 || cardStates[anim] != 2 || animTick % 2 != 0)) {
            if (unitKinds[slot] == 22 && cardStates[anim] == 1) {
              // This writes back to the object's position during drawing, so the object stays at y
              // 15 after this frame.
              entityY[slot] = 15;
            }
            if (cardFlipped[anim]) {
              mode = rotationFlags(orientation, !facingLeft);
            }
            // The screen anchor is computed before drawing so the icons below can be placed
            // relative to the sprite.
            int x = toScreenXYFlip(entityX[slot], entityY[slot] + bubbleSizes[10], (byte) SpriteLoader.getOffsetX(npcSprite, frame), (byte) SpriteLoader.getOffsetY(npcSprite, frame), orientation, facingLeft);
            int y = mirroredYFull(entityX[slot], entityY[slot] + bubbleSizes[10], (byte) SpriteLoader.getOffsetX(npcSprite, frame), (byte) SpriteLoader.getOffsetY(npcSprite, frame), orientation, facingLeft);
            drawSpriteFx(npcSprite, entityX[slot], entityY[slot], frame, orientation, facingLeft, mode);
            if (unitKinds[slot] == 19 && cardStates[anim] == 2 && animTick % 2 == 0) {
              drawSpriteFx(npcSprite, entityX[slot], entityY[slot], 14, orientation, facingLeft, mode);
            }
            if (unitKinds[slot] == 18 && sequenceId == 0) {
              if (bossPhase == 2) {
                if (stage == 6 && stagePart == 4) {
                  g.drawImage(bubbleImages[10], x - 7, y + 2, imageAnchor(orientation, facingLeft));
                } else if (stage == 8 && stagePart == 7) {
                  g.drawImage(bubbleImages[10], x - 7, y + 2, imageAnchor(orientation, facingLeft));
                } else if (stage == 8 && stagePart == 21) {
                  g.drawImage(bubbleImages[5], x + 7, y + 2, imageAnchor(orientation, facingLeft));
                }
              }
              if (bossPhase >= 7) {
                // health bar below the main object
                drawBox(g, entityX[slot] - 19, entityY[slot] + 30, 38, 6, 0, orientation, facingLeft, false);
                int barWidth;
                // Integer division happens first. With max health 10 and health 7: 3800/10 = 380,
                // *7 = 2660, /100 = 26. bossHealthMax must be nonzero. The clamp to 36 keeps the
                // fill inside the 38-wide outline with a 1-pixel margin.
                if ((barWidth = 3800 / bossHealthMax * bossHealthLeft / 100) > 36) {
                  barWidth = 36;
                }
                drawBox(g, entityX[slot] - 19 + 1, entityY[slot] + 30 - 1, barWidth, 4, 16777215, orientation, facingLeft, true);
              }
            }
          }
        } else {
          // Frame -1 marks types with no sprite. Types 7 and 8 draw as platforms, and types 9 and
          // 17 draw as flags.
          if (objectFrame[slot] == -1) {
            if (unitKinds[slot] != 7 && unitKinds[slot] != 8) {
              if (unitKinds[slot] == 9 || unitKinds[slot] == 17) {
                drawFlag(g, entityX[slot], facingLeft);
              }
            } else {
              int width = 56;
              if (unitKinds[slot] == 8) {
                width = 96;
              }
              drawPlatform(g, entityX[slot], entityY[slot], width);
            }
          } else {
            byte frame = objectFrame[slot];
            drawSpriteFx(objectSprite, entityX[slot], entityY[slot], frame, orientation, facingLeft, mode);
          }
          if (stage == 0 && unitKinds[slot] != 0 && unitKinds[slot] != 10) {
            // marker icon above the object, bobbing with the frame counter
            int markerOffset = 20;
            if (unitKinds[slot] == 1) {
              markerOffset = 19;
            } else if (unitKinds[slot] == 2) {
              markerOffset = 19;
            } else if (unitKinds[slot] == 3) {
              markerOffset = 25;
            } else if (unitKinds[slot] == 9) {
              markerOffset = 40;
            } else if (unitKinds[slot] == 7) {
              markerOffset = 30;
            } else if (unitKinds[slot] == 8) {
              markerOffset = 40;
            }
            // The marker's height cycles through 25, 26 and 27, one step per frame.
            int x = toScreenXYFlip(entityX[slot] - scaleDp(markerOffset), 25 + animTick % 3, iconOffsetX, iconOffsetY, orientation, facingLeft);
            int y = mirroredYFull(entityX[slot] - scaleDp(markerOffset), 25 + animTick % 3, iconOffsetX, iconOffsetY, orientation, facingLeft);
            g.drawImage(bubbleImages[12], x, y, imageAnchor(orientation, facingLeft));
          }
        }
      }
    }
  }

  /**
   * Draws a platform as two lines. The black one extends 5 units past each end and is drawn first,
   * so the colored line covers its middle. For width 56 at x 100, the black line spans 67..133 and
   * the colored line spans 72..128.
   */
  public final void drawPlatform(Graphics g, int x, int y, int width)
  {
    // black outline line, slightly longer than the colored line drawn on top
    int outerX1 = toScreenX(x - width / 2 - 5, y, orientation, facingLeft);
    int outerX2 = toScreenX(x + width / 2 + 5, y, orientation, facingLeft);
    int outerY1 = toScreenY(x - width / 2 - 5, y, orientation, facingLeft);
    int outerY2 = toScreenY(x + width / 2 + 5, y, orientation, facingLeft);
    int lineX1 = lineX(outerX1, orientation);
    int lineX2 = lineX(outerX2, orientation);
    Painter.drawLine(g, lineX1, lineY(outerY1, orientation), lineX2, lineY(outerY2, orientation), 0);
    int innerX1 = toScreenX(x - width / 2, y, orientation, facingLeft);
    int innerX2 = toScreenX(x + width / 2, y, orientation, facingLeft);
    int innerY1 = toScreenY(x - width / 2, y, orientation, facingLeft);
    int innerY2 = toScreenY(x + width / 2, y, orientation, facingLeft);
    int innerLineX1 = lineX(innerX1, orientation);
    int innerLineX2 = lineX(innerX2, orientation);
    Painter.drawLine(g, innerLineX1, lineY(innerY1, orientation), innerLineX2, lineY(innerY2, orientation), lineColor(orientation));
  }

  public final void drawScoreGauge(Graphics g)
  {
    // At 50 percent the bar is 35 pixels long. Values above 100 would make it longer than 70.
    int barLength = 70 * energy / 100;
    int iconSize;
    if (0 != orientation && 2 != orientation) {
      iconSize = 16 + gaugeLabelImage.getHeight() / 2;
    } else {
      iconSize = 16 + gaugeLabelImage.getWidth() / 2;
    }
    int barX = rotateX(areaWidth - 70 - iconSize, areaHeight - 8 - 32, orientation);
    int barY = rotateY(areaWidth - 70 - iconSize, areaHeight - 8 - 32, orientation);
    int barWidth = barLength;
    int barHeight = 8;
    // Rotations 1 and 3 draw the bar vertically, so width and height swap. Rotations 2 and 3 shift
    // the origin so the bar still extends away from the same corner.
    if (orientation == 1) {
      barY -= barWidth;
      barWidth = 8;
      barHeight = barLength;
    } else if (orientation == 2) {
      barX -= barLength;
      barY -= 8;
    } else if (orientation == 3) {
      barX -= 8;
      barWidth = 8;
      barHeight = barLength;
    }
    Painter.fillRectColor(g, barX, barY, barWidth, barHeight, 0);
    // A score above the best is drawn in style 1, otherwise in style 0.
    if (distanceMoved > bestDistance) {
      drawNumber(g, areaWidth - 53, areaHeight - 28, distanceMoved, orientation, false, false, 1);
      return;
    }
    drawNumber(g, areaWidth - 53, areaHeight - 28, distanceMoved, orientation, false, false, 0);
  }

  /**
   * Converts a logical rectangle to a screen rectangle. The origin is moved to the top-left corner
   * and width and height are swapped for quarter turns, because the fill and outline calls need a
   * top-left origin and positive size.
   */
  public final void drawBox(Graphics g, int x, int y, int width, int height, int color, int rot, boolean mirror,
      boolean fill)
  {
    int boxX = toScreenX(x, y, rot, mirror);
    int boxY = toScreenY(x, y, rot, mirror);
    int boxWidth = width;
    int boxHeight = height;
    if (!mirror) {
      if (rot == 1) {
        boxY -= width;
        boxWidth = height;
        boxHeight = width;
      } else if (rot == 2) {
        boxX -= width;
        boxY -= height;
      } else if (rot == 3) {
        boxX -= height;
        boxWidth = height;
        boxHeight = width;
      }
    } else if (rot == 0) {
      boxX -= width;
    } else if (rot == 1) {
      boxWidth = height;
      boxHeight = width;
    } else if (rot == 2) {
      boxY -= height;
    } else if (rot == 3) {
      boxX -= height;
      boxY -= width;
      boxWidth = height;
      boxHeight = width;
    }
    if (fill) {
      Painter.fillRectColor(g, boxX, boxY, boxWidth, boxHeight, color);
      return;
    }
    Painter.drawFrame(g, boxX, boxY, boxWidth, boxHeight, color);
  }

  public final void drawFlag(Graphics g, int x, boolean mirror)
  {
    int side;
    // The flag is drawn on the side one quarter turn past the current rotation, wrapping from 3
    // back to 0.
    if ((side = orientation + 1) > 3) {
      side = 0;
    }
    int pos = originX + areaWidth - x;
    if (mirror) {
      pos = areaWidth - pos;
    }
    paintTiledBackground(g, 10, pos, 0, side, false);
    // pole from the screen edge
    int startX = 0;
    int endX = 20;
    int endY;
    int startY = endY = screenHeight - pos;
    if (side == 1) {
      startX = endX = screenWidth - pos;
      startY = screenHeight - 20;
      endY = screenHeight;
    } else if (side == 2) {
      startX = screenWidth - 20;
      endX = screenWidth;
      startY = endY = pos - 1;
    } else if (side == 3) {
      startX = endX = pos - 1;
      startY = 0;
      endY = 20;
    }
    Painter.drawLine(g, startX, startY, endX, endY, lineColor(orientation));
    int length = scaleDp(10);
    int rightX1 = toScreenX(x, 20, orientation, facingLeft);
    int rightX2 = toScreenX(x + length, 20, orientation, facingLeft);
    int rightY1 = toScreenY(x, 20, orientation, facingLeft);
    int rightY2 = toScreenY(x + length, 20, orientation, facingLeft);
    int rightLineX1 = lineX(rightX1, orientation);
    int rightLineX2 = lineX(rightX2, orientation);
    Painter.drawLine(g, rightLineX1, lineY(rightY1, orientation), rightLineX2, lineY(rightY2, orientation), lineColor(orientation));
    int leftX1 = toScreenX(x - 10, 20, orientation, facingLeft);
    int leftX2 = toScreenX(x, 20, orientation, facingLeft);
    int leftY1 = toScreenY(x - 10, 20, orientation, facingLeft);
    int leftY2 = toScreenY(x, 20, orientation, facingLeft);
    int leftLineX1 = lineX(leftX1, orientation);
    int leftLineX2 = lineX(leftX2, orientation);
    Painter.drawLine(g, leftLineX1, lineY(leftY1, orientation), leftLineX2, lineY(leftY2, orientation), 0);
    int upX1 = toScreenX(x, 30, orientation, facingLeft);
    int upX2 = toScreenX(x, 20, orientation, facingLeft);
    int upY1 = toScreenY(x, 30, orientation, facingLeft);
    int upY2 = toScreenY(x, 20, orientation, facingLeft);
    // The rotation is one step further here because this segment is perpendicular to the other
    // two.
    int upLineX1 = lineX(upX1, orientation + 1);
    int upLineX2 = lineX(upX2, orientation + 1);
    Painter.drawLine(g, upLineX1, lineY(upY1, orientation + 1), upLineX2, lineY(upY2, orientation + 1), 0);
  }

  /**
   * The colour of the platform and flag lines; they are white in every rotation.
   */
  public final int lineColor(int rotation)
  {
    return 16777215;
  }

  public final void initObjects()
  {
    unitKinds = new byte[12];
    entityX = new int[12];
    entityY = new int[12];
    objectFrame = new byte[12];
    unitCardSlots = new byte[12];
    unitEventIds = new byte[12];
    objectFollowed = new boolean[12];
    // The followed object is kept, so it survives a reset of the other slots.
    clearObjects();
  }

  public final void clearObjects()
  {
    for (int slot = 0; slot < 12; slot++) {
      if (slot != followedObject) {
        clearUnit(slot);
      }
    }
    // The count is reset even though the followed slot stays occupied.
    nextEventIndex = 0;
  }

  public final void clearUnit(int slot)
  {
    // A negative slot, such as -1 from findObject or addUnit, is ignored. Removing an object
    // also frees its animation slot.
    if (slot >= 0) {
      unitKinds[slot] = -1;
      unitEventIds[slot] = -1;
      if (unitCardSlots[slot] != -1) {
        removeAnim(unitCardSlots[slot]);
      }
      unitCardSlots[slot] = -1;
      objectFollowed[slot] = false;
    }
  }

  public final void initPopups()
  {
    popupX = new int[5];
    popupY = new int[5];
    popupAge = new byte[5];
    popupValue = new byte[5];
    clearPopups();
  }

  public final void clearPopups()
  {
    for (int i = 0; i < 5; i++) {
      popupAge[i] = -1;
    }
  }

  /**
   * If all 5 slots are busy, the popup is dropped.
   */
  public final void addPopup(int x, int y, byte value)
  {
    for (int i = 0; i < 5; i++) {
      if (popupAge[i] == -1) {
        popupAge[i] = 0;
        popupX[i] = x;
        popupY[i] = y;
        popupValue[i] = value;
        return;
      }
    }
  }

  public final void updatePopups()
  {
    for (int i = 0; i < 5; i++) {
      if (popupAge[i] != -1) {
        // A popup lives for 5 updates and rises 3 units per update (15 in total). It is freed on
        // the sixth update.
        if (popupAge[i] == 5) {
          popupAge[i] = -1;
        } else {
          popupAge[i]++;
          popupY[i] += 3;
        }
      }
    }
  }

  public final void drawPopups(Graphics g)
  {
    for (int i = 0; i < 5; i++) {
      if (popupAge[i] != -1) {
        drawNumber(g, popupX[i], popupY[i], popupValue[i], orientation, facingLeft, true, 0);
      }
    }
  }

  /**
   * The value must not be negative, because a negative digit would index outside digitImages. Only
   * the lowest 6 digits are shown. Each digit is centered on its position (anchor 3 is HCENTER |
   * VCENTER).
   */
  public final void drawNumber(Graphics g, int x, int y, int value, int rot, boolean mirror, boolean transformed, int style)
  {
    int digitCount = 1;
    if (value > 9) {
      digitCount = 2;
    }
    if (value > 99) {
      digitCount = 3;
    }
    if (value > 999) {
      digitCount = 4;
    }
    if (value > 9999) {
      digitCount = 5;
    }
    if (value > 99999) {
      digitCount = 6;
    }
    int[] digits = new int[digitCount];
    for (int i = digitCount; i > 0; i--) {
      int unit = power(10, i - 1);
      int digit = value % (unit * 10) / unit;
      // Unmirrored, 305 is stored as [5,0,3] and drawn from the end, so it reads 3, 0, 5 from left
      // to right. Mirrored, it is stored as [3,0,5] and drawn 5, 0, 3 along the mirrored axis, so
      // it reads correctly on screen.
      if (mirror) {
        digits[digitCount - i] = digit;
      } else {
        digits[i - 1] = digit;
      }
    }
    for (int length = digits.length; length > 0; length--) {
      int digit = digits[length - 1];
      int drawX;
      int drawY;
      if (transformed) {
        drawX = toScreenX(x, y, rot, mirror);
        drawY = toScreenY(x, y, rot, mirror);
      } else {
        drawX = rotateX(x, y, rot);
        drawY = rotateY(x, y, rot);
      }
      g.drawImage(digitImages[digit], drawX, drawY, 3);
      // Under a quarter turn, the image height is the extent along the text direction.
      if (1 != rot && 3 != rot) {
        x += digitImages[digit].getWidth() + 1;
      } else {
        x += digitImages[digit].getHeight() + 1;
      }
    }
  }

  public final int power(int base, int exponent)
  {
    // A negative exponent returns base, because the loop does not run.
    if (exponent == 0) {
      return 1;
    }
    int result = base;
    for (int i = 0; i < exponent - 1; i++) {
      result *= base;
    }
    return result;
  }

  public final void drawBuffer(Graphics g)
  {
    Painter.drawImageIfPresent(g, 0, 0, backgroundImage);
    drawScreen(g);
  }

  public final void updateGameMenu()
  {
    // The HUD is drawn only with no overlay. handleMenuKey runs every call, even when nothing was
    // repainted.
    if (shouldAnimate()) {
      drawTransitionBackground(screenGraphics);
      drawHeaderLabel(screenGraphics);
      if (menuLevel == 0) {
        drawMenuLabels(screenGraphics);
      }
      resetLayout();
      dirty = true;
    }
    handleMenuKey();
  }

  public final void startEffect()
  {
    effectActive = true;
    effectStage = 0;
    startTimer(100);
  }

  /**
   * Arms invulnerableTicks: while it runs down, updateFrame counts it off and hazards are ignored.
   */
  public final void startTimer(int ticks)
  {
    invulnerableTicks = ticks;
  }

  public final void initAnims()
  {
    cardKinds = new byte[8];
    cardStates = new byte[8];
    cardFrameTables = new byte[8][];
    cardScripts = new byte[8][];
    cardSteps = new byte[8];
    cardFrames = new byte[8];
    cardRiseSpeed = new byte[8];
    cardFlipped = new boolean[8];
    cardTicks = new byte[8];
    animationFlag = false;
    clearAnims();
  }

  public final void clearAnims()
  {
    for (int anim = 0; anim < 8; anim++) {
      if (anim != followedAnim) {
        removeAnim(anim);
      }
    }
  }

  public final void removeAnim(int anim)
  {
    cardKinds[anim] = -1;
    cardSteps[anim] = 0;
    cardTicks[anim] = 0;
  }

  /**
   * Returns the new slot, or -1 for type -1. A free object slot must exist, and for types 18 and
   * up a free animation slot as well, or the -1 index throws. Types 23, 19 and 18 record their
   * slots in the static fields for direct access.
   */
  public final int addUnit(byte type, byte param, int x, int y, byte animParam)
  {
    if (type == -1) {
      return -1;
    }
    int slot = freeObjectSlot();
    unitKinds[slot] = type;
    entityX[slot] = x;
    entityY[slot] = y;
    unitEventIds[slot] = param;
    if (type >= 18) {
      // animated objects get their own animation slot
      int anim = freeAnimSlot();
      unitCardSlots[slot] = (byte) anim;
      cardKinds[anim] = type;
      cardFrameTables[anim] = null;
      initObject(anim, type, animParam);
      if (type == 23) {
        bombUnit = (byte) slot;
        cannonUnit = (byte) anim;
      } else if (type == 19) {
        chestUnit = (byte) slot;
      } else if (type == 18) {
        bossUnit = (byte) slot;
        bossCard = (byte) anim;
      }
      cardFlipped[anim] = false;
    } else {
      // For types below 18, typeFrames must already be filled.
      objectFrame[slot] = typeFrames[type];
    }
    return slot;
  }

  public final int freeObjectSlot()
  {
    for (int slot = 0; slot < 12; slot++) {
      if (unitKinds[slot] == -1) {
        return slot;
      }
    }
    return -1;
  }

  public final int freeAnimSlot()
  {
    for (int anim = 0; anim < 8; anim++) {
      if (cardKinds[anim] == -1) {
        return anim;
      }
    }
    return -1;
  }

  public final void initTypeFrames()
  {
    // Entries left at -1 (types 7, 8, 9 and 17) have no sprite and are drawn as platforms or
    // flags.
    typeFrames = new byte[18];
    for (int type = 0; type < 18; type++) {
      typeFrames[type] = -1;
    }
    typeFrames[0] = 0;
    typeFrames[1] = 6;
    typeFrames[2] = 7;
    typeFrames[3] = 8;
    typeFrames[4] = 9;
    typeFrames[5] = 10;
    typeFrames[6] = 11;
    typeFrames[9] = -1;
    typeFrames[17] = -1;
    typeFrames[10] = 2;
    typeFrames[11] = 3;
    typeFrames[12] = 4;
    typeFrames[13] = 1;
    typeFrames[14] = 5;
    typeFrames[15] = 12;
    typeFrames[16] = 13;
  }

  public final void initTrail()
  {
    trailX = new int[3];
    trailY = new int[3];
    trailFrame = new byte[3];
  }

  /**
   * The trail is filled with the start position, so the object stays in place until the player's
   * new positions have moved through all 3 entries.
   */
  public final void selectUnit(byte slot, int x, int y, byte frame)
  {
    followedObject = slot;
    followedAnim = unitCardSlots[slot];
    for (int i = 0; i < 3; i++) {
      trailX[i] = x;
      trailY[i] = y;
      trailFrame[i] = frame;
    }
    lastTrailFrame = frame;
    objectFollowed[slot] = true;
  }

  public final void cancelSelection()
  {
    if (followedObject != -1) {
      clearUnit(followedObject);
      followedObject = -1;
      followedAnim = -1;
    }
  }

  public final void stopFollowing()
  {
    // There is no guard here, so followedObject must not be -1.
    objectFollowed[followedObject] = false;
    followedObject = -1;
    followedAnim = -1;
  }

  public final void updateFollowed()
  {
    if (followedObject == -1) {
      return;
    }
    // the followed object trails the player by a few frames
    entityX[followedObject] = trailX[0];
    entityY[followedObject] = trailY[0];
    byte frame;
    // The animation changes only when the trailed frame changes, so it does not restart on every
    // update. Player frames 3 and 26 select animation 2, and all other frames select animation 1.
    if ((frame = trailFrame[0]) != lastTrailFrame && unitKinds[followedObject] == 23) {
      if (frame != 3 && frame != 26) {
        initObject(followedAnim, (byte) 23, (byte) 1);
      } else {
        initObject(followedAnim, (byte) 23, (byte) 2);
      }
    }
    lastTrailFrame = frame;
    // Shifting the trail and appending the player's current state makes the object repeat the
    // player's position from 3 updates earlier.
    for (int i = 0; i < 2; i++) {
      trailX[i] = trailX[i + 1];
      trailY[i] = trailY[i + 1];
      trailFrame[i] = trailFrame[i + 1];
    }
    trailX[2] = playerPos;
    trailY[2] = heroHeight;
    trailFrame[2] = (byte) heroFrame;
  }

  public final int findObject(int type)
  {
    for (int slot = 0; slot < 12; slot++) {
      // Free slots hold -1, so looking up type -1 never returns a free slot.
      if (unitKinds[slot] >= 0 && unitKinds[slot] == type) {
        return slot;
      }
    }
    return -1;
  }

  public final void scrollEnding()
  {
    savedScrollX += 10;
  }

	public static boolean firstToggle = true;
	public static boolean secondToggle = true;
	public int startX;

	public static Image[] speechImages;

	public static int[] speechX;

	public static int[] speechY;

	public static byte[] speechImageIndex;

	/**
	 * Runs the ending scene as a state machine on endingScene: 0 walks in, 1 spawns the rest of the
	 * group, 2 walks to the stop point, 3 reveals the text, 4 waits for a key. Each call advances
	 * one step.
	 */
	public final void updateEnding() {
		if (endingScene == 0) {
			playerPos += 5;
			heroHeight = 20;
			// Swaps in a fresh kind-19 unit once, when it would reach originX; endingUnitAdded keeps this
			// from repeating on later calls.
			if (!endingUnitAdded && playerPos - 60 >= originX) {
				clearUnit(findObject(19));
				int i = addUnit((byte) 19, (byte) 0, playerPos, heroHeight, (byte) 0);
				endingUnitAdded = true;

				byte pal = unitCardSlots[i];
				cardFlipped[pal] = true;
			}
			for (int i = 0; i < 12; i++) {
				if (unitKinds[i] >= 0) {
					if (unitKinds[i] == 23) {
						entityX[i] = playerPos - 30;
						entityY[i] = heroHeight;
					}
					if (unitKinds[i] == 19) {
						entityX[i] = playerPos - 60;
						entityY[i] = heroHeight;
						// Kind 19 trails the player by 60, so this fires once the player is 60
						// past originX + areaWidth.
						if (entityX[i] > originX + areaWidth) {
							endingScene = 1;
						}
					}
				}
			}
		}
		if (endingScene == 1) {
			// Spacing between group members. For example, areaWidth 70 gives xoffset 10 and
			// playerPos = originX - 40.
			int xoffset = areaWidth / 7;
			playerPos = originX - areaWidth + xoffset * 3;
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
			addUnit((byte) 22, (byte) 0, playerPos + xoffset * 1, heroHeight, (byte) 0);
			addUnit((byte) 24, (byte) 0, playerPos + xoffset * 2, heroHeight, (byte) 0);
			addUnit((byte) 20, (byte) 0, playerPos + xoffset * 3, heroHeight, (byte) 4);
			endingScene = 2;
			return;
		}

		if (endingScene == 2) {
			playerPos += 5;
			int xoffset = areaWidth / 7;
			// Clamps the walk at originX + 3 * xoffset so the lead unit stops at a fixed point.
			if (playerPos > originX + xoffset * 3) {
				playerPos = originX + xoffset * 3;
				endingScene = 3;

				// Wraps the text 15 pixels inside each screen edge and freezes it into endingLines,
				// which paintCredits indexes.
				wrapTextLines(itemList, getLabel(905), screenWidth - 30);
				endingLines = new String[itemList.size()];

				itemList.copyInto(endingLines);
				endingLinesShown = 0;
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

		if (endingScene == 3) {
			// Reveals one more line every 5th tick, capped at the line count so paintCredits never
			// reads past endingLines.
			if (animTick % 5 == 0) {
				endingLinesShown++;
				if (endingLinesShown > itemList.size()) {
					endingLinesShown = itemList.size();
				}
			}

			// A key is accepted only once all but possibly the last line are shown.
			if (endingLinesShown >= itemList.size() - 1 && currentKey != 0) {
				endingScene = 4;
				// Clears the key because state 4 runs in the same call and must not take this
				// press as its own.
				currentKey = 0;
				sequenceTick = 0;

				setSlideMode(1);
			}
		}

		if (endingScene == 4) {
			sequenceTick++;
			// At least six calls must pass in state 4 before a key leaves the scene.
			if (sequenceTick > 5 && currentKey != 0) {
				sequenceTick = 0;
				endingLines = null;
				checkHighScore();
			}
		}
	}

	public final void paintCredits(Graphics g) {
		if (endingScene == 3) {
			// endingLinesShown never exceeds endingLines.length, as state 3 caps it.
			for (int i = 0; i < endingLinesShown; i++) {
				setFontColor(fontLarge, 0);
				drawText(fontLarge, g, endingLines[i], 10, 40 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws two black bars of thickness barThickness: top and bottom when align is 0 or 2, otherwise
	 * left and right. Nothing is drawn while barThickness is 0.
	 */
	public final void paintBars(Graphics g, int align) {
		if (barThickness == 0) {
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
			h = barThickness;
			w = screenWidth;
			xoff = 0;
			yoff = 0;
			xto = 0;
			yto = screenHeight - barThickness;
		} else {
			h = screenHeight;
			w = barThickness;
			xoff = 0;
			yoff = 0;
			xto = screenWidth - barThickness;
			yto = 0;
		}

		Painter.fillRectColor(g, xoff, yoff, w, h, 0x000000);

		Painter.fillRectColor(g, xto, yto, w, h, 0x000000);
	}

	/**
	 * Bars grow by a shrinking step with a floor of 2, capped at 20. Starting from setSlideMode(1)
	 * (barThickness 0, barStep 5) they go 5, 9, 12, 14, 16, 18, 20, reaching full size in seven
	 * updates.
	 */
	public final void updateSlide() {
		if (slideMode == 2) {
			barThickness += barStep;
			barStep--;
			if (barStep < 2) {
				barStep = 2;
			}
			if (barThickness > 10 * 2) {
				barThickness = 10 * 2;
			}
		}
	}

	/**
	 * Mode 0 hides the bars. Mode 1 restarts them from zero and turns into mode 2. Mode 2 keeps
	 * the current thickness and resets the step to 5.
	 */
	public final void setSlideMode(int mode) {
		slideMode = mode;
		if (slideMode == 0) {
			barThickness = 0;
		}
		if (slideMode == 1) {
			barThickness = 0;
			slideMode = 2;
		}
		if (slideMode == 2) {
			barStep = 10 / 2;
		}
	}

	/**
	 * Mode 3 builds a single bubble image; any other mode builds six. bubbleSizes must already hold
	 * at least six entries.
	 */
	public final void loadSpeechImages(int mode) {
		// Collects before creating images so the old set's memory can be reclaimed first.
		pauseAndCollect();
		if (mode == 3) {
			speechImages = new Image[1];
			speechImages[0] = createBubbleImage(fontLarge, getLabel(1117), stage, orientation, facingLeft, true);
			// The stored size is the image height for orientation 0 or 2 and the width otherwise;
			// paintSpeech adds it to the sprite's y.
			if (0 == orientation || 2 == orientation) {
				bubbleSizes[0] = speechImages[0].getHeight();
			} else {
				bubbleSizes[0] = speechImages[0].getWidth();
			}
			return;
		}
		speechImages = new Image[6];
		speechImages[0] = createBubbleImage(fontLarge, getLabel(1112), stage, orientation, facingLeft, true);
		speechImages[1] = createBubbleImage(fontLarge, getLabel(1113), stage, orientation, facingLeft, true);
		speechImages[2] = createBubbleImage(fontLarge, getLabel(1114), stage, orientation, facingLeft, true);
		speechImages[3] = createBubbleImage(fontLarge, getLabel(1115), stage, orientation, facingLeft, true);
		speechImages[4] = createBubbleImage(fontLarge, getLabel(1115), stage, orientation, facingLeft, true);
		speechImages[5] = createBubbleImage(fontLarge, getLabel(1116), stage, orientation, facingLeft, true);
		if (0 == orientation || 2 == orientation) {
			bubbleSizes[0] = speechImages[0].getHeight();
		} else {
			bubbleSizes[0] = speechImages[0].getWidth();
		}
		if (0 == orientation || 2 == orientation) {
			bubbleSizes[1] = speechImages[1].getHeight();
		} else {
			bubbleSizes[1] = speechImages[1].getWidth();
		}
		if (0 == orientation || 2 == orientation) {
			bubbleSizes[2] = speechImages[2].getHeight();
		} else {
			bubbleSizes[2] = speechImages[2].getWidth();
		}
		if (0 == orientation || 2 == orientation) {
			bubbleSizes[3] = speechImages[3].getHeight();
		} else {
			bubbleSizes[3] = speechImages[3].getWidth();
		}
		if (0 == orientation || 2 == orientation) {
			bubbleSizes[4] = speechImages[4].getHeight();
		} else {
			bubbleSizes[4] = speechImages[4].getWidth();
		}
		if (0 == orientation || 2 == orientation) {
			bubbleSizes[5] = speechImages[5].getHeight();
		} else {
			bubbleSizes[5] = speechImages[5].getWidth();
		}
	}

	public final void releaseSpeechImages() {
		// Drops the reference before collecting so the images can be freed.
		speechImages = null;
		pauseAndCollect();
	}

	public final void paintSpeech(Graphics g) {
		if (stage != 9) {
			return;
		}

		int x, y;
		x = 0;
		y = 0;
		for (int i = 0; i < speechX.length; i++) {
			// speechImageIndex[i] picks both the frame image and its size. Layout modes 1 and 2 use
			// indices 4 and 5, which need the six-image set from loadSpeechImages.
			x = toScreenX(speechX[i], speechY[i] + bubbleSizes[speechImageIndex[i]], orientation, facingLeft);
			y = toScreenY(speechX[i], speechY[i] + bubbleSizes[speechImageIndex[i]], orientation, facingLeft);
			g.drawImage(speechImages[speechImageIndex[i]], x, y, imageAnchor(orientation, facingLeft));
		}
	}

	/**
	 * Every mode except 3 sizes the arrays to partEventCount. Mode 0 writes up to index 6 and reads
	 * eventTimes and eventParams, so it needs partEventCount of at least 7.
	 */
	public final void layoutSpeech(int mode) {
		if (mode != 3) {
			speechX = new int[partEventCount];
			speechY = new int[partEventCount];
			speechImageIndex = new byte[partEventCount];
		}
		if (mode == 0) {
			for (int i = 0; i < partEventCount - 1; i++) {
				speechX[i] = eventTimes[i];
				speechY[i] = eventParams[i] + scaleDp(20);
			}

			speechX[partEventCount - 1] = eventTimes[partEventCount - 1] - scaleDp(20);
			speechY[partEventCount - 1] = 20 + scaleDp(20);

			speechImageIndex[0] = 0;
			speechY[0] = 20 + scaleDp(30);

			speechImageIndex[1] = 0;
			speechY[1] = 20 + scaleDp(50);

			speechImageIndex[2] = 0;
			speechY[2] = 20 + scaleDp(70);

			speechImageIndex[3] = 1;
			speechY[3] = 20 + scaleDp(40);

			speechImageIndex[4] = 1;
			speechY[4] = 20 + scaleDp(60);

			speechImageIndex[5] = 2;
			speechY[5] = 20 + scaleDp(80);

			speechImageIndex[6] = 3;
			speechX[6] -= scaleDp(70 - 10);
			return;
		}

		if (mode == 1) {
			speechX[0] = eventTimes[0] - scaleDp(60 + 20);
			speechY[0] = 20 + scaleDp(20);
			speechImageIndex[0] = 4;
			return;
		}

		if (mode == 2) {
			speechX[0] = eventTimes[0] - scaleDp(80 + 20);
			speechY[0] = 20 + scaleDp(20);
			speechImageIndex[0] = 5;
			return;
		}

		if (mode == 3) {
			speechX = new int[1];
			speechY = new int[1];
			speechImageIndex = new byte[1];
			speechX[0] = scaleDp(100);
			speechY[0] = 20 + scaleDp(20);
			speechImageIndex[0] = 0;
		}
	}

	public final void drawSpriteFx(SpriteData data, int x, int y, int layer, int orientation, boolean mirror, int transform) {
		try {
			int ox = SpriteLoader.getOffsetX(data, layer);
			int oy = SpriteLoader.getOffsetY(data, layer);

			// Offsets are cast to byte, so only values in -128..127 pass through unchanged.
			int sx = toScreenXYFlip(x, y, (byte) ox, (byte) oy, orientation, mirror);
			int sy = mirroredYFull(x, y, (byte) ox, (byte) oy, orientation, mirror);

			SpriteLoader.drawPart(data, sx, sy, layer, mirrorRotationCode(transform),
					imageAnchor(orientation, mirror));
		} catch (Exception ex) {
			// a failed render is ignored
		}
	}

	public final void drawSprite(SpriteData data, int x, int y, int layer, int anchor) {
		SpriteLoader.drawLayers(data, x, y, layer, anchor);
	}

	public final void drawSpriteInGraphics(Graphics g, SpriteData data, int x, int y, int layer, int anchor) {
		SpriteLoader.drawLayers(g, data, x, y, layer, anchor);
	}

	public final void drawSpriteOffset(SpriteData data, int x, int y, int layer) {
		drawSprite(data, x, y, layer, 0);
	}

	public final void drawSpriteScaled(Graphics g, SpriteData data, int x, int y, int layer) {
		drawSpriteInGraphics(g, data, x, y, layer, 0);
	}

	/**
	 * Returns 1 for a missing font instead of failing.
	 */
	private static final int fontHeight(BitmapFont font) {
		if (null == font) {
			return 1;
		}
		return font.getHeight();
	}

	/**
	 * Gets the width in pixels of a string using the given Font when it is
	 * rendered on the screen.
	 *
	 * @param font The Font used.
	 * @param text The string with the text.
	 * @return The width of the string in pixels.
	 */
	private static final int measureText(BitmapFont font, String text) {
		return font.stringWidth(text);
	}

	/**
	 * Predefines a color used to print the string.
	 *
	 * @param font  The Font used.
	 * @param color The color used to draw.
	 */
	public static final void setFontColor(BitmapFont font, int color) {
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
	public static final void drawText(BitmapFont font, Graphics g, String text, int x, int y, int anchor) {
		font.drawString(g, text, x, y, anchor);
	}

	/**
	 * Loads the texts from the file in the current language.
	 */
	public final void loadTexts() {
		try {
			// languageNumber is 1-based, so language n uses languageCodes[n - 1].
			String lang = languageCodes[languageNumber - 1];
			try {
				// Sections are stored in this fixed order. If the text file fails, the URL and
				// demo settings below are still read.
				textSections = new String[13][];
				SectionFile textFile = new SectionFile("/text__" + lang + ".txt");

				textSections[0] = textFile.getSection("menu");
				textSections[1] = textFile.getSection("title");
				textSections[2] = textFile.getSection("softkey");
				textSections[3] = textFile.getSection("highscore");
				textSections[4] = textFile.getSection("option");
				textSections[5] = textFile.getSection("help");
				textSections[6] = textFile.getSection("moregames");
				textSections[7] = textFile.getSection("about");
				textSections[8] = textFile.getSection("pause");
				textSections[9] = textFile.getSection("dialog");
				textSections[10] = textFile.getSection("player-info");
				textSections[11] = textFile.getSection("game-message");
				textSections[12] = textFile.getSection("community");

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
	 * With one language or none, language 1 is forced. A languageNumber of 0 means none has been chosen
	 * yet: it is taken from the phone locale and false is returned.
	 */
	public static final boolean ensureLanguage() {
		loadLanguages();
		if (languageCount <= 1) {
			languageNumber = 1;
			return true;
		}
		if (languageNumber == 0) {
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
				// The suffix is appended once, so a second start keeps the same record store.
				if (!fileNamePrefix.endsWith("_demo")) fileNamePrefix += "_demo";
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

			languageCodes = new String[langs.length];
			languageNames = new String[langs.length];

			int nlangsFound = 0;

			Vector langs_validated = new Vector();

			// Each entry is "code,name". An entry without a comma throws and ends the whole load
			// through the outer catch.
			for (int i = 0; i < langs.length; i++) {

				int indexOfComma = langs[i].indexOf(",");

				// Writes at nlangsFound rather than i, so an entry whose file is missing is
				// overwritten by the next one. Only the first languageCount entries of languageCodes
				// are valid.
				languageCodes[nlangsFound] = langs[i].substring(0, indexOfComma);

				languageNames[nlangsFound] = langs[i].substring(
						indexOfComma + 1, langs[i].length());

				try {
					Class c = instance.getClass();
					String path = "/text__" + languageCodes[nlangsFound] + ".txt";
					// a missing resource makes close() fail, which counts as not found
					DataInputStream input = new DataInputStream(c.getResourceAsStream(
							(path.startsWith("/") ? "/d" : "/d/") + path));
					input.close();
					pauseAndCollect();
				} catch (Exception ex) {
					System.out.println("/text__" + languageCodes[nlangsFound] + ".txt NOT FOUND");
					continue;
				}
				System.out.println("/text__" + languageCodes[nlangsFound] + ".txt FOUND");
				langs_validated.addElement(languageNames[nlangsFound]);

				nlangsFound++;
			}

			languageCount = nlangsFound;
			// Rebuilt to exactly the number of languages found, so its length equals languageCount.
			languageNames = new String[languageCount];
			int index = 0;
			for (Enumeration e = langs_validated.elements();
					e.hasMoreElements(); ) {
				languageNames[index++] = (String) e.nextElement();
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
			languageNumber = 1;
			return;
		}
		languageNumber = 1;
		// Takes the first language whose code prefixes the locale, e.g. "de" for "de-DE". With no
		// match it falls back to language 1.
		while (languageNumber <= languageCount && !locale.startsWith(languageCodes[languageNumber - 1])) {
			languageNumber++;
		}
		if (languageNumber >= languageCount + 1) {
			languageNumber = 1;
		}
	}

	/**
	 * <p>Scrolls to the selected item and shows the OK softkey.</p>
	 */
	private void showSelected(Graphics g) {
		scrollMenu(itemY(selectedIndex));

		setLabels("OK", null);
		drawLeftSoftLabel();
	}

	private void handleLanguageKey() {
		// Confirming stores the 1-based language, reloads the texts and moves to state 5.
		if (currentKey == FIRE || currentKey == -6) {
			languageNumber = selectedIndex + 1;
			loadTexts();
			changeState((byte) 5);
		}

		if (currentKey == UP) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = menuLabels.length - 1;
			}
			// On this screen the entry at itemContinue is passed over by stepping once more.
			if (state == 2 && stage == 0 && selectedIndex == itemContinue) {
				selectedIndex--;
			}
			menuController.moveTo(itemY(selectedIndex));
		}

		if (currentKey == DOWN) {
			selectedIndex++;
			if (selectedIndex > menuLabels.length - 1) {
				selectedIndex = 0;
			}
			if (state == 2 && stage == 0 && selectedIndex == itemContinue) {
				selectedIndex++;
			}
			menuController.moveTo(itemY(selectedIndex));

		}

	}

	private void drawLanguageList() {
		if (shouldAnimate()) {
			drawTransitionBackground(screenGraphics);

			for (int i = 0; i < menuLabels.length; i++) {
				int y = itemY(i);

				drawText(fontLarge, screenGraphics, menuLabels[i], centerX, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
			}
			resetLayout();

			// Marks the screen for repaint after the list is redrawn.
			dirty = true;
		}
	}

	public final void startLanguageMenu() {
		cursorY = 0;
		dirtyText = true;
		menuLevel = 0;
		menuLabels = new String[languageNames.length];
		for (int i = 0; i < languageNames.length; i++) {
			menuLabels[i] = languageNames[i];
		}
		confirmKind = 0;
		selectedIndex = languageNumber - 1;
		// Position and target start equal with no motion, so the list opens on the selected
		// language without a scroll animation.
		menuController.setPosition(itemY(selectedIndex));
		menuController.setTarget(itemY(selectedIndex));
		menuController.head.step = 0;
		menuController.head.x = 0;
		relayoutFromLabels();
		menuController.moveTo(itemY(selectedIndex));
	}

	public final void quitGame() {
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
