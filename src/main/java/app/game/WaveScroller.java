package app.game;

/**
 * The Rect fields hold each dot's x, current y, target y and step per frame.
 */
public final class WaveScroller {

	public Rect[] segments;
	public int count;
	public int targetY;

	public int wrapX;

	public int frame;

	public Rect head;

	public GameCanvas canvas;

	public WaveScroller(GameCanvas owner) {
		canvas = owner;


		// Dots sit 26 px apart, enough to cover the width plus spares. For width 240 there are 12
		// dots, from x 240 down to -46, and -46 becomes wrapX.
		count = (GameCanvas.screenWidth / 26) + 3;
		this.segments = new Rect[count];
		head = new Rect();
		for (int idx = 0; idx < count; idx++) {
			segments[idx] = new Rect();
			segments[idx].x = GameCanvas.screenWidth - (idx * 26);
			segments[idx].step =1;
		}

		wrapX = this.segments[count - 1].x;
		frame = 0;
	}

	/**
	 * Every dot steps half the distance between dot 0 and the target each frame: moving from y 100
	 * to 40 gives a step of 30. The step is at least 1.
	 */
	public final void moveTo(int y) {
		targetY = y;
		int stepSize = Math.abs(targetY - segments[0].y) / 2;
		if (stepSize < 1) {
			stepSize = 1;
		}

		for (int q = 0; q < count; q++) {
			segments[q].targetY = targetY;
			segments[q].step = stepSize;
		}
	}

	public final void step() {
		frame++;
		// The head retargets only for moves over 5 px. It steps a quarter of the distance, at
		// least 1 per frame, so going from 0 to 40 takes 4 frames.
		if ((head.targetY != targetY)
				&& (Math.abs(head.targetY - targetY) > 5 )) {
			head.targetY = targetY;
			head.step = Math.abs(targetY - head.y) / 4;
			if (head.step < 1) {
				head.step = 1;
			}
		}

		for (int q = 0; q < count; q++) {
			// Scrolls 10 px per frame. The clamps below stop each dot at its target instead of
			// overshooting.
			segments[q].x -= 10;
			if (segments[q].y > segments[q].targetY) {
				segments[q].y -= segments[q].step;

				if (segments[q].y < segments[q].targetY) {
					segments[q].y = segments[q].targetY;
				}
			} else if (segments[q].y < segments[q].targetY) {
				segments[q].y += segments[q].step;

				if (segments[q].y > segments[q].targetY) {
					segments[q].y = segments[q].targetY;
				}
			}
		}

		if (head.y > head.targetY) {
			head.y -= head.step;

			if (head.y < head.targetY) {
				head.y = head.targetY;
			}
		} else if (head.y < head.targetY) {
			head.y += head.step;

			if (head.y > head.targetY) {
				head.y = head.targetY;
			}
		}

		// a segment that scrolled off is placed right after its neighbour
		for (int q = 0; q < count; q++) {
			if (segments[q].x <= wrapX) {
				// The last index follows index 0, so the dots form a ring.
				segments[q].x = segments[(q >= count - 1) ? 0 : q + 1].x + 26;

			}
		}
	}

	public final void setPosition(int y) {
		for (int i = 0; i < count; i++) {
			segments[i].y = y;
		}
		head.y = y;
	}

	/**
	 * Changes the targets without changing the step sizes.
	 */
	public final void setTarget(int y) {
		for (int i = 0; i < count; i++) {
			segments[i].targetY = y;
		}
		head.targetY = y;
		targetY = y;
	}

	/**
	 * headX is the head's x. The head uses frame 11 while moving down and 10 while moving up;
	 * otherwise it cycles through 4, 5 and 6.
	 */
	public final void update( int headX) {


		for (int s = 0; s < count; s++) {
			GameCanvas.canvasGraphics.drawImage(GameCanvas.lineImage, segments[s].x,segments[s].y,  0);
		}

		int headFrame = 4;

		if (head.targetY > head.y) {
			headFrame = 11;
		} else if (head.targetY < head.y) {
			headFrame = 10;
		} else if ((frame % 3) == 1) {
			headFrame = 5;
		} else if ((frame % 3) == 2) {
			headFrame = 6;
		}
		canvas.drawSpriteOffset(canvas.arrowSprites,headX, head.y, headFrame);
	}
}
