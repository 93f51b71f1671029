package ru.torteza.emv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import ru.torteza.common.ResourceErrorException;
import ru.torteza.iso7816.Tag;
import ru.torteza.iso7816.TagAndLength;
import ru.torteza.util.Util;

/**
 * The terminal's side of the EMV transaction: its resident data objects (type, capabilities,
 * country and currency codes, and per transaction the amounts, date, time, unpredictable number
 * and TVR) and its action codes. Both files are properties files whose keys are either a tag in
 * hex (the value the data object in hex, e.g. {@code 9F1A=0643}) or TAC_Denial, TAC_Online,
 * TAC_Default (5 bytes in hex each).
 */
public final class EMVTerminalProfile {

    /**
     * Tags of numeric (n) format: their values are right-aligned and padded with leading zeros
     * (EMV Book 3, 5.4).
     */
    private static final Set<Tag> NUMERIC = new HashSet<Tag>(Arrays.asList(EMVTags.AMOUNT_AUTHORISED_NUMERIC,
            EMVTags.AMOUNT_OTHER_NUMERIC, EMVTags.TERMINAL_COUNTRY_CODE, EMVTags.TRANSACTION_CURRENCY_CODE,
            EMVTags.TRANSACTION_DATE, EMVTags.TRANSACTION_TIME, EMVTags.TRANSACTION_TYPE, new Tag("9F11"),
            new Tag("5F36"), new Tag("9F41")));

    private static final Map<Tag, byte[]> configured = new HashMap<Tag, byte[]>();
    private static final Map<Tag, byte[]> transaction = new HashMap<Tag, byte[]>();
    private static byte[] tacDenial = new byte[5];
    private static byte[] tacOnline = new byte[5];
    private static byte[] tacDefault = new byte[5];
    private static TerminalVerificationResults tvr = new TerminalVerificationResults();
    private static final SecureRandom random = new SecureRandom();

    private EMVTerminalProfile() {
    }

    public static void loadConfiguration(File file) throws ResourceErrorException {
        load(file);
    }

    public static void loadProperties(File file) throws ResourceErrorException {
        load(file);
    }

    private static void load(File file) throws ResourceErrorException {
        try (InputStream is = new FileInputStream(file)) {
            load(is);
        } catch (IOException ex) {
            throw new ResourceErrorException(ex);
        }
    }

    public static synchronized void load(InputStream is) throws ResourceErrorException {
        Properties p = new Properties();
        try {
            p.load(is);
            for (String key : p.stringPropertyNames()) {
                byte[] value = Util.fromHexString(p.getProperty(key).trim());
                if ("TAC_Denial".equalsIgnoreCase(key)) {
                    tacDenial = fiveBytes(key, value);
                } else if ("TAC_Online".equalsIgnoreCase(key)) {
                    tacOnline = fiveBytes(key, value);
                } else if ("TAC_Default".equalsIgnoreCase(key)) {
                    tacDefault = fiveBytes(key, value);
                } else {
                    configured.put(new Tag(key.trim()), value);
                }
            }
        } catch (IOException | IllegalArgumentException ex) {
            throw new ResourceErrorException(ex);
        }
    }

    private static byte[] fiveBytes(String key, byte[] value) {
        if (value.length != 5) {
            throw new IllegalArgumentException(key + " must be 5 bytes");
        }
        return value;
    }

    /**
     * Starts a transaction: the amounts (in minor units), the transaction type, today's date and
     * time, a new unpredictable number and clean TVR; the results of the last one are dropped.
     */
    public static synchronized void init(long amount, long amountOther, byte transactionType) {
        transaction.clear();
        tvr = new TerminalVerificationResults();
        transaction.put(EMVTags.AMOUNT_AUTHORISED_NUMERIC, bcd(amount, 6));
        transaction.put(EMVTags.AMOUNT_OTHER_NUMERIC, bcd(amountOther, 6));
        transaction.put(EMVTags.AMOUNT_AUTHORISED_BINARY, binary(amount, 4));
        transaction.put(EMVTags.AMOUNT_OTHER_BINARY, binary(amountOther, 4));
        transaction.put(EMVTags.TRANSACTION_TYPE, new byte[]{transactionType});
        Date now = new Date();
        transaction.put(EMVTags.TRANSACTION_DATE, Util.fromHexString(new SimpleDateFormat("yyMMdd").format(now)));
        transaction.put(EMVTags.TRANSACTION_TIME, Util.fromHexString(new SimpleDateFormat("HHmmss").format(now)));
        byte[] un = new byte[4];
        random.nextBytes(un);
        transaction.put(EMVTags.UNPREDICTABLE_NUMBER, un);
    }

    /**
     * The value as packed BCD of the given length: 1234 in 6 bytes is 00 00 00 00 12 34.
     */
    static byte[] bcd(long value, int length) {
        String s = Long.toString(value);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < length * 2; i++) {
            sb.append('0');
        }
        sb.append(s);
        return Util.fromHexString(sb.substring(sb.length() - length * 2));
    }

    private static byte[] binary(long value, int length) {
        byte[] r = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            r[i] = (byte) value;
            value >>= 8;
        }
        return r;
    }

    /**
     * The terminal's value of the tag as given, or null when the terminal has none.
     */
    static synchronized byte[] findTerminalData(Tag tag) {
        if (EMVTags.TERMINAL_VERIFICATION_RESULTS.equals(tag)) {
            return tvr.toByteArray();
        }
        byte[] v = transaction.get(tag);
        if (v == null) {
            v = configured.get(tag);
        }
        return v == null ? null : v.clone();
    }

    /**
     * The terminal's value of the tag fitted to the length (EMV Book 3, 5.4): numeric values
     * keep their rightmost digits and are padded with leading zeros, others keep their leftmost
     * bytes and are padded with trailing zeros; an absent value is all zeros.
     */
    public static byte[] getTerminalResidentData(TagAndLength tal) {
        return fit(tal.getTag(), findTerminalData(tal.getTag()), tal.getLength());
    }

    static byte[] fit(Tag tag, byte[] value, int length) {
        byte[] r = new byte[length];
        if (value == null) {
            return r;
        }
        int n = Math.min(length, value.length);
        if (NUMERIC.contains(tag)) {
            System.arraycopy(value, value.length - n, r, length - n, n);
        } else {
            System.arraycopy(value, 0, r, 0, n);
        }
        return r;
    }

    public static synchronized TerminalVerificationResults getTerminalVerificationResults() {
        return tvr;
    }

    public static byte[] getUnpredictableNumber() {
        return findTerminalData(EMVTags.UNPREDICTABLE_NUMBER);
    }

    public static byte getTerminalType() {
        byte[] v = findTerminalData(EMVTags.TERMINAL_TYPE);
        return v == null || v.length == 0 ? 0 : v[0];
    }

    public static TerminalCapabilities getCapabilities() {
        return new TerminalCapabilities(fit(EMVTags.TERMINAL_CAPABILITIES, findTerminalData(EMVTags.TERMINAL_CAPABILITIES), 3));
    }

    public static AdditionalTerminalCapabilities getAdditionalCapabilities() {
        return new AdditionalTerminalCapabilities(fit(EMVTags.ADDITIONAL_TERMINAL_CAPABILITIES, findTerminalData(EMVTags.ADDITIONAL_TERMINAL_CAPABILITIES), 5));
    }

    public static synchronized void setAuthorisationResponseCode(byte[] arc) {
        put(EMVTags.AUTHORISATION_RESPONSE_CODE, arc);
    }

    public static synchronized void setIssuerAuthenticationData(byte[] data) {
        put(EMVTags.ISSUER_AUTHENTICATION_DATA, data);
    }

    public static synchronized void setCVMResults(byte[] cvmResults) {
        put(EMVTags.CVM_RESULTS, cvmResults);
    }

    private static void put(Tag tag, byte[] value) {
        if (value == null) {
            transaction.remove(tag);
        } else {
            transaction.put(tag, value.clone());
        }
    }

    public static synchronized byte[] getTAC_Denial() {
        return tacDenial.clone();
    }

    public static synchronized byte[] getTAC_Online() {
        return tacOnline.clone();
    }

    public static synchronized byte[] getTAC_Default() {
        return tacDefault.clone();
    }
}
