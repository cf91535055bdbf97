/*
 * Draws one line of text aligned inside a box by flags and, when needed, scrolls it leftward as a
 * marquee. setText measures the text, decides whether it must scroll, sets the start position and
 * restarts a 30-call pause. scroll then moves it one pixel per call and wraps it to the right
 * edge. draw clips to the box horizontally only.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * ScrollingText — 跑马灯文本
 *
 * 文本水平滚动或按对齐方式显示。
 */
public final class ScrollingText {

    private short pauseTicks;   // 滚动开始前的暂停
    private String text;
    private short[] bounds;     // {x, y, w, h}
    private short textWidth;
    private short textX, textY; // 文本位置
    private boolean scrolling;  // true=仅在文本超宽时滚动, false=总是滚动
    private boolean needsScroll;// 是否需要滚动
    private byte hAlign;        // 水平对齐 (4=左, 8=右, 16=居中)
    private byte vAlign;        // 垂直对齐 (1=顶, 2=底, 32=中)

    public ScrollingText(short[] bounds) {
        this.bounds = bounds;
        // Defaults: scroll only when the text does not fit, aligned top-left.
        this.scrolling = true;
        this.hAlign = 4;
        this.vAlign = 1;
    }

    /**
     * @param bounds {x, y, w, h}
     * @param scrolling true=仅在文本超宽时滚动, false=总是滚动
     * @param flags 对齐标志:
     *   0x01=垂直顶对齐, 0x02=垂直底对齐, 0x20=垂直居中
     *   0x04=水平左对齐, 0x08=水平右对齐, 0x10=水平居中
     */
    public ScrollingText(short[] bounds, boolean scrolling, int flags) {
        this.bounds = bounds;
        this.scrolling = scrolling;

        // 垂直对齐
        byte[] vFlags = new byte[]{1, 32, 2};
        // The first set flag wins in the order top, middle, bottom, so 0x21 means top. With none
        // set, vAlign stays 0 and setText leaves textY unchanged.
        for (int i = 0; i < vFlags.length; i++) {
            if ((flags & vFlags[i]) != 0) {
                vAlign = vFlags[i];
                break;
            }
        }

        // 水平对齐
        vFlags[0] = 4;  // left
        vFlags[1] = 16; // center
        vFlags[2] = 8;  // right
        for (int i = 0; i < vFlags.length; i++) {
            if ((flags & vFlags[i]) != 0) {
                hAlign = vFlags[i];
                break;
            }
        }

    }

    /** 绘制跑马灯文本 */
    public final void draw(Graphics g) {
        // The clip limits only the horizontal extent; vertically it spans the full 360-pixel
        // screen.
        g.setClip(bounds[0], 0, bounds[2], 360);
        GraphicsUtil.drawText(g, text, textX, textY);
        g.setClip(0, 0, 640, 360);
    }

    /** 滚动动画更新 */
    public final void scroll() {
        if (!needsScroll) return;

        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }

        // 向左滚动一像素
        textX--;

        // 完全滚出左侧 → 从右侧重新进入
        if (textX < bounds[0] - textWidth) {
            textX = (short) (bounds[0] + bounds[2]);
        }
    }

    /** 设置文本内容 */
    public final void setText(String text) {
        this.text = text;
        this.textWidth = (short) GraphicsUtil.textWidth(this.text);

        // 判断是否需要滚动
        needsScroll = !scrolling || textWidth >= bounds[2];

        // 水平位置
        switch (hAlign) {
            case 4: // 左对齐
                textX = bounds[0];
                break;
            case 8: // 右对齐
                textX = (short) (bounds[0] + bounds[2] - textWidth);
                break;
            case 16: // 居中
                // Text too wide to centre starts at the left edge so the marquee begins with its
                // first character.
                if (textWidth < bounds[2]) {
                    textX = (short) (bounds[0] + ((bounds[2] - textWidth) >> 1));
                } else {
                    textX = bounds[0];
                }
                break;
        }

        // 垂直位置
        switch (vAlign) {
            case 1: // 顶对齐
                textY = bounds[1];
                break;
            case 2: // 底对齐
                textY = (short) (bounds[1] + bounds[3] - FontMetrics.fontHeight);
                break;
            case 32: // 居中
                if (FontMetrics.fontHeight < bounds[3]) {
                    textY = (short) (bounds[1] + ((bounds[3] - FontMetrics.fontHeight) >> 1));
                } else {
                    textY = bounds[1];
                }
                break;
        }

        // Every setText restarts the 30-call pause before the first pixel of movement.
        pauseTicks = 30;
    }
}
