package ru.obvarel.hardware.scales.shtrih.api;

/**
 * Stand-in for the Shtrih scales' state: its flags and the weight.
 */
public class ScalesState {

    /**
     * The state's flag bits.
     */
    public static class Flags {
        private final int bits;

        public Flags(int bits) {
            this.bits = bits;
        }

        public boolean isSet(int bit) {
            return (bits & (1 << bit)) != 0;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Flags && ((Flags) o).bits == bits;
        }

        @Override
        public int hashCode() {
            return bits;
        }
    }

    private final Flags flags;
    private final int weight;

    public ScalesState(Flags flags, int weight) {
        this.flags = flags;
        this.weight = weight;
    }

    public Flags getFlags() {
        return flags;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScalesState && ((ScalesState) o).flags.equals(flags) && ((ScalesState) o).weight == weight;
    }

    @Override
    public int hashCode() {
        return 31 * flags.hashCode() + weight;
    }

    @Override
    public String toString() {
        return "ScalesState{flags=" + Integer.toBinaryString(flags.bits) + ", weight=" + weight + '}';
    }
}
