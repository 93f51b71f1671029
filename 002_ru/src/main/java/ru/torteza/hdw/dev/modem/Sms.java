/*
 * Parses one message header line plus its body into a message record. The constructor strips the
 * header's leading prefix and all double quotes, splits the rest on commas, and stores up to eight
 * positional fields in a map under fixed keys, converting some of them to Integer or Boolean. The
 * getters read that map back with defaults for absent keys, and getText decodes the body from hex
 * as UTF-16BE.
 */
package ru.torteza.hdw.dev.modem;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.io.util.ByteUtils;

public class Sms {
    private static final String REC_UNREAD = "REC UNREAD";
    private static final String REC_READ = "REC READ";

    private static final String INDEX = "index";
    private static final String STATUS = "status";
    private static final String ADDRESS = "address";
    private static final String ADDRESS_TEXT = "address_text";
    private static final String SERVICE_DATE = "service_center_date";
    private static final String SERVICE_TIME = "service_center_time";
    private static final String ADDRESS_TYPE = "address_type";
    private static final String BODY_LEN = "body";

    /**
     * Values are Integer for index, address type and body, Boolean for status, and String for the
     * rest; a key is absent when the header had too few fields.
     */
    private final Map params;
    /**
     * This order gives each field its column: the j-th comma-separated field goes under keys[j],
     * and fields beyond the eighth are ignored.
     */
    private final String[] keys = {
            INDEX, STATUS, ADDRESS, ADDRESS_TEXT,
            SERVICE_DATE, SERVICE_TIME, ADDRESS_TYPE, BODY_LEN
    };
    private String text;

    public Sms(String info, String body) {
        // Removes everything from a '+' up to the last following ": ", and every quote, so +X:
        // 3,"REC READ","123" becomes 3,REC READ,123.
        String infoFields = info.replaceAll("\\+.*: |\"", "");
        final List<String> fields = new LinkedList<>(Arrays.asList(infoFields.split(",")));
        params = new HashMap();

        // Checked before the index is inserted, so a header needs at least three fields of its
        // own.
        if (fields.size() < 3) {
            throw new IllegalArgumentException();
        }
        // A header that starts with the status has no index; inserting "0" shifts it into the
        // status column, so REC UNREAD,123,name gives index 0, address 123 and address text name.
        if (fields.get(0).startsWith("REC")) {
            fields.add(0, "0");
        }

        {
            for (int j = 0; j < fields.size() && j < keys.length; ++j) {
                String field = fields.get(j);
                if (INDEX.equals(keys[j])) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric or empty
                    // field, which aborts construction; the same holds for address type and body
                    // below.
                    params.put(keys[j], Integer.parseInt(field));
                } else if (STATUS.equals(keys[j])) {
                    // Only the exact text REC READ gives true; REC UNREAD or any other status
                    // gives false.
                    params.put(keys[j], REC_READ.equals(field));
                } else if (ADDRESS_TYPE.equals(keys[j]) || BODY_LEN.equals(keys[j])) {
                    params.put(keys[j], Integer.parseInt(field));
                } else {
                    params.put(keys[j], field);
                }
            }

        }

        text = body;
    }

    public int getIndex() {
        Object obj = params.get(INDEX);
        return obj != null ? (int) obj : 0;
    }

    public boolean isRead() {
        Object obj = params.get(STATUS);
        return obj != null ? (boolean) obj : false;
    }

    public String getAddress() {
        return (String) params.get(ADDRESS);
    }

    public String getAddressText() {
        return (String) params.get(ADDRESS_TEXT);
    }

    public String getServiceCenterTime() {
        // Date and time were split apart by the comma between them, so they are rejoined with a
        // space; an absent field appears as the text null.
        return (String) params.get(SERVICE_DATE) + " " + (String) params.get(SERVICE_TIME);
    }

    public int getAddressType() {
        Object obj = params.get(ADDRESS_TYPE);
        return obj != null ? (int) obj : -1;
    }

    public int getBodyLength() {
        Object obj = params.get(BODY_LEN);
        return obj != null ? (int) obj : -1;
    }

    public String getText() {
        try {
            // Every four hex digits form one UTF-16BE char, so 0041 becomes A; surrounding
            // whitespace is trimmed first.
            byte[] bytes = ByteUtils.hexToBytes(text.trim());
            return new String(bytes, "UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    @Override
    public String toString() {
        return "Sms{" +
                "params=" + params +
                ",\n text=" + getText() +
                '}';
    }
}
