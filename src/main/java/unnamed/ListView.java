/*
 * Shows a vertical list of ListItem rows, each an icon and a name, with a scroll bar and an
 * optional detail panel whose description line scrolls. The owner sets a list with setItems. Each
 * frame it calls update or updateState to read KeyState and move the selection, then paint to
 * draw; refresh keeps scrollOffset, the thumb position and the text-scroll state in step with
 * selected. onClick turns taps into selection changes, or into key masks in KeyState for the next
 * update.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListView {
    private short selected;
    private short topPad;
    /**
     * List rectangle x, y, width, height.
     */
    short[] bounds;
    /**
     * Scroll-bar rectangle; the constructor overwrites its width with 11.
     */
    short[] panelBounds;
    private Vector items;
    protected Object current;
    private FrameSheet scrollBar;
    private Image arrowImage;
    private short repeatCount;
    private short holdTimer;
    /**
     * Width of the text column to the right of the 30-px icon column.
     */
    private short detailWidth;
    private short rowHeight;
    private short visibleRows;
    private short itemCount;
    private short scrollOffset;
    private short detailY = 10;
    private boolean showDetail;
    private short[] detailBounds;
    private short detailTextX;
    /**
     * Pixel width of the selected item's description, the limit of the detail scroll.
     */
    private short nameWidth;
    /**
     * Width of the selected item's name, or 0 when the name fits the text column and does not
     * scroll.
     */
    private short titleWidth;
    private short titleScroll;
    private byte rowOffset;
    private byte textOffset;
    private boolean compact;
    private byte animTick;
    private byte scrollTimer;
    private boolean arrowVisible = true;

    public ListView(short[] listArea, short[] barArea, short[] detailArea, boolean compactMode) {
        this.compact = compactMode;
        this.bounds = listArea;
        this.panelBounds = barArea;
        this.panelBounds[2] = 11;
        if (detailArea != null) {
            this.showDetail = true;
            this.detailBounds = detailArea;
        }
        this.scrollBar = new FrameSheet("system/13", -4, -1);
        this.arrowImage = Assets.load("system/9");
        this.topPad = (short)(this.compact ? 0 : 2);
        this.detailWidth = (short)(this.bounds[2] - 30);
        // Rows are tall enough for a 26-px icon or a line of text; rowOffset and textOffset centre
        // each in that height before topPad is added.
        this.rowHeight = (short)Math.max(26, FontMetrics.height);
        this.rowOffset = (byte)(this.rowHeight - 26 >> 1);
        this.textOffset = (byte)(this.rowHeight - FontMetrics.height >> 1);
        this.rowHeight = (short)(this.rowHeight + this.topPad);
        // topPad is added to the height because the last row needs no gap below it. Example:
        // height 118, topPad 2, font height 20: rowHeight 28 and (118 + 2) / 28 = 4 rows.
        this.visibleRows = (short)((this.bounds[3] + this.topPad) / this.rowHeight);
    }

    /**
     * Reads itemCount, so a list must be set first. The item goes to the top when a full page fits
     * below it; otherwise, if idx is off the first page, the last page is shown. Example: 10
     * items, 4 rows: idx 3 gives offset 3, idx 8 gives 6.
     */
    public final void setSelected(int idx) {
        this.selected = (short)idx;
        if (idx + this.visibleRows < this.itemCount) {
            this.scrollOffset = (short)idx;
        } else if (idx >= this.visibleRows) {
            this.scrollOffset = (short)(this.itemCount - this.visibleRows);
        }
        refresh(0);
    }

    public final void dispose() {
        this.scrollBar.dispose();
        this.scrollBar = null;
        Assets.unload("system/9");
        this.arrowImage = null;
    }

    /**
     * all=true clears selection, scroll, timers and the list; otherwise a non-empty list is
     * refreshed in place.
     */
    public final void reset(boolean all) {
        if (all) {
            this.holdTimer = 0;
            this.repeatCount = 0;
            this.selected = 0;
            this.scrollOffset = 0;
            this.detailY = 10;
            this.detailTextX = 0;
            this.itemCount = 0;
            this.items = null;
            this.current = null;
        } else if (this.items != null && this.items.size() > 0) {
            refresh(0);
        }
    }

    public final void setItems(Vector v) {
        setItemsWithReset(v, true);
    }

    /**
     * reset runs before items is replaced, so reset(false) refreshes against the old list.
     */
    public final void setItemsWithReset(Vector v, boolean reset) {
        reset(reset);
        this.items = v;
        this.itemCount = (short)this.items.size();
        refresh(0);
    }

    private void refresh(int mode) {
        // Vector.elementAt throws for an index outside the list, so items must be non-null and
        // selected must lie within it.
        this.current = this.items.elementAt(this.selected);
        // Mode 1 follows an upward move and mode 2 a downward one. Each scrolls by one item when
        // the selection leaves the window, or jumps to the last or first page after a wrap.
        if (this.itemCount > this.visibleRows) {
            switch (mode) {
                case 1:
                    if (this.selected < this.scrollOffset) {
                        this.scrollOffset = (short)(this.scrollOffset - 1);
                    } else if (this.selected == this.itemCount - 1) {
                        this.scrollOffset = (short)(this.selected + 1 - this.visibleRows);
                    }
                    break;
                case 2:
                    if (this.selected - this.scrollOffset > this.visibleRows - 1) {
                        this.scrollOffset = (short)(this.scrollOffset + 1);
                    } else if (this.selected == 0) {
                        this.scrollOffset = 0;
                    }
            }
        }
        this.holdTimer = 30;
        this.detailTextX = 0;
        if (this.current != null) {
            if (this.showDetail) {
                this.nameWidth = (short)GraphicsUtil.textWidth(((ListItem)this.current).description);
            }
            this.titleWidth = (short)GraphicsUtil.textWidth(((ListItem)this.current).name);
            // only titles wider than the row scroll
            if (this.titleWidth > this.detailWidth) {
                this.scrollTimer = 30;
            } else {
                this.titleWidth = 0;
            }
            this.titleScroll = 0;
        }
        this.detailY = 0;
        // The last item pins the thumb to the bottom. Example: panelBounds[3] 100, arrowSize 10, 5
        // items: step 70 / 4 = 17, item 2 gives 44, item 4 gives 80.
        if (this.selected == this.itemCount - 1) {
            this.detailY = (short)(this.detailY + this.panelBounds[3] - 10 - this.scrollBar.arrowSize);
        } else {
            this.detailY = (short)(this.detailY
                + (this.panelBounds[3] - (20 + this.scrollBar.arrowSize))
                    / (this.itemCount < 0 ? 0 : this.itemCount - 1) * this.selected + 10);
        }
    }

    public final int update() {
        return updateState(true);
    }

    /**
     * With nav false, masks 16, 32 and 64 are ignored without being cleared, so only up and down
     * act and the result is 0 or 1.
     */
    public final int updateState(boolean nav) {
        this.animTick++;
        this.animTick = (byte)(this.animTick % 4);
        switch (KeyState.getKeys()) {
            case 1:
            case 2:
                this.repeatCount++;
                this.repeatCount = (short)(this.repeatCount % 5);
                if (this.repeatCount == 1) {
                    int dir = KeyState.getKeys() == 1 ? -1 : 1;
                    if (this.items != null && this.items.size() != 0) {
                        int count = this.items.size();
                        // Wraps over the list length. Example: 6 items, selected 0, up: (0 - 1 +
                        // 6) % 6 = 5, and refresh mode 1 jumps to the last page.
                        this.selected = (short)((this.selected + dir + count) % count);
                        refresh(dir < 0 ? 1 : 2);
                    }
                    return 1;
                }
                break;
            case 16:
            case 32:
                if (nav) {
                    this.repeatCount = 0;
                    KeyState.clearKeys();
                    return 2;
                }
                break;
            case 64:
                if (nav) {
                    this.repeatCount = 0;
                    KeyState.clearKeys();
                    return 3;
                }
                break;
            default:
                this.repeatCount = 0;
        }
        // The description and an overlong title each pause 30 updates. Then each moves left 2 px
        // per update and restarts at the right edge of its box once fully past the left.
        if (this.current != null) {
            if (this.showDetail) {
                if (this.holdTimer > 0) {
                    this.holdTimer--;
                } else {
                    this.detailTextX = (short)(this.detailTextX - 2);
                    if (this.detailTextX < -this.nameWidth) {
                        this.detailTextX = this.detailBounds[2];
                    }
                }
            }
            if (this.titleWidth != 0) {
                if (this.scrollTimer > 0) {
                    this.scrollTimer = (byte)(this.scrollTimer - 1);
                } else {
                    this.titleScroll = (short)(this.titleScroll - 2);
                    if (this.titleScroll < -this.titleWidth) {
                        this.titleScroll = this.detailWidth;
                    }
                }
            }
        }
        return 0;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 640, 360);
        int x = this.bounds[0];
        int y = this.bounds[1];
        ListItem item = null;
        // Position of the selection within the window; it picks the highlight, the arrow row and
        // the scrolling title.
        int arrowRow = this.selected - this.scrollOffset;
        int arrowY = -1;
        for (int i = 0; i < this.visibleRows; i++) {
            if (this.items != null) {
                // Rows past the list end draw no icon or name.
                item = i + this.scrollOffset < this.items.size()
                    ? (ListItem)this.items.elementAt(i + this.scrollOffset) : null;
            }
            int ty = y;
            if (item != null) {
                // Icon square with a fill, the icon and a border whose colour marks the selected
                // row.
                g.setColor(3090463);
                g.fillRect(x, ty + this.rowOffset, 27, 27);
                GraphicsUtil.drawImage(g, x, ty + this.rowOffset, item.imageIds[0]);
                g.setColor(i == arrowRow ? 3211263 : 9996155);
                g.drawRect(x, ty + this.rowOffset, 26, 26);
            }
            // In compact mode the selected row gets neither the pointer arrow nor the filled text
            // background.
            if (i == arrowRow && !this.compact) {
                arrowY = ty + 26 - 5;
            }
            x += 30;
            if (i == arrowRow && !this.compact) {
                g.setColor(6765086);
                g.fillRect(x, y, this.detailWidth, this.rowHeight - this.topPad);
            }
            if (item != null) {
                // The name is clipped to the text column so that a scrolled title stays inside it.
                g.setClip(x, y, this.detailWidth, this.rowHeight);
                GraphicsUtil.drawText(g, item.name,
                    x + (i == arrowRow ? this.titleScroll : (short)0),
                    y + this.textOffset);
                g.setClip(0, 0, 640, 360);
            }
            y += this.rowHeight;
            x = this.bounds[0];
        }
        // The loop has reset x to bounds[0]. animTick runs 0..3, so the shift bobs the arrow by 0
        // or 1 px.
        if (arrowY != -1 && this.arrowVisible) {
            g.drawImage(this.arrowImage, x + 26 - 5 + (this.animTick >> 1),
                arrowY + (this.animTick >> 1), Graphics.TOP | Graphics.LEFT);
        }
        this.scrollBar.draw(g, this.panelBounds[0], this.panelBounds[1] + 10,
            this.panelBounds[2], this.panelBounds[3] - 20);
        this.scrollBar.draw(g, this.panelBounds[0], this.panelBounds[1], 1);
        this.scrollBar.draw(g, this.panelBounds[0],
            this.panelBounds[1] + this.panelBounds[3] - this.scrollBar.arrowSize, 2);
        this.scrollBar.draw(g, this.panelBounds[0], this.detailY + this.panelBounds[1], 3);
        // Reads the selected item directly, so it needs a non-empty list.
        if (this.showDetail && this.arrowVisible) {
            g.setClip(this.detailBounds[0], this.detailBounds[1], this.detailBounds[2], this.detailBounds[3]);
            ListItem selectedItem = (ListItem)this.items.elementAt(this.selected);
            GraphicsUtil.drawText(g, selectedItem.name, this.detailBounds[0], this.detailBounds[1]);
            GraphicsUtil.drawText(g, selectedItem.description, this.detailTextX + this.detailBounds[0],
                this.detailBounds[1] + FontMetrics.height);
        }
        g.setClip(0, 0, 640, 360);
    }

    public final void onClick(int x, int y) {
        if (this.items == null) {
            return;
        }
        // The top and bottom 6-px ends of the scroll bar act as the up and down keys.
        if (GraphicsUtil.contains(x, y, this.panelBounds[0], this.panelBounds[1], 11, 6)) {
            KeyState.setKeys(1);
        } else if (GraphicsUtil.contains(x, y, this.panelBounds[0],
                this.panelBounds[1] + this.panelBounds[3] - 6, 11, 6)) {
            KeyState.setKeys(2);
        } else if (GraphicsUtil.contains(x, y, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
            // rowHeight already includes topPad
            int row = this.scrollOffset + (y - this.bounds[1]) / this.rowHeight;
            // A tap on the selected row sets mask 16; a tap on another row selects it, and rows
            // past the list end are ignored.
            if (row == this.selected) {
                KeyState.setKeys(16);
            } else if (row < this.items.size()) {
                this.selected = (short)row;
                refresh(0);
            }
        }
    }
}
