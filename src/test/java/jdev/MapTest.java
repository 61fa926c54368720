package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The map jobs: talking, scripts, items, shop, quests, unit info, team and levels. */
public class MapTest {

    static final int THREE = Canvas.KEY_NUM3;

    static int[] icon() throws Exception {
        return (int[]) field(canvas, "messageIcon");
    }

    static void chief() throws Exception {
        place(2, 3, 2);
        tap(THREE);
        for (String line : new String[] {"我是村长。", "村长好！", "后山有妖怪作乱，", "请帮帮我们。"}) {
            dismiss(line);
        }
        for (int i = 0; i < 3; i++) {
            dismiss("接到一个新任务");
        }
    }

    /** The chest in (7, 2) gives two herbs, two knives, two books, armour, an amulet, a staff and a manual. */
    static void chest() throws Exception {
        place(7, 3, 2);
        tap(THREE);
        for (String got : new String[] {"1个药草", "1个药草", "2个飞刀", "2个医书", "1个布衣", "1个护身符",
            "1个法杖", "1个兵书"}) {
            dismiss(got);
        }
    }

    /** In an open item list: picks the item, the player in the unit dialog, and says yes. */
    static void pick(String item, String question) throws Exception {
        Battle world = model();
        while (!world.menu.filteredLabels[world.menu.cursor].startsWith(item)) {
            tap(DOWN);
        }
        tap(SELECT);
        waitFor("the unit dialog", () -> canvas.panels[2]);
        tap(SELECT);
        answer(question, SELECT);
    }

    @Test
    public void talkShowsTheLinesWithTheirPortraits() throws Exception {
        newGame();
        Battle world = model();
        Actor chief = unit(1);
        place(2, 3, 2);
        tap(THREE);
        waitFor("the first line", () -> message() != null && message().indexOf("我是村长。") >= 0);
        assertSame(chief.lastFrame(), icon());
        dismiss("我是村长。");
        waitFor("the answer", () -> message() != null && message().indexOf("村长好！") >= 0);
        assertSame(world.player.lastFrame(), icon());
        dismiss("村长好！");
        dismiss("后山有妖怪作乱，");
        dismiss("请帮帮我们。");
        for (int i = 0; i < 3; i++) {
            dismiss("接到一个新任务");
        }
        assertEquals(3, world.tasks.size());
        // The chief's slot now runs his second scripts: he asks for a herb, and taking one
        // that the player does not have is refused.
        tap(THREE);
        dismiss("把药草给我一份吧。");
        assertEquals(0, world.player.itemCounts[0]);
    }

    @Test
    public void doorsChangeMapsAndTheHillPlaysItsScene() throws Exception {
        newGame();
        Battle world = model();
        place(7, 4, 1);
        hold(RIGHT, 400);
        dismiss("第一次来到后山。");
        assertEquals(31, world.bitField(2, 0, false));
        assertEquals(36, world.player.pos[0]);
        assertEquals(1, world.player.state[9]);
        // The woodcutter shows, the view locks on him and follows him to the left until he
        // steps into the trigger area of (3, 6).
        Actor walker = unit(3);
        assertTrue(walker.state[7] >= 0);
        assertTrue(world.viewLocked);
        waitFor("the view on the woodcutter", () -> world.viewInfo[6] < 0);
        assertTrue(unit(8).state[7] >= 0);
        dismiss("樵夫：前面的路通了！");
        waitFor("the view to unlock", () -> !world.viewLocked);
        settle();
        assertEquals(5, walker.forcedDirection);
        assertEquals(1, world.tileMap[1][5] & 255);
        assertEquals(2, world.slotByte(31, 4, 0, false));
        // Command 8 hid the rock in (5, 2) and set its slot, so it stays hidden.
        assertEquals(-1, unit(8).state[7]);
        assertEquals(2, world.slotByte(31, 8, 0, false));
        assertTrue(walker.pos[0] < 8 * 24);
        // Back through the door on the left: leaving runs the hill's trigger 3.
        place(1, 4, 3);
        hold(LEFT, 400);
        dismiss("离开后山。");
        waitFor("the village", () -> world.bitField(2, 0, false) == 12 && world.player.pos[0] == 180);
        settle();
        assertEquals(3, world.player.state[9]);
        waitFor("the village's track", () -> canvas.musicId == 1);
        // A second visit to the hill shows no first-visit line, and the woodcutter stands.
        place(7, 4, 1);
        hold(RIGHT, 400);
        waitFor("the hill", () -> world.bitField(2, 0, false) == 31 && world.bitField(0, 0, false) == 4);
        Thread.sleep(500);
        assertNull(message());
        assertTrue(unit(3).state[7] >= 0);
        assertEquals(5, unit(3).forcedDirection);
        assertEquals(-1, unit(8).state[7]);
        assertEquals(2, canvas.musicId);
    }

    @Test
    public void questionWithACost() throws Exception {
        newGame();
        Battle world = model();
        place(5, 4, 1);
        tap(THREE);
        dismiss("那就算了。");
        world.player.itemCounts[0] = 1;
        short attack = world.player.maxStats[2];
        tap(THREE);
        answer("给我一份药草", SELECT);
        dismiss("多谢！");
        assertEquals(0, world.player.itemCounts[0]);
        assertEquals(attack + 5, world.player.maxStats[2]);
        world.player.itemCounts[0] = 1;
        tap(THREE);
        answer("给我一份药草", SOFT_RIGHT);
        dismiss("那就算了。");
        assertEquals(1, world.player.itemCounts[0]);
    }

    @Test
    public void itemsAreWornAndUsed() throws Exception {
        newGame();
        Battle world = model();
        ShopScreen player = world.player;
        // With nothing owned the item list shows 空.
        menu(0, 0);
        assertArrayEquals(new String[] {"空"}, world.menu.filteredLabels);
        tap(SOFT_RIGHT);
        tap(GameMenuTest.SEVEN);
        chest();
        // Worn items: 布衣, 护身符, 法杖; used-up items: 药草, 飞刀, 医书, 兵书.
        menu(0, 0);
        assertEquals(3, world.menu.filteredLabels.length);
        assertEquals("布衣   x1", world.menu.filteredLabels[0]);
        // The text names the stat that wearing it raises: 防御, maxStats[3].
        short defence = player.maxStats[3];
        pick("布衣", "装备:防御+3，");
        waitFor("the armour on", () -> player.equipped[1] == 2);
        assertEquals(defence + 3, player.maxStats[3]);
        assertEquals(0, player.itemCounts[2]);
        // The staff is for another kind, the amulet for another unit type.
        tap(SELECT);
        pick("法杖", "剑士,术士专用");
        dismiss("不能装备");
        tap(SELECT);
        pick("护身符", "阿虎专用");
        dismiss("不能装备");
        assertEquals(1, player.itemCounts[5]);
        tap(DOWN);
        tap(SELECT);
        assertEquals(4, world.menu.filteredLabels.length);
        player.hp = 10;
        pick("药草", "使用:生命+50，");
        waitFor("the herb used", () -> player.hp == 60);
        // The knife has a battle effect; the book teaches 治疗, and a second one gives itself back.
        tap(DOWN);
        tap(SELECT);
        pick("飞刀", "对目标造成30点伤害");
        dismiss("现在不能使用");
        tap(DOWN);
        tap(SELECT);
        pick("医书", "学会治疗");
        dismiss("学会治疗");
        assertEquals(1, player.learned[2]);
        assertEquals(1, player.itemCounts[4]);
        tap(DOWN);
        tap(SELECT);
        pick("医书", "学会治疗");
        dismiss("已经学会了治疗");
        assertEquals(1, player.itemCounts[4]);
        tap(GameMenuTest.SEVEN);
        // The skills menu lists what was learnt.
        menu(0, 2);
        assertArrayEquals(new String[] {"火球", "治疗"}, world.menu.filteredLabels);
    }

    @Test
    public void shopSellsForMoney() throws Exception {
        newGame();
        Battle world = model();
        place(4, 3, 2);
        tap(THREE);
        dismiss("欢迎光临！");
        waitFor("the shop", () -> canvas.panels[0]);
        assertArrayEquals(new String[] {"价格", "拥有"}, canvas.columnNames);
        assertArrayEquals(new String[] {"药草", "木剑", "布衣"}, canvas.rowNames);
        assertEquals("20", canvas.cells[0][0]);
        tap(SELECT);
        answer("是否购买", SELECT);
        dismiss("钱不够");
        world.player.money = 100;
        tap(DOWN);
        tap(SELECT);
        answer("是否购买", SELECT);
        dismiss("得到1个木剑");
        assertEquals(50, world.player.money);
        assertEquals(1, world.player.itemCounts[1]);
        assertEquals("1", canvas.cells[1][1]);
        tap(SOFT_RIGHT);
        waitFor("the shop to close", () -> !canvas.panels[0]);
    }

    @Test
    public void questsProgressCompleteAndLevelUp() throws Exception {
        newGame();
        Battle world = model();
        ShopScreen player = world.player;
        menu(1, 1);
        dismiss("没有任务");
        tap(GameMenuTest.SEVEN);
        chief();
        // The quest log moves between the quests.
        menu(1, 1);
        waitFor("the quest log", () -> canvas.panels[1]);
        assertEquals(0, canvas.questIndex);
        tap(RIGHT);
        assertEquals(1, canvas.questIndex);
        tap(LEFT);
        tap(LEFT);
        assertEquals(2, canvas.questIndex);
        assertTrue(((Quest) world.tasks.elementAt(0)).getFullText().indexOf("药草收集  0/2") >= 0);
        tap(SELECT);
        waitFor("the log to close", () -> !canvas.panels[1]);
        tap(GameMenuTest.SEVEN);
        // Two herbs from the chest complete 采药: experience, a level, a skill and money.
        short maxHp = player.maxStats[0];
        place(7, 3, 2);
        tap(THREE);
        dismiss("1个药草");
        dismiss("1个药草");
        dismiss("采药完成");
        dismiss("得到200经验");
        dismiss("小猫升级了");
        dismiss("学会雷暴");
        dismiss("得到100金钱");
        assertEquals(1, player.level);
        assertEquals(100, player.exp);
        assertEquals(1, player.learned[1]);
        assertEquals(maxHp + 6, player.maxStats[0]);
        assertEquals(player.maxStats[0], player.hp);
        assertEquals(100, player.money);
        assertEquals(2, world.tasks.size());
        for (String got : new String[] {"2个飞刀", "2个医书", "1个布衣", "1个护身符", "1个法杖", "1个兵书"}) {
            dismiss(got);
        }
        // The woodcutter reports 探望 through command 13.
        toHill();
        Actor walker = unit(3);
        world.gridPosition(5, 6, walker.pos);
        place(6, 6, 3);
        tap(THREE);
        dismiss("多谢你来看我。");
        dismiss("探望完成");
        dismiss("得到100经验");
        dismiss("小猫升级了");
        dismiss("得到50金钱");
        assertEquals(1, world.tasks.size());
        assertEquals(2, player.level);
        // The hermit's quest 16 ends the game.
        place(2, 6, 0);
        tap(THREE);
        dismiss("你与我有缘。");
        dismiss("接到一个新任务");
        dismiss("仙缘完成");
        dismiss("经验");
        dismiss("金钱");
        dismiss("恭喜通关！");
        waitFor("the main menu", () -> canvas.state == 100);
    }

    @Test
    public void teamJoinsLeavesAndComesBack() throws Exception {
        newGame();
        Battle world = model();
        place(2, 5, 0);
        tap(THREE);
        dismiss("阿虎愿意同行！");
        dismiss("阿虎加入队伍");
        assertEquals(-1, unit(6).state[7]);
        place(5, 5, 0);
        tap(THREE);
        dismiss("青鸟愿意同行！");
        dismiss("青鸟加入队伍");
        assertEquals(3, world.team.size());
        Actor tiger = (Actor) world.team.elementAt(1);
        tiger.exp = 42;
        // Unit info shows the team, and left and right move through it.
        menu(1, 0);
        waitFor("unit info", () -> canvas.panels[2]);
        assertEquals(17, canvas.itemNames.length);
        assertEquals(0, canvas.selectedType);
        tap(RIGHT);
        waitFor("阿虎", () -> canvas.selectedType == 1);
        assertEquals("42", canvas.itemPrices[1]);
        tap(RIGHT);
        tap(RIGHT);
        waitFor("the player again", () -> canvas.selectedType == 0);
        tap(LEFT);
        waitFor("青鸟", () -> canvas.selectedType == 2);
        tap(SOFT_RIGHT);
        waitFor("unit info to close", () -> !canvas.panels[2]);
        tap(GameMenuTest.SEVEN);
        // On the hill 石头 finds the team full; 阿虎 leaves.
        toHill();
        place(2, 3, 2);
        tap(THREE);
        dismiss("石头愿意同行！");
        dismiss("你的队伍满了");
        waitFor("the choice", () -> canvas.panels[2]);
        tap(SELECT);
        answer("是否让阿虎离开?", SELECT);
        dismiss("阿虎：后会有期。");
        assertEquals(3, world.team.size());
        assertSame(tiger, world.reserveUnits[1]);
        assertEquals(2, world.slotByte(12, 6, 0, false));
        // Back in the village 阿虎 waits, and comes back as he was.
        place(1, 4, 3);
        hold(LEFT, 400);
        dismiss("离开后山。");
        waitFor("the village", () -> world.bitField(2, 0, false) == 12);
        settle();
        waitFor("阿虎 to show", () -> unit(6).state[7] >= 0);
        place(2, 5, 0);
        // Nobody sent away: 阿虎 keeps waiting.
        tap(THREE);
        dismiss("阿虎愿意同行！");
        dismiss("你的队伍满了");
        waitFor("the choice", () -> canvas.panels[2]);
        tap(SELECT);
        answer("是否让青鸟离开?", SOFT_RIGHT);
        assertSame(tiger, world.reserveUnits[1]);
        tap(THREE);
        dismiss("阿虎愿意同行！");
        dismiss("你的队伍满了");
        waitFor("the choice", () -> canvas.panels[2]);
        tap(SELECT);
        answer("是否让青鸟离开?", SELECT);
        dismiss("青鸟：我先走了。");
        assertTrue(world.team.contains(tiger));
        assertEquals(42, tiger.exp);
    }
}
