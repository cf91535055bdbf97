package unnamed;

/** The fixed story data: the infos ("/data/infos", one a line) and named strings ("/data/strings"). */
public final class Database {
    public static StoryEntry[] infos = readInfos();
    private static final String[] strings = GraphicsUtil.readTable("/data/strings");

    private static StoryEntry[] readInfos() {
        String[] lines = GraphicsUtil.readTable("/data/infos");
        StoryEntry[] list = new StoryEntry[lines.length];
        for (int i = 0; i < lines.length; i++) {
            list[i] = new StoryEntry(lines[i]);
        }
        return list;
    }

    /** The text of the line "<key> <text>"; null when there is none. */
    public static String getString(String key) {
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].startsWith(key + " ")) {
                return strings[i].substring(key.length() + 1);
            }
        }
        return null;
    }
}
