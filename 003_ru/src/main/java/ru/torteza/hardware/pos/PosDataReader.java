package ru.torteza.hardware.pos;

import java.io.IOException;

/**
 * Интерфейс POS-принтера на уровне получения данных.
 */
public interface PosDataReader {

    /**
     * Each getter may talk to the device, hence the IOException.
     */
    int getErrorCode() throws IOException;

    String getDeviceInfo() throws IOException;

    String getStatusText() throws IOException ;
}
