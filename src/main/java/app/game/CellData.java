/*
 * Holds four parallel arrays of one length, set by the constructor, so index i across them
 * describes one cell.
 */
package app.game;

public final class CellData{

	public short[] shortValues;
	public byte[] byteValues;
	public short[] secondShortValues;
	public short[] thirdShortValues;

	public CellData(int count) {
		shortValues = new short[count];
		byteValues = new byte[count];
		secondShortValues = new short[count];
		thirdShortValues = new short[count];
	}
}
