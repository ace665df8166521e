/*
 * Checks Fighter's combo, hit and kill rules and BattleScene's drops, weapons, waves and segments
 * by calling them directly. table() builds a SpriteData in memory in the byte layout its
 * constructor reads. The tryCombo test puts that table into a bare Fighter through reflection. The
 * other tests start a real battle through Phone. There duel() makes enemy slot 0 a standing kind-2
 * fighter at a chosen offset from the player.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the battle rests on: combos, hits, drops, weapons, waves and segments. */
public class FighterTest {
  /** A table of one cell, the frames given, and combo list 5 then list 6 as given. */
  static SpriteData table(int[][] frames, int[][] list5, int[][] list6) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // hasOverlay 0 and one cell of sprite 1, then the frame count; each frame row uses cell 0 and
    // goes on to state 1, frame 0.
    out.write(new byte[] {0, 1, 1, 0, 0, 0, 0, 0, (byte) frames.length});
    for (int[] f : frames) out.write(new byte[] {(byte) f[0], (byte) f[1], 0, 1, 0, 0, 0, 0, 0});
    // Nine combo counts for digits 1 to 9; only lists 5 and 6 get entries.
    out.write(new byte[] {0, 0, 0, 0, (byte) list5.length, (byte) list6.length, 0, 0, 0});
    int[][][] lists = {list5, list6};
    for (int[][] list : lists) {
      for (int[] c : list) {
        out.writeInt(c[0]);
        // Every combo steps 4 in x and turns the fighter.
        out.write(new byte[] {(byte) c[1], (byte) c[2], (byte) c[3], (byte) c[4], 4, 0, 0, 1});
      }
    }
    return new SpriteData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
  }

  @Test
  public void tryComboMatchesMasksStatesAndAnyFrame() throws Exception {
    Fighter f = new Fighter(null);
    Phone.set(Fighter.class, f, "data", table(
        new int[][] {{1, 0}, {2, 0}, {2, 1}, {3, 0}, {9, 0}},
        new int[][] {{0x5, 2, 1, 3, 0}, {0, -1, -1, 9, 0}},
        new int[][] {{0, 2, -1, 3, 0}}));
    f.setAction(2, 1);
    // Low nibble 5 picks list 5, whose entry 0 wants state 2, frame 1 and mask 0x5 on the digit
    // before. The step takes x from 0 to 4, and the turn sets facing 1.
    assertTrue(f.tryCombo(0x55));
    assertEquals(3, f.state);
    assertEquals(4, f.x);
    assertEquals(1, f.facing);
    // the mask wants bits 0 and 2 of the digit before: 3 lacks bit 2, so any state takes it
    f.setAction(2, 1);
    assertTrue(f.tryCombo(0x35));
    assertEquals(9, f.state);
    // x was 4 and facing 1; the step of 4 runs mirrored, back to 0, and the turn restores facing
    // 0.
    assertEquals(0, f.x);
    assertEquals(0, f.facing);
    f.setAction(2, 0);
    assertTrue(f.tryCombo(0x6));
    assertEquals(3, f.state);
    // No list-6 entry wants state 3, and low nibble 0 selects no list at all.
    assertFalse(f.tryCombo(0x6));
    assertFalse(f.tryCombo(0x60));
    assertEquals(3, f.state);
  }

  /** The player in a battle, with enemy 0 made a standing kind-2 fighter at the given place. */
  static Fighter[] duel(Phone phone, int dx, int dy) {
    phone.toStep(10);
    Fighter player = phone.world.board.player;
    Fighter enemy = ((Fighter[]) Phone.get(phone.world.board, "enemies"))[0];
    enemy.setKind(2);
    enemy.hp = 25;
    enemy.x = player.x + dx;
    enemy.y = player.y + dy;
    enemy.height = 0;
    enemy.setAction(1, 0);
    return new Fighter[] {player, enemy};
  }

  @Test
  public void attackKeepsToTheBoxTheDepthAndTheStatesThatCanBeHit() {
    Phone phone = new Phone();
    Fighter[] f = duel(phone, 37, 5);
    Fighter player = f[0], enemy = f[1];
    player.setAction(7, 1);
    // At 37 ahead and 5 deeper the thrust hits: 25 minus 15 leaves 10. One more in x or 5 more in
    // depth misses with -1.
    assertEquals(0, player.attack(enemy));
    assertEquals(10, enemy.hp);
    assertEquals(3, enemy.state);
    enemy.x++;
    assertEquals(-1, player.attack(enemy));
    enemy.x--;
    enemy.y += 5;
    assertEquals(-1, player.attack(enemy));
    // Frame 6 of the special still reaches 10 deep and costs the attacker 30, 100 to 70.
    player.setAction(11, 6);
    player.hp = 100;
    enemy.hp = 100;
    assertEquals(0, player.attack(enemy));
    assertEquals(70, player.hp);
    int[] safe = {11, 4, 2};
    player.setAction(7, 1);
    enemy.y = player.y;
    for (int i = 0; i < safe.length; i++) {
      enemy.state = safe[i];
      assertEquals(-1, player.attack(enemy));
    }
    player.setAction(1, 0);
    enemy.setAction(1, 0);
    assertEquals(-1, player.attack(enemy));
    // the target's own height counts: the thrust passes over an 18-high object 5 deeper
    enemy.setKind(3);
    enemy.setAction(1, 0);
    enemy.y = player.y + 5;
    player.setAction(7, 1);
    assertEquals(-1, player.attack(enemy));
  }

  @Test
  public void aKillGivesTheKindAndTheHpBeforeTheBlow() {
    Phone phone = new Phone();
    Fighter[] f = duel(phone, 30, 0);
    f[0].setAction(10, 2);
    // 131081 is (2 << 16) + 9, the same layout dropItem takes below.
    assertEquals(131081, f[0].attack(f[1]));
    assertEquals(4, f[1].state);
    assertEquals(15, f[1].height);
  }

  @Test
  public void anEnemysItemWaitsUntilItVanishes() throws Exception {
    Phone phone = new Phone();
    Fighter[] f = duel(phone, 60, 0);
    BattleScene board = phone.world.board;
    Method drop = BattleScene.class.getDeclaredMethod("dropItem", int.class);
    drop.setAccessible(true);
    byte[] items = (byte[]) Phone.get(board, "pendingItems");
    int[] itemY = (int[]) Phone.get(board, "itemY");
    // dropItem chooses at random, so it is called until slot 0 gets an item, at most 100 times.
    for (int i = 0; i < 100 && items[0] == 0; i++) drop.invoke(board, 4 + (2 << 16));
    assertEquals(4, items[0]);
    assertEquals(-100, itemY[0]);
    // Setting state 2, frame 5 and running one frame moves the waiting item from -100 to the
    // enemy's x and y.
    f[1].setAction(2, 5);
    int x = f[1].x, y = f[1].y;
    phone.frame();
    assertEquals(y, itemY[0]);
    assertEquals(x, ((int[]) Phone.get(board, "itemX"))[0]);
  }

  @Test
  public void zeroCyclesOnlyThroughUnlockedWeapons() {
    Phone phone = new Phone();
    phone.toStep(10);
    BattleScene board = phone.world.board;
    phone.press(48);
    assertEquals(1, board.weaponLevel);
    // Mask 5 unlocks weapons 1 and 3, so 0 skips 2.
    board.unlockedMask = 5;
    phone.press(48);
    assertEquals(3, board.weaponLevel);
    phone.press(48);
    assertEquals(1, board.weaponLevel);
  }

  @Test
  public void wavesFillFreeSlotsAndSegmentsSetTheBounds() {
    Phone phone = new Phone();
    phone.toStep(10);
    BattleScene board = phone.world.board;
    Fighter[] enemies = (Fighter[]) Phone.get(board, "enemies");
    assertEquals(3, board.activeMask);
    assertEquals(40, enemies[0].hp);
    assertEquals(2, enemies[1].hp);
    // Freeing slot 0 leaves bit 1 set for the object, so spawnWave fills slots 0 and 2.
    board.activeMask = 2;
    board.spawnWave();
    assertEquals(124, enemies[0].x);
    // slot 1 still holds the object, so the wave's second record goes to slot 2
    assertEquals(7, board.activeMask);
    assertEquals(2, enemies[2].kind);
    assertEquals(1, board.wave);
    board.advanceSegment();
    assertEquals(1, board.nextSegment);
    // advanceSegment opens the right bound to 480 and marks segment 1 next. setSegment(2) then
    // sets both bounds and clears the pending mark to -1.
    assertEquals(480, board.maxX);
    board.setSegment(2);
    assertEquals(480, board.minX);
    assertEquals(720, board.maxX);
    assertEquals(-1, board.nextSegment);
  }
}
