/*
 * Shows wrapped text in a clipped box with a scroll bar beside it, scrolling one line at a time.
 * setText wraps the text to the box width, derives scrollRange from total and visible lines, and
 * places the thumb. handleKey moves scrollPos on keys 1 and 2 and reports keys 16/32 and 64.
 * handlePointer turns taps on the arrows into those key states for the next handleKey. draw shifts
 * the text up by scrollPos lines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * PagedTextView — 可滚动的分页文本视图
 *
 * 包含文本区域 + 滚动条，支持键盘/触屏滚动。
 */
public final class PagedTextView {

    private String text;
    private short linesPerPage;
    private short totalLines;
    private short scrollRange;   // 最大偏移量 + 1
    private short scrollPos;     // 当前偏移量 (第几行在顶部)
    private byte keyState;       // 按键帧计数 (用于限速)

    // 滑块位置
    private short thumbOffset = 10; // 滑块顶部距滑道顶部
    private short[] textBounds;  // {x, y, w, h}
    private short[] scrollBounds; // {x, y, w, h}
    private FrameSheet scrollBar;

    public PagedTextView(short[] textBounds, short[] scrollBounds) {
        this.textBounds = textBounds;
        this.scrollBounds = scrollBounds;
        // Writes into the caller's array, forcing an 11-pixel bar; handlePointer's hit boxes
        // assume the same width.
        this.scrollBounds[2] = 11; // 滚动条宽度

        // 初始化滚动条
        this.scrollBar = new FrameSheet("system/13", -4, -1);

        // 计算每页可显示行数
        this.linesPerPage = (short) (this.textBounds[3] / FontMetrics.fontHeight);
    }

    /** 清理资源 */
    public final void dispose() {
        scrollBar.dispose();
        scrollBar = null;
    }

    /** 设置文本内容并重置滚动 */
    public final void setText(String text) {
        this.text = null;
        this.totalLines = 0;
        this.scrollPos = 0;
        this.scrollRange = 0;
        this.text = text;

        // 计算总行数
        this.totalLines = (short) (GraphicsUtil.wrapText(text, textBounds[2]).size + 1);
        this.scrollRange = (short) (this.totalLines - this.linesPerPage);
        if (this.scrollRange <= 0) {
            this.scrollRange = 1;
        }

        // 更新滑块位置
        updateThumb();
    }

    /** 绘制文本和滚动条 */
    public final void draw(Graphics g) {
        // 裁剪区域 → 绘制文本
        g.setClip(textBounds[0], textBounds[1], textBounds[2], textBounds[3]);
        // 绘制 (this.text) 在 (x, y - scrollPos * lineH)
        GraphicsUtil.drawText(g, this.text, textBounds[0] + 1, textBounds[1] - scrollPos * FontMetrics.fontHeight, textBounds[2], textBounds[3] + scrollPos * FontMetrics.fontHeight, null);

        // 裁剪区域 → 绘制滚动条背景和滑块
        g.setClip(scrollBounds[0], scrollBounds[1], scrollBounds[2], scrollBounds[3]);
        // The track is drawn between the arrows, inset 10 pixels at each end.
        scrollBar.draw(g, scrollBounds[0], scrollBounds[1] + 10, scrollBounds[2], scrollBounds[3] - 20);
        // 绘制上箭头
        scrollBar.draw(g, scrollBounds[0], scrollBounds[1], 1);
        // 绘制下箭头
        scrollBar.draw(g, scrollBounds[0], scrollBounds[1] + scrollBounds[3] - scrollBar.partHeight, 2);
        // 绘制滑块
        scrollBar.draw(g, scrollBounds[0], thumbOffset + scrollBounds[1], 3);

        g.setClip(0, 0, 640, 360);
    }

    /** 更新滑块位置 */
    private void updateThumb() {
        thumbOffset = 0;

        // At the last position the thumb is pinned to the bottom of the track. Otherwise the track
        // length is split into scrollRange-1 integer steps. For example, height 200 and a 20-pixel
        // part give (200-40)/15 = 10 per step, so scrollPos 3 puts the thumb at 40.
        if (this.scrollPos == this.scrollRange - 1) {
            thumbOffset = (short) (thumbOffset + (scrollBounds[3] - 10 - scrollBar.partHeight));
            return;
        }
        thumbOffset = (short) (thumbOffset + (scrollBounds[3] - (20 + scrollBar.partHeight)) / (totalLines < linesPerPage ? 0 : scrollRange - 1) * scrollPos + 10);
    }

    /**
     * 处理按键输入
     * @return 0=无操作, 1=按键 16/32, 2=按键 64
     */
    public final int handleKey() {
        int result = 0;

        switch (KeyState.getKeys()) {
            case 1: // UP
                keyState++;
                // While the key is held, the counter cycles 1, 2, 0, so the view moves on the
                // first frame and then every third frame.
                keyState %= 3; // 每3帧处理一次
                if (keyState == 1) {
                    if (scrollRange > 0 && scrollPos > 0) {
                        scrollPos--;
                    }
                    updateThumb();
                }
                return 0;

            case 2: // DOWN
                keyState++;
                keyState %= 3;
                if (keyState == 1) {
                    if (scrollRange > 0 && scrollPos < scrollRange - 1) {
                        scrollPos++;
                    }
                    updateThumb();
                }
                return 0;

            case 16:
            case 32:
                KeyState.clearKeys();
                result = 1;
                break;

            case 64:
                KeyState.clearKeys();
                result = 2;
                break;
        }

        // Any other key, or none, resets the counter so the next UP or DOWN moves at once.
        keyState = 0;
        return result;
    }

    /**
     * 处理触屏输入
     */
    public final void handlePointer(int x, int y) {
        // 检测是否点击上箭头
        if (GraphicsUtil.contains(x, y, scrollBounds[0], scrollBounds[1], 11, 6)) {
            KeyState.setKeys(1); // UP
            return;
        }
        // 检测是否点击下箭头
        if (GraphicsUtil.contains(x, y, scrollBounds[0], scrollBounds[1] + scrollBounds[3] - 6, 11, 6)) {
            KeyState.setKeys(2); // DOWN
            return;
        }
    }
}
