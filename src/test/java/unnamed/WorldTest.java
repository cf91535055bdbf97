/*
 * Integration tests that start a new game and check the map scene. They cover the starting stage,
 * party and money, walking and walls, sprite draw order, the scrolling ring buffer, small-stage
 * centring, stage rules and the world's top buttons. Helpers place the player on a tile and take a
 * 640 by 360 snapshot. They touch scene state under the Game.app monitor, while frame advances,
 * held keys and taps run outside it.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {
    /** The player put on tile (x, y), the view redrawn around it as a stage start does. */
    static Sprite put(MapScene w, int x, int y) throws Exception {
        synchronized (Game.app) {
            // Tile coordinates are shifted by 4, so a tile is 16 pixels: tile (25, 20) is pixel
            // (400, 320).
            w.player.place((short) (x << 4), (short) (y << 4), (byte) -1);
            w.map.scrollTo(x << 4, y << 4);
            w.map.render();
        }
        Game.frames(2);
        return w.player;
    }

    static int[] screen(MapScene w) {
        Image img = Image.createImage(640, 360);
        int[] rgb = new int[640 * 360];
        synchronized (Game.app) {
            w.paint(img.getGraphics());
        }
        // The pixels are read back row by row, 640 per row, so two snapshots compare pixel for
        // pixel.
        img.getRGB(rgb, 0, 640, 0, 0, 640, 360);
        return rgb;
    }

    @Test
    public void newGameShowsStageZeroWithPartyGoldAndObjects() throws Exception {
        MapScene w = Game.newGame();
        GameScreen core = Game.app.core;
        assertSame(core, Game.app.screen);
        assertTrue(w.visible);
        assertEquals(0, w.stageId);
        assertEquals(800, core.gold);
        assertEquals(10, core.gems);
        assertEquals(2, core.party.size());
        assertEquals(3, Assets.getItem(0).count);
        assertEquals("three map objects and the player", 4, w.sprites.size());
        assertSame(w.player, w.target);
        assertEquals(80, w.player.posX);
    }

    @Test
    public void walkingMovesPlayerAndViewAndStopsAtWall() throws Exception {
        MapScene w = Game.newGame();
        Sprite p = put(w, 25, 20);
        int scrollX = w.map.scrollX;
        // After holding right and ten idle frames, the player rests on a tile boundary. scrollX
        // has moved by the same number of pixels as the player.
        Game.hold(Game.RIGHT, 10);
        Game.frames(10);
        assertTrue(p.posX > 25 * 16);
        assertEquals(p.posX % 16, 0);
        assertEquals("the view follows", scrollX + p.posX - 25 * 16, w.map.scrollX);
        // From tile 38, thirty frames of right would pass tile 40, but the player stops at 39 * 16
        // = 624. Going down from row 11, the player stays at 176.
        put(w, 38, 20);
        Game.hold(Game.RIGHT, 30);
        assertEquals("the wall at x 40 stops the player on 39", 39 * 16, p.posX);
        put(w, 0 + 15, 11);
        Game.hold(Game.DOWN, 15);
        assertEquals("the wall line at y 12", 11 * 16, p.posY);
    }

    @Test
    public void playerIsDrawnOnTopOfASpriteOnTheSameLine() throws Exception {
        MapScene w = Game.newGame();
        Sprite chest = w.findSprite(5);
        // Row 5 puts the player on the chest's posY and later in the list; from row 4 the player
        // comes first, so sprites run in posY order.
        Sprite p = put(w, 7, 5);
        assertEquals(chest.posY, p.posY);
        assertTrue(w.sprites.indexOf(p) > w.sprites.indexOf(chest));
        put(w, 7, 4);
        assertTrue("a sprite higher up is drawn first", w.sprites.indexOf(p) < w.sprites.indexOf(chest));
    }

    /** The screen the ring buffer gives equals the one a full render gives at the same scroll. */
    static void assertRingMatchesRender(MapScene w) throws Exception {
        Game.frames(10);
        // Both buffer offsets must be non-zero, so the buffer's origin is away from 0,0 when
        // compared with a full render at the same scroll.
        assertTrue(w.map.bufferX != 0 && w.map.bufferY != 0);
        int[] ring = screen(w);
        synchronized (Game.app) {
            w.map.render();
        }
        assertArrayEquals(screen(w), ring);
    }

    @Test
    public void ringBufferMatchesAFullRenderAfterScrollingBothWays() throws Exception {
        MapScene w = Game.newGame();
        put(w, 30, 24);
        Game.hold(Game.RIGHT, 16);
        Game.hold(Game.DOWN, 16);
        assertRingMatchesRender(w);
        Game.hold(Game.LEFT, 16);
        Game.hold(Game.UP, 16);
        assertRingMatchesRender(w);
    }

    @Test
    public void aStageSmallerThanTheScreenIsCentredAndTheNextStageScrollsAgain() throws Exception {
        MapScene w = Game.newGame();
        synchronized (Game.app) {
            Game.app.core.startScene(1);
        }
        // With the 640 by 360 view, offsets of -80 and -60 centre a 480 by 240 pixel stage.
        assertEquals(-80, w.map.scrollX);
        assertEquals(-60, w.map.scrollY);
        assertEquals("the shopkeeper and the player", 2, w.sprites.size());
        synchronized (Game.app) {
            Game.app.core.startScene(0);
        }
        put(w, 30, 20);
        // Back on stage 0 the view centres on the player: 30 * 16 + 8 - 320 = 168, the middle of
        // tile 30 less half the width.
        assertEquals(30 * 16 + 8 - 320, w.map.scrollX);
        assertEquals(4, w.sprites.size());
    }

    @Test
    public void stageRulesSetSpriteFrames() throws Exception {
        MapScene w = Game.newGame();
        assertEquals("an info of type 1 sets sprite 5's frame on stage 0", 1, w.findSprite(5).frame);
        assertEquals("types 0 and 3, and rules of other stages, are skipped", 0, w.findSprite(6).frame);
    }

    @Test
    public void worldButtonsOpenTheirPagesAndTheBackButtonClosesThem() throws Exception {
        Game.newGame();
        GameScreen core = Game.app.core;
        // The five buttons sit 52 pixels apart from x 400 on y 20. Each entry is the page a button
        // opens; -1 marks the one whose key bit 64 opens nothing.
        int[] pages = {7, -1, 11, 34, 36};
        for (int i = 0; i < 5; i++) {
            Game.tap(400 + 52 * i, 20);
            if (pages[i] < 0) {
                assertFalse("key 64 opens nothing in the world", core.menu.active);
                continue;
            }
            assertTrue(core.menu.active);
            assertEquals(pages[i], core.menu.state);
            Game.tap(611, 327);
            assertFalse("the menu's back button closes the page", core.menu.active);
        }
        Game.key(Game.SOFT_LEFT);
        assertEquals("the left soft key opens the top page", 7, core.menu.state);
        assertTrue(core.menu.active);
    }
}
