/*
 * Exposes a BarcodeEventSource as a ScannerBase by wrapping each registered ScanDataListener in
 * its own BarcodeListenerBridge and registering that bridge with the source. The bridges map
 * remembers which bridge belongs to which listener, so removeListener can unregister exactly the
 * object that was added to the source.
 */
package ru.torteza.hardware.device.scanner.barcode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.ScanListener2;
import ru.torteza.hardware.device.scanner.ScannerBase;
import ru.torteza.hdw.dev.barcode.BarcodeEventSource;

public final class BarcodeScannerAdapter extends ScannerBase
{
  private final BarcodeEventSource barcodeScanner;

  /**
   * Keyed by the caller's listener; being a ConcurrentHashMap, a null listener makes containsKey
   * and remove throw NullPointerException.
   */
  private final Map<ScanDataListener, BarcodeListenerBridge> bridges =
    new ConcurrentHashMap<>();


  public BarcodeScannerAdapter(BarcodeEventSource barcodeScanner) {

    if (barcodeScanner == null)
      throw new NullPointerException("BarcodeScanner is null");
    this.barcodeScanner = barcodeScanner;
  }


  @Override
  public final void addListener(ScanDataListener listenerInt) {

    // Adding the same listener twice does nothing, so the source never holds two bridges for one
    // listener and each scan reaches it once.
    if (bridges.containsKey(listenerInt))
      return;

    BarcodeListenerBridge bridge =
      new BarcodeListenerBridge(listenerInt);
    bridges.put(listenerInt, bridge);

    barcodeScanner.addListener(bridge);
  }


  @Override
  public final void removeListener(ScanDataListener listener) {

    BarcodeListenerBridge bridge;
    //Дропаем присоединенный обработчик событий от раннера
    if ((bridge = bridges.remove(listener)) != null)
      barcodeScanner.removeListener(bridge);
  }


  @Override public final void setScanListener(ScanListener2 scanListener) {

    //TODO: Добавить ситуацию с управлением
  }
}
