package ru.torteza.hardware.device.cashin.cctalk2;

import static ru.torteza.io.util.ByteUtils.bytesToHexSpaced;
import static ru.torteza.io.util.ByteUtils.hexToBytes;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.StopSequenceReader;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Вспомогательный "сендер" для упрощенной отсылки пакетов
 */
final class PacketSender {

    private SerialPort port;
    private Logger log;
    private static byte[] rxBuffer, txBuffer;
    private static final int MAX_ATTEMPTS = 3;
    private static final int RANDOM_DELAY_MS = 1000;
    private static final byte[] LINE_TERMINATOR = new byte[]{'\r', '\n'};
    private final Random random = new Random();
    private int pendingSleep;

    /**
     * Создается на основе используемого серийного порта и логгера
     *
     * @param port серийный порт
     * @param log логгер
     */
    public PacketSender(SerialPort port, Logger log) {
        // Both arguments are required and are checked before any field is set.
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в ком-порте");
        } else if (log == null) {
            throw new IllegalArgumentException("Нуждаюсь в логгере");
        }
        this.port = port;
        this.log = log;
    }

    /**
     * The pause requested by the previous exchange is applied once, before the next send, then
     * cleared.
     */
    private int takePendingSleep() {
        int res = pendingSleep;
        pendingSleep = 0;
        return res;
    }

    /**
     * Послать однобайтовую команду
     *
     * @param cmd команда
     * @param sleepBeforeExec пауза перед отсылкой (мс)
     * @param waitData ожидание данных (мс) -- таймаут
     * @return ответ на команду
     * @throws IOException исключительная ситуация при работе с портом
     */
    public byte[] sendCommand(int cmd, int sleepBeforeExec, int waitData) throws IOException {
        byte[] bs = new byte[]{
                    (byte) cmd
                };
        return sendRaw(bs, sleepBeforeExec, waitData);
    }

    /**
     * Послать команду с данными
     *
     * @param cmd команда
     * @param data данные
     * @param sleepBeforeExec пауза перед отсылкой (мс)
     * @param waitData ожидание данных (мс) -- таймаут
     * @return ответ на команду
     * @throws IOException исключительная ситуация при работе с портом
     */
    public byte[] sendCommandWithData(int cmd, byte[] data, int sleepBeforeExec, int waitData) throws IOException {
        byte[] req = new byte[1 + data.length];
        req[0] = (byte) cmd;
        System.arraycopy(data, 0, req, 1, data.length);
        return sendRaw(req, sleepBeforeExec, waitData);

    }

    private byte[] sendRaw(byte[] data, int sleepBeforeExec, int waitData) throws IOException {
        return transact(data, sleepBeforeExec, 0, waitData);
    }

    /**
     * Отослать пакет с указанными паузами и ожиданием данных. Имеется поддержка
     * автоматического повтора и паузы между повторами.
     *
     * @param data отсылаемые данные
     * @param sleepBeforeExec пауза перед отсылкой (мс)
     * @param sleepAfterExec пауза после отсылки (мс)
     * @param waitData ожидание данных (мс) -- таймаут
     * @return ответ на команду
     * @throws IOException исключительная ситуация при работе с портом
     */
    public byte[] transact(byte[] data, int sleepBeforeExec, int sleepAfterExec, int waitData) throws IOException {
        // Makes up to 3 attempts. The first has no jitter; retries add 0..999 ms of random delay.
        Exception lastException = null;
        int scale = 1;
        try {
            for (int i = 0; i < MAX_ATTEMPTS; i++) {
                try {
                    int rnd = i == 0 ? 0 : random.nextInt(RANDOM_DELAY_MS);
                    Thread.sleep(sleepBeforeExec * scale + rnd + takePendingSleep());

                    // Stale bytes are dropped so the reply read is not mixed with earlier traffic.
                    port.flush(Flush.RxTx);

                    log.debug(">> " + bytesToHexSpaced(data));
                    port.write(data);
                    port.setTimeout(waitData);

                    final byte[] result = port.read(new StopSequenceReader(LINE_TERMINATOR, 128));

                    // The after-exchange pause is recorded only when a reply was read.
                    pendingSleep = sleepAfterExec;

                    final byte[] resultClear = lastLine(result);

                    log.debug("<<" + bytesToHexSpaced(resultClear) + ", raw=[" + bytesToHexSpaced(result) + "]");

                    // A lone 0xFF is a NAK. It raises scale, so the pre-send pause grows: with 250
                    // ms, it becomes 500 and then 750, plus jitter.
                    if (resultClear.length == 1 && (resultClear[0] & 0xFF) == 0xFF) {
                        scale++;
                        throw new IOException("Wrong answer NAK");
                    }

                    return resultClear;

                } catch (IOException e) {
                    lastException = e;
                    log.error(e.getMessage());
                    continue;
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and reports the last I/O error if there was one,
            // otherwise the interrupt itself.
            Thread.currentThread().interrupt();
            final Exception e = lastException == null ? ex : lastException;
            throw new IOException("Can't send packet", e);
        }
        throw new IOException("Can't send packet", lastException);
    }

    /**
     * Returns null when nothing is buffered. Unlike transact, it does not flush and does not
     * retry.
     */
    public byte[] poll() throws IOException {
        if (port.avaliable() > 0) {
            final byte[] result = port.read(new StopSequenceReader(LINE_TERMINATOR, 128));
            final byte[] resultClear = lastLine(result);
            log.info("<@" + bytesToHexSpaced(resultClear) + ", raw=[" + bytesToHexSpaced(result) + "]");
            return resultClear;
        }
        return null;
    }

    /**
     * Only the last CRLF-separated line is decoded from hex: "01\r\nFF\r\n" splits into "01" and
     * "FF" and yields the single byte 0xFF.
     */
    private static byte[] lastLine(byte[] bytes) {
        final String src = new String(bytes);
        String[] lines = src.split("\\r\\n");
        String line = lines.length == 0 ? "" : lines[lines.length - 1];
        return hexToBytes(line);
    }
}
