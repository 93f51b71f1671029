package ru.torteza.srv.connector.ws.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds a time of day (xs:time, "HH:mm:ss") to a Date of 1 January 1970 at that time, in the
 * terminal's time zone.
 */
public class TimeAdapter extends XmlAdapter<String, Date> {

    private static final String FORMAT = "HH:mm:ss";

    @Override
    public Date unmarshal(String value) throws Exception {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return new SimpleDateFormat(FORMAT).parse(value.length() > FORMAT.length() ? value.substring(0, FORMAT.length()) : value);
    }

    @Override
    public String marshal(Date value) {
        return value == null ? null : new SimpleDateFormat(FORMAT).format(value);
    }
}
