package app.game;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the menus, options, ranking and popups. Most layout and menu state is static
 * and shared.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static long startTime2 = 0L;
    private static long lastTickTime = 0L;
    private static long elapsedTicks = 0L;

    public int colorOrange = 0xFFA000;
    public int colorBlue = 0xA0FF;
    private int[] codeA = {0x2a, 0x34, 0x36, 0x2a, 0x23};
    private int[] buffer = new int[encodedData.length];
    private static BitmapFont fontSmall;
    private static BitmapFont fontLarge;
    public static long startTime;
    public static boolean paused2 = false;
    public static byte byteB = -18;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasSize;

    public static int cursorX;
    public static int cursorY2;

    public static int lives;
    public static int centerX;
    public static int centerY;
    public static Graphics canvasGraphics;
    public static boolean vibrationOn = true;
    public static boolean soundEnabled = true;
    public static int speed = 2;
    public static int volume;
    public static long animTimer;

    public static byte screenState = -1;
    public static byte nextState = -1;
    public static int selectedIndex;
    public static int activeMode;
    public static int frameTimer;
    public static int gridCols;
    public static int gridRows;
    public int offsetX;
    public int contentTop;
    public int panelHeight;

    public static byte skipIndex;
    public static byte endStage;
    public static byte bestStage;
    public static byte currentStage;
    public static byte maxSpeed = 100;
    public static byte helpItemIndex;
    public static byte hintCount2;

    public int progress;
    public int stage;
    public int anchor;
    public int colCount;

    public int animTick;
    public int animFrame;
    public static int linesPerPage;
    public static int pageCount;
    public static int pageIndex;
    public boolean blinkFlag;
    public boolean isPaused;
    public boolean bridgeActive;
    public boolean chestOpened;
    public boolean endingActive;
    public static byte dangerSlot;
    public static int lastHighlight;
    public int pendingActor;
    public int facing;
    public static byte leftKey;
    public static byte endingTarget;
    public static boolean gameOver2;
    public Unit hero;
    public Unit bossSprite;
    public Unit objectSprite;
    public Unit effectSprite;
    public Unit arrowSprites;
    public static int bonusTimer;
    public static int lastScore;
    public static int recordDate;
    public static int[] highScores = new int[10];

    public static boolean effectActive;
    public static int cameraY;
    public String footerText = "";
    public String headerText = "";
    public static Vector itemList;
    public boolean dirtyMenu;
    public static int lineHeight;
    private static final int baseFontHeight;
    public int[] rankScores;
    public String[] entryNames;
    public int rankPageCount;
    public int currentPage;
    public int rowsPerPage;
    public int animHeight = 0;
    public static int gameMode;
    public static String[] hintLabels;
    public static String homeUrl;
    public static String communityUrl;
    public static String demoUrl;

    public final void drawScreen(Graphics g)
    {
        // In activeMode 0 the method returns early, so the header and page indicator at the end
        // are drawn only in the other modes.
        if (activeMode == 0)
        {
            scrollMenu(itemY(selectedIndex));
            if (frameTimer != 0)
            {
                setLabels(getLabel(200), null);
                drawFooter();
                drawHeader();
                drawPopup(g);
            }
            else if (screenState == 2)
            {
                setLabels(getLabel(200), getLabel(207));
                drawFooter();
                drawHeader();
            }
            if (screenState == 3 && frameTimer == 0)
            {
                setLabels(getLabel(200), getLabel(201));
                drawFooter();
                drawHeader();
            }
            return;
        }

        // The first matching index wins. If two of these byte fields held the same value, the
        // later branch would never run.
        if (selectedIndex == endStage)
        {
            setLabels((String) null, getLabel(201));
            drawItemList(g);
        }
        else if (selectedIndex == currentStage)
        {
            setLabels(getLabel(206), getLabel(201));
            drawFooter();
            drawOptionsMenu(g);
        }
        else if (selectedIndex == bestStage)
        {
            // With no URL there is no left label and drawFooter is skipped.
            if (null == homeUrl || 0 >= homeUrl.length())
                setLabels((String) null, getLabel(201));
            else
            {
                setLabels(getLabel(205), getLabel(201));
                drawFooter();
            }
            drawItemList(g);
        }
        else if (selectedIndex == helpItemIndex)
        {
            if (null == communityUrl || 0 >= communityUrl.length())
                setLabels((String) null, getLabel(201));
            else
            {
                setLabels(getLabel(205), getLabel(201));
                drawFooter();
            }
            drawItemList(g);
        }
        else if (selectedIndex == maxSpeed)
        {
            if (null == demoUrl || 0 >= demoUrl.length())
                setLabels((String) null, getLabel(201));
            else
            {
                setLabels(getLabel(205), getLabel(201));
                drawFooter();
            }
            drawItemList(g);
        }
        else if (selectedIndex == hintCount2)
        {
            // Ranking pages are drawn inside drawRanking, but the list page indicator below is
            // still drawn from pageCount.
            drawRanking(g);
            setLabels((String) null, getLabel(201));
        }

        drawHeader();
        drawPageIndicator(g, pageCount, pageIndex);
    }

    public final void drawHeader()
    {
        String text = headerText;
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

    public final void drawFooter()
    {
        String text = footerText;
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
        String text = footerText;
        setFontColor(fontSmall, 0);
        drawText(fontSmall, canvasGraphics, text, 3, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawItemList(Graphics g)
    {
        for (int i = 0; i < linesPerPage; i++)
        {
            int idx;
            // Only an index equal to the list size ends the page early, so pageIndex must not
            // start past the end of the list. Example: linesPerPage 5 and pageIndex 1 draw items 5
            // to 9.
            if ((idx = i + pageIndex * linesPerPage) == itemList.size())
                return;
            setFontColor(fontLarge, 1);
            // With a BOTTOM anchor, row i sits on baseline contentTop + (i + 1) * lineHeight, so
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
        int hintRowY = 0;
        int labelX = screenWidth / 2;
        int valueX = screenWidth / 2 + 12;
        int soundRowY = menuRowY(0, false);
        if (2 <= hintLabels.length)
            hintRowY = menuRowY(1, false);
        int volumeRowY = menuRowY(1, false);
        int vibrationRowY = menuRowY(2, false);
        int speedRowY = menuRowY(3, false);
        if (2 <= hintLabels.length)
            hintRowY = menuRowY(4, false);
        // gridCols is the focused row: 0 sound, 1 volume, 2 vibration, 3 speed, 4 hint. The menu
        // scrolls so that row stays visible.
        int focusRowY = menuRowY(gridCols, true);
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
        if (gridCols == 0)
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
        int speedTextWidth = textWidth(fontLarge, speedText);
        textWidth(fontLarge, getLabel(403));
        int halfLine = lineHeight / 2;
        if (gridCols == 3)
        {
            setFontColor(fontLarge, 0);
            DrawUtil.drawRect(g, valueX - 2, speedRowY - halfLine, speedTextWidth + 4, lineHeight + scaleDp(1), 0xffffff);
        }
        else
        {
            setFontColor(fontLarge, 1);
            DrawUtil.drawRect(g, valueX - 2, speedRowY - halfLine, speedTextWidth + 4, lineHeight + scaleDp(1), 0);
        }
        drawText(fontLarge, g, truncateText(getLabel(403)), labelX, speedRowY + textBaseY, Graphics.BOTTOM | Graphics.RIGHT);
        drawText(fontLarge, g, truncateText(speedText), valueX, speedRowY + textBaseY, Graphics.BOTTOM | Graphics.LEFT);

        // Vibration row
        int vibrationIcon;
        if (gridCols == 2)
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
        if (!vibrationOn)
            drawSprite(arrowSprites, valueX, vibrationRowY - 4, 7, 6);

        // Volume row: five boxes, filled up to the current level while sound is enabled
        int boxColor = 0xffffff;
        if (gridCols == 1)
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
                    DrawUtil.fillRect(g, valueX + i * 12, volumeRowY - 10, 9, 16, boxColor);
                else
                    DrawUtil.drawRect(g, valueX + i * 12, volumeRowY - 10, 9, 16, boxColor);
            }
            else
                DrawUtil.drawRect(g, valueX + i * 12, volumeRowY - 10, 9, 16, boxColor);

        drawText(fontLarge, g, truncateText(getLabel(401)), labelX, volumeRowY + textBaseY, Graphics.BOTTOM | Graphics.RIGHT);

        if (2 <= hintLabels.length)
        {
            if (gridCols == 4)
                setFontColor(fontLarge, 0);
            else
                setFontColor(fontLarge, 1);
            drawText(fontLarge, g, truncateText(getLabel(407)), labelX, hintRowY + textBaseY, Graphics.BOTTOM | Graphics.RIGHT);
            // gameMode counts from 1, so it must lie between 1 and hintLabels.length.
            drawText(fontLarge, g, truncateText(hintLabels[gameMode - 1]), valueX, hintRowY + textBaseY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private String truncateText(String s)
    {
        if (screenWidth / 2 - 16 < textWidth(fontLarge, s))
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
        int aux = offsetX + 36 + 1;
        int col = 10;
        int row = 0;
        // The wide layout fits label and score on one line at x 10. The narrow one puts the score
        // right-aligned on the next line at margin 2.
        if (scaleDp(136) < screenWidth)
        {
            String pointsText = (new StringBuffer()).append(getLabel(300)).append(" ").append(Integer.toString(lastScore)).toString();
            setFontColor(fontLarge, 1);
            drawText(fontLarge, g, pointsText, 10, aux, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            col = 2;
            setFontColor(fontLarge, 1);
            drawText(fontLarge, g, getLabel(300), 2, aux, Graphics.TOP | Graphics.LEFT);
            aux += lineHeight;
            drawText(fontLarge, g, Integer.toString(lastScore), screenWidth - 2, aux, Graphics.TOP | Graphics.RIGHT);
        }
        aux += lineHeight + lineHeight;
        // recordDate is packed as yyyymmdd
        int year = recordDate / 10000;
        // recordDate is split as year, month and day. Month and day are printed without zero
        // padding.
        int month = recordDate % 10000 / 100;
        int day = recordDate % 100;
        String dateLabel = getLabel(301);
        setFontColor(fontLarge, 1);
        drawText(fontLarge, g, dateLabel, col, aux, Graphics.BOTTOM | Graphics.LEFT);
        String dateValue = (new StringBuffer()).append(Integer.toString(day)).append("/").append(Integer.toString(month)).append("/").append(Integer.toString(year)).toString();
        aux += lineHeight;
        setFontColor(fontLarge, 1);
        drawText(fontLarge, g, dateValue, screenWidth - col, aux, Graphics.BOTTOM | Graphics.RIGHT);

        // divider line
        aux += lineHeight / 2;
        DrawUtil.drawLine(g, col, aux - 4, screenWidth - col, aux - 4, 0xffffff);
        aux += lineHeight;

        // rank number X offset
        if (scaleDp(136) < screenWidth)
            col = 10;
        else
            col = 2;

        for (int i = 0; i < rowsPerPage; i++)
        {
            int idx;
            // Only the first ten sorted entries are ever shown, although twenty are stored.
            if ((idx = currentPage * rowsPerPage + i) < 10)
            {
                String scoreText = Integer.toString(rankScores[idx]);
                // Every entry whose score equals lastScore is highlighted, including built-in
                // entries that share that value.
                if (rankScores[idx] == lastScore)
                {
                    row = aux + lineHeight * i;
                    setFontColor(fontLarge, 0);
                    drawText(fontLarge, g, Integer.toString(idx + 1), col, row, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(fontLarge, g, entryNames[idx], col + scaleDp(20), row, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(fontLarge, g, scoreText, screenWidth - col, row, Graphics.BOTTOM | Graphics.RIGHT);
                }
                else
                {
                    row = aux + lineHeight * i;
                    setFontColor(fontLarge, 1);
                    drawText(fontLarge, g, Integer.toString(idx + 1), col, row, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(fontLarge, g, entryNames[idx], col + scaleDp(20), row, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(fontLarge, g, scoreText, screenWidth - col, row, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }

        if (rankPageCount > 1)
            drawPageIndicator(g, rankPageCount, currentPage);
    }

    public final void initRankingLayout()
    {
        currentPage = 0;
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

    public final void openPopup(int kind)
    {
        stopAllSound();
        dirtyMenu = false;
        frameTimer = kind;
        animHeight = 0;
        blinkFlag = false;
        int lineCount = 0;
        if (frameTimer == 2)
            lineCount = wrapTextLines(itemList, getLabel(902), screenWidth - 20);
        else if (frameTimer == 1)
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
        DrawUtil.fillRect(g, left, top, popupWidth, animHeight, 0xC0C0C0);
        DrawUtil.drawRect(g, left, top, popupWidth, animHeight, 0);
        DrawUtil.drawRect(g, left + 1, top + 1, popupWidth - 2, animHeight - 2, 0xffffff);
        if (animHeight > 25)
        {
            int lineCount = 0;
            if (frameTimer == 2)
                lineCount = wrapTextLines(itemList, getLabel(902), popupWidth - 10);
            else if (frameTimer == 1)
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
            // blinkFlag picks which choice is boxed: the label 203 at centerX - 30 when set,
            // otherwise the label 204 at centerX + 30.
            if (blinkFlag)
            {
                DrawUtil.drawRect(g, (centerX - 30) - scaleDp(12), textY - lineHeight, scaleDp(25), lineHeight + 3, 0);
                return;
            }
            DrawUtil.drawRect(g, (centerX + 30) - scaleDp(12), textY - lineHeight, scaleDp(25), lineHeight + 3, 0);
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
        if (selectedIndex == skipIndex)
            setState((byte) 5);
        else if (stage == 0)
            setState((byte) 1);
        else
            setState((byte) 0);
        // -1 marks "none" for these fields.
        animTick = -1;
        cameraY = 0;
        gameOver2 = false;
        pendingActor = -1;
        facing = -1;
        flushQueuedMove();
        bonusTimer = 0;
        dangerSlot = -1;
    }

    public final void resetInputFlags()
    {
        isPaused = false;
        chestOpened = false;
        endingActive = false;
        bridgeActive = false;
        effectActive = false;
        leftKey = -1;
        endingTarget = -1;
    }

    /**
     * True if any of the five flags cleared by resetInputFlags is set.
     */
    private boolean hasPendingInput()
    {
        boolean result = false;

        if (isPaused || chestOpened || endingActive || bridgeActive || effectActive)
            result = true;

        return result;
    }

    public final void loadNomSprites()
    {
        hero = SpriteLoader.load("/nom.pzx");
        // Layers without sprite ids get one-element arrays, so later code can read index 0 without
        // a null check. A negative first id is stored as its absolute value.
        for (int i = 0; i < hero.layers.length; i++)
            if (hero.layers[i].spriteIds == null)
            {
                hero.layers[i].spriteIds = new int[1];
                hero.layers[i].frameIds = new int[1];
                hero.layers[i].sizes = new int[1];
                hero.layers[i].flags = new int[1];
            }
            else if (hero.layers[i].spriteIds[0] < 0)
                hero.layers[i].spriteIds[0] = Math.abs(hero.layers[i].spriteIds[0]);
        pauseAndCollect();
    }

    public final void loadNpcSprites()
    {
        bossSprite = SpriteLoader.load("/npc.pzx");
        // There is no null guard here, so every layer in this file must carry sprite ids.
        for (int i = 0; i < bossSprite.layers.length; i++)
            if (bossSprite.layers[i].spriteIds[0] < 0)
                bossSprite.layers[i].spriteIds[0] = Math.abs(bossSprite.layers[i].spriteIds[0]);
        pauseAndCollect();
    }

    public final void loadObjSprites()
    {
        objectSprite = SpriteLoader.load("/obj.pzx");
        for (int i = 0; i < objectSprite.layers.length; i++)
            if (objectSprite.layers[i].spriteIds[0] < 0)
                objectSprite.layers[i].spriteIds[0] = Math.abs(objectSprite.layers[i].spriteIds[0]);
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

    private Image createButtonImage(BitmapFont font, String label, int reserved, int colorIndex, boolean active, boolean tailLeft)
    {
        int boxWidth = scaleDp(96);
        if (screenWidth <= scaleDp(120))
            boxWidth = scaleDp(75);
        // Only the first page of the paginated label is used. The box is 96 dp wide, or 75 dp when
        // the screen is no wider than 120 dp.
        String[][] lines = font.paginate(label, boxWidth, scaleDp(120));
        int max = 0;
        for (int i = 0; i < lines[0].length; i++)
            if (max < textWidth(font, lines[0][i]))
                max = textWidth(font, lines[0][i]);
        // The image is 8 pixels wider than the longest line and 8 taller than the lines, leaving a
        // 4-pixel margin and a bottom strip.
        Image image = Image.createImage(max + 8, lines[0].length * font.getLineHeight() + 8);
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
            drawText(font, image.getGraphics(), lines[0][i], 4, font.getLineHeight() * i + 2, Graphics.LEFT | Graphics.TOP);

        int tint = colorForIndex(colorIndex);
        return tintImage(image, tint, indexToFrame(colorIndex, active));
    }

}
