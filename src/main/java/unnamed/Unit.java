package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A party member. A line of "/data/units" holds five groups split by '/': data (0 portrait frame,
 * 1 icon id, 2 usable flag), properties (2 its kind), stats, equipment (item id a slot, -1 none)
 * and skill ids.
 */
public final class Unit {
    int[] data;
    int[] properties;
    public int[] stats;
    public short[] equipment;
    public final Skills skills = new Skills();
    public boolean fainted;
    public boolean selected;

    /** The skill ids a unit knows. */
    public static final class Skills {
        public int count;
        public int[] ids;
    }

    Unit(String line) {
        int[][] groups = new int[5][];
        int start = 0;
        for (int g = 0; g < 5; g++) {
            int end = line.indexOf('/', start);
            groups[g] = GraphicsUtil.parseInts(line.substring(start, end < 0 ? line.length() : end));
            start = end + 1;
        }
        set(groups);
    }

    /** A unit as write() saved it. */
    Unit(DataInputStream in) throws IOException {
        int[][] groups = new int[5][];
        for (int g = 0; g < 5; g++) {
            groups[g] = new int[in.readShort()];
            for (int i = 0; i < groups[g].length; i++) {
                groups[g][i] = in.readInt();
            }
        }
        set(groups);
        fainted = in.readBoolean();
    }

    private void set(int[][] groups) {
        data = groups[0];
        properties = groups[1];
        stats = groups[2];
        equipment = new short[groups[3].length];
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = (short) groups[3][i];
        }
        skills.ids = groups[4];
        skills.count = skills.ids.length;
    }

    void write(DataOutputStream out) throws IOException {
        int[] slots = new int[equipment.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = equipment[i];
        }
        int[][] groups = {data, properties, stats, slots, skills.ids};
        for (int g = 0; g < 5; g++) {
            out.writeShort(groups[g].length);
            for (int i = 0; i < groups[g].length; i++) {
                out.writeInt(groups[g][i]);
            }
        }
        out.writeBoolean(fainted);
    }

    public int getData(int i) {
        return data[i];
    }

    public int getProperty(int i) {
        return properties[i];
    }
}
