/*
 * Runs a modal message box on a 640x360 screen in one of three layouts: paged text with each line
 * centred, timed text that closes itself, or a standard box sized by GraphicsUtil.dialogBounds
 * with an optional ListView of options. show sets everything up, raises the owner's dialogCount
 * and modalCount, and switches owner.app.listMode. update is then called each frame. It grows the
 * opening frame, handles keys or the timeout and drives the list. When finished, it restores
 * listMode, stores the chosen option id in owner.selectedOption and lowers both counters.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * MessageDialog — 消息对话框
 *
 * 功能: 显示提示消息、选项菜单、超时关闭、分页文本。
 */
public final class MessageDialog {

    // === 拥有与布局 ===
    public GameScreen owner;           // 所属 GameScreen 实例
    public boolean enabled = true;
    public int posX, posY;           // 对话框位置
    public boolean fixedPosition;    // 使用预设位置
    boolean animating;               // 正在播放展开动画
    public int layoutY = -1;         // 预设Y位置 (-1=未设置)

    // === 预定义布局 ===
    public int customX = -1, customY = -1, customW = -1, customH = -1;

    // === 显示状态 ===
    boolean running;                 // 对话框是否显示中
    boolean typing;              // 等待按键前
    private boolean finished;        // 标记关闭
    boolean paged;                   // 分页模式
    boolean started;                 // 曾启动过
    private boolean prevListMode;      // 打开前 owner.app.listMode 的值
    boolean interactive;             // 普通对话框 (无图标、非分页、非超时)
    public boolean timed;            // 超时自动关闭

    // === 内容 ===
    public String text;              // 文本内容
    public ListView list;            // 选项列表 (菜单模式)
    public short[] lineOffsets;      // 各行文本偏移 (居中用)
    public byte[] hiddenFlags;       // 选项可见性标记 (索引, 是否显示)
    byte lineCount;                  // 总行数
    private byte delay;              // 按键延迟帧
    private byte step;               // 动画步进
    int textPos;                     // 当前显示文本位置
    int openCount;                   // 跳过前的文本位置
    private int elapsed;             // 已显示帧数
    private int timeout;             // 超时时长
    int timer;                       // 计时器

    // === 尺寸 ===
    int width, height;
    Image icon;                      // 对话框图标

    // === 动画 ===
    LayoutSprite animator;              // 高亮动画

    // === 展开动画参数 ===
    short frameX, frameY, frameW, frameH;
    private short stepX, stepY;
    short[] pageInfo;                // 列表展开动画参数

    /**
     * Sprite "5" is used by dialogBounds to size the standard box, and update ticks it once typing
     * is false.
     */
    public MessageDialog(GameScreen fl) {
        this.owner = fl;
        this.animator = new LayoutSprite();
        this.animator.load("5");
    }

    /** 是否处于空闲状态 */
    public final boolean isIdle() {
        return !running;
    }

    /**
     * 显示对话框
     * @param iconId 图标ID (-1=无图标)
     * @param text 文本内容
     * @param options 选项字符串 (null=无菜单)
     * @param timed 是否超时自动关闭
     * @param paged 是否分页模式 ('|' 换行, 居中排列)
     * @param timeout 超时时长 (0=使用默认 GraphicsUtil.defaultTimeout)
     */
    public final void show(int iconId, String text, String options, boolean timed, boolean paged, int timeout) {
        // A second show while open is ignored, so the owner's counters rise only once per dialog.
        if (this.running) return;

        this.owner.dialogCount++;
        this.owner.modalCount++;
        this.started = true;
        this.text = text;
        this.timed = timed;
        this.finished = false;
        // started was just set true, so this reduces to !fixedPosition: only freely placed dialogs
        // play the opening animation.
        this.animating = this.started && !this.fixedPosition;
        this.timeout = timeout == 0 ? (int) GraphicsUtil.defaultTimeout : timeout;
        this.elapsed = 0;
        this.typing = true;
        this.running = true;
        this.timer = 0;
        this.paged = paged;
        this.elapsed = 0;
        this.textPos = 0;
        this.openCount = 0;

        if (this.paged) {
            // 分页模式: 将 | 转换为 \n, 居中排列
            this.text = GraphicsUtil.replace(this.text, "|", "\\n");
            this.width = 300;
            IntList lines = GraphicsUtil.wrapText(this.text, this.width);
            this.lineOffsets = new short[lines.size];

            for (int i = 0; i < lines.size; i++) {
                this.lineOffsets[i] = (short) (this.width - lines.values[i] >> 1);
            }

            this.width += 18;
            // Height is the line count times lineHeight plus 8, minus the spacing below the last
            // line. For example, 3 lines with lineHeight 24 and fontHeight 20 give 72+8-4 = 76.
            this.height = this.lineOffsets.length * FontMetrics.lineHeight + 8 - (FontMetrics.lineHeight - FontMetrics.fontHeight);
            this.posX = (640 - this.width) >> 1;
            // Centred on the screen; a fixed-position dialog with a positive layoutY keeps that Y
            // instead.
            if (this.fixedPosition && this.layoutY > 0) {
                this.posY = this.layoutY;
            } else {
                this.posY = (360 - this.height) >> 1;
            }
            this.lineCount = (byte) lines.size;

        } else {
            // 普通模式: 创建滚动列表 (如果有选项)
            if (options != null) {
                this.pageInfo = new short[2];
                Vector items = new Vector();
                Vector lines = new Vector();
                int maxW = 0;
                GraphicsUtil.splitLines(options, lines);

                for (int i = 0; i < lines.size(); i++) {
                    // hiddenFlags holds (option index, shown) pairs; the first pair for an index
                    // decides, and unlisted options stay visible. For example {2,0} hides the
                    // third option. Each ListItem keeps its original index as id, so
                    // selectedOption still counts positions in the options string.
                    if (this.hiddenFlags != null) {
                        boolean visible = true;

                        for (int j = 0; j < this.hiddenFlags.length; j += 2) {
                            if (this.hiddenFlags[j] == i) {
                                visible = this.hiddenFlags[j + 1] != 0;
                                break;
                            }
                        }

                        if (!visible) continue;
                    }

                    String item = (String) lines.elementAt(i);
                    items.addElement(new ListItem(i, 0, item, "", 0, null, new short[] {-1}));
                    int w;
                    if ((w = GraphicsUtil.textWidth(item)) > maxW) {
                        maxW = w;
                    }
                }

                // The flags apply to one show only and must be set again before the next one.
                this.hiddenFlags = null;
                // Width is the widest option plus 34, capped so that width plus the 35-pixel frame
                // is at most 512. For example, a widest option of 460 gives 494, and 494+35 = 529
                // exceeds the cap, so the width becomes 477.
                maxW += 34;
                if (maxW + 35 > 512) maxW = 477;

                // At most four rows are visible. Each is at least 26 pixels tall, with 2 pixels
                // between rows: 3 rows at fontHeight 20 give 78+4 = 82.
                int rows = items.size() > 4 ? 4 : items.size();
                short h = (short) ((short) (Math.max(FontMetrics.fontHeight, 26) * rows) + ((rows - 1) << 1));
                // The list is centred inside a box 20 pixels larger than itself, then moved in by
                // 10. The 11-pixel scroll bar sits 4 pixels to its right.
                int x = ((640 - (maxW + 35)) >> 1) + 10;
                int y = ((360 - (h + 20)) >> 1) + 10;

                short[] listBounds = new short[] {(short) x, (short) y, (short) maxW, h};
                short[] scrollBounds = new short[] {(short) (x + maxW + 4), (short) y, 11, h};
                this.list = new ListView(listBounds, scrollBounds, null, false);
                this.list.setItems(items);
                // Splits the list height plus 20 into five animation steps: pageInfo[0] is the
                // step size and pageInfo[1] starts at the remainder. For example, height 82 gives
                // 102/5 = 20 with remainder 2, then update adds 20 per frame.
                this.pageInfo[0] = (short) ((this.list.bounds[3] + 20) / 5);
                this.pageInfo[1] = (short) ((this.list.bounds[3] + 20) % 5);
            }

            // Only a free-standing, unpaged, untimed dialog without an icon counts as interactive;
            // this selects which dialogBounds variant is used.
            this.interactive = !this.fixedPosition && !this.paged && !this.timed && iconId == -1;
            int maxW = 0;

            if (this.timed) {
                this.width = 300;
                IntList lines = GraphicsUtil.wrapText(this.text, this.width);
                this.lineOffsets = new short[lines.size];

                int i;
                for (i = 0; i < lines.size; i++) {
                    if (lines.values[i] > maxW) {
                        maxW = lines.values[i];
                    }
                }

                for (i = 0; i < lines.size; i++) {
                    // Unlike paged mode, lines are centred within the widest line, not the
                    // 300-pixel column, and the box shrinks to that width plus 18.
                    this.lineOffsets[i] = (short) (maxW - lines.values[i] >> 1);
                }

                this.width = maxW + 18;
                this.height = FontMetrics.lineHeight * this.lineOffsets.length + 8 - (FontMetrics.lineHeight - FontMetrics.fontHeight);
                this.posX = (640 - this.width) >> 1;
                if (this.fixedPosition && this.layoutY > 0) {
                    this.posY = this.layoutY;
                } else {
                    this.posY = (360 - this.height) >> 1;
                }
                this.textPos = this.text.length();
                this.lineCount = (byte) lines.size;
            } else {
                // 标准对话框尺寸计算
                short[] bounds = GraphicsUtil.layoutRect;
                GraphicsUtil.dialogBounds(this.animator, this.interactive ? 1 : 0, 0, bounds);
                this.width = bounds[2];
                // A fixed-position box takes customH, customX and customY only when they are
                // positive, otherwise the GraphicsUtil defaults; a free box always has 3 lines.
                this.lineCount = this.fixedPosition ? (byte) (this.customH > 0 ? this.customH : GraphicsUtil.dialogLines) : 3;
                this.height = bounds[3];
                if (this.fixedPosition) {
                    this.posX = this.customX > 0 ? this.customX : GraphicsUtil.dialogX;
                    this.posY = this.customY > 0 ? this.customY : GraphicsUtil.dialogY;
                } else {
                    this.posX = bounds[0];
                    this.posY = bounds[1];
                }
            }

            this.icon = iconId == -1 ? null : Assets.load(Integer.toString(iconId));
        }

        // In every mode the text counts as fully revealed from the start, so the first accepted
        // confirm key closes the dialog instead of skipping text.
        this.textPos = this.text.length();

        if (this.animating) {
            // The frame starts at the centre, five tenth-steps in from each side, and update
            // widens it over five frames. For example, width 300 gives stepX 30, frameX posX+150
            // and frameW 0, ending at posX and 300. Boxes under 11 pixels skip the animation.
            if (this.width >= 11 && this.height >= 11) {
                this.step = 0;
                this.stepX = (short) (this.width / 10);
                this.stepY = (short) (this.height / 10);
                this.frameX = (short) (this.posX + this.stepX * 5);
                this.frameY = (short) (this.posY + this.stepY * 5);
                this.frameW = (short) (this.width - this.stepX * 10);
                this.frameH = (short) (this.height - this.stepY * 10);
            } else {
                this.animating = false;
            }
        }

        // The previous listMode is kept so closing can restore it; while open, listMode is true
        // only when a list exists.
        this.prevListMode = this.owner.app.listMode;
        this.owner.app.listMode = this.list != null;
    }

    /**
     * 更新对话框状态 (每帧调用)
     */
    public final void update() {
        if (!running) return;

        // 动画中: 展开到最终大小
        if (animating) {
            frameX -= stepX;
            frameY -= stepY;
            frameW += (short) (stepX << 1);
            frameH += (short) (stepY << 1);
            step++;

            if (pageInfo != null) {
                pageInfo[1] += pageInfo[0];
            }

            if (step >= 5) {
                animating = false;
            }
            return;
        }

        if (!this.typing) {
            // 超时检查
            if (timed) {
                // A timed dialog closes on the frame after elapsed passes timeout: with timeout
                // 90, finished is set when elapsed reaches 91.
                elapsed++;
                if (elapsed > timeout) {
                    finished = true;
                }
            }
            // 按键处理
            else if (delay <= 0) {
                // Keys 16 and 32 are read only once delay has counted down to 0. With all text
                // shown, they close a dialog without a list; a list closes through updateState
                // instead. Otherwise the rest of the text is revealed, and openCount and timer
                // record where the reveal began.
                switch (KeyState.getKeys()) {
                    case 16:
                    case 32:
                        this.typing = true;
                        if (this.textPos >= this.text.length()) {
                            if (this.list == null) {
                                finished = true;
                            }
                        } else {
                            this.openCount = this.textPos;
                            this.timer = this.textPos;
                            this.textPos = this.text.length();
                            KeyState.clearKeys();
                        }
                        break;
                }
            } else {
                delay--;
            }

            // 关闭 — 清理资源，恢复打开前的状态
            if (finished) {
                // Closing stores the id of the current list item, which is its original option
                // index, before the list is disposed.
                owner.app.listMode = this.prevListMode;
                this.icon = null;
                if (this.list != null) {
                    owner.selectedOption = ((ListItem) this.list.current).id;
                    this.list.dispose();
                    this.list = null;
                    this.pageInfo = null;
                }
                this.running = false;
                owner.dialogCount--;
                owner.modalCount--;
                KeyState.clearKeys();
            }
        }
        // 等待按键前: 按键 16 设置延迟
        else if (!timed && KeyState.getKeys() == 16) {
            if (this.delay <= 0) {
                this.delay = 6;
            }
            this.timer = this.text.length();
            KeyState.clearKeys();
        }

        // 更新列表
        if (this.list != null) {
            // The list is told whether all text is shown. A result of 2 only sets finished; the
            // close itself runs in the finished block on a later call, once typing is false.
            switch (this.list.updateState(this.textPos >= this.text.length())) {
                case 2:
                    finished = true;
                    break;
            }
        }

        if (this.typing) {
            this.timer++;
        } else {
            this.animator.update();
        }
    }
}
