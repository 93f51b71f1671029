/*
 * Mutable holder for the loaded capacity ranges and the exact number length that
 * MobileCapacities.findProvider requires; both stay null or zero until set.
 */
package ru.torteza.module.input.mobile;

import java.util.List;

public final class CapacityConfig {
    
    private List<NumberRange> ranges;
    private int numberLength;

    public final List<NumberRange> getRanges() {
        return ranges;
    }

    public final void setRanges(List<NumberRange> elements) {
        ranges = elements;
    }

    public final int getNumberLength() {
        return numberLength;
    }

    public final void setNumberLength(int len) {
        numberLength = len;
    }
}
