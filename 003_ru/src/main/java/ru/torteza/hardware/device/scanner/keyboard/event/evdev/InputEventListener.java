package ru.torteza.hardware.device.scanner.keyboard.event.evdev;

import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.ScanListener2;

/**
 * Decodes the events read from an input device and passes what it decodes on to its listeners.
 */
public interface InputEventListener {

    void onInputEvent(InputEvent event);

    void addListener(ScanDataListener listener);

    void removeListener(ScanDataListener listener);

    void setActivityListener(ScanListener2 listener);
}
