/*
 * Starts the terminal program or runs one of its console modes. First main fixes the JDK address
 * cache times, registers two security providers, and points localization and the runtime
 * configuration at the application home. If a first argument is given, the code either sends a
 * shutdown command, scans serial ports and logs the devices it finds, or logs a usage text, and
 * then returns without starting the GUI. With no arguments it builds the HTML terminal
 * application, registers it with a Commander, opens the native interface and starts the
 * application. Any Throwable that reaches the outer handler is logged, and main returns.
 */
package ru.torteza.app.html;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import com.sun.net.ssl.internal.ssl.Provider;

import i18n.LocalizedMessages;

import java.io.File;
import java.security.Security;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.torteza.app.Commander;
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
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceUtil;

public class HtmlMain {


    private static final Logger LOG = Logger.getLogger("start");

    public static void main(String[] args) {

        try {
            // Указываем время жизни кэша DNS
            Security.setProperty("networkaddress.cache.ttl", "86400");
            Security.setProperty("networkaddress.cache.negative.ttl", "0");

            // addProvider appends the provider to the end of the list; if a provider with the same
            // name is already installed, it returns -1 and leaves the list unchanged.
            Security.addProvider(new Provider());
            try {
                // Wrapped in its own try, so a failure to register BouncyCastle is logged and
                // startup goes on without it.
                Security.addProvider(new BouncyCastleProvider());
            }catch (Exception ex){
                LOG.error(ex,ex);
            }

            // Set before the arguments are checked, so every mode, including the usage text, runs
            // with localization pointed at resources/i18n under the application home.
            LocalizedMessages.message = new File(PathUtils.getAppHome() + "/resources/i18n/");
            RuntimeConfiguration.getInstance().setSoftwareType(SoftwareType.Terminal);
            RuntimeConfiguration.getInstance().setHomePath(PathUtils.getAppHome());


            // Every path inside this block ends with the return below, so no command-line argument
            // ever reaches the GUI startup.
            if (args.length > 0) {
                if (args[0].equals("shutdown")) {
                    try {
                        Commander.shutdown();
                        LOG.info("Команда останова успешно послана");
                    } catch (Exception ex) {
                        LOG.error("Ошибка при посылке команды останова: " + ex.getMessage());
                    }
                    // Просто сканировать
                } else if (args[0].equals("scan")) {
                    // Installed only in scan mode; uncaught exceptions from scanner threads then
                    // go to this listener.
                    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionListener());
                    // Проверим, единственная ли запущена копия ПО терминала
                    try {
                        // The Commander is built only for its side effect and then discarded; if
                        // the constructor throws, the outer catch logs a probable second running
                        // copy, and no scan takes place.
                        new Commander(null);
                        try {
                            // Always null here, so getPortsBlacklist receives null as its
                            // argument.
                            final String blacklistWithDescription = null;
                            Scanner sc = new Scanner(DTFImpl.getInstance());
                            LOG.info("---------------------------------------------------------");
                            LOG.info(new Date() + " Начинаю сканирование устройств");
                            // Returns a map from each port that answered to the type of device
                            // found on it, with blacklisted ports passed in for exclusion.
                            final Map<BasePort, DeviceType> devices = sc.scanSerialPorts(null, null,
                                    ResourceUtil.getPortsBlacklist(blacklistWithDescription)
                            );

                            LOG.info(new Date() + " Завершил сканирование");
                            LOG.info("---------------------------------------------------------");
                            // An empty map, meaning nothing answered, logs the single line saying
                            // no devices were found.
                            if (devices.size() > 0) {
                                for (BasePort conn : devices.keySet()) {
                                    DeviceType dt = devices.get(conn);
                                    LOG.info("Порт: " + conn.getName() + ", тип: " + conn.getType());
                                    LOG.info("    Класс устройства: " + dt.getDeviceClass());
                                    LOG.info("    Тип устройства  : " + dt);
                                    // The cast to SerialPort is done only after the port type has
                                    // been checked, so other kinds of port are logged without
                                    // their parameters.
                                    if (conn.getType() == PortType.SerialPort) {
                                        LOG.info("    Параметры порта : " + ((SerialPort) conn).getParams());
                                    }
                                    LOG.info("");
                                }
                            } else {
                                LOG.info("Устройств не обнаружено");
                            }

                            LOG.info("---------------------------------------------------------");
                            return;
                        } catch (Exception ex) {
                            // A failure during scanning is logged with its message only, and the
                            // method still reaches the return after this block.
                            LOG.error("Сканирование прервано: " + ex.getMessage());
                        }
                    } catch (Exception ex) {
                        LOG.error("Ошибка при запуске приложения, возможно запущена вторая копия ПО");
                        LOG.debug(ex, ex);
                    }
                    // Некорректная опция запуска
                } else {
                    // Any first argument other than shutdown or scan ends up here; the usage text
                    // is built line by line and written to the log, not to standard output.
                    String message = "\n";
                    message += "Неверный формат запуска приложения                             ";
                    message += "\n";

                    message += "Для запуска основного приложения наберите                      ";
                    message += "\n";
                    message += "   java -jar TerminalDaemon.jar                                ";
                    message += "\n";

                    message += "Для корректной остановки приложения                            ";
                    message += "\n";
                    message += "   java -jar TerminalDaemon.jar shutdown                       ";
                    message += "\n";

                    message += "Для запуска утилиты конфигурирования                           ";
                    message += "\n";
                    message += "   java -jar TerminalDaemon.jar configure                      ";
                    message += "\n";

                    message += "Для сканирования устройств с консоли                           ";
                    message += "\n";
                    message += "   java -jar TerminalDaemon.jar scan                           ";
                    message += "\n";

                    message += "-----------------------------------------------                ";
                    message += "\n";
                    message += "Разработано компанией Vendor-corp:                             ";
                    message += "\n";
                    message += "   http://www.vendor-one.example                               ";
                    message += "\n";
                    message += "   http://www.vendor-two.example                               ";
                    message += "\n";
                    message += "   info@vendor-one.example                                     ";
                    message += "\n";

                    LOG.info(message);
                }
                return;
            }

            HtmlTerminalApplication app = new HtmlTerminalApplication();

            try {
                // A second Commander, this time holding the application; if it fails, the user
                // gets a modal error dialog and main returns before the GUI starts.
                new Commander(app);
            } catch (Exception ex) {
                final String msg = "Ошибка при запуске приложения, возможно запущена вторая копия ПО";
                LOG.error(msg);
                LOG.debug(ex, ex);

                JOptionPane.showMessageDialog(null, msg, "Ошибка при чтении конфигурации", JOptionPane.ERROR_MESSAGE);
                return;
            }

            LOG.info("classpath: " + SystemProp.getJavaClasspath());
            try {
                // Any Throwable from the native interface is logged only at debug level, so
                // startup continues to app.start even when the native layer did not open.
                NativeInterface.open();
                NativeInterface.runEventPump();
            } catch (Throwable ex) {
                LOG.debug(ex, ex);
            }

            // Run GUI
            app.start();


        } catch (Throwable ex) {
            // Catches Errors as well as exceptions, so a failure anywhere in startup ends main
            // with a log entry instead of a stack trace on the console.
            LOG.error(ex, ex);
        }
    }


}
