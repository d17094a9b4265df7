package app.game;

/**
 * Parallel arrays. The part arrays have length partCount; the box arrays have capacity times a
 * box count.
 */
public final class ChannelBuffer{
	public short[] partIds;
	public short[] partX;
	public short[] partY;
	
	
	public int size;
	public int capacity;

	public int[] boxX;
	public int[] boxY;
	public int[] boxWidth;
	public int[] boxHeight;
	
	public int[] secondBoxX;
	public int[] secondBoxY;
	public int[] secondBoxWidth;
	public int[] secondBoxHeight;
	
	public ChannelBuffer(int partCount) { 
		partIds = new short[partCount];
		partX = new short[partCount];
		partY = new short[partCount];
		// Capacity is at least 1, so allocateBoxes(4) still gives 4 ints per array when partCount is 0.
		capacity = partIds.length > 0? partIds.length: 1;
	}
	
	/**
	 * Also reallocates the box arrays. With capacity 10, allocateBothBoxes(2, 3) gives 20 box ints
	 * and 30 second-box ints per array.
	 */
	public final void allocateBothBoxes(int boxCount, int secondBoxCount) {
		allocateBoxes(boxCount);

		secondBoxX = new int[capacity * secondBoxCount];
		secondBoxY = new int[capacity * secondBoxCount];
		secondBoxWidth = new int[capacity * secondBoxCount];
		secondBoxHeight = new int[capacity * secondBoxCount];
	}
	
	public final void allocateBoxes(int boxCount) {
		boxX = new int[capacity * boxCount];
		boxY = new int[capacity * boxCount];
		boxWidth = new int[capacity * boxCount];
		boxHeight = new int[capacity * boxCount];
	}
	
}
