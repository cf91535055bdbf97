package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders a 16-px tile map into an off-screen image. tiles and its parallel arrays hold mapCols
 * lines of mapRows tiles each, so mapRows counts tiles across (pixelWidth = mapRows*16) and
 * mapCols counts them down.
 */
public final class TileMap2 {
    public Image image;
    Graphics graphics;
    String path;
    public String mapName;
    Image tileset;
    public byte[] tiles;
    public byte[] overlay;
    public byte[] tileFlags;
    public byte[] overlayFlags;
    public byte[] collision;
    short viewCols;
    short viewRows;
    public short mapCols;
    public short mapRows;
    short canvasWidth;
    short canvasHeight;
    short tilesPerRow;
    short startX;
    short startY;
    short firstCol;
    short firstRow;
    public int scrollPixelX = 0;
    public int scrollPixelY = 0;
    public int pixelWidth;
    public int pixelHeight;
    boolean fitX;
    boolean fitY;

    public TileMap2() {
        // The buffer is 16 px wider and 24 px taller than the 640x360 screen.
        this.canvasWidth = 656;
        this.canvasHeight = 368;
        this.canvasHeight = (short)(this.canvasHeight + 16);
        // viewCols counts tile lines down the buffer (384/16 = 24) and viewRows counts tiles
        // across it (656/16 = 41), as render uses them.
        this.viewCols = (short)(this.canvasHeight / 16);
        if (this.canvasHeight % 16 != 0) {
            this.viewCols = (short)(this.viewCols + 1);
        }
        this.viewRows = (short)(this.canvasWidth / 16);
        if (this.canvasWidth % 16 != 0) {
            this.viewRows = (short)(this.viewRows + 1);
        }
        this.image = Image.createImage(this.canvasWidth, this.canvasHeight);
        this.graphics = this.image.getGraphics();
    }

    public final void render() {
        this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        // Scrolling here is by whole tiles. A map that fits the screen starts at tile 0 and is
        // centred through offX and offY instead.
        this.firstCol = this.fitX ? 0 : (short)(this.scrollPixelX / 16);
        this.firstRow = this.fitY ? 0 : (short)(this.scrollPixelY / 16);
        this.startX = 0;
        this.startY = 0;
        int cols = this.viewCols;
        if (this.firstRow + cols > this.mapCols) {
            cols = this.mapCols - this.firstRow;
        }
        int rows = this.viewRows;
        if (this.firstCol + rows > this.mapRows) {
            rows = this.mapRows - this.firstCol;
        }
        // Example: pixelWidth 480 gives offX (640-480)>>1 = 80.
        int offX = this.fitX ? (640 - this.pixelWidth >> 1) : 0;
        int offY = this.fitY ? (360 - this.pixelHeight >> 1) : 0;
        int count = cols * rows;
        for (int i = 0; i < count; i++) {
            // r is the line down the map and c the position across it.
            int r = i / rows;
            int c = i % rows;
            drawTile(r + this.firstRow, c + this.firstCol, (c << 4) + offX, (r << 4) + offY);
        }
    }

    /**
     * Centres the view on the middle of the 16-px tile at (px, py), clamped to the map. Example:
     * pixelWidth 1000, px 900: 908-320 = 588, which is clamped to 1000-640 = 360.
     */
    public final void scrollTo(int px, int py) {
        if (!this.fitX) {
            if (this.pixelWidth > 640) {
                this.scrollPixelX = px + 8 - 320;
                if (this.scrollPixelX + 640 > this.pixelWidth) {
                    this.scrollPixelX = this.pixelWidth - 640;
                }
                if (this.scrollPixelX < 0) {
                    this.scrollPixelX = 0;
                }
            } else {
                // A map no larger than the screen gets a negative offset of half the spare space,
                // and fitX is latched; no method here clears it.
                this.scrollPixelX = (short)(-(640 - this.pixelWidth) >> 1);
                this.fitX = true;
            }
        }
        if (!this.fitY) {
            if (this.pixelHeight > 360) {
                this.scrollPixelY = py + 8 - 180;
                if (this.scrollPixelY + 360 > this.pixelHeight) {
                    this.scrollPixelY = this.pixelHeight - 360;
                }
                if (this.scrollPixelY < 0) {
                    this.scrollPixelY = 0;
                }
            } else {
                this.scrollPixelY = (short)(-(360 - this.pixelHeight) >> 1);
                this.fitY = true;
            }
        }
    }

    /**
     * col picks the line down the map and row the position across it; cells outside the map are
     * skipped. Tile 0 fills with the current colour, which is black after render.
     */
    final void drawTile(int col, int row, int px, int py) {
        if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows) {
            int idx = col * this.mapRows + row;
            this.graphics.setClip(px, py, 16, 16);
            int tile;
            if ((tile = this.tiles[idx]) == 0) {
                this.graphics.fillRect(px, py, 16, 16);
            } else {
                // stored tile ids are 1-based unsigned bytes
                if (--tile < 0) {
                    tile += 256;
                }
                // tilesPerRow is the tileset width in tiles; tx is the sheet line and ty the
                // position along it.
                short tx = (short)(tile / this.tilesPerRow);
                short ty = (short)(tile % this.tilesPerRow);
                Highlight.drawFromSheet(this.graphics, this.tileset, ty << 4, tx << 4, 16, 16,
                    this.tileFlags[idx], px, py);
            }
            int ov;
            // Only overlay bytes 1..127 are drawn, since the test needs a positive value.
            if (this.overlay != null && (ov = this.overlay[idx]) > 0) {
                if (--ov < 0) {
                    ov += 256;
                }
                short tx = (short)(ov / this.tilesPerRow);
                short ty = (short)(ov % this.tilesPerRow);
                Highlight.drawFromSheet(this.graphics, this.tileset, ty << 4, tx << 4, 16, 16,
                    this.overlayFlags[idx], px, py);
            }
        }
    }

    public final void load(String name) {
        // If the loaded mapName already ends with name, reloading is skipped.
        if (this.mapName == null || !this.mapName.endsWith(name)) {
            this.mapName = name;
            GraphicsUtil.open(name);
            // The file gives the tile count across first, then the count down.
            this.mapRows = (short)GraphicsUtil.readInt();
            this.mapCols = (short)GraphicsUtil.readInt();
            this.pixelHeight = (short)(this.mapCols << 4);
            this.pixelWidth = (short)(this.mapRows << 4);
            // The layer count decides whether the overlay pair is present; the read order below
            // must match the file.
            byte layers = GraphicsUtil.readByte();
            int cells = this.mapCols * this.mapRows;
            this.tiles = new byte[cells];
            this.tileFlags = new byte[cells];
            GraphicsUtil.readBytes(this.tiles, cells);
            GraphicsUtil.readBytes(this.tileFlags, cells);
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
            // Each object record is five shorts: x, y, a type number used as a decimal-string
            // name, a state id and a state value. The sprites are appended to the world's object
            // list without clearing it first.
            short count = GraphicsUtil.readShort();
            for (int i = 0; i < count; i++) {
                short x = GraphicsUtil.readShort();
                short y = GraphicsUtil.readShort();
                String typeName = Integer.toString(GraphicsUtil.readShort());
                short stateId = GraphicsUtil.readShort();
                short stateVal = GraphicsUtil.readShort();
                Sprite s = new Sprite(-1, 3, (byte)0, (byte)0, typeName, null, null, (byte)0, null);
                s.state.setId(stateId);
                s.state.kind = stateVal;
                s.place(x, y, (byte)-1);
                Midlet.instance.world.objects.addElement(s);
            }
            GraphicsUtil.close();
        }
    }
}
