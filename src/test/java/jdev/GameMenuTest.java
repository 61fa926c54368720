/*
 * Drives the in-game menu and its system menu with simulated keys on a new game. It checks saving
 * to the firstMyth record store, reloading, restarting, the help and credits screens, exit with
 * and without saving, and continuing from the main menu. system(row) opens the system menu through
 * menu(2, row). The waits treat canvas.state 100, 101, 2 and 3 as main menu, play, help and
 * credits.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The in-game menu tree and its system menu: save, reload, restart, help, credits, exit. */
public class GameMenuTest {

    /**
     * Shared with MapRulesTest, which presses it to close a menu tree.
     */
    static final int SEVEN = Canvas.KEY_NUM7;

    /** Opens the menu and the system menu, and chooses its row. */
    static void system(int row) throws Exception {
        menu(2, row);
    }

    @Test
    public void menuTreeMovesSkipsDisabledRowsGoesBackAndCloses() throws Exception {
        newGame();
        Battle world = model();
        tap(SELECT);
        waitFor("the menu", () -> world.menu == world.menus[0]);
        tap(DOWN);
        assertEquals(1, world.menu.cursor);
        tap(UP);
        tap(UP);
        assertEquals(2, world.menu.cursor);
        tap(SELECT);
        waitFor("the system menu", () -> world.menu == world.menus[5]);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        assertEquals(4, world.menu.cursor);
        // SOFT_RIGHT goes back one level to the root menu; it does not close the tree.
        tap(SOFT_RIGHT);
        waitFor("the root menu", () -> world.menu == world.menus[0]);
        // 7 closes the whole tree, from a submenu too.
        tap(UP);
        tap(SELECT);
        waitFor("the system menu", () -> world.menu == world.menus[5]);
        tap(SEVEN);
        waitFor("the menu to close", () -> world.menu == null);
        // Play goes on: the menu opens again.
        tap(SELECT);
        waitFor("the menu", () -> world.menu == world.menus[0]);
    }

    @Test
    public void saveReloadRestartAndExit() throws Exception {
        newGame();
        Battle world = model();
        // Saved at cell (3, 4), which the reload below finds again as pixel (3 * 24 + 12, 4 * 24 +
        // 12) = (84, 108).
        place(3, 4);
        world.player.money = 30;
        world.player.itemCounts[1] = 2;
        system(0);
        dismiss("保存成功");
        RecordStore store = RecordStore.openRecordStore("firstMyth", false);
        // Saving writes a single record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        place(5, 5);
        world.player.money = 7;
        world.player.itemCounts[1] = 0;
        // A reserve unit added after saving has to be gone after the reload.
        world.reserveUnits[2] = new Actor(world, 0, 0);
        system(1);
        // The reload asks for confirmation with canvas.strings[6].
        answer(canvas.strings[6], SELECT);
        waitFor("the saved place", () -> world.player.pos[0] == 84 && world.player.pos[1] == 108);
        assertEquals(30, world.player.money);
        assertEquals(2, world.player.itemCounts[1]);
        assertNull(world.reserveUnits[2]);

        place(5, 5);
        system(2);
        // Restart brings the player back to the new-game position, pixel (60, 108).
        waitFor("the start", () -> world.player.pos[0] == 60 && world.player.pos[1] == 108);

        system(5);
        waitFor("help", () -> canvas.state == 2);
        Thread.sleep(300);
        tap(SELECT);
        waitFor("play", () -> canvas.state == 101);
        system(4);
        waitFor("credits", () -> canvas.state == 3);
        Thread.sleep(300);
        tap(SELECT);
        waitFor("play", () -> canvas.state == 101);

        place(6, 6);
        // Exit from cell (6, 6), confirming the save. Continuing then reopens at pixel (156, 156),
        // which is 6 * 24 + 12 on both axes.
        system(6);
        answer(canvas.strings[7], SELECT);
        waitFor("the main menu", () -> canvas.state == 100);

        // Continue brings the game that exit saved back.
        tap(SELECT);
        waitFor("play", () -> canvas.state == 101 && model().bitField(0, 0, false) == 4);
        assertEquals(156, world.player.pos[0]);
        assertEquals(156, world.player.pos[1]);
        assertEquals(12, world.bitField(2, 0, false));
    }

    @Test
    public void exitDeclinedLeavesUnsaved() throws Exception {
        newGame();
        // Any earlier save is deleted so the null check below reflects this run alone.
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("firstMyth");
        }
        system(6);
        // SOFT_RIGHT declines the save, so no record store is created.
        answer("退出前要保存进度吗？", SOFT_RIGHT);
        waitFor("the main menu", () -> canvas.state == 100);
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception {
        toMainMenu();
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("firstMyth");
        }
        tap(SELECT);
        dismiss(canvas.getLine(canvas.strings[4], 2));
        waitFor("play", () -> canvas.state == 101 && model().bitField(0, 0, false) == 4);
        assertEquals(60, model().player.pos[0]);
    }
}
