/*
 * Synchronizes the local clock with the server's time when its action fires. actionPerformed hands
 * a TimeSyncTask to the TaskExecutor. The task's execute builds proxy settings from the
 * NetworkPanel fields, creates a connector for the default connector configuration, and returns
 * one of three things: the ping result, an exception, or 1 when no connector is configured.
 * onResult branches on the type of that value and shows a dialog through the LazyInitializator;
 * for a Date it also sets the system time through OsController.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.panels.NetworkPanel;
import ru.torteza.configurator.task.Task;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.srv.connector.AbstractConnector;
import ru.torteza.srv.connector.ConnectorConfiguration2;
import ru.torteza.srv.connector.ConnectorFactory2;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.system.util.os.OsController;

public class SyncTimeListener implements ActionListener {

    private final LazyInitializator initializator;
    private final NetworkPanel panel;
    private final TaskExecutor taskExecutor;
    private final Logger log = Logger.getLogger("scanner");

    public SyncTimeListener(LazyInitializator initializator, NetworkPanel panel,
                            TaskExecutor taskExecutor) {
        // With additivity off, entries on the "scanner" logger reach only that logger's own
        // appenders, not those of its ancestor loggers.
        log.setAdditivity(false);
        this.initializator = initializator;
        this.panel = panel;
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The sync work runs as a Task through the executor, so the network call and the clock
        // change are not done directly in the listener.
        taskExecutor.execute(new TimeSyncTask());
    }

    private class TimeSyncTask extends Task {

        @Override
        public Object execute() {
            ConnectorConfiguration2 configuration;
            // Without a default connector no connection is attempted, and the else branch returns
            // 1.
            if ((configuration = AppConfiguration.getInstance().getDefaultConnector()) != null) {
                try {
                    ProxyConfiguration proxy;
                    proxy = new ProxyConfiguration();
                    // Proxy settings come from the panel's current field values, so values typed
                    // there but not yet saved are used for this request.
                    proxy.setUseProxy(panel.getUseProxyCheckBox().isSelected());
                    proxy.setProxyHost(panel.getProxyHostTextField().getText());
                    proxy.setProxyPort(panel.getProxyPortTextField().getText());
                    proxy.setAuthProxy(panel.getUseProxyAuthCheckBox().isSelected());
                    proxy.setProxyUser(panel.getProxyUserTextField().getText());
                    proxy.setProxyPassword(panel.getProxyPasswordTextField().getText());

                    AbstractConnector serverInterface;
                    serverInterface = ConnectorFactory2.createConnector(configuration.getType(),
                            configuration, proxy, new AppStateWatcherStub());
                    // The return value of ping is passed on unchanged; onResult treats a Date as
                    // the server time and null as missing access rights.
                    return serverInterface.ping();
                } catch (Exception e) {
                    return e;
                }
            // an Integer result means no server connection is configured
            }else return 1;
        }

        @Override
        public void onResult(Object object) {
            // The branches are checked in the order null, Integer, Exception, Date; a value of any
            // other type matches none of them and nothing is shown.
            if (object == null) {
                initializator.getDialog(
                        "Нет прав доступа к серверу. Невозможно выполнить синхронизацию", true);
                return;
            } else if (object instanceof Integer) {
                initializator.getDialog(
                        "Не настроено подключение к серверу. Невозможно выполнить синхронизацию",
                        true);
                return;
            } else if (object instanceof Exception) {
                Exception ex = (Exception) object;
                initializator.getDialog(
                        "Произошел сетевой сбой при запросе времени сервера. " +
                                "Невозможно выполнить синхронизацию. Ошибка: " +
                                ex.getMessage(), true
                );
                return;
            } else if (object instanceof Date) {
                Date date = (Date) object;
                // The local clock is logged both before and after setTime, so the log shows the
                // drift and the effect of the change.
                log.info("Локальное время: " + new Date() + ", время сервера: " + date);
                // setTime returns an int code; only 0 is treated as success, and any other value
                // is shown as the error code, e.g. a result of 5 gives a dialog ending in 5.
                int res = OsController.getInstance().setTime(date);
                log.info(new StringBuilder("Результат синхронизации: ").append(res).
                        append(", локальное время: ").append(new Date()).toString());
                if (res == 0) {
                    initializator.getDialog("Время успешно синхронизировано!", true);
                    return;
                }else {
                    initializator.getDialog(
                            "Невозможно установить локальное время. Возможно не хватает прав. " +
                                    "Код ошибки: " + res, true);
                    return;
                }
            }
        }
    }
}
