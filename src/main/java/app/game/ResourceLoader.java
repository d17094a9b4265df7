package app.game;

/**
 * Reads this game's resources, which lie under /d, as SectionFile does.
 */
public final class ResourceLoader {

	private static final StringBuffer sharedBuffer = new StringBuffer();

	/**
	 * "x" and "/x" both read "/d/x". Returns null when the resource is missing.
	 */
	public static final byte[] readResource(String name) {
		return new SectionFile().readBytes(name);
	}

	/**
	 * The one buffer that resource names are built in, emptied for each name.
	 */
	public static final StringBuffer getSharedBuffer() {
		sharedBuffer.setLength(0);
		return sharedBuffer;
	}
}
