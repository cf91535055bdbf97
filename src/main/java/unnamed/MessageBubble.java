/*
 * Shows a modal message box on a 320x240 screen and runs it frame by frame. show() lays the box
 * out for one of three modes: multiline text with each line centred, auto-closing timed text
 * centred on its widest line, or a standard typewriter frame. In the last two modes it can also
 * build a choice list from selection. update() must then be called each frame to play the opening
 * zoom, read keys or count frames, and finally close the box. show() increments the owner's
 * modalDepth and inputLock, and only the closing branch of update() decrements them, so every show
 * needs update() to keep running until it closes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MessageBubble
{
	public boolean enabled = true;
	public int posX, posY;	// 对话框上角起始位置，或者逐字动画的默认开始位置
	public int customLines = -1;	// 定制的行数
	public int customX = -1, customY = -1;	// 定制的左上角[x, y]
	public int customWidth = -1, customTop = -1;	// 定制的宽度, 对话框上边界
	public boolean customPos;
	public MessageBubble(GameScreen owner) {
		this.owner = owner;
		buffer = new TextBuffer();
		buffer.configure("5");
	}

	/**
	 * A call while a box is already shown is ignored, which keeps the owner's counters from being
	 * raised twice; a timeoutFrames of 0 falls back to TextUtil.defaultDuration.
	 */
	public final void show(int iconId, String text, String selection, boolean autoClose, boolean multiline, int timeoutFrames) {
		if (shown) return;
		++owner.modalDepth;
		++owner.inputLock;
		visible = true;
		this.text = text;
		timed = autoClose;
		closing = false;
		// visible has just been set, so the zoom animation runs exactly when customPos is false.
		animated = visible && !customPos;
		duration = (timeoutFrames == 0) ? (int)TextUtil.defaultDuration : timeoutFrames;
		elapsed = 0;
		waiting = true;
		shown = true;
		animFrame = 0;
		this.multiline = multiline;
		elapsed = 0;
		typingCount = visibleChars = 0;
		if (this.multiline) {
			this.text = TextUtil.replace(this.text, "|", "\\n");
			width = 270;
			WrappedText lines = TextUtil.wrap(this.text, width);
			// 每行居中所需的左边距
			lineOffsets = new short[lines.lineCount];
			for (int i = 0; i < lines.lineCount; ++i) {
				// Left margin that centres a line in the 270-pixel text area, e.g. a 200-pixel
				// line gets (270-200)/2 = 35.
				lineOffsets[i] = (short)(width - lines.lineWidths[i] >> 1);
			}
			width += 18;
			// Each line takes 21 pixels plus 5 pixels of padding, e.g. 2 lines give 8+42-3 = 47; a
			// 288-pixel box then sits at x = (320-288)/2 = 16.
			height = 8 + lineOffsets.length * 21 - 3;
			posX = (320 - width) >> 1;
			if (customPos && customTop > 0) posY = customTop;
			else posY = (240 - height) >> 1;
			lineCount = (byte)lines.lineCount;
		} else {
			if (selection != null) {
				scroll_count = new short[2];
				MenuItem item = null;
				Vector splited = new Vector();
				Vector splited_choices = new Vector();
				int maxChoiceWidth = 0;
				TextUtil.split(selection, splited_choices);
				for (int i = 0; i < splited_choices.size(); ++i) {
					// hiddenChoices is read as index/flag pairs: a listed index with flag 0 is
					// skipped, and unlisted indices stay visible. Items keep their original index
					// i as id, so the chosen id still refers to a position in selection.
					if (hiddenChoices != null) {
						boolean show = true;
						for (int j = 0; j < hiddenChoices.length; j += 2) {
							if (hiddenChoices[j] == i) {
								show = (hiddenChoices[j + 1] != 0);
								break;
							}
						}
						if (!show) continue;
					}
					String choice = (String)splited_choices.elementAt(i);
					item = new MenuItem(i, 0, choice, "", 0, null, new short[]{-1,});
					splited.addElement(item);
					int choicew = TextUtil.stringWidth(choice);
					if (choicew > maxChoiceWidth) maxChoiceWidth = choicew;
				}
				// 重新设置过hiddenChoice
				hiddenChoices = null;
				maxChoiceWidth += 25;
				// Caps the list so list, 4-pixel gap and 25-pixel scrollbar area fit in 256
				// pixels, which limits maxChoiceWidth to 227.
				if (maxChoiceWidth + 4 + 25 > 256) maxChoiceWidth = 256 - 4 - 25 ;
				int visibleLines = (splited.size() > 4) ? 4 : splited.size();
				// At most 4 rows show, each 18 pixels with 2-pixel gaps, e.g. 4 rows give 6+72 =
				// 78.
				short listHeight = (short)((visibleLines - 1 << 1) + 18 * visibleLines);
				int listx = (320 - (maxChoiceWidth + 4 + 25) >> 1) + 10, listy = (240 - (listHeight + 20) >> 1) + 10;
				short[] listRect = new short[]{(short)listx, (short)listy, (short)maxChoiceWidth, listHeight};
				short[] scrollRect = new short[]{(short)(listx + maxChoiceWidth + 4), (short)listy, 5, listHeight};
				choices = new ItemList(listRect, scrollRect, null, false);
				choices.setItems(splited);
				// Splits the list height plus 20 into a per-frame step and a starting remainder;
				// the five zoom frames in update() add the step, so scroll_count[1] ends at that
				// full sum, e.g. 98 gives 19 and 3, then 3+5*19 = 98.
				scroll_count[0] = (short)((choices.bounds[3] + 20) / 5);
				scroll_count[1] = (short)((choices.bounds[3] + 20) % 5);
			}
			int max_w = 0;
			if (autoClose) {
				// 使用带行距的方式确定对话框大小
				width = 270;
				WrappedText lines = TextUtil.wrap(this.text, width);
				lineOffsets = new short[lines.lineCount];
				for (int i = 0; i < lines.lineCount; ++i) {
					if (lines.lineWidths[i] > max_w) max_w = lines.lineWidths[i];
				}
				// 更改偏移
				for (int i = 0; i < lines.lineCount; ++i) {
					// In timed mode offsets are measured against the widest line rather than 270,
					// and the box shrinks to that width plus 18.
					lineOffsets[i] = (short)(max_w - lines.lineWidths[i] >> 1);
				}
				width = max_w + 18;
				height = 8 + lineOffsets.length * 21 - 3;
				posX = (320 - width) >> 1;
				if (customPos && customTop > 0) posY = customTop;
				else posY = (240 - height) >> 1;
				typingCount = this.text.length();	// 行距对话框可以没有打字机效果
				lineCount = (byte)lines.lineCount;
			} else {
				short[] rect = TextUtil.dialogRect;	// 逐字显示的标准大小
				TextUtil.layoutFrame(owner.dialogStyle.frame, 0, 0, rect);
				width = rect[2];
				// Without customPos the typewriter frame always has 3 lines.
				lineCount = (byte)((customPos) ? (byte)((customLines > 0) ? customLines : TextUtil.defaultLines) : 3);
				height = rect[3];
				if (customPos) {
					posX = (customX > 0) ? customX : TextUtil.defaultX;
					posY = (customY > 0) ? customY : TextUtil.defaultY;
				} else {
					posX = rect[0];
					posY = rect[1];
				}
			}
			icon = (iconId == -1) ? null : (Image)Assets.load(Integer.toString(iconId));
			hasIcon = false;
			// hasIcon is set only when iconId appears in TextUtil.iconIds; icon is loaded for any
			// id other than -1.
			if (iconId != -1 && TextUtil.iconIds != null) {
				for (int i = 0; i < TextUtil.iconIds.length; ++i) {
					if (TextUtil.iconIds[i] == iconId) {
						hasIcon = true;
						break;
					}
				}
			}
		}
		typingCount = this.text.length();
		if (animated) {
			// Below 11 pixels width/10 or height/10 would be 0 and the zoom could not grow, so the
			// animation is dropped.
			if (width < 11 || height < 11) {
				animated = false;
				return;
			}
			animFrame2 = 0;
			// The zoom starts from a small centred box; each update moves the corner back by dx,
			// dy and adds twice that to the size, so after 5 frames it matches posX, posY, width
			// and height, e.g. width 288 gives dx 28, dw2 8, then 288.
			dx = (short)(width / 10);
			dy = (short)(height / 10);
			dx2 = (short)(posX + dx * 5);
			dy2 = (short)(posY + dy * 5);
			dw2 = (short)(width - dx * 10);
			dh2 = (short)(height - dy * 10);
		}
	}

	public final boolean isHidden() { return !shown; }
	// 推进动画并维护输入
	public final void update() {
		if (!shown) return;
		// While zooming no input is handled; update returns each frame until animFrame2 reaches 5.
		if (animated) {
			dx2 -= dx;
			dy2 -= dy;
			dw2 += dx << 1;
			dh2 += dy << 1;
			++animFrame2;
			if (choices != null) scroll_count[1] += scroll_count[0];
			if (animFrame2 >= 5) animated = false;
			return;
		}
		if (waiting) {	// 过场动画>打字>等待用户确认(包括选择支疑问)
			if (timed) {
				if (++elapsed > duration) closing = true;
			} else {
				if (pauseCount <= 0) {
					// Keys 16 or 32 first jump the text to its end; once it is complete they close
					// a plain box, while a box with choices closes only through handleInput below.
					switch (KeyInput.getKey()) {
						case 16:
						case 32:
							waiting = true;
							if (typingCount >= text.length()) {
								if (choices == null) closing = true;	// 纯显示模式
							} else {
								visibleChars = animFrame = typingCount;
								typingCount = text.length();
								KeyInput.clear();
							}
							break;
					}
				} else pauseCount--;	// 打字机效果的停顿
			}
			if (closing) {
				icon = null;
				// The selected item's id is copied to owner.selectedChoice before the list is
				// disposed.
				if (choices != null) {
					owner.selectedChoice = ((MenuItem)choices.selectedItem).id;
					choices.dispose();
					choices = null;
					scroll_count = null;
				}
				shown = false;
				--owner.modalDepth;	// 关闭消息框
				--owner.inputLock;
				KeyInput.clear();
			}
		} else {
			// 打字动画
			if (!timed && KeyInput.getKey() == 16) {
				if (pauseCount <= 0) pauseCount = 6;
				animFrame = text.length();
				KeyInput.clear();
			}
		}
		if (choices != null) {
			// handleInput is told whether all text is shown; a result of 2 closes the box on the
			// next update.
			switch (choices.handleInput(typingCount >= text.length())) {
				case 2:
					closing = true;
					break;
			}
		}
		if (waiting) animFrame++;	// 用于闪烁标示符的动画
		else {
			// 推进打字机文本
			buffer.tick();
		}
	}

	GameScreen owner;
	boolean shown;
	boolean visible;
	public String text;
	public boolean timed;
	boolean closing;
	public ItemList choices;
	boolean multiline;
	boolean hasIcon;
	Image icon;
	int visibleChars;
	byte lineCount;
	public short[] lineOffsets;	// 每行左右可留出的边距, 挑选长宽时假设使用居中策略
	int typingCount;
	boolean waiting;
	public byte[] hiddenChoices;	// [n, 标志, m, 标志...]: 标志为0时隐藏第n项
	int width, height;
	private int duration;
	private int elapsed;
	// 动画用
	boolean animated;
	/**
	 * Index 0 is the per-frame step and index 1 the value grown by the zoom animation.
	 */
	short[] scroll_count;
	private byte animFrame2;	// 阶段2帧计数
	private short dx, dy;	// 阶段2每帧的尺寸增量
	short dw2, dh2;	// 用于绘制阶段2的框
	short dx2, dy2;

	int animFrame;	// 用于闪烁箭头
	TextBuffer buffer;
	/**
	 * Frames left during which key input is ignored.
	 */
	private byte pauseCount;
}
