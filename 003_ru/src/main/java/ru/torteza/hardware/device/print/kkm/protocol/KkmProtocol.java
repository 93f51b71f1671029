/*
 * Drives a fiscal cash register over a serial port. Each operation builds a list of byte fields
 * and hands it, with a numeric command code, to the KkmProtocol2 session built on the same port.
 * Every reply goes through handleResponse, which expects at least four header fields, stores the
 * status byte, notifies the listeners and returns the device error code. Most operations return
 * that code, with 0 meaning success, and payload values are read from field 4 onward. detectType
 * probes the port with each serial setting in turn, opening and closing it for every attempt.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayConcat;

public final class KkmProtocol implements SerialDevice {
    /**
     * The session is built on this same port, and open, close and detectType act on it directly.
     */
    private SerialPort port;

	private KkmProtocol2 session;

    /**
     * The TRUE entry holds the single 9600-baud setting and the FALSE entry holds the six other
     * rates. Every setting uses 8 data bits, 1 stop bit and no parity.
     */
    private Map<Boolean, SerialParams[]> baudRates;

    /**
     * Holds the status byte of the latest reply, taken from characters 2 and 3 of field 2.
     * printLines also resets it to 0 when it is given null.
     */
    private int status;

    /**
     * Because this is a HashSet, adding the same listener twice keeps only one entry, and the
     * order in which listeners are notified is not defined.
     */
    private Set<ResponseListener> listeners;

    public KkmProtocol(SerialPort port, String password) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        // The password is only passed on to the session; this class never reads it again.
        this.session = new KkmProtocol2(port, password);
        this.baudRates = new HashMap<>();
        this.baudRates.put(Boolean.TRUE, new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)});
        this.baudRates.put(Boolean.FALSE, new SerialParams[]{new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)});
        this.listeners = new HashSet<>();
    }

    public final void addListener(ResponseListener listener) {
        this.listeners.add(listener);
    }

    private int getStatus() {
        return this.status;
    }

    public final int cancelCheck() throws IOException {
        return handleResponse(this.session.sendCommand(1, null, true, null));
    }

    public final int openShift() throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(KkmFormat.toCp866Bytes("Открытие смены", 255));
        return handleResponse(this.session.sendCommand(2, fields, true, null));
    }

    public final PaymentInstrument readReceiptItem(int id) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(String.format("%02X", Integer.valueOf(id)).getBytes());
        fields = this.session.sendCommand(75, fields, false, null);
        int result;
        // Returns null both on a device error and on a reply with fewer than 11 fields, because
        // payload fields 4 through 10 are read below.
        if ((result = handleResponse(fields)) != 0 || fields.size() < 11) {
            return null;
        }
        PaymentInstrument paymentInstrument;
        (paymentInstrument = new PaymentInstrument()).setId((int) KkmProtocol2.hexToLong(new String(fields.get(4))));
        paymentInstrument.setName(KkmFormat.fromCp866(fields.get(5)));
        paymentInstrument.setTwoLines((int) KkmProtocol2.hexToLong(new String(fields.get(6))));
        paymentInstrument.setChange((int) KkmProtocol2.hexToLong(new String(fields.get(7))));
        paymentInstrument.setCurrency((int) KkmProtocol2.hexToLong(new String(fields.get(8))));
        paymentInstrument.setMask((int) KkmProtocol2.hexToLong(new String(fields.get(9))));
        try {
            // The rate text is multiplied by 100 and the result is truncated, so "1.50" becomes
            // 150. Text that cannot be parsed falls back to 100, which is a rate of 1.00.
            paymentInstrument.setCourse((int) (Double.parseDouble(KkmFormat.fromCp866(fields.get(10))) * 100.0d));
            return paymentInstrument;
        } catch (NumberFormatException e) {
            paymentInstrument.setCourse(100);
            return paymentInstrument;
        }
    }

    public final int printReceiptItem(PaymentInstrument pi) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(String.format("%02X", Integer.valueOf(pi.getId())).getBytes());
        fields.add(KkmFormat.toCp866Bytes(pi.getName(), 19));
        fields.add(String.format("%02X", Integer.valueOf(pi.getTwoLines())).getBytes());
        fields.add(String.format("%02X", Integer.valueOf(pi.getChange())).getBytes());
        fields.add(String.format("%02X", Integer.valueOf(pi.getCurrency())).getBytes());
        fields.add(String.format("%02X", Integer.valueOf(pi.getMask())).getBytes());
        // Sends the course value, which readReceiptItem keeps in hundredths, through formatAmount.
        fields.add(KkmFormat.formatAmount(pi.getCourse()));
        return handleResponse(this.session.sendCommand(74, fields, false, Integer.valueOf(3000)));
    }

    public final Map<Integer, String> readSections() throws IOException {
        List<byte[]> fields = this.session.sendCommand(97, null, false, null);
        if (handleResponse(fields) != 0) {
            return null;
        }
        Map<Integer, String> sections = null;
        // Only an even field count is decoded. An odd count leaves sections null, so the caller
        // gets null here just as it does for a device error.
        if (fields.size() % 2 == 0) {
            sections = new HashMap<>();
            // Id and name pairs follow the four header fields. With 8 fields, (8 - 4) / 2 = 2
            // pairs are read, from indexes 4/5 and 6/7.
            for (int i = 0; i < (fields.size() - 4) / 2; i++) {
                int id = (int) KkmProtocol2.hexToLong(new String(fields.get(4 + (i << 1))));
                String name;
                try {
                    name = new String(fields.get(5 + (i << 1)), "866");
                } catch (UnsupportedEncodingException e) {
                    name = "undef";
                }
                // If an id repeats, the later name replaces the earlier one.
                sections.put(id, name);
            }
        }
        return sections;
    }

    public final int writeSections(Map<Integer, String> sections) throws IOException {
        // An empty map is rejected before anything is sent, and a null map fails on the isEmpty
        // call.
        if (sections.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в списке отделов");
        }
        List<byte[]> fields = new LinkedList<>();
        // Fields alternate id then name, in the map's iteration order. The %02X format pads ids to
        // two digits, so 26 becomes "1A", while values above 255 take three or more digits.
        for (Integer key : sections.keySet()) {
            fields.add(String.format("%02X", key).getBytes());
            fields.add(sections.get(key).getBytes("866"));
        }
        return handleResponse(this.session.sendCommand(96, fields, false, Integer.valueOf(3000)));
    }

    public final Resources readResources() throws IOException {
        List<byte[]> fields = this.session.sendCommand(3, null, true, null);
        int result = handleResponse(fields);
        Resources resources = new Resources();
        // The error code is stored even when it is nonzero. The three counters are parsed only
        // when it is 0 and otherwise keep their defaults.
        resources.error = result;
        if (result == 0) {
            resources.setRegistrationRest((int) KkmProtocol2.hexToLong(new String(fields.get(4))));
            resources.setZReportRest((int) KkmProtocol2.hexToLong(new String(fields.get(5))));
            resources.setZReportLastNumber((int) KkmProtocol2.hexToLong(new String(fields.get(6))));
        }
        return resources;
    }

    public final Documents readDocuments() throws IOException {
        int result;
        List<byte[]> fields;
        // Unlike most commands here, a nonzero error code throws instead of being returned.
        if ((result = handleResponse(fields = this.session.sendCommand(53, null, false, null))) != 0) {
            throw new IOException("Ошибка при выполнении запроса: err=" + result);
        }
        Documents documents;
        (documents = new Documents()).setDocNo((int) KkmProtocol2.hexToLong(new String(fields.get(4))));
        documents.setCheckNo((int) KkmProtocol2.hexToLong(new String(fields.get(5))));
        return documents;
    }

    public final int closeDocument() throws IOException {
        // Sends the same command code as readDocuments, but ignores the payload and returns only
        // the error code.
        return handleResponse(this.session.sendCommand(53, null, false, Integer.valueOf(2000)));
    }

    private String readVersion() throws IOException {
        int result;
        List<byte[]> fields;
        if ((result = handleResponse(fields = this.session.sendCommand(150, null, false, null))) != 0) {
            throw new IOException("Ошибка при выполнении запроса: err=" + result);
        }
        // Decodes with the platform default charset, unlike readInformation, which uses code page
        // 866.
        return new String(fields.get(4)).trim();
    }

    public final DeviceInformation readInformation() throws IOException {
        int result;
        List<byte[]> fields;
        if ((result = handleResponse(fields = this.session.sendCommand(151, null, false, null))) != 0) {
            throw new IOException("Ошибка при выполнении запроса: err=" + result);
        }
        DeviceInformation deviceInformation;
        (deviceInformation = new DeviceInformation()).setModel(new String(fields.get(4), "866").trim());
        deviceInformation.setSoftware(new String(fields.get(5), "866").trim());
        deviceInformation.setKkmSerial(new String(fields.get(6), "866").trim());
        deviceInformation.setRegistrationNumber(new String(fields.get(7), "866").trim());
        deviceInformation.setInn(new String(fields.get(8), "866").trim());
        deviceInformation.setMemSerial(new String(fields.get(9), "866").trim());
        return deviceInformation;
    }


    public final int cashOperation(byte type) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(String.format("%02X", Byte.valueOf(type)).getBytes());
        fields.add(KkmFormat.toCp866Bytes("acme-kiosk|01", 14));
        // The empty fields are still sent, so the fields after them keep their positions in the
        // command.
        fields.add("".getBytes());
        fields.add("".getBytes());
        fields.add("01".getBytes());
        fields.add("".getBytes());
        return handleResponse(this.session.sendCommand(16, fields, true, null));
    }

    public final int sellItem(String name, int code, int sum, int count, byte section) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(KkmFormat.toCp866Bytes(name, 40));
        fields.add(Integer.toString(code).getBytes());
        fields.add(KkmFormat.formatAmount(sum));
        // the quantity is always sent as 1.000, count is not used
        int quantity = 1000;
        // DecimalFormat() follows the default locale, which may use a comma, so the separator is
        // forced to '.' and grouping is turned off. The value 1000 / 1000.0 = 1.0 is then sent as
        // "1.00".
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        decimalFormat.setGroupingUsed(false);
        fields.add(decimalFormat.format(quantity / 1000.0d).getBytes());
        fields.add("   ".getBytes());
        // The section uses the same unsigned hex form as other byte arguments, so -1 is sent as
        // "FF".
        fields.add(String.format("%02X", Byte.valueOf(section)).getBytes());
        fields.add("".getBytes());
        return handleResponse(this.session.sendCommand(17, fields, false, null));
    }

    public final int closeReceipt() throws IOException {
        return handleResponse(this.session.sendCommand(18, null, false, null));
    }

    public final int addPayment(byte type, int sum, String name) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(String.format("%02X", Byte.valueOf(type)).getBytes());
        fields.add(KkmFormat.formatAmount(sum));
        fields.add(KkmFormat.toCp866Bytes(name, 40));
        return handleResponse(this.session.sendCommand(19, fields, false, null));
    }

    public final int finishDocument() throws IOException {
        return handleResponse(this.session.sendCommand(20, null, false, Integer.valueOf(5000)));
    }

    public final int printSummary() throws IOException {
        return handleResponse(this.session.sendCommand(23, null, true, null));
    }

    public final int printText(String str) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(KkmFormat.toCp866Bytes(str, 255));
        return handleResponse(this.session.sendCommand(28, fields, false, null));
    }

    private int feedPaper() throws IOException {
        return handleResponse(this.session.sendCommand(112, null, false, null));
    }

    public final int printXReport() throws IOException {
        return handleResponse(this.session.sendCommand(80, null, true, null));
    }

    public final int setCashier(String str) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(KkmFormat.toCp866Bytes(str, 40));
        return handleResponse(this.session.sendCommand(81, fields, false, null));
    }

    private int printLines(String[] strs) throws IOException {
        if (strs == null) {
            // A null array sends nothing, clears the status and returns 0 as if the command had
            // succeeded.
            return this.status = 0;
        }
        List<byte[]> fields = new LinkedList<>();
        for (String str : strs) {
            // Each string becomes its own field, passed to toCp866Bytes with a length argument of
            // 40.
            fields.add(KkmFormat.toCp866Bytes(str, 40));
        }
        return handleResponse(this.session.sendCommand(86, fields, false, null));
    }

    public final int printZReport() throws IOException {
        return handleResponse(this.session.sendCommand(82, null, false, null));
    }

    public final int cutPaper() throws IOException {
        return handleResponse(this.session.sendCommand(48, null, true, Integer.valueOf(10000)));
    }

    public final int printDuplicate() throws IOException {
        return handleResponse(this.session.sendCommand(49, null, true, Integer.valueOf(10000)));
    }

    public final short[] readPrinterParams() throws IOException {
        List<byte[]> fields = this.session.sendCommand(77, null, true, null);
        int result;
        if ((result = handleResponse(fields)) != 0) {
            throw new IOException("Ошибка при получении информации: " + result);
        }
        // Reads three values from fields 4, 5 and 6, each narrowed to a short. A value above 32767
        // wraps around, so 0xFFFF becomes -1.
        short param1 = (short) ((int) KkmProtocol2.hexToLong(new String(fields.get(4))));
        short param2 = (short) ((int) KkmProtocol2.hexToLong(new String(fields.get(5))));
        return new short[]{param1, param2, (short) ((int) KkmProtocol2.hexToLong(new String(fields.get(6))))};
    }

    public final int writePrinterParams(short param1, short param2, short interval) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(KkmFormat.toLittleEndianHex(param1));
        fields.add(KkmFormat.toLittleEndianHex(param2));
        fields.add(KkmFormat.toLittleEndianHex(interval));
        return handleResponse(this.session.sendCommand(76, fields, false, Integer.valueOf(5000)));
    }

    public final int stopPrinting() throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add("00".getBytes());
        // Uses the same command code as printDuplicate, but adds a single "00" field.
        return handleResponse(this.session.sendCommand(49, fields, true, Integer.valueOf(10000)));
    }

    public final int printReportByNumber(short reportNumber) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(KkmFormat.toLittleEndianHex(reportNumber));
        return handleResponse(this.session.sendCommand(124, fields, false, Integer.valueOf(10000)));
    }

    public final int setFunctions(short presenterFunction, short printFunction, short commandStatus) throws IOException {
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(String.format("%02X", Short.valueOf(presenterFunction)).getBytes());
        fields.add(String.format("%02X", Short.valueOf(printFunction)).getBytes());
        fields.add(String.format("%02X", Short.valueOf(commandStatus)).getBytes());
        return handleResponse(this.session.sendCommand(111, fields, false, null));
    }

    public final int requestReportByDate(Date start, Date end, int type) throws IOException {
        if (start == null || end == null) {
            // Returns -1 without sending anything. That value cannot clash with device codes,
            // which are parsed from two hex digits and so range from 0 to 255.
            return -1;
        }
        // Each date is sent as six digits: day, month and two-digit year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyy");
        List<byte[]> fields;
        (fields = new LinkedList<>()).add(String.format("%02X", Integer.valueOf(type)).getBytes());
        fields.add(simpleDateFormat.format(start).getBytes());
        fields.add(simpleDateFormat.format(end).getBytes());
        fields.add("00".getBytes());
        return handleResponse(this.session.sendCommand(136, fields, true, null));
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // The preferred 9600 setting comes first, followed by the six other rates, seven settings
        // in all.
        return ArrayConcat.concatenate(new SerialParams[][]{this.baudRates.get(Boolean.TRUE), this.baudRates.get(Boolean.FALSE)});
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        // The retry count stays at 2 on the shared session after detection finishes.
        this.session.setRetries(2);
        // The preferred flag picks which group of settings to try, and only that group is probed.
        for (SerialParams serialParams : this.baudRates.get(preferred)) {
            try {
                this.port.putParams(serialParams);
                open();
                readInformation();
                // Returns null on the first reply that succeeds. Only an IOException moves on to
                // the next setting, so an IllegalArgumentException from a malformed reply
                // propagates.
                return null;
            } catch (IOException e) {
                // no answer with these parameters, try the next set
            } finally {
                // The port is closed after every attempt, including a successful one, so the
                // caller must call open() again before sending commands.
                close();
            }
        }
        // Thrown only after every setting in the chosen group has failed.
        throw new NoSuchDeviceException("Устройство на порте " + this.port.getName() + " не является " + DeviceType.IskraKkm);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.IskraKkm;
    }

    @Override
    public final void open() throws IOException {
        this.port.open();
    }

    @Override
    public final void close() {
        this.port.close();
    }

    /**
     * Requires at least four fields, and field 2 must hold at least four characters.
     */
    private int handleResponse(List<byte[]> fields) {
        if (fields == null) {
            throw new IllegalArgumentException("Нуждаюсь в списке полей ответа");
        } else if (fields.size() < 4) {
            throw new IllegalArgumentException("Минимально должно быть 4 поля");
        } else {
            // Field 2 "0A03" gives a status of 3 here and an error code of 10 on return.
            this.status = Integer.parseInt(new String(fields.get(2), 2, 2), 16);
            // Every listener is notified, even when the reply carries a device error, before the
            // error code is returned.
            for (ResponseListener listener : this.listeners) {
                listener.onResponse((int) KkmProtocol2.hexToLong(new String(fields.get(0))), (int) KkmProtocol2.hexToLong(new String(fields.get(1))), KkmProtocol2.hexToBytes(new String(fields.get(3))));
            }
            return Integer.parseInt(new String(fields.get(2), 0, 2), 16);
        }
    }

    public final SerialPort getPort() {
        return this.port;
    }

    private KkmProtocol2 getSession() {
        return this.session;
    }
}
