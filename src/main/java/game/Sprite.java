/*
 * Moves, collides, animates and draws one game object on a scrolling tile map. The player and
 * enemies, pickups and projectiles all use it and are told apart by enemyType, where 99 is the
 * player. Each tick update moves the object, tests it against the map through checkCollision and
 * tileAt, and reacts to contact with game.player. animate then picks the next frame from
 * game.animations and game.frames, and draw paints it. State 99 marks an object as gone: update,
 * animate and draw all skip it, and dispose sets it.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    public int spriteSet = 0;
    /**
     * Indices into game.images, one per image slot. -1 means the slot was cleared, and animate
     * reloads it from the bundle path plus the slot number when it is next shown.
     */
    private byte[] imageIds;
    public int enemyType;
    public int nextType = -1;
    /**
     * checkCollision also uses this as the probe direction when moveDir is -1, with 1 meaning
     * right.
     */
    public byte facing;
    /**
     * Together with enemyType, selects the animation row through animationIndex. State 1 plays a
     * one-shot animation.
     */
    public byte state;
    public byte prevState;
    public boolean airborne;
    public boolean loopAnimation = true;
    /**
     * Set by checkCollision. For non-player objects it counts the missing support tiles (0 to 2)
     * below the spot just ahead. For the player it is 1 after snapping against a special wall
     * tile.
     */
    public byte edgeCount = 0;
    public int frameCount = 0;
    public int frameIndex = 0;
    public byte steerDir = -1;
    public int frameId = 0;
    /**
     * Milliseconds the current frame stays on screen, taken from the low 16 bits of the animation
     * entry.
     */
    private int frameDelay = 0;
    private long lastFrameTime = 0L;
    private short srcX;
    private short srcY;
    public byte width;
    public byte height;
    public byte imageSlot;
    // positions and speeds are 16.16 fixed point
    public int xPos;
    public int yPos;
    public int speedX = 0;
    public int speedY = 0;
    public int accelX = 0;
    /**
     * Subtracted from the per-tick gravity of 65536 in move. stopVertical sets it to 65536 so a
     * grounded object does not fall, and a floor probe that finds nothing resets it to 0.
     */
    public int lift = 0;
    /**
     * 1 moves right and 0 moves left. It is -1 after stopHorizontal, and checkCollision then falls
     * back to facing.
     */
    public byte moveDir = 0;
    public int maxSpeedX = 0;
    public int maxSpeedY = 0;
    public int knockback = 0;
    public TileLayer currentLevel = null;
    private String bundle = null;
    private byte imageCount = 1;
    private boolean singleSheet = false;
    public BonkGame game = null;
    /**
     * For enemy type 10, counts from 0 to 60 while the player is in range and then wraps to 0.
     */
    private int fireTimer = 0;
    /**
     * Set when the player lands on a type 0 object, so that onAnimationEnd turns the object into
     * nextType.
     */
    private boolean bounced = false;

    /**
     * dispose runs first and clears game, so the owner is stored again afterwards. State goes back
     * to 0 because dispose left it at 99.
     */
    public final void useSingleImage(BonkGame owner) {
        dispose();
        game = owner;
        imageIds = new byte[1];
        imageCount = 1;
        imageIds[0] = game.loadImage("/b16");
        singleSheet = true;
        state = 0;
    }

    public Sprite(BonkGame owner) {
        game = owner;
        loadSprites();
    }

    public final void loadSprites() {
        facing = 1;
        // reset clears every motion and animation field and returns the set index, which chooses
        // the image count and the bundle path.
        byte type = reset();
        game.loadBundle(type);
        switch (type) {
            case 0:
                imageCount = 5;
                singleSheet = true;
                break;
            case 1:
                imageCount = 18;
                break;
            case 2:
                imageCount = 16;
                break;
            case 3:
                imageCount = 3;
                break;
            default:
                break;
        }
        spriteSet = type;
        bundle = BonkGame.bundlePaths[type];
        imageIds = new byte[imageCount];
        // Image names are the bundle path followed by the index. Skipped indices keep 0 in
        // imageIds.
        for (int i = 0; i < imageCount; i++) {
            // some sets have no image at these indices
            if (type != 1 || i < 7 || i > 9) {
                if (type != 2 || (i != 0 && i != 5))
                    imageIds[i] = game.loadImage(new StringBuffer().append(bundle).append(i).toString());
            }
        }
    }

    /**
     * Horizontally this uses the screen position. Vertically it tests the top edge, raised by
     * height minus 16. Margins are four times the size, or 16 when the size is still 0. For width
     * 24 the object counts as visible from x = -95 to screenWidth + 95.
     */
    public final boolean isOnScreen() {
        if (game == null) return false;
        if (currentLevel == null)
            currentLevel = BonkGame.currentSegment;
        int screenX = getScreenX();
        int screenY = getScreenY();
        int top = screenY - (height - 16);
        int marginX = (width == 0 ? (byte) 16 : width) << 2;
        int marginY = (height == 0 ? (byte) 16 : height) << 2;
        if (state == 99) return false;
        boolean visible = screenX > (-marginX) && screenX < BonkGame.screenWidth + marginX && top > (-marginY) && top < BonkGame.screenHeight + marginY;
        // Type 9 objects from a single sheet count as visible anywhere left of the right screen
        // edge, however far off.
        if (!visible && enemyType == 9 && singleSheet) {
            if (screenX < BonkGame.screenWidth) visible = true;
        }
        return visible;
    }

    /**
     * Reacts to one tile type under the player's feet. Type 2 sets state 28 unless the player is
     * invincible, 6 sets state 10, and 7 marks the ground slippery. Type 10 ends the level and
     * switches screens.
     */
    private void applyGroundTile(int tile) {
        switch (tile) {
            case 2:
                if (game.player.invincibleTimer == 0) {
                    game.player.setState((byte) 28);
                    return;
                }
                break;
            case 6:
                game.player.setState((byte) 10);
                return;
            case 7:
                game.player.slipperyGround = true;
                break;
            case 10:
                game.finishLevel();
                BonkGame.nextScreen = 7;
                BonkGame.currentScreen = 6;
                BonkGame.screenReady = false;
                return;
            default:
                break;
        }
    }

    /**
     * Bit 2 of flags probes the ceiling, bit 1 the floor, and bit 4 the column in front; update
     * passes 5 for floor and wall. A 16.16 value becomes a tile index by dividing by 16 and
     * dropping the fraction: 43 px gives column 2. Returns true after a ceiling hit or a blocking
     * wall.
     */
    public final boolean checkCollision(int flags) {
        if (currentLevel == null)
            currentLevel = BonkGame.currentSegment;
        byte dir = moveDir != -1 ? moveDir : facing;
        // While the player is in state 6 with input held, the probe follows the input direction
        // instead.
        if (enemyType == 99 && state == 6 && game.player.moveInput != 0)
            dir = game.player.moveInput > 0 ? (byte) 1 : (byte) 0;
        edgeCount = 0;
        boolean blocked = false;
        // ceiling
        if ((flags & 2) != 0) {
            // The probes sit 3 pixels in from the left (196608 is 3 << 16) and width minus 6
            // pixels in from the right.
            int left = xPos + 196608;
            int top = yPos - ((height - 16) << 16);
            int right = xPos + ((width - 6) << 16);
            int leftCol = (left / 16) >> 16;
            int topRow = (top / 16) >> 16;
            int rightCol = (right / 16) >> 16;
            if (tileAt(topRow, leftCol) != 0 || tileAt(topRow, rightCol) != 0) {
                // A ceiling hit reverses vertical speed and puts the top edge at the bottom of the
                // blocking row. It then returns before the floor and wall tests run.
                speedY = -speedY;
                airborne = true;
                yPos = (topRow * 16 + height) << 16;
                return true;
            }
        }
        // floor
        if ((flags & 1) != 0) {
            airborne = false;
            int left = xPos + 196608;
            // 1114112 is 17 << 16, one pixel below a 16-pixel body. This makes standing flush on a
            // tile still count as ground.
            int bottom = yPos + 1114112;
            int right = xPos + ((width - 6) << 16);
            int leftCol = (left / 16) >> 16;
            int bottomRow = (bottom / 16) >> 16;
            int rightCol = (right / 16) >> 16;
            byte leftTile = tileAt(bottomRow, leftCol);
            byte rightTile = tileAt(bottomRow, rightCol);
            if (leftTile == 0 && rightTile == 0) {
                airborne = true;
                lift = 0;
            } else {
                stopVertical();
                // Puts yPos one 16-pixel row above the row that was hit, so the body rests on it.
                yPos = (bottomRow - 1) * 16 << 16;
                if (enemyType == 99) {
                    // In states 30 and 32 the player lands without tile effects, and the wall test
                    // is skipped.
                    if (state == 30 || state == 32) return true;
                    // Cleared on every landing, so slipperyGround stays true only while a type 7
                    // tile is under one of the probes.
                    game.player.slipperyGround = false;
                    applyGroundTile(leftTile);
                    applyGroundTile(rightTile);
                }
            }
        }
        // wall in front
        if ((flags & 4) != 0) {
            // The front probe is one pixel past the right edge when dir is 1, otherwise one pixel
            // left of xPos. 983040 is 15 << 16, the bottom pixel row of a 16-pixel body.
            int front = xPos + ((dir == 1 ? width + 1 : -1) << 16);
            int top = yPos - ((height - 16) << 16);
            int bottom = yPos + 983040;
            int column = (front / 16) >> 16;
            int topRow = (top / 16) >> 16;
            int bottomRow = (bottom / 16) >> 16;
            byte topTile = tileAt(topRow, column);
            byte bottomTile = tileAt(bottomRow, column);
            if (topTile == 0 && bottomTile == 0) {
                if (enemyType != 99) {
                    // count missing floor tiles ahead
                    byte below1 = tileAt(bottomRow + 1, column);
                    byte below2 = tileAt(bottomRow + 2, column);
                    // Tile types 1, 6 and 7 count as support. The second row is counted only when
                    // the first is already missing.
                    if (below1 != 1 && below1 != 6 && below1 != 7) {
                        edgeCount++;
                        if (below2 != 1 && below2 != 6 && below2 != 7) {
                            edgeCount++;
                        }
                    }
                }
            } else if (enemyType == 99 && (topTile == 5 || topTile == 9 || topTile == 8)) {
                // In state 34, a tile 9 met moving left or a tile 8 met moving right hands the
                // player to state 40 with wallSide recorded, instead of blocking.
                if (state == 34 && (topTile == 9 && moveDir == 0 || topTile == 8 && moveDir == 1)) {
                    game.player.wallSide = moveDir;
                    game.player.setState((byte) 40);
                } else if (state != 40 && state != 34) {
                    blocked = true;
                    if (facing == dir) {
                        edgeCount = 1;
                        // The whole sum is shifted. Moving right, this puts xPos width minus one
                        // pixels left of the blocking column; moving left, at its right edge.
                        xPos = column * 16 + (dir == 1 ? -width + 1 : 16) << 16;
                    }
                    stopHorizontal();
                }
            } else {
                blocked = true;
                stopHorizontal();
                // For the player, the snap happens only when powerLevel is set or in states 28 or 12.
                // Otherwise only the speed is stopped.
                if (enemyType != 99 || game.player.powerLevel != 0 || game.player.state == 28 || game.player.state == 12)
                    xPos = column * 16 + (dir == 1 ? -width : 16) << 16;
            }
        }
        return blocked;
    }

    /**
     * Row comes first. Any index outside the map, or a tile id outside the collision table, yields
     * 0, which callers treat as empty space.
     */
    final byte tileAt(int tileY, int tileX) {
        byte tile = 0;
        try {
            tile = currentLevel.collision[currentLevel.tiles[tileY][tileX]];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return tile;
    }

    public void update() {
        if (state == 99) return;
        switch (enemyType) {
            case 8:
            case 9:
                move();
                // Type 8 and 9 objects stop and play their one-shot animation when they hit a wall
                // or pass the last map column. onAnimationEnd then removes them.
                if (checkCollision(5) || xPos > (currentLevel.colCount - 1) * 16 << 16) {
                    stopHorizontal();
                    stopVertical();
                    loopAnimation = false;
                    state = 1;
                }
                if (!airborne) {
                    stopVertical();
                    // Type 8 also stops on landing, while type 9 keeps its horizontal motion.
                    if (enemyType == 8) {
                        stopHorizontal();
                        loopAnimation = false;
                        state = 1;
                    }
                }
                break;
            case 13:
                // Each tick grows the burst radius by 8. frameCount is the radius divided by about
                // the square root of two, so the diagonal copies sit at the same distance: 64
                // gives 45, and 45 × 1.414 ≈ 64. The burst is removed once the radius passes 128.
                frameIndex += 8;
                frameCount = (frameIndex * 1000) / 1414;
                if (frameIndex > 128)
                    state = 99;
                return;
            default:
                // Other types move only after onAnimationEnd has turned them into nextType. They
                // stop once they land or hit a wall.
                if (enemyType != nextType) break;
                move();
                if (checkCollision(5) || xPos > (currentLevel.colCount - 1) * 16 << 16) {
                    stopHorizontal();
                    stopVertical();
                    loopAnimation = false;
                    state = 1;
                }
                if (!airborne) {
                    stopVertical();
                    stopHorizontal();
                    loopAnimation = false;
                    state = 1;
                }
                break;
        }
        int dx = xPos - game.player.xPos;
        // The vertical offset includes the height difference between player and object. The reach
        // on each axis uses the size of whichever one lies to the left or above.
        int dy = (yPos - game.player.yPos + ((game.player.height - height) << 16));
        int left = dx < 0 ? 1 : 0;
        int above = dy < 0 ? 1 : 0;
        int reachX = (left != 0 ? width - 2 : game.player.width - 2) << 16;
        int reachY = (above != 0 ? height : game.player.height) << 16;
        int distX = dx < 0 ? -dx : dx;
        int distY = dy < 0 ? -dy : dy;
        // 8388608 is 128 << 16. Within that horizontal range, type 7 fires a type 12 projectile
        // with a 1 in 10 chance per tick, and type 10 runs its fire cycle. Both then skip contact
        // handling.
        if (distX < 8388608) {
            switch (enemyType) {
                case 7:
                    if (BonkGame.randomInt(10) == 1)
                        game.spawnProjectile(xPos, yPos, (byte) 12);
                    return;
                case 10:
                    // Type 10 pauses its cycle while more than 96 pixels away vertically (6291456
                    // is 96 << 16).
                    if (distY > 6291456) break;
                    if (fireTimer < 60)
                        fireTimer++;
                    else
                        fireTimer = 0;
                    switch (fireTimer) {
                        // fires three times per cycle
                        case 12:
                        case 24:
                        case 36:
                            game.spawnProjectile(xPos, -(currentLevel.offsetY + height << 16), (byte) 13);
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
        }
        // Contact needs overlap on both axes and a vertical speed of at least 0, so an object
        // moving upward never touches the player.
        if (distY < reachY && distX < reachX && speedY > -1) {
            switch (enemyType) {
                case 0:
                    // Overlap of less than half the player's height is side contact. A player
                    // facing the object is stopped, and nothing else happens.
                    if (distY < (game.player.height << 15)) {
                        if ((left == 0 && game.player.facing == 1) || (left != 0 && game.player.facing == 0)) {
                            game.player.stopHorizontal();
                            return;
                        }
                        return;
                    }
                    if (game.player.state != 10) {
                        // Otherwise the player lands on top and bounces in state 10 for 12 ticks,
                        // and the object plays its one-shot animation.
                        game.player.yPos = yPos - (height << 16);
                        game.player.setState((byte) 10);
                        game.player.bounceTimer = 12;
                        game.player.stopHorizontal();
                        bounced = true;
                    }
                    state = 1;
                    loopAnimation = false;
                    return;
                case 1:
                    // Types 1 and 2 hurt the player with knockback 1 or 2, score 50 or 100, and
                    // vanish.
                    game.player.knockback++;
                    game.player.setState((byte) 22);
                    game.playSound((byte) 4);
                    state = 99;
                    BonkGame.addScore(50);
                    return;
                case 2:
                    game.player.knockback += 2;
                    game.player.setState((byte) 22);
                    game.playSound((byte) 4);
                    state = 99;
                    BonkGame.addScore(100);
                    return;
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    BonkGame.addScore(50);
                    state = 99;
                    game.player.collect((byte) 1);
                    game.playSound((byte) 4);
                    return;
                case 9:
                    // A player in state 14 grabs the object when dy is not negative and within the
                    // player's height, unless already grabbing. knockback stores half the width
                    // difference, negated.
                    if (above == 0 && distY < (game.player.height << 16) && game.player.state == 14) {
                        if (!game.player.grabbing) {
                            knockback = -(width - game.player.width << 15);
                            game.player.grab(this);
                            return;
                        }
                        return;
                    }
                    switch (game.player.state) {
                        case 10:
                        case 12:
                            // A player in state 10 or 12 above it, or any contact in state 18,
                            // sends the object upward at maxSpeedY. State 18 also bounces the
                            // player.
                            if (above != 0 && distY < (height << 16)) {
                                stopHorizontal();
                                stopVertical();
                                speedY = -maxSpeedY;
                                loopAnimation = false;
                                state = 1;
                            }
                            break;
                        case 18:
                            game.player.stopVertical();
                            game.player.setState((byte) 10);
                            stopHorizontal();
                            stopVertical();
                            speedY = -maxSpeedY;
                            loopAnimation = false;
                            state = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                case 11:
                    BonkGame.addScore(250);
                    state = 99;
                    game.player.collect((byte) 3);
                    game.playSound((byte) 3);
                    return;
                case 12:
                    BonkGame.addScore(50);
                    state = 99;
                    game.player.collect((byte) 4);
                    game.playSound((byte) 3);
                    return;
                case 14:
                    // Types 14 and 15 fall through to the code below. Type 14 costs one second of
                    // elapsedSeconds and type 15 costs five in total.
                    break;
                case 15:
                    BonkGame.elapsedSeconds -= 4;
                    break;
                // Any other type, including the player, ignores contact.
                default:
                    return;
            }
            BonkGame.elapsedSeconds--;
            game.playSound((byte) 4);
            state = 99;
        }
    }

    /**
     * animate calls this when a non-looping animation runs out. Only state 1 is handled, and it
     * returns to state 0 unless the object is removed.
     */
    public void onAnimationEnd() {
        if (state == 1) {
            switch (enemyType) {
                case 0:
                    // A bounced type 0 becomes nextType and launches upward at twice the player's
                    // maxSpeedY. If nextType is 7, it instead spawns a type 7 projectile 38 pixels
                    // higher (2490368 is 38 << 16) and removes itself.
                    if (bounced && nextType != -1) {
                        if (nextType == 7) {
                            game.spawnProjectile(xPos, yPos - 2490368, (byte) 7);
                            state = 99;
                            return;
                        }
                        enemyType = nextType;
                        maxSpeedY = game.player.maxSpeedY << 1;
                        speedY = -maxSpeedY;
                        loopAnimation = true;
                    }
                    bounced = false;
                    break;
                case 8:
                case 9:
                    state = 99;
                    return;
                default:
                    break;
            }
            state = 0;
        }
    }

    public int animationIndex() {
        // Each type owns two animation rows, one for state 0 and one for state 1. Type 3 in state
        // 1 uses row 7.
        return enemyType * 2 + state;
    }

    public final void move() {
        // Position advances before speed changes, so a new speed takes effect on the next tick.
        // Gravity minus lift is added and capped at maxSpeedY. Horizontal speed is clamped only
        // once it exceeds maxSpeedX; otherwise accelX is added.
        yPos += speedY;
        speedY += 65536 - lift;
        if (speedY > maxSpeedY) {
            speedY = maxSpeedY;
        }
        xPos += moveDir == 1 ? speedX : -speedX;
        if (speedX > maxSpeedX) {
            speedX = maxSpeedX;
        } else {
            speedX += accelX;
        }
    }

    public final void stopHorizontal() {
        speedX = 0;
        accelX = 0;
        moveDir = -1;
    }

    public final void stopVertical() {
        speedY = 0;
        // Lift equal to gravity keeps speedY at 0 in move, until a floor probe finds no tile and
        // resets lift.
        lift = 65536;
    }

    /**
     * Leaves position, owner and level untouched. The returned value is the sprite set that
     * loadSprites uses.
     */
    public byte reset() {
        enemyType = 0;
        nextType = -1;
        facing = 1;
        state = 0;
        prevState = 0;
        airborne = true;
        loopAnimation = true;
        edgeCount = 0;
        frameCount = 0;
        frameIndex = 0;
        steerDir = -1;
        frameId = 0;
        frameDelay = 0;
        lastFrameTime = 0L;
        srcX = 0;
        srcY = 0;
        width = 0;
        height = 0;
        imageSlot = 0;
        speedX = 0;
        speedY = 0;
        accelX = 0;
        lift = 0;
        moveDir = 0;
        maxSpeedX = 0;
        maxSpeedY = 0;
        knockback = 0;
        imageCount = 1;
        singleSheet = true;
        return 0;
    }

    public int getScreenX() {
        // The subtraction happens before the shift, so scrollX is in 16.16 units. offsetY in
        // getScreenY is in whole pixels.
        return xPos - currentLevel.scrollX >> 16;
    }

    public final int getScreenY() {
        return (yPos >> 16) + currentLevel.offsetY;
    }

    private boolean hasImage() {
        // False when the slot was cleared to -1 or the game holds no image at that index.
        return imageIds[imageSlot] != -1 && game.images[imageIds[imageSlot]] != null
                ? true : false;
    }

    public final void drawAt(Graphics g, int x, int y) {
        if (!hasImage())
            return;
        paintFrame(g, x, y);
    }

    public void draw(Graphics g) {
        if (state == 99)
            return;
        if (currentLevel == null)
            currentLevel = BonkGame.currentSegment;
        // blink while invincible
        if (enemyType == 99 && game.player.invincibleTimer > 0 && game.player.invincibleTimer % 2 == 0)
            return;
        if (enemyType == 15 && game.boss != null && game.boss.flashTimer > 0 && game.boss.flashTimer % 2 == 0)
            return;
        if (singleSheet && (enemyType == 7 || enemyType == 10))
            return;
        if (!hasImage())
            return;
        int x = getScreenX();
        int y = getScreenY();
        if (singleSheet && enemyType == 13) {
            // burst: eight copies moving outwards
            srcX += 10;
            srcY = 0;
            imageSlot = 0;
            if (srcX > 30)
                srcX = 0;
            drawAt(g, x + frameIndex, y);
            drawAt(g, x - frameIndex, y);
            drawAt(g, x, y - frameIndex);
            drawAt(g, x, y + frameIndex);
            drawAt(g, x - frameCount, y - frameCount);
            drawAt(g, x + frameCount, y + frameCount);
            drawAt(g, x + frameCount, y - frameCount);
            drawAt(g, x - frameCount, y + frameCount);
            return;
        }
        // Frames are raised by height minus 16 so that their bottom sits on the object's 16-pixel
        // cell, except for multi-sheet type 9.
        if (enemyType != 9 || singleSheet)
            y -= height - 16;
        // Off-screen frames are culled using the already-raised top.
        if (x + width >= 0 && y + height >= 0 && x <= BonkGame.screenWidth && y <= BonkGame.screenHeight)
            paintFrame(g, x, y);
    }

    public final void paintFrame(Graphics g, int x, int y) {
        byte image = imageIds[imageSlot];
        // Resets the clip to the whole screen in case earlier drawing narrowed it.
        g.setClip(0, 0, BonkGame.screenWidth, BonkGame.screenHeight);
        // Transform 2 is the MIDP mirror, so facing 0 draws flipped.
        g.drawRegion(game.images[image], srcX, srcY, width, height, facing == 0 ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advances at most once per frame delay unless the state changed, which restarts the animation
     * at frame 0. The frame id from each animation entry selects a long in game.frames, which
     * gives the source rectangle and image slot.
     */
    public final void animate() {
        if (state == 99) return;
        if (singleSheet) {
            switch (enemyType) {
                case 7:
                case 10:
                case 13:
                    return;
                default:
                    break;
            }
        }
        if (System.currentTimeMillis() - lastFrameTime < frameDelay && state == prevState)
            return;
        try {
            if (state != prevState)
                frameIndex = 0;
            int anim = animationIndex();
            if (state == 99) return;
            frameCount = game.animations[spriteSet][anim].length;
            // Past the last frame, a looping animation restarts. Otherwise onAnimationEnd may
            // change state or type, and the index is clamped to the last frame of the resulting
            // row.
            if (frameIndex > frameCount - 1) {
                if (loopAnimation) {
                    frameIndex = 0;
                } else {
                    onAnimationEnd();
                    int nextAnim = animationIndex();
                    if (state == 99) return;
                    if (nextAnim != anim) {
                        anim = nextAnim;
                        frameCount = game.animations[spriteSet][anim].length;
                    }
                    if (frameIndex > frameCount - 1) {
                        frameIndex = (byte) (frameCount - 1);
                    }
                }
            }
            // high 16 bits: frame id, low 16 bits: delay
            frameDelay = game.animations[spriteSet][anim][frameIndex];
            frameId = (frameDelay & ~0xFFFF) >> 16;
            frameDelay &= 0xFFFF;
            final long data = frameData(frameId);
            // Bits 40 to 47 hold srcX, 24 to 31 srcY, 16 to 23 width, 8 to 15 height, and 0 to 7
            // the image slot. Bytes 10, 0, 24, 32 and 2 cut a 24×32 region at (10,0) from slot 2.
            srcX = (short) (data >> 40 & 0xFFL);
            srcY = (short) (data >> 24 & 0xFFL);
            width = (byte) (data >> 16 & 0xFFL);
            height = (byte) (data >> 8 & 0xFFL);
            imageSlot = (byte) (data & 0xFFL);
            frameIndex++;
            onFrameChanged();
            // A player with a nonzero powerLevel, outside states 22 and 24, uses the image slots
            // 10 higher.
            if (enemyType == 99 && game.player.powerLevel != 0 && game.player.state != 22 && game.player.state != 24)
                imageSlot += 10;
            // Missing images are loaded on first use, which also refills slots emptied by
            // clearImages.
            if (!hasImage())
                imageIds[imageSlot] = game.loadImage(new StringBuffer().append(bundle).append(imageSlot).toString());
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        prevState = state;
        lastFrameTime = System.currentTimeMillis();
    }

    public final long frameData(int frame) {
        return game.frames[spriteSet][frame];
    }

    /**
     * Hook called after every frame change. It is empty here, for subclasses to fill in.
     */
    public void onFrameChanged() {
    }

    /**
     * Marks every slot as unloaded, so animate reloads each one when it is next shown.
     */
    public final void clearImages() {
        for (int i = 0; i < imageCount; i++)
            imageIds[i] = -1;
    }

    /**
     * Drops the references to game, level and images, and sets state 99 so that update, animate
     * and draw ignore the object.
     */
    public final void dispose() {
        try {
            game = null;
            spriteSet = -1;
            currentLevel = null;
            bundle = null;
            imageIds = null;
            state = 99;
        } catch (NullPointerException ignored) {
        }
    }
}
