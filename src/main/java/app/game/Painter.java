package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The static drawing helper of the game: fills, outlines, lines and images in a given colour.
 */
public final class Painter {

	/**
	 * Clears the whole screen to white, the ground of the logo and loading screens.
	 */
	public static final void fillBackground(Graphics g, int width, int height) {
		fillRectColor(g, 0, 0, width, height, 0xFFFFFF);
	}

	public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static final void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.drawRect(x, y, width, height);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Draws the image with its top left corner at x, y; a null image draws nothing.
	 */
	public static final void drawImageIfPresent(Graphics g, int x, int y, Image image) {
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the width x height region at srcX, srcY of the image at x, y, turned by a Sprite
	 * transform (TRANS_NONE to TRANS_MIRROR_ROT90, 0 to 7).
	 */
	public static final void drawRegionTransformed(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	/**
	 * Draws the width x height region at srcX, srcY of the image at x, y, untransformed.
	 */
	public static final void drawClipImage(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, anchor);
	}

	/**
	 * MIDP 2.0 draws every transform through drawRegion, so there is nothing to detect.
	 */
	public static final void detectTransform() {
	}
}
