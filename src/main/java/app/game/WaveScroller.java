package app.game;

/**
 * The Rect fields serve as x (left), current y (top), target y (right) and step per frame
 * (bottom).
 */
public final class WaveScroller {

	public Rect[] segments;
	public int count;
	public int targetY;

	public int wrapX;

	public int frame;

	public Rect head;

	public GameCanvas canvas;

	public WaveScroller(GameCanvas obj) {
		canvas = obj;


		// Dots sit 26 px apart, enough to cover the width plus spares. For width 240 there are 12
		// dots, from x 240 down to -46, and -46 becomes wrapX.
		count = (GameCanvas.screenWidth / 26) + 3;
		this.segments = new Rect[count];
		head = new Rect();
		for (int idx = 0; idx < count; idx++) {
			segments[idx] = new Rect();
			segments[idx].left = GameCanvas.screenWidth - (idx * 26);
			segments[idx].bottom =1;
		}

		wrapX = this.segments[count - 1].left;
		frame = 0;
	}

	/**
	 * Every dot steps half the distance between dot 0 and the target each frame: moving from y 100
	 * to 40 gives a step of 30. The step is at least 1.
	 */
	public final void moveTo(int par_0) {
		targetY = par_0;
		int max = Math.abs(targetY - segments[0].top) / 2;
		if (max < 1) {
			max = 1;
		}

		for (int q = 0; q < count; q++) {
			segments[q].right = targetY;
			segments[q].bottom = max;
		}
	}

	public final void step() {
		frame++;
		// The head retargets only for moves over 5 px. It steps a quarter of the distance, at
		// least 1 per frame, so going from 0 to 40 takes 4 frames.
		if ((head.right != targetY)
				&& (Math.abs(head.right - targetY) > 5 )) {
			head.right = targetY;
			head.bottom = Math.abs(targetY - head.top) / 4;
			if (head.bottom < 1) {
				head.bottom = 1;
			}
		}

		for (int q = 0; q < count; q++) {
			// Scrolls 10 px per frame. The clamps below stop each dot at its target instead of
			// overshooting.
			segments[q].left -= 10;
			if (segments[q].top > segments[q].right) {
				segments[q].top -= segments[q].bottom;

				if (segments[q].top < segments[q].right) {
					segments[q].top = segments[q].right;
				}
			} else if (segments[q].top < segments[q].right) {
				segments[q].top += segments[q].bottom;

				if (segments[q].top > segments[q].right) {
					segments[q].top = segments[q].right;
				}
			}
		}

		if (head.top > head.right) {
			head.top -= head.bottom;

			if (head.top < head.right) {
				head.top = head.right;
			}
		} else if (head.top < head.right) {
			head.top += head.bottom;

			if (head.top > head.right) {
				head.top = head.right;
			}
		}

		// a segment that scrolled off is placed right after its neighbour
		for (int q = 0; q < count; q++) {
			if (segments[q].left <= wrapX) {
				// The last index follows index 0, so the dots form a ring.
				segments[q].left = segments[(q >= count - 1) ? 0 : q + 1].left + 26;

			}
		}
	}

	public final void setPosition(int paramInt) {
		for (int i = 0; i < count; i++) {
			segments[i].top = paramInt;
		}
		head.top = paramInt;
	}

	/**
	 * Changes the targets without changing the step sizes.
	 */
	public final void setTarget(int paramInt) {
		for (int i = 0; i < count; i++) {
			segments[i].right = paramInt;
		}
		head.right = paramInt;
		targetY = paramInt;
	}

	/**
	 * par_0 is the head's x. The head uses frame 11 while moving down and 10 while moving up;
	 * otherwise it cycles through 4, 5 and 6.
	 */
	public final void update( int par_0) {


		for (int s = 0; s < count; s++) {
			GameCanvas.canvasGraphics.drawImage(GameCanvas.lineImage, segments[s].left,segments[s].top,  0);
		}

		int b1 = 4;

		if (head.right > head.top) {
			b1 = 11;
		} else if (head.right < head.top) {
			b1 = 10;
		} else if ((frame % 3) == 1) {
			b1 = 5;
		} else if ((frame % 3) == 2) {
			b1 = 6;
		}
		canvas.drawSpriteOffset(canvas.arrowSprites,par_0, head.top, b1);
	}
}
