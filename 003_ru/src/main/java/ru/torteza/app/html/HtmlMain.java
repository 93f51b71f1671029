/*
 * Process entry point that sets JVM-wide security and localization options and then picks a mode
 * from the first argument. With no arguments it builds the main application, binds a
 * StopCommandServer to it, opens the native Swing interface and starts the app. The argument
 * "shutdown" sends a stop command to a running copy, "scan" probes devices and logs what it finds,
 * and any other argument logs a usage text. In both scan and normal modes, creating a
 * StopCommandServer serves as the single-instance check, since a failure there ends the run. Any
 * Throwable that escapes is logged and main returns.
 */
package ru.torteza.app.html;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import i18n.LocalizedMessages;

import java.io.File;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import ru.torteza.app.AppServices;
import ru.torteza.app.StopCommandServer;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.application.UncaughtErrorHandler;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scan.ConfigDeviceFilter;
import ru.torteza.hardware.scan.DeviceScanner;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.advanced.configuration.SoftwareType;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.PortBlacklist;

public class HtmlMain {

    private final static Logger log = Logger.getLogger("start");

    @SuppressWarnings("deprecation")
    public static void main(final String[] args) {
        try {
            // Successful DNS lookups are cached for 86400 seconds, one day.
            java.security.Security.setProperty("networkaddress.cache.ttl", "86400");
            // A TTL of 0 means failed lookups are not cached, so an unreachable host is looked up
            // again next time.
            java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
            java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
            try {
                // A failure to register Bouncy Castle is logged and startup continues without it.
                java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
            } catch (Exception errc) {
                log.error(errc, errc);
            }

            // Set before any mode runs, so message lookups resolve against the i18n folder under
            // the application home.
            LocalizedMessages.message = new File(PathUtils.getAppHome() + "/resources/i18n/");

            AppConfiguration.getInstance().setSoftwareType(SoftwareType.Terminal);
            AppConfiguration.getInstance().setHomePath(PathUtils.getAppHome());
            if (args.length > 0) {
                if (args[0].equals("shutdown")) {
                    try {
                        StopCommandServer.sendStopCommand();
                        log.info("Команда останова успешно послана");
                    }
                    catch (Exception ex) {
                        // A failed stop command logs only the exception message; main then
                        // returns.
                        log.error("Ошибка при посылке команды останова: " + ex.getMessage());
                    }
                } else if (args[0].equals("scan")) {
                    // Installed before the scan so uncaught exceptions on any thread reach
                    // UncaughtErrorHandler.
                    Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler());
                    try {
                        // The server object is kept only for its side effect; a constructor
                        // failure is reported as a possible second running copy and the scan is
                        // skipped.
                        @SuppressWarnings("unused")
                        StopCommandServer stopper = new StopCommandServer(null);
                    }
                    catch (Exception e2) {
                        log.error("Ошибка при запуске приложения, возможно запущена вторая копия ПО");
                        log.debug(e2, e2);
                        return;

                    }
                    try {
                        DeviceScanner sc = new DeviceScanner(ConfigDeviceFilter.getInstance());
                        log.info("---------------------------------------------------------");
                        log.info(new Date() + " Начинаю сканирование устройств");
                        // Returns a map from each port where a device was detected to that
                        // device's type, using the loaded port blacklist.
                        Map<BasePort, DeviceType> devices = sc.scan(null, null, PortBlacklist.loadPortBlacklist(null));
                        log.info(new Date() + " Завершил сканирование");
                        log.info("---------------------------------------------------------");
                        if (devices.size() > 0) {
                            for (BasePort conn : devices.keySet()) {
                                DeviceType dt = devices.get(conn);
                                log.info("Порт: " + conn.getName() + ", тип: " + conn.getType());
                                log.info("    Класс устройства: " + dt.getDeviceClass());
                                log.info("    Тип устройства  : " + dt);
                                // Only serial ports carry line parameters, so the cast is guarded
                                // by the port type.
                                if (conn.getType() == PortType.SerialPort)
                                    log.info("    Параметры порта : " + ((SerialPort) conn).getParams());
                                log.info("");
                            }
                        } else
                            log.info("Устройств не обнаружено");
                        log.info("---------------------------------------------------------");
                    }
                    catch (Exception e) {
                        // If scan() throws, nothing of its result is printed, only the exception
                        // message.
                        log.error("Сканирование прервано: " + e.getMessage());
                    }
                } else {
                    String message = "\n"
                            + "Неверный формат запуска приложения                             \n"
                            + "Для запуска основного приложения наберите                      \n"
                            + "   java -jar TerminalDaemon.jar                                \n"
                            + "Для корректной остановки приложения                            \n"
                            + "   java -jar TerminalDaemon.jar shutdown                       \n"
                            + "Для запуска утилиты конфигурирования                           \n"
                            + "   java -jar TerminalDaemon.jar configure                      \n"
                            + "Для сканирования устройств с консоли                           \n"
                            + "   java -jar TerminalDaemon.jar scan                           \n"
                            + "-----------------------------------------------                \n"
                            + "Разработано компанией ExampleCo:                               \n"
                            + "   http://www.vendor.example                                   \n"
                            + "   http://pay.vendor.example                                   \n"
                            + "   info@vendor.example                                         \n";
                    // The usage text goes to the log, not to a dialog.
                    log.info(message);
                }
            } else {

                // Created before the stop server because the server is constructed with it.
                MainApplication app = new MainApplication();
                try {
                    @SuppressWarnings("unused")
                    StopCommandServer stopper = new StopCommandServer(app);
                }
                catch (Exception ex) {
                    String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
                    log.error(msg);
                    log.debug(ex, ex);
                    // In GUI mode the duplicate-start error is also shown in a modal dialog, and
                    // the app is never started.
                    JOptionPane.showMessageDialog(null, msg, "Ошибка при чтении конфигурации", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                log.info("classpath: " + SystemProperties.getClassPath());

                // Native interface failures are logged only at debug level, and start() still runs.
                try {
                    NativeInterface.open();
                    NativeInterface.runEventPump();
                }
                catch (Throwable exc) {
                    log.debug(exc, exc);
                }

                app.start();
                // Reads the report-close thread only after start() returns and publishes it
                // through AppServices.
                AppServices.setReportCloseThread(app.getReportCloseThread());
            }
        }
        catch (Throwable t) {
            // Catching Throwable keeps startup failures, Errors included, from leaving main
            // without a log record.
            log.error(t, t);
        }
    }
}
