/*
 * Drives a DoubleKeyOperation's listeners through two key-entry phases without reading the port:
 * key 1 begins and gets append counts 1 to 16, then key 2 does the same, then success is reported.
 * init must run before execute or run.
 */
package ru.torteza.hardware.epp.stub.init;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.epp.init.InitTaskBase;
import ru.torteza.hdw.dev.epp.init.DoubleKeyOperation;
import ru.torteza.io.serial.SerialPort;

public class ChangeKeyRunnable extends InitTaskBase {
    private final Logger log;
    private DoubleKeyOperation operation;

    public ChangeKeyRunnable(SerialPort port, Logger log) {
        if (port == null) throw new NullPointerException("SerialPort is null");
        if (log == null) throw new NullPointerException("Logger is null");
        this.log = log;
    }

    public void init(DoubleKeyOperation operation, int keyId) {
        if (operation == null)
            throw new NullPointerException("DoubleKeyOperation");
        this.operation = operation;
    }

    @Override
    public void execute() {
        run();
    }

    public void run() {
        log.info("Start thread");

        try {

            operation.getKey1Listener().onBegin();

            int len = 0;
            // Each pass increments first, so onAppend sees 1 through 16, with a 100 ms pause after
            // each: about 1.6 seconds per key.
            while (len != 16) {
                len++;
                operation.getKey1Listener().onAppend(len);
                Thread.sleep(100);
            }

            operation.getKey2Listener().onBegin();

            len = 0;
            while (len != 16) {
                len++;
                operation.getKey2Listener().onAppend(len);
                Thread.sleep(100);
            }

            operation.getResultListener().onSuccess();

        } catch (InterruptedException ex) {
            log.error("Thread interrupted");
            // After an interrupt no success is reported and the flag is restored for the caller.
            Thread.currentThread().interrupt();
        }

        log.info("Stop thread");
    }

}
