/*
 * Calls map-side rules directly on a running game hidden by hideNotify: money and item counts,
 * equipping, experience and levels, menu keys, quest progress, the script runner, collision lookup
 * and item lists. shows() runs a call that may show messages on its own thread and closes each
 * message with SELECT. It returns the texts followed by the call's result or exception, so one
 * toString comparison checks the whole sequence. The tests share one world and player, and some
 * leave item counts, stats or world.menu changed for the tests after them.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the map jobs, on a running game that the phone has covered (hideNotify). */
public class MapRulesTest {

    static Battle world;
    static ShopScreen player;

    /**
     * Lets shows take lambdas that return a value and may throw a checked exception.
     */
    interface Call {
        Object run() throws Exception;
    }

    @BeforeClass
    public static void coveredGame() throws Exception {
        newGame();
        world = model();
        player = world.player;
        canvas.hideNotify();
        Thread.sleep(200);
    }

    /** Runs a call on a thread of its own, closing each message it shows; returns the messages and the result. */
    static Vector shows(Call call) throws Exception {
        Vector seen = new Vector();
        Object[] result = new Object[1];
        // An exception is kept as the result, so it appears as the last element instead of being
        // lost on the other thread.
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.run();
            } catch (Exception e) {
                result[0] = e;
            }
        });
        thread.start();
        // Messages are polled every 20 ms while the call runs; result[0] is read only after the
        // thread has ended.
        while (thread.isAlive()) {
            String text = message();
            if (text != null) {
                seen.addElement(text);
                answer(text, SELECT);
            }
            Thread.sleep(20);
        }
        seen.addElement(result[0]);
        return seen;
    }

    @Test
    public void addItemCountsMoneyAndStacks() throws Exception {
        player.money = 0;
        // Item 63 is money. Adding 50 shows a message, taking 60 of 50 fails, and taking 50
        // empties it.
        assertEquals("[得到50金钱, true]", shows(() -> player.addItem(63, 50, false)).toString());
        assertFalse(player.addItem(63, -60, false));
        assertTrue(player.addItem(63, -50, false));
        assertEquals(0, player.money);
        // Stacks cap at 99. 95 + 10 stops at 99 and still succeeds, adding 1 to 99 fails, taking
        // 100 fails, and taking all 99 works.
        player.itemCounts[0] = 95;
        assertEquals("[得到10个药草, true]", shows(() -> player.addItem(0, 10, false)).toString());
        assertEquals(99, player.itemCounts[0]);
        assertFalse(player.addItem(0, 1, false));
        assertFalse(player.addItem(0, -100, false));
        assertEquals(99, player.itemCounts[0]);
        assertTrue(player.addItem(0, -99, false));
        assertEquals(0, player.itemCounts[0]);
    }

    @Test
    public void equipFillsSlotsByKindAndRefusesOthers() throws Exception {
        Actor tiger = new Actor(world, 0, 0);
        tiger.type = 1;
        // recalcStats sets the base attack before the sword's +5 is measured.
        tiger.recalcStats();
        short attack = tiger.maxStats[2];
        player.itemCounts[1] = 2;
        assertEquals("[true]", shows(() -> tiger.equip(1)).toString());
        assertEquals(1, tiger.equipped[0]);
        assertEquals(attack + 5, tiger.maxStats[2]);
        // The same slot again: the first sword comes back and its bonus goes.
        assertEquals("[true]", shows(() -> tiger.equip(1)).toString());
        // Two equips use two swords and the first one comes back: 2 - 1 - 1 + 1 = 1 left.
        assertEquals(1, player.itemCounts[1]);
        assertEquals(attack + 5, tiger.maxStats[2]);
        player.itemCounts[2] = 1;
        player.itemCounts[5] = 1;
        assertEquals("[true]", shows(() -> tiger.equip(2)).toString());
        // Item 2 goes to slot 1 and item 5 to slot 2.
        assertEquals(2, tiger.equipped[1]);
        assertEquals("[true]", shows(() -> tiger.equip(5)).toString());
        assertEquals(5, tiger.equipped[2]);
        // The amulet is for unit type 1 only; the staff is of kind 2; kind 4 is barred for kind 1.
        player.itemCounts[5] = 1;
        player.itemCounts[6] = 1;
        assertEquals("[不能装备, false]", shows(() -> player.equip(5)).toString());
        assertEquals("[不能装备, false]", shows(() -> tiger.equip(6)).toString());
        // Field 1 of item 2 is written as 4 so that this sword becomes barred, and it is written
        // as 5 again below, before the later checks.
        canvas.accessField(world.tables[0], 2, 1, 4, null, true);
        player.itemCounts[2] = 1;
        assertEquals("[不能装备, false]", shows(() -> tiger.equip(2)).toString());
        canvas.accessField(world.tables[0], 2, 1, 5, null, true);
        // Nothing owned, nothing worn.
        player.itemCounts[1] = 0;
        // When the item is not owned, equip gives false with no message.
        assertEquals("[false]", shows(() -> player.equip(1)).toString());
        // A worn herb gave nothing, so the sword that replaces it takes nothing off.
        player.itemCounts[0] = 1;
        player.itemCounts[1] = 1;
        assertEquals("[true]", shows(() -> tiger.equip(0)).toString());
        short hp = tiger.hp;
        assertEquals("[true]", shows(() -> tiger.equip(1)).toString());
        assertEquals(hp, tiger.hp);
    }

    @Test
    public void experienceThresholdsGrowLikeFibonacci() throws Exception {
        Actor tiger = new Actor(world, 0, 0);
        tiger.type = 1;
        tiger.recalcStats();
        tiger.addExp(100);
        // 100 exp is not enough for level 1. Traced: level 1 needs more than 100 (101 leaves 1),
        // level 2 more than 100 (451 leaves 351), level 3 more than 200 (reached at 201), and
        // level 4 more than 300 (300 falls short): 100, 100, 200, 300.
        assertEquals(0, tiger.level);
        assertEquals("[阿虎升级了, 学会雷暴, null]", shows(() -> {
            tiger.addExp(1);
            return null;
        }).toString());
        assertEquals(1, tiger.level);
        assertEquals(1, tiger.exp);
        // At most one level a call, the rest carries over.
        shows(() -> {
            tiger.addExp(450);
            return null;
        });
        assertEquals(2, tiger.level);
        assertEquals(351, tiger.exp);
        tiger.addExp(-151);
        tiger.addExp(0);
        assertEquals(2, tiger.level);
        shows(() -> {
            tiger.addExp(1);
            return null;
        });
        assertEquals(3, tiger.level);
        tiger.exp = 0;
        tiger.addExp(300);
        assertEquals(3, tiger.level);
    }

    @Test
    public void menuKeysWrapSkipDisabledRowsAndGoBack() throws Exception {
        Menu parent = new Menu(new String[] {"a", "b"}, world, (byte) 0);
        Menu child = new Menu(new String[] {"x", "-", "y"}, world, (byte) 0);
        // A second setFlags argument of -1 makes row 1 unselectable, and getType(1) reads it back.
        // The fourth argument, 3 on row 2, is what getLevel returns.
        child.setFlags(0, 0, 0, 0, 0);
        child.setFlags(1, -1, 0, 0, 0);
        child.setFlags(2, 1, 0, 3, 0);
        parent.setChild(0, child);
        world.menu = parent;
        parent.layout();
        // SELECT on a row with a child returns false and makes the child world.menu.
        assertFalse(parent.handleInput(SELECT));
        assertSame(child, world.menu);
        child.handleInput(DOWN);
        // DOWN from row 0 jumps the divider to row 2, and DOWN again wraps to 0.
        assertEquals(2, child.cursor);
        child.handleInput(DOWN);
        assertEquals(0, child.cursor);
        child.handleInput(UP);
        assertEquals(2, child.cursor);
        assertEquals(-1, child.getType(1));
        assertEquals(3, child.getLevel(2));
        // A row with no child ends input with inSubmenu set; back returns to the parent.
        assertTrue(child.handleInput(SELECT));
        assertTrue(child.inSubmenu);
        // Going back from the child returns false and restores the parent. Back at the root
        // returns true, and 7 then leaves world.menu null.
        assertFalse(child.handleInput(SOFT_RIGHT));
        assertSame(parent, world.menu);
        assertTrue(parent.handleInput(SOFT_RIGHT));
        assertTrue(parent.handleInput(GameMenuTest.SEVEN));
        assertNull(world.menu);
        // With no row to choose, the cursor stays.
        Menu rule = new Menu(new String[] {"-", "-"}, world, (byte) 0);
        rule.setFlags(0, -1, 0, 0, 0);
        rule.setFlags(1, -1, 0, 0, 0);
        world.menu = rule;
        rule.layout();
        assertFalse(rule.handleInput(DOWN));
        assertFalse(rule.handleInput(UP));
        assertEquals(0, rule.cursor);
    }

    @Test
    public void questCompletesOnce() throws Exception {
        Quest visit = new Quest(world, (byte) 2);
        world.tasks.addElement(visit);
        // This quest advances only on (0, 20): (0, 19) and (1, 20) are ignored. The matching call
        // shows its message, returns true and removes the quest from world.tasks, and a repeat
        // gives false.
        assertFalse(visit.advance(0, 19));
        assertFalse(visit.advance(1, 20));
        Vector seen = shows(() -> visit.advance(0, 20));
        assertEquals("探望完成", seen.elementAt(0));
        assertEquals(Boolean.TRUE, seen.lastElement());
        assertFalse(world.tasks.contains(visit));
        assertFalse(visit.advance(0, 20));
        // After completion the full text shows the count as 1/1.
        assertEquals("  任务描述:去后山看望樵夫。\n\n  完成情况:寻找村民  1/1", visit.getFullText());
    }

    @Test
    public void scriptsRunByTriggerAndCondition() {
        int speed = player.maxStats[4];
        int always = 8 << 28 | 7 << 20 | 4 << 14 | 1;
        int onCond1Is2 = 8 << 28 | 2 << 24 | 7 << 20 | 4 << 14 | 10;
        int onCond2Is3 = 8 << 28 | 1 << 27 | 3 << 24 | 7 << 20 | 4 << 14 | 100;
        // The three words differ only in bits 24 to 27 and in amounts of 1, 10 and 100, under
        // trigger 8. Traced: (1, 1) runs the first, +1; (2, 1) the first and second, +11 for 12;
        // (1, 3) the first and third, +101 for 113.
        int[] script = {always, onCond1Is2, onCond2Is3};
        world.runScript(script, 8, 1, 1, null, null);
        assertEquals(speed + 1, player.maxStats[4]);
        world.runScript(script, 8, 2, 1, null, null);
        assertEquals(speed + 12, player.maxStats[4]);
        world.runScript(script, 8, 1, 3, null, null);
        assertEquals(speed + 113, player.maxStats[4]);
        // Another trigger, or a first condition of 7, runs nothing.
        world.runScript(script, 9, 2, 3, null, null);
        world.runScript(script, 8, 7, 3, null, null);
        assertEquals(speed + 113, player.maxStats[4]);
        // A map change runs the map's trigger 1 scripts once, then play starts.
        int[] mapScripts = world.triggers[0];
        // The temporary trigger-1 script adds 1, taking speed + 113 to speed + 114; the map's own
        // scripts are put back before the asserts.
        world.triggers[0] = new int[] {1 << 28 | 7 << 20 | 4 << 14 | 1};
        world.pendingLoad = true;
        // With pendingLoad and bitField(0, 1) set, updateGame runs the load. bitField(0, 0) then
        // reads 4, the value GameMenuTest waits for as play.
        world.bitField(0, 1, true);
        world.updateGame(0);
        world.triggers[0] = mapScripts;
        assertEquals(speed + 114, player.maxStats[4]);
        assertEquals(4, world.bitField(0, 0, false));
    }

    @Test
    public void findBlockerBlocksByFloorQuartersObjectsAndUnits() throws Exception {
        // Pixel positions are cell * 24 + 12 on this plain grid; the player's half size is 10.
        assertNull(world.findBlocker(60, 108, 10, 10, player, true));
        // A wall or floor block is reported as the moving unit itself; null means the box is free.
        assertSame(player, world.findBlocker(60, 28, 10, 10, player, true));
        assertSame(player, world.findBlocker(84, 140, 10, 10, player, true));
        assertNull(world.findBlocker(84, 136, 10, 10, player, true));
        assertSame(player, world.findBlocker(132, 80, 10, 10, player, true));
        // The map unit blocks at (60, 76) but not at (60, 80), 4 pixels lower.
        assertSame(unit(1), world.findBlocker(60, 76, 10, 10, player, true));
        assertNull(world.findBlocker(60, 80, 10, 10, player, true));
        // Another unit is blocked by the player.
        assertSame(player, world.findBlocker(60, 100, 10, 10, unit(1), true));
    }

    @Test
    public void itemListsSplitWornFromUsedUp() {
        // The asserts read indexMap from world.menu, so the item menu is made current before the
        // lists are built.
        world.menu = world.menus[4];
        for (int i = 0; i < player.itemCounts.length; i++) {
            player.itemCounts[i] = 0;
        }
        String[] names = world.menus[4].labels;
        // With nothing owned, the list is the single row 空 with index -1.
        assertArrayEquals(new String[] {"空"}, player.buildItemList(0, names));
        assertEquals(-1, world.menu.indexMap[0]);
        player.itemCounts[0] = 3;
        player.itemCounts[1] = 1;
        player.itemCounts[7] = 2;
        assertArrayEquals(new String[] {"木剑   x1"}, player.buildItemList(0, names));
        assertEquals(1, world.menu.indexMap[0]);
        // List 0 holds only the sword (item 1). List 1 holds the herb and item 7, with its second
        // row mapped to 7.
        assertArrayEquals(new String[] {"药草   x3", "兵书   x2"}, player.buildItemList(1, names));
        assertEquals(7, world.menu.indexMap[1]);
    }
}
