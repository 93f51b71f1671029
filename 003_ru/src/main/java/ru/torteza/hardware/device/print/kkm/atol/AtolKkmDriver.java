/*
 * Drives a cash register over a serial port. Each operation builds a byte payload (BCD amounts,
 * dates, passwords, table coordinates) and sends it through the AtolProtocol transport together
 * with the stored operator password and an optional timeout. The reply is reduced to a numeric
 * code or parsed into a state object. Most commands share parseAnswerCode: a reply of more than
 * two bytes that starts with 0x55 yields its second byte as an unsigned code, and anything else
 * yields -1. detectType opens and closes the port itself around each speed it probes, and
 * getZReportInfo reads a fixed sequence of registers into one ZReportInfo.
 */
package ru.torteza.hardware.device.print.kkm.atol;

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
import ru.torteza.hardware.device.print.kkm.KkmUtils;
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
import ru.torteza.system.util.ArrayConcat;

@SuppressWarnings("unused")
public final class AtolKkmDriver implements SerialDevice {
    private static byte fontNormal = 0;
    private static byte fontBold = 1;
    private static byte alignLeft = 0;

    private static byte dataBits8 = 8;
    private static byte modeOn = 0x01;
    private static byte modeOff = 0x01;
    private static byte modeTwo = 0x02;

    private static byte typeOne = 0x01;
    private static byte typeTwo = 0x02;
    private static byte typeThree = 0x03;

    private static byte sectionOne = 0x01;
    private static byte sectionTwo = 0x02;
    private static byte sectionThree = 0x03;
    private static byte sectionFour = 0x04;
    private static byte sectionFive = 0x05;
    private static byte sectionSix = 0x06;

    private static byte payCash = 0x01;
    private static byte payCard = 0x02;
    private static byte payCredit = 0x03;
    private static byte payPrepaid = 0x04;
    private static byte payOther = 0x05;

    private static byte checkSale = 0;
    private static byte checkRefund = 1;
    private static byte checkReturn = 2;

    private static int defaultFlag = 0x00;
    private SerialPort port;
    /**
     * Serial settings keyed by preference: true maps to a single 115200 baud entry, false to six
     * fallback speeds, which detectType tries in the listed order.
     */
    private Map<Boolean, SerialParams[]> speedSettings;
    private AtolProtocol transport;
    /**
     * Column count that printText and printFormattedText fit their text to before encoding; it
     * starts at 42 and only setLineWidth changes it.
     */
    private int lineWidth = 42;

    /**
     * Kept as BCD bytes: the two-byte operator password goes with every command, while the
     * four-byte fiscal password and the default password are read only by selectModeWithPassword.
     */
    private byte[] operatorPassword;
    private byte[] fiscalPassword;
    private byte[] defaultPassword;
    private Logger logger;

    /**
     * Rejects a null port because the transport and every command depend on it, then builds the
     * speed table and sets the initial passwords.
     */
    public AtolKkmDriver(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        transport = new AtolProtocol(port);

        speedSettings = new HashMap<>();
        speedSettings.put(true, new SerialParams[] {
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)});
        speedSettings.put(false, new SerialParams[] {
                new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None)
        });
        // The password setters log through this logger, so it must be assigned before they run on
        // the next lines.
        logger = Logger.getLogger("print");
        setOperatorPassword(0);
        setFiscalPassword(30);
        defaultPassword = new byte[] {0, 0, 0, 0};
    }

    /**
     * Replaces the two-byte BCD value sent as the operator password with every later command; the
     * log line never prints the number.
     */
    public final void setOperatorPassword(int passwd) {
        this.operatorPassword = ByteUtils.toBcd(passwd, 2);
        logger.info("Пароль оператора: ****");
    }

    /**
     * Replaces the four-byte BCD value that selectModeWithPassword sends first when no explicit
     * password is given.
     */
    public final void setFiscalPassword(int passwd) {
        this.fiscalPassword = ByteUtils.toBcd(passwd, 4);
        logger.info("Пароль ФП: ****");
    }

    /**
     * On code 0 the flags come from byte 22 of the reply, so a successful reply must be at least
     * 23 bytes or indexing throws; on any other code the state carries only that code.
     */
    private EklzState readEklzState() throws IOException {
        byte[] data = transport.executeCommand(0xAE, operatorPassword, null, null);
        logger.debug("EklzStateAnswer: " + ByteUtils2.toHexString(data));
        int error;
        EklzState result;
        if ((error = parseAnswerCode(data)) != 0) {
            result = new EklzState(error);
        }
        else {
            result = new EklzState();
            result.setFlags(data[22]);
        }
        return result;
    }


    @SuppressWarnings("MagicConstant")
    public final int setDate(Date date) throws IOException {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        byte[] answer = transport.executeCommand(100, operatorPassword,
                new byte[] {
                        toBcd(calendar.get(Calendar.DAY_OF_MONTH)),
                        toBcd(calendar.get(Calendar.MONTH) + 1),
                        toBcd(calendar.get(Calendar.YEAR) % 100)}, null);
        return parseAnswerCode(answer);
    }

    @SuppressWarnings("MagicConstant")
    public final int setTime2(Date date) throws IOException {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        byte[] answer = transport.executeCommand(75, operatorPassword,
                new byte[] {
                        toBcd(calendar.get(Calendar.HOUR_OF_DAY)),
                        toBcd(calendar.get(Calendar.MINUTE)),
                        toBcd(calendar.get(Calendar.SECOND))}, null);
        return parseAnswerCode(answer);
    }

    @SuppressWarnings("MagicConstant")
    public final int sendReportPeriod(Date start, Date end) throws IOException {
        int err = -1;
        if (start != null && end != null) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(start);
            byte[] data = new byte[7];
            data[0] = 0;
            data[1] = toBcd(calendar.get(Calendar.DAY_OF_MONTH));
            data[2] = toBcd(calendar.get(Calendar.MONTH) + 1);
            data[3] = toBcd(calendar.get(Calendar.YEAR) % 100);
            calendar.setTime(end);
            data[4] = toBcd(calendar.get(Calendar.DAY_OF_MONTH));
            data[5] = toBcd(calendar.get(Calendar.MONTH) + 1);
            data[6] = toBcd(calendar.get(Calendar.YEAR) % 100);
            byte[] answer = transport.executeCommand(101, operatorPassword, data, 15000);
            err = parseAnswerCode(answer);
        }
        return err;
    }

    /**
     * Accepts only a 30-byte reply that starts with 0x44 and throws IOException with a hex dump
     * for anything else, including null; it does not go through parseAnswerCode.
     */
    public final AtolLongState readShiftState() throws IOException {
        AtolLongState state;
        byte[] data = transport.executeCommand(0x3f, operatorPassword, null, null);
        if ((data == null) || (data[0] != 0x44) || (data.length != 30)) {
            throw new IOException("Неверный ответ ккм " + ByteUtils2.toHexString(data));
        } else {

            state = new AtolLongState();
            state.setCashier((int) data[1]);
            state.setKkmNumber((int) data[2]);
            state.setFlags((int) data[9]);
            // The factory number is bytes 10 to 13 rendered by ByteUtils.toHexString.
            state.setFactoryNumber(ByteUtils.toHexString(data[10], data[11], data[12], data[13]));
            // Bytes 15 and 16 are each taken as one character and joined with a dot.
            state.setSoftwareVersion((char) data[15] + "." + (char) data[16]);
            // Bytes 3 to 8 hold the BCD year offset from 2000, month, day, hour, minute and
            // second, so 0x23 in byte 3 gives year 2023. Any failure is swallowed and the state
            // keeps no date.
            try {
                Calendar cal = new GregorianCalendar();
                cal.set(Calendar.YEAR, 2000 + fromBcd(data[3]));
                cal.set(Calendar.MONTH, fromBcd(data[4]) - 1);
                cal.set(Calendar.DAY_OF_MONTH, fromBcd(data[5]));
                cal.set(Calendar.HOUR_OF_DAY, fromBcd(data[6]));
                cal.set(Calendar.MINUTE, fromBcd(data[7]));
                cal.set(Calendar.SECOND, fromBcd(data[8]));
                state.setDate(cal.getTime());
            } catch (Throwable ignored) {
            }

            // Bytes 18 and 19 are rendered as text and parsed as a decimal short; text that is not
            // a number, or a number above 32767, falls back to 0.
            try {
                state.setCheckNumber(Short.parseShort(ByteUtils.toHexString(new byte[] {data[18], data[19]})));
            } catch (NumberFormatException ex) {
                state.setCheckNumber((short) 0);
            }
            state.setCheckState((int) data[22]);
        }
        return state;
    }


    /**
     * Delegates with no password, so the stored fiscal password is tried first and the default
     * password may follow.
     */
    public final int selectMode(byte mode) throws IOException {
        return selectModeWithPassword(mode, null);
    }

    /**
     * Returns a device code (0 to 255) or -1 from parseAnswerCode, or 0x03E8 when the password is
     * neither empty nor all digits.
     */
    public final int selectModeWithPassword(byte mode, String password) throws IOException {
        if ((password == null) || password.isEmpty()) {
            byte[] answer = transport.executeCommand(0x56, operatorPassword,
                    new byte[] {mode, fiscalPassword[0], fiscalPassword[1], fiscalPassword[2], fiscalPassword[3]}, null);
            int result = parseAnswerCode(answer);
            if (result != 0) {
                logger.info("Select mode with password **** " +
                        "failed with error: " + result);
            }
            // Only codes 0x8C and 0x9D trigger one retry with the default password; any other
            // failure is returned as is.
            if (result == 0x8C || result == 0x9D) {
                answer = transport.executeCommand(0x56, operatorPassword,
                        new byte[] {mode, defaultPassword[0], defaultPassword[1], defaultPassword[2], defaultPassword[3]}, null);
                result = parseAnswerCode(answer);
            }
            if (result != 0) {
                logger.info("Select mode with password **** " +
                        "failed with error: " + result);
            }
            return result;
        } else if (password.matches("^\\d+$")) {
            logger.info("Try select mode with password: ****");
            byte[] pwdBytes = ByteUtils.toBcd(Integer.parseInt(password), 4);
            byte[] answer = transport.executeCommand(0x56, operatorPassword,
                    new byte[] {mode, pwdBytes[0], pwdBytes[1], pwdBytes[2], pwdBytes[3]}, null);
            int result = parseAnswerCode(answer);
            if (result != 0) {
                logger.info("Select mode with password **** failed with error: " + result);
            }
            return result;
        } else {
            // Returned without contacting the device; at 1000 it lies outside the 0 to 255 and -1
            // range that parseAnswerCode produces, so callers can tell it apart.
            return 0x03e8;
        }
    }

    /**
     * Checks the register against 0 to 30 and both parameters against 0 to 255, throwing
     * IllegalArgumentException before anything is sent. On code 0 it strips the two header bytes
     * (0x55 and the code) and returns the rest as data.
     */
    private AtolResult<byte[]> readRegister(int register, int p1, int p2) throws IOException {
        byte[] answer;
        if ((register < 0) || (register > 30)) {
            throw new IllegalArgumentException("Неверное значение номера регистра");
        }
        if ((p1 < 0) || (p1 > 255)) {
            throw new IllegalArgumentException("Неверное значение p1");
        }
        if ((p2 < 0) || (p2 > 255)) {
            throw new IllegalArgumentException("Неверное значение p2");
        } else {
            int code;
            answer = transport.executeCommand(0x91, operatorPassword,
                    new byte[] {(byte) register, (byte) p1, (byte) p2}, null);
            if ((code = parseAnswerCode(answer)) == 0) {
                byte[] data = new byte[answer.length - 2];
                System.arraycopy(answer, 2, data, 0, data.length);
                return new AtolResult<>(code, data);
            } else {
                return new AtolResult<>(code);
            }
        }
    }

    /**
     * Reads register 0x10, renders its bytes with ByteUtils.toHexString and parses that text as a
     * decimal int; text that does not parse throws NumberFormatException to the caller.
     */
    public final AtolResult<Integer> readCounter() throws IOException {
        AtolResult<byte[]> array = readRegister(0x10, 0x00, 0x00);
        if (array.getErrorCode() == 0) {
            return new AtolResult<>(array.getErrorCode(), Integer.parseInt(ByteUtils.toHexString(array.getData())));
        } else {
            return new AtolResult<>(array.getErrorCode());
        }
    }

    public final int cancelDocument() throws IOException {
        byte[] answer = transport.executeCommand(0xB4, operatorPassword,
                new byte[0], null);
        return parseAnswerCode(answer);
    }

    /**
     * Passes a 60000 timeout, the longest used in this class.
     */
    public final int finishDocument() throws IOException {
        byte[] answer = transport.executeCommand(0xB5, operatorPassword,
                new byte[0], 60000);
        return parseAnswerCode(answer);
    }

    /**
     * Passes a 5000 timeout and no payload.
     */
    public final int feedPaper() throws IOException {
        byte[] answer = transport.executeCommand(0x48, operatorPassword, null, 5000);
        return parseAnswerCode(answer);
    }

    private int rollbackDocument() throws IOException {
        byte[] answer = transport.executeCommand(0xB6, operatorPassword, null, null);
        return parseAnswerCode(answer);
    }

    private int abortDocument() throws IOException {
        byte[] answer = transport.executeCommand(0x71, operatorPassword, null, null);
        return parseAnswerCode(answer);
    }

    /**
     * The payload is the flag byte followed by the check type, for example checkSale (0) or
     * checkRefund (1).
     */
    public final int beginDocument(byte flag, byte checkType) throws IOException {
        byte[] data = new byte[] {flag, checkType};
        byte[] answer = transport.executeCommand(0x92, operatorPassword, data, null);
        return parseAnswerCode(answer);
    }

    /**
     * The seven-byte payload is the flag, the payment type, then the sum as five BCD bytes from
     * ByteUtils.toBcd starting at offset 2.
     */
    public final int addPayment(byte flag, byte payType, int sum) throws IOException {
        byte[] bsum = ByteUtils.toBcd(sum, 5);
        byte[] data = new byte[7];
        data[0] = flag;
        data[1] = payType;
        System.arraycopy(bsum, 0, data, 2, 5);
        byte[] answer = transport.executeCommand(0x99, operatorPassword, data, null);
        return parseAnswerCode(answer);
    }

    public final int resetPayment(byte flag, byte payType, int sum) throws IOException {
        byte[] bsum = ByteUtils.toBcd(0, 5);
        byte[] data = new byte[7];
        data[0] = 0;
        data[1] = payCash;
        System.arraycopy(bsum, 0, data, 2, 5);
        byte[] answer = transport.executeCommand(74, operatorPassword, data, null);
        return parseAnswerCode(answer);
    }

    /**
     * The twelve-byte payload is the flag at 0, the price at 1 to 5, the count at 6 to 10 and the
     * section at 11; one loop copies the five BCD bytes of both price and count.
     */
    public final int addSale(byte flag, int price, int count, byte section) throws IOException {
        byte[] bprice = ByteUtils.toBcd(price, 5);
        byte[] bcount = ByteUtils.toBcd(count, 5);

        byte[] data = new byte[12];
        data[0] = flag;
        for (int i = 0; i < 5; i++) {
            data[i + 1] = bprice[i];
            data[i + 6] = bcount[i];
        }
        data[11] = section;

        byte[] answer = transport.executeCommand(0x52, operatorPassword, data, null);
        return parseAnswerCode(answer);
    }

    /**
     * The payload is the flag followed by the sum as five BCD bytes.
     */
    private int addDiscount(byte flag, int sum) throws IOException {
        byte[] bsum = ByteUtils.toBcd(sum, 5);

        byte[] data = new byte[1 + bsum.length];
        data[0] = flag;
        System.arraycopy(bsum, 0, data, 1, bsum.length);
        byte[] answer = transport.executeCommand(0x49, operatorPassword, data, null);
        return parseAnswerCode(answer);
    }

    private int exitMode() throws IOException {
        byte[] answer = transport.executeCommand(0x9a, operatorPassword, new byte[] {0}, null);
        return parseAnswerCode(answer);
    }

    public final int closeCheck() throws IOException {
        byte[] answer = transport.executeCommand(0x59, operatorPassword, null, null);
        return parseAnswerCode(answer);
    }

    /**
     * Requires exactly a three-byte reply that starts with 0x55. Byte 1 holds the mode in its low
     * nibble and the submode in its high nibble, so 0x31 gives mode 1 and submode 3. Masking
     * before the shift keeps negative bytes from sign-extending.
     */
    public final AtolState readStatus() throws IOException {
        byte[] data = transport.executeCommand(0x45, operatorPassword, null, 10000);
        if ((data == null) || (data[0] != 0x55) || (data.length != 3)) {
            throw new IOException("Неверный ответ ккм");
        }
        AtolState state = new AtolState();
        state.setMode(data[1] & 0x0f);
        state.setSubmode((data[1] & 0xf0) >> 4);
        state.setStatus((int) data[2]);
        return state;
    }

    /**
     * A seven-byte reply that starts with 0x55 yields version, subversion and a build parsed from
     * bytes 5 and 6 as decimal text; a failed parse leaves the build unset. Other replies that
     * start 0x55 0x6D return null, so callers must handle null, and any remaining reply throws
     * IOException. The length check comes first, so a seven-byte reply is always parsed.
     */
    public final AtolVersion readVersion(byte source) throws IOException {
        byte[] data = transport.executeCommand(0x9D, operatorPassword, new byte[] {source}, null);
        if ((data != null) && (data[0] == 0x55) && (data.length == 7)) {
            AtolVersion version = new AtolVersion();
            version.setVersion((int) data[2]);
            version.setSubVersion((int) data[3]);
            try {
                version.setBuild(Integer.parseInt(ByteUtils.toHexString(Arrays.copyOfRange(data, 5, 7))));
            } catch (Throwable ignored) {
            }
            return version;
        }
        if (data != null && (data[0] == 0x55 && data[1] == 0x6D)) {
            return null;
        }
        throw new IOException("Неверный ответ ккм");
    }

    /**
     * A null reply throws. A nonzero first byte, or a reply shorter than 11 bytes, returns just
     * the first byte as an unsigned code and no data. detectType therefore treats a short reply
     * whose first byte is 0 as a failed probe.
     */
    public final AtolResult<AtolType> readModel() throws IOException {
        byte[] data = transport.executeCommand(0xa5, operatorPassword, null, null);
        if (data == null) {
            throw new IOException("No Data recived.");
        }
        if ((data[0] != 0) || (data.length < 11)) {
            return new AtolResult<>(data[0] & 0xff);
        }
        AtolType atolType = new AtolType();
        atolType.setProto((int) data[1]);
        atolType.setType((int) data[2]);
        atolType.setModel((int) data[3]);

        int mode = (data[4] << 8) + data[5];
        atolType.setMode(mode);
        // The version comes from bytes 6 to 9, because the copyOfRange end is exclusive; byte 10
        // is not read.
        atolType.setVersion(ByteUtils.toHexString(Arrays.copyOfRange(data, 6, 10)));

        String name;
        try {
            // The name is the rest of the reply from byte 11, decoded with the 866 charset; if
            // decoding fails for any reason the name is "Unknown".
            name = new String(data, 11, data.length - 11, "866");
            atolType.setName(name);
        } catch (Throwable ignored) {
            atolType.setName("Unknown");
        }

        return new AtolResult<>(0, atolType);
    }


    /**
     * The text is fitted to lineWidth and encoded with the 866 charset; an unsupported charset
     * throws UnsupportedEncodingException, which is an IOException.
     */
    public final int printText(String text) throws IOException {
        text = TextUtils.fitToWidth(text, lineWidth);

        byte[] answer = transport.executeCommand(0x4c, operatorPassword, text.getBytes("866"), null);
        return parseAnswerCode(answer);
    }

    public final int printFormattedText(String text, int font, int spacing, int brightness) throws IOException {
        text = TextUtils.fitToWidth(text, lineWidth);
        byte[] data = new byte[11 + text.length()];
        data[0] = 0;
        data[1] = 1;
        data[2] = typeOne;
        data[3] = sectionThree;
        data[4] = 1;
        data[5] = 0;
        data[6] = 1;
        data[7] = 1;
        data[8] = 0;
        data[9] = 0;
        data[10] = 0;

        byte[] bmsg = text.getBytes("866");
        System.arraycopy(bmsg, 0, data, 11, bmsg.length);

        byte[] answer = transport.executeCommand(0x4c, operatorPassword, bmsg, null);
        return parseAnswerCode(answer);
    }

    public final int cutReceipt(byte cutType) throws IOException {
        byte[] answer = transport.executeCommand(0x75, operatorPassword, new byte[] {(byte) 0}, null);
        return parseAnswerCode(answer);
    }


    /**
     * Sends the single byte 1 with a 20000 timeout, the same timeout printXReport uses with an
     * empty payload.
     */
    public final int printZReport() throws IOException {
        byte[] data = transport.executeCommand(0x67, operatorPassword, new byte[] {1}, 20000);
        return parseAnswerCode(data);
    }

    public final int printXReport() throws IOException {
        byte[] data = transport.executeCommand(0x5a, operatorPassword, new byte[0], 20000);
        return parseAnswerCode(data);
    }

    /**
     * Never throws. Any failure, including an IOException from readRegister, is logged and yields
     * null. A register that answers with a nonzero code simply leaves its field unset, and all
     * values are decoded as BCD by bytesToLong.
     */
    public final ZReportInfo getZReportInfo() {
        ZReportInfo info = null;
        try {
            info = new ZReportInfo();
            info.setKkmId("atol");
            AtolResult<byte[]> res;
            // берем сумма продаж
            if ((res = readRegister(0x01, 0x01, 0x00)).getErrorCode() == 0 && res.getData() != null) {
                info.setRegSum(bytesToLong(res.getData()));
            }
            // берем сумма в денежном ящике
            if ((res = readRegister(0x03, 0x01, 0x01)).getErrorCode() == 0 && res.getData() != null) {
                info.setCashSum(bytesToLong(res.getData()));
            }
            // берем количество продаж
            if ((res = readRegister(0x06, 0x01, 0x00)).getErrorCode() == 0 && res.getData() != null) {
                info.setSaleCount(bytesToLong(res.getData()));
            }
            // берем сумму инкассаций
            if ((res = readRegister(10, 0, 0)).getErrorCode() == 0 && res.getData() != null) {
                info.setInkass(bytesToLong(res.getData()));
            }
            // берем сумму выручки
            if ((res = readRegister(11, 0, 0)).getErrorCode() == 0 && res.getData() != null) {
                // The first byte is a sign flag and the rest is the BCD magnitude, so {1, 0x12,
                // 0x34} gives -1234 and {0, 0x12, 0x34} gives 1234.
                byte[] bs = res.getData();
                byte[] bs1 = new byte[bs.length - 1];
                System.arraycopy(bs, 1, bs1, 0, bs1.length);
                info.setRevenue(bs[0] != 0 ? -1L * bytesToLong(bs1) : bytesToLong(bs1));
            }
            // берем общую сумму
            if ((res = readRegister(12, 0, 0)).getErrorCode() == 0 && res.getData() != null) {
                info.setTotal(bytesToLong(res.getData()));
            }
            // берем дату
            if ((res = readRegister(17, 0, 0)).getErrorCode() == 0 && res.getData() != null) {
                info.setDate(parseDateTime(res.getData()));
            }
            // берем номер документа
            if ((res = readRegister(19, 0, 0)).getErrorCode() == 0 && res.getData() != null) {
                // The document number is bytes 4 to 7; shorter data throws and is ignored, leaving
                // the number unset.
                try {
                    byte[] data = res.getData();
                    info.setDoc(bytesToLong(new byte[] {data[4], data[5], data[6], data[7]}));
                } catch (Exception ignored) {
                }
            }
            // берем серийный номер ккм
            if ((res = readRegister(22, 0, 0)).getErrorCode() == 0 && res.getData() != null) {
                // The serial is the decimal value of the BCD bytes turned into text and passed
                // through KkmUtils.sanitize.
                info.setKkmSerial(KkmUtils.sanitize(String.valueOf(bytesToLong(res.getData()))));
            }
        } catch (Throwable ex) {
            logger.error(ex, ex);
            return null;
        }
        return info;
    }

    public final int printStub(int align) throws IOException {
        byte ch = (byte) 0x8F;
        byte[] data = transport.executeCommand(0x8F, operatorPassword, new byte[] {ch, 0x1B, 0x61, 0x00}, null);
        return parseAnswerCode(data);
    }

    private static byte[] getEmptyBuffer() {
        return null;
    }

    /**
     * The field must be 1 to 255. The row is split into high and low bytes, so row 300 is sent as
     * 0x01 0x2C, and the table number is truncated to one byte. The code is read straight from
     * reply byte 1 rather than through parseAnswerCode, and on 0 the two header bytes are
     * stripped.
     */
    public final AtolResult<byte[]> readTable(int table, int row, int field) throws IOException {
        if ((field <= 0) || (field > 255)) {
            throw new IllegalArgumentException("Неверный номер поля");
        } else {
            byte[] data = new byte[4];
            data[0] = (byte) table;
            data[1] = (byte) (row >> 8);
            data[2] = (byte) row;
            data[3] = (byte) field;

            byte[] res = transport.executeCommand(0x46, operatorPassword, data, null);
            if (res[1] == 0) {
                byte[] ret = new byte[res.length - 2];
                System.arraycopy(res, 2, ret, 0, ret.length);
                return new AtolResult<>(0, ret);
            } else {
                return new AtolResult<>(res[1] & 0xff);
            }
        }
    }

    /**
     * Uses the same four-byte header as readTable, followed by the value bytes; a null value
     * throws NullPointerException.
     */
    public final int writeTable(int table, int row, int field, byte[] value) throws IOException {
        if ((field <= 0) || (field > 255)) {
            throw new IllegalArgumentException("Неверный номер поля");
        } else {
            byte[] data = new byte[4 + value.length];
            data[0] = (byte) table;
            data[1] = (byte) (row >> 8);
            data[2] = (byte) row;
            data[3] = (byte) field;
            System.arraycopy(value, 0, data, 4, value.length);
            return parseAnswerCode(transport.executeCommand(0x50, operatorPassword, data, null));
        }
    }

    /**
     * A null reply throws NullPointerException. The 0xff mask turns a signed byte into 0 to 255,
     * so byte -116 becomes 140 (0x8C), one of the codes that selectModeWithPassword retries on.
     */
    private static int parseAnswerCode(byte[] data) {
        int code = -1;
        if ((data.length > 2) && (data[0] == 0x55)) {
            code = data[1] & 0xff;
        }
        return code;
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return ArrayConcat.concatenate(new SerialParams[][] {
                speedSettings.get(true),
                speedSettings.get(false)});
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        transport.setWriteRetries(1);
        transport.setReadRetries(1);
        boolean success = false;
        DeviceType resultType = null;
        for (SerialParams params : speedSettings.get(preferred)) {
            try {
                port.putParams(params);
                open();
                AtolType type = readModel().getData();
                if (type == null) {
                    throw new IOException("No model data received.");
                }
                if (type.getModel() == 0x4C) {
                    resultType = DeviceType.TreasurerKkm;
                    success = true;
                } else {
                    resultType = DeviceType.AtolKkm;
                    success = true;
                }
                break;
            } catch (IOException e) {
                success = false;
                resultType = null;
            } finally {
                // The successful result is returned from inside finally after the port is closed.
                if (success) {
                    close();
                    return resultType;
                }
                close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + DeviceType.AtolKkm);
    }

    @SuppressWarnings("MagicConstant")
    private static byte toBcd(int value) {
        return (byte) (value % 10 + ((value / 10) << 4));
    }

    /**
     * Masking before multiplying handles negative bytes: 0x47 gives 7 + 4 * 10 = 47, and 0x99
     * (byte -103) gives 99.
     */
    private static int fromBcd(byte value) {
        return (value & 0x0f) + ((value >> 4) & 0x0f) * 10;
    }

    /**
     * Each byte contributes two decimal digits, most significant first, with a multiply by 100
     * between bytes: {0x12, 0x34, 0x56} goes 12, then 1234, then 123456. An empty array gives 0,
     * and more than nine bytes can exceed the long range.
     */
    private long bytesToLong(byte[] data) {
        long res = 0;
        for (int i = 0; i < data.length; i++) {
            res += fromBcd(data[i]);
            if (i != data.length - 1) {
                res *= 100;
            }
        }
        return res;
    }

    private long bytesToSignedLong(byte[] data) {
        byte[] signeBytes = new byte[data.length - 1];
        System.arraycopy(data, 1, signeBytes, 0, signeBytes.length);
        return data[0] != 0
                ? -1L * bytesToLong(data)
                : bytesToLong(data);
    }

    @SuppressWarnings("MagicConstant")
    private Date parseDateTime(byte[] data) {
        try {
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.DAY_OF_MONTH, fromBcd(data[0]));
            cal.set(Calendar.MONTH, fromBcd(data[1]) - 1);
            cal.set(Calendar.YEAR, fromBcd(data[2]) + 2000);
            cal.set(Calendar.HOUR_OF_DAY, fromBcd(data[3]));
            cal.set(Calendar.MINUTE, fromBcd(data[4]));
            cal.set(Calendar.SECOND, fromBcd(data[5]));
            return cal.getTime();
        } catch (Throwable ex) {
            logger.error(ex, ex);
        }
        return new Date();
    }


    @Override
    public final DeviceType getType() {
        return DeviceType.AtolKkm;
    }

    @Override
    public final void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    @Override
    public final void close() {
        port.close();
    }

    public final SerialPort getPort() {
        return port;
    }

    private int getLineWidth() {
        return lineWidth;
    }

    /**
     * Has no range check and affects only text fitted after the call.
     */
    public final void setLineWidth(int maxLen) {
        this.lineWidth = maxLen;
    }

    /**
     * Image parts longer than 60 bytes throw IOException before anything is sent. The payload is
     * 0x8F followed by the part, and the method returns no code.
     */
    public final void printImage(byte[] image) throws IOException {
        byte[] cmd = new byte[image.length + 1];
        cmd[0] = (byte) 0x8F;
        if (image.length > 60) {
            throw new IOException("Wrong size of image part");
        } else {
            System.arraycopy(image, 0, cmd, 1, image.length);
        }
        transport.executeCommand(0x8F, operatorPassword, cmd, null);
    }

    private void setCharSize(int width, int heigth) throws IOException {
        // Only five of the nine bytes are assigned, so the payload ends in four zero bytes left by
        // the array default.
        byte[] data = new byte[9];
        data[0] = (byte) 0x8F;
        data[1] = 0x1D;
        data[2] = 0x2A;
        data[3] = (byte) width;
        data[4] = (byte) heigth;
        transport.executeCommand(0x8F, operatorPassword, data, null);
    }

    public final void setGraphicsSize(int mode, int width, int height) throws IOException {
        // Width and height each take one byte followed by a zero byte, so values above 255 are
        // truncated by the cast.
        byte[] data = new byte[9];
        data[0] = (byte) 0x8F;
        data[1] = 0x1D;
        data[2] = 0x76;
        data[3] = 0x30;
        data[4] = 0x00;
        data[5] = (byte) width;
        data[6] = 0x00;
        data[7] = (byte) height;
        data[8] = 0x00;
        transport.executeCommand(0x8F, operatorPassword, data, null);
    }

    private void setAlignmentCmd(int alignment) throws IOException {
        // The payload is four bytes: three fixed bytes followed by the alignment truncated to one
        // byte.
        byte[] data = new byte[4];
        data[0] = (byte) 0x8F;
        data[1] = 0x1B;
        data[2] = 0x61;
        data[3] = (byte) alignment;
        transport.executeCommand(0x8F, operatorPassword, data, null);
    }

    private void resetCharSpacing() throws IOException {
        // The payload is a fixed four-byte sequence ending in zero.
        byte[] data = new byte[4];
        data[0] = (byte) 0x8F;
        data[1] = 0x1D;
        data[2] = 0x2F;
        data[3] = 0x00;
        transport.executeCommand(0x8F, operatorPassword, data, null);
    }

}
