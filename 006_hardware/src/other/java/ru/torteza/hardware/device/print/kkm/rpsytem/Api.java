/*
 * Drives a serial-connected fiscal register through the SerialDeviceApi contract. Each public
 * operation packs its arguments into a little-endian byte payload and passes it to the shared
 * Connection's sendCommand, together with a command code and either the operator or the
 * administrator 4-byte password. Most operations return the reply code; a few wrap decoded reply
 * data in a Result or return the raw R. The constructor binds the port to that Connection, fills
 * the preferred and fallback serial settings and sets both default passwords. open() opens the
 * port only when it is closed, and close() closes it. No receipt state is kept between openCheck,
 * addOperation and closeCheck.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ArrayUtils;

public class Api implements SerialDeviceApi {

    private SerialPort serialPort;
    /**
     * The true key holds the single preferred setting (115200 8N1); the false key holds five
     * fallback settings in the order they are listed.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    /**
     * Every command goes through this one Connection, which is bound to serialPort.
     */
    private Connection conn;
    /**
     * Both passwords are stored already encoded by getPassword. The operator one goes with
     * printing and receipt commands, the administrator one with clock, cash, report and table
     * commands.
     */
    private byte[] oPassword;
    private byte[] aPassword;
    private Logger log;

    public Api(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.serialPort = port;
        conn = new Connection(port);
        serialParams = new HashMap<>();
        serialParams.put(true, new SerialParams[] { new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None) });
        serialParams.put(false, new SerialParams[] {
            new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
            new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None)
        });
        // The default of 30 for both is encoded as {0x1E, 0, 0, 0}.
        setAdministratorPassword(30);
        setOperatorPassword(30);
        this.log = Logger.getLogger("print");
        // With additivity off, messages on the "print" logger go only to its own appenders and are
        // not passed up to parent loggers.
        log.setAdditivity(false);
    }

    /**
     * Replaces the stored bytes, so every later command sent with the operator password uses the
     * new value.
     */
    public final void setOperatorPassword(int password) {
        this.oPassword = getPassword(password);
    }

    public final void setAdministratorPassword(int password) {
        this.aPassword = getPassword(password);
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // The preferred setting comes first, then the five fallbacks, six entries in all.
        return (SerialParams[]) ArrayUtils.arrayMerge(new SerialParams[][]{ serialParams.get(true), serialParams.get(false) });
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Sets the connection's retry count and retry timeout, then logs each setting in the group
        // picked by preferred. The method then ends by throwing NoSuchDeviceException, which names
        // the port and this device type.
        conn.setAttempts(3);
        conn.setAttemptsTimeout(100);
        for (SerialParams params : serialParams.get(preferred)) {
            log.info("Используем параметры: " + params);
        }
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }

    /**
     * Sends hour, minute and second as three bytes with command 0x21; for example 14:05:09 becomes
     * {14, 5, 9}.
     */
    public int seTime(Date date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return conn.sendCommand(0x21, aPassword, new byte[]{ (byte) hour, (byte) minute, (byte) second }).getCode();
    }

    public int setDate(Date date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        // The year is cut to its last two digits by % 100. Calendar.MONTH is zero-based, which is
        // why month + 1 is sent below.
        int year = calendar.get(Calendar.YEAR) % 100;
        return conn.sendCommand(0x22, aPassword, new byte[]{ (byte) day, (byte) (month + 1), (byte) year }).getCode();
    }

    /**
     * Builds the same day, month and year payload as setDate, but sends it with command 0x23.
     */
    public int dateCommit(Date date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR) % 100;
        return conn.sendCommand(0x23, aPassword, new byte[]{ (byte) day, (byte) (month + 1), (byte) year }).getCode();
    }

    /**
     * The sum goes into bytes 0 to 3 as a little-endian int and byte 4 stays zero; for example
     * 1000 gives E8 03 00 00 00.
     */
    public int cashOut(int sum) throws IOException {
        byte[] data = new byte[5];
        ByteUtils.writeInt32LE(data, 0, sum);
        data[4] = 0;
        return conn.sendCommand(0x51, aPassword, data).getCode();
    }

    /**
     * When the code is 0, reply bytes 1 to 6 are combined little-endian, with byte 1 lowest and
     * byte 6 shifted by 40, and byte 0 is skipped. The shifts of 24 and above are done in long
     * arithmetic so bits past 31 are kept. A nonzero code gives a Result with the code only.
     */
    public Result<Long> getCashReg(int num) throws IOException {
        R res = conn.sendCommand(0x1a, aPassword, new byte[]{ (byte) num });
        if (res.getCode() == 0) {
            byte[] b = res.getData();
            return new Result(res.getCode(),
                Long.valueOf(ByteUtils.toByte(b[1]) + (ByteUtils.toByte(b[2]) << 8) + (ByteUtils.toByte(b[3]) << 16) + ((ByteUtils.toByte(b[4] & 0xFF) & 0xFFL) << 24)
                + ((long) ByteUtils.toByte(b[5]) << 32) + ((long) ByteUtils.toByte(b[6]) << 40)));
        } else {
            return new Result(res.getCode());
        }
    }

    public SerialPort getPort() {
        return serialPort;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.RpSystemKkm;
    }

    @Override
    public void open() throws IOException {
        if (!serialPort.isOpen()) {
            serialPort.open();
        }
    }

    @Override
    public void close() {
        serialPort.close();
    }

    public Result<LongStatus> getLongStatus() throws IOException {
        // A nonzero code returns at once. A zero code with fewer than 0x41 (65) data bytes raises
        // IOException, which keeps every fixed offset read below, up to byte 33, inside the array.
        R res = conn.sendCommand(0x11, oPassword, null);
        if (res.getCode() != 0) {
            return new Result(res.getCode());
        } else {
            if ((res.getData() == null) || (res.getData().length < 0x41)) {
                throw new IOException("Данные ответа неверны");
            }
        }

        byte[] data = res.getData();
        LongStatus longStatus = new LongStatus();
        ShortStatus shortStatus = new ShortStatus();

        // The firmware version is bytes 0 and 1 as "major.minor", the build is an unsigned 16-bit
        // value at bytes 2 and 3, and the build date comes from bytes 4, 5 and 6, with 2000 added
        // to the year byte.
        longStatus.setSoftwareVersionFr(String.format("%d.%d", ByteUtils.toByte(data[0]), ByteUtils.toByte(data[1])));
        longStatus.setSoftwareBuildFr(ByteUtils.readUint16LE(data, 2));
        longStatus.setSoftwareDateBuildFr(String.format("%d.%d.%d", ByteUtils.toByte(data[4]), ByteUtils.toByte(data[5]), ByteUtils.toByte(data[6]) + 2000));

        // The offsets are written as base + 2. The state is at 12, the FN life state at 13, the FN
        // end date at bytes 15 to 17 and the flags at 18. The printer state at 19 is passed as a
        // raw byte.
        shortStatus.setState(ByteUtils.toByte(data[10 + 2]));
        shortStatus.setFnLifeState(ByteUtils.toByte(data[11 + 2]));
        shortStatus.setFnEndDate(ByteUtils.toByte(data[13 + 2]), ByteUtils.toByte(data[14 + 2]), ByteUtils.toByte(data[15 + 2]));

        shortStatus.setFnFlags(ByteUtils.toByte(data[16 + 2]));
        shortStatus.setPrinterState(data[17 + 2]);
        longStatus.setShortStatus(shortStatus);

        // The check number is byte 11 (low) plus byte 12 (high).
        longStatus.setCheckNumber(ByteUtils.toByte(data[10 + 1]) + (ByteUtils.toByte(data[11 + 1]) << 8));
        // Reads the day, month, year, hour, minute and second bytes at 22 to 27. The month is
        // lowered by one because getDate hands it straight to the zero-based Calendar.MONTH.
        Date date = getDate(data[20 + 2], data[21 + 2] - 1, data[22 + 2], data[23 + 2], data[24 + 2], data[25 + 2]);
        longStatus.setDate(date);
        // The number is a little-endian int at bytes 30 to 33.
        longStatus.setNumber(ByteUtils.readInt32LE(data, 28 + 2));
         return new Result(res.getCode(), longStatus);
    }

    public int reportX() throws IOException {
        // The two reports use the five-argument overload of sendCommand with the values 2000 and
        // 10000; the other commands use the three-argument one.
        return conn.sendCommand(0x42, aPassword, null, 2000, 10000).getCode();
    }

    public int reportZ() throws IOException {
        return conn.sendCommand(0x41, aPassword, null, 2000, 10000).getCode();
    }

    public int cut(boolean fullCut) throws IOException {
        // A full cut sends 0 and any other cut sends 1.
        byte data = fullCut ? (byte) 0 : (byte) 1;
        return conn.sendCommand(0x25, oPassword, new byte[]{data}).getCode();
    }

    public int openSession() throws IOException {
        return conn.sendCommand(0xe0, oPassword, null).getCode();
    }

    public int printString(String str, boolean bold) throws IOException {
        // A null string sends nothing and reports code 0.
        if (str == null) {
            return 0;
        }
        if (bold) {
            // Bold text is fitted to 20 characters and sent with 0x12, plain text to 40 characters
            // with 0x17. Each payload is a 0x02 byte followed by the cp1251 bytes. Because cp1251
            // is a single-byte charset, the bytes exactly fill the buffer sized from str.length().
            str = StringUtils.getStringByLen(str, 20);
            byte[] data = new byte[1 + str.length()];
            data[0] = 0x02;
            byte[] bytes = str.getBytes("cp1251");
            System.arraycopy(bytes, 0, data, 1, bytes.length);
            return conn.sendCommand(0x12, oPassword, data).getCode();
        } else {
            str = StringUtils.getStringByLen(str, 40);
            byte[] data = new byte[1 + str.length()];
            data[0] = 0x02;
            byte[] bytes = str.getBytes("cp1251");
            System.arraycopy(bytes, 0, data, 1, bytes.length);
            return conn.sendCommand(0x17, oPassword, data).getCode();
        }
    }

    public int continuePrint() throws IOException {
        return conn.sendCommand(0x8c, oPassword, null).getCode();
    }

    public int cancelCheck() throws IOException {
        return conn.sendCommand(0x88, oPassword, null).getCode();
    }

    /**
     * The range check keeps the register number within the single byte it is sent as. The full
     * reply is returned so that callers read both the code and the data.
     */
    public R getOperationRegistry(int number) throws IOException {
        if (number < 0 || number > 255) {
            throw new IllegalArgumentException("Значение номера регистра должно быть 0..255");
        }
        return conn.sendCommand(0x1b, oPassword, new byte[]{ (byte) number });
    }

    public R readTable(int idTable, int idRow, int idField) throws IOException {
        if (idTable < 0 || idTable > 255) {
            throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до 255");
        }
        if (idRow < 0 || idRow > 65536) {
            throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до 65536");
        }
        if (idField < 0 || idField > 255) {
            throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до 255");
        }

        // The payload is the table as one byte, the row as a little-endian 16-bit value at bytes 1
        // and 2, and the field at byte 3.
        byte[] data = new byte[4];
        data[0] = ByteUtils.toByte(idTable);
        ByteUtils.writeUint16LE(data, 1, idRow);
        data[3] = ByteUtils.toByte(idField);
        return conn.sendCommand(0xaa1f, aPassword, data);
    }

    public int writeTable(int idTable, int idRow, int idField, int type, byte[] value) throws IOException {
        // The type check runs first and also rejects a null value, so value.length below is never
        // reached with null.
        if (!isCorrectType(type, value)) {
            throw new IllegalArgumentException("Неккоректный тип значения");
        }
        if (idTable < 0 || idTable > 255) {
            throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до 255");
        }
        if (idRow < 0 || idRow > 65536) {
            throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до 65536");
        }
        if (idField < 0 || idField > 255) {
            throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до 255");
        }

        // The 5-byte header (table, row, field, type) is followed by the value bytes.
        byte[] data = new byte[5 + value.length];
        data[0] = ByteUtils.toByte(idTable);
        ByteUtils.writeUint16LE(data, 1, idRow);
        data[3] = ByteUtils.toByte(idField);
        data[4] = ByteUtils.toByte(type);
        System.arraycopy(value, 0, data, 5, value.length);
        return conn.sendCommand(0xaa1e, aPassword, data).getCode();
    }

    /**
     * Only the low byte of value is sent. Since isCorrectType then sees length 1, only types 1 and
     * 4 pass; types 2 and 3 raise IllegalArgumentException.
     */
    public int writeTable(int idTable, int idRow, int idField, int type, int value) throws IOException {
        return writeTable(idTable, idRow, idField, type, new byte[] {(byte) value});
    }

    public int openCheck(int type) throws IOException {
        // Only document types 0 to 4 are accepted.
        if (type < 0 || type > 4) {
            throw new IllegalArgumentException("Тип открываемого документа неверен");
        }
        return conn.sendCommand(0x8d, oPassword, new byte[]{ (byte) type }).getCode();
    }

    public int closeCheck(int cash, int cashbackcard) throws IOException {
        // The payload is 26 bytes. Cash goes in bytes 0 to 3, byte 4 is zero, cashbackcard goes in
        // bytes 5 to 8, and bytes 9 to 25 are all sent as zero.
        byte[] data = new byte[0x1a];
        ByteUtils.writeInt32LE(data, 0, cash);
        data[4] = 0;
        ByteUtils.writeInt32LE(data, 5, cashbackcard);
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

        return conn.sendCommand(0x85, oPassword, data).getCode();
    }

    public int addOperation(int type, String name, int price, int count) throws IOException {
        // The operation type, 0x80 to 0x82, is also the command code used at the send.
        if (type < 0x80 || type > 0x82) {
            throw new IllegalArgumentException("Неверный тип операции");
        }
        if ((name == null) || (name.isEmpty())) {
            // A null or empty name is replaced by "н/у" before it is fitted to 40 characters.
            name = "н/у";
        }
        name = StringUtils.getStringByLen(name, 40);
        byte[] bname = null;
        try {
            bname = name.getBytes("cp1251");
        } catch (Exception e) {
        }
        byte[] data = new byte[15 + (bname == null ? 0 : bname.length)];
        // Count goes in bytes 0 to 3 and price in bytes 5 to 8, both little-endian. Bytes 4 and 9
        // are zero, bytes 10 and 11 hold 1 and 4, and bytes 12 to 14 are zero.
        ByteUtils.writeInt32LE(data, 0, count);
        data[4] = 0;
        ByteUtils.writeInt32LE(data, 5, price);
        data[9] = 0;
        data[10] = 1;
        data[11] = 4;
        data[12] = 0;
        data[13] = 0;
        data[14] = 0;

        if (bname != null) {
            System.arraycopy(bname, 0, data, 15, bname.length);
        }
        return conn.sendCommand(type, oPassword, data).getCode();
    }

    /**
     * The year is taken as an offset from 2000 and the month as zero-based. The calendar starts
     * from the current time in the default zone, and the milliseconds are not reset, so they keep
     * the current value.
     */
    private static Date getDate(int day, int month, int year, int hour, int min, int sec) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000 + year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        return cal.getTime();
    }

    /**
     * Little-endian encoding; for example 30 gives {0x1E, 0, 0, 0}.
     */
    private byte[] getPassword(int password) {
        byte[] pass = new byte[4];
        ByteUtils.writeInt32LE(pass, 0, password);
        return pass;
    }

    public boolean isConnected() {
        try {
            // Java sign-extends the bytes in the XOR, so the reply must be 0xAA, then 0xAA ^ 0xAA
            // = 0, then 0xAA ^ 0x55 = 0xFF (-1 as a byte). Any IOException or
            // RpSystemResultException, including one from Err.addResEx on the code, makes the
            // result false.
            byte[] data = new byte[]{ (byte) 0xaa, (byte) 0xaa, (byte) 0x55 };
            R res = conn.sendCommand(0xfd, oPassword, data);
            byte[] answer = res.getData();
            Err.addResEx(res.getCode());
            return ((answer[0] == data[0])
                    && (answer[1] == (data[0] ^ data[1]))
                    && (answer[2] == (data[0] ^ data[2])));
        } catch (IOException | RpSystemResultException ex) {
            return false;
        }
    }

    public void rePrint() {
        try {
            // Uses the same command code as continuePrint. Any IOException is swallowed, so
            // callers get no signal of failure.
            conn.sendCommand(0x8c, oPassword, oPassword);
        } catch (IOException e) {
            // ошибка повтора печати игнорируется
        }
    }

    private boolean isCorrectType(int type, byte[] data) {
        // Type 1 needs exactly 1 byte and type 2 exactly 2 bytes, because the type is compared
        // with the length. Type 3 needs 4 bytes, type 4 any non-empty array, and every other type
        // fails.
        if (data == null) {
            return false;
        }
        int len = data.length;
        switch (type) {
            case 0x1:
            case 0x2:
                return (type == len);
            case 0x3:
                return len == 4;
            case 0x4:
                return data.length != 0;

        }
        return false;
    }

}
