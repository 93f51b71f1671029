package ru.torteza.hardware.proto.payonline;

/**
 * Данные конкретного стиля текста. Используется и для
 * получения информации и для установки.
 */
public final class FontData {
    /**
     * The accessors are private, so from outside this class the values are set only by the
     * four-argument constructor and shown only through toString.
     */
    private int id;
    private int printWidth;
    private int symbolWidth;
    private int symbolHeight;

    /**
     * Leaves all four values at 0.
     */
    public FontData() {
    }
    
    public FontData(int id, int printWidth, int symbolWidth, int symbolHeight) {
        this.id = id;
        this.printWidth = printWidth;
        this.symbolWidth = symbolWidth;
        this.symbolHeight = symbolHeight;
    }

    /** 
     * Длина печатной строки в пикселях.
     * 
     * @return длина печатной строки в пикселях.
     */
    private int getPrintWidth() {
        return printWidth;
    }

    private void setPrintWidth(int printWidth) {
        this.printWidth = printWidth;
    }

    /**
     * Высота символа в точках.
     *
     * @return высота символа в точках.
     */
    private int getSymbolHeight() {
        return symbolHeight;
    }

    private void setSymbolHeight(int symbolHeight) {
        this.symbolHeight = symbolHeight;
    }

    /**
     * Ширина символа в точках.
     *
     * @return ширина символа в точках.
     */
    private int getSymbolWidth() {
        return symbolWidth;
    }

    private void setSymbolWidth(int symbolWidth) {
        this.symbolWidth = symbolWidth;
    }

    /**
     * Идентификатор стиля шрифта.
     *
     * @return идентификатор стиля шрифта.
     */
    private int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    @Override
    public final String toString() {
        return "FontData[id=" + id +
               ",printWidth=" + printWidth + 
               ",symbolWidth=" + symbolWidth +
               ",symbolHeight=" + symbolHeight +
               ']';
    }

}
