package ru.torteza.hdw.dev.printer.pos.font;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import ru.torteza.hdw.dev.printer.PrinterFactory;
import ru.torteza.hdw.dev.printer.pos.FontApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.support.BundleLoader;
import ru.torteza.io.util.ByteUtils;

/**
 * Класс описывает загрузчик кастомный шрифтов
 */
public class CustomFontLoader {

    /** Лимит */
    private static final int CHAR_LIMIT = 95;

    /** Открывающий тег */
    private static final String CUSTOM_FONT_OPEN_TAG = "<custom-font>";

    /** Закрывающий тег */
    private static final String CUSTOM_FONT_CLOSE_TAG = "</custom-font>";

    /** kv-кэш */
    private static Map<Character, CharacterBitmapEntry> symbolCache;

    /** Описатель формата шрифта в кэше */
    private static FontDescriptor cachedDescriptor;

    /** Признак того, что в кэше описатель шрифта типа 2 */
    private static boolean cachedFontB;

    /** Следующий код */
    private static int nextCode = 0;

    /** Приватный конструктор */
    private CustomFontLoader() {
        // not called
    }

    /**
     * Загружает эквивалент символа
     *
     * @param bundle - ресурс для получения эквивалента символа.
     * @param character - символ, эквивалент которого необходимо найти.
     * @return эквивалент символа
     */
    private static byte[] loadBitmap(final ResourceBundle bundle, final char character) {
        try {
            // The bundle key is the character itself and the value is hex. A missing key or bad
            // hex gives null, and that character is skipped.
            return ByteUtils.hexToBytes(bundle.getString(Character.toString(character)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Находит ресурс
     *
     * @param namespace - пространство имён, в котором необходимо найти ресурс.
     * @param fontDescription - описатель формата шрифта.
     * @return найденный ресурс
     */
    private static ResourceBundle findBundle(final String namespace, final FontDescriptor fontDescription) {
        // A 12 by 24 font gives "12x24". The namespace-specific bundle is tried first, then the
        // one in this package.
        String fontStr = new StringBuilder()
                .append(fontDescription.getWidth())
                .append('x')
                .append(fontDescription.getHeight())
                .toString();
        ResourceBundle commonBundle;
        if ((commonBundle = BundleLoader.loadBundle("ru.torteza.hardware.pos." + namespace + "." + fontStr)) != null) {
            return commonBundle;
        } else {
            return BundleLoader.loadBundle(CustomFontLoader.class.getPackage().getName() + "." + fontStr);
        }
    }

    /**
     * Загружает кастомные символы
     *
     * @param namespace - пространство имён, из которого необходимо загрузить кастомные символы.
     * @param fontDescription - описатель формата шрифта.
     * @return множество или {@code null}, если произошла ошибка загрузки кастомных шрифтов
     */
    private static synchronized Map<Character, CharacterBitmapEntry> loadSymbols(
            final String namespace, final FontDescriptor fontDescription) {
        // The first successful result is cached and returned for any later namespace until
        // loadDescriptor loads another font type. A missing bundle is not cached, so the next call
        // tries again.
        if (symbolCache != null) {
            return symbolCache;
        }
        ResourceBundle bundle;
        if ((bundle = findBundle(namespace, fontDescription)) == null) {
            return null;
        }
        Map<Character, CharacterBitmapEntry> result = new HashMap<>();
        Enumeration<String> enumerator = bundle.getKeys();
        while (enumerator.hasMoreElements()) {
            // Only the first character of each key is used, so keys sharing a first character
            // replace each other.
            char chr = enumerator.nextElement().charAt(0);
            byte[] data;
            if ((data = loadBitmap(bundle, chr)) != null) {
                result.put(chr, new CharacterBitmapEntry(data));
            }
        }
        symbolCache = result;
        return result;
    }

    /**
     * Применяет кастомные шрифты, если это возможно
     *
     * @param api - интерфейс принтера.
     * @param options - настройки печати для принтера.
     * @param namespace - пространство имён, в котором необходимо найти ресурс.
     * @param source - строка текста.
     * @return строка, где кастомные шрифты изменены
     */
    public static String applyCustomFont(
            final PosPrinterApi api, final PosPrintOptions options, final String namespace, final String source)
            throws IOException {
        // The text is returned unchanged when custom fonts are off, when there is no font API, or
        // when the descriptor or bitmaps cannot be loaded.
        if (!options.getUseCustomFont() || api.getFontApi() == null) {
            return source;
        }
        FontDescriptor fontDescriptor;
        if ((fontDescriptor = loadDescriptor(namespace, options.getFont())) == null) {
            return source;
        }
        Map<Character, CharacterBitmapEntry> allSymbolBitmap;
        if ((allSymbolBitmap = loadSymbols(namespace, fontDescriptor)) == null) {
            return source;
        }
        List<CharacterBitmapEntry> needLoad = new ArrayList<>();
        Set<Integer> usedCodes = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < source.length(); index++) {
            char symbol;
            // Characters below 0x7F are printed as they are; only the others are looked up for a
            // bitmap.
            if ((symbol = source.charAt(index)) < 0x7F) {
                sb.append(symbol);
                continue;
            }
            CharacterBitmapEntry entry;
            if ((entry = allSymbolBitmap.get(symbol)) != null) {
                // Codes cycle through 0x20..0x7E, 95 values in all. nextCode 0 gives 0x21, 94
                // gives 0x20, and 95 gives 0x21 again.
                char alternativeCode = (char) (0x20 + ((nextCode + 1) % CHAR_LIMIT));
                // A code already used in this string is not taken again; the character is printed
                // as it is.
                if (!entry.isAssigned() && usedCodes.contains((int) alternativeCode)) {
                    sb.append(symbol);
                    continue;
                }
                // Once more than 95 codes have been issued, this code may already belong to
                // another character. Clearing that alias makes the character get a new code and
                // reload the next time it appears.
                if (!entry.isAssigned() && nextCode + 1 > CHAR_LIMIT) {
                    // код уже занят другим символом - освобождаем его
                    for (CharacterBitmapEntry current : allSymbolBitmap.values()) {
                        if (current.getAlias() == alternativeCode) {
                            current.setAlias((byte) 0);
                            break;
                        }
                    }
                }
                // Aliases and nextCode are static, so a symbol assigned earlier, even in a
                // previous call, reuses its code and is not sent again.
                if (!entry.isAssigned()) {
                    entry.setAlias((byte) alternativeCode);
                    needLoad.add(entry);
                    nextCode++;
                }
                usedCodes.add((int) entry.getAlias());
                // Each replaced character becomes a one-character alias wrapped in the custom-font
                // tags.
                sb.append(CUSTOM_FONT_OPEN_TAG);
                sb.append(entry.aliasAsString());
                sb.append(CUSTOM_FONT_CLOSE_TAG);
            } else {
                sb.append(symbol);
            }
        }
        // Bitmaps are sent only after the whole string has been scanned, once for each newly
        // assigned entry, using the descriptor size and the alias as the code.
        for (CharacterBitmapEntry entry : needLoad) {
            FontApi fontApi;
            (fontApi = api.getFontApi())
                    .printBitmapData(
                            fontDescriptor.getWidth(),
                            fontDescriptor.getHeight(),
                            entry.getAlias(),
                            entry.getBitMap());
        }
        return sb.toString();
    }

    /**
     * Загружает описатель формата шрифта
     *
     * @param namespace - пространство имён, в котором необходимо найти описатель формата шрифта.
     * @param fontType - тип шрифта.
     * @return описатель формата шрифта
     */
    private static synchronized FontDescriptor loadDescriptor(final String namespace, final int fontType) {
        // The descriptor is cached and loaded again, with the bitmaps of its size, when the
        // fontType changes. An exception leaves the cache null, so the next call retries.
        if (cachedDescriptor == null || cachedFontB != (fontType == 2)) {
            cachedDescriptor = null;
            symbolCache = null;
            cachedFontB = fontType == 2;
            try {
                final PosPrinterDescriptor desc = PrinterFactory.getPosDescriptor(namespace);
                if (fontType == 2) {
                    cachedDescriptor = desc.getFontB();
                } else {
                    cachedDescriptor = desc.getFontA();
                }
            } catch (Exception ignored) {
                // ignored
            }
        }
        return cachedDescriptor;
    }
}
