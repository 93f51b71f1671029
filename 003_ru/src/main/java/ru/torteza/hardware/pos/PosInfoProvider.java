/*
 * Reads text details from a printer: model, serial number, firmware version and date-time, each of
 * which can fail with IOException.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

public interface PosInfoProvider {
    String getModelName() throws IOException;

    String getSerialNumber() throws IOException;

    String getFirmwareVersion() throws IOException;

    String getDateTime() throws IOException;
}
