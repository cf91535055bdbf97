package unnamed;

/**
 * The world's on-screen buttons: animation 20 of layout "20", five parts whose codes 0..4 the
 * world turns into keys 32, 64, 256, 1024 and 2048.
 */
public final class WorldButtons {
    public LayoutSprite animator = new LayoutSprite();

    WorldButtons() {
        animator.load("20");
    }
}
