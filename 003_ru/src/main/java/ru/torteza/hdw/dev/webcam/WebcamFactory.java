/*
 * Resolves a webcam driver by type name through HardwareLookup and builds it from the given
 * options.
 */
package ru.torteza.hdw.dev.webcam;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceParams;

public final class WebcamFactory extends DeviceParams {

  private WebcamFactory() {

  }

  private static WebcamDeviceAccess createDriver(String type, WebcamOptions options, Logger log) throws CreatingException {
    AbstractWebcamFactory factory = HardwareLookup.lookupWcm(type);
    // A missing factory is reported as CreatingException naming the type.
    if (factory == null) {
      throw new CreatingException("Factory for '" + type + "' is not found");
    }

    return factory.create(options, log);
  }

}
