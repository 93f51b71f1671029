/*
 * Parses a message header line and keeps its hex body. The header loses its quotes and is split on
 * commas. Each field is stored in an untyped map under the key at the same position in KEYS,
 * converted according to that key. Only getText, which decodes the body, and toString are public.
 */
package ru.torteza.hardware.device.modem;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.io.util.ByteUtils;

public final class SmsMessage {

    private static final String UNREAD_STATUS = "REC UNREAD";
    private static final String READ_STATUS = "REC READ";

    private static final String KEY_INDEX = "index";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ADDRESS_TEXT = "address_text";
    private static final String KEY_SC_DATE = "service_center_date";
    private static final String KEY_SC_TIME = "service_center_time";
    private static final String KEY_ADDRESS_TYPE = "address_type";
    private static final String KEY_BODY = "body";

    /**
     * Array position is field position: the first header field is the index and the eighth is the
     * body code.
     */
    private final String[] KEYS = { KEY_INDEX, KEY_STATUS, KEY_ADDRESS, KEY_ADDRESS_TEXT, KEY_SC_DATE, KEY_SC_TIME,
            KEY_ADDRESS_TYPE, KEY_BODY };


    private final Map params;
    private String body;

    public SmsMessage(final String cmt, final String body) {
        // Quotes are removed before splitting, so a quoted value that holds a comma becomes two
        // fields. For example, +CMGL: 3,"REC READ","123" gives index 3, status true and address
        // 123.
        final String[] fields = cmt.replace("\"", "").split(",");
        this.params = new HashMap();
        // Fewer than three fields throws IllegalArgumentException; more than eight runs past KEYS
        // and throws ArrayIndexOutOfBoundsException.
        if (fields.length < 3) throw new IllegalArgumentException("");
        for (int idx = 0; idx < fields.length; idx++) {
            final String field = fields[idx];
            // The index field loses its first seven characters, such as "+CMGL: ", before parsing.
            // Status is true only for exactly REC READ. Address type and body code must be
            // integers, or NumberFormatException follows.
            if (KEY_INDEX.equals(this.KEYS[idx])) this.params.put(this.KEYS[idx], Integer.parseInt(field.substring(7)));
            else if (KEY_STATUS.equals(this.KEYS[idx])) this.params.put(this.KEYS[idx], READ_STATUS.equals(field));
            else if (KEY_ADDRESS_TYPE.equals(this.KEYS[idx]) || KEY_BODY.equals(this.KEYS[idx]))
                this.params.put(this.KEYS[idx], Integer.parseInt(field));
            else this.params.put(this.KEYS[idx], field);
        }

        this.body = body;
    }

    private int getIndex() {
        Object obj = null;
        if ((obj = this.params.get(KEY_INDEX)) != null) return (Integer) obj;
        return 0;
    }

    private boolean isRead() {
	Object obj = null;
	if ((obj = this.params.get(KEY_STATUS)) != null) return (Boolean) obj;
	return false;
    }

    private String getAddress() {
	return (String) this.params.get(KEY_ADDRESS);
    }

    private String getAddressText() {
	return (String) this.params.get(KEY_ADDRESS_TEXT);
    }

    private String getServiceCenterTimestamp() {
        // A missing date or time shows up as the text null.
        return (String) this.params.get(KEY_SC_DATE) + ' ' + (String) this.params.get(KEY_SC_TIME);
    }

    private int getAddressType() {
        Object obj = null;
        if ((obj = this.params.get(KEY_ADDRESS_TYPE)) != null) return (Integer) obj;
        return -1;
    }

    private int getBodyEncoding() {
        Object obj = null;
        if ((obj = this.params.get(KEY_BODY)) != null) return (Integer) obj;
        return -1;
    }

    public final String getText() {
        try {
            // Java's UTF-16 decoding honours a byte-order mark and otherwise reads big-endian, so
            // "0041" decodes to "A".
            return new String(ByteUtils.hexToBytes(this.body.trim()), "UTF-16");
        } catch (final UnsupportedEncodingException e1) {
            return this.body;
        }
    }

    @Override
    public final String toString() {
        return "Sms{" + "params=" + this.params + ",\n text=" + getText() + '}';
    }
}
