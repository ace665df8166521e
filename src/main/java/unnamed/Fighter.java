package unnamed;

import javax.microedition.lcdui.Graphics;

public class Fighter {
  private SpriteData data;
  public int state;
  public int frame;
  public int x;
  public int y;
  public int height;
  public int facing;
  private int frameIndex;
  public int kind;
  private int frameBase;
  public int nameIndex;
  private byte[] palette;
  private int paletteIndex;
  public int hp = 100;
  public int hitStun = 0;
  public GameScreen world;

  public Fighter(GameScreen world) {
    this.world = world;
  }

  /**
   * Binds the fighter to a character kind: selects its sprite data and frame
   * base offset and clears the palette.
   * 
   * @param kind the character/kind id to bind
   */
  public void setKind(int kind) {
    this.kind = kind;
    // per-kind sprite-table offsets, one byte per kind
    this.frameBase = (int)(202604027151L >> (kind << 3) & 0xffL);
    this.frameBase -= 1;
    switch (kind) {
      default:
        this.palette = null;
        this.paletteIndex = -1;
        this.data = this.world.spriteTables[kind];
    }
  }

  /**
   * @return the width of the sprite at the given index
   *         relative to the frame base, or 0 for a non-positive index
   */
  public int measureWidth(int index) {
    return index <= 0 ? 0 : this.world.getFrameWidth(index + this.frameBase);
  }

  /**
   * @return the height of the sprite at the given index
   *         relative to the frame base, or 0 for a non-positive index
   */
  public int measureHeight(int index) {
    return index <= 0 ? 0 : this.world.getFrameHeight(index + this.frameBase);
  }

  /**
   * Top-left screen x of the fighter, including the facing flip of the body.
   * 
   * @param scrollX camera/scroll x
   * @return fighter's top-left screen x
   */
  public int screenX(int scrollX) {
    byte cell = this.data.frameCells[this.frameIndex];
    byte sprite = this.data.cellSprites[cell];
    // When facing is 1 the image is mirrored, so the offset is measured from the sprite's right
    // edge.
    return scrollX + this.x - (this.facing == 0 ? this.data.cellOffsetX[cell] : measureWidth(sprite) - this.data.cellOffsetX[cell]);
  }

  /**
   * Top-left screen y of the fighter, anchored above the foot y pulled up by its
   * jump height.
   * 
   * @param scrollY camera/scroll y
   * @return fighter's top-left screen y
   */
  public int screenY(int scrollY) {
    byte cell = this.data.frameCells[this.frameIndex];
    byte sprite = this.data.cellSprites[cell];
    // The +1 puts the bottom row on y minus height.
    return scrollY + this.y - this.height - measureHeight(sprite) + 1;
  }

  public void draw(Graphics g, int scrollX, int scrollY) {
    byte cell = this.data.frameCells[this.frameIndex];
    byte sprite = this.data.cellSprites[cell];
    int left = screenX(scrollX);
    int top = screenY(scrollY);
    if (this.kind != 3) {
      g.setColor(0);
      // A 20 by 6 shadow is centred on the foot point. It is drawn before the sprite check, so it
      // shows even with no sprite.
      g.fillArc(scrollX + this.x - 10, scrollY + this.y - 3, 20, 6, 0, 360);
    }
    if (sprite <= 0) return;
    this.world.loadFrame(sprite + this.frameBase, this.palette, this.paletteIndex);
    // 0x14 is TOP|LEFT. 0x2000 is a horizontal flip, so facing must be 0 or 1.
    this.world.directGraphics.drawImage(this.world.currentImage, left, top, 0x14, this.facing * 0x2000);
    if (!this.data.hasOverlay) return;
    byte overlay = this.data.overlaySprites[cell];
    if (overlay < 0) return;
    this.world.loadFrame(overlay, this.world.board.weaponPalettes, this.world.board.weaponLevel);
    this.world.directGraphics.drawImage(this.world.currentImage,
            left + (this.facing == 0 ? this.data.overlayOffsetX[cell] : measureWidth(sprite) - this.world.getFrameWidth(overlay) - this.data.overlayOffsetX[cell]),
            top + this.data.overlayOffsetY[cell], 0x14, this.facing * 0x2000);
  }

  /**
   * A next state of 0 ends the chain with no motion, but state is still overwritten.
   */
  public void advance() {
    this.state = this.data.nextStates[this.frameIndex];
    if (this.state == 0) return;
    this.frame = this.data.nextFrames[this.frameIndex];
    // facing 0 moves +stepX and facing 1 moves -stepX. A turn toggles facing.
    this.x += (1 - (this.facing << 1)) * this.data.stepX[this.frameIndex];
    this.y += this.data.stepY[this.frameIndex];
    this.height += this.data.stepHeight[this.frameIndex];
    if (this.data.turns[this.frameIndex] > 0) this.facing++;
    this.facing &= 1;
    setAction(this.state, this.frame);
  }

  /**
   * Hit-tests this fighter's attack box against a target, applying damage,
   * stun and knockback facing.
   * 
   * @param other fighter to test against
   * @return one of:
   *         -1 - attack not active or no collision
   *         0 - hit landed, victim survived
   *         otherwise - the victim's kind shifted left 16 plus the low four
   *         bits of its health before the killing blow
   */
  public int attack(Fighter other) {
    // Targets in states 0xB, 4 or 2 cannot be hit.
    if (other.state == 0xB) return -1;
    byte cell = this.data.frameCells[this.frameIndex];
    byte sprite = this.data.cellSprites[cell];
    if (other.state == 4 || other.state == 2) return -1;
    if (this.data.hitSizes[cell] == 0) return -1;
    // State 0xB allows 10 units of depth difference, and other states allow 5.
    if (Math.abs(other.y - this.y) > (this.state == 0xB ? 0xA : 5)) return -1;
    int boxX, boxY, boxWidth, boxHeight, damage;
    // With an overlay, the box is the overlay sprite and damage comes from hitSizes. Without one,
    // overlaySprites holds the box width and hitSizes the height.
    if (this.data.hasOverlay) {
      byte overlay = this.data.overlaySprites[cell];
      boxX = screenX(0) + (this.facing == 0 ? this.data.overlayOffsetX[cell] : measureWidth(sprite) - this.world.getFrameWidth(overlay) - this.data.overlayOffsetX[cell]);
      boxY = screenY(0) + this.data.overlayOffsetY[cell];
      boxWidth = this.world.getFrameWidth(overlay);
      boxHeight = this.world.getFrameHeight(overlay);
      damage = this.data.hitSizes[cell];
    }
    else {
      boxX = screenX(0) + (this.facing == 0 ? this.data.overlayOffsetX[cell] : measureWidth(sprite) - this.data.overlaySprites[cell] - this.data.overlayOffsetX[cell]);
      boxY = screenY(0) + this.data.overlayOffsetY[cell];
      boxWidth = this.data.overlaySprites[cell];
      boxHeight = this.data.hitSizes[cell];
      damage = GameScreen.randomInRange(10, 30);
    }
    byte targetSprite = other.data.cellSprites[other.data.frameCells[other.frameIndex]];
    int targetX = other.x - 10;
    int targetY = other.y - other.measureHeight(targetSprite);
    int targetWidth = 0x14;
    int targetHeight = other.measureHeight(targetSprite);
    // Touching edges count as a hit.
    if (boxX + boxWidth < targetX) return -1;
    if (boxX > targetX + targetWidth) return -1;
    if (boxY + boxHeight < targetY) return -1;
    if (boxY > targetY + targetHeight) return -1;
    // State 0xB costs the attacker 30 hp and 30 stun frames, matching the 30 hp that setAction
    // requires to start it.
    if (this.state == 0xB) {
      this.hitStun = 0x1E;
      this.hp -= 30;
    }
    other.hitStun = damage;
    other.hp -= damage;
    // This turns the victim to face the attacker. With equal facings, 0 becomes -1 and then 1
    // through abs, and 1 becomes 0.
    other.facing -= this.facing == other.facing ? 1 : 0;
    other.facing = Math.abs(other.facing);
    if (other.hp > 0) {
      // Under 20 damage on the ground gives state 3. Otherwise the victim is knocked up to height
      // 15 in state 4.
      if (damage < 0x14) {
        if (other.height == 0) {
          other.setAction(3, 0);
        }
        else {
          other.setAction(4, 0);
          other.height = 0xF;
        }
      }
      else {
        other.setAction(4, 0);
        other.height = 0xF;
      }
      return 0;
    }
    other.setAction(4, 0);
    other.height = 0xF;
    // Example: kind 2 with 25 hp takes 30 damage. The result is (25 & 0xf) + 0x20000 = 131081.
    return (other.hp + damage & 0xf) + (other.kind << 16);
  }

  public void setAction(int state, int frame) {
    // Starting state 0xB below 30 hp grounds the fighter and falls back to state 1.
    if (state == 0xB && frame == 0 && this.hp < 30) {
      this.height = 0;
      setAction(1, 0);
      return;
    }
    if (this.kind == 0 && state == 0xB && frame == 6) {
      GameCanvas.vibrate(0xa, 100);
    }
    if (this.kind == 4 && frame == 7 && (state == 0xa || state == 0xb)) {
      GameCanvas.vibrate(0xa, 100);
    }
    this.state = state;
    this.frame = frame;
    this.frameIndex = this.data.findFrame(this.state, this.frame);
  }

  /**
   * Matches the move buffer against this fighter's combo list and, on a match,
   * applies the destination state, motion, facing flip and the state change.
   * 
   * @param seq packed sequence to test (input mask in the upper bits, 1-based
   *            combo list index in the low nibble)
   * @return whether a combo matched
   */
  public boolean tryCombo(int seq) {
    // A low nibble of 0 means no combo list. The upper bits are the input mask.
    int list = seq & 0xf;
    if (list == 0) return false;
    list--;
    seq >>= 4;
    boolean matched = false;
    int entry = this.data.comboStarts[list];
    int entryCount = this.data.comboCount(list);
    if (entryCount <= 0) return false;
    // The first entry wins if all its mask bits are in seq. A negative state or frame matches any
    // value.
    for (int n = 0; n < entryCount; n++) {
      matched = false;
      if ((this.data.comboMasks[entry] & seq) == this.data.comboMasks[entry]) {
        matched = true;
        if (this.data.comboStates[entry] >= 0) {
          if (this.data.comboStates[entry] == this.state) {
            if (this.data.comboFrames[entry] >= 0 && this.data.comboFrames[entry] != this.frame) matched = false;
          }
          else matched = false;
        }
      }
      if (!matched) {
        ++entry;
        continue;
      }
      break;
    }
    if (!matched) return matched;
    this.state = this.data.comboNextStates[entry];
    this.frame = this.data.comboNextFrames[entry];
    // The motion and turn follow the same rules as advance.
    this.x += (1 - (this.facing << 1)) * this.data.comboStepX[entry];
    this.y += this.data.comboStepY[entry];
    this.height += this.data.comboStepHeight[entry];
    if (this.data.comboTurns[entry] > 0) this.facing++;
    this.facing &= 1;
    setAction(this.state, this.frame);
    return matched;
  }
}
