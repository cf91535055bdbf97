package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Images by name ("/<name>.png"), each read once and kept until unloaded. */
public final class ImageLoader {
    private static Hashtable images = new Hashtable();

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

    public static Image loadImage(String name) {
        return load(name);
    }

    public static Object getResource(String name) {
        return load(name);
    }

    public static void unload(String name) {
        images.remove(name);
    }

    public static void releaseImage(String name) {
        unload(name);
    }
}
