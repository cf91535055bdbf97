/*
 * Drives the pages the world keys open: skill upgrades, the shop on key 42, gem item use on key 55
 * and help on key 57. When gold or gems run short, the game moves to the shop stage, and back
 * returns to the page that was open. paint() draws one frame so that state set while drawing can
 * be checked.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShopTest {
    /** Draws the game screen once, the open page included. */
    static void paint() {
        // Draws under the app's lock, as the tests do for any other change to game state, onto a
        // 640 by 360 image.
        synchronized (app) {
            app.core.render(Image.createImage(640, 360).getGraphics());
        }
    }

    /** A new game in the world with the page of a world key open. */
    static GameMenu open(int code) throws Exception {
        newGame();
        // A world key opens its own page directly, with no top page first.
        key(code);
        return app.core.menu;
    }

    @Test
    public void skillsUpgradeKeepHpAndMpAndStopAtTheTop() throws Exception {
        GameMenu m = page(2);
        GameScreen core = app.core;
        Unit u = unit(0);
        // The skills page, state 19, lists item 8 for unit 0; fire opens the upgrade prompt in
        // state 21.
        assertEquals(19, m.state);
        assertSame(Assets.getItem(8), m.listPanel.current);
        key(FIRE);
        assertEquals(21, m.state);
        assertEquals("火球 \\b升至\\c 火球II", MenuTest.text(m.messageBox));
        paint();
        int hp = u.stats[1];
        int attack = u.stats[7];
        // The upgrade costs 300, taking the new game's 800 gold to 500; skill id 8 becomes 9 and
        // hp is unchanged.
        key(FIRE);
        dialogShown();
        assertEquals("火球" + GraphicsUtil.texts[0], dialog().text);
        closeDialog();
        assertEquals(19, m.state);
        assertEquals(500, core.gold);
        assertEquals(9, u.skills.ids[0]);
        assertEquals("火球II adds 2 attack more", attack + 2, u.stats[7]);
        assertEquals(hp, u.stats[1]);
        // The next entry is already at its top level, so fire only shows a dialog.
        keys(DOWN, FIRE);
        dialogShown();
        assertEquals("法术已达最高级", dialog().text);
        closeDialog();
        key(RIGHT);
        assertEquals(1, m.unitIndex);
        assertSame("unit 1's skills", Assets.getItem(8), m.listPanel.current);

        // 100 gold is short of the 300 cost, so confirming moves to the shop stage and unit 1
        // keeps skill 8.
        core.gold = 100;
        keys(FIRE, FIRE);
        assertEquals("short of gold: the shop stage", GraphicsUtil.shopScene, core.world.stageId);
        key(SOFT_RIGHT);
        assertEquals(0, core.world.stageId);
        assertEquals("back there returns to the menu where it was", 21, m.state);
        assertEquals(1, core.screenDepth);
        assertEquals(8, unit(1).skills.ids[0]);
    }

    @Test
    public void shopSellsByQuantityLocksOneOnlyGoodsAndJumpsWhenShort() throws Exception {
        GameMenu m = open(42);
        GameScreen core = app.core;
        assertEquals(11, m.state);
        assertFalse(m.shopPanel.showCount);
        key(FIRE);
        assertEquals(12, m.state);
        // Up steps the quantity from 1 to 2 for 100 and right adds ten to 12 for 600, so item 0
        // costs 50; 800 - 600 leaves 200 and 3 + 12 makes 15 held.
        press(UP);
        assertEquals(100, num(m, "cost"));
        press(RIGHT);
        assertEquals((short) 12, get(m, "quantity"));
        assertEquals(600, num(m, "cost"));
        paint();
        short[] box = new short[4];
        // Part 25 of the menu's animation is the rectangle the buy prompt's box should keep.
        GraphicsUtil.getRect(m.animator, 25, 0, box);
        assertArrayEquals("the buy prompt keeps its box after drawing", box, (short[]) get(m.messageBox, "bounds"));
        key(FIRE);
        dialogShown();
        assertEquals(GraphicsUtil.texts[5] + "回复药12" + GraphicsUtil.texts[23], dialog().text);
        closeDialog();
        assertEquals(11, m.state);
        assertEquals(200, core.gold);
        assertEquals(15, Assets.getItem(0).count);

        core.gold = 2000;
        // With flags[10] at 1, item 7 can be bought once; buying it clears the flag and drops it
        // from the goods.
        core.flags[10] = 1;
        // The sixth cell, 5 columns of 31 right of the first, is tapped once to select and once to
        // confirm.
        tap(20 + 15 + 5 * 31, 44 + 15);
        tap(20 + 15 + 5 * 31, 44 + 15);
        dialogShown();
        assertEquals("宝剑只能购入一个", dialog().text);
        closeDialog();
        assertEquals(12, m.state);
        press(UP);
        assertEquals("a one-only good stays at one", (short) 1, get(m, "quantity"));
        key(FIRE);
        closeDialog();
        assertEquals(1, Assets.getItem(7).count);
        assertEquals(0, core.flags[10]);
        assertNotSame("it leaves the goods", Assets.getItem(7), m.shopPanel.current);

        // Holding 99 of item 0 makes a purchase of it show text 16 and stay in state 11.
        Assets.getItem(0).count = 99;
        keys(LEFT, LEFT, LEFT, LEFT, LEFT, FIRE);
        assertSame(Assets.getItem(0), m.shopPanel.current);
        dialogShown();
        assertEquals(GraphicsUtil.texts[16], dialog().text);
        closeDialog();
        assertEquals(11, m.state);

        // 10 gold cannot pay, so confirming moves to the shop stage with text 17; back returns to
        // the quantity prompt in state 12.
        core.gold = 10;
        keys(RIGHT, FIRE, FIRE);
        assertEquals(GraphicsUtil.shopScene, core.world.stageId);
        dialogShown();
        assertEquals(GraphicsUtil.texts[17], dialog().text);
        closeDialog();
        key(SOFT_RIGHT);
        assertEquals(0, core.world.stageId);
        assertEquals(12, m.state);
    }

    @Test
    public void itemUseForGemsAndItsRefusals() throws Exception {
        // Key 55 opens the gem item page in state 34 with item 3 current; fire opens its prompt in
        // state 35.
        GameMenu m = open(55);
        GameScreen core = app.core;
        assertEquals(34, m.state);
        assertSame(Assets.getItem(3), m.gemItemPanel.current);
        key(FIRE);
        assertEquals(35, m.state);
        paint();
        int attack = unit(0).stats[7];
        // Using item 3 takes gems, leaving 5, raises stats[7] by 3, lowers the item's count to 1
        // and sets flags[0].
        key(FIRE);
        dialogShown();
        assertEquals("攻击+3", dialog().text);
        closeDialog();
        assertEquals(5, core.gems);
        assertEquals(attack + 3, unit(0).stats[7]);
        assertEquals(1, Assets.getItem(3).count);
        assertEquals(1, core.flags[0]);
        assertEquals(34, m.state);

        // 3 gems are too few, so the shop stage opens with text 28; back returns to state 35, and
        // two more backs close the menu.
        core.gems = 3;
        keys(FIRE, FIRE);
        assertEquals("short of gems: the shop stage", GraphicsUtil.shopScene, core.world.stageId);
        dialogShown();
        assertEquals(GraphicsUtil.texts[28], dialog().text);
        closeDialog();
        key(SOFT_RIGHT);
        assertEquals(35, m.state);
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertFalse(m.active);

        // With data[2] at 0 for both units, key 55 finds no target, shows a dialog and leaves the
        // menu closed at depth 0.
        unit(0).data[2] = 0;
        unit(1).data[2] = 0;
        key(55);
        dialogShown();
        assertEquals("没有使用道具对象", dialog().text);
        closeDialog();
        assertFalse(m.active);
        assertEquals(0, core.screenDepth);
    }

    @Test
    public void helpShowsTheFirstTextAndOkCloses() throws Exception {
        GameMenu m = open(57);
        assertEquals(36, m.state);
        // help.bin is read as UTF-8 and split at newlines; the page shows its first line.
        String[] lines = new String(GraphicsUtil.readResource("/bin/help.bin"), "UTF-8").split("\n");
        assertEquals(lines[0].trim(), ((String) get(m.helpText, "text")).trim());
        key(FIRE);
        assertFalse(m.active);
    }
}
