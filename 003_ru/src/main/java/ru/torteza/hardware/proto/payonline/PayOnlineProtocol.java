/*
 * Exchanges framed commands and answers with a device over a serial port. sendCommand is the entry
 * point. It calls transmit in a loop. transmit builds the frame with buildFrame, opens each
 * exchange with ENQ and writes the frame once the device replies NAK. readAnswer then collects the
 * STX-framed reply, checks its length, LRC and command, acknowledges it, and splits out the code
 * and payload. Failures inside an exchange are retried by transmit with random pauses, while busy
 * and continue-printing codes make sendCommand repeat the whole command. Every exchange goes
 * through the synchronized sendCommand, so exchanges on one instance never overlap.
 */
package ru.torteza.hardware.proto.payonline;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Протокол обмена с ФР через последовательный порт.
 */
public final class PayOnlineProtocol {
    /** Код байта начала команды */
    private static final byte ENQ = 0x05;
    /** Код байта начала пакета даннных */
    private static final byte STX = 0x02;
    /** Код подтверждения приема пакета */
    private static final byte ACK = 0x06;
    /** Код неуспешности обработки пакета */
    private static final byte NAK = 0x15;

    /**
     * Each stage of an exchange sets its own timeout on this port before reading, so no stage
     * inherits the previous one's timeout.
     */
    private final SerialPort port;
    private final Logger logger;
    /**
     * Attempts per transmit call. Every loop pass uses one up, including passes that only drained
     * stray bytes or an earlier answer. It is 5 until setRetryCount runs.
     */
    private int retryCount = 5;
    /**
     * Exclusive upper bound in msec for the random pause after a failed attempt: with 3000 a pause
     * falls in 0..2999.
     */
    private int sleepTimeout = 3000;

    /**
     * Создает объект, работающий через переданный порт: открывать
     * и закрывать порт предстоит отдельно.
     *
     * @param port объект последовательного порта
     */
    public PayOnlineProtocol(SerialPort port) {
        this.port = port;
        this.logger = Logger.getLogger("print");
    }

    /**
     * Устанавливает количество попыток передать команду.
     * Переданное значение не используется: всегда устанавливается 3.
     *
     * @param attempts количество попыток (игнорируется)
     */
    public final void setRetryCount(int attempts) {
        this.retryCount = 3;
    }

    /**
     * Устанавливает верхнюю границу случайной паузы между попытками.
     * Переданное значение не используется: всегда устанавливается 100 мсек.
     *
     * @param attemptsTimeout пауза в мсек (игнорируется)
     */
    public final void setSleepTimeout(int attemptsTimeout) {
        this.sleepTimeout = 100;
    }
    
   /**
     * Посылает команду с таймаутами по умолчанию.
     *
     * @param command команда (8 или 16-битная)
     * @param password пароль ФР (4 байта)
     * @param data необязательные данные команды
     *
     * @return результат исполнения команды
     * @throws IOException в случае ошибки с которой не может справиться
     * протокол
     * @throws IllegalArgumentException если password != null но не равен
     * 4 байтам
     */
    public final CommandResult2 send(int command, byte[] password, byte[] data)
            throws IOException {
        // Allows 500 for the device's reply to ENQ and 1000 for the answer to begin.
        return sendCommand(command, password, data, 500, 1000);
    }

    public final synchronized CommandResult2 sendCommand(int command, byte[] password,
                                                    byte[] data, int enqTimeout,
                                                    int answerTimeout)
            throws IOException {
        CommandResult2 result = null;
        // At most 20 rounds. If every round ends in 0x50 or 0x58, the last such result is returned
        // rather than an exception, so callers must check the code.
        for (int i = 0; i < 20; i++) {
            result = transmit(command, password, data, enqTimeout, answerTimeout);
            switch (result.getCode()) {
            case 0x50:
                // запросить ожидание выполнения предыдущей команды
                logger.info("\u0412\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u043a\u043e\u043c\u0430\u043d\u0434\u0430. \u041e\u0436\u0438\u0434\u0430\u044e \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f...");
                try {
                    // The device is still busy, so after this pause the same command is sent again
                    // in the next round.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and keeps looping. Later sleeps then throw at
                    // once, so the remaining rounds run without delay.
                    Thread.currentThread().interrupt();
                }
                break;
            case 0x58:
                // ожидается команда продолжения печати
                logger.info("\u041e\u0436\u0438\u0434\u0430\u0435\u0442\u0441\u044f \u043a\u043e\u043c\u0430\u043d\u0434\u0430 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f \u043f\u0435\u0447\u0430\u0442\u0438");
                // Sends 0xB0 with the same password and no data. Its result is discarded and the
                // original command is repeated next round. An IOException here ends sendCommand.
                transmit(0xB0, password, null, enqTimeout, answerTimeout);
                break;
            default:
                // Иные случаи означают либо успешную отработку либо
                // изменение состояния ККМ, что из коммандного протокола
                // не видно.
                return result;
            }
        }
        return result;
    }

    private CommandResult2 transmit(int command, byte[] password,
                                byte[] data, int enqTimeout, int answerTimeout)
            throws IOException {
        IOException ioe = null;
        // Built once, so every attempt writes the identical frame.
        byte[] bytes = buildFrame(command, password, data);
        // Set once the frame has been written and never cleared, so it survives failed attempts.
        // The ACK branch depends on it.
        boolean sent = false;

        for (int i = 0; i < retryCount; i++) {
            try {
                // Drops stale bytes in both directions so an old reply cannot be taken as the
                // reply to this ENQ.
                port.flush(Flush.RxTx);
                port.setTimeout(enqTimeout);
                logger.debug(">> ENQ");
                port.write(ENQ);
                int b = port.readByte();
                switch (b) {
                // NAK in reply to ENQ is the device's ready signal here, not a rejection.
                case NAK:
                    logger.debug("<< NAK");
                    logger.debug("\u0413\u043e\u0442\u043e\u0432 \u043a \u0440\u0430\u0431\u043e\u0442\u0435, \u0437\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u044e \u043a\u043e\u043c\u043c\u0430\u043d\u0434\u0443");
                    logger.debug(">> " + ByteUtils2.toHex(bytes));
                    port.write(bytes);
                    sent = true;
                    logger.debug("\u041a\u043e\u043c\u043c\u0430\u043d\u0434\u0430 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u0430, \u0447\u0438\u0442\u0430\u044e \u0431\u0430\u0439\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
                    // The device must confirm the frame with ACK. Anything else fails the attempt,
                    // and the catch below leads to a new ENQ and a fresh write of the same frame.
                    int ack = port.readByte();
                    logger.debug("<< " + String.format("%02x", ack));
                    if (ack != ACK) {
                        throw new IOException("\u0424\u0420 \u043d\u0435 \u0441\u043c\u043e\u0433 \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e \u043f\u0440\u0438\u043d\u044f\u0442\u044c \u043a\u043e\u043c\u0430\u043d\u0434\u0443");
                    }
                    return readAnswer(command, answerTimeout);

                // ACK in reply to ENQ means an answer is still pending. Once this frame has been
                // sent, the answer is read as the answer to this command. Otherwise it is read
                // without a command check and discarded, and the loop sends ENQ again.
                case ACK:
                    logger.debug("<< ACK");
                    logger.info("\u0412\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442 \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0443\u044e \u043a\u043e\u043c\u0430\u043d\u0434\u0443");
                    if (sent) {
                        return readAnswer(command, answerTimeout);
                    }
                    readAnswer(null, answerTimeout);
                    break;

                default:
                    logger.debug("<< " + String.format("0x%02X", b) +
                            ", \u0432\u044b\u0447\u0438\u0442\u044b\u0432\u0430\u0435\u043c \u043c\u0443\u0441\u043e\u0440");
                    // A very short timeout lets tryRead take only bytes already arriving. ACK is
                    // then written and the next pass sends ENQ again.
                    port.setTimeout(3);
                    logger.debug("<< \u041c\u0443\u0441\u043e\u0440=" + ByteUtils2.toHex(port.tryRead()));
                    port.write(ACK);
                    logger.debug("<< ACK");
                }

            } catch (IOException ex) {
                // Only the latest failure is kept; it becomes the cause of the final exception.
                ioe = ex;
                logger.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0440\u0430\u0431\u043e\u0442\u0435 \u0441 \u0424\u0420, \u043f\u043e\u043f\u044b\u0442\u043a\u0430 " + (i + 1), ex);
                // спим случайное время
                if ((i + 1) < retryCount) {
                    try {
                        int time;
                        Random r = new Random();
                        logger.info("Sleep timeout=" + sleepTimeout);
                        // nextInt returns 0..sleepTimeout-1. A non-positive bound throws
                        // IllegalArgumentException, which the Exception catch below swallows, so
                        // the retry goes on without a pause.
                        time = r.nextInt(sleepTimeout);
                        logger.info("Sleep " + time + " msec");
                        Thread.sleep(time);
                    } catch(InterruptedException e) {
                        // An interrupt during the pause ends transmit at once, with the flag
                        // restored.
                        Thread.currentThread().interrupt();
                        throw new IOException(e);
                    } catch(Exception ignore) {
                    }
                }
            }
        }

        // Reached after retryCount passes without a returned answer. The cause is null if no pass
        // threw, for example when every pass only drained stray bytes.
        throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0430\u0442\u044c \u043f\u0430\u043a\u0435\u0442 \u0437\u0430 " + retryCount + " \u043f\u043e\u043f\u044b\u0442\u043e\u043a", ioe);
    }

    private CommandResult2 readAnswer(Integer expectedCommand, int timeout)
            throws IOException {
        logger.debug("\u0427\u0438\u0442\u0430\u0435\u043c \u043e\u0442\u0432\u0435\u0442:");

        port.setTimeout(timeout);
        int b;
        int bcount = 0;

        for (b = port.readByte();
             b != STX;
             b = port.readByte()) {
            logger.debug("<< " + String.format("%02x", b));
            // The 150th byte seen without STX ends the read with an exception.
            if (++bcount == 150) { throw new IOException("too long"); }
        }
        logger.debug("<< STX");

        // LEN counts the bytes between itself and the LRC: command byte or bytes, code and
        // payload.
        int len = port.readByte();
        logger.debug("<< LEN = " + len);

        // + STX, LEn, LRC
        byte[] response = new byte[len + 3];
        // The buffer mirrors the whole frame from STX to LRC, so calcLrc works on it exactly as on
        // an outgoing frame.
        response[0] = STX;
        response[1] = (byte) len;

        position: {
            // The body timeout grows with the announced length: LEN 10 gives 10*25+500 = 750.
            port.setTimeout((len * 25) + 500);
            // Reads the LEN body bytes plus the trailing LRC.
            byte[] bs = port.read(len + 1);
            logger.debug("<< " + ByteUtils2.toHex(bs));
            System.arraycopy(bs, 0, response, 2, bs.length);

            // Теперь в массиве response следующая структура:
            // response[0] = STX
            // response[1] = LEN
            // response[2] = CMD
            // ....
            // response[n] = LRC

            port.setTimeout(200);
            // Only a LEN of 0 gives a 3-byte frame, which has no room for a command byte.
            if (response.length < 4) {
                logger.debug(">> NAK");
                port.write(NAK);
                throw new IOException("\u0414\u043b\u0438\u043d\u0430 \u043e\u0442\u0432\u0435\u0442\u0430 \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c \u043d\u0435 \u043c\u0435\u043d\u0435\u0435 4-\u0445 \u0431\u0430\u0439\u0442");
            }

            // Every rejected answer gets NAK before the exception, and transmit then retries the
            // whole exchange from ENQ.
            byte lrc = calcLrc(response);
            if (response[response.length - 1] != lrc) {
                logger.debug(">> NAK");
                port.write(NAK);
                throw new IOException("\u041d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044c\u043d\u0430\u044f \u0441\u0443\u043c\u043c\u0430 \u043e\u0442\u0432\u0435\u0442\u0430");
            }

            int answerCmd;
            // A first command byte of 0xFF marks a two-byte command. For example, FF 01 gives
            // 0xFF01, which is then compared with the int the caller passed.
            if ((response[2] & 0xff) == 0xff) {
                answerCmd = ((int) response[3] & 0x0000000000FF) + 0x0000000000FF00;
            } else {
                answerCmd = (int) response[2] & 0x000000FF;
            }

            // expectedCommand is null only when draining an earlier answer, which then passes
            // whatever its command is.
            if (expectedCommand != null && answerCmd != expectedCommand) {
                logger.debug(">> NAK");
                port.write(NAK);
                throw new IOException("\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0434\u0440\u0443\u0433\u043e\u0439 \u043a\u043e\u043c\u0430\u043d\u0434\u044b. \u041e\u0436\u0438\u0434\u0430\u043b\u043e\u0441\u044c: " + expectedCommand +
                 ", \u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e: " + answerCmd);
            }

            logger.debug(">> ACK");
            // ACK is written only after every check has passed.
            port.write(ACK);
            int dataIndex;
            // The payload starts after STX, LEN, the command bytes and the code byte. That is
            // index 4 for a one-byte command and index 5 for a two-byte one.
            if ((response[2] & 0xff) == 0xff) {
                dataIndex = 5;
            } else {
                dataIndex = 4;
            }
            byte[] data = null;
            if (response.length > dataIndex) {
                // The payload length excludes the LRC. For example, a one-byte command with LEN 6
                // gives a 9-byte frame and 9-4-1 = 4 payload bytes. With nothing after the code,
                // the array is empty.
                data = new byte[response.length - dataIndex - 1];
                for (int i = 0; i < response.length - dataIndex - 1; ++i) {
                    data[i] = response[i + dataIndex];
                }
            }
            // dataIndex+3-4 is dataIndex-1, the code byte right after the command. The byte widens
            // to int with its sign, so codes from 0x80 up reach callers as negative numbers.
            return new CommandResult2(response[dataIndex + 3 - 4], data);
        }
    }

    private byte[] buildFrame(int command, byte[] password, byte[] data) {
        // A null password is allowed and is left out of the frame.
        if (password != null && password.length != 4) {
            throw new IllegalArgumentException("\u041f\u0430\u0440\u043e\u043b\u044c \u0424\u0420 \u0443\u043a\u0430\u0437\u0430\u043d \u043d\u0435\u0432\u0435\u0440\u043d\u043e");
        }

        // The fixed part is STX, LEN, command and LRC, plus one byte when the command has a high
        // byte. For example, command 0x10 with a 4-byte password and 2 data bytes gives 4+4+2 = 10
        // bytes and LEN 7.
        int struct_len = ((command >> 8) & 0xff) == 0 ? 4 : 5;
        byte[] bytes = new byte[struct_len + 
                                (password == null ? 0 : password.length) + 
                                (data == null ? 0 : data.length)];
        int i = 0, offset;

        // Определяем размер пакета и заполняем заголовок
        bytes[0] = STX;
        bytes[1] = (byte) (bytes.length - 3); // STX, LEN и LRC не учитываем
        bytes[2] = (byte) (command);
        int hcmd = command >> 8;
        
        // The high byte goes first: 0xFF01 is written as FF 01, and offset moves to the last
        // command byte.
        if(hcmd != 0) {
           bytes[2] = (byte)hcmd;
           bytes[3] = (byte)command;
           offset = 3;
        } else {
            offset = 2;
        }
        
        if (password != null) {
            for (i = 0; i < password.length; ++i) {
                // The password fills the bytes right after the command.
                bytes[offset + i + 1] = password[i];
            }
        }

        if (data != null && data.length > 0) {
            // Here i equals the password length, or 0 when there is no password, so data directly
            // follows the password.
            System.arraycopy(data, 0, bytes, offset + i + 1, data.length);
        }

        // The LRC is computed last because it covers LEN and every later byte of the frame.
        bytes[bytes.length - 1] = calcLrc(bytes);
        logBytes(">>", bytes);       
        
        return bytes;
    }

    /**
     * XORs every byte from LEN up to, but not including, the last position, which holds or will
     * hold the LRC; STX is excluded. For 02 03 10 00 01 xx the result is 03^10^00^01 = 0x12.
     */
    private static byte calcLrc(byte[] data) {
        // A frame shorter than 2 bytes has no LEN byte to start from.
        if (data.length < 2) {
            throw new IllegalArgumentException("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u0434\u043b\u044f \u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f LRC");
        }

        byte lrc = data[1];
        for (int i = 2; i < data.length - 1; ++i) {
            lrc ^= data[i];
        }

        return lrc;
    }

    private void logBytes(String prefix, byte[] bytes) {
        // An empty array produces no log line.
        if(bytes.length==0) {
           return;
        }

        StringBuilder sb = new StringBuilder();
        if (!prefix.isEmpty()) {
            sb.append(prefix ).append(": ");
        }
        for (byte b : bytes) {
            // Each byte prints as two unsigned hex digits, so -1 shows as 0xff.
            sb.append(String.format("0x%02x ", b));
        }
        logger.debug(sb.toString());
    }
}
