package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas: its thread runs the game loop (update, repaint) over the current screen; keys go
 * to KeyState, taps to the open dialog's list, or to the screen and the pointer pad.
 */
public final class AppController extends Canvas implements Runnable {
    public static Font config;
    public Settings settings = new Settings();
    public GameScreen core;
    public Screen screen;
    public volatile boolean running;
    /** The current screen has finished its init. */
    private volatile boolean loaded;
    private int screenId = -1;
    /** Taps go to the open dialog's option list. */
    public boolean listMode;
    public int statIndex;

    public AppController() {
        setFullScreenMode(true);
        config = FontMetrics.font;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows screen n (0 the title, 1 the game); nothing happens when it is already shown. */
    void setScreen(int n) {
        if (n == screenId) {
            return;
        }
        loaded = false;
        if (screen != null) {
            screen.release();
        }
        screenId = n;
        if (n == 0) {
            MainScreen title = new MainScreen();
            title.app = this;
            screen = title;
        } else {
            screen = core;
        }
        screen.init();
        loaded = true;
    }

    public void run() {
        core = new GameScreen(this);
        PaySmsHandler.instance = new PaySmsHandler();
        setScreen(0);
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                if (core.dialog.isIdle()) {
                    screen.update();
                } else {
                    core.updateDialog();
                }
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 640, 360);
        if (!loaded) {
            g.setColor(0);
            g.fillRect(0, 0, 640, 360);
            return;
        }
        screen.render(g);
        PointerFocus pad = core.pointer;
        if (pad.active) {
            short[] r = GraphicsUtil.layoutRect;
            int[] frames = {2, 7, 9};
            for (int k = 0; k < 3; k++) {
                if ((pad.enabledMask & (1 << k)) != 0) {
                    GraphicsUtil.getPartRect(pad.padSprite, 0, k, r);
                    pad.padSprite.draw(g, frames[k], r[0], r[1]);
                }
            }
        }
        core.paintDialog(g);
    }

    protected void keyPressed(int key) {
        KeyState.updateKey(key, true);
    }

    protected void keyReleased(int key) {
        KeyState.updateKey(key, false);
    }

    protected void pointerPressed(int x, int y) {
        if (!loaded) {
            return;
        }
        if (listMode && core.dialog.list != null) {
            core.dialog.list.onClick(x, y);
            return;
        }
        // the pad first: a tap on none of its controls clears the keys, then the screen may set one
        core.pointer.handlePointer(x, y);
        screen.handlePointer(x, y);
    }

    /** Lifting the finger ends the pad's press: a held arrow stops and the same control can post again. */
    protected void pointerReleased(int x, int y) {
        PointerFocus pad = core.pointer;
        if (pad.pressed && (pad.lastCommand & 15) != 0) {
            KeyState.clearKeys();
        }
        pad.pressed = false;
        pad.lastCommand = 0;
    }

    public void exit() {
        running = false;
        Midlet.exit();
    }
}
