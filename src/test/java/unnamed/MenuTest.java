/*
 * Drives the in-game menu of a new game by keys and taps, checking its numeric state after each
 * step. Each test starts from menu() or page(i), which opens a new game on the one shared program,
 * so values changed in one test do not carry a menu position into the next. page(i) steps the
 * top-page cursor down i times and confirms. Private fields such as quantity, cost, statChanges
 * and visibleUnits are read by reflection, so they must keep their names.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.Test;

public class MenuTest {
    /**
     * Reads the private text field of a box, used here for the message box under each page.
     */
    static String text(Object box) throws Exception {
        return (String) get(box, "text");
    }

    @Test
    public void topPageOpensPagesAndBackClosesTheMenu() throws Exception {
        GameMenu m = menu();
        GameScreen core = app.core;
        // The open menu sits on its top page, state 7, and has raised the screen depth to 1.
        assertEquals(7, m.state);
        assertEquals(1, core.screenDepth);
        key(UP);
        assertEquals("the cursor wraps over the six pages", 5, m.pageCursor);
        // Two downs from 5 wrap through 0 to 1, the items page.
        keys(DOWN, DOWN);
        assertEquals(1, m.pageCursor);
        key(FIRE);
        assertEquals(22, m.state);
        key(SOFT_RIGHT);
        assertEquals("back goes through 15 to the top page", 7, m.state);
        key(SOFT_RIGHT);
        assertFalse(m.active);
        assertEquals("close undoes reset", 0, core.screenDepth);
        assertEquals(0, core.menuDepth);
        // Closing the menu puts the pointer's enabled mask back to 3.
        assertEquals(3, core.pointer.enabledMask);
    }

    @Test
    public void equipmentShowsPreviewsEquipsAndTakesOff() throws Exception {
        // page(0) opens the equipment slots of unit 0, whose first slot holds item 1, so its
        // description fills the message box.
        GameMenu m = page(0);
        Unit u = unit(0);
        assertEquals(16, m.state);
        assertEquals("the worn sword's description", Assets.getItem(1).description, text(m.messageBox));
        // Down moves to slot 1, which starts empty, and fire opens its slot menu.
        key(DOWN);
        key(FIRE);
        // optionFrames holds two entries per option, so length 2 means one option and length 4
        // means two.
        assertEquals("an empty slot's menu has one option", 2, m.optionFrames.length);
        key(FIRE);
        assertEquals(17, m.state);
        assertSame(Assets.getItem(2), m.commandPanel.current);
        // A copy of the stats lets the preview, and later the take-off, be compared against the
        // unit as it was.
        int[] before = (int[]) u.stats.clone();
        key(FIRE);
        assertEquals(2, m.state);
        // The +4 shown at statChanges[3] is the same gain that appears in stats[8] once the item
        // is worn.
        assertEquals("defence +4 is shown", 4, ((int[]) get(m, "statChanges"))[3]);
        assertArrayEquals("the preview leaves the unit as it was", before, u.stats);
        assertEquals(-1, u.equipment[1]);
        // Confirming the preview puts item 2 into slot 1 and counts it as equipped once;
        // closeDialog waits out the message that follows.
        key(FIRE);
        closeDialog();
        assertEquals(16, m.state);
        assertEquals(2, u.equipment[1]);
        assertEquals(before[8] + 4, u.stats[8]);
        assertEquals(1, Assets.getItem(2).equipped);
        key(FIRE);
        assertEquals("a worn slot's menu has two options", 4, m.optionFrames.length);
        // The second option takes the item off, bringing every stat back to the copy and the
        // equipped count to 0.
        keys(DOWN, FIRE);
        assertEquals(16, m.state);
        assertEquals(-1, u.equipment[1]);
        assertArrayEquals(before, u.stats);
        assertEquals(0, Assets.getItem(2).equipped);
        // Reopens the slot menu and backs out of it.
        key(FIRE);
        key(SOFT_RIGHT);
        assertEquals("back in the slot menu returns to the slots", 16, m.state);
    }

    @Test
    public void equipRulesFilterAndRefuse() throws Exception {
        GameMenu m = page(0);
        // One copy of item 7 gives unit 1 a candidate it must not be offered.
        Assets.addItem(7, 1);
        // Right moves to unit 1, fire opens slot 0 and fire again lists what fits.
        keys(RIGHT, FIRE, FIRE);
        assertEquals(17, m.state);
        assertSame("unit 1 may take the free sword, not the level 5 one", Assets.getItem(1), m.commandPanel.current);
        keys(RIGHT, FIRE);
        assertNull("nothing else fits", m.commandPanel.current);
        // Back, then down to slot 1 and its list, where the armour is not offered to unit 1.
        keys(SOFT_RIGHT, DOWN, FIRE, FIRE);
        assertNull("the armour is for kind 0 only", m.commandPanel.current);

        // applyItem(item, true) gives a separate code per case: 1 for the armour on unit 1, 2 for
        // item 7 on unit 0, and 3 for an item with count 0.
        assertEquals(1, unit(1).applyItem(Assets.getItem(2), true));
        assertEquals(2, unit(0).applyItem(Assets.getItem(7), true));
        Assets.getItem(2).count = 0;
        assertEquals(3, unit(0).applyItem(Assets.getItem(2), true));
        // The count goes back to 1 so the armour is still held for the key path below.
        Assets.getItem(2).count = 1;

        // This key path from the items page ends on giving the armour to unit 1, which shows text
        // 14 and enters state 24.
        m = page(1);
        keys(FIRE, RIGHT, FIRE, FIRE, DOWN, FIRE);
        dialogShown();
        assertEquals("the armour refused to unit 1", GraphicsUtil.texts[14], dialog().text);
        assertEquals(24, m.state);
    }

    @Test
    public void itemsAreUsedOnOneOrAllAndLeaveAtZero() throws Exception {
        GameMenu m = page(1);
        GameScreen core = app.core;
        // Right and fire open the item list in state 27 with item 0 current.
        keys(RIGHT, FIRE);
        assertEquals(27, m.state);
        assertSame(Assets.getItem(0), m.itemPanel.current);
        // Fire picks the item and fire again asks for a target in state 29, starting at unit 0.
        keys(FIRE, FIRE);
        assertEquals(29, m.state);
        assertTrue(unit(0).selected);
        assertFalse("one target from the cursor", unit(1).selected);
        keys(DOWN);
        assertTrue(unit(1).selected);
        assertFalse(unit(0).selected);
        // Up and fire use item 0 on unit 0: stats[1] of 80 plus 50 stops at 100, and the item's
        // count drops to 2.
        keys(UP, FIRE);
        assertEquals("80 + 50 stops at the maximum", 100, unit(0).stats[1]);
        assertEquals(2, Assets.getItem(0).count);
        // Twenty frames let the use finish so the menu is back on the list in state 27.
        frames(20);
        assertEquals(27, m.state);

        // Both units start at 10, so the gain of one heal-all use shows on each: 10 + 30 = 40.
        unit(0).stats[1] = 10;
        unit(1).stats[1] = 10;
        keys(RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE);
        assertSame(Assets.getItem(6), m.itemPanel.current);
        assertEquals(40, unit(0).stats[1]);
        assertEquals("one use heals every unit", 40, unit(1).stats[1]);
        frames(20);

        // With unit 1 fainted, it is the only target item 4 lists; the use revives it at 70.
        unit(1).fainted = true;
        keys(LEFT, FIRE, FIRE);
        assertSame(Assets.getItem(4), m.itemPanel.current);
        assertEquals(1, ((Unit[]) get(m, "visibleUnits")).length);
        key(FIRE);
        assertFalse(unit(1).fainted);
        assertEquals(70, unit(1).stats[1]);
        assertFalse("the last one leaves the list", m.itemPanel.current == Assets.getItem(4));
        frames(20);

        // Item 3 raises stats[7] by 3 and names the gain in a dialog; once that closes, the screen
        // depth is back to 1.
        keys(LEFT, FIRE, FIRE);
        assertSame(Assets.getItem(3), m.itemPanel.current);
        int attack = unit(0).stats[7];
        key(FIRE);
        dialogShown();
        assertEquals(attack + 3, unit(0).stats[7]);
        assertEquals("攻击+3", dialog().text);
        closeDialog();
        assertEquals(0, core.screenDepth - 1);
    }

    @Test
    public void sellingStepsByOneAndTenAtAFifthOfThePrice() throws Exception {
        GameMenu m = page(1);
        GameScreen core = app.core;
        // This path reaches the sell quantity prompt, state 23, for item 1.
        keys(FIRE, FIRE, DOWN, FIRE);
        assertEquals(23, m.state);
        // press steps a repeating key once; up adds one, and the quantity stops at the one copy
        // not worn.
        press(UP);
        assertEquals("one sword is worn, one is free", (short) 1, get(m, "quantity"));
        key(FIRE);
        closeDialog();
        // A new game starts with 800 gold, so one item 1 sells for 40 here.
        assertEquals(840, core.gold);
        assertEquals(1, Assets.getItem(1).count);
        assertSame("the sword with no free copy left the list", Assets.getItem(2), m.itemPanel.current);

        // With 22 added, 25 copies of item 0 are held, the upper bound for the quantity.
        Assets.addItem(0, 22);
        keys(SOFT_RIGHT, RIGHT, FIRE, FIRE, DOWN, FIRE);
        // Each right adds ten: the quantity goes 1, 11, 21, and a third step to 31 would pass 25,
        // so it stays at 21.
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        assertEquals("21 + 10 would pass the 25 held", (short) 21, get(m, "quantity"));
        // Left takes it back to 11 and up adds one to 12; at 10 gold each, a fifth of the shop's
        // 50, that is 120.
        press(LEFT);
        press(UP);
        assertEquals((short) 12, get(m, "quantity"));
        assertEquals(120, num(m, "cost"));
        key(FIRE);
        closeDialog();
        // 840 + 120 gives 960 gold, and 25 - 12 leaves 13 copies.
        assertEquals(960, core.gold);
        assertEquals(13, Assets.getItem(0).count);
        assertEquals(27, m.state);

        Assets.addItem(7, 1);
        keys(SOFT_RIGHT, LEFT, FIRE, RIGHT, RIGHT, FIRE, DOWN, FIRE);
        dialogShown();
        assertEquals("the level 5 sword cannot be sold", GraphicsUtil.texts[21], dialog().text);
        assertEquals(25, m.state);
    }

    @Test
    public void aKeyItemStartsItsSceneAndBackReturnsToTheMenu() throws Exception {
        GameMenu m = page(1);
        GameScreen core = app.core;
        // Left and two fires reach the key item's prompt in state 30.
        keys(LEFT, FIRE, FIRE);
        assertEquals(30, m.state);
        // The player's x is kept to check that leaving the scene puts the player back.
        int x = core.world.player.posX;
        key(FIRE);
        assertEquals("the key's scene", 1, core.world.stageId);
        assertEquals(31, m.state);
        assertTrue(m.active);
        // In the scene the menu stays active in state 31 while the screen depth falls to 0.
        assertEquals(0, core.screenDepth);
        key(FIRE);
        assertEquals("the menu is hidden there", 31, m.state);
        key(SOFT_RIGHT);
        assertEquals(0, core.world.stageId);
        assertEquals(x, core.world.player.posX);
        assertEquals(1, core.screenDepth);
        assertEquals("the menu where it was", 31, m.state);
        assertFalse("the pad is off over the menu", core.pointer.active);
        // From the menu again, this path ends on text 21, the same text as the refused sword sale.
        keys(FIRE, DOWN, FIRE);
        dialogShown();
        assertEquals(GraphicsUtil.texts[21], dialog().text);
    }

    @Test
    public void codexSelectsRefusesAndShowsText() throws Exception {
        // page(3) opens the codex list in state 32 on entry 0.
        GameMenu m = page(3);
        assertEquals(32, m.state);
        assertSame(Assets.getCodexEntry(0), Assets.getCodexEntry(((ListItem) m.codexList.current).id));
        keys(DOWN, FIRE);
        assertEquals("status 1 stays shut", 32, m.state);
        // Fire on entry 0 shows its description in the text box and its detail in the message box.
        keys(UP, FIRE);
        assertEquals(33, m.state);
        assertEquals(Assets.getCodexEntry(0).description, get(m.textBox, "text"));
        assertEquals(Assets.getCodexEntry(0).detail, text(m.messageBox));
        key(SOFT_RIGHT);
        assertEquals(32, m.state);
        key(RIGHT);
        assertEquals("the other category starts on its status 2 entry", 3, ((ListItem) m.codexList.current).id);
    }

    @Test
    public void savePageSavesAndLoadPageLoads() throws Exception {
        GameMenu m = page(4);
        GameScreen core = app.core;
        // Fire on the save page, state 8, saves into slot 0 and shows text 24; the page's slot
        // names then match those read from storage.
        assertEquals(8, m.state);
        key(FIRE);
        dialogShown();
        assertEquals(GraphicsUtil.texts[24], dialog().text);
        closeDialog();
        assertEquals(GameScreen.slotNames()[0], m.slotNames[0]);
        // Gold is set to 5 after the save so the load can be seen to bring back 800, the new
        // game's gold.
        core.gold = 5;
        // Back, down to the load page in state 9, and fire loads slot 0.
        keys(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(9, m.state);
        key(FIRE);
        assertEquals(800, core.gold);
        assertFalse("a load starts the game with the menu closed", core.menu.active);
    }

    @Test
    public void tapsReachTheirPages() throws Exception {
        GameMenu m = menu();
        // These coordinates match the layout only on the 640 by 360 screen the emulator is started
        // with.
        tap(555, 327);
        assertEquals("the ok button", 16, m.state);
        tap(611, 327);
        assertEquals("the back button", 7, m.state);
        keys(DOWN, FIRE, FIRE);
        assertEquals(24, m.state);
        // The point sits one 31-pixel column right of the first cell's point at (35, 125).
        tap(20 + 15 + 31, 110 + 15);
        assertSame("a tap selects a cell", Assets.getItem(2), m.itemPanel.current);
        tap(20 + 15 + 31, 110 + 15);
        assertEquals("a second tap confirms", 25, m.state);
        keys(FIRE, FIRE);
        assertEquals(18, m.state);
        // The stat box's back button lies at (345, 190) from the box's corner at (120, 60), tapped
        // 10 pixels inside.
        tap(120 + 345 + 10, 60 + 190 + 10);
        assertEquals("the stat box's back button", 26, m.state);
        keys(SOFT_RIGHT, SOFT_RIGHT, RIGHT, FIRE, FIRE, FIRE);
        assertEquals(29, m.state);
        // Unit 1 at 30 makes one use of item 0 visible: 30 + 50 = 80.
        unit(1).stats[1] = 30;
        // The second unit row is 70 below the first at y 60; the first tap moves the cursor to it,
        // the second uses the item.
        tap(120 + 20, 60 + 70 + 20);
        assertEquals(1, m.unitCursor);
        assertTrue(unit(1).selected);
        tap(120 + 20, 60 + 70 + 20);
        assertEquals("a tap on the chosen unit uses the item on it", 80, unit(1).stats[1]);
        assertEquals(2, Assets.getItem(0).count);
    }
}
