package ru.torteza.hardware.device.scanner.keyboard.event.evdev;

import ru.torteza.hardware.device.scanner.BarcodeScannerInterface;

/**
 * Listener of events from keyboard.
 */
public interface InputListener extends BarcodeScannerInterface{

    /**
     * Event from input device.
     * @param e input event
     */
    void event(InputEvent e);

}
