package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static long startTime2 = 0L;
    private static long lastTickTime = 0L;
    private static long elapsedTicks = 0L;
    public int colorOrange = 0xFFA000;
    public int colorBlue = 0xA0FF;
    public int colorRed = 0xC00080;
    private boolean soundBlocked = false;
    // key code sequences ('*' = 42, '#' = 35, digits = 48..57)
    private int[] keySequenceA = { 42, 52, 54, 42, 35 };
    private int[] keyProgressA = new int[keySequenceA.length];
    private int[] keySequenceB = {42, 35, 55, 50, 51, 57, 54, 55, 53, 51, 35};
    private int[] keySequenceC = {42, 35, 52, 54, 52, 52, 55, 55, 57, 35};
    private int[] keyProgressD = new int[keySequenceD.length];
    private boolean specialMusicA = false;
    private int stepCount = 0;
    private boolean specialMusicB = false;
    private boolean savedFlag = false;
    private Image[] extraImages = new Image[2];

    private static BitmapFont fontSmall;
    private static BitmapFont fontLarge;
    private static BitmapFont fontLarge2;

    public static long startTime;
    public static boolean paused = false;
    public static byte stateNone = -9;
    public static byte stateRunning = -18;
    public Thread animThread;
    public static Random random = new Random();
    public static int screenWidth;
    public static int screenHeight;
    public static int framesPerSecond;
    public static int lives;
    public static int animStep;
    public static int bonusCount;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int centerX;
    public static int centerY;
    public static Graphics canvasGraphics;
    public static boolean vibrationEnabled = true;
    public static boolean soundEnabled = true;
    public static int speed = 2;
    public static int difficulty;
    public static int savedMode;
    public static boolean dirty;
    public boolean suspended;
    public static long animTimer;
    public static int frameDelay;
    public static Nom1 midlet;
    public static Image backgroundImage;

    private int dirtyX;
    private int dirtyY;
    private int dirtyW;
    private int dirtyH;

    public static byte state = -1;
    public static byte previousState = -1;
    public static byte subState = -1;
    public static int stateTicks;
    public static int frameTicks;
    public static boolean repaintRequested;
    public boolean running = true;
    public static int blinkFrame;
    public static int pauseCount;
    public static int rowHeight;
    public static int columnWidth;
    public int originX;
    public int stage;
    public int anchor;
    public int originY;
    public static int textWidth;
    public static int stageMusic;
    public static boolean soundPaused;
    public SpriteData loadingSprite;
    public static int energy;
    public static int distanceMoved;
    public static int livesLeft;
    public static int bonusX;
    public static int bonusY;
    public static int bonusCount2;
    public static int recordDate;
    public static int[] highScores = new int[10];
    public static byte dialogState;
    public static int languageIndex;
    private static SoundPlayer soundPlayer;
    public int animationTick;
    public static String fileNamePrefix;
    private String[][] labels;
    public static Vector itemList;
    public static int[] soundMap;
    public int queuedSound = -1;
    public int currentLoop = -1;
    public int queuedLoop = -1;
    public boolean queuedLoopRepeat = false;
    public boolean resumeSoundPending;
    public long currentMillis;
    public long lastSecondMillis;
    public int frameCount;
    public int[] frameOffsets;
    public byte[] packedData;
    public byte[] decodedFrame;
    public int itemCount;
    public int[] eventTypes;
    public int[] eventTimes;
    public int[] eventParams;
    public int focusOffset;
    public boolean facingLeft;
    public int eventCount;
    public int progress = 0;
    public static int lineHeight;
    public static int gameMode;
    private static boolean initFailed;
    private static boolean compactMode;

    /**
     * Shares the canvas lock with saveClipRegion, so the dirty rectangle cannot change during a
     * paint.
     */
    public final synchronized void paint(Graphics graphics) {
        GameCanvas.canvasGraphics = graphics;
        if (paused) {
            return;
        }
        canvasGraphics.setClip(dirtyX, dirtyY, dirtyW, dirtyH);
        switch (state) {
            case 3:
                paintScreen(canvasGraphics);
                if (3 <= dialogState && subState == 6) {
                    setLabels(getLabel(200), null);
                    drawFooter();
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
                drawProgressBar(canvasGraphics, progress);
                break;
            case 1: {
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                if (0 == stateTicks || dirty) {
                    Painter.drawImageIfPresent(canvasGraphics, 0, 0, backgroundImage);
                }
                int spriteY = 0;
                if (compactMode && screenWidth <= 132) {
                    spriteY = -22;
                }
                Painter.fillRectColor(canvasGraphics, GameCanvas.centerX - 12, GameCanvas.centerY - 14, 24, 26, colorOrange);
                // The loading sprite cycles through frames 4, 5 and 6.
                drawSpriteOffset(loadingSprite, centerX, centerY + 9 + spriteY, 4 + stateTicks % 3);
                setLabels(getLabel(200), null);
                drawFooter();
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
                int temp = colorForIndex(blinkFrame);
                Painter.fillRectColor(canvasGraphics, 0, 0, screenWidth, screenHeight, temp);
                wrapTextLines(itemList, getLabel(900), textWidth);
                for (int i = 0; i < itemList.size(); i++) {
                    selectItem(fontLarge, 0);
                    drawItem(fontLarge, canvasGraphics, (String) itemList.elementAt(i), GameCanvas.centerX, GameCanvas.centerY + i * lineHeight, 33);
                }
                setLabels(getLabel(203), getLabel(204));
                drawFooter();
                drawHeader();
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
                handleInput();
                animTimer = System.currentTimeMillis();
                previousState = state;
                switch (state) {
                    case 0:
                        tickFrame();
                        break;
                    case 1:
                        refreshMenu();
                        break;
                    case 2:
                        updateFrame2();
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
                                if (GameCanvas.gameMode == 0) {
                                    GameCanvas.gameMode = 1;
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
                            fontSmall.load("sfont.png", "sfont.bin");
                            fontLarge.load((String) null, (String) null);
                            fontLarge2.load("lfont.png", "lfont.bin");
                            layoutScreen();
                            break;
                        }
                        if (2500L < System.currentTimeMillis() - startTime) {
                            changeState((byte) 0);
                            tickFrame();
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
                    paused = false;
                    saveClipRegion();
                    System.currentTimeMillis();
                    repaint(dirtyX, dirtyY, dirtyW, dirtyH);
                    serviceRepaints();
                    paused = true;
                    System.currentTimeMillis();
                }// end if
                // previousState was taken before the update, so stateTicks counts only frames in
                // which the state did not change.
                if (state == previousState){ ++stateTicks; }

                // The frame period is floored at 50 ms, which caps the loop at 20 frames per
                // second. framesPerSecond must not be 0, or the division throws.
                frameDelay = 1000 / framesPerSecond;
                if (frameDelay < 50) {
                    frameDelay = 50;
                }
                // The loop yields in a busy wait until the period has passed since animTimer was
                // set, so frame time includes input and update work.
                while (System.currentTimeMillis() - animTimer < frameDelay) {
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
            return file;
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
                savedFlag = false;
                bonusX = 0;
                livesLeft = 1;
                energy = 100;
                difficulty = 3;
                bonusY = 0;
                Calendar calendar = Calendar.getInstance();
                recordDate = 10000 * calendar.get(1) + 100 * (1 + calendar.get(2)) + calendar.get(5);
                highScores = new int[10];
            } // end if
            byte[] rData = null;
            try{
                dos.writeByte((byte) ((soundEnabled) ? 1 : 0));
                dos.writeByte((byte) speed);
                dos.writeByte((byte) ((vibrationEnabled) ? 1 : 0));
                savedMode = GameCanvas.gameMode;
                dos.writeByte((byte) savedMode);
                dos.writeByte((byte) difficulty);
                dos.writeInt(stage);
                dos.writeInt(bonusX);
                dos.writeInt(bonusY);
                dos.writeInt(recordDate);
                for (int i = 0; i < 10; i++){
                    dos.writeInt(highScores[i]);
                }
                dos.writeLong(startTime2);
                dos.writeLong(lastTickTime);
                dos.writeLong(elapsedTicks);
                dos.writeBoolean(savedFlag);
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
            savedMode = dis.readByte();
            // The saved mode overrides the current game mode.
            gameMode = savedMode;
            difficulty = dis.readByte();
            stage = dis.readInt();
            bonusX = dis.readInt();
            bonusY = dis.readInt();
            recordDate = dis.readInt();
            for (int i = 0; i < 10; ++i){
                highScores[i] = dis.readInt();
            }
            startTime2 = dis.readLong();
            lastTickTime = dis.readLong();

            elapsedTicks = dis.readLong();
            savedFlag = dis.readBoolean();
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
            // Index 203 reads labels[2][3]. Any bad index returns a placeholder text instead of
            // throwing.
            return this.labels[index / 100][index % 100];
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
        queuedSound = sndIdx;
    }// end method

    public final void stopSound() {
        System.out.println(" stopSound");
        soundPlayer.stopSecondary();
        stopCurrentSound();
        queuedSound = -1;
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
            queuedSound = -1;
            return;
        }
        if ( queuedLoop >= 0 ) {
            playLoop(queuedLoop, queuedLoopRepeat);
            queuedLoop = -1;
            queuedLoopRepeat = false;
        }
        if ( queuedSound >= 0 ) {
            playSound(queuedSound);
            queuedSound = -1;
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
        if (pauseCount == 0 && !soundPaused && !soundBlocked) {
            resumeSoundPending = true;
        }
    }

    public final void resumeSound() {
        if (resumeSoundPending) {
            if (!soundEnabled) {
                return;
            }
            // 400 is the player's started state
            if (soundPlayer.getPlayerState() == 400) {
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
                if (subState == 2) {
                    if (stageMusic != 0) {
                        playMenuSound(anchor);
                        return;
                    }
                } else if (subState == 4) {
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
        frameCount = packedData[0] & 0xFF;
        frameOffsets = new int[frameCount];
        int k = 0;
        for (int i = 0; i < frameCount; i++) {
            // Byte 0 holds the frame count (0..255), and frame offsets start at byte 1, built from
            // four bytes per frame.
            frameOffsets[i] = (packedData[++k] & 0xFF) | ((packedData[++k] & 0xFF) << 8)
                                | ((packedData[++k] & 0xFF) << 16)
                                | ((packedData[++k] & 0xFF) << 32);
        }// end for
    }// end method

    public final void clearDecodedData() {
        decodedFrame = null;
        eventTypes = null;
        eventTimes = null;
        eventParams = null;
    }

    public final void decodeFrame(int srcFrame, int part) {
        int offset = frameOffsets[srcFrame];
        itemCount = packedData[offset] & 0xFF;
        int[] tempOffsets = new int[itemCount];
        int[] subFrameParts = new int[itemCount];
        int[] temp_partDataSizes = new int[itemCount];
        tempOffsets[0] = offset + 1;
        // each block: 4 header bytes, then 4 bytes per entry (entry count at header byte 3)
        for (int i = 0; i < itemCount; ++i) {
            subFrameParts[i] = (packedData[tempOffsets[i] + 3] & 0xFF);
            temp_partDataSizes[i] = 4 + 4 * subFrameParts[i];
            if (i < itemCount - 1) {
                tempOffsets[i + 1] = tempOffsets[i] + temp_partDataSizes[i];
            }
        }//end for

        decodedFrame = new byte[temp_partDataSizes[part]];
        copyArray(decodedFrame, 0, packedData, tempOffsets[part], temp_partDataSizes[part]);
    }// end method

    public final void parseFrameHeader() {
        // Bytes 0-1 give focusOffset low byte first, then it is doubled: bytes 44, 1 give 300,
        // scaled to 600.
        focusOffset = decodedFrame[0] & 0xFF | ((decodedFrame[1] & 0xFF) << 8);
        focusOffset = scaleDp(focusOffset);

        // The high nibble of byte 2 must be exactly 1 for mirroring; the low nibble is the anchor,
        // and anchors 1 and 3 measure against screen height instead of width.
        facingLeft = ((decodedFrame[2] & 0xF0) >> 4) == 1;

        anchor = decodedFrame[2] & 0x0F;
        int _18_3_value = screenWidth;
        if (1 == anchor || 3 == anchor) {
            _18_3_value = screenHeight;
        }
        boolean addValue = false;
        // A focus offset shorter than the screen is raised to the screen size, and addValue
        // records that this happened.
        if (focusOffset < _18_3_value) {
            focusOffset = _18_3_value;
            addValue = true;
        }
        eventCount = decodedFrame[3] & 0xFF;
        eventParams = null;
        eventTimes = null;
        eventTypes = null;
        eventTypes = new int[eventCount];
        eventTimes = new int[eventCount];
        eventParams = new int[eventCount];
        for (int i = 0; i < eventCount; ++i) {
            int offset = 4 + 4 * i;
            eventTypes[i] = decodedFrame[offset] & 0xFF;
            int temp_frame_time = (decodedFrame[offset + 1] & 0xFF);
            // Byte 1 counts steps of 120, so bytes 2 and 15 give 2*120 + 15 = 255, which scaling
            // then doubles to 510.
            eventTimes[i] = temp_frame_time * 120 + (decodedFrame[offset + 2] & 0xFF);
            eventParams[i] = decodedFrame[offset + 3] & 0xFF;
            // This is assigned before scaling, so it is doubled along with every other time.
            if ((eventTypes[i] == 21 || eventTypes[i] == 39) && !facingLeft && addValue) {
                eventTimes[i] = focusOffset - 20;
            }
            eventTimes[i] = scaleDp(eventTimes[i]);
            eventParams[i] = scaleDp(eventParams[i]);
            // Mirroring happens after scaling, measuring each time back from the scaled focus
            // offset.
            if (facingLeft) {
                eventTimes[i] = focusOffset - eventTimes[i];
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
}
