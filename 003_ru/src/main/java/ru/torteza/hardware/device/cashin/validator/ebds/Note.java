/*
 * Mutable holder for one denomination entry, filled field by field in EbdsValidator.parseNote from
 * a reply. It holds the entry's index, a three-character currency code, and the value split into a
 * base and an exponent.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

/**
 * Описание номинала бумажной купюры.
 */
public final class Note {
    /**
     * Set from the reply's first byte, so values above 127 arrive here negative.
     */
    private int index;
    private String isoCode;
    private int base;
    private int exponent;

    public Note() {
    }

    private Note(int index, String isoCode, int base, int exponent) {
        this.index = index;
        this.isoCode = isoCode;
        this.base = base;
        this.exponent = exponent;
    }

    /**
     * Возвращает основу номинала.
     *
     * @return
     */
    public final int getBase() {
        return base;
    }

    public final void setBase(int base) {
        this.base = base;
    }

    /**
     * Возвращает степень номинала.
     *
     * @return
     */
    public final int getExponent() {
        return exponent;
    }

    public final void setExponent(int exponent) {
        this.exponent = exponent;
    }

    /**
     * Возвращает порядковый номер номинала.
     *
     * @return
     */
    private int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Возвращает код валюты.
     *
     * @return
     */
    public final String getIsoCode() {
        return isoCode;
    }

    public final void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    @Override
    public final String toString() {
        // Outside this class the index can be seen only here, because getIndex is private.
        return "Note{" + "index=" + index + ", isoCode=" + isoCode + ", base=" + base + ", exponent=" + exponent + '}';
    }
}
