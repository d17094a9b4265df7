package app.game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
	/**
	 * These defaults must match case 0 of applyColorTheme, which restores them.
	 */
	public int colorOrange = 0xFFA000;
	public int colorBlue   = 0x00A0FF;
	public int colorRed   = 0xC00080;
	public int colorDisabled = 0x80A000;
	private boolean paused = false;
	private boolean colorCheatUnlocked = false;
	private int colorCheat1Pos = 0;
	/**
	 * The values are MIDP key codes: 42 is KEY_STAR, 35 is KEY_POUND and 48 to 57 are KEY_NUM0 to
	 * KEY_NUM9.
	 */
	private int [] codeA = new int[] { 42, 52, 54, 42, 35 };                                                               //  *46*#
	/**
	 * Sized from the sequence above so the two lengths stay equal when the sequence is edited. The
	 * same pattern holds for each sequence and buffer pair below.
	 */
	private int [] bufferA = new int[codeA.length];
	private int colorCheat1Last = 0;

	private int colorCheat2Pos = 0;
	private int [] codeC = new int[] { 42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35 };                                    //  *#72396753#
	private int [] bufferB = new int[codeC.length];
	private int colorCheat2Last = 0;

	private int colorCheat3Pos = 0;
	private int[] codeD = new int[] { 42, 35, 52, 54, 52, 52, 55, 55, 57, 35};                                          //   *#4644779#
	private int [] bufferC = new int[codeD.length];
	private int noteIndexC = 0;
	
	private int[] encodedD = new int[] { 42, 35, 55, 51, 53, 50, 57, 35 };                                            //  *#73529#
	private int[] buffer = new int[encodedD.length];
	private int noteIndexD = 0;
	private boolean flagD = false;

	private int bsCounter = 0;
	private int[] encodedE = new int[] { 42, 35, 55, 54, 50, 53, 52, 56, 35 };                                         //  *#762548#
	private int[] noteSeqEState = new int[encodedE.length];
	private boolean flagE = false;
	
	private int fourthCheatPos = 0;
	private int[] fourthCheatSeq = new int[]{ 42, 51, 42 }     ; // *3*
	private int [] fourthCheatInput = new int[fourthCheatSeq.length];
	private boolean fourthCheatDone = false;
	
	private boolean flagG = false;

    private int fifthCheatPos = 0;
    private int[] fifthCheatSeq = new int[]{ 35, 51, 35 }     ; // #3#
    private int [] fifthCheatInput = new int[fifthCheatSeq.length];
    private boolean fifthCheatDone = false;    
	
	private Image[] buttonImages = new Image[2];
	private static GameFont fontSmall;

	private static GameFont fontLarge;

	private static GameFont fontLarge2;
	
    public static long splashTime;
    public static boolean paused2 = false;
    public static byte softKeyCode = -9;
    public static byte altKeyCode = -18;
    
    public Thread gameThread;
    
    public static Random random = new Random();
    
	public static GameCanvas instance;

	public static int screenWidth;
	public static int screenHeight;

	public static int canvasSize;

	public static int cursorX;

	public static int cursorY2;

	public static int animStep;

	public static int lives;

	public static int clipLeft;

	public static int ammo;

	public static int clipRight;

	public static int clipBottom;

	public static int centerX;

	public static int centerY;

	public static Graphics canvasGraphics;

	public static boolean soundOn = true;

	public static boolean soundEnabled = true;

	public static int speed = 2;

	public static int difficulty;

	public static int musicMode;

	public static boolean dirty;

	public boolean isFocused;
	
	public static long animTimer;

	public static int highScore;
	
	public static Nom1 gameMidlet;
	
	public static Graphics screenGraphics;
	
	public static Image backgroundImage;
	
	public int dirtyX;

	public int dirtyY;

	public int dirtyW;
	
	public int dirtyH;
	
	/**
	 * -1 until the first changeState. Only changeState assigns screenState, and it stores the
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
    
    public boolean gameOver;

    public static int mapWidth;
    
    public int rowHeight;
    
    public int rowGap;
    
    public static int blinkTimer;
    
    public static int blinkFrame;
    
    public static Image lineImage;
    
    public static int selectedIndex;
    
    public static int activeMode;
    
    public static int frameTimer;

    public static String[] menuTexts;
    
    public int cursorY;

    public boolean menuActive;
    
    public static int gridCols;
    
    public static int gridRows;
    
    public int offsetX;
    
    public int contentTop;
    
    public int panelWidth;
    
    public static byte skipIndex;
    
    public static byte currentStage;

    public static byte helpItemIndex;
    
    public static byte hintCount2;
    
    public static byte maxSpeed = 100;
    
    public static byte creditsItemIndex;
    
    public static byte bombUnit;
    
    public static byte bombCard;
    
    public int panelHeight;
    
    public int stage;
    
    public int anchor;
    
    public int colCount;
    
    public int animTick;
    
    public int animFrame;
    
    public int areaHeight;
    
    public int hudY;
    
    public boolean introDone;

	public static int bestScore;
	
	public static int pageCount;
	
	public static int bonusCount;
	
	public static int pageIndex;
	
	public static int hintCost;

	public boolean layoutDirty;

    public static byte cannonUnit;
    
    public static byte hitState; 

    public static byte levelIndex;

    public static byte levelCount;
	
	public static int bonusPoints;
	
	public static int bonusTimer;
	
	public static int bonusLevel;
	
	public static int bossX;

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
	
	public static int eventIndex;

	public static byte playerState;
	
	public static int lastHighlight;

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

	public Actor firstActor;

	public Actor secondActor;

	public Actor thirdActor;

	public Actor fourthActor;

	public Actor fifthActor;

	public Actor sixthActor;

	public Actor seventhActor;

	public static boolean[] imageFlags;

	public static Image[] tileImages = null;

	public static Image titleImage;

	public static Image logoImage;

	public static Image frameImage;

	public static Image[] digitImages = new Image[10];

	public static Image[] spriteImages;

	public static Image[] iconImages;

	public static int[] spriteWidths;

	public static int[] spriteHeights;

	public static byte[] spriteFlags;
	
	public static int facing;
	
	public static int cursorA;
	
	public static int cursorB;
	
	public static int cursorC;
	
	public static int hintCount;
	
	public static int playerPos;
	
	public static int actionTimer;
	
	public static int energy;
	
	public static int actionType;
	
	public static int lastAction;
	
	public static int gravity;
	
	public static int terrainType;
	
	public static int terrainIndex;
	
	public static int dashSpeed;

	public static boolean airborne;
	
	public static boolean busy;
	
	public static boolean bonusLevelOn;
	
	public static byte[] animFrames;
	
	public static byte[] animData;

	public static int[] hitBoxes;

	public static int cooldown;
	
	public static int gridOffsetY;
	
	public static boolean isBossActive;
	
	public static int bonusDelay;
	
	public static boolean isBonusActive;
	
	public static int bonusX;
	
	public static int bonusY;
	
	public static int bonusTime;

	public static String[] highScoreEntries;
	
	public static int recordDate;
		
	public static int[] highScores = new int[10];
	
	public static int[] nearestIndex;

	public static int[] nearestDist;

	public static byte dialogState;
	
	public static int menuOffset;

	public static String[] lines;

	public static int optionCount;
	
	public static String[] helpLines;
	
	public static boolean effectActive;
	
	public static byte coinCount;

	public static int cursorFrame;

	public static int decel;
	
	public static byte idleCounter;
	
	public static byte bonusState;

    public static int autoSaveInterval = 80;
	
    public static int cameraX;
	
	public static int cameraY;

	public static byte[] unitKinds;          
	public static byte[] entityRef;   
	public static byte[] terrainMap;          
	
	public static int[] entityX;           
	public static int[] entityY;      
	
	public static byte[] colorIndexes;      
	public static boolean[] collisionFlags;
	
	public static byte[] frameDataA;
	public static byte[] cardKinds;
	public static byte[] cardLevels;     
	public static byte[][] animationTable;    
	public static byte[][] animationTableB; 
	public static byte[] objectTimers; 
	public static byte[] cardUnits; 
	public static byte[] entityHits;      
	public static byte[] objectScale; 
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
	
    public static final byte[] mapLayout = {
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

   public String footerText = "";
    
    public String headerText = "";
    
    public int animationTick2;
    
    public static String fileNamePrefix = "NOM";
    
    private String[][] levelNames;
	
	public static Vector itemList;
	
	public static int[] itemSlots;
	
    public int nextAction = -1;
	
    public int currentSound = -1;
	
    public int focusIndex = -1;

    public boolean dirtyText = false;

    public boolean dirtyMenu;

    public long gameTime;

    public long lastFrameTime;

    public int frameCount;

    public int[] frameOffsets;

    public byte[] itemFlags;

    public byte[] decodedFrames;

    public int itemCount;

    public int[] eventTypes;

    public int[] eventTimes;

    public int[] eventParams;

    public int focusOffset;

    public boolean isCollapsed;

    public int visibleItems;

    public int scrollOffset = 0;

	public int lineSpacing = 12;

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
	
    public int animTick2 = 0;
    
    private static int[] frameSizes = new int[13];
    
    public static int gameMode = 0;
    
    public static int gameLevel;
    
    public static String[] commandLabels = null;
    
    public static String[] hintLabels = null;
    
    private static boolean initFailed = true;
    
    public static String homeUrl = "";
    
    public static String communityUrl = "";
    
    public static String demoUrl = "";
    
    public static String demoMessage = "";
    
    private static boolean demoBuild = false;

	static {
		byte[] unusedSequence = {0, 1, 91};
		byte[] unusedLongSequence = {0, 1, 2, 3, 90};
		byte[] unusedLongerSequence = {0, 1, 2, 3, 4, 5, 90};
		byte[] unusedOffsets = {13, 5, -3, -11, -19};
	}

    /**
     * Only stores the midlet. All setup waits for initialize().
     */
    public GameCanvas(Nom1 midlet) {
        gameMidlet = midlet;
    }

    /**
     * Theme 0 is the default palette, 1 is greys and 2 is saturated primaries. Any other value
     * leaves the current colours as they are.
     */
    public final void applyColorTheme(int theme) {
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
     * full-screen ones. computeSizes must run before setSizeLevel. menuController must exist
     * before any changeState(2).
     */
    public final void initialize() {
        setFullScreenMode(true);
        canvasSize = 13;
        canvasGraphics = null;

        // wait until a first paint has supplied a Graphics
        for (int i = 0; i < 100; i++) {
            // The loop ends early once canvasGraphics is non-null. Otherwise it stops after 100
            // passes of 10 ms, about one second, and setup carries on with canvasGraphics possibly
            // still null.
            paused2 = true;
            try { Thread.sleep(10L); } catch (Exception e) {}
            repaint();
            // serviceRepaints blocks until the pending paint is done, so the null check right
            // after sees its result.
            serviceRepaints();
            if (null != canvasGraphics) break;
        }
        
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        // Uses canvasSize 13 set above, giving cursorY2 13, animStep 13*80/100 = 10 and lives
        // 13*60/100 = 7.
        computeSizes();
        // Width less a margin. changeState(102) uses it as the wrap width for demoMessage.
        hintCost = screenWidth - scaleDp(10);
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
        if (0L == startTime) startTime = System.currentTimeMillis();
        // speed is 2 here because computeSizes just set it, so cursorX becomes animStep (10 for
        // canvasSize 13).
        setSizeLevel(speed);

        initSound();
        loadLogoImages();
        pauseAndCollect();

        menuController = new WaveScroller(this);
        itemSlots = new int[23];
        setVolume(difficulty);    
        dirtyMenu = false;        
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
     * Id -6 sets the footer and -7 sets the header. Any other id is ignored.
     */
    public final void setLabel(int labelId, String text) {
    	
    	if ( labelId == -6 ) this.footerText = text;
    	
    	if ( labelId == -7 ) this.headerText = text;
    	
    }

    public final void setLabels(String footer, String header) {
    	
    	setLabel( -6, footer);
    	setLabel( -7, header);
    	
    }

    public final void showNotify() { }

    /**
     * MIDP calls this when the canvas leaves the screen. It is synchronized on this canvas.
     */
    public final synchronized void hideNotify() { 
    System.out.println(" HIDE NOTIFY===========");
    	togglePause(); 
    }

    /**
     * Level 3 takes cursorY2, 2 takes animStep and 1 takes lives. Any other level keeps the
     * previous cursorX. The result is never below 1.
     */
    public final void setSizeLevel(int level) {
    	
    	if ( level == 3 ) cursorX = cursorY2;
    	
    	if ( level == 2 ) cursorX = animStep;
    	
    	if ( level == 1 ) cursorX = lives;
    	
    	if ( cursorX < 1  ) cursorX = 1;
	
	}

    /**
     * Above 13, animStep is capped at 13 and lives at 9. At 13 or below they are 80% and 60% of
     * canvasSize with integer division: 5 gives 4 and 3, and 1 gives 0 and 0, which are then
     * raised to 1. speed is reset to 2 on every call.
     */
    public final void computeSizes() {
    	
       if (canvasSize > 13) {
            cursorY2 = canvasSize;

            animStep = 13;

            lives = 9;
            
            speed = 2;
            
        } else {
            cursorY2 = canvasSize;
            
            animStep = (canvasSize * 80) / 100;
            
            lives = (canvasSize * 60) / 100;
            
            speed = 2;
        }
        
        if (animStep < 1) animStep  = 1;
        
        if (lives    < 1) lives     = 1;
        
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
     * Teardown of the old screen runs before setup of the new one. screenState is assigned only at
     * the end, so every screenState test in between refers to the screen being left.
     */
    public final void changeState(byte newState) {
    	
        pauseAndCollect();
        
        if (screenState == 1) {
            unloadTitleScreen();
            stopSound();
        }
        
        if (screenState == 3) {
        	releaseFrames();
        }
        
        // Game data is loaded only on the title (1) to 2 transition. Other routes into 2 rely on
        // it having been loaded already.
        if (screenState == 1 && newState == 2) {
        	loadGameData();
        } 
        
        if (newState == 1) {
            drawMainScreen();
            unloadLogoImages();
        }
        
        if (newState == 2) {
            startMenu();
            
            // Stage 0 starts at the first item. Later stages resume at skipIndex.
            if (stage == 0) {
                selectedIndex = 0;
            } else {
                selectedIndex = skipIndex;
            }
            
            menuController.setValue(itemY(selectedIndex));
            menuController.setTarget(itemY(selectedIndex));
            
            // The cursor is reset to 0 only when arriving from the title screen.
            if (screenState == 1) {
                menuController.cursor.minX  = 0;
                menuController.cursor.target = 0;
            }
            
            queueLoop(1, true);
            
        } else if (newState == 3) {
        
            stopAllSound();
            
            clearHud();
        
        } else if (newState == 4) {
            frameTimer = 0;
            stopSound();
            stopMenu();
            
        } else if (newState == 12) {
        
        } else if (newState == 11) {
            queueLoop(1, true);
            // State 11 is stored as 12, so screenState never holds 11.
            newState = 12; 
        
        } else if (100 == newState) {
            // The splash is drawn into the offscreen buffer: image 0 is centred, and image 1, when
            // present, is drawn against the top and bottom edges.
            Painter.fillBackground(screenGraphics, screenWidth, screenHeight);
            Painter.drawImageAt(screenGraphics, buttonImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (null != buttonImages[1]) {
                Painter.drawImageAt(screenGraphics, buttonImages[1], screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
                Painter.drawImageAt(screenGraphics, buttonImages[1], screenWidth / 2, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
            }
            splashTime = 0L;
        
        } else if (101 == newState) {
        	startMenu2();
            
        } else if (102 == newState) {
            // Pages hold bestScore lines each, rounded up: 25 lines with bestScore 10 gives 2,
            // then 3. bestScore must be above zero here or the division throws.
            pageIndex = 0;
            wrapTextLines(itemList, demoMessage, hintCost);
            pageCount = itemList.size() / bestScore;
            
            if (itemList.size() % bestScore != 0) pageCount++;
            activeMode = 1;
            // maxSpeed is 100 unless it has been changed elsewhere.
            selectedIndex = maxSpeed;
            // Stored as state 2, so screenState never holds 102.
            newState = 2;
        }
        
        screenState = newState;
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
        prepareTables();
        prepareAnimations();
        prepareImages();
        prepareEffects();
        prepareUnits();
        nearestIndex = new int[3];
        nearestDist = new int[3];
    }
}
