/*
 * Makes a single check per run: if no payment has been made for longer than the configured number
 * of minutes, it leaves a marker data file and reboots the terminal. The check is skipped at night
 * when night mode is on, and it is turned off entirely by a non-positive timeout.
 */
package ru.torteza.application;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.DataFiles;

public final class PaymentTimeoutWatcher implements Runnable {

    /**
     * Ссылка на клиент для связи с сервером
     */
    private QueuedServerConnector connector;

    /**
     * Логгер
     */
    private Logger log;

    /**
     * Конструктор
     */
    public PaymentTimeoutWatcher(QueuedServerConnector connector) {
        //Подготовка логгеров
        this.log = Logger.getLogger("maintenance");
    }

    @Override
    public final void run() {
        try {
            boolean useNightMode = ReferenceManager.getInstance().getPointOptions().isUseNightMode();
            GregorianCalendar calendar = new GregorianCalendar();
            int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
            // Night here runs from 22:00 to 07:59 by the local clock.
            if ((hour < 8 || hour >= 22) && useNightMode) {
                return; // перезагрузку ночью пока не отключим
            }

            int notPaymentRebootTimeout = ReferenceManager.getInstance().getPointOptions().getNotPaymentRebootTimeout();  //в минутах
            if (notPaymentRebootTimeout <= 0) {
                return; //функция выключена настройками
            }
            Operation lastPayment = Session.getInstance().getLastPayment();
            Date lastPaymentDate = lastPayment == null ? null : lastPayment.getDate();
            long timeSpent;
            if (lastPaymentDate == null) {
                // With no recorded payment, the idle time is the JVM uptime in seconds.
                timeSpent = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
            } else {
                // Taking the minimum treats a payment older than the current start as if it
                // happened at the start. For example, an uptime of 20 minutes and a last payment 2
                // hours ago give 1200 s, which does not exceed a 30-minute limit of 1800 s.
                timeSpent = Math.min(ManagementFactory.getRuntimeMXBean().getUptime(),
                        System.currentTimeMillis() - lastPaymentDate.getTime()) / 1000L;
            }
            if (timeSpent > notPaymentRebootTimeout * 60) {
                log.info("Перезагрузка терминала из-за отсутствия платежей больше "
                        + notPaymentRebootTimeout
                        + " минут." + "("
                        + timeSpent
                        + " сек)");

                DataFiles.createDataFile("_flag_nopaytimeout");
                SafeReboot.getInstance().reboot();
            }

        } catch (Throwable t) {
            // Any failure, including a missing options object, is logged and the check simply
            // ends.
            log.error(t, t);
        }
    }
}
