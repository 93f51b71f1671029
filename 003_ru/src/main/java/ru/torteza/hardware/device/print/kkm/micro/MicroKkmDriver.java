package ru.torteza.hardware.device.print.kkm.micro;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.hardware.utils.TextUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayConcat;

/**
 * Основной класс драйвера ПЛК Микро-ККМ.
 */
public final class MicroKkmDriver implements SerialDevice, KkmListener {
    private static byte sequence = 0;

    private SerialPort port;
    private KkmProtocol protocol;
    private Map<Boolean, SerialParams[]> speeds;
    private int status;
    private byte[] crc, reply;
    private Logger log;

    /**
     * Конструктор.
     *
     * @param port подключение
     */
    public MicroKkmDriver(final SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждась в SerialPort");
        }

        this.port = port;
        this.port.setTimeout(2000);
        // TRUE holds the preferred setting, 38400, and FALSE holds the rest. getSerialParams lists
        // TRUE first, so 38400 is offered before the others.
        this.speeds = new HashMap();
        this.speeds.put(Boolean.TRUE, new SerialParams[]{
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)
        });

        this.speeds.put(Boolean.FALSE, new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
        });

        //Общий логгер для всего пакета
        log = Logger.getLogger("print");
        // The shared "print" logger stops passing events to parent appenders. This affects every
        // user of that logger name, MessageUtil included.
        log.setAdditivity(false);

        // The listener callbacks fill status and reply while synchronize runs, and the query
        // methods below read those fields.
        protocol = new KkmProtocol(port);
        protocol.addListener(this);
    }

    /**
     * Сброс ККМ.
     *
     * @param maxPLU      максимальное количество PLU
     * @param maxFil      максимальное количество FIL
     * @param checkNumber номер чека
     * @param lang        язык
     * @return код ответа
     */
    private int resetDevice(final short maxPLU, final short maxFil, final short checkNumber, final byte lang) throws IOException {
        log.info("Сброс ККМ, max-plu=" + maxPLU + ",max-fil=" + maxFil + ",check-number=" + checkNumber + ",lang=" + lang);
        //Формируем дату и время.
        final Calendar cal = Calendar.getInstance();
        // Packs one field per byte, with seconds in the low byte, then minutes, then hours. For
        // example, 14:05:30 gives 0x0E051E.
        int time = 0;
        time |= cal.get(Calendar.SECOND);
        time |= cal.get(Calendar.MINUTE) << 8;
        time |= cal.get(Calendar.HOUR_OF_DAY) << 16;

        // Packs the day in the low byte, then the month, then the year minus 2000. Calendar months
        // start at 0, hence the + 1.
        int date = 0;
        date |= cal.get(Calendar.DAY_OF_MONTH);
        date |= (cal.get(Calendar.MONTH) + 1) << 8;
        date |= (cal.get(Calendar.YEAR) - 2000) << 16;

        //Формируем пакет на запись команды ККМ
        final List<Object> params = new LinkedList();
        // The order of the list is the packet layout: three shorts, then time and date as ints,
        // then the language byte.
        params.add(new Short(maxPLU));
        params.add(new Short(maxFil));
        params.add(new Short(checkNumber));

        params.add(new Integer(time));
        params.add(new Integer(date));

        params.add(new Byte(lang)); //язык

        //Отправляем пакет ...
        protocol.sendCommand(0x5C, params);

        //Ожидаем ответа!
        return protocol.synchronize((Integer) null);
    }

    /**
     * Зарегистрировать кассира.
     *
     * @param kassir   кассир
     * @param password пароль
     */
    public final void registerCashier(final short kassir, final int password) throws IOException {
        // A fixed eight-byte frame is escaped by KkmProtocol.escape and written straight to the port.
        // No reply is awaited, and the arguments are not used in the frame.
        log.info("Регистрирую кассира=" + 1 + ", пароль=0");
        byte[] command = new byte[8];
        command[0] = 1;
        command[1] = 1;
        command[2] = 0;
        command[3] = 0;
        command[4] = 0;
        command[5] = 0;
        command[6] = 0;
        command[7] = 9;
        log.debug(">> " + ByteUtils2.format(command));
        command = KkmProtocol.escape(command);
        port.write(command);
    }

    /**
     * Вернуть устройство в рабочее состояние.
     */
    public final void openSession() throws IOException {
        log.info("Открытие сессии");
        // Both directions are flushed first, so bytes left from earlier exchanges are not read
        // after the session opens.
        port.flush(Flush.RxTx);
        port.write((byte) 0x1b, (byte) 'A');
    }

    /**
     * Закрыть сессию
     */
    private void closeSession() throws IOException {
        log.info("Закрытие сессии");
        port.write((byte) 0x1b, (byte) 'C');
    }

    /**
     * Сбросить буфер ввода вывода
     */
    public final void resetBuffers() throws IOException {
        log.info("Сброс буфферов");
        // 0x11 is the ASCII XON character. It is written on its own before ESC 'B'.
        port.write(new byte[]{0x11});
        port.write((byte) 0x1b, (byte) 'B');
    }

    /**
     * Сигнал.
     *
     * @param len время
     * @param tone тон
     * @return код ответа
     */
    public final int beep(short len, short tone) throws IOException {
        log.info("Звуковой сигнал len=" + len + ", tone=" + tone);
        final List<Object> params = new LinkedList();
        params.add(new Short(len));
        params.add(new Short(tone));
        protocol.sendCommand(0x1f, params);
        return protocol.synchronize((Integer) null);
    }

    /**
     * Открыть смену.
     *
     * @return код ответа
     */
    public final int openShift() throws IOException {
        log.info("Открытие смены");
        protocol.sendCommand(0x25, null);
        return protocol.synchronize((Integer) null);
    }

    /**
     * Открыть фискальный чек.
     *
     * @return код ответа
     */
    public final int openReceipt() throws IOException {
        log.info("Открытие чека");
        protocol.sendCommand(0x20, null);
        return protocol.synchronize((Integer) null);
    }

    /**
     * Закрыть фискальный чек.
     *
     * @return код ответа
     */
    public final int closeReceipt() throws IOException {
        log.info("Закрытие чека");
        protocol.sendCommand(0x21, null);
        // Closing a receipt waits 10000 explicitly, like the Z-reports. The X-report waits 5000.
        return protocol.synchronize(10000);
    }

    /**
     * Отменить чек.
     *
     * @return код ответа
     */
    public final int cancelReceipt() throws IOException {
        log.info("Отмена чека");
        protocol.sendCommand(0x23, null);
        return protocol.synchronize((Integer) null);
    }

    /**
     * Добавить комментарии в фискальный чек.
     *
     * @param comment текст до 40 символов
     * @return код ответа
     */
    public final int addComment(String comment) throws IOException {
        log.info("Добавление комментария в фискальный чек: " + comment);
        comment = TextUtils.limit(comment, 40);

        //Формируем пакет
        List<Object> params = new LinkedList();
        params.add(comment);

        //Отправляем и ожидаем ответ
        protocol.sendCommand(0x26, params);
        return protocol.synchronize((Integer) null);
    }

    /**
     * Зарегистрировать продажу.
     *
     * @param id    номер артикула
     * @param price цена
     * @param name  текст не более 46 символов
     * @return код ответа
     */
    public final int sell(final int id, final int price, final int count, final byte path, final byte group, final byte tax, final String name) throws IOException {
        log.info("Продажа товара: name=" + name + ",price=" + price + ",count=" + count);
        //Формируем пакет
        List<Object> params = new LinkedList();
        // The field order is the packet layout: id as a long, price, quantity, path, group, tax,
        // and a name cut to 46 characters.
        params.add(new Long(id));
        params.add(new Integer(price));
        params.add(new Integer(count));
        params.add(new Byte(path));
        params.add(new Byte(group));
        params.add(new Byte(tax));
        params.add(TextUtils.limit(name, 46)); // наименование

        //Отправляем и ожидаем ответ
        protocol.sendCommand(0x4f, params);
        return protocol.synchronize((Integer) null);
    }

    /**
     * Внесение суммы в ККМ.
     *
     * @param type   тип
     * @param sum    сумма
     * @param client не используется
     * @return код ответа
     */
    public final int cashIn(final byte type, final int sum, final int client) throws IOException {
        log.info("Внесение денег: type=" + type + ",sum=" + sum);
        //Формируем пакет
        final List<Object> params = new LinkedList();
        params.add(new Byte(type));
        // The sum is widened to a long. The trailing zero int takes the place of the unused client
        // field.
        params.add(new Long(sum));
        params.add(new Integer(0));

        //Отправляем и ожидаем ответ
        protocol.sendCommand(0x2a, params);
        return protocol.synchronize((Integer) null);
    }

    /**
     * Открыть текстовый документ.
     * @return код ответа
     */
    public final int openTextDocument() throws IOException {
        log.info("Открытие текстового документа");
        protocol.sendCommand(0x51, null);
        return protocol.synchronize((Integer) null);
    }

    /**
     * Закрыть текстовый документ.
     * @return код ответа
     */
    public final int closeTextDocument() throws IOException {
        log.info("Закрытие текстового документа");
        protocol.sendCommand(0x52, null);
        return protocol.synchronize((Integer) null);
    }

    /**
     * Распечатать строчку в документе без фискализации.
     * @param text текст <= 40 симв
     * @return код ответа
     */
    public final int printComment(String text) throws IOException {
        log.info("Печать текстового комментария: " + text);
        //Формируем пакет
        final List<Object> params = new LinkedList();
        text = TextUtils.limit(text, 40);
        params.add(text);

        //Отправляем ...
        protocol.sendCommand(0x53, params);

        //Ожидаем ответа!
        return protocol.synchronize((Integer) null);
    }

    /** Печать X-отчета. */
    public final int printXReport() throws IOException {
        log.info("X-отчет");

        //Формируем пакет
        final List<Object> params = new LinkedList();
        // Command 0x54 serves both reports. Byte 10 selects the X-report here, and byte 0 selects
        // the Z-report below.
        params.add(new Byte((byte) 10));
        protocol.sendCommand(0x54, params);

        //Ожидаем ответа!
        return protocol.synchronize(5000);
    }

    /** Печать Z-отчета. */
    public final int printZReport() throws IOException {
        log.info("Z-отчет");

        //Формируем пакет
        final List<Object> params = new LinkedList();
        params.add(new Byte((byte) 0));
        protocol.sendCommand(0x54, params);

        //Ожидаем ответа!
        return protocol.synchronize(10000);
    }

    /**
     * Печать Z-отчета в память.
     * @return код ответа
     */
    public final int printZMemory() throws IOException {
        log.info("Z-отчет в память");

        //Формируем пакет
        final List<Object> params = new LinkedList();
        // The selector is the character '3' (0x33), not the number 3. printZMemoryFull sends '4'
        // with the same command 0x59.
        params.add(new Byte((byte) '3'));
        params.add(new Short((short) 0));

        //Отправляем ...
        protocol.sendCommand(0x59, params);

        //Ожидаем ответа!
        return protocol.synchronize(10000);
    }

    /**
     * Печать Z-отчета в память.
     * @return код ответа
     */
    public final int printZMemoryFull() throws IOException {
        log.info("Z-отчет в память");

        //Формируем пакет
        final List<Object> params = new LinkedList();
        params.add(new Byte((byte) '4'));
        params.add(new Short((short) 0));

        //Отправляем ...
        protocol.sendCommand(0x59, params);

        //Ожидаем ответа!
        return protocol.synchronize(10000);
    }

    /**
     * Получить номер последнего чека, увеличенный на единицу.
     * @return номер чека
     */
    public final int getLastCheckNumber() throws IOException {
        log.info("Получение последнего номера чека");

        //Отправляем и ожидаем ответа
        protocol.sendCommand(0x63, null);
        // reply is filled by onRecord during synchronize. Only a 13-byte record is accepted.
        final int res = protocol.synchronize((Integer) null);
        if (res != 0 || reply == null || reply.length != 13) {
            throw new IOException("Ошибка при запросе номера чека: " + res);
        } else {
            // Bytes 6 and 7 form a little-endian number. For example, 0x2C and 0x01 give 300, and
            // the method returns 301.
            return ((reply[6] & 0xFF) + ((reply[7] & 0xFF) << 8)) + 1;
        }
    }

    /**
     * Команда запроса статуса печатающего устройства.
     * @return статус
     */
    public final int getPrinterStatus() throws IOException {
        log.info("Получение статуса печатающего устройства");

        //Отправляем пакет и ожидаем ответа
        protocol.sendCommand(0x7e, null);
        // A 4-byte record is required.
        final int res = protocol.synchronize((Integer) null);
        if (res != 0 || reply == null ||  reply.length != 4) {
            throw new IOException("Ошибка при запросе статуса: " + res);
        } else {
            // This reads a little-endian int. For example, bytes 01 00 00 80 give 0x80000001,
            // which is negative as a Java int.
            return ((reply[0] & 0xFF) + ((reply[1] & 0xFF) << 8) + ((reply[2] & 0xFF) << 16) + ((reply[3] & 0xFF) << 24));
        }
    }

    /**
     * Прочитать результат выполнения команды
     * @return результат выполнения
     * @throws java.io.IOException - ошибка ввода/вывода
     */
    private int readResult() throws IOException {
        // The return value of synchronize is ignored. The result is the last status delivered to
        // onStatus.
        protocol.synchronize((Integer) null);
        return status;
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // Preferred parameters come first, then the remaining speeds.
        return ArrayConcat.concatenate(new SerialParams[][]{
                    this.speeds.get(Boolean.TRUE),
                    this.speeds.get(Boolean.FALSE)
                });
    }

    @Override
    public final DeviceType detectType(final boolean preferred) throws NoSuchDeviceException {
        // This always throws, so type detection never reports this device.
        throw new NoSuchDeviceException("Устройство на порте " + this.port.getName() + " не является " + DeviceType.HelpMicroKkm);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.HelpMicroKkm;
    }

    @Override
    public final void open() throws IOException {
        port.open();
        // Flow control is set only after the port is open.
        port.setFlow(Flow.XonXoff);
    }

    @Override
    public final void close() {
        port.close();
    }

    @Override
    public final void onStatus(final int status) {
        // A status is logged only when it changes. The field starts at 0, so a first status of 0
        // is never logged.
        if (this.status != status) {
            this.status = status;
            log.info("Получен новый статус: " + String.format("0x%02x", status));
        }
    }

    @Override
    public final void onCrc(final byte[] crc) {
        log.debug("Получена crc: " + ByteUtils2.format(crc));
    }

    @Override
    public final void onSerial(final byte[] serial) {
        log.debug("Получен serial: " + ByteUtils2.format(serial));
    }

    @Override
    public final void onVersion(final int version, final int online) {
        log.info("Получена channel: version=" + version + ", online=" + online);
    }

    @Override
    public final void onRecord(final byte[] mask, final byte[] record) {
        log.debug("Получена информация: mask=" + ByteUtils2.format(mask) + ", record=" + ByteUtils2.format(record));
        // The latest record is kept until the next one arrives, and the query methods read it.
        this.reply = record;
    }

}
