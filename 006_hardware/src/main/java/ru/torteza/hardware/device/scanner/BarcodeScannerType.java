/*
 * Lists the four ways a barcode scanner can be attached, as enum constants.
 */
package ru.torteza.hardware.device.scanner;

public enum BarcodeScannerType {

    Serial,
    Keyboard,
    SmartCard,
    KeyboardEvent
}
