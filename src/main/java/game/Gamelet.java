/*
 * Starts the game once: it publishes a static instance, sets full volume, shows a new canvas and
 * runs that canvas's loop on its own thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

public class Gamelet extends MIDlet {
  public static Gamelet instance;

  public GameCanvas canvas;

  public void startApp() {
    // A later startApp, such as one after a pause, must not start a second loop.
    if (canvas != null) return;
    instance = this;
    SoundPlayer.volume = 0xff;
    canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    new Thread(canvas).start();
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    instance = null;
  }

}
