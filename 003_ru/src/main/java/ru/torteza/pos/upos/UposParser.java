/*
 * Reads the files the payment script writes: a plain integer code file, and a properties-format
 * payment file that becomes a CardPaymentResult with its text fields shortened by FieldUtils. The
 * receipt text is scanned for an operation number, and the transaction date accepts two layouts.
 * Parse failures surface as UposParserException, except in readFileOrEmpty, which swallows read
 * errors.
 */
package ru.torteza.pos.upos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.pos.CardPaymentResult;
import ru.torteza.pos.FieldUtils;

final class UposParser {

    private UposParser() {
    }

    /**
     * Each line is trimmed and joined with newlines, so " 4134 \n" becomes "4134\n" and the final
     * trim yields 4134; an empty or non-numeric file throws.
     */
    public static int readResultCode(File file) throws UposParserException {
        try {
            String val = readFile(file, Charset.defaultCharset());
            return Integer.parseInt(val.trim());
        } catch (IOException | NumberFormatException e) {
            throw new UposParserException(e);
        }
    }

    /**
     * Every listed key must be present, CardType must be an integer and TrxDate must match one of
     * the two layouts, or UposParserException is thrown; the receipt may be null, which gives
     * operation number 0.
     */
    public static CardPaymentResult parseResult(File resultFile, String receipt, long duration) throws UposParserException {
        try(InputStream is = new FileInputStream(resultFile);) {
            Properties prop = new Properties();
            prop.load(is);

            String terminalId = FieldUtils.truncateName(getRequiredProperty(prop, "TermNum"));
            String cardId = FieldUtils.truncateText(getRequiredProperty(prop, "ClientCard"));
            String authCode = FieldUtils.truncateDescription(getRequiredProperty(prop, "AuthCode"));
            // CardName is cut to its first 20 characters before truncateCode is applied.
            String cardIssuer = FieldUtils.truncateCode(truncate(getRequiredProperty(prop, "CardName"), 20));
            int cardIssuerType = FieldUtils.parseTruncatedInt(getIntProperty(prop, "CardType"));
            String merchantId = FieldUtils.truncateAddress(getRequiredProperty(prop, "MerchNum"));
            String retrievalRef = FieldUtils.truncateLongText(getRequiredProperty(prop, "RRN"));
            Date transactionTime = parseDate(getRequiredProperty(prop, "TrxDate"));
            if (transactionTime == null) {
                transactionTime = new Date();
            }
            int operationNum = parseOperationNumber(receipt);

            // Duration is clamped to the int range before the cast, so a huge value becomes
            // Integer.MAX_VALUE instead of wrapping around.
            if (duration < Integer.MIN_VALUE) {
                duration = Integer.MIN_VALUE;
            } else if (duration > Integer.MAX_VALUE) {
                duration = Integer.MAX_VALUE;
            }

            return new CardPaymentResult(terminalId, cardId, cardIssuer, cardIssuerType, authCode, merchantId,
                    retrievalRef, transactionTime, operationNum, receipt, (int) duration);
        } catch (IOException e) {
            throw new UposParserException(e);
        }
    }

    /**
     * Values are trimmed, and a present but empty value is accepted.
     */
    private static String getRequiredProperty(Properties prop, String key) throws UposParserException {
        String property = prop.getProperty(key);
        if (property == null) {
            throw new UposParserException("Property with key='" + key + "' is not found");
        } else {
            return property.trim();
        }
    }

    private static int getIntProperty(Properties prop, String key) throws UposParserException {
        String property = getRequiredProperty(prop, key);
        try {
            return Integer.parseInt(property);
        } catch (NumberFormatException e) {
            throw new UposParserException(e);
        }
    }

    private static Date getDateProperty(Properties prop, String key) throws UposParserException {
        String property = getRequiredProperty(prop, key);
        return parseDate(property);
    }

    /**
     * Tries the day-first layout with date and time written together, then the compact year-first
     * layout; only the second failure is thrown. Both parsers are lenient by default.
     */
    private static Date parseDate(String property) throws UposParserException {
        try {
            return new SimpleDateFormat("dd.MM.yyyyHH:mm:ss").parse(property);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyyMMddHHmmss").parse(property);
            } catch (ParseException e1) {
                throw new UposParserException(e1);
            }
        }
    }

    /**
     * Each line is trimmed and ends with '\n', the last one included, so the file's own line
     * endings and indentation are lost.
     */
    private static String readFile(File file, Charset charset) throws IOException {
        try(BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), charset)
        )){
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line.trim()).append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * Any IOException, including one for a missing file, gives an empty string.
     */
    public static String readFileOrEmpty(File file, Charset charset) {
        try {
            return readFile(file, charset);
        } catch (IOException e) {
            return "";
        }
    }

    static Map<String, String> newStringMap() {
        return new HashMap<>();
    }

    /**
     * Looks, in multiline mode, for a line starting with "Номер операции" followed by spaces or
     * colons and then digits; "Номер операции: 0042 ..." gives 42. No match returns 0, and digits
     * beyond the int range throw.
     */
    private static int parseOperationNumber(String receipt) throws UposParserException {
        if (receipt == null || receipt.isEmpty()) {
            return 0;
        }

        Matcher m = Pattern.compile("(?m)^(Номер операции)[ :]+(\\d+).*").matcher(receipt);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(2));
            } catch (NumberFormatException e) {
                throw new UposParserException(e);
            }
        }
        return 0;
    }

    private static String truncate(String value, int maxLength) {
        return value == null ? null : value.length() > 20 ? value.substring(0, 20) : value;
    }
}
