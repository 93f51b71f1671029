package ru.torteza.hdw.dev.printer.ipp;

import ru.torteza.hdw.handling.DeviceState;

/**
 * Device state fixed to type 1, matching IppPrinterDevice; private constructors allow creation
 * only within this class.
 */
public final class IppPrinterState extends DeviceState {
    private IppPrinterState(int state) {
        super((short) 1, state);
    }

    private IppPrinterState(int state, int flags) {
        super((short) 1, state, flags);
    }
}
