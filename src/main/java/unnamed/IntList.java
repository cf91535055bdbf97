package unnamed;

/** A growing list of ints: size entries of values are in use. */
public final class IntList {
    public int size;
    public int[] values = new int[4];

    public void add(int v) {
        if (size == values.length) {
            int[] grown = new int[size * 2];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = v;
    }
}
