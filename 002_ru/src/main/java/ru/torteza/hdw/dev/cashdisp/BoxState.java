/*
 * Immutable value for one cash box: a state code and a flags value. BaseCashDispenserDriver
 * compares each new BoxState with the last one held for that box through equals, so two instances
 * with the same state and flags count as no change and are not reported again.
 */
package ru.torteza.hdw.dev.cashdisp;

public class BoxState {

    /**
     * The state codes run from 0 to 3. The constructor does not check that a value is one of them,
     * so any int is stored as given.
     */
    public static final int STATE_OK = 0;
    public static final int STATE_OUT = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_JAMM = 3;

    /**
     * These are values for the second field. The one-argument constructor fills in FLAG_OK.
     */
    public static final int FLAG_OK = 0;
    public static final int FLAG_NEAR_EMPTY = 1;

    private final int state;
    private final int flags;

    public BoxState(int state) {
        this(state, FLAG_OK);
    }

    public BoxState(int state, int flags) {
        this.state = state;
        this.flags = flags;
    }

    public int getState() {
        return state;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return "BoxState{" + "state=" + state + ", flags=" + flags + '}';
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + this.state;
        hash = 97 * hash + this.flags;
        return hash;
    }

    /**
     * The classes must match exactly, so an instance of a subclass never equals a plain BoxState,
     * even with the same state and flags.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BoxState other = (BoxState) obj;
        if (this.state != other.state) {
            return false;
        }
        if (this.flags != other.flags) {
            return false;
        }
        return true;
    }
}
