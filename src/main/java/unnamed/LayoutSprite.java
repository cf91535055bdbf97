package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from the layout file "/s/<id>": frames and animations over the frames. Layout
 * lines: "i <image>" names the sheet of 16x16 cells; "f <x> <y>" starts a frame with its screen
 * origin; "p <x> <y> <w> <h> <code> <value> <cell>" adds a drawn part (offset from the origin, an
 * action code, a value and the sheet cell that fills its w x h, -1 for none); "r <x> <y> <w> <h>
 * <code>" adds a layout or hit rect; "a <id> <frame>..." makes an animation, which is what the
 * sprite plays (setAnimation, update, draw); an animation with no line is its own frame alone.
 * Panels, rects and parts are looked up by frame number (a layout "group").
 */
public final class LayoutSprite {
    /** shorts per part, after each frame's two origin shorts, and per rect */
    static final int PART = 7;
    static final int RECT = 5;
    private String sheetName;
    private Image sheet;
    private short[][] frames;
    private short[][] rects;
    private short[][] anims;
    int anim;
    int index;
    int direction = 1;

    public void load(String id) {
        Vector fs = new Vector();
        Vector rs = new Vector();
        Vector as = new Vector();
        String[] lines = GraphicsUtil.readTable("/s/" + id);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            char kind = line.length() > 2 ? line.charAt(0) : ' ';
            if (kind == 'i') {
                sheetName = line.substring(2).trim();
                sheet = Assets.load(sheetName);
                continue;
            }
            if (kind != 'f' && kind != 'p' && kind != 'r' && kind != 'a') {
                continue;
            }
            int[] v = GraphicsUtil.parseInts(line.substring(2));
            short[] values = new short[v.length];
            for (int k = 0; k < v.length; k++) {
                values[k] = (short) v[k];
            }
            if (kind == 'f') {
                fs.addElement(values);
                rs.addElement(new short[0]);
            } else if (kind == 'a') {
                while (as.size() <= v[0]) {
                    as.addElement(null);
                }
                short[] a = new short[v.length - 1];
                System.arraycopy(values, 1, a, 0, a.length);
                as.setElementAt(a, v[0]);
            } else {
                Vector list = kind == 'p' ? fs : rs;
                short[] old = (short[]) list.lastElement();
                short[] grown = new short[old.length + values.length];
                System.arraycopy(old, 0, grown, 0, old.length);
                System.arraycopy(values, 0, grown, old.length, values.length);
                list.setElementAt(grown, list.size() - 1);
            }
        }
        frames = new short[fs.size()][];
        fs.copyInto(frames);
        rects = new short[rs.size()][];
        rs.copyInto(rects);
        anims = new short[as.size()][];
        as.copyInto(anims);
        reset();
    }

    /** The frame at position k of animation a. */
    int frameAt(int a, int k) {
        short[] list = a < anims.length ? anims[a] : null;
        return list == null ? a : list[k % list.length];
    }

    /** Frame (group) a's origin and parts; k is not used. */
    short[] frame(int a, int k) {
        return frames[a];
    }

    /** The rects of frame (group) a. */
    short[] rects(int a) {
        return rects[a];
    }

    private int length(int a) {
        return a < anims.length && anims[a] != null ? anims[a].length : 1;
    }

    /** Fills each part with its sheet cell, the frame's origin at (x, y). */
    void drawParts(Graphics g, short[] f, int x, int y) {
        int cols = sheet.getWidth() >> 4;
        for (int p = 2; p < f.length; p += PART) {
            int cell = f[p + 6];
            if (cell < 0) {
                continue;
            }
            for (int dy = 0; dy < f[p + 3]; dy += 16) {
                for (int dx = 0; dx < f[p + 2]; dx += 16) {
                    drawFromSheet(g, sheet, (cell % cols) << 4, (cell / cols) << 4,
                        Math.min(16, f[p + 2] - dx), Math.min(16, f[p + 3] - dy), (byte) 0,
                        x + f[p] + dx, y + f[p + 1] + dy);
                }
            }
        }
    }

    /** Draws the current frame of the current animation at (x, y). */
    public void draw(Graphics g, int x, int y) {
        drawParts(g, frames[frameAt(anim, index)], x, y);
    }

    public void draw(Graphics g, int frame, int x, int y) {
        drawParts(g, frames[frame], x, y);
    }

    /** Steps the current animation by the direction, wrapping at either end. */
    public void update() {
        int n = length(anim);
        index = ((index + direction) % n + n) % n;
    }

    public void reset() {
        anim = 0;
        index = 0;
        direction = 1;
    }

    public void setAnimation(int a) {
        anim = a;
        index = 0;
    }

    public void setDirection(int d) {
        direction = d;
    }

    /** The action code of a part of the frame at position k of animation a. */
    public int pick(int a, int part, int k) {
        return frame(a, k)[2 + part * PART + 4];
    }

    public short getValue(int a, int part, int k) {
        return frame(a, k)[2 + part * PART + 5];
    }

    public void dispose() {
        if (sheet != null) {
            Assets.unload(sheetName);
        }
        sheet = null;
        frames = null;
        rects = null;
    }

    /** Draws a w x h region of a sheet at (x, y) with an MIDP Sprite transform (0 = none). */
    public static void drawFromSheet(Graphics g, Image sheet, int sx, int sy, int w, int h,
            byte transform, int x, int y) {
        g.drawRegion(sheet, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
