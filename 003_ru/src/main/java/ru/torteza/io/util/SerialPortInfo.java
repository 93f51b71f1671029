package ru.torteza.io.util;

import ru.torteza.io.serial.SerialPort;

/**
 * Вспомогательные методы для описания последовательного порта.
 */
public final class SerialPortInfo {

    private SerialPortInfo() {
    }

    /**
     * Формирует информацию о последовательном интерфейсе.
     */
    public static String describe(SerialPort port) {
        // A null port gives null rather than the text "null".
        if (port == null) return null;
        return port.getName() + ", " + port.getParams();
    }

}
