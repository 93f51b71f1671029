/*
 * Orders entries by rate, descending, with unrated entries placed before all rated ones.
 */
package ru.torteza.gui.utils.menu.compare;

import java.util.Comparator;

public class HotkeyItemComparatorNgRates implements Comparator<HotComparable> {

    @Override
    public int compare(HotComparable o1, HotComparable o2) {
        if (o1.getRate() == null && o2.getRate() == null) {
            return 0;
        }
        if (o1.getRate() != null && o2.getRate() == null) {
            return 1;
        }
        if (o1.getRate() == null && o2.getRate() != null) {
            return -1;
        }

        // Negation reverses the natural order: 10 against 3 compares positive, becomes negative,
        // and 10 comes first.
        return -o1.getRate().compareTo(o2.getRate());
    }
}
