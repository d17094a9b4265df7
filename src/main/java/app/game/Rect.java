package app.game;

/**
 * The four ints of a WaveScroller dot: x (left), current y (top), target y (right) and step per
 * frame (bottom).
 */
public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;
}
