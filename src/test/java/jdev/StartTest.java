/*
 * Drives the MIDlet through Phone's helpers from the splash to the main menu, its help and credits
 * screens and the first map, asserting on canvas and model fields after each key. Every test
 * starts the MIDlet itself, so canvas refers to a fresh GameCanvas. The states checked are 0 for
 * the splash, 100 for the main menu, 2 for help, 3 for credits and 101 for play.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The game's start, its main menu and what the main menu opens, as a player runs them. */
public class StartTest {

    /**
     * Reads the canvas's private selectedIndex by reflection; the main menu, help and credits
     * tests all check it.
     */
    static int cursor() throws Exception {
        return (Integer) field(canvas, "selectedIndex");
    }

    /**
     * Counts entries from the cursor's current place, so the main menu must just have opened at
     * entry 0; entry 1 is a new game, 2 help and 3 credits.
     */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    @Test
    public void splashCountsDownAndAKeyShortensIt() throws Exception {
        start();
        // A tick below 10 shows the countdown has started before the key is pressed.
        waitFor("the countdown", () -> canvas.state == 0 && canvas.tick < 10);
        assertEquals("请稍候 %0", canvas.getLine(canvas.strings[4], 0));
        long started = System.currentTimeMillis();
        tap(SELECT);
        // A single SELECT must take the tick to 7 or below at once.
        assertTrue(canvas.tick <= 7);
        tap(SELECT);
        waitFor("the main menu", () -> canvas.state == 100 && field(canvas, "menuItems") != null);
        // Two presses must reach the main menu within 3 seconds of the first.
        assertTrue(System.currentTimeMillis() - started < 3000);
        assertEquals(2, canvas.splashSprites.size());
    }

    @Test
    public void mainMenuCursorWraps() throws Exception {
        toMainMenu();
        tap(UP);
        // UP from entry 0 wraps to entry 4, so the menu has five entries; DOWN wraps back, and
        // RIGHT and LEFT step like DOWN and UP.
        assertEquals(4, cursor());
        tap(DOWN);
        assertEquals(0, cursor());
        tap(RIGHT);
        assertEquals(1, cursor());
        tap(LEFT);
        assertEquals(0, cursor());
    }

    @Test
    public void helpShowsItsPictureAndScrolls() throws Exception {
        toMainMenu();
        choose(2);
        waitFor("help", () -> canvas.state == 2);
        // The pause gives the help screen time to load its sprites before they are counted.
        Thread.sleep(300);
        assertEquals(2, canvas.titleSprites.size());
        tap(DOWN);
        assertEquals(1, cursor());
        tap(UP);
        assertEquals(0, cursor());
        tap(SELECT);
        waitFor("the main menu", () -> canvas.state == 100);
    }

    @Test
    public void creditsAreWrappedAndScroll() throws Exception {
        toMainMenu();
        choose(3);
        waitFor("credits", () -> canvas.state == 3);
        Thread.sleep(300);
        String[] lines = (String[]) field(canvas, "thanksList");
        for (int i = 0; i < lines.length; i++) {
            // Each wrapped line must fit within the screen width less 8 pixels.
            assertTrue(canvas.font.stringWidth(lines[i]) <= GameCanvas.screenWidth - 8);
        }
        tap(DOWN);
        assertEquals(1, cursor());
        tap(SOFT_RIGHT);
        waitFor("the main menu", () -> canvas.state == 100);
    }

    @Test
    public void newGameOpensTheFirstMapAndThePlayerWalks() throws Exception {
        toMainMenu();
        choose(1);
        // Play means state 101 with bitField(0, 0, false) at 4, the same condition settle waits
        // for.
        waitFor("play", () -> canvas.state == 101 && model().bitField(0, 0, false) == 4);
        Battle world = model();
        assertEquals(12, world.bitField(2, 0, false));
        assertEquals("青山村", world.message);
        assertTrue(world.messageTimer > 0);
        assertTrue(((Actor) world.units.elementAt(0)).state[7] >= 0);
        ShopScreen player = world.player;
        assertEquals(60, player.pos[0]);
        // A new direction turns first; holding it walks, here into the wall of column 0.
        tap(LEFT);
        // The tap only turns the player: state[9] becomes 3, left in place's direction code, and x
        // stays at 60.
        assertEquals(3, player.state[9]);
        assertEquals(60, player.pos[0]);
        hold(LEFT, 1500);
        // Walking left stops at x 36, 24 pixels on, where column 0's wall blocks.
        assertEquals(36, player.pos[0]);
        // Row 0 has no floor.
        hold(UP, 1500);
        assertEquals(36, player.pos[1]);
        // The stone cell below has its top quarters blocked.
        place(3, 4);
        hold(DOWN, 1500);
        assertEquals(136, player.pos[1]);
        // A tree stands in (5, 2).
        place(5, 4);
        hold(UP, 1500);
        assertEquals(84, player.pos[1]);
        // A unit stands in (6, 4), and the view follows the player to the right.
        place(2, 4);
        hold(RIGHT, 1500);
        assertEquals(136, player.pos[0]);
        // A negative viewInfo[6] is what the tests take as the view having moved to follow.
        assertTrue(world.viewInfo[6] < 0);
    }
}
