package unnamed;

import javax.microedition.lcdui.Font;

/** The one text font and its line metrics. */
public final class FontMetrics {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static int height = fontHeight;
    /** Line pitch of dialog text: the font height and 3 px of leading. */
    public static int lineHeight = fontHeight + 3;
    /** How far a text box starts below the title line drawn at its top. */
    public static int margin = lineHeight;
}
