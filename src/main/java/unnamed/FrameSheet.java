package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame sheet read from the image "<folder>", frames in rows. The two numbers give the frame
 * width and height in pixels, or, when negative, how many frames the sheet holds across and down.
 * As a scroll bar ("system/13", -4, -1) frame 0 is the track, 1 the up arrow, 2 the down arrow and
 * 3 the thumb.
 */
public final class FrameSheet {
    private String folder;
    private Image sheet;
    public int frameWidth;
    public int frameHeight;
    public int arrowSize;
    public int partHeight;
    private int columns;

    public FrameSheet(String folder, int w, int h) {
        this.folder = folder;
        sheet = Assets.load(folder);
        frameWidth = w < 0 ? sheet.getWidth() / -w : w;
        frameHeight = h < 0 ? sheet.getHeight() / -h : h;
        columns = sheet.getWidth() / frameWidth;
        arrowSize = partHeight = frameHeight;
    }

    /** Draws frame `part` at (x, y). */
    public void draw(Graphics g, int x, int y, int part) {
        LayoutSprite.drawFromSheet(g, sheet, part % columns * frameWidth, part / columns * frameHeight,
            frameWidth, frameHeight, (byte) 0, x, y);
    }

    /** Fills the w x h track with frame 0. */
    public void draw(Graphics g, int x, int y, int w, int h) {
        for (int ty = 0; ty < h; ty += frameHeight) {
            LayoutSprite.drawFromSheet(g, sheet, 0, 0, Math.min(w, frameWidth), Math.min(frameHeight, h - ty), (byte) 0, x, y + ty);
        }
    }

    public void dispose() {
        Assets.unload(folder);
        sheet = null;
    }
}
