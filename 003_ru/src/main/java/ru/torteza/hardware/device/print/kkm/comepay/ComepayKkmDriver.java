/*
 * Drives a Comepay fiscal cash register over a serial port by sending numbered commands through a
 * FrameProtocol and reading byte replies whose first byte is a status code, with 0 treated as
 * success. The constructor binds one FrameProtocol to the given port and fixes a single 9600 baud,
 * 8 data bits, 1 stop bit, no parity setting. detectType probes the device with it by opening the
 * port, reading status and closing it. The other methods each pack a payload, send one command and
 * return the status byte or a Result. readZReport chains many such commands, then reads a stored
 * document in blocks and the journal lines, returning null on any failure.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.KkmUtils;
import ru.torteza.hardware.device.print.kkm.comepay.report.ZReportParts;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.hardware.utils.TextUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * All command methods share the one transport built over the given port, so replies depend on that
 * port's current open state and parameters.
 */
public final class ComepayKkmDriver implements SerialDevice {

    private final SerialPort port;
    private final FrameProtocol transport;
    /**
     * detectType tries each entry in order, so adding entries here adds further speeds to probe.
     */
    private final SerialParams[] portParams;
    private static final int RESERVED_ONE = 0x00;
    private static final int RESERVED_TWO = 0x00;

    private final Logger logger;

    /**
     * Masks the first reply byte to 0..255, so a reply byte of 0xF0 gives 240 rather than -16; an
     * empty reply would throw ArrayIndexOutOfBoundsException.
     */
    private static int getStatusCode(byte[] data) {
        return data[0] & 0xff;
    }


    public ComepayKkmDriver(SerialPort port) {
        this.port = port;
        transport = new FrameProtocol(port);
        portParams = new SerialParams[]{
                new SerialParams(9600, DataBits.Eight,
                        StopBits.One, Parity.None)
        };
        logger = Logger.getLogger("print");
    }

    /**
     * When ensureExists is false nothing is sent and the method goes straight to the throw;
     * otherwise a failed attempt falls through to the next parameter set.
     */
    @Override
    public DeviceType detectType(boolean ensureExists) throws NoSuchDeviceException {
        if (ensureExists) {
            // The retry count stays set on the transport after detection and affects every later
            // command.
            transport.setRetryCount(3);
            for (SerialParams portParam : portParams) {
                try {
                    port.putParams(portParam);
                    open();
                    readStatus();
                    // The finally block still closes the port before this return, so a successful
                    // probe leaves the port closed.
                    return null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    close();
                }
            }
        }
        // Reached when ensureExists is false or every parameter set failed with an IOException.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + DeviceType.ComepayKkm);
    }

    @Override
    public void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    public SerialPort getPort() {
        return port;
    }

    @Override
    public SerialParams[] getSerialParams() {
        return portParams;
    }

    @Override
    public void close() {
        port.close();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.ComepayKkm;
    }

    /**
     * Sends command 10 with a 5000 timeout; the Result always carries the status, but its data is
     * filled only when the status is 0, so callers must check the status first.
     */
    public Result<ComepayState> readStatus() throws IOException {
        byte[] result = transport.execute(10, null, null, 5000);
        Result<ComepayState> rs = new Result<>(getStatusCode(result));
        if ((result[0] & 0xff) == 0) {
            ComepayState model = new ComepayState();
            model.setLockFlags(result[1]);
            // Java bytes are signed, so these flags count as set only for reply values 1..127;
            // values 0x80..0xFF read as false.
            model.setLockedByPassword(result[2] > 0);
            model.setEklzNearEnd(result[3] > 0);
            model.setSessionTimedOut(result[4] > 0);
            model.setMemoryOver(result[5] > 0);
            // Two bytes little-endian, low byte first: bytes 0x2C and 0x01 give 44 + 256 = 300.
            model.setUsedSession((result[6] & 0xff) + ((result[7] & 0xff) << 8));
            model.setSessionDuration((result[8] & 0xff) + ((result[9] & 0xff) << 8));
            rs.setData(model);
        }
        return rs;
    }

    @SuppressWarnings("unused")
    private int readCode() throws IOException {
        return getStatusCode(transport.execute(25, 0, null, null));
    }

    /**
     * Cuts the title with fitLength to 40, encodes it in cp1251 and prefixes a byte 1 before
     * sending command 23; a missing charset throws UnsupportedEncodingException, which is an
     * IOException.
     */
    public int setTitle(String title) throws IOException {
        title = TextUtils.fitLength(title, 40);
        byte [] raw = title.getBytes("cp1251");


        byte[] d = new byte[1 + raw.length];
        d[0] = 1;
        System.arraycopy(raw, 0, d, 1, raw.length);
        return getStatusCode(transport.execute(23, 0, d, null));


    }

    /**
     * Only the low 8 bits of mode are sent, so 0x105 goes out as 5.
     */
    public int setMode(int mode) throws IOException {
        return getStatusCode(transport.execute(37, 0, new byte[]{(byte) mode}, null));
    }

    /**
     * The calendar starts at the current time, so fields not set here, such as milliseconds, keep
     * their current values; reply byte 4 is not read.
     */
    private Result<Date> readDateTime() throws IOException {
        byte[] data = transport.execute(32, 0, null, null);
        Result<Date> rs = new Result<>(getStatusCode(data));
        Calendar s = new GregorianCalendar();
        if (getStatusCode(data) == 0) {
            s.set(Calendar.SECOND, data[1] & 0xff);
            s.set(Calendar.MINUTE, data[2] & 0xff);
            s.set(Calendar.HOUR_OF_DAY, data[3] & 0xff);
            s.set(Calendar.DAY_OF_MONTH, data[5] & 0xff);
            // The device month is 1-based and Calendar months are 0-based, so a byte of 3 becomes
            // Calendar.MARCH (2).
            s.set(Calendar.MONTH, (data[6] & 0xff) - 1);
            s.set(Calendar.YEAR, data[7] & 0xff);
            rs.setData(s.getTime());
        }
        return rs;
    }

    /**
     * Returns only the status byte of command 64; the rest of the reply is dropped.
     */
    public int getReceiptStatus() throws IOException {
        byte[] res = transport.execute(64, 0, null, 7500);
        return getStatusCode(res);
    }

    public int getPrinterStatus() throws IOException {
        return getStatusCode(transport.execute(65, 0, null, 7500));
    }

    /**
     * Same command 65 as getPrinterStatus but with an empty payload array instead of null.
     */
    public int getPrinterStatusAlt() throws IOException {
        return getStatusCode(transport.execute(65, 0, new byte[]{}, 7500));
    }
    public int getDocumentStatus() throws IOException {
        return getStatusCode(transport.execute(194, 0, new byte[]{}, 7500));
    }

    /**
     * Sends hour, minute and second, each as one byte, with command 33; a null calendar throws
     * before anything is sent.
     */
    private int setClockTime(Calendar date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);
        int second = date.get(Calendar.SECOND);
        return getStatusCode(transport.execute(33, 0, new byte[]{(byte) hour, (byte) minute, (byte) second}, null));
    }

    /**
     * Sends day, 1-based month and two-digit year with command 34: 5 March 2024 goes out as 5, 3,
     * 24.
     */
    private int setClockDate(Calendar date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }
        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH) + 1;
        int year = date.get(Calendar.YEAR) % 100;
        return getStatusCode(transport.execute(34, 0, new byte[]{(byte) day, (byte) month, (byte) year}, null));
    }

    /**
     * Same three-byte day, month, year layout as setClockDate, sent with command 35.
     */
    private int setSystemDate(Calendar date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }
        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH) + 1;
        int year = date.get(Calendar.YEAR) % 100;
        return getStatusCode(transport.execute(35, 0, new byte[]{(byte) day, (byte) month, (byte) year}, null));
    }

    /**
     * Builds a 15-byte header followed by the cp1251 name, cut to 40 characters, and sends it with
     * command 128; a null or empty name becomes "".
     */
    public int registerSale(int type, String name, int price, int count, int section) throws IOException {
        if (name == null || name.isEmpty()) {
            name = "";
        }
        name = TextUtils.fitLength(name, 40);

        byte[] nameBytes = null;
        try {
            nameBytes = name.getBytes("cp1251");
        } catch (Exception ignored) {
        }


        // If encoding failed, nameBytes stays null and only the 15-byte header is sent.
        byte[] data = new byte[15 + (nameBytes == null ? 0 : nameBytes.length)];
        data[0] = (byte) 0xe8; // 232
        data[1] = 3;
        data[2] = 0;
        data[3] = 0;
        data[4] = 0;

        // price, little-endian
        data[5] = (byte) price;
        // Price 12345 (0x3039) fills bytes 5..8 as 0x39, 0x30, 0x00, 0x00.
        data[6] = (byte) (price >> 8);
        data[7] = (byte) (price >> 16);
        // The shift kind makes no difference here, because the cast keeps only the low 8 bits.
        data[8] = (byte) (price >>> 24);

        data[9] = 0;
        data[10] = 1;

        data[11] = 0;
        data[12] = 0;
        data[13] = 0;
        data[14] = 0;

        if (nameBytes != null) {
            System.arraycopy(nameBytes, 0, data, 15, nameBytes.length);
        }

        return getStatusCode(transport.execute(128, 0, data, null));
    }


    /**
     * Packs a 70-byte payload: cash little-endian at offsets 0..3, cashbackcard at 5..8,
     * commission at 26..29, 40 bytes of padded text at 30..69, all other bytes zero; it is sent
     * with command 133 and a 5000 timeout.
     */
    public int recordPayment(int cash, int cashbackcard, int commission) throws IOException {

        byte[] data = new byte[70];
        data[0] = (byte) cash;
        data[1] = (byte) (cash >> 8);
        data[2] = (byte) (cash >> 16);
        data[3] = (byte) (cash >>> 24);

        data[4] = 0;

        data[5] = (byte) cashbackcard;
        data[6] = (byte) (cashbackcard >> 8);
        data[7] = (byte) (cashbackcard >> 16);
        data[8] = (byte) (cashbackcard >>> 24);

        data[9] = 0;
        data[10] = 0;
        data[11] = 0;
        data[12] = 0;

        data[13] = 0;
        data[14] = 0;
        data[15] = 0;
        data[16] = 0;

        data[17] = 0;
        data[18] = 0;
        data[19] = 0;
        data[20] = 0;

        data[21] = 0;
        data[22] = 0;
        data[23] = 0;
        data[24] = 0;

        data[25] = 0;

        data[26] = (byte) commission;
        data[27] = (byte) (commission >> 8);
        data[28] = (byte) (commission >> 16);
        data[29] = (byte) (commission >>> 24);

        String empty = "";
        empty = TextUtils.fitLength(empty,40);
        byte[] emptyBytes = empty.getBytes("cp1251");
        // Copies exactly 40 bytes, so if fitLength produced fewer than 40 cp1251 bytes, arraycopy
        // would throw IndexOutOfBoundsException.
        System.arraycopy(emptyBytes, 0, data, 30, 40);

        return getStatusCode(transport.execute(133, 0, data, 5000));

    }


    /**
     * Sends command 136 with no payload and returns its status byte.
     */
    public int closeDocument() throws IOException {
        return getStatusCode(transport.execute(136, 0, null, null));
    }

    /**
     * Sends command 141 with an empty payload and a 2000 timeout.
     */
    public int printLastDocument(int docType) throws IOException {

        byte[] res = transport.execute(141, 0, new byte[]{}, 2000);
        return getStatusCode(res);
    }

    /**
     * Prefixes the cp1251 value, cut to 40 characters, with byte 0xFF, logs the payload as a hex
     * dump and sends it with command 193.
     */
    public int printAttribute(int reg, String value) throws IOException {
        byte[] valueBytes = TextUtils.fitLength(value, 40).getBytes("cp1251");
        byte[] data = new byte[1 + valueBytes.length];

        data[0] = (byte) 0xff;
        System.arraycopy(valueBytes, 0, data, 1, valueBytes.length);

        logger.debug("printAttribute data: " + ByteUtils2.dump(data));

        return getStatusCode(transport.execute(193, 0, data, null));
    }

    /**
     * Parses the reply to command 252: bytes 1..20 hold the cp1251 device name, bytes 21..22 the
     * software version and bytes 23..24 the hardware version.
     */
    public Result<ComepayType> readDeviceInfo() throws IOException {
        byte[] info = transport.execute(252, null, null, null);
        Result<ComepayType> result = new Result<>(getStatusCode(info));
        if (getStatusCode(info) == 0) {
            ComepayType model = new ComepayType();

            // The bytes are signed, so 2 and 5 give "2.5", but a byte above 127 would print as a
            // negative number.
            model.setSoftwareVersion(Integer.toString(info[21]) + "." + Integer.toString(info[22]));
            model.setHardwareVersion(Integer.toString(info[23]) + "." + Integer.toString(info[24]));

            try {
                model.setDeviceName(new String(info, 1, 20, "cp1251").trim());
            } catch (UnsupportedEncodingException ex) {
                model.setDeviceName("undefined");
            }
            result.setData(model);
        }
        return result;
    }


    /**
     * Returns -1 without sending anything when either date is null; otherwise sends 7 bytes: type,
     * start day, month and two-digit year, then the same for the end date.
     */
    public int printFiscalReport(Date from, Date to, int type) throws IOException {
        if (from == null || to == null) {
            return -1;
        }

        Calendar start = new GregorianCalendar();
        start.setTime(from);
        int startDay = start.get(Calendar.DAY_OF_MONTH);
        int startMonth = start.get(Calendar.MONTH) + 1;
        int startYear = start.get(Calendar.YEAR) % 100;

        Calendar end = new GregorianCalendar();
        end.setTime(to);
        int endDay = end.get(Calendar.DAY_OF_MONTH);
        int endMonth = end.get(Calendar.MONTH) + 1;
        int endYear = end.get(Calendar.YEAR) % 100;


        byte[] data = new byte[]{(byte) type, (byte) startDay, (byte) startMonth, (byte) startYear, (byte) endDay, (byte) endMonth, (byte) endYear};
        return getStatusCode(transport.execute(102, 0, data, null));
    }

    /**
     * Fetches blocks 0..6 of one stored document with command 200 and joins them after dropping
     * each block's status byte. The number goes out as two bytes, low byte first, so numbers above
     * 65535 lose their upper bits.
     */
    private byte[] readDocumentData(int number) throws IOException {

        ByteArrayOutputStream data = new ByteArrayOutputStream();


        for (int i = 0; i < 7; ++i) {
            byte[] b = transport.execute(200, 0, new byte[]{(byte) number, (byte) (number >> 8), (byte) i}, null);

            logger.info(ByteUtils2.dump(b));

            // Any nonzero status aborts the whole read, so a partial document is never returned.
            if (b[0] == (byte) 0) {
                // the last block carries 18 trailing bytes that are not part of the document
                if (i != 6)
                    data.write(b, 1, b.length - 1);
                else
                    data.write(b, 1, b.length - 19);
            } else {
                throw new IOException("Result not 0");
            }
        }

        return data.toByteArray();
    }
    
    
    /**
     * Reads journal text lines. The first request is command 163 wrapped in command 196, with the
     * number sent high byte first, the opposite order to readDocumentData; each further line is
     * fetched with command 197.
     */
    private List<String> readEklzLines(int number) throws IOException {
        List<String> lines = new LinkedList<>();
        byte[] b = transport.execute(196, 0, new byte[]{(byte) 163, (byte) (number >> 8), (byte) number}, null);

        logger.info(ByteUtils2.dump(b));

        // The loop ends on a nonzero status or when byte 2 is anything other than 0x80 or 0x00;
        // byte 1 is never inspected.
        while (b[0] == (byte) 0) {
            boolean continued = b[2] == (byte) 0x80;
            if (!continued && b[2] != (byte) 0x00) {
                break;
            }

            byte[] t = new byte[b.length - 3];
            System.arraycopy(b, 3, t, 0, b.length - 3);
	    // Text starts at reply byte 3 and is decoded as cp866, unlike the cp1251 used elsewhere in
	    // this class.
	    lines.add(new String(t, "cp866").trim());

            b = transport.execute(197, 0, new byte[0], null);

            logger.info(ByteUtils2.dump(b));
        }

        return lines;
    }
    
    /**
     * Sends a fixed chain of commands in order, checks each status and strips the status byte from
     * every reply before parsing it. Any Throwable, including a bad status or a too-short reply,
     * is logged and turns into a null return.
     */
    public ZReportInfo readZReport() {
        try {
            ZReportInfo rep = new ZReportInfo();

            rep.setKkmId("comepay");
            rep.setAttributes(new HashMap<String, String>());

            logger.info("Start read ZReport data");

            byte[] b = transport.execute(173, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("" + ComepayUtils.errorMessage(b[0]));
            }

            byte[] data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);

            // Keeps hex characters 28 to 37 of the payload's hex text.
            rep.getAttributes().put("", KkmUtils.sanitize(ByteUtils.toHexString(data).substring(28, 38)));


            // Command 173 is sent a second time, and its new reply is read at a different hex
            // range.
            b = transport.execute(173, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("" + ComepayUtils.errorMessage(b[0]));
            }

            data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);

            rep.getAttributes().put("", KkmUtils.sanitize(ByteUtils.toHexString(data).substring(20, 28)));

            b = transport.execute(252, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("Device Name: " + ComepayUtils.errorMessage(b[0]));
            }

            data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);

            // The name is the first 20 decoded characters; the serial comes from 4 bytes at
            // payload offset 24.
            rep.getAttributes().put("dev-name", KkmUtils.sanitize(new String(data, "cp1251").substring(0, 20).trim()));
            rep.setKkmSerial(KkmUtils.sanitize(Long.toString(ComepayUtils.readUInt(data, 24, 4))));

            b = transport.execute(201, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("" + ComepayUtils.errorMessage(b[0]));
            }

            data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);

            // This document value is replaced further down by the result of command 174.
            rep.setDoc(ComepayUtils.readUInt(data, 0, 4));

            b = transport.execute(201, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("Необ. Итог: " + ComepayUtils.errorMessage(b[0]));
            }

            data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);

            // Reads 8 bytes from the start of the payload as one unsigned number.
            rep.getAttributes().put("", KkmUtils.sanitize(Long.toString(ComepayUtils.readUInt(data, 0, 8))));

            b = transport.execute(201, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("" + ComepayUtils.errorMessage(b[0]));
            }

            data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);

            rep.getAttributes().put("", KkmUtils.sanitize(new StringBuilder().append(new String(data, "cp1251").trim()).toString()));

            b = transport.execute(201, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("" + ComepayUtils.errorMessage(b[0]));
            }

            data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);

            rep.getAttributes().put("", KkmUtils.sanitize(new String(data, "cp1251").trim()));

            // Command 31 supplies the owner text, decoded as cp1251 and trimmed.
            b = transport.execute(31, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("Owner: " + ComepayUtils.errorMessage(b[0]));
            }

            data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);

            rep.getAttributes().put("owner", KkmUtils.sanitize(new String(data, "cp1251").trim()));

            // Command 82 supplies an 8-byte value stored under "rest".
            b = transport.execute(82, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("Kass rest: " + ComepayUtils.errorMessage(b[0]));
            }

            data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);

            rep.getAttributes().put("rest", KkmUtils.sanitize(Long.toString(ComepayUtils.readUInt(data, 0, 8))));





            b = transport.execute(174, 0, new byte[]{}, null);
            logger.info(ByteUtils2.dump(b));
            if (b[0] != (byte) 0) {
                throw new Exception("" + ComepayUtils.errorMessage(b[0]));
            }

            data = new byte[b.length - 1];
            System.arraycopy(b, 1, data, 0, b.length - 1);
            // The counter is read as a big-endian 16-bit value and decremented: a counter of 120
            // gives doc 119; the document data below is read for 118 and the journal lines for
            // 119.
            rep.setDoc(ComepayUtils.readUInt16BE(data, 0) - 1L);

            ZReportParts repParts = ZReportParts.parse(readDocumentData((int) rep.getDoc() - 1));
            
            
            // Takes element 1 of the document counts; element 0 of the money sums fills all five
            // sum fields below.
            rep.getAttributes().put("doc-sum", KkmUtils.sanitize(Long.toString(repParts.getReg().getDocCount()[1])));
            rep.getAttributes().put("annul-count", KkmUtils.sanitize(Integer.toString(repParts.getAnnulCount())));
            rep.setCashSum(repParts.getReg().getMoney()[0].getSum());
            rep.setRegSum(repParts.getReg().getMoney()[0].getSum());
            rep.setInkass(repParts.getReg().getMoney()[0].getSum());
            rep.setTotal(repParts.getReg().getMoney()[0].getSum());
            rep.setRevenue(repParts.getReg().getMoney()[0].getSum());
            rep.setDate(repParts.getClosed());
            rep.setSaleCount(repParts.getReg().getOper()[0]);
            
            int index = 0;
            
             // Journal lines are stored under the keys "0", "1", "2" and onward, in the order the
             // device returns them.
             for (String ln : readEklzLines((int) rep.getDoc())) {
                rep.getAttributes().put("" + index, KkmUtils.sanitize(ln));
                index += 1;
            }

            return rep;
        } catch (Throwable e) {
            logger.error(e, e);
        }

        return null;
    }

}
