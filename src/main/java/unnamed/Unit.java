package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A party member. A line of "/data/units" holds five groups split by '/': data (0 portrait frame,
 * 1 icon id, 2 usable flag), properties (2 its kind), stats, equipment (item id a slot, -1 none)
 * and skill ids. Stats: 0 level, 1 hp, 2 max hp, 3 mp, 4 max mp, 14 experience; the eight stat
 * codes items and skills name (max hp, max mp, attack, defence, dodge, crit, speed, hit) are at
 * the indices GraphicsUtil.statIndex gives.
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

    /**
     * Equips the item in its slot (params[2]), taking off what was there, or takes it off (equip
     * false); its (stat, amount) pairs from params[6] count while it is worn. 0 when done; 1 when
     * the unit's kind (property 2) is not params[3], 2 when its level is below params[4], 3 when
     * no copy is free.
     */
    public int applyItem(ListItem item, boolean equip) {
        short[] p = item.params;
        int slot = p[2];
        if (!equip) {
            if (equipment[slot] == item.id) {
                equipment[slot] = -1;
                item.equipped--;
                addStats(p, 6, p.length, -1);
            }
            return 0;
        }
        if (p[3] >= 0 && p[3] != getProperty(2)) {
            return 1;
        }
        if (p[4] > stats[0]) {
            return 2;
        }
        if (item.count - item.equipped <= 0) {
            return 3;
        }
        if (equipment[slot] >= 0) {
            applyItem(Assets.getItem(equipment[slot]), false);
        }
        equipment[slot] = (short) item.id;
        item.equipped++;
        addStats(p, 6, p.length, 1);
        return 0;
    }

    /** Adds sign times each (stat code, amount) pair of params[from..to) to the stats. */
    private void addStats(short[] p, int from, int to, int sign) {
        for (int i = from; i + 1 < to; i += 2) {
            stats[GraphicsUtil.statIndex[p[i]]] += sign * p[i + 1];
        }
        setStat(1, stats[1], true);
        setStat(3, stats[3], true);
    }

    /** Sets a stat; with clamp, hp and mp stay within their maximums. */
    public void setStat(int i, int value, boolean clamp) {
        stats[i] = value;
        if (clamp && (i == 1 || i == 3)) {
            stats[i] = Math.min(value, stats[i + 1]);
        }
    }

    /**
     * Whether the item does something for this unit: target kind (params[1]) 2 revives a fainted
     * unit, 3 raises stats for good, any other restores hp or mp that is short.
     */
    public boolean canUse(ListItem item) {
        int kind = item.params[1];
        return kind == 2 ? fainted : !fainted && (kind == 3 || stats[1] < stats[2] || stats[3] < stats[4]);
    }

    /**
     * Uses the item on the target: its (stat, amount) pairs from params[4] raise the stats for
     * good (target kind 3), or restore hp (code 0) and mp (code 1), reviving a fainted target
     * (kind 2).
     */
    public void useItem(Unit target, ListItem item, boolean unused) {
        short[] p = item.params;
        if (p[1] == 3) {
            target.addStats(p, 4, p.length, 1);
            return;
        }
        for (int i = 4; i + 1 < p.length; i += 2) {
            if (p[i] < 2) {
                int at = p[i] == 0 ? 1 : 3;
                target.setStat(at, target.stats[at] + p[i + 1], true);
            }
        }
        if (p[1] == 2) {
            target.fainted = false;
        }
    }

    /** Learns (add) or forgets a skill: its (stat, amount) pairs in params[4..7] count while known. */
    public void changeSkill(ListItem skill, boolean add, boolean unused) {
        addStats(skill.params, 4, 8, add ? 1 : -1);
    }
}
