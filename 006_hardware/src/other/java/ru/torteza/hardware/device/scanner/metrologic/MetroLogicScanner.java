/*
 * Turns bytes from a serial port into barcode strings and passes each one to every registered
 * listener. The constructor checks its arguments and reports the device's info once. run() is
 * meant to be the body of its own thread. It polls the port and opens it again whenever it is
 * closed. It builds text up to the stop byte set in the options. It stops only when its thread is
 * interrupted. Listeners can be added or removed from other threads while notifications are being
 * sent.
 */
package ru.torteza.hardware.device.scanner.metrologic;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.BarcodeActivityListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerOptions;
import ru.torteza.hardware.device.scanner.BaseBarcodeScanner;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.SerialPort;

/**
 * Сканер штрих-кода.
 *
 * Сканер штрих-кода. Управление устройством происходит через последовательный
 * порт. Уведомление о данных происходит посредством интерфейса
 * {@link BarcodeScannerListener}.
 */
public class MetroLogicScanner extends BaseBarcodeScanner {

    /**
     * Порт связи
     */
    private SerialPort port;
    /**
     * Параметры сканера по умолчанию
     */
    private BarcodeScannerOptions options;
    /**
     * Логер
     */
    private Logger log;
    /**
     * Слушатели событий с данным драйвером
     */
    private Set<BarcodeScannerListener> listeners;

    /**
     * Optional hook, null until setActivityListener is called; run() calls it once for each read
     * that finds buffered bytes, before the bytes are read.
     */
    private BarcodeActivityListener activityListener;

    /**
     * Конструктор драйвера, здесь производится установка параметров по умолчанию
     *
     * @param port порт связи, соответствует параметрам сканера штрих-кода
     * (Описание параметров можно узнать в руководстве к сканеру)
     * @param options параметры сканера штрих кода
     */
    public MetroLogicScanner(SerialPort port, BarcodeScannerOptions options,
            DeviceInfoListener deviceInfoListener) {
        if (port == null) {
            throw new NullPointerException("Port not specify");
        }
        if (options == null) {
            throw new NullPointerException("Options not specify");
        }
        if (deviceInfoListener == null) {
            throw new NullPointerException("Listener not specify");
        }
        // A set backed by ConcurrentHashMap ignores a listener added twice, rejects null with a
        // NullPointerException, and lets notifyData iterate while other threads change it.
        this.listeners = Collections.<BarcodeScannerListener>newSetFromMap(
                new ConcurrentHashMap<BarcodeScannerListener, Boolean>());
        log = Logger.getLogger("barcode");
        log.setAdditivity(false);
        this.port = port;
        this.options = options;
        // Device info is sent to the given listener here, once, before any reading starts.
        DeviceInfo info = new DeviceInfo(DeviceType.MetrologicScanner);
        info.setPort(port.getName());
        info.setVendor("Quantum");
        deviceInfoListener.onDeviceInfo(info);
    }

    /**
     * Добавляет слушателя к драйверу
     *
     * @param listener слушатель событий с драйвером.
     */
    @Override
    public synchronized void addListener(BarcodeScannerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(BarcodeScannerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Выставляет событие всем слушателям
     *
     * @param data линия
     */
    private synchronized void notifyData(String data) {
        log.debug("Notify: " + data);
        if (!listeners.isEmpty()) {
            // Iteration is weakly consistent, so a listener added during a notification may or may
            // not receive that barcode.
            for (BarcodeScannerListener listener : listeners) {
                listener.onData(data);
            }
        }
    }

    /**
     * Метод обработчик потока. Обрабатывает данные идущие от сканера.
     * При поступлении данных сообщает об этом слушателям.
     */
    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.MetrologicScanner);
        log.info("Serial params: " + port.getParams());
        // The builder lives outside the loop so that a barcode split over several reads is joined
        // before it is sent.
        StringBuilder sb = new StringBuilder();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    // A port closed by the IOException handler below is reopened here on the next
                    // pass.
                    if (!port.isOpen()) {
                        port.open();
                    }
                    if (port.avaliable() > 0) {
                        if (activityListener != null) {
                            activityListener.onScannerActivity();
                        }
                        // Reads as many bytes as avaliable() reports at this moment.
                        byte[] data = port.read(port.avaliable());
                        log.debug("<<" + ByteUtils.toString(data));
                        for (byte b : data) {
                            // Each byte becomes one char, so multi-byte text is not decoded; for
                            // example, with stop byte 13, the bytes '1','2','3',13 produce "123",
                            // and the stop byte itself is never appended.
                            if (b == options.getStop()) {
                                // trim() drops leading and trailing characters at or below a
                                // space, such as a line feed left over from the previous barcode.
                                notifyData(sb.toString().trim());
                                sb = new StringBuilder();
                            } else {
                                sb.append((char) b);
                            }
                        }
                    } else {
                        // Waits briefly when nothing is buffered so the loop does not spin.
                        Thread.sleep(100);
                    }
                } catch (IOException ex) {
                    log.error(ex.getMessage());
                    // Closing makes the next pass reopen the port, and the 2-second pause limits
                    // how often retries happen.
                    port.close();
                    Thread.sleep(2000);
                }
            } catch (InterruptedException ex) {
                // Catching InterruptedException clears the flag, so it is set again here to let
                // the while condition end the loop.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only after an interrupt, so the port is closed when the thread stops.
        port.close();
        log.info("Stop thread");
    }

    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
        this.activityListener = listener;
    }
}
