/*
 * Builds an indexed-color PNG in memory and hands it to the platform image decoder, and reads back
 * PNGs of that exact layout. buildImage writes the signature, header, palette, optional
 * transparency, one uncompressed zlib data chunk and the end chunk into the shared static buffer.
 * writeInt and writeTag advance pos as they write, and crc closes each chunk. decodeImage pulls
 * size, palette, first transparency byte and raw rows out at fixed offsets and calls buildImage
 * again, optionally mirrored. Because buffer, pos and chunkStart are static, calls must not
 * overlap.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class PngEncoder {
	/**
	 * Filled by crc on first use with the 256 CRC-32 remainders, one per byte value.
	 */
	public static int[] crcTable;
	/**
	 * Write position in buffer; each write helper advances it.
	 */
	public static int pos;
	/**
	 * Where the current chunk's type tag starts; its CRC runs from here to pos.
	 */
	public static int chunkStart;
	public static int size;
	public static byte[] buffer;

	// PNG signature followed by an IHDR chunk for an 8-bit indexed image
	public static byte[] header = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
			8, 3, 0, 0, 0 };
	// IEND chunk
	public static byte[] trailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	public final static Image buildImage(final int width,
			final int height,
			final int colorCount,
			final byte[] pixels,
			final byte[] palette,
			final int transparentCount,
			final int mode,
			final int reserved,
			final int offset)
			throws Exception {
		// Any exception is printed and turns into a null return.
		try {
			// Fixed parts sum to 80 bytes: 29 header, 4 IHDR CRC, 8 + 4 around the palette, 8 IDAT
			// length and tag, 7 zlib and block header, 4 Adler, 4 CRC and 12 for IEND; each row
			// adds a filter byte.
			size = colorCount * 3 + (width + 1) * height + 80;

			if (transparentCount > -1) {
				// tRNS adds length, tag and CRC (12) plus transparentCount + 1 entries.
				size += 13 + transparentCount;
			}
			buffer = new byte[size];

			System.arraycopy(header, 0, buffer, 0, header.length);
			// Only the low byte of the big-endian width and height is set, so both must be below
			// 256.
			buffer[19] = (byte) width;
			buffer[23] = (byte) height;

			pos = 29;
			// Covers the IHDR tag and its 13 data bytes, 17 bytes from offset 12.
			writeInt(crc(buffer, 12, 17));

			writeInt(colorCount * 3);
			chunkStart = pos;
			writeTag("PLTE");
			// the palette array already carries its CRC
			System.arraycopy(palette, 0, buffer, pos, palette.length);
			// palette.length must equal colorCount * 3 + 4 for pos to land just after its CRC.
			pos += colorCount * 3 + 4;

			if (transparentCount > -1) {
				writeInt(transparentCount + 1);
				chunkStart = pos;
				writeTag("tRNS");
				// Entries 0 to transparentCount - 1 are opaque (255) and entry transparentCount is
				// fully transparent.
				for (int i = 0; i < transparentCount; i++) {
					buffer[pos++] = -1;
				}
				buffer[pos++] = 0;
				writeInt(crc(buffer, chunkStart, pos - chunkStart));
			}

			int dataLength = (width + 1) * height;
			// 11 = 2 zlib header bytes + 5 stored block header bytes + 4 Adler-32 bytes.
			writeInt(dataLength + 11);
			chunkStart = pos;
			writeTag("IDAT");

			// zlib header and a single stored deflate block
			buffer[pos++] = 120;
			buffer[pos++] = -38;
			// Final stored block; its length field is 16 bits, so dataLength must not exceed
			// 65535.
			buffer[pos++] = 1;
			buffer[pos++] = (byte) (dataLength & 0xff);
			buffer[pos++] = (byte) (dataLength >>> 8 & 0xff);
			// Writes the one's complement of the LEN byte two positions back.
			buffer[pos] = (byte) ~buffer[pos - 2];
			pos++;
			buffer[pos] = (byte) ~buffer[pos - 2];
			pos++;

			int dataStart = pos;

			switch(mode) {
			case 0:
				// pixels must already hold a filter byte before each row.
				System.arraycopy(pixels, 0, buffer, pos,
						pixels.length);
				pos += pixels.length;
				break;
			case 1: {
				// copies each row backwards to mirror the image horizontally
				int rowIndex = 0;
				for (int y = 0; y < height; y++) {
					// Source rows include their filter byte, so the last pixel of row y sits at (y
					// + 1) * width + y; with width 4, row 1 reads 9, 8, 7, 6 and never the filter
					// at 5.
					int src = (y + 1) * width + offset + rowIndex;
					buffer[pos++] = 0;
					for (int x = 0; x < width; x++) {
						buffer[pos++] = pixels[src--];
					}
					rowIndex++;
				}
				break;
			}
			default:
				// Other modes leave the data bytes zero.
				break;
			}

			// Adler-32 checksum of the uncompressed data
			int adlerA = 1;
			int adlerB = 0;
			for (int n = 0; n < dataLength; n++) {
				// Runs over the filter bytes too, since Adler-32 covers all uncompressed bytes.
				adlerA = (adlerA + (buffer[dataStart + n] & 0xff)) % 65521;
				adlerB = (adlerB + adlerA) % 65521;
			}
			// Stored big-endian, B before A.
			buffer[pos++] = (byte) (adlerB >> 8 & 0xff);
			buffer[pos++] = (byte) (adlerB & 0xff);
			buffer[pos++] = (byte) (adlerA >> 8 & 0xff);
			buffer[pos++] = (byte) (adlerA & 0xff);
			writeInt(crc(buffer, chunkStart, pos - chunkStart));

			System.arraycopy(trailer, 0, buffer, pos, trailer.length);

			pos += trailer.length;

			return Image.createImage(buffer, 0, pos);
		} catch (Exception e) {
			System.out.println("e:"+e);
			return null;
		}
	}

	public final static void writeInt(long value) {
		// High byte first; taking a long lets crc's unsigned 32-bit result pass in whole.
		buffer[pos++] = (byte) (int) (value >>> 24 & 0xffL);
		buffer[pos++] = (byte) (int) (value >>> 16 & 0xffL);
		buffer[pos++] = (byte) (int) (value >>> 8 & 0xffL);
		buffer[pos++] = (byte) (int) (value & 0xffL);
	}

	public final static void writeTag(String tag) {
		for (int i = 0; i < 4; i++) {
			// Writes the first four chars as single bytes, so a tag must be 4 ASCII letters.
			buffer[pos++] = (byte) tag.charAt(i);
		}
	}

	/**
	 * PNG CRC-32 over length bytes starting at offset; the table is built on first use.
	 */
	public final static long crc(byte[] data, int offset, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		// Starts from all ones; the result is complemented and masked to an unsigned 32-bit value.
		int crc = -1;

		while (--length >= 0) {
			crc = crcTable[((crc ^ data[(offset++)]) & 0xFF)] ^ (crc >>> 8);
		}

		return ~crc & 0xffffffffL;
	}

	public final static Image decodeImage(final byte[] data, int offset,
			final int mode) throws Exception {
		final ByteReader reader = new ByteReader(data);
		try {
			// Offsets assume the layout buildImage writes: 8-byte signature, IHDR through offset
			// 32, PLTE length at 33 and tag at 37.
			int index = 16;
			int width = reader.intBE(16);
			index += 4;
			int height = reader.intBE(20);
			index += 4;
			index += 9;
			int paletteLength = reader.intBE(33);
			index += 4;
			reader.stringAt(37, 4);
			index += 4;

			// Copies the palette bytes plus their 4-byte CRC, the form buildImage expects.
			final byte[] palette = new byte[paletteLength + 4];
			for (int ix = 0; ix < palette.length; ix++) {
				palette[ix] = reader.byteAt(index++);
			}
			// Skips the tRNS length and tag; only the first tRNS byte is kept.
			index += 8;
			byte transparent = reader.byteAt(index);
			// Passes that byte and the tRNS CRC, reaching the IDAT length.
			index += 5;
			// The IDAT length less its 11 zlib and block bytes leaves the filtered rows.
			final byte[] pixels = new byte[reader.intBE(index) - 11];

			// Checks for the zlib header and stored final block bytes that buildImage writes, 8
			// bytes past the IDAT length.
			if (reader.byteAt(index + 8) == 120 && reader.byteAt(index + 9) == -38 && reader.byteAt(index + 10) == 1) {
				// 4 length + 4 tag + 2 zlib + 5 block header = 15.
				index += 15;
				for (int ix = 0; ix < pixels.length; ix++) {
					pixels[ix] = reader.byteAt(index++);
				}
				return buildImage(width, height, paletteLength / 3, pixels, palette, transparent, mode, 0, 0);
			}
			// Data in any other layout can only be decoded unmirrored.
			if (mode != 0) {
				System.out.println("Error! \u00b9\u00dd\u00c0\u00fc \u00c0\u00cc\u00b9\u00cc\u00c1\u00f6\u00b8\u00a6 \u00bb\u00fd\u00bc\u00ba \u00bf\u00c0\u00b7\u00f9(\u00be\u00d0\u00c3\u00e0\u00b5\u00c8 \u00c0\u00cc\u00b9\u00cc\u00c1\u00f6) return null");
				return null;
			}
			try {
				// Lets the platform decode the original bytes unchanged.
				return Image.createImage(data, 0, data.length);
			} catch (Exception e_native) {
				return null;
			}
		} catch(Exception e) {
			// Failures are appended to a shared error log string and give null.
			SpriteLoader.errorLog = new StringBuffer().append(SpriteLoader.errorLog).append("111 createMirrorImage e:").append(e).toString();
			return null;
		}
	}
}
