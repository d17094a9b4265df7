/*
 * Reads a text resource of bracketed section titles into a table mapping each title to the array
 * of its non-blank lines. readBytes loads the raw bytes from folder, and readText decodes them as
 * UTF-8, dropping anything before the first '['. load then walks the text line by line, storing
 * the collected lines whenever a new header or the end of the text is reached. getSection looks a
 * title up, and reset empties the table.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class SectionFile {
	
	/**
	 * Maps a title to the String[] of its lines; a section with no lines is never stored.
	 */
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
	
	public SectionFile(String name) throws IOException {
		load(name);
	}

	public SectionFile(String folder, String name) throws IOException {
		this.folder = folder;
		load(name);
	}
		
	/**
	 * Returns null for a null key, an unknown title or a section without lines.
	 */
	public final String[] getSection(String key) {
		try {
			if (key == null) {
				throw new NullPointerException("key is null");
			}
			if (this.sections.get(key) == null) {
				return null;
			}
			return (String[]) this.sections.get(key);
		} catch (Exception localException) {
		}
		return null;
	}
		
	/**
	 * Lines before the first header are ignored, a title seen twice keeps only the later section's
	 * lines, and entries are added to the existing table rather than replacing it.
	 */
	public final void load(String name) throws IOException {
		int newline = -1;
		int lineStart = 0;

		String sectionTitle = null;
		Vector sectionContent = new Vector();

		String line = null;
		String text = readText(name);		

		
				// indexOf treats the start -1 as 0.
				newline = text.indexOf("\n", newline);
		while(true) {
			// Each line stops one char before its newline, dropping that char, such as the '\r' of
			// a CRLF line end; the last line runs to the end of the text.
			line = text.substring(lineStart, newline == -1 ? text.length() : newline -1);
			
			if(newline == -1) {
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
			 

			// The end of the text takes this branch too, so the last section is stored.
			if ((line.startsWith("[") && line.endsWith("]"))
					|| (newline == -1)) {

				if (sectionTitle != null) {
					if (sectionContent.size() > 0) {
						String[] content = new String[sectionContent.size()];
						sectionContent.copyInto(content);
						sections.put(sectionTitle, content);
						sectionContent = new Vector();
					}
				}
				if (newline == -1) {
					return;
				}
				// Strips the brackets: "[map]" gives "map".
				sectionTitle = line.substring(1, line.length() - 1);
				sectionContent = new Vector();
			} else if ((sectionTitle != null) && (line != null)
					&& (line.trim().length() > 0)) {
				sectionContent.addElement(line);
			}

			// Resumes just past the newline.
			lineStart = ++newline;
			newline = text.indexOf("\n", newline);
		}
	}

	public final String readText(String name) throws IOException {
		byte[] bytes = null;
		// A missing resource becomes an IOException here.
		if ((bytes = readBytes(name)) == null) {
			throw new IOException(new StringBuffer().append("resource not found: ").append(name).toString());
		}
		int byteCount = bytes.length;
		char[] chars = new char[byteCount];
		int c = 0;
		int byteIndex = 0;
		int charCount = 0;
		// decodes UTF-8, falling back to the raw bytes on malformed input
		while(byteIndex < byteCount) {
			// The high nibble picks the sequence length: 0-7 one byte, 12-13 two, 14 three.
			c = bytes[byteIndex] & 255;
		
			switch (c >> 4) {
			case 12:
			case 13: {
				// Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
				byteIndex +=2;
				if(byteIndex <= byteCount) {
					byte c1 = bytes[byteIndex - 1];
					if ((c1 & 192) == 128) {
						chars[charCount++] = ((char) ((c & 31) << 6 | c1 & 63));
						break;
					}
					// A bad continuation, a truncated sequence, a lone continuation byte or a
					// 4-byte lead returns all bytes decoded by the default charset, without the
					// '[' skip below.
					return new String(bytes, 0, byteCount);
				}
				return new String(bytes, 0, byteCount);
			}
				
			case 14: {
				byteIndex +=3;
				if (byteIndex <= byteCount) {
					byte c1 = bytes[byteIndex - 2];
					byte c2 = bytes[byteIndex - 1];
					if (((c1 & 192) == 128)	&& ((c2 & 192) == 128)) {
						chars[charCount++] = ((char) ((c & 15) << 12
								| (c1 & 63) << 6 | (c2 & 63) << 0));
						break;
					}
					
					return new String(bytes, 0, byteCount);
				}
				return new String(bytes, 0, byteCount);
			}
				
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				byteIndex++;
				chars[(charCount++)] = ((char) c);
				continue;
				
			case 8:
			case 9:
			case 10:
			case 11:
			default:
				return new String(bytes, 0, byteCount);
			}


		}
		
		// Skips anything before the first '[', such as a byte-order mark; with no '[' the result
		// is empty.
		int textStart;
		for (textStart = 0; (textStart < charCount)
				&& (chars[textStart] != '[');
				textStart++) {		}

		
		return new String(chars, textStart, charCount - textStart);
	
	}

	/**
	 * Looks under the folder: "a.txt" and "/a.txt" both become folder + "/a.txt" ("/d/a.txt" with the
	 * default folder). Returns null when the resource is missing or a read fails.
	 */
	public final byte[] readBytes(String name) {
		InputStream stream = null;
		ByteArrayOutputStream buffer = null;
		byte[] bytes = null;
		// Any read failure is swallowed; bytes is set only after the whole copy completes.
		try {
			stream = getClass().getResourceAsStream(
					new StringBuffer().append(folder).append((name.startsWith("/")) ? "": "/").append(name).toString());
			if (stream != null) {
				buffer = new ByteArrayOutputStream();
				int i = stream.read();
				while (i >= 0) {
					buffer.write((byte) i);
					i = stream.read();
				}
				bytes = buffer.toByteArray();
			}
		} catch (Exception localException1) {
		} finally {
			// Each close has its own try, so one failure does not skip the other.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch(Exception e) {
			}
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch(Exception e) {
			}
		}

		return bytes;
	}
	
}
