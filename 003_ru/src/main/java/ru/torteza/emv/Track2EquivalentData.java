package ru.torteza.emv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.torteza.util.Util;

/**
 * Track 2 Equivalent Data (tag 57): PAN, separator D, expiry YYMM, service code, discretionary
 * data, padded with one F nibble when odd.
 */
public class Track2EquivalentData {

    private final String pan;
    private final String expiry;
    private final ServiceCode serviceCode;
    private final String discretionary;

    public Track2EquivalentData(byte[] data) {
        String s = Util.byteArrayToHexString(data);
        if (s.endsWith("F")) {
            s = s.substring(0, s.length() - 1);
        }
        int sep = s.indexOf('D');
        if (sep < 0 || s.length() < sep + 8) {
            throw new IllegalArgumentException("Invalid Track 2 Equivalent Data");
        }
        pan = s.substring(0, sep);
        expiry = s.substring(sep + 1, sep + 5);
        serviceCode = new ServiceCode(s.substring(sep + 5, sep + 8));
        discretionary = s.substring(sep + 8);
    }

    /**
     * The last day of the expiry month, at its last moment.
     */
    public Date getExpirationDate() {
        try {
            Date d = new SimpleDateFormat("yyMM").parse(expiry);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.MILLISECOND, -1);
            return c.getTime();
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Invalid expiry: " + expiry, ex);
        }
    }

    public ServiceCode getServiceCode() {
        return serviceCode;
    }

    public String getPan() {
        return pan;
    }

    /**
     * As a magnetic stripe's track 2 reads: PAN=YYMM, service code, discretionary data.
     */
    public String getAsMagnetTrack2() {
        return pan + "=" + expiry + serviceCode.asString() + discretionary;
    }
}
