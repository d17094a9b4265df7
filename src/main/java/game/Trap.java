/*
 * Runs a boss enemy that the player defeats by touching its hit box in player state 18 maxHits
 * times. Its kind picks three consecutive frame-data entries: the animation at (kind - 15) * 3,
 * then the hit box and the miss box. updateAI accelerates, moves, fires projectiles at random,
 * turns at walls and jumps at random while the player is airborne. It then tests the player
 * against the hit box and the miss box through overlaps, which also records the player's side for
 * knockback. draw counts flashTimer down; a landed hit sets it to 60.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Trap extends Sprite {
	public byte maxHits;
	public byte hitCount;
	public byte flashTimer;

	private int missX, missY, missW, missH;
	private int hitX, hitY, hitW, hitH;
	private boolean playerOnRight;

	public Trap(int kind, BonkGame gameRef) {
		super(gameRef);
		this.maxHits = 8;
		this.hitCount = 0;
		this.missX = this.missY = this.missW = this.missH = 0;
		this.hitX = this.hitY = this.hitW = this.hitH = 0;
		this.flashTimer = 0;
		this.playerOnRight = false;

		super.enemyType = kind;

		// Each box is four bytes taken at bit shifts 40, 24, 16 and 8 of the frame data, giving X,
		// Y, W and H in pixels, each 0 to 255.
		long hitData = frameData((super.enemyType - 15) * 3 + 1);
		this.hitX = (int) (hitData >> 40 & 255L);
		this.hitY = (int) (hitData >> 24 & 255L);
		this.hitW = (int) (hitData >> 16 & 255L);
		this.hitH = (int) (hitData >> 8 & 255L);

		long missData = frameData((super.enemyType - 15) * 3 + 2);
		this.missX = (int) (missData >> 40 & 255L);
		this.missY = (int) (missData >> 24 & 255L);
		this.missW = (int) (missData >> 16 & 255L);
		this.missH = (int) (missData >> 8 & 255L);
	}

	public final byte reset() {
		return 3;
	}

	public final void drawHealthBar(Graphics g) {
		g.setColor(65280);
		// Width shrinks with hits, e.g. with a 176-pixel screen and 2 of 8 hits taken, 6 * 112 / 8
		// = 84 pixels.
		int barWidth = (this.maxHits - this.hitCount) * (BonkGame.screenWidth - 64) / this.maxHits;
		g.setClip(32, 16, barWidth, 2);
		g.fillRect(32, 16, barWidth, 2);
	}

	public final int animationIndex() {
		return (super.enemyType - 15) * 3;
	}

	private void toggleFacing() {
		super.facing = super.facing == 0 ? (byte) 1 : (byte) 0;
		super.moveDir = super.facing;
	}

	// box test against the player in 16.16 fixed point; also records which side the player is on
	private boolean overlaps(int hx, int hy, int hw, int hh) {
		// playerOnRight is written on every call, so the miss test overwrites it when the hit test
		// fails.
		int startX = super.xPos + (hx << 16) - super.game.player.xPos;
		// When the box starts left of the player, it overlaps if the distance is under the box
		// size; otherwise it overlaps if the distance is under the player's size.
		int startY = super.yPos + (-super.height + hy + super.game.player.height << 16) - super.game.player.yPos;
		boolean boxLeft = startX < 0;
		boolean boxAbove = startY < 0;
		this.playerOnRight = boxLeft;
		int limitX = (boxLeft ? hw : (int) super.game.player.width) << 16;
		int limitY = (boxAbove ? hh : (int) super.game.player.height) << 16;
		return (startX = startX < 0 ? -startX : startX) < limitX
				&& (startY = startY < 0 ? -startY : startY) < limitY;
	}

	public final void draw(Graphics g) {
		super.draw(g);
		if (this.flashTimer > 0) {
			this.flashTimer--;
		}
	}

	public final void updateAI() {
		// State 99 is set on defeat and stops all behaviour.
		if (super.state == 99) {
			return;
		}

		switch (super.moveDir) {
			case 0:
			case 1:
				// Adds 4000 per update until half maxSpeedX, so it may overshoot by up to 3999.
				if (super.accelX < super.maxSpeedX >> 1) {
					super.accelX += 4000;
				}
				break;
			default:
				break;
		}

		move();

		if (BonkGame.randomInt(10) == 1) {
			super.game.spawnProjectile(super.xPos, super.yPos, (byte) 12);
		}

		// checkCollision(5) flips direction so the trap walks back the other way.
		if (checkCollision(5)) {
			toggleFacing();
		}

		// Jumps only from the ground (speedY 0) and only while the player is in the air.
		if (super.speedY == 0 && BonkGame.randomInt(6) == 1 && super.game.player.speedY != 0) {
			super.speedY = -super.maxSpeedY;
		}

		if (overlaps(this.hitX, this.hitY, this.hitW, this.hitH)) {
			// State 10 is the knockback this method gives the player, so a player already knocked
			// back cannot score again until it ends.
			switch (super.game.player.state) {
				case 10:
				case 16:
					return;
				case 18:
					if (super.game.boss.flashTimer != 0) {
						return;
					}
					// Pushes the player away on the side it was found, and sends the trap the
					// opposite way.
					super.game.player.moveDir = this.playerOnRight ? (byte) 1 : (byte) 0;
					super.game.player.setState((byte) 10);
					this.hitCount++;
					if (super.speedY == 0) {
						super.speedY = -super.maxSpeedY;
					}
					super.moveDir = this.playerOnRight ? (byte) 0 : (byte) 1;
					// Defeat awards 1000 points, freezes the trap in state 99 and sets the next
					// screen and layout.
					if (this.hitCount >= this.maxHits) {
						BonkGame.addScore(1000);
						super.state = 99;
						BonkGame.nextScreen = 27;
						super.game.layoutId = 6;
					}
					super.speedY = -super.maxSpeedY;
					this.flashTimer = 60;
					return;
				default:
					// Touching the hit box in any other player state harms the player, as the miss
					// box does.
					onMiss();
					return;
			}
		} else if (overlaps(this.missX, this.missY, this.missW, this.missH)) {
			onMiss();
		}
	}

	private void onMiss() {
		// Nothing happens while the player's invincibleTimer is nonzero.
		if (super.game.player.invincibleTimer != 0) {
			return;
		}
		// Knocks the player away from the trap and puts it in state 28.
		super.game.player.moveDir = this.playerOnRight ? (byte) 1 : (byte) 0;
		super.game.player.setState((byte) 28);
	}
}
