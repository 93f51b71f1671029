/*
 * Looks up card-dispenser factories by type. The static initializer loads every
 * AbstractCardDispenserFactory provider through ServiceLoader once, when the class loads, and each
 * helper goes through findFactory. The private helpers create a dispenser or fetch default options
 * or a descriptor. loadPropertiesOrNull and findDescriptor fall back to CvdOptions.DEFAULT and
 * CvdDescriptor.EMPTY instead of throwing.
 */
package ru.torteza.hdw.dev.cvd;

import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceParams;
import ru.torteza.io.serial.SerialPort;

public final class CardDispenserRegistry extends DeviceParams {

  private static final List<AbstractCardDispenserFactory> FACTORIES = new LinkedList<>();

  static {
    for (final AbstractCardDispenserFactory factory : ServiceLoader.load(AbstractCardDispenserFactory.class)) {
      FACTORIES.add(factory);
    }
  }

  private CardDispenserRegistry() {
  }

  private static DispenserHandle createDevice(String type, SerialPort port, CvdOptions options, Logger log) throws CreatingException {
    requireAll(type, port, log);

    if(options == null) {
      throw new NullPointerException("Options is not set");
    }

    return findFactory(type).create(port, options, log);
  }

  private static CvdOptions loadProperties(String type) throws CreatingException {
    return findFactory(type).getDefaultOptions();
  }

  private static CvdOptions loadPropertiesOrNull(String type) {
    try {
      return findFactory(type).getDefaultOptions();
    }
    catch (CreatingException e) {
      // A missing factory yields the shared DEFAULT options instead of an exception.
      return CvdOptions.DEFAULT;
    }
  }

  private static CvdDescriptor descriptorFor(String type) throws CreatingException {
    return findFactory(type).getDescriptor();
  }

  private static CvdDescriptor findDescriptor(String type) {
    try {
      return findFactory(type).getDescriptor();
    }
    catch (CreatingException e) {
      return CvdDescriptor.EMPTY;
    }
  }

  private static AbstractCardDispenserFactory findFactory(String type) throws CreatingException {
    // Providers are tried in load order, so when two match the same type, the one loaded first
    // wins.
    for(AbstractCardDispenserFactory factory : FACTORIES) {
      if(factory.getDeviceDescription().isTypeMatch(type)) {
        return factory;
      }
    }
    throw new CreatingException("Factory for type='" + type + "' is not found");
  }

  public static List<AbstractCardDispenserFactory> getFactories() {
    return FACTORIES;
  }
}
