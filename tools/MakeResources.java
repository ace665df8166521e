import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the two resource files the game reads, /raw and /msn, into src/main/resources (or the
 * folder given). Run from the project folder: java tools/MakeResources.java
 * The layouts are those that GameScreen.loadResources, SpriteData, BattleScene.loadLevel,
 * DialogScene.load and StringTable read. The art is blank: each image is one colour at the size
 * its use needs; the sounds are placeholder bytes.
 */
public class MakeResources {
  /** Colours in each weapon overlay's palette, and so in each palette entry of block 79. */
  static final int PALETTE_SIZE = 1;

  public static void main(String[] args) throws IOException {
    String dir = args.length > 0 ? args[0] : "src/main/resources";
    write(dir + "/raw", raw());
    write(dir + "/msn", msn());
  }

  // ---- /raw ----

  static byte[][] raw() throws IOException {
    byte[][] b = new byte[87][];
    // 0-14: weapon overlays (0 held, 1 thrust, 2 swing, 3 special slash, the rest unused)
    int[][] overlays = {{4, 16}, {20, 4}, {22, 10}, {30, 16}};
    for (int i = 0; i < 15; i++) {
      int[] s = overlays[Math.min(i, 3)];
      b[i] = png(s[0], s[1], 0xC0C0C0);
    }
    // 15-56: the sprites of kinds 0-4, {width, height, colour}
    int[][][] sprites = {
      {{18, 36, 0x2050D0}, {18, 35, 0x3060E0}, {18, 34, 0x4070F0}, {20, 36, 0x2050A0},
       {22, 36, 0x1040B0}, {22, 34, 0x1030A0}, {24, 36, 0x102090}, {24, 38, 0x101080},
       {26, 38, 0xE0B000}, {18, 34, 0xD04040}, {36, 12, 0x902020}, {36, 10, 0x606060},
       {20, 26, 0x40A0F0}, {18, 36, 0xA0C0FF}},
      {{18, 34, 0x30A030}, {18, 33, 0x40B040}, {22, 34, 0x208020}, {18, 32, 0xC06030},
       {34, 12, 0x705020}, {34, 10, 0x606060}, {20, 34, 0x289028}},
      {{20, 36, 0xE08020}, {20, 35, 0xF09030}, {22, 36, 0xC07010}, {24, 36, 0xB06000},
       {26, 36, 0xA05000}, {20, 34, 0xC04040}, {36, 12, 0x804020}, {36, 10, 0x606060}},
      {{20, 18, 0x8B5A2B}, {20, 16, 0x6B4A2B}, {24, 8, 0x4B3A2B}},
      {{20, 40, 0x8030A0}, {20, 39, 0x9040B0}, {22, 40, 0x702090}, {26, 40, 0x601080},
       {28, 40, 0x500070}, {22, 40, 0xC060E0}, {30, 40, 0xFF40FF}, {20, 38, 0xC04060},
       {38, 12, 0x602040}, {38, 10, 0x606060}}};
    int n = 15;
    for (int k = 0; k < 5; k++) {
      for (int i = 0; i < sprites[k].length; i++) {
        b[n++] = png(sprites[k][i][0], sprites[k][i][1], sprites[k][i][2]);
      }
    }
    // 57-64: weapon icons 1-3 (57-59), item icons 2-8 (58-64)
    int[] icons = {0xFFFFFF, 0xFCA103, 0xFF0000, 0xFFD700, 0xFFA500, 0x00FF7F, 0x00C060, 0x008040};
    for (int i = 0; i < icons.length; i++) b[57 + i] = png(14, 14, icons[i]);
    b[65] = png(144, 46, 0x87CEEB); // background strips
    b[66] = png(144, 46, 0xC08060);
    b[67] = png(128, 128, 0x802020); // title and menu background
    b[68] = png(40, 12, 0xFFFF00); // the advance prompt
    b[69] = png(64, 50, 0x707048); // ground strip
    b[70] = png(22, 22, 0x2050D0); // HUD portrait
    b[71] = png(118, 90, 0x204080); // splash
    b[72] = png(64, 24, 0xC59400); // logo
    b[73] = png(8, 6, 0x000000); // the dialog's go-on mark
    for (int k = 0; k < 5; k++) b[74 + k] = spriteData(k);
    b[79] = palettes();
    b[80] = new byte[0]; // script data: read by nothing
    int[] sounds = {32, 8, 12, 14, 10}; // title, menu, game, end and quit sounds
    for (int i = 0; i < sounds.length; i++) b[81 + i] = new byte[sounds[i]];
    b[86] = table(30, new String[] {
      "【操作说明】", "4、6键：左右走动", "2、8键：上下移动", "5键：攻击", "连按5键：连续技",
      "3键：必杀技", "(面向左时为1键)", "必杀技消耗30体力",
      "0键：切换武器", "5键：拾取道具", "左软键：音效菜单", "右软键：跳过剧情",
      "面向左时数字键", "左右对调",
      "【游戏规则】", "击倒敌人得分", "消灭一波敌人后", "向前推进",
      "打破木箱得道具", "道具可换武器、", "加分或回复体力", "体力满时变积分",
      "过关奖励一条命", "生命用完则结束"});
    return b;
  }

  /** Block 79: the colour count, then entries 0-3 (levels 1-3 use 1-3), each PLTE data plus CRC. */
  static byte[] palettes() throws IOException {
    int[] colours = {0xC0C0C0, 0xE0E0E0, 0xFCA103, 0xFF2020};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write(PALETTE_SIZE);
    for (int i = 0; i < colours.length; i++) {
      byte[] plte = plte(colours[i]);
      bytes.write(plte);
      bytes.write(crc("PLTE", plte));
    }
    return bytes.toByteArray();
  }

  // ---- sprite tables (SpriteData) ----

  // a cell: sprite, offsetX, overlay (box width), overlay offsetX, overlay offsetY, hit (box height)
  // a frame: state, frame, cell, next state, next frame, stepX, stepY, stepHeight, turn
  // a combo: list (digit), mask, state, frame, next state, next frame, stepX, stepY, stepHeight, turn
  static byte[] spriteData(int kind) throws IOException {
    int[][] cells;
    int[][] frames;
    int[][] combos = {};
    // the cells every fighting kind shares, numbered: stand 0, walk 1, step 2, windup 3, hurt 4,
    // lying 5, dying 6, recover 7; attack cells follow from 8. The kind's sprites for those roles:
    int[] r = new int[][] {{1, 2, 3, 4, 10, 11, 12}, {1, 2, 2, 7, 4, 5, 6}, {1, 2, 2, 3, 6, 7, 8},
      {}, {1, 2, 2, 3, 8, 9, 10}}[kind];
    int[][] common = kind == 3 ? null : new int[][] {
      {r[0], 9, 0, 16, 8, 0}, {r[1], 9, 0, 16, 8, 0}, {r[2], 9, 0, 16, 8, 0}, {r[3], 10, 0, 0, 4, 0},
      {r[4], 9, 0, 14, 10, 0}, {r[5], 18, -1, 0, 0, 0}, {r[6], 18, -1, 0, 0, 0},
      {r[3], 10, 0, 16, 6, 0}};
    int[][] moves = {
      {1, 0, 0, 1, 0}, {5, 0, 1, 1, 0}, {5, 1, 0, 1, 0}, {6, 0, 2, 6, 1}, {6, 1, 2, 1, 0},
      {3, 0, 4, 3, 1}, {3, 1, 4, 1, 0},
      {4, 0, 4, 4, 1, 0, 0, -5}, {4, 1, 4, 4, 2, 0, 0, -5}, {4, 2, 4, 4, 3, 0, 0, -5},
      {4, 3, 5, 4, 4}, {4, 4, 5, 4, 5}, {4, 5, 7, 1, 0},
      {2, 0, 5, 2, 1}, {2, 1, 6, 2, 2}, {2, 2, 5, 2, 3}, {2, 3, 6, 2, 4}, {2, 4, 6, 2, 5},
      {2, 5, 6, 0, 0}};
    switch (kind) {
      case 0: // the player: the weapon overlay is the attack box, hit is the damage
        cells = join(common, new int[][] {
          {5, 11, 1, 18, 14, 15}, {6, 11, 1, 18, 12, 18}, {7, 12, 2, 18, 10, 24},
          {8, 12, 2, 20, 12, 30}, {9, 13, 3, 20, 8, 40}, {9, 13, 0, 22, 6, 0},
          {13, 10, 0, 16, 4, 0}, {14, 9, 0, 16, 8, 0}});
        frames = join(moves, new int[][] {
          {7, 0, 3, 7, 1}, {7, 1, 8, 7, 2}, {7, 2, 7, 1, 0},
          {8, 0, 3, 8, 1}, {8, 1, 9, 8, 2, 2}, {8, 2, 7, 1, 0},
          {9, 0, 3, 9, 1}, {9, 1, 10, 9, 2, 2}, {9, 2, 7, 1, 0},
          {10, 0, 3, 10, 1}, {10, 1, 3, 10, 2}, {10, 2, 11, 10, 3, 3}, {10, 3, 7, 1, 0},
          {11, 0, 13, 11, 1}, {11, 1, 13, 11, 2}, {11, 2, 13, 11, 3}, {11, 3, 13, 11, 4},
          {11, 4, 13, 11, 5}, {11, 5, 13, 11, 6}, {11, 6, 12, 11, 7, 4}, {11, 7, 7, 1, 0},
          {12, 0, 14, 12, 1}, {12, 1, 14, 1, 0},
          {13, 0, 15, 13, 1, 0, 0, -15}, {13, 1, 15, 13, 2, 0, 0, -15},
          {13, 2, 15, 13, 3, 0, 0, -15}, {13, 3, 15, 1, 0, 0, 0, -15}});
        combos = join(walking(4), new int[][] {
          {5, 5, 7, 2, 8, 0, 2}, {5, 5, 8, 2, 9, 0, 2}, {5, 5, 9, 2, 10, 0, 3},
          {5, 0, 1, -1, 7, 0}, {5, 0, 5, -1, 7, 0}, {5, 0, 6, -1, 7, 0},
          {3, 0, 1, -1, 11, 0}, {3, 0, 5, -1, 11, 0}});
        break;
      case 1: // common enemies: overlay and hit are the attack box's width and height
      case 2:
        cells = join(common, new int[][] {{kind == 1 ? 3 : 4, 11, 16, 16, 10, 8},
          {kind == 1 ? 3 : 5, 12, 18, 16, 8, 10}});
        frames = join(moves, new int[][] {
          {7, 0, 3, 7, 1}, {7, 1, 3, 7, 2}, {7, 2, 8, 7, 3}, {7, 3, 7, 1, 0},
          {8, 0, 3, 8, 1}, {8, 1, 9, 8, 2, 2}, {8, 2, 7, 1, 0}});
        combos = join(walking(3), new int[][] {
          {5, 5, 7, 3, 8, 0}, {5, 0, 1, -1, 7, 0}, {5, 0, 5, -1, 7, 0}});
        break;
      case 3: // the breakable object: no moves, no attack
        cells = new int[][] {{1, 10, 0, 0, 0, 0}, {2, 10, 0, 0, 0, 0}, {3, 12, 0, 0, 0, 0}};
        frames = new int[][] {
          {1, 0, 0, 1, 0}, {3, 0, 1, 3, 1}, {3, 1, 1, 1, 0},
          {4, 0, 1, 4, 1, 0, 0, -5}, {4, 1, 1, 4, 2, 0, 0, -5}, {4, 2, 1, 4, 3, 0, 0, -5},
          {4, 3, 2, 1, 0}, {2, 0, 2, 2, 1}, {2, 1, 2, 2, 2}, {2, 2, 2, 2, 3}, {2, 3, 2, 0, 0}};
        break;
      default: // the boss: four attacks and a special one, vibrating at frame 7 of 10 and 11
        cells = join(common, new int[][] {
          {4, 12, 18, 16, 10, 8}, {5, 13, 20, 16, 8, 12}, {6, 11, 0, 0, 0, 0},
          {7, 14, 28, 14, 4, 24}});
        frames = join(moves, new int[][] {
          {7, 0, 3, 7, 1}, {7, 1, 8, 7, 2}, {7, 2, 7, 1, 0},
          {8, 0, 3, 8, 1}, {8, 1, 9, 8, 2, 2}, {8, 2, 7, 1, 0},
          {9, 0, 3, 9, 1}, {9, 1, 9, 9, 2, 2}, {9, 2, 7, 1, 0},
          {10, 0, 3, 10, 1}, {10, 1, 3, 10, 2}, {10, 2, 3, 10, 3}, {10, 3, 3, 10, 4},
          {10, 4, 3, 10, 5}, {10, 5, 3, 10, 6}, {10, 6, 3, 10, 7}, {10, 7, 9, 10, 8, 3},
          {10, 8, 7, 1, 0},
          {11, 0, 10, 11, 1}, {11, 1, 10, 11, 2}, {11, 2, 10, 11, 3}, {11, 3, 10, 11, 4},
          {11, 4, 10, 11, 5}, {11, 5, 10, 11, 6}, {11, 6, 10, 11, 7}, {11, 7, 11, 11, 8, 4},
          {11, 8, 7, 1, 0}});
        combos = join(walking(3), new int[][] {
          {5, 5, 7, 2, 8, 0}, {5, 5, 8, 2, 9, 0}, {5, 5, 9, 2, 10, 0},
          {5, 0, 1, -1, 7, 0}, {5, 0, 5, -1, 7, 0}, {3, 0, 1, -1, 11, 0}});
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(kind == 0 ? 1 : 0);
    out.writeByte(cells.length);
    for (int[] c : cells) for (int v : c) out.writeByte(v);
    out.writeByte(frames.length);
    for (int[] f : frames) for (int i = 0; i < 9; i++) out.writeByte(i < f.length ? f[i] : 0);
    for (int list = 1; list <= 9; list++) {
      int count = 0;
      for (int[] c : combos) if (c[0] == list) count++;
      out.writeByte(count);
    }
    for (int list = 1; list <= 9; list++) {
      for (int[] c : combos) {
        if (c[0] != list) continue;
        out.writeInt(c[1]);
        for (int i = 2; i < 10; i++) out.writeByte(i < c.length ? c[i] : 0);
      }
    }
    return bytes.toByteArray();
  }

  /** 2 and 8 step back and forth in depth, 4 turns, 6 walks forward by speed. */
  static int[][] walking(int speed) {
    return new int[][] {
      {2, 0, 1, -1, 6, 0, 0, -5}, {2, 0, 5, -1, 6, 0, 0, -5}, {2, 0, 6, 1, 6, 0, 0, -5},
      {8, 0, 1, -1, 6, 0, 0, 5}, {8, 0, 5, -1, 6, 0, 0, 5}, {8, 0, 6, 1, 6, 0, 0, 5},
      {4, 0, 1, -1, 1, 0, 0, 0, 0, 1}, {4, 0, 5, -1, 1, 0, 0, 0, 0, 1},
      {4, 0, 6, -1, 1, 0, 0, 0, 0, 1},
      {6, 0, 1, -1, 5, 0, speed}, {6, 0, 5, 0, 5, 1, speed}, {6, 0, 5, 1, 5, 0, speed},
      {6, 0, 6, -1, 5, 0, speed}};
  }

  // ---- /msn ----

  static byte[][] msn() throws IOException {
    byte[][] b = new byte[12][];
    for (int i = 0; i < b.length; i++) b[i] = new byte[0];
    // records: segment, wave, kind, x (+ 64 from the segment's left edge), y, facing, hp
    b[0] = level(1, 2, new int[] {256, 224, 240}, new int[][] {
      {0, 0, 1, 50, 20, 1, 20}, {0, 0, 3, -20, 30, 0, 2},
      {0, 1, 1, 60, 10, 1, 20}, {0, 1, 2, 50, 40, 1, 25},
      {1, 2, 2, 40, 20, 1, 25}, {1, 2, 1, 60, 35, 1, 20}, {1, 2, 3, -30, 15, 0, 7},
      {1, 3, 1, 50, 10, 1, 20}, {1, 3, 2, -50, 30, 0, 25},
      {2, 4, 2, 40, 25, 1, 30}, {2, 4, 3, -25, 40, 0, 5},
      {2, 5, 1, 50, 10, 1, 25}, {2, 5, 2, 60, 40, 1, 30}});
    b[1] = level(1, 2, new int[] {230, 250}, new int[][] {
      {0, 0, 2, 50, 20, 1, 25}, {0, 0, 1, 60, 40, 1, 20}, {0, 0, 3, -20, 30, 0, 2},
      {0, 1, 1, 50, 15, 1, 25}, {0, 1, 2, -50, 35, 0, 25},
      {1, 2, 2, 40, 20, 1, 30}, {1, 2, 2, 60, 40, 1, 30}, {1, 2, 3, -25, 10, 0, 4},
      {1, 3, 1, 50, 10, 1, 25}, {1, 3, 1, -50, 30, 0, 25}, {1, 3, 2, 60, 25, 1, 30}});
    b[2] = level(2, 2, new int[] {240, 256, 200}, new int[][] {
      {0, 0, 2, 50, 15, 1, 30}, {0, 0, 1, 60, 35, 1, 25}, {0, 0, 3, -20, 25, 0, 3},
      {0, 1, 2, 50, 20, 1, 30}, {0, 1, 2, -50, 40, 0, 30},
      {1, 2, 1, 40, 10, 1, 25}, {1, 2, 2, 60, 30, 1, 30}, {1, 2, 3, -25, 20, 0, 8},
      {1, 3, 2, 50, 25, 1, 30}, {1, 3, 1, -50, 15, 0, 25},
      {2, 4, 4, 50, 25, 1, 100}, {2, 4, 1, 60, 10, 1, 25}});
    b[3] = dialog();
    b[9] = story("江湖风云突变。日月神教教主东方不败练成绝世神功，欲一统武林，各大门派接连遭其毒手。"
        + "少年侠客自幼习剑，师门却在一夜之间被毁。师父临终前将一柄旧剑交到他手中，嘱他寻出真凶，"
        + "还江湖一个太平。少年背起长剑，踏上了复仇之路。");
    b[10] = story("少年一路斩杀神教爪牙，终于来到黑木崖下。山风呼啸，崖顶隐约传来琴声。"
        + "他握紧手中长剑，默念师父遗言。最后一战，就在眼前！");
    b[11] = story("一番血战之后，东方不败终于倒在剑下。黑木崖上云开雾散，神教众人四散而逃。"
        + "少年将长剑插回鞘中，望向远方。江湖从此重归平静，而他的名字，却在武林中流传了下去。");
    return b;
  }

  /** A story: its text cut into lines of 8 characters, one column each, the last padded. */
  static byte[] story(String text) throws IOException {
    while (text.length() % 8 != 0) text += "\u3000";
    String[] lines = new String[text.length() / 8];
    for (int i = 0; i < lines.length; i++) lines[i] = text.substring(i * 8, i * 8 + 8);
    return table(24, lines);
  }

  static byte[] level(int background, int scale, int[] widths, int[][] records) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(background);
    out.writeByte(0);
    out.writeByte(widths.length);
    out.writeShort(records.length);
    out.writeByte(scale);
    out.writeLong(tiles());
    out.writeInt(0); // flags
    for (int w : widths) out.writeShort(w);
    for (int[] r : records) for (int v : r) out.writeByte(v);
    return bytes.toByteArray();
  }

  /** Background tiles for 32 columns: the strip's columns 1, 2, 3 in turn. */
  static long tiles() {
    long mask = 0;
    for (int i = 0; i < 32; i++) mask |= (long) (i % 3 + 1) << (i << 1);
    return mask;
  }

  static byte[] dialog() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(table(30, new String[] {
      "东方不败：何人擅闯？", "少年：你毁我师门，", "今日便来讨还血债！", "东方不败：不自量力，",
      "给我拿下！", "少年：来得好！"}));
    // segments: entry count, text number (index * 2, + 1 for a second line, -1 none), panel
    // side; then per entry: kind (0 the player), x, y, state, frame, facing
    int[][] segments = {
      {2, 0, 1}, {0, -40, 0, 1, 0, 0}, {4, 40, 0, 1, 0, 1},
      {0, 3, 0},
      {3, 7, 1}, {0, -40, 0, 1, 0, 0}, {4, 40, 0, 1, 0, 1}, {1, 10, 5, 5, 0, 1},
      {0, -1, 0},
      {3, 10, 0}, {0, -30, 0, 7, 1, 0}, {1, 0, 5, 7, 2, 1}, {2, 30, 0, 1, 0, 1},
      {1, -1, 0}, {0, -40, 0, 1, 0, 0}};
    int length = 0;
    int count = 0;
    for (int[] s : segments) {
      length += s.length;
      if (s.length == 3) count++;
    }
    out.writeByte(2);
    out.writeByte(0);
    out.writeShort(count);
    out.writeInt(length);
    out.writeLong(tiles());
    out.writeInt(0); // flags
    for (int[] s : segments) for (int v : s) out.writeByte(v);
    return bytes.toByteArray();
  }

  // ---- formats ----

  /** A StringTable: record width, count, then NUL-padded UTF-8 records. */
  static byte[] table(int width, String[] lines) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(width);
    out.writeInt(lines.length);
    for (String line : lines) {
      byte[] text = line.getBytes("UTF-8");
      if (text.length > width) throw new IllegalArgumentException(line);
      out.write(text);
      out.write(new byte[width - text.length]);
    }
    return bytes.toByteArray();
  }

  /**
   * A one-colour indexed PNG whose PLTE chunk follows IHDR directly, so that GameScreen can copy
   * a palette over it at byte 41.
   */
  static byte[] png(int width, int height, int colour) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream h = new DataOutputStream(header);
    h.writeInt(width);
    h.writeInt(height);
    h.write(new byte[] {8, 3, 0, 0, 0}); // 8-bit palette indices
    chunk(out, "IHDR", header.toByteArray());
    chunk(out, "PLTE", plte(colour));
    ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    DeflaterOutputStream z = new DeflaterOutputStream(pixels);
    z.write(new byte[(width + 1) * height]); // filter 0 and index 0 on every row
    z.close();
    chunk(out, "IDAT", pixels.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return bytes.toByteArray();
  }

  static byte[] plte(int colour) {
    byte[] data = new byte[PALETTE_SIZE * 3];
    for (int i = 0; i < data.length; i += 3) {
      data[i] = (byte) (colour >> 16);
      data[i + 1] = (byte) (colour >> 8);
      data[i + 2] = (byte) colour;
    }
    return data;
  }

  static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
    out.writeInt(data.length);
    out.writeBytes(type);
    out.write(data);
    out.write(crc(type, data));
  }

  static byte[] crc(String type, byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes());
    crc.update(data);
    long v = crc.getValue();
    return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
  }

  static int[][] join(int[][] a, int[][] b) {
    int[][] all = new int[a.length + b.length][];
    System.arraycopy(a, 0, all, 0, a.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  /** A block file: u8 count, count int offsets from the end of the table, then the blocks. */
  static void write(String path, byte[][] blocks) throws IOException {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
    out.writeByte(blocks.length);
    int offset = 0;
    for (byte[] b : blocks) {
      out.writeInt(offset);
      offset += b.length;
    }
    for (byte[] b : blocks) out.write(b);
    out.close();
  }
}
