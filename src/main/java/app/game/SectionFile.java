package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses "[name]" headers, each followed by its lines, into a table mapping each name to a string
 * array.
 */
public final class SectionFile {
	
	public Hashtable sections = new Hashtable();

	/** The folder that names are read from: "/d" for this game; "" is the root. */
	public String folder = "/d";
	
	public SectionFile() {
	}

	public final void reset() {
		sections = null;
		System.gc();
		
		sections = new Hashtable();
	}
	
	public SectionFile(String paramString) throws IOException {
		load(paramString);
	}

	public SectionFile(String folder, String paramString) throws IOException {
		this.folder = folder;
		load(paramString);
	}
		
	/**
	 * Returns null for a null key, an unknown name, or a section that had no lines.
	 */
	public final String[] getSection(String paramString) {
		try {
			if (paramString == null) {
				throw new NullPointerException("key is null");
			}
			if (this.sections.get(paramString) == null) {
				return null;
			}
			return (String[]) (String[]) this.sections.get(paramString);
		} catch (Exception localException) {
		}
		return null;
	}
		
	/**
	 * Each line is cut one character before its "\n", which assumes "\r\n" endings: "[a]\r\nx\r\n"
	 * yields "[a]" and "x". The final line has no newline and is kept whole. Lines before the
	 * first header are ignored, blank lines are skipped, and kept lines are not trimmed. A section
	 * without lines is not stored, and a repeated name replaces the earlier section.
	 */
	public final void load(String paramString) throws IOException {
		int start = -1;
		int i_start = 0;

		String sectionTitle = null;
		Vector sectionContent = new Vector();

		String line = null;
		String buffer = readText(paramString);		

		
				start = buffer.indexOf("\n", start);
		while(true) {
			line = buffer.substring(i_start, start == -1 ? buffer.length() : start -1);
			
			if(start == -1) {
				// The last line is added here because no later header will trigger the flush
				// below.
				// A last line that is a header is no content: it names an empty section.
				if(sectionTitle != null) {
					if(line != null) {
						if(line.trim().length() > 0 && !(line.startsWith("[") && line.endsWith("]"))) {
							sectionContent.addElement(line);
						}
					}
				}
			}
			 

			if ((line.startsWith("[") && line.endsWith("]"))
					|| (start == -1)) {

				if (sectionTitle != null) {
					if (sectionContent.size() > 0) {
						String[] content = new String[sectionContent.size()];
						sectionContent.copyInto(content);
						sections.put(sectionTitle, content);
						sectionContent = new Vector();
					}
				}
				if (start == -1) {
					return;
				}
				sectionTitle = line.substring(1, line.length() - 1);
				sectionContent = new Vector();
			} else if ((sectionTitle != null) && (line != null)
					&& (line.trim().length() > 0)) {
				sectionContent.addElement(line);
			}

			i_start = ++start;
			start = buffer.indexOf("\n", start);
		}
	}

	/**
	 * Decodes one- to three-byte UTF-8. Any other lead byte, or a truncated or malformed sequence,
	 * makes the whole file fall back to the platform charset with nothing stripped.
	 */
	public final String readText(String paramString) throws IOException {
		byte[] arrayOfByte = null;
		if ((arrayOfByte = readBytes(paramString)) == null) {
			throw new IOException(new StringBuffer().append("resource not found: ").append(paramString).toString());
		}
		int tamTotal = arrayOfByte.length;
		char[] arrayOfChar = new char[tamTotal];
		int c = 0;
		int count = 0;
		int charCount = 0;
		// decodes UTF-8, falling back to the raw bytes on malformed input
		while(count < tamTotal) {
			c = arrayOfByte[count] & 255;
		
			switch (c >> 4) {
			case 12:
			case 13: {
				count +=2;
				if(count <= tamTotal) {
					byte c1 = arrayOfByte[count - 1];
					if ((c1 & 192) == 128) {
						arrayOfChar[charCount++] = ((char) ((c & 31) << 6 | c1 & 63));
						break;
					}
					return new String(arrayOfByte, 0, tamTotal);
				}
				return new String(arrayOfByte, 0, tamTotal);
			}
				
			case 14: {
				count +=3;
				if (count <= tamTotal) {
					byte c1 = arrayOfByte[count - 2];
					byte c2 = arrayOfByte[count - 1];
					if (((c1 & 192) == 128)	&& ((c2 & 192) == 128)) {
						arrayOfChar[charCount++] = ((char) ((c & 15) << 12
								| (c1 & 63) << 6 | (c2 & 63) << 0));
						break;
					}
					
					return new String(arrayOfByte, 0, tamTotal);
				}
				return new String(arrayOfByte, 0, tamTotal);
			}
				
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				count++;
				arrayOfChar[(charCount++)] = ((char) c);
				continue;
				
			case 8:
			case 9:
			case 10:
			case 11:
			default:
				return new String(arrayOfByte, 0, tamTotal);
			}


		}
		
		// Drops everything before the first '[', such as a byte order mark. Text with no '['
		// becomes empty.
		int i2;
		for (i2 = 0; (i2 < charCount)
				&& (arrayOfChar[i2] != '[');
				i2++) {		}

		
		return new String(arrayOfChar, i2, charCount - i2);
	
	}

	/**
	 * Looks under the folder: "a.txt" and "/a.txt" both become folder + "/a.txt" ("/d/a.txt" with the
	 * default folder). Returns null when the resource is missing or a read fails.
	 */
	public final byte[] readBytes(String paramString) {
		InputStream localInputStream = null;
		ByteArrayOutputStream localByteArrayOutputStream = null;
		byte[] arrayOfByte2 = null;
		try {
			localInputStream = getClass().getResourceAsStream(
					new StringBuffer().append(folder).append((paramString.startsWith("/")) ? "": "/").append(paramString).toString());
			if (localInputStream != null) {
				localByteArrayOutputStream = new ByteArrayOutputStream();
				int i = localInputStream.read();
				while (i >= 0) {
					localByteArrayOutputStream.write((byte) i);
					i = localInputStream.read();
				}
				arrayOfByte2 = localByteArrayOutputStream.toByteArray();
			}
		} catch (Exception localException1) {
		} finally {
			try {
				if (localInputStream != null) {
					localInputStream.close();
				}
			} catch(Exception e) {
			}
			try {
				if (localByteArrayOutputStream != null) {
					localByteArrayOutputStream.close();
				}
			} catch(Exception e) {
			}
		}

		return arrayOfByte2;
	}
	
}
