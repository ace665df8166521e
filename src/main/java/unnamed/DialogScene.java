/*
 * Plays a scripted scene between battles. load reads a StringTable and then a data block of
 * segments, each a 3-byte header (entry count, text number, dialog side) followed by 6-byte
 * entries. Each paint draws the background and every entry as a sprite, then steps a small state
 * machine: state -1 moves to the next segment, state 1 opens the panel over 5 frames, text shows
 * while countdown runs down, and state 0 closes the panel. The caller polls isFinished, which
 * becomes true once segmentIndex reaches segmentCount.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class DialogScene
{
    /**
     * -1 asks paint to read the next segment, 1 is the panel opening, and 0 is the panel closing.
     */
    private byte state;
    private byte timer;
    private byte countdown;

    private int scrollPos;
    private int baseY;
    private long bgMask;
    private int segmentCount;
    private int dataLength;
    private byte[] header; // 条目数, 文本编号, 对话框位置
    private byte[] entry; // kind,x,y,action,frame,facing
    private int segmentIndex; // 已读取的段数
    private byte[] data;
    private int dataOffset;
    private int offset;
    private byte entryCount;
    private Fighter sprite;
    private StringTable text;
    private GameScreen game;

    public DialogScene(GameScreen game)
    {
        this.game = game;
        this.sprite = new Fighter(game);
        this.header = new byte[3];
        this.entry = new byte[6];
    }

    public void load(DataInputStream reader)
    {
        // Starting at -1 makes the first paint read the first segment.
        this.state = -1;
        this.countdown = (this.timer = 0);
        // game.board must already exist, because its player is reset and drawn for entries whose
        // kind is 0 or less.
        this.game.board.player.hp = 400;
        this.text = null;
        this.text = new StringTable(reader);
        try
        {
            byte bgType = reader.readByte();
            reader.readByte();
            this.game.tileImage = null;
            this.game.tileImage = this.game.createFrameImage(65 + bgType - 1);
            this.segmentCount = reader.readUnsignedShort();
            this.dataLength = reader.readInt();
            this.bgMask = reader.readLong();
            reader.readFully(this.game.flags);
            this.data = null;
            this.data = new byte[this.dataLength];
            reader.readFully(this.data);
        } catch (Exception e)
        {}
        this.segmentIndex = 0;
        this.scrollPos = 0;
        this.baseY = 46;
        this.dataOffset = (this.offset = 0);
    }

    private void readEntry(int index)
    {
        // Entries are 6 bytes apart after the current segment's header, so entry 2 starts 12 bytes
        // past dataOffset.
        int offset = this.dataOffset + index * 6;
        for (int i = 0; i < 6; i++)
        {
            this.entry[i] = this.data[offset];
            offset++;
        }
    }

    private void advanceSegment()
    {
        // The first call reads at offset 0. Later calls skip the previous header and its entries,
        // so a count of 2 moves 3 + 12 = 15 bytes on.
        if (this.segmentIndex > 0)
            this.offset += 3 + this.header[0] * 6;
        int offset = this.offset;
        for (int i = 0; i < 3; i++)
        {
            this.header[i] = this.data[offset];
            offset++;
        }
        this.segmentIndex += 1;
        // A segment with no entries keeps entryCount and dataOffset from before, so the previous
        // entries are drawn again.
        if (this.header[0] > 0)
        {
            this.entryCount = this.header[0];
            this.dataOffset = (this.offset + 3);
        }
    }

    public boolean isFinished()
    {
        return this.segmentIndex >= this.segmentCount;
    }

    public void drawBackground(Graphics canvas)
    {
        int i = this.scrollPos / 48;
        int j = this.scrollPos % 48;
        for (int x = -j; x < 128; x += 48)
        {
            int tile = (int)(this.bgMask >> (i << 1) & 0x3);
            tile--;
            GameScreen.drawClipped(canvas, this.game.tileImage, x, 0, tile * 48, 0, 48, 46);
            i++;
        }
        // The lower strip repeats bgImage every 64 pixels.
        for (int x = -j; x < 128; x += 64)
        {
            canvas.drawImage(this.game.bgImage, x, 46, 20);
            i++;
        }
    }

    public void paint(Graphics canvas)
    {
        // A negative text number leaves state at -1, so segments without text are passed one per
        // paint.
        if (this.state < 0) advanceSegment();
        if ((this.header[1] >= 0) && (this.state < 0))
        {
            this.state = 1;
            this.timer = 5;
        }
        drawBackground(canvas);
        for (int i = 0; i < this.entryCount; i++)
        {
            readEntry(i);
            if (this.entry[0] > 0)
            {
                this.sprite.setKind(this.entry[0]);
                this.sprite.x = (this.entry[1] + 64);
                this.sprite.y = this.entry[2];
                this.sprite.height = 0;
                this.sprite.setAction(this.entry[3], this.entry[4]);
                this.sprite.facing = this.entry[5];
                this.sprite.draw(canvas, -this.scrollPos, this.baseY);
                continue;
            }
            // An entry with kind 0 or less places the battle player instead of the shared sprite.
            this.game.board.player.x = (this.entry[1] + 64);
            this.game.board.player.y = this.entry[2];
            this.game.board.player.height = 0;
            this.game.board.player.setAction(this.entry[3], this.entry[4]);
            this.game.board.player.facing = this.entry[5];
            this.game.board.player.draw(canvas, -this.scrollPos, this.baseY);
        }
        if (this.state >= 0)
            drawDialog(canvas);
    }

    private void drawPanel(Graphics canvas, int side)
    {
        // i runs 0 to 5. It falls with timer while opening and rises while closing, so the panel
        // grows and then shrinks.
        int i = 0;
        switch (this.state)
        {
            case 0:
                i = 5 - this.timer;
                break;
            case 1:
                i = this.timer;
        }
        canvas.setColor(0);
        // Example: i = 5 gives a panel 1 wide and 0 high. For side 0 the panel top moves down 6i,
        // so its bottom stays at 78.
        canvas.fillRoundRect(
                2, 2 + 48 + (side == 0 ? i * 6 : 0), 126 - i * 25, 30 - i * 6, 4, 4);
        canvas.setColor(16777215);
        canvas.fillRoundRect(
                0, 48 + (side == 0 ? i * 6 : 0), 126 - i * 25, 30 - i * 6, 3, 3);
        canvas.setColor(0);
        // Black bars cover rows 0 to 11 and 84 to 95.
        canvas.fillRect(0, 0, 128, 12);
        canvas.fillRect(0, 84, 128, 12);
        // The button image shows only while the panel is fully open, and only for side 0.
        if (this.timer > 0) return;
        if (side == 0)
            canvas.drawImage(this.game.buttonImage, 20, 78, 20);
    }

    private void drawDialog(Graphics canvas)
    {
        drawPanel(canvas, this.header[2]);
        // When the opening ends, countdown starts at 15. When the closing ends, state -1 hands
        // control back to paint.
        if (this.timer > 0)
        {
            this.timer -= 1;
            if (this.timer == 0)
            {
                this.countdown = 15;
                if (this.state == 0)
                {
                    this.state = -1;
                    return;
                }
            }
        }
        if (this.timer > 0) return;
        this.countdown -= 1;
        // Text is hidden for the first three frames, shown while countdown is 12 to 1, and at 0
        // the panel starts closing.
        if (this.countdown > 12) return;
        if (this.countdown == 0)
        {
            this.state = 0;
            this.timer = 5;
            return;
        }
        byte textNumber = this.header[1];
        int firstLine = textNumber >> 1;
        int secondLine = textNumber & 0x1;

        canvas.setColor(0);
        canvas.drawString(this.text.getString(firstLine), 7, 50 + 1, 20);
        if (secondLine > 0)
            canvas.drawString(this.text.getString(firstLine + 1), 7, 50 + 15, 20);
    }
}
