package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: sprite layout rects and hit tests, text drawing and wrapping, the string tables
 * and the resource reader.
 */
public final class GraphicsUtil {
    // the resource reader's state comes first: the tables below are read at class load
    private static boolean cacheOn = true;
    private static Hashtable cache = new Hashtable();
    private static DataInputStream in;

    /** One scratch rect {x, y, w, h}; every rect query overwrites it. */
    public static short[] layoutRect = new short[4];
    public static int highlightColor = 0xffff00;
    public static long defaultTimeout = 40;
    public static int dialogLines = 3;
    public static int dialogX = 20;
    public static int dialogY = 250;
    public static String[] texts = readTable("/data/labels");
    /**
     * "/data/rules": "slotCount shopScene", the experience each level needs, the stat index of each
     * stat code, the shop's goods, its one-only goods ("id flag mode" each) and the items usable for gems.
     */
    static final String[] RULES = readTable("/data/rules");
    public static int slotCount = parseInts(RULES[0])[0];
    public static int shopScene = parseInts(RULES[0])[1];
    public static int[] levelTable = parseInts(RULES[1]);
    static int[] statIndex = parseInts(RULES[2]);
    /** Number fonts are the colours numbers are drawn in. */
    public static Object numberFont = new Integer(0xffffff);
    public static Object statFont = new Integer(0xc0e0ff);
    public static Object moneyFont = new Integer(0xffd040);

    // === rects from sprite layouts ===

    /** Screen rect of rect `i` of frame `anim`: the frame's origin plus the rect's offset. */
    public static void getRect(LayoutSprite s, int anim, int i, short[] out) {
        getRectRelative(s, anim, i, out, false);
        addOrigin(s, anim, out);
    }

    /** The rect relative to its frame's origin. */
    public static void getRectRelative(LayoutSprite s, int anim, int i, short[] out, boolean unused) {
        System.arraycopy(s.rects(anim), i * LayoutSprite.RECT, out, 0, 4);
    }

    /** Screen rect of drawn part `i` of frame `anim`. */
    public static void getPartRect(LayoutSprite s, int anim, int i, short[] out) {
        getPartRect(s, anim, i, out, false);
        addOrigin(s, anim, out);
    }

    public static void getPartRect(LayoutSprite s, int anim, int i, short[] out, boolean unused) {
        System.arraycopy(s.frame(anim, 0), 2 + i * LayoutSprite.PART, out, 0, 4);
    }

    private static void addOrigin(LayoutSprite s, int anim, short[] out) {
        short[] f = s.frame(anim, 0);
        out[0] += f[0];
        out[1] += f[1];
    }

    /** Draws frame (group) anim at its own origin; n is not used. Text drawn after it is white. */
    public static void drawPanel(Graphics g, LayoutSprite s, int anim, int n) {
        short[] f = s.frame(anim, n);
        s.drawParts(g, f, f[0], f[1]);
        // text on a panel is white
        g.setColor(0xffffff);
    }

    /** Draws frame (group) anim with its origin at (x, y). */
    public static void drawFrame(Graphics g, LayoutSprite s, int anim, int n, boolean unused, int x, int y) {
        s.drawParts(g, s.frame(anim, n), x, y);
    }

    /** Code of the first rect of the frame (at its origin) that holds (x, y) and has one of codes; else -1. */
    public static byte pickCode(LayoutSprite s, int x, int y, int anim, byte[] codes) {
        short[] f = s.frame(anim, 0);
        short[] r = s.rects(anim);
        for (int p = 0; p < r.length; p += LayoutSprite.RECT) {
            if (contains(x, y, f[0] + r[p], f[1] + r[p + 1], r[p + 2], r[p + 3])) {
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i] == r[p + 4]) {
                        return codes[i];
                    }
                }
            }
        }
        return -1;
    }

    public static boolean contains(int x, int y, short[] r) {
        return contains(x, y, r[0], r[1], r[2], r[3]);
    }

    public static boolean contains(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
    }

    /** The standard dialog box: part 0 of frame `kind` of the dialog sprite. */
    public static void dialogBounds(LayoutSprite frame, int kind, int unused, short[] out) {
        getRect(frame, kind, 0, out);
    }

    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    // === text ===

    public static int textWidth(String s) {
        return wrapText(s, 0x7fff).values[0];
    }

    public static void drawText(Graphics g, String s, int x, int y) {
        drawText(g, s, x, y, 0x7fff, 0x7fff, null);
    }

    /**
     * Draws text wrapped to w, one line every FontMetrics.fontHeight. The escapes "\n" (a line
     * break) and the colour codes \b (highlight), \f (red) and \c, \d, \g (back to the colour the
     * call began with) are never printed.
     */
    public static void drawText(Graphics g, String s, int x, int y, int w, int h, Object unused) {
        if (s == null) {
            return;
        }
        g.setFont(FontMetrics.font);
        int base = g.getColor();
        int cx = x;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < len) {
                char e = s.charAt(++i);
                if (e == 'n') {
                    cx = x;
                    y += FontMetrics.fontHeight;
                } else {
                    g.setColor(e == 'b' ? highlightColor : e == 'f' ? 0xff0000 : base);
                }
                continue;
            }
            int cw = FontMetrics.font.charWidth(c);
            if (cx + cw > x + w && cx > x) {
                cx = x;
                y += FontMetrics.fontHeight;
            }
            g.drawChar(c, cx, y, Graphics.TOP | Graphics.LEFT);
            cx += cw;
        }
        g.setColor(base);
    }

    /** Line widths of the text wrapped to `width`, by the same rules drawText uses. */
    public static IntList wrapText(String s, int width) {
        IntList lines = new IntList();
        int cx = 0;
        int len = s == null ? 0 : s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < len) {
                if (s.charAt(++i) == 'n') {
                    lines.add(cx);
                    cx = 0;
                }
                continue;
            }
            int cw = FontMetrics.font.charWidth(c);
            if (cx + cw > width && cx > 0) {
                lines.add(cx);
                cx = 0;
            }
            cx += cw;
        }
        lines.add(cx);
        return lines;
    }

    public static String replace(String s, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int at;
        while ((at = s.indexOf(from, start)) != -1) {
            out.append(s.substring(start, at)).append(to);
            start = at + from.length();
        }
        return out.append(s.substring(start)).toString();
    }

    /** Splits option text at '|' into the vector. */
    public static void splitLines(String s, Vector out) {
        splitOn(s, '|', out);
    }

    /** Draws icon image `id`, "/icon/<id>.png" (none for a negative id). */
    public static void drawImage(Graphics g, int x, int y, int id) {
        if (id >= 0) {
            g.drawImage(Assets.load("icon/" + id), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // === numbers and items ===

    /** A number in the font's colour, with a sign when signed, from x or ending at x. */
    public static void drawNumber(Graphics g, Object font, int x, int y, int value, boolean signed, boolean fromLeft) {
        drawDigits(g, font, (signed && value > 0 ? "+" : "") + value, x, y, fromLeft ? Graphics.LEFT : Graphics.RIGHT);
    }

    private static void drawDigits(Graphics g, Object font, String s, int x, int y, int anchor) {
        g.setColor(((Integer) font).intValue());
        g.setFont(FontMetrics.font);
        g.drawString(s, x, y, Graphics.TOP | anchor);
    }

    public static int numberWidth(Object font, int value) {
        return textWidth(Integer.toString(value));
    }

    /** "value/max" centred in the rect. */
    public static void drawRatio(Graphics g, Object font, int value, int max, short[] r) {
        String s = value + "/" + max;
        drawDigits(g, font, s, r[0] + (r[2] - textWidth(s) >> 1), r[1], Graphics.LEFT);
    }

    /** The bar image shown over the part of width w that value is of max. */
    public static void drawBar(Graphics g, Image bar, int x, int y, int value, int max, int w) {
        g.setClip(x, y, max > 0 ? w * Math.max(0, Math.min(value, max)) / max : 0, bar.getHeight());
        g.drawImage(bar, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 640, 360);
    }

    /** Sorts a vector of ListItems by id. */
    public static void sortItems(Vector v) {
        for (int i = 1; i < v.size(); i++) {
            for (int k = i; k > 0 && ((ListItem) v.elementAt(k - 1)).id > ((ListItem) v.elementAt(k)).id; k--) {
                Object o = v.elementAt(k);
                v.setElementAt(v.elementAt(k - 1), k);
                v.setElementAt(o, k - 1);
            }
        }
    }

    public static void setFlag(Object flags, int i, int value) {
        ((byte[]) flags)[i] = (byte) value;
    }

    // === the resource reader ===

    /** While on, opened resources are kept in memory and later opens read them from there. */
    public static void setCache(boolean on) {
        cacheOn = on;
    }

    /** Opens a resource for the read calls; false when there is none. */
    public static boolean openFile(String name) {
        byte[] data = (byte[]) cache.get(name);
        if (data == null) {
            data = readResource(name);
            if (data == null) {
                return false;
            }
            if (cacheOn) {
                cache.put(name, data);
            }
        }
        in = new DataInputStream(new ByteArrayInputStream(data));
        return true;
    }

    public static void closeFile() {
        in = null;
    }

    // binary reads of the open resource, big-endian; 0 past its end

    public static int readInt() {
        try {
            return in.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public static short readShort() {
        return (short) (readByte() << 8 | readByte() & 0xff);
    }

    public static byte readByte() {
        try {
            return in.readByte();
        } catch (Exception e) {
            return 0;
        }
    }

    public static void readBytes(byte[] to, int n) {
        try {
            in.readFully(to, 0, n);
        } catch (Exception e) {
            // a short file leaves the rest as it was
        }
    }

    public static byte[] readResource(String name) {
        try {
            InputStream is = GraphicsUtil.class.getResourceAsStream(name);
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) > 0) {
                data.write(buf, 0, n);
            }
            is.close();
            return data.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The next UTF-8 text line without its line end; null at the end. */
    public static String readLine() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                if (b != '\r') {
                    bytes.write(b);
                }
            }
            if (b == -1 && bytes.size() == 0) {
                return null;
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** A text line holding a number. */
    public static int readCount() {
        return Integer.parseInt(readLine().trim());
    }

    /** Every line of a text resource; an empty table when it is missing. */
    public static String[] readTable(String name) {
        Vector lines = new Vector();
        if (openFile(name)) {
            String line;
            while ((line = readLine()) != null) {
                lines.addElement(line);
            }
            closeFile();
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }

    /** The numbers of a text line, separated by spaces. */
    public static int[] parseInts(String line) {
        Vector parts = new Vector();
        splitOn(line.trim(), ' ', parts);
        int[] values = new int[parts.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt((String) parts.elementAt(i));
        }
        return values;
    }

    private static void splitOn(String s, char sep, Vector out) {
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (i > start) {
                    out.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
    }
}
