package ru.torteza.hardware.bvr.ebds;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Купюроприемник, работающий по протоколу EBDS
 */
public final class BillValidator {

    /**
     * Тип устройства по умолчанию
     */
    private static int defaultDeviceType = 0;
    private static int protocolVersion = 2;

    /**
     * EBDS протокол
     */
    private final EbdsProtocol channel;
    /**
     * Используемый последовательный порт
     */
    private final SerialPort serialPort;
    /**
     * Текущее состояние
     */
    private boolean enabled = false;
    /**
     * Номер наибольшего активного валидируемого номинала
     */
    private int maxNoteId = 0;
    /**
     * Коллекция байтов конфигурации
     */
    private final byte[] config;
    /**
     * Системный лог
     */
    private final Logger log;

    /**
     * Конструктор
     * @param port последовательный порт
     */
    public BillValidator(SerialPort port, Logger log) {
        this(port, defaultDeviceType, log);
    }

    /**
     * Конструктор
     * @param port последовательный порт
     * @param type тип устройства
     */
    private BillValidator(SerialPort port, int type, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("Serial port is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.channel = new EbdsProtocol(port, 0, log);
        this.serialPort = port;
        this.log = log;
        // Конфигурационные байты по-умолчанию
        // Байт 1     00000000  все выкл.
        // Байт 2     00011100  6=64 стэк, 5=32 ret
        // Байт 3     00010000
        config = new byte[]{0, 0x1c, 0x10};
    }

    /**
     * Включение приема купюр
     */
    public final void enable() throws IOException {
        if (config[0] == 0) {
            config[0] = (byte) 0xff;
            byte[] mask = buildMask(0xff);
            log.info("Mask: {}", ByteUtil.toHexStringJoined(mask));
            sendRequest(3, mask);
        }
        enabled = true;
    }


    /**
     * Выключение приема купюр
     */
    public final void disable() throws IOException {
        if (config[0] != 0) {
            config[0] = 0;
            sendRequest(3, buildMask(0x00));
        }
        enabled = false;
    }

    /**
     * Сброс режимов валидатора
     */
    public final void clearModes() {
        config[1] = (byte) (config[1] & ~0x20);
        config[1] = (byte) (config[1] & ~0x40);
    }


    /**
     * Установка режима возврата (бит 0x20)
     */
    public final void setReturnMode() throws IOException {
        config[1] = (byte) (config[1] | 0x20);
        config[1] = (byte) (config[1] & ~0x40);
        readStatus();
    }

    /**
     * Установка режима стэкирования (бит 0x40)
     */
    public final void setStackMode() throws IOException {
        config[1] = (byte) (config[1] | 0x40);
        config[1] = (byte) (config[1] & ~0x20);
        readStatus();
    }

    /**
     * Получение текущего состояния
     * @return слово статуса
     */

    public final EbdsStatus getStatus() throws IOException {
        return readStatus();
    }

    /**
     * Получение серийного номера
     * @return серийный номер
     */
    public final String getSerialNumber() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x04}, null);
        return extractText(ans, 21);
    }

    /**
     * Получение номера детали
     * @return номер детали
     */
    public final String getPartNumber() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x05}, null);
        return extractText(ans, 21);
    }

    /**
     * Получение счетчика купюр валидатора.
     * @throws IOException
     */
    public final int getBillCount() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x02}, null);
        log.info("counts=" + ByteUtil.toHexStringJoined(ans));
        if (ans.length < 7) {
            throw new IOException("Wrong answer length: " + ByteUtil.toHexStringJoined(ans));
        }
        return (((ans[1] & 0xf) << 20) + ((ans[2] & 0xf) << 16) + ((ans[3] & 0xf) << 12) +
                ((ans[4] & 0xf) << 8) + ((ans[5] & 0xf) << 4) + (ans[6] & 0xf));
    }

    /**
     * Получение названия модели
     * @return название модели
     */
    public final String getModelName() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x06}, null);
        return extractText(ans, 10);
    }

    /**
     * Получение кодового имени
     * @return кодовое имя
     */
    public final String getCodeName() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x07}, null);
        return extractText(ans, 10);
    }

    /**
     * Дата сборки
     * @return дата сборки
     */
    public final String getBuildDate() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x0E}, null);
        return extractText(ans, 10);
    }

    /**
     * Возможности валидатора
     * @return описания возможностей
     */
    private EbdsCapabilities readCapabilities() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x0D}, null);
        return new EbdsCapabilities(ByteUtil.readUnsigned(ans, 1, 3, ByteUtil.ByteOrder.BigEndian));
    }

    /**
     * Получение состояния железа
     * @return состояние железа
     */
    private HardwareStatus readHardwareStatus() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x23}, null);
        return new HardwareStatus(ByteUtil.toUnsigned(ans[1]));
    }

    /**
     * Получение опций
     * @return опции
     */
    public final String getOptions() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x08}, null);
        return extractText(ans, 33);
    }

    /**
     * Получение кода продукта
     * @return код продукта
     */
    public final String getProductCode() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x0F}, null);
        return extractText(ans, 10);
    }

    /**
     * Версия загрузчика
     * @return код версии
     */
    public final String getBootVersion() throws IOException {
        byte[] ans = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x09}, null);
        return extractText(ans, 10);
    }


    /**
     * Получение данных об номинале
     * @param id номер номинала в диапазоне [1..255]
     * @return описание или null в случае невалидного номера
     * */
    public final BillNote readNote(int id) throws IOException {
        if (id <= 0 || id > 0xff) {
            throw new IllegalArgumentException("id must be in 1..255");
        }
        // Запрос информации о номинале
        byte[] res = sendRequest(2, new byte[]{(byte) id}).getExtendedBytes();
        BillNote note;
        if ((note = parseNote(res)) != null) {
            if (id > maxNoteId) {
                maxNoteId = id;
            }
        }
        // Возвращение результата
        return note;
    }


    /**
     * Отправка тестового сигнала
     * @throws IOException
     */
    public final void ping() throws IOException {
        channel.sendOnly(96, new byte[]{0x7F, 0x7F, 0x7F}, 5000);
    }


    private void logHardwareStatus() throws IOException {
        byte[] res = channel.sendAndReceive(96, new byte[]{0x00, 0x00, 0x23}, 5000);
        log.info("hdwStatus = " + ByteUtil.toHexStringJoined(res));
    }

    /**
     * Получение текущего статуса
     * @throws IOException
     */
    private EbdsStatus readStatus() throws IOException {
        byte[] res = channel.sendAndReceive(16, config, null);
        return parseResponse(res);
    }

    /**
     * Полный список байтов ошибок
     * @throws IOException
     */
    private EbdsStatus readFullStatus() throws IOException {
        return sendRequest(21, new byte[]{0});
    }

    /**
     * Отправка количества для номинала с указанным индексом
     * @param index номер номинала
     * @param count количество
     * @throws IOException
     */
    private void setDenominationLimit(int index, int count) throws IOException {
        checkIndex(index);
        if (count < 0 || count > 100) {
            throw new IllegalArgumentException("Count must be in range [1..100]");
        }
        sendRequest(22, new byte[]{ByteUtil.lowByte(index), ByteUtil.lowByte(count)});
    }

    /**
     * Получение счетчиков
     * @throws IOException
     */
    private EbdsStatus readBookkeeping() throws IOException {
        return sendRequest(26, new byte[0]);
    }

    /**
     * Получение расширенной конфигурации
     * @throws IOException
     */
    private EbdsStatus readConfig() throws IOException {
        return sendRequest(27, new byte[0]);
    }

    /**
     * Получение данных об номинале рецикла
     * @return описание или null, если номинал не задан
     * @throws IOException
     */
    private RecyclerNoteTable readNoteInfo(int index) throws IOException {
        checkIndex(index);
        EbdsStatus st = sendRequest(19, new byte[]{ByteUtil.lowByte(index)});
        byte[] ex = st.getExtendedBytes();
        if (ex.length != 14) {
            throw new IOException("Wrong answer length " + ByteUtil.toHexStringJoined(ex));
        }
        if (ex[13] == 0) {
            return null;
        }
        return new RecyclerNoteTable(new RecyclerStatus(ByteUtil.EndianCodec.readUInt16LE(ex, 0, 2)),
                ByteUtil.toUnsigned(ex[2]), ByteUtil.toUnsigned(ex[3]), ByteUtil.toUnsigned(ex[4]),
                new String(ex, 5, 3), Integer.parseInt(new String(ex, 8, 3))
                * (int) Math.pow(10.0, Integer.parseInt(new String(ex, 11, 3))));
    }

    /**
     * Установка масок разрешения номиналов
     * @param enablesMask маска разрешения
     * @throws IOException
     */
    private boolean sendEnables(int enablesMask) throws IOException {
        EbdsStatus st = sendRequest(20, new byte[]{ByteUtil.lowByte(enablesMask), 0});
        return st.getExtendedBytes()[0] != 0;
    }

    /**
     * Определяет находится ли устройство в режиме приема данных для обновления ПО
     * @throws IOException
     */
    public final boolean isDownloadMode() throws IOException {
        Reply reply = channel.sendFrame(16, config, true, null);
        log.info("Check download mode reply: " + reply);
        return reply.getData().length == 5 && reply.getData()[0] == 80;
    }


    /**
     * Отправка расширенного сообщения валидатору
     * @param msgType тип сообщения
     * @param extendedData байты расширенных данных
     * @throws IOException
     */
    private EbdsStatus sendRequest(int msgType, byte[] extendedData) throws IOException {
        byte[] request = new byte[4 + extendedData.length];
        request[0] = (byte) msgType;
        System.arraycopy(config, 0, request, 1, 3);
        System.arraycopy(extendedData, 0, request, 4, extendedData.length);
        byte[] res = channel.sendAndReceive(112, request, null);
        return parseResponse(res);
    }

    /**
     * Парсинг ответа
     * @param res массив ответа
     * @return объект, соответствующий данным
     */
    private EbdsStatus parseResponse(byte[] res) {
        if ((res[0] & 0xf0) == 0x20) {
            // stand message
            return new EbdsStatus(res, null);
        } else {
            // extd message, we remove one service byte
            log.info("Ext message: " + ByteUtil.toHexStringJoined(res));
            byte[] resData = new byte[7];
            resData[0] = res[0]; // type
            System.arraycopy(res, 2, resData, 1, 6); // next 6

            byte[] resDataExt = new byte[res.length - 8];
            System.arraycopy(res, 8, resDataExt, 0, resDataExt.length);
            return new EbdsStatus(resData, resDataExt);
        }
    }



    /**
     * Открытие порта
     * @throws IOException
     */
    public final void open() throws IOException {
        serialPort.open();
    }

    /**
     * Закрытие порта
     */
    public final void close() {
        serialPort.close();
    }

    /**
     * Проверка включения
     * @return признак включения
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Вывод в этой строке все флаги статуса
     * @param data 7 байт массив значаний битов
     * @throws IllegalArgumentException если количество байт != 7
     */
    public final void logStatusBits(byte[] data) {
        if (data == null || data.length != 7) {
            throw new IllegalArgumentException("Данные должны быть длиной 7 символов");
        }
        else {
            log.info(
                    // 1
                    (((data[1] & 1) != 0) ? "" : "") + " " +// Idling
                            (((data[1] & 2) != 0) ? "" : "") + " " +    //accepting
                            (((data[1] & 4) != 0) ? "" : "") + " " +    //escrow
                            (((data[1] & 8) != 0) ? "" : "") + " " +    //stacking
                            (((data[1] & 0x10) != 0) ? "" : "") + " " + //stacked
                            (((data[1] & 0x20) != 0) ? "" : "") + " " + //returning
                            (((data[1] & 0x40) != 0) ? "" : "") + "|" + //returned
                            //2
                            (((data[2] & 1) != 0) ? "" : "") + " " + // cheat
                            (((data[2] & 2) != 0) ? "" : "") + " " + // rejected
                            (((data[2] & 4) != 0) ? "" : "") + " " + // note jam
                            (((data[2] & 8) != 0) ? "" : "") + " " + // stack full
                            (((data[2] & 0x10) != 0) ? "" : "") + " " + // cassette attached
                            (((data[2] & 0x20) != 0) ? "" : "") + " " + // paused
                            (((data[2] & 0x40) != 0) ? "" : "") + "|" + // calibrating
                            //3
                            (((data[3] & 1) != 0) ? "*pow" : "-pow") + " " + // power up
                            (((data[3] & 2) != 0) ? "*inv" : "-inv") + " " + // invalid command
                            (((data[3] & 4) != 0) ? "" : "") + " " + // failure
                            (((data[3] & 0x20) != 0) ? "" : "") + "|" +
                            // 4
                            (((data[4] & 1) != 0) ? "" : "") + " " +
                            (((data[4] & 2) != 0) ? "" : "") + " " +
                            (((data[4] & 0x10) != 0) ? "*cap" : "-cap") + " " +
                            (((data[4] & 0x20) != 0) ? "" : "") +
                            "|| hex=" + ByteUtil.toHexStringJoined(data));
        }
    }

    /**
     * Вывод построчно всех флагов статуса
     * @param data 7 байт массив значаний битов
     * @throws IllegalArgumentException если количество байт != 7
     */
    private void logStatusDescription(byte[] data){
        if (data == null || data.length != 7) {
            throw new IllegalArgumentException("Данные должны быть длиной 7 символов");
        }
        else {
            log.info("-------------------------------");
            log.info(((data[1] & 1) != 0) ? "* Idling" : "- Idling");
            log.info(((data[1] & 2) != 0) ? "* Accepting" : "- Accepting");
            log.info(((data[1] & 4) != 0) ? "* Escrowed" : "- Escrowed");
            log.info(((data[1] & 8) != 0) ? "* Stacking" : "- Stacking");
            log.info(((data[1] & 0x10) != 0) ? "* Stacked" : "- Stacked");
            log.info(((data[1] & 0x20) != 0) ? "* Returning" : "- Returning");
            log.info(((data[1] & 0x40) != 0) ? "* Returned" : "- Returned");
            log.info("-------------------------------");
            log.info(((data[2] & 1) != 0) ? "* Cheated" : "- Cheated");
            log.info(((data[2] & 2) != 0) ? "* Rejected" : "- Rejected");
            log.info(((data[2] & 4) != 0) ? "* Jammed" : "- Jammed");
            log.info(((data[2] & 8) != 0) ? "* Stacker Full" : "- Stacker Full");
            log.info(((data[2] & 0x10) != 0) ? "* Cassette Attached" : "- Cassette Attached");
            log.info(((data[2] & 0x20) != 0) ? "* Paused" : "- Paused");
            log.info(((data[2] & 0x40) != 0) ? "* Calib in progress" : "- Calibration in progress");
            log.info("-------------------------------");
            log.info(((data[3] & 1) != 0) ? "* Power Up" : "- Power Up");
            log.info(((data[3] & 2) != 0) ? "* Invalid Command" : "- Invalid Command");
            log.info(((data[3] & 4) != 0) ? "* Failure" : "- Failure");
            log.info("-------------------------------");
            log.info("Bill Value " + ((data[3] & 0b11111000) >> 3));
        }
    }

    private String extractText(byte[] ans, int len) {
        if (ans.length != len) {
            log.error("Wrong ans=" + ByteUtil.toHexStringJoined(ans));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len-1; ++i)
                sb.append("0");
            return sb.toString();
        }
        String res = "";
        for (int i = 1; i < ans.length; ++i) {
            char symbol;
            if (Character.isLetterOrDigit(symbol = (char) ans[i])) {
                res += symbol;
            }
        }
        return res;
    }

    /**
     * Парсинг описателя номинала
     * @param data массив данных описателя
     * @return объект BillNote или null для неопределенного номинала
     */
    public final BillNote parseNote(byte[] data) {
        if (data[2] == 0) {
            return null;
        } else {
            try {
                return new BillNote(data[0],
                        new String(data, 1, 3), Integer.parseInt(new String(data, 4, 3)),
                        Integer.parseInt(new String(data, 7, 3).replace("+", "")));
            } catch (NumberFormatException ex) {
                log.error("Error on parse note description: " + ByteUtil.toHexStringJoined(data), ex);
                return null;
            }
        }
    }

    public final EbdsProtocol getChannel() {
        return channel;
    }

    /**
     * Начало процедуры загрузки микрокода в устройство
     * @throws IOException при ошибке получения или отправки данных
     */
    public final boolean startDownload() throws IOException {
        log.info("Initial poll for download process");
        Reply res = channel.sendFrame(16, new byte[]{0x00, 0x00, 0x00}, true, null);
        log.info("Reply: " + res);
        if (res.getData()[0] == 80) {
            return true;
        }

        log.info("Start download");
        EbdsStatus status = new EbdsStatus(channel.sendAndReceive(80,
                new byte[]{0x00, 0x00, 0x10}, 1500), null);
        log.info("Reply: " + res);
        log.info("Download mode: " + status.isExtraFlag());
        return status.isExtraFlag();
    }

    /**
     * Отправка статусного запроса и проверка, что вернулся именно статус, а не статус в режиме загрузки
     * @return признак готовности валидатора
     * @throws IOException при невозможности ответить
     */
    public final boolean isReady() throws IOException {
        byte[] res = channel.sendAndReceive(16, new byte[]{0x00, 0x00, 0x00}, 1500);
        return (res != null && ((res[0] & 0xf0) == 0x20));
    }

    /**
     * Заливка блока данных в устройство.
     * @param blockNumber номер блока
     * @param data байты, предназначенные для записи
     * @return следующий номер блока
     * @throws IOException
     */
    public final int writeBlock(int blockNumber, byte[] data) throws IOException {
        if (data == null || data.length != 32) {
            throw new IllegalArgumentException("Data size must be equal to 32 bytes");
        } else if (blockNumber < 0 || blockNumber > 0x7fff) {
            throw new IllegalArgumentException("Block number must be in range 0..32767");
        }
        byte[] blockData = new byte[(data.length << 1) + 4];
        blockData[0] = ByteUtil.toByte((blockNumber >> 12) & 0xf);
        blockData[1] = ByteUtil.toByte((blockNumber >> 8) & 0xf);
        blockData[2] = ByteUtil.toByte((blockNumber >> 4) & 0xf);
        blockData[3] = ByteUtil.toByte((blockNumber) & 0xf);
        for (int i = 0; i < data.length; ++i) {
            blockData[4 + 2 * i] = ByteUtil.toByte((data[i] >> 4) & 0xf);
            blockData[4 + 2 * i + 1] = ByteUtil.toByte((data[i]) & 0xf);
        }

        Reply res = channel.sendFrame(80, blockData, true, 300);
        if (!res.isNak()) {
            return blockNumber + 1;// OK
        } else {
            log.error("Error reply: " + res);
            channel.toggleSequence();
            byte[] reply = res.getData();
            blockNumber = (((reply[1] & 0xf) << 12) + ((reply[2] & 0xf) << 8) + ((reply[3] & 0xf) << 4) + (reply[4] & 0xf) + 1);
            return blockNumber & 0xffff;
        }
    }

    /**
     * Заливка блока данных в устройство.
     * @param blockNumber номер блока
     * @param data байты, предназначенные для записи
     * @return следующий номер блока
     * @throws IOException
     */
    public final int writeLargeBlock(int blockNumber, byte[] data) throws IOException {
        if (data == null || (data.length != 32 && data.length != 64)) {
            throw new IllegalArgumentException("Data size must be equal to 32 or 64 bytes");
        } else if (blockNumber < 0 || blockNumber > 0x7fff) {
            throw new IllegalArgumentException("Block number must be in range 0..32767");
        }
        byte[] blockData = new byte[data.length + 2];
        blockData[1] = ByteUtil.toByte((blockNumber >> 8) & 0xff);
        blockData[0] = ByteUtil.toByte((blockNumber) & 0xff);
        System.arraycopy(data, 0, blockData, 2, data.length);

        Reply res = channel.sendFrame(80, blockData, true, 300);
        if (!res.isNak()) {
            return blockNumber + 1;// OK
        } else {
            byte[] replyData = res.getData();
            final int nextBlockNumber = (ByteUtil.toUnsignedInt(replyData[2]) << 8) | ByteUtil.toUnsignedInt(replyData[1]);
            return nextBlockNumber + 1;
        }
    }

    /**
     * Получение большей скорости
     * @return выбранная скорость или null, если ошибка
     */
    public final SerialParams negotiateSpeed() {
        try {
            log.info("Try to select speed 4");
            Reply r = channel.sendFrame(80, new byte[]{4}, false, 500);
            log.info("Result: " + r);
            if (r.getData().length != 2 || r.getData()[0] != 80) {
                log.error("Wrong answer format");
            } else {
                if (r.isNak()) {
                    log.info("Try to select speed " + r.getData()[1]);
                    r = channel.sendFrame(80, new byte[]{r.getData()[1]}, false, 500);
                    log.info("Result: " + r);
                }
                if (!r.isNak() && r.getData()[1] > 0) {
                    final int[] speeds = new int[]{9600, 19200, 38400, 115200};
                    return new SerialParams(speeds[r.getData()[1] - 1], DataBits.Eight, StopBits.One, Parity.None);
                } else {
                    log.error("Wrong speed id or NAK");
                }
            }
        } catch(IOException ignore) {
        }
        return null;
    }

    /**
     * Получение последовательного порта
     * @return объект SerialPort
     */
    public final SerialPort getPort() {
        return serialPort;
    }

    /**
     * Проверка индекса
     * @param index
     */
    private static void checkIndex(int index) {
        if (index < 0 || index > 7) {
            throw new IllegalArgumentException("Index must be in range [0..7]");
        }
    }

    private byte[] buildMask(int padding) {
        byte[] res = new byte[(maxNoteId <= 50) ? 8 : 19];
        if (padding != 0) {
            for (int i = 0; i < res.length; ++i) {
                res[i] = ByteUtil.toByte(padding);
            }
        }
        return res;
    }
}
