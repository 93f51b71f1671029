/*
 * Wraps a Connector with typed commands for a bill validator. Each method sends one command frame
 * and decodes the payload the Connector returns, with start byte, length and checksum already
 * removed. Status, identification, boot version and setting replies become Id003Status, Info, Note
 * arrays or strings, and country codes are mapped to currency names through a resource bundle in
 * this package. Setting queries use sendCommand2, so a command the device rejects yields a default
 * (0, false, null or an empty array) instead of an exception. open() must come before commands and
 * close() ends the session.
 */
package ru.torteza.hardware.bvr.tbv100;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;


public class Api {

    /**
     * Loaded once from "resource" in this class's package; it holds the country and curr entries
     * read by getCurrency and getCountryId.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(Api.class.getPackage().getName() + ".resource");

    public static final byte EUR = (byte) 0xe0;
    public static final byte RUB = (byte) 0x27;
    public static final byte USD = (byte) 0x01;

    private Connector conn;
    private SerialPort port;
    private Logger log;

    public Api(SerialPort port, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("Port is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.port = port;
        this.log = log;
        conn = new Connector(port, log);
    }

    public SerialPort getPort() {
        return port;
    }

    public final void open() throws IOException {
        conn.open();
    }

    public final void close() {
        conn.close();
    }

    public final Id003Status poll() throws IOException {
        final byte[] data = conn.sendCommand(Connector.CMD_POLL);
        // The first two payload bytes, read as unsigned, form the status; a missing byte becomes
        // 0.
        return new Id003Status(data.length > 0 ? BU.c(data[0]) : 0, data.length > 1 ? BU.c(data[1]) : 0);
    }

    public final void reset() throws IOException {
        final byte[] res = conn.sendCommand(Connector.CMD_RESET);
        // The reply must be exactly the single byte 0x50, the same code the Connector sends to
        // acknowledge a response.
        if (res.length != 1 || res[0] != 0x50) {
            throw new IOException("Wrong answer format");
        }
    }

    public final Info identification() throws IOException {
        final byte[] data = conn.sendCommand(Connector.CMD_IDENTIFICATION);
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            char symbol = (char) data[i];
            sb.append(BU.isStringChar(symbol) ? symbol : '?');
        }
        final Info info = new Info();
        // Splits on spaces not followed by v or V, so a version such as "X V1" stays in one part;
        // any count other than four leaves Info empty.
        String[] paths = sb.toString().split(" (?![Vv])");
        if (paths.length == 4) {
            // The text inside the parentheses becomes the country, and what follows an optional
            // dash is split on dashes into model number and stacker type; without a second part
            // only the model is set.
            final Matcher matcher = Pattern.compile(".*\\((.*{3})\\)-?(.*)").matcher(paths[0]);
            if (matcher.find()) {
                info.setCountry(matcher.group(1));
                final String[] modelParts = matcher.group(2).split("-");
                if (modelParts.length == 2) {
                    info.setModelNo(modelParts[0]);
                    info.setStackerType(modelParts[1]);
                } else {
                    info.setModelNo(modelParts[0]);
                }
            }
            // For example "IF V1.2" splits on the optional space and v into interface "IF" and
            // version "1.2"; other shapes leave both unset.
            final String[] versionParts = paths[1].split(" ?(v|V)");
            if (versionParts.length == 2) {
                info.setInterfaceType(versionParts[0]);
                info.setSoftwareVersion(versionParts[1]);
            }
            info.setSoftwareBuild(paths[2]);
        }
        return info;
    }

    public final String getBootVersion() throws IOException {
        final byte[] data = conn.sendCommand(Connector.CMD_BOOT);
        String result = "";
        // Starts at index 1, so the first payload byte is not part of the version text;
        // non-printable bytes become '?'.
        for (int i = 1; i < data.length; i++) {
            char symbol = (char) data[i];
            result += BU.isStringChar(symbol) ? symbol : '?';
        }
        return result;
    }

    public final void disable() throws IOException {
        // Enable and disable share one command code and differ only in the argument byte, 1 for
        // disabled and 0 for enabled.
        byte b = 0x1;
        conn.sendCommand(Connector.CMD_DISABLE, new byte[]{b});
    }

    public final void enable() throws IOException {
        byte b = 0x0;
        conn.sendCommand(Connector.CMD_DISABLE, new byte[]{b});
    }

    public final void returnCash() throws IOException {
        conn.sendCommand(Connector.CMD_RETURN);
    }

    public final void stackCash() throws IOException {
        conn.sendCommand(Connector.CMD_STACK);
    }

    public final void enableBillTypes() throws IOException {
        byte[] data = new byte[]{(byte) 0x00, (byte) 0x00};
        conn.sendCommand(Connector.CMD_ENABLEBILLTYPES, data);
    }

    public final void secure() throws IOException {
        byte[] data = new byte[]{(byte) 0x00, (byte) 0x00};
        conn.sendCommand(Connector.CMD_SECURE, data);
    }


    public final byte getActiveCountry() throws IOException {
        try {
            final byte[] res = conn.sendCommand2(Connector.CMD_SETTING_REQ, new byte[]{0x01});
            // Returns the third payload byte as the country; a request the device rejects returns
            // 0.
            return res[2];
        } catch (WrongCommandException ex) {
            return 0;
        }
    }

    public final boolean setActiveCountry(byte country) throws IOException {
        try {
            conn.sendCommand2((byte) 0xcb, new byte[]{0x01, country});
            return true;
        } catch (WrongCommandException ex) {
            return false;
        }
    }

    public final Note[] getNotes(byte country) throws IOException {
        try {
            final byte[] res = conn.sendCommand2(Connector.CMD_SETTING_REQ, new byte[]{0x03, country});
            final List<Note> notes = new LinkedList<Note>();
            // The payload is read as four-byte records from offset 2: id, country, nominal and a
            // power-of-ten exponent, so nominal 5 with exponent 2 gives 500. Records with a zero
            // id, country or nominal are skipped.
            for (int i = 0; i < res.length / 4; i++) {
                int id = BU.c(res[i * 4 + 2]);
                int cn = BU.c(res[i * 4 + 3]);
                int nm = BU.c(res[i * 4 + 4]);
                if (id > 0 && cn > 0 && nm > 0) {
                    notes.add(new Note(id, cn, (int) (nm * Math.pow(10, BU.c(res[i * 4 + 5])))));
                }
            }
            return notes.toArray(new Note[notes.size()]);
        } catch (WrongCommandException ex) {
            return null;
        }
    }

    public final byte[] getSupportCountries() throws IOException {
        try {
            final byte[] res = conn.sendCommand2(Connector.CMD_SETTING_REQ, new byte[]{0x02});
            // The first two payload bytes are dropped and the rest are country codes; a rejected
            // request gives an empty array.
            final byte[] r = new byte[res.length - 2];
            System.arraycopy(res, 2, r, 0, r.length);
            return r;
        } catch (WrongCommandException ex) {
            return new byte[0];
        }
    }

    /**
     * Caches currency-to-country lookups for getCountryId, including misses stored as 0.
     */
    private final Map<String, Byte> map = new HashMap<>();

    public String getCurrency(byte countryId) {
        try {
            // The key uses two lowercase hex digits of the byte, so RUB (0x27) looks up
            // "country.27" and EUR (0xe0) looks up "country.e0"; a missing key gives "UNK".
            return bundle.getString("country." + String.format("%02x", countryId));
        } catch (MissingResourceException ex) {
            return "UNK";
        }

    }

    public byte getCountryId(String curr) {
        Byte b = map.get(curr);
        if (b == null) {
            try {
                // The bundle value is parsed as hex, so "27" gives 0x27; a missing entry yields 0,
                // which is cached like any other result.
                b = BU.c(Integer.parseInt(bundle.getString("curr." + curr), 16));
            } catch (MissingResourceException ex) {
                b = 0;
            }
            map.put(curr, b);
        }
        return b;
    }

    public String getCurrencies(byte[] countries) {
        final StringBuilder sb = new StringBuilder();
        // Joins currency names with commas in input order; an empty array gives an empty string.
        for (int i = 0; i < countries.length; i++) {
            byte b = countries[i];
            if (i != 0) sb.append(",");
            sb.append(getCurrency(b));
        }
        return sb.toString();
    }

    public Connector getConnector() {
        return conn;
    }
}
