package unnamed;

import javax.microedition.lcdui.Graphics;

/** Base of the screens the canvas drives; each hook does nothing unless a screen needs it. */
public class Screen {
    public void init() {
    }

    public void release() {
    }

    public void update() {
    }

    public void render(Graphics g) {
    }

    public void handlePointer(int x, int y) {
    }

    /** The second detail line ItemGrid shows for an item: the text as it is. */
    public String filter(ListItem item, String text) {
        return text;
    }
}
