/*
 * Reports progress of two key entries to a DoubleKeyOperation without reading the port: key 1
 * begins and gets counts 1 to 16, then key 2, then success. init must be called with a non-null
 * operation first, or run fails on the first listener call.
 */
package ru.torteza.hardware.epp.stub.init;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.epp.init.InitCallbackBase;
import ru.torteza.hdw.dev.epp.init.DoubleKeyOperation;
import ru.torteza.io.serial.SerialPort;

public class InstallRunnable extends InitCallbackBase {
    private final Logger   log;
    private DoubleKeyOperation operation;

    public InstallRunnable(SerialPort port, Logger log) {
        if (log == null) throw new NullPointerException("Logger is null");
        this.log = log;
    }

    public void init(DoubleKeyOperation operation) {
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
            // Counts run 1 through 16 with 100 ms between calls, about 1.6 seconds per key.
            while (len != 16){
                len++;
                operation.getKey1Listener().onAppend(len);
                Thread.sleep(100);
            }

            operation.getKey2Listener().onBegin();

            len = 0;
            while (len != 16){
                len++;
                operation.getKey2Listener().onAppend(len);
                Thread.sleep(100);
            }

            operation.getResultListener().onSuccess();

        } catch (InterruptedException ex) {
            // An interrupt skips the remaining calls and success, then restores the interrupt
            // flag.
            log.error("Thread interrupted");
            Thread.currentThread().interrupt();
        }

        log.info("Stop thread");
    }

}
