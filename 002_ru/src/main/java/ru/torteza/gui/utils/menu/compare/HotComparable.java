/*
 * Values that hotkey ordering reads; either one may be null.
 */
package ru.torteza.gui.utils.menu.compare;

public interface HotComparable {
    Short getHotPosition();
    Integer getRate();
}
