/*
 * Holds a fixed-capacity last-in-first-out stack of objects in an array, with count marking the
 * top; getValue pops and release pushes. The no-arg constructor instead allocates ten ints, and
 * there count acts as a bit mask of filled slots, which set writes and getSlotSevenOrDefault
 * reads. mode decides whether release rejects an instance already in the pool.
 */
package app.ui;

public class ObjectPool implements ValueFilter {

    /**
     * Value 0 skips the duplicate check in release; any other value, including the 2 set by the
     * no-arg constructor, takes the default branch.
     */
    public final int mode;

    /**
     * An Object[] from the sized constructor or an int[10] from the no-arg one; each method casts
     * it to one of these types.
     */
    public final Object items;

    /**
     * In stack use, the number of stored items and the next free index; in slot use, bit i set
     * means slot i was written.
     */
    public int count;

    public ObjectPool() {
        mode = 2;
        this.items = new int[10];
    }

    /**
     * maxSize fixes the capacity for good; zero or a negative value throws before items is
     * assigned.
     */
    public ObjectPool(int maxSize, int mode) {
        this.mode = mode;
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        } else {
            this.items = new Object[maxSize];
        }
    }

    @Override
    public Object getValue() {
        // Both branches pop the same way, so mode only changes behaviour in release.
        switch (mode) {
            case 0 -> {
            Object result = null;
            if (count > 0) {
                // Takes the top element and nulls its slot so the pool drops that reference; with
                // count 3 it returns items[2] and leaves count at 2, and an empty pool returns
                // null.
                int n = count - 1;
                result = ((Object[]) items)[n];
                ((Object[]) items)[n] = null;
                count = n;
            }
            return result;
        }
            default -> {
            Object result = null;
            if (count > 0) {
                int n = count - 1;
                result = ((Object[]) items)[n];
                ((Object[]) items)[n] = null;
                count = n;
            }
            return result;
        }
        }
    }

    @Override
    public boolean release(Object instance) {
        switch (mode) {
            case 0 -> {
                boolean added = false;
                if (count < ((Object[]) items).length) {
                    ((Object[]) items)[count] = instance;
                    count++;
                    added = true;
                }
                return added;
            }
            default -> {
                boolean added = false;
                boolean alreadyPooled = false;
                // Compares by identity, so an equal but distinct object is still accepted.
                for (int i = 0; i < count; i++) {
                    if (((Object[]) items)[i] == instance) {
                        alreadyPooled = true;
                        break;
                    }
                }
                if (alreadyPooled) {
                    throw new IllegalStateException("Already in the pool!");
                }
                // A full pool returns false and leaves the instance out rather than growing.
                if (count < ((Object[]) items).length) {
                    ((Object[]) items)[count] = instance;
                    count++;
                    added = true;
                }
                return added;
            }
        }
    }

    // returns slot 7 if its bit is set in count, else 65535
    public final int getSlotSevenOrDefault() {
        // 0x80 is bit 7, the bit that set(7, v) turns on.
        return (count & 0x80) != 0 ? ((int[]) items)[7] : 65535;
    }

    // stores the value in the given slot and marks that slot's bit in count
    public final ObjectPool set(int index, int value) {
        // set(3, 5) on count 0 ORs in 1<<3 to give 8 and stores 5 at index 3; an out-of-range
        // index changes nothing but still returns this for chaining.
        if (index >= 0) {
            if (index < ((int[]) items).length) {
                count = 1 << index | count;
                ((int[]) items)[index] = value;
            }
        }
        return this;
    }
}
