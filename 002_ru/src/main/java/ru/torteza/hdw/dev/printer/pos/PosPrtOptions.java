/*
 * Immutable set of driver settings: the constructor checks the numeric and encoding arguments,
 * stores them in final fields, and the getters return them unchanged. toString renders every
 * field, and PosPrinter logs that string before each printed part.
 */
package ru.torteza.hdw.dev.printer.pos;

/**
 * Параметры драйвера для настройки драйвера.
 */

public class PosPrtOptions {

    /**
     * Значение поля шрифта по умолчанию
     */
    public static final int FONT_DEFAULT = 0;

    /**
     * Обозначение что печать ведется шрифтом стандарта А
     */
    public static final int FONT_A = 1;

    /**
     * Обозначение что печать ведется шрифтом стандарта В
     */
    public static final int FONT_B = 2;

    /**
     * Значение поля интервала между символами по умолчанию
     */
    public static final int SPACING_DEFAULT = 0;

    /**
     * Обозначение печати с маленьким интервалом
     */
    public static final int SPACING_SMALL = 1;

    /**
     * Обозначение печати с высоким интервалом
     */
    public static final int SPACING_BIG = 2;

    /**
     * After construction, margin, width, scroll, spacing and eject are never negative. Zero passes
     * the checks, and PosPrinter treats a zero scroll or eject as nothing to do.
     */
    private final int leftMargin;
    private final int width;
    private final int scroll;
    /**
     * The constructor stores the font value as given; only margin, width, scroll, spacing and
     * eject are range-checked.
     */
    private final int font;
    private final int spacing;
    private final int eject;
    /**
     * When false, PosPrinter.requestState clears bit 0 of the status flags the printer reports.
     */
    private final boolean usePneSensor;
    /**
     * Name of the character encoding; null is rejected, so getEncode never returns null.
     */
    private final String encode;
    private final boolean useCustomFont;

    public PosPrtOptions(int leftMargin, int width, int scroll, int font, int spacing, int eject,
                         boolean usePneSensor, String encode, boolean useCustomFont) {

        // Each check rejects only values below zero. For example, width 0 is stored, while width
        // -1 throws IllegalArgumentException before any field is assigned.
        if (leftMargin < 0) {
            throw new IllegalArgumentException("Left margin must be positive");
        }
        if (width < 0) {
            throw new IllegalArgumentException("Width must be positive");
        }
        if (scroll < 0) {
            throw new IllegalArgumentException("Scroll must be positive");
        }
        if (spacing < 0) {
            throw new IllegalArgumentException("Spacing must be positive");
        }
        if (eject < 0) {
            throw new IllegalArgumentException("Eject must be positive");
        }
        // A missing encoding raises NullPointerException, not IllegalArgumentException, so callers
        // that catch only the latter will not see it.
        if (encode == null) {
            throw new NullPointerException("Encode is not set");
        }

        this.leftMargin = leftMargin;
        this.width = width;
        this.scroll = scroll;
        this.font = font;
        this.spacing = spacing;
        this.eject = eject;
        this.usePneSensor = usePneSensor;
        this.encode = encode;
        this.useCustomFont = useCustomFont;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getWidth() {
        return width;
    }

    public int getScroll() {
        return scroll;
    }

    public int getFont() {
        return font;
    }

    public int getSpacing() {
        return spacing;
    }

    public int getEject() {
        return eject;
    }

    public boolean isUsePneSensor() {
        return usePneSensor;
    }

    public String getEncode() {
        return encode;
    }

    public boolean isUseCustomFont() {
        return useCustomFont;
    }

    @Override
    public String toString() {
        return "PosPrtOptions{" +
                "leftMargin=" + leftMargin +
                ", width=" + width +
                ", scroll=" + scroll +
                ", font=" + font +
                ", spacing=" + spacing +
                ", eject=" + eject +
                ", usePneSensor=" + usePneSensor +
                ", encode='" + encode + '\'' +
                ", useCustomFont=" + useCustomFont +
                '}';
    }
}
