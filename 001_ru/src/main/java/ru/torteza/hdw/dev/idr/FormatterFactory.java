/*
 * Maps a formatter name from the configuration to a DataFormatter instance.
 */
package ru.torteza.hdw.dev.idr;

import ru.torteza.hdw.CreatingException;

class FormatterFactory {

    public static DataFormatter create(String type) throws CreatingException {
        // Names are matched exactly and case-sensitively; a null name makes the String switch
        // throw NullPointerException rather than CreatingException.
        switch (type) {
            case "UpperHexWithSpaces":
                // Arguments are upperCase, addSpace, removeSuffix in that order; for bytes 0x0A
                // 0xFF this variant gives "0A FF".
                return new Formatters.HexFormatter(true, true, false);
            case "LowerHexWithSpaces":
                return new Formatters.HexFormatter(false, true, false);
            case "UpperHex":
                return new Formatters.HexFormatter(true, false, false);
            case "LowerHex":
                return new Formatters.HexFormatter(false, false, false);
            case "UpperHexWithSpacesShort":
                // The Short variants shorten the output only when the input is exactly 6 bytes, in
                // which case only the first 4 are printed.
                return new Formatters.HexFormatter(true, true, true);
            case "LowerHexWithSpacesShort":
                return new Formatters.HexFormatter(false, true, true);
            case "UpperHexShort":
                return new Formatters.HexFormatter(true, false, true);
            case "LowerHexShort":
                return new Formatters.HexFormatter(false, false, true);
            case "Base64":
                return new Formatters.Base64Formatter();
            case "Text":
                return new Formatters.TextFormatter();
            case "Long":
                return new Formatters.LongFormatter();
            default:
                // Any unknown name is reported as CreatingException, which SmartCardReaderFactory
                // passes on to its caller.
                throw new CreatingException("Wrong formatter type: " + type);
        }
    }
}
