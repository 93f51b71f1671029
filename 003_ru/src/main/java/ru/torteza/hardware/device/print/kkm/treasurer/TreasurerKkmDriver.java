/*
 * Drives a serial-port cash register by building byte payloads for numbered commands and sending
 * them, with the 2-byte BCD operator password, through KkmExchangeProtocol.sendCommand, sometimes
 * with a timeout in milliseconds. Each reply is turned into a status code by getErrorCode or
 * decoded into a state, version, type or result object. Dates, times, sums and counts travel as
 * packed BCD, built and read by the private converters at the end of the class. Mode switching
 * uses the separate 4-byte admin password and can retry with a default one. Detection opens and
 * closes the port once for each candidate baud rate and issues a single readKkmType per rate.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hdw.dev.printer.pos.img.BarcodeException;
import ru.torteza.hardware.device.print.kkm.BarcodeGenerator;
import ru.torteza.hardware.device.print.kkm.KkmUtils;
import ru.torteza.hardware.utils.TextUtils;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ArrayConcat;

/**
 * Implements SerialDevice, so detection code can probe a port with detectType and then open, use
 * and close the driver. Command methods return the device status byte (0..255), or -1 when the
 * reply is not framed as expected.
 */
public class TreasurerKkmDriver implements SerialDevice {

    /**
     * Values passed as cutType to cutPaper.
     */
    public static final byte CUT_FULL = 0;
    public static final byte CUT_PART = 1;
    public static final byte OPER_EXEC = 0;

    /**
     * Flag-byte values; the shown methods forward whatever flag byte they receive unchanged.
     */
    public static final byte OPER_BUFF = 8;
    public static final byte OPER_VERIFY = 1;

    /**
     * Payment type values for the payType argument of registerPayment and cancelPayment.
     */
    public static final byte PAY_TYPE_CASH = 1;
    public static final byte PAY_TYPE_CASHLESS = 2;

    /**
     * Receipt kinds for the checkType argument of startDocument.
     */
    public static final byte CHECK_TYPE_SALE = 1;
    public static final byte CHECK_TYPE_RETURN = 2;
    public static final byte CHECK_TYPE_CANCEL = 3;

    /**
     * Mode codes for switchMode and selectMode; readSessionStatus reports the current mode in the
     * low nibble of its status byte.
     */
    public static final byte MODE_REG = 1;
    public static final byte MODE_REP_X = 2;
    public static final byte MODE_REP_Z = 3;
    public static final byte MODE_PROG = 4;
    public static final byte MODE_FP = 5;
    public static final byte MODE_EKLZ = 6;

    public static final byte SUBMODE_AVAILABLE = 0;

    /**
     * Source selectors for readVersion.
     */
    public static final byte SOURCE_CPU_KKM = 1;
    public static final byte SOURCE_CPU_MEM = 2;
    public static final byte SOURCE_CPU_BOOTBLOCK = 3;
    public static final byte SOURCE_CPU_PRN = 4;
    public static final byte SOURCE_CPU_PRN_BOOTBLOCK = 5;

    /**
     * The only values printLogo accepts; anything outside 0..2 is rejected before sending.
     */
    public static final byte ALIGNMENT_LEFT = 0;
    public static final byte ALIGNMENT_CENTER = 1;
    public static final byte ALIGNMENT_RIGHT = 2;

    /**
     * Status value that getErrorCode returns when the device reports success.
     */
    public static final int OK = 0x00;

    private SerialPort serialPort;
    /**
     * Keyed by detectType's preferred flag: true maps to a single 115200 baud entry, false to six
     * slower rates tried in listed order.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private KkmExchangeProtocol conn;
    /**
     * Operator password as 2 BCD bytes; sent with every command.
     */
    private byte[] password;
    /**
     * Admin password as 4 BCD bytes; used only by selectMode as the first choice.
     */
    private byte[] passwordFp;
    private byte[] passwordFp1;  // Пароль по умолчанию
    /**
     * Character width that printLine and printFormattedText fit text to; 42 unless changed through
     * setMaxTextLength.
     */
    private int maxLen = 42;

    private Logger log;

    /**
     * Rejects a null port with IllegalArgumentException, binds the exchange protocol to the port
     * and installs the baud-rate lists and default passwords.
     */
    public TreasurerKkmDriver(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.serialPort = port;
        conn = new KkmExchangeProtocol(port);

        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true,
                new SerialParams[] {new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)});
        serialParams.put(false, new SerialParams[] {
                new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None)
        });
        // The logger must be assigned before the two password setters below, because both of them
        // log.
        log = Logger.getLogger("print");
        setOperatorPassword(0);
        // The setter turns 0x1e (decimal 30) into 4 BCD bytes.
        setAdminPassword(0x1e);
        passwordFp1 = new byte[] {0x00, 0x00, 0x00, 0x00};
    }

    /**
     * Encodes the value as 2 BCD bytes. The method is final, so the constructor's call cannot
     * reach a subclass override.
     */
    public final void setOperatorPassword(int passwd) {
        password = ByteUtils.toBcd(passwd, 2);
        log.info("Пароль оператора: " + ByteUtils.toHexString(password));
    }

    /**
     * Encodes the value as 4 BCD bytes; selectMode tries this password first when called without
     * one.
     */
    public final void setAdminPassword(int passwd) {
        passwordFp = ByteUtils.toBcd(passwd, 4);
        log.info("Пароль ФП: " + ByteUtils.toHexString(passwordFp));
    }

    /**
     * Sends command 0xae. On a non-zero status it returns a state that carries only the error.
     * Otherwise it reads the flags from reply byte 22, so a successful reply must be at least 23
     * bytes long.
     */
    public EklzState getEklzState() throws IOException {
        byte[] data = conn.sendCommand(0xae, password, null, null);
        int error = getErrorCode(data);
        if (error != OK) {
            return new EklzState(error);
        } else {
            EklzState res = new EklzState();
            res.setFlags(data[22]);
            return res;
        }
    }

    /**
     * Sends command 100 with day, month and two-digit year, each packed by convertToByte. Calendar
     * months start at 0, hence the +1; day 15 of month index 2 goes out as 0x15, 0x03.
     */
    public int setDate(Date date) throws IOException {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        return getErrorCode(conn.sendCommand(100, password, new byte[] {
                    convertToByte(c.get(Calendar.DAY_OF_MONTH)),
                    convertToByte(c.get(Calendar.MONTH) + 1),
                    convertToByte(c.get(Calendar.YEAR) % 100)
                }, null));
    }

    /**
     * Sends command 75 with hour, minute and second packed as BCD; 9:45:07 goes out as 0x09, 0x45,
     * 0x07.
     */
    public int setTime4(Date date) throws IOException {
        Calendar c = new GregorianCalendar();
        c.setTime(date);

        return getErrorCode(conn.sendCommand(
                75, password, new byte[] {
                    convertToByte(c.get(Calendar.HOUR_OF_DAY)),
                    convertToByte(c.get(Calendar.MINUTE)),
                    convertToByte(c.get(Calendar.SECOND))
                }, null));
    }

    /**
     * Returns -1 without sending anything when either date is null. The payload is a leading 0,
     * then the start day, month and year, then the same for the end date, all in BCD. The device
     * gets 15 seconds to answer.
     */
    public int printReportForPeriod(Date start, Date end, int type) throws IOException {
        if (start == null || end == null) {
            return -1;
        }
        Calendar c = new GregorianCalendar();
        c.setTime(start);
        byte[] data = new byte[7];
        data[0] = 0;
        data[1] = convertToByte(c.get(Calendar.DAY_OF_MONTH));
        data[2] = convertToByte(c.get(Calendar.MONTH) + 1);
        data[3] = convertToByte(c.get(Calendar.YEAR) % 100);

        c.setTime(end);
        data[4] = convertToByte(c.get(Calendar.DAY_OF_MONTH));
        data[5] = convertToByte(c.get(Calendar.MONTH) + 1);
        data[6] = convertToByte(c.get(Calendar.YEAR) % 100);

        return getErrorCode(conn.sendCommand(0x65, password, data, 15000));
    }

    /**
     * Accepts only a 30-byte reply that starts with 'D'; any other reply raises IOException with
     * the reply in hex.
     */
    public TreasurerLongState readKkmState() throws IOException {
        byte[] data = conn.sendCommand(0x3f, password, null, null);
        if ((data != null) && (data[0] == 'D' && data.length == 30)) {
            TreasurerLongState state = new TreasurerLongState();
            state.setCashier(data[1]);
            state.setKkmNumber(data[2]);
            state.setFlags(data[9]);
            state.setFactoryNumber(ByteUtils.toHexString(data[10], data[11], data[12], data[13]));
            state.setSoftwareVersion(Character.toString((char) data[15]) + '.' + (char) data[16]);
            // Bytes 3..8 hold the year, month, day, hour, minute and second in BCD, with 2000
            // added to the year. The calendar starts at the current time, so its milliseconds are
            // not those of the device clock. A decoding failure leaves the date unset.
            try {
                Calendar cal = new GregorianCalendar();
                cal.set(Calendar.YEAR, convertFromByte(data[3]) + 2000);
                cal.set(Calendar.MONTH, convertFromByte(data[4]) - 1);
                cal.set(Calendar.DAY_OF_MONTH, convertFromByte(data[5]));
                cal.set(Calendar.HOUR_OF_DAY, convertFromByte(data[6]));
                cal.set(Calendar.MINUTE, convertFromByte(data[7]));
                cal.set(Calendar.SECOND, convertFromByte(data[8]));
                state.setDate(cal.getTime());
            } catch (Throwable t) {
                //ignore
            }
            // Bytes 18..19 are rendered in hex and parsed as a decimal short, so BCD digits read
            // as their decimal value (0x01 0x23 becomes 123 if rendered as "0123"). A non-decimal
            // result gives 0.
            try {
                state.setCheckNumber(Short.parseShort(ByteUtils.toHexString(data[18], data[19])));
            } catch (NumberFormatException ex) {
                state.setCheckNumber((short) 0);
            }
            state.setCheckState(data[22]);
            return state;
        } else {
            throw new IOException("Неверный ответ ккм " + ByteUtils.toHexString(data));
        }
    }

    public int switchMode(byte mode) throws IOException {
        return selectMode(mode, null);
    }

    /**
     * Every path uses command 0x56 with the mode byte followed by 4 password bytes. A null or
     * empty pwd uses the stored admin password. Other strings must be all digits, are parsed as an
     * int and are BCD-encoded. Anything else returns 1000 without sending; that value lies outside
     * the 0..255 and -1 range that getErrorCode produces.
     */
    public int selectMode(byte mode, String pwd) throws IOException {
        if (pwd == null || pwd.isEmpty()) {
            //authentication with password by default
            int res1 = 0;
            res1 = getErrorCode(conn.sendCommand(0x56, password, new byte[] {mode, passwordFp[0], passwordFp[1], passwordFp[2], passwordFp[3]}, null));
            if (res1 != OK) {
                log.info("Select mode with password " + ru.torteza.io.util.ByteUtils.bytesToHexSpaced(passwordFp) + " failed with error: " + res1);
            }
            // The retry with the default password happens only for status 0x8c or 0x9d; any other
            // failure is returned as is.
            if (res1 == 0x8c || res1 == 0x9d) {
                res1 = getErrorCode(conn.sendCommand(0x56, password, new byte[] {mode, passwordFp1[0], passwordFp1[1], passwordFp1[2], passwordFp1[3]}, null));
            }
            if (res1 != OK) {
                log.info("Select mode with password " + ru.torteza.io.util.ByteUtils.bytesToHexSpaced(passwordFp1) + " failed with error: " + res1);
            }

            return res1;
        } else if (pwd.matches("^\\d+$")) {
            log.info("Try select mode with password: " + pwd);
            // Integer.parseInt throws NumberFormatException for digit strings beyond int range.
            byte[] pwdb = ByteUtils.toBcd(Integer.parseInt(pwd), 4);
            int i = getErrorCode(conn.sendCommand(0x56, password, new byte[] {mode, pwdb[0], pwdb[1], pwdb[2], pwdb[3]}, null));
            log.info("Select mode with password " + ru.torteza.io.util.ByteUtils.bytesToHexSpaced(pwdb) + " failed with error: " + i);
            return i;
        } else {
            return 1000; //неизвестный пароль
        }
    }

    /**
     * Validates the register number (0..30) and both parameters (0..255), then sends command 0x91.
     * On success it drops the 2-byte header (marker and status) and returns the rest as register
     * data.
     */
    public TreasurerResult<byte[]> readRegistry(int reg, int p1, int p2) throws IOException {
        if (reg < 0 || reg > 30) {
            throw new IllegalArgumentException("Неверное значение номера регистра");
        }
        if (p1 < 0 || p1 > 255) {
            throw new IllegalArgumentException("Неверное значение p1");
        }
        if (p2 < 0 || p2 > 255) {
            throw new IllegalArgumentException("Неверное значение p2");
        }
        byte[] response = conn.sendCommand(0x91, password, new byte[] {(byte) reg, (byte) p1, (byte) p2}, null);
        int error = getErrorCode(response);
        if (error == OK) {
            byte[] data = new byte[response.length - 2];
            System.arraycopy(response, 2, data, 0, data.length);
            return new TreasurerResult<>(error, data);
        } else {
            return new TreasurerResult<>(error);
        }
    }

    /**
     * Reads register 0x10 and parses its hex rendering as a decimal int. Data that is not BCD
     * makes Integer.parseInt throw NumberFormatException.
     */
    public TreasurerResult<Integer> readCashierNumber() throws IOException {
        TreasurerResult<byte[]> response = readRegistry(0x10, 0, 0);
        if (response.getError() == OK) {
            return new TreasurerResult<>(response.getError(), Integer.parseInt(ByteUtils.toHexString(response.getData())));
        } else {
            return new TreasurerResult<>(response.getError());
        }
    }

    /**
     * Sends an empty payload and allows 60 seconds for the answer.
     */
    public int printBufferedZReport() throws IOException {
        return getErrorCode(conn.sendCommand(0x95, password, new byte[] {}, 60000)); //0x95
    }

    /**
     * No payload; allows a 5-second timeout.
     */
    public int cancelReceipt() throws IOException {
        return getErrorCode(conn.sendCommand(0x97, password, null, 5000)); //0x97
    }

    public int confirmDocument() throws IOException {
        return getErrorCode(conn.sendCommand(0x48, password, null, 5000));
    }

    public int reset() throws IOException {
        return getErrorCode(conn.sendCommand(0xb6, password, null, null));
    }

    public int resetTables() throws IOException {
        return getErrorCode(conn.sendCommand(0x71, password, null, null));
    }

    /**
     * The payload is just the flag byte and the receipt kind (see the CHECK_TYPE_* constants).
     */
    public int startDocument(byte flag, byte checkType) throws IOException {
        return getErrorCode(conn.sendCommand(0x92, password, new byte[] {flag, checkType}, null));
    }

    /**
     * The 7-byte payload is flag, pay type and the sum as 5 BCD bytes at offsets 2..6.
     */
    public int registerPayment(byte flag, byte payType, int sum) throws IOException {
        byte[] bsum = ByteUtils.toBcd(sum, 5);
        byte[] data = new byte[7];
        data[0] = flag;
        data[1] = payType;
        System.arraycopy(bsum, 0, data, 2, 5);
        return getErrorCode(conn.sendCommand(0x99, password, data, null));
    }

    /**
     * Same layout as registerPayment, but sent with command 0x4a.
     */
    public int cancelPayment(byte flag, byte payType, int sum) throws IOException {
        byte[] bsum = ByteUtils.toBcd(sum, 5);
        byte[] data = new byte[7];
        data[0] = flag;
        data[1] = payType;
        System.arraycopy(bsum, 0, data, 2, 5);
        return getErrorCode(conn.sendCommand(0x4a, password, data, null));
    }

    /**
     * The 41-byte fixed part is laid out as flag at 0, price at 1..7, count at 8..12, position
     * price at 13..19, tax type at 20, tax sum at 21..27, section at 28, isk as one BCD byte at
     * 29, calcMethod at 30, discount sign at 31 and discountInfo at 32..38. Bytes 39..40 stay
     * zero.
     */
    public int addPosition(byte flag, int price, int count, int positionPrice,
            byte taxType, int taxSum, byte section,
            byte isk, byte calcMethod, byte discountSign, int discountInfo, String name) throws IOException {
        byte[] bprice = ByteUtils.toBcd(price, 7);
        byte[] bcount = ByteUtils.toBcd(count, 5);
        byte[] bpositionPrice = ByteUtils.toBcd(positionPrice, 7);
        byte[] btaxSum = ByteUtils.toBcd(taxSum, 7);
        byte[] bdiscountInfo = ByteUtils.toBcd(discountInfo, 7);
        // The name is encoded in code page 866 and cut to 128 bytes. A null or empty name sends
        // only the 41-byte fixed part.
        byte[] bname = (name != null && !name.isEmpty()) ? name.getBytes("866") : null;
        int nameSize = 0;
        if (bname != null) {
            nameSize = bname.length > 128 ? 128 : bname.length;
        }
        byte[] data = new byte[41 + nameSize];
        data[0] = flag;
        System.arraycopy(bprice, 0, data, 1, 7);
        System.arraycopy(bcount, 0, data, 8, 5);
        System.arraycopy(bpositionPrice, 0, data, 13, 7);
        data[20] = taxType;
        System.arraycopy(btaxSum, 0, data, 21, 7);
        data[28] = section;
        data[29] = ByteUtils.toBcd(isk, 1)[0];
        data[30] = calcMethod;
        data[31] = discountSign;
        System.arraycopy(bdiscountInfo, 0, data, 32, 7);
        if (nameSize > 0) {
            System.arraycopy(bname, 0, data, 41, nameSize);
        }

        return getErrorCode(conn.sendCommand(0xeb, password, data, null));
    }

    /**
     * The separator and frequency bytes are always 1; only the flag varies.
     */
    public int beginDocumentHeader(byte flag) throws IOException {
        byte data[] = new byte[3];
        data[0] = flag;
        data[1] = 1; //разделитель
        data[2] = 1; //частота
        return getErrorCode(conn.sendCommand(0xea, password, data, null));
    }

    /**
     * countBlock and blockNumber keep only their low 8 bits, so 256 goes out as 0. A null data
     * array throws NullPointerException.
     */
    public int writeDataBlock(byte flag, int countBlock, int blockNumber, byte[] data) throws IOException {
        byte[] srcData = new byte[data.length + 3];
        srcData[0] = flag;
        srcData[1] = (byte) (countBlock & 0xff);
        srcData[2] = (byte) (blockNumber & 0xff);
        System.arraycopy(data, 0, srcData, 3, data.length);
        return getErrorCode(conn.sendCommand(0xe8, password, srcData, null));
    }

    /**
     * The payload is the flag followed by the sum as 5 BCD bytes, 6 bytes in total.
     */
    public int addCash(byte flag, int sum) throws IOException {
        byte[] bsum = ByteUtils.toBcd(sum, 5);
        byte[] data = new byte[1 + bsum.length];
        data[0] = flag;
        System.arraycopy(bsum, 0, data, 1, bsum.length);
        return getErrorCode(conn.sendCommand(0x49, password, data, null));
    }

    /**
     * Sends a single zero byte as the payload.
     */
    public int openSession() throws IOException {
        return getErrorCode(conn.sendCommand(0x9a, password, new byte[] {0x00}, null));
    }

    public int closeShift() throws IOException {
        return getErrorCode(conn.sendCommand(0x59, password, null, null));
    }

    /**
     * Requires an exactly 3-byte reply that starts with 0x55. Byte 1 packs the mode in its low
     * nibble and the submode in its high nibble, so 0x21 gives mode 1 (MODE_REG) and submode 2.
     * Byte 2 is returned as an unsigned status.
     */
    public TreasurerState readSessionStatus() throws IOException {
        byte[] data = conn.sendCommand(0x45, password, null, 10000);
        if ((data != null) && (data[0] == 0x55 && data.length == 3)) {
            TreasurerState state = new TreasurerState();
            state.setMode(data[1] & 0x0f);
            state.setSubmode((data[1] & 0xf0) >> 4);
            state.setStatus(ru.torteza.io.util.ByteUtils.toUnsigned(data[2]));
            return state;
        } else {
            throw new IOException("Неверный ответ ккм");
        }
    }

    /**
     * A 7-byte reply gives major from byte 2, minor from byte 3, and build from bytes 5..6
     * rendered in hex and read as decimal; if parsing fails, build stays unset. A reply whose
     * second byte is 0x6d returns null, which callers must handle. Any other reply throws
     * IOException.
     */
    public TreasurerVersion readVersion(byte source) throws IOException {
        byte[] data = conn.sendCommand(0x9d, password, new byte[] {source}, null);
        if ((data != null) && (data[0] == 0x55 && data.length == 7)) {
            TreasurerVersion version = new TreasurerVersion();
            version.setMajor(data[2]);
            version.setMinor(data[3]);
            try {
                version.setBuild(Integer.parseInt(ByteUtils.toHexString(Arrays.copyOfRange(data, 5, 7))));
            } catch (Throwable t) {
                //ignore
            }
            return version;
        } else if ((data != null) && (data[0] == 0x55 && data[1] == 0x6d)) {  // При попытке считать версию БП возвращает WrongType
            return null;
        } else
            throw new IOException("Неверный ответ ккм");
    }

    /**
     * Succeeds when the reply starts with 0 and has at least 11 bytes. The name is decoded from
     * byte 11 onward in code page 866, with "Unknown" if decoding fails. A non-zero first byte
     * becomes the error, a null reply becomes -1, and in both cases getData is null, which
     * detectType relies on.
     */
    public TreasurerResult<TreasurerType> readKkmType() throws IOException {
        byte[] data = conn.sendCommand(0xa5, password, null, null);
        if ((data != null) && (data[0] == 0x00 && data.length >= 11)) {
            TreasurerType type = new TreasurerType();
            type.setProtocol(data[1]);
            type.setType(data[2]);
            type.setModel(data[3]);
            type.setMode((data[4] << 8) + ru.torteza.io.util.ByteUtils.toUnsigned(data[5]));
            type.setVersion(ByteUtils.toHexString(Arrays.copyOfRange(data, 6, 10)));
            try {
                type.setName(new String(data, 11, data.length - 11, "866"));
            } catch (Throwable ex) {
                type.setName("Unknown");
            }
            return new TreasurerResult<>(0, type);
        } else if (data != null) {
            return new TreasurerResult<>(data[0] & 0xff);
        } else {
            return new TreasurerResult<>(-1);
        }
    }

    /**
     * Fits the text to maxLen before encoding it in code page 866 and sending it with command
     * 0x4c.
     */
    public int printLine(String text) throws IOException {
        text = TextUtils.fitToWidth(text, maxLen);
        return getErrorCode(conn.sendCommand(0x4c, password, text.getBytes("866"), null));
    }

    /**
     * Sends a 14-byte header of fixed parameters followed by the text encoded in cp1251, using
     * command 0xc1.
     */
    public int printDisplayText(String data) throws IOException {
        byte[] req = new byte[14 + data.length()];
        req[0] = (byte) 0x00;
        req[1] = (byte) 0x02;
        req[2] = (byte) 0x05;
        req[3] = (byte) 0x00;
        req[4] = (byte) 0x00;
        req[5] = (byte) 0x01;
        req[6] = (byte) 0x01;
        req[7] = (byte) 0x02; //способ задания размера 0 – задать X,Y; 2- по количеству блоков для вывода в ширину
        req[8] = 0; //X 0 – авт. подбор
        req[9] = 0; //Y
        req[10] = 0; //количество блоков по ширине
        req[11] = 0; //количестов блоков в высоту
        req[12] = 0; //уровень коррекции ошибок
        req[13] = 0; //версия кода, 0 – авто
        System.arraycopy(data.getBytes("cp1251"), 0, req, 14, data.length());
        return getErrorCode(conn.sendCommand(0xc1, password, req, null));
    }

    public int printCode128(String data) throws IOException {
        try {
            byte[] bc = BarcodeGenerator.getBarcodeLine(BarcodeGenerator.Type.CODE128, data);
            final int res = addImageLineToMem(1, bc);
            if (res != 0) {
                return res;
            } else {
                return printImageLineFromMem(1, 1, 0x40);
            }
        } catch (BarcodeException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * The payload is the id encoded by ByteUtil.fromInts, followed by the raster line bytes.
     */
    public int addImageLineToMem(int id, byte[] line) throws IOException {
        return getErrorCode(conn.sendCommand(0x7e, password, ByteUtil.concat(ByteUtil.fromInts(id), line)
                , null));
    }

    /**
     * The payload encodes the start line, the final line, a constant 2 and the repeat count
     * through ByteUtil.fromInts.
     */
    public int printImageLineFromMem(int startLine, int finalLine, int repeat) throws IOException {
        return getErrorCode(conn.sendCommand(0x7f, password, ByteUtil.concat(ByteUtil.fromInts(startLine, finalLine, 2, repeat))
                , null));
    }

    public int printFormattedText(String text, int font, int spacing, int brightness) throws IOException {
        // The text is fitted to maxLen and then sent as its code page 866 bytes with command 0x4c,
        // the same command printLine uses.
        text = TextUtils.fitToWidth(text, maxLen);
        byte[] data = new byte[11 + text.length()];
        data[0] = 0x00;
        data[1] = 0x01;
        data[2] = (byte) font;
        data[3] = 0x03;
        data[4] = (byte) spacing;
        data[5] = (byte) brightness;
        data[6] = 0x01;
        data[7] = 0x01;
        data[8] = 0x00;
        data[9] = 0x00;
        data[10] = 0x00;
        byte[] txt = text.getBytes("866");
        System.arraycopy(txt,0,data,11,txt.length);

        return getErrorCode(conn.sendCommand(0x4c, password, txt, null));
    }

    /**
     * cutType is one of CUT_FULL or CUT_PART.
     */
    public int cutPaper(byte cutType) throws IOException {
        return getErrorCode(conn.sendCommand(0x75, password, new byte[] {cutType}, null));
    }

    /**
     * Sends a payload of {1} and allows 20 seconds.
     */
    public int printDailyReport() throws IOException {
        return getErrorCode(conn.sendCommand(0x67, password, new byte[] {1}, 20000));
    }

    /**
     * Sends an empty payload and allows 20 seconds.
     */
    public int printShiftReport() throws IOException {
        return getErrorCode(conn.sendCommand(0x5a, password, new byte[] {}, 20000));
    }

    /**
     * Reads a fixed series of registers one after another and decodes each as BCD. A field is set
     * only when its read succeeds with data, so failed reads leave ZReportInfo defaults. Any
     * exception, including IOException, is logged and turns the whole result into null, so callers
     * must check for null.
     */
    public ZReportInfo readZReportInfo() {
        try {
            ZReportInfo info = new ZReportInfo();
            info.setKkmId("treasurer");
            TreasurerResult<byte[]> res;
            //итоги продаж по чекам
            res = readRegistry(0x01, 0x01, 0x00);
            if (res.getError() == OK && res.getData() != null) {
                info.setRegSum(convertLongFromBytes(res.getData()));
            }
            //сумма, выручка из кассы по наличным
            res = readRegistry(0x03, 0x01, 0x01);
            if (res.getError() == OK && res.getData() != null) {
                info.setCashSum(convertLongFromBytes(res.getData()));
            }
            //итоги продаж по чекам продажа за смену
            res = readRegistry(0x06, 0x01, 0x00);
            if (res.getError() == OK && res.getData() != null) {
                info.setSaleCount(convertLongFromBytes(res.getData()));
            }
            //сумма инкассации за день
            res = readRegistry(0x0a, 0x00, 0x00);
            if (res.getError() == OK && res.getData() != null) {
                info.setInkass(convertLongFromBytes(res.getData()));
            }
            //счётчик итогов
            res = readRegistry(0x0b, 0x00, 0x00);
            if (res.getError() == OK && res.getData() != null) {
                // This register carries a sign byte, so it is decoded with
                // convertDigitDoubleFromBytes and can be negative.
                info.setRevenue(convertDigitDoubleFromBytes(res.getData()));
            }
            //Cумма итогов продаж
            res = readRegistry(0x0c, 0x00, 0x00);
            if (res.getError() == OK && res.getData() != null) {
                info.setTotal(convertLongFromBytes(res.getData()));
            }
            //дата последней фискальной записи
            res = readRegistry(0x11, 0x00, 0x00);
            if (res.getError() == OK && res.getData() != null) {
                info.setDate(convertDate(res.getData()));
            }
            //номер Zотчета
            res = readRegistry(0x13, 0x00, 0x00);
            if (res.getError() == OK && res.getData() != null) {
                try {
                    // Only bytes 4..7 of this register hold the report number. A shorter reply
                    // throws inside the try, and the number is then left unset.
                    byte [] data = res.getData();
                    info.setDoc(convertLongFromBytes(new byte [] {data[4], data[5], data[6], data[7]}));
                } catch (Exception e) {
                    //ignore
                }
            }
            //Заводской номер
            res = readRegistry(0x16, 0x0, 0x0);
            if (res.getError() == OK && res.getData() != null) {
                // The BCD value is converted to a decimal string and passed through
                // KkmUtils.sanitize.
                info.setKkmSerial(KkmUtils.sanitize(String.valueOf(convertLongFromBytes(res.getData()))));
            }
            return info;
        } catch (Throwable e) {
            log.error(e, e);
            return null;
        }

    }

    /**
     * Checks that align is 0..2 (the ALIGNMENT_* constants) before sending the fixed 4-byte
     * payload that ends with the alignment value.
     */
    public int printLogo(int align) throws IOException {
        if (align < 0 || align > 2) {
            throw new IllegalArgumentException("Выравнивание неверно");
        }
        return getErrorCode(conn.sendCommand(0x8f, password, new byte[] {(byte) 0x8f, 0x1b, 0x61, (byte) align}, null));
    }

    public byte[] getRegister() {
        return null;
    }

    /**
     * Builds a 4-byte request: table, row as big-endian high and low bytes (row 300 becomes 0x01
     * 0x2C), then field. The status is taken from reply byte 1 without the 0x55 check in
     * getErrorCode. On status 0, the bytes from offset 2 are returned.
     */
    public TreasurerResult<byte[]> readTableField(int table, int row, int field) throws IOException {
        if (table < 1 || table > 255) {
            throw new IllegalArgumentException("Неверный номер таблицы");
        }
        if (table < 1 || table > 16000) {
            throw new IllegalArgumentException("Неверный номер ряда");
        }
        if (field < 1 || field > 255) {
            throw new IllegalArgumentException("Неверный номер поля");
        }
        byte[] data = new byte[4];
        data[0] = (byte) table;
        data[1] = (byte) ((row >> 8) & 0xff);
        data[2] = (byte) (row & 0xff);
        data[3] = (byte) field;
        byte[] res = conn.sendCommand(0x46, password, data, null);
        if (res[1] == 0) {
            byte[] ret = new byte[res.length - 2];
            System.arraycopy(res, 2, ret, 0, ret.length);
            return new TreasurerResult<>(0, ret);
        } else {
            return new TreasurerResult<>(res[1] & 0xff);
        }
    }

    /**
     * Uses the same table, row and field header as readTableField, followed by the value. A null
     * or empty value is rejected before sending.
     */
    public int writeTableField(int table, int row, int field, byte[] value) throws IOException {
        if (table < 1 || table > 255) {
            throw new IllegalArgumentException("Неверный номер таблицы");
        }
        if (table < 1 || table > 16000) {
            throw new IllegalArgumentException("Неверный номер ряда");
        }
        if (field < 1 || field > 255) {
            throw new IllegalArgumentException("Неверный номер поля");
        }
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("Неверное значение поля");
        }
        byte[] data = new byte[4 + value.length];
        data[0] = (byte) table;
        data[1] = (byte) ((row >> 8) & 0xff);
        data[2] = (byte) (row & 0xff);
        data[3] = (byte) field;
        System.arraycopy(value, 0, data, 4, value.length);
        return getErrorCode(conn.sendCommand(0x50, password, data, null));
    }

    /**
     * A reply counts as framed only when it is longer than 2 bytes and starts with 0x55; the
     * status is then byte 1 read unsigned (0..255). Short or unframed replies give -1, and a null
     * reply throws NullPointerException.
     */
    private int getErrorCode(byte[] answer) {
        if (answer.length > 2 && answer[0] == 0x55) {
            return answer[1] & 0xFF;
        } else {
            return -1;
        }
    }

    /**
     * Returns the preferred entry first, then the six fallback rates, seven entries in total.
     */
    @Override
    public SerialParams[] getSerialParams() {
        return ArrayConcat.concatenate(new SerialParams[][] {serialParams.get(true),
                serialParams.get(false)});
    }

    /**
     * Sets one send attempt and one read attempt for fast probing, and these settings stay in
     * effect after detection. For each rate in the chosen list it applies the parameters, opens
     * the port and asks for the type. Model 'L' maps to TreasurerKkm and any other model to the
     * other device type.
     */
    @Override
    public DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        conn.setSendAttempts(1);
        conn.setReadAttempts(1);
        for (SerialParams params : serialParams.get(preferred)) {
            try {
                serialPort.putParams(params);
                open();
                TreasurerType kkmType = readKkmType().getData();
                // An error reply leaves getData null; continue skips to the next rate, and the
                // finally block still closes the port.
                if (kkmType == null) {
                    continue;
                }
                if (kkmType.getModel() == 'L') {
                    return DeviceType.TreasurerKkm;
                } else {
                    return DeviceType.AtolKkm;
                }
            } catch (IOException ex) {
                // no answer with these parameters, try the next ones
            } finally {
                // Runs after a return as well, so the port is always closed when detection ends
                // and callers must call open again.
                close();
            }
        }
        // Reached only when every rate in the chosen list failed or returned an error reply.
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getType());
    }

    @Override
    public DeviceType getType() {
        return DeviceType.TreasurerKkm;
    }

    @Override
    public void open() throws IOException {
        // Flow control is switched off after the port is opened.
        serialPort.open();
        serialPort.setFlow(Flow.None);
    }

    @Override
    public void close() {
        serialPort.close();
    }

    public SerialPort getPort() {
        return serialPort;
    }

    /**
     * Packs a two-digit decimal into one BCD byte, so 59 becomes 0x59. Inputs must be 0..99;
     * larger values spill into the high bits.
     */
    private byte convertToByte(int value) {
        return (byte) ((value % 10) + (((value / 10) << 4)));
    }

    /**
     * Reverses convertToByte, so 0x59 becomes 59. Nibbles above 9 are not rejected: 0x1A becomes
     * 20.
     */
    private int convertFromByte(byte value) {
        return (value & 0xf) + 10 * ((value >> 4) & 0xf);
    }

    /**
     * Reads a big-endian BCD number at two digits per byte: {0x12, 0x34, 0x56} gives 12, then
     * 1234, then 123456. An empty array gives 0, and more than 9 bytes can exceed the long range.
     */
    private long convertLongFromBytes(byte[] value) {
        long res = 0;
        for (int i = 0; i < value.length; i++) {
            res += convertFromByte(value[i]);
            if (i != value.length - 1) {
                res = res * 100;
            }
        }
        return res;
    }

    /**
     * Any non-zero first byte makes the result negative: {0x01, 0x00, 0x50} gives -50.
     */
    private long convertDigitDoubleFromBytes(byte[] value) {
        // first byte is the sign, the rest is the BCD value
        byte[] data = new byte[value.length - 1];
        System.arraycopy(value, 1, data, 0, data.length);
        if (value[0] != 0) {
            return -1 * convertLongFromBytes(data);
        } else {
            return convertLongFromBytes(data);
        }
    }

    /**
     * Expects day, month, year, hour, minute and second in BCD, the reverse of readKkmState's
     * year-first layout. Any failure is logged and the current date is returned instead.
     * Milliseconds come from the current time.
     */
    private Date convertDate(byte[] data) {
        try {
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.DAY_OF_MONTH, convertFromByte(data[0]));
            cal.set(Calendar.MONTH, convertFromByte(data[1]) - 1);
            cal.set(Calendar.YEAR, convertFromByte(data[2]) + 2000);
            cal.set(Calendar.HOUR_OF_DAY, convertFromByte(data[3]));
            cal.set(Calendar.MINUTE, convertFromByte(data[4]));
            cal.set(Calendar.SECOND, convertFromByte(data[5]));
            return cal.getTime();
        } catch (Throwable ex) {
            log.error(ex, ex);
            return new Date();
        }
    }

    public int getMaxLen() {
        return maxLen;
    }

    /**
     * Changes the width used by later printLine and printFormattedText calls.
     */
    public void setMaxTextLength(int maxLen) {
        this.maxLen = maxLen;
    }

}
