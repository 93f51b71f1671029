/*
 * Mutable bag of card data for one transaction: magnetic tracks, PAN, expiry, service code, chip
 * application fields, PIN block and cardholder-verification enums. Two setters derive fields.
 * setTrack1 fills cardHolder only while it is still null, and setTrack2 clears then re-parses pan,
 * expirationDate and serviceCode, so a later setPan overrides the parsed PAN and a later setTrack2
 * discards it. The PAN then feeds the hash getters and getSecurePan, and the copy constructor
 * duplicates the mutable Date and PIN array.
 */
package ru.torteza.cards.v2.connector.model;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardData {

    private String track1;
    private String cardHolder;
    private String track2;
    private String pan;
    private Date expirationDate;
    private String serviceCode;
    private String track3;

    private String appName;
    private String appID;

    private byte[] pinBlock;
    private int pinCompleteLength;
    private PosEntryMode posEntryMode;

    private CardholderAuthCapability cardholderAuthCapability;
    private CardholderAuthMethod cardholderAuthMethod;
    private CardholderAuthEntity cardholderAuthEntity;
    private CardCaptureCapability cardCaptureCapability;

    private ICCRelatedRequestData iccData;

    private boolean iinCard;

    public CardData() {
    }

    /**
     * Copies every field; the Date and pinBlock are cloned so the copy can be changed on its own,
     * while iccData stays the same object in both instances.
     */
    public CardData(CardData oth)
    {
        this.track1 = oth.track1;
        this.cardHolder = oth.cardHolder;
        this.track2 = oth.track2;
        this.pan = oth.pan;
        if (oth.expirationDate != null)
            this.expirationDate = new Date(oth.expirationDate.getTime());
        this.serviceCode = oth.serviceCode;
        this.track3 = oth.track3;
        this.appName = oth.appName;
        this.appID = oth.appID;
        if (oth.pinBlock != null)
            this.pinBlock = Arrays.copyOf(oth.pinBlock, oth.pinBlock.length);
        this.pinCompleteLength = oth.pinCompleteLength;
        this.posEntryMode = oth.posEntryMode;
        this.cardholderAuthCapability = oth.cardholderAuthCapability;
        this.cardholderAuthMethod = oth.cardholderAuthMethod;
        this.cardholderAuthEntity = oth.cardholderAuthEntity;
        this.cardCaptureCapability = oth.cardCaptureCapability;
        this.iccData = oth.iccData;
        this.iinCard = oth.iinCard;
    }

    public String getTrack1() {
        return track1;
    }

    /**
     * Derives the cardholder name only when none is set yet. The track is split on '^' (escaped
     * because split takes a regex), and the middle part is taken when there are exactly three
     * parts, e.g. "B4111^DOE/JOHN^2512" gives "DOE/JOHN". Calling setCardHolder first suppresses
     * this. Because split drops trailing empty parts, a track ending in '^' yields two parts and
     * no name.
     */
    public void setTrack1(String t1) {
        this.track1 = t1;
        if (track1 != null && cardHolder == null) {
            String[] sl = track1.split("\\^"); //суровье java, а split работает с regexp
            if (sl.length == 3)
                cardHolder = sl[1];
        }
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
        // Clears the derived fields first so a null or unparsable track never leaves values from
        // an earlier track behind.
        pan = null;
        expirationDate = null;
        serviceCode = null;

        if (this.track2 != null) {
            // Whole-string match of digits, '=', two-digit year, two-digit month, three-digit
            // service code and trailing digits; any other character, such as a sentinel, makes it
            // fail.
            Pattern p = Pattern.compile("(\\d*)=(\\d{2})(\\d{2})(\\d{3})(\\d*)$");
            // Alternate form: 'M', digits, '=', then year and month only; it yields no service
            // code, which stays null.
            Pattern pMan = Pattern.compile("M(\\d*)=(\\d{2})(\\d{2})$");
            Matcher m = p.matcher(this.track2);
            Matcher man = pMan.matcher(this.track2);
            if (m.matches()) {
                pan = m.group(1);

                Calendar cal = Calendar.getInstance();
                // Calendar months are zero-based and day 0 rolls back one day, so passing the
                // card's month MM lands on the last day of that month at midnight in the default
                // time zone. For example, "=2512" gives year 2025, month index 12 (January 2026)
                // and day 0, which is 31 December 2025.
                cal.set(2000 + Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), 0, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                this.expirationDate = cal.getTime();
                this.serviceCode = m.group(4);
            } else if (man.matches()){
                pan = man.group(1);

                Calendar cal = Calendar.getInstance();
                cal.set(2000 + Integer.parseInt(man.group(2)), Integer.parseInt(man.group(3)), 0, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                this.expirationDate = cal.getTime();
            }

        }
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * Returns the stored array itself, and the setter keeps the caller's array, so changes on
     * either side are shared.
     */
    public byte[] getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(byte[] pinBlock) {
        this.pinBlock = pinBlock;
    }

    public int getPinCompleteLength() {
        return pinCompleteLength;
    }

    public void setPinCompleteLength(int pinCompleteLength) {
        this.pinCompleteLength = pinCompleteLength;
    }

    public PosEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public void setPosEntryMode(PosEntryMode posEntryMode) {
        this.posEntryMode = posEntryMode;
    }

    public ICCRelatedRequestData getIccData() {
        return iccData;
    }

    public void setIccData(ICCRelatedRequestData iccData) {
        this.iccData = iccData;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getPan(){
        return pan;
    }

    /**
     * Hashes the PAN's bytes in the platform default charset. If the algorithm is unavailable, the
     * exception is swallowed and null is returned; a null pan throws NullPointerException. The
     * SHA-1 and SHA-256 variants below work the same way.
     */
    public byte[] getPanHashMd5() {
        byte[] res = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            res = md.digest(pan.getBytes());
        } catch (NoSuchAlgorithmException e) {
        }
        return res;
    }

    public byte[] getPanHashSha1() {
        byte[] res = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            res = md.digest(pan.getBytes());
        } catch (NoSuchAlgorithmException e) {
        }
        return res;
    }

    public byte[] getPanHashSha256() {
        byte[] res = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            res = md.digest(pan.getBytes());
        } catch (NoSuchAlgorithmException e) {
        }
        return res;
    }

    /**
     * Keeps the first six and last four digits and replaces each digit between them with '*', so
     * "4111111111111111" becomes "411111******1111". A PAN shorter than eleven characters or
     * containing a non-digit gets the fixed mask, and a null pan returns null.
     */
    public String getSecurePan() {
        if (pan != null) {
            Pattern p = Pattern.compile("(\\d{6})(\\d+)(\\d{4})$");
            Matcher m = p.matcher(pan);
            if (m.matches())
                return m.group(1) + m.group(2).replaceAll(".", "*") + m.group(3);
            else
                return "***SECURE****";
        } else
            return null;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public boolean isIinCard() {
        return iinCard;
    }

    public void setIinCard(boolean iinCard) {
        this.iinCard = iinCard;
    }

    public CardholderAuthCapability getCardholderAuthCapability() {
        return cardholderAuthCapability;
    }

    public void setCardholderAuthCapability(CardholderAuthCapability cardholderAuthCapability) {
        this.cardholderAuthCapability = cardholderAuthCapability;
    }

    public CardholderAuthMethod getCardholderAuthMethod() {
        return cardholderAuthMethod;
    }

    public void setCardholderAuthMethod(CardholderAuthMethod cardholderAuthMethod) {
        this.cardholderAuthMethod = cardholderAuthMethod;
    }

    public CardholderAuthEntity getCardholderAuthEntity() {
        return cardholderAuthEntity;
    }

    public void setCardholderAuthEntity(CardholderAuthEntity cardholderAuthEntity) {
        this.cardholderAuthEntity = cardholderAuthEntity;
    }

    public CardCaptureCapability getCardCaptureCapability() {
        return cardCaptureCapability;
    }

    public void setCardCaptureCapability(CardCaptureCapability cardCaptureCapability) {
        this.cardCaptureCapability = cardCaptureCapability;
    }
}
