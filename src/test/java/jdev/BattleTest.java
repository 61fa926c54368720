/*
 * Plays whole battles through simulated key presses on a running game. fight() starts a new game,
 * gives the player 999 hp and walks to the hill. It then adds task 1 while the canvas is hidden,
 * faces the monster in (7, 4) and waits until the battle takes input. The helpers command, until
 * and roundPlayed choose commands with the arrow keys, close every message that appears, and wait
 * for each round to end. The tests read Battle fields such as keyMode, selecting, cursorUnit, menu
 * and animSprite to check each step. Every test calls fight() itself, so no test depends on
 * another's game.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The battle jobs, from a unit's command 9 on the hill. */
public class BattleTest {

    /**
     * Set by each call of fight() and overwritten by the next.
     */
    static Battle world;
    static ShopScreen player;
    static Actor monster;

    /** New game, through the door to the hill and its scene, then a talk with the 山妖 in (7, 4). */
    static void fight() throws Exception {
        newGame();
        world = model();
        player = world.player;
        // 999 hp keeps the player alive through the enemy turns the tests play; the losing test
        // lowers it to 1.
        player.maxStats[0] = 999;
        player.hp = 999;
        toHill();
        // 除妖 (beat a 山妖), added while the phone covers the game so that only the message polls keys.
        canvas.hideNotify();
        Thread.sleep(200);
        // addTask shows a message that has to be closed before it returns, so it runs on another
        // thread while this one dismisses the message.
        new Thread(() -> world.addTask(1)).start();
        dismiss("接到一个新任务");
        canvas.showNotify();
        // The map unit fought here. The flee and win tests check that its state[7] is -1
        // afterwards.
        monster = unit(2);
        place(6, 4, 1);
        tap(MapTest.THREE);
        dismiss("哪里跑！");
        waitFor("the battle", () -> world.inBattle && world.inputEnabled);
    }

    static Actor enemy(int i) {
        // Index 0 is the monster and 1 and 2 are its escorts, as the start test's types show.
        return (Actor) world.unitLists[1].elementAt(i);
    }

    /** Arrows to the command: 0 attack, 1 defend, 2 flee, 3 skill, 4 item. */
    static void command(int mode) throws Exception {
        // back[k] is the arrow that returns from command k to attack; for example, from flee (2)
        // it is UP. A step back is taken only when another non-attack command is showing.
        int[] back = {0, DOWN, UP, RIGHT, LEFT};
        if (world.keyMode != mode && world.keyMode != 0) {
            tap(back[world.keyMode]);
        }
        if (mode != 0) {
            // tap(-mode) presses key code -mode, and the assertion below checks that this key
            // reached the wanted command before SELECT confirms it.
            tap(-mode);
        }
        assertEquals(mode, world.keyMode);
        tap(SELECT);
    }

    /** Closes the messages that come until the condition holds. */
    static void until(String what, Condition condition) throws Exception {
        // Each poll closes any showing message with SELECT before testing the condition, so battle
        // messages cannot stall the wait.
        waitFor(what, () -> {
            String text = message();
            if (text != null) {
                answer(text, SELECT);
            }
            return condition.holds();
        });
    }

    static void roundPlayed() throws Exception {
        // A round is over once the battle has ended, or once input is back with no unit acting.
        until("input back", () -> !world.inBattle || world.inputEnabled && world.activeUnit == null);
    }

    @Test
    public void startPutsTheTeamLeftAndTheEnemyWithItsEscortsRight() throws Exception {
        fight();
        // 44 is the battle map, the one BattleRulesTest loads directly.
        assertEquals(44, world.bitField(2, 0, false));
        assertEquals(1, world.unitLists[0].size());
        assertSame(player, world.unitLists[0].elementAt(0));
        assertEquals(3, world.unitLists[1].size());
        int[] types = {6, 12, 13};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], enemy(i).type);
            assertEquals(1, enemy(i).camp);
            assertNotNull(enemy(i).frames);
            // All three enemies stand 20 pixels from the right edge, and the player stands 20 from
            // the left.
            assertEquals(GameCanvas.screenWidth - 20, enemy(i).pos[0]);
        }
        assertEquals(0, player.camp);
        assertEquals(20, player.pos[0]);
        assertSame(world.findAnimFrames(0), player.frames);
    }

    @Test
    public void arrowsChooseTheCommandAndAttackHitsTheChosenTarget() throws Exception {
        fight();
        tap(UP);
        assertEquals(1, world.keyMode);
        tap(DOWN);
        assertEquals(0, world.keyMode);
        tap(LEFT);
        assertEquals(3, world.keyMode);
        tap(DOWN);
        assertEquals(2, world.keyMode);
        tap(UP);
        assertEquals(0, world.keyMode);
        Actor escort = enemy(1);
        command(0);
        waitFor("the target cursor", () -> world.selecting);
        // One DOWN moves the target cursor from where it opens to the escort at index 1.
        tap(DOWN);
        assertSame(escort, world.cursorUnit);
        tap(SELECT);
        roundPlayed();
        // After the attack, the player's slot holds 1, the index of the enemy chosen.
        assertEquals(1, player.slot);
        assertTrue(escort.hp < escort.maxStats[0]);
        // The escorts used their bite, five mp each.
        assertEquals(escort.maxStats[1] - 5, escort.mp);
    }

    @Test
    public void defendHoldsTheSlotAndFleeingEndsTheFight() throws Exception {
        fight();
        command(1);
        roundPlayed();
        // Defending leaves slot -1, the value that cuts damage in BattleRulesTest.
        assertEquals(-1, player.slot);
        // Out of the enemies' reach: no hit lands, so the hp left is known.
        player.maxStats[3] = 999;
        player.maxStats[5] = 999;
        player.hp = 90;
        // Fleeing can fail, so it is chosen round after round until the battle ends.
        while (world.inBattle) {
            command(2);
            roundPlayed();
        }
        settle();
        // Leaving the battle adds a third of max hp: 90 + 999 / 3 = 90 + 333 = 423.
        assertEquals(90 + 999 / 3, player.hp);
        // 31 is the map number read back both after fleeing here and after winning below.
        assertEquals(31, world.bitField(2, 0, false));
        assertEquals(-1, monster.state[7]);
        // The 妖王 in (7, 2) forces his fight.
        place(6, 2, 1);
        tap(MapTest.THREE);
        dismiss("妖王在此");
        waitFor("the battle", () -> world.inBattle && world.inputEnabled);
        command(2);
        // This fight refuses fleeing and the battle goes on.
        dismiss("不能逃跑");
        assertTrue(world.inBattle);
    }

    @Test
    public void skillsNeedManaAndPlayTheirAnimation() throws Exception {
        fight();
        Actor escort = enemy(1);
        // 火球 is the only skill and costs 10, so 5 mp is refused; at 80 mp one cast leaves 70.
        player.mp = 5;
        command(3);
        waitFor("the skills", () -> world.menu == world.menus[3]);
        assertArrayEquals(new String[] {"火球"}, world.menu.filteredLabels);
        tap(SELECT);
        dismiss("法力不足");
        player.mp = 80;
        command(3);
        waitFor("the skills", () -> world.menu == world.menus[3]);
        tap(SELECT);
        // Going back from the target cursor leaves the choice open.
        waitFor("the target cursor", () -> world.selecting);
        tap(SOFT_RIGHT);
        waitFor("the cursor to close", () -> !world.selecting);
        assertEquals(-1, player.selectedSkill);
        assertTrue(world.inputEnabled);
        command(3);
        waitFor("the skills", () -> world.menu == world.menus[3]);
        tap(SELECT);
        waitFor("the target cursor", () -> world.selecting);
        tap(DOWN);
        tap(SELECT);
        // The wait needs the animation to be running before the end of the round is awaited.
        waitFor("the fireball", () -> world.animating && world.animSprite == 20);
        roundPlayed();
        assertEquals(70, player.mp);
        assertTrue(escort.hp < escort.maxStats[0]);
    }

    @Test
    public void itemsAimByTheirDamageAndBooksAreRefused() throws Exception {
        fight();
        // Two knives and one book make the two rows with counts. The book, the second row, is
        // refused during battle.
        player.itemCounts[3] = 2;
        player.itemCounts[4] = 1;
        command(4);
        waitFor("the items", () -> world.menu == world.menus[4]);
        assertArrayEquals(new String[] {"飞刀   x2", "医书   x1"}, world.menu.filteredLabels);
        tap(DOWN);
        tap(SELECT);
        dismiss("现在不能使用");
        Actor escort = enemy(2);
        command(4);
        waitFor("the items", () -> world.menu == world.menus[4]);
        tap(SELECT);
        // A damaging item opens the cursor on the enemy side (camp 1); UP then reaches the escort
        // at index 2.
        waitFor("the target cursor", () -> world.selecting && world.cursorUnit.camp == 1);
        tap(UP);
        tap(SELECT);
        roundPlayed();
        assertEquals(1, player.itemCounts[3]);
        // One knife is used (2 to 1) and the escort loses exactly 30 hp.
        assertEquals(escort.maxStats[0] - 30, escort.hp);
    }

    @Test
    public void aStatusSkillLastsFiveTurns() throws Exception {
        fight();
        // learned[4] adds a second skill row. DOWN picks it, and its cursor opens on the player.
        player.learned[4] = 1;
        short defence = player.maxStats[3];
        command(3);
        waitFor("the skills", () -> world.menu == world.menus[3]);
        tap(DOWN);
        tap(SELECT);
        waitFor("the target cursor", () -> world.selecting && world.cursorUnit == player);
        tap(SELECT);
        roundPlayed();
        // Defence rises by 50 on the turn of the cast, holds through three defended rounds and is
        // gone after the fourth, five turns counting the first.
        assertEquals(defence + 50, player.maxStats[3]);
        for (int turn = 0; turn < 3; turn++) {
            command(1);
            roundPlayed();
            assertEquals(defence + 50, player.maxStats[3]);
        }
        command(1);
        roundPlayed();
        assertEquals(defence, player.maxStats[3]);
    }

    @Test
    public void winningGivesRewardsAndReturnsToTheMap() throws Exception {
        fight();
        short cellX = 6;
        for (int i = 0; i < 3; i++) {
            // At 1 hp any hit finishes an enemy, so attacks repeated round after round end the
            // battle.
            enemy(i).hp = 1;
        }
        int money = player.money;
        while (world.inBattle) {
            command(0);
            waitFor("the target cursor", () -> world.selecting);
            tap(SELECT);
            roundPlayed();
        }
        settle();
        assertEquals(31, world.bitField(2, 0, false));
        assertEquals(cellX, player.state[0]);
        // Back on the map the player stands in cell 6, which is pixel 6 * 24 + 12 = 156.
        assertEquals(156, player.pos[0]);
        assertEquals(-1, monster.state[7]);
        assertTrue(player.money > money);
        assertTrue(player.exp > 0 || player.level > 0);
        // The task added in fight() is gone once the monster is beaten.
        assertEquals(0, world.tasks.size());
    }

    @Test
    public void losingGoesBackToTheMainMenu() throws Exception {
        fight();
        // With 1 hp and no defence, the enemies' turn after defending ends the player. until then
        // closes the messages until canvas.state is 100, the main menu.
        player.hp = 1;
        player.maxStats[3] = 0;
        command(1);
        until("the main menu", () -> canvas.state == 100);
        assertFalse(world.inBattle);
    }
}
