/*
 * Mutable holder of the font family, font size and post-print scroll that DefaultIppPrintable
 * reads when laying out a page. The defaults are a 10 mm scroll, 9 pt and no family.
 */
package ru.torteza.hardware.device.print.ipp;

/**
 * Настройки принтера при печати
 */
public class IppPrinterOptions {

    /**
     * Millimetres of padding that DefaultIppPrintable adds below the text.
     */
    private int scroll = 10;
    /**
     * In points; values outside 4..20 are replaced by 9 when printed.
     */
    private int fontSize = 9;
    /**
     * A null or empty family becomes Arial in the generated markup.
     */
    private String fontFamily = null;

    public IppPrinterOptions() {
    }

    private IppPrinterOptions(int scroll, int fontSize, String fontFamily) {
        this.scroll = scroll;
        this.fontSize = fontSize;
        this.fontFamily = fontFamily;
    }

    public final String getFontFamily() {
        return fontFamily;
    }

    public final void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public final int getFontSize() {
        return fontSize;
    }

    /** Размер шрифта */
    public final void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public final int getScroll() {
        return scroll;
    }

    /** Прокрутка после печати чека */
    public final void setScroll(int scroll) {
        this.scroll = scroll;
    }

    @Override
    public String toString() {
        return "IppPrinterOptions[font-size=" + fontSize + ",font-family=" + fontFamily + ",scroll=" + scroll + "]";
    }

}
