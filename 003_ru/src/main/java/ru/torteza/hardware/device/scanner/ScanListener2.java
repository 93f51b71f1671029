/*
 * A no-argument callback that scanners store through setScanListener.
 */
package ru.torteza.hardware.device.scanner;

public interface ScanListener2 {
    void onEvent();
}
