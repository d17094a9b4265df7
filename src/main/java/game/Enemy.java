package game;

public final class Enemy extends Sprite
{
  public byte hitLimit = 2;
  public byte hitCount = 0;
  private byte cooldown = 0;
  public boolean childSpawned = false;

  private boolean playerOnRight = false;

  public final byte reset()
  {
    return 2;
  }

  public final int animationIndex()
  {
    // States above 2 share row 2, so states 4 and 6 of any kind map to 8. States 10 and 12, and
    // kinds 12 and 13, use column 0 of their kind's row. Kind 1 in state 2 gives 6.
    int stateKey = state > 2 ? 2 : enemyType;
    int index = stateKey * 4 + (state > 2 ? 0 : state);
    if (state == 10 || state == 12 || enemyType == 12 || enemyType == 13)
      index = enemyType * 4 + 0;
    return index;
  }

  public Enemy(BonkGame game)
  {
    super(game);
  }

  public final void updateAI()
  {
    // State 99 marks a despawned sprite. It does nothing until reused.
    if(state == 99) return;

    // kind 14 has no behaviour of its own
    if(enemyType == 14) return;

    if(game.player.attackTimer != 0)
    {
      // While the player's attack timer runs, every sprite outside states 4, 6, 10 and 12 drops to
      // state 12 and stops steering.
      switch(state)
      {
        case 6:
        case 10:
        case 4:
        case 12:
          move();
          break;
        default:
          setState((byte) 12);
          steerDir = -1;
          break;
      }
    }
    else
    {
      switch(steerDir)
      {
        case 0:
        case 1:
          moveDir = steerDir;
          // Speed ramps by 10000 (16.16) per tick up to half of maxSpeedX, then decays the same way
          // once no direction is set.
          if(accelX < (maxSpeedX >> 1)) accelX += 10000;
          break;
        default:
          if(accelX > 0) accelX -= 10000;
          else stopHorizontal();
          break;
      }
      move();
    }

    if(enemyType == 9)
    {
      // kind 9 skips collision handling
    }
    else if(enemyType == 12 || enemyType == 13)
    {
      // Multiplication binds before the shift. With rowCount 10 the limit is 144 px, or 144 << 16.
      if(yPos > (currentLevel.rowCount - 1) * 16 << 16)
      {
        // off bottom of map: despawn
        state = 99;
        return;
      }
      airborne = true;
    }
    else
    {
      // Flag 2 is passed while rising and flag 1 otherwise.
      if(checkCollision(4 | (speedY < 0 ? 2 : 1)))
        toggleFacing();
      else if(edgeCount > 1 && state == 0)
      {
        switch(enemyType)
        {
          case 5:
          case 7:
          case 8:
          case 11:
            break;
          default:
            toggleFacing();
            break;
        }
      }

      if(!airborne && speedY == 0)
      {
        switch(enemyType)
        {
          case 5:
            // Kind 5 stands still and never jumps while the player is in state 36.
            if(game.player.state == 36) stopHorizontal();
            if (game.player.state != 36 && BonkGame.randomInt(40) == 0)
            {
              setState((byte) 2);
              speedY = -maxSpeedY;
              airborne = true;
              lift = 0;
            }
            break;
          case 10:
            if(BonkGame.randomInt(40) == 0)
            {
              stopHorizontal();
              setState((byte) 2);
              speedY = -maxSpeedY;
              airborne = true;
              lift = 0;
            }
            break;
          case 7:
            // Kind 7 leaps at twice maxSpeedY on every landing.
            speedY = -maxSpeedY << 1;
            frameIndex = 0;
            airborne = true;
            loopAnimation = false;
            lift = 0;
            break;
        }
      }

      if(enemyType == 7 && state == 0)
      {
        loopAnimation = false;
      }
    }

    switch(state)
    {
      case 4:
        if(airborne) setState((byte) 6);
        break;
      case 6:
        if(!airborne)
        {
          // landed after being knocked out: turns into kind 14
          enemyType = 14;
          loopAnimation = false;
          state = 0;
          steerDir = -1;
          frameIndex = 0;
          stopHorizontal();
          stopVertical();
          return;
        }
        break;
      case 10:
        if(!airborne) setState((byte) 0);
        break;
      case 12:
        if(game.player.attackTimer == 0) setState((byte) 0);
        break;
    }

    byte playerState;

    if(cooldown > 0) cooldown--;

    // only idle sprites, or states 6/10/12 once the cooldown ran out and they are not rising, react to the player
    if(state != 0)
    {
      if(state != 6 && state != 10 && state != 12) return;
      if(cooldown != 0 || (speedY < 0 && enemyType != 12)) return;
    }

    // Compares top edges (a top is yPos less height - 16). Kind 9 counts as 16 px tall.
    int offsetY = yPos - game.player.yPos + (game.player.height - (enemyType == 9 ? 16 : height) << 16);

    int offsetX = xPos - game.player.xPos;
    if (game.player.state == 8 && game.player.frameIndex > 1)
    {
      switch(game.player.facing)
      {
        // During the player's state 8, from frame 2 on, the player's box shifts half its width,
        // width << 15, towards its facing. A width of 20 gives 10 px.
        case 0: offsetX += game.player.width << (16 - 1); break;
        case 1: offsetX -= game.player.width << (16 - 1); break;
      }
    }
    boolean leftOfPlayer = offsetX < 0;
    boolean abovePlayer = offsetY < 0;
    playerOnRight = leftOfPlayer;
    // The same one-sided box as Trigger: this sprite's size when left of or above the player,
    // otherwise the player's.
    int totalWidth = (leftOfPlayer ? width : game.player.width) << 16;
    int totalHeight = (abovePlayer ? height : game.player.height) << 16;
    int aOffsetX = offsetX < 0 ? -offsetX : offsetX;
    int aOffsetY = offsetY < 0 ? -offsetY : offsetY;

    // kind 8 turns towards the player when far away
    if(enemyType == 8)
    {
      if(aOffsetX > totalWidth * 4)
      {
        if(leftOfPlayer) { steerDir = 1; facing = 1; }
        else { steerDir = 0; facing = 0; }
      }
    }

    switch (imageSlot)
    {
      case 2:
        // Sprites with imageSlot 2 ignore a player above them in states 2 or 4.
        if (game.player.yPos < yPos && ((playerState = game.player.state) == 4 || playerState == 2)) return;
        break;
    }

    if (aOffsetY > totalHeight) // no vertical overlap
    {
      return;
    }

    // sDir is the direction this sprite uses to face the player. It is compared with steerDir,
    // which toggleFacing keeps equal to facing.
    int sDir = leftOfPlayer ? 1 : 0;
    if (aOffsetX < totalWidth) // touching the player
    {
      // When the player's powerLevel is 2, contact hurts this sprite unless it is kind 4, or already
      // in state 6 while the player is outside states 10 and 12.
      if (game.player.powerLevel == 2)
      {
        if((state == 6 && game.player.state != 10 && game.player.state != 12) || enemyType == 4)
        {
        }
        else
        {
          // hitCount stays at or below 101, which fits a byte. Once it reaches hitLimit, setState(10)
          // falls through to the knock-out.
          if (hitCount < 100) hitCount += 2;
          setState((byte) 10);
        }
      }
      else
      {
        boolean skippable = false;
        if (enemyType == 4) skippable = true;
        if (enemyType == 9) skippable = true;
        if (skippable)
        {
          knockPlayer();
        }
        else
        {
          if (enemyType == 11)
          {
            if (!game.player.guarding)
            {
              // Negative half of the width difference: widths 24 and 16 give -(8 << 15), -4 px.
              knockback = -(width - game.player.width << (16 - 1));
              game.player.hitBy(this);
            }
          }
          else
          {
            switch(game.player.state)
            {
              case 8:
                if((leftOfPlayer && game.player.facing == 1) || (!leftOfPlayer && game.player.facing == 0))
                {
                  knockPlayer();
                }
                else
                {
                  if (hitCount < 100) hitCount++;
                  if (state != 6) setState((byte) 10);
                }
                break;
              case 10:
              case 12:
                // Only a hit deeper than half the box counts. From above it hurts this sprite,
                // from below it knocks the player.
                if(aOffsetY > totalHeight >> 1)
                {
                  if(abovePlayer)
                  {
                    if(hitCount < 100) hitCount++;
                    setState((byte) 10);
                  }
                  else knockPlayer();
                }
                break;
              case 18:
                if (state != 6)
                {
                  if(hitCount < 100) hitCount += 2;
                  setState((byte) 10);
                  // Both sprite and player enter state 10.
                  game.player.setState((byte) 10);
                }
                break;
              default:
                if (state == 6 || state == 12) break;
                if (game.player.invincibleTimer != 0) break;
                switch (enemyType)
                {
                  case 0:
                  case 6:
                    setState((byte) 2);
                    knockPlayer();
                    break;
                  case 5:
                    if(!game.player.guarding)
                    {
                      // only when facing the player
                      if(game.player.invincibleTimer == 0 &&
                          ((facing == 0 && !leftOfPlayer) ||
                              (facing == 1 && leftOfPlayer)))
                      {
                        // Kind 5 grabs the player into state 36 and blocks input for 8 ticks via
                        // keyDelay.
                        game.player.powerLevel = 0;
                        game.player.jumpFrames = 0;
                        game.player.setState((byte) 36);
                        knockback = (leftOfPlayer ? -width : 12) << 16;
                        game.player.hitBy(this);
                        BonkGame.keyDelay = 8;
                      }
                      else knockPlayer();
                    }
                    break;
                  case 12:
                    knockPlayer();
                    // Kinds 12 and 13 vanish after one touch.
                    state = 99;
                    break;
                  case 13:
                    knockPlayer();
                    state = 99;
                    break;
                  default:
                    knockPlayer();
                    break;
                }
                break;
            }
          }
        }
      }
      return;
    }
    // Between one and three box widths away, nothing reacts.
    if (aOffsetX < totalWidth * 3)
    {
      return;
    }

    if (aOffsetX < totalWidth * 4)
    {
      // Between three and four widths, grounded kinds 0, 5 and 6 turn to face the player. Kind 6
      // also has a 1 in 8 chance to enter state 2.
      if(airborne) return;
      switch (enemyType) {
        case 6:
          if(steerDir != sDir) toggleFacing();
          if(BonkGame.randomInt(8) == 0)
          {
            setState((byte) 2);
            return;
          }
          break;
        case 5:
          if(steerDir != sDir)
          {
            toggleFacing(); // turn to face player
          }
          break;
        case 0:
          if(steerDir != sDir) toggleFacing();
          break;
      }
    }
  }

  // puts the player into state 28, moving away from this sprite
  private void knockPlayer()
  {
    // No effect while the player is already in state 28 or has a nonzero invincibleTimer, or while
    // this sprite is in state 6.
    if(game.player.state != 28 && game.player.invincibleTimer == 0)
    {
      if (state != 6)
      {
        game.player.speedX = game.player.maxSpeedX;
        game.player.moveDir = playerOnRight ? (byte) 1 : 0;
        game.player.setState((byte) 28);
      }
    }
  }

  private void toggleFacing()
  {
    facing = facing == 0 ? (byte) 1 : 0;
    steerDir = facing;
  }

  public final void onAnimationEnd()
  {
    switch(state)
    {
      case 2: setState((byte) 0); break;
    }
    if(enemyType == 14)
    {
      BonkGame.addScore(100);
      game.playSound((byte) 9);
      state = 99;
    }
  }

  public final void setState(byte newState)
  {
    // Every call restores loopAnimation. Only states 2, and kind 7 on landing, clear it.
    loopAnimation = true;
    switch(newState)
    {
      case 0:
        steerDir = facing;
        if (state != newState)
        {
          // Speed resets only on a real change into state 0.
          speedX = 0;
        }
        break;
      case 2:
        loopAnimation = false;
        // Kind 5 keeps its direction and speed in state 2.
        if(enemyType != 5)
        {
          steerDir = -1;
          stopHorizontal();
        }
        break;
      case 10:
        // Blocks the next reaction to the player for 6 ticks and launches the sprite up at twice
        // maxSpeedY.
        cooldown = 6;
        steerDir = (byte) (playerOnRight ? 0 : 1);
        speedY = -(maxSpeedY << 1);
        lift = 0;
        airborne = true;
        switch(enemyType)
        {
          case 13:
            maxSpeedX = maxSpeedY;
            accelX = 65536;
          // Kind 13 falls through here. Kinds 12 and 13 keep their state and count a coin, capped
          // at 10, which sets soft keys 29 and 33.
          case 12:
            newState = state;
            BonkGame.coinCount++;
            if(BonkGame.coinCount >= 10)
            {
              BonkGame.coinCount = 10;
              game.setLeftSoftKey((byte) 29);
              game.setRightSoftKey((byte) 33);
            }
            break;
          default:
            break;
        }
        {
          // Each hit also spawns a 10x10 kind 13 sprite here if a slot is free.
          int p = game.findFreeSlot();
          if(p != -1)
          {
            Sprite burst = game.sprites[p];
            burst.reset();
            burst.xPos = xPos;
            burst.yPos = yPos;
            burst.width = 10;
            burst.height = 10;
            burst.enemyType = 13;
            burst.speedX = 0;
            burst.useSingleImage(game);
          }
        }
        if(hitCount < hitLimit)
        {
          break;
        }
        // too many hits: continue as knocked out
        newState = 4;
      case 4: // knocked out
        // A zero maxSpeedY defaults to 0x40000, 4 px in 16.16.
        if(maxSpeedY == 0) maxSpeedY = 0x40000;
        speedY = -(maxSpeedY << 1);
        lift = 0;
        speedX = maxSpeedX;
        steerDir = (byte) (playerOnRight ? 0 : 1);
        // At most one kind 8 child per sprite, spawned when randomInt(3) returns 1, with double
        // fall and move speed.
        if(!childSpawned)
        {
          if(BonkGame.randomInt(3) == 1)
          {
            int p = game.findFreeSlot();
            if(p != -1)
            {
              Sprite child = game.sprites[p]; child.reset();
              child.xPos = xPos;
              child.yPos = yPos;
              child.enemyType = 8;
              child.facing = steerDir;
              child.maxSpeedY = maxSpeedY << 1;
              child.maxSpeedX = maxSpeedX << 1;
              child.lift = 0;
              child.accelX = 65536;
              child.speedY = -child.maxSpeedY;
              child.moveDir = steerDir;
            }
          }
          childSpawned = true;
        }
        BonkGame.addScore(10);
        // Kind 7 despawns at once instead of being knocked out.
        if(enemyType == 7)
        {
          state = 99;
          newState = state;
        }
        break;
      case 12:
        stopHorizontal();
        break;
      default:
        break;
    }
    state = newState;
  }
}
