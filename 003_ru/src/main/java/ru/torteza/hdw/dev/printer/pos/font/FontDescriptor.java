package ru.torteza.hdw.dev.printer.pos.font;

/**
 * Класс описывает формат шрифта
 */
public final class FontDescriptor {
    private static String SIZE_KEY_A = "font.size.a";
    private static String SIZE_KEY_B = "font.size.b";

    private final int width;
    private final int height;

    /**
     * Конструктор
     *
     * @param width - ширина шрифта.
     * @param height - высота шрифта.
     */
    public FontDescriptor(int width, int height) {
        // Width and height are not validated, so zero or negative sizes are accepted.
        this.width = width;
        this.height = height;
    }

    /**
     * Парсит строку описания пары ширина*высота
     *
     * @param source - строка с описанием ширины и высоты шрифта.
     * @return разобранный дескриптор шрифта
     */
    private static FontDescriptor parse(final String source) {
        // Returns null for null input, for anything other than exactly two parts around a
        // lowercase 'x', or for non-numeric parts. For example, "12x24" gives width 12 and height
        // 24, while "12x" or "12X24" give null.
        if (source == null) {
            return null;
        }
        String[] parts = source.split("x");
        if (parts.length == 2) {
            try {
                int w = Integer.parseInt(parts[0]);
                int h = Integer.parseInt(parts[1]);
                return new FontDescriptor(w, h);
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Возвращает ширину шрифта.
     *
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Возвращает высоту шрифта.
     *
     */
    public final int getHeight() {
        return height;
    }

    @Override
    public final String toString() {
        return "FontDescriptor{" + "width=" + width + ", height=" + height + '}';
    }
}
