/*
 * Loads a tile map from a file and draws the visible part into a fixed-size off-screen image. load
 * reads the grid size, the tile and flag layers, an optional overlay layer, a collision layer and
 * a list of sprites that it adds to the game world. scrollTo sets the scroll position from a point
 * of interest, and render then redraws the buffer from that position through drawTile. drawTile
 * reads tileset and tilesPerRow, which must be set before render.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders a 16-px tile map into an off-screen buffer. tiles and its parallel arrays hold mapRows
 * lines of mapCols tiles each.
 */
public final class TileBuffer {
    public Image buffer;
    Graphics graphics;
    String path;
    public String mapName;
    Image tileset;
    public byte[] tiles;
    public byte[] overlay;
    public byte[] tileFlags;
    public byte[] overlayFlags;
    public byte[] collision;
    short bufferRows;
    short bufferCols;
    public short mapRows;
    public short mapCols;
    short bufferWidth;
    short bufferHeight;
    short tilesPerRow;
    short bufferX;
    short bufferY;
    short tileCol;
    short tileRow;
    /**
     * Pixel scroll of the view; it is negative when the map is smaller than the 640x360 area on
     * that axis.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public int mapWidth;
    public int mapHeight;
    /**
     * Set by scrollTo when the map fits that axis of the 640x360 area; render then draws the map
     * centred, starting from tile 0.
     */
    boolean fitsWidth;
    boolean fitsHeight;

    public TileBuffer() {
        // The buffer is 656x384 px, larger than the 640x360 area that scrollTo and render measure
        // against.
        this.bufferWidth = 656;
        this.bufferHeight = 368;
        this.bufferHeight = (short)(this.bufferHeight + 16);
        // bufferRows counts tile lines down the buffer (384/16 = 24) and bufferCols counts tiles
        // across it (656/16 = 41), as render uses them.
        this.bufferRows = (short)(this.bufferHeight / 16);
        if (this.bufferHeight % 16 != 0) {
            this.bufferRows = (short)(this.bufferRows + 1);
        }
        this.bufferCols = (short)(this.bufferWidth / 16);
        if (this.bufferWidth % 16 != 0) {
            this.bufferCols = (short)(this.bufferCols + 1);
        }
        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.graphics = this.buffer.getGraphics();
    }

    public final void render() {
        // The whole buffer is cleared first, so cells beyond the map edge stay black.
        this.graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
        // The buffer starts on a tile edge; the remainder scrollX % 16 is not applied here.
        this.tileCol = this.fitsWidth ? 0 : (short)(this.scrollX / 16);
        this.tileRow = this.fitsHeight ? 0 : (short)(this.scrollY / 16);
        this.bufferX = 0;
        this.bufferY = 0;
        int rows = this.bufferRows;
        // Rows and columns are cut at the map's far edge. Example: 30 map rows, tileRow 10 and 24
        // buffer rows give 20 rows.
        if (this.tileRow + rows > this.mapRows) {
            rows = this.mapRows - this.tileRow;
        }
        int cols = this.bufferCols;
        if (this.tileCol + cols > this.mapCols) {
            cols = this.mapCols - this.tileCol;
        }
        // Example: mapWidth 480 gives offX (640-480)>>1 = 80.
        int offX = this.fitsWidth ? (640 - this.mapWidth >> 1) : 0;
        int offY = this.fitsHeight ? (360 - this.mapHeight >> 1) : 0;
        int count = rows * cols;
        // One loop covers rows * cols cells, placing each 16 px apart plus the centring offset.
        for (int i = 0; i < count; i++) {
            int r = i / cols;
            int c = i % cols;
            drawTile(r + this.tileRow, c + this.tileCol, (c << 4) + offX, (r << 4) + offY);
        }
    }

    /**
     * Centres the view on the middle of the 16-px tile at (px, py), clamped to the map. Example:
     * mapWidth 1000, px 900: 908-320 = 588, which is clamped to 1000-640 = 360.
     */
    public final void scrollTo(int px, int py) {
        if (!this.fitsWidth) {
            if (this.mapWidth > 640) {
                // 8 is half a tile, and 320 and 180 are half of the 640x360 area.
                this.scrollX = px + 8 - 320;
                if (this.scrollX + 640 > this.mapWidth) {
                    this.scrollX = this.mapWidth - 640;
                }
                if (this.scrollX < 0) {
                    this.scrollX = 0;
                }
            } else {
                // A map no larger than the screen gets a negative offset of half the spare space,
                // and fitsWidth is latched until load reads another map.
                this.scrollX = (short)(-(640 - this.mapWidth) >> 1);
                this.fitsWidth = true;
            }
        }
        if (!this.fitsHeight) {
            if (this.mapHeight > 360) {
                this.scrollY = py + 8 - 180;
                if (this.scrollY + 360 > this.mapHeight) {
                    this.scrollY = this.mapHeight - 360;
                }
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
            } else {
                // Example: mapHeight 240 gives -(360 - 240) >> 1 = -60.
                this.scrollY = (short)(-(360 - this.mapHeight) >> 1);
                this.fitsHeight = true;
            }
        }
    }

    /**
     * row picks the line down the map and col the position across it; cells outside the map are
     * skipped. Tile 0 fills with the current colour, which is black after render.
     */
    final void drawTile(int row, int col, int px, int py) {
        if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            int idx = row * this.mapCols + col;
            // The clip keeps the sheet draw inside this 16-px cell.
            this.graphics.setClip(px, py, 16, 16);
            int tile;
            if ((tile = this.tiles[idx]) == 0) {
                this.graphics.fillRect(px, py, 16, 16);
            } else {
                // stored tile ids are 1-based unsigned bytes
                if (--tile < 0) {
                    // Example: a stored byte -1 (255) becomes -2 after the decrement and 254 here.
                    tile += 256;
                }
                // tx is the sheet row and ty the column. Example: tilesPerRow 8, tile 10: row 1,
                // column 2, source (32, 16).
                short tx = (short)(tile / this.tilesPerRow);
                short ty = (short)(tile % this.tilesPerRow);
                LayoutSprite.drawFromSheet(this.graphics, this.tileset, ty << 4, tx << 4, 16, 16,
                    this.tileFlags[idx], px, py);
            }
            int ov;
            // overlay byte 0 is empty; like tiles, the ids are 1-based unsigned bytes
            if (this.overlay != null && (ov = this.overlay[idx]) != 0) {
                if (--ov < 0) {
                    ov += 256;
                }
                short tx = (short)(ov / this.tilesPerRow);
                short ty = (short)(ov % this.tilesPerRow);
                LayoutSprite.drawFromSheet(this.graphics, this.tileset, ty << 4, tx << 4, 16, 16,
                    this.overlayFlags[idx], px, py);
            }
        }
    }

    public final void load(String name) {
        // A name that the loaded map's name already ends with skips the reload, keeping all layers
        // and sprites.
        if (this.mapName == null || !this.mapName.endsWith(name)) {
            this.mapName = name;
            // Cleared so that the next scrollTo decides again whether the new map fits the area.
            this.fitsWidth = this.fitsHeight = false;
            GraphicsUtil.openFile(name);
            // The read order below must match the file: two ints, a layer-count byte, then the
            // per-cell byte layers.
            this.mapCols = (short)GraphicsUtil.readInt();
            this.mapRows = (short)GraphicsUtil.readInt();
            // The pixel size is 16 per tile, stored through a short.
            this.mapHeight = (short)(this.mapRows << 4);
            this.mapWidth = (short)(this.mapCols << 4);
            byte layers = GraphicsUtil.readByte();
            int cells = this.mapRows * this.mapCols;
            this.tiles = new byte[cells];
            this.tileFlags = new byte[cells];
            GraphicsUtil.readBytes(this.tiles, cells);
            GraphicsUtil.readBytes(this.tileFlags, cells);
            // A layer count above 2 means the file holds an overlay layer and its flags between
            // the flag and collision layers.
            if (layers > 2) {
                this.overlay = new byte[cells];
                this.overlayFlags = new byte[cells];
                GraphicsUtil.readBytes(this.overlay, cells);
                GraphicsUtil.readBytes(this.overlayFlags, cells);
            } else {
                this.overlay = null;
                this.overlayFlags = null;
            }
            this.collision = new byte[cells];
            GraphicsUtil.readBytes(this.collision, cells);
            // Each sprite record is five shorts: x, y, a type number turned into a decimal string,
            // an id passed to setId and a value stored in kind.
            short count = GraphicsUtil.readShort();
            for (int i = 0; i < count; i++) {
                short x = GraphicsUtil.readShort();
                short y = GraphicsUtil.readShort();
                String typeName = Integer.toString(GraphicsUtil.readShort());
                short stateId = GraphicsUtil.readShort();
                short stateVal = GraphicsUtil.readShort();
                Sprite s = new Sprite(-1, 3, (byte)0, (byte)0, typeName, null, null, (byte)0, null);
                s.setId(stateId);
                s.kind = stateVal;
                s.place(x, y, (byte)-1);
                // Sprites go straight into the shared world list, so every fresh load adds its own
                // set.
                Midlet.game.core.world.sprites.addElement(s);
            }
            GraphicsUtil.closeFile();
        }
    }
}
