/*
 * Holds mutable POS printer settings that PosPrinterDevice reads before each receipt. The width
 * goes to the RenderData, the whole object goes to the device config, scroll drives the scroll
 * step and dispense drives the optional dispense step.
 */
package ru.torteza.hardware.device.print.pos;

public class PrintOptions {
    private int leftMargin;
    private int width;
    private int scroll;
    private int fontSize;
    private int span;
    private String encoding;
    private Integer dispense; //Выдача чека на N шагов

    /**
     * Defaults are no left margin, width 57, scroll 4 and font size 10; span stays 0, and encoding
     * and dispense stay null, so PosPrinterDevice skips dispensing.
     */
    public PrintOptions() {
        this.leftMargin = 0;
        this.width = 57;
        this.scroll = 4;
        this.fontSize = 10;
    }

    /**
     * Sets every field except fontSize, which stays 0.
     */
    private PrintOptions(int leftMargin, int width, int scroll, int span, String encoding, Integer dispense) {
        this.leftMargin = leftMargin;
        this.width = width;
        this.scroll = scroll;
        this.span = span;
        this.encoding = encoding;
        this.dispense = dispense;
    }

    public final void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public final int getLeftMargin() {
        return leftMargin;
    }

    public final void setScroll(int scroll) {
        this.scroll = scroll;
    }

    public final int getScroll() {
        return scroll;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getWidth() {
        return width;
    }

    public final int getFontSize() {
        return fontSize;
    }

    public final void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public final int getSpan() {
        return span;
    }

    public final void setSpan(int span) {
        this.span = span;
    }

    public final String getEncoding() {
        return encoding;
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public final Integer getDispense() {
        return dispense;
    }

    /**
     * Null turns off the dispense step in PosPrinterDevice.printText.
     */
    public final void setDispense(Integer dispense) {
        this.dispense = dispense;
    }

    @Override
    public String toString() {
        return "PosPrinterOptions{" +
                "leftMargin=" + leftMargin +
                ", width=" + width +
                ", scroll=" + scroll +
                ", fontSize=" + fontSize +
                ", span=" + span +
                ", encoding=" + encoding +
                ", dispense=" + dispense +
                '}';
    }
}
