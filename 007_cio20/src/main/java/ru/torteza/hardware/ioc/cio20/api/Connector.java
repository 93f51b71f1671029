/*
 * Sends one request at a time over the serial port and returns the trimmed reply line, retrying on
 * IOException up to the configured number of attempts. Every port access is synchronized on the
 * connector, so the driver's poll loop and its door-task threads cannot interleave one request's
 * write with another's read. Attempts, timeout and broadcast are plain fields that are read at
 * each request.
 */
package ru.torteza.hardware.ioc.cio20.api;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.StopSequenceReader;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class Connector {
    
    private final SerialPort sp;
    private final Logger log;
    private int attempts;
    private int timeout;
    private boolean broadcast;

    public Connector(SerialPort sp, Logger log) {
        this.sp  = sp;
        this.log = log;
        // Defaults are timeout 1000 and 3 attempts; broadcast starts false.
        this.timeout = 1000;
        this.attempts = 3;
    }
    
    public void setAttempts(int attempts) {
        if(attempts < 0 || attempts > 10) {
            throw new IllegalArgumentException("Params 'attempts' is invalid");
        }
        this.attempts = attempts;
    }
    
    public void setTimeout(int defaultTimeout) {
        if(defaultTimeout < 0 || defaultTimeout > 10000) {
            throw new IllegalArgumentException("Params 'timeout' is invalid");
        }
        this.timeout = defaultTimeout;
    }
    
    /**
     * With broadcast (autodetectin_on) the board reports its inputs unasked.
     */
    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public synchronized void open() throws IOException {
        sp.open();
    }
    
    public synchronized void close() throws IOException {
        sp.close();
    }
    
    public synchronized String sendRequest(String request) throws IOException {
        // Set on every request so a change made through setTimeout takes effect on the next call.
        sp.setTimeout(timeout);
        for(int i = 0; i < attempts; i++) {
            try {
                // Drops stale bytes left by an earlier failed attempt, so the line read next
                // belongs to this request.
                sp.flush(Flush.RxTx);
                // Requests end with CR (byte 13), the same byte the read below stops on.
                sp.write((request + '\r').getBytes());
                byte[] read = sp.read(new StopSequenceReader(new byte[]{13}, 255));
                String reply = new String(read).trim();
                // An unasked input report before the reply to another request: the reply is the
                // further line.
                while (broadcast && !request.equals("inputs?") && reply.startsWith("inputs=")) {
                    // Each skipped report is read under the same port timeout. A failure here
                    // retries the whole request, including a fresh flush and write.
                    reply = new String(sp.read(new StopSequenceReader(new byte[]{13}, 255))).trim();
                }
                return reply;
            } catch(IOException ex) {
                log.error(ex.getMessage());
                // Earlier failures are only logged; the last attempt rethrows its own exception.
                if(i == attempts - 1) {
                    throw ex;
                }
            }
        }
        // Reached only when attempts is 0, since otherwise the loop either returns or rethrows.
        throw new IOException();
    }
    
}
