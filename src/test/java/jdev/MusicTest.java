/*
 * Starts a new game, waits until track 1's player has started, then checks that the star key stops
 * the music and clears the model's soundOn flag, and that a second press starts it again.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    @Test
    public void theMapsTrackPlaysAndStarSwitchesSoundOffAndOn() throws Exception {
        newGame();
        waitFor("track 1", () -> canvas.player != null && canvas.musicId == 1
                && canvas.player.getState() == Player.STARTED);
        tap(Canvas.KEY_STAR);
        waitFor("the music to stop", () -> canvas.player.getState() != Player.STARTED);
        assertFalse(model().soundOn);
        tap(Canvas.KEY_STAR);
        waitFor("the music to start again", () -> canvas.player.getState() == Player.STARTED);
    }
}
