package app.game;

import javax.microedition.lcdui.Image;

/**
 * A sprite as SpriteLoader.load returns it: its animations, its frames (each a list of parts, an
 * image and an offset each, with collision boxes), the images, and for an atlas sprite
 * (imageType 4) the region of each part in its sheet.
 */
public final class SpriteData {

	/** The number of animations. */
	public int animationCount;

	/** The number of frames. */
	public int frameCount;

	/** The number of images. */
	public int imageCount;

	/** The image type of the file; 4 is the atlas layout. */
	public int imageType;

	public CellData[] animations;

	public ChannelBuffer[] layers;

	public Image[] images;

	/** Per atlas region: the sheet image it lies on, and its x, y, width and height there. */
	public byte[] regionSheets;
	public short[] xs;
	public short[] ys;
	public short[] widths;
	public short[] heights;

	public final void allocate(int count) {
		regionSheets = new byte[count];
		xs = new short[count];
		ys = new short[count];
		widths = new short[count];
		heights = new short[count];
	}
}
