package ru.torteza.hardware.device.scanner.v7adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.torteza.hardware.device.scanner.BarcodeActivityListener;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;

/**
 * This exposes a ru.torteza.hdw.dev.barcode.BarcodeScanner through this package's listener API,
 * wrapping each listener.
 */
public class BarcodeAdapter extends BarcodeScanner {

    private final ru.torteza.hdw.dev.barcode.BarcodeScanner scanner;
    /**
     * Each listener is mapped to its wrapper, so removeListener can pass the same wrapper object
     * to the wrapped scanner.
     */
    private final Map<BarcodeScannerListener, BarcodeListenerAdapter> map =
            new ConcurrentHashMap<BarcodeScannerListener, BarcodeListenerAdapter>();

    /**
     * Создает экземпляр адаптера
     *
     * @param scanner внедряемый сканер
     */
    public BarcodeAdapter(ru.torteza.hdw.dev.barcode.BarcodeScanner scanner) {
        if (scanner == null) {
            throw new NullPointerException("BarcodeScanner is null");
        }
        this.scanner = scanner;
    }

    /**
     * Добавляет слушатель сканирования ШК.
     *
     * @param listener слушатель сканирования ШК
     */
    @Override
    public void addListener(BarcodeScannerListener listener) {
        // A listener that is already present is ignored, so it is registered with the scanner only
        // once.
        if (map.containsKey(listener)) {
            return;
        }
        BarcodeListenerAdapter bla = new BarcodeListenerAdapter(listener);
        map.put(listener, bla);
        scanner.addBarcodeListener(bla);
    }

    /**
     * Удаляет слушатель сканирования ШК.
     *
     * @param listener слушатель сканирования ШК
     */
    @Override
    public void removeListener(BarcodeScannerListener listener) {
        BarcodeListenerAdapter bla = map.remove(listener);
        if (bla != null) {
            scanner.removeBarcodeListener(bla);
        }
    }

    /**
     * Activity notifications are not forwarded, and the given listener is not kept.
     */
    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
    }
}
