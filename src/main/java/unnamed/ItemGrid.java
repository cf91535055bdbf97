/*
 * Shows a list of ListItem icons as a scrolling grid of equal cells sized from the cursor sprite,
 * with a scroll bar and a detail box whose description line scrolls. setItems or setItemsWithReset
 * fills the grid and computes the row count. Each frame, update reads KeyState and moves the
 * selection, and refresh brings scrollRow, the scroll-bar thumb and the detail text in line with
 * it; paint then draws from that state. onClick turns taps into selection changes, or into key
 * masks in KeyState that the next update consumes. The selection runs over every cell, including
 * empty ones past the list end, where current is null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid {
    private short originX;
    private short originY;
    private short areaWidth;
    private short areaHeight;
    private short offsetX;
    private short offsetY;
    private short visibleRows;
    private short visibleCols;
    /**
     * Grid rows needed for the list, never fewer than visibleRows.
     */
    private short totalRows;
    /**
     * Cell index counted row by row across visibleCols; it may point past the list to an empty
     * cell.
     */
    private short selected;
    /**
     * First grid row shown; refresh keeps it within 0..totalRows-visibleRows.
     */
    private short scrollRow;
    private short cellsWidth;
    private short cellsHeight;
    private FrameSheet scrollBar;
    private Vector items;
    private short textScroll;
    protected Object current;
    private short textWidth;
    public boolean showCount = true;
    private String[] texts = new String[2];
    /**
     * Counts frames a direction key is held, cycling 0..4; a move happens only when it reaches 1,
     * so a held key repeats every fifth update.
     */
    private int repeatCount;
    private int holdTimer;
    /**
     * Scroll-bar rectangle x, y, width, height; the constructor overwrites its width with 11.
     */
    private short[] bounds;
    /**
     * Thumb offset from the top of the scroll bar, set by refresh.
     */
    private short detailY;
    private short[] detailBounds;
    private byte frameTick;
    private boolean showDetail = true;
    public Screen owner;
    private LayoutSprite cursor;
    private short cellWidth;
    private short cellHeight;

    /**
     * area, barArea and detailArea are {x, y, width, height}; barArea is kept by reference, so the
     * caller's array also gets the width 11.
     */
    public ItemGrid(short[] area, short[] barArea, short[] detailArea) {
        this.originX = area[0];
        this.originY = area[1];
        this.areaWidth = area[2];
        this.areaHeight = area[3];
        this.bounds = barArea;
        this.bounds[2] = 11;
        this.detailBounds = detailArea;
        this.scrollBar = new FrameSheet("system/13", -4, -1);
        Assets.load("system/9");
        this.cursor = new LayoutSprite();
        this.cursor.load("16");
        // layoutRect is a shared static array that getRect fills with the cursor frame's
        // rectangle; only its size entries are read here.
        short[] sz = GraphicsUtil.layoutRect;
        GraphicsUtil.getRect(this.cursor, 0, 0, sz);
        this.cellWidth = sz[2];
        this.cellHeight = sz[3];
        // Cells sit 1 px apart, so each step is one cell plus the gap.
        int cw = this.cellWidth + 1;
        int ch = this.cellHeight + 1;
        // a partially fitting last row or column still counts as visible
        this.visibleRows = (short)(this.areaHeight / ch);
        // Example: cellHeight 30 gives ch 31; areaHeight 92 gives 2 rows, and 92 - (62 - 1) = 31
        // >= 30 adds a third, because the last row needs no trailing gap.
        if (this.areaHeight - (ch * this.visibleRows - 1) >= this.cellHeight) {
            this.visibleRows = (short)(this.visibleRows + 1);
        }
        this.totalRows = this.visibleRows;
        this.visibleCols = (short)(this.areaWidth / cw);
        if (this.areaWidth - (cw * this.visibleCols - 1) >= this.cellWidth) {
            this.visibleCols = (short)(this.visibleCols + 1);
        }
        this.cellsWidth = (short)(this.visibleCols * cw);
        this.cellsHeight = (short)(this.visibleRows * ch);
        // Half the unused space on each axis centres the cells in the area.
        this.offsetX = (short)(this.areaWidth - this.cellsWidth >> 1);
        this.offsetY = (short)(this.areaHeight - this.cellsHeight >> 1);
        this.detailY = 10;
    }

    public final void dispose() {
        this.scrollBar.dispose();
        Assets.unload("system/9");
        this.cursor.dispose();
        this.cursor = null;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 640, 360);
        int startX = this.originX + this.offsetX;
        int startY = this.originY + this.offsetY;
        int x = startX;
        int y = startY;
        int cw = this.cellWidth + 1;
        int ch = this.cellHeight + 1;
        for (int row = 0; row < this.visibleRows; row++) {
            for (int col = 0; col < this.visibleCols; col++) {
                int idx = (row + this.scrollRow) * this.visibleCols + col;
                // Frame 0 of the cursor sprite is drawn as the background of every cell, filled or
                // empty.
                this.cursor.draw(g, 0, x, y);
                if (this.items != null && idx < this.items.size()) {
                    ListItem item = (ListItem)this.items.elementAt(idx);
                    GraphicsUtil.drawImage(g, x + 2, y + 2, item.imageIds[0]);
                    if (this.showCount) {
                        // The number sits 10 px above the bottom of the 26-px icon and shows the
                        // copies not equipped.
                        GraphicsUtil.drawNumber(g, GraphicsUtil.numberFont, x + 2, y + 2 + 26 - 10, item.count - item.equipped, false, true);
                    }
                }
                x += cw;
            }
            y += ch;
            x = startX;
        }
        // Track, top arrow (frame 1), bottom arrow (frame 2) and thumb (frame 3); the track leaves
        // 10 px free at each end.
        this.scrollBar.draw(g, this.bounds[0], this.bounds[1] + 10, this.bounds[2], this.bounds[3] - 20);
        this.scrollBar.draw(g, this.bounds[0], this.bounds[1], 1);
        this.scrollBar.draw(g, this.bounds[0], this.bounds[1] + this.bounds[3] - this.scrollBar.arrowSize, 2);
        this.scrollBar.draw(g, this.bounds[0], this.detailY + this.bounds[1], 3);
        if (this.current != null && this.showDetail) {
            g.setClip(this.detailBounds[0], this.detailBounds[1], this.detailBounds[2], this.detailBounds[3]);
            GraphicsUtil.drawText(g, this.texts[0], this.detailBounds[0], this.detailBounds[1]);
            GraphicsUtil.drawText(g, this.texts[1], this.detailBounds[0] + this.textScroll, this.detailBounds[1] + FontMetrics.height);
        }
        g.setClip(0, 0, 640, 360);
        if (this.showDetail) {
            // The highlight is placed from the selected index relative to scrollRow and is drawn
            // last, so it sits over the cells.
            this.cursor.draw(g,
                             startX + this.selected % this.visibleCols * cw,
                             startY + (this.selected / this.visibleCols - this.scrollRow) * ch);
        }
    }

    public final void setItems(Vector v) {
        setItemsWithReset(v, true);
    }

    /**
     * reset runs before items is replaced: reset(true) clears selection and scroll, while
     * reset(false) keeps them and first refreshes against the old list. Example: 10 items in 4
     * columns give (10 + 3) / 4 = 3 rows.
     */
    public final void setItemsWithReset(Vector v, boolean reset) {
        reset(reset);
        this.items = v;
        int rows = (this.items.size() + this.visibleCols - 1) / this.visibleCols;
        this.totalRows = this.visibleRows;
        if (rows > this.visibleRows) {
            this.totalRows = (short)rows;
        }
        // a shorter list keeps no scroll past its last page
        if (this.scrollRow > this.totalRows - this.visibleRows) {
            this.scrollRow = (short)(this.totalRows - this.visibleRows);
        }
        refresh(0);
    }

    public final int update() {
        this.cursor.update();
        this.frameTick++;
        this.frameTick = (byte)(this.frameTick % 4);
        // The switch matches the exact mask, so only a single key, as KeyState keeps it, is acted
        // on.
        switch (KeyState.getKeys()) {
            case 1:
            case 2:
                this.repeatCount++;
                this.repeatCount %= 5;
                if (this.repeatCount == 1) {
                    int dir = KeyState.getKeys() == 1 ? -1 : 1;
                    // The wrap range counts every cell of every row, so the selection can land on
                    // empty cells. Example: 4 columns, 3 rows, selected 1, up: (1 - 4 + 12) % 12 =
                    // 9, on the last row.
                    int count = this.totalRows * this.visibleCols;
                    if (count != 0) {
                        int next = dir * this.visibleCols;
                        this.selected = (short)((this.selected + next + count) % count);
                        refresh(next < 0 ? 1 : 2);
                    }
                    // Returns 1 on a move frame even when the grid has no cells.
                    return 1;
                }
                break;
            // Returns 2 for masks 16 and 32 and 3 for mask 64, clearing the key so that one press
            // is reported once.
            case 16:
            case 32:
                this.repeatCount = 0;
                KeyState.clearKeys();
                return 2;
            case 64:
                this.repeatCount = 0;
                KeyState.clearKeys();
                return 3;
            case 4:
            case 8:
                this.repeatCount++;
                this.repeatCount %= 5;
                if (this.repeatCount == 1) {
                    int dir = KeyState.getKeys() == 4 ? -1 : 1;
                    int count = this.totalRows * this.visibleCols;
                    if (count != 0) {
                        int row = this.selected / this.visibleCols;
                        this.selected = (short)((this.selected + dir + count) % count);
                        // Scrolling is asked for only when the step crosses into another row,
                        // including a wrap from the last cell to the first.
                        refresh(row == this.selected / this.visibleCols ? 0 : (dir < 0 ? 1 : 2));
                    }
                    return 1;
                }
                break;
            default:
                this.repeatCount = 0;
        }
        // On frames without a move, the description waits out holdTimer, then moves left and
        // restarts at the box's right edge once it has fully left on the left.
        if (this.current != null) {
            if (this.holdTimer > 0) {
                this.holdTimer--;
            } else {
                this.textScroll = (short)(this.textScroll - 2);
                if (this.textScroll < -this.textWidth) {
                    this.textScroll = this.detailBounds[2];
                }
            }
        }
        return 0;
    }

    /**
     * all=true clears selection, scroll, timers and the list; otherwise a non-empty list is
     * refreshed in place. In both cases totalRows is recomputed from the current list.
     */
    public final void reset(boolean all) {
        if (all) {
            this.selected = 0;
            this.scrollRow = 0;
            this.textScroll = 0;
            this.textWidth = 0;
            this.repeatCount = 0;
            this.holdTimer = 0;
            this.items = null;
            this.current = null;
        } else if (this.items != null && this.items.size() > 0) {
            refresh(0);
        }
        this.totalRows = this.visibleRows;
        if (this.items != null) {
            int rows = (this.items.size() + this.visibleCols - 1) / this.visibleCols;
            if (rows > this.visibleRows) {
                this.totalRows = (short)rows;
            }
        }
    }

    /**
     * Needs a non-null list. Only the last item with a matching id is removed, because the search
     * runs from the end and stops at the first hit. selected is kept, so it now points at the
     * following item.
     */
    public final void removeById(int id) {
        boolean removed = false;
        for (int i = this.items.size() - 1; i >= 0; i--) {
            ListItem item = (ListItem)this.items.elementAt(i);
            if (item.id == id) {
                this.items.removeElementAt(i);
                removed = true;
                break;
            }
        }
        if (removed) {
            refresh(0);
        }
    }

    private void refresh(int mode) {
        // A selection past the list end gives null, which hides the detail text.
        this.current = this.items != null && this.selected < this.items.size()
            ? this.items.elementAt(this.selected) : null;
        int row = this.selected / this.visibleCols;
        // Mode 1 follows an upward move and mode 2 a downward one. Each scrolls by one row when
        // the selection leaves the window, or jumps to the last or first page after a wrap.
        if (this.totalRows > this.visibleRows) {
            switch (mode) {
                case 1:
                    if (row < this.scrollRow) {
                        this.scrollRow = (short)(this.scrollRow - 1);
                    } else if (row == this.totalRows - 1) {
                        this.scrollRow = (short)(row + 1 - this.visibleRows);
                    }
                    break;
                case 2:
                    if (row - this.scrollRow > this.visibleRows - 1) {
                        this.scrollRow = (short)(this.scrollRow + 1);
                    } else if (row == 0) {
                        this.scrollRow = 0;
                    }
            }
        }
        this.detailY = 0;
        // The last row pins the thumb to the bottom; other rows step down by the track length
        // divided by totalRows - 1, divided before multiplying. Example: bounds[3] 100, arrowSize
        // 10, 3 rows: step 70 / 2 = 35, row 1 gives 45, row 2 gives 80.
        if (row == this.totalRows - 1) {
            this.detailY = (short)(this.detailY + this.bounds[3] - 10 - this.scrollBar.arrowSize);
        } else {
            this.detailY = (short)(this.detailY
                + (this.bounds[3] - (20 + this.scrollBar.arrowSize))
                    / (this.totalRows < 0 ? 0 : this.totalRows - 1) * row + 10);
        }
        if (this.current != null) {
            ListItem item = (ListItem)this.current;
            this.texts[0] = item.name;
            this.texts[1] = item.description;
            if (this.owner != null) {
                // owner may rewrite the description before it is shown.
                this.texts[1] = this.owner.filter(item, this.texts[1]);
            }
            // The width is measured on the filtered text that is drawn.
            this.textWidth = (short)GraphicsUtil.textWidth(this.texts[1]);
            // The description rests for 30 updates before it starts scrolling.
            this.holdTimer = 30;
            this.textScroll = 0;
        }
    }

    public final void onClick(int x, int y) {
        // An 11x6 px area at the top of the scroll bar acts as the up key and one at the bottom as
        // the down key; the next update then moves the selection.
        if (GraphicsUtil.contains(x, y, this.bounds[0], this.bounds[1], 11, 6)) {
            KeyState.setKeys(1);
        } else if (GraphicsUtil.contains(x, y, this.bounds[0], this.bounds[1] + this.bounds[3] - 6, 11, 6)) {
            KeyState.setKeys(2);
        } else {
            int startX = this.originX + this.offsetX;
            int startY = this.originY + this.offsetY;
            int cw = this.cellWidth + 1;
            int ch = this.cellHeight + 1;
            if (GraphicsUtil.contains(x, y, startX, startY,
                    this.visibleCols * cw, this.visibleRows * ch)) {
                // Example: with 31-px steps, a tap 70 px right of startX falls in column 2.
                int col = (x - startX) / cw;
                int row = (y - startY) / ch;
                int idx = col + (row + this.scrollRow) * this.visibleCols;
                // The first tap on a cell selects it; a second tap on the same cell sets mask 16,
                // which update reports as 2.
                if (this.selected != idx) {
                    this.selected = (short)idx;
                    refresh(0);
                } else {
                    KeyState.setKeys(16);
                }
            }
        }
    }
}
