/*
 * Passes each barcode string from the hdw BarcodeListener callback, unchanged, to a wrapped
 * BarcodeScannerListener's onData.
 */
package ru.torteza.hardware.device.scanner.v7adapter;

import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hdw.dev.barcode.BarcodeListener;

class BarcodeListenerAdapter implements BarcodeListener {

    private final BarcodeScannerListener listener;

    /**
     * Конструктор
     *
     * @param listener адаптируемый слушатель штрихкодов
     */
    public BarcodeListenerAdapter(BarcodeScannerListener listener) {
        // Rejecting null here means onBarcode never needs a check.
        if (listener == null) {
            throw new IllegalArgumentException("Listener is null");
        }
        this.listener = listener;
    }

    @Override
    public void onBarcode(String string) {
        listener.onData(string);
    }
}
