package unnamed;

import java.io.DataInputStream;

/**
 * A fixed-width record table of strings loaded from a data stream: a one-byte
 * record width, then a four-byte record count, then the packed records.
 */
public class StringTable {
  public int recordSize;
  public int count;
  private byte[] data;

  public StringTable(DataInputStream stream) {
    try {
      this.recordSize = stream.readUnsignedByte();
      this.count = stream.readInt();
      // On a read failure the fields keep what was read so far. getString then returns "" once the
      // lookup throws.
      this.data = new byte[this.recordSize * this.count];
      stream.readFully(this.data, 0, this.recordSize * this.count);
    }
    catch (Exception e) {}
    System.gc();
  }

  /**
   * @return the indexed record's text up to the first NUL byte, or "" on a bad
   *         index or decode failure
   */
  public String getString(int index) {
    // Valid indices run from 0 to count minus 1.
    if (index < 0 || index >= this.count) return "";
    try {
      int length = 0;
      int pos = index * this.recordSize;
      // The scan stops at the first NUL or at the record width, so a full-width record needs no
      // terminator.
      for (int i = 0; i < this.recordSize && this.data[pos] != 0; i++) {
        pos += 1;
        length += 1;
      }
      return new String(this.data, index * this.recordSize, length, "UTF-8");
    }
    catch (Exception e) {
      return "";
    }
  }
}
