package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.tfa.model.RawResponse;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Exchanges frames over the serial port. A frame is the header, a big-endian length, the command
 * or result code, the data, and a CRC-16 sent low byte first. Every exchange method is
 * synchronized, so only one exchange runs at a time on an instance.
 */
public final class KkmFrameExchange {

    /** Заголовок фрейма */
    private static final byte[] FRAME_HEADER = {(byte) 0xB6, 0x29};
    /** Таймаут по умолчанию, мс */
    private static final int DEFAULT_TIMEOUT = 1500;

    /** Логгер */
    private Logger log;
    /** Порт */
    private final SerialPort port;
    /** Количество попыток записи в порт */
    private int writeRetries = 5;
    /** Количество циклов обмена */
    private int exchangeAttempts = 3;

    /**
     * A null port is rejected here, so later code never checks it.
     */
    public KkmFrameExchange(SerialPort port) {
        if (null == port) {
            throw new IllegalArgumentException("Нуждаюсь в ком-порте");
        }

        this.port = port;
        this.log = Logger.getLogger("print");
    }

    /**
     * With a null timeout the answer is awaited for DEFAULT_TIMEOUT, 1500 ms.
     */
    public synchronized RawResponse exchange(int command, byte[] data) throws IOException {
        return exchangeInternal(command, data, null, true);
    }

    public synchronized RawResponse exchangeWithTimeout(int command, byte[] data, Integer timeout) throws IOException {
        return exchangeInternal(command, data, timeout, true);
    }

    /**
     * Внутренний метод обмена.
     *
     * @param command   код команды
     * @param data      данные
     * @param timeout   таймаут ответа
     * @param dataInput не используется
     * @return ответ
     * @throws IOException в случае ошибки
     */
    private synchronized RawResponse exchangeInternal(int command, byte[] data, Integer timeout, boolean dataInput) throws IOException {
        RawResponse response = null;
        IOException exception = null;
        long t = System.currentTimeMillis();

        // The frame is built once and the same bytes are resent on every attempt.
        byte[] message = buildFrame((byte) command, data);
        log.debug("message: " + ByteUtils2.toHex(message));

        // Each attempt flushes, writes and reads. On an IOException the port is reopened before
        // the next attempt. The first answer that is read ends the loop.
        for (int i = 0; i < exchangeAttempts; i++) {
            try {
                log.debug("Цикл обмена: " + String.valueOf(i));
                //сбрасываем данные перед транзакцией
                port.flush(Flush.RxTx);
                //пишем данные
                writeFrame(message);
                //читаем ответ
                response = readAnswer(null == timeout ? DEFAULT_TIMEOUT : timeout);
                //завершаем попытки
                break;
            } catch (IOException e) {
                log.error("Ошибка при обмене: " + e.getMessage());
                exception = e;
                //закрываем и снова открываем порт
                port.reopen();
            }
        }
        // The response stays null only when no attempt succeeded. The last caught error becomes
        // the cause.
        if (null == response) {
            throw new IOException(exception);
        }
        log.debug("*** Время обработки команды+ " + command + "(" + String.format("0x%02x", command) + "): " + (System.currentTimeMillis() - t) + " ms");
        return response;
    }

    /**
     * Записывает в порт подготовленный фрейм.
     *
     * @param message фрейм для отправки
     * @throws IOException в случае ошибки
     */
    private void writeFrame(byte[] message) throws IOException {
        // A failed write is retried up to writeRetries times without reopening the port. After the
        // last failure its error becomes the cause.
        IOException e = null;
        boolean isWriteOK = false;

        port.flush(Flush.RxTx);
        for (int i = 0; i < writeRetries; i++) {
            try {
                port.setTimeout(DEFAULT_TIMEOUT);
                log.debug(">>" + ByteUtils2.toHex(message));
                port.write(message);
                isWriteOK = true;
                break;
            } catch (IOException ex) {
                e = ex;
                log.error("Ошибка при обмене данными[запись команды]", ex);
            }
        }
        if (!isWriteOK) {
            log.error("Передача данных не завершена за " + writeRetries + " попыток, завершаю сеанс");
            throw new IOException("Передача данных не завершена за " + writeRetries + " попыток, завершаю сеанс", e);
        }
    }

    /**
     * Читает ответ из порта.
     */
    private RawResponse readAnswer(int timeout) throws IOException {
        byte[] longLen;
        byte[] readed = new byte[]{0, 0};
        long t0;

        log.debug("Ожидаем START");
        port.setTimeout(timeout);
        boolean isStartFound = false;
        t0 = System.currentTimeMillis();
        // At most 20 two-byte reads are spent looking for the header. The loop also stops once the
        // elapsed time exceeds the timeout.
        for (int i = 0; i < 20; i++) {
            readed = port.read(2);
            if (readed[0] == FRAME_HEADER[0] && readed[1] == FRAME_HEADER[1]) {
                log.debug("<<START");
                isStartFound = true;
            } else {
                log.debug("<< мусор=" + String.format("0x%02x 0x%02x", readed[0], readed[1]));
            }
            if (System.currentTimeMillis() - t0 > timeout) {
                break;
            }
            if (isStartFound) {
                break;
            }
        }

        // After the loop, readed holds the last pair read, so anything but the header fails here.
        if (readed[0] != FRAME_HEADER[0] || readed[1] != FRAME_HEADER[1]) {
            throw new IOException("Ожидался START, получен " + ByteUtils.bytesToHex(readed));
        }
        log.debug("Ожидаем length");
        longLen = port.read(2);
        // The length is big-endian and counts the result code plus the data. For example, 0x00
        // 0x03 gives 3: a result code and two data bytes.
        int dataLength = ((longLen[0] & 0xFF) << 8) + (longLen[1] & 0xFF);
        log.debug("Размер данных: " + dataLength);
        log.debug("<<" + ByteUtils.bytesToHex(longLen));

        // A zero length is rejected because a result code is always expected.
        if (dataLength <= 0) {
            throw new IOException("Слишком маленький размер данных: " + dataLength);
        }

        //CRC считается по полю length, коду результата и данным
        byte[] fullFrame = new byte[dataLength + 2];
        // The CRC input is the length field, the result code and the data, which is dataLength + 2
        // bytes.
        fullFrame[0] = longLen[0];
        fullFrame[1] = longLen[1];

        byte[] crc;
        byte[] result;
        int resCode = port.readByte();
        fullFrame[2] = (byte) resCode;
        log.debug("<<resCode " + resCode);
        //для нулевых результатов будет просто fullFrame с crc
        result = new byte[]{(byte) 0xFF};
        // A length of 1 means only the result code arrives, so no data is read.
        if (dataLength > 1) {
            result = port.read(dataLength - 1);
            log.debug("<<result " + ByteUtils.bytesToHex(result));
            System.arraycopy(result, 0, fullFrame, 3, dataLength - 1);
        }
        // The CRC is read only after the whole body, so the port is drained even when the check
        // fails.
        crc = port.read(2);

        log.debug("<<crc " + ByteUtils.bytesToHex(crc));

        if (!checkCrc(fullFrame, crc)) {
            throw new IOException("Контрольная сумма неверна");
        }
        if (resCode == 0x00 || dataLength == 1) {
            return new RawResponse(resCode, result);
        }

        return new RawResponse(result[0], null);
    }

    /**
     * @param count количество попыток отсылки данных (должна быть > 0)
     */
    public void setWriteRetries(int count) {
        writeRetries = count;
    }

    /**
     * @param exchangeAttempts количество попыток полного цикла обмена (должна быть > 0)
     */
    public synchronized void setExchangeAttempts(int exchangeAttempts) {
        this.exchangeAttempts = exchangeAttempts;
    }

    /**
     * Формирует фрейм из данных.
     *
     * @param commandCode код команды
     * @param data        данные
     * @return сформированный фрейм
     */
    private byte[] buildFrame(byte commandCode, byte[] data) {
        //якорь STX
        byte[] stx = FRAME_HEADER;
        //поле length
        int length = 1;
        // The length counts the command byte plus the data. Null data gives 1.
        length += (null == data ? 0 : data.length);

        //составляем поле data с учетом CRC
        byte[] body = new byte[length + 2];
        // The length is stored high byte first, while the CRC below is stored low byte first. For
        // 3 data bytes: length 4, body = 00 04 cmd d0 d1 d2, and a 10-byte frame.
        body[0] = (byte) (length >> 8);
        body[1] = (byte) length;

        body[2] = commandCode;
        if (null != data) {
            System.arraycopy(data, 0, body, 3, data.length);
        }
        //пишем CRC в конец
        byte[] frame = new byte[body.length + 4];
        //контрольная сумма
        int crc = crc16(body);

        // The header is not covered by the CRC; only the length, command and data are.
        System.arraycopy(body, 0, frame, 2, body.length);
        frame[0] = stx[0];
        frame[1] = stx[1];
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /**
     * Рассчитывает 16-битную контрольную сумму
     *
     * @param data данные
     * @return сгенерированная контрольная сумма
     */
    private static int crc16(byte[] data) {
        // CRC-16 with polynomial 0x1021, initial value 0xFFFF, bits taken most significant first
        // and no final XOR. Null input gives the same value as empty input.
        if (null == data) {
            return 0xFFFF;
        }
        int crc = 0xFFFF;
        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // Bits pushed above bit 15 never reach the low 16 bits, and the mask on return
                // drops them.
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc & 0xffff;
    }

    /**
     * Проверяет контрольную сумму
     *
     * @param data данные
     * @param crc  контрольная сумма
     * @return true - контрольная сумма верная
     */
    private boolean checkCrc(byte[] data, byte[] crc) {
        // Exactly two CRC bytes are expected, low byte first, matching buildFrame.
        if (crc == null || crc.length != 2) {
            return false;
        }
        int checkValue = crc16(data);
        return crc[0] == (byte) checkValue
                && crc[1] == (byte) (checkValue >> 8);
    }
}
