/*
 * Drives Battle's rule methods directly, without key presses. The class setup starts a game and
 * hides the canvas. It then swaps Battle's private rng field, by reflection, for a Random whose
 * nextInt returns 10, and loads map 44 into the shared world. Before each test, emptySides clears
 * every unit list and sets inBattle. The tests build units with unit() and call calcDamage,
 * selectNextUnit, nextActiveUnit and takeTurn, asserting the exact numbers the fixed draw makes
 * repeatable. Because world is static, each test relies on emptySides having run first.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the battle jobs, on a covered game (hideNotify) whose world holds the battle
 * field and units set up by each test. Every random draw gives 10: no dodge, a factor of 100 %.
 */
public class BattleRulesTest {

    /**
     * Set once in coveredBattleField; between tests only the fields that emptySides clears are
     * reset.
     */
    static Battle world;

    @BeforeClass
    public static void coveredBattleField() throws Exception {
        newGame();
        world = model();
        // The pause after hideNotify gives the game thread time to see the covering before the
        // world is changed under it.
        canvas.hideNotify();
        Thread.sleep(200);
        // rng is private, so reflection is needed. Only nextInt() is overridden, so any other
        // Random method the battle calls still draws real random values.
        Field rng = Battle.class.getDeclaredField("rng");
        rng.setAccessible(true);
        rng.set(world, new Random() {
            public int nextInt() {
                return 10;
            }
        });
        // 44 is the same map number that BattleTest reads from bitField(2, 0) once a fight has
        // begun.
        canvas.loadMap(44, world, true);
    }

    @Before
    public void emptySides() {
        // inBattle is set back to true for every test because the turn test ends the battle, and
        // selectNextUnit checks for that ending.
        world.inBattle = true;
        world.units.removeAllElements();
        world.drawList.removeAllElements();
        world.unitLists[0].removeAllElements();
        world.unitLists[1].removeAllElements();
        world.activeUnit = null;
    }

    /** A unit of the given side with stats 0 max hp, 1 max mp, 2 attack, 3 defence, 4 speed, 5 magic. */
    static Actor unit(int camp, int... stats) {
        Actor a = new Actor(world, 0, 0);
        a.camp = (byte) camp;
        for (int i = 0; i < stats.length; i++) {
            a.maxStats[i] = (short) stats[i];
        }
        // hp and mp start full from the stats just written. Stats not given keep whatever Actor's
        // constructor left.
        a.hp = a.maxStats[0];
        a.mp = a.maxStats[1];
        // The team gets animation frames 0, the same frames BattleTest finds on the player; the
        // enemy side gets 12.
        a.frames = world.findAnimFrames(camp == 0 ? 0 : 12);
        // state[7] is 1 and selectedSkill and pendingItem are -1, so no skill or item is chosen.
        // Tests that call takeTurn set state[7] to 0 first, and it is back at 1 afterwards.
        a.state[7] = 1;
        a.selectedSkill = -1;
        a.pendingItem = -1;
        // The unit goes both into its side's list and into the shared units list, so selection and
        // targeting both see it.
        world.unitLists[camp].addElement(a);
        world.units.addElement(a);
        return a;
    }

    @Test
    public void damageByAttackDefenceMagicAndDefending() {
        Actor attacker = unit(0, 100, 50, 60, 30, 20, 30);
        attacker.level = 2;
        Actor defender = unit(1, 100, 50, 40, 30, 20, 20);
        // With kind 0, first arguments of 10, 0 and -100 give 47, 42 and 0, so a low enough power
        // floors the damage at 0 rather than going negative.
        assertEquals(47, world.calcDamage(10, 0, attacker, defender));
        assertEquals(42, world.calcDamage(0, 0, attacker, defender));
        assertEquals(0, world.calcDamage(-100, 0, attacker, defender));
        // Kind 1 with power 20 gives 50, while kind 2 with the same power gives 0.
        assertEquals(50, world.calcDamage(20, 1, attacker, defender));
        assertEquals(0, world.calcDamage(20, 2, attacker, defender));
        // slot -1 is what defending leaves (see BattleTest). It cuts the same blow from 42 to 29,
        // and slot is restored to 0 for the checks that follow.
        defender.slot = -1;
        assertEquals(29, world.calcDamage(0, 0, attacker, defender));
        defender.slot = 0;
        // A fast defender dodges a blow; a weak caster misses.
        defender.maxStats[4] = 200;
        assertEquals(0, world.calcDamage(10, 0, attacker, defender));
        attacker.maxStats[5] = 2;
        assertEquals(0, world.calcDamage(20, 1, attacker, defender));
    }

    @Test
    public void turnsGoThroughTheTeamThenTheEnemiesThenBackToInput() {
        Actor a0 = unit(0, 100);
        Actor a1 = unit(0, 100);
        Actor e0 = unit(1, 100);
        Actor e1 = unit(1, 100);
        // Status 2 starts with a count of 5. The asserts show the count stays at 5 through the
        // enemies' turns and drops to 4 only once the round wraps back to input.
        a1.addStatus(2, 5);
        // inputEnabled false with a0 active stands for the team's commands being played out.
        world.inputEnabled = false;
        world.activeUnit = a0;
        world.selectNextUnit();
        assertSame(a1, world.activeUnit);
        world.selectNextUnit();
        assertSame(e0, world.activeUnit);
        world.selectNextUnit();
        assertSame(e1, world.activeUnit);
        assertEquals(5, a1.statuses[2][1]);
        world.selectNextUnit();
        // After e1 no unit is left to act, so activeUnit becomes null and input opens for the next
        // round.
        assertNull(world.activeUnit);
        assertTrue(world.inputEnabled);
        assertEquals(4, a1.statuses[2][1]);
        // With no enemy left the battle ends.
        world.unitLists[1].removeAllElements();
        world.activeUnit = a0;
        world.selectNextUnit();
        assertFalse(world.inBattle);
    }

    @Test
    public void choosingSkipsFallenMembers() {
        unit(0, 100);
        Actor fallen = unit(0, 100);
        unit(0, 100);
        fallen.hp = 0;
        // While commands are chosen, nextActiveUnit steps selectedIndex over members with hp 0.
        // From 0 it lands on 2; from the last member it wraps to 0 and closes input.
        world.inputEnabled = true;
        world.selectedIndex = 0;
        world.nextActiveUnit();
        assertEquals(2, world.selectedIndex);
        assertTrue(world.inputEnabled);
        world.nextActiveUnit();
        assertEquals(0, world.selectedIndex);
        assertFalse(world.inputEnabled);
        // A fallen last member ends the choosing too.
        world.unitLists[0].removeElementAt(2);
        world.inputEnabled = true;
        world.selectedIndex = 0;
        world.nextActiveUnit();
        assertEquals(0, world.selectedIndex);
        assertFalse(world.inputEnabled);
    }

    @Test
    public void enemiesUseTheirBestSkillOnTheWeakestElseStrike() {
        Actor strong = unit(0, 100, 0, 20, 10, 10, 10);
        Actor weak = unit(0, 100, 0, 20, 10, 10, 10);
        weak.hp = 80;
        Actor enemy = unit(1, 100, 40, 20, 10, 10, 30);
        // Two skills are learnt. The asserts show the one used lands in slot 1 on group 0, the
        // team side, and costs 5 mp (40 to 35).
        enemy.learned[0] = 1;
        enemy.learned[5] = 1;
        enemy.state[7] = 0;
        enemy.takeTurn();
        // 火球 costs 10 and 毒牙 5; the highest learnt skill that fits is 毒牙.
        assertEquals(1, enemy.slot);
        assertEquals(0, enemy.group);
        assertEquals(35, enemy.mp);
        // 毒牙 is magic: 10 + (30 - 10) / 3 + 25.
        assertEquals(80 - 41, weak.hp);
        // Only the member with lower hp was hit; the one at full hp is untouched.
        assertEquals(100, strong.hp);
        // selectedSkill is -1 again after the turn.
        assertEquals(-1, enemy.selectedSkill);
        // Without mp for a skill it strikes, stepping onto the weakest.
        enemy.mp = 0;
        enemy.state[7] = 0;
        weak.state[4] = 0;
        enemy.takeTurn();
        // A strike: (20 - 10) / 2 + 25.
        assertEquals(39 - 30, weak.hp);
        // The striker ends on its target's x position, and state[7] is back to 1.
        assertEquals(weak.pos[0], enemy.pos[0]);
        assertEquals(1, enemy.state[7]);
        // 雷暴 hits the whole team for one charge of its 20 mp: 15 + (30 - 10) / 3 + 25 each.
        Actor storm = unit(1, 100, 45, 20, 10, 10, 30);
        storm.learned[1] = 1;
        storm.state[7] = 0;
        storm.takeTurn();
        assertEquals(25, storm.mp);
        assertEquals(100 - 46, strong.hp);
        assertEquals(0, weak.hp);
    }

    @Test
    public void aHerbHealsTheChosenMember() {
        Actor user = unit(0, 100);
        Actor friend = unit(0, 100);
        unit(1, 100);
        friend.hp = 20;
        // pendingItem 0 with slot 1 and group 0 aims the herb at the second team member, which
        // rises from 20 to 70 hp while the user stays at 100.
        user.pendingItem = 0;
        user.slot = 1;
        user.group = 0;
        user.state[7] = 0;
        user.takeTurn();
        assertEquals(70, friend.hp);
        assertEquals(100, user.hp);
    }

    @Test
    public void aWoundedEnemyHealsItself() {
        unit(0, 100, 0, 20, 10, 10, 10);
        Actor enemy = unit(1, 90, 80, 20, 10, 10, 10);
        // With learned[3] and 20 of 90 hp, the enemy aims at its own side (group 1), gains 40 hp
        // and pays 20 mp (80 to 60).
        enemy.learned[3] = 1;
        enemy.hp = 20;
        enemy.state[7] = 0;
        enemy.takeTurn();
        assertEquals(60, enemy.hp);
        assertEquals(1, enemy.group);
        assertEquals(60, enemy.mp);
        // Not below a third of its hp, it fights instead.
        enemy.hp = 30;
        enemy.state[7] = 0;
        enemy.takeTurn();
        // 30 is exactly 90 / 3, so the boundary itself does not heal, and the group chosen is the
        // team's.
        assertEquals(30, enemy.hp);
        assertEquals(0, enemy.group);
    }
}
