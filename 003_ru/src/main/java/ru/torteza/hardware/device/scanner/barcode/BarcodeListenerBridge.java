/*
 * Adapts a ScanDataListener to the BarcodeListener callback, handing each barcode string received
 * unchanged to the wrapped listener's onData.
 */
package ru.torteza.hardware.device.scanner.barcode;

import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hdw.dev.barcode.BarcodeListener;

/**
 * Барджед С сканером
 */
final class BarcodeListenerBridge implements BarcodeListener
{
  /**
   * Класс, на который подключается класс сканера
   */
  private final ScanDataListener delegate;


  public BarcodeListenerBridge(ScanDataListener listener) {

    // A null listener is rejected here, so onBarcode never has to check the delegate.
    if (listener == null)
      throw new IllegalArgumentException("Listener is null");
    delegate = listener;
  }


  @Override public final void onBarcode(String barcode) {

    delegate.onData(barcode);
  }
}
