package unnamed;

import Engine.Midlet;

import java.lang.reflect.Field;

/** Runs the MIDlet in MicroEmulator, headless and in-process, and drives it like a player. */
final class Game {
    /** MicroEmulator's key codes */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static AppController app;

    static AppController start() throws Exception {
        if (app == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "640", "360",
                "--propertiesjad", "game.jad", "--appclassloader", "system", "Engine.Midlet"});
            for (int i = 0; i < 100 && (Midlet.game == null || !Midlet.game.isLoaded()); i++) {
                Thread.sleep(50);
            }
            app = Midlet.game;
        }
        return app;
    }

    /** A new title screen, opened on the gold menu. */
    static MainScreen goldMenu() throws Exception {
        start();
        closeDialog();
        synchronized (app) {
            app.setScreen(1);
            app.setScreen(0);
        }
        key(FIRE);
        return (MainScreen) app.screen;
    }

    /** Gold menu action 0: a new game, shown in the world. */
    static MapScene newGame() throws Exception {
        // a used save slot moves the selection to entry 1
        if (num(goldMenu(), "selectedIndex") != 0) {
            key(UP);
        }
        key(FIRE);
        for (int i = 0; i < 40 && app.screen != app.core; i++) {
            frames(1);
        }
        return app.core.world;
    }

    /** A new game with the in-game menu open on its top page. */
    static GameMenu menu() throws Exception {
        newGame();
        key(SOFT_LEFT);
        return app.core.menu;
    }

    /** A new game's menu opened on top-page entry i (0 equipment, 1 items, 2 skills, 3 codex, 4 save, 5 load). */
    static GameMenu page(int i) throws Exception {
        GameMenu m = menu();
        for (int k = 0; k < i; k++) {
            key(DOWN);
        }
        key(FIRE);
        return m;
    }

    static Unit unit(int i) {
        return (Unit) app.core.party.elementAt(i);
    }

    /** Presses each key in turn. */
    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Holds a key for n frames. */
    static void hold(int code, int n) throws Exception {
        app.keyPressed(code);
        frames(n);
        app.keyReleased(code);
        frames(2);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 60L);
    }

    /** Presses and releases a key code, with time for the game loop to see it. */
    static void key(int code) throws Exception {
        app.keyPressed(code);
        frames(3);
        app.keyReleased(code);
        frames(2);
    }

    /** A press of about one frame: a key that repeats while held steps once. */
    static void press(int code) throws Exception {
        app.keyPressed(code);
        frames(1);
        app.keyReleased(code);
        frames(2);
    }

    static void tap(int x, int y) throws Exception {
        app.pointerPressed(x, y);
        frames(3);
        app.pointerReleased(x, y);
        frames(2);
    }

    static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    static int num(Object o, String field) throws Exception {
        return ((Number) get(o, field)).intValue();
    }

    static MessageDialog dialog() {
        return app.core.dialog;
    }

    /** Waits for an open message box to close, pressing ok for one that waits for it. */
    static void closeDialog() throws Exception {
        for (int i = 0; i < 100 && !dialog().isIdle(); i++) {
            if (dialog().timed) {
                frames(1);
            } else {
                key(FIRE);
            }
        }
    }

    /** Waits for the open message box to finish opening. */
    static void dialogShown() throws Exception {
        for (int i = 0; i < 40 && dialog().animating; i++) {
            frames(1);
        }
    }
}
