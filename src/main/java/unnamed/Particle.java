package unnamed;

import javax.microedition.lcdui.Image;

/** An image the world moves toward (targetX, targetY), speed pixels a step on each axis. */
public final class Particle {
    public Image image;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int speed;
    public short stepX;
    public short stepY;
    public int timer;
    public boolean moving;
    public boolean paused;
    /** Its arrival also lowers the core's aliveCount. */
    public boolean countsAsAlive;

    public void dispose() {
        image = null;
    }
}
