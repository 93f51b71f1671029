package ru.torteza.parser;

/**
 * Набор опций для парсера сценариев.
 */
public final class ParserParams {

    /** Пустое значение. */
    public static final int PACK_NONE = 0;

    /** Разрешить упаковку. */
    public static final int PACK_ENABLE = 1;

    /** Игнорировать служебные поля. */
    public static final int PACK_IGNORE_INFO = 2;

    /** Игнорировать суммы. */
    public static final int PACK_IGNORE_SUMIN = 4;

    /** Устанавливать заполнитель, если у ID1 не задан. */
    public static final int ID1_FIX_EMPTY = 16;

    /** Устанавливать заполнитель, если у ID2 не задан. */
    public static final int ID2_FIX_EMPTY = 32;

    /** Проверять максимальную длину ID1. */
    public static final int ID1_CHECK_MAX_LEN = 64;

    /** Проверять максимальную длину ID2. */
    public static final int ID2_CHECK_MAX_LEN = 128;

    /** Отключить обработку XInclude при разборе XML. */
    public static final int DISABLE_XML_INCLUDES = 256;

    /**
     * Проверить установлен ли флаг.
     * @param params Набор опций.
     * @param flag опция
     * @return Установлена ли опция в наборе.
     */
    public static boolean hasFlag(int params, int flag) {
        // Flags are separate bits and can be OR-combined, e.g. params 48 (16 | 32) has both
        // ID1_FIX_EMPTY and ID2_FIX_EMPTY set. A flag of 0 always gives false.
        return (params & flag) != 0;
    }

}
