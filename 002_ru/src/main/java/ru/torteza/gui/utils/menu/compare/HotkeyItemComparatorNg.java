/*
 * Same ordering over HotComparable: hot position ascending, with nulls placed last and equal to
 * each other.
 */
package ru.torteza.gui.utils.menu.compare;

import java.util.Comparator;

public class HotkeyItemComparatorNg implements Comparator<HotComparable> {

    @Override
    public int compare(HotComparable o1, HotComparable o2) {
        if (o1.getHotPosition() == null && o2.getHotPosition() == null) {
            return 0;
        }
        if (o1.getHotPosition() != null && o2.getHotPosition() == null) {
            return -1;
        }
        if (o1.getHotPosition() == null && o2.getHotPosition() != null) {
            return 1;
        }

        // Reached only when both positions are non-null; 4 against 1 is positive, so 1 sorts
        // first.
        return o1.getHotPosition().compareTo(o2.getHotPosition());
    }
}
