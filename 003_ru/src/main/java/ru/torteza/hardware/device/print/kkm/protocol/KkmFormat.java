package ru.torteza.hardware.device.print.kkm.protocol;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Вспомогательный класс, отвечающий за форматирование параметров,
 * посылаемых ккм
 */
public final class KkmFormat {

    /** Сформировать байты в кодировке 866 */
    public static byte[] toCp866Bytes(final String str, final int length) {
        // Null is checked before length, so null always gives an empty array rather than an
        // exception.
        if (str == null) {
            return "".getBytes();
        }
        if (length <= 0) {
            throw new IllegalArgumentException("Длина указана неверно");
        }
        String tmp = str;
        // Over-long text keeps length-2 chars plus "..", so the result is exactly length chars.
        // With length 1 and a longer string, substring throws.
        if (tmp.length() > length) {
            tmp = tmp.substring(0, length - 2) + "..";
        }
        try {
            // If cp866 is unavailable, placeholder text bytes are returned instead of an
            // exception.
            return tmp.getBytes("866");
        } catch (UnsupportedEncodingException e) {
            // кодировка не поддерживается
            return "unsupported encoding".getBytes();
        }
    }

    /** Отформатировать денежную сумму */
    public static byte[] formatAmount(final int value) {
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        // должно быть всегда 2 цифры после точки
        format.setMinimumFractionDigits(2);
        DecimalFormatSymbols s = format.getDecimalFormatSymbols();
        s.setDecimalSeparator('.'); // всегда . в качестве dec sep
        format.setDecimalFormatSymbols(s);
        format.setGroupingUsed(false); // без разделителя групп
        // The value is in hundredths: 12345 gives "123.45" and -5 gives "-0.05". The separator is
        // forced to '.' whatever the default locale.
        return format.format(value / 100.0).getBytes();
    }

    /** Сформировать количество */
    public static byte[] formatQuantity(final int value) {
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        // должно быть всегда 2 цифры после точки
        format.setMinimumFractionDigits(2);
        DecimalFormatSymbols s = format.getDecimalFormatSymbols();
        s.setDecimalSeparator('.'); // всегда . в качестве dec sep
        format.setDecimalFormatSymbols(s);
        format.setGroupingUsed(false); // без разделителя групп
        // The value is in thousandths but printed with two decimals, so 1500 gives "1.50" and 1234
        // gives "1.23".
        return format.format(value / 1000.0).getBytes();
    }

    /** Сформировать шестнадцатиричную запись с little endian */
    public static byte[] toLittleEndianHex(final short checksum) {
        // Low byte first: 0x1234 gives "3412".
        return String.format("%02X%02X", checksum & 0xff, (checksum >> 8) & 0xff)
            .getBytes();
    }

    public static String fromCp866(final byte[] data) {
        try {
            return new String(data, "866");
        } catch (UnsupportedEncodingException e) {
            return "undef";
        }
    }
}
