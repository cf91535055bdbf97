package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game's core: the message box, the pointer pad, the save slots and the script commands.
 */
public final class FileList extends GameCore {
    public AppController app;
    public MessageDialog dialog;
    public PointerFocus pointer;
    public PointerFocus input;
    /** The canvas: it routes taps to the dialog list while listMode is on. */
    public AppController controls;
    /** The canvas: isLoaded() tells that the current screen has finished its init. */
    public AppController loader;
    /** The canvas: it holds the dialog frame sprite. */
    public AppController theme;
    /** The save slots live in the core; records is their store. */
    public final FileList slots = this;
    public static final SaveStore records = new SaveStore();
    public int dialogCount;
    public int modalCount;
    public int selectedOption;

    public FileList(AppController app) {
        this.app = app;
        controls = loader = theme = app;
        dialog = new MessageDialog(this);
        app.dialogFrame = dialog.animator;
        pointer = input = new PointerFocus();
        pointer.enabledMask = 7;
    }

    public void setScreen(int n) {
        app.setScreen(n);
    }

    // === messages ===

    public void showDialog(int icon, String text, String options, boolean timed, int timeout) {
        dialog.show(icon, text, options, timed, false, timeout);
    }

    public void showMessage(String text) {
        dialog.show(-1, text, null, false, false, 0);
    }

    public void showMessage(String[] commands, boolean now) {
        runCommands(commands, now);
    }

    /**
     * Runs script lines: each command is a line "`N" followed by its argument lines. `73 shows the
     * text that follows.
     */
    public void runCommands(String[] lines, boolean now) {
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("`")) {
                continue;
            }
            int cmd = Integer.parseInt(lines[i].substring(1));
            String arg = i + 1 < lines.length && !lines[i + 1].startsWith("`") ? lines[i + 1] : null;
            switch (cmd) {
                case 73:
                    showMessage(arg);
                    break;
            }
        }
    }

    /**
     * Runs the open message box; the game screen types its text out one character a frame
     * (timer), and once all of it shows, the box waits for its key or its timeout.
     */
    void updateDialog() {
        MessageDialog d = dialog;
        d.update();
        if (d.running && !d.animating && d.firstFrame && d.timer >= d.text.length()) {
            d.firstFrame = false;
        }
    }

    /** Draws the open message box: its opening frame, then the box, icon, text and options. */
    void paintDialog(Graphics g) {
        MessageDialog d = dialog;
        if (d.isIdle()) {
            return;
        }
        g.setClip(0, 0, 640, 360);
        if (d.animating) {
            g.setColor(0x203050);
            g.fillRect(d.frameX, d.frameY, d.frameW, d.frameH);
            return;
        }
        g.setColor(0x203050);
        g.fillRect(d.posX, d.posY, d.width, d.height);
        g.setColor(0xc0c0c0);
        g.drawRect(d.posX, d.posY, d.width - 1, d.height - 1);
        int x = d.posX + 9;
        if (d.icon != null) {
            g.drawImage(d.icon, d.posX + 4, d.posY + 4, Graphics.TOP | Graphics.LEFT);
            x += d.icon.getWidth();
        }
        g.setColor(0xffffff);
        int first = d.lineOffsets != null && (d.timed || d.paged) ? d.lineOffsets[0] : 0;
        GraphicsUtil.drawText(g, d.text.substring(0, Math.min(d.timer, d.textPos)), x + first, d.posY + 4,
            d.posX + d.width - 9 - x, d.height, null);
        if (d.list != null) {
            d.list.paint(g);
        } else if (!d.firstFrame && !d.timed) {
            d.animator.draw(g, d.posX + d.width - 16, d.posY + d.height - 16);
        }
    }

    // === save slots ===

    /** The names of the three save slots; an empty slot's name ends with labels[29]. */
    public static String[] listAll() {
        String[] names = new String[SaveStore.SLOTS];
        for (int i = 0; i < names.length; i++) {
            byte[] data = records.read(i);
            String name = null;
            try {
                name = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            } catch (Exception e) {
                // an empty or unreadable slot
            }
            names[i] = name != null ? name : (i + 1) + " " + GraphicsUtil.labels[29];
        }
        return names;
    }

    public static String[] loadNames() {
        return listAll();
    }

    /**
     * Saves (true) or loads (false) a slot; false when that fails. The game state it saves comes
     * with the world (MapScene, TileMap2), which is not in the build yet, so every call fails.
     */
    public boolean selectSlot(byte slot, boolean save) {
        return false;
    }
}
