/*
 * Builds a tile map from a binary resource and draws it as 16-pixel tiles cut from one tile sheet.
 * The constructor reads a 7-byte header (a three-character image key plus little-endian column and
 * row counts), loads the sheet through the game, clamps tile ids to the sheet's size and
 * precomputes each tile's pixel offset in the sheet. draw and drawClipped both paint a tile by
 * clipping to its 16×16 cell and drawing the whole sheet shifted by that offset. clear drops the
 * map and image index, after which both draw methods return at once.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
	public byte tiles[][];
	public byte[] collision;
	public short rowCount;
	public short colCount;
	public short parallax;

	private int imageIndex;
	private byte tilesPerRow;
	private byte tileCount;

	public BonkGame game;

	private short tileOffsetX[];
	private short tileOffsetY[];
	private byte viewColumns;

	public int backgroundColor;
	public int scrollX;
	public short offsetY;
	public short relativeY;
	public String key;

	public TileLayer(String resource, short parallax, BonkGame gameRef) {
		this.imageIndex = -1;
		this.tilesPerRow = 8;
		this.tileCount = 8;
		this.scrollX = 0;
		this.offsetY = this.relativeY = 0;
		this.viewColumns = 0;
		this.backgroundColor = 0;
		this.game = null;

		this.game = gameRef;

		ResourceLoader loader = new ResourceLoader();
		byte[] raw = loader.readResource(resource);

		// header: three-letter image name, then column and row counts (little endian)
		this.key = "/" + (char) raw[0] + (char) raw[1] + (char) raw[2];

		// The low byte is masked and the high byte shifted up, e.g. bytes 0x40, 0x01 give 320
		// columns.
		this.colCount = (short) (raw[3] & 0xFF | raw[4] << 8);
		this.rowCount = (short) (raw[5] & 0xFF | raw[6] << 8);

		this.imageIndex = this.game.loadImage(this.key);
		Image img = this.game.images[this.imageIndex];
		this.tilesPerRow = (byte) (img.getWidth() / 16);
		// Derived from 16-pixel cells, e.g. a 128×64 sheet gives 8 tiles per row and 64*8/16 = 32
		// tiles.
		this.tileCount = (byte) (img.getHeight() * this.tilesPerRow / 16);

		this.tiles = new byte[this.rowCount][this.colCount];
		for (short row = 0; row < this.rowCount; row++) {
			for (int col = 0; col < this.colCount; col++) {
				// Tile bytes follow the 7-byte header in row-major order.
				byte tileVal = raw[7 + row * this.colCount + col];
				// Ids at or beyond tileCount become 0, so later lookups in tileOffsetX/Y stay in
				// range.
				this.tiles[row][col] = (tileVal & 0xFF) < this.tileCount ? tileVal : 0;
			}
		}

		// Only resources whose name starts with 'L' get a background colour and collision bytes
		// read from the key plus ".dat".
		if (resource.charAt(0) == 'L') {
			this.backgroundColor = 0;
			if (this.key.equals("/HIH")) {
				this.backgroundColor = 8106495;
			} else if (this.key.equals("/ICE")) {
				this.backgroundColor = 6775187;
			}
			this.collision = loader.readResource((new StringBuffer()).append(this.key).append(".dat").toString());
		}

		this.parallax = parallax;
		// Screen width in tiles; draw covers viewColumns + 2 columns so partly scrolled columns at both
		// edges appear, e.g. 176 px gives 11, so 13 columns.
		this.viewColumns = (byte) (BonkGame.screenWidth / 16);

		this.tileOffsetX = new short[this.tileCount];
		this.tileOffsetY = new short[this.tileCount];
		for (short i = 0; i < this.tileCount; i++) {
			// Tile 10 on an 8-wide sheet sits at x = 2*16 = 32, y = 1*16 = 16.
			this.tileOffsetX[i] = (short) (i % this.tilesPerRow * 16);
			this.tileOffsetY[i] = (short) (i / this.tilesPerRow * 16);
		}
	}

	public final void drawClipped(Graphics g, int clipX, int clipY, int clipW, int clipH) {
		if (this.imageIndex == -1 || this.tiles == null) {
			return;
		}

		int screenHeight = BonkGame.screenHeight;
		int screenWidth = BonkGame.screenWidth;

		if (BonkGame.worldBackground != null) {
			g.drawImage(BonkGame.worldBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Starts one tile above offsetY because the loop adds 16 before using it.
		int tileY = this.offsetY - 16;

		for (int row = 0; row < screenWidth; row++) {
			tileY += 16;
			// Rows lying wholly above the screen are skipped; the first row below it ends drawing.
			if (tileY + 16 >= 0) {
				if (tileY > BonkGame.screenHeight) {
					return;
				}

				// scrollX is 16.16 fixed point
				int tileX = (-16 << 16) - this.scrollX >> 16;
				for (int col = 0; col < screenHeight; col++) {
					tileX += 16;
					if (tileX + 16 >= 0) {
						if (tileX > BonkGame.screenWidth) {
							break;
						}

						int tileRow = row < this.rowCount ? row : row % this.rowCount;
						int tileCol = col < this.colCount ? col : col % this.colCount;
						byte tileId = this.tiles[tileRow][tileCol];

						// The caller's clip is restored before each cell, because clipRect only
						// narrows the current clip and would otherwise shrink to nothing after the
						// first tile.
						g.setClip(clipX, clipY, clipW, clipH);
						g.clipRect(tileX, tileY, 16, 16);
						g.setColor(this.backgroundColor);

						if (tileId != 0) {
							// The whole sheet is drawn shifted so the wanted tile lands in the
							// clipped cell.
							g.drawImage(this.game.images[this.imageIndex],
									tileX - this.tileOffsetX[tileId],
									tileY - this.tileOffsetY[tileId],
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
	}

	/**
	 * Setting imageIndex to -1 and tiles to null makes both draw methods return early from now on.
	 */
	public final void clear() {
		this.imageIndex = -1;
		this.tiles = null;
		this.collision = null;
		this.tileOffsetX = null;
		this.tileOffsetY = null;
		this.key = null;
		this.game = null;
	}

	public final void draw(Graphics g) {
		if (this.imageIndex == -1 || this.tiles == null) {
			return;
		}

		// Whole pixels of the scroll; e.g. 40 px gives startCol 2 and a first drawX of 2*16 - 40 -
		// 16 + 16 = -8, so the first column is partly off the left edge.
		short scrollPixelX = (short) (this.scrollX >> 16);
		short startCol = (short) (scrollPixelX / 16);
		short endCol = (short) (startCol + this.viewColumns + 2);
		short drawY = (short) (this.offsetY - 16);

		for (short row = 0; row < this.rowCount; row++) {
			drawY += 16;
			if (drawY + 16 < 0) {
				continue;
			}
			if (drawY > BonkGame.screenHeight) {
				break;
			}

			short drawX = (short) (startCol * 16 - scrollPixelX - 16);
			// drawX is advanced inside the condition, before each body, and the row stops once a
			// column starts past the right edge.
			for (short col = startCol; col < endCol && (drawX += 16) <= BonkGame.screenWidth; col++) {
				// Resets to the full screen so that clipRect below intersects only with the
				// screen, not with the previous tile's cell.
				g.setClip(0, 0, BonkGame.screenWidth, BonkGame.screenHeight);

				int tileRow = row >= this.rowCount ? row % this.rowCount : row;
				// Columns past colCount wrap with modulo, so the map repeats horizontally.
				int tileCol = col >= this.colCount ? col % this.colCount : col;
				byte tileId = this.tiles[tileRow][tileCol];

				// layers with collision data leave empty tiles undrawn
				if (this.collision != null && tileId == 0) {
					continue;
				}

				g.clipRect(drawX, drawY, 16, 16);
				g.drawImage(this.game.images[this.imageIndex],
						drawX - this.tileOffsetX[tileId],
						drawY - this.tileOffsetY[tileId],
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
