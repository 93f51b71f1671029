package ru.torteza.payout.alg;

import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

/**
 * Restriction of algorithms able to solve payout problem.
 */
public final class Restriction {

    private final int maxCount;
    private final Map<Denomination, Integer> maxCounts;

    /**
     * This is the only public constructor.
     */
    public Restriction(final int maxCount) {
        this(maxCount, null);
    }

    /**
     * Creates Restrictions object.
     *
     * @param maxCount Maximal banknote count
     * @param maxCounts Dictionary of banknote restricted count
     */
    private Restriction(final int maxCount, final Map<Denomination, Integer> maxCounts) {
        // A zero or negative maxCount is rejected, so every restriction allows at least one note.
        if (maxCount <= 0) {
            throw new IllegalArgumentException("Restriction is wrong");
        }
        this.maxCount = maxCount;
        this.maxCounts = null;
    }

    public final int getMaxCount() {
        return maxCount;
    }

    private Map<Denomination, Integer> getMaxCounts() {
        return maxCounts;
    }

    @Override
    public final String toString() {
        return "Restriction{" + "maxCount=" + maxCount + ", maxCounts=" + maxCounts + '}';
    }

}
