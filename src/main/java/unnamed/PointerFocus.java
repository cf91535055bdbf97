/*
 * Touch pad that turns a tap into a key code. enabledMask picks which areas are tested: bit 1 the
 * four direction areas, bit 2 the code-16 area, bit 4 the code-64 area. Nothing is tested while
 * active is false, and MainScreen.update sets that flag each frame.
 */
package unnamed;

public final class PointerFocus {

    byte enabledMask;
    LayoutSprite padSprite;
    /**
     * A tap sets keys only when its code differs from this value.
     */
    int lastCommand;
    boolean active = true;
    boolean pressed = false;

    public PointerFocus() {
        padSprite = new LayoutSprite();
        padSprite.load("7");
    }

    public final void handlePointer(int x, int y) {
        int cmd;
        if (enabledMask == 0 || !active) {
            return;
        }
        pressed = true;
        cmd = -1;
        short[] hitRect = GraphicsUtil.layoutRect;
        if ((enabledMask & 1) != 0) {
            GraphicsUtil.getPartRect(padSprite, 0, 0, hitRect);
            short baseX = hitRect[0];
            short baseY = hitRect[1];
            byte[] dirs = {0, 1, 2, 3};
            // Direction areas 0 to 3 give codes 1, 8, 2 and 4; when areas overlap, the later index
            // wins.
            for (int k = 0; k < 4; k++) {
                GraphicsUtil.getRectRelative(padSprite, 2, dirs[k], hitRect, false);
                hitRect[0] += baseX;
                hitRect[1] += baseY;
                if (GraphicsUtil.contains(x, y, hitRect)) {
                    switch (k) {
                        case 0:
                            cmd = 1;
                            break;
                        case 1:
                            cmd = 8;
                            break;
                        case 2:
                            cmd = 2;
                            break;
                        case 3:
                            cmd = 4;
                            break;
                    }
                }
            }
        }
        // The code-16 and code-64 areas are tried only when no direction area matched.
        if (cmd == -1 && (enabledMask & 2) != 0) {
            GraphicsUtil.getPartRect(padSprite, 0, 1, hitRect);
            short baseX = hitRect[0];
            short baseY = hitRect[1];
            GraphicsUtil.getRectRelative(padSprite, 7, 0, hitRect, false);
            hitRect[0] += baseX;
            hitRect[1] += baseY;
            if (GraphicsUtil.contains(x, y, hitRect)) {
                cmd = 16;
            }
        }
        if (cmd == -1 && (enabledMask & 4) != 0) {
            GraphicsUtil.getPartRect(padSprite, 0, 2, hitRect);
            short baseX = hitRect[0];
            short baseY = hitRect[1];
            GraphicsUtil.getRectRelative(padSprite, 9, 0, hitRect, false);
            hitRect[0] += baseX;
            hitRect[1] += baseY;
            if (GraphicsUtil.contains(x, y, hitRect)) {
                cmd = 64;
            }
        }
        // A tap that hits no enabled area clears any pending key codes.
        if (cmd == -1) {
            KeyState.clearKeys();
            return;
        }
        if (lastCommand != cmd) {
            KeyState.setKeys(cmd);
            lastCommand = cmd;
        }
    }
}
