/*
 * Sorts entries by position, ascending. Entries with no position go last and compare equal to each
 * other, so a stable sort such as Collections.sort keeps their input order.
 */
package ru.torteza.gui.utils.menu.compare;

import java.util.Comparator;

public class MenuComparatorNg implements Comparator<MenuComparable> {

    @Override
    public int compare(MenuComparable o1, MenuComparable o2) {
        if (o1.getPosition() == null
                && o2.getPosition() == null) {
            return 0;
        }
        if (o1.getPosition() != null
                && o2.getPosition() == null) {
            return -1;
        }
        if (o1.getPosition() == null
                && o2.getPosition() != null) {
            return 1;
        }

        return o1.getPosition().compareTo(o2.getPosition());
    }

}
