/*
 * Logs a readable dump of device table settings. printTables copies the source's name bundle into
 * a TableMap, whose LocalComparator orders keys by table, row and field. It then walks that order:
 * a table key logs a header, and a field key has its bytes read through readField and decoded by
 * the ValueDecoder that ConverterRegistry picks from the key's format. The finished flag and the
 * decoder cache are static and outlive a call.
 */
package ru.torteza.hardware.device.print.kkm.tablelogger;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.treasurer.AtolCharset;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ThreadUtil;

public final class TableLogger {
    private static final Logger logger = Logger.getLogger("kkm-settings");
    /**
     * Keys take the form table.<n> or field.<format>.<table>.<row>.<field>; field.binl.2.1.5 gives
     * format binl, table 2, row 1, field 5. Since \w also matches digits, field.2.1.5 still
     * matches, with format null.
     */
    private static final Pattern ENTRY_KEY_PATTERN = Pattern.compile("^(?<type>(table|field))\\.((?<format>\\w+)\\.)?(?<table>\\d+)(\\.(?<row>\\d+)\\.(?<field>\\d+))?$");

    /**
     * Set true only when a printTables pass completes; nothing shown resets it, so isFinished
     * stays true after the first pass.
     */
    private static boolean finished = false;

    /**
     * Blocks through up to three reads per field, pausing 100 ms after each failed read, then sets
     * finished.
     */
    public static void printTables(KkmTableSource tableSource) {
        // сначала читаем таблицу названий таблиц и поле-таблицы
        ResourceBundle tablesBundle = tableSource.getResourceBundle();

        // Copying the bundle into this sorted map fixes the log order, putting each table header
        // right before that table's fields.
        TableMap allSettingsTable = new TableMap();

        for (String key : tablesBundle.keySet()) {
            String tableName = tablesBundle.getString(key);

            allSettingsTable.put(key, tableName);
        }

        logger.info("\n" + "\n");

        String date = "Дата опроса таблиц: " + new SimpleDateFormat("dd.MM.yyyy - hh:mm:ss").format(new Date());
        logger.info(date);

        for (Map.Entry<String, String> entry : allSettingsTable.entrySet()) {
            Matcher matcher = ENTRY_KEY_PATTERN.matcher(entry.getKey());

            String type = null;
            String table = null;
            String format = null;
            String row = null;
            String field = null;
            if (matcher.find()) {
                type = matcher.group("type");
                table = matcher.group("table");
                format = matcher.group("format");
                row = matcher.group("row");
                field = matcher.group("field");
            }

            // Only a bare table.<n> key logs a header; a key like table.bcd.3 matches the pattern
            // but is skipped here.
            if ("table".equals(type) && (table != null) && (format == null) && (row == null) && (field == null)) {
                logger.info("*************************************************************************************************************************");
                logger.info(String.format("Таблица %4s (%s)", table, entry.getValue()));
            }

            if ("field".equals(type) && (table != null) && (format != null) && (row != null) && (field != null)) {
                // An unknown format logs an error and falls back to bcd, so the raw bytes still
                // appear as hex.
                ValueDecoder conv = null;
                try {
                    conv = ConverterRegistry.getConverter(format);
                } catch (IllegalArgumentException e) {
                    logger.error("Неизвестный тип поля: " + format);
                    conv = ConverterRegistry.getConverter("bcd"); // тип по умолчанию
                }

                byte[] binValue = null;
                // All three reads run even after one succeeds; a read that throws waits 100 ms and
                // leaves binValue holding the last value returned, so one good read is enough to
                // log the field.
                int attempts = 3;
                for (int i = 0; i < attempts; i++) {
                    try {
                        binValue = tableSource.readField(Integer.parseInt(table), Integer.parseInt(row), Integer.parseInt(field));
                    } catch (IOException e) {
                        ThreadUtil.sleep(100);
                    }
                }

                // Null only if every attempt threw or readField returned null; the line then
                // reports a read error.
                if (binValue != null) {
                    // данные успешно получены
                    logger.info(String.format("      %s.%s.%s. %s = %s", table, row, field, entry.getValue(), conv.decode(binValue)));
                } else {
                    // ошибка чтения
                    logger.info(String.format("      %s.%s.%s. %s = ОШИБКА ПРИ ЧТЕНИИ ТАБЛИЦЫ!", table, row, field, entry.getValue()));
                }
            }
        }

        logger.info("Чтение таблиц завершено.");
        finished = true;
    }

    public static boolean isFinished() {
        return finished;
    }

    interface ValueDecoder {
        String decode(byte[] binData);
    }

    /**
     * Plain string order would sort every field key before every table key; LocalComparator sorts
     * them numerically instead.
     */
    private static class TableMap extends TreeMap<String, String> {

        private static final long serialVersionUID = 4747803304832109078L;

        public TableMap() {
            super(new LocalComparator());
        }
    }

    /**
     * Compares by table number, then a header before its rows, then row and field: table.3 <
     * field.binl.3.0.1 < field.bcd.3.1.0 < table.4. Format is ignored, so keys differing only in
     * format compare equal and the map keeps one entry for them.
     */
    private static class LocalComparator implements Serializable, Comparator<String> {

        private static final long serialVersionUID = 6718482595892580490L;

        @Override
        public int compare(String key0, String key1) {
            Matcher m0 = ENTRY_KEY_PATTERN.matcher(key0);
            Matcher m1 = ENTRY_KEY_PATTERN.matcher(key1);

            boolean f0 = m0.find();
            boolean f1 = m1.find();

            if (f0 && f1) {
                // проверяем таблицу
                int t0 = Integer.parseInt(m0.group("table"));
                int t1 = Integer.parseInt(m1.group("table"));

                int tCompare = t0 - t1;

                if (tCompare != 0) return tCompare;

                // проверяем строку
                String r0 = m0.group("row");
                String r1 = m1.group("row");

                if (r0 == null) {
                    return -1;
                }
                if (r1 == null) {
                    return 1;
                }

                int rCompare = Integer.parseInt(r0) - Integer.parseInt(r1);
                if (rCompare != 0) return rCompare;

                // проверяем поле
                String f0s = m0.group("field");
                String f1s = m1.group("field");

                return Integer.parseInt(f0s) - Integer.parseInt(f1s);

            } else if (f0 && !f1) {
                return 1;
            } else if (!f0 && f1) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Logs as decimal the long that ByteUtils.readUnsignedLE builds from the whole array, starting
     * at offset 0.
     */
    static final class BinLongDecoder implements ValueDecoder {
        @Override
        public String decode(byte[] bytes) {
            long value = ByteUtils.readUnsignedLE(bytes, 0, bytes.length);

            return String.format("%d", value);
        }
    }

    /**
     * Each byte shifts in below the earlier ones, so the first is most significant: {0x01, 0x02}
     * gives 258. An empty array gives 0, and past eight bytes the leading ones shift out of the
     * long.
     */
    static final class BinBigEndianDecoder implements ValueDecoder {

        @Override
        public String decode(byte[] bytes) {
            long b = 0x00;

            int offset = 0;

            for (int i = offset; i < (bytes.length + offset); i++)
                b = b << 8 | (bytes[i] & 0xFF);

            return String.format("%d", b);
        }

    }

    /**
     * Returns the hex text unchanged; in packed BCD each nibble is one decimal digit, so the hex
     * reads as the number.
     */
    static final class BcdDecoder implements ValueDecoder {

        @Override
        public String decode(byte[] bytes) {
            String bcdString = ByteUtils.bytesToHex(bytes);

            return bcdString;
        }

    }

    final static class CharsetDecoder2 implements ValueDecoder {
        private final Charset charset;

        public CharsetDecoder2(Charset charset) {
            this.charset = charset;
        }

        @Override
        public String decode(byte[] bytes) {
            String readedString = new String(bytes, charset);

            // чтобы не возвращать часть строки, загрязнённую нулём
            String normalString = readedString.replaceAll("\\00.*$", "");

            return normalString;
        }
    }

    /**
     * Builds one decoder per format name on first use and caches it in a static map shared by all
     * calls.
     */
    static final class ConverterRegistry {
        private static Map<String, ValueDecoder> converters = new HashMap<String, ValueDecoder>();

        private ConverterRegistry() {
        }

        private static ValueDecoder getConverter(String type) {
            if (converters.containsKey(type)) {
                return converters.get(type);
            } else {
                ValueDecoder converter;
                // Six format names are known; any other throws IllegalArgumentException, which
                // printTables catches, and nothing is cached for it.
                switch (type) {
                    case "bcd":
                        converter = new BcdDecoder();
                        return register(type, converter);
                    case "binl":
                        converter = new BinLongDecoder();
                        return register(type, converter);
                    case "binb":
                        converter = new BinBigEndianDecoder();
                        return register(type, converter);
                    case "char866":
                        converter = new CharsetDecoder2(Charset.forName("cp866"));
                        return register(type, converter);
                    case "char1251":
                        converter = new CharsetDecoder2(Charset.forName("cp1251"));
                        return register(type, converter);
                    case "charatol":
                        converter = new CharsetDecoder2(new AtolCharset());
                        return register(type, converter);
                    default:
                        throw new IllegalArgumentException("unknown type: " + type);
                }
            }
        }
        
        private static ValueDecoder register(String type, ValueDecoder decoder) {
            converters.put(type, decoder);
            return decoder;
        }
    }
}
