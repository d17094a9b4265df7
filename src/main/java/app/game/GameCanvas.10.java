package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the game scene. Object, animation and popup state lives in static parallel
 * arrays indexed by slot: 12 object slots, 8 animation slots and 5 popup slots, with -1 marking a
 * free entry.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private static long lastFrameTime = 0L;
  public int orangeColor = 16752640;
  public int blueColor = 41215;
  public int magentaColor = 12583040;
  private int[] offsetTable = { 42, 52, 54, 42, 35 };
  private Image[] imagePair = new Image[2];
  public static byte iconOffsetX = -9;
  public static byte iconOffsetY = -18;
  public static GameCanvas instance;
  public static int screenWidth;
  public static int screenHeight;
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
  public int scrollX;
  public int state;
  public int rotation;
  public int subState;
  public int frameCounter;
  public int viewWidth;
  public int viewHeight;
  public int progress;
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
  public SpriteSheet animSheet;
  public SpriteSheet objectSheet;
  public static boolean[] animHighlighted;
  public static Image gaugeIcon;
  public static Image[] digitImages = new Image[10];
  public static Image[] iconImages;
  public static int playerX;
  public static int playerY;
  public static int gaugePercent;
  public static int playerFrame;
  public static int bonusCount;
  public static int comboCount;
  public static int hitCount;
  public static int missCount;
  public static int lifeCount;
  public static int levelNumber;
  public static int score;
  public static int timeLeft;
  public static int targetX;
  public static int targetY;
  public static int cameraX;
  public static int cameraY;
  public static int bestScore;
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
  public static byte[][] animData;
  public static byte[] animStep;
  public static byte[] animFrame;
  public static byte[] animTimer;
  public static byte[] animDelay;
  public static int[] popupX;
  public static int[] popupY;
  public static byte[] popupAge;
  public static byte[] popupValue;
  public int[] layoutValues;
  public boolean mirrored;
  private static int[] layoutOffsets;

  public final void drawObjects(Graphics g)
  {
    if (state == 4 && subState == 3) {
      drawPlatform(g, layoutValues[10] - scaled(10), 20, 56);
    }
    for (int slot = 0; slot < 12; slot++) {
      // Objects are hidden in states 6/4, 8/7 and 8/21 unless overlayTimer is running. Types 18
      // and 16 are always drawn.
      if (objectType[slot] != -1 && ((state != 6 || subState != 4) && (state != 8 || subState != 7) && (state != 8 || subState != 21) || overlayTimer != 0
          || objectType[slot] == 18 || objectType[slot] == 16)) {
        int mode = this.drawMode;
        // Types 18 and up are animated and draw from animSheet through their animation slot. Lower
        // types draw a fixed frame from objectSheet.
        if (objectType[slot] >= 18) {
          byte anim = objectAnim[slot];
          byte frame = animFrame[anim];
          // Type 24 in animation state 1 and type 23 in state 3 are not drawn. Type 18 in state 2
          // is drawn only on even frames, so it blinks.
          if ((objectType[slot] != 24 || animState[anim] != 1) && (objectType[slot] != 23 || animState[anim] != 3)
              && (objectType[slot] != 18 || animState[anim] != 2 || frameCounter % 2 != 0)) {
            if (objectType[slot] == 22 && animState[anim] == 1) {
              // This writes back to the object's position during drawing, so the object stays at y
              // 15 after this frame.
              objectY[slot] = 15;
            }
            if (animHighlighted[anim]) {
              mode = highlightMode(rotation, !mirrored);
            }
            // The screen anchor is computed before drawing so the icons below can be placed
            // relative to the sprite.
            int x = spriteScreenX(objectX[slot], objectY[slot] + layoutOffsets[10], (byte) SpriteData.anchorX(animSheet, frame), (byte) SpriteData.anchorY(animSheet, frame), rotation, mirrored);
            int y = spriteScreenY(objectX[slot], objectY[slot] + layoutOffsets[10], (byte) SpriteData.anchorX(animSheet, frame), (byte) SpriteData.anchorY(animSheet, frame), rotation, mirrored);
            drawSprite(animSheet, objectX[slot], objectY[slot], frame, rotation, mirrored, mode);
            if (objectType[slot] == 19 && animState[anim] == 2 && frameCounter % 2 == 0) {
              drawSprite(animSheet, objectX[slot], objectY[slot], 14, rotation, mirrored, mode);
            }
            if (objectType[slot] == 18 && overlayTimer == 0) {
              if (mainPhase == 2) {
                if (state == 6 && subState == 4) {
                  g.drawImage(iconImages[10], x - 7, y + 2, imageAnchor(rotation, mirrored));
                } else if (state == 8 && subState == 7) {
                  g.drawImage(iconImages[10], x - 7, y + 2, imageAnchor(rotation, mirrored));
                } else if (state == 8 && subState == 21) {
                  g.drawImage(iconImages[5], x + 7, y + 2, imageAnchor(rotation, mirrored));
                }
              }
              if (mainPhase >= 7) {
                // health bar below the main object
                drawBox(g, objectX[slot] - 19, objectY[slot] + 30, 38, 6, 0, rotation, mirrored, false);
                int barWidth;
                // Integer division happens first. With max health 10 and health 7: 3800/10 = 380,
                // *7 = 2660, /100 = 26. mainMaxHealth must be nonzero. The clamp to 36 keeps the
                // fill inside the 38-wide outline with a 1-pixel margin.
                if ((barWidth = 3800 / mainMaxHealth * mainHealth / 100) > 36) {
                  barWidth = 36;
                }
                drawBox(g, objectX[slot] - 19 + 1, objectY[slot] + 30 - 1, barWidth, 4, 16777215, rotation, mirrored, true);
              }
            }
          }
        } else {
          // Frame -1 marks types with no sprite. Types 7 and 8 draw as platforms, and types 9 and
          // 17 draw as flags.
          if (objectFrame[slot] == -1) {
            if (objectType[slot] != 7 && objectType[slot] != 8) {
              if (objectType[slot] == 9 || objectType[slot] == 17) {
                drawFlag(g, objectX[slot], mirrored);
              }
            } else {
              int width = 56;
              if (objectType[slot] == 8) {
                width = 96;
              }
              drawPlatform(g, objectX[slot], objectY[slot], width);
            }
          } else {
            byte frame = objectFrame[slot];
            drawSprite(objectSheet, objectX[slot], objectY[slot], frame, rotation, mirrored, mode);
          }
          if (state == 0 && objectType[slot] != 0 && objectType[slot] != 10) {
            // marker icon above the object, bobbing with the frame counter
            int markerOffset = 20;
            if (objectType[slot] == 1) {
              markerOffset = 19;
            } else if (objectType[slot] == 2) {
              markerOffset = 19;
            } else if (objectType[slot] == 3) {
              markerOffset = 25;
            } else if (objectType[slot] == 9) {
              markerOffset = 40;
            } else if (objectType[slot] == 7) {
              markerOffset = 30;
            } else if (objectType[slot] == 8) {
              markerOffset = 40;
            }
            // The marker's height cycles through 25, 26 and 27, one step per frame.
            int x = spriteScreenX(objectX[slot] - scaled(markerOffset), 25 + frameCounter % 3, iconOffsetX, iconOffsetY, rotation, mirrored);
            int y = spriteScreenY(objectX[slot] - scaled(markerOffset), 25 + frameCounter % 3, iconOffsetX, iconOffsetY, rotation, mirrored);
            g.drawImage(iconImages[12], x, y, imageAnchor(rotation, mirrored));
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
    int outerX1 = toScreenX(x - width / 2 - 5, y, rotation, mirrored);
    int outerX2 = toScreenX(x + width / 2 + 5, y, rotation, mirrored);
    int outerY1 = toScreenY(x - width / 2 - 5, y, rotation, mirrored);
    int outerY2 = toScreenY(x + width / 2 + 5, y, rotation, mirrored);
    int lineX1 = lineX(outerX1, rotation);
    int lineX2 = lineX(outerX2, rotation);
    GraphicsUtil.drawLine(g, lineX1, lineY(outerY1, rotation), lineX2, lineY(outerY2, rotation), 0);
    int innerX1 = toScreenX(x - width / 2, y, rotation, mirrored);
    int innerX2 = toScreenX(x + width / 2, y, rotation, mirrored);
    int innerY1 = toScreenY(x - width / 2, y, rotation, mirrored);
    int innerY2 = toScreenY(x + width / 2, y, rotation, mirrored);
    int innerLineX1 = lineX(innerX1, rotation);
    int innerLineX2 = lineX(innerX2, rotation);
    GraphicsUtil.drawLine(g, innerLineX1, lineY(innerY1, rotation), innerLineX2, lineY(innerY2, rotation), lineColor(rotation));
  }

  public final void drawScoreGauge(Graphics g)
  {
    // At 50 percent the bar is 35 pixels long. Values above 100 would make it longer than 70.
    int barLength = 70 * gaugePercent / 100;
    int iconSize;
    if (0 != rotation && 2 != rotation) {
      iconSize = 16 + gaugeIcon.getHeight() / 2;
    } else {
      iconSize = 16 + gaugeIcon.getWidth() / 2;
    }
    int barX = rotateX(viewWidth - 70 - iconSize, viewHeight - 8 - 32, rotation);
    int barY = rotateY(viewWidth - 70 - iconSize, viewHeight - 8 - 32, rotation);
    int barWidth = barLength;
    int barHeight = 8;
    // Rotations 1 and 3 draw the bar vertically, so width and height swap. Rotations 2 and 3 shift
    // the origin so the bar still extends away from the same corner.
    if (rotation == 1) {
      barY -= barWidth;
      barWidth = 8;
      barHeight = barLength;
    } else if (rotation == 2) {
      barX -= barLength;
      barY -= 8;
    } else if (rotation == 3) {
      barX -= 8;
      barWidth = 8;
      barHeight = barLength;
    }
    GraphicsUtil.fillRect(g, barX, barY, barWidth, barHeight, 0);
    // A score above the best is drawn in style 1, otherwise in style 0.
    if (score > bestScore) {
      drawNumber(g, viewWidth - 53, viewHeight - 28, score, rotation, false, false, 1);
      return;
    }
    drawNumber(g, viewWidth - 53, viewHeight - 28, score, rotation, false, false, 0);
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
      GraphicsUtil.fillRect(g, boxX, boxY, boxWidth, boxHeight, color);
      return;
    }
    GraphicsUtil.drawRect(g, boxX, boxY, boxWidth, boxHeight, color);
  }

  public final void drawFlag(Graphics g, int x, boolean mirror)
  {
    int side;
    // The flag is drawn on the side one quarter turn past the current rotation, wrapping from 3
    // back to 0.
    if ((side = rotation + 1) > 3) {
      side = 0;
    }
    int pos = scrollX + viewWidth - x;
    if (mirror) {
      pos = viewWidth - pos;
    }
    drawMarker(g, 10, pos, 0, side, false);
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
    GraphicsUtil.drawLine(g, startX, startY, endX, endY, lineColor(rotation));
    int length = scaled(10);
    int rightX1 = toScreenX(x, 20, rotation, mirrored);
    int rightX2 = toScreenX(x + length, 20, rotation, mirrored);
    int rightY1 = toScreenY(x, 20, rotation, mirrored);
    int rightY2 = toScreenY(x + length, 20, rotation, mirrored);
    int rightLineX1 = lineX(rightX1, rotation);
    int rightLineX2 = lineX(rightX2, rotation);
    GraphicsUtil.drawLine(g, rightLineX1, lineY(rightY1, rotation), rightLineX2, lineY(rightY2, rotation), lineColor(rotation));
    int leftX1 = toScreenX(x - 10, 20, rotation, mirrored);
    int leftX2 = toScreenX(x, 20, rotation, mirrored);
    int leftY1 = toScreenY(x - 10, 20, rotation, mirrored);
    int leftY2 = toScreenY(x, 20, rotation, mirrored);
    int leftLineX1 = lineX(leftX1, rotation);
    int leftLineX2 = lineX(leftX2, rotation);
    GraphicsUtil.drawLine(g, leftLineX1, lineY(leftY1, rotation), leftLineX2, lineY(leftY2, rotation), 0);
    int upX1 = toScreenX(x, 30, rotation, mirrored);
    int upX2 = toScreenX(x, 20, rotation, mirrored);
    int upY1 = toScreenY(x, 30, rotation, mirrored);
    int upY2 = toScreenY(x, 20, rotation, mirrored);
    // The rotation is one step further here because this segment is perpendicular to the other
    // two.
    int upLineX1 = lineX(upX1, rotation + 1);
    int upLineX2 = lineX(upX2, rotation + 1);
    GraphicsUtil.drawLine(g, upLineX1, lineY(upY1, rotation + 1), upLineX2, lineY(upY2, rotation + 1), 0);
  }

  public final void initObjects()
  {
    objectType = new byte[12];
    objectX = new int[12];
    objectY = new int[12];
    objectFrame = new byte[12];
    objectAnim = new byte[12];
    objectParam = new byte[12];
    objectFollowed = new boolean[12];
    // The followed object is kept, so it survives a reset of the other slots.
    clearObjects();
  }

  public final void clearObjects()
  {
    for (int slot = 0; slot < 12; slot++) {
      if (slot != followedObject) {
        removeObject(slot);
      }
    }
    // The count is reset even though the followed slot stays occupied.
    objectCount = 0;
  }

  public final void removeObject(int slot)
  {
    // A negative slot, such as -1 from findObject or addObject, is ignored. Removing an object
    // also frees its animation slot.
    if (slot >= 0) {
      objectType[slot] = -1;
      objectParam[slot] = -1;
      if (objectAnim[slot] != -1) {
        removeAnim(objectAnim[slot]);
      }
      objectAnim[slot] = -1;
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
        drawNumber(g, popupX[i], popupY[i], popupValue[i], rotation, mirrored, true, 0);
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
    GraphicsUtil.drawImage(g, 0, 0, bufferImage);
    drawOverlay(g);
  }

  public final void render()
  {
    // The HUD is drawn only with no overlay. finishFrame runs every call, even when nothing was
    // repainted.
    if (needsRepaint()) {
      drawBackground(bufferGraphics);
      drawScene(bufferGraphics);
      if (overlayMode == 0) {
        drawHud(bufferGraphics);
      }
      present();
      screenPainted = true;
    }
    finishFrame();
  }

  public final void startTransition()
  {
    transitionActive = true;
    transitionStep = 0;
    startTimer(100);
  }

  public final void initAnims()
  {
    animKind = new byte[8];
    animState = new byte[8];
    animSequence = new byte[8][];
    animData = new byte[8][];
    animStep = new byte[8];
    animFrame = new byte[8];
    animDelay = new byte[8];
    animHighlighted = new boolean[8];
    animTimer = new byte[8];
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
    animKind[anim] = -1;
    animStep[anim] = 0;
    animTimer[anim] = 0;
  }

  /**
   * Returns the new slot, or -1 for type -1. A free object slot must exist, and for types 18 and
   * up a free animation slot as well, or the -1 index throws. Types 23, 19 and 18 record their
   * slots in the static fields for direct access.
   */
  public final int addObject(byte type, byte param, int x, int y, byte animParam)
  {
    if (type == -1) {
      return -1;
    }
    int slot = freeObjectSlot();
    objectType[slot] = type;
    objectX[slot] = x;
    objectY[slot] = y;
    objectParam[slot] = param;
    if (type >= 18) {
      // animated objects get their own animation slot
      int anim = freeAnimSlot();
      objectAnim[slot] = (byte) anim;
      animKind[anim] = type;
      animSequence[anim] = null;
      setAnim(anim, type, animParam);
      if (type == 23) {
        specialObjectSlot = (byte) slot;
        specialAnimSlot = (byte) anim;
      } else if (type == 19) {
        secondaryObjectSlot = (byte) slot;
      } else if (type == 18) {
        mainObjectSlot = (byte) slot;
        mainAnimSlot = (byte) anim;
      }
      animHighlighted[anim] = false;
    } else {
      // For types below 18, typeFrames must already be filled.
      objectFrame[slot] = typeFrames[type];
    }
    return slot;
  }

  public final int freeObjectSlot()
  {
    for (int slot = 0; slot < 12; slot++) {
      if (objectType[slot] == -1) {
        return slot;
      }
    }
    return -1;
  }

  public final int freeAnimSlot()
  {
    for (int anim = 0; anim < 8; anim++) {
      if (animKind[anim] == -1) {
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
  public final void startFollowing(byte slot, int x, int y, byte frame)
  {
    followedObject = slot;
    followedAnim = objectAnim[slot];
    for (int i = 0; i < 3; i++) {
      trailX[i] = x;
      trailY[i] = y;
      trailFrame[i] = frame;
    }
    lastTrailFrame = frame;
    objectFollowed[slot] = true;
  }

  public final void removeFollowed()
  {
    if (followedObject != -1) {
      removeObject(followedObject);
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
    objectX[followedObject] = trailX[0];
    objectY[followedObject] = trailY[0];
    byte frame;
    // The animation changes only when the trailed frame changes, so it does not restart on every
    // update. Player frames 3 and 26 select animation 2, and all other frames select animation 1.
    if ((frame = trailFrame[0]) != lastTrailFrame && objectType[followedObject] == 23) {
      if (frame != 3 && frame != 26) {
        setAnim(followedAnim, (byte) 23, (byte) 1);
      } else {
        setAnim(followedAnim, (byte) 23, (byte) 2);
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
    trailX[2] = playerX;
    trailY[2] = playerY;
    trailFrame[2] = (byte) playerFrame;
  }

  public final int findObject(int type)
  {
    for (int slot = 0; slot < 12; slot++) {
      // Free slots hold -1, so looking up type -1 never returns a free slot.
      if (objectType[slot] >= 0 && objectType[slot] == type) {
        return slot;
      }
    }
    return -1;
  }

  public final void advance()
  {
    progress += 10;
  }
}
