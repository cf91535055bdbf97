package unnamed;

import Engine.Midlet;

/**
 * Holds the current input as one bitmask: 1 up, 2 down, 4 left, 8 right, 16 fire.
 */
public final class KeyState {
    private static int keys = 0;

    public static int getKeys() {
        return keys;
    }

    public static void clearKeys() {
        keys = 0;
    }

    /**
     * Replaces every held bit; touch handlers use this to inject a press.
     */
    public static void setKeys(int k) {
        keys = 0;
        keys |= k;
    }

    public static void updateKey(int key, boolean press) {
        int mask = -1;
        // MIDP number-key codes are matched first, so those keys never reach getGameAction, which
        // may map number keys to directions.
        switch (key) {
            case 42:
            case 49:
                mask = 256;
                break;
            case 35:
            case 51:
                mask = 512;
                break;
            case 48:
                mask = 128;
                break;
            case 55:
                mask = 1024;
                break;
            case 57:
                mask = 2048;
        }
        if (mask == -1) {
            switch (Midlet.instance.getGameAction(key)) {
                case -7:
                    mask = 64;
                    break;
                case -6:
                    mask = 32;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 8:
                    mask = 16;
                    break;
                case 6:
                    mask = 2;
                    break;
                case 2:
                    mask = 4;
                    break;
                case 5:
                    mask = 8;
            }
        }
        if (mask != -1) {
            // A press replaces all other bits, so only the latest key counts. A release clears
            // only its own bit.
            if (press) {
                keys = 0;
                keys |= mask;
            } else {
                keys &= ~mask;
            }
        }
    }
}
