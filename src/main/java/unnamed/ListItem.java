package unnamed;

/** An item, a skill or a list row. imageIds[0] is its icon (params[0]; -1 for none). */
public class ListItem {
    public int id;
    public int type;
    public String name;
    public String description;
    public int price;
    public int[] imageIds;
    public short[] params;
    /** How many the party holds, and how many of those its units wear. */
    public int count;
    public int equipped;

    public ListItem(int id, int type, String name, String description, int price, Object data, short[] params) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = price;
        this.params = params;
        this.imageIds = new int[] {params[0]};
    }
}
