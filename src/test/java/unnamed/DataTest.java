/*
 * Unit checks of GameCanvas's static key-to-digit mapping and its digit buffer, packed four bits
 * per digit. StringTable records are checked too, along with SpriteData blocks read from the /raw
 * resource. GameCanvas's key fields are static and shared by every test. So tests that change
 * alternateKeys set it back, and Phone's constructor clears both fields.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

/** The digit buffer, StringTable and SpriteData. */
public class DataTest {
  @Test
  public void keysGiveDigitsMirroredWhileFacingLeft() {
    GameCanvas.alternateKeys = false;
    assertEquals(1, GameCanvas.keyToDigit('1'));
    assertEquals(9, GameCanvas.keyToDigit('9'));
    assertEquals(-1, GameCanvas.keyToDigit('0'));
    assertEquals(-1, GameCanvas.keyToDigit(-4));
    GameCanvas.alternateKeys = true;
    // Facing left swaps the keypad's outer columns: 1 with 3, 4 with 6, 7 with 9; the middle
    // column stays.
    int[] mirrored = {3, 2, 1, 6, 5, 4, 9, 8, 7};
    for (int i = 0; i < 9; i++) assertEquals(mirrored[i], GameCanvas.keyToDigit('1' + i));
    GameCanvas.alternateKeys = false;
  }

  @Test
  public void digitsPackIntoNibblesAndClear() {
    // -1, given for keys that are not digits, adds nothing.
    GameCanvas.appendDigit(-1);
    GameCanvas.appendDigit(5);
    assertEquals(0x5, GameCanvas.inputDigits);
    GameCanvas.inputDigits = 0x12;
    GameCanvas.appendDigit(3);
    assertEquals(0x123, GameCanvas.inputDigits);
    // after a combo the low nibble is 0 and the next digit takes its place
    GameCanvas.inputDigits = 0x1230;
    GameCanvas.appendDigit(4);
    assertEquals(0x1234, GameCanvas.inputDigits);
    // Only seven nibbles are kept: the top 7 falls off as 8 comes in at the bottom.
    GameCanvas.inputDigits = 0x7654321;
    GameCanvas.appendDigit(8);
    assertEquals(0x6543218, GameCanvas.inputDigits);
    GameCanvas.pressKey('0');
    assertEquals(0, GameCanvas.inputDigits);
  }

  @Test
  public void theBufferClearsOnTheSeventhIdleFrame() {
    Phone phone = new Phone();
    GameCanvas.pressKey('6');
    // new Phone() already painted one frame; the digit lasts six more idle frames and goes on the
    // seventh.
    phone.frames(6);
    assertEquals(6, GameCanvas.inputDigits);
    phone.frame();
    assertEquals(0, GameCanvas.inputDigits);
  }

  @Test
  public void stringTableGivesRecordsAndEmptyForBadIndexes() throws Exception {
    byte[] bytes = {3, 0, 0, 0, 2, 'a', 'b', 'c', 'd', 0, 0};
    StringTable table = new StringTable(new DataInputStream(new ByteArrayInputStream(bytes)));
    assertEquals("abc", table.getString(0));
    assertEquals("d", table.getString(1));
    assertEquals("", table.getString(2));
    assertEquals("", table.getString(-1));
  }

  /** A stream that gives the bytes before cut in one read and the rest in the next. */
  static DataInputStream inParts(byte[] bytes, int cut) {
    // SequenceInputStream reads from one part at a time, so a single read stops at the cut, and
    // the readers must loop or use readFully.
    return new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(bytes, 0, cut),
        new ByteArrayInputStream(bytes, cut, bytes.length - cut)));
  }

  @Test
  public void aStreamThatDeliversInPartsIsReadWhole() throws Exception {
    byte[] bytes = {3, 0, 0, 0, 2, 'a', 'b', 'c', 'd', 0, 0};
    StringTable table = new StringTable(inParts(bytes, 7));
    assertEquals("abc", table.getString(0));
    assertEquals("d", table.getString(1));
    DataInputStream sounds = inParts(new byte[] {1, 2, 3, 4, 5}, 2);
    // Length 4 must take exactly four bytes, leaving the fifth for the readByte below.
    new SoundPlayer(sounds, 4);
    assertEquals(5, sounds.readByte());
  }

  @Test
  public void eachSpriteTableReadsExactlyItsBlock() throws Exception {
    DataInputStream raw = new DataInputStream("".getClass().getResourceAsStream("/raw"));
    // /raw opens with a u8 block count and one int offset per block; offsets index the bytes after
    // that header, and each block ends where the next begins.
    int[] offsets = new int[raw.readUnsignedByte()];
    for (int i = 0; i < offsets.length; i++) offsets[i] = raw.readInt();
    byte[] all = new byte[raw.available()];
    raw.readFully(all);
    for (int kind = 0; kind < 5; kind++) {
      int start = offsets[74 + kind];
      DataInputStream block = new DataInputStream(
          new ByteArrayInputStream(all, start, offsets[75 + kind] - start));
      SpriteData data = new SpriteData(block);
      // Nothing left over shows the constructor read the whole block and no further.
      assertEquals(0, block.available());
      assertEquals(kind == 0, data.hasOverlay);
      assertTrue(data.findFrame(1, 0) >= 0);
      assertEquals(-1, data.findFrame(1, 99));
    }
  }
}
