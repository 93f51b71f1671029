/*
 * Contract for a device factory that builds a webcam driver from the given options and logger, or
 * fails with CreatingException.
 */
package ru.torteza.hdw.dev.webcam;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;

public interface AbstractWebcamFactory extends DeviceFactory {
    WebcamDriver create(WcmOptions options, Logger log) throws CreatingException;
}
