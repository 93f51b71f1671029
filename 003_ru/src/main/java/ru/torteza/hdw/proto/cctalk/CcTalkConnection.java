package ru.torteza.hdw.proto.cctalk;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Соединение с ccTalk устройством.
 * Реализует протокол ccTalk: контроль доставки данных  CRC-проверка,
 * handshake (ACK/NAK/BUSY) и повторные запросы и т.п.
 */
public final class CcTalkConnection {

    // Адрес хоста. Всегда 1
    private static final int SOURCE_ADDRESS = 0x01;
    // Timeout in milliseconds
    private int timeoutMillis = 1000;
    // Количество попыток
    private int retryCount = 3;
    // Port to communication
    private final SerialPort port;
    // Logging
    private final Logger log;
    // Device address
    private int address;

    /**
     * @param serialPort порт
     * @param address    - адрес устройства
     * @param log        логгер
     */
    public CcTalkConnection(SerialPort serialPort, int address, Logger log) {
        // The address is not checked; buildFrame casts it to a byte, so only its low 8 bits go on
        // the line.
        if (serialPort == null) throw new IllegalArgumentException("SerialPort is null");
        if (log == null) throw new IllegalArgumentException("Logger is null");

        this.port = serialPort;
        this.address = address;
        this.log = log;
    }

    /**
     * Переводит соединение в быстрый режим. Все команды выполняются за 1 попытку. Ожидание ответа на каждую
     * из них задается параметром <code>millis</code>, параметр <code>retry</code> не используется.
     * В некоторых режимах этот режим позволяет определить отсутствие связи максимально быстро.
     */
    public final void configureSingleAttempt(int retry, int millis) {
        //todo возможно надо добавить доп поле, с хранением режима, чтобы не перезаписывать предыщие значения.
        this.retryCount = 1;
        // This overwrites any earlier retry count and timeout; resetRetryPolicy restores the fixed
        // defaults of 3 attempts and 1000 ms, not the previous values.
        this.timeoutMillis = millis;
    }

    public final void resetRetryPolicy() {
        this.retryCount = 3;
        this.timeoutMillis = 1000;
    }

    /**
     * Отправляет команду устройству и получить ответ. При ошибке соединение повторяется
     * <code>retryCount</code> раз.
     *
     * @param type код команды
     * @return Ответ
     * @throws IOException ошибка ввода/вывода
     */
    public final byte[] sendCommand(int type) throws IOException {
        return sendCommandWithData(type, null);
    }

    /**
     * Отправляет команду устройству и получить ответ. При ошибке соединения повторяется
     * <code>retryCount</code> раз.
     *
     * @param type код команды
     * @param data данные для команды null - нет данных
     * @return Ответ
     * @throws IOException ошибка ввода/вывода
     */
    public final byte[] sendCommandWithData(int type, byte[] data) throws IOException {
        return exchange(type, data, false, null, null);
    }

    /**
     * Отправляет команду без данных. Если после эха запроса устройство не прислало ответ,
     * возвращает <code>null</code> вместо исключения.
     *
     * @param type         Код команды
     * @param checkSupport не используется
     * @return <code>null</code> - устройство не ответило на команду
     * @throws IOException Ошибка ввода/вывода
     */
    public final byte[] sendCommandChecked(int type, boolean checkSupport) throws IOException {
        return exchange(type, null, true, null, null);
    }

    /**
     * Устанавливает адрес назначения
     *
     * @param ccTalkAddress - адрес
     */
    public final void setDestination(int ccTalkAddress) {
        this.address = ccTalkAddress;
    }

    /**
     * Отправляет Ping (0xFD) на адрес 0 и ожидает до 100 мс эхо последовательности.
     * Если эхо не совпадает с переданной последовательностью, бросается <code>IOException</code>.
     *
     * @return данные, поступившие после эха
     */
    public final byte[] sendEchoRequest(int header) throws IOException {
        //Эхо запрос == пинг, соответствует модели запроса, но данные = null, код запроса = 0xFD, адрес = 0.
        byte[] req = buildFrame(SOURCE_ADDRESS, 0, 0xFD, null);
        // This 100 ms timeout stays on the port afterwards, but exchange sets its own timeout
        // before every attempt.
        port.setTimeout(100);
        port.write(req);
        log.debug(">> {}", ByteUtil.toHexString(req));
        byte[] resp = port.read(req.length);
        // The whole frame must come back byte for byte; a short read or any difference throws.
        if (!Arrays.equals(req, resp)) {
            throw new IOException("Wrong echo: " + ByteUtil.toHexString(resp));
        }
        // Whatever the port holds after the echo is returned as the reply data.
        return port.tryRead();
    }

    /**
     * Общий обмен данными.
     *
     * @param type         код команды
     * @param data         данные
     * @param checkSupport - вернуть <code>null</code>, если после эха запроса нет ответа
     * @param address      адрес устройства, null - текущий адрес
     * @param timeout      не используется
     * @return <code>null</code> - если после эха запроса нет ответа и <code>checkSupport</code> установлен
     * @throws IOException при ошибках ввода вывода
     */
    public final byte[] exchange(int type, byte[] data, boolean checkSupport, Integer address, Integer timeout)
            throws IOException {
        IOException err = null;

        // An explicit address applies to this call only and does not change the stored
        // destination.
        int realAddr = address != null ? address : this.address;
        byte[] req = buildFrame(SOURCE_ADDRESS, realAddr, type, data);

       if (type == 0xA7) log.info(">>{}",ByteUtil.toHexString(req));
        // Every IOException in the loop is caught and the next attempt starts; only the last one
        // is chained into the final exception. retryCount is 1 or 3 here, so at least one attempt
        // runs.
        for (int attempt = 0; attempt < retryCount; attempt++) {
            try {
                // Flushing first stops bytes left over from a failed attempt from being read as
                // this reply.
                port.flush(Flush.RxTx);
                log.debug(">>{}", ByteUtil.toHexString(req));

                port.setTimeout(timeoutMillis);
                port.write(req);
                int rx1 = port.readByte();
                log.debug("<<{}", ByteUtil.toHexByte(new int[]{rx1}));

                // Первый байт совпал с адресом назначения - это эхо запроса, пропускаем его
                if (rx1 == realAddr) {
                    // The rest of the echo is the frame length minus the byte already read; it is
                    // only logged.
                    log.debug("<<{}", ByteUtil.toHexString(port.read(req.length - 1)));
                    //для device с дефолтным адресом (0) и
                    //выбранным на нем - отбрасыватся эхо.
                    try {
                        rx1 = port.readByte();
                        log.debug("<<{}", ByteUtil.toHexByte(new int[]{rx1}));
                    } catch (IOException e) {
                        //минимально возможный ответ на команду совпадает с частью
                        //запроса эхо и возврат null небуден ошибкой, но исключение
                        //вводит в заблуждение.
                        //todo можно ввести проверку i+1<packetSize и в этом случае ошибкой уже будет
                        if (checkSupport) {
                            return null;
                        } else throw e;
                    }
                }

                // A reply is addressed to the host, whose address is always 1; any other first
                // byte fails the attempt.
                if (rx1 != 0x01) {
                    //wait 1 sec and read extra bytes;
                    try {
                        // The pause lets stray data finish arriving so it is drained and logged
                        // before the next attempt.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored for callers; the attempt still fails with
                        // IOException.
                        Thread.currentThread().interrupt();
                    }
                    log.debug("<<{}", ByteUtil.toHexString(port.tryRead()));
                    throw new IOException("Expected '1', obtained " + ByteUtil.toHexByte(new int[]{rx1}));
                }

                int packetSize = port.readByte();
                log.debug("packet size={}", packetSize);

                // Reads source, header, packetSize data bytes and checksum, which is packetSize +
                // 3 bytes, so rx[1] is the header.
                byte[] rx = port.read(packetSize + 3);

                //Чтение ACK, NAK, BUSY
                if (rx[1] == 0x05) {
                    throw new IOException("NAK");
                }
                if (rx[1] == 0x06) {
                    throw new IOException("BUSY");
                }
                if (rx[1] != 0x00) {
                    throw new IOException("Header not equals 0. Value " + rx[1]);
                }

                //Build packet response message header
                byte[] packet = new byte[packetSize + 5];
                // The reply is rebuilt in frame order (destination, size, source, header, data,
                // checksum) so the checksum covers the same bytes the device summed.
                packet[0] = (byte) rx1; // destination address
                packet[1] = (byte) packetSize; // packet size
                System.arraycopy(rx, 0, packet, 2, rx.length);
                log.debug("<<{}", ByteUtil.toHexString(packet));

                //check crc
                byte crc = checksum(packet);
                // Fails unless all reply bytes add up to zero modulo 256.
                if (crc != packet[packet.length - 1]) {
                    throw new IOException("CRC is not valid");
                }

                byte[] response = new byte[packetSize];
                // Data starts after destination, size, source and header; a packetSize of 0
                // returns an empty array.
                System.arraycopy(packet, 4, response, 0, packetSize);
                log.debug("<< data={}",ByteUtil.toHexString(response));
                return response;

            } catch (IOException ex) {
                err = ex;
                log.debug("IO error {}", ex.getMessage());
            }
        }
        // Reached only after every attempt failed; err holds the last cause.
        throw new IOException("IO error on " + retryCount + " attempts", err);
    }

    /**
     * Формирует сообщение, на основе данных
     *
     * @param src  - адрес хоса
     * @param dest - адрес устройства
     * @param code - код команды
     * @param mes  - сообщение
     * @return сформированное сообщение
     */
    private byte[] buildFrame(int src, int dest, int code, byte[] mes) {
        // The frame is destination, length, source, command, data, checksum: 5 bytes plus the
        // data, so a command without data is 5 bytes.
        int messageAndHeaderSize = 5 + (mes == null ? 0 : mes.length);
        byte[] message = new byte[messageAndHeaderSize];

        message[0] = (byte) dest;
        message[1] = (byte) (mes == null ? 0 : mes.length);
        message[2] = (byte) src;
        message[3] = (byte) code;

        if (mes != null && mes.length > 0) {
            System.arraycopy(mes, 0, message, 4, mes.length);
        }
        //4 byte - header size
        // last byte - checksum
        // message length is message size and 5 byte header
        message[message.length - 1] = checksum(message);
        return message;
    }

    /**
     * Считает КС
     */
    private static byte checksum(byte[] data) {
        // Returns the value that makes all bytes sum to zero modulo 256. Example: destination 2,
        // length 0, source 1 and command 0xFE sum to 1 as a byte, so the checksum is 0xFF. The
        // last element is excluded, so the same method works on a received frame that already
        // holds its checksum.
        byte sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        return (byte) (256 - sum);
    }
}
