/*
 * Runs one side-scrolling fight stage on a 128-pixel-wide screen. start creates the player, and
 * restartStage reads a level record into per-segment widths and per-enemy arrays; both must run
 * before update or paint. Each update feeds GameCanvas.inputDigits to the player, drives up to
 * four reused enemy Fighters with forced or random inputs, resolves hits both ways, moves the
 * camera and checks for the next wave. The four enemy slots are tracked by the bits of activeMask,
 * and the four item slots can point at an enemy index until that enemy vanishes. The level is
 * walked in file order by cursor one wave at a time, with the current segment's bounds kept in
 * minX and maxX.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene
{
    // 游戏状态
    public int lives = 3; // 生命数
    public int score = 0; // 积分
    public int weaponLevel = 1; // 武器等级
    public int unlockedMask = 1; // 已解锁武器的按位标记
    public byte[] weaponPalettes;
    private String bossName = "东方不败"; // 类型4的敌人显示的名字
    private String nameList = "赵钱孙李周吴郑王冯陈诸卫蒋沈韩杨朱秦尤许何吕施张孔曹严华金魏陶姜";      // 普通敌人名字取用的姓氏表

    public Fighter player;  // 玩家角色对象
    private int targetOffset;  // 玩家在屏幕上的目标X位置
    /**
     * Bit i set means enemies[i] is drawn, updated and hit-tested. The bit is cleared when the
     * enemy reaches state 0 or is scrolled past during an advance.
     */
    public int activeMask;   // 活动敌人的按位标记

    // 敌人
    private int[] enemyInputs; // 各敌人的输入序列
    /**
     * The same four Fighter objects are reused for every wave; spawnWave resets their kind, hp,
     * position and action.
     */
    private Fighter[] enemies;
    /**
     * resolveHits sets this to the last enemy the player hit; drawEnemyBar returns -1 once that
     * enemy's slot is inactive or its kind is 3.
     */
    private int selectedIndex = -1; // 显示体力条的敌人编号

    // 掉落道具
    private int[] itemX; // 道具的X坐标（尚未放出时为携带它的敌人编号）
    private int[] itemY; // 道具的Y坐标（尚未放出时为-100）
    private byte[] pendingItems; // 道具类型，0表示空位

    /**
     * Incremented once per update and wrapping as a byte; paint tests its low three bits, so the
     * advance hint shows for 4 frames and hides for 4.
     */
    private byte frameCounter; // 帧计数，用于闪烁显示

    public Image iconImage; // 状态栏头像
    public Image bonusImage; // 推进时闪烁的提示图像

    public GameScreen game;

    /**
     * For an enemy whose previous input is lastInput, the random range starts at
     * -(stepTable[lastInput] << 3). Example: lastInput 2 gives the range -48..9. A negative draw
     * repeats lastInput instead of choosing a new input.
     */
    private static byte[] stepTable = {0,0,6,0,0,3,6,0,6,0};
    
    // 关卡进度
    public int segmentIndex; // 当前段编号（从0开始）
    /**
     * Holds 0 after loadLevel, the target segment while advancing, and -1 after setSegment; only
     * values above 0 block spawnWave.
     */
    public int nextSegment; // 大于0时为正在推进前往的段编号
    public int cursor; // 遍历敌人配置记录的游标
    public int wave = -1; // 最近一次生成的波次编号
    public int minX; // 相机最小X坐标
    public int maxX; // 相机最大X坐标
    public int scrollX; // 相机的当前X坐标
    public int baseY; // 绘制角色时的Y基准

    /**
     * Each 2-bit field minus 1 is a 48-pixel column of tileImage, so the long covers 32 tiles.
     */
    private long levelMask; // 背景图块编号，每块占2位
    public int segmentCount; // 关卡包含的段数
    public int eventCount; // 关卡内敌人配置记录数 
    public int scaleFactor; // 敌人体力系数
    public short[] segmentWidths; // 每段的像素宽度
    public byte[] eventX; // 敌人的X坐标（相对于所属段的左边界）
    public byte[] eventY; // 敌人的Y坐标
    public byte[] eventSegment; // 敌人所属的段
    public byte[] eventWave; // 敌人所属的波次
    public byte[] eventType; // 敌人类型
    public byte[] eventFacing; // 敌人朝向
    public byte[] eventHp; // 敌人体力值

    // 构造函数：创建战斗模块
    public BattleScene(GameScreen game)
    {
        this.game = game;

        // Every enemy and item loop runs over exactly 4 slots, matching bits 0 to 3 of activeMask.
        enemyInputs = new int[4]; // 最多同时4个敌人
        enemies = new Fighter[4];
        for (int i = 0; i < 4; i++)
            this.enemies[i] = new Fighter(this.game); // 敌人对象

        itemX = new int[4];
        itemY = new int[4];

        pendingItems = new byte[4]; // 最多同时4个道具
    }

    // 创建玩家角色
    public void start()
    {
        // A new Fighter replaces any previous player, so calling start again also discards its
        // position and action.
        this.player = new Fighter(this.game); // 玩家角色对象
        this.player.setKind(0); // 设定角色类型
        this.player.hp = 400; // 玩家初始体力
        setMode(1); // 设定激活的武器（基本设定）
    }

    // 载入指定关卡并重置玩家状态
    public void restartStage(int stage)
    {
        // Entry stage-1 is read, so stage 1 is the first record; loadLevel reads from the shared
        // GameScreen.resStream, which is closed and cleared right after.
        this.game.seekResource("/msn", stage - 1); // 定位关卡配置
        loadLevel(GameScreen.resStream); // 读取关卡配置
        GameScreen.closeStream(GameScreen.resStream); // 关闭文件流
        GameScreen.resStream = null;

        this.player.hp = 400; // 恢复体力
        this.player.x = 20; // 角色初始位置设定
        this.player.y = 20;
        this.player.height = 0;
        this.player.facing = 0;
        this.player.setAction(1, 0);

        for (int i = 0; i < 4; i++) // 清空道具
            pendingItems[i] = 0;

        // All enemy slots are freed. loadLevel left cursor 0, wave -1 and maxX 0, so the bounds
        // come from the setSegment call at the end of spawnWave, or from advanceSegment if the
        // first record is not in segment 0.
        this.activeMask = 0;

        spawnWave(); // 生成第一波敌人
    }

    // 绘制战斗画面
    public void paint(Graphics canvas)
    {
        drawBackground(canvas); // 显示地图背景
        drawItems(canvas); // 显示道具
        // Only y values 0, 5, …, 50 are visited, so a character is drawn only when its y equals
        // one of these multiples of 5.
        for (int z = 0; z <= 50; z += 5)
        { // 按Y坐标由远到近绘制角色，同一Y坐标时玩家先绘制
            if (this.player.y == z)
                this.player.draw(canvas, -this.scrollX, this.baseY); // 按滚动偏移绘制
            for (int i = 0; i < 4; i++) // 绘制敌人
                if (((this.activeMask & (1 << i)) != 0) && (this.enemies[i].y == z)) // 活动且Y坐标一致的敌人
                    this.enemies[i].draw(canvas, -this.scrollX, this.baseY);
        }
        drawHud(canvas); // 显示状态栏
        // When slot 0 holds a kind-4 enemy its bar is drawn every frame and selectedIndex is left
        // unchanged.
        if (this.enemies[0].kind != 4) // 非特殊敌人
            this.selectedIndex = drawEnemyBar(canvas, this.selectedIndex); // 显示选中敌人的体力
        else
            drawEnemyBar(canvas, 0); // 特殊敌人的体力始终显示
        // The hint appears only while nextSegment is above 0, that is, during an advance.
        if ((this.nextSegment > 0) && ((this.frameCounter & 7) > 3))
            canvas.drawImage(this.bonusImage, 70, 15, 20); // 推进到下一段时闪烁提示
    }

    // 绘制底部状态栏
    public void drawHud(Graphics canvas)
    {
        // The status bar fills the bottom 32 rows, y 96 to 127.
        canvas.setColor(12948480); // 底部区域显示玩家状态
        canvas.fillRect(0, 96, 128, 32);
        canvas.setColor(0); // 边框
        canvas.drawRect(1, 97, 125, 29);
        canvas.setColor(16777215); // 白色文字
        canvas.drawString("×" + this.lives, 85, 116, 20); // 生命数
        canvas.drawString(this.score + "", 44, 105, 20); // 积分
        canvas.drawImage(this.iconImage, 5, 101, 20); // 玩家头像

        canvas.setColor(16777215); // 右下区域显示当前武器
        canvas.drawRect(100, 100, 24, 24); // 武器框
        canvas.setColor(0); // 暗背景
        canvas.fillRect(101, 101, 23, 23);
        // Any weaponLevel other than 1 to 3 keeps the black set just before.
        switch (this.weaponLevel) // 按武器等级选择底色
        {
            case 1:
                canvas.setColor(0);
                break;
            case 2:
                canvas.setColor(16556547);
                break;
            case 3:
                canvas.setColor(16711680);
        }
        canvas.fillArc(104, 104, 17, 17, 0, 360);
        // Weapon levels 1 to 3 use frames 57 to 59; loadFrame leaves the image in
        // game.currentImage, which the next line draws.
        this.game.loadFrame(56 + this.weaponLevel, null, -1); // 武器图标帧编号从56起
        canvas.drawImage(this.game.currentImage, 101, 101, 20);

        int x = 32; // 玩家体力条
        int y = 121;
        canvas.setColor(0);
        canvas.drawRect(x - 1, y - 1, 51, 4); // 体力条边框
        canvas.setColor(16776960);
        // Full hp of 400 shifted right by 3 gives 50 pixels, filling the 51-wide border. The
        // recent-damage part follows in dark red and shrinks by 1 each paint. Example: hp 240 and
        // hitStun 80 give yellow 30 pixels, then red 10 pixels starting at x 62.
        canvas.fillRect(x, y, this.player.hp >> 3, 3); // 当前体力
        if (this.player.hitStun > 0) // 刚受到的伤害
        {
            canvas.setColor(8912896);
            canvas.fillRect(x + (this.player.hp >> 3), y, this.player.hitStun >> 3, 3);
            this.player.hitStun -= 1;
        }
    }

    // 显示选中敌人的体力条，返回之后仍要显示的敌人编号
    private int drawEnemyBar(Graphics canvas, int index)
    {
        // The returned index is stored back into selectedIndex, so returning -1 drops the
        // selection for later frames.
        if (index < 0)
            return -1; // 没有选中的敌人
        if (this.enemies[index].kind == 3)
            return -1; // 类型3的敌人不显示体力条
        int x = 20, y = 3; // 体力条位置
        if (this.enemies[index].kind == 4) // 类型4的敌人名字较长，体力条右移
            x = 45;
        if ((this.activeMask & (1 << index)) != 0) // 激活的敌人角色才显示
        {
            canvas.setColor(0); // 阴影
            // Addition binds tighter than the shift, so the shadow spans (hp + hitStun) >> 3 and
            // covers both the yellow and the red parts.
            canvas.fillRect(x, y, this.enemies[index].hp + this.enemies[index].hitStun >> 3, 4);
            canvas.setColor(16776960); // 当前体力
            canvas.fillRect(x, y - 1, this.enemies[index].hp >> 3, 4);
            if (this.enemies[index].hitStun > 0) // 刚受到的伤害
            {
                canvas.setColor(8912896);
                canvas.fillRect(x + (this.enemies[index].hp >> 3), y - 1, this.enemies[index].hitStun >> 3, 4);
                this.enemies[index].hitStun -= 1;
            };
            if (this.enemies[index].kind != 4) // 普通敌人显示一个姓氏（带阴影）
            {
                canvas.setColor(0);
                // nameIndex picks one character of nameList, which has 32 characters, so it must stay
                // below 32.
                canvas.drawSubstring(nameList, this.enemies[index].nameIndex, 1, 3, 2, 20);
                canvas.setColor(16776960);
                canvas.drawSubstring(nameList, this.enemies[index].nameIndex, 1, 2, 1, 20);
            }else // 特殊敌人显示其名字（带阴影）
            {
                canvas.setColor(0);
                canvas.drawString(this.bossName, 3, 2, 20);
                canvas.setColor(16776960); 
                canvas.drawString(this.bossName, 2, 1, 20);
            }
            // The cross is drawn at the top-left corner, over the name.
            if (this.enemies[index].hp <= 0)// 体力耗尽时画红叉
            {
                canvas.setColor(16711680);
                canvas.drawLine(1, 2, 13, 14);
                canvas.drawLine(13, 2, 1, 14);
            }
            return index;
        }
        return -1;
    }

    // 绘制掉落的道具
    private void drawItems(Graphics canvas)
    {
        for (int i = 0; i < 4; i++)
        {
            // Slots with type 0 are empty, and a negative itemY means the item is still held by an
            // enemy.
            if ((this.pendingItems[i] <= 0) || (this.itemY[i] < 0)) continue; // 只绘制已放出的道具
            int x = -this.scrollX + this.itemX[i]; // 转换为屏幕坐标
            int y = this.baseY + this.itemY[i];
            // An item of type t uses frame 56 + t.
            this.game.loadFrame(56 + this.pendingItems[i], null, -1); // 道具图标
            canvas.drawImage(this.game.currentImage, x, y, 33); // 底部居中对齐
        }
    }

    // 键盘按键的响应
    public void onKey(int keyChar)
    {
        switch (keyChar)
        {
            // Key code -6 sends the game to state 20.
            case -6: // 软键
            {                
                this.game.setNextState(20);
                break;
            }
            case Canvas.KEY_NUM5: // 数字键5：拾取道具
            {
                // Only the first item in reach is taken; the break after pickup means one item per
                // key press.
                for (int i = 0; i < 4; i++)
                {
                    // Items still held carry itemY -100, far outside this 5-unit range, so they
                    // cannot be picked up.
                    if (this.pendingItems[i] <= 0 || Math.abs(this.itemY[i] - this.player.y) > 5) continue;
                    // The distance is strict on both sides. With reach 10 at itemX 100, the player
                    // x must be between 91 and 109.
                    int reach = this.game.getFrameWidth(56 + this.pendingItems[i]); // 拾取范围
                    // The pickup width is the item frame's width on each side. Example: width 10
                    // at x 100 accepts a player x of 91 to 109.
                    if ((this.player.x >= this.itemX[i] + reach) || (this.player.x <= this.itemX[i] - reach)) continue;
                    applyItem(i);
                    this.player.setAction(12, 0); // 播放动画
                    // Clearing the input history keeps the key digits from also starting a combo
                    // on the next update.
                    GameCanvas.inputDigits = 0; // 输入复位
                    break;
                }
                break;   
            } 
            case Canvas.KEY_NUM0: // 数字键0：切换到下一个已解锁的武器
            {
                // Weapon level L maps to bit L-1 of unlockedMask, and the search starts at the bit
                // after the current weapon, wrapping 3 to 0. Example: level 1 with mask 5 tries
                // bit 1, finds it clear, tries bit 2 and calls setMode(3). If no other bit is set,
                // the loop stops on returning to the current weapon and nothing changes.
                int nextWeapon = this.weaponLevel % 3;
                do
                {
                    if ((1 << nextWeapon & this.unlockedMask) <= 0)
                        nextWeapon += 1;
                    else
                    {
                        System.out.println(nextWeapon);
                        setMode(nextWeapon + 1);
                        break;
                    }
                    if (nextWeapon >= 3)
                        nextWeapon = 0;

                }
                while (nextWeapon + 1 != this.weaponLevel);

                break;
            }
        }
    }

    // 每帧更新战斗逻辑
    public void update()
    {
        // In state 0 the player is gone, so a life is spent and the rest of the frame is skipped.
        if (this.player.state == 0) // 玩家阵亡
        {
            retry();
            return;
        }

        // The byte counter wraps around, which is all the blink test in paint needs.
        this.frameCounter += 1L;

        // When tryCombo reports a matched move, the history is shifted up one 4-bit digit instead
        // of advancing the current animation.
        boolean isAttack = this.player.tryCombo(GameCanvas.inputDigits); // 按输入尝试出招
        // Sounds are played only on frame 0 of states 7 to 10, so each attack sounds once.
        if (this.player.frame == 0) // 动作的第一帧时播放音效
        {
            switch (this.player.state)
            {
                case 7:
                case 8:
                    this.game.attackSound1.play();
                    break;
                case 9:
                    this.game.attackSound3.play();
                    break;
                case 10:
                    this.game.attackSound2.play();
                    break;  
                default:
                    break;
            }

        }
        if (!isAttack) // 否则推进当前动作
            this.player.advance();
        else
            GameCanvas.inputDigits <<= 4;
        GameCanvas.alternateKeys = (this.player.facing != 0); // 按朝向切换按键映射
        if ((this.player.state == 1) && (this.player.hp <= 0)) // 体力耗尽时切换动作
            this.player.setAction(2, 0);
        // Enemies move before the player's position is clamped, and hits are tested only after
        // both are clamped.
        updateEnemies(); // 更新敌人的状态
        if (this.player.y < 0)
            this.player.y = 0; // 限制Y坐标范围
        if (this.player.y > 50)
            this.player.y = 50;
        if (this.player.x < this.minX)
            this.player.x = this.minX; // 限制在当前段内
        if (this.player.x > this.maxX)
            this.player.x = this.maxX;
        resolveHits(); // 命中检测
        updateCamera(); // 更新相机
        updateScroll(); // 检查段推进并生成下一波
    }

    // 推进到下一段，并在敌人全部消失后生成下一波
    private void updateScroll()
    {
        if (this.nextSegment > 0) // 正在推进到下一段
        {
            // While advancing, minX follows scrollX so the player cannot walk back. Once the
            // camera passes the old right edge, setSegment makes the new segment current.
            // Example: widths 200 and 150 give maxX 350 while advancing, and setSegment(1) after
            // scrollX passes 200.
            if (this.scrollX <= this.maxX - this.segmentWidths[this.nextSegment]) // 相机还未进入新段
            {
                // Enemies whose x falls behind scrollX are dropped without scoring, and items
                // behind it are discarded.
                this.minX = this.scrollX; // 不允许回退
                for (int i = 0; i < 4; i++) // 移除已离开画面的敌人
                    if (((this.activeMask & (1 << i)) != 0) && (this.enemies[i].x < this.scrollX))
                    {
                        // XOR with all ones is the bitwise complement, so this clears only bit i.
                        this.activeMask &= (1 << i) ^ 0xFFFFFFFF;
                    }
                // A held item has no position of its own, so the x of the enemy carrying it is
                // checked instead.
                for (int i = 0; i < 4; i++) // 移除已离开画面的道具
                    if ((this.pendingItems[i] > 0) && ((this.itemY[i] < 0 ? this.enemies[this.itemX[i]].x : this.itemX[i]) < this.scrollX))
                        this.pendingItems[i] = 0;
            }            
            else
                setSegment(this.nextSegment); // 进入新段
        }
        // 除类型3以外的敌人全部消失后生成下一波
        int isDown = 1;
        // Kind-3 enemies never hold back the next wave. With no other enemy active, spawnWave is
        // called every frame, but it returns at once while an advance is in progress.
        for (int i = 0; i < 4; i++)
            if (((this.activeMask & (1 << i)) != 0) && (this.enemies[i].kind != 3))
            {
                isDown = 0;
                break;
            }
        if (isDown != 0)
            spawnWave();
    }

    // 更新相机
    private void updateCamera()
    {
        // The target keeps the player 32 pixels from the left edge when facing 0 and 96 pixels
        // when facing 1.
        if (this.player.facing == 0)
            this.targetOffset = 32;
        else
            this.targetOffset = 96;
        // Example: player x 200 and scrollX 150 give offset 50, which is more than 5 above 32, so
        // scrollX grows to 155 this frame.
        int currentOffset = this.player.x - this.scrollX; // 玩家在屏幕上的位置
        // 接近目标时直接对齐，否则每帧移动5像素
        if (Math.abs(currentOffset - this.targetOffset) < 5)
            this.scrollX = (this.player.x - this.targetOffset);
        else
        {
            if (currentOffset > this.targetOffset)
                this.scrollX += 5;
            if (currentOffset < this.targetOffset)
                this.scrollX -= 5;
        }
        // The right-edge clamp runs last, so it decides the result whenever both clamps apply.
        if (this.scrollX < this.minX)
            this.scrollX = this.minX;
        if (this.scrollX + 128 > this.maxX)
            this.scrollX = (this.maxX - 128); // 屏幕宽度为128
    }

    // 更新敌人的状态
    public void updateEnemies()
    {
        for (int i = 0; i < 4; i++)
        {
            if ((this.activeMask & (1 << i)) == 0) continue;
            // Each enemy's input history is cut to GameCanvas.inputMask, the same width used for
            // the player.
            this.enemyInputs[i] &= GameCanvas.inputMask;
            // Shifting only when the low digit is nonzero leaves the previous input in bits 4 to
            // 7, which lastInput reads, and an empty low digit for the new input.
            if ((this.enemyInputs[i] & 0xF) != 0)
                this.enemyInputs[i] <<= 4; // 每个输入占4位


            int lastInput = this.enemyInputs[i] >> 4 & 0xF;
            int input;
            // An enemy more than 20 pixels away that faces away from the player gets input 4
            // instead of a random one.
            if ((this.enemies[i].x + 20 < this.player.x && this.enemies[i].facing == 1) || (this.enemies[i].x - 20 > this.player.x && this.enemies[i].facing == 0))
                input = 4; // 背对玩家且距离较远时固定输入4
            else
                input = GameScreen.randomInRange(-(stepTable[lastInput] << 3), 9); // 否则随机生成输入
            if (input < 0)
                this.enemyInputs[i] += lastInput;
            else
                this.enemyInputs[i] += input;
            // As with the player, a matched combo shifts the history up one digit instead of
            // advancing the animation.
            if (this.enemies[i].tryCombo(this.enemyInputs[i]))
                this.enemyInputs[i] <<= 4;
            else
                this.enemies[i].advance();

            // An enemy in state 0 scores kind × 100. An item it held, found by itemX == i with
            // itemY below 0, is released at its position.
            if (this.enemies[i].state == 0) // 敌人已消失：加分并放出其携带的道具
            {
                this.score += this.enemies[i].kind * 100;
                for (int t = 0; t < 4; t++)
                {
                    if (this.itemX[t] != i || this.itemY[t] >= 0) continue;
                    this.itemX[t] = this.enemies[i].x;
                    this.itemY[t] = this.enemies[i].y;
                    break;
                }
                // The bit is cleared and the rest of this enemy's update is skipped.
                this.activeMask &= ((1 << i) ^ 0xFFFFFFFF);
                continue;
            }
            if ((this.enemies[i].state == 1) && (this.enemies[i].hp <= 0)) // 体力耗尽时切换动作
                this.enemies[i].setAction(2, 0);
            // 越界时限制坐标并清空输入
            if (this.enemies[i].y < 0)
            {
                // Hitting any bound also clears the input history, so the enemy starts over with
                // new inputs.
                this.enemyInputs[i] = 0;
                this.enemies[i].y = 0;
            }
            if (this.enemies[i].y > 50)
            {
                this.enemyInputs[i] = 0;
                this.enemies[i].y = 50;
            }
            if (this.enemies[i].x < this.minX)
            {
                this.enemyInputs[i] = 0;
                this.enemies[i].x = this.minX;
            }
            if (this.enemies[i].x > this.maxX)
            {
                this.enemyInputs[i] = 0;
                this.enemies[i].x = this.maxX;
            }
        }
    }

    // 玩家角色和敌方角色的命中检测
    private void resolveHits()
    {
        for (int i = 0; i < 4; i++)
        {
            if ((this.activeMask & (1 << i)) != 0)
            {
                // A negative result is a miss. Zero or more is a hit, and above 0 it also carries
                // a drop code for dropItem.
                int result = this.player.attack(this.enemies[i]); // 玩家攻击
                if (result >= 0)
                {
                    // The score takes hitStun before the weapon bonus below is added. The bonus
                    // raises hitStun only, and hp is not changed here.
                    this.score += this.enemies[i].hitStun; // 按伤害加分
                    // 武器2对类型1和4、武器3对类型2和4追加伤害
                    switch (this.weaponLevel)
                    {
                        case 2:
                            switch (this.enemies[i].kind)
                            {
                                case 1:
                                    this.enemies[i].hitStun += 20;
                                    break;
                                case 4:
                                    this.enemies[i].hitStun += 20;
                                    break;
                            }
                            break;
                        case 3:
                            switch (this.enemies[i].kind)
                            {
                                case 2:
                                    this.enemies[i].hitStun += 20;
                                    break;
                                case 4:
                                    this.enemies[i].hitStun += 20;
                                    break;
                            }
                    }

                    // The hit enemy's bar is shown, and its input history is cleared.
                    this.selectedIndex = i;
                    this.enemyInputs[i] = 0;
                    // The enemy index goes into bits 24 and up. Example: result 0x30002 for slot 2
                    // gives 0x02030002.
                    if (result > 0)
                        dropItem(result + (i << 24));
                }
                // Each active enemy's attack on the player is tested in the same frame as the
                // player's attack on it.
                if (this.enemies[i].attack(this.player) >= 0) // 敌人攻击
                {
                    // Vibration happens only when the hit leaves the player in state 4; the
                    // player's input history is cleared on any hit.
                    if (this.player.state == 4)
                        GameCanvas.vibrate(50, 120); // 震动
                    GameCanvas.inputDigits = 0;
                }
            }
        }
    }

    // 玩家阵亡：消耗一条命后复活，没有生命时结束游戏
    public void retry()
    {
        this.lives -= 1;
        // The game ends only when lives drops below 0, so with lives at 0 one more respawn is
        // allowed.
        if (this.lives < 0)
        {
            this.game.setNextState(19);
            return;
        }

        // Extra weapons are lost on every respawn, and setMode(1) at the end returns to the first
        // weapon.
        this.unlockedMask = 1;
        GameCanvas.inputDigits = 0; // 输入复位
        this.player.hp = 400; // 在屏幕左侧复活
        // The player reappears 30 pixels right of the camera's left edge, with height 60.
        this.player.x = (this.scrollX + 30);
        this.player.y = 20;
        this.player.height = 60;
        this.player.facing = 0;
        GameCanvas.alternateKeys = false;
        this.player.setAction(13, 0);
        // Every active enemy except kind 3 is set to action 4 with height 15.
        for (int i = 0; i < 4; i++)
            if (((this.activeMask & (1 << i)) != 0) && (this.enemies[i].kind != 3))
            {
                this.enemies[i].setAction(4, 0);
                this.enemies[i].height = 15;
            }
        setMode(1);
    }

    // 按命中结果生成道具：低8位选择道具，高8位为敌人编号
    private void dropItem(int dropSlot)
    {
        // Only the low four bits of dropSlot are used here. They pick one 4-bit field of the
        // constant, and that field's value is the item type.
        int item = (int)(28258859568345616L >> ((dropSlot & 0xF) << 2) & 0xF); // 每4位对应一种道具
        if (item == 0)
            return;
        // When bits 16 to 19 equal 3, the item is placed at once at the hit enemy's position.
        if ((dropSlot >> 16 &0xF)== 3) // 立即在敌人位置放出道具，没有空位时覆盖第一个
        {
            for (int i = 0; i < 4; i++)
                if (this.pendingItems[i] == 0)
                {
                    this.pendingItems[i] = (byte)item;
                    this.itemX[i] = this.enemies[(dropSlot >> 24)].x;
                    this.itemY[i] = this.enemies[(dropSlot >> 24)].y;
                    return;
                }
            // With all four slots in use, slot 0 is overwritten.
            this.pendingItems[0] = (byte)item;
            this.itemX[0] = this.enemies[(dropSlot >> 24)].x;
            this.itemY[0] = this.enemies[(dropSlot >> 24)].y;
            return;
        }
        // Item types below 4 come only from the immediate path above.
        if (item < 4) 
            return;
        // The drop is kept only when the draw is above 0.
        if (GameScreen.randomInRange(-item, 1) <= 0) return;
        for (int i = 0; i < 4; i++)
            if (this.pendingItems[i] == 0)
            {
                this.pendingItems[i] = (byte)item;
                // While held, itemX is the enemy index and itemY is -100. updateEnemies swaps in
                // the enemy's position when it vanishes. If no slot is free the drop is lost.
                this.itemX[i] = dropSlot >> 24;
                this.itemY[i] = -100; // 敌人消失后才放出
                break;
            }
    }

    // 切换武器
    private void setMode(int level)
    {
        this.weaponLevel = level;
        // The image cache is cleared on every call, even if the level does not change.
        this.game.clearImageCache();
    }

    // 拾取道具的效果
    private void applyItem(int slot)
    {
        // Types 2 and 3 switch weapons and set bits 1 and 2 of unlockedMask, the bits that the
        // KEY_NUM0 cycle checks.
        switch (this.pendingItems[slot])
        {
            case 2:
                setMode(2);
                this.unlockedMask |= 2;
                this.score += 2000;
                break;
            case 3:
                setMode(3);
                this.unlockedMask |= 4;
                this.score += 2000;
                break;
            case 4:
                this.score += 1000;
                break;
            case 5:
                this.score += 2000;
                break;
            case 6:
                this.player.hp += 80;
                break;
            case 7:
                this.player.hp += 200;
                break;
            case 8:
                this.player.hp = 400;
                break;
        }
        this.pendingItems[slot] = 0;
        // Example: hp 350 plus type 7 gives 550, so score gains 1500 and hp returns to 400. Type 8
        // sets hp to exactly 400 and so adds nothing.
        if (this.player.hp > 400) // 超出体力上限的部分折算为积分
        {
            this.score += (this.player.hp - 400) * 10;
            this.player.hp = 400;
        }
    }

    // 生成下一波敌人
    public void spawnWave()
    {
        if (this.nextSegment > 0) return; // 推进中不生成
        // Once every record has been used, one life is added and the game moves to state 18.
        if (this.cursor >= this.eventCount) // 所有敌人都已出现：过关
        {
            this.lives += 1;
            this.game.setNextState(18);
            return;  
        }
        // Records must be grouped by wave in file order. The loop takes consecutive records whose
        // eventWave equals the next wave number.
        int nextWave = this.wave + 1;
        // A record of a later segment starts an advance. spawnWave returns at once while
        // nextSegment > 0 and resumes after setSegment sets it to -1.
        if (this.eventSegment[this.cursor] != this.segmentIndex) // 下一波属于后面的段：先推进
        {
            advanceSegment();
            return;
        }
        // fireSlot counts up from 0. An occupied slot makes it move on by one.
        int fireSlot = 0;
        int firstRecord = this.cursor;
        while (this.eventWave[this.cursor] == nextWave)
        {
            if ((this.activeMask & (1 << fireSlot)) != 0) // 跳过仍在活动的位置
                fireSlot++;
            int type = this.eventType[this.cursor];
            // Example: scaleFactor 3 and a stored hp of 40 give 120; a type-3 enemy would keep 40.
            if (type == 3) // 类型3的体力不乘系数
                this.enemies[fireSlot].hp = this.eventHp[this.cursor];
            else
                this.enemies[fireSlot].hp = (this.scaleFactor * this.eventHp[this.cursor]);
            // The range 0 to 31 keeps nameIndex inside the 32 characters of nameList.
            this.enemies[fireSlot].nameIndex = GameScreen.randomInRange(0, 31); // 随机选择姓氏
            this.enemies[fireSlot].setKind(type);
            this.activeMask |= (1 << fireSlot);
            // minX still holds the current segment's left edge here, so with minX 200 and eventX
            // 30 the enemy starts at x 294.
            this.enemies[fireSlot].x = this.minX + this.eventX[this.cursor] + 64;
            this.enemies[fireSlot].y = this.eventY[this.cursor];
            this.enemies[fireSlot].height = 0;
            this.enemies[fireSlot].setAction(1, 0);
            this.enemies[fireSlot].facing = this.eventFacing[this.cursor];
            this.enemyInputs[fireSlot] = 0;
            // 下一条记录
            fireSlot += 1;
            this.cursor += 1;
            if (this.cursor >= this.eventCount) break;
        }
        // setSegment recomputes minX and maxX for the wave's segment and sets nextSegment to -1.
        this.wave = nextWave;
        setSegment(this.eventSegment[firstRecord]);
    }

    // 开始推进到下一段
    public void advanceSegment()
    {
        // Extending maxX by the next segment's width lets the camera scroll into it.
        // segmentIndex + 1 must be below segmentCount.
        this.nextSegment = (this.segmentIndex + 1);
        this.maxX += this.segmentWidths[this.nextSegment];
    }

    // 读取关卡配置
    private void loadLevel(DataInputStream stream)
    {
        // Every progress field is reset before reading, so a failed read leaves an empty level
        // rather than the previous one.
        this.segmentIndex = 0;
        this.nextSegment = 0;
        this.cursor = 0;
        this.wave = -1;
        this.minX = 0;
        this.maxX = 0;
        this.segmentWidths = null;
        this.eventX = null;
        this.eventY = null;
        this.eventSegment = null;
        this.eventWave = null;
        this.eventType = null;
        this.eventFacing = null;
        this.eventHp = null;
        try
        {
            // The layout is: background frame byte, one ignored byte, segmentCount (u8),
            // eventCount (u16), scaleFactor (u8), levelMask (long), game.flags, one short per
            // segment, then 7 bytes per record in the order segment, wave, type, x, y, facing, hp.
            // Any exception is dropped and leaves the fields as reset above.
            byte b = stream.readByte();  
            stream.readByte();
            // The previous tile image is released before a new one is created.
            this.game.tileImage = null;
            // A background byte b selects frame 64 + b.
            this.game.tileImage = this.game.createFrameImage(65 + b - 1); // 背景图块
            this.segmentCount = stream.readUnsignedByte();
            this.eventCount = stream.readUnsignedShort();
            this.scaleFactor = stream.readUnsignedByte();
            this.levelMask = stream.readLong();
            // The number of bytes read is the length of game.flags.
            stream.readFully(this.game.flags);
            
            this.segmentWidths = new short[this.segmentCount];
            this.eventX = new byte[this.eventCount];
            this.eventY = new byte[this.eventCount];
            this.eventSegment = new byte[this.eventCount];
            this.eventWave = new byte[this.eventCount];
            this.eventType = new byte[this.eventCount];
            this.eventFacing = new byte[this.eventCount];
            this.eventHp = new byte[this.eventCount];
            for (int i = 0; i < this.segmentCount; i++)
                this.segmentWidths[i] = stream.readShort();
            for (int i = 0; i < this.eventCount; i++)
            {
                this.eventSegment[i] = stream.readByte();
                this.eventWave[i] = stream.readByte();
                this.eventType[i] = stream.readByte();
                this.eventX[i] = stream.readByte();
                this.eventY[i] = stream.readByte();
                this.eventFacing[i] = stream.readByte();
                this.eventHp[i] = stream.readByte();
            }
        } catch (Exception e)
        {
        }
        // These run even when the read failed.
        this.scrollX = 0;
        this.baseY = 48;
    }

    // 绘制两层背景
    public void drawBackground(Graphics canvas)
    {
        // Tiles are 48 pixels wide: column scrollX / 48 is drawn first, offset left by scrollX %
        // 48. Example: scrollX 100 draws columns 2, 3 and 4 at x -4, 44 and 92. The lower strip
        // repeats bgImage every 64 pixels from y 46 and scrolls with scrollX % 64.
        int i = this.scrollX / 48;
        for (int x = -(this.scrollX % 48); x < 128; x += 48)
        {
            // Column i uses bits 2i and 2i+1 of levelMask.
            int tile = (int)(this.levelMask >> (i << 1) & 0x3);
            tile--;
            GameScreen.drawClipped(canvas, this.game.tileImage, x, 0, tile * 48, 0, 48, 46);
            i++;
        }
        for (int x = -(this.scrollX % 64); x < 128; x += 64)
            canvas.drawImage(this.game.bgImage, x, 46, 20);
    }

    // 进入指定段，计算其左右边界
    public void setSegment(int segment)
    {
        // minX is the sum of the widths before this segment, and maxX adds this segment's width.
        // Example: widths 200, 150, 180 with segment 2 give minX 350 and maxX 530. nextSegment -1
        // ends any advance.
        this.segmentIndex = segment;
        this.nextSegment = -1;
        this.minX = 0;
        this.maxX = 0;
        // The loop runs segment + 1 times, so segmentWidths must have at least that many entries.
        for (int i = 0; i <= segment; i++)
        {
            this.minX = this.maxX;
            this.maxX += this.segmentWidths[i];
        }
    }
}
