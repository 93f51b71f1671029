/*
 * Runs a polling thread that reads bytes from a serial port, splits the text on the configured
 * terminator and passes each trimmed code to onBarcode. Text after the last terminator is kept in
 * a builder across reads, so one code may arrive in several chunks. An IOException closes the port
 * and the next pass reopens it. Interruption ends the loop and closes the port.
 */
package ru.torteza.hardware.bar.generic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.barcode.BarcodeDeviceBase;
import ru.torteza.hdw.dev.barcode.BarcodeOptions;
import ru.torteza.hdw.dev.barcode.DeviceModel;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.util.SerialParamsFormatter;
import ru.torteza.io.serial.SerialPort;

class GenericBarcodeScanner extends BarcodeDeviceBase {

    private final SerialPort port;

    public GenericBarcodeScanner(String hid, int chipId, SerialPort port, DeviceModel deviceModel,
                                 BarcodeOptions barcodeOptions, Logger logger) {
        super(hid, chipId, deviceModel, barcodeOptions, logger);
        if (port == null) {
            throw new IllegalArgumentException("SerialPort is null");
        }
        this.port = port;
    }

    @Override
    public void run() {
        logger.info("Start thread");
        logger.info("Device type: {}", getDeviceModel().getType());
        logger.info("Options: {}", options);
        logger.info("Serial params: {}", SerialParamsFormatter.format(port));
        // Device info and status 0 are published once before polling starts, not again after each
        // reopen.
        setDeviceInfo(createDeviceInfo());
        setStatus(0);
        StringBuilder current = new StringBuilder();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    // Opens the port on the first pass if needed, and reopens it after the
                    // IOException branch closed it.
                    if (!port.isOpen()) {
                        port.open();
                    }
                    int av = port.available();
                    if (av > 0) {
                        byte[] data = port.read(av);
                        logger.debug("<<{}, len={}", ByteUtil.toHexString(data), data.length);
                        String chunk = new String(data, StandardCharsets.UTF_8);
                        // For example, with terminator "\n", current "AB" and chunk "C\nDE\nF",
                        // the loop emits "ABC" and "DE". That leaves chunk "F", which the pos < 0
                        // branch keeps in current for the next read.
                        int pos = chunk.indexOf(options.getTerminator());
                        // Every code terminated before the last character is completed here.
                        while (pos >= 0 && pos < chunk.length() - 1) {
                            current.append(chunk, 0, pos);
                            onBarcode(current.toString().trim());
                            current = new StringBuilder();
                            chunk = chunk.substring(pos + 1);
                            pos = chunk.indexOf(options.getTerminator());
                        }
                        // When the terminator is the chunk's last character, the whole chunk is
                        // appended, terminator included, before trim() runs on it.
                        if (pos < 0) {
                            current.append(chunk);
                        } else if (pos == chunk.length() - 1) {
                            // Последний символ, значит просто завершаем
                            current.append(chunk);
                            onBarcode(current.toString().trim());
                            current = new StringBuilder();
                        } else {
                            // Внутри чанка, значит завершаем и начинаем следующую строку
                            current.append(chunk, 0, pos);
                            onBarcode(current.toString().trim());
                            current = new StringBuilder(chunk.substring(pos + 1));
                        }
                    } else {
                        // With no data waiting, sleeps 100 ms so the loop does not spin.
                        pause(100);
                    }
                    // Called after every pass that did not throw, whether or not data arrived.
                    onCycle();
                } catch (IOException ex) {
                    onError(ex);
                    port.close();
                    pause(1000);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the while condition ends the loop; an interrupted
                // pause also lands here.
                Thread.currentThread().interrupt();
            }
        }
        port.close();
        logger.info("Stop thread");
    }

    @Override
    protected String describeSerialParams() {
        return SerialParamsFormatter.format(port);
    }
}
