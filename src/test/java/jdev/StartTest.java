package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void newGameOpensTheFirstMap() throws Exception {
        toMainMenu();
        tap(DOWN);
        tap(SELECT);
        waitFor("play", () -> canvas.state == 101 && model().bitField(0, 0, false) == 4);
        assertEquals(12, model().bitField(2, 0, false));
        assertEquals("青山村", model().message);
    }
}
