/*
 * Parses one SMS header line from the modem into a map of typed fields, matched by position, and
 * keeps the hex-encoded body for later decoding. The constructor does all of the parsing. The
 * private getters read the map and fall back to 0, false, null or -1 for absent fields. decodeText
 * turns the body into text, and toString calls it as well.
 */
package ru.torteza.hdw.dev.modem;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.io.util.ByteUtils;

public final class SmsMessage {

    private static final String STATUS_UNREAD = "REC UNREAD";
    private static final String STATUS_READ = "REC READ";
    private static final String KEY_INDEX = "index";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ADDRESS_TEXT = "address_text";
    private static final String KEY_SERVICE_CENTER_DATE = "service_center_date";
    private static final String KEY_SERVICE_CENTER_TIME = "service_center_time";
    private static final String KEY_ADDRESS_TYPE = "address_type";
    private static final String KEY_BODY = "body";

    /**
     * Raw map holding Integer, Boolean or String values depending on the key; each getter casts to
     * the type the constructor stored for that key.
     */
    private final Map params;
    /**
     * Field order of the header: split item i is stored under keys[i], so at most eight items fit,
     * and a ninth throws ArrayIndexOutOfBoundsException.
     */
    private final String[] keys = new String[]{
            KEY_INDEX,
            KEY_STATUS,
            KEY_ADDRESS,
            KEY_ADDRESS_TEXT,
            KEY_SERVICE_CENTER_DATE,
            KEY_SERVICE_CENTER_TIME,
            KEY_ADDRESS_TYPE,
            KEY_BODY
    };

    /**
     * Here we store encoded text. To decode it use {@link #decodeText()} method.
     */
    private String encodedBody;

    public SmsMessage(String message, String body) {
        // Removes the reply prefix up to the last ": " and every double quote, so +CMGL: 2,"REC
        // READ","X","","D,T",145,8 becomes 2,REC READ,X,,D,T,145,8, and the quoted timestamp
        // splits into its date and time parts.
        String s = message.replaceAll("\\+.*: |\"", "");
        List<String> items = new LinkedList<>(Arrays.asList(s.split(",")));
        params = new HashMap<>();
        if (items.size() < 3) {
            throw new IllegalArgumentException();
        }
        // A header with no leading index, such as REC UNREAD,X,,D,T,145,8, gets index 0 prepended
        // so that every later item still lines up with its key.
        if (items.get(0).startsWith("REC")) {
            items.add(0, "0");
        }

        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            if (KEY_INDEX.equals(keys[i])) {
                params.put(keys[i], Integer.parseInt(item));
            } else if (KEY_STATUS.equals(keys[i])) {
                // Only the exact text REC READ gives true; REC UNREAD or any other text gives
                // false.
                params.put(keys[i], STATUS_READ.equals(item));
            } else if (KEY_ADDRESS_TYPE.equals(keys[i]) || KEY_BODY.equals(keys[i])) {
                // Address type and body type must be integers, so 145 and 8 become Integer values;
                // non-numeric text throws NumberFormatException.
                params.put(keys[i], Integer.parseInt(item));
            } else {
                params.put(keys[i], item);
            }
        }
        encodedBody = body;
    }


    private int getIndex() {
        Object val = params.get(KEY_INDEX);
        return val != null ? (Integer) val : 0;
    }

    private boolean isRead() {
        Object readObj = params.get(KEY_STATUS);
        return readObj != null ? (Boolean) readObj : false;
    }

    private String getAddress() {
        return (String) params.get(KEY_ADDRESS);
    }

    private String getAddressText() {
        return (String) params.get(KEY_ADDRESS_TEXT);
    }

    private String getServiceCenterTimestamp() {
        return (String) params.get(KEY_SERVICE_CENTER_DATE) + " " + (String) params.get(KEY_SERVICE_CENTER_TIME);
    }

    private int getAddressType() {
        Object addrType = params.get(KEY_ADDRESS_TYPE);
        return addrType != null ? (Integer) addrType : -1;
    }

    private int getBodyType() {
        Object bodyType = params.get(KEY_BODY);
        return bodyType != null ? (Integer) bodyType : -1;
    }

    /**
     * Decodes SMS text
     *
     * @return decoded text of current SMS message
     */
    public String decodeText() {
        // Reads the hex body as UTF-16BE, two bytes per character, so the bytes 00 41 give A; a
        // null body fails at trim with a NullPointerException.
        try {
            byte[] encodedData = ByteUtils.hexToBytes(encodedBody.trim());
            return new String(encodedData, "UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            return encodedBody;
        }
    }


    @Override
    public final String toString() {
        return "Sms{" +
                "params=" + params +
                ",\n text=" + decodeText() +
                '}';
    }
}
