package app.game;

/**
 * The four ints of a WaveScroller dot: x, current y, target y and step per frame.
 */
public final class Rect {
	public int x;
	public int y;
	public int targetY;
	public int step;
}
