package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One kind's sprite tables, read from its block of /raw. The layout is: hasOverlay (byte, 0 or 1),
 * cellCount (u8), then 6 bytes per cell in the order sprite, offsetX, overlay sprite (box width
 * without an overlay), overlay offsetX, overlay offsetY, hit size (damage, or box height without an
 * overlay); frameCount (u8), then 9 bytes per frame in the order state, frame, cell, next state,
 * next frame, stepX, stepY, stepHeight, turn; one u8 entry count for each of the 9 combo lists
 * (digits 1 to 9), then 12 bytes per entry in the order mask (int), state, frame, next state, next
 * frame, stepX, stepY, stepHeight, turn.
 */
public class SpriteData {
  public boolean hasOverlay;
  public byte[] cellSprites;
  public byte[] cellOffsetX;
  public byte[] overlaySprites;
  public byte[] overlayOffsetX;
  public byte[] overlayOffsetY;
  public byte[] hitSizes;

  private byte[] frameStates;
  private byte[] frameNumbers;
  public byte[] frameCells;
  public byte[] nextStates;
  public byte[] nextFrames;
  public byte[] stepX;
  public byte[] stepY;
  public byte[] stepHeight;
  public byte[] turns;

  /** Entries of combo list n run from comboStarts[n] to comboStarts[n + 1]. */
  public int[] comboStarts;
  public int[] comboMasks;
  public byte[] comboStates;
  public byte[] comboFrames;
  public byte[] comboNextStates;
  public byte[] comboNextFrames;
  public byte[] comboStepX;
  public byte[] comboStepY;
  public byte[] comboStepHeight;
  public byte[] comboTurns;

  public SpriteData(DataInputStream stream) throws IOException {
    this.hasOverlay = stream.readByte() != 0;
    int count = stream.readUnsignedByte();
    this.cellSprites = new byte[count];
    this.cellOffsetX = new byte[count];
    this.overlaySprites = new byte[count];
    this.overlayOffsetX = new byte[count];
    this.overlayOffsetY = new byte[count];
    this.hitSizes = new byte[count];
    for (int i = 0; i < count; i++) {
      this.cellSprites[i] = stream.readByte();
      this.cellOffsetX[i] = stream.readByte();
      this.overlaySprites[i] = stream.readByte();
      this.overlayOffsetX[i] = stream.readByte();
      this.overlayOffsetY[i] = stream.readByte();
      this.hitSizes[i] = stream.readByte();
    }
    count = stream.readUnsignedByte();
    this.frameStates = new byte[count];
    this.frameNumbers = new byte[count];
    this.frameCells = new byte[count];
    this.nextStates = new byte[count];
    this.nextFrames = new byte[count];
    this.stepX = new byte[count];
    this.stepY = new byte[count];
    this.stepHeight = new byte[count];
    this.turns = new byte[count];
    for (int i = 0; i < count; i++) {
      this.frameStates[i] = stream.readByte();
      this.frameNumbers[i] = stream.readByte();
      this.frameCells[i] = stream.readByte();
      this.nextStates[i] = stream.readByte();
      this.nextFrames[i] = stream.readByte();
      this.stepX[i] = stream.readByte();
      this.stepY[i] = stream.readByte();
      this.stepHeight[i] = stream.readByte();
      this.turns[i] = stream.readByte();
    }
    this.comboStarts = new int[10];
    for (int n = 0; n < 9; n++) {
      this.comboStarts[n + 1] = this.comboStarts[n] + stream.readUnsignedByte();
    }
    count = this.comboStarts[9];
    this.comboMasks = new int[count];
    this.comboStates = new byte[count];
    this.comboFrames = new byte[count];
    this.comboNextStates = new byte[count];
    this.comboNextFrames = new byte[count];
    this.comboStepX = new byte[count];
    this.comboStepY = new byte[count];
    this.comboStepHeight = new byte[count];
    this.comboTurns = new byte[count];
    for (int i = 0; i < count; i++) {
      this.comboMasks[i] = stream.readInt();
      this.comboStates[i] = stream.readByte();
      this.comboFrames[i] = stream.readByte();
      this.comboNextStates[i] = stream.readByte();
      this.comboNextFrames[i] = stream.readByte();
      this.comboStepX[i] = stream.readByte();
      this.comboStepY[i] = stream.readByte();
      this.comboStepHeight[i] = stream.readByte();
      this.comboTurns[i] = stream.readByte();
    }
  }

  public int comboCount(int list) {
    return this.comboStarts[list + 1] - this.comboStarts[list];
  }

  /**
   * @return the index of the frame row of this state and frame, or -1 when the table has none
   */
  public int findFrame(int state, int frame) {
    for (int i = 0; i < this.frameStates.length; i++) {
      if (this.frameStates[i] == state && this.frameNumbers[i] == frame) return i;
    }
    return -1;
  }
}
