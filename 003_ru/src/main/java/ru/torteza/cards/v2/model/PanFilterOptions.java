/*
 * Holds four string lists for PAN filtering, kept exactly as passed with no copying.
 * CardApplication uses them only when the cm.external.panfilter property is unset and at least one
 * list is non-null. It then hands them to PanFilterSimple in the order valid, invalid, capture,
 * iin, which differs from this constructor's order.
 */
package ru.torteza.cards.v2.model;

import java.util.List;

public class PanFilterOptions {
    private final List<String> iin;
    private final List<String> valid;
    private final List<String> invalid;
    private final List<String> capture;

    public PanFilterOptions(List<String> iin, List<String> valid, List<String> invalid, List<String> capture) {
        this.iin = iin;
        this.valid = valid;
        this.invalid = invalid;
        this.capture = capture;
    }

    public List<String> getIin() {
        return iin;
    }

    public List<String> getValid() {
        return valid;
    }

    public List<String> getInvalid() {
        return invalid;
    }

    public List<String> getCapture() {
        return capture;
    }

    @Override
    public String toString() {
        return "PanFilter{" +
                "iin=" + iin +
                ", valid=" + valid +
                ", invalid=" + invalid +
                ", capture=" + capture +
                '}';
    }
}
