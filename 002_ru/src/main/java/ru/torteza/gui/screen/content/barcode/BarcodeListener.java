/*
 * Callbacks a barcode screen fires when its Next or Exit button is pressed.
 */
package ru.torteza.gui.screen.content.barcode;

import java.util.Map;

import ru.torteza.cash.Sum;

public interface BarcodeListener {
  public void onBarcode(BarcodeField field, Sum sum, Map<String, String> data);

  public void onExit();
}
