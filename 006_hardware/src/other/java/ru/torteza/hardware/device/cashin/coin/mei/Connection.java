/*
 * Sends a request frame over the serial port, reads a reply ended by CR LF, keeps only the last
 * text line of that reply and turns its hex into bytes. Every sendData overload builds a byte
 * array and ends in the four-argument form, which holds the retry loop. A pause asked for after
 * one command is not slept at once; it is stored and added to the sleep before the next send,
 * whatever overload or attempt that is. readAsync picks up replies that arrive unprompted, without
 * writing or flushing.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.StopStorageEx;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Соединение с устройством, работающим по MDB протоколу, через последовательный порт. Логгирует все пакеты, ответ преобразует
 * из hex-строки в байты. При ошибке ввода-вывода или ответе NAK повторяет отправку, всего до 3 попыток.
 */
class Connection {

    private SerialPort port;
    private Logger log;
    public static final byte[] ACK = new byte[] { 1, 0 };
    public static final byte[] EMPTY_ANSWER = new byte[0];
    private static final int ATTEMPTS_COUNT = 3;
    private static final int ATTEMPTS_TIMEOUT = 1000;
    /**
     * CR LF; the read stops once these bytes arrive, with 128 passed as the storage limit.
     */
    private static final byte[] STOP_FULL = new byte[] { 13, 10 };
    private final Random rnd = new Random ();
    /**
     * Post-command pause in milliseconds, set after each successful read and cleared when the next
     * attempt's sleep consumes it.
     */
    private int deferredSleep;

    public Connection (SerialPort port, Logger log) {
        if(port == null)
            throw new IllegalArgumentException ("Нуждаюсь в ком-порте");
        if(log == null)
            throw new IllegalArgumentException ("Нуждаюсь в логгере");
        this.port = port;
        this.log = log;
    }

    private int getDeferredSleep () {
        int res = this.deferredSleep;
        deferredSleep = 0;
        return res;
    }

    public byte[] sendData (int cmd, int sleepBeforeExec, int waitData) throws IOException {
        return sendData (new byte[] { ByteUtils.c (cmd) }, sleepBeforeExec, waitData);

    }

    public byte[] sendData (int cmd, byte[] data, int sleepBeforeExec, int waitData) throws IOException {
        if(data == null)
            throw new IllegalArgumentException ("Data is null");
        // The request is the command byte followed by the data, e.g. cmd 0x0C with data {1, 2}
        // becomes {0x0C, 1, 2}.
        byte[] req = new byte[data.length + 1];
        req[0] = ByteUtils.c (cmd);
        System.arraycopy (data, 0, req, 1, data.length);
        return sendData (req, sleepBeforeExec, waitData);
    }

    public byte[] sendData (byte[] data, int sleepBeforeExec, int waitData) throws IOException {
        return sendData (data, sleepBeforeExec, 0, waitData);
    }

    public byte[] sendData (byte[] data, int sleepBeforeExec, int sleepAfterExec, int waitData) throws IOException {
        Exception lastException = null;
        int scale = 1;
        try {
            for(int i = 0; i < ATTEMPTS_COUNT; i++) {
                try {
                    // Example: with sleepBeforeExec 50, one NAK raises scale to 2, so the next
                    // attempt sleeps 100 ms plus 0..999 ms of jitter plus any deferred pause; the
                    // first attempt gets no jitter, and other I/O errors retry without raising
                    // scale.
                    int sleep = sleepBeforeExec * scale + (i == 0 ? 0 : rnd.nextInt (ATTEMPTS_TIMEOUT)) + getDeferredSleep ();
                    Thread.sleep (sleep);
                    // Both buffers are emptied so leftover bytes from an earlier exchange are not
                    // read as this reply.
                    port.flush (Flush.RxTx);
                    log.debug (">> " + ByteUtils.toString (data));
                    port.write (data);
                    port.setTimeout (waitData);
                    byte[] result = port.read (new StopStorageEx (STOP_FULL, 128));
                    // Stored before the reply is checked, so even a NAK reply schedules the pause
                    // for the retry.
                    deferredSleep = sleepAfterExec;
                    byte[] resultClear = convertAnswer (result);
                    log.debug ("<<" + ByteUtils.toString (resultClear) + ", raw=[" + ByteUtils.toString (result) + "]");
                    if(resultClear.length == 1 && ByteUtils.c (resultClear[0]) == 0xFF) {
                        scale++;
                        throw new IOException ("Wrong answer NAK");
                    }
                    return resultClear;
                } catch(IOException e) {
                    lastException = e;
                    log.error(e.getMessage());
                }
            }
        } catch(InterruptedException ex) {
            // Interruption ends the retries at once; the flag is restored, and the interruption
            // becomes the cause only when no I/O error came first.
            Thread.currentThread ().interrupt ();
            if(lastException == null)
                lastException = ex;
        }
        throw new IOException ("Can't send packet", lastException);
    }

    /**
     * Прочитать устройство, даже без наличия отправки данных.
     * 
     * @return ответ устройства или null, если данных нет
     * @throws IOException
     */
    public byte[] readAsync () throws IOException {
        // Returns null at once when nothing is buffered; a read that fails throws, with no retry.
        if(port.avaliable ()>0) {
            byte[] result = port.read (new StopStorageEx (STOP_FULL, 128));
            byte[] resultClear = convertAnswer (result);
            log.info ("<@" + ByteUtils.toString (resultClear) + ", raw=[" + ByteUtils.toString (result) + "]");
            return resultClear;
        }
        return null;
    }

    /**
     * The reply text is split on CR LF and split drops trailing empty strings, e.g.
     * "X\r\n0A1B\r\n" yields "0A1B"; input made only of separators leaves an empty line.
     */
    private byte[] convertAnswer (byte[] bytes) {
        String src = new String (bytes);
        String[] lines = src.split ("\\r\\n");
        String line = lines.length == 0 ? "" : lines[lines.length - 1];
        return ByteUtils.convertFromHex (line);
    }
}
