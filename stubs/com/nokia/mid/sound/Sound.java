package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is the phone's
 * device: this keeps only the state (0 playing, 1 stopped), tells it to the listener and prints one
 * line for each thing the speaker would do. A sound plays until it is stopped.
 */
public class Sound {
  private int size;
  private int state = 1;
  private SoundListener listener;

  public Sound(byte[] data, int type) {
    this.size = data.length;
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public int getState() {
    return this.state;
  }

  public void setGain(int gain) {
    System.out.println("[sound] " + this.size + " bytes: gain " + gain);
  }

  public void play(int loop) {
    System.out.println("[sound] " + this.size + " bytes: play, loop " + loop);
    setState(0);
  }

  public void stop() {
    System.out.println("[sound] " + this.size + " bytes: stop");
    setState(1);
  }

  private void setState(int state) {
    this.state = state;
    if (this.listener != null) this.listener.soundStateChanged(this, state);
  }
}
