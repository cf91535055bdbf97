package unnamed;

/**
 * A story entry of the database: its type, and rules {sprite id, stage id, frame} that set a map
 * sprite's frame when that stage starts (the world skips types 0 and 3).
 */
public final class StoryEntry {
    public int type;
    public int[][] rules;

    /** From a data line: the type, then three numbers per rule. */
    StoryEntry(String line) {
        int[] v = GraphicsUtil.parseInts(line);
        type = v[0];
        rules = new int[v.length / 3][];
        for (int i = 0; i < rules.length; i++) {
            rules[i] = new int[] {v[1 + 3 * i], v[2 + 3 * i], v[3 + 3 * i]};
        }
    }
}
