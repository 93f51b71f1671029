/*
 * Platform-specific source of a disk serial and a processor name.
 */
package ru.torteza.system.util.hardware;

public interface SerialExtractor {

    String getDiskSerial();

    String getProcessorName();
}
