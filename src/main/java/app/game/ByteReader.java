/*
 * Wraps a byte array and reads single bytes, 16- and 32-bit integers and trimmed strings at given
 * offsets, with no bounds checks beyond the array's own.
 */
package app.game;

final public class ByteReader {

	public byte[] data;

	public ByteReader(byte[] data) {
		this.data = data;
	}

	public final byte byteAt(int index) { return data[index]; }

	/**
	 * Low byte first: bytes 0x34, 0x12 give 0x1234.
	 */
	public final short shortLE(int offset) {
		return(short)(
			 (data[offset] & 0xFF) << 0 |
			 (data[offset+1] & 0xFF) << 8);
	}

	public final int intLE(int offset) {
		return (data[offset] & 0xFF)
					| (data[offset+1] & 0xFF) << 8
					| (data[offset+2] & 0xFF) << 16
					| (data[offset+3] & 0xFF) << 24;
	}

	/**
	 * High byte first: bytes 00 00 01 02 give 258.
	 */
	public final int intBE(int index) {
		return  (data[index +3] & 0xff) |
				(data[index +2] & 0xff) << 8 |
				(data[index +1] & 0xff) << 16 |
				(data[index] & 0xff) << 24;
	}

	public final String stringAt(int index, int len) {
		String ret = null;
		try {
			// Decodes with the platform default charset.
			ret = new String(data, index, len);
		} catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return ret.trim();
	}
}
