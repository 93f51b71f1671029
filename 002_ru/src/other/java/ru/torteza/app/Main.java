/*
 * Starts the terminal process and picks its mode from the first command-line argument. Every mode
 * first sets DNS cache times, adds security providers, points LocalizedMessages at the i18n
 * resources and fills RuntimeConfiguration with the software type and the home, auto-complete and
 * bin paths. After that, "shutdown" sends a stop command through Commander, "scan" probes serial
 * ports and logs the devices found, and any other argument only logs a usage text. With no
 * argument, the full TerminalApplication starts with its native UI event pump. Any Throwable that
 * escapes is logged, not rethrown.
 */
package ru.torteza.app;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import com.sun.net.ssl.internal.ssl.Provider;

import i18n.LocalizedMessages;

import java.io.File;
import java.security.Security;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.application.UncaughtExceptionListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.scanner.DTFImpl;
import ru.torteza.hardware.scanner.Scanner;
import ru.torteza.input.model.advanced.configuration.RuntimeConfiguration;
import ru.torteza.input.model.advanced.configuration.SoftwareType;
import ru.torteza.io.BasePort;
import ru.torteza.io.PortType;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.Paths;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceUtil;

public class Main {

    private static final Logger LOG = Logger.getLogger("start");

    public static void main(String[] args) {
        try {
            // Successful host lookups are cached for 86400 seconds, while a ttl of 0 means failed
            // lookups are not cached and are retried each time.
            Security.setProperty("networkaddress.cache.ttl", "86400");
            Security.setProperty("networkaddress.cache.negative.ttl", "0");

            // This provider is added outside the inner try, so a failure here aborts startup
            // through the outer catch; a BouncyCastle failure below is only logged.
            Security.addProvider(new Provider());
            try {
                Security.addProvider(new BouncyCastleProvider());
            } catch (Exception ex) {
                LOG.error(ex, ex);
            }

            // A missing menu, an empty design or a ReferenceException leaves LocalizedMessages.styleMessage
            // unchanged, and startup continues.
            try{
                Menu menu = ReferenceManager.getInstance().getMenu();
                String menuDesign = menu == null ? null : menu.getMenuDesign();
                if (menuDesign != null && !menuDesign.isEmpty()) {
                    // The design name is appended to <app home>/resources/i18n/, so a design
                    // "blue" gives <app home>/resources/i18n/blue.
                    LocalizedMessages.styleMessage = new File(PathUtils.getAppHome() + "/resources/i18n/" + menuDesign);
                }
            } catch (ReferenceException e){};
            LocalizedMessages.message = new File(PathUtils.getAppHome() + "/resources/i18n/");
            // These settings are made before the argument check, so the shutdown, scan and full
            // modes all see the same configuration.
            RuntimeConfiguration.getInstance().setSoftwareType(SoftwareType.Terminal);
            RuntimeConfiguration.getInstance().setHomePath(PathUtils.getAppHome());
            RuntimeConfiguration.getInstance().setDsPath(Paths.getAutoCompletePath());
            RuntimeConfiguration.getInstance().setBinPath(PathUtils.getFilePath("bin"));
            if (args.length > 0) {
                if (args[0].equals("shutdown")) {
                    try {
                        // A failure to send the command is only logged, and main then returns
                        // normally.
                        Commander.shutdown();
                        LOG.info("Комманда останова успешно послана");
                    } catch (Exception ex) {
                        LOG.error("Ошибка при посылке комманды останова" + ex.getMessage());
                    }
                } else if (args[0].equals("scan")) {
                    // Installed before Commander and Scanner start, so exceptions escaping threads
                    // they create without their own handler reach UncaughtExceptionListener.
                    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionListener());
                    try {
                        // Commander is created with no application; if its constructor throws,
                        // scanning is skipped and the log suggests a second running copy.
                        new Commander(null);
                        try {
                            Scanner sc = new Scanner(DTFImpl.getInstance());
                            LOG.info("---------------------------------------------------------");
                            LOG.info(new Date() + " Начинаю сканирование устройств");
                            // The port blacklist from ResourceUtil is passed along with two nulls;
                            // the result maps each port to the device type found on it.
                            Map<BasePort, DeviceType> devices = sc.scanSerialPorts(null, null, ResourceUtil.getPortsBlacklist(null));
                            LOG.info(new Date() + " Завершил сканирование");
                            LOG.info("---------------------------------------------------------");
                            if (devices.size() > 0) {
                                for (BasePort conn : devices.keySet()) {
                                    DeviceType dt = devices.get(conn);
                                    LOG.info("Порт: " + conn.getName() + ", тип: " + conn.getType());
                                    LOG.info("    Класс устройства: " + dt.getDeviceClass());
                                    LOG.info("    Тип устройства  : " + dt);
                                    // Only SerialPort instances have parameters to print, so the
                                    // cast is guarded by the port type check.
                                    if (conn.getType() == PortType.SerialPort) {
                                        LOG.info("    Параметры порта : " + ((SerialPort) conn).getParams());
                                    }
                                    LOG.info("");
                                }
                            } else {
                                LOG.info("Устройств не обнаружено");
                            }
                            LOG.info("---------------------------------------------------------");
                        } catch (Exception ex) {
                            LOG.error("Сканирование прервано: " + ex.getMessage());
                        }
                    } catch (Exception ex) {
                        LOG.error("Ошибка при запуске приложения, возможно запущена вторая копия ПО");
                        LOG.debug(ex, ex);
                    }
                } else {
                    // Any first argument other than shutdown or scan ends here with this usage
                    // text logged and nothing started.
                    String message = "\n" +
                            "Неверный формат запуска приложения                             \n" +
                            "Для запуска основного приложения наберите                      \n" +
                            "   java -jar TerminalDaemon.jar                                \n" +
                            "Для корректной остановки приложения                            \n" +
                            "   java -jar TerminalDaemon.jar shutdown                       \n" +
                            "Для запуска утилиты конфигурирования                           \n" +
                            "   java -jar TerminalDaemon.jar configure                      \n" +
                            "Для сканирования устройств с консоли                           \n" +
                            "   java -jar TerminalDaemon.jar scan                           \n" +
                            "-----------------------------------------------                \n" +
                            "Разработано компанией Example Vendor:                          \n" +
                            "   http://www.vendor.example                                   \n" +
                            "   http://www.billing.example                                  \n" +
                            "   info@vendor.example                                         \n";
                    LOG.info(message);
                }
            } else {
                // The system look and feel is applied only when OsDetector reports 2; a failure is
                // debug-logged and startup goes on.
                if (OsDetector.current() == 2) {
                    try {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    } catch (Throwable ex) {
                        LOG.debug(ex, ex);
                    }
                }

                try {
                    // Loading the class by name runs its static initializer; if the class is
                    // absent, the error is only debug-logged.
                    Class.forName("ru.torteza.skin.SkinLoader");
                } catch (Exception ex) {
                    LOG.debug(ex, ex);
                }

                // The application is built first so Commander can be handed it; it is started only
                // at the end.
                TerminalApplication app = new TerminalApplication();

                try {
                    // A failure here shows an error dialog and returns from main, so app.start is
                    // never called.
                    new Commander(app);
                } catch (Exception ex) {
                    String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
                    LOG.info(msg);
                    LOG.debug(ex, ex);
                    JOptionPane.showMessageDialog(null, msg, "Ошибка при чтении конфигурации", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                LOG.info("classpath: " + SystemProp.getJavaClasspath());
                // Errors from the native interface are only debug-logged and do not prevent
                // app.start below.
                try {
                    // Run main event loop.
                    NativeInterface.open();
                    NativeInterface.runEventPump();
                } catch (Throwable ex) {
                    LOG.debug(ex, ex);
                }
                app.start();
            }
        } catch (Throwable ex) {
            LOG.error(ex, ex);
        }
    }

}
