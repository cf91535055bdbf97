package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object or the player: a strip of square frames from "/sprite/<name>.png", drawn standing
 * on its 16-px tile at (posX, posY). A sprite that walks (speed above 0) shows the frame of its
 * facing (0 up, 1 right, 2 down, 3 left); the others show `frame`.
 */
public final class Sprite {
    public int id;
    public int kind;
    public int posX;
    public int posY;
    public boolean front;
    /** The player's rank, and whether it has fallen. */
    public int rank;
    public boolean dead;
    /** The controlling script's name ("manual" for the player), null for a map object. */
    String control;
    Image sheet;
    byte frame;
    byte dir;
    byte speed;
    /** Where tick() walks the sprite, speed pixels a frame. */
    int destX;
    int destY;

    public Sprite(int id, int kind, byte frame, byte dir, String name, String control, Object unused,
            byte speed, Object unused2) {
        this.id = id;
        this.kind = kind;
        this.frame = frame;
        this.dir = dir;
        this.control = control;
        this.speed = speed;
        sheet = Assets.load("sprite/" + name);
    }

    public void setId(short id) {
        this.id = id;
    }

    /** Puts the sprite at (x, y) at once; a dir of -1 keeps its facing. */
    public void place(short x, short y, byte dir) {
        posX = destX = x;
        posY = destY = y;
        if (dir >= 0) {
            this.dir = dir;
        }
    }

    public void setFrame(byte frame) {
        this.frame = frame;
    }

    public void tick() {
        posX += Math.max(-speed, Math.min(speed, destX - posX));
        posY += Math.max(-speed, Math.min(speed, destY - posY));
    }

    public void dispose() {
        sheet = null;
    }

    /** Draws the sprite with the view's top left at (camX, camY). */
    public void draw(Graphics g, int camX, int camY) {
        if (sheet == null) {
            return;
        }
        int size = sheet.getHeight();
        int cell = speed > 0 ? dir : frame;
        LayoutSprite.drawFromSheet(g, sheet, cell * size, 0, size, size, (byte) 0,
            posX + 8 - (size >> 1) - camX, posY + 16 - size - camY);
    }
}
