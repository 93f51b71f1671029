/*
 * Orders ranges by begin but treats a one-point range as equal to any range containing it, so a
 * probe finds its holder.
 */
package ru.torteza.services.identify.range;

import java.io.Serializable;
import java.util.Comparator;

class RangeComparator implements Serializable, Comparator<Range2> {
    public static final long serialVersionUID = 0L;


    @Override
    public int compare(Range2 o1, Range2 o2) {

        if (o1.isSingle() && o2.contains(o1))
            return 0;

        if (o2.isSingle() && o1.contains(o2))
            return 0;

        return o1.getBegin() - o2.getBegin();
    }
}
