package ru.torteza.hardware.bvr.ccnet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.slf4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.ByteSetReader;
import ru.torteza.io.serial.SerialPort;

/**
 * Обмен c CCNET
 */
class Connector {

    /**
     * Every frame is SYNC, 0x03, total length, command, data, then a 2-byte CRC.
     */
    public static final byte SYNC = 0x02;
    public static final byte CMD_POLL = 0x33;
    public static final byte CMD_RESET = 0x30;
    public static final byte CMD_STATUS = 0x31;
    public static final byte CMD_SECURE = 0x32;
    public static final byte CMD_ENABLE = 0x34;
    /**
     * Same byte as CMD_ENABLE. Disable is sent as enable with an all-zero mask.
     */
    public static final byte CMD_DISABLE = 0x34;
    public static final byte CMD_STACK = 0x35;
    public static final byte CMD_RETURN = 0x36;
    public static final byte CMD_IDENTIFICATION = 0x37;
    public static final byte CMD_BILLTABLE = 0x41;
    public static final byte CMD_UPDATE_MODE = 0x50;
    /**
     * Таймаут по умочанию ожидания байта
     */
    private static final int DEFAULT_TIMEOUT = 1500;
    /**
     * Порт обмена
     */
    private final SerialPort port;
    /**
     * Журнал
     */
    private final Logger log;
    /**
     * Количество повторных попыток передачи
     */
    private int attempts = 3;
    /**
     * Таймаут между попытками передачи
     */
    private int attemptsTimeout = 300;

    /**
     * Конструктор
     *
     * @param port Порт обмена
     * @param log Журнал обмена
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
     * Установить количество повторных попыток передачи
     *
     * @param attempts Количество попыток
     */
    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    /**
     * Получить количество повторных попыток передачи
     *
     * @return Количество попыток
     */
    public int getAttempts() {
        return attempts;
    }

    /**
     * Получить таймаут между повторными попытками
     *
     * @return миллисекунды
     */
    public int getAttemptsTimeout() {
        return attemptsTimeout;
    }

    /**
     * Установить таймаут между повторными попытками, Значение выбирается
     * случайным образом от 0 до значения параметра, в милисекундах
     *
     * @param attemptsTimeout Период случайной задержки между повторным попытками
     */
    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    /**
     * Выполнить команду с дефолтным таймаутом
     *
     * @param cmd Команда
     * @return Ответ
     * @throws IOException Ошибка передачи данных
     */
    public final byte[] sendCommand(byte cmd) throws IOException {
        return sendCommand(cmd, null, true, null);
    }

    /**
     * Выполнить команду с заданным таймаутом
     *
     * @param cmd Команда
     * @param timeout Таймаут
     * @return Ответ
     * @throws IOException Ошибка передачи данных
     */
    public final byte[] sendCommand(byte cmd, int timeout) throws IOException {
        return sendCommand(cmd, null, true, timeout);
    }

    /**
     * Выполнить команду с данными и дефолтным таймаутом
     *
     * @param cmd Команда
     * @param data Данные
     * @return Ответ
     * @throws IOException Ошибка передачи данных
     */
    public final byte[] sendCommand(byte cmd, byte[] data) throws IOException {
        return sendCommand(cmd, data, true, null);
    }

    /**
     * Выполнить команду c данными и надстройками
     *
     * @param cmd Команда
     * @param data Данные
     * @param sendAns Отправлять ACK
     * @return Ответ
     * @throws IOException Ошибка передачи данных
     */
    public final byte[] sendCommand(byte cmd, byte[] data, boolean sendAns) throws IOException {
        return sendCommand(cmd, data, sendAns, null);
    }

    /**
     * Выполнить команду c данными, таймаутом и надстройками
     *
     * @param cmd Команда
     * @param data Данные
     * @param sendAns Отправлять ACK
     * @param timeout Таймаут ожидания заголовка ответа
     * @return Ответ
     * @throws IOException Ошибка передачи данных
     */
    public final byte[] sendCommand(byte cmd, byte[] data, boolean sendAns, Integer timeout) throws IOException {
        try {
            return sendCommandEx(cmd, data, sendAns, timeout);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Расширенное выполнение комнды
     *
     * @param cmd Команда
     * @param data Данные
     * @param sendAns Отправлять АСК
     * @param timeout Таймаут
     * @return Ответ
     * @throws IOException Ошибка ввода-вывода
     * @throws WrongCommandException Неизвестная команда
     */
    public final byte[] sendCommandEx(byte cmd, byte[] data, boolean sendAns, Integer timeout) throws IOException, WrongCommandException {
        Exception lastEx = null;
        byte[] request = formMessage(cmd, data);
        // I/O errors are retried up to attempts times. WrongCommandException is not caught here
        // and is never retried. Interruption aborts at once. With attempts 0, the method throws
        // without sending anything.
        for (int i = 0; i < attempts; i++) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(">>" + ByteUtil.toHexString(request));
                }
                port.setTimeout(timeout != null ? timeout : DEFAULT_TIMEOUT);
                port.write(request);
                // прием заголовка
                byte[] header = port.read(new ByteSetReader(SYNC, 3));
                // чтение длины
                int len = ByteUtil.toUnsigned(header[2]);
                if (len < 4) {
                    throw new IOException("Wrong answer length: " + ByteUtil.toHexString(header));
                }
                // ожидание данных
                port.setTimeout(2000 + len * 125/*8N + запас*/);
                byte[] rdata = port.read(len - 3/*остаток после заголовка*/);
                byte[] response = new byte[len];
                System.arraycopy(header, 0, response, 0, header.length);
                System.arraycopy(rdata, 0, response, 3, len - 3);
                if (log.isDebugEnabled()) {
                    log.debug("<<" + ByteUtil.toHexString(response));
                }
                // checkAnswer rejects frames under 6 bytes by CRC, so result below always has at
                // least one byte.
                checkAnswer(request, response, sendAns);
                // Strips the 3-byte header and the 2-byte CRC.
                byte[] result = new byte[response.length - 5];
                System.arraycopy(response, 3, result, 0, result.length);
                return result;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            } catch (IOException e) {
                lastEx = e;
                log.error("I/O error", e);
                reopen(i);
            }
        }
        throw new IOException("Невозможно послать пакет!", lastEx);
    }

    /**
     * Сформировать сообщение для обмена
     *
     * @param cmd Команда
     * @param data Данные
     * @return Сообщение
     */
    private static byte[] formMessage(byte cmd, byte data[]) {
        int l = 6;
        boolean beyond = false;
        if (data != null) {
            // With 64 or more data bytes, the length byte is written as 0.
            beyond = data.length >= 0x40;
            l += data.length;
        }
        byte[] request = new byte[l];
        request[0] = SYNC;
        request[1] = 0x03;
        request[2] = beyond ? 0x00 : ByteUtil.lowByte(l);
        request[3] = cmd;
        if (data != null) {
            System.arraycopy(data, 0, request, 4, data.length);
        }
        signCrc16(request);
        return request;
    }

    /**
     * Записать контрольную сумму
     *
     * @param data Данные
     */
    private static void signCrc16(byte[] data) {
        if (data.length < 2) {
            return;
        }
        // Stored low byte first.
        int crc = makeCrc16(data);
        data[data.length - 2] = (byte) (crc & 0xFF);
        data[data.length - 1] = (byte) ((crc >> 8) & 0xFF);
    }

    /**
     * Проверить контрольную сумму
     *
     * @param data Данные
     * @return Результат проверки
     */
    private static boolean checkCrc16(byte data[]) {
        if (data.length < 6) {
            return false;
        }
        int crc = makeCrc16(data);
        byte crc1 = (byte) (crc & 0xFF);
        byte crc2 = (byte) ((crc >> 8) & 0xFF);
        return data[data.length - 2] == crc1 && data[data.length - 1] == crc2;
    }

    /**
     * Вычислить контрпльную сумму
     */
    private static int makeCrc16(final byte[] data) {
        int crc = 0;
        if (data.length < 2) {
            return crc;
        }
        for (int i = 0; i < data.length - 2; i++) {
            crc ^= 0xFF & (int) data[i];
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) > 0) {
                    crc = crc >> 1;
                    crc ^= 0x8408;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    /**
     * Проверить ответ
     *
     * @param request Запрос
     * @param sendAck Пеердавать подтверждение
     * @param response Ответ
     * @throws IOException Ошибка ввода-вывода
     * @throws InterruptedException Прервано
     */
    private void checkAnswer(byte[] request, byte[] response, boolean sendAck) throws IOException, InterruptedException, WrongCommandException {
        // A response equal to the request is treated as the port echoing our own frame and is
        // retried.
        if (request[4] != CMD_RESET && Arrays.equals(request, response)) {
            throw new IOException("Echo detected: " + ByteUtil.toHexString(request));
        }
        // контр. сумма
        if (!checkCrc16(response)) {
            // After a bad CRC, a short pause precedes the NAK frame (command 0xFF), which is sent
            // only when ACKs are enabled.
            Thread.sleep(20);
            if (sendAck) {
                port.write(formMessage(ByteUtil.lowByte(0xFF), null));
            }
            throw new IOException("Wrong responce CRC: " + ByteUtil.toHexString(response));
        }
        // NAK
        if (response.length == 6 && ByteUtil.toUnsigned(response[3]) == 0xFF) {
            throw new IOException("Nak received");
        }
        // Не реализовано
        if (response.length == 6 && ByteUtil.toUnsigned(response[3]) == 0x30) {
            throw new WrongCommandException();
        }
        // Отрпавить ACK
        if (sendAck) {
            // The ACK is a bare frame with command 0x00.
            port.write(formMessage((byte) 0x00, null));
        }
    }

    /**
     * Переоткрыть порт
     *
     * @param i Номер итерации
     * @throws IOException
     */
    private void reopen(int i) throws IOException {
        // No delay or reopen happens after the last attempt.
        if (i + 1 < attempts) {
            try {
                // задержка
                Random rnd = new Random();
                int r = rnd.nextInt(attemptsTimeout);
                log.info("Sleep " + r + " msec");
                Thread.sleep(r);
                port.reopen();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            } catch (IOException e) {
                // ошибка переоткрытия игнорируется
            }
        }
    }
}
