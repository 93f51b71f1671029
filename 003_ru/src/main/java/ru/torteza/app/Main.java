/*
 * Entry point of the terminal application. It first sets JVM-wide security settings, registers
 * cryptography providers and points the localized message files at the application's resource
 * folder, then fills the shared AppConfiguration with the software type and paths. A first
 * argument of shutdown sends a stop command to a running copy, scan probes hardware ports and logs
 * what it finds, and any other argument logs a usage text; all three return without starting the
 * UI. With no arguments it prepares the look and feel, creates the stop-command server for the
 * application, opens the native interface and starts ApplicationStarter.
 */
package ru.torteza.app;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import com.sun.net.ssl.internal.ssl.Provider;

import i18n.LocalizedMessages;

import java.io.File;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.torteza.application.UncaughtErrorHandler;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scan.ConfigDeviceFilter;
import ru.torteza.hardware.scan.DeviceScanner;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.advanced.configuration.SoftwareType;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.module.ResourcePaths;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.system.util.OsType;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.PortBlacklist;

public class Main {
    /**
     * Uses the same "start" logger name as UpdateMain, so both write through the same log4j
     * logger.
     */
    private static final Logger log = Logger.getLogger("start");

    public static void main(String[] args) {
        try {
            // Successful DNS lookups are cached for 86400 seconds, that is one day, while failed
            // lookups are not cached, so a name that was briefly unreachable is looked up again on
            // the next call.
            Security.setProperty("networkaddress.cache.ttl", "86400");
            Security.setProperty("networkaddress.cache.negative.ttl", "0");
            // Unlike the BouncyCastle registration below, a failure here is caught only by the
            // outer handler, which logs it and ends startup.
            Security.addProvider(new Provider());
            try {
                Security.addProvider(new BouncyCastleProvider());
            } catch (Exception ex) {
                log.error(ex, ex);
            }

            try {
                String designFileName;
                // A ReferenceException from the menu lookup is swallowed, leaving styleMessage at
                // whatever LocalizedMessages already holds; a null menu or an empty design name
                // also leaves it unchanged.
                Menu menu = ReferenceManager.getInstance().getMenu();
                designFileName = (menu == null ? null : menu.getMenuDesign());
                if (designFileName != null && !designFileName.isEmpty()) {
                    LocalizedMessages.styleMessage = new File(PathUtils.getAppHome() + "/resources/i18n/" + designFileName);
                }
            } catch (ReferenceException e) {
            }
            // Set unconditionally, after the optional style file, to the i18n directory under the
            // application home.
            LocalizedMessages.message = new File(PathUtils.getAppHome() + "/resources/i18n/");


            // These settings are made before argument handling, so the shutdown and scan branches
            // also run with the software type and the home, encode and bin paths in place.
            AppConfiguration.getInstance().setSoftwareType(SoftwareType.Terminal);

            AppConfiguration.getInstance().setHomePath(PathUtils.getAppHome());

            AppConfiguration.getInstance().setDsPath(ResourcePaths.getEncodeDir());

            AppConfiguration.getInstance().setBinPath(PathUtils.getFilePath("bin"));

            if (args.length > 0) {
                if (args[0].equals("shutdown")) {
                    try {
                        // A failure is only logged; the branch returns either way, so this process
                        // never starts the UI.
                        StopCommandServer.sendStopCommand();
                        log.info("Команда останова успешно послана");
                    } catch (Exception ex) {
                        log.error("Ошибка при посылке команды останова" + ex.getMessage());
                    }
                    return;
                } else if (args[0].equals("scan")) {
                    // Installed only for the scan branch; the normal start path in this method
                    // sets no default handler.
                    Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler());
                    try {
                        // The server is created with a null application before scanning; if its
                        // constructor throws, the outer catch reports a possible second running
                        // copy and no scan takes place.
                        StopCommandServer stopServer = new StopCommandServer(null);
                        try {
                            DeviceScanner sc = new DeviceScanner(ConfigDeviceFilter.getInstance());
                            log.info("---------------------------------------------------------");
                            log.info(new Date() + " Начинаю сканирование устройств");
                            // Both filters are null and the port blacklist is loaded with a null
                            // argument; an exception from the scan is logged with its message and
                            // the branch still returns.
                            Map<BasePort, DeviceType> devices = sc.scan(null, null, PortBlacklist.loadPortBlacklist(null));
                            log.info(new Date() + " Завершил сканирование");
                            log.info("---------------------------------------------------------");
                            if (devices.size() > 0) {
                                Iterator<BasePort> keys = devices.keySet().iterator();
                                while (keys.hasNext()) {
                                    BasePort conn = keys.next();
                                    DeviceType dt = devices.get(conn);
                                    log.info("Порт: " + conn.getName() + ", тип: " + conn.getType());
                                    log.info("    Класс устройства: " + dt.getDeviceClass());
                                    log.info("    Тип устройства  : " + dt);
                                    // The cast to SerialPort is guarded by the port type, so port
                                    // parameters are logged only for serial ports.
                                    if (conn.getType() == PortType.SerialPort)
                                        log.info("    Параметры порта : " + ((SerialPort) conn).getParams());
                                    log.info("");
                                }
                            } else {
                                log.info("Устройств не обнаружено");
                            }
                            log.info("---------------------------------------------------------");

                        } catch (Exception ex) {
                            log.error("Сканирование прервано: " + ex.getMessage());
                        }
                    } catch (Exception ex) {
                        log.error("Ошибка при запуске приложения, возможно запущена вторая копия ПО");
                        log.debug(ex, ex);
                    }
                    return;
                } else {
                    // Any first argument other than shutdown and scan only logs this usage text
                    // and returns.
                    String message = "\nНеверный формат запуска приложения                             \n" +
                            "Для запуска основного приложения наберите                      \n" +
                            "   java -jar TerminalDaemon.jar                                \n" +
                            "Для корректной остановки приложения                            \n" +
                            "   java -jar TerminalDaemon.jar shutdown                       \n" +
                            "Для запуска утилиты конфигурирования                           \n" +
                            "   java -jar TerminalDaemon.jar configure                      \n" +
                            "Для сканирования устройств с консоли                           \n" +
                            "   java -jar TerminalDaemon.jar scan                           \n" +
                            "-----------------------------------------------                \n" +
                            "Разработано компанией Vendor Corp:                             \n" +
                            "   http://www.vendor.example                                   \n" +
                            "   http://www.portal.example                                   \n" +
                            "   info@vendor.example                                         \n";
                    log.info(message);
                    return;
                }
            }

            // A failure to install the system look and feel is logged at debug level, and startup
            // continues with the default one.
            if (OsType.detectOs() == 2) {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Throwable ex) {
                    log.debug(ex, ex);
                }
            }

            try {
                // Loading the class by name runs its static initializer; if the class is absent or
                // fails to load, the error is logged at debug level and startup continues.
                Class.forName("ru.torteza.skin.SkinInitializer");
            } catch (Exception ex) {
                log.debug(ex, ex);
            }

            ApplicationStarter app = new ApplicationStarter();
            try {
                // Created with the application before anything starts; if creation fails, the user
                // sees an error dialog suggesting a second running copy and main returns without
                // starting the app.
                StopCommandServer stopServer = new StopCommandServer(app);
            } catch (Exception ex) {
                String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
                log.info(msg);
                log.debug(ex, ex);
                JOptionPane.showMessageDialog(null, msg, "Ошибка при чтении конфигурации", JOptionPane.ERROR_MESSAGE);
                return;
            }

            log.info("classpath: " + SystemProperties.getClassPath());

            try {
                // The native interface is opened before its event pump runs; any Throwable from
                // either is logged at debug level and app.start still runs.
                NativeInterface.open();
                NativeInterface.runEventPump();
            } catch (Throwable ex) {
                log.debug(ex, ex);
            }

            app.start();
        } catch (Throwable ex) {
            log.error(ex, ex);
        }
    }

}
