package ru.torteza.configurator.serial;

import ru.torteza.io.serial.SerialPort;

/**
 * Gets the port whose parameters the port dialog has just saved.
 */
public interface PortConfiguratorListener {
    void onResult(SerialPort port);
}
