package jdev;

import static jdev.Phone.*;

import org.junit.Test;

/** In a class of its own: after the MIDlet is destroyed, MicroEmulator starts its launcher. */
public class ExitTest {

    @Test
    public void exitShowsItsSplashAndDestroysTheMidlet() throws Exception {
        toMainMenu();
        StartTest.choose(4);
        waitFor("the exit splash", () -> canvas.state == 102 && canvas.splashSprites.size() == 2);
        waitFor("the MIDlet to go", () -> !(current() instanceof GameCanvas));
    }
}
