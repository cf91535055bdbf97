package unnamed;

/** Sound settings: volume 0..100 and the mute switch. */
public final class Settings {
    public int volume = 50;
    public boolean muted;

    public void setVolume(int v) {
        volume = v;
    }

    public void setMuted(boolean m) {
        muted = m;
    }
}
