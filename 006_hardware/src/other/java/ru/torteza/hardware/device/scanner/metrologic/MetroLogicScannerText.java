package ru.torteza.hardware.device.scanner.metrologic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
public class MetroLogicScannerText extends BaseBarcodeScanner {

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
    private List<BarcodeScannerListener> listeners;

    private BarcodeActivityListener activityListener;

    /**
     * Конструктор драйвера, здесь производится установка параметров по умолчанию
     *
     * @param port порт связи, соответствует параметрам сканера штрих-кода
     * (Описание параметров можно узнать в руководстве к сканеру)
     * @param options параметры сканера штрих кода
     */
    public MetroLogicScannerText(SerialPort port, BarcodeScannerOptions options,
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
        // CopyOnWriteArrayList iterates a snapshot, so listeners may change during notification. A
        // list allows duplicates, so addListener checks contains first.
        this.listeners = new CopyOnWriteArrayList<>();
        log = Logger.getLogger("barcode");
        log.setAdditivity(false);
        this.port = port;
        this.options = options;
        DeviceInfo info = new DeviceInfo(DeviceType.MetrologicScannerText);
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
        // contains and add run under the instance lock, so two concurrent adds of one listener
        // cannot both pass. notifyData holds the same lock, so an add waits while codes are
        // delivered.
        if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(BarcodeScannerListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Выставляет событие всем слушателям
     *
     * @param data линия
     */
    private synchronized void notifyData(String data) {
        // Callbacks run on the reader thread while the lock is held, so a slow listener delays
        // both reading and addListener.
        log.debug("Notify: " + data);
        if (listeners != null && !listeners.isEmpty()) {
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
        log.info("Device type: " + DeviceType.MetrologicScannerText);
        log.info("Serial params: " + port.getParams());
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    if (!port.isOpen()) {
                        port.open();
                    }
                    if (port.avaliable() > 0) {
                        if (activityListener != null) {
                            activityListener.onScannerActivity();
                        }
                        byte[] data = port.read(port.avaliable());
                        log.debug("<<" + ByteUtils.toString(data));
                        // Each pass cuts off one stop-terminated segment. For example, bytes
                        // "12<stop>34<stop>5" deliver "12" and "34" and leave "5" in sb for the
                        // next read.
                        while (data.length > 0) {
                            boolean f = true;
                            for (int i = 0; i < data.length; i++) {
                                if (data[i] == options.getStop()) {
                                    // The bytes before the stop are appended to whatever earlier
                                    // reads left in sb and decoded together as UTF-8.
                                    sb.write(data, 0, i);
                                    // If the stop byte was last, data becomes empty and the while
                                    // loop ends.
                                    data = Arrays.copyOfRange(data, i + 1, data.length);
                                    notifyData(new String(sb.toByteArray(), "UTF-8").trim());
                                    sb.reset();
                                    f = false;
                                    break;
                                }
                            }
                            // f stays true only when no stop byte remains in data.
                            if (f && data.length > 0) {
                                // остаток без стоп-символа копится до следующего чтения
                                sb.write(data, 0, data.length);
                                data = new byte[0];
                            }
                        }
                    } else {
                        Thread.sleep(100);
                    }
                } catch (IOException ex) {
                    log.error(ex.getMessage());
                    port.close();
                    Thread.sleep(2000);
                }
            } catch (InterruptedException ex) {
                // Restoring the flag makes the while condition end the loop. This also covers an
                // interrupt during the 2-second back-off.
                Thread.currentThread().interrupt();
            }
        }
        port.close();
        log.info("Stop thread");
    }

    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
        this.activityListener = listener;
    }
}
