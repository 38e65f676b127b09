/*
 * Holds the input flags, display strings and music choice for a MIDP game screen. Key events set
 * and clear flags for the directions, two soft keys and digits, which other code reads. Draw calls
 * render either an indexed entry of texts or a free string, in one font and one colour, placed by
 * the screen size given to the constructor plus anchor bits. The constructor must run before any
 * drawing, because it fills charWidth, lineHeight and digitStep, which every placement and clip
 * uses. Music calls only record the chosen id.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Registered as a Nokia SoundListener, but the callback below ignores every event.
 */
public final class DialogueView implements SoundListener {

    /**
     * Upper bound that drawDialogueLine checks before reading texts; an index at or above it draws
     * nothing.
     */
    private static int stringCount = 507;
    public int screenHeight;
    public int screenWidth;
    /**
     * Read in pairs: entries 0-1 set up, 2-3 down, 4-5 left, 6-7 right, 8-9 the first soft key and
     * 10-11 the second. Either code of a pair drives the same flag, so changing one entry remaps
     * one key without losing the other.
     */
    public int[] keyCodes = {-1, '\001', -2, '\006', -3, '\002', -4, '\005', -5, -6, -7, -8};
    public boolean downPressed;
    public int charWidth;
    public int lineHeight;
    /**
     * Pixel advance for each extra digit, equal to charWidth plus digitSpacing (-2), so digits
     * pack two pixels tighter than a full glyph.
     */
    private int digitStep;
    private int digitSpacing;
    public int currentMusic;
    public boolean[] digitKeysHeld;
    public boolean leftPressed;
    public boolean softKeyOneHeld;
    public boolean rightPressed;
    public boolean softKeyTwoHeld;
    /**
     * Static, so every instance shares it, and each construction overwrites it.
     */
    public static String locale = null;
    public String playerName;
    public boolean upPressed;
    public boolean musicEnabled;
    /**
     * Entries are addressed only by position, so inserting or removing one shifts every later
     * index that callers pass to drawDialogueLine.
     */
    public String[] texts = {"是", "否", "你好,哥哥你好强", "壮你能告诉我怎", "么健身吗?", "", "", "族长有重要事找", "你,快点去", "", "哦,好的", "", "", " ", "今天天气真好,可", "以放风筝", " ", " ", "族长最近总是心", "神不宁不知道为", "什么", " ", "族长,你找我?", "", "你终于来了,一个", "坏消息,次大陆上", "封印的魔王逃脱", "了,神之联盟要求", "各国一起派军队,", "去消灭魔王,昨天", "国王的使者说你", "是联盟亲自委派", " 的这次出征军队", "的首领.", "要求你尽快赶到", "国都,你不能拒绝", "因为他们说这是", "上天的旨意.", "世界的安全就依 ", "靠你了!", "", "我很愿意担负起", "这个责任!", "", "好!小伙子!神果", "然没有看错人!", "你现在就立即出", "发赶往国都,这路", "上你一定会遇到 ", "很多困难的,不要", "怕这是神对你的", "考验!", "你一直向北,就能 ", "到达国都,你还有", "什么问题吗?", "", "但是我从来没有", "去过国都的", " ", "没关系,路上的人", "会帮助你的!", " ", "好的,我走了! ", "走吧!", "祝你好运", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", "我好像还有什么", "事要做似的", " ", "你是谁?", "我是旅行者小胖,", "我想成为一个真", "正的冒险家", "", "我有个很重要的", "任务,你愿意和我", "一起去吗?", "......", "", "好,既然是拯救世界", ",我愿意加入!", "", "好的!", "", "小胖加入队伍", "", "", "你是谁?不能进入!", "", "我们终于自由了!", "多亏你,赶跑了那", "帮盘踞在我们村", "庄的怪兽!", "", "", "去黄金村的人快", "准备上船", "", "去国都可以坐吗?", "", "可以的!过了海再", "向北走", "", "", "", "", "", "", "", "", "路标:", "黑风洞", "", "欢迎来到啪啪村", "", "", "你好,旅行者!你来", "我们村里干什么?", "", "我要去国都!", "", "哦,这样啊,你能帮", "我去森林看看吗?", "我邻居说里面有", "怪兽我不相信所", "以我们打了个赌", "", "好的", "我去看看", "", "我父亲说国都在", "很远的北方还要", "过海!", "如果你想去那里", "你必须在这里找条", "船!", "", "", "", "我现在不能去月", "亮村了那里来了", "群怪兽,他们的头", "头就住在旁边古堡里", "", "", "", "花儿花儿快点长", "吧!", "", "你觉得这里美吗", "", "", "去国都就得向北", "穿过野猪林,里面", "没有野猪但有很", "多怪兽!你要小心!", "", "谢谢!我不怕怪兽", "", "", "", "", "最近矿上来了一", "群土匪,我们不能", "上山去采矿了,不", "采矿我们怎么生", "活啊!亲爱的旅行", "者能帮我们赶跑", "他们吗?", "", "好的,我去试试!", "", "", "", "", "", "国都怎么去?", "", "穿过村后的森林", "你将到达无极村,", "那里离国都就不", "远了!", "", "", "土匪!", "好多土匪啊!", "", "", "", "黄金村", "", "", "你就是土匪头子!!", "", "我本来不想当土", "匪的,其实我很善", "良的,我只是暂时", "住在这个山上,我", "在等待机会,神告", "诉我会有个英雄", "经过这里,要我和", "他一起去完成", "拯救世界的任务", "", "我知道,那就是我", "", "那你能带我走吗?", "", "好!随我而来", "土匪头子加入队伍", "", "", "", "", "那条山路真难走", "我从来没有想过", "去那鬼地方!", "难道你真的想去!", "", "是的", "", "......", "", "去国都得找到一", "条小路翻过后面", "的那座高山,你们", "要小心啊!", "", "不知道我们的国", "王长什么样!我", "从来没有见过他", "", "", "", "我的爸爸去国都", "了,他说要给我买", "好多吃的,我妈妈", "说去那里要好几", "个月的时间,现在", "都不知道爸爸", "到了没有,真希望", "他快点回", "", "无极村", "", "", "国王我来了!", "", "你终于来了!你经", "受了神的考验我", "可以很放心的把", "军队交给你了,在", "你出发前族长应", "该把事情告诉你", "了!次大陆魔王逃", "出来后一定会报", "复人类的,所以我", "希望你能尽全力", "消灭它!", "", "好的,国王!为人类", "的安全,我一定会", "不顾一切的战斗", "到最后的!", "", "好的,有你这句话", "我就放心了,休息", "一下,明天就向次大", "陆进军!", "", "", "", "生命", "攻击", "速度", "防御", "(4)", "(7)", "选择", "等级", "至下级", "经验值", "经验值", "离开", "状态", "下一个", "返回", "(1)", "(2)", "(4)", "(7)", "(8)", "", "指导", "破坏", "风", "生命", "", "力量", "邪恶", "土匪头头", "", "", "", "", "", "", "", "", "", "", "", "", "", "海之魂", "绿魄", "火灵", "圣血", "", "", "", "", "", "", "道具", "", "", "没宝物", "天棍", "海之魂", "金币", "还魂草", "(5)使用", "给华仔", "给小胖", "给土匪头头", "生命", "攻击", "速度", "防御", "宝物放入道具", "(4) 海之魂", "(6) 天棍", "治疗", "买", "卖", "", " 欢迎下次光临!", "", "", "", "", "", "不好意思,你的钱", "不够了,所以", "......", "", "", "", "", "金钱", "返回", "保存", "加载", "保存...", "已保存", "加载...", "死亡", "", "开始", "新游戏", "帮助", "声音", "关于", "离开", "开", "关", "重启?", "姓名", "结束", "删除", "攻击!", "是", "游戏名称   ", "英雄的复命  ", "游戏版本   ", "v1.0.1 ", "服务提供商  ", "星辰数码   ", "客服电话   ", "000-00000000", "客户邮箱", "support@publisher.example", "", "", "完", "故事", "菜单", "你是什么人,竟敢", "闯入我的地盘!", "", "我是来赶跑你的,", "识相的就自己从", "月亮村滚出去,", "否则....", "", "哈哈哈哈!!!", "小鬼,奶都没有断", "就跑到我面前囔", "张,要我离开,呵呵", "做梦吧!", "", "", "加载", "保存...", "", "故事发生在神秘", "的慧林星球,华仔", "是个聪明勇敢的", "强壮帅小伙子,他", "的生活本来过得", "无忧无虑,但是突", "然有一天,被俘获", "两万年的次大陆", "魔王竟然被魔界", "的人救走了,于是", "一场再次补捉魔", "王的会议召开了,", "经过神的指点,人", "们一致同意让华", "仔担任这次讨伐", "军的总首领! ", "于是...  ", "", "游戏主要是任务", "是快速赶往国都,", "去国王那里报道", "", "游戏键位", "2=>上", "8=>下", "6=>右", "4=>左", "5=>出击", "1=>还魂草", "村庄里面有你想", "要的物品,如还", "魂草,当然要有", "足够的钱哦! ", "", "", "", "", "", "", "", "放弃?", "(3)放弃", "价格", "奖经验值", "", "", "(3)", "离开", "药水", "继续", "继续游戏", "经过重重关卡英", "雄华仔和他的朋", "友终于来到了国", "都,他们将带领王", "国的军队出征次", "大陆讨伐邪恶的", "魔王,不知道他", "们以后还会发生", "什么故事,让我先", "记住这三个英雄", "的名字吧!  ", "华仔     ", "小胖     ", "善良的土匪头子", "", "我只知道最后魔", "王被消灭了,英雄", "的故事将继续下", "去,你会是下一", "个英雄吗!  ", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Font.getFont(0, 0, 0) asks MIDP for the system face, plain style and medium size.
     */
    public Font font = Font.getFont(0, 0, 0);

    public DialogueView(int width, int height) {
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
        this.softKeyOneHeld = false;
        this.softKeyTwoHeld = false;
        this.digitKeysHeld = new boolean[10];
        this.digitSpacing = -2;
        this.playerName = "";
        this.musicEnabled = true;
        this.currentMusic = -1;
        this.screenHeight = height;
        this.screenWidth = width;
        // The locale is taken from game.language first, then from the device's microedition.locale
        // property, and falls back to "en" only when both are null.
        locale = game.language;

        if (locale == null) {
            locale = System.getProperty("microedition.locale");
        }

        if (locale == null) {
            locale = "en";
        }

        // Every width in this class is the character count times the width of this one CJK glyph,
        // so layout assumes a fixed-width font.
        this.charWidth = this.font.stringWidth("本");
        this.lineHeight = this.font.getHeight();
        this.digitStep = this.charWidth + this.digitSpacing;
        // Repeats the false assignments above and also clears all ten digit flags.
        this.resetKeys();
        System.gc();
    }

    public final void drawText(Graphics g, int x, int y, String text) {
        this.drawLabel(g, x, y, text);
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == this.keyCodes[0] || keyCode == this.keyCodes[1]) {
            this.upPressed = true;
        }

        if (keyCode == this.keyCodes[2] || keyCode == this.keyCodes[3]) {
            this.downPressed = true;
        }

        if (keyCode == this.keyCodes[4] || keyCode == this.keyCodes[5]) {
            this.leftPressed = true;
        }

        if (keyCode == this.keyCodes[6] || keyCode == this.keyCodes[7]) {
            this.rightPressed = true;
        }

        if (keyCode == this.keyCodes[8] || keyCode == this.keyCodes[9]) {
            this.softKeyOneHeld = true;
        }

        if (keyCode == this.keyCodes[10] || keyCode == this.keyCodes[11]) {
            this.softKeyTwoHeld = true;
        }

        // Key codes 48 to 57 are the characters '0' to '9' and map to digitKeysHeld[0..9].
        if (keyCode >= 48 && keyCode <= 57) {
            // For example, key code 53 ('5') sets digitKeysHeld[5].
            this.digitKeysHeld[keyCode - 48] = true;
        }
    }

    /**
     * Mirrors keyPressed, so each flag stays true from press to release and reports a held key,
     * not a single press.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == this.keyCodes[0] || keyCode == this.keyCodes[1]) {
            this.upPressed = false;
        }

        if (keyCode == this.keyCodes[2] || keyCode == this.keyCodes[3]) {
            this.downPressed = false;
        }

        if (keyCode == this.keyCodes[4] || keyCode == this.keyCodes[5]) {
            this.leftPressed = false;
        }

        if (keyCode == this.keyCodes[6] || keyCode == this.keyCodes[7]) {
            this.rightPressed = false;
        }

        if (keyCode == this.keyCodes[8] || keyCode == this.keyCodes[9]) {
            this.softKeyOneHeld = false;
        }

        if (keyCode == this.keyCodes[10] || keyCode == this.keyCodes[11]) {
            this.softKeyTwoHeld = false;
        }

        if (keyCode >= 48 && keyCode <= 57) {
            this.digitKeysHeld[keyCode - 48] = false;
        }
    }

    /**
     * Sound events are not tracked, so nothing here reacts to a track ending.
     */
    public final void soundStateChanged(Sound sound, int event) {
    }

    public final void drawDialogueLine(Graphics g, int x, int y, int index, int anchor) {
        // Indices of stringCount or more are skipped silently. Negative indices are not filtered
        // here and go straight to the array.
        if (index < stringCount) {
            int offsetX = 0;
            int offsetY = 0;
            // Bits 8 and 32 push the line to the right and bottom edges. With screenWidth 176, a
            // 5-character entry and charWidth 12, offsetX is 176 - 60 = 116.
            if ((anchor & 8) != 0) {
                offsetX = this.screenWidth - this.texts[index].length() * this.charWidth;
            }

            if ((anchor & 32) != 0) {
                offsetY = this.screenHeight - this.lineHeight;
            }

            // Checked after bit 8, so it overrides it: the same example gives (176 - 60) >> 1 =
            // 58. The shift applies to the whole difference, because minus binds tighter than >>.
            if ((anchor & 2) != 0) {
                offsetX = this.screenWidth - this.texts[index].length() * this.charWidth >> 1;
            }

            if ((anchor & 1) != 0) {
                offsetY = this.screenHeight - this.lineHeight >> 1;
            }

            this.drawDialogueLineAt(g, offsetX + x, offsetY + y, index);
        }
    }

    public final void drawDialogueLineAt(Graphics g, int x, int y, int index) {
        // The clip spans the text's character count times charWidth by one line and is left in
        // place after the call, so later drawing on this Graphics stays clipped until someone
        // resets it.
        g.setClip(x, y, this.charWidth * this.texts[index].length(), this.lineHeight);
        g.setColor(14329120);
        g.setFont(this.font);
        g.drawString(this.texts[index], x, y, 0);
    }

    private void drawLabel(Graphics g, int x, int y, String text) {
        // "ABCDE" is a placeholder for the stored player name
        if (text.compareTo("ABCDE") == 0) {
            text = this.playerName;
        }

        // The clip is sized from the substituted text, so a long player name gets a wide enough
        // clip.
        g.setClip(x, y, this.charWidth * text.length(), this.lineHeight);
        g.setColor(14329120);
        g.setFont(this.font);
        g.drawString(text, x, y, 0);
    }

    /**
     * The width starts at one glyph and grows by digitStep for each further digit. For 345 with
     * charWidth 12 it is 12 + 10 + 10 = 32. Zero and negative values keep the one-glyph width,
     * because the loop only runs while the value is above 9.
     */
    public final void drawNumberAligned(Graphics g, int x, int y, int value, int anchor) {
        int offsetX = 0;
        int offsetY = 0;
        int remaining = value;
        int width = this.charWidth;

        // widen by one digit step for every additional decimal digit
        while (remaining > 9) {
            remaining /= 10;
            width += this.digitStep;
        }

        // The anchor bits work as in drawDialogueLine, with the two centre bits checked last and
        // overriding the edge bits.
        if ((anchor & 8) != 0) {
            offsetX = this.screenWidth - width;
        }

        if ((anchor & 32) != 0) {
            offsetY = this.screenHeight - this.lineHeight;
        }

        if ((anchor & 2) != 0) {
            offsetX = this.screenWidth - width >> 1;
        }

        if ((anchor & 1) != 0) {
            offsetY = this.screenHeight - this.lineHeight >> 1;
        }

        // Routed through drawText and drawLabel, so the placeholder check also runs, though a
        // digit string can never match it.
        this.drawText(g, offsetX + x, offsetY + y, (new StringBuffer()).append(value).toString());
    }

    public final void drawNumber(Graphics g, int x, int y, int value) {
        // Draws at x, y with no anchor adjustment.
        this.drawLabel(g, x, y, (new StringBuffer()).append(value).toString());
    }

    /**
     * Clears every input flag, so no key reads as held until a new keyPressed arrives.
     */
    private void resetKeys() {
        for (int index = 0; index < 10; ++index) {
            this.digitKeysHeld[index] = false;
        }

        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
        this.softKeyOneHeld = false;
        this.softKeyTwoHeld = false;
    }

    /**
     * Negative ids pass the range check and are stored as given while music is enabled.
     */
    public final void playMusic(int musicId) {
        // Ids 5 and above return at once, with no pause and no update of currentMusic.
        if (musicId >= 5) {
            return;
        }

        // No track plays here: currentMusic is recorded only while music is enabled, and the 200 ms
        // sleep blocks the calling thread.
        if (this.musicEnabled) {
            this.currentMusic = musicId;
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                // interruption only ends the pause early
            }

        }
    }
}
