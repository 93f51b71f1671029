/*
 * Pairs a custom glyph bitmap with the one-byte code it is printed under, where code 0 means no
 * code is assigned.
 */
package ru.torteza.hdw.dev.printer.pos.font;

import ru.torteza.io.ByteUtil;

/**
 * Класс описывает кастомный символ
 */
public final class CharacterBitmapEntry {
    private static byte DEFAULT_ALIAS = 0;

    private final byte[] bitMap;

    private byte alias = DEFAULT_ALIAS;

    /**
     * Конструктор
     *
     * @param bitMap - массив байт, являющийся битовой маской кастомного шрифта.
     */
    public CharacterBitmapEntry(byte[] bitMap) {
        this.bitMap = bitMap;
    }

    public final byte getAlias() {
        return alias;
    }

    public final void setAlias(byte alias) {
        this.alias = alias;
    }

    public final byte[] getBitMap() {
        return bitMap;
    }

    /**
     * Turns the code into a one-character string with the platform default charset.
     */
    public final String aliasAsString() {
        return new String(new byte[] {alias});
    }

    /**
     * Setting the alias back to 0 marks the entry as free again.
     */
    public final boolean isAssigned() {
        return alias != DEFAULT_ALIAS;
    }

    @Override
    public final String toString() {
        return "CharacterBitmapEntry{" + "alias=" + alias + ", bitMap=" + ByteUtil.toHexString(bitMap) + '}';
    }
}
