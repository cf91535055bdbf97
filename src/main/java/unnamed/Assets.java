package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images by name ("/<name>.png"), each read once and kept until unloaded; and the table of items
 * and skills with the counts the party holds.
 */
public final class Assets {
    private static Hashtable images = new Hashtable();
    /** Indexed by id, from "/data/items": three lines an entry (id, type, price, params; name; description). */
    static ListItem[] items;

    /** The codex, from "/data/levels": four lines an entry ("status special", name, description, detail). */
    public static CodexEntry[] codex = readCodex();

    private static CodexEntry[] readCodex() {
        String[] lines = GraphicsUtil.readTable("/data/levels");
        CodexEntry[] list = new CodexEntry[lines.length / 4];
        for (int i = 0; i < list.length; i++) {
            int[] v = GraphicsUtil.parseInts(lines[4 * i]);
            list[i] = new CodexEntry();
            list[i].status = v[0];
            list[i].special = v[1] != 0;
            list[i].name = lines[4 * i + 1];
            list[i].description = lines[4 * i + 2];
            list[i].detail = lines[4 * i + 3];
        }
        return list;
    }

    public static CodexEntry getCodexEntry(int id) {
        return codex[id];
    }

    /** Adds the held items (count above 0) whose type is one of the categories. */
    public static void collectItems(short[] categories, Vector out) {
        for (int i = 0; i < items.length; i++) {
            for (int k = 0; k < categories.length; k++) {
                if (items[i].type == categories[k] && items[i].count > 0) {
                    out.addElement(items[i]);
                }
            }
        }
    }

    /** Reads the item table afresh, every count 0. */
    static void readItems() {
        String[] lines = GraphicsUtil.readTable("/data/items");
        items = new ListItem[lines.length / 3];
        for (int i = 0; i < items.length; i++) {
            int[] v = GraphicsUtil.parseInts(lines[3 * i]);
            short[] params = new short[v.length - 3];
            for (int k = 0; k < params.length; k++) {
                params[k] = (short) v[k + 3];
            }
            items[v[0]] = new ListItem(v[0], v[1], lines[3 * i + 1], lines[3 * i + 2], v[2], null, params);
        }
    }

    public static ListItem getItem(int id) {
        return items[id];
    }

    /** Changes how many of item id the party holds by n. */
    public static void addItem(int id, int n) {
        items[id].count += n;
    }

    /** The image, or null when the resource is missing. */
    public static Image load(String name) {
        Image img = (Image) images.get(name);
        if (img == null) {
            try {
                img = Image.createImage("/" + name + ".png");
                images.put(name, img);
            } catch (Exception e) {
                return null;
            }
        }
        return img;
    }

    public static void unload(String name) {
        images.remove(name);
    }
}
