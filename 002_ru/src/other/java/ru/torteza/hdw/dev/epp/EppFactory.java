/*
 * Static entry point that turns a pin pad type name into its driver and setup objects. The class
 * initializer loads every EppDeviceFactory registered with ServiceLoader once, in discovery order;
 * each create method checks its arguments through the base class, finds the first factory whose
 * description matches the type and delegates to it. The XFS variants instead instantiate fixed
 * class names by reflection, so those classes need only be present on the classpath at run time.
 */
package ru.torteza.hdw.dev.epp;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;

import org.slf4j.Logger;

import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.epp.init.ChangeKeyRunnable;
import ru.torteza.hdw.dev.epp.init.Initializator;
import ru.torteza.hdw.dev.epp.init.InstallRunnable;
import ru.torteza.hdw.dev.epp.init.ManualKeyInApi;
import ru.torteza.io.serial.SerialPort;

public final class EppFactory extends BaseFactory {

  private static final List<EppDeviceFactory> FACTORIES = new LinkedList<>();

  static {
    // Runs once at class load; a provider that fails to instantiate makes next() throw
    // ServiceConfigurationError, which aborts initialization of this class.
    Iterator<EppDeviceFactory> it = ServiceLoader.load(EppDeviceFactory.class).iterator();
    while (it.hasNext()) {
      FACTORIES.add(it.next());

    }
  }

  public static ChangeKeyRunnable createChangeKeyRunnable(String type, SerialPort port, Logger log)
      throws CreatingException {
    check(type, port, log);
    return getByType(type).createChangeKeyRunnable(port, log);
  }

  public static InstallRunnable createInstallRunnable(String type, SerialPort port, Logger log)
      throws CreatingException {
    check(type, port, log);
    return getByType(type).createInstallRunnable(port, log);
  }

  public static EppDescriptor createDescriptor(String type) throws CreatingException {
    return getByType(type).getDescriptor();
  }

  public static EppDriver createDriver(String type, SerialPort port, UIDStore store, EppOptions eppOptions, Logger log)
      throws CreatingException {
    checkEx(type, port, log);
    // Only the driver requires a UIDStore here; the initializator path does not check the store
    // and leaves any rule to the device factory.
    if (store == null)
      throw new CreatingException("UIDStore is not set");
    return getByType(type).createDriver(port, store, eppOptions, log);
  }

  public static Initializator createInitializator(String type, SerialPort port, UIDStore store, Locale locale, Logger log)
      throws CreatingException {
    checkTypeEx(type);
    return getByType(type).createInitializator(port, store, locale, log);
  }

  public static ManualKeyInApi createManualKeyInApi(String type, SerialPort port, UIDStore store, Locale locale, Logger log)
      throws CreatingException {
    Initializator initializator = createInitializator(type, port, store, locale, log);
    return initializator.getManualKeyInApi();
  }
  
  public static EppDriver createXfsDriver(String logicalName, EppOptions options, Logger log)
      throws CreatingException {
    // The class must have a public (String, EppOptions, Logger) constructor; any lookup, access or
    // constructor failure, or a wrong type in the cast, ends as CreatingException.
    String pkg = "ru.torteza.hardware.epp.xfs.driver.Driver";
    try {
      return (EppDriver)Class.forName(pkg).getConstructor(String.class,
              EppOptions.class, Logger.class).newInstance(logicalName, options, log);
    } catch (ClassNotFoundException ex) {
      throw new CreatingException(ex);
    } catch(Exception ex) {
      throw new CreatingException(ex);
    }
  }

  public static Initializator createXfsInitializator(String logicalName, Locale locale, Logger log)
      throws CreatingException {
    // A null logical name yields null rather than an exception.
    if (logicalName == null)
      return null;
    
    String pkg = "ru.torteza.hardware.epp.xfs.init.Initializator";
    try {
      return (Initializator)Class.forName(pkg)
              .getConstructor(String.class, Locale.class, Logger.class)
              .newInstance(logicalName, locale, log);
    } catch(Exception ex) {
      throw new CreatingException("Cant' create epp initializator", ex);
    }
  }

  public static ManualKeyInApi createXfsManualKeyInApi(String logicalName, Locale locale, Logger log)
      throws CreatingException {
    Initializator initializator = createXfsInitializator(logicalName, locale, log);
    return initializator.getManualKeyInApi();
  }
  
  private static EppDeviceFactory getByType(String type) throws CreatingException {
    // Linear scan: when several factories match, the first one loaded wins; no match is an error
    // naming the type.
    for (EppDeviceFactory f : FACTORIES) {
      if (f.getDeviceDescription().isTypeMatch(type)) {
        return f;
      }
    }
    throw new CreatingException("Epp factory with type='" + type + "' is not found");
  }

  public static List<EppDeviceFactory> load() {
    // Returns the shared list itself, so any change a caller makes affects later lookups.
    return FACTORIES;
  }
}
