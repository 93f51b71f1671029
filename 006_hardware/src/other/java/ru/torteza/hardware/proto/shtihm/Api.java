/*
 * Drives a serial device by turning most public methods into a numbered command that is sent
 * through a Connection built on the given SerialPort. Each such method returns either the device's
 * integer result code or a Result holding that code plus fields parsed from the reply. Payloads
 * are built by hand as little-endian byte arrays, and text is length-limited by
 * StringUtils.getStringByLen and then encoded in cp1251. getInfo sends no password and
 * fpReportByDateRange sends one given by the caller; the other commands send the operator or
 * administrator password, both set in the constructor and replaceable through the setters. Cut
 * support and print width are read once from the model number in getInfo's reply, then cached in
 * fields that isCutSupport and getPrintWidth share.
 */
package ru.torteza.hardware.proto.shtihm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ArrayUtils;

public class Api implements SerialDeviceApi {

    private SerialPort serialPort;
    /**
     * Keyed by the preferred flag: true holds 4800 and 9600 baud, false holds five other rates.
     * look(preferred) walks only one group, while getAvailableParameters merges both.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private Connection conn;
    /**
     * Four-byte little-endian password, produced by getPassword, that is sent with operator-level
     * commands such as status, printing and receipt operations.
     */
    private byte[] oPassword;
    /**
     * Four-byte password sent with the date, time, report, register, cash-out, table and font
     * commands.
     */
    private byte[] aPassword;
    private Logger log;

    /**
     * Stays null until requestPrinterAbilities succeeds; it is filled in the same step as
     * printWidth.
     */
    private Boolean cutSupport;
    /**
     * Model numbers whose reply makes isCutSupport return false. Any model not in this list counts
     * as able to cut.
     */
    private List<Integer> cutUnsupportModels;

    /**
     * Null until resolved from the model number. A model missing from printWidthModels gets 40.
     */
    private Integer printWidth;
    private Map<Integer, Integer> printWidthModels;

    /**
     * Rejects a null port before anything else, because the Connection and every later call use
     * it. After this constructor runs, both passwords and both capability tables are ready, but
     * the port itself is not opened here.
     */
    public Api(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }

        serialPort = port;
        conn = new Connection(port);

        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true, new SerialParams[] {
            new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        });

        serialParams.put(false, new SerialParams[] {
            new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None)
        });

        // Both passwords must be set here, because every command method reads these fields and
        // none of them checks for null.
        setAdministratorPassword(30);
        setOperatorPassword(30);

        cutUnsupportModels = new LinkedList<Integer>();
        cutUnsupportModels.add(6);

        printWidthModels = new HashMap<Integer, Integer>();
        printWidthModels.put(6, 32);
        printWidthModels.put(7, 40);

        // Additivity is turned off, so messages on the "print" logger go only to that logger's own
        // appenders and not to its parents'.
        log = Logger.getLogger("print");
        log.setAdditivity(false);
    }

    /**
     * Final, so the call from the constructor can never reach an override running on a half-built
     * object.
     */
    public final void setOperatorPassword(int password) {
        oPassword = getPassword(password);
    }

    public final void setAdministratorPassword(int password) {
        aPassword = getPassword(password);
    }

    /**
     * The preferred group comes first, so the order is 4800, 9600, 19200, 38400, 57600, 115200,
     * 2400.
     */
    @Override
    public SerialParams[] getAvailableParameters() {
        SerialParams[] res = (SerialParams[]) ArrayUtils.arrayMerge(
                new SerialParams[][] {
                    serialParams.get(true),
                    serialParams.get(false)
                }
        );
        return res;
    }

    /**
     * Sets the connection to 3 attempts with a timeout of 100, logs each parameter set in the
     * chosen group, and then throws NoSuchDeviceException naming the port and getDeviceType(). No
     * path in this method returns a DeviceType.
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {

        conn.setAttempts(3);
        conn.setAttemptsTimeout(100);

        for (SerialParams params : serialParams.get(preferred)) {
            log.info("Используем параметры: " + params);
        }

        throw new NoSuchDeviceException(
                "Устройство на порте " + serialPort.getName()
                + " не является " + this.getDeviceType());
    }

    /**
     * Sends command 0x21 with the administrator password and three bytes taken from a
     * default-timezone calendar: the hour on the 0–23 scale, then the minute, then the second. For
     * example, 14:05:09 is sent as {14, 5, 9}.
     */
    public int seTime(Date date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        return conn.sendCommand(0x21, aPassword,
                new byte[] {(byte) hour, (byte) min, (byte) sec}).getCode();
    }

    /**
     * Calendar.MONTH counts from zero, so the month is shifted by one in the payload; the year is
     * cut to its last two digits with % 100. For example, day 7 of the third month reads MONTH 2
     * and is sent as {7, 3, yy}.
     */
    public int setDate(Date date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR) % 100;

        return conn.sendCommand(0x22, aPassword,
                new byte[] {(byte) day, (byte) (month + 1), (byte) year}).getCode();
    }

    /**
     * Uses the same day/month/year encoding as setDate, but the month is already shifted when
     * read. Payload: mode, then the start day, month and year, then the end day, month and year,
     * for seven bytes in all.
     */
    public int eklzReportByDateRange(Date from, Date to, int mode) throws IOException {
        if (from == null || to == null) {
            throw new IllegalArgumentException("Период не указан");
        }

        Calendar cal = new GregorianCalendar();
        cal.setTime(from);

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR) % 100;

        // One Calendar is reused, so every field of the start date must be read before setTime(to)
        // replaces it.
        cal.setTime(to);

        int day2 = cal.get(Calendar.DAY_OF_MONTH);
        int month2 = cal.get(Calendar.MONTH) + 1;
        int year2 = cal.get(Calendar.YEAR) % 100;

        log.debug("eklzReportByDateRange: " + day2);

        return conn.sendCommand(0xA2, aPassword,
                new byte[] {
                    (byte) mode,
                    (byte) day, (byte) month, (byte) year,
                    (byte) day2, (byte) month2, (byte) year2
                }).getCode();
    }

    /**
     * The password string is checked first: null, empty or not all digits returns 1000 without
     * contacting the device, even when the dates are null. A digit string too large for an int
     * makes Integer.parseInt throw NumberFormatException.
     */
    public int fpReportByDateRange(Date from, Date to, int mode, String pass) throws IOException {
        log.info("FP report by range");
        if (pass == null || pass.isEmpty() || !pass.matches("^\\d+$")) {
            return 1000;
        }

        if (from == null || to == null) {
            throw new IllegalArgumentException("Период не указан");
        }

        Calendar cal = new GregorianCalendar();
        cal.setTime(from);

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR) % 100;

        cal.setTime(to);

        int day2 = cal.get(Calendar.DAY_OF_MONTH);
        int month2 = cal.get(Calendar.MONTH) + 1;
        int year2 = cal.get(Calendar.YEAR) % 100;

        log.debug("fpReportByDateRange: " + day2);

        // This command carries the caller's password, encoded by getPassword, instead of
        // aPassword; the payload layout is the same as in eklzReportByDateRange.
        byte[] pass_intpass = getPassword(Integer.parseInt(pass));

        return conn.sendCommand(0x66, pass_intpass,
                new byte[] {
                    (byte) mode,
                    (byte) day, (byte) month, (byte) year,
                    (byte) day2, (byte) month2, (byte) year2
                }).getCode();
    }

    /**
     * Builds exactly the same three-byte payload as setDate, day then month+1 then year % 100, but
     * sends it as command 0x23.
     */
    public int dateCommit(Date date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR) % 100;

        return conn.sendCommand(0x23, aPassword,
                new byte[] {(byte) day, (byte) (month + 1), (byte) year}).getCode();
    }

    /**
     * The amount goes out as five little-endian bytes, and the fifth is always 0 because an int
     * fills only four. For example, 1000 (0x3E8) becomes {E8, 03, 00, 00, 00}; a negative value
     * gives FF in byte 3.
     */
    public int cashOut(int cash) throws IOException {
        byte data[] = new byte[5];
        data[0] = (byte) (cash & 0xFF);
        data[1] = (byte) ((cash >> 8) & 0xFF);
        data[2] = (byte) ((cash >> 16) & 0xFF);
        data[3] = (byte) ((cash >> 24) & 0xFF);
        data[4] = 0;

        return conn.sendCommand(0x51, aPassword, data).getCode();
    }

    /**
     * Sends the register number as one byte, so only its low 8 bits matter. When the code is 0,
     * data bytes 1–4 are put together little-endian while byte 0 is skipped, so the reply must
     * hold at least 5 bytes. A value of 2^31 or more comes out negative.
     */
    public Result<Integer> getCashReg(int number) throws IOException {
        R res = conn.sendCommand(0x1A, aPassword, new byte[] {(byte) number});

        Result<Integer> result = new Result<Integer>(res.getCode());

        if (res.getCode() == 0) {
            byte[] rawData = res.getData();
            int mem = (rawData[1] & 0xFF) + ((rawData[2] & 0xFF) << 8)
                    + ((rawData[3] & 0xFF) << 16) + ((rawData[4] & 0xFF) << 24);
            return new Result<Integer>(res.getCode(), mem);
        } else {
            return new Result<Integer>(res.getCode());
        }
    }

    public SerialPort getPort() {
        return serialPort;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ShtrihKkm;
    }

    @Override
    public void open() throws IOException {
        // The Connection was built on this same port object, so opening it here is what the
        // commands use.
        serialPort.open();
    }

    @Override
    public void close() {
        serialPort.close();
    }

    /**
     * Sent with no password and no data. The reply layout is type, subtype, protocol, subprotocol,
     * model and language as unsigned single bytes at indexes 0–5, then a cp1251 name filling the
     * rest.
     */
    public Result<Info> getInfo() throws IOException {
        R res = conn.sendCommand(0xFC, null, null);
        if (res.getCode() != 0) {
            return new Result<Info>(res.getCode());
        }

        byte[] src = res.getData();

        // At least 8 bytes are required, so the six fixed fields are present and the name has at
        // least 2 bytes.
        if (src == null || src.length < 8) {
            throw new IOException("Нет описания устройства");
        }

        Info info = new Info();
        info.setType(src[0] & 0xFF);
        info.setSubtype(src[1] & 0xFF);
        info.setProto(src[2] & 0xFF);
        info.setSubproto(src[3] & 0xFF);
        info.setModel(src[4] & 0xFF);
        info.setLang(src[5] & 0xFF);
        try {
            info.setName(new String(src, 6, src.length - 6, "cp1251"));
        } catch (UnsupportedEncodingException ex) {
            info.setName("n/a");
        }

        return new Result<Info>(res.getCode(), info);
    }

    /**
     * A non-zero code returns a Result with no Status. A reply of at least 14 bytes is required,
     * though only bytes 1–4, 8 and 9 are read.
     */
    public Result<Status> getShortStatus() throws IOException {
        R res = conn.sendCommand(0x10, oPassword, null);
        Status result = new Status();
        if (res.getCode() != 0) {
            return new Result<Status>(res.getCode());
        }

        if (res.getData() == null || !(res.getData().length >= 14)) {
            throw new IOException("Данные ответа неверны");
        }

        byte[] data = res.getData();

        // The shift is masked with 0xFF00 after it is done, which removes the sign extension of a
        // negative byte. For example, data[1]=0x34 and data[2]=0x12 give 0x1234, and
        // data[2]=(byte)0x80 gives 0x8000 rather than a negative value.
        result.setFlags((data[1] & 0xFF) + ((data[2] << 8) & 0xFF00));
        result.setMode(data[3] & 0xFF);
        result.setSubMode(data[4] & 0xFF);

        result.setErrFp(data[8] & 0xFF);
        result.setErrEklz(data[9] & 0xFF);

        return new Result<Status>(res.getCode(), result);
    }

    public Result<LongStatus> getLongStatus() throws IOException {
        R res = conn.sendCommand(0x11, oPassword, null);

        if (res.getCode() != 0) {
            return new Result<LongStatus>(res.getCode());
        }

        // 0x2E is 46 bytes. The highest byte read below is index 45.
        if (res.getData() == null || !(res.getData().length >= 0x2E)) {
            throw new IOException("Данные ответа неверны");
        }

        byte[] data = res.getData();

        LongStatus result = new LongStatus();

        try {
            // Each version part is a single cp1251 character, and the two are joined with a dot.
            // The build number is bytes 3–4 little-endian, and the build date is bytes 5, 6 and 7,
            // each padded to two digits, so 5 becomes "05".
            result.setSoftwareVersionFr(
                    (new String(data, 1, 1, "cp1251"))
                    + "." + (new String(data, 2, 1, "cp1251")));
        } catch (UnsupportedEncodingException ex) {
            result.setSoftwareVersionFr("n/a");
        }
        result.setSoftwareBuildFr((data[3] & 0xFF) + ((data[4] & 0xFF) << 8));
        result.setSoftwareDateBuildFr(
                String.format("%02d", data[5] & 0xFF) + "."
                + String.format("%02d", data[6] & 0xFF) + "."
                + String.format("%02d", data[7] & 0xFF));


        try {
            // The second software block repeats the same layout at offset 16: version characters
            // at 16–17, build at 18–19, date at 20–22.
            result.setSoftwareVersionFm(
                    (new String(data, 16, 1, "cp1251"))
                    + "." + (new String(data, 17, 1, "cp1251")));
        } catch (UnsupportedEncodingException ex) {
            result.setSoftwareVersionFm("n/a");
        }
        result.setSoftwareBuildFm((data[18] & 0xFF) + ((data[19] & 0xFF) << 8));
        result.setSoftwareDateBuildFm(
                String.format("%02d", data[20] & 0xFF) + "."
                + String.format("%02d", data[21] & 0xFF) + "."
                + String.format("%02d", data[22] & 0xFF));

        result.setCheckNumber((data[9] & 0xFF) + ((data[10] & 0xFF) << 8));
        // Day, month, year (+2000), hour, minute and second come from bytes 23–28, read signed
        // without & 0xFF. The month is shifted down because Calendar counts months from zero. The
        // calendar starts at the current time, so its milliseconds keep the current value. Any
        // failure here is swallowed and leaves the date unset.
        try {
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.YEAR, data[25] + 2000);
            cal.set(Calendar.MONTH, data[24] - 1);
            cal.set(Calendar.DAY_OF_MONTH, data[23]);
            cal.set(Calendar.HOUR_OF_DAY, data[26]);
            cal.set(Calendar.MINUTE, data[27]);
            cal.set(Calendar.SECOND, data[28]);
            result.setDate(cal.getTime());
        } catch (Throwable e) {
        }
        // Bytes 30–33 form a 32-bit little-endian value, and bytes 36–37 form a 16-bit one.
        result.setNumber(
                (data[30] & 0xFF)
                + ((data[31] & 0xFF) << 8)
                + ((data[32] & 0xFF) << 16)
                + ((data[33] & 0xFF) << 24));
        result.setAvaliableRecordsFm((data[36] & 0xFF) + ((data[37] & 0xFF) << 8));
        result.setInn(ByteUtils.readUnsignedLE(data, 40, 6));

        // The nested status is decoded like getShortStatus, but from bytes 11–12 for the flags, 13
        // for the mode and 14 for the submode; it has no error bytes.
        Status ShortSatus = new Status();
        ShortSatus.setFlags((data[11] & 0xFF) + ((data[12] << 8) & 0xFF00));
        ShortSatus.setMode(data[13] & 0xFF);
        ShortSatus.setSubMode(data[14] & 0xFF);
        result.setShortStatus(ShortSatus);

        return new Result<LongStatus>(res.getCode(), result);
    }

    public int reportX() throws IOException {
        // Uses the five-argument sendCommand with 2000 and 10000, the same pair used by reportZ
        // and printReportsFromMemory.
        return conn.sendCommand(0x40, aPassword, null, 2000, 10000).getCode();
    }

    public int reportZ() throws IOException {
        return conn.sendCommand(0x41, aPassword, null, 2000, 10000).getCode();
    }

    public int putReportToMemory() throws IOException {

        // The setting is read in seconds and multiplied by 1000, so the default of 10 gives 10000,
        // matching the fixed value in the neighbouring report commands.
        int timout = AppDefaults.getInstance().getIntegerValue("kkm.zreport.to.memory.answer.timeout", 10);

        return conn.sendCommand(0xC6, aPassword, null, 2000, timout * 1000).getCode();
    }

    public int printReportsFromMemory() throws IOException {
        return conn.sendCommand(0xC7, aPassword, null, 2000, 10000).getCode();
    }

    public int beep() throws IOException {
        return conn.sendCommand(0x13, oPassword, null).getCode();
    }

    public boolean isCutSupport() throws IOException {
        // Resolved lazily from the model number on the first call and cached. A failed query
        // throws IOException and leaves the field null, so the next call asks the device again.
        if (cutSupport == null) {
            requestPrinterAbilities();
        }
        return cutSupport;
    }

    public int cut(boolean isFullCut) throws IOException {
        // A full cut sends 0x00 and a partial cut sends 0x01. isCutSupport is not checked here, so
        // callers that need it must check it first.
        byte option = (byte) (isFullCut ? 0x00 : 0x01);
        return conn.sendCommand(0x25, oPassword, new byte[]{option}).getCode();
    }

    /**
     * Uses the same lazy lookup as isCutSupport. A single successful requestPrinterAbilities fills
     * both fields, so after one of these two calls succeeds the other does not query the device.
     */
    public int getPrintWidth() throws IOException {
        if (printWidth == null) {
            requestPrinterAbilities();
        }
        return printWidth;
    }

    public int openSession() throws IOException {
        return conn.sendCommand(0xE0, aPassword, null).getCode();
    }

    public int trap(boolean state) throws IOException {
        byte option = (byte) (state ? 0x01 : 0x00);
        return conn.sendCommand(0xF0, oPassword, new byte[]{option}).getCode();
    }

    /**
     * true sends 0x01 once. false tries 0x02 first and sends 0x00 only if that attempt returns a
     * non-zero code, and in that case the code of the 0x00 attempt is returned.
     */
    public int outCheck(boolean state) throws IOException {
        if (state) {
            return conn.sendCommand(0xF1, oPassword, new byte[]{0x01}).getCode();
        } else {
            R res = conn.sendCommand(0xF1, oPassword, new byte[]{0x02});
            if (res.getCode() != 0) {
                return conn.sendCommand(0xF1, oPassword, new byte[]{0x00}).getCode();
            } else {
                return res.getCode();
            }
        }
    }

    public int feedCheck(int count) throws IOException {
        // The range matches one unsigned byte. For example, 200 is stored as (byte)200, which is
        // -56 in Java, and goes out as 0xC8.
        if (count < 0 || count > 255) {
            throw new IllegalArgumentException("Количество должно быть в интервале от 0 до 255");
        }
        return conn.sendCommand(0x29, oPassword, new byte[]{0x02, (byte) count}).getCode();
    }

    /**
     * A null text returns 0 without sending anything. Both branches put a fixed 2 in the first
     * byte and copy the cp1251 text after it. cp1251 uses one byte per character, so the array
     * sized from text.length() holds the encoded bytes exactly.
     */
    public int printString(String text, boolean asHeader) throws IOException {
        if (text == null) {
            return 0;
        }
        if (asHeader) {
            // A header line is limited to 20 characters and sent as command 0x12; an ordinary
            // line, in the other branch, is limited to 40 and sent as 0x17.
            text = ru.torteza.hardware.utils.StringUtils.getStringByLen(text, 20);
            byte[] by = new byte[1 + text.length()];
            by[0] = (byte) 2;
            byte[] bytes = text.getBytes("cp1251");
            System.arraycopy(bytes, 0, by, 1, bytes.length);
            return conn.sendCommand(0x12, oPassword, by).getCode();
        } else {
            text = ru.torteza.hardware.utils.StringUtils.getStringByLen(text, 40);
            byte[] by = new byte[1 + text.length()];
            by[0] = (byte) 2;
            byte[] bytes = text.getBytes("cp1251");
            System.arraycopy(bytes, 0, by, 1, bytes.length);
            return conn.sendCommand(0x17, oPassword, by).getCode();
        }
    }

    /**
     * Limited to 60 characters; the second byte carries the low 8 bits of num. The cp1251 text
     * starts at index 2 and is sent as command 0x2F.
     */
    public int printString(String text, int num) throws IOException {
        if (text == null) {
            return 0;
        }

        text = ru.torteza.hardware.utils.StringUtils.getStringByLen(text, 60);
        byte[] by = new byte[2 + text.length()];
        by[0] = (byte) 2;
        by[1] = (byte) num;
        byte[] bytes = text.getBytes("cp1251");
        System.arraycopy(bytes, 0, by, 2, bytes.length);
        return conn.sendCommand(0x2F, oPassword, by).getCode();
    }

    public int continuePrint() throws IOException {
        return conn.sendCommand(0xB0, oPassword, null).getCode();
    }

    public int cancelCheck() throws IOException {
        return conn.sendCommand(0x88, oPassword, null).getCode();
    }

    /**
     * Reads operation register 0x98. Only a code of 0 together with exactly 3 data bytes gives a
     * value: bytes 1–2 little-endian plus one. For example, {?, 0x0A, 0x00} gives 11; 0x7FFF plus
     * one turns into -32768 once cast to short. Any other reply returns only the code.
     */
    public Result<Short> checkNumber() throws IOException {

        R res = getOperationRegistry(0x98);

        if (res.getCode() == 0) {
            byte[] data = res.getData();

            if (data != null && data.length == 3) {
                return new Result<Short>(res.getCode(),
                        (short) ((data[1] & 0xFF) + ((data[2] << 8) & 0xFF00) + 1));
            }

        }
        return new Result<Short>(res.getCode());
    }

    /**
     * Returns the raw reply so the caller can read the register bytes itself.
     */
    public R getOperationRegistry(int number) throws IOException {

        if (number < 0 || number > 0xFF) {
            throw new IllegalArgumentException("Значение номера регистра должно быть 0..255");
        }

        return conn.sendCommand(0x1B, oPassword, new byte[] {(byte) number});
    }

    public int initTables() throws IOException {
        return conn.sendCommand(0x24, oPassword, null).getCode();
    }

    /**
     * The payload is the table id, then the row as two little-endian bytes, then the field; for
     * example, row 0x0102 goes as {02, 01}. This command carries the administrator password.
     */
    public R readTable(int id, int row, int field) throws IOException {

        if (id < 0 || id > 0xFF) {
            throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до 255");
        }

        if (row < 0 || row > 0x10000) {
            throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до 65536");
        }

        if (field < 0 || field > 0xFF) {
            throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до 255");
        }

        byte[] data = new byte[4];
        data[0] = (byte) (id & 0xFF);
        data[1] = (byte) (row & 0xFF);
        data[2] = (byte) ((row >> 8) & 0xFF);
        data[3] = (byte) (field & 0xFF);

        return conn.sendCommand(0x1F, aPassword, data);
    }

    /**
     * The value's length, 1 to 40 bytes, is checked before the ids. The payload is the same
     * four-byte header as readTable followed by a copy of the value.
     */
    public int writeTable(int id, int row, int field, byte[] data) throws IOException {
        if (data == null || data.length == 0 || data.length > 40) {
            throw new IllegalArgumentException("Записываемое значение должно быть длиной от 1 до 40 байтов");
        }
        if (id < 0 || id > 0xFF) {
            throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до 255");
        }

        if (row < 0 || row > 0x10000) {
            throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до 65536");
        }

        if (field < 0 || field > 0xFF) {
            throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до 255");
        }

        byte[] newdata = new byte[4 + data.length];
        newdata[0] = (byte) (id & 0xFF);
        newdata[1] = (byte) (row & 0xFF);
        newdata[2] = (byte) ((row >> 8) & 0xFF);
        newdata[3] = (byte) (field & 0xFF);
        System.arraycopy(data, 0, newdata, 4, data.length);

        return conn.sendCommand(0x1E, aPassword, newdata).getCode();
    }

    /**
     * Wraps one byte in an array and delegates, so every check in the array overload still
     * applies.
     */
    public int writeTable(int id, int row, int field, int cmd) throws IOException {
        if (cmd < 0 || cmd > 0xFF) {
            throw new IllegalArgumentException("Значение поля должно быть от 0 до 255");
        }

        byte[] data = new byte[1];
        data[0] = (byte) cmd;

        return writeTable(id, row, field, data);
    }

    /**
     * Only types 0–4 pass the check, and the type is sent as a single byte.
     */
    public int openCheck(int type) throws IOException {

        if (type < 0 || type > 4) {
            throw new IllegalArgumentException("Тип открываемого документа неверен");
        }

        return conn.sendCommand(0x8D, oPassword, new byte[] {(byte) type}).getCode();
    }

    /**
     * Builds a 66-byte payload: bytes 0–4 hold rest and bytes 5–9 hold cashbackcard, each as five
     * little-endian bytes with a zero top byte. Bytes 10–25 are zero, as every new byte array
     * already is, and bytes 26–65 hold a 40-byte cp1251 text.
     */
    public int closeCheck(int rest, int cashbackcard) throws IOException {
        byte[] data = new byte[66];

        data[0] = (byte) (rest & 0xFF);
        data[1] = (byte) ((rest >> 8) & 0xFF);
        data[2] = (byte) ((rest >> 16) & 0xFF);
        data[3] = (byte) ((rest >> 24) & 0xFF);
        data[4] = (byte) 0x00;

        data[1 + 4] = (byte) (cashbackcard & 0xFF);
        data[2 + 4] = (byte) ((cashbackcard >> 8) & 0xFF);
        data[3 + 4] = (byte) ((cashbackcard >> 16) & 0xFF);
        data[4 + 4] = (byte) ((cashbackcard >> 24) & 0xFF);
        data[5 + 4] = (byte) 0x00;

        data[6 + 4] = (byte) 0x00;
        data[7 + 4] = 0x00;
        data[8 + 4] = 0x00;
        data[9 + 4] = 0x00;
        data[10 + 4] = 0x00;
        data[11 + 4] = 0x00;
        data[12 + 4] = 0x00;
        data[13 + 4] = 0x00;
        data[14 + 4] = 0x00;
        data[15 + 4] = 0x00;
        data[16 + 4] = 0x00;
        data[17 + 4] = 0x00;
        data[18 + 4] = 0x00;
        data[19 + 4] = 0x00;
        data[20 + 4] = 0x00;
        data[21 + 4]  = 0x00;

        byte[] bytes = ru.torteza.hardware.utils.StringUtils.getStringByLen("", 40).getBytes("cp1251");
        // Copies exactly 40 bytes, so the string from getStringByLen must encode to at least 40
        // bytes or the copy throws; 26 + 40 fills the array exactly.
        System.arraycopy(bytes, 0, data, 22 + 4, 40);
        return conn.sendCommand(0x85, oPassword, data).getCode();
    }

    /**
     * The opcode range 0x80–0x83 is checked and then used as the command code itself. The section
     * must be 0–16. A null or empty name is replaced with a fixed placeholder and then limited to
     * 40 characters.
     */
    public int addOperation(int opcode, String name, int price, int qty, int section) throws IOException {

        if (opcode < 0x80 || opcode > 0x83) {
            throw new IllegalArgumentException("Неверный тип операции");
        }

        if (section < 0x00 || section > 0x10) {
            throw new IllegalArgumentException("Неверный номер отдела");
        }

        if (name == null || name.isEmpty()) {
            name = "н/у";
        }

        name = ru.torteza.hardware.utils.StringUtils.getStringByLen(name, 40);

        // If encoding fails, bname stays null and the payload shrinks to the 15 fixed bytes with
        // no name.
        byte[] bname = null;
        try {
            bname = name.getBytes("cp1251");
        } catch (Exception e) {
        }

        // Layout: quantity in bytes 0–4, price in bytes 5–9 (both five-byte little-endian),
        // section in byte 10, zeros in 11–14, name from 15 on. For example, price 12345 (0x3039)
        // becomes {39, 30, 00, 00, 00}.
        byte[] data = new byte[15 + (bname == null ? 0 : bname.length)];

        data[0] = (byte) (qty & 0xFF);
        data[1] = (byte) ((qty >> 8) & 0xFF);
        data[2] = (byte) ((qty >> 16) & 0xFF);
        data[3] = (byte) ((qty >> 24) & 0xFF);
        data[4] = (byte) 0x00;

        data[1 + 4] = (byte) (price & 0xFF);
        data[2 + 4] = (byte) ((price >> 8) & 0xFF);
        data[3 + 4] = (byte) ((price >> 16) & 0xFF);
        data[4 + 4] = (byte) ((price >> 24) & 0xFF);
        data[5 + 4] = (byte) 0x00;

        data[6 + 4] = (byte) ((section) & 0xFF);
        data[7 + 4] = 0x00;
        data[8 + 4] = 0x00;
        data[9 + 4] = 0x00;
        data[10 + 4] = 0x00;

        if (bname != null) {
            System.arraycopy(bname, 0, data, 11 + 4, bname.length);
        }

        return conn.sendCommand(opcode, oPassword, data).getCode();
    }

    /**
     * Either sets both cached fields or sets neither. A non-zero getInfo code becomes an
     * IOException carrying that code. On success, model 6 reports no cutting and a 32-character
     * width, model 7 a width of 40, and any other model cuts and gets 40.
     */
    private void requestPrinterAbilities() throws IOException {
        Result<Info> info = getInfo();

        if (info.getError() == 0) {
            cutSupport = !(cutUnsupportModels.contains(info.getData().getModel()));
            printWidth = printWidthModels.get(info.getData().getModel());

            if (printWidth == null) {
                printWidth = 40;//assume default
            }
        } else {
            throw new IOException("Нет сведений о ККМ, код ошибки: " + info.getError());
        }
    }

    public int openText() throws IOException {
        return conn.sendCommand(0xE2, oPassword, null).getCode();
    }

    public int closeText() throws IOException {
        return conn.sendCommand(0xE3, oPassword, null).getCode();
    }

    /**
     * Queries font 1 with command 0x26 and returns byte 4 of the reply as a signed byte. A failed
     * command also returns 0, so 0 cannot tell failure apart from a count of zero.
     */
    public int getFontCount() throws IOException {
        R res = conn.sendCommand(0x26, aPassword, new byte[] {(byte) 0x01});
        if (res.getCode() == 0) {
            return res.getData()[4];
        } else {
            return 0;
        }
    }

    /**
     * Returns null on a non-zero code. Otherwise bytes 0–1 become an unsigned little-endian value,
     * and bytes 2 and 3 are passed on as signed bytes.
     */
    public FontData getFont(int num) throws IOException {
        R res = conn.sendCommand(0x26, aPassword, new byte[] {(byte) num});
        if (res.getCode() == 0) {
            return new FontData(num, ByteUtils.readUint16LE(res.getData(), 0),
                    res.getData()[2], res.getData()[3]);
        } else {
            return null;
        }
    }

    private Date getDate(int dd, int mm, int yy) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000 + yy);
        cal.set(Calendar.MONTH, mm);
        cal.set(Calendar.DAY_OF_MONTH, dd);

        return cal.getTime();
    }

    private static Date getDate(int dd, int mm, int yy, int hh, int nn, int ss) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000 + yy);
        cal.set(Calendar.MONTH, mm);
        cal.set(Calendar.DAY_OF_MONTH, dd);
        cal.set(Calendar.HOUR_OF_DAY, hh);
        cal.set(Calendar.MINUTE, nn);
        cal.set(Calendar.SECOND, ss);

        return cal.getTime();
    }

    /**
     * Splits the int into four little-endian bytes; for example, 0x01020304 becomes {04, 03, 02,
     * 01}.
     */
    private byte[] getPassword(int password) {
        byte[] pass = new byte[4];
        pass[0] = (byte) (password & 0xFF);
        pass[1] = (byte) ((password >> 8) & 0xFF);
        pass[2] = (byte) ((password >> 16) & 0xFF);
        pass[3] = (byte) ((password >> 24) & 0xFF);
        return pass;
    }

    public ZReportInfo readZReportInfo() {
        return null;
    }

    private int toUInt32(byte[] bytes) {
        int res = 0;
        for (int i = 0; i < bytes.length; i++) {
            res = (int) (res + ((bytes[i] & 0xFFL) << (8 * i)));
        }
        return res;
    }
}
