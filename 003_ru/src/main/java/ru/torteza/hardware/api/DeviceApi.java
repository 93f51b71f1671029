package ru.torteza.hardware.api;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceType;

/**
 * Device reached through a port: opened, closed, and asked whether it is the expected device.
 */
public interface DeviceApi {

    void open() throws IOException;

    void close();

    DeviceType getDeviceType();

    /**
     * @param preferred look only with the preferred port settings
     * @return the type found on the port (null: the expected type itself)
     * @throws NoSuchDeviceException when the device does not answer as expected
     */
    DeviceType look(boolean preferred) throws NoSuchDeviceException;
}
