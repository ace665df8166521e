/*
 * Plays sounds loaded from a stream. Only one Sound plays at a time, since starting a sound stops
 * the one playing. The listener tracks the playing sound: state 0 records it and state 1 clears
 * it. The static current holds the looping sound, which resumePending restarts while nothing is
 * playing.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundPlayer implements SoundListener {
  public static SoundPlayer current = null;
  private static Sound playing;
  public static int volume = 0xff;

  private Sound sound;

  /**
   * On any read or construction failure the sound stays null, and play and loop then do nothing.
   */
  public SoundPlayer(DataInputStream stream, int size) {
    try {
      byte[] data = new byte[size];
      stream.readFully(data);
      this.sound = new Sound(data, 1);
      this.sound.setSoundListener(this);
    }
    catch (Exception e) {
      this.sound = null;
    }
  }

  public static void resumePending() {
    if (current != null && playing == null) {
      current.loop();
    }
  }

  public static void stopPlaying() {
    // Clearing current stops resumePending from restarting the loop.
    current = null;
    if (playing == null) {
      return;
    }
    if (playing.getState() == 0) {
      try {
        playing.stop();
      }
      catch (Exception e) {
        playing = null;
      }
    }
  }

  /**
   * Volume is capped at 255, and a volume of 0 or less mutes. Because this stops the current
   * sound, a one-shot play also ends loop resumption.
   */
  private boolean prepare() {
    if (this.sound == null) return false;
    if (volume > 0xff) volume = 0xff;
    if (volume <= 0) return false;
    stopPlaying();
    this.sound.setGain(volume);
    return true;
  }

  public void loop() {
    if (!prepare()) return;
    try {
      current = this;
      // A count of 0 repeats the sound without end.
      this.sound.play(0);
    }
    catch (Exception e) {}
  }

  public void soundStateChanged(Sound changed, int state) {
    switch (state) {
      case 0:
        playing = changed;
        break;
      case 1:
        playing = null;
    }
  }

  public void play() {
    if (!prepare()) return;
    try {
      this.sound.play(1);
    }
    catch (Exception e) {}
  }
}
