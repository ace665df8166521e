/*
 * Runs the game loop on its own thread. Each frame it steps any light effect, then repaints and
 * waits for that paint, which advances and draws the world. It then resumes a pending looped sound
 * and waits out the frame. Key callbacks only record keys into fields, and the paint consumes them
 * once per frame. Digit keys also go into a static packed buffer, which is cleared after enough
 * idle frames.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Marks "no key" in the pressed, held and released fields.
   */
  static final int SENTINEL_KEY = 0xfffffff;

  public int pressedKey;
  public int heldKey;
  public int releasedKey;
  public int repeatCount;

  private GameScreen world = new GameScreen(this);
  private boolean stopped;
  /**
   * Holds one digit code per 4-bit nibble, with the newest digit in the low nibble.
   */
  public static int inputDigits = 0;
  public static int inputMask = 0xffffff;
  private static int idleFrames = 0;
  /**
   * The buffer is cleared once idleFrames exceeds this, so on the seventh paint after the last
   * digit.
   */
  private static byte idleLimit = 6;
  private static int frameDelay = 70;

  public static boolean alternateKeys = false;
  private static long effectStart;
  private static long effectEnd;
  private static boolean lightsOn;
  private static int effectMode;
  public static boolean vibraEnabled = true;

  public GameCanvas() {
    this.pressedKey = SENTINEL_KEY;
    this.heldKey = SENTINEL_KEY;
    this.releasedKey = SENTINEL_KEY;
    this.repeatCount = 0;
    this.stopped = false;
  }

  public void stop() {
    this.stopped = true;
  }

  public static void setFrameDelay(int delay) {
    frameDelay = delay;
  }

  public static void resetFrameDelay() {
    frameDelay = 70;
  }

  public void run() {
    try {
      // Ends when stop() is called or any exception escapes, and then the MIDlet is destroyed.
      while (!this.stopped) {
        GameCanvas.updateLights();
        // Each frame lasts at least frameDelay ms, 70 (about 14 frames per second) unless set. The
        // busy yield fills the rest.
        long frameEnd = System.currentTimeMillis() + frameDelay;
        repaint();
        // Blocks until paint has run, so the world is updated and drawn before the frame wait
        // starts.
        serviceRepaints();
        SoundPlayer.resumePending();
        while (frameEnd > System.currentTimeMillis()) {
          Thread.yield();
        }
      }
    }
    catch (Exception e) {}
    Gamelet.instance.notifyDestroyed();
  }

  private void updateWorld() {
    // A negative cooldown means the game is running; until then, initGame is called each frame and
    // nothing is drawn.
    if (this.world.cooldown < 0) {
      this.world.changeState();
      dispatchInput();
      this.world.update();
    }
    else {
      this.world.initGame();
    }
    System.gc();
  }

  private void dispatchInput() {
    this.world.handleKey(this.pressedKey);
    // A press is delivered to the world only once.
    this.pressedKey = SENTINEL_KEY;
    // This is reset to 0 on a press, so the first frame after it passes 1 and each later held
    // frame passes one more.
    this.repeatCount += 1;
    this.world.handleDigitKey(this.heldKey, this.repeatCount);
    // The held key is still passed once in the frame its release arrives, and only then are held
    // and released cleared.
    if (this.releasedKey != SENTINEL_KEY) {
      this.world.onKeyRelease(this.releasedKey);
      this.releasedKey = SENTINEL_KEY;
      this.heldKey = SENTINEL_KEY;
    }
  }

  public void paint(Graphics g) {
    g.setClip(0, 0, 128, 128);
    if (this.world == null) {
      return;
    }
    updateWorld();
    // This is tested after updateWorld, so a cooldown that goes negative this frame is painted at
    // once.
    if (this.world.cooldown < 0) {
      this.world.paint(g);
    }
    tickIdle();
  }

  public void keyPressed(int key) {
    // The digit enters the buffer at once, while the world sees the key on the next frame.
    pressKey(key);
    this.pressedKey = key;
    this.heldKey = key;
    this.repeatCount = 0;
  }

  public void keyReleased(int key) {
    this.releasedKey = key;
  }

  public static int keyToDigit(int key) {
    if (key > '9' || key < '1') return -1;
    int code = key - '1' + 1;
    // For example, '1' gives code 1, then 1 - (3 % 3 * 2 - 2) = 3, and '3' gives 3 - (5 % 3 * 2 -
    // 2) = 1; codes 2, 5 and 8 stay the same.
    if (alternateKeys) {
      // mirror the keypad's left and right columns
      code -= ((code + 2) % 3 << 1) - 2;
    }
    return code;
  }

  /**
   * Pushes a digit code onto the packed input sequence, or clears the buffer
   * when given a negative code.
   * 
   * @param digit digit code, or negative to clear
   */
  public static void appendDigit(int digit) {
    // keyToDigit returns -1 for any key other than '1' to '9', so such a key empties the buffer.
    if (digit < 0) {
      inputDigits = 0;
    }
    else {
      // Masking to six nibbles before the shift caps the buffer at seven digits.
      inputDigits &= inputMask;
      // Codes 1 to 9 never leave the low nibble zero, so this only skips the shift on an empty
      // buffer. For example, 5 then 3 gives 0x53.
      if ((inputDigits & 0xf) != 0) {
        inputDigits <<= 4;
      }
      inputDigits += digit;
      idleFrames = 0;
    }
  }

  public static void pressKey(int key) {
    appendDigit(keyToDigit(key));
  }

  private static void tickIdle() {
    idleFrames += 1;
    if (idleFrames > idleLimit) {
      inputDigits = 0;
    }
  }

  public static void flashLights(long duration) {
    effectStart = System.currentTimeMillis();
    effectEnd = effectStart + duration;
    lightsOn = true;
    DeviceControl.setLights(0, 100);
  }

  public static void dimLights(long duration) {
    effectStart = System.currentTimeMillis();
    effectEnd = effectStart + duration;
    lightsOn = false;
    DeviceControl.setLights(0, 0);
  }

  /**
   * Mode 1 swaps lights on and off each time the window ends, keeping the same length. Mode 2
   * re-flashes for 1000 ms whenever a flash ends. Any other mode does nothing. Checks happen once
   * per frame.
   */
  private static void updateLights() {
    long now;
    switch (effectMode) {
      case 1:
        now = System.currentTimeMillis();
        if (effectEnd <= now) {
          if (lightsOn) {
            dimLights(effectEnd - effectStart);
          }
          else {
            flashLights(effectEnd - effectStart);
          }
        }
        break;
      case 2:
        now = System.currentTimeMillis();
        if (effectEnd <= now) {
          flashLights(1000);
        }
        break;
    }
  }

  public static void startTimedFlash(long duration) {
    effectMode = 1;
    flashLights(duration);
  }

  public static void startPulse() {
    effectMode = 2;
    flashLights(1000);
  }

  /**
   * The first failure turns vibration off for the rest of the run.
   */
  public static void vibrate(int frequency, int duration) {
    if (vibraEnabled) {
      try {
        DeviceControl.startVibra(frequency, duration);
      }
      catch (Exception e) {
        vibraEnabled = false;
      }
    }
  }
}
