package unnamed;

/** A world trigger; the world removes it by id. */
public final class Trigger {
    public int id;
}
