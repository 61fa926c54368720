/*
 * MIDlet entry point: the constructor builds the GameCanvas and stores itself in a static field so
 * destroy() can end the app from anywhere, and startApp shows the canvas, recreating it if absent.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    private GameCanvas canvas;
    private static CatMID instance;

    public CatMID() {
        super();
        this.canvas = new GameCanvas();
        instance = this;
    }

    @Override
    public final void destroyApp(boolean unconditional) {
    }

    @Override
    public final void pauseApp() {
    }

    public static final void destroy() {
        instance.notifyDestroyed();
        instance = null;
    }

    @Override
    public final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }
}
