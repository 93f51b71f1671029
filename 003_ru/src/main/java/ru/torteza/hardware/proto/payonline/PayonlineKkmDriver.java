/*
 * Drives a cash register over a serial port: each operation packs its arguments into a
 * little-endian byte payload and sends it, with either the operator or the admin password, through
 * a PayOnlineProtocol sender that shares the port and returns a CommandResult2 holding a reply
 * code and data. Most public commands hand back that code, where 0 is success, while the read
 * methods decode fixed byte offsets of the reply into ShtrihInfo, DeviceStatus2, LongStatus or
 * InfoExchangeStatus objects wrapped in OperationResult2. detectType probes a list of baud rates
 * by setting port parameters, opening, reading the device description and closing again, then maps
 * the reported model number to a DeviceType. Model-dependent settings are read once from the same
 * description and cached in fields for later calls.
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
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.proto.shtihm.ShtrihInfo;
import ru.torteza.hardware.utils.TextUtils;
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
 * Драйвер для работы с ККМ PayOnline.
 */
public final class PayonlineKkmDriver implements SerialDevice {

    /**
     * Shared with the sender; detectType rewrites its parameters and opens and closes it on every
     * probe.
     */
    private SerialPort port;
    /**
     * Baud-rate lists keyed by the first4800 argument of detectType, tried in array order: TRUE
     * holds 4800, 9600, 115200 and FALSE holds 19200, 38400, 57600, 115200, 2400.
     */
    private Map<Boolean, SerialParams[]> paramSets;
    /**
     * Every command goes through this sender, which is built on the same port in the constructor.
     */
    private PayOnlineProtocol sender;
    /**
     * Four little-endian bytes from toPasswordBytes; each command sends either this or
     * adminPassword in front of its payload.
     */
    private byte[] operatorPassword;
    private byte[] adminPassword;
    private Logger log;
    /**
     * Null until loadDeviceFlags runs; then true when the model is absent from unsupportedTypes
     * and false for model 6.
     */
    private Boolean fiscalDisabled; // возможность работы с фискальной частью

    /**
     * Model numbers consulted by loadDeviceFlags; the constructor puts only 6 here.
     */
    private List<Integer> unsupportedTypes;
    /**
     * Null until loadDeviceFlags caches the characters per line for the connected model.
     */
    private Integer lineLength;
    /**
     * Characters per line by model number, filled in the constructor with model 6 mapped to 32 and
     * model 7 to 40.
     */
    private Map<Integer, Integer> charsPerLine;

    /**
     * A null port is rejected before anything is built, so port and sender are never null
     * afterwards.
     */
    public PayonlineKkmDriver(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.sender = new PayOnlineProtocol(port);
        this.paramSets = new HashMap<Boolean, SerialParams[]>();
        this.paramSets.put(Boolean.TRUE, new SerialParams[]{new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
        });
        this.paramSets.put(Boolean.FALSE, new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None),
        });
        // Both passwords start as 30, which toPasswordBytes turns into the bytes 0x1E, 0, 0, 0.
        setAdminPassword(30);
        setOperatorPassword(30);

        unsupportedTypes = new LinkedList<Integer>();
        unsupportedTypes.add(6);
        charsPerLine = new HashMap<Integer, Integer>();
        charsPerLine.put(6, 32);
        charsPerLine.put(7, 40);

        // Additivity off keeps messages of the "print" logger away from the parent loggers'
        // appenders.
        log = Logger.getLogger("print");
        log.setAdditivity(false);
    }

    /**
     * The new bytes are used by every later command that sends the operator password.
     */
    public final void setOperatorPassword(int pass) {
        this.operatorPassword = toPasswordBytes(pass);
    }

    public final void setAdminPassword(int pass) {
        this.adminPassword = toPasswordBytes(pass);
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // The TRUE set comes first, then the FALSE set, giving eight entries in which 115200
        // appears twice.
        return ArrayConcat.concatenate(new SerialParams[][]{paramSets.get(Boolean.TRUE), paramSets.get(Boolean.FALSE)});
    }

    @Override
    public final DeviceType detectType(boolean first4800) throws NoSuchDeviceException {
        sender.setRetryCount(3);
        sender.setSleepTimeout(100);
        // Both keys were stored in the constructor, so the autoboxed lookup never yields null.
        for (SerialParams params : paramSets.get(first4800)) {
            log.info("Используем параметры: " + params);
            try {
                port.putParams(params);
                open();

                OperationResult2<ShtrihInfo> infoRes = readDeviceInfo();
                if (!infoRes.isSuccess()) {
                    return null;
                }
                ShtrihInfo info = infoRes.getData();
                // Models 250 and 255 give PayonlineKkm, 4 gives ShtrihFrkKkm, and 243, 248 and 249
                // give YarusKkm.
                switch (info.getModel()) {
                    case 250:
                    case 255: {
                        return DeviceType.PayonlineKkm;
                    }
                    case 4: {
                        return DeviceType.ShtrihFrkKkm;
                    }
                    case 243:
                    case 248:
                    case 249: {
                        return DeviceType.YarusKkm;
                    }
                    // Any other model is reported as ShtrihKkm, so a device that answers never
                    // falls through to the exception.
                    default: {
                        return DeviceType.ShtrihKkm;
                    }
                }
            } catch (IOException e) {
                // пробуем следующие параметры порта
            } finally {
                // Runs after a return as well, so the port is left closed whichever way the probe
                // ends.
                close();
            }
        }

        // Reached only when every parameter set failed with IOException.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + DeviceType.PayonlineKkm);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.PayonlineKkm;
    }

    @Override
    public final void open() throws IOException {
        port.open();
    }

    @Override
    public final void close() {
        port.close();
    }

    /**
     * Sends 0xFC with no password. A non-zero code yields a result with only that code; a reply of
     * at least 8 bytes is decoded, and shorter or missing data throws IOException.
     */
    public final OperationResult2<ShtrihInfo> readDeviceInfo() throws IOException {
        CommandResult2 res = sender.send(0xFC, null, null);
        if (res.getCode() != 0) {
            return new OperationResult2<ShtrihInfo>(res.getCode());
        }
        byte[] data = res.getData();
        if (data != null && data.length >= 8) {
            ShtrihInfo info = new ShtrihInfo();
            // Masking makes the byte unsigned, e.g. a model byte of -6 becomes 250, which
            // detectType maps to PayonlineKkm.
            info.setType(data[0] & 0xFF);
            info.setSubtype(data[1] & 0xFF);
            info.setProto(data[2] & 0xFF);
            info.setSubproto(data[3] & 0xFF);
            info.setModel(data[4] & 0xFF);
            info.setLang(data[5] & 0xFF);
            log.info("Читаю статус ФН");
            sender.send(0xFF01, adminPassword, null);
            try {
                // The name runs from offset 6 to the end of the reply, so a 12-byte reply gives a
                // 6-character name.
                info.setName(new String(data, 6, data.length - 6, "cp1251"));
            } catch (UnsupportedEncodingException e) {
                info.setName("n/a");
            }
            return new OperationResult2<ShtrihInfo>(res.getCode(), info);
        }
        throw new IOException("Нет описания устройства");
    }

    /**
     * Sends 0x10 with the operator password; on success the reply must hold at least 14 bytes,
     * otherwise IOException is thrown.
     */
    public final OperationResult2<DeviceStatus2> readKkmInfo() throws IOException {
        CommandResult2 res = sender.send(0x10, operatorPassword, null);
        // Built before the code check but returned only on the success path.
        DeviceStatus2 result = new DeviceStatus2();
        if (res.getCode() != 0) {
            return new OperationResult2<DeviceStatus2>(res.getCode());
        }
        if (res.getData() != null && res.getData().length >= 0xE) {
            byte[] data = res.getData();
            // Flags are 16 bits little-endian from bytes 1 and 2; the 0xFF00 mask drops the sign
            // extension of byte 2, e.g. 0x05 and 0x82 give 5 + 0x8200 = 33285.
            result.setFlags((data[1] & 0xFF) + ((data[2] << 8) & 0xFF00));
            result.setMode(data[3] & 0xFF);
            result.setSubMode(data[4] & 0xFF);
            result.setErrFp(data[8] & 0xFF);
            result.setErrEklz(data[9] & 0xFF);
            return new OperationResult2<DeviceStatus2>(res.getCode(), result);
        }
        throw new IOException("Данные ответа неверны");
    }

    /**
     * Walks document numbers 1, 2, 3 and so on with 0xFF0A until the first non-zero reply code or
     * an IOException, logging each document whose reply byte 1 is non-zero. It only writes to the
     * log and returns nothing.
     */
    private void findUnsentDocuments() {
        log.info("Ищу неотправленные документы: ");
        try {
            for (int i = 1; ; i++) {
                // The number goes as four little-endian bytes, e.g. 258 becomes 0x02, 0x01, 0, 0.
                CommandResult2 res = sender.send(0xFF0A, adminPassword, new byte[]{(byte) (i), (byte) (i >> 8), (byte) (i >> 16), (byte) (i >>> 24)});
                if (res.getCode() == 0) {
                    if (res.getData()[1] != 0) {
                        String messageType = "";
                        // Reply byte 0 is the document type; types other than 1, 2, 3 and 5 are
                        // logged with an empty label.
                        switch (res.getData()[0]) {
                            case 1: {
                                messageType = "Отчет о регистрации ккт";
                                break;
                            }
                            case 2: {
                                messageType = "Отчет об открытии смены";
                                break;
                            }
                            case 3: {
                                messageType = "Кассовый чек";
                                break;
                            }
                            case 5: {
                                messageType = "Отчет о закрытии смены";
                                break;
                            }
                        }
                        log.info("Документ №" + i + "еще не отправлен на офд, тип: " + res.getData()[0] + " " + messageType);
                    }
                } else break;
            }
        } catch (IOException e) {
            // ошибка связи прерывает поиск
        }
    }

    /**
     * Sends 0x11 with the operator password and needs at least 46 reply bytes (0x2E), otherwise
     * IOException. Fields come from fixed offsets: version from bytes 1 and 2, build 3-4, build
     * date 5-7, check number 9-10, short status 11-14, date and time 23-28, number 30-33 and INN
     * from six bytes at 40.
     */
    public final OperationResult2<LongStatus> readFnInfo() throws IOException {
        CommandResult2 res = sender.send(0x11, operatorPassword, null);
        if (res.getCode() != 0) {
            return new OperationResult2<LongStatus>(res.getCode());
        }
        if (res.getData() != null && res.getData().length >= 0x2E) {
            byte[] data = res.getData();
            LongStatus result = new LongStatus();
            try {
                // Each version byte is decoded as one cp1251 character, so the bytes '1' and '2'
                // give "1.2".
                result.setSoftwareVersion(new String(data, 1, 1, "cp1251") + "." + new String(data, 2, 1, "cp1251"));
            } catch (UnsupportedEncodingException e) {
                result.setSoftwareVersion("n/a");
            }
            result.setBuildFr((data[3] & 0xFF) + ((data[4] & 0xFF) << 8));
            // Each byte becomes a two-digit number, e.g. 1, 2, 3 give "01.02.03".
            result.setSoftwareDateBuild(String.format("%02d", data[5] & 0xFF) + "." + String.format("%02d", data[6] & 0xFF) + "." + String.format("%02d", data[7] & 0xFF));
            result.setCheckNumber((data[9] & 0xFF) + ((data[10] & 0xFF) << 8));
            try {
                // The calendar starts at the current instant, so milliseconds keep the current
                // value; the year byte is an offset from 2000 and the month is shifted to
                // Calendar's 0-based months. Any Throwable here is swallowed and the date stays
                // unset.
                Calendar cal = new GregorianCalendar();
                cal.set(Calendar.YEAR, 2000 + data[25]);
                cal.set(Calendar.MONTH, data[24] - 1);
                cal.set(Calendar.DATE, data[23]);
                cal.set(Calendar.HOUR_OF_DAY, data[26]);
                cal.set(Calendar.MINUTE, data[27]);
                cal.set(Calendar.SECOND, data[28]);
                result.setDate(cal.getTime());
            } catch (Throwable e) {
            }
            // Four bytes little-endian, e.g. 0x10, 0x27, 0, 0 give 10000.
            result.setNumber((data[30] & 0xFF) + ((data[31] & 0xFF) << 8) + ((data[32] & 0xFF) << 16) + ((data[33] & 0xFF) << 24));
            result.setInn(ByteUtils.readUnsignedLE(data, 40, 6));
            DeviceStatus2 statusFlags = new DeviceStatus2();
            // Bytes 11 to 14 follow the same layout as bytes 1 to 4 of the 0x10 reply decoded in
            // readKkmInfo.
            statusFlags.setFlags((data[11] & 0xFF) + ((data[12] << 8) & 0xFF00));
            statusFlags.setMode(data[13] & 0xFF);
            statusFlags.setSubMode(data[14] & 0xFF);
            result.setShortStatus(statusFlags);
            return new OperationResult2<LongStatus>(res.getCode(), result);
        }
        throw new IOException("Данные ответа неверны");
    }

    /**
     * Takes hour, minute and second from a calendar in the default time zone and sends them as one
     * byte each with the admin password.
     */
    public final int setTime5(Date time) throws IOException {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return sender.send(0x21, adminPassword, new byte[]{(byte) hour, (byte) minute, (byte) second}).getCode();
    }

    /**
     * Calendar months are 0-based, so January goes out as 1; the year keeps only its last two
     * digits through % 100.
     */
    public final int setDate(Date time) throws IOException {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(time);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR) % 100;
        return sender.send(0x22, adminPassword, new byte[]{(byte) day, (byte) (month + 1), (byte) year}).getCode();
    }

    /**
     * Same three-byte day, month, year payload as setDate, sent with command 0x23.
     */
    public final int setDocumentDate(Date time) throws IOException {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(time);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR) % 100;
        return sender.send(0x23, adminPassword, new byte[]{(byte) day, (byte) (month + 1), (byte) year}).getCode();
    }

    /**
     * The sum goes as five little-endian bytes with the fifth always 0, e.g. 1000 becomes 0xE8,
     * 0x03, 0, 0, 0.
     */
    private int cashIn(int sum) throws IOException {
        byte[] data = new byte[5];
        data[0] = (byte) ((sum));
        data[1] = (byte) ((sum >> 8));
        data[2] = (byte) ((sum >> 16));
        data[3] = (byte) ((sum >>> 24));
        data[4] = (byte) (0);
        return sender.send(0x51, adminPassword, data).getCode();
    }

    /**
     * On code 0 the counter is read as a 32-bit little-endian value from reply bytes 1 to 4,
     * skipping byte 0; any other code yields a result with the code alone.
     */
    private OperationResult2<Integer> readCounter(int type) throws IOException {
        CommandResult2 res = sender.send(0x1A, adminPassword, new byte[]{(byte) type});
        OperationResult2<Integer> ret = new OperationResult2<Integer>(res.getCode());
        if (res.getCode() == 0) {
            byte[] counter = res.getData();
            return new OperationResult2<Integer>(res.getCode(), (counter[1] & 0xFF)
                    + ((counter[2] & 0xFF) << 8)
                    + ((counter[3] & 0xFF) << 16)
                    + ((counter[4] & 0xFF) << 24));
        }
        return new OperationResult2<Integer>(res.getCode());
    }

    public final SerialPort getPort() {
        return this.port;
    }

    /**
     * Unlike most commands this uses sendCommand with the extra arguments 2000 and 10000.
     */
    public final int printXReport() throws IOException {
        return sender.sendCommand(0x40, adminPassword, null, 2000, 10000).getCode();
    }

    public final int printZReport() throws IOException {
        return sender.sendCommand(0x41, adminPassword, null, 2000, 10000).getCode();
    }

    private int closeFiscalDocument() throws IOException {
        return sender.send(0x13, operatorPassword, null).getCode();
    }

    /**
     * The first call may send commands through loadDeviceFlags and so can throw IOException; later
     * calls return the cached value.
     */
    private boolean isFiscalDisabled() throws IOException {
        if (fiscalDisabled == null) {
            loadDeviceFlags();
        }
        return fiscalDisabled;
    }

    public final int cutPaper(boolean fullCut) throws IOException {
        // A full cut sends 0 and a partial cut sends 1.
        byte data = (byte) (fullCut ? 0x00 : 0x01);
        return sender.send(0x25, operatorPassword, new byte[]{data}).getCode();
    }

    /**
     * Lazy like isFiscalDisabled: the first call reads the device description, later calls return
     * the cache.
     */
    private int getLineLength() throws IOException {
        if (lineLength == null) {
            loadDeviceFlags();
        }
        return lineLength;
    }


    public final int printDuplicateReceipt() throws IOException {
        return sender.send(0xE0, operatorPassword, null).getCode();
    }

    /**
     * The count must fit in one unsigned byte, so 0 to 255 are accepted; the first payload byte is
     * always 0x02.
     */
    private int feedPaper(int strings) throws IOException {
        if (strings >= 0 && strings <= 255) {
            byte[] data = new byte[2];
            data[0] = 0x02;
            data[1] = (byte) strings;
            return sender.send(0x29, operatorPassword, data).getCode();
        } else {
            throw new IllegalArgumentException("Количество должно быть в интервале от 0 до 255");
        }
    }

    /**
     * Null text returns 0 without sending anything. The text is fitted to 40 characters and sent
     * after a leading 0x02 byte; sizing the array by character count matches because cp1251 uses
     * one byte per character, and characters outside cp1251 are encoded as '?'.
     */
    public final int printText(String text, boolean bold) throws IOException {
        if (text == null) {
            return 0;
        }
        text = TextUtils.fitToWidth(text, 40);
        byte[] data = new byte[text.length() + 1];
        data[0] = 2;
        byte[] bytes = text.getBytes("cp1251");
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        return sender.send(0x17, operatorPassword, data).getCode();
    }

    private int printFontText(String text, int fontNum) throws IOException {
        if (text == null) {
            return 0;
        }
        // Same layout as printText but fitted to 60 characters, with the font number placed at
        // byte 1 before the text.
        text = TextUtils.fitToWidth(text, 60);
        byte[] data = new byte[text.length() + 2];
        data[0] = 2;
        data[1] = (byte) fontNum;
        byte[] bytes = text.getBytes("cp1251");
        System.arraycopy(bytes, 0, data, 2, bytes.length);
        return sender.send(0x2F, operatorPassword, data).getCode();
    }

    /**
     * Data goes in 64-byte blocks whose count is rounded up: 130 UTF-8 bytes give 3 blocks, and the
     * last one holds 2 bytes padded with zeros. The header is sent only after every block returned
     * 0. The first non-zero status is returned without sending the header. Block ids stop at 127,
     * so more than 8192 bytes throws partway through the upload. Lengths come from the UTF-8 byte
     * count of the data.
     */
    public final int loadQrCode(String data) throws IOException {
        // Null or empty data is rejected before any block is sent.
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("Wrong data");
        }
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < dataBytes.length / 64 + ((dataBytes.length % 64) == 0 ? 0 : 1); i++) {
            byte[] block = new byte[64];
            // i << 6 is i * 64, the start of block i; the last block copies only the remainder and
            // the rest of the fresh array stays zero.
            System.arraycopy(dataBytes, i << 6, block, 0, Math.min(64, dataBytes.length - (i << 6)));
            int status = sendQrBlock(i, block);
            log.info("Статус загрузки данных для печати qr кода: " + status);
            if (status != 0) {
                return status;
            }
        }
        return sendQrHeader(dataBytes.length);
    }

    /**
     * Builds a 66-byte frame: 0x01, the block id, then all 64 bytes of block, so block must hold
     * at least 64 bytes.
     */
    private int sendQrBlock(int id, byte[] block) throws IOException {
        if (id < 0 || id > 127) {
            throw new IllegalArgumentException("Wrong block id");
        }
        byte[] data = new byte[66];
        data[0] = 0x01;
        data[1] = ByteUtil.toByte(id);
        System.arraycopy(block, 0, data, 2, 64);

        return sender.send(0xDD, operatorPassword, data).getCode();
    }

    /**
     * A 10-byte frame starting with 0x03, followed by the 16-bit data length and fixed bytes;
     * loadQrCode keeps the length at most 8192, so it always fits in two bytes.
     */
    private int sendQrHeader(int dataLen) throws IOException {
        byte[] data = new byte[10];
        data[0] = 0x03;
        // The length is little-endian, like the other fields: 130 becomes 0x82, 0x00.
        data[1] = (byte) (dataLen & 0xff);
        data[2] = (byte) ((dataLen >> 8) & 0xff);
        data[3] = 0;
        data[4] = 0;
        data[5] = 0x08;
        data[6] = 0x06;
        data[7] = 0;
        data[8] = 0;
        data[9] = 0x01;
        return sender.send(0xDE, operatorPassword, data).getCode();
    }

    /**
     * Returns only the reply code; any reply data is not passed back.
     */
    public final int getReceiptStatus() throws IOException {
        return sender.send(0xB0, operatorPassword, null).getCode();
    }

    public final int getLastDocNumber() throws IOException {
        return sender.send(0x88, operatorPassword, null).getCode();
    }

    /**
     * Succeeds only when the reply has exactly 3 bytes; the number is bytes 1 and 2 little-endian
     * plus 1, e.g. 0x04, 0x00 give 5. A zero code with other data lengths still returns a result
     * without data.
     */
    public final OperationResult2<Short> readOperatorNumber() throws IOException {
        CommandResult2 res = sendNumberQuery(0x98);
        if (res.getCode() == 0) {
            byte[] data = res.getData();
            if (data != null && data.length == 3) {
                return new OperationResult2<Short>(res.getCode(), (short) ((data[1] & 0xFF) + ((data[2] << 8) & 0xFF00) + 1));
            }
        }
        return new OperationResult2<Short>(res.getCode());
    }

    private CommandResult2 sendNumberQuery(int question) throws IOException {
        return sender.send(0x1B, operatorPassword, new byte[]{(byte) 0x98});
    }

    private int getShiftState() throws IOException {
        return sender.send(0x24, operatorPassword, null).getCode();
    }

    /**
     * Each id is range-checked before packing: table and field as one byte, row as two
     * little-endian bytes, e.g. row 300 becomes 0x2C, 0x01. The whole CommandResult2 is returned
     * so the caller can read the field bytes.
     */
    public final CommandResult2 readTableField(int idTable, int idRow, int idField) throws IOException {
        if (idTable < 0 || idTable > 255) {
            throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до 255");
        }
        if (idRow < 0 || idRow > 65536) {
            throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до 65536");
        }
        if (idField < 0 || idField > 255) {
            throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до 255");
        }
        byte[] data = new byte[4];
        data[0] = (byte) idTable;
        data[1] = (byte) idRow;
        data[2] = (byte) (idRow >> 8);
        data[3] = (byte) idField;
        return sender.send(0x1F, adminPassword, data);
    }

    /**
     * Same four-byte header as readTableField; only the first byte of value is copied after it, so
     * value must hold at least one byte.
     */
    private int writeTableField(int idTable, int idRow, int idField, byte[] value) throws IOException {
        if (idTable < 0 || idTable > 255) {
            throw new IllegalArgumentException("Значение идентификатора таблицы должно быть от 0 до 255");
        }
        if (idRow < 0 || idRow > 65536) {
            throw new IllegalArgumentException("Значение идентификатора ряда должно быть от 0 до 65536");
        }
        if (idField < 0 || idField > 255) {
            throw new IllegalArgumentException("Значение идентификатора поля должно быть от 0 до 255");
        }
        byte[] data = new byte[5];
        data[0] = (byte) idTable;
        data[1] = (byte) idRow;
        data[2] = (byte) (idRow >> 8);
        data[3] = (byte) idField;
        System.arraycopy(value, 0, data, 4, 1);

        return this.sender.send(0x1E, this.adminPassword, data).getCode();
    }

    public final int setConfigFlag(int table, int row, int field, int value) throws IOException {
        // The value is cut to its low 8 bits, e.g. 257 is written as 1.
        return writeTableField(table, row, field, new byte[]{(byte) value});
    }

    /**
     * The receipt type is sent as a single byte, keeping only its low 8 bits.
     */
    public final int startDocument(int receiptType) throws IOException {
        return sender.send(0x8D, operatorPassword, new byte[]{(byte) receiptType}).getCode();
    }

    /**
     * Builds a 66-byte payload: cash at bytes 0-4 and cashbackcard at 5-9 as five-byte
     * little-endian amounts, zeros at 10-14, cashless at 15-19, zeros at 20-25 and forty text
     * bytes from offset 26.
     */
    public final int closeCheck(int cash, int cashbackcard, int cashless) throws IOException {
        byte[] data = new byte[66];
        data[0] = (byte) (cash);
        data[1] = (byte) (cash >> 8);
        data[2] = (byte) (cash >> 16);
        data[3] = (byte) (cash >>> 24);
        data[4] = (byte) (0);
        data[5] = (byte) (cashbackcard);
        data[6] = (byte) (cashbackcard >> 8);
        data[7] = (byte) (cashbackcard >> 16);
        data[8] = (byte) (cashbackcard >>> 24);
        data[9] = (byte) (0);
        data[10] = (byte) (0);
        data[11] = (byte) (0);
        data[12] = (byte) (0);
        data[13] = (byte) (0);
        data[14] = (byte) (0);
        data[15] = (byte) (cashless);
        data[16] = (byte) (cashless >> 8);
        data[17] = (byte) (cashless >> 16);
        data[18] = (byte) (cashless >>> 24);
        data[19] = (byte) (0);
        data[20] = (byte) (0);
        data[21] = (byte) (0);
        data[22] = (byte) (0);
        data[23] = (byte) (0);
        data[24] = (byte) (0);
        data[25] = (byte) (0);
        // The copy takes exactly 40 bytes, so fitToWidth must return at least 40 characters here
        // or arraycopy throws.
        byte[] s = TextUtils.fitToWidth("", 40).getBytes("cp1251");
        System.arraycopy(s, 0, data, 26, 40);
        return sender.send(0x85, operatorPassword, data).getCode();
    }

    /**
     * The type argument is the command code itself, so the caller chooses which command carries
     * the item. Payload: quantity at bytes 0-4 and sum at 5-9 as five-byte little-endian values,
     * section at 10, zeros at 11-14 and the cp1251 name from 15.
     */
    public final int addGoods(int type, String name, int summ, int qnt, int section) throws IOException {
        if (section < 0 || section > 16) {
            throw new IllegalArgumentException("Неверный номер отдела");
        }
        // A null or empty name is replaced with "н/у" so the item always has a name.
        if (name == null || name.isEmpty()) {
            name = "н/у";
        }
        name = TextUtils.fitToWidth(name, 40);
        byte[] bname = null;
        try {
            bname = name.getBytes("cp1251");
        } catch (Exception e) {
        }
        byte[] data = new byte[15 + (bname == null ? 0 : bname.length)];
        data[0] = (byte) (qnt);
        data[1] = (byte) (qnt >> 8);
        data[2] = (byte) (qnt >> 16);
        data[3] = (byte) (qnt >>> 24);
        data[4] = 0;
        data[5] = (byte) (summ);
        data[6] = (byte) (summ >> 8);
        data[7] = (byte) (summ >> 16);
        data[8] = (byte) (summ >>> 24);
        data[9] = 0;
        data[10] = (byte) section;
        data[11] = 0;
        data[12] = 0;
        data[13] = 0;
        data[14] = 0;
        if (bname != null) {
            System.arraycopy(bname, 0, data, 15, bname.length);
        }
        return sender.send(type, operatorPassword, data).getCode();
    }

    /**
     * A non-zero reply throws IOException, so the fields are never left null. Models missing from
     * charsPerLine get 40 characters per line.
     */
    private void loadDeviceFlags() throws IOException {
        OperationResult2<ShtrihInfo> infoRes = readDeviceInfo();
        if (infoRes.getError() == 0) {
            // Model 6 sets fiscalDisabled to false; any other model sets it to true.
            fiscalDisabled = !unsupportedTypes.contains(infoRes.getData().getModel());
            lineLength = charsPerLine.get(infoRes.getData().getModel());
            if (lineLength == null) {
                lineLength = 40;
            }
        } else {
            throw new IOException("Нет сведений о ККМ, код ошибки: " + infoRes.getError());
        }
    }

    /**
     * Returns only the reply code of 0xE2; reply data is not passed back, and getSessionCount does
     * the same with 0xE3.
     */
    public final int getSessionState() throws IOException {
        return sender.send(0xE2, operatorPassword, null).getCode();
    }

    public final int getSessionCount() throws IOException {
        return sender.send(0xE3, operatorPassword, null).getCode();
    }

    /**
     * Queries 0x26 for font 1 and returns reply byte 4 as a signed byte; any non-zero code gives
     * 0.
     */
    private int getPrintWidth() throws IOException {
        CommandResult2 res = sender.send(0x26, adminPassword, new byte[]{1});
        if (res.getCode() == 0) {
            return res.getData()[4];
        }
        return 0;
    }

    /**
     * Same 0x26 query for the given font: width as unsigned 16 bits from bytes 0-1, bytes 2 and 3
     * passed raw; a non-zero code returns null.
     */
    private FontData readFontInfo(int fontNum) throws IOException {
        CommandResult2 res = sender.send(0x26, adminPassword, new byte[]{(byte) fontNum});
        if (res.getCode() == 0) {
            return new FontData(fontNum, ByteUtils.readUint16LE(res.getData(), 0), res.getData()[2], res.getData()[3]);
        }
        return null;
    }

    /**
     * Little-endian, e.g. 30 gives 0x1E, 0, 0, 0; the unsigned shift on the top byte gives the
     * same byte as a signed one after the cast.
     */
    private static byte[] toPasswordBytes(int pass) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) pass;
        bytes[1] = (byte) (pass >> 8);
        bytes[2] = (byte) (pass >> 16);
        bytes[3] = (byte) (pass >>> 24);
        return bytes;
    }

    /**
     * A non-zero code throws IOException instead of returning it; on success the mode is the
     * unsigned 16-bit value in reply bytes 0-1.
     */
    public final int getDeviceMode() throws IOException {
        CommandResult2 ret = this.sender.send(0xFF3F, operatorPassword, null);
        if (ret.getCode() != 0) {
            throw new IOException("Bad errorcode: " + ret.getCode());
        }
        return ByteUtils.readUint16LE(ret.getData(), 0);
    }

    // little-endian: младший байт первым
    private static int bytesToInt(byte[] bytes) {
        // E.g. 0x01, 0x02 give 1 + 512 = 513; bytes beyond the fourth are lost when the sum is
        // narrowed to int.
        int res = 0;
        for (int i = 0; i < bytes.length; i++) {
            res = (int) (res + ((bytes[i] & 0xFFL) << i * 8));
        }
        return res;
    }

    /**
     * Only null data is checked, not the reply code. Data must hold at least 14 bytes.
     */
    private InfoExchangeStatus readStatusFlags() throws IOException {
        CommandResult2 res = sender.send(0xFF39, adminPassword, null);
        InfoExchangeStatus status = new InfoExchangeStatus();
        if (res.getData() != null) {
            byte[] data = res.getData();
            // Bits 0 to 5 of byte 0 set six flags; testing bit 0 with == 1 gives the same result
            // as != 0 because the mask leaves only 0 or 1.
            status.setTransportConnectionExist(((data[0] & 0x01) == 1) ? true : false);
            status.setOfdMessageExist(((data[0] & 0x02) != 0) ? true : false);
            status.setWaitingAnswer(((data[0] & 0x04) != 0) ? true : false);
            status.setOfdCommandExist(((data[0] & 0x08) != 0) ? true : false);
            status.setConnactionChanged(((data[0] & 0x10) != 0) ? true : false);
            status.setWaitingCommandAnswer(((data[0] & 0x20) != 0) ? true : false);
            status.setReadingMessageStatus(data[1]);
            // This count is big-endian, unlike the little-endian fields elsewhere: 0x01, 0x02 give
            // 258. The first message number at bytes 4-7 is big-endian as well.
            int messageQuantity = ((data[2] << 8) & 0xff00) + (data[3] & 0xff);
            status.setMessageQuantity(messageQuantity);
            status.setFirstMessageNumber(((data[4] << 24) & 0xff000000) + ((data[5] << 16) & 0xff0000)
                    + ((data[6] << 8) & 0xff00) + (data[7] & 0xff));
            byte day, month, year, hour, minute, second;
            day = data[8];
            // The month byte is shifted to Calendar's 0-based months; the year byte is an offset
            // from 2000 and milliseconds keep the current time's value.
            month = (byte) (data[9] - 1);
            year = data[10];
            hour = data[11];
            minute = data[12];
            second = data[13];
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.YEAR, 2000 + year);
            instance.set(Calendar.MONTH, month);
            instance.set(Calendar.DAY_OF_MONTH, day);
            instance.set(Calendar.HOUR_OF_DAY, hour);
            instance.set(Calendar.MINUTE, minute);
            instance.set(Calendar.SECOND, second);
            status.setFirstMessageDate(instance.getTime());
        }

        return status;
    }

    /**
     * Month is passed to Calendar as is, so callers give a 0-based month; the year is an offset
     * from 2000, and the time of day stays the current time.
     */
    private static Date buildDate(int day, int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000 + year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        return cal.getTime();
    }

    /**
     * Same conventions as buildDate, with hour, minute and second set too; milliseconds still come
     * from the current time.
     */
    private static Date buildDateTime(int day, int month, int year, int hour, int min, int sec) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000 + year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        return cal.getTime();
    }


    public static ZReportInfo getLastZReport() {
        return null;
    }

    /**
     * The address is encoded in cp1251 and sent as a TLV with tag 0x03f0; a null address throws
     * NullPointerException.
     */
    public final int setAddress(String address) throws IOException {
        return sendTlv(0x03f0, address.getBytes("cp1251"));
    }

    /**
     * The structure is a 16-bit little-endian tag, a 16-bit little-endian length and the data,
     * e.g. 10 data bytes give a 14-byte structure. Anything over 250 bytes in total, that is more
     * than 246 data bytes, throws before sending.
     */
    public final int sendTlv(int tag, byte[] data) throws IOException {
        int structureLen = 4 + data.length;
        if ((structureLen) > 250) {
            throw new IOException("Struct length more than 250 bytes");
        }
        byte[] structure = new byte[4 + data.length];
        ByteUtils.writeUint16LE(structure, 0, tag);
        ByteUtils.writeUint16LE(structure, 2, data.length);
        System.arraycopy(data, 0, structure, 4, data.length);
        CommandResult2 result = sender.send(0xFF0C, operatorPassword, structure);
        return result.getCode();
    }

}
