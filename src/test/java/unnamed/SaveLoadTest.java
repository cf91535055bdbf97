/*
 * Saves a game to slot 0, changes the live state, loads the slot from the title screen and checks
 * that the saved values come back; also checks that empty and unreadable slots are refused.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void aSaveLoadedFromTheSlotScreenRestoresTheGame() throws Exception {
        MapScene w = Game.newGame();
        GameScreen core = Game.app.core;
        // Tile (20, 30) becomes pixel (320, 480) at 16 pixels a tile, as the load must restore.
        WorldTest.put(w, 20, 30);
        synchronized (Game.app) {
            core.gold = 777;
            core.flags[3] = 1;
            Assets.addItem(1, 2);
            ((Unit) core.party.elementAt(1)).stats[1] = 42;
            assertTrue(core.selectSlot((byte) 0, true));
            // Gold, stage and item count all change after the save, so the load must undo each
            // one.
            core.gold = 1;
            core.startScene(1);
            Assets.addItem(1, -3);
        }
        assertEquals("1 " + GraphicsUtil.texts[30] + "0 " + GraphicsUtil.texts[31] + "777", GameScreen.slotNames()[0]);

        TitleScreenTest.open(1);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        for (int i = 0; i < 40 && Game.app.screen != core; i++) {
            Game.frames(1);
        }
        assertSame("the confirm loads into the world", core, Game.app.screen);
        assertEquals(0, w.stageId);
        assertEquals(20 * 16, w.player.posX);
        assertEquals(30 * 16, w.player.posY);
        assertEquals(777, core.gold);
        assertEquals(1, core.flags[3]);
        assertEquals(4, Assets.getItem(1).count);
        assertEquals(42, ((Unit) core.party.elementAt(1)).stats[1]);
        assertEquals("the stage's objects and the player", 4, w.sprites.size());
    }

    @Test
    public void anEmptyOrUnreadableSlotGivesFalseAndChangesNothing() throws Exception {
        Game.newGame();
        GameScreen core = Game.app.core;
        // Record 1 holds a two-byte length of 3, the name abc and one more byte, so its name lists
        // but its save does not load; slot 2 holds nothing.
        GameScreen.records.write(1, new byte[] {0, 3, 'a', 'b', 'c', 0});
        synchronized (Game.app) {
            core.gold = 123;
            assertFalse(core.selectSlot((byte) 1, false));
            assertFalse(core.selectSlot((byte) 2, false));
        }
        assertEquals(123, core.gold);
        assertEquals("abc", GameScreen.slotNames()[1]);
    }
}
