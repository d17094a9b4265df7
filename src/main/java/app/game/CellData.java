package app.game;

public final class CellData{

	public short[] shortValues;
	public byte[] byteValues;
	public short[] secondShortValues;
	public short[] thirdShortValues;

	public CellData(int tam) {
		shortValues = new short[tam];
		byteValues = new byte[tam];
		secondShortValues = new short[tam];
		thirdShortValues = new short[tam];
	}
}
