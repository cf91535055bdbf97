/*
 * Holds the current input as one static bitmask that screens poll each frame. updateKey maps
 * device keys to mask bits. A press replaces the whole mask with that key's bit, so only the
 * latest key pressed is kept, while a release clears only its own bit.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;

public final class KeyState {
    private static int keys = 0;

    public static int getKeys() {
        return keys;
    }

    public static void clearKeys() {
        keys = 0;
    }

    /**
     * Replaces the whole mask; ItemGrid and ListView call it from onClick so that a tap acts as a
     * key.
     */
    public static void setKeys(int k) {
        keys = 0;
        keys |= k;
    }

    public static void updateKey(int key, boolean press) {
        int mask = -1;
        switch (key) {
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM1:
                mask = 256;
                break;
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM3:
                mask = 512;
                break;
            case Canvas.KEY_NUM0:
                mask = 128;
                break;
            case Canvas.KEY_NUM7:
                mask = 1024;
                break;
            case Canvas.KEY_NUM9:
                mask = 2048;
        }
        // Keys without a direct mapping fall back to their game action, and keys matching neither
        // are ignored.
        if (mask == -1) {
            switch (Midlet.instance.getGameAction(key)) {
                case -7:
                    mask = 64;
                    break;
                case -6:
                    mask = 32;
                    break;
                case Canvas.UP:
                    mask = 1;
                    break;
                case Canvas.FIRE:
                    mask = 16;
                    break;
                case Canvas.DOWN:
                    mask = 2;
                    break;
                case Canvas.LEFT:
                    mask = 4;
                    break;
                case Canvas.RIGHT:
                    mask = 8;
            }
        }
        if (mask != -1) {
            if (press) {
                keys = 0;
                keys |= mask;
            } else {
                keys &= ~mask;
            }
        }
    }
}
