/*
 * Immutable pair of a parameter bit set and a line width; toString shows the parameters in
 * hexadecimal, so params 32 prints as 0x20.
 */
package ru.torteza.hardware.device.print.kkm.atol;

public class ExtendedData {
    private final long params;
    private final int lineWidth;

    public ExtendedData(long params, int lineWidth) {
        this.params = params;
        this.lineWidth = lineWidth;
    }

    public long getParams() {
        return params;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    @Override
    public String toString() {
        return "ExtendedData{" + "params=" + String.format("0x%x",params) + ", lineWidth=" + lineWidth + '}';
    }
}
