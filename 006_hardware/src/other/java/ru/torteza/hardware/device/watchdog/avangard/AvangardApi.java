package ru.torteza.hardware.device.watchdog.avangard;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Client for the Avangard watchdog board. Every command is one request frame followed by one
 * response frame, and sendCommand checks the response before returning it.
 */
public class AvangardApi implements SerialDeviceApi {

    private final static byte START = (byte) 0xda;

    private SerialPort port;
    private SerialParams[] params;

    private Logger log = Logger.getLogger("watchdog");

    public AvangardApi(final SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.params = new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        };
        this.log = Logger.getLogger("watchdog");
    }

    /**
     * Метод возвращает набор возможных настроек последовательного интерфейса, которые можно использовать для данного
     * устройства. Вызывающая сторона может сам производить поиск ,либо полагаться на автоопределение.
     *
     * @return массив из пар настроек для устройств
     */
    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    /**
     * Если <code>preferred</code> установлен, перебирает доступные настройки порта и проверяет отклик устройства.
     *
     * @param preferred
     * @return null, если устройство ответило
     * @throws NoSuchDeviceException если устройство не ответило или <code>preferred</code> не установлен
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Each parameter set gets its own open and close. An IOException from the probe moves on
        // to the next set, but other exceptions propagate. The finally block closes the port even
        // on success, so callers must call open() before sending commands.
        if (preferred) {
            for (SerialParams p : params) {
                try {
                    port.putParams(p);
                    port.open();
                    getName();
                    return null;
                } catch (IOException e) {
                    // нет ответа - пробуем следующие настройки
                } finally {
                    port.close();
                }
            }
        }
        // Returning null is the only success signal; passing false or exhausting every set always
        // ends here.
        throw new NoSuchDeviceException("Устройство на порту " + port.getName() + " не является " + getDeviceType());
    }

    /**
     * @return переменная типа класса об API
     */
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Avangard;
    }

    /**
     * Открывает порт соединения, понятие открыт/закрыт внутреннее для API и не должно быть заметным пользователю,
     * аналогично с разделением общения на сессии
     *
     * @throws IOException
     */
    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }

    /**
     * Запрашивает наименование устройства. Ответ не разбирается.
     *
     * @return всегда null
     * @throws IOException
     */
    public String getName() throws IOException {
        // Used only as a probe. The reply must still pass the start byte, length and checksum
        // checks in sendCommand, and look relies on that.
        sendCommand((byte) 0x01, null, false);
        return null;
    }

    /**
     * Возвращает состояние датчиков.
     *
     * @return битовая маска - Состояние датчиков
     * @throws IOException
     */
    public int getSwitches() throws IOException {
        byte[] res = sendCommand((byte) 0x02, null, true);
        // Only the first data byte after the command echo is used, masked to 0..255.
        return res[1] & 0xff;
    }

    /**
     * Задает тайм-аут на перезагрузку модема в секундах.
     *
     * @param value число секунд
     * @return ответ устройства
     * @throws IOException
     */
    public int setModemTimeout(int value) throws IOException {
        byte[] data = new byte[2];
        // Sent high byte first, so 300 seconds becomes 0x01 0x2c. Only the low 16 bits are kept,
        // so 65536 is sent as 0.
        data[0] = (byte) ((value >> 8) & 0xff);
        data[1] = (byte) (value & 0xff);
        byte[] res = sendCommand((byte) 0x03, data, true);
        // This needs at least two data bytes, which means a response length of 5 or more. A 4-byte
        // response gives one data byte, and res[1] then throws ArrayIndexOutOfBoundsException.
        return res[1] & 0xff;
    }

    /**
     * Перезагрузка модема
     *
     * @return возвращаемое значение – код ошибки выполнения команды
     * @throws IOException
     */
    public int resetModem() throws IOException {
        byte[] res = sendCommand((byte) 0x04, null, true);
        return res[1] & 0xff;
    }

    /**
     * Перезагрузка PC
     *
     * @return
     * @throws IOException
     */
    public int resetPc() throws IOException {
        byte[] res = sendCommand((byte) 0x05, null, true);
        return res[1] & 0xff;
    }

    /**
     * Программный сброс платы
     *
     * @throws IOException
     */
    public void resetDevice() throws IOException {
        sendCommand((byte) 0x0c, null, true);
    }

    /**
     * Задает тайм-аут на отключение зуммера (0-255).
     *
     * @param timeout
     * @return ответ устройства
     * @throws IOException
     */
    public int setBeepTimeout(int timeout) throws IOException {
        // Accepts 0 through 255 so the value fits the single data byte.
        if (timeout < 0 || timeout > 0xff) {
            throw new IllegalArgumentException("Таймаут должен быть от 1 до 255 секунд");
        }
        byte[] res = sendCommand((byte) 0x0a, new byte[]{(byte) (timeout & 0xff)}, true);
        return res[1] & 0xff;
    }

    /**
     * Включить зуммер
     *
     * @return код ошибки
     * @throws IOException
     */
    public int beep() throws IOException {
        byte[] res = sendCommand((byte) 0x0b, null, true);
        return res[1] & 0xff;
    }

    /**
     * Поинтересоваться наличием товара в секции (0-3 соответственно)
     *
     * @param section
     * @return ответ от торгового автомата - передача команды
     * @throws IOException
     */
    public int hasGood(int section) throws IOException {
        if (section < 0 || section > 3) {
            throw new IllegalArgumentException("Номер секции от 0 до 3");
        }
        // Sections 0-3 map to commands 0x11-0x14. The range check keeps the command inside that
        // block.
        byte[] res = sendCommand((byte) (0x11 + section), null, true);
        return res[1] & 0xff;
    }

    /**
     * Выдать товар из секции (0-3 соответственно)
     *
     * @param section
     * @return ответ от торгового автомата - передача команды
     * @throws IOException
     */
    public int sellGood(int section) throws IOException {
        if (section < 0 || section > 3) {
            throw new IllegalArgumentException("Номер секции от 0 до 3");
        }
        // Sections 0-3 map to commands 0x21-0x24.
        byte[] res = sendCommand((byte) (0x21 + section), null, true);
        return res[1] & 0xff;
    }

    /**
     * Проверить статус секции (0-3 соответственно)
     *
     * @param section
     * @return ответ от торгового автомата - выдача товара
     * @throws IOException
     */
    public int checkSellGood(int section) throws IOException {
        if (section < 0 || section > 3) {
            throw new IllegalArgumentException("Номер секции от 0 до 3");
        }
        // Sections 0-3 map to commands 0x31-0x34.
        byte[] res = sendCommand((byte) (0x31 + section), null, true);
        return res[1] & 0xff;
    }

    /**
     * Включает сухой контакт (0-3 соответственно).
     *
     * @param num номер сухого контакта (0-3)
     * @return ответ от ато
     * @throws IOException
     */
    public int turnOnRelay(int num) throws IOException {
        if (num < 0 || num > 3) {
            throw new IllegalArgumentException("Номер контакта должен быть от 0 до 3");
        }
        // Contacts 0-3 map to commands 0x06-0x09. Without the range check, num 4 would produce
        // 0x0a, the beep timeout command.
        byte[] res = sendCommand((byte) (0x06 + num), null, true);
        return res[1] & 0xff;
    }


    /**
     * Both directions use the same frame: START, total frame length, payload, checksum. skipName
     * affects only the check of the response checksum.
     */
    private byte[] sendCommand(byte cmd, byte[] data, boolean skipName) throws IOException {
        // Request
        byte[] request = new byte[4 + (data == null ? 0 : data.length)];
        request[0] = START;
        // The length byte counts the whole frame, including START and the checksum. A command with
        // no data is 4.
        request[1] = (byte) request.length;
        request[2] = cmd;
        if (data != null) {
            System.arraycopy(data, 0, request, 3, data.length);
        }
        byte crc = 0;
        // The checksum is the byte sum of everything before it, wrapping at 256. For getName, 0xda
        // + 0x04 + 0x01 gives 0xdf.
        for (int i = 0; i < request.length - 1; i++) {
            crc += request[i];
        }
        request[request.length - 1] = crc;
        log.info(">> " + ByteUtils.toString(request));
        // Response
        port.setTimeout(2000);
        port.write(request);
        int k = 0;
        int received;
        do {
            received = port.readByte();
            log.info("Прочитали: " + String.format("0x%02x", received));
            // Bytes before START are discarded. Only 20 reads are examined, and the 21st read
            // throws even if it is START.
            if (++k > 20) {
                throw new IOException("Стартовый байт не найден");
            }
            log.debug("rdata2!=Start: " + (received != START ? 1 : 0));
        } while (received != 0xda);
        log.info("Стартовый байт найден");
        byte start = (byte) 0xda;
        byte len = port.read(1)[0];
        log.info("Длина ответа: " + len);
        // len is a signed byte, so values 0x80 and above are negative and are rejected here too.
        // The smallest accepted frame is START, len, one data byte and the checksum.
        if (len < 4) {
            throw new IOException("Ответ слишком короткий");
        }
        // Everything between the length byte and the checksum is returned to the caller.
        final byte[] rdata = port.read(len - 3);
        byte crcReceived = port.read(1)[0];
        log.info("<<");
        log.info(String.format("0x%02x", start));
        log.info(String.format("0x%02x", len));
        log.info(ByteUtils.toString(rdata));
        log.info(String.format("0x%02x", crcReceived));
        // The response checksum is rebuilt from START, len and the data. With skipName set, data
        // bytes equal to 0x9f are left out of the sum.
        crc = (byte) 0xda;
        crc += len;

        for (int j = 0; j < rdata.length; j++) {
            if (!(skipName && (rdata[j] & 0xff) == 0x9f)) {
                crc += rdata[j] & 0xff;
            }
        }
        // Both sides are bytes, so only the low 8 bits of the sum are compared.
        if (crcReceived != crc) {
            throw new IOException("Контрольная сумма не сходится");
        }

        return rdata;
    }

}
