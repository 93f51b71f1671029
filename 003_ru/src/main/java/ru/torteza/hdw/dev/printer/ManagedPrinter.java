/*
 * A printer channel with a lifecycle: open it before asking for device info or state, and close it
 * afterwards. Close is declared without exceptions.
 */
package ru.torteza.hdw.dev.printer;

import java.io.IOException;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;

/**
 * Интерфейс для управления принтером
 */
public interface ManagedPrinter extends PrinterChannel {
    void open () throws IOException;
    DeviceInfo getDeviceInfo () throws IOException;
    void close(); // should not throw exception
    DeviceState getState() throws PrintException, IOException;
}
