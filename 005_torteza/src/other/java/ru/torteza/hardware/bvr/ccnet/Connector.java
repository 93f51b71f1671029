package ru.torteza.hardware.bvr.ccnet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.StartStorage;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * Протокол обмена для CCNET.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class Connector {

    /**
     * Начальный байт.
     */
    public static final byte SYNC = 0x02;

    // ENABLE and DISABLE share code 0x34; they differ only in the six data bytes sent.
    public static final byte CMD_POLL = 0x33;
    public static final byte CMD_RESET = 0x30;
    public static final byte CMD_STATUS = 0x31;
    public static final byte CMD_SECURE = 0x32;
    public static final byte CMD_ENABLE = 0x34;
    public static final byte CMD_DISABLE = 0x34;
    public static final byte CMD_STACK = 0x35;
    public static final byte CMD_RETURN = 0x36;
    public static final byte CMD_IDENTIFICATION = 0x37;
    public static final byte CMD_BILLTABLE = 0x41;
    public static final byte CMD_UPDATE_MODE = 0x50;

    private static final int DEFAULT_TIMEOUT = 1500;

    private final SerialPort port;
    private final Logger log;

    // With zero or fewer attempts, sendCommandEx sends nothing and throws at once.
    private int attempts = 3;
    // This is the exclusive upper bound of the random pause between attempts. It must be positive
    // whenever more than one attempt is made, since Random.nextInt rejects zero or less.
    private int attemptsTimeout = 300;

    /**
     * Создает коннектр.
     * @param port порт
     * @param log логгер
     */
    public Connector(SerialPort port, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("SerialPort is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.port = port;
        this.log = log;
    }

    /**
     * Открывает порт.
     * @throws IOException
     */
    public void open() throws IOException {
        port.open();
        // Line settings are applied only after the port is open: no flow control, RTS and DTR low.
        port.setFlow(Flow.None);
        port.setRTS(false);
        port.setDTR(false);
    }

    /**
     * Закрывает порт.
     */
    public void close() {
        port.close();
    }

    /**
     * Устанавливает число попыток.
     * @param attempts количество попыток
     */
    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    /**
     * Возвращает количество попыток.
     * @return количество попыток
     */
    public int getAttempts() {
        return attempts;
    }

    /**
     * Возвращает таймаут для попыток.
     * @return таймаут, милисекунды
     */
    public int getAttemptsTimeout() {
        return attemptsTimeout;
    }

    /**
     * Устанавливает таймаут для попыток.
     * @param attemptsTimeout таймаут, милисекунды
     */
    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    /**
     * Подсылает команду.
     * @param cmd код команды
     * @return ответ
     * @throws IOException в случае ошиюки
     */
    public final byte[] sendCommand(byte cmd) throws IOException {
        return sendCommand(cmd, null, true, null);
    }

    /**
     * Подсылает команду.
     * @param cmd код команды
     * @param timeout таймаут
     * @return ответ
     * @throws IOException в случае ошиюки
     */
    public final byte[] sendCommand(byte cmd, int timeout) throws IOException {
        return sendCommand(cmd, null, true, timeout);
    }

    /**
     * Подсылает команду.
     * @param cmd код команды
     * @param data  данные для команды
     * @return ответ
     * @throws IOException в случае ошиюки
     */
    public final byte[] sendCommand(byte cmd, byte[] data) throws IOException {
        return sendCommand(cmd, data, true, null);
    }

    /**
     * Подсылает команду.
     * @param cmd код команды
     * @param data  данные для команды
     * @param sendAns нужно ли посылать ответ (true = да)
     * @return ответ
     * @throws IOException в случае ошиюки
     */
    public final byte[] sendCommand(byte cmd, byte[] data, boolean sendAns) throws IOException {
        return sendCommand(cmd, data, sendAns, null);
    }

    /**
     * Подсылает команду.
     * @param cmd код команды
     * @param data данные для команды
     * @param sendAns отвечать?
     * @param timeout таймаут
     * @return ответ
     * @throws IOException в случае ошибки
     */
    public final byte[] sendCommand(byte cmd, byte[] data, boolean sendAns, Integer timeout) throws IOException {
        try {
            return sendCommandEx(cmd, data, sendAns, timeout);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Формирует сообщение и посылает его.
     * @param cmd команда
     * @param data данные
     * @param sendAns отвечать или не отвечать
     * @param timeout таймаут для чтения ответа на сообщение
     * @return полученное сообщение
     * @throws IOException в случае ошиюки
     * @throws ru.torteza.hdw.WrongCommandException если устройство ответило, что команда неверна
     */
    public final byte[] sendCommandEx(byte cmd, byte[] data, boolean sendAns, Integer timeout) throws IOException, WrongCommandException {
        Exception lastEx = null;
        byte[] request = formMessage(cmd, data);

        for (int i = 0; i < attempts; i++) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(">>" + BU.toString(request));
                }
                // A null timeout means the default of 1500 ms for the write and the header read.
                this.port.setTimeout(timeout == null ? DEFAULT_TIMEOUT : timeout);
                this.port.write(request);

                byte[] header = this.port.read(new StartStorage(SYNC, 3));
                // The third header byte is the total frame length, including header and CRC. Below
                // 4 there is no room for even a command byte.
                int len = BU.c(header[2]);
                if (len < 4) {
                    throw new IOException("Wrong answer lenght: " + BU.toString(header));
                }
                // The body timeout grows with length, e.g. 10 bytes give 2000 + 10*125 = 3250 ms.
                port.setTimeout(2000 + len * 125);
                byte[] rdata = this.port.read(len - 3);
                byte[] response = new byte[len];
                System.arraycopy(header, 0, response, 0, header.length);
                System.arraycopy(rdata, 0, response, 3, len - 3);

                if (log.isDebugEnabled()) {
                    log.debug("<<" + BU.toString(response));
                }
                // Checking must come before trimming: checkCrc16 rejects frames shorter than 6, so
                // the result below is never empty.
                checkAnswer(request, response, sendAns);

                // Strips the 3-byte header and 2-byte CRC, e.g. a 10-byte frame yields 5 payload
                // bytes.
                byte[] result = new byte[response.length - 5];
                System.arraycopy(response, 3, result, 0, result.length);
                return result;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            } catch (IOException e) {
                lastEx = e;
                log.error(e, e);
                reopen(i);
            }
        }

        throw new IOException("Невозможно послать пакет!", lastEx);
    }

    /**
     * Формирует само сообщение для посылки.
     * @param cmd код команды
     * @param data данные
     * @return собранное сообщение
     */
    private static byte[] formMessage(byte cmd, byte[] data) {
        // Frame is SYNC, 0x03, length, command, data, then 2 CRC bytes, so an empty command is 6
        // bytes long.
        int dataLen = 6;
        boolean flag = false;
        if (data != null) {
            flag = data.length >= 64;
            dataLen += data.length;
        }
        byte[] request = new byte[dataLen];
        request[0] = SYNC;
        request[1] = 0x03;
        // If the data is 64 bytes or more, the length byte is written as 0 instead of the real
        // length.
        request[2] = flag ? 0x00 : BU.c(dataLen);
        request[3] = cmd;
        if (data != null) {
            System.arraycopy(data, 0, request, 4, data.length);
        }
        signCrc16(request);
        return request;
    }

    /**
     * Рассчитывает CRC для сообщения.
     * @param data само сообщение
     */
    private static void signCrc16(byte[] data) {
        if (data.length < 2) {
            return;
        }
        int crc = makeCrc16(data);
        // The CRC is stored low byte first in the last two bytes.
        data[data.length - 2] = (byte) (crc & 0xFF);
        data[data.length - 1] = (byte) (crc >> 8 & 0xFF);
    }

    /**
     * Сверяет CRC.
     * @param data данные
     * @return true если CRC совпал
     */
    private static boolean checkCrc16(byte[] data) {
        if (data.length < 6) {
            return false;
        }
        int crc = makeCrc16(data);
        byte crc1 = (byte) (crc & 0xFF);
        byte crc2 = (byte) (crc >> 8 & 0xFF);
        return data[data.length - 2] == crc1 && data[data.length - 1] == crc2;
    }

    /**
     * Генерирует данные для CRC.
     * @param data данные для сообщения
     * @return CRC CUIT
     */
    private static int makeCrc16(byte[] data) {
        int crc = 0x0000;
        if (data.length < 2) {
            return crc;
        }
        // Bitwise LSB-first CRC-16 with polynomial 0x8408 and initial value 0. It covers every
        // byte except the two CRC bytes.
        for (int i = 0; i < data.length - 2; i++) {
            crc ^= 0x00FF & data[i];
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) > 0) {
                    crc >>= 1;
                    crc ^= 0x8408;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    /**
     * Сверяет ответ на послланный запрос.
     * @param request запрос
     * @param response ответ
     * @param sendAns высылать ли АСК?
     * @throws IOException
     * @throws InterruptedException
     * @throws ru.torteza.hdw.WrongCommandException если устройство ответило, что команда неверна
     */
    private void checkAnswer(byte[] request, byte[] response, boolean sendAns) throws IOException, InterruptedException, WrongCommandException {
        // An answer identical to the request is treated as the port echoing our own bytes and is
        // retried.
        if (request[4] != Connector.CMD_RESET && Arrays.equals(request, response)) {
            throw new IOException("Echo detected: " + BU.toString(request));
        }
        if (!checkCrc16(response)) {
            // After a bad CRC the code pauses 20 ms, answers with a NAK frame (command 0xFF) when
            // acknowledging is enabled, and fails the attempt.
            Thread.sleep(20);
            if (sendAns) {
                this.port.write(formMessage(BU.c(0xff), null));
            }
            throw new IOException("Wrong responce CRC: " + BU.toString(response));
        }
        // A bare 6-byte frame with 0xFF means the device refused the frame, and the attempt is
        // retried.
        if (response.length == 6 && BU.c(response[3]) == 0xFF) {
            throw new IOException("Nak received");
        }
        // A bare 6-byte frame with 0x30 means the device rejected the command. This is not
        // retried.
        if (response.length == 6 && BU.c(response[3]) == 0x30) {
            throw new WrongCommandException();
        }
        // The ACK frame (command 0x00) goes out only after every check has passed.
        if (sendAns) {
            this.port.write(formMessage((byte) (0x00), null));
        }
    }

    /**
     * Переоткрывает порт после случайной паузы, если попытка не последняя.
     * @param attempt текущая попытка 
     */
    private void reopen(int attempt) throws IOException {
        // The pause and reopen happen only when another attempt follows. The random pause of 0 to
        // attemptsTimeout-1 ms spreads out the retries.
        if (attempt + 1 < attempts) {
            try {
                Random rnd = new Random();
                int r = rnd.nextInt(attemptsTimeout);
                log.info("Sleep " + r + " msec");
                Thread.sleep(r);
                this.port.reopen();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            } catch (IOException ex) {
                // ошибка переоткрытия игнорируется, будет следующая попытка
            }
        }
    }

}
