package ru.torteza.gui.screen.content.barcode;

/**
 * Idle before input or after a failed parse, Scan while typing, Finish after the stop key.
 */
public enum BarcodeStage {
  Idle, Scan, Finish
}
