/*
 * Drives a cash register over a serial port: each operation packs its arguments into little-endian
 * byte payloads and sends them through one Connection, with either the four-byte operator or
 * administrator password. Most public methods return the reply's code, where 0 means success, and
 * read the reply data only when that code is 0. The constructor fixes two groups of port settings
 * keyed by a Boolean, the default passwords, and per-model tables for paper cutting and print
 * width. isCutSupport and getPrintWidth fill those caches lazily through requestPrinterAbilities,
 * which calls getInfo. The class keeps no receipt state, so callers must order openCheck,
 * addOperation and closeCheck, and must load QR blocks before printing them.
 */
package ru.torteza.hardware.proto.payonline;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.BarcodeException;
import ru.torteza.hardware.device.print.kkm.BarcodeGenerator;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.hardware.utils.StringUtils;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ArrayConcat;

/**
 * АПИ для общения с ККМ
 */
public class Api implements SerialDeviceApi {

    /**
     * Port passed to the constructor; open and close delegate to it, and the Connection is built
     * on the same instance.
     */
    private SerialPort serialPort;
    //наборы параметров порта: предпочтительные и остальные
    private Map<Boolean, SerialParams[]> serialParams;
    //обмен командами с ккм
    private Connection conn;

    //четырехбайтные пароли оператора и администратора
    private byte[] oPassword;
    /**
     * Administrator password as four little-endian bytes from getPassword. The time, date,
     * cash-out, register, table, font and some document commands send it; the others use
     * oPassword.
     */
    private byte[] aPassword;

    //для отладки передачи информации на ккм
    private Logger log;
    //признак поддержки обрезки бумаги
    private Boolean cutSupport;
    //список "не обрезающих" моделей в виде [значение с поля модель "сведения о ккм"]
    private List<Integer> cutUnsupportModels;
    //разрешенная ширина лент печати
    private Integer printWidth;
    //специфические ширины ленты печати по моделям
    private Map<Integer, Integer> printWidthModels;

    /**
     * A null port is rejected before any state is built, so a constructed Api always has a port
     * and a Connection.
     */
    public Api(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        } else {
            serialPort = port;
            conn = new Connection(port);

            serialParams = new HashMap<Boolean, SerialParams[]>();
            // The true group holds three settings and the false group holds five. look selects a
            // group by its flag, and getAvailableParameters joins them true-first. 115200 appears
            // in both groups, so the joined array has eight entries with that rate twice.
            serialParams.put(true, new SerialParams[]{
                    new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)});
            serialParams.put(false, new SerialParams[]{
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None)});

            //хардкодим первоначальные типовые значения паролей
            setAdministratorPassword(30);
            // The default value 30 becomes {30, 0, 0, 0}. Both setters are final, so calling them
            // from the constructor cannot reach an override in a subclass.
            setOperatorPassword(30);

            //установим список не обрезающих бумагу моделей
            cutUnsupportModels = new LinkedList<Integer>();
            // The entries are model numbers as read from byte 4 of the getInfo reply. For model 6,
            // isCutSupport reports false.
            cutUnsupportModels.add(6);

            //специальные ширины бумажной ленты
            printWidthModels = new HashMap<Integer, Integer>();
            // Model 6 prints 32 characters per line and model 7 prints 40. Any model missing from
            // this map gets 40 in requestPrinterAbilities.
            printWidthModels.put(6, 32);
            printWidthModels.put(7, 40);

            // All instances share the log4j "print" logger. With additivity off, its messages go
            // only to appenders attached to that logger and not to parent loggers.
            log = Logger.getLogger("print");
            //поставим на отсечение вывода в лог
            log.setAdditivity(false);
        }
    }

    /**
     * задание пароля оператора
     *
     * @param password пароль оператора
     */
    public final void setOperatorPassword(int password) {
        // Stored little-endian; for example, 0x01020304 becomes {04, 03, 02, 01}.
        oPassword = getPassword(password);
    }

    /**
     * задание пароля администратора
     *
     * @param password пароль администратора
     */
    public final void setAdministratorPassword(int password) {
        aPassword = getPassword(password);
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // Joins the preferred group and then the other group; the result is cast back because
        // ArrayConcat returns a general type.
        return (SerialParams[]) ArrayConcat.concatenate(serialParams.get(true), serialParams.get(false));
    }

    @Override
    public DeviceType look(boolean realOrUnknown) throws NoSuchDeviceException {
        conn.setAttempts(3);
        conn.setAttemptsTimeout(100);

        for (SerialParams params : serialParams.get(realOrUnknown)) {
            log.info("Используем параметры: " + params);
        }

        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());

    }

    /**
     * Sends hour, minute and second as single bytes from the default-time-zone calendar.
     * HOUR_OF_DAY gives 0..23, so 14:05:09 goes out as {14, 5, 9}. A null date throws before
     * anything is sent.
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

        return conn.sendCommand(0x21, aPassword, new byte[]{(byte) hour, (byte) minute, (byte) second}).getCode();

    }

    /**
     * Установка даты
     *
     * @param date устанавливаемая дата
     * @return ошибка операции
     */
    public int setDate(Date date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        // Calendar.MONTH is zero-based, so January is read as 0 and sent as 1 by the +1 below. The
        // year is reduced to its two low decimal digits by % 100.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR) % 100;

        return conn.sendCommand(0x22, aPassword, new byte[]{(byte) day, (byte) (month + 1), (byte) year}).getCode();
    }

    /**
     * Подтверждение установки даты
     *
     * @param date дата
     * @return ошибка операции
     */
    public int dateCommit(Date date) throws IOException {
        if (date == null) {
            throw new IllegalArgumentException("Дата указана неверно");
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        // Builds the same day, month+1, two-digit-year payload as setDate but sends it with a
        // different command. Passing the same Date to both methods therefore sends identical data
        // bytes.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR) % 100;

        return conn.sendCommand(0x23, aPassword, new byte[]{(byte) day, (byte) (month + 1), (byte) year}).getCode();
    }

    /**
     * Инкассация - выплата наличности из кассы
     *
     * @param sum сумма выплаты в копейках
     * @return ошибка
     */
    public int cashOut(int sum) throws IOException {
        // The sum goes out as a five-byte little-endian field whose fifth byte is always 0,
        // because an int supplies only four bytes. For example, 100000 (0x186A0) is sent as A0 86
        // 01 00 00.
        byte[] data = new byte[5];

        data[0] = (byte) (sum & 0xff);
        data[1] = (byte) ((sum >> 8) & 0xff);
        data[2] = (byte) ((sum >> 16) & 0xff);
        data[3] = (byte) ((sum >> 24) & 0xff);
        data[4] = (byte) (0 & 0xff);
        return conn.sendCommand(0x51, aPassword, data).getCode();
    }

    /**
     * Получение данных кассового регистра
     *
     * @param number номер регистра
     * @return данные регистра
     */
    public Result<Integer> getCashReg(int number) throws IOException {
        // The register number is cast to one byte, so values above 255 wrap. On success, reply
        // bytes 1..4 are read as an unsigned little-endian int and byte 0 is skipped.
        R res = conn.sendCommand(0x1a, aPassword, new byte[]{(byte) number});
        Result resr = new Result(res.getCode());
        if (res.getCode() == 0) {
            byte[] b = res.getData();
            return new Result<Integer>(res.getCode(), (b[1] & 0xff) + ((b[2] & 0xff) << 8)
                    + ((b[3] & 0xff) << 16) + ((b[4] & 0xff) << 24));
        }
        // On a nonzero code the Result carries only that code, with no data.
        return new Result(res.getCode());
    }

    public SerialPort getPort() {
        return serialPort;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.PayonlineKkm;
    }

    @Override
    public void open() throws IOException {
        serialPort.open();
    }

    @Override
    public void close() {
        serialPort.close();
    }

    /*
     * Запрос информации об устройстве
     */
    public Result<Info> getInfo() throws IOException {
        byte[] data;
        // This request sends no password and no data bytes.
        R res = conn.sendCommand(0xfc, null, null);

        if (res.getCode() == 0) {
            data = res.getData();
        } else {
            return new Result<Info>(res.getCode());
        }

        // The reply needs six fixed header bytes plus at least two name bytes. A short or missing
        // reply with code 0 throws IOException instead of returning a Result.
        if (data == null || data.length < 8) {
            throw new IOException("Нет описания устройства");
        } else {
            Info si = new Info();
            si.setType(data[0] & 0xff);
            si.setSubtype(data[1] & 0xff);
            si.setProto(data[2] & 0xff);
            si.setSubproto(data[3] & 0xff);
            si.setModel(data[4] & 0xff);
            si.setLang(data[5] & 0xff);

            log.info("Читаю статус ФН");

            conn.sendCommand(0xff01, aPassword, null);
            try {
                // The device name is every byte after the six-byte header, decoded as cp1251. If
                // the charset is unavailable, the name becomes "n/a".
                si.setName(new String(data, 6, data.length - 6, "cp1251"));
            } catch (UnsupportedEncodingException ex) {
                si.setName("n/a");
            }
            return new Result<Info>(res.getCode(), si);
        }
    }

    /**
     * Короткий запрос состояния
     *
     * @return краткий статус ККМ
     */
    public Result<Status> getShortStatus() throws IOException {
        byte[] data;
        // Uses the operator password. Replies with code 0 and fewer than 14 bytes throw
        // IOException.
        R res = conn.sendCommand(0x10, oPassword, null);
        Status result = new Status();

        if (res.getCode() == 0) {
            data = res.getData();
        } else {
            return new Result<Status>(res.getCode());
        }

        if (data == null || data.length < 14) {
            throw new IOException("Данные ответа неверны");
        } else {
            // Flags are bytes 1..2, little-endian. The 0xff00 mask drops the sign extension of the
            // shifted high byte, so data[1]=0x34 and data[2]=0x92 give 0x9234.
            result.setFlags((data[1] & 0xff) + ((data[2] << 8) & 0xff00));
            result.setMode(data[3] & 0xff);
            result.setSubMode(data[4] & 0xff);
            // Bytes 5..7 and 10..13 of the reply are not read here.
            result.setErrFp(data[8] & 0xff);
            result.setErrEklz(data[9] & 0xff);

            return new Result<Status>(res.getCode(), result);
        }
    }

    /**
     * выведем в лог документы, еще не отправленные на ОФД
     */
    public void readAllDocs() {
        log.info("Ищу неотправленные документы: ");
        // Document numbers start at 1 and are sent as four little-endian bytes. The scan stops at
        // the first nonzero reply code or at an IOException, so the method never throws.
        int i = 1;
        try {
            while (true) {
                R res = conn.sendCommand(
                        0xff0a,
                        aPassword,
                        new byte[]{
                                (byte) (i & 0xff),
                                (byte) ((i >> 8) & 0xff),
                                (byte) ((i >> 16) & 0xff),
                                (byte) ((i >> 24) & 0xff)});
                if (res.getCode() != 0) break;

                String type = null;
                // Only documents whose reply byte 1 is nonzero are logged. Byte 0 selects the type
                // label; values outside 1, 2, 3 and 5 log an empty label.
                if (res.getData()[1] != 0) {
                    switch (res.getData()[0]) {
                        case 1:
                            type = "Отчет о регистрации ккт";
                            break;
                        case 2:
                            type = "Отчет об открытии смены";
                            break;
                        case 3:
                            type = "Кассовый чек";
                            break;
                        case 5:
                            type = "Отчет о закрытии смены";
                            break;
                        default:
                            type = "";
                    }
                    log.info("Документ №" + i + "еще не отправлен на офд, тип: " + res.getData()[0] + " " + type);
                }
                i++;
            }

        } catch (IOException e) {
        }
    }

    /**
     * Длинный запрос состояния
     */

    public Result<LongStatus> getLongStatus() throws IOException {
        byte[] data;
        // Uses the operator password and needs at least 46 reply bytes on success, otherwise it
        // throws IOException.
        R res = conn.sendCommand(0x11, oPassword, null);

        if (res.getCode() == 0) {
            data = res.getData();
        } else {
            return new Result<LongStatus>(res.getCode());
        }


        if (data == null || data.length < 46) {
            throw new IOException("Данные ответа неверны");
        } else {
            LongStatus result = new LongStatus();
            try {
                // The firmware version is two single-byte cp1251 characters from bytes 1 and 2,
                // joined by a dot.
                result.setSoftwareVersionFr(new String(data, 1, 1, "cp1251") + "." + new String(data, 2, 1, "cp1251"));
            } catch (UnsupportedEncodingException ex) {
                result.setSoftwareVersionFr("n/a");
            }
            result.setSoftwareBuildFr((data[3] & 0xff) + ((data[4] & 0xff) << 8));
            // Bytes 5, 6 and 7 are each printed as two zero-padded digits, so {3, 11, 9} becomes
            // "03.11.09".
            result.setSoftwareDateBuildFr(String.format("%02d", (data[5] & 0xff)) + "." + String.format("%02d", (data[6] & 0xff)) + "." + String.format("%02d", (data[7] & 0xff)));
            // The check number is bytes 9..10, little-endian; byte 8 is skipped.
            result.setCheckNumber((data[9] & 0xff) + ((data[10] & 0xff) << 8));
            try {
                // Bytes 23..28 hold day, month, two-digit year, hour, minute and second. The month
                // is reduced by 1 for Calendar's zero-based months, and 2000 is added to the year.
                // Milliseconds keep the value from the calendar's creation time. If anything in
                // the block throws, the date is left unset.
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

            // Bytes 30..33 are read as an unsigned little-endian int; a top byte of 0x80 or more
            // gives a negative value.
            result.setNumber((data[30] & 0xff) + ((data[31] & 0xff) << 8) + ((data[32] & 0xff) << 16) + ((data[33] & 0xff) << 24));
            // Six bytes from offset 40 are read as an unsigned little-endian number, so the reply
            // must reach at least byte 45, which the 46-byte check guarantees.
            result.setInn(ByteUtils.readUnsignedLE(data, 40, 6));
            // The embedded short status uses the same layout as getShortStatus shifted by 10
            // bytes: flags in 11..12, mode in 13 and sub-mode in 14. Error bytes are not filled
            // in.
            Status ss = new Status();
            ss.setFlags((data[11] & 0xff) + ((data[12] << 8) & 0xff00));
            ss.setMode(data[13] & 0xff);
            ss.setSubMode(data[14] & 0xff);
            result.setShortStatus(ss);
            return new Result<LongStatus>(res.getCode(), result);
        }
    }

    /**
     * [X] - печать отчета
     *
     * @return ошибка операции
     */
    public int reportX() throws IOException {
        // Uses the five-argument sendCommand overload with 2000 and 10000, unlike the short
        // commands; reportZ passes the same values.
        return conn.sendCommand(0x40, aPassword, null, 2000, 10000).getCode();
    }

    /**
     * [Z] - печать отчета с гашением
     *
     * @return ошибка операции
     */
    public int reportZ() throws IOException {
        return conn.sendCommand(0x41, aPassword, null, 2000, 10000).getCode();
    }

    /**
     * Сигнальный "писк"
     *
     * @return ошибка операции
     */
    public int beep() throws IOException {
        return conn.sendCommand(0x13, oPassword, null).getCode();
    }

    /**
     * обрезающих ли моделей
     */
    public boolean isCutSupport() throws IOException {
        // The first call asks the device; later calls reuse the cached answer.
        // requestPrinterAbilities either sets the field or throws, so the unboxing below never
        // sees null.
        if (cutSupport == null) {
            requestPrinterAbilities();
        }
        return cutSupport;
    }

    /**
     * обрезка бумаги
     *
     * @param fullCut полная ли обрезка
     * @return ошибка операции
     */
    public int cut(boolean fullCut) throws IOException {
        // fullCut sends 0 and a partial cut sends 1.
        byte data = 0;

        if (fullCut) {
            data = 0;
        } else {
            data = 1;
        }

        return conn.sendCommand(0x25, oPassword, new byte[]{data}).getCode();
    }

    /**
     * максимум ширины бумаги
     *
     * @return ширина бумаги
     */
    public int getPrintWidth() throws IOException {
        // Shares one device query with isCutSupport; whichever method runs first fills both cached
        // fields.
        if (printWidth == null) {
            requestPrinterAbilities();
        }
        return printWidth;
    }

    public int openSession() throws IOException {
        return conn.sendCommand(0xe0, oPassword, null).getCode();
    }

    /**
     * [step] - прогон чека
     *
     * @param step длина прогона
     * @return ошибка операции
     */
    public int feedCheck(int step) throws IOException {
        // The step must fit in one unsigned byte. It follows a fixed leading byte of 2.
        if (step < 0 || step > 255) {
            throw new IllegalArgumentException("Количество должно быть в интервале от 0 до 255");
        } else {
            return conn.sendCommand(0x29, oPassword, new byte[]{2, (byte) step}).getCode();
        }
    }

    /**
     * печать строки без выбора шрифта
     *
     * @param str  строка для печати
     * @param bold жирно выделение строки
     * @return ошибка операции
     */
    public int printString(String str, boolean bold) throws IOException {
        // A null string sends nothing and reports success (0).
        if (str == null) return 0;

        if (bold) {
            // Bold text is fitted to 20 characters, normal text to 40. cp1251 encodes each
            // character as exactly one byte, so bytes.length equals str.length() and the copy
            // fills the array exactly.
            str = StringUtils.getStringByLen(str, 20);
            byte[] data = new byte[1 + str.length()];

            // Byte 0 is fixed at 2 and the text follows from byte 1; bold and normal text use
            // different commands.
            data[0] = 2;
            byte[] bytes = str.getBytes("cp1251");
            System.arraycopy(bytes, 0, data, 1, bytes.length);
            return conn.sendCommand(0x12, oPassword, data).getCode();
        } else {
            str = StringUtils.getStringByLen(str, 40);
            byte[] data = new byte[1 + str.length()];

            data[0] = 2;
            byte[] bytes = str.getBytes("cp1251");
            System.arraycopy(bytes, 0, data, 1, bytes.length);
            return conn.sendCommand(0x17, oPassword, data).getCode();
        }
    }

    /**
     * печать строки заданным шрифтом
     *
     * @param str     строка для печати
     * @param fontNum номер шрифта
     * @return ошибка операции
     */
    public int printString(String str, int fontNum) throws IOException {
        if (str == null) return 0;

        // Text is fitted to 60 characters. Byte 0 is fixed at 2, byte 1 is the font number cast to
        // a byte, and the text starts at byte 2.
        str = StringUtils.getStringByLen(str, 60);
        byte[] data = new byte[2 + str.length()];

        data[0] = 2;
        data[1] = (byte) fontNum;
        byte[] bytes = str.getBytes("cp1251");
        System.arraycopy(bytes, 0, data, 2, bytes.length);
        return conn.sendCommand(0x2f, oPassword, data).getCode();
    }

    public int printQR(String QRData) throws IOException {
        if (QRData == null || QRData.isEmpty()) {
            throw new IllegalArgumentException("Wrong data");
        }

        // Null or empty data is rejected above. The text is encoded as UTF-8, so non-ASCII
        // characters take several bytes each, and those bytes count toward the length.
        byte[] bytesQR = QRData.getBytes(StandardCharsets.UTF_8);

        // Ceiling division into 64-byte blocks: 130 bytes give 2 full blocks plus 1 partial block,
        // so 3 in all. The last block's unused bytes stay zero because every buffer is freshly
        // allocated.
        int countIteration = bytesQR.length / 64 + (bytesQR.length % 64 == 0 ? 0 : 1);
        for (int iter = 0; iter < countIteration; iter++) {
            byte[] bufRQ = new byte[64];
            System.arraycopy(bytesQR, iter * 64, bufRQ, 0, Math.min(64, bytesQR.length - iter * 64));

            int result = loadBarcodeBlock(iter, bufRQ);
            log.info("Статус загрузки данных для печати qr кода: " + result);
            // Loading stops at the first failing block and returns its code; nothing is printed in
            // that case.
            if (result != 0) return result;
        }

        // The true byte length is passed, not the padded block total, so any zero padding in the
        // last block is excluded.
        return printLoadedBarcode(bytesQR.length);
    }

    public int printCode128(String data, int width) throws IOException {
        try {
            // The zero run before the bars is (width - barcode.length) / 2 + 3 bytes; for a width
            // of 320 and a 200-byte line that is 63 bytes. A line at least 8 bytes longer than
            // width makes the size negative and throws NegativeArraySizeException.
            byte[] barcode = BarcodeGenerator.getBarcodeLine(BarcodeGenerator.Type.CODE128, data);
            return conn.sendCommand(0xc5, oPassword,
                    ByteUtil.concat(new byte[]{100, 0, 3}, new byte[(width - barcode.length) / 2 + 3], barcode)).getCode();
        } catch (BarcodeException e) {
            // Generator failures are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
    }


    private int loadBarcodeBlock(int blockNumber, byte[] bufRQ) throws IOException {
        // Block ids are limited to 0..127, which caps loaded data at 128 × 64 = 8192 bytes. Larger
        // QR data throws here after the earlier blocks were already sent.
        if (blockNumber < 0 || blockNumber > 127) {
            throw new IllegalArgumentException("Wrong block id");
        }

        byte[] data = new byte[bufRQ.length + 2];
        // Byte 0 is fixed at 1 and byte 1 is the block id; the 64 data bytes follow.
        data[0] = 1;
        data[1] = ByteUtil.toByte(blockNumber);
        System.arraycopy(bufRQ, 0, data, 2, bufRQ.length);
        return conn.sendCommand(0xdd, oPassword, data).getCode();
    }

    private int printLoadedBarcode(int csize) throws IOException {
        byte[] data = new byte[10];
        // Byte 0 is fixed at 3, and bytes 1..2 hold the data length little-endian, so only the low
        // 16 bits of csize are sent. The remaining bytes are constant settings.
        data[0] = 3;
        data[1] = (byte) (csize & 0xff);
        data[2] = (byte) ((csize >> 8) & 0xff);
        data[3] = 0;
        data[4] = 0;
        data[5] = 8;
        data[6] = 6;
        data[7] = 0;
        data[8] = 0;
        data[9] = 1;
        return conn.sendCommand(0xde, oPassword, data).getCode();
    }

    /**
     * Продолжение печати
     *
     * @return ошибка операции
     */
    public int continuePrint() throws IOException {
        return conn.sendCommand(0xb0, oPassword, null).getCode();
    }

    /**
     * Аннулирование чека
     *
     * @return ошибка операции
     */
    public int cancelCheck() throws IOException {
        return conn.sendCommand(0x88, oPassword, null).getCode();
    }

    /**
     * Номер чека по операционному регистру 152
     *
     * @return значение регистра, увеличенное на 1
     */
    public Result<Short> checkNumber() throws IOException {
        // Register 152 must answer with exactly three bytes. The value is bytes 1..2,
        // little-endian, plus 1, so {x, 0x0A, 0x00} gives 11. The short cast wraps values above
        // 32767, and 65535 + 1 becomes 0.
        R res = getOperationRegistry(152);
        if (res.getCode() == 0) {
            byte[] data = res.getData();
            if (data != null && data.length == 3) {
                return new Result<Short>(res.getCode(), (short) ((data[1] & 0xff) + ((data[2] << 8) & 0xff00) + 1));
            }
        }
        // This Result has no data when the code is nonzero or when the reply is not exactly three
        // bytes; in the second case the code can be 0.
        return new Result<Short>(res.getCode());
    }

    /**
     * Получение данных операционного регистра
     *
     * @param number номер регистра
     * @return ответ ККМ
     */
    public R getOperationRegistry(int number) throws IOException {
        // The register number is sent as one byte, so only 0..255 is accepted.
        if (number < 0 || number > 255) {
            throw new IllegalArgumentException("Значение номера регистра должно быть 0..255");
        }

        return conn.sendCommand(0x1b, oPassword, new byte[]{(byte) number});
    }

    public int initTables() throws IOException {
        return conn.sendCommand(0x24, oPassword, null).getCode();
    }

    /**
     * Чтение поля таблицы
     *
     * @param idTable таблица
     * @param idRow   строка
     * @param idField поле
     * @return ответ ККМ
     */
    public R readTable(int idTable, int idRow, int idField) throws IOException {
        if (idTable < 0 || idTable > 255) {
            throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до 255");
        } else if (idRow < 0 || idRow > 65536) {
            throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до 65536");
        } else if (idField < 0 || idField > 255) {
            throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до 255");
        } else {
            // The payload is the table as one byte, the row as two little-endian bytes, and the
            // field as one byte, read with the administrator password.
            byte[] data = new byte[4];

            data[0] = (byte) (idTable & 0xff);
            data[1] = (byte) (idRow & 0xff);
            data[2] = (byte) ((idRow >> 8) & 0xff);
            data[3] = (byte) (idField & 0xff);
            return conn.sendCommand(0x1f, aPassword, data);
        }
    }

    /**
     * Запись поля таблицы с параметром [byte[] field]
     *
     * @param tableId таблица
     * @param rowId   строка
     * @param fieldId поле
     * @param field   значение от 1 до 40 байтов
     * @return ошибка операции
     * @throws IOException
     */
    public int writeTable(int tableId, int rowId, int fieldId, byte[] field) throws IOException {
        // The value length (1..40 bytes) is checked before the ids, so a bad value throws even
        // when the ids are valid.
        if (field != null && field.length != 0 && field.length <= 40) {
            if (tableId < 0 || tableId > 255) {
                throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до 255");
            } else if (rowId < 0 || rowId > 65536) {
                throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до 65536");
            } else if (fieldId < 0 || fieldId > 255) {
                throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до 255");
            } else {
                byte[] data = new byte[4 + field.length];

                data[0] = (byte) (tableId & 0xff);
                data[1] = (byte) (rowId & 0xff);
                data[2] = (byte) ((rowId >> 8) & 0xff);
                data[3] = (byte) (fieldId & 0xff);
                // The value bytes follow the four-byte table/row/field header unchanged.
                System.arraycopy(field, 0, data, 4, field.length);
                return conn.sendCommand(0x1e, aPassword, data).getCode();
            }
        } else {
            throw new IllegalArgumentException("Записываемое значение должно быть длиной от 1 до 40 байтов");
        }
    }

    /**
     * Запись поля таблицы с параметром [int field]
     *
     * @param tableId таблица
     * @param rowId   строка
     * @param fieldId поле
     * @param field   значение от 0 до 255
     * @return ошибка операции
     * @throws IOException
     */
    public int writeTable(int tableId, int rowId, int fieldId, int field) throws IOException {
        // Narrows a 0..255 value to a one-byte array and reuses the byte[] overload with all its
        // checks.
        if (field < 0 || field > 255) {
            throw new IllegalArgumentException("Значение поля должно быть от 0 до 255");
        }

        return writeTable(tableId, rowId, fieldId, new byte[]{(byte) field});
    }

    public int openCheck(int type) throws IOException {
        // Only document types 0..4 are accepted; the type is sent as a single byte.
        if (type < 0 || type > 4) {
            throw new IllegalArgumentException("Тип открываемого документа неверен");
        }

        return conn.sendCommand(0x8d, oPassword, new byte[]{(byte) type}).getCode();
    }

    public int closeCheck(int cash, int cashbackcard, int cashless) throws IOException {
        // The 66 bytes hold three five-byte little-endian amount fields: cash at 0..4,
        // cashbackcard at 5..9 and cashless at 15..19. Bytes 10..14 and 20..25 are zero, and 40
        // text bytes occupy 26..65.
        byte[] data = new byte[66];

        data[0] = (byte) (cash & 0xff);
        data[1] = (byte) ((cash >> 8) & 0xff);
        data[2] = (byte) ((cash >> 16) & 0xff);
        data[3] = (byte) ((cash >> 24) & 0xff);
        data[4] = (byte) (0 & 0xff);
        data[5] = (byte) (cashbackcard & 0xff);
        data[6] = (byte) ((cashbackcard >> 8) & 0xff);
        data[7] = (byte) ((cashbackcard >> 16) & 0xff);
        data[8] = (byte) ((cashbackcard >> 24) & 0xff);
        data[9] = (byte) (0 & 0xff);
        data[10] = (byte) (0 & 0xff);
        data[11] = (byte) (0 & 0xff);
        data[12] = (byte) (0 & 0xff);
        data[13] = (byte) (0 & 0xff);
        data[14] = (byte) (0 & 0xff);
        data[15] = (byte) (cashless & 0xff);
        data[16] = (byte) ((cashless >> 8) & 0xff);
        data[17] = (byte) ((cashless >> 16) & 0xff);
        data[18] = (byte) ((cashless >> 24) & 0xff);
        data[19] = (byte) (0 & 0xff);
        data[20] = (byte) (0 & 0xff);
        data[21] = (byte) (0 & 0xff);
        data[22] = (byte) (0 & 0xff);
        data[23] = (byte) (0 & 0xff);
        data[24] = (byte) (0 & 0xff);
        data[25] = (byte) 0;
        // The text field starts empty and relies on getStringByLen returning at least 40
        // characters. Fewer would make the 40-byte arraycopy throw.
        String line = "";
        line = StringUtils.getStringByLen(line, 40);
        byte[] bytes = line.getBytes("cp1251");
        System.arraycopy(bytes, 0, data, 26, 40);
        return conn.sendCommand(0x85, oPassword, data).getCode();
    }

    /**
     * Добавление операции
     *
     * @param type    тип операции (128..131)
     * @param name    наименование
     * @param price   цена
     * @param count   количество
     * @param section номер отдела (0..16)
     * @return ошибка операции
     */
    public int addOperation(int type, String name, int price, int count, int section) throws IOException {
        // The type doubles as the command code, so only the four codes 128..131 are accepted. The
        // section must be 0..16.
        if (type < 128 || type > 131) {
            throw new IllegalArgumentException("Неверный тип операции");
        } else if (section < 0 || section > 16) {
            throw new IllegalArgumentException("Неверный номер отдела");
        } else {
            if (name == null || name.isEmpty()) {
                // An empty or null name is replaced by a fixed placeholder so that the text field
                // is never empty.
                name = "н/у";
            }

            name = StringUtils.getStringByLen(name, 40);
            byte[] bname = null;

            // If encoding fails, bname stays null and the payload carries only the 15 header bytes
            // with no name.
            try {
                bname = name.getBytes("cp1251");
            } catch (Exception ex) {
            }

            byte[] data = new byte[15 + (bname == null ? 0 : bname.length)];

            // Count occupies bytes 0..4 and price bytes 5..9, each a five-byte little-endian field
            // with a zero top byte; a count of 1000 is E8 03 00 00 00. The section is byte 10,
            // bytes 11..14 are zero, and the name starts at byte 15.
            data[0] = (byte) (count & 0xff);
            data[1] = (byte) ((count >> 8) & 0xff);
            data[2] = (byte) ((count >> 16) & 0xff);
            data[3] = (byte) ((count >> 24) & 0xff);
            data[4] = (byte) (0 & 0xff);
            data[5] = (byte) (price & 0xff);
            data[6] = (byte) ((price >> 8) & 0xff);
            data[7] = (byte) ((price >> 16) & 0xff);
            data[8] = (byte) ((price >> 24) & 0xff);
            data[9] = (byte) 0;
            data[10] = (byte) section;
            data[11] = (byte) 0;
            data[12] = (byte) 0;
            data[13] = (byte) 0;
            data[14] = (byte) 0;

            if (bname != null) {
                System.arraycopy(bname, 0, data, 15, bname.length);
            }

            return conn.sendCommand(type, oPassword, data).getCode();
        }
    }

    /**
     * запрос возможностей ккм в части поддержки отсечения и разрешенной ширины
     * бумажной ленты
     */

    private void requestPrinterAbilities() throws IOException {
        //запрашиваем информацию об устройстве
        Result<Info> yr = getInfo();

        //устанавливаем подробности
        if (yr.getError() == 0) {
            //модели из списка не поддерживают обрезку
            cutSupport = !(cutUnsupportModels.contains(yr.getData().getModel()));
            //специализированная ширина лент печати
            printWidth = printWidthModels.get(yr.getData().getModel());
            //иначе типовая для ккм
            if (printWidth == null) {
                printWidth = 40;
            }
        } else {
            // On failure nothing is cached, so the next isCutSupport or getPrintWidth call queries
            // the device again.
            throw new IOException("Нет сведений о ККМ, код ошибки: " + yr.getError());
        }
    }

    public int openText() throws IOException {
        // Opens a text document; closeText sends the matching close command.
        return conn.sendCommand(0xe2, oPassword, null).getCode();
    }

    /**
     * закрытие текстового документа
     */
    public int closeText() throws IOException {
        return conn.sendCommand(0xe3, oPassword, null).getCode();
    }

    public int getFontCount() throws IOException {
        // Asks about font 1 and reads the count from reply byte 4 as a signed byte. Any nonzero
        // code gives 0 instead of throwing.
        R res = conn.sendCommand(0x26, aPassword, new byte[]{(byte) 0x01});
        int cnt = 0;
        if (res.getCode() == 0) {
            cnt = res.getData()[4];
        }

        return cnt;
    }

    public FontData getFont(int num) throws IOException {
        // Bytes 0..1 are read as an unsigned 16-bit little-endian value, and bytes 2 and 3 are
        // passed as raw signed bytes. Any nonzero code gives null.
        R res = conn.sendCommand(0x26, aPassword, new byte[]{(byte) num});
        if (res.getCode() == 0) {
            FontData out = new FontData(
                    num,
                    ByteUtils.readUint16LE(res.getData(), 0),
                    res.getData()[2],
                    res.getData()[3]);
            return out;
        } else {
            return null;
        }
    }

    //--------------Специфичное АПИ Payonline---------

    /**
     * Формирование даты
     */
    private Date getDate(int day, int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000 + year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal.getTime();
    }

    private static Date getDate(int day, int month, int year,
                                int hour, int min, int sec) {
        // The year is an offset from 2000 and the month is zero-based, as Calendar expects.
        // Milliseconds stay at the value current when getInstance was called.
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
     * получение пароля в нужном виде - из числа
     *
     * @param value пароль числом
     * @return четыре байта пароля, младший первым
     */
    private byte[] getPassword(int value) {
        // The int is split into four bytes, least significant first; 30 becomes {0x1E, 0, 0, 0}.
        byte[] pass = new byte[4];
        pass[0] = (byte) (value & 0xff);
        pass[1] = (byte) ((value >> 8) & 0xff);
        pass[2] = (byte) ((value >> 16) & 0xff);
        pass[3] = (byte) ((value >> 24) & 0xff);
        return pass;
    }

    public ZReportInfo readZReportInfo() {
        return null;
    }

    /**
     * Документы для подачи на ОФД
     *
     * @return количество документов, оставшихся для отправки на ОФД
     * @throws IOException
     */
    public int getUnsentDocs() throws IOException {

        // A nonzero code throws IOException carrying that code. On success, the count is reply
        // bytes 0..1 read as unsigned little-endian.
        R ret = conn.sendCommand(0xff3f, oPassword, null);

        if (ret.getCode() != 0) {
            throw new IOException("Bad errorcode: " + ret.getCode());
        }

        return ByteUtils.readUint16LE(ret.getData(), 0);
    }

    private int toUInt32(byte[] bint) {
        int res = 0;
        for (int i = 0; i < bint.length; i++) {
            res += (((long) (bint[i] & 0xff)) << (8 * i));
        }
        return res;
    }

    /**
     * Получение состояния информационного обмена
     *
     * @return состояние обмена
     * @throws IOException
     */
    public InfoExchangeStatus getInfoExchangeStatus() throws IOException {
        // The reply code is not checked; any non-null data is parsed. A null data array returns a
        // status with every field at its default. Parsing reads up to byte 13, so the data must
        // have at least 14 bytes.
        R res = conn.sendCommand(0xff39, aPassword, null);
        InfoExchangeStatus status = new InfoExchangeStatus();
        if (res.getData() != null) {
            byte[] data = res.getData();

            // The low six bits of byte 0 are separate flags, bit 0 through bit 5 in order.
            status.setTransportConnectionExist((data[0] & 0x1) == 1);
            status.setOfdMessageExist((data[0] & 0x2) != 0);
            status.setWaitingAnswer((data[0] & 0x4) != 0);
            status.setOfdCommandExist((data[0] & 0x8) != 0);
            status.setConnactionChanged((data[0] & 0x10) != 0);
            status.setWaitingCommandAnswer((data[0] & 0x20) != 0);

            status.setReadingMessageStatus(data[1]);

            // Unlike the rest of the class, these fields are big-endian: bytes {0x01, 0x02} give
            // 258. The first message number (bytes 4..7) uses the same order.
            int messageQuantity = ((data[2] << 8) & 0xFF00) + (data[3] & 0xFF);
            status.setMessageQuantity(messageQuantity);

            status.setFirstMessageNumber(((data[4] << 24) & 0xFF000000) + ((data[5] << 16) & 0xFF0000) + ((data[6] << 8) & 0xFF00) + (data[7] & 0xFF));

            // Bytes 8..13 are day, month, two-digit year, hour, minute and second. The month is
            // reduced by 1 because getDate expects Calendar's zero-based month.
            status.setFirstMessageDate(getDate(data[8], data[9] - 1, data[10], data[11], data[12], data[13]));

        }
        return status;
    }

    /**
     * Добавление реквизита
     *
     * @param address Address
     * @return ошибка операции
     * @throws IOException
     */
    public int addReqesit(String address) throws IOException {
        // Sends the text as the value of tag 0x03F0 in cp1251. A null address throws
        // NullPointerException before anything is sent.
        return sendTLV(0x03F0, address.getBytes("cp1251"));
    }


    public int sendTLV(int structureID, byte[] structData) throws IOException {
        // The four header bytes count toward the 250-byte limit, so values may be at most 246
        // bytes long.
        int length = 4 + structData.length;
        if (length > 250) {
            throw new IOException("Struct length more than 250 bytes");
        }

        byte[] data = new byte[4 + structData.length];
        // The layout is the tag as uint16 little-endian, the value length as uint16 little-endian,
        // then the value. Tag 0x03F0 with a 10-byte value gives F0 03 0A 00 followed by those 10
        // bytes, 14 bytes in all.
        ByteUtils.writeUint16LE(data, 0, structureID);
        ByteUtils.writeUint16LE(data, 2, structData.length);

        System.arraycopy(structData, 0, data, 4, structData.length);

        R result = conn.sendCommand(0xff0c, oPassword, data);
        return result.getCode();
    }
}
