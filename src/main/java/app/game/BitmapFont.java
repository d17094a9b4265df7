package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The bitmap font of every part of the suite. A font is a strip image (an indexed PNG, one row of
 * glyphs of the font's height, side by side in the order of the metrics) and a metrics file: a
 * byte height, a byte baseline, then for each glyph its char (two bytes, big-endian) and a byte
 * width. Names are resource paths as they are; load(null, null) takes the last font loaded again.
 * Each palette row given to the constructor is written over the PNG's PLTE data, its CRC computed
 * anew, to draw in another colour; a null row, or no rows, keeps the PNG's own palette.
 */
public final class BitmapFont {

	private static byte[] lastImage;
	private static byte[] lastMetrics;

	public int letterSpacing;

	private final byte[][] palettes;
	private Image[] images;
	private byte[] imageData;
	private int colorIndex;
	private int height;
	private int baseline;
	private String chars = "";
	private int[] glyphX;
	private int[] glyphWidth;

	public BitmapFont(byte[][] palettes) {
		this.palettes = palettes;
	}

	public void load(String imageName, String metricsName) {
		if (imageName != null) {
			SectionFile reader = new SectionFile();
			reader.folder = "";
			lastImage = reader.readBytes(imageName);
			lastMetrics = reader.readBytes(metricsName);
		}
		imageData = lastImage;
		byte[] m = lastMetrics;
		height = m[0];
		baseline = m[1];
		int count = (m.length - 2) / 3;
		StringBuffer sb = new StringBuffer();
		glyphX = new int[count];
		glyphWidth = new int[count];
		for (int i = 0, x = 0; i < count; i++) {
			sb.append((char) ((m[2 + i * 3] & 0xFF) << 8 | m[3 + i * 3] & 0xFF));
			glyphX[i] = x;
			glyphWidth[i] = m[4 + i * 3];
			x += glyphWidth[i];
		}
		chars = sb.toString();
		images = new Image[palettes == null ? 1 : palettes.length];
	}

	public void setColorIndex(int index) {
		colorIndex = index;
	}

	public int getHeight() {
		return height;
	}

	public int getBaseline() {
		return baseline;
	}

	/**
	 * A char the font does not hold is 0 wide.
	 */
	public int charWidth(char c) {
		int glyph = chars.indexOf(c);
		return glyph < 0 ? 0 : glyphWidth[glyph];
	}

	/**
	 * Each char advances by its width plus letterSpacing.
	 */
	public int stringWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(text.charAt(i)) + letterSpacing;
		}
		return width;
	}

	/**
	 * Anchors as Graphics.drawString takes them; a null text draws nothing.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(text);
		}
		if ((anchor & Graphics.BASELINE) != 0) {
			y -= baseline;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}
		Image image = image();
		for (int i = 0; i < text.length(); i++) {
			int glyph = chars.indexOf(text.charAt(i));
			if (glyph >= 0 && glyphWidth[glyph] > 0) {
				g.drawRegion(image, glyphX[glyph], 0, glyphWidth[glyph], height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(text.charAt(i)) + letterSpacing;
		}
	}

	/**
	 * Breaks the text at spaces (a '\n' or '|' always breaks) into lines no wider than width, and the
	 * lines into pages of as many as fit pageHeight: result[page][line].
	 */
	public String[][] paginate(String text, int width, int pageHeight) {
		Vector lines = new Vector();
		int start = 0;
		int lastSpace = -1;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == ' ') {
				lastSpace = i;
			}
			if (c == '\n' || c == '|') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lastSpace = -1;
			} else if (stringWidth(text.substring(start, i + 1)) > width && lastSpace > start) {
				lines.addElement(text.substring(start, lastSpace));
				start = lastSpace + 1;
				lastSpace = -1;
			}
		}
		int perPage = Math.max(1, pageHeight / Math.max(1, height));
		String[][] pages = new String[(lines.size() + perPage - 1) / perPage][];
		for (int p = 0; p < pages.length; p++) {
			pages[p] = new String[Math.min(perPage, lines.size() - p * perPage)];
			for (int l = 0; l < pages[p].length; l++) {
				pages[p][l] = (String) lines.elementAt(p * perPage + l);
			}
		}
		return pages;
	}

	private Image image() {
		if (images[colorIndex] == null) {
			byte[] data = imageData;
			byte[] row = palettes == null ? null : palettes[colorIndex];
			if (row != null) {
				data = new byte[imageData.length];
				System.arraycopy(imageData, 0, data, 0, data.length);
				ByteReader reader = new ByteReader(data);
				int chunk = 8;
				while (!reader.stringAt(chunk + 4, 4).equals("PLTE")) {
					chunk += reader.intBE(chunk) + 12;
				}
				int length = reader.intBE(chunk);
				System.arraycopy(row, 0, data, chunk + 8, row.length);
				int crc = (int) PngEncoder.crc(data, chunk + 4, length + 4);
				for (int i = 0; i < 4; i++) {
					data[chunk + 8 + length + i] = (byte) (crc >>> (24 - 8 * i));
				}
			}
			images[colorIndex] = Image.createImage(data, 0, data.length);
		}
		return images[colorIndex];
	}
}
