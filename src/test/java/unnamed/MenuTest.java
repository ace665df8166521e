/*
 * Runs the screens before a battle through Phone, from the start-up states 60 to 62 through title
 * state 0 to the main menu, state 1. From the menu it opens help (state 4), about (state 3) and
 * exit. State, selection and page fields are read by reflection, and sounds are checked in the
 * printed lines.
 */
package unnamed;

import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import game.Gamelet;

import org.junit.Test;

/** The jobs before a game: start, title, main menu, help pages, about and exit. */
public class MenuTest {
  Phone phone = new Phone();
  GameScreen world = phone.world;

  @Test
  public void startShowsSplashLogoThenTitleWithMusic() {
    assertTrue(phone.until(60, 2));
    assertTrue(phone.until(61, 30));
    assertTrue(phone.until(62, 20));
    assertTrue(phone.until(0, 30));
    phone.frame();
    assertSame(world.titleMusic, SoundPlayer.current);
    // frameDelay is 50 on the title and 70 once the menu is open.
    assertEquals(50, Phone.get(phone.canvas, "frameDelay"));
    assertTrue(Phone.printed().contains("[sound] 32 bytes: play, loop 0"));
  }

  @Test
  public void anyKeyOpensTheMenuWhereArrowsAndDigitsMove() {
    phone.until(0, 100);
    // the title music ends as the key comes: the menu does not start it again
    world.titleMusic.soundStateChanged((Sound) Phone.get(world.titleMusic, "sound"), 1);
    phone.press(-1);
    assertEquals(1, world.state);
    SoundPlayer.resumePending();
    assertNull(SoundPlayer.current);
    assertEquals(70, Phone.get(phone.canvas, "frameDelay"));
    Phone.out.reset();
    phone.press(-4);
    phone.press(54);
    assertEquals(2, Phone.get(world, "selected"));
    phone.press(52);
    phone.press(-3);
    phone.press(-3);
    assertEquals(3, Phone.get(world, "selected"));
    // Five moving keys each play the 8-byte click. split counts them right because every play line
    // ends with its loop count, never with the match.
    assertEquals(5, Phone.printed().split("8 bytes: play").length - 1);
  }

  @Test
  public void helpPagesTurnAndReturn() {
    phone.toMenu();
    phone.press(54);
    phone.press(53);
    assertEquals(4, world.state);
    assertEquals(3, Phone.get(world, "pageCount"));
    phone.press(54);
    phone.press(-4);
    phone.press(54);
    assertEquals(2, Phone.get(world, "helpPage"));
    phone.press(52);
    assertEquals(1, Phone.get(world, "helpPage"));
    phone.press(-7);
    assertEquals(1, world.state);
  }

  @Test
  public void aboutShowsAndReturns() {
    phone.toMenu();
    phone.press(54);
    phone.press(54);
    phone.press(53);
    assertEquals(3, world.state);
    phone.press(-7);
    assertEquals(1, world.state);
  }

  @Test(timeout = 5000)
  public void exitEndsTheMidlet() {
    // A midlet must exist for the exit to end; its private destroyed flag is read afterwards.
    Gamelet.instance = new Gamelet();
    phone.toMenu();
    phone.press(52);
    phone.press(53);
    // The timeout fails the test if run never returns.
    phone.canvas.run();
    assertEquals(Boolean.TRUE, Phone.get(Gamelet.instance, "destroyed"));
  }
}
