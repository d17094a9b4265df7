package app.game;

/**
 * Parallel arrays. The short arrays have length k; the int arrays have capacity times a per-entry
 * width.
 */
public final class ChannelBuffer{
	public short[] firstShorts;
	public short[] secondShorts;
	public short[] thirdShorts;
	
	
	public int size;
	public int capacity;

	public int[] firstSlots;
	public int[] secondSlots;
	public int[] thirdSlots;
	public int[] fourthSlots;
	
	public int[] firstWide;
	public int[] secondWide;
	public int[] thirdWide;
	public int[] fourthWide;
	
	public ChannelBuffer(int k) { 
		firstShorts = new short[k];
		secondShorts = new short[k];
		thirdShorts = new short[k];
		// Capacity is at least 1, so allocateSlots(4) still gives 4 ints per array when k is 0.
		capacity = firstShorts.length > 0? firstShorts.length: 1;
	}
	
	/**
	 * Also reallocates the slot arrays. With capacity 10, allocateWide(2, 3) gives 20 slot ints
	 * and 30 wide ints per array.
	 */
	public final void allocateWide(int k, int param) {
		allocateSlots(k);

		firstWide = new int[capacity * param];
		secondWide = new int[capacity * param];
		thirdWide = new int[capacity * param];
		fourthWide = new int[capacity * param];
	}
	
	public final void allocateSlots(int k) {
		firstSlots = new int[capacity * k];
		secondSlots = new int[capacity * k];
		thirdSlots = new int[capacity * k];
		fourthSlots = new int[capacity * k];
	}
	
}
