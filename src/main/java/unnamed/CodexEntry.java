package unnamed;

/**
 * A codex entry: status 1 locked, 2 new, 3 seen (anything else is unknown and shows no name);
 * special entries form the first category.
 */
public final class CodexEntry {
    public String name;
    public String description;
    public String detail;
    public int status;
    public boolean special;
}
