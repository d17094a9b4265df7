package game;

/**
 * The player. enemyType 99 marks it for Sprite and Enemy; its state is also its animation row of
 * the "/b" set, and powerLevel (0..2) comes from the meat it eats. BonkGame's keys set
 * moveDir (0 left, 1 right) and the states 4, 48, 10, 8 and 16 each frame; updateAI reads and
 * clears moveDir, so a released key stops the walk.
 * <p>
 * The walls: a jump at a wall whose tile beside the player's head is 8 (a wall on the right) or 9
 * (on the left) holds on to it in state 34 once the rise is over; tile 5, or the other face of 8 or
 * 9, can't be climbed and is slid down in 46. From 34 the arrow toward the wall climbs a step in
 * the wall state 40 (Sprite.checkCollision starts it), which ends back in 34, or at the top edge in
 * 42, pulling up until the feet clear it, then 12 hops onto the top. From 34 and 46 the jump key or
 * the arrow away jumps off (BonkGame's keys). State 6 rides a kind 9 item; the arrows only turn it.
 */
public final class Player2 extends Sprite {
    public byte lives;
    // maxHearts + 1 heart places: hearts full ones, then one filled by heartFill halves (0..2)
    public byte maxHearts;
    public byte strength;
    public byte hearts;
    public byte heartFill;
    public byte powerLevel;
    // frames the power level lasts
    public short powerTimer;
    public byte jumpFrames;
    public byte moveInput;
    public byte wallSide;
    public int invincibleTimer;
    public int stunTimer;
    public int attackTimer;
    public int bounceTimer;
    public int heldLift;
    public int restLift;
    public boolean slipperyGround;
    public boolean guarding;
    public boolean grabbing;
    // held by an enemy (state 36) until BonkGame's keyDelay frees it
    public boolean caught;
    public Sprite carried;
    private int startX;
    private int startY;
    // pixels a frame that a climb moves, in 16.16
    private static final int CLIMB_SPEED = 2 << 16;

    public Player2(BonkGame owner) {
        super(owner);
    }

    public final byte reset() {
        super.reset();
        enemyType = 99;
        return 1;
    }

    public final int animationIndex() {
        return state;
    }

    /**
     * A new level: the position just set becomes the place the player comes back to after a death.
     */
    public final void resetFrame() {
        stopHorizontal();
        stopVertical();
        airborne = true;
        frameIndex = 0;
        currentLevel = null;
        invincibleTimer = stunTimer = attackTimer = bounceTimer = 0;
        knockback = 0;
        grabbing = caught = false;
        carried = null;
        startX = xPos;
        startY = yPos;
    }

    public final void setPowerLevel(byte level) {
        powerLevel = level;
        knockback = 0;
        powerTimer = (short) (level > 0 ? 400 : 0);
    }

    /**
     * Heals count half hearts, up to maxHearts + 1 full hearts.
     */
    public final void collect(byte count) {
        for (; count > 0; count--) {
            if (heartFill < 2) {
                heartFill++;
            } else if (hearts < maxHearts) {
                hearts++;
                heartFill = 1;
            }
        }
    }

    /**
     * Rides s, a kind 9 item, which then flies the way the player faces until it stops.
     */
    public final void grab(Sprite s) {
        carried = s;
        grabbing = true;
        s.moveDir = facing;
        s.maxSpeedX = maxSpeedX;
        s.accelX = maxSpeedX >> 3;
        state = 6;
        game.playSound((byte) 8);
    }

    /**
     * Caught by e: held in state 36 (kind 5 puts it there), otherwise hurt and thrown off.
     */
    public final void hitBy(Enemy e) {
        if (state == 36) {
            carried = e;
            caught = true;
            return;
        }
        moveDir = e.xPos > xPos ? (byte) 0 : (byte) 1;
        setState((byte) 28);
    }

    public final void setState(byte s) {
        if ((state == 30 || state == 32) && s != 2 || state == s && (s == 10 || s == 28 || s == 30)
                || s == 28 && invincibleTimer != 0)
            return;
        switch (s) {
            case 10:
                grabbing = false;
                carried = null;
                speedY = -maxSpeedY;
                lift = 0;
                airborne = true;
                // the jump key held lifts the jump for eight frames; BonkGame's key release ends it
                heldLift = 40000;
                restLift = 0;
                jumpFrames = 0;
                game.playSound((byte) 7);
                break;
            case 28:
                if (heartFill > 0) {
                    heartFill--;
                } else if (hearts > 0) {
                    hearts--;
                    heartFill = 1;
                }
                if (hearts == 0 && heartFill == 0) {
                    setState((byte) 30);
                    return;
                }
                // thrown off the way moveDir says, or backwards
                steerDir = moveDir != -1 ? moveDir : facing == 1 ? (byte) 0 : (byte) 1;
                speedX = maxSpeedX;
                accelX = 0;
                speedY = -(maxSpeedY >> 1);
                lift = 0;
                airborne = true;
                invincibleTimer = 40;
                game.playSound((byte) 6);
                break;
            case 30:
                if (BonkGame.worldId != 9)
                    lives--;
                hearts = heartFill = 0;
                stopHorizontal();
                speedY = -maxSpeedY;
                lift = 0;
                BonkGame.freezeWorld = true;
                game.playSound((byte) 6);
                break;
            case 8:
                game.playSound((byte) 5);
            case 22:
            case 36:
                stopHorizontal();
                break;
            case 16:
                stopVertical();
                break;
            case 12:
                // a hop from the top edge of a wall onto it, carried the way the wall was
                steerDir = wallSide;
                speedX = 0;
                accelX = maxSpeedX >> 2;
                speedY = -(maxSpeedY >> 1);
                lift = 0;
                airborne = true;
                break;
            default:
                break;
        }
        guarding = s == 16;
        loopAnimation = s != 8 && s != 16 && s != 22 && s != 40;
        state = s;
    }

    public final void onAnimationEnd() {
        switch (state) {
            case 16:
                // the spin ends in a dive
                state = 18;
                speedY = maxSpeedY;
                lift = 0;
                break;
            case 40:
                // one climb step done: holds on again
                state = 34;
                break;
            case 22:
                setPowerLevel((byte) (powerLevel + knockback > 2 ? 2 : powerLevel + knockback));
            default:
                state = airborne ? (byte) 14 : (byte) 2;
                break;
        }
        guarding = false;
        loopAnimation = true;
    }

    public final void updateAI() {
        byte input = moveDir;
        moveInput = (byte) (input == 1 ? 1 : input == 0 ? -1 : 0);
        if (invincibleTimer > 0)
            invincibleTimer--;
        if (stunTimer > 0)
            stunTimer--;
        if (attackTimer > 0)
            attackTimer--;
        if (powerTimer > 0 && --powerTimer == 0)
            setPowerLevel((byte) (powerLevel - 1));
        if (state == 30) {
            // dying: hops up and falls out of the view, through the floor
            move();
            if (getScreenY() > BonkGame.screenHeight + 16 || yPos > currentLevel.rowCount + 4 << 20) {
                state = 32;
                stopVertical();
                if (lives == 0 && BonkGame.worldId != 9) {
                    BonkGame.nextScreen = 8;
                } else {
                    xPos = startX;
                    yPos = startY;
                }
            }
            return;
        }
        if (state == 32)
            return;
        BonkGame.cameraDirty = true;
        if (BonkGame.triggerFired && BonkGame.freezeWorld && BonkGame.nextScreen == BonkGame.currentScreen) {
            leaveLevel();
            return;
        }
        if (state == 48)
            setState((byte) 10);
        if (caught) {
            xPos = carried.xPos - carried.knockback;
            yPos = carried.yPos;
            return;
        }
        if (grabbing) {
            if (carried.state == 0) {
                xPos = carried.xPos - carried.knockback;
                yPos = carried.yPos - (carried.height << 16);
                moveDir = -1;
                return;
            }
            grabbing = false;
            carried = null;
            state = 14;
        }
        if (state == 34 || state == 40 || state == 42 || state == 46) {
            onWall(input);
            moveDir = -1;
            return;
        }
        if (state == 28 || state == 12) {
            moveDir = steerDir;
        } else if (input != -1 && state != 8 && state != 22 && state != 36) {
            moveDir = input;
            accelX = maxSpeedX >> 2;
        } else if (slipperyGround && speedX > 0 && !airborne) {
            // special ground lets the walk slide out
            moveDir = facing;
            accelX = 0;
            speedX -= 10000;
        } else {
            stopHorizontal();
            if (state == 4)
                state = 2;
        }
        if (state == 10) {
            if (bounceTimer > 0)
                bounceTimer--;
            else if (++jumpFrames > 8)
                heldLift = restLift;
            lift = heldLift;
        } else if (state == 18) {
            speedY = maxSpeedY;
        } else if (state == 16) {
            stopVertical();
        }
        move();
        if (checkCollision(4 | (speedY < 0 ? 2 : 1)) && edgeCount == 1 && airborne && speedY >= 0
                && (state == 10 || state == 12 || state == 14)) {
            // a jump at a wall of tiles 5, 8 or 9, facing it, catches it once the rise is over
            wallSide = facing;
            setState(wallTile(yPos - (height - 16 << 16)) == (facing == 1 ? 8 : 9) ? (byte) 34 : (byte) 46);
        }
        if (airborne) {
            if (state == 2 || state == 4 || state == 8 || state == 22) {
                state = 14;
                loopAnimation = true;
            }
        } else if (speedY >= 0) {
            switch (state) {
                case 18:
                    // a powered dive shakes the ground and stuns the enemies
                    if (powerLevel != 0) {
                        attackTimer = 40;
                        BonkGame.shakeFrames = 10;
                    }
                case 10:
                case 12:
                case 14:
                case 16:
                case 28:
                    state = moveDir == -1 ? (byte) 2 : (byte) 4;
                    loopAnimation = true;
                    guarding = false;
                    break;
                default:
                    break;
            }
        }
        if (yPos > currentLevel.rowCount << 20)
            setState((byte) 30);
        moveDir = -1;
    }

    /**
     * The states on a wall (see the class comment). The player neither walks nor falls there; only
     * the climb moves it up and the slide down.
     */
    private void onWall(byte input) {
        stopHorizontal();
        stopVertical();
        switch (state) {
            case 34:
                moveDir = input;
                checkCollision(4);
                break;
            case 40:
                speedY = -CLIMB_SPEED;
                move();
                byte head = wallTile(yPos - (height - 16 << 16));
                if (head == 0) {
                    // the head is over the top edge
                    setState((byte) 42);
                } else if (head != (wallSide == 1 ? 8 : 9) || checkCollision(2)) {
                    // a wall that can't be climbed, or a ceiling, ends the climb
                    state = 34;
                }
                break;
            case 42:
                if (wallTile(yPos + (15 << 16)) == 0) {
                    setState((byte) 12);
                } else {
                    speedY = -CLIMB_SPEED;
                    move();
                }
                break;
            default:
                speedY = 1 << 16;
                move();
                checkCollision(1);
                byte tile = wallTile(yPos - (height - 16 << 16));
                if (!airborne) {
                    state = 2;
                } else if (tile != 5 && tile != 8 && tile != 9) {
                    // the wall ends below
                    state = 14;
                }
                break;
        }
    }

    /**
     * The collision kind of the tile beside the player on the side of the wall, at y (16.16).
     */
    private byte wallTile(int y) {
        return tileAt(y / 16 >> 16, (xPos + ((wallSide == 1 ? width + 1 : -1) << 16)) / 16 >> 16);
    }

    /**
     * After a trigger has fired: world 9 ends in its time result, stage 1 of worlds 2 to 5 starts
     * with that world's story, and any other goes straight into the level it names. One stage fewer
     * is to go, but the secret stage keeps its messageId 1.
     */
    private void leaveLevel() {
        if (BonkGame.worldId != 9 && BonkGame.messageId > 1)
            BonkGame.messageId--;
        if (BonkGame.worldId == 9) {
            BonkGame.nextScreen = 17;
        } else if (BonkGame.stageId == 1 && BonkGame.worldId > 1 && BonkGame.worldId < 6) {
            game.layoutId = BonkGame.worldId;
            BonkGame.nextScreen = 27;
        } else {
            BonkGame.nextScreen = 7;
            BonkGame.currentScreen = 6;
        }
    }
}
