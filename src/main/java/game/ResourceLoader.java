package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceLoader {
  // -> Input/Output Functions
  public RecordStore store = null;
  public static String storeSuffix = "bk24";

  /**
   * Resources live under "/a": "x.bin" and "/x.bin" both open "/a/x.bin".
   */
  public final InputStream openResource (String resourceName) {
    return getClass().getResourceAsStream(resourceName.startsWith("/") ? "/a" + resourceName : "/a/" + resourceName);
  }

  public final byte[] readResource (String resourceName) {
    // Reads until read() reports end of stream. Returns null if the resource is missing or reading
    // fails.
    byte[] result = null;
    try {
      InputStream in = openResource(resourceName);
      // Read the whole resource into a 5400-byte buffer, doubled whenever it fills
      byte[] buffer = new byte[5400];
      int totalBytesRead = 0;
      int bytesRead;
      while ((bytesRead = in.read(buffer, totalBytesRead, buffer.length - totalBytesRead)) >= 0) {
        totalBytesRead += bytesRead;
        if (totalBytesRead == buffer.length) {
          byte[] grown = new byte[buffer.length * 2];
          System.arraycopy(buffer, 0, grown, 0, totalBytesRead);
          buffer = grown;
        }
      }
      // Copy to exact-size array
      result = new byte[totalBytesRead];
      System.arraycopy(buffer, 0, result, 0, totalBytesRead);
      in.close();
    } catch (java.lang.Exception e) {
    }
    return result;
  }

  // Saves a byte array (data) to a specified slot index in the RecordStore...
  public final void saveRecord (byte index, byte[] data) {
    try {
      store = RecordStore.openRecordStore("a_" + storeSuffix, true);
      // Pads the store with one-byte records until it holds at least index records, so
      // setRecord(index) replaces an existing one. Store errors are dropped silently.
      // The store is closed after an error too.
      while (store.getNumRecords() < index) {
        store.addRecord(new byte[1], 0, 1);
      }
      store.setRecord(index, data, 0, data.length);
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      try { store.closeRecordStore(); } catch (Exception closeFailed) { }
    }
    store = null;
  }

  // Loads a record from a specified slot index and returns its byte array data...
  public final byte[] loadRecord (int index) {
    byte[] data = null;
    try {
      store = RecordStore.openRecordStore("a_" + storeSuffix, true);
      // Returns null when the store holds fewer than index records or cannot be opened.
      if (store.getNumRecords() >= index) { // Check if the *requested* index exists
        data = store.getRecord(index);
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
    store = null;
    return data;
  }

  // Updates a record at the specified slot index with a dummy byte...
  public final void touchRecord (int index) {
    try {
      store = RecordStore.openRecordStore("a_" + storeSuffix, true);
      if (store.getNumRecords() >= index) { // Check if the *requested* index exists
        store.setRecord(index, new byte[1], 0, 1);
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    store = null;
  }
  // <- Input/Output Functions

  // Reads 4 bytes from a data array at the given offset and assembles them into a little-endian integer....
  public final int readIntAt (byte[] data, int offset) {
    // Little-endian: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678. intToBytes does the reverse.
    return ((data[offset] & 0xFF)) |
        ((data[offset + 1] & 0xFF) << 8) |
        ((data[offset + 2] & 0xFF) << 16) |
        ((data[offset + 3] & 0xFF) << 24);
  }

  // Converts an integer into a 4-byte array in little-endian order...
  public final byte[] intToBytes (int value) {
    byte[] b = new byte[4];
    b[0] = (byte)(value & 0xFF);
    b[1] = (byte)((value >> 8) & 0xFF);
    b[2] = (byte)((value >> 16) & 0xFF);
    b[3] = (byte)((value >> 24) & 0xFF);
    return b;
  }

  // Reads 4 bytes directly from an InputStream and assembles them into a big-endian integer...
  public final int readIntBE (InputStream in) {
    int out = 0;
    try {
      // Read 4 bytes and shift them according to Big Endian order
      out = ((in.read() & 0xFF) << 24)
          | ((in.read() & 0xFF) << 16)
          | ((in.read() & 0xFF) << 8)
          | (in.read() & 0xFF);
    } catch (IOException e) {
    }
    return out;
  }

  // Reads 2 bytes from an InputStream and assembles them into a signed 16-bit short in Little-Endian order...
  public final short readShort (InputStream in) {
    short out = -1;
    try {
      // Little-endian: bytes 0x34, 0x12 give 0x1234. The value is -1 only when an IOException
      // occurs.
      out = (short)((in.read() & 0xFF) | ((in.read() & 0xFF) << 8));
    } catch (IOException e) {
    }
    return out;
  }
}
