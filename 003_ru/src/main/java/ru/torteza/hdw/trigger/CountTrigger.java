/*
 * Counting trigger whose check fires once every count calls.
 */
package ru.torteza.hdw.trigger;

public abstract class CountTrigger extends AbstractTrigger {
    private int period;
    private int counter = -1;

    protected CountTrigger(int count) {
        if (count <= 0) throw new IllegalArgumentException("Count must be positive");
        this.period = count;
    }

    @Override
    protected final boolean check() {
        int res;
        // The counter starts at -1, so the first call fires. With count 3, the calls return true,
        // false, false, true, and so on.
        if ((res = ++counter % period) == 0) {
            counter = 0;
            return true;
        }
        return false;
    }
}
