package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CatMID in MicroEmulator as the phone does (org.microemu.app.Headless), and presses its
 * keys from the test thread. The game runs on its own thread; a test waits, with a bound, for the
 * state it expects.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    static GameCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet; a test that starts it again gets a new canvas. */
    static GameCanvas start() throws Exception {
        Object before = current();
        Headless.main(new String[] {"--appclassloader", "system", "jdev.CatMID"});
        waitFor("the canvas", () -> current() instanceof GameCanvas && current() != before);
        canvas = (GameCanvas) current();
        return canvas;
    }

    static Object current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // A destroyed MIDlet can stay current for a moment after its context is gone.
        return midlet == null || MIDletBridge.getMIDletContext(midlet) == null ? null
                : Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the MIDlet and waits, pressing keys to shorten the splash, for the main menu. */
    static GameCanvas toMainMenu() throws Exception {
        start();
        waitFor("the main menu", () -> {
            if (canvas.state == 0) {
                tap(SELECT);
            }
            return canvas.state == 100 && field(canvas, "menuItems") != null;
        });
        return canvas;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** A press and release that the next poll reports once. */
    static void tap(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static void hold(int key, int millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** Test set-up: puts the player at the centre of a cell. */
    static void place(int col, int row) throws Exception {
        Battle world = model();
        world.gridPosition(col, row, world.player.pos);
        world.player.state[0] = (byte) col;
        world.player.state[1] = (byte) row;
    }

    /** Test set-up: puts the player at the centre of a cell, facing dir (0 down, 1 right, 2 up, 3 left). */
    static void place(int col, int row, int dir) throws Exception {
        place(col, row);
        model().player.setAction(dir, 0);
    }

    /** Waits until a map is in play: loaded, its wipes done, its entry scripts run. */
    static void settle() throws Exception {
        Battle world = model();
        waitFor("play", () -> canvas.state == 101 && world.bitField(0, 0, false) == 4
                && !(Boolean) field(world, "loading") && (Byte) field(canvas, "transition") == -1);
        Thread.sleep(100);
    }

    /** The map unit with this script table. */
    static Actor unit(int index) throws Exception {
        Battle world = model();
        for (int i = 0; i < world.units.size(); i++) {
            Actor a = (Actor) world.units.elementAt(i);
            if (a.state[8] == index) {
                return a;
            }
        }
        return null;
    }

    static void newGame() throws Exception {
        toMainMenu();
        tap(DOWN);
        tap(SELECT);
        waitFor("play", () -> canvas.state == 101 && model() != null);
        settle();
    }

    /** From the village door to the hill, through its first-visit line and its scene. */
    static void toHill() throws Exception {
        Battle world = model();
        place(7, 4, 1);
        hold(RIGHT, 400);
        dismiss("第一次来到后山。");
        dismiss("樵夫：前面的路通了！");
        waitFor("the view to unlock", () -> !world.viewLocked);
        settle();
    }

    /** Opens the in-game menu and follows the rows given, confirming each. */
    static void menu(int... rows) throws Exception {
        Battle world = model();
        waitFor("the menu", () -> {
            if (world.menu == null) {
                tap(SELECT);
            }
            return world.menu != null;
        });
        for (int row : rows) {
            Menu at = world.menu;
            while (at.cursor != row) {
                tap(DOWN);
            }
            tap(SELECT);
        }
    }

    static Battle model() throws Exception {
        return (Battle) field(canvas, "model");
    }

    /** The message box's text once it has slid in and waits for a key, else null. */
    static String message() throws Exception {
        String[] lines = (String[]) field(canvas, "messageLines");
        if (lines == null || (Short) field(canvas, "menuY") != GameCanvas.screenHeight
                - (Short) field(canvas, "menuHeight") - 4) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Waits for a message containing text and closes it with the given key. */
    static void answer(String text, int key) throws Exception {
        waitFor("a message with " + text, () -> message() != null && message().indexOf(text) >= 0);
        Object shown = field(canvas, "messageLines");
        // A key pressed while the box settles may be cleared, so it is pressed again.
        waitFor("the message to close", () -> {
            tap(key);
            for (int i = 0; i < 6 && field(canvas, "messageLines") == shown; i++) {
                Thread.sleep(50);
            }
            return field(canvas, "messageLines") != shown;
        });
    }

    static void dismiss(String text) throws Exception {
        answer(text, SELECT);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
