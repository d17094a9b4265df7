package app.game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import wrapper.WrapperMIDlet;

/**
 * Canvas that collects key presses and drives the menus. keyPressed only records one pending key,
 * after any cheat-sequence matching. processKey later reads it, maps it and acts on it.
 */
public final class GameCanvas extends Canvas implements Runnable {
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

    private static Engine engine;
    public static long lastTick;
    public static boolean active = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static boolean vibrationOn = true;
    public static boolean soundOn = true;
    /**
     * Kept in 1..3 by the options menu.
     */
    public static int difficulty = 2;
    /**
     * The options menu keeps this in 0..5. It reaches 0 only together with turning sound off.
     */
    public static int volume;
    public static Nom1 midlet;
    public static Graphics graphics;
    public static byte state = -1;
    public static byte subState = -1;
    public static int stateTicks;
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
    public int offsetX;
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
    public int stage;
    public int modeParam;
    public int bonus;
    public static int linesPerPage;
    public static int pageCount;
    public static int textPageCount;
    public static int page;
    public static int textWidth;
    public boolean confirmYes;
    public int levelIndex;
    public static boolean gameMenuOpen;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int levelCount;
    public static int timeLeft;
    public MenuView menuView;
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
        // are matched only in state 3, subState 2.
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
                        unlockCheat = true;
                        // All four menu sequences set pendingEffect to 7 on completion.
                        pendingEffect = 7;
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
                        pendingEffect = 7;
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
                        pendingEffect = 7;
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
                        pendingEffect = 7;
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
                        pendingEffect = 7;
                    }
                } else {
                    soundCheat2Index = 0;
                }
            }
        }

        if (state == 3 && subState == 2) {
            if (0 != keyCode) {
                gameCheat1Input[gameCheat1Index] = keyCode;
                if (gameCheat1Input[gameCheat1Index] == gameCheat1Keys[gameCheat1Index]) {
                    consumed = true;
                    gameCheat1Index++;
                    if (gameCheat1Index >= gameCheat1Keys.length) {
                        gameCheat1Index = 0;
                        gameCheat1On = true;
                    }
                } else {
                    gameCheat1Index = 0;
                }
            }

            // The second game sequence only counts while stage is 2.
            if (0 != keyCode && stage == 2) {
                gameCheat2Input[gameCheat2Index] = keyCode;
                if (gameCheat2Input[gameCheat2Index] == gameCheat2Keys[gameCheat2Index]) {
                    consumed = true;
                    gameCheat2Index++;
                    if (gameCheat2Index >= gameCheat2Keys.length) {
                        gameCheat2Index = 0;
                        gameCheat2On = true;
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
                    setState((byte) 2);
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
                        soundOn = false;
                        answered = true;
                    }
                } else {
                    soundOn = true;
                    answered = true;
                    // Answering yes never leaves sound on at volume 0.
                    if (0 >= volume) {
                        volume = 1;
                        setVolume(volume);
                    }
                }

                if (answered) {
                    saveSettings();
                    setState((byte) 1);
                    return;
                }

                break;
            }

            case 101:
                advanceSplash();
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
            if (!suspended) {
                suspended = true;
                stopSound();
                pauseDrawn = false;
            }
        }

        // Clears any key being processed so it is not applied after suspending.
        currentKey = 0;
    }

    private void openUrl(String url) {
        try {
            // A null or empty URL does nothing. Any exception while handing the URL to the
            // platform exits the application.
            if (null != url && 0 < url.length()) {
                if (!suspended) {
                    suspended = true;
                    stopSound();
                    pauseDrawn = false;
                }

                Nom1 owner = midlet;

                WrapperMIDlet.getInstance().handlePlatformRequest(url);

                // After the platform request the menu state is entered again.
                setState((byte) 2);
            }
        } catch (Exception ex) {
            exitApp();
        }
    }

    public final void handleMenuKey() {
        // While suspended, the first key only resumes and is otherwise ignored.
        if (0 != currentKey && suspended) {
            suspended = false;
            resume();
            return;
        }

        if (confirmType != 0) {
            // Any direction toggles between yes and no.
            if (currentKey == UP || currentKey == LEFT || currentKey == RIGHT || currentKey == DOWN) {
                confirmYes = !confirmYes;
            }

            if (FIRE == currentKey || -6 == currentKey) {
                // With yes selected and confirmType other than 1 or 2, the dialog stays open.
                if (confirmYes) {
                    if (confirmType == 1) {
                        confirmType = 0;
                        exitApp();
                        return;
                    }
                    if (confirmType == 2) {
                        gameMenuOpen = false;
                        confirmType = 0;
                        resume();
                        quitToMenu();
                        return;
                    }
                } else {
                    confirmType = 0;
                    resume();
                }
            }

            return;
        }

        if (menuLevel == 0) {
            if (UP == currentKey) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }

                // In state 2 with mode 0, the resume entry is stepped over in both directions.
                if (state == 2 && mode == 0 && menuIndex == itemResume) {
                    menuIndex--;
                }

                menuView.setSoftKeys(softKeysForItem(menuIndex));
            }

            if (DOWN == currentKey) {
                menuIndex++;
                if (menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }

                if (state == 2 && mode == 0 && menuIndex == itemResume) {
                    menuIndex++;
                }

                menuView.setSoftKeys(softKeysForItem(menuIndex));
            }

            // On the top level, -7 asks to exit in the menu state. In the game it resumes, as the
            // next check shows.
            if (state == 2 && currentKey == -7) {
                askConfirm(1);
            }

            if (state == 3 && (menuIndex == itemResume && (currentKey == FIRE || currentKey == -6) || currentKey == -7)) {
                gameMenuOpen = false;
                resumeRequested = true;
                resume();
                return;
            }

            if (currentKey == FIRE || currentKey == -6) {
                pageCount = 0;
                redrawMenu = true;
                if (state == 2) {
                    // Item 0 and the resume entry both enter the game state.
                    if (menuIndex == 0 || menuIndex == itemResume) {
                        setState((byte) 3);
                    }

                    if (menuIndex == itemAbout) {
                        page = 0;
                        // This first split only counts the lines of the bare about text.
                        // textPageCount keeps that count, rounded down.
                        splitLines(textLines, text(500), textWidth);
                        pageCount = textLines.size() / linesPerPage;
                        textPageCount = pageCount;

                        String aboutText = text(500);
                        // Pads the about text with '|' before the version block. With 5 lines per
                        // page and 7 lines: 7 % 6 = 1, so 5 - 1 = 4 are added.
                        for (int i = 0; i < linesPerPage - textLines.size() % (linesPerPage + 1); i++) {
                            aboutText += "|";
                        }

                        // Guarantees at least one '|' between the about text and the version
                        // block.
                        if (!aboutText.endsWith("|")) {
                            aboutText += "|";
                        }

                        String fullText;
                        if (demo) {
                            Nom1 owner = midlet;
                            // The version comes from the MIDlet-Version application property. The
                            // demo flag only changes the product label.
                            fullText = aboutText + text(700) + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")
                                    + "|NOM DEMO|" + text(701);
                        } else {
                            Nom1 owner = midlet;
                            fullText = aboutText + text(700) + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")
                                    + "|NOM|" + text(701);
                        }

                        splitLines(textLines, fullText, textWidth);
                        // Rounds up. For example, 13 lines at 5 per page gives 2 + 1 = 3 pages.
                        // linesPerPage must not be 0.
                        pageCount = textLines.size() / linesPerPage;
                        if (textLines.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                        System.out.println("max_helpLine_per_page " + linesPerPage);
                        System.out.println("myVector.size() " + textLines.size());
                    } else if (menuIndex == itemScores) {
                        menuLevel = 1;
                        loadHighScores();
                    } else if (menuIndex == itemOptions) {
                        optionIndex = 0;
                        menuLevel = 1;
                        menuView.setSoftKeys(softKeysForOption(optionIndex, true));
                    } else if (null != linkUrl && 0 < linkUrl.length() && menuIndex == itemLink) {
                        page = 0;
                        splitLines(textLines, text(600), textWidth);
                        pageCount = textLines.size() / linesPerPage;
                        if (textLines.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    } else if (null != scoreUrl && 0 < scoreUrl.length() && menuIndex == itemScoreLink) {
                        page = 0;
                        splitLines(textLines, text(1200), textWidth);
                        pageCount = textLines.size() / linesPerPage;
                        if (textLines.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    }
                } else if (state == 3) {
                    if (menuIndex == itemAbout) {
                        drawBackground(graphics);
                        drawPanel(graphics);

                        page = 0;
                        splitLines(textLines, text(500), textWidth);
                        pageCount = textLines.size() / linesPerPage;
                        textPageCount = pageCount;

                        String aboutText = text(500);
                        for (int i = 0; i < linesPerPage - textLines.size() % (linesPerPage + 1); i++) {
                            aboutText += "|";
                        }

                        if (!aboutText.endsWith("|")) {
                            aboutText += "|";
                        }

                        String fullText;
                        if (demo) {
                            Nom1 owner = midlet;
                            fullText = aboutText + text(700) + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")
                                    + "|NOM DEMO|" + text(701);
                        } else {
                            Nom1 owner = midlet;
                            fullText = aboutText + text(700) + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version")
                                    + "|NOM|" + text(701);
                        }

                        splitLines(textLines, fullText, textWidth);
                        pageCount = textLines.size() / linesPerPage;
                        if (textLines.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    } else if (menuIndex == itemLink) {
                        drawBackground(graphics);
                        drawPanel(graphics);
                        page = 0;
                        splitLines(textLines, text(600), textWidth);
                        pageCount = textLines.size() / linesPerPage;
                        if (textLines.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    } else if (menuIndex == itemScoreLink) {
                        drawBackground(graphics);
                        drawPanel(graphics);
                        page = 0;
                        splitLines(textLines, text(1200), textWidth);
                        pageCount = textLines.size() / linesPerPage;
                        if (textLines.size() % linesPerPage != 0) {
                            pageCount++;
                        }

                        menuLevel = 1;
                    } else if (menuIndex == itemOptions) {
                        drawBackground(graphics);
                        drawPanel(graphics);
                        optionIndex = 0;
                        menuLevel = 1;
                        menuView.setSoftKeys(softKeysForOption(optionIndex, true));
                    } else if (menuIndex == itemQuit) {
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
                if (menuIndex == itemPromo) {
                    setState((byte) 2);
                    return;
                }

                menuLevel = 0;
                redrawMenu = true;
                if (menuIndex == itemOptions) {
                    // Options are saved only when leaving the options page.
                    saveSettings();
                } else if (menuIndex == itemScores) {
                    leaveHighScores();
                }

                menuView.setSoftKeys(softKeysForItem(menuIndex));
                return;
            }

            if (menuIndex == itemAbout) {
                if (RIGHT == currentKey) {
                    page++;
                    redrawMenu = true;
                    // Page stays in 0..pageCount-1. The about page is only redrawn when the page
                    // actually changed.
                    if (page + 1 > pageCount) {
                        page = pageCount - 1;
                        redrawMenu = false;
                    }
                } else if (LEFT == currentKey) {
                    page--;
                    redrawMenu = true;
                    if (page < 0) {
                        page = 0;
                        redrawMenu = false;
                    }
                }
            } else if (menuIndex == itemLink) {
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
                        if (null != linkUrl && 0 < linkUrl.length()) {
                            openUrl(linkUrl);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if (menuIndex == itemScoreLink) {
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
                        if (null != scoreUrl && 0 < scoreUrl.length()) {
                            // Parameters are added only when the URL does not end in "/". They are
                            // joined with '?' or, if a query already exists, with '&'. They are
                            // appended to the scoreUrl field itself, not to a copy.
                            if (!scoreUrl.endsWith("/")) {
                                if (-1 != scoreUrl.indexOf("?")) {
                                    scoreUrl += "&";
                                } else {
                                    scoreUrl += "?";
                                }

                                scoreUrl += uidQuery();
                                scoreUrl += "&score=" + score;
                            }

                            openUrl(scoreUrl);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if (menuIndex == itemPromo) {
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
                        menuIndex = 0;
                        if (null != promoUrl && 0 < promoUrl.length()) {
                            openUrl(promoUrl);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if (menuIndex == itemScores) {
                if (RIGHT == currentKey) {
                    scorePage++;
                    if (scorePage > scorePages - 1) {
                        scorePage = scorePages - 1;
                    }
                } else if (LEFT == currentKey) {
                    scorePage--;
                    if (scorePage < 0) {
                        scorePage = 0;
                    }
                }
            } else if (menuIndex == itemOptions) {
                int selectionChanged = 0;

                // The language option is offered only when there is a choice
                int lastOption = 3;
                // The language entry, option 4, exists only with at least two languages.
                if (2 <= languages.length) {
                    lastOption = 4;
                }

                if (currentKey == UP) {
                    optionIndex--;
                    if (optionIndex < 0) {
                        optionIndex = lastOption;
                    }
                    menuView.setSoftKeys(softKeysForOption(optionIndex, true));
                }

                if (currentKey == DOWN) {
                    optionIndex++;
                    if (optionIndex > lastOption) {
                        optionIndex = 0;
                    }
                    menuView.setSoftKeys(softKeysForOption(optionIndex, true));
                }

                if (currentKey == FIRE || currentKey == LEFT || currentKey == RIGHT || currentKey == -6) {
                    if (4 == optionIndex) {
                        // LEFT steps back and FIRE, RIGHT or -6 step forward, wrapping within
                        // 1..length. With 3 languages, 3 goes forward to 1 and 1 goes back to 3.
                        if (currentKey != FIRE && currentKey != RIGHT && currentKey != -6) {
                            languageIndex--;
                            if (languageIndex <= 0) {
                                languageIndex = languages.length;
                            }
                        } else {
                            languageIndex++;
                            if (languages.length < languageIndex) {
                                languageIndex = 1;
                            }
                        }

                        loadLanguage();
                        // With the game menu open, the current level is rebuilt in this order:
                        // release, mode 9 data, game init, resources, then restart at levelIndex.
                        if (gameMenuOpen) {
                            releaseLevel();

                            if (mode == 9) {
                                loadModeData(modeParam);
                                setupMode(modeParam);
                            }

                            initGame(mode, stage, altMode);

                            loadResources();

                            startLevel(levelIndex);
                        } else {
                            refreshMenu();
                        }
                    } else if (optionIndex == 0) {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopSound();
                        } else {
                            // Turning sound on restarts music only when the game menu is closed.
                            // The menu tune plays in state 2, stage music otherwise. A volume of 0
                            // is raised to 1.
                            if (state == 2) {
                                if (!gameMenuOpen) {
                                    playTune(1, true);
                                }
                            } else {
                                if (!gameMenuOpen) {
                                    playStageMusic(stage);
                                }
                            }

                            if (volume == 0) {
                                volume = 1;
                            }
                        }
                    } else if (optionIndex == 3) {
                        if (currentKey == FIRE || currentKey == RIGHT || currentKey == -6) {
                            // Difficulty cycles 1..3. For example, FIRE at 3 wraps to 1 and LEFT
                            // at 1 wraps to 3.
                            difficulty++;
                            if (difficulty > 3) {
                                difficulty = 1;
                            }
                        }
                        if (currentKey == LEFT) {
                            difficulty--;
                            if (difficulty < 1) {
                                difficulty = 3;
                            }
                        }
                        setDifficulty(difficulty);
                    } else if (optionIndex == 2) {
                        vibrationOn = !vibrationOn;
                        // Called after every toggle, whichever way vibration was switched.
                        vibrate(500);
                    } else if (optionIndex == 1) {
                        // FIRE or -6 cycles the volume. Sound off goes to 1, then 2..5, and past 5
                        // sound turns off with volume 0.
                        if (currentKey == FIRE || currentKey == -6) {
                            if (!soundOn) {
                                soundOn = true;

                                volume = 1;
                                setVolume(volume);

                                if (state == 2) {
                                    playTune(1, true);
                                } else {
                                    playStageMusic(stage);
                                }
                            } else {
                                volume++;
                                if (volume > 5) {
                                    volume = 0;
                                    soundOn = false;
                                    stopSound();
                                } else {
                                    setVolume(volume);
                                }
                            }
                        }
                        // RIGHT turns sound on at volume 1 or raises the volume, capped at 5.
                        if (RIGHT == currentKey) {
                            if (!soundOn) {
                                soundOn = true;

                                volume = 1;
                                setVolume(volume);

                                if (state == 2) {
                                    playTune(1, true);
                                } else {
                                    playStageMusic(stage);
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
                                soundOn = false;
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
        // Gives 32 hex digits: 16 from uidSeed, then the low 8 of firstKeyTime and the low 8 of
        // uidSuffix.
        String str = "game_uid=" + toHex(uidSeed, 0);
        str += toHex(firstKeyTime, 8);
        str += toHex(uidSuffix, 8);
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
    public final synchronized void resetClip() {
        clipLeft = 0;
        clipTop = 0;
        clipRight = screenWidth - 1;
        clipBottom = screenHeight - 1;
        fullRepaint = true;
    }
}
