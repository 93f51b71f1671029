/*
 * Wraps one serial bill-validator link: every command goes through the Connector built in the
 * constructor, which must be opened with open() before any command and released with close(). Each
 * request method sends a single command byte, sometimes with a payload, and turns the reply bytes
 * into a Status, an Info, a string, a byte array or Note objects. Methods that use exchange catch
 * WrongCommandException and return a fallback value instead. Country bytes and currency names are
 * mapped both ways through a resource bundle, with name lookups cached in map.
 */
package ru.torteza.hardware.bvr.id003;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Api {



    /**
     * Plain byte country codes; (byte) 0xE0 is negative (-32), so compare these with bytes
     * returned by getActiveCountry, not with unsigned ints.
     */
    public static final byte EUR = (byte) 0xE0;
    public static final byte RUB = 0x27;
    public static final byte USD = 0x01;

    // Identification - Страны
    private static final ResourceBundle bundle = ResourceBundle.getBundle(Api.class.getPackage().getName() + ".resource");
    private Connector conn;
    private SerialPort port;
    private Logger log;
    /**
     * Lazy cache for getCountryId; names missing from the bundle are stored as 0, so each name
     * goes to the bundle at most once.
     */
    private final Map<String,Byte> map = new HashMap<String, Byte>();

    /**
     * The Connector is created here but not opened; nothing touches the port until open().
     */
    public Api(SerialPort port, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("Port is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }

        this.port = port;
        this.log = log;
        this.conn = new Connector(port, log);
    }

    /**
     * Adapts a log4j logger by taking an slf4j logger with the same name; a null log4j logger
     * fails on getName() before the null check in the main constructor.
     */
    public Api(SerialPort port, org.apache.log4j.Logger log) {
        this(port, org.slf4j.LoggerFactory.getLogger(log.getName()));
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

    // Request Status ( 0x11 )
    public final Status poll() throws IOException {
        // Missing reply bytes default to 0, so a one-byte reply {0x1A} gives Status(26, 0) and an
        // empty reply gives Status(0, 0).
        byte[] data = conn.sendCommand((byte) 0x11);
        return new Status(data.length > 0 ? ByteUtils.toUnsigned(data[0]) : 0, data.length > 1 ? ByteUtils.toUnsigned(data[1]) : 0);
    }

    // Reset ( 0x40 = @ ) - Сброс
    public final void reset() throws IOException {
        byte[] res = conn.sendCommand((byte) 0x40);
        // Only a reply of exactly one byte equal to 0x50 counts as success; any other length or
        // value throws.
        if (res.length == 1 && res[0] == 0x50) {
            return;
        }
        throw new IOException("Wrong answer format");
    }

    // Identification ( 0x88 )
    public final Info identification() throws IOException {
        byte[] data = conn.sendCommand((byte) 0x88);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Bytes become chars by a direct cast, with no charset decoding; anything isPrintable
            // rejects is replaced by '?'.
            char symbol = (char) data[i];
            sb.append(ByteUtils.isPrintable(symbol) ? symbol : '?');
         
        }
        Info info = new Info();
        // Splits on spaces not followed by v or V, so a version token stays with the word before
        // it: "aa(XYZ)-m-s bb V1 cc dd" gives four parts, "aa(XYZ)-m-s", "bb V1", "cc", "dd". Any
        // other part count leaves Info empty.
        String[] parts = sb.toString().split(" (?![Vv])");
        if (parts.length == 4) {
            // Group 1 is taken as the country from inside the parentheses, group 2 as the model
            // text after the closing bracket and an optional dash.
            Matcher matcher = Pattern.compile(".*\\((.*{3})\\)-?(.*)").matcher(parts[0]);
            if (matcher.find()) {
                info.setCountry(matcher.group(1));
                // "m-s" gives model m and stacker s; with no dash or with more than one dash, only
                // the first piece is kept as the model.
                String[] modelParts = matcher.group(2).split("-");
                if (modelParts.length == 2) {
                    info.setModelNo(modelParts[0]);
                    info.setStackerType(modelParts[1]);
                } else {
                    info.setModelNo(modelParts[0]);
                }
            }
            // "bb V1" splits on an optional space plus v/V into "bb" and "1", the interface and
            // software version; any other split leaves both unset.
            String[] interfaceParts = parts[1].split(" ?(v|V)");
            if (interfaceParts.length == 2) {
                info.setInterfaceType(interfaceParts[0]);
                info.setSoftwareVersion(interfaceParts[1]);
            }
            info.setSoftwareBuild(parts[2]);
        }
        return info;
    }

    // Boot Version ( 0x89 ) - Версия программного обеспечения загрузчика
    public final String getBootVersion() throws IOException {
        byte[] data = conn.sendCommand((byte) 0x89);
        String version = "";
        // Starts at index 1, so the first reply byte is dropped; a reply of zero or one byte
        // yields "".
        for (int i = 1; i < data.length; i++) {
            char symbol = (char) data[i];
            version += ByteUtils.isPrintable(symbol) ? symbol : '?';
        }
        return version;
    }

    // Disable ( C3h ) - Выключить
    public final void disable() throws IOException {
        // Disable and enable share command 0xC3 and differ only in the mask byte: 1 here, 0 in
        // enable().
        byte mask = (byte) 0x01;
        conn.sendCommand((byte) 0xc3, new byte[]{mask});
    }

    // Enable ( C3h ) - Включить
    public final void enable() throws IOException {
        byte mask = (byte) 0x00;
        conn.sendCommand((byte) 0xc3, new byte[]{mask});
    }

    // Return ( 0x43 = C ) - Вернуть купюру
    public final void returnCash() throws IOException {
        conn.sendCommand((byte) 0x43);
    }

    // Stack ( 0x41 = A ) - Уложить купюру
    public final void stackCash() throws IOException {
        conn.sendCommand((byte) 0x41);
    }

    // B  Enable Bill Types ( C0h ) - Разрешить тип купюры(маска)
    public final void enableBillTypes() throws IOException {
        // The payload is fixed at two zero bytes; callers cannot choose the mask.
        byte[] data = new byte[]{0x00,0x00};
        conn.sendCommand((byte) 0xC0, data);
    }

    // E  Security ( C1h ) - Настройки
    public final void secure() throws IOException {
        byte[] data = new byte[]{0x00,0x00};
        conn.sendCommand((byte) 0xC1, data);
    }

    // Identification: Country _ Request_Active_Country ( 8Bh )
    public final byte getActiveCountry() throws IOException {
        try {
            // Sub-command 0x01 of 0x8B; the country is read at index 2, so a reply shorter than
            // three bytes throws ArrayIndexOutOfBoundsException instead of returning 0.
            byte[] res = conn.exchange((byte) 0x8B, new byte[]{0x01});
            // (1) Data length (including length) (2) Status (3) Country
            return res[2];
        } catch (WrongCommandException ex) {
            return 0;
        }
    }

    // Identification: Country _ Set_Active_Country ( CBh )
    public final boolean setActiveCountry(byte country) throws IOException {
        try {
            // True means only that no WrongCommandException was raised; the reply is not
            // inspected.
            conn.exchange((byte) 0xCB, new byte[]{0x01, country});
            return true;

        } catch (WrongCommandException ex) {
            return false;
        }
    }

    // Identification: Country _ Request_Note_Classes ( 8Bh )
    // Возвращает список пар {Класс, Количество колонок, Номинал, Степень}
    public final Note[] getNotes(byte country) throws IOException {
        try {
            byte[] res = conn.exchange((byte) 0x8B, new byte[]{0x03, country});
            // (1) Data length (including length) (2) Status (3) Country (4) Note class
            // (5-?) Note column count (?-?) Note value (?-?) Exponent
            // 5.2 byte:Note Class
            // 5.3 byte:The number of columns storing note values
            // 5.4 byte:The mantissa of the note value
            // 5.5 byte:The exponent of the note value
            List<Note> notes = new LinkedList<Note>();
            // Walks 4-byte records starting at offset 2: record i is bytes 4i+2..4i+5 (class,
            // columns, mantissa, exponent). Example: {1, 2, 5, 2} gives Note(1, 2, 5·10² = 500).
            // Records with a zero class, count or mantissa are skipped.
            for (int i = 0; i < res.length / 4; i++) {
                int  noteId = ByteUtils.toUnsigned(res[i*4+ 2]);
                int count = ByteUtils.toUnsigned(res[i * 4 + 3]);
                int nominal = ByteUtils.toUnsigned(res[i * 4 + 4]);
                if (noteId > 0 && count > 0 && nominal > 0)
                    notes.add(new Note(noteId, count, (int)(nominal * Math.pow(10, ByteUtils.toUnsigned(res[i * 4 + 5])))));
            }
            return notes.toArray(new Note[notes.size()]);
        } catch (WrongCommandException ex) {
            // Returns null here, while getSupportCountries returns an empty array, so callers must
            // check for null.
            return null;
        }
    }

    public final byte[] getSupportCountries() throws IOException {
        try {
            byte[] res = conn.exchange((byte) 0x8B, new byte[]{0x02});
            // Copies everything after the first two bytes; a reply shorter than two bytes gives a
            // negative size and throws NegativeArraySizeException.
            byte[] countries = new byte[res.length-2];
            // (1) Data length (including length) (2) Status (3) Country
            System.arraycopy(res, 2, countries, 0, countries.length);
            return countries;
        } catch (WrongCommandException ex) {
            return new byte[0];
        }
    }

    public String getCurrency(byte c) {
        try {
            // The key is "country." plus two lowercase hex digits; Formatter prints negative bytes
            // as unsigned, so (byte) 0xE0 looks up "country.e0" and 0x27 looks up "country.27".
            // Missing keys give "UNK".
            return bundle.getString("country."+String.format("%02x", c));
        } catch (MissingResourceException ex) {
            return "UNK";
        }
    }

    public byte getCountryId(String curr) {
        Byte id = map.get(curr);
        if (id == null) {
        try {
            // The bundle value is parsed as hex and narrowed to a byte; a value that is not hex
            // throws NumberFormatException and nothing is cached.
            id = ByteUtils.toByte(Integer.parseInt(bundle.getString("curr."+curr), 16));
        } catch (MissingResourceException ex) {
            id = 0;
        }
        map.put(curr,id);
        }
        return id;
    }

    public String getCurrencies(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Comma-joined with no spaces, in array order; an empty array gives "".
        for (int i=0;i<bytes.length;i++) {
            byte c = bytes[i];
            if (i!=0)
                sb.append(",");
            sb.append(getCurrency(c));
        }
        return sb.toString();    
    }

    /**
     * Gives callers the same Connector the methods above use, so direct commands share its open
     * state.
     */
    public Connector getConnector() {
        return conn;
    }
    
}
