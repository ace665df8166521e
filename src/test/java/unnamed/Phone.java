package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Drives the real GameCanvas as the phone does: keyPressed and keyReleased for keys, one paint on
 * an offscreen Graphics for each frame. What the stand-in devices print is kept in out.
 */
public class Phone {
  static ByteArrayOutputStream out = new ByteArrayOutputStream();

  static {
    Headless.main(new String[0]);
    System.setOut(new PrintStream(out, true));
  }

  public final GameCanvas canvas;
  public final GameScreen world;
  public final Image screen = Image.createImage(128, 128);
  public final Graphics g = screen.getGraphics();

  public Phone() {
    SoundPlayer.volume = 0xff;
    GameCanvas.inputDigits = 0;
    GameCanvas.alternateKeys = false;
    canvas = new GameCanvas();
    world = (GameScreen) get(canvas, "world");
    set(GameScreen.class, null, "random", new Random(7));
    frame();
    out.reset();
  }

  public void frame() {
    canvas.paint(g);
  }

  public void frames(int n) {
    for (int i = 0; i < n; i++) frame();
  }

  /** Runs frames until the state is reached, at most max of them. */
  public boolean until(int state, int max) {
    for (int i = 0; i < max && world.state != state; i++) frame();
    return world.state == state;
  }

  interface Check {
    boolean done();
  }

  /** Runs frames until the check holds, at most max of them. */
  public boolean untilTrue(Check check, int max) {
    for (int i = 0; i < max && !check.done(); i++) frame();
    return check.done();
  }

  /** The colour of a pixel of the last frame. */
  public int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  public void press(int key) {
    canvas.keyPressed(key);
    frame();
    canvas.keyReleased(key);
    frame();
  }

  public void hold(int key, int n) {
    canvas.keyPressed(key);
    frames(n);
    canvas.keyReleased(key);
    frame();
  }

  /** From the start to the main menu. */
  public void toMenu() {
    until(0, 100);
    press(53);
    frame();
  }

  /** From the main menu, 开始游戏, then the right soft key through each step to the given one. */
  public void toStep(int state) {
    toMenu();
    press(53);
    while (until(17, 200) && until(sequenceState(), 40) && world.state != state) press(-7);
  }

  int sequenceState() {
    byte[] steps = (byte[]) get(world, "sequenceSteps");
    return steps[((Byte) get(world, "sequenceIndex")).intValue()] & 0x0F;
  }

  static String printed() {
    return out.toString();
  }

  static Object get(Object o, String name) {
    try {
      Field f = field(o.getClass(), name);
      return f.get(o);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static void set(Class c, Object o, String name, Object value) {
    try {
      field(c, name).set(o, value);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Class c, String name) throws NoSuchFieldException {
    while (c.getSuperclass() != null) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e) {
        c = c.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }
}
