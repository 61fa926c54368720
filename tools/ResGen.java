/*
 * Writes the game's data files, in their plainest working form, into the folder given as the
 * first argument: /res.png (the data, read by GameCanvas with DataInputStream), /resimg.png (the
 * images), /0.mid (the music before any map, behind the main menu) and /1.mid, /2.mid, /3.mid
 * (the music of the three maps). The build runs it before the
 * resources are copied (see pom.xml); ../shared/res-format.md describes the layout. The art is a
 * blank placeholder: solid-colour rectangles.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Builds the game's resource files in memory and writes them out: solid-colour PNGs packed with
 * two-byte length prefixes, one binary data file, and four looping MIDI tracks. main must produce
 * the images first, because data() stores the offset of each packed image in its header. data()
 * streams every section through the shared out stream into bytes and records where the record
 * tables, sprite sets and maps start. It then resets the buffer and writes a header of offset
 * tables ahead of the body. The static helpers pack game values into int bit fields, and their
 * field widths limit the values each one can carry.
 */
public final class ResGen {

    // ---- images: colour, width, height ----
    static final int[][] IMAGES = {
        {0xE08030, 120, 60},  // 0 start-up splash
        {0x3060C0, 140, 150}, // 1 splash behind the main menu
        {0x404040, 16, 16},   // 2 UI
        {0x8040A0, 100, 40},  // 3 picture above the help text
        {0x40A040, 120, 60},  // 4 exit splash
        {0xE02020, 16, 16},   // 5 main-menu cursor, battle target marker
        {0x50B050, 24, 24},   // 6 grass floor
        {0x909090, 24, 24},   // 7 stone floor
        {0x705030, 24, 24},   // 8 door floor
        {0x206020, 20, 20},   // 9 tree
        {0x2040E0, 16, 24},   // 10 player
        {0xE0C020, 16, 24},   // 11 villager
        {0x20C0C0, 16, 24},   // 12 recruit
        {0xC02020, 16, 24},   // 13 enemy
        {0xF0D0B0, 24, 24},   // 14 portrait
        {0xFFFF80, 24, 24},   // 15 battle effect
        {0xA0C0F0, 100, 16},  // 16 main-menu entry
    };

    // ---- sprites: image, x, y, width, height, transform ----
    static final int S_SPLASH = 0, S_MENU_BG = 1, S_MENU_BAR = 2, S_CORNER = 3, S_HEDGE = 4,
            S_VEDGE = 5, S_MARK = 6, S_HELP = 7, S_EXIT = 8, S_CURSOR = 9, S_GRASS = 10,
            S_STONE = 11, S_DOOR = 12, S_TREE = 13, S_PLAYER = 14, S_PLAYER_LEFT = 15, S_NPC = 16,
            S_RECRUIT = 17, S_ENEMY = 18, S_PORTRAIT = 19, S_EFFECT = 20, S_EFFECT_SMALL = 21,
            S_TARGET = 22;
    /**
     * In each row the first value indexes IMAGES and the last is written as a transform in data().
     * Rows are addressed by the S_ constants above, so inserting a row shifts what every later
     * constant points at. S_PLAYER_LEFT reuses image 10 with transform 4.
     */
    static final int[][] SPRITES = {
        {0, 0, 0, 120, 60, 0}, {1, 0, 0, 140, 150, 0}, {16, 0, 0, 100, 16, 0},
        {2, 0, 0, 4, 4, 0}, {2, 0, 0, 10, 2, 0}, {2, 0, 0, 2, 8, 0}, {2, 0, 0, 6, 6, 0},
        {3, 0, 0, 100, 40, 0}, {4, 0, 0, 120, 60, 0}, {5, 0, 0, 12, 12, 0},
        {6, 0, 0, 24, 24, 0}, {7, 0, 0, 24, 24, 0}, {8, 0, 0, 24, 24, 0}, {9, 0, 0, 20, 20, 0},
        {10, 0, 0, 16, 24, 0}, {10, 0, 0, 16, 24, 4}, {11, 0, 0, 16, 24, 0},
        {12, 0, 0, 16, 24, 0}, {13, 0, 0, 16, 24, 0}, {14, 0, 0, 24, 24, 0},
        {15, 0, 0, 24, 24, 0}, {15, 0, 0, 12, 12, 0}, {5, 0, 0, 8, 8, 0},
    };

    /**
     * Packs a sprite index with an offset: x and y are biased by 512 into ten bits each, so each
     * must lie in -512..511. For example, part(S_MENU_BAR, 0, -40) is 2 << 20 | 512 << 10 | 472.
     * Sprite numbers below 2048 leave bit 31 clear.
     */
    static int part(int sprite, int x, int y) {
        return sprite << 20 | (x + 512) << 10 | (y + 512);
    }

    /**
     * Sets bit 31, which part() never sets for the sprite numbers used here, so a frame entry can
     * name a GROUPS row instead of a single part.
     */
    static int group(int index) {
        return 0x80000000 | index;
    }

    // ---- groups of parts ----
    static final int G_MENU = 0, G_PANEL = 1, G_MARKS = 2, G_ARROWS = 3;
    /**
     * Rows are addressed by the G_ constants through group() in data(). The five menu bars sit at
     * y -40 to 40 in steps of 20, the same heights that data() gives the first five cursor frames.
     */
    static final int[][] GROUPS = {
        {part(S_MENU_BG, 0, 0), part(S_MENU_BAR, 0, -40), part(S_MENU_BAR, 0, -20),
            part(S_MENU_BAR, 0, 0), part(S_MENU_BAR, 0, 20), part(S_MENU_BAR, 0, 40)},
        {part(S_CORNER, 0, 0), part(S_CORNER, 0, 0), part(S_CORNER, 0, 0), part(S_CORNER, 0, 0),
            part(S_HEDGE, 0, 0), part(S_VEDGE, 0, 0)},
        {part(S_MARK, 3, -3), part(S_MARK, 3, -3), part(S_MARK, -3, -3), part(S_MARK, -3, -3),
            part(S_TARGET, -12, 0), part(S_TARGET, 12, 0)},
        {part(S_MARK, -3, 0), part(S_MARK, 3, 0)},
    };

    // ---- sprite types: flags = delay | behaviour << 4 | unit type << 10 | half w << 16 | half h << 24
    static int flags(int delay, int behaviour, int unitType, int halfW, int halfH) {
        // Delay takes bits 0-3, behaviour 4-9, unit type 10-15, half width 16-23 and half height
        // 24-31, and larger values spill into the next field. Worked: flags(2, 1, 20, 10, 10) = 2
        // + 16 + 20480 + 655360 + 167772160 = 168448018.
        return delay | behaviour << 4 | unitType << 10 | halfW << 16 | halfH << 24;
    }

    /** Four direction rows of two frames each, then the portrait row. */
    static int[][] walker(int sprite, int leftSprite) {
        int[][] rows = new int[5][];
        for (int d = 0; d < 4; d++) {
            // Only row 3 takes leftSprite, which is how the player gets its separately transformed
            // sprite. The second frame of each row is lifted 2 pixels.
            int s = d == 3 ? leftSprite : sprite;
            rows[d] = new int[] {part(s, 0, 0), part(s, 0, -2)};
        }
        rows[4] = new int[] {part(S_PORTRAIT, 0, 0)};
        return rows;
    }

    static final int T_PLAYER = 0, T_VILLAGER = 1, T_RECRUIT1 = 2, T_RECRUIT2 = 3, T_RECRUIT3 = 4,
            T_ENEMY6 = 5, T_ENEMY7 = 6, T_TREE = 7, T_EFFECT = 8, T_ESCORT12 = 9, T_ESCORT13 = 10,
            T_ROCK = 11;
    /**
     * Indexed by the T_ constants and kept parallel to TYPE_ROWS. data() writes TYPE_ROWS[i] right
     * after TYPE_FLAGS[i] for every i, so both arrays need the same order and length (12 entries).
     */
    static final int[] TYPE_FLAGS = {
        flags(1, 0, 0, 10, 10), flags(2, 1, 20, 10, 10), flags(2, 1, 1, 10, 10),
        flags(2, 1, 2, 10, 10), flags(2, 1, 3, 10, 10), flags(2, 1, 6, 10, 10),
        flags(2, 1, 7, 10, 10), flags(0, 0, 0, 10, 10), flags(0, 3, 0, 12, 12),
        flags(2, 1, 12, 10, 10), flags(2, 1, 13, 10, 10), flags(2, 1, 21, 10, 10),
    };
    /**
     * The tree and effect types have a single row each, while the rock type uses the walker layout
     * with the tree sprite.
     */
    static final int[][][] TYPE_ROWS = {
        walker(S_PLAYER, S_PLAYER_LEFT), walker(S_NPC, S_NPC), walker(S_RECRUIT, S_RECRUIT),
        walker(S_RECRUIT, S_RECRUIT), walker(S_RECRUIT, S_RECRUIT), walker(S_ENEMY, S_ENEMY),
        walker(S_ENEMY, S_ENEMY), {{part(S_TREE, 0, 0)}},
        {{part(S_EFFECT_SMALL, 0, 0), part(S_EFFECT, 0, 0), part(S_EFFECT_SMALL, 0, 0)}},
        walker(S_ENEMY, S_ENEMY), walker(S_ENEMY, S_ENEMY), walker(S_TREE, S_TREE),
    };

    // ---- scripts ----
    /** A script; condValue 0 runs always, 1 to 6 when the slot byte holds it. */
    static int s(int trigger, int condValue, int command, int args) {
        // Trigger takes bits 28-31, condition 24-27, command 20-23 and args the low 20 bits, so
        // each helper below must keep its result under 2^20. A trigger of 8 or more makes the int
        // negative, as with the trigger-12 quest bonus. Worked: SHOW = s(1, 0, 5, 10496) =
        // 268435456 + 5242880 + 10496 = 273688832.
        return trigger << 28 | condValue << 24 | command << 20 | args;
    }

    static int dialog(int text) { return text << 10; }
    /**
     * Map number sits from bit 12 up, x in bits 7-11, y in 2-6 and direction in 0-1. For instance,
     * mapChange(HILL, 1, 4, 1) = 126976 + 128 + 16 + 1 = 127121.
     */
    static int mapChange(int map, int x, int y, int dir) { return map << 12 | x << 7 | y << 2 | dir; }
    /**
     * Value takes the low four bits, so 0 to 15. For example, slot(VILLAGE, 1, 2) = 49152 + 16 + 2
     * = 49170.
     */
    static int slot(int map, int slot, int value) { return map << 12 | slot << 4 | value; }
    static int show(int level) { return level << 12 | 25 << 8; }
    /**
     * The count is biased by 500 so that negative counts fit: item(0, -1) packs 499, and counts
     * from -500 to 523 stay inside ten bits.
     */
    static int item(int kind, int count) { return kind << 10 | (count + 500); }
    static int stat(int stat, int amount) { return stat << 14 | amount; }
    /**
     * Takes value before slot, the reverse of slot(), and packs each into five bits.
     */
    static int hide(int map, int value, int slot) { return map << 10 | value << 5 | slot; }
    static int join(int type) { return type << 1; }
    static int ask(int text, int item, int cost) { return text << 14 | item << 8 | cost; }
    static int quest(int id) { return id << 14; }
    static int questEvent(int type, int value) { return type << 10 | value; }
    /**
     * x sits in bits 15-19, y in 10-14, layer in 7-9 and value in 0-6. For example, cell(5, 1, 0,
     * 1) = 163840 + 1024 + 1 = 164865.
     */
    static int cell(int x, int y, int layer, int value) { return x << 15 | y << 10 | layer << 7 | value; }

    /**
     * These are indexes into the 45-entry map table built in data(), where HILL gets its own data
     * and entries 41 to 44 share the arena data.
     */
    static final int VILLAGE = 12, HILL = 31, ARENA = 44;
    /**
     * Both use trigger 1 with condition 0, so they apply whatever the slot holds; most talking
     * units list them first. STOP packs to 270532613.
     */
    static final int SHOW = s(1, 0, 5, show(1)), STOP = s(1, 0, 2, 5);

    // ---- the output ----
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Shared by every writer method. data() resets the underlying buffer, so it must run once per
     * ResGen, after which bytes holds the finished file.
     */
    final DataOutputStream out = new DataOutputStream(bytes);

    /** The format's own array layout, as GameCanvas.writeArray writes it. */
    void array(Object array, int type) throws IOException {
        // Null writes the same zero length as an empty array, so the two read back alike. Any type
        // other than 0 or 1 is cast to short[], so a mismatched array throws ClassCastException.
        if (array == null) {
            out.writeShort(0);
            return;
        }
        if (type == 0) {
            String[] values = (String[]) array;
            out.writeShort(values.length);
            for (String v : values) {
                // writeUTF prefixes each string with its modified UTF-8 byte count, three bytes
                // for each Chinese character here.
                out.writeUTF(v);
            }
        } else if (type == 1) {
            int[] values = (int[]) array;
            out.writeShort(values.length);
            for (int v : values) {
                out.writeInt(v);
            }
        } else {
            short[] values = (short[]) array;
            out.writeShort(values.length);
            for (short v : values) {
                out.writeShort(v);
            }
        }
    }

    static String lines(String... lines) {
        return String.join("\n", lines);
    }

    /**
     * Must list names in the same order as the records of items() and skills(), because the menu
     * entries pair each name with its position i.
     */
    static final String[] ITEM_NAMES = {"药草", "木剑", "布衣", "飞刀", "医书", "护身符", "法杖", "兵书"};
    static final String[] SKILL_NAMES = {"火球", "雷暴", "治疗", "回春", "铁壁", "毒牙"};

    static String menuTree() {
        // Each header line gives a menu number and then how many entry lines follow it. The skill
        // and item entries are generated from SKILL_NAMES and ITEM_NAMES, so their counts and
        // labels stay in step with those arrays.
        List<String> l = new ArrayList<>();
        l.add("M,6");
        l.add("0,3,-1,0,0");
        l.add("行动,0,0,0,0");
        l.add("信息,0,0,0,0");
        l.add("系统,0,0,0,0");
        l.add("1,3,0,0,0");
        l.add("装备,0,0,0,1");
        l.add("道具,0,0,0,1");
        l.add("技能,0,0,0,2");
        l.add("3," + SKILL_NAMES.length + ",1,2,0");
        for (int i = 0; i < SKILL_NAMES.length; i++) {
            l.add(SKILL_NAMES[i] + ",2,0," + i + "," + i);
        }
        // The item list hangs under both 装备 and 道具; the second one is menus[4].
        for (int slot = 0; slot < 2; slot++) {
            l.add("4," + ITEM_NAMES.length + ",1," + slot + ",0");
            for (int i = 0; i < ITEM_NAMES.length; i++) {
                l.add(ITEM_NAMES[i] + ",3,0," + i + "," + i);
            }
        }
        l.add("2,2,0,1,0");
        l.add("人物,0,1,0,0");
        l.add("任务,0,2,0,0");
        // Seven entries follow, counting the ---- line, whose second field is -1.
        l.add("5,7,0,2,0");
        l.add("保存,1,0,1,0");
        l.add("读取,1,0,2,0");
        l.add("重新开始,1,0,3,0");
        l.add("----,-1,0,0,0");
        l.add("制作群,1,0,4,0");
        l.add("帮助,1,0,5,0");
        l.add("退出,1,0,6,0");
        return String.join("\n", l);
    }

    /**
     * Read by position, so the two empty strings hold slots 10 and 15, and removing any entry
     * would shift the rest. lines() joins multi-line entries with newlines.
     */
    static final String[] STRINGS = {
        lines("继续游戏", "新游戏", "帮助", "制作群", "退出"),
        menuTree(),
        lines("【操作】", "方向键或2/4/6/8：行走", "先转身，再行走", "3或5：对话", "确认键、软键或5：",
            "打开菜单、确认", "软键：返回", "7：关闭菜单", "*：音效开关", "【玩法】", "与村民交谈，",
            "接受任务，", "收集药草，", "结交同伴，", "最多三人同行，", "击败后山的妖怪，", "完成任务，",
            "获得经验和金钱。"),
        lines("猫之传说", "策划：小猫工作室", "程序：小猫工作室", "美术：小猫工作室",
            "音乐：小猫工作室", "测试：小猫工作室", "文案：小猫工作室", "地图：小猫工作室",
            "数值：小猫工作室", "特别鸣谢：", "所有玩家", "所有测试者", "所有朋友", "感谢您的支持！",
            "谢谢观看"),
        lines("请稍候 %0", "正在载入……", "没有保存的游戏", "重新开始失败", "保存成功", "保存失败"),
        lines("确定", "取消", "返回", "继续"),
        "要读取保存的进度吗？",
        "退出前要保存进度吗？",
        lines("等级", "经验", "金钱", "职业", "力量", "体质", "智力", "敏捷", "生命", "法力",
            "攻击", "防御", "速度", "魔力", "武器", "防具", "饰品"),
        lines("寻找", "收集", "击败"),
        "",
        lines("小猫", "阿虎", "青鸟", "石头", "白兔", "黑熊", "山妖", "妖王", "妖兵", "妖兵", "妖兵",
            "妖兵", "小妖", "树精", "妖兵", "妖兵", "妖兵", "妖兵", "妖兵", "妖兵", "村民"),
        "恭喜通关！",
        lines("剑士", "侠客", "术士", "妖怪"),
        lines("价格", "拥有"),
        "",
        lines("阿虎：后会有期。", "青鸟：我先走了。", "石头：有事再叫我。", "白兔：再见。", "黑熊：保重。"),
    };

    /**
     * A single script: trigger 0, condition 0 and command 1, the same command the door units use
     * between maps, moving to VILLAGE cell (2,4) with direction 0.
     */
    static final int[] GLOBAL_SCRIPTS = {s(0, 0, 1, mapChange(VILLAGE, 2, 4, 0))};

    /** A record table: field names, then records of texts and ints. */
    void table(String[] names, boolean[] text, Object[][] records) throws IOException {
        out.writeShort(names.length);
        out.writeShort(records.length);
        int texts = 0, ints = 0;
        int[] descriptors = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Text fields store their index among text fields shifted left 8. Int fields store 1,
            // their index among int fields shifted left 8, and 32 in the top byte. In items(),
            // field 0 gives 0, field 1 gives 536870913 and field 2 gives 536871169.
            descriptors[i] = text[i] ? (texts++ << 8) : (1 | ints++ << 8 | 32 << 24);
        }
        for (String n : names) {
            out.writeUTF(n);
        }
        for (int d : descriptors) {
            out.writeInt(d);
        }
        out.writeShort(texts);
        out.writeShort(ints);
        // Each record writes all its text fields first and then all its int fields, each group in
        // field order, whatever the column order. Every record needs names.length values, text
        // ones as String and the rest as Integer, or the casts fail.
        for (Object[] r : records) {
            for (int i = 0; i < names.length; i++) {
                if (text[i]) {
                    out.writeUTF((String) r[i]);
                }
            }
            for (int i = 0; i < names.length; i++) {
                if (!text[i]) {
                    out.writeInt((Integer) r[i]);
                }
            }
        }
    }

    static boolean[] textAt(int count, int... texts) {
        boolean[] b = new boolean[count];
        for (int t : texts) {
            // An index outside 0..count-1 throws ArrayIndexOutOfBoundsException.
            b[t] = true;
        }
        return b;
    }

    void items() throws IOException {
        String[] names = {"名称", "种类", "生命", "法力", "攻击", "防御", "速度", "魔力", "技能", "商店",
            "专用", "备用", "伤害", "价格"};
        // name, kind, hp/10, mp/10, 4 stats, skill, shop list, unit type, -, damage/10, price/10
        Object[][] r = {
            {"药草", 8, 5, 0, 0, 0, 0, 0, -1, 1, -1, 0, 0, 2},
            {"木剑", 1, 0, 0, 5, 0, 0, 0, -1, 1, -1, 0, 0, 5},
            {"布衣", 5, 0, 0, 0, 3, 0, 0, -1, 0, -1, 0, 0, 4},
            {"飞刀", 8, 0, 0, 0, 0, 0, 0, -1, 2, -1, 0, 3, 3},
            {"医书", 8, 0, 0, 0, 0, 0, 0, 2, 2, -1, 0, 0, 10},
            {"护身符", 6, 0, 0, 0, 0, 2, 0, -1, 99, 1, 0, 0, 8},
            {"法杖", 2, 0, 2, 0, 0, 0, 0, -1, 99, -1, 0, 0, 6},
            {"兵书", 8, 0, 0, 0, 0, 0, 0, 4, 99, -1, 0, 0, 10},
        };
        // Only the name column is text, so each record writes one string and thirteen ints.
        table(names, textAt(names.length, 0), r);
    }

    void unitTypes() throws IOException {
        String[] names = {"力", "体", "智", "敏", "力成长", "体成长", "智成长", "敏成长", "职业"};
        int[][] v = {
            {40, 50, 40, 20, 3, 3, 2, 2, 1}, {45, 45, 30, 25, 3, 2, 2, 2, 1},
            {30, 40, 60, 20, 2, 2, 3, 2, 2}, {35, 45, 35, 30, 2, 3, 2, 2, 3},
            {30, 40, 30, 30, 2, 2, 2, 2, 1}, {30, 40, 30, 30, 2, 2, 2, 2, 1},
            {40, 40, 40, 15, 2, 2, 2, 1, 3}, {50, 60, 30, 15, 2, 2, 2, 1, 3},
            {20, 25, 20, 10, 1, 1, 1, 1, 3}, {20, 25, 20, 10, 1, 1, 1, 1, 3},
            {20, 25, 20, 10, 1, 1, 1, 1, 3}, {20, 25, 20, 10, 1, 1, 1, 1, 3},
            {20, 25, 20, 10, 1, 1, 1, 1, 3}, {25, 20, 20, 10, 1, 1, 1, 1, 3},
        };
        // Boxes each int so table() can cast it back to Integer.
        Object[][] r = new Object[v.length][];
        for (int i = 0; i < v.length; i++) {
            r[i] = new Object[v[i].length];
            for (int j = 0; j < v[i].length; j++) {
                r[i][j] = v[i][j];
            }
        }
        // An all-false array makes every field an int.
        table(names, new boolean[names.length], r);
    }

    void skills() throws IOException {
        String[] names = {"名称", "对象", "威力", "范围", "状态", "备用", "等级", "职业", "专用", "法力"};
        // name, use (3 own side), power, scope, status stat, -, level, kind, unit type, mp cost
        Object[][] r = {
            {"火球", 0, 20, 1, 0, 0, 0, 1, -1, 10},
            {"雷暴", 0, 15, 2, 0, 0, 2, 1, -1, 20},
            {"治疗", 3, -30, 1, 0, 0, 99, 1, -1, 15},
            {"回春", 3, -40, 1, 0, 0, 0, 3, 6, 20},
            {"铁壁", 3, 0, 1, 3, 0, 99, 1, -1, 5},
            {"毒牙", 0, 10, 1, 0, 0, 0, 3, -1, 5},
        };
        table(names, textAt(names.length, 0), r);
    }

    void quests() throws IOException {
        String[] names = {"奖励", "名称", "描述", "子类", "目标", "奖品", "数量", "类型", "经验", "奖励2"};
        // bonus script, title, description, subtype, goal, reward kind, amount, type, exp/100, bonus 2
        Object[][] r = new Object[17][];
        r[0] = new Object[] {0, "采药", "替村长采两份药草。", 0, 2, -1, 100, 1, 2, 0};
        // The bonus column holds a whole packed script, here trigger 12 with command 7 and stat(2,
        // 5), which makes the int negative.
        r[1] = new Object[] {s(12, 0, 7, stat(2, 5)), "除妖", "击败后山的山妖。", 6, 1, 0, 2, 2, 2, 0};
        r[2] = new Object[] {0, "探望", "去后山看望樵夫。", 20, 1, -1, 50, 0, 1, 0};
        for (int i = 3; i < 16; i++) {
            r[i] = new Object[] {0, "任务" + i, "无", 0, 1, -1, 10, 3, 1, 0};
        }
        r[16] = new Object[] {0, "仙缘", "拜见山中仙人。", 0, 1, -1, 10, 3, 1, 0};
        // Title and description are the two text columns.
        table(names, textAt(names.length, 1, 2), r);
    }

    /** A sprite set: its image ids and its frames. */
    void spriteSet(short[] images, int[] frames) throws IOException {
        // Image ids go as shorts and frame entries as ints, each one either a part() or a group().
        array(images, 2);
        array(frames, 1);
    }

    static final class Unit {
        /**
         * x and y are grid cells. kind and index are ORed into the cell word at bits 16-23 and
         * 24-30, and index also picks the text and script tables written for the unit.
         */
        final int x, y, kind, index;
        final String[] texts;
        final int[] scripts;

        Unit(int x, int y, int kind, int index, String[] texts, int... scripts) {
            this.x = x;
            this.y = y;
            this.kind = kind;
            this.index = index;
            this.texts = texts;
            this.scripts = scripts;
        }
    }

    /**
     * A plain-grid map of 24-pixel cells. Layers: floor bits 0-7, object 8-15, unit kind 16-23,
     * unit index 24-30. Floors: 1 grass, 2 stone with its top half blocked, 3 door, 4 wall.
     */
    void map(String name, short[] images, String[] texts, int[] scripts, int[] objectTypes,
            int[] unitTypes, int[][] floor, int[][] objects, Unit... units) throws IOException {
        out.writeUTF(name);
        array(images, 2);
        array(texts, 0);
        array(scripts, 1);
        out.write(new byte[] {0, 0, 8, 16, 24, 0, 24, 0, 24, 0, 24, 24});
        // The first four values equal all-ones masks of the four cell layers described above (8,
        // 8, 8 and 7 bits), followed by 0.
        for (int m : new int[] {255, 255, 255, 127, 0}) {
            out.writeInt(m);
        }
        // Four (sprite, value) pairs follow the floor numbers 1 to 4, with the wall reusing the
        // stone sprite. The count written is the number of pairs, not of shorts.
        short[] floors = {S_GRASS, 0, S_STONE, 3, S_DOOR, 0, S_STONE, 15};
        out.writeShort(floors.length / 2);
        for (short f : floors) {
            out.writeShort(f);
        }
        for (int[] types : new int[][] {objectTypes, unitTypes}) {
            out.writeShort(types.length);
            for (int t : types) {
                // writeByte keeps only the low eight bits of each type number.
                out.writeByte(t);
            }
        }
        int tables = 0;
        for (Unit u : units) {
            // The table count is the highest unit index, so indexes need not be contiguous, and a
            // map with no units writes 0.
            tables = Math.max(tables, u.index);
        }
        out.writeShort(tables);
        // Indexes run from 1, so index 0 gets no table, and an index with no unit gets two empty
        // arrays. When two units share an index, the later one's texts and scripts are written,
        // because the search does not stop at the first match.
        for (int i = 1; i <= tables; i++) {
            Unit found = null;
            for (Unit u : units) {
                if (u.index == i) {
                    found = u;
                }
            }
            array(found == null ? null : found.texts, 0);
            array(found == null ? null : found.scripts, 1);
        }
        // The first row sets the column count. Both counts are written as single bytes, which
        // limits a map to 255 by 255 cells.
        int rows = floor.length, columns = floor[0].length;
        out.writeByte(columns);
        out.writeByte(rows);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // Worked: the village chief at (2,2) stands on grass with no object, so his cell
                // is 1 | 2 << 16 | 1 << 24 = 16908289. Units sharing a cell would have their bits
                // ORed together.
                int c = floor[y][x] | (objects == null ? 0 : objects[y][x]) << 8;
                for (Unit u : units) {
                    if (u.x == x && u.y == y) {
                        c |= u.kind << 16 | u.index << 24;
                    }
                }
                out.writeInt(c);
            }
        }
    }

    static int[][] grid(String... rows) {
        // Every row is sized by the first string, so a longer later row throws
        // ArrayIndexOutOfBoundsException and a shorter one leaves zeros. '.' gives 0, and any
        // other character gives its offset from '0'.
        int[][] g = new int[rows.length][rows[0].length()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                g[y][x] = c == '.' ? 0 : c - '0';
            }
        }
        return g;
    }

    /**
     * Every map loads images 6 to 15: the floors, tree, characters, portrait and effect.
     */
    static final short[] MAP_IMAGES = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    void village() throws IOException {
        String[] see = {"@请随意看看。"};
        // The chief's value-1 scripts end by writing 2 into slot 1, the number of his unit index,
        // so later talks run his value-2 scripts. The chest at index 9 does the same with slot 9
        // after its eight item grants. The trader's ask packs text 0, item 0 and cost 1, and its
        // trigger-9 and trigger-10 scripts each show one reply. The door unit at (8,4) stands on
        // the floor-3 cell and moves to HILL cell (1,4), beside that map's door.
        map("青山村1", MAP_IMAGES, new String[] {"^这里是青山村。"}, new int[] {},
            new int[] {T_TREE}, new int[] {T_PLAYER, T_VILLAGER, T_RECRUIT1, T_RECRUIT2, T_RECRUIT3},
            grid(".........."
                , "4111111114"
                , "4111111114"
                , "4111111114"
                , "4111111134"
                , "4111111114"
                , "4112111114"
                , "4111111114"
                , ".........."),
            grid(".........."
                , ".........."
                , ".....1...."
                , ".........."
                , ".........."
                , ".........."
                , ".........."
                , ".........."
                , ".........."),
            new Unit(2, 2, 2, 1, new String[] {"@我是村长。\n^村长好！\n@后山有妖怪作乱，\n@请帮帮我们。",
                "@把药草给我一份吧。"},
                SHOW, STOP,
                s(7, 1, 0, dialog(0)), s(7, 1, 12, quest(0)), s(7, 1, 12, quest(1)),
                s(7, 1, 12, quest(2)), s(7, 1, 3, slot(VILLAGE, 1, 2)),
                s(7, 2, 0, dialog(1)), s(7, 2, 6, item(0, -1))),
            new Unit(4, 2, 2, 2, new String[] {"@欢迎光临！"}, SHOW, STOP,
                s(7, 0, 0, dialog(0)), s(7, 0, 4, 0)),
            new Unit(6, 4, 2, 3, new String[] {"给我一份药草，我就教你一招。", "@多谢！", "@那就算了。"},
                SHOW, STOP,
                s(7, 0, 11, ask(0, 0, 1)), s(9, 0, 0, dialog(1)), s(9, 0, 7, stat(2, 5)),
                s(10, 0, 0, dialog(2))),
            new Unit(2, 6, 3, 6, new String[] {"@阿虎愿意同行！"}, SHOW, STOP,
                s(7, 0, 0, dialog(0)), s(7, 0, 10, join(1))),
            new Unit(5, 6, 4, 7, new String[] {"@青鸟愿意同行！"}, SHOW, STOP,
                s(7, 0, 0, dialog(0)), s(7, 0, 10, join(2))),
            new Unit(8, 4, 0, 8, null, s(4, 0, 1, mapChange(HILL, 1, 4, 1))),
            new Unit(7, 2, 2, 9, new String[] {"@宝箱空了。"}, SHOW, STOP,
                s(7, 1, 6, item(0, 1)), s(7, 1, 6, item(0, 1)), s(7, 1, 6, item(3, 2)),
                s(7, 1, 6, item(4, 2)), s(7, 1, 6, item(2, 1)), s(7, 1, 6, item(5, 1)),
                s(7, 1, 6, item(6, 1)), s(7, 1, 6, item(7, 1)), s(7, 1, 3, slot(VILLAGE, 9, 2)),
                s(7, 2, 0, dialog(0))));
    }

    void hill() throws IOException {
        // The map's trigger-0 scripts write 6 into slot 3, the value that the first script of the
        // index-3 unit is keyed to. The unit at (3,6) writes floor value 1 into layer 0 of cell
        // (5,1), turning the wall in row 1 into grass. The door at (0,4) leads back to VILLAGE
        // cell (7,4), beside that map's door.
        map("后山2", MAP_IMAGES, new String[] {"^第一次来到后山。", "^离开后山。"},
            new int[] {s(0, 0, 0, dialog(0)), s(0, 0, 3, slot(HILL, 3, 6)), s(3, 0, 0, dialog(1))},
            new int[] {T_TREE},
            new int[] {T_PLAYER, T_VILLAGER, T_RECRUIT1, T_RECRUIT2, T_RECRUIT3, T_ENEMY6, T_ENEMY7,
                T_ROCK},
            grid(".........."
                , "4111141114"
                , "4111111114"
                , "4111111114"
                , "3111111114"
                , "4111111114"
                , "4111111114"
                , "4111111114"
                , ".........."),
            null,
            new Unit(0, 4, 0, 1, null, s(4, 0, 1, mapChange(VILLAGE, 7, 4, 3))),
            new Unit(7, 4, 6, 2, new String[] {"@哪里跑！"}, SHOW, STOP,
                s(7, 0, 0, dialog(0)), s(7, 0, 9, 0)),
            new Unit(8, 6, 2, 3, new String[] {"@樵夫：多谢你来看我。"},
                s(1, 6, 2, 3), s(1, 2, 5, show(1)), s(1, 2, 2, 5),
                s(7, 0, 0, dialog(0)), s(7, 0, 13, questEvent(0, 20))),
            new Unit(3, 6, 0, 4, new String[] {"樵夫：前面的路通了！"},
                s(4, 1, 0, dialog(0)), s(4, 1, 3, slot(HILL, 3, 8)), s(4, 1, 3, slot(HILL, 3, 2)),
                s(4, 1, 14, cell(5, 1, 0, 1)),
                s(4, 1, 3, slot(HILL, 4, 2)), s(4, 1, 8, hide(HILL, 2, 8)), s(4, 1, 0, dialog(255))),
            new Unit(5, 2, 8, 8, null, s(1, 1, 5, show(1)), STOP),
            new Unit(2, 2, 5, 5, new String[] {"@石头愿意同行！"}, SHOW, STOP,
                s(7, 0, 0, dialog(0)), s(7, 0, 10, join(3))),
            new Unit(7, 2, 7, 6, new String[] {"@妖王在此，休想逃走！"}, SHOW, STOP,
                s(7, 0, 0, dialog(0)), s(7, 0, 9, 7)),
            new Unit(2, 7, 2, 7, new String[] {"@仙人：你与我有缘。"}, SHOW, STOP,
                s(7, 0, 0, dialog(0)), s(7, 0, 12, quest(16)), s(7, 0, 13, questEvent(3, 0))));
    }

    void arena() throws IOException {
        int[] units = new int[26];
        int[] fighters = {T_PLAYER, T_RECRUIT1, T_RECRUIT2, T_RECRUIT3, T_ENEMY6, T_ENEMY7,
            T_ESCORT12, T_ESCORT13};
        for (int i = 0; i < units.length; i++) {
            // The eight fighters come first, T_PLAYER fills entries 8 to 19 and T_EFFECT fills 20
            // to 25.
            units[i] = i < fighters.length ? fighters[i] : i >= 20 ? T_EFFECT : T_PLAYER;
        }
        // An 8 by 10 field of grass with no texts, scripts, objects or units; the null texts and
        // scripts are written as empty arrays.
        map("战场3", MAP_IMAGES, null, null, new int[] {T_TREE}, units,
            grid("11111111", "11111111", "11111111", "11111111", "11111111", "11111111",
                "11111111", "11111111", "11111111", "11111111"),
            null);
    }

    /**
     * Each image becomes a solid-colour PNG, written as an unsigned-short byte count followed by
     * the PNG bytes in IMAGES order, so image i is the i-th record here.
     */
    byte[] images() throws IOException {
        ByteArrayOutputStream imgs = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(imgs);
        for (int[] im : IMAGES) {
            BufferedImage b = new BufferedImage(im[1], im[2], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < im[2]; y++) {
                for (int x = 0; x < im[1]; x++) {
                    b.setRGB(x, y, im[0]);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(b, "png", png);
            d.writeShort(png.size());
            png.writeTo(d);
        }
        return imgs.toByteArray();
    }

    int[] imageOffsets(byte[] imgs) {
        int[] offsets = new int[IMAGES.length];
        int at = 0;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = at;
            // Reads each two-byte big-endian length back to step over its PNG, so offsets[i] is
            // where image i's length prefix starts. With a first PNG of n bytes, offsets[1] is n +
            // 2.
            at += 2 + ((imgs[at] & 0xff) << 8 | imgs[at + 1] & 0xff);
        }
        return offsets;
    }

    byte[] data(int[] imageOffsets) throws IOException {
        // Everything after the tables, with offsets from its own start; the header is added last.
        int[] records = new int[4];
        // There are six sprite sets and one offset for each map number from 0 to 44.
        int[] sets = new int[6];
        int[] maps = new int[45];
        // out is still empty here, so every out.size() taken below is an offset from the start of
        // the body.
        out.writeUTF("");
        array(STRINGS, 0);
        array(GLOBAL_SCRIPTS, 1);
        out.writeShort(SPRITES.length);
        for (int[] sp : SPRITES) {
            // x and y are biased by 2048 into twelve bits, width and height take twelve bits each
            // and the transform sits in the top byte. The menu bar {16, 0, 0, 100, 16, 0} gives
            // 276826112 and 409616.
            out.writeInt(sp[0] << 24 | (sp[1] + 2048) << 12 | (sp[2] + 2048));
            out.writeInt(sp[5] << 24 | sp[3] << 12 | sp[4]);
        }
        out.writeShort(GROUPS.length);
        for (int[] g : GROUPS) {
            array(g, 1);
        }
        // writeByte limits the type count to 255.
        out.writeByte(TYPE_FLAGS.length);
        for (int i = 0; i < TYPE_FLAGS.length; i++) {
            out.writeInt(TYPE_FLAGS[i]);
            out.writeByte(TYPE_ROWS[i].length);
            for (int[] row : TYPE_ROWS[i]) {
                array(row, 1);
            }
        }
        // Each offset is taken just before its section is written.
        records[0] = out.size();
        items();
        records[1] = out.size();
        unitTypes();
        records[2] = out.size();
        skills();
        records[3] = out.size();
        quests();
        sets[0] = out.size();
        spriteSet(new short[] {0}, new int[] {part(S_SPLASH, 0, 0)});
        sets[1] = out.size();
        spriteSet(new short[] {1, 16}, new int[] {group(G_MENU)});
        sets[2] = out.size();
        spriteSet(new short[] {2, 5}, new int[] {group(G_PANEL), group(G_MARKS), group(G_ARROWS),
            part(S_MARK, 0, 0), part(S_CORNER, 0, 0), part(S_CURSOR, 0, 0), part(S_EFFECT_SMALL, 0, 0),
            part(S_TARGET, 0, 0)});
        sets[3] = out.size();
        spriteSet(new short[] {3}, new int[] {part(S_HELP, 0, 0)});
        sets[4] = out.size();
        spriteSet(new short[] {4}, new int[] {part(S_EXIT, 0, 0)});
        sets[5] = out.size();
        // The first five cursor frames line up with the menu bars at y -40, -20, 0, 20 and 40. The
        // last three sit at y 0 with x -72, -68 and -64.
        int[] cursor = new int[8];
        for (int i = 0; i < 5; i++) {
            cursor[i] = part(S_CURSOR, -60, -40 + 20 * i);
        }
        for (int i = 5; i < 8; i++) {
            cursor[i] = part(S_CURSOR, -72 + 4 * (i - 5), 0);
        }
        spriteSet(new short[] {5}, cursor);
        int village = out.size();
        village();
        int hill = out.size();
        hill();
        int arena = out.size();
        arena();
        for (int i = 0; i < maps.length; i++) {
            // Every map number points at the village data except HILL and 41 to 44, which share
            // the arena data, so no number is left without an offset.
            maps[i] = i == HILL ? hill : i >= 41 ? arena : village;
        }
        byte[] body = bytes.toByteArray();

        int[][] tables = {null, records, null, imageOffsets, sets, maps};
        // The header holds one int plus, for each table, a two-byte length and four bytes per
        // entry: 4 + 2 + 18 + 2 + 70 + 26 + 182 = 304, which is added to each body offset.
        int head = 4;
        for (int[] t : tables) {
            head += 2 + (t == null ? 0 : 4 * t.length);
        }
        // Resetting drops the body from the buffer. It was copied into body above and is appended
        // after the header.
        bytes.reset();
        // The top byte holds the table count, 6.
        out.writeInt(tables.length << 24);
        for (int[] t : tables) {
            // Image offsets point into resimg.png rather than this file, so they stay unshifted.
            if (t != null && t != imageOffsets) {
                for (int i = 0; i < t.length; i++) {
                    t[i] += head;
                }
            }
            array(t, 1);
        }
        out.write(body);
        return bytes.toByteArray();
    }

    /**
     * A motif of four quarter notes, repeated for ten minutes at the default tempo: MicroEmulator
     * closes a MIDI player at the end of its track, after which the game cannot change tracks.
     */
    static void midi(File file, int... notes) throws Exception {
        // Four ticks per quarter note, and each note sounds for four ticks. So 300 repeats of four
        // notes make 1200 quarters, 600 seconds at the default 120 beats per minute.
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track track = seq.createTrack();
        long t = 0;
        for (int repeat = 0; repeat < 300; repeat++) {
            for (int n : notes) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, n, 80), t));
                t += 4;
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, n, 0), t));
            }
        }
        // Type 0 writes the single track as a standard MIDI file.
        MidiSystem.write(seq, 0, file);
    }

    public static void main(String[] args) throws Exception {
        // args[0] is required; without it this throws ArrayIndexOutOfBoundsException.
        File dir = new File(args[0]);
        dir.mkdirs();
        ResGen gen = new ResGen();
        // The images go first because data() needs their offsets inside resimg.png.
        byte[] imgs = gen.images();
        try (FileOutputStream f = new FileOutputStream(new File(dir, "resimg.png"))) {
            f.write(imgs);
        }
        byte[] data = gen.data(gen.imageOffsets(imgs));
        try (FileOutputStream f = new FileOutputStream(new File(dir, "res.png"))) {
            f.write(data);
        }
        midi(new File(dir, "0.mid"), 48, 52, 55, 60);
        midi(new File(dir, "1.mid"), 60, 64, 67, 72);
        midi(new File(dir, "2.mid"), 57, 60, 64, 69);
        midi(new File(dir, "3.mid"), 62, 65, 69, 74);
    }
}
