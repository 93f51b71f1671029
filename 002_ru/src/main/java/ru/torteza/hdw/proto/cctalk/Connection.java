package ru.torteza.hdw.proto.cctalk;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Класс Connection предназначен для реализации передачи и приема сообщений в рамках протокола ccTalk.
 */
public class Connection {
    /**
     * Порт для подключения устройств
     */
    private final SerialPort port;

    /**
     * Логгер
     */
    private final Logger log;

    /**
     * Идентификатор устройства на шине
     * <p/>
     * Байт, который используется как адрес получателя сообщения.
     */
    private int dest;

    /**
     * Количество попыток повторить отправку сообщения в случае возникновения исключительной ситуации
     */
    private int attemptCount = 3;

    /**
     * Таймаут чтения по умолчанию
     */
    private int defaultTimeout = 1000;

    /**
     * Конструктор
     *
     * @param port контроллер последовательного интерфейса для взаимодействия с ccTalk
     * @param dest идентификатор устройства с которым производится обмен сообщениями
     * @param log  логгер для вывода отладоной информации
     */
    public Connection(SerialPort port, int dest, Logger log) {
        // The destination address is not checked; any int is accepted and later cast to a byte in
        // getRequest.
        if (port == null) {
            throw new IllegalArgumentException("SerialPort is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.port = port;
        this.dest = dest;
        this.log = log;
    }

    /**
     * Устанавливает количество попыток отправки сообщения и таймаут чтения ответа.
     *
     * @param attemptCount   количество попыток отправки сообщения повторно при возникновении исключительной ситуации
     * @param defaultTimeout таймаут чтения из порта
     */
    public void setParams(int attemptCount, int defaultTimeout) {
        // There is no range check. An attemptCount of 0 or less makes sendMessage throw at once
        // without touching the port.
        this.attemptCount = attemptCount;
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Сбрасывает количество попыток отправить повторно сообщение и таймаут чтения до значений по умолчанию
     */
    public void resetParams() {
        this.attemptCount = 3;
        this.defaultTimeout = 1000;
    }

    /**
     * Выполняет отправку сообщения без данных и возвращает ответ от устройства
     *
     * @param header команда (код сообщения) определено в спецификации ccTalk
     * @return ответ от устройства
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public byte[] sendMessage(int header) throws IOException {
        return sendMessage(header, (byte[]) null);
    }

    /**
     * Выполняет отправку сообщения с данными и возвращает ответ
     *
     * @param header команда (код сообщения) определено в спецификации ccTalk
     * @param data   данные передаваемые в сообщении
     * @return ответ от устройства
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public byte[] sendMessage(int header, byte[] data) throws IOException {
        return sendMessage(header, data, false, null, null);
    }

    /**
     * Отправка сообщения с возможностью проверки поддержки команды устройством
     *
     * @param header интересующий нас код сообщения, которое может поддерживаться устройством
     * @return if response=null and checkSupport true, then header is not supported else header is supported
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public byte[] sendMessage(int header, boolean checkSupport) throws IOException {
        return sendMessage(header, null, checkSupport, null, null);
    }

    /**
     * Установка идентификатора устройства по умолчанию. То есть, устройство, с которым по умолчанию
     * осуществляется обмен сообщениями.
     *
     * @param dest идентификатор устройства
     */
    public void setDestinationId(int dest) {
        this.dest = dest;
    }

    /**
     * Отправка сообщения, для которого характерно простое подтверждение принятия посылки
     *
     * @param header команда (код сообщения) определено в спецификации ccTalk
     * @return ответ от устройства
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public byte[] sendSimpleMessage(int header) throws IOException {
        // Sent to destination 0 from source 1. Unlike sendMessage, there is no flush and no retry,
        // so the first mismatch or timeout propagates.
        byte[] request = getRequest(1, 0, header, null);
        // This fixed 100 ms stays on the port afterwards. sendMessage sets its own timeout on
        // every attempt, so it is not affected.
        port.setTimeout(100);
        port.write(request);
        log.debug(">> {}", ByteUtil.toHexString(request));
        // The bus returns our own bytes first, and that echo must match the request byte for byte.
        byte[] echo = port.read(request.length);
        if (!Arrays.equals(request, echo)) {
            throw new IOException("Wrong echo: " + ByteUtil.toHexString(echo));
        }
        // Returns whatever arrived after the echo, unparsed and with no checksum check.
        return port.tryRead();
    }

    /**
     * Отправка сообщения на устройство
     *
     * @param header команда (код сообщения) определено в спецификации ccTalk
     * @param data   данные передаваемые в сообщении
     * @return ответ на запрос
     * @throws IOException возникает при сетевой ошибке, таймауте и подобных ситуациях
     */
    public byte[] sendMessage(int header, byte[] data, boolean checkSupport, Integer destId, Integer timeout) throws IOException {
        // Holds the failure of the latest attempt so the final exception can carry it as its
        // cause.
        IOException last = null;
        int realDest = destId != null ? destId : dest;
        byte[] request = getRequest(1, realDest, header, data);

        // 0xA7 is the header HopperApi uses for dispensing. Those requests are logged at info
        // level as well as debug.
        if (header == 0xA7) {
            log.info(">>{}", ByteUtil.toHexString(request));
        }
        for (int i = 0; i < attemptCount; i++) {
            try {
                // Discards bytes left over from an earlier failed attempt so they are not parsed
                // as this reply.
                port.flush(Flush.RxTx);
                log.debug(">>{}", ByteUtil.toHexString(request));
                // Set on every attempt because sendSimpleMessage and PayoutApi also change the
                // timeout of the shared port.
                port.setTimeout(timeout == null ? defaultTimeout : timeout);
                port.write(request);
                //чтение ответа
                {
                    // The first byte is either the start of our own echo (the destination address)
                    // or, when no echo arrives, the first byte of the reply.
                    int res = port.readByte();
                    log.debug("<<{}", ByteUtil.toHexByte(new int[]{res}));

                    if (res == realDest) {
                        //эхо
                        log.debug("<<{}", ByteUtil.toHexString(port.read(request.length - 1)));

                        //считываем следующий байт
                        try {
                            // With checkSupport, a timeout here means the device got the request
                            // but stayed silent. Callers read that as an unsupported header.
                            res = port.readByte();
                            log.debug("<<{}", ByteUtil.toHexByte(new int[]{res}));
                        } catch (IOException ex) {
                            if (checkSupport) {
                                return null; //в случае таймаута и установленной проверке, возвращаем null, что означает отсутствие поддержки данного хедера
                            }
                            throw ex;
                        }
                    }

                    //проверка успешности отправки запроса
                    if (res == 0x01) {
                        // A reply to the host (source 1 in getRequest) is: 1, data length, source,
                        // header, data, checksum.
                        int packetSize = port.readByte();
                        log.debug("packet size=" + packetSize);
                        // Reads source, header, data and checksum, which is 3 + packetSize bytes.
                        // oth[1] is the reply header.
                        byte[] oth = port.read(3 + packetSize);
                        // NAK and BUSY are thrown inside the try, so they count as failed attempts
                        // and are retried.
                        if (oth[1] == 0x05) {
                            throw new IOException("NAK");
                        }
                        if (oth[1] == 0x06) {
                            throw new IOException("BUSY");
                        }
                        if (oth[1] == 0) {
                            //если 2-й байт ответа равен 0, то все ок и дальше проверяем crc
                            byte[] response = new byte[5 + packetSize];
                            response[0] = (byte) res;
                            response[1] = (byte) packetSize;
                            System.arraycopy(oth, 0, response, 2, oth.length);

                            log.debug("<<" + ByteUtil.toHexString(response));
                            byte crc = getCrc(response);

                            if (crc != response[response.length - 1]) {
                                throw new IOException("CRC is not valid");
                            }

                            // A packetSize of 0 yields an empty array, never null.
                            byte[] result = new byte[packetSize];
                            System.arraycopy(response, 4, result, 0, packetSize);
                            log.debug("<< data=" + ByteUtil.toHexString(result));
                            return result;
                        } else {
                            throw new IOException("Header not equals 0. Value " + oth[1]);
                        }
                    } else {
                        try {
                            // On an unexpected first byte, wait for the rest of the stray bytes to
                            // arrive, drain them into the log, then fail this attempt.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag; the loop carries on and later attempts
                            // still run.
                            Thread.currentThread().interrupt();
                        }
                        log.debug("<<{}", ByteUtil.toHexString(port.tryRead()));

                        throw new IOException("Expected '1', obtained " + ByteUtil.toHexByte(new int[]{res}));
                    }
                }
            } catch (IOException ex) {
                log.debug("IO error " + ex.getMessage());
                last = ex;
            }
        }
        // Reached only after every attempt has failed. With attemptCount 0 the cause is null.
        throw new IOException("IO error on " + attemptCount + " attempts", last);
    }

    /**
     * Создает массив байт с учетом хедера, данных и правильным CRC.
     *
     * @param srcAddress  адрес отправителя
     * @param destAddress адрес получателя
     * @param header      хеадер сообщения
     * @param data        данные передаваемые в сообщении
     * @return массив байт, которое равно размеру сообщения
     */
    private byte[] getRequest(int srcAddress, int destAddress, int header, byte[] data) {
        // Frame layout: destination, data length, source, header, data, checksum. Null and empty
        // data both give a 5-byte frame, and the length byte wraps above 255.
        byte[] request = new byte[5 + (data == null ? 0 : data.length)];
        request[0] = (byte) destAddress;
        request[1] = (byte) (data == null ? 0 : data.length);
        request[2] = (byte) srcAddress;
        request[3] = (byte) header;

        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, request, 4, data.length);
        }
        // Computed last, over every byte except the final slot.
        request[request.length - 1] = getCrc(request);

        return request;
    }

    /**
     * Вычисляет CRC
     *
     * @param data данные для которых вычисляется контрольная сумма
     * @return crc
     */
    private byte getCrc(byte[] data) {
        // Additive checksum: the result makes all frame bytes sum to 0 modulo 256. For example, 3,
        // 0, 1, 0xFE sums to 258, which is 2 as a byte, so the checksum is 254 (0xFE).
        byte crc = 0;
        for (int i = 0; i < data.length - 1; i++) {
            crc += data[i];
        }
        // crc may be negative as a byte, but the byte cast still gives the right value modulo 256.
        return (byte) (256 - crc);
    }
}
