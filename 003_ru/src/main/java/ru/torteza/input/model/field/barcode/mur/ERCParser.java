/*
 * Decodes three kinds of fixed-length barcode, chosen by the first letter E, W or R. Each code
 * ends in two characters that hold a checksum. calcCrc computes the checksum of the rest of the
 * code, and decode reads the last two characters as a base-43 number. Only when the two values
 * agree are the fields read, also with decode. The table filled in the constructor is the alphabet
 * that decode uses.
 */
package ru.torteza.input.model.field.barcode.mur;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.barcode.BarcodeData2;
import ru.torteza.input.model.field.barcode.BarcodeException;
import ru.torteza.input.model.field.barcode.BarcodeParser;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ERCParser implements BarcodeParser {
    public static final long serialVersionUID = 0L;

    /**
     * Maps each of the 43 allowed characters to its digit value from 0 to 42 for base-43 decoding.
     */
    private final Map<Character, Integer> table = new HashMap<Character, Integer>();

    public ERCParser() {
        this.table.put('0', 0);
        this.table.put('1', 1);
        this.table.put('2', 2);
        this.table.put('3', 3);
        this.table.put('4', 4);
        this.table.put('5', 5);
        this.table.put('6', 6);
        this.table.put('7', 7);
        this.table.put('8', 8);
        this.table.put('9', 9);
        this.table.put('A', 10);
        this.table.put('B', 11);
        this.table.put('C', 12);
        this.table.put('D', 13);
        this.table.put('E', 14);
        this.table.put('F', 15);
        this.table.put('G', 16);
        this.table.put('H', 17);
        this.table.put('I', 18);
        this.table.put('J', 19);
        this.table.put('K', 20);
        this.table.put('L', 21);
        this.table.put('M', 22);
        this.table.put('N', 23);
        this.table.put('O', 24);
        this.table.put('P', 25);
        this.table.put('Q', 26);
        this.table.put('R', 27);
        this.table.put('S', 28);
        this.table.put('T', 29);
        this.table.put('U', 30);
        this.table.put('V', 31);
        this.table.put('W', 32);
        this.table.put('X', 33);
        this.table.put('Y', 34);
        this.table.put('Z', 35);
        this.table.put('$', 36);
        this.table.put('%', 37);
        this.table.put(' ', 38);
        this.table.put('-', 39);
        this.table.put('+', 40);
        this.table.put('.', 41);
        this.table.put('/', 42);
    }

    /**
     * Reads the string as a base-43 number, most significant character first; for example, "12"
     * gives 1*43+2 = 45. A character missing from the table gives a null lookup, and unboxing it
     * throws NullPointerException. Every length parse uses fits in an int: five characters reach
     * at most 43^5-1 = 147008442.
     */
    public int decode(String value) {
        int result = 0;
        for (int i = 0; i < value.length(); i++) {
            result *= 43;
            result += table.get(value.charAt(i));
        }

        return result;
    }

    /**
     * Adds a folded 10-bit sum and a 10-bit XOR of the character codes, counting spaces as
     * underscores. Example: "AB" gives a sum of 65+66 = 131 and an XOR of 65^66 = 3, so the result
     * is 134.
     */
    public int calcCrc(String value) {
        int xor = 0;
        int sum = 0;

        for (int i = 0; i < value.length(); i++) {
            char ch;
            if ((ch = value.charAt(i)) == ' ') {
                ch = '_';
            }

            // When the running sum reaches 1024, the carry is added back before reducing modulo
            // 1024. For example, 1030 becomes 1030+1 = 1031 and then 7.
            if ((sum += ch) >= 1024) {
                sum += sum / 1024;
                sum %= 1024;
            }

            xor ^= ch;
        }

        // Each part is at most 1023, so the result lies between 0 and 2046.
        return (sum & 1023) + (xor & 1023);
    }

    public BarcodeData2 parse(String data) throws BarcodeException {
        // Null input, or input shorter than four characters, fails before the type letter is
        // checked.
        if (data != null && data.length() >= 4) {
            if (data.startsWith("E")) {
                // E layout, 13 characters: index 0 is the type, 1-4 the account, 5-9 the amount,
                // 10 a control character, and 11-12 the checksum over the first 11 characters.
                if (data.length() != 13) {
                    throw new BarcodeException("Length is not correct");
                } else if (this.calcCrc(data.substring(0, data.length() - 2)) != this.decode(data.substring(data.length() - 2))) {
                    throw new BarcodeException("Crc not correct");
                } else {
                    // Account and amount are base-43 decoded and stored as decimal text; the
                    // control character is kept as it is.
                    final InputElement account = new InputElement("account", "Номер лицевого счета", Integer.toString(this.decode(data.substring(1, 5))));
                    final InputElement debt = new InputElement("debt", "Сумма оплаты", Integer.toString(this.decode(data.substring(5, 10))));
                    final InputElement ccode = new InputElement("ccode", "Контрольное число", data.substring(10, 11));
                    return new BarcodeData2(account, debt, ccode);
                }
            } else if (data.startsWith("W")) {
                // W layout, 12 characters: index 0 is the type, 1-4 the account, 5-9 the penalty,
                // and 10-11 the checksum over the first 10 characters.
                if (data.length() != 12) {
                    throw new BarcodeException("Length is not correct");
                } else if (this.calcCrc(data.substring(0, data.length() - 2)) != this.decode(data.substring(data.length() - 2))) {
                    throw new BarcodeException("Crc not correct");
                } else {
                    final InputElement account = new InputElement("p_account", "Номер лицевого счета", Integer.toString(this.decode(data.substring(1, 5))));
                    final InputElement debt = new InputElement("penalty", "Пеня", Integer.toString(this.decode(data.substring(5, 10))));
                    return new BarcodeData2(account, debt);
                }
            } else if (data.startsWith("R")) {
                // R layout, 6 characters: index 0 is the type, 1-3 the amount, and 4-5 the
                // checksum over the first 4 characters.
                if (data.length() != 6) {
                    throw new BarcodeException("Length is not correct");
                } else if (this.calcCrc(data.substring(0, data.length() - 2)) != this.decode(data.substring(data.length() - 2))) {
                    throw new BarcodeException("Crc not correct");
                } else {
                    final InputElement insurance = new InputElement("insurance", "Добровольная страховка", Integer.toString(this.decode(data.substring(1, 4))));
                    return new BarcodeData2(insurance);
                }
            } else {
                throw new BarcodeException("Unknown type");
            }
        } else {
            throw new BarcodeException("Data not correct");
        }
    }
}
