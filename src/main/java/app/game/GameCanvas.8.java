package app.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and per-tick logic. Most state is static and so shared by every instance. keyMenu is
 * the tick counter for every scripted sequence, so only one sequence can count at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long lastTime = 0L;
    public int orangeColor = 16752640;
    public int blueColor = 41215;
    public int purpleColor = 12583040;
    public static byte softKeyLeft = -9;
    public static byte softKeyRight = -18;
    public static Random random = new Random();
    public static int screenWidth;
    public static int screenHeight;
    public static int tickCount;
    public static int pressedKey;
    public static int selectedIndex;
    public static int itemCount;
    public static int scrollOffset;
    public static int textOffset;
    public static int pageNumber;
    public static boolean soundEnabled = true;
    public static int gameSpeed = 2;
    public static Graphics screenGraphics;
    public static byte pendingDrawState = -1;
    public static byte drawState = -1;
    public static int gameAction;
    public boolean gameOver;
    public static int mapWidth;
    public boolean needsReset;
    public int originX;
    public int stage;
    public int anchor;
    public int colCount;
    public int animFrame;
    public int areaHeight;
    public static byte bombUnit;
    public static byte cannonUnit;
    public static byte chestUnit;
    public static byte hitState;
    public static int bonusPoints;
    public static int bonusTimer2;
    public static int bonusCount2;
    public byte attackPhase;
    public byte jumpTimer;
    public boolean leverUsed;
    public boolean bridgeActive;
    public boolean chestOpened;
    public boolean endingActive;
    public static byte endingStep;
    public static byte dangerSlot;
    public static byte bossPhase;
    public static byte bossIndex;
    public static byte bossTarget;
    public static byte keyMenu;
    public static int bossX;
    public static byte waitTimer;
    public static int eventIndex;
    public static byte enemyCount;
    public static byte bossHealthA;
    public static byte bossHealth;
    public static byte enemySpeed;
    public static int lastHighlight;
    public boolean isLocked;
    public int auxCounter;
    public int facing;
    public int auxTimer;
    public int auxState;
    public int auxIndex;
    public static byte endingTarget;
    public Sprite hero;
    public Sprite bossSprite;
    public Sprite effectAtlas;
    public static boolean[] activeFlags;
    public static Image buttonImage;
    public static Image cursorImage;
    public static int playerPos;
    public static int actionTimer;
    public static int energy;
    public static int actionType;
    public static int animCounter;
    public static int animFrame2;
    public static int gravity;
    public static int moveStep;
    public static int dashSpeed;
    public static int livesLeft;
    public static int bonusTimer;
    public static int idleCounter2;
    public static boolean busy;
    public static boolean specialStage;
    public static int[] hitBoxes;
    public static int cooldown;
    public static int gridOffsetY;
    public static int bonusDelay;
    public static int[] nearestIndex;
    public static int[] nearestDist;
    public static boolean effectActive;
    public static byte bonusState;
    public static int cursorFrame;
    public static int decel;
    public static byte coinCount;
    public static int autoSaveInterval = 80;
    public static int cameraX;
    public static byte[] unitKinds;
    public static byte[] entityRef;
    public static int[] entityX;
    public static int[] entityY;
    public static byte[] colorIndexes;
    public static boolean[] collisionFlags;
    public static byte[] cardLevels;
    public static byte[] cardUnits;
    public static byte[] entityHits;
    private static SoundPlayer soundPlayer;
    public int nextAction = -1;
    public int focusOffset;
    public boolean facingLeft;
    public static int lineHeight;

    public final void updateIdle() {
        if (this.endingActive) return;
        if (energy <= 0) {
            // With no energy left during action 22, the counter steps once per call. Step 1 queues
            // action 10; step 7 takes a life and restarts the counter.
            if (actionType == 22) {
                idleCounter2++;
                if (idleCounter2 == 7) {
                    idleCounter2 = 0;
                    loseLife(actionType);
                    return;
                }
                if (idleCounter2 == 1) {
                    nextAction = 10;
                    return;
                }
                return;
            } else if (actionType == 0 && actionTimer == 20) {
                loseLife(actionType);
                return;
            }
            return;
        }
        // With energy left, action 28 moves to state 8 after 33 calls. It shares idleCounter2 with
        // the action 22 branch, so it counts on from whatever that branch left.
        if (28 == actionType) {
            idleCounter2++;
            if (idleCounter2 == 33) {
                idleCounter2 = 0;
                changeState((byte) 8);
            }
        }
    }

    public final void loseLife(int actionCode) {
        livesLeft--;
        // Action 22 is left out because updateIdle already queued action 10 when its counter
        // reached 1.
        if (actionCode != 22) {
            nextAction = 10;
        }
        bridgeActive = false;
        chestOpened = false;
        cancelSelection();
        // At zero or fewer lives play ends with state 3 and the respawn below is skipped.
        if (livesLeft <= 0) {
            changeState((byte) 3);
            coinCount = 9;
            return;
        }
        loadAction((byte) 21);
        needsReset = true;
    }

    /**
     * Per-tick vertical motion. actionTimer is used as the hero's height, with 20 as the floor.
     */
    public final void updateMotion() {
        if (this.endingActive) {
            actionTimer = 20;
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
                // The landing test uses the height left by the previous tick and needs gridOffsetY
                // above 0. On landing, a kind 7 or 8 unit nearest the player is handled at once.
                if (actionTimer <= 20 && gridOffsetY > 0) {
                    actionTimer = 20;
                    loadAction((byte) 0);
                    if (nearestIndex[0] != -1
                            && (unitKinds[nearestIndex[0]] == 7
                            || unitKinds[nearestIndex[0]] == 8)) {
                        handleEntity(nearestIndex[0]);
                    }
                }
                gridOffsetY++;
                break;
        }
        // Actions 6, 7, 20 and 3 take their heights from the hitBoxes table, one entry per tick.
        // The index is clamped to the last entry, so that value repeats once the table runs out.
        // Action 3 also goes through the landing test above.
        if (actionType == 6 || actionType == 7 || actionType == 20 || actionType == 3) {
            actionTimer = hitBoxes[cooldown];
            cooldown++;
            if (cooldown >= hitBoxes.length) {
                cooldown = hitBoxes.length - 1;
            }
        } else {
            // Other actions move ballistically: height += dashSpeed, then dashSpeed -= decel. With
            // dashSpeed 12 and decel 3 the height changes by 12, 9, 6, 3, 0, -3 ... per tick.
            actionTimer += dashSpeed;
            dashSpeed -= decel;
        }
        // Only action 22 may go below the floor, and it drains 100 energy once the height is
        // negative. Every other action is snapped back to 20 with speed and deceleration zeroed.
        if (actionTimer < 20) {
            if (actionType == 22) {
                if (actionTimer < 0) {
                    loseEnergy(100);
                }
            } else {
                actionTimer = 20;
                decel = 0;
                dashSpeed = 0;
            }
        }
        // While the boss sequence runs (bonusCount2 == 0), drift from gravity is suspended.
        if (bonusCount2 == 0) {
            return;
        }
        playerPos += gravity;
        // After game over the player is held against mapWidth, using the same width and offset as
        // the wall stop in handleEntity.
        if (gameOver) {
            playerPos = mapWidth - SpriteLoader.getFrameWidth(hero, animFrame2) - SpriteLoader.getOffsetX(hero, animFrame2);
        }
    }

    /**
     * facing doubles as the id of the loaded slot image. flushQueuedMove must run before another
     * move is queued, or the earlier image never reaches clearSlotImage here.
     */
    public final void queueMove(byte move) {
        facing = move;
        loadSlotImage(move);
    }

    /**
     * When nothing is queued facing is -1, and clearSlotImage then receives -1; setupLevel calls
     * this unconditionally.
     */
    public final void flushQueuedMove() {
        clearSlotImage(facing);
        facing = -1;
    }

    /**
     * bonusCount2 of -1 means no scripted sequence; updateStage runs sequence code only while it
     * is 0 or more.
     */
    public final void clearPendingState() {
        bonusCount2 = -1;
    }

    public final void updateStage() {
        // bonusTimer2 holds an armed sequence id, or -1 for none, and starts once the player
        // passes bonusPoints. It is moved into bonusCount2 and disarmed, so it fires once. keyMenu
        // restarts at 0.
        if (bonusTimer2 != -1 && playerPos >= bonusPoints) {
            bonusPoints = 0;
            keyMenu = 0;
            bonusCount2 = bonusTimer2;
            bonusTimer2 = -1;
            if (bonusCount2 == 42) {
                loadAction((byte) 13);
                queueMove((byte) 11);
            } else if (bonusCount2 == 0) {
                // The facing at the start of the fight is saved so phase 10 can restore it after
                // the jumps flip it.
                isLocked = facingLeft;
                bossPhase = 0;
                addUnit((byte) 18, (byte) 0, animFrame + originX - 40, 20, (byte) 0);
                bossX = originX;
                if (stage == 6 && this.colCount == 4) {
                    // Each hit removes 10 and defeat is tested with an exact == 0, so these
                    // starting values must stay multiples of 10. Stage and colCount pairs not
                    // listed keep whatever bossHealthA already held.
                    bossHealthA = 60;
                } else if (stage == 8 && this.colCount == 7) {
                    bossHealthA = 60;
                } else if (stage == 8 && this.colCount == 21) {
                    bossHealthA = 80;
                }
                bossHealth = bossHealthA;
                stopAllSound();
            }
        }
        if (bonusCount2 >= 0) {
            if (bonusCount2 == 5) {
                keyMenu++;
                // Sequence 5 checks every 20 ticks, or at once when gameAction is 8. Only action
                // 12 with the cannon in state 3 fires the bomb, and the sequence does not end
                // here.
                if (keyMenu >= 20 || gameAction == 8) {
                    keyMenu = 0;
                    if (actionType == 12 && cardLevels[cannonUnit] == 3) {
                        loadAction((byte) 0);
                        initObject(cannonUnit, (byte) 23, (byte) 1);
                        selectUnit(bombUnit, playerPos, actionTimer, (byte) 0);
                    }
                }
            }
            if (bonusCount2 == 42) {
                keyMenu++;
                // Sequence 42 lasts exactly 20 ticks, then clears itself, unloads move 11 and
                // returns to action 0.
                if (keyMenu == 20) {
                    clearPendingState();
                    keyMenu = 0;
                    flushQueuedMove();
                    loadAction((byte) 0);
                }
            }
            if (bonusCount2 == 0) {
                bossX += 10;
                // Intro: wait 20 ticks, boss slides to the middle at 5 per tick, wait 20, boss
                // slides back to 40 short of the right edge. The player then walks to the middle,
                // waits 20 and walks back to 40 from the left edge.
                if (bossPhase == 0) {
                    keyMenu++;
                    if (keyMenu == 20) {
                        bossPhase = 1;
                        keyMenu = 0;
                    }
                } else if (bossPhase == 1) {
                    entityX[bossIndex] -= 5;
                    if (entityX[bossIndex] <= this.originX + animFrame / 2) {
                        entityX[bossIndex] = this.originX + animFrame / 2;
                        bossPhase = 2;
                        keyMenu = 0;
                    }
                } else if (bossPhase == 2) {
                    keyMenu++;
                    if (keyMenu == 20) {
                        keyMenu = 0;
                        bossPhase = 3;
                    }
                } else if (bossPhase == 3) {
                    entityX[bossIndex] += 5;
                    if (entityX[bossIndex] >= this.originX + animFrame - 40) {
                        entityX[bossIndex] = this.originX + animFrame - 40;
                        bossPhase = 4;
                    }
                } else if (bossPhase == 4) {
                    playerPos += 5;
                    if (playerPos >= this.originX + animFrame / 2) {
                        playerPos = this.originX + animFrame / 2;
                        bossPhase = 5;
                        keyMenu = 0;
                    }
                } else if (bossPhase == 5) {
                    keyMenu++;
                    if (keyMenu == 20) {
                        keyMenu = 0;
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
                    eventIndex = 6 + randomScaled(20);
                    bossPhase = 8;
                } else if (bossPhase == 8) {
                    // Each time waitTimer reaches eventIndex another enemy may spawn, but not
                    // while enemyCount is 3 or more. enemyCount drops when the player touches a
                    // kind 16 unit.
                    if (cardLevels[bossTarget] == 0) {
                        waitTimer++;
                        if (waitTimer >= eventIndex) {
                            waitTimer = 0;
                            if (stage == 6 && this.colCount == 4) {
                                eventIndex = 6 + randomScaled(20);
                            } else if (stage == 8 && this.colCount == 7) {
                                eventIndex = 6 + randomScaled(14);
                            } else if (stage == 8 && this.colCount == 21) {
                                eventIndex = 6 + randomScaled(12);
                            }
                            if (enemyCount < 3) {
                                initObject(bossTarget, (byte) 18, (byte) 1);
                            }
                        }
                    } else if (cardLevels[bossTarget] == 2) {
                        if (entityHits[bossTarget] > 4) {
                            bossPhase = 9;
                            initObject(bossTarget, (byte) 18, (byte) 4);
                            enemySpeed = (byte) 48;
                            // Horizontal step per tick of the boss jump is (animFrame - 80) / 16,
                            // with integer division. For animFrame 240 this is 10; anchor 3 takes
                            // a further 2 off.
                            lastHighlight = ((animFrame - 40) - 40) / 16;
                            if (this.anchor == 3) {
                                lastHighlight -= 2;
                            }
                        }
                    } else if (cardLevels[bossTarget] == 3) {
                        loadAction((byte) 19);
                        bossPhase = 10;
                        keyMenu = 0;
                    }
                    // The player walks right 5 per tick unless gameAction 8 starts action 8, the
                    // only action that damages the boss; action 7 pushes back 10. The position
                    // stays between 40 from the left edge and 40 short of the boss.
                    if (actionType == 0) {
                        if (gameAction == 8) {
                            loadAction((byte) 8);
                        } else {
                            playerPos += 5;
                        }
                    } else if (actionType == 7) {
                        playerPos -= 10;
                    }
                    if (playerPos > entityX[bossIndex] - 40) {
                        playerPos = entityX[bossIndex] - 40;
                    } else if (playerPos <= this.originX + 40) {
                        playerPos = this.originX + 40;
                    }
                } else if (bossPhase == 9) {
                    if (cardLevels[bossTarget] == 4) {
                        // Vertical speed starts at 48 and drops by 6 each tick (48, 42, 36 ...).
                        // The height rises, peaks and comes back to 20 on the 17th tick, when 48k
                        // - 3k(k-1) first reaches zero. With a step of 10 that jump carries the
                        // boss 170 pixels left.
                        entityY[bossIndex] += enemySpeed;
                        enemySpeed -= 6;
                        entityX[bossIndex] -= lastHighlight;
                        if (entityY[bossIndex] <= 20) {
                            entityY[bossIndex] = 20;
                            initObject(bossTarget, (byte) 18, (byte) 0);
                            this.facingLeft = !this.facingLeft;
                            // Mirror the player and the boss inside the area
                            playerPos = (this.originX + animFrame) - playerPos;
                            playerPos = this.originX + playerPos;
                            int temp = entityX[bossIndex] - this.originX;
                            entityX[bossIndex] = (this.originX + animFrame) - temp;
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
                    keyMenu++;
                    // If the jumps left the player facing the other way, the position is mirrored
                    // back before the saved facing returns. The return skips the other triggers
                    // this tick.
                    if (keyMenu == 10) {
                        keyMenu = 0;
                        playMenuSound(this.anchor);
                        loadAction((byte) 0);
                        clearUnit(bossIndex);
                        if (this.facingLeft != isLocked) {
                            playerPos = this.originX + ((this.originX + animFrame) - playerPos);
                        }
                        this.facingLeft = isLocked;
                        clearPendingState();
                        return;
                    }
                }
            }
        }
        // cursorFrame 0 means unset, so this fires only after a position is stored in it.
        if (effectActive && cursorFrame != 0 && playerPos >= cursorFrame) {
            bonusState = 2;
        }
        // bonusPoints 0 means no position trigger. Each trigger below clears it when it fires,
        // which also disarms the others that share it.
        if (bridgeActive && stage == 4 && this.colCount == 3
                && bonusPoints != 0 && playerPos >= bonusPoints) {
            bridgeActive = false;
            loadAction((byte) 18);
            playerPos += 10;
            addUnit((byte) 22, (byte) 44, bonusPoints - 10, actionTimer, (byte) 1);
            hitState = 0;
            bonusPoints = 0;
        }
        // The chest opens once; chestOpened is reset by loseLife and is required by the stage 8
        // ending below.
        if (!this.chestOpened && stage == 6 && this.colCount == 4 && bonusPoints != 0 && playerPos >= bonusPoints) {
            cancelSelection();
            selectUnit(chestUnit, playerPos, actionTimer, (byte) 0);
            initObject(colorIndexes[chestUnit], (byte) 19, (byte) 0);
            activeFlags[colorIndexes[chestUnit]] = true;
            this.chestOpened = true;
            bonusPoints = 0;
        }
        if (this.chestOpened && !this.endingActive && stage == 8 && this.colCount == 1
                && bonusPoints != 0 && playerPos >= bonusPoints) {
            bonusPoints = 0;
            this.endingActive = true;
            endingStep = 0;
            dangerSlot = endingTarget;
            selectClearEnding();
        }
        // Ending script: the unit slides right 9 per tick to x 190, which does not include
        // originX, then waits 10, 10 and 15 ticks before action 0 returns.
        if (this.endingActive) {
            if (endingStep == 0) {
                entityX[dangerSlot] += 9;
                if (entityX[dangerSlot] >= 190) {
                    entityX[dangerSlot] = 190;
                    endingStep = (byte) 1;
                    activeFlags[colorIndexes[dangerSlot]] = false;
                    initObject(colorIndexes[dangerSlot], (byte) 19, (byte) 0);
                    keyMenu = 0;
                }
            } else if (endingStep == 1) {
                keyMenu++;
                if (keyMenu == 10) {
                    keyMenu = 0;
                    initObject(colorIndexes[dangerSlot], (byte) 19, (byte) 1);
                    endingStep = (byte) 2;
                }
            } else if (endingStep == 2) {
                keyMenu++;
                if (keyMenu == 10) {
                    keyMenu = 0;
                    initObject(colorIndexes[dangerSlot], (byte) 19, (byte) 0);
                    loadAction((byte) 18);
                    endingStep = (byte) 3;
                }
            } else if (endingStep == 3) {
                keyMenu++;
                if (keyMenu == 15) {
                    this.endingActive = false;
                    dangerSlot = -1;
                    keyMenu = 0;
                    endingStep = (byte) 0;
                    loadAction((byte) 0);
                }
            }
        }
        // This exit fires only while the player is at floor height 20.
        if (stage == 9 && this.colCount == 3 && bonusPoints != 0
                && playerPos >= bonusPoints && actionTimer == 20) {
            bonusPoints = 0;
            changeState((byte) 6);
        }
    }

    /**
     * All tables are cleared before decodeFrame runs, and parseFrameHeader runs only after it.
     */
    public final void startLevel(int level, int subLevel) {
        resetCards();
        resetUnits();
        resetEffects();
        clearDecodedData();
        decodeFrame(level, subLevel);
        parseFrameHeader();
    }

    public final void setupLevel(int stageId, int subLevel, boolean teaching) {
        playerPos = 0;
        originX = 0;
        this.needsReset = true;
        specialStage = false;
        if (stageId == 6 && subLevel < 4) {
            specialStage = true;
        }
        animFrame = screenWidth;
        this.areaHeight = screenHeight;
        // Width and height swap when the view is rotated
        if (this.anchor == 1 || this.anchor == 3) {
            animFrame = screenHeight;
            this.areaHeight = screenWidth;
        }
        bonusPoints = 0;
        cursorFrame = 0;
        bonusTimer2 = -1;
        bonusCount2 = -1;
        playMenuSound(this.anchor);
        flushQueuedMove();
        cameraX = -1;
        autoSaveInterval = 80;
        // mapWidth stays at focusOffset until a kind 9 or 17 unit is touched and sets it to that
        // unit's x.
        mapWidth = this.focusOffset;
    }

    public final void paintBackground() {
        int bgColor = colorForIndex(this.anchor);
        Painter.fillRectColor(screenGraphics, 0, 0, screenWidth, screenHeight, bgColor);
        int index = 0;
        if (drawState == 2) {
            for (int i = 0; i < livesLeft; i++) {
                int imgX = rotateX(20 + (i * lineHeight), this.areaHeight - 20, this.anchor);
                int imgY = rotateY(20 + (i * lineHeight), this.areaHeight - 20, this.anchor);
                // The literal 3 is Graphics.HCENTER | Graphics.VCENTER, so each icon is centred on
                // its rotated point.
                screenGraphics.drawImage(buttonImage, imgX, imgY, 3);
            }

            int iconWidth = scaleDp(48);
            int imgX = rotateX((animFrame - iconWidth), (this.areaHeight - 20) - lineHeight, this.anchor);
            int imgY = rotateY((animFrame - iconWidth), (this.areaHeight - 20) - lineHeight, this.anchor);
            screenGraphics.drawImage(cursorImage, imgX, imgY, 3);
        }
    }

    public final void findNearestTargets() {
        int unusedA = 0;
        int unusedB = 0;
        // Sentinel 1000: units 1000 or more pixels away never qualify. Distance is horizontal
        // only.
        for (int i = 0; i < 3; i++) {
            nearestIndex[i] = -1;
            nearestDist[i] = 1000;
        }
        // Keep the three entities closest to the player, nearest first
        for (int i = 0; i < 12; i++) {
            if (unitKinds[i] != -1 && !collisionFlags[i]) {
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
        int heroW = SpriteLoader.getSrcW(hero, animFrame2);
        int heroH = SpriteLoader.getSrcH(hero, animFrame2);
        int heroX = playerPos + SpriteLoader.getSrcX(hero, animFrame2);
        // The hero box hangs upward from actionTimer: its top is actionTimer + srcY - height.
        int heroY = (actionTimer + SpriteLoader.getSrcY(hero, animFrame2)) - heroH;
        // During the boss sequence only kinds 18 and 16 interact.
        if (bonusCount2 == 0 && unitKinds[index] != 18 && unitKinds[index] != 16) {
            return;
        }
        if (unitKinds[index] == 9) {
            // Kind 9 stops the player just before it. Under the effect it ends the level.
            // Otherwise the first contact sets busy and drains 20 energy; a contact while busy or
            // in action 20 ends the level.
            mapWidth = entityX[index];
            if (playerPos >= entityX[index] - SpriteLoader.getFrameWidth(hero, animFrame2) - SpriteLoader.getOffsetX(hero, animFrame2)) {
                playerPos = entityX[index] - SpriteLoader.getFrameWidth(hero, animFrame2) - SpriteLoader.getOffsetX(hero, animFrame2);
                if (effectActive) {
                    gameOver = true;
                    addDistance(50);
                    return;
                }
                if (busy || actionType == 20) {
                    if (soundEnabled) {
                        soundPlayer.stopSecondary();
                        soundPlayer.playOnce(7);
                    }
                    // Blocks the calling thread for 500 ms; nothing else on that thread advances
                    // meanwhile.
                    try { Thread.sleep(500L); } catch (Exception ex) {}
                    // Points are granted only when this was reached through action 20 rather than
                    // a repeat contact.
                    if (!busy) {
                        addDistance(50);
                    }
                    gameOver = true;
                    return;
                }
                busy = true;
                loadAction((byte) 7);
                loseEnergy(20);
                return;
            }
            return;
        }
        // Kind 17 always ends the level with 50 points once the player reaches it.
        if (unitKinds[index] == 17) {
            mapWidth = entityX[index];
            if (playerPos >= entityX[index] - SpriteLoader.getFrameWidth(hero, animFrame2) - SpriteLoader.getOffsetX(hero, animFrame2)) {
                playerPos = entityX[index] - SpriteLoader.getFrameWidth(hero, animFrame2) - SpriteLoader.getOffsetX(hero, animFrame2);
                addDistance(50);
                gameOver = true;
                return;
            }
            return;
        }
        int targetW;
        int targetH;
        int targetX;
        int targetY;
        // Kinds 18 and up use the boss frame that cardUnits picks for the color index; kinds 7 and
        // 8 use fixed 50x5 and 90x5 boxes centred on their x.
        if (unitKinds[index] >= 18) {
            byte colorIdx = colorIndexes[index];
            byte unitIdx = cardUnits[colorIdx];
            targetW = SpriteLoader.getSrcW(bossSprite, unitIdx);
            targetH = SpriteLoader.getSrcH(bossSprite, unitIdx);
            targetX = entityX[index] + SpriteLoader.getSrcX(bossSprite, unitIdx);
            targetY = (entityY[index] + targetH) - SpriteLoader.getSrcY(bossSprite, unitIdx);
        } else {
            byte refIdx = entityRef[index];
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
                targetW = SpriteLoader.getSrcW(effectAtlas, refIdx);
                targetH = SpriteLoader.getSrcH(effectAtlas, refIdx);
                targetX = entityX[index] + SpriteLoader.getSrcX(effectAtlas, refIdx);
                targetY = (entityY[index] + SpriteLoader.getSrcY(effectAtlas, refIdx)) - targetH;
            }
        }
        if (rectsIntersect(heroX, heroY, heroW, heroH, targetX, targetY,
                targetW, targetH)) {
            // Outside the effect bonusDelay is zeroed on every contact, so it only builds up while
            // effectActive is set. Hazards touched during the effect pay it out instead of doing
            // damage.
            if (!effectActive) {
                bonusDelay = 0;
            }
            // While bonusTimer is positive, kinds 1 to 8, 15 and 16 are ignored.
            if (bonusTimer > 0) {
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
            byte colorIdx = colorIndexes[index];
            switch (unitKinds[index]) {
                case 0:
                    clearUnit(index);
                    addEnergy(20);
                    return;
                case 1:
                    if (effectActive) {
                        addDistance(bonusDelay);
                        bonusDelay = 0;
                        return;
                    }
                    if (bonusTimer == 0) {
                        loadAction((byte) 6);
                        loseEnergy(20);
                        return;
                    }
                    return;
                case 2:
                    if (effectActive) {
                        addDistance(bonusDelay);
                        bonusDelay = 0;
                        return;
                    } else {
                        loadAction((byte) 7);
                        loseEnergy(20);
                        return;
                    }
                case 3:
                    if (effectActive) {
                        addDistance(bonusDelay);
                        bonusDelay = 0;
                        return;
                    } else {
                        loadAction((byte) 7);
                        loseEnergy(20);
                        return;
                    }
                case 4:
                    if (effectActive) {
                        addDistance(bonusDelay);
                        bonusDelay = 0;
                        return;
                    } else {
                        loadAction((byte) 6);
                        loseEnergy(20);
                        return;
                    }
                case 5:
                case 6:
                    if (effectActive) {
                        addDistance(bonusDelay);
                        bonusDelay = 0;
                        return;
                    } else {
                        loadAction((byte) 7);
                        loseEnergy(20);
                        return;
                    }
                case 7:
                case 8:
                    if (effectActive) {
                        addDistance(bonusDelay);
                        bonusDelay = 0;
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
                    addEffect(entityX[index], entityY[index], (byte) 20);
                    return;
                case 11:
                    clearUnit(index);
                    addDistance(40);
                    addEffect(entityX[index], entityY[index], (byte) 40);
                    return;
                case 12:
                    clearUnit(index);
                    addDistance(60);
                    addEffect(entityX[index], entityY[index], (byte) 60);
                    return;
                case 13:
                    clearUnit(index);
                    addEnergy(100);
                    return;
                case 14:
                    clearUnit(index);
                    startRound();
                    return;
                case 15:
                    if (effectActive) {
                        addDistance(bonusDelay);
                        bonusDelay = 0;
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
                    // energy unless the boss is in state 2 or 3 or bonusTimer is running.
                    if (actionType == 8) {
                        if (cardLevels[colorIdx] == 0 || cardLevels[colorIdx] == 1) {
                            bossHealthA -= 10;
                            if (bossHealthA == 0) {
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
                    if (cardLevels[colorIdx] != 3 && cardLevels[colorIdx] != 2 && bonusTimer == 0) {
                        loadAction((byte) 7);
                        loseEnergy(21);
                        return;
                    }
                    return;
                case 19:
                    if (cardLevels[colorIdx] != 2) {
                        if (effectActive || actionType == 9) {
                            initObject(colorIdx, (byte) 19, (byte) 2);
                            addDistance(60);
                            return;
                        } else if (bonusTimer == 0) {
                            loadAction((byte) 7);
                            loseEnergy(33);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 20:
                    if (cardLevels[colorIdx] != 3) {
                        if (effectActive || actionType == 10 || actionType == 11) {
                            initObject(colorIdx, (byte) 20, (byte) 3);
                            addDistance(30);
                            return;
                        } else if (bonusTimer == 0) {
                            loadAction((byte) 6);
                            loseEnergy(25);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 21:
                    if (cardLevels[colorIdx] == 0) {
                        if (effectActive || actionType == 17 || actionType == 16) {
                            initObject(colorIdx, (byte) 21, (byte) 1);
                            addDistance(30);
                            return;
                        } else if (bonusTimer == 0) {
                            loadAction((byte) 6);
                            loseEnergy(25);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 22:
                    if (cardLevels[colorIdx] == 2) {
                        clearUnit(index);
                        this.bridgeActive = true;
                        loadAction((byte) 0);
                        return;
                    }
                    return;
                case 23:
                    // On stage 2 the cannon loads action 12 only when endingTarget is -1, and
                    // sequence 5 fires it later. On stage 9 it fires the bomb at once.
                    if (cardLevels[cannonUnit] == 0) {
                        if (stage == 2) {
                            if (endingTarget == -1) {
                                loadAction((byte) 12);
                                initObject(cannonUnit, (byte) 23, (byte) 3);
                                return;
                            }
                            return;
                        } else if (stage == 9) {
                            initObject(cannonUnit, (byte) 23, (byte) 1);
                            selectUnit(bombUnit, playerPos, actionTimer, (byte) 0);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 24:
                    if (!leverUsed && cardLevels[colorIdx] == 0) {
                        leverUsed = true;
                        attackPhase = 0;
                        loadAction((byte) 14);
                        initObject(colorIdx, (byte) 24, (byte) 1);
                        jumpTimer = 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
