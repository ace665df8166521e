package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The acts: the wipes and titles, the stories, the dialog scene and the run back to the menu. */
public class ActsTest {
  Phone phone = new Phone();
  GameScreen world = phone.world;

  int typed(String name) {
    return ((Integer) Phone.get(world, name)).intValue();
  }

  /** Whether the act title's row at y 40 holds white text over the wipe's black. */
  boolean titleShown() {
    for (int x = 40; x < 88; x++) {
      for (int y = 40; y < 52; y++) {
        if ((phone.pixel(x, y) & 0xC0C0C0) == 0xC0C0C0) return true;
      }
    }
    return false;
  }

  @Test
  public void eachStepOpensWithTheWipeAndItsTitleThenTheRightSoftKeySkips() {
    phone.toMenu();
    phone.press(53);
    boolean[] titles = {false, true, false, true, false, true, false};
    StringBuilder sizes = new StringBuilder();
    for (int step = 0; step < titles.length; step++) {
      assertTrue(phone.until(17, 40));
      phone.frames(2);
      assertEquals(titles[step], titleShown());
      assertEquals(0, phone.pixel(127, 64));
      phone.until(phone.sequenceState(), 20);
      if (world.state == 11) sizes.append(((StringTable) Phone.get(world, "storyPage")).count).append(' ');
      if (world.state == 10) {
        sizes.append(world.board.eventCount).append(' ');
        world.board.cursor = world.board.eventCount;
        world.board.activeMask = 0;
      }
      else if (step == 6) {
        // the last story, read to its end: 5 goes on
        while (!((Boolean) Phone.get(world, "textDone")).booleanValue()) phone.frame();
        phone.press(53);
      }
      else phone.press(-7);
    }
    // stages 1, 2, 3 in turn: stories of 14, 8 and 10 lines, levels of 13, 11 and 12 records
    assertEquals("14 13 11 8 12 10 ", sizes.toString());
    assertTrue(phone.until(1, 40));
  }

  @Test
  public void aStoryTypesColumnsAndPagesThenTheLeftSoftKeyGoesOn() {
    phone.toStep(11);
    StringTable story = (StringTable) Phone.get(world, "storyPage");
    assertEquals(14, story.count);
    boolean paged = false;
    int frames = 0;
    while (!((Boolean) Phone.get(world, "textDone")).booleanValue() && frames++ < 400) {
      phone.frame();
      paged |= typed("lineIndex") == 9 && typed("columnIndex") == 0;
      if (typed("lineIndex") > 0) assertEquals(typed("lineIndex") % 9, typed("columnIndex"));
    }
    assertTrue(paged);
    assertEquals(0, typed("lineIndex"));
    // 8 characters a column at one every second frame, and a pause on each new page
    assertTrue(frames >= 14 * 16);
    phone.press(52);
    assertEquals(11, world.state);
    phone.press(-6);
    assertEquals(18, world.state);
  }

  @Test
  public void theDialogShowsActorsAndTextsInTurnThenEnds() {
    phone.toStep(12);
    DialogScene dialog = world.dialogScene;
    byte[] header = (byte[]) Phone.get(dialog, "header");
    StringBuilder texts = new StringBuilder();
    boolean panel = false, boss = false;
    for (int i = 0; i < 300 && world.state == 12; i++) {
      phone.frame();
      panel |= phone.pixel(60, 60) == 0xFFFFFF;
      boss |= phone.pixel(104, 40) == 0x8030A0;
      int shown = ((Byte) Phone.get(dialog, "countdown")).intValue();
      if (shown == 12 && ((Byte) Phone.get(dialog, "timer")).intValue() == 0) {
        texts.append(header[1]).append(' ');
      }
    }
    assertTrue(panel);
    assertTrue(boss);
    assertEquals("0 3 7 10 ", texts.toString());
    assertTrue(phone.until(17, 30));
  }

  @Test
  public void aZeroCountKeepsTheActorsAndNoTextMovesStraightOn() {
    phone.toStep(12);
    DialogScene dialog = world.dialogScene;
    int segment = 1;
    int entries = 2, offset = 3;
    while (world.state == 12) {
      int index = ((Integer) Phone.get(dialog, "segmentIndex")).intValue();
      if (index == 2 || index == 4) {
        assertEquals(entries, ((Byte) Phone.get(dialog, "entryCount")).intValue());
        assertEquals(offset, ((Integer) Phone.get(dialog, "dataOffset")).intValue());
      }
      if (index == 3) {
        entries = 3;
        offset = 3 + 12 + 3 + 3;
      }
      if (index == 4) {
        // a segment without text leaves state -1, so the next paint reads the next one
        assertEquals(-1, ((Byte) Phone.get(dialog, "state")).intValue());
        phone.frame();
        assertEquals(5, ((Integer) Phone.get(dialog, "segmentIndex")).intValue());
      }
      phone.frame();
    }
  }
}
