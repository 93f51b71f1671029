/*
 * Immutable settings for one serial device: whether it is used, its type name and its port.
 */
package ru.torteza.hdw.base;

import static java.util.Objects.requireNonNull;

import ru.torteza.io.serial.SerialPort;

public class SerialDevConfig {

    /**
     * Флаг, указывающий на необходимость использования устройства
     */
    private final boolean enable;
    /**
     * Тип подключаемого устройства
     */
    private final String type;
    /**
     * Описание COM-порта
     */
    private final SerialPort port;

    public SerialDevConfig(boolean enable, String type, SerialPort port) {


        this.enable = enable;
        // Type is required, while enable and port are stored unchecked, so port may be null.
        this.type = requireNonNull(type, "Type is null");
        this.port = port;

    }

    /**
     * Тип устройства
     */
    public String getType() {
        return type;
    }

    /**
     * COM-порт
     */
    public SerialPort getPort() {
        return port;
    }

    /**
     * Признак необходимости использования устройства
     */
    public boolean isEnable() {
        return enable;
    }

    @Override
    public String toString() {
        return "SerialDevConfiguration{" +
                "enable=" + enable +
                ", type='" + type + '\'' +
                ", port=" + port +
                '}';
    }
}
