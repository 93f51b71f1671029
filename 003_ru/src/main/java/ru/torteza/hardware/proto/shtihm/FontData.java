/*
 * Holds a font id with its print width, symbol width and symbol height. Every getter and setter is
 * private, so values come only from the four-argument constructor; the no-argument one leaves all
 * four at zero, and outside code sees them only through toString.
 */
package ru.torteza.hardware.proto.shtihm;

public final class FontData {

    private int id;
    private int printWidth;
    private int symbolWidth;
    private int symbolHeight;

    public FontData() {
    }

    public FontData(int id, int printWidth, int symbolWidth, int symbolHeight) {
        this.id = id;
        this.printWidth = printWidth;
        this.symbolWidth = symbolWidth;
        this.symbolHeight = symbolHeight;
    }

    private int getPrintWidth() {
        return printWidth;
    }

    private void setPrintWidth(int printWidth) {
        this.printWidth = printWidth;
    }

    private int getSymbolHeight() {
        return symbolHeight;
    }

    private void setSymbolHeight(int symbolHeight) {
        this.symbolHeight = symbolHeight;
    }

    private int getSymbolWidth() {
        return symbolWidth;
    }

    private void setSymbolWidth(int symbolWidth) {
        this.symbolWidth = symbolWidth;
    }

    private int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    @Override
    public final String toString() {
        // Lists all four fields in declaration order.
        return "FontData[" +
                "id=" + id +
                ",printWidth=" + printWidth +
                ",symbolWidth=" + symbolWidth +
                ",symbolHeight=" + symbolHeight +
                ']';
    }
}
