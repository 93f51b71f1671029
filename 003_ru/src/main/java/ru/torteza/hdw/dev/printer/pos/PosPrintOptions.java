package ru.torteza.hdw.dev.printer.pos;

/**
 * Настройки печати для принтера POS
 */
public class PosPrintOptions {
    /** Выравнивание текста по левому краю */
    private static int ALIGN_LEFT = 0X00;

    /** Выравнивание текста по центру */
    private static int ALIGN_CENTER = 0X01;

    /** Выравнивание текста по правому краю */
    private static int ALIGN_RIGHT = 0X02;

    /** Обычный размер текста */
    private static int SIZE_NORMAL = 0;

    /** Двойная ширина текста */
    private static int SIZE_DOUBLE_WIDTH = 1;

    /** Двойная высота текста */
    private static int SIZE_DOUBLE_HEIGHT = 2;

    /** Левый отступ */
    private final int leftMargin;

    /** Ширина печати */
    private final int width;

    /** Количество строк прокрутки */
    private final int scroll;

    /** Шрифт */
    private final int font;

    /** Межстрочный интервал */
    private final int spacing;

    /** Количество строк выброса */
    private final int eject;

    /** Блокировать или нет печать при отсутствии бумаги */
    private final boolean usePneSensor;

    /** Кодировка исходящих данных на принтер */
    private final String encode;

    /** Использует ли принтер кастомные шрифты */
    private final boolean useCustomFont;

    /**
     * Конструктор
     *
     * @param leftMargin - отступ от левого края.
     * @param width - ширина печати.
     * @param scroll - количество строк прокрутки.
     * @param font - шрифт.
     * @param spacing - межстрочный интервал.
     * @param eject - количество строк выброса.
     * @param usePneSensor - блокировать или нет печать при отсутствии бумаги.
     * @param encode - кодировка исходящих данных на принтер.
     * @param useCustomFont - использует ли принтер кастомные шрифты.
     */
    public PosPrintOptions(
            int leftMargin,
            int width,
            int scroll,
            int font,
            int spacing,
            int eject,
            boolean usePneSensor,
            String encode,
            boolean useCustomFont) {
        // Negative values are rejected, but zero is accepted for margin, width, scroll, spacing
        // and eject.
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
        // The encoding must be non-null and fails with NullPointerException rather than
        // IllegalArgumentException; an empty string still passes.
        if (encode == null) {
            throw new NullPointerException("Encode is not set");
        }
        // Fields are assigned only after every check has passed, so an instance never holds a
        // rejected value.
        this.leftMargin = leftMargin;
        this.width = width;
        this.scroll = scroll;
        // Font is stored without a range check; CustomFontLoader treats 2 as font B and every
        // other value as font A.
        this.font = font;
        this.spacing = spacing;
        this.eject = eject;
        this.usePneSensor = usePneSensor;
        this.encode = encode;
        this.useCustomFont = useCustomFont;
    }

    /**
     * Возвращает отступ от левого края.
     *
     */
    public final int getLeftMargin() {
        return leftMargin;
    }

    /**
     * Возвращает ширину печати.
     *
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Возвращает количество строк прокрутки.
     *
     */
    public final int getScroll() {
        return scroll;
    }

    /**
     * Возвращает шрифт.
     *
     */
    public final int getFont() {
        return font;
    }

    /**
     * Возвращает межстрочный интервал.
     *
     */
    public final int getSpacing() {
        return spacing;
    }

    /**
     * Возвращает количество строк выброса.
     *
     */
    public final int getEject() {
        return eject;
    }

    /**
     * Возвращает значение блокировать или нет печать при отсутствии бумаги.
     *
     */
    public final boolean getUsePneSensor() {
        return usePneSensor;
    }

    /**
     * Возвращает кодировку исходящих данных на принтер.
     *
     */
    public final String getEncode() {
        return encode;
    }

    /**
     * Возвращает возможность использовать кастомные шрифты.
     *
     */
    public final boolean getUseCustomFont() {
        return useCustomFont;
    }

    @Override
    public String toString() {
        // The encoding is printed in quotes so that blank or padded values stay visible in logs.
        return "PosPrtOptions{"
                + "leftMargin="
                + leftMargin
                + ", width="
                + width
                + ", scroll="
                + scroll
                + ", font="
                + font
                + ", spacing="
                + spacing
                + ", eject="
                + eject
                + ", usePneSensor="
                + usePneSensor
                + ", encode='"
                + encode
                + '\''
                + ", useCustomFont="
                + useCustomFont
                + '}';
    }
}
