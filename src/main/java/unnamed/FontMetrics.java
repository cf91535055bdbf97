package unnamed;

import javax.microedition.lcdui.Font;

/** The one text font and its line metrics. */
public final class FontMetrics {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static int height = fontHeight;
    /** Line pitch of dialog text: the font height and 3 px of leading. */
    public static int lineHeight = fontHeight + 3;
    public static int margin = 4;
}
