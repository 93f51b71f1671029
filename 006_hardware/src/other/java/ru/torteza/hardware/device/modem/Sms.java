/*
 * Holds one stored SMS, built from a comma-separated header line and a body. The constructor maps
 * header fields by position onto the keys array and converts the index, status, address type and
 * body length. The getters read that map and fall back to defaults when a field was absent. The
 * body is kept as given and decoded only when getText is called.
 */
package ru.torteza.hardware.device.modem;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.io.util.ByteUtils;

public class Sms {
	private final static String REC_UNREAD = "REC UNREAD";
	private final static String REC_READ = "REC READ";

	private final static String INDEX = "index";
	private final static String STATUS = "status";
	private final static String ADDRESS = "address";
	private final static String ADDRESS_TEXT = "address_text";
	private final static String SERVICE_DATE = "service_center_date";
	private final static String SERVICE_TIME = "service_center_time";
	private final static String ADDRESS_TYPE = "address_type";
	private final static String BODY_LEN = "body";
	private final Map params;
	private String text;
	/**
	 * Position in this array is the position of the header field it names.
	 */
	private final String[] keys = new String[]{INDEX, STATUS, ADDRESS, ADDRESS_TEXT, SERVICE_DATE, SERVICE_TIME, ADDRESS_TYPE, BODY_LEN};

	public Sms(String info, String body) {
		// Quotes are removed before splitting on commas. Fewer than 3 fields throws. Fields past
		// the eighth have no key and are skipped.
		String[] fields = info.replace("\"", "").split(",");
		this.params = new HashMap();
		if (fields.length < 3) {
			throw new IllegalArgumentException("");
		}
		for (int j = 0; j < fields.length && j < keys.length; j++) {
			String field = fields[j];
			// The first seven characters are dropped before parsing, so "+CMGL: 3" gives index 3.
			// A non-number throws NumberFormatException.
			if (INDEX.equals(keys[j]))
				params.put(keys[j], Integer.parseInt(field.substring(7)));
			else if (STATUS.equals(keys[j])) {
				// True only for exactly "REC READ"; any other status, "REC UNREAD" included, is
				// false.
				params.put(keys[j], REC_READ.equals(field));
			} else if (ADDRESS_TYPE.equals(keys[j]) || BODY_LEN.equals(keys[j])) {
				params.put(keys[j], Integer.parseInt(field));
			} else {
				params.put(keys[j], field);
			}
		}
		this.text = body;
	}

	public int getIndex() {
		Object obj = params.get(INDEX);
		// Defaults: index 0, read false; address type and length -1 when the header had too few
		// fields.
		if (obj != null) return (Integer) obj;
		return 0;
	}

	public boolean isRead() {
		Object obj = params.get(STATUS);
		if (obj != null) return (Boolean) obj;
		return false;
	}

	public String getAddress() {
		return (String) params.get(ADDRESS);
	}

	public String getAddressText() {
		return (String) params.get(ADDRESS_TEXT);
	}

	public String getServiceCenterTime() {
		// A missing date or time shows up as "null" in the joined string.
		return (String) params.get(SERVICE_DATE) + " " + (String) params.get(SERVICE_TIME);
	}

	public int getAddressType() {
		Object obj = params.get(ADDRESS_TYPE);
		if (obj != null) return (Integer) obj;
		return -1;
	}

	public int getBodyLength() {
		Object obj = params.get(BODY_LEN);
		if (obj != null) return (Integer) obj;
		return -1;
	}

	public String getText() {
		try {
			// The body is treated as hex, turned into bytes by ByteUtils.hexToBytes, and decoded
			// as UTF-16; Java reads UTF-16 without a byte-order mark as big-endian.
			return new String(ByteUtils.hexToBytes(text.trim()), "UTF-16");
		} catch (UnsupportedEncodingException ex) {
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
