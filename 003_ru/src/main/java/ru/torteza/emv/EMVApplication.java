/*
 * Holds everything read from one card application as raw values keyed by tag, and decodes them on
 * demand into numbers, dates, text and helper objects. EMVSession fills the map through setData
 * while it selects the application, processes options, reads records and runs GET DATA and
 * GENERATE AC. It also appends the offline-authentication records in the order they are read. The
 * getters decode only what is stored when they are called, so calling one before the matching
 * command has run yields null or -1.
 */
package ru.torteza.emv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.iso7816.AID;
import ru.torteza.iso7816.Tag;
import ru.torteza.util.Util;

/**
 * One payment application of a card: its AID, and the data objects the card gave in the FCI,
 * the records, GET PROCESSING OPTIONS, GET DATA and GENERATE AC. Absent numbers read as -1.
 */
public class EMVApplication {

    private AID aid;
    /**
     * Raw values by tag. A later setData for the same tag replaces the earlier value.
     */
    private final Map<Tag, byte[]> data = new HashMap<Tag, byte[]>();
    /**
     * Records for offline data authentication, concatenated in the order
     * addStaticDataToAuthenticate is called.
     */
    private final ByteArrayOutputStream staticData = new ByteArrayOutputStream();
    private final TransactionStatusInformation tsi = new TransactionStatusInformation();
    private boolean initializedOnICC;
    /**
     * Set by EMVSession.internalAuthenticate from the card's response, together with the DDOL data
     * that was sent.
     */
    private SignedDynamicApplicationData sdad;

    protected EMVApplication() {
    }

    public EMVApplication(AID aid) {
        this.aid = aid;
    }

    public AID getAID() {
        return aid;
    }

    void setAID(AID aid) {
        this.aid = aid;
    }

    byte[] getData(Tag tag) {
        byte[] v = data.get(tag);
        // Returning a copy keeps callers from changing the stored value. An absent tag gives null.
        return v == null ? null : v.clone();
    }

    void setData(Tag tag, byte[] value) {
        // Stores a copy, so the caller may reuse its array. A null value throws
        // NullPointerException here.
        data.put(tag, value.clone());
    }

    void addStaticDataToAuthenticate(byte[] record) {
        staticData.write(record, 0, record.length);
    }

    /**
     * The records marked for offline authentication, then the AIP when the SDA tag list names it.
     */
    byte[] getStaticDataToAuthenticate() {
        byte[] list = getData(EMVTags.SDA_TAG_LIST);
        byte[] aip = getData(EMVTags.APPLICATION_INTERCHANGE_PROFILE);
        // The AIP is added only when the tag list is the single byte 0x82 and the AIP is already
        // known. Any other list returns the record data alone.
        if (list != null && list.length == 1 && list[0] == (byte) 0x82 && aip != null) {
            return EMVUtil.concat(staticData.toByteArray(), aip);
        }
        return staticData.toByteArray();
    }

    void setInitializedOnICC(boolean initializedOnICC) {
        this.initializedOnICC = initializedOnICC;
    }

    /**
     * Set once GET PROCESSING OPTIONS has been accepted.
     */
    public boolean isInitializedOnICC() {
        return initializedOnICC;
    }

    void setSignedDynamicApplicationData(SignedDynamicApplicationData sdad) {
        this.sdad = sdad;
    }

    public SignedDynamicApplicationData getSignedDynamicApplicationData() {
        return sdad;
    }

    public TransactionStatusInformation getTransactionStatusInformation() {
        return tsi;
    }

    private String text(Tag tag) {
        byte[] v = getData(tag);
        // Bytes map one to one onto characters in ISO-8859-1, and padding spaces at either end are
        // trimmed.
        return v == null ? null : new String(v, StandardCharsets.ISO_8859_1).trim();
    }

    private int binary(Tag tag) {
        byte[] v = getData(tag);
        if (v == null || v.length == 0) {
            return -1;
        }
        // Reads the bytes as a big-endian unsigned number: bytes 01 2C give 256 + 44 = 300.
        int r = 0;
        for (byte b : v) {
            r = (r << 8) | (b & 0xFF);
        }
        return r;
    }

    private int bcd(Tag tag) {
        byte[] v = getData(tag);
        if (v == null || v.length == 0) {
            return -1;
        }
        try {
            // The bytes' hex digits are read as decimal: 06 43 gives the string 0643 and the
            // number 643. A conversion that throws NumberFormatException yields -1.
            return Util.binaryHexCodedDecimalToInt(Util.byteArrayToHexString(v));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * A YYMMDD date; the end of that day when endOfDay is set.
     */
    private Date date(Tag tag, boolean endOfDay) {
        byte[] v = getData(tag);
        if (v == null || v.length != 3) {
            return null;
        }
        try {
            // Each byte holds two decimal digits, so bytes 25 12 31 become the text 251231. That
            // text is parsed as year 25, month 12, day 31 in the default time zone.
            Date d = new SimpleDateFormat("yyMMdd").parse(Util.byteArrayToHexString(v));
            if (endOfDay) {
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                // Adding a day and taking back one millisecond gives 23:59:59.999 of the same day,
                // so the date covers its whole last day.
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MILLISECOND, -1);
                d = c.getTime();
            }
            return d;
        } catch (ParseException ex) {
            return null;
        }
    }

    private DOL dol(Tag tag) {
        byte[] v = getData(tag);
        // A new DOL is parsed on every call. Malformed bytes raise IllegalArgumentException from
        // its constructor.
        return v == null ? null : new DOL(v);
    }

    public String getLabel() {
        return text(EMVTags.APPLICATION_LABEL);
    }

    public String getCardholderName() {
        return text(EMVTags.CARDHOLDER_NAME);
    }

    public ApplicationPriorityIndicator getApplicationPriorityIndicator() {
        byte[] v = getData(EMVTags.APPLICATION_PRIORITY_INDICATOR);
        // Only the first byte is used.
        return v == null || v.length == 0 ? null : new ApplicationPriorityIndicator(v[0]);
    }

    /**
     * Built from the raw bytes on each call; null when the tag was never stored.
     */
    public PAN getPAN() {
        byte[] v = getData(EMVTags.PAN);
        return v == null ? null : new PAN(v);
    }

    public int getPANSequenceNumber() {
        return bcd(EMVTags.PAN_SEQUENCE_NUMBER);
    }

    public Track2EquivalentData getTrack2EquivalentData() {
        byte[] v = getData(EMVTags.TRACK_2_EQUIVALENT_DATA);
        return v == null ? null : new Track2EquivalentData(v);
    }

    public byte[] getTrack1DiscretionaryData() {
        return getData(EMVTags.TRACK1_DISCRETIONARY_DATA);
    }

    public Date getExpirationDate() {
        return date(EMVTags.APP_EXPIRATION_DATE, true);
    }

    public Date getEffectiveDate() {
        return date(EMVTags.APP_EFFECTIVE_DATE, false);
    }

    public int getIssuerCountryCode() {
        return bcd(EMVTags.ISSUER_COUNTRY_CODE);
    }

    public int getApplicationCurrencyCode() {
        return bcd(EMVTags.APPLICATION_CURRENCY_CODE);
    }

    public ApplicationUsageControl getApplicationUsageControl() {
        byte[] v = getData(EMVTags.APPLICATION_USAGE_CONTROL);
        // A value shorter than two bytes is treated as absent.
        return v == null || v.length < 2 ? null : new ApplicationUsageControl(v);
    }

    public int getApplicationVersionNumber() {
        return binary(EMVTags.APP_VERSION_NUMBER_CARD);
    }

    public ApplicationInterchangeProfile getApplicationInterchangeProfile() {
        byte[] v = getData(EMVTags.APPLICATION_INTERCHANGE_PROFILE);
        return v == null ? null : new ApplicationInterchangeProfile(v);
    }

    public DOL getCDOL1() {
        return dol(EMVTags.CDOL1);
    }

    public DOL getCDOL2() {
        return dol(EMVTags.CDOL2);
    }

    public DOL getTDOL() {
        return dol(EMVTags.TDOL);
    }

    public DOL getDDOL() {
        return dol(EMVTags.DDOL);
    }

    public DOL getPDOL() {
        return dol(EMVTags.PDOL);
    }

    public CVMList getCVMList() {
        byte[] v = getData(EMVTags.CVM_LIST);
        return v == null ? null : new CVMList(v);
    }

    public IssuerPublicKeyCertificate getIssuerPublicKeyCertificate() {
        // The certificate objects receive the application itself and read the data they need from
        // it. Here only the presence of the certificate tag is checked.
        return getData(EMVTags.ISSUER_PUBLIC_KEY_CERT) == null ? null : new IssuerPublicKeyCertificate(this);
    }

    public ICCPublicKeyCertificate getICCPublicKeyCertificate() {
        return getData(EMVTags.ICC_PUBLIC_KEY_CERT) == null ? null : new ICCPublicKeyCertificate(this);
    }

    public SignedStaticApplicationData getSignedStaticApplicationData() {
        byte[] v = getData(EMVTags.SIGNED_STATIC_APP_DATA);
        return v == null ? null : new SignedStaticApplicationData(this, v);
    }

    public int getLowerConsecutiveOfflineLimit() {
        return binary(EMVTags.LOWER_CONSECUTIVE_OFFLINE_LIMIT);
    }

    public int getUpperConsecutiveOfflineLimit() {
        return binary(EMVTags.UPPER_CONSECUTIVE_OFFLINE_LIMIT);
    }

    public byte[] getATC() {
        return getData(EMVTags.APP_TRANSACTION_COUNTER);
    }

    public int getLastOnlineATCRegister() {
        return binary(EMVTags.LAST_ONLINE_ATC_REGISTER);
    }

    public int getPINTryCounter() {
        return binary(EMVTags.PIN_TRY_COUNTER);
    }

    public byte[] getIssuerActionCodeDenial() {
        return getData(EMVTags.ISSUER_ACTION_CODE_DENIAL);
    }

    public byte[] getIssuerActionCodeOnline() {
        return getData(EMVTags.ISSUER_ACTION_CODE_ONLINE);
    }

    public byte[] getIssuerActionCodeDefault() {
        return getData(EMVTags.ISSUER_ACTION_CODE_DEFAULT);
    }

    public CryptogramInformationData getCryptogramInformationData() {
        byte[] v = getData(EMVTags.CRYPTOGRAM_INFORMATION_DATA);
        // Only the first byte is used, and an empty value counts as absent.
        return v == null || v.length == 0 ? null : new CryptogramInformationData(v[0]);
    }

    public byte[] getApplicationCryptogram() {
        return getData(EMVTags.APPLICATION_CRYPTOGRAM);
    }

    public byte[] getIssuerApplicationData() {
        return getData(EMVTags.ISSUER_APPLICATION_DATA);
    }

    @Override
    public String toString() {
        return "EMVApplication[" + aid + ", " + getLabel() + "]";
    }
}
