package ru.torteza.hardware.device.cdm.f56.connector;

import java.io.IOException;

/**
 * Определяет операцию, которую можно совершить с одним байтом
 *
 */
public interface ByteOperator {

    /**
     * Lets one Request.sendTo pass drive counting, CRC or port writing alike.
     */
    void operate(byte b) throws IOException;

}
