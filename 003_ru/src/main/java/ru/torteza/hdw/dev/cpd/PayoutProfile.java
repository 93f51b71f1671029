/*
 * Value object naming a payout profile by title and description, together with a
 * denomination-to-count map. Equality and hash code cover all three fields and tolerate nulls
 * through Objects, so two profiles with equal title, description and map contents compare equal.
 */
package ru.torteza.hdw.dev.cpd;

import java.util.Map;
import java.util.Objects;

import ru.torteza.hardware.currency.Denomination;

public final class PayoutProfile {

    private final String title;
    private final String description;
    /**
     * Stored as given, so later changes to the passed map change this profile and its hash code.
     */
    private final Map<Denomination, Integer> counts;
    
    private PayoutProfile(String title, String desc, Map<Denomination, Integer> counts) {
        this.title = title;
        this.description = desc;
        this.counts = counts;
    }
    
    private String getTitle() {
        return title;
    }

    private String getDescription() {
        return description;
    }

    private Map<Denomination, Integer> getCounts() {
        return counts;
    }

    @Override
    public final String toString() {
        return "PayoutProfile{" + "title='" + title + '\'' + ", desc='" + description + '\'' + ", counts=" + counts + '}';
    }

    @Override
    public final int hashCode() {
        // Seeded with 7 and combined with the multiplier 31; fields are hashed in the same order
        // that equals compares them.
        int hash = 7;
        hash = 31 * hash + Objects.hashCode(this.title);
        hash = 31 * hash + Objects.hashCode(this.description);
        hash = 31 * hash + Objects.hashCode(this.counts);
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an object of any other type is unequal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PayoutProfile other = (PayoutProfile) obj;
        if (!Objects.equals(this.title, other.title)) {
            return false;
        }
        if (!Objects.equals(this.description, other.description)) {
            return false;
        }
        if (!Objects.equals(this.counts, other.counts)) {
            return false;
        }
        return true;
    }
    
    
    
}
