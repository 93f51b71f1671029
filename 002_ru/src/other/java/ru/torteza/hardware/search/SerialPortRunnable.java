/*
 * Runs one serial port's detection as a pool task. It makes up to deep passes, each with a fresh
 * SerialPortSearcher whose parameter priority is the pass index, and stops at the first device
 * found. It reports begin, progress and result, tagged with the port name, to an optional
 * SearchListener, and it acts as the PortSearcherListener of its searchers. cancel may arrive from
 * another thread; sync guards both the cancel flag and the current searcher.
 */
package ru.torteza.hardware.search;

import java.util.Collection;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.serial.SerialPort;

/**
 * Поиск устройств на заданном порту, с уведомлением
 */
public class SerialPortRunnable implements PortRunnable {

    private final SerialPort port;
    private final Collection<DeviceDescription> dds;
    private final ConnectedDevice cd;
    private final SearchFilter filter;
    private final int deep;
    private final boolean getInfo;
    private final SearchListener searchListener;
    private final Object sync = new Object();
    /**
     * This flag is read and written only under sync. Once set it stays set, so the task ends at
     * the next pass boundary.
     */
    private boolean cancel;
    private SerialPortSearcher portSearcher;

    public SerialPortRunnable(SerialPort port, Collection<DeviceDescription> dds, ConnectedDevice cd, SearchFilter filter, SearchListener searchListener, int deep, boolean getInfo) {
        this.port = port;
        this.dds = dds;
        this.cd = cd;
        this.filter = filter;
        this.searchListener = searchListener;
        this.deep = deep;
        this.getInfo = getInfo;
    }

    /**
     * Прерывает текущий поиск. НЕ БЛОКИРОВАННЫЙ вызов!!!
     */
    @Override
    public void cancel() {
        // The searcher is swapped under the same lock, so a cancel either is seen before the next
        // searcher is made or reaches the searcher just made.
        synchronized (sync) {
            cancel = true;
            if (portSearcher != null) {
                portSearcher.cancel();
            }
        }
    }

    @Override
    public ConnectedDeviceResult call() throws Exception {
        // The pool thread takes the port name for its log output and keeps that name after the
        // task ends.
        Thread.currentThread().setName(port.getName());
        onBegin();
        // If deep is 0 or less, no pass runs and the task reports a null result.
        for (int i = 0; i < deep; i++) {
            synchronized (sync) {
                if (cancel) {
                    onResult(null);
                    return null;
                }
                // Only the first pass offers the previously found device; later passes rely on
                // full probing with other parameter priorities.
                portSearcher = new SerialPortSearcher(port, dds, i == 0 ? cd : null, filter, this, i, getInfo);
            }
            // This runs outside sync, so cancel never waits for a probe to finish.
            ConnectedDevice res = portSearcher.search();
            if (res != null) {
                onResult(res);
                return new SerialConnectedDeviceResult(res);
            }
        }
        onResult(null);
        return null;
    }

    public String getPort() {
        return port.getName();
    }

    /**
     * Прогресс поиска
     *
     * @param dd     объект, в проходимый
     * @param params параметры за порта
     */
    @Override
    public void onProgress(DeviceDescription dd, String params) {
        if (searchListener != null) {
            searchListener.onProgress(port.getName(), dd, params);
        }
    }

    /**
     * Начат поиск на порту
     */
    public void onBegin() {
        if (searchListener != null) {
            searchListener.onBegin(port.getName());
        }
    }

    /**
     * Завершение поиска
     *
     * @param cd подключенное устройство или (null)
     */
    public void onResult(ConnectedDevice cd) {
        if (searchListener != null) {
            searchListener.onResult(port.getName(), cd);
        }
    }
}
