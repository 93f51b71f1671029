/*
 * Exposes a nullable sort position that MenuComparatorNg orders by.
 */
package ru.torteza.gui.utils.menu.compare;

public interface MenuComparable {
    Short getPosition();
}
