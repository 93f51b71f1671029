/*
 * Immutable holder of a font size, font name and scroll value, set once in the constructor and
 * read through accessors; no range or null checks are made, so zero, negative or null values are
 * kept as given.
 */
package ru.torteza.hdw.dev.printer.ipp;

public final class IppOptions {
    private final int fontSize;
    private final String fontName;
    private final int scroll;

    public IppOptions(int fontSize, String fontName, int scroll) {
        this.fontSize = fontSize;
        this.fontName = fontName;
        this.scroll = scroll;
    }

    public final int fontSize() {
        return this.fontSize;
    }

    public final String fontName() {
        return this.fontName;
    }

    public final int scroll() {
        return this.scroll;
    }

    @Override
    public final String toString() {
        return "IppPrtOptions{fontSize=" + this.fontSize + ", fontName=" + this.fontName + ", scroll=" + this.scroll + '}';
    }
}
