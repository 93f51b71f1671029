/*
 * Value holder that pairs per-denomination counts with a title and a description. Equality and
 * hashing cover all three fields, so two profiles with the same title, description and counts are
 * interchangeable as map keys.
 */
package ru.torteza.hdw.dev.cpd;

import java.util.Map;
import java.util.Objects;

import ru.torteza.hardware.currency.Denomination;

public class PayoutProfile
{
    private final String title;
    private final String desc;
    private final Map<Denomination, Integer> counts;

    public PayoutProfile(String title, String desc, Map<Denomination, Integer> counts)
    {
        this.title = title;
        this.desc = desc;
        // The map is kept by reference and not copied, so later changes by the caller show through
        // getCounts and also change equals and hashCode.
        this.counts = counts;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDesc()
    {
        return desc;
    }

    public Map<Denomination, Integer> getCounts()
    {
        return counts;
    }

    @Override
    public String toString()
    {
        return "PayoutProfile{" + "title='" + title + '\'' + ", desc='" + desc + '\'' + ", counts=" + counts + '}';
    }

    @Override
    public int hashCode()
    {
        // Hash starts at 7 and folds in each field with multiplier 31. Objects.hashCode gives 0
        // for a null field, so null fields are allowed here.
        int hash = 7;
        hash = 31 * hash + Objects.hashCode(this.title);
        hash = 31 * hash + Objects.hashCode(this.desc);
        hash = 31 * hash + Objects.hashCode(this.counts);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain PayoutProfile.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PayoutProfile other = (PayoutProfile) obj;
        if (!Objects.equals(this.title, other.title)) {
            return false;
        }
        if (!Objects.equals(this.desc, other.desc)) {
            return false;
        }
        if (!Objects.equals(this.counts, other.counts)) {
            return false;
        }
        return true;
    }
}
