/*
 * Pairs an int flag word with the bundle key that Flags uses to describe it, computing the
 * description once at construction. Masks derived with and keep the same context and key. Equality
 * and hashing look only at the mask, so masks with different keys but the same bits are equal.
 */
package ru.torteza.hdw;

/**
 * Device status bit mask with a text description of the set flags,
 * built from the ".flags" resource bundle of the context package.
 */
public class BitMask {
    private final Class context;
    private final String key;
    private final int mask;
    private final String description;

    public BitMask(Class context, String key, int mask) {
        this.context = context;
        this.key = key;
        this.mask = mask;
        this.description = Flags.asString(context, key, mask);
    }

    public int getMask() {
        return mask;
    }

    /**
     * Gives true when any bit of the argument is set, exactly like hasAnyFlag; hasFlag(0x03) is
     * true when only 0x01 is set.
     */
    public boolean hasFlag(int flag) {
        return (mask & flag) != 0;
    }

    public boolean hasFlags() {
        return mask != 0;
    }

    public boolean hasAnyFlag(int flags) {
        return (mask & flags) != 0;
    }

    public BitMask and(int mask) {
        return new BitMask(context, key, this.mask & mask);
    }

    /**
     * A null last counts as a change, so comparing against no earlier reading reports every flag
     * as changed.
     */
    public boolean isChange(int flag, BitMask last) {
        return last == null || (hasFlag(flag) != last.hasFlag(flag));
    }

    @Override
    public String toString() {
        // Masks 0 to 8 print in decimal only; others also print in hex, so 255 shows "m=255/FFh".
        return "BitMask{"
                + "m=" + mask + (mask >= 0 && mask <= 8 ? "" : String.format("/%Xh", mask))
                + ", desc=" + description
                + '}';
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + mask;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BitMask other = (BitMask) obj;
        return mask == other.mask;
    }

}
