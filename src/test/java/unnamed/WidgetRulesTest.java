/*
 * Tests of widget rules: key state bits, a paged text view's scroll limits and pointer taps, a
 * marquee's alignment and wrap, a list's wrap-around and tap-to-confirm, and an item grid's paging
 * and removal. Each test calls Game.start first. All but the marquee test hold the Game.app
 * monitor while driving widgets, since KeyState is static state the widgets read. Tests set key
 * bits, call the widget's handler, and clear the bits where a later step must see no held key.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules the title screen's jobs rest on, through the widgets the screens build. */
public class WidgetRulesTest {
    /**
     * A press replaces all earlier bits with its key's single bit. A release clears the state only
     * when the released key owns the set bit.
     */
    @Test
    public void keysMapToOneBitAndReleaseClearsItsOwn() throws Exception {
        Game.start();
        synchronized (Game.app) {
            KeyState.updateKey(49, true);
            assertEquals(256, KeyState.getKeys());
            KeyState.updateKey(-6, true);
            assertEquals("a press replaces the other bits", 32, KeyState.getKeys());
            KeyState.updateKey(-7, true);
            assertEquals(64, KeyState.getKeys());
            KeyState.updateKey(Game.UP, true);
            assertEquals(1, KeyState.getKeys());
            KeyState.updateKey(Game.FIRE, false);
            assertEquals("another key's release keeps the bit", 1, KeyState.getKeys());
            KeyState.updateKey(Game.UP, false);
            assertEquals(0, KeyState.getKeys());
        }
    }

    @Test
    public void pagedViewScrollsWithinItsRange() throws Exception {
        Game.start();
        synchronized (Game.app) {
            // The text box is three font lines tall, so five lines leave scroll positions 0 to 2,
            // the scrollRange of 3 checked next.
            PagedTextView view = new PagedTextView(new short[] {0, 0, 100, (short) (FontMetrics.fontHeight * 3)}, new short[] {100, 0, 0, 60});
            // In Java source "\\n" is a backslash followed by n, so the text carries that
            // two-character sequence, not a newline character.
            view.setText("1\\n2\\n3\\n4\\n5");
            int range = Game.num(view, "scrollRange");
            assertEquals(3, range);
            // Twelve down presses overshoot the two available steps, showing scrollPos is clamped
            // at scrollRange - 1 rather than wrapping.
            for (int i = 0; i < 12; i++) {
                KeyState.setKeys(2);
                view.handleKey();
            }
            assertEquals("stops at the last page", range - 1, Game.num(view, "scrollPos"));
            // Bits 16 and 64 do not scroll; handleKey answers them with 1 and 2.
            KeyState.setKeys(16);
            assertEquals(1, view.handleKey());
            KeyState.setKeys(64);
            assertEquals(2, view.handleKey());
            // New text that fits in one page leaves nothing to scroll, so a down press keeps
            // scrollPos at 0.
            view.setText("short");
            KeyState.setKeys(2);
            view.handleKey();
            assertEquals(0, Game.num(view, "scrollPos"));
            // (101, 58) lies inside the second rectangle, which starts at x 100 and is 60 high,
            // near its bottom; the tap comes out as key bit 2.
            view.handlePointer(101, 58);
            assertEquals("a tap on the down arrow", 2, KeyState.getKeys());
            KeyState.clearKeys();
        }
    }

    @Test
    public void marqueeAlignsAndWraps() throws Exception {
        Game.start();
        // With the flag true the text sits flush right, x = 10 + 300 - w, centred in the 40-pixel
        // height. In the textY check, subtraction binds before the shift, so it reads (40 -
        // fontHeight) / 2.
        ScrollingText right = new ScrollingText(new short[] {10, 20, 300, 40}, true, 40);
        right.setText("ab");
        int w = GraphicsUtil.textWidth("ab");
        assertEquals(10 + 300 - w, Game.num(right, "textX"));
        assertEquals(20 + (40 - FontMetrics.fontHeight >> 1), Game.num(right, "textY"));
        right.scroll();
        assertEquals("text that fits does not move", 10 + 300 - w, Game.num(right, "textX"));

        // With the flag false the text starts at x 10 and moves even though it fits. The first 30
        // ticks are a pause, and tick 31 moves it one pixel to 9.
        ScrollingText always = new ScrollingText(new short[] {10, 20, 300, 40}, false, 4);
        always.setText("ab");
        for (int i = 0; i < 31; i++) {
            always.scroll();
        }
        assertEquals("moves after the 30-tick pause", 9, Game.num(always, "textX"));
        // After w more ticks the text has run off to the left and returns at the box's right edge,
        // 10 + 300 = 310.
        for (int i = 0; i < w; i++) {
            always.scroll();
        }
        assertEquals("re-enters at the right edge", 310, Game.num(always, "textX"));
    }

    @Test
    public void listViewWrapsAndTapsSelectThenConfirm() throws Exception {
        Game.start();
        synchronized (Game.app) {
            ListView list = new ListView(new short[] {0, 0, 200, 200}, new short[] {200, 0, 0, 200}, null, false);
            Vector items = new Vector();
            for (int i = 0; i < 3; i++) {
                items.addElement(new ListItem(i, 0, "item" + i, "", 0, null, new short[] {-1}));
            }
            list.setItems(items);
            // Key bit 1 is the up move, the bit Game.UP set in the key test.
            KeyState.setKeys(1);
            list.updateState(true);
            assertEquals("up from the first wraps to the last", 2, ((ListItem) list.current).id);
            // y = rowHeight + 1 falls in the second row, id 1. The first tap only selects it; a
            // second tap on the selected row raises key bit 16, which updateState answers with 2.
            int row = Game.num(list, "rowHeight");
            list.onClick(50, row + 1);
            assertEquals(1, ((ListItem) list.current).id);
            KeyState.clearKeys();
            list.onClick(50, row + 1);
            assertEquals(16, KeyState.getKeys());
            assertEquals(2, list.updateState(true));
            // rowHeight * 3 + 1 falls in a fourth row, past the three items, so the selection
            // stays on id 1.
            list.onClick(50, row * 3 + 1);
            assertEquals("a tap below the last item is ignored", 1, ((ListItem) list.current).id);
        }
    }

    /**
     * Holds a key for one update and releases it for the next, so each call is one press. Bits 1,
     * 2, 4 and 8 move up, down, left and right.
     */
    static void step(ItemGrid grid, int key) {
        KeyState.setKeys(key);
        grid.update();
        KeyState.clearKeys();
        grid.update();
    }

    @Test
    public void itemGridWrapsPagesAndRemovesTheLastWithAnId() throws Exception {
        Game.start();
        synchronized (Game.app) {
            ItemGrid grid = new ItemGrid(new short[] {0, 0, 123, 61}, new short[] {130, 0, 11, 61}, new short[] {0, 70, 200, 40});
            Vector items = new Vector();
            for (int i = 0; i < 10; i++) {
                // Ids run 0 to 8 and then 0 again, so items 0 and 9 share id 0.
                items.addElement(new ListItem(i % 9, 0, "n" + i, "d", 0, null, new short[] {-1}));
            }
            grid.setItems(items);
            // The moves fit four items per row: rows hold items 0-3, 4-7 and 8-9, with two rows
            // visible, so scrollRow runs 0 to 1. Up from item 0 wraps to item 8; down wraps back
            // to 0.
            step(grid, 1);
            assertSame("up from the top wraps to the last row", items.elementAt(8), grid.current);
            assertEquals("and shows the last page", 1, Game.num(grid, "scrollRow"));
            step(grid, 2);
            assertSame(items.elementAt(0), grid.current);
            assertEquals(0, Game.num(grid, "scrollRow"));
            step(grid, 2);
            step(grid, 2);
            assertEquals("a move below the page scrolls by a row", 1, Game.num(grid, "scrollRow"));
            // Right from item 8 reaches 9, then the empty third cell of the last row, so current
            // becomes null; left returns to item 9.
            step(grid, 8);
            step(grid, 8);
            assertNull("an empty cell selects nothing", grid.current);
            step(grid, 4);
            assertSame(items.elementAt(9), grid.current);
            Object first = items.elementAt(0);
            // Of items 0 and 9, which share id 0, the later one goes, leaving the selection index
            // 9 past the end.
            grid.removeById(0);
            assertEquals(9, items.size());
            assertSame("the last entry with id 0 is removed", first, items.elementAt(0));
            assertNull("the index now holds nothing", grid.current);
            Vector full = new Vector();
            for (int i = 0; i < 8; i++) {
                full.addElement(items.elementAt(i));
            }
            // Eight items exactly fill the two visible rows. The selection index 9, in the second
            // column, is kept, so three ups go 9, 5, 1, then wrap to 5.
            grid.setItemsWithReset(full, false);
            assertEquals("two full rows fit, so the view shows the top", 0, Game.num(grid, "scrollRow"));
            step(grid, 1);
            step(grid, 1);
            step(grid, 1);
            assertSame("up from the top wraps to the shorter list's last row", full.elementAt(5), grid.current);
            grid.dispose();
        }
    }
}
