/*
 * Factory contract for webcam drivers, building one from parsed WebcamOptions and a logger or
 * failing with CreatingException.
 */
package ru.torteza.hdw.dev.webcam;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;

public interface AbstractWebcamFactory extends DeviceFactory {

  WebcamDeviceAccess create(WebcamOptions options, Logger log) throws CreatingException;

}
