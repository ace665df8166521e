package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The battle's jobs, played from 开始游戏 through GameCanvas. */
public class BattleTest {
  Phone phone = new Phone();
  GameScreen world = phone.world;
  BattleScene board;
  Fighter player;
  Fighter[] enemies;

  void battle() {
    phone.toStep(10);
    board = world.board;
    player = board.player;
    // enemies is private to the board, so it is read by reflection; Field.get returns the array
    // itself, so writes to its fighters reach the live battle.
    enemies = (Fighter[]) Phone.get(board, "enemies");
  }

  /** Puts enemy 0 in front of the player, standing, facing him. */
  Fighter facePlayer(int dx) {
    Fighter enemy = enemies[0];
    enemy.x = player.x + dx;
    enemy.y = player.y;
    // Facing 1 is what the walk test reaches after walking toward lower x, so an enemy placed to
    // the right turns toward the player; setAction(1, 0) makes it stand.
    enemy.facing = dx > 0 ? 1 : 0;
    enemy.setAction(1, 0);
    return enemy;
  }

  @Test
  public void digitsWalkStepAndTurnWithTheKeypadMirroredFacingLeft() {
    battle();
    int x = player.x;
    phone.hold(54, 5);
    assertTrue(player.x >= x + 16);
    phone.hold(56, 5);
    assertEquals(35, player.y);
    phone.hold(50, 5);
    assertEquals(20, player.y);
    x = player.x;
    // Holding 4 turns the player to facing 1 and sets alternateKeys, so the keypad is mirrored as
    // in DataTest. Then 4 reads as 6 and walks on without turning, and 6 reads as 4 and turns back
    // to facing 0.
    phone.hold(52, 6);
    assertEquals(1, player.facing);
    assertTrue(GameCanvas.alternateKeys);
    assertTrue(player.x < x - 8);
    phone.hold(52, 4);
    assertEquals(1, player.facing);
    phone.hold(54, 2);
    assertEquals(0, player.facing);
  }

  @Test
  public void fiveChainsTheAttacksEachWithItsSound() {
    battle();
    String[] sounds = {"12 bytes: play", "12 bytes: play", "10 bytes: play", "14 bytes: play"};
    for (int state = 7; state <= 10; state++) {
      Phone.out.reset();
      phone.canvas.keyPressed(53);
      // The key stays down for up to 6 frames, until the chain reaches the next state.
      for (int i = 0; i < 6 && player.state != state; i++) phone.frame();
      phone.canvas.keyReleased(53);
      assertEquals(state, player.state);
      assertTrue(Phone.printed().contains(sounds[state - 7]));
    }
  }

  @Test
  public void theSpecialAttackCostsThirtyAndVibrates() {
    battle();
    Fighter enemy = facePlayer(30);
    enemy.hp = 100;
    // Bit n marks enemy slot n active, as the wave test shows: mask 7 once slots 0 to 2 are
    // filled. Keeping bit 0 alone leaves the placed enemy as the only target.
    board.activeMask = 1;
    phone.press(51);
    assertEquals(11, player.state);
    phone.frames(5);
    assertEquals(370, player.hp);
    assertTrue(enemy.hp <= 60);
    assertTrue(Phone.printed().contains("[vibra] 10 for 100 ms"));
  }

  @Test
  public void enemiesComeAndHitThePlayerWhoIsKnockedDownByAHeavyBlow() {
    battle();
    int hp = player.hp;
    boolean knocked = false;
    // Nothing is pressed; enemies close in on their own, with up to 2000 frames allowed for a blow
    // that puts the player in state 4.
    for (int i = 0; i < 2000 && !knocked; i++) {
      phone.frame();
      knocked = player.state == 4;
    }
    assertTrue(knocked);
    assertTrue(player.hp <= hp - 20);
    assertTrue(Phone.printed().contains("[vibra] 50 for 120 ms"));
  }

  @Test
  public void hitsLowerTheBarKnockDownScoreAndKillAnEnemy() throws Exception {
    battle();
    Fighter enemy = facePlayer(28);
    enemy.hp = 40;
    phone.press(53);
    phone.frame();
    // One hit from 28 ahead: 40 minus 15 leaves 25, and the score gains 15.
    assertEquals(25, enemy.hp);
    assertEquals(15, board.score);
    assertEquals(3, enemy.state);
    assertEquals(0xFFFF00, phone.pixel(20, 2));
    int kills = board.score;
    for (int i = 0; i < 6 && enemy.hp > 0; i++) {
      // Each hit knocks the enemy back, so it is put in front again before every press.
      facePlayer(28);
      phone.press(53);
      phone.frames(3);
    }
    assertTrue(enemy.hp <= 0);
    // it dies, scores 100 for its kind and vanishes, and the next wave takes its slot
    assertTrue(phone.untilTrue(new Phone.Check() {
      public boolean done() {
        return board.wave == 1;
      }
    }, 30));
    // kills is the score after the first hit; at least one more 15-point hit and the 100 for the
    // kill must follow.
    assertTrue(board.score >= kills + 15 + 100);
  }

  @Test
  public void aBrokenObjectDropsAWeaponAtOnceThatFiveTakesAndZeroCycles() {
    battle();
    Fighter box = enemies[1];
    // Slot 1 holds the 2-hp object of the first wave; the player stands 28 to its left, the same
    // reach that hits enemies.
    player.x = box.x - 28;
    player.y = box.y;
    phone.press(53);
    byte[] items = (byte[]) Phone.get(board, "pendingItems");
    int[] itemX = (int[]) Phone.get(board, "itemX");
    assertEquals(2, items[0]);
    player.x = itemX[0] + 4;
    player.setAction(1, 0);
    phone.canvas.keyPressed(53);
    phone.frame();
    phone.canvas.keyReleased(53);
    assertEquals(12, player.state);
    assertEquals(2, board.weaponLevel);
    assertEquals(3, board.unlockedMask);
    // 2000 for taking weapon 2 plus the 15 of the hit on the object.
    assertEquals(2000 + 15, board.score);
    phone.frames(3);
    // the weapon is drawn in palette entry 2 of block 79
    int left = -board.scrollX + player.x - 9;
    int top = board.baseY + player.y - 36 + 1;
    assertEquals(0xFCA103, phone.pixel(left + 17, top + 12));
    // With mask 3, key 0 cycles 2, 1, 2.
    phone.press(48);
    assertEquals(1, board.weaponLevel);
    phone.press(48);
    assertEquals(2, board.weaponLevel);
    // an hp item over 400 turns the rest into score
    items[1] = 7;
    itemX[1] = player.x;
    ((int[]) Phone.get(board, "itemY"))[1] = player.y;
    player.hp = 350;
    int score = board.score;
    phone.press(53);
    assertEquals(400, player.hp);
    assertEquals(score + 1500, board.score);
  }

  @Test
  public void clearedWavesAdvanceTheCameraAndTheLastEndsTheLevel() {
    battle();
    phone.canvas.keyPressed(54);
    boolean prompt = false;
    int lives = board.lives;
    for (int i = 0; i < 3000 && world.state == 10; i++) {
      // Each frame refills the player and zeroes all four enemy slots, so every wave counts as
      // cleared at once.
      player.hp = 400;
      for (int k = 0; k < 4; k++) enemies[k].hp = 0;
      phone.frame();
      prompt |= board.nextSegment > 0 && phone.pixel(75, 20) == 0xFFFF00;
    }
    assertTrue(prompt);
    assertEquals(2, board.segmentIndex);
    assertEquals(lives + 1, board.lives);
    assertTrue(phone.until(17, 30));
  }

  @Test
  public void deathRevivesWithALifeLessUntilGameOver() {
    battle();
    board.unlockedMask = 7;
    board.weaponLevel = 3;
    player.hp = 0;
    assertTrue(phone.untilTrue(new Phone.Check() {
      public boolean done() {
        return player.state == 13;
      }
    }, 30));
    assertEquals(1, board.lives);
    assertEquals(400, player.hp);
    assertEquals(1, board.weaponLevel);
    assertEquals(1, board.unlockedMask);
    // With no lives left, hp 0 leads to state 19 instead of a revive.
    board.lives = 0;
    player.setAction(1, 0);
    player.hp = 0;
    assertTrue(phone.until(19, 30));
    phone.press(-7);
    assertEquals(1, world.state);
  }

  @Test
  public void theSoundMenuGoesBackMutesAndQuits() {
    battle();
    phone.press(-6);
    assertEquals(20, world.state);
    phone.press(53);
    assertEquals(10, world.state);
    phone.press(-6);
    phone.press(54);
    // Second entry of the sound menu: volume 0, under which the attack below prints no play line.
    phone.press(53);
    assertEquals(0, SoundPlayer.volume);
    phone.press(-7);
    Phone.out.reset();
    phone.press(53);
    assertEquals(7, player.state);
    assertFalse(Phone.printed().contains("play"));
    phone.press(-6);
    phone.press(54);
    phone.press(53);
    assertEquals(255, SoundPlayer.volume);
    phone.press(54);
    phone.press(53);
    // Third entry opens state 21; the last run of keys (-6, 4, 5, -7) ends in the menu.
    assertEquals(21, world.state);
    phone.press(-6);
    assertEquals(10, world.state);
    phone.press(-6);
    phone.press(52);
    phone.press(53);
    phone.press(-7);
    assertEquals(1, world.state);
  }
}
