/*
 * Draws one line of text clipped horizontally to a rectangle and placed by alignment flags.
 * setText() measures the text, sets its start position and restarts a 30-frame pause. Each
 * scroll() call after that pause moves a scrolling text left one pixel, wrapping to the right edge
 * once it has fully left the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 超出并定宽的文本将会左移
public final class ScrollingLabel {

	public ScrollingLabel(short[] rect) {
		bounds = rect;
		allowScroll = true;
		hAlign = 4;
		vAlign = 1;
	}

	/**
	 * The first bit found among 1, 32, 2 sets the vertical alignment and among 4, 16, 8 the
	 * horizontal one; with no matching bit that alignment stays 0 and setText leaves that
	 * coordinate unchanged.
	 */
	public ScrollingLabel(short[] rect, boolean scroll, int viewMode) {
		bounds = rect;
		allowScroll = scroll;
		final byte[] vAlignments = new byte[]{ 1, 32, 2};
		int i = 0;
		for (i = 0; i < vAlignments.length; ++i) {
			if ((viewMode & vAlignments[i]) != 0) {
				vAlign = vAlignments[i];
				break;
			}
		}
		final byte[] hAlignments = new byte[]{ 4, 16, 8};
		for (i = 0; i < vAlignments.length; ++i) {
			if ((viewMode & hAlignments[i]) != 0) {
				hAlign = hAlignments[i];
				break;
			}
		}
	}

	public final void paint(Graphics g) {
		// Only the horizontal extent is clipped; the full screen height stays drawable.
		g.setClip(bounds[0], 0, bounds[2], 240);
		GraphicsUtil.drawText(g, text, textX, textY);
		g.setClip(0, 0, 320, 240);
	}

	// 需外部保证在更新计数内更新
	public final void scroll() {
		if (scrolling) {
			if (pauseFrames > 0) --pauseFrames;
			else {
				--textX;
				// Restarts at the right edge once the text has moved past the left edge by its own
				// width, e.g. bounds x 10, width 100, text 150 wraps to 110 when textX drops below
				// -140.
				if (textX < bounds[0] - textWidth) textX = (short)(bounds[0] + bounds[2]);
			}
		}
	}

	public final void setText(String text) {
		this.text = text;
		textWidth = (short)GraphicsUtil.textWidth(this.text);
		// Scrolling is on when allowScroll is false or the text is at least as wide as the box.
		scrolling = (!allowScroll || textWidth >= bounds[2]) ? true : false;
		// 设置初始位置
		switch (hAlign) {
			case 4:	// 左对齐
				textX = bounds[0];
				break;
			case 8:	// 右对齐
				textX = (short)(bounds[0] + bounds[2] - textWidth);
				break;
			case 16:	// 居中，长度如果超过则当左对齐处理
				textX = (textWidth < bounds[2]) ? (short)(bounds[0] + (bounds[2] - textWidth >> 1)) : bounds[0];
				break;
		}
		switch (vAlign) {
			case 1:
				textY = bounds[1];
				break;
			case 32:
				// Centres an 18-pixel line height, e.g. box height 30 gives an offset of 6.
				textY = (18 < bounds[3]) ? (short)(bounds[1] + (bounds[3] - 18 >> 1)) : bounds[1];
				break;
			case 2:
				textY = (short)(bounds[1] + bounds[3] - 18);
				break;
		}
		pauseFrames = 30;
	}

	private short[] bounds;	// 包含滚动裁剪区域
	private boolean allowScroll;
	private short textWidth, textX, textY;
	private String text;
	private boolean scrolling;
	private byte hAlign, vAlign;
	private short pauseFrames;	// 开始滚动前的暂停计数
}
