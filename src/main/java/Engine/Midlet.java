/*
 * Starts the app once: the first startApp records this MIDlet in static fields, builds the
 * AppController canvas, shows it and starts its loop thread. The static exit later stops that loop
 * through destroyApp and then tells the platform the MIDlet has ended.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;

/**
 * The start: one AppController canvas drives every screen.
 */
public final class Midlet extends MIDlet {
    public static Midlet instance;
    public static MIDlet canvas;
    public static AppController game;

    protected void startApp() {
        // The guard makes a later startApp, such as a resume after pauseApp, keep the existing
        // canvas and thread instead of starting a second loop.
        if (instance == null) {
            instance = this;
            canvas = this;
            game = new AppController();
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.running = false;
        }
    }

    /** Soft keys keep their own codes (-6 left, -7 right); other keys get the canvas's game action. */
    public int getGameAction(int key) {
        if (key == -6 || key == -7) {
            return key;
        }
        // Canvas.getGameAction throws IllegalArgumentException for a key code it does not know,
        // and that case is reported as 0, meaning no action.
        try {
            return game.getGameAction(key);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static String getProperty(String key) {
        // instance is set only in startApp, so calling this before startApp dereferences null.
        return instance.getAppProperty(key);
    }

    public static void exit() {
        Midlet midlet = instance;
        if (midlet != null) {
            // destroyApp(true) clears the loop's running flag before notifyDestroyed tells the
            // platform the MIDlet is gone.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }
}
