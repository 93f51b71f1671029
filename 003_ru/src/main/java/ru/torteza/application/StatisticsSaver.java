package ru.torteza.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.net.BooleanListener;

/**
 * Класс отправляет статистику по сетевым подключениям с
 * терминала на сервер.<br>
 * Хранит статистику в локальном файле data - раз в день 
 * обнуляет данные и сохраняет файл data, затем отправляет
 * ее на сервер
 * 
 * 
 */
public final class StatisticsSaver implements Runnable, BooleanListener {
    /**
     * Счетчик сетевых соединений
     */
    private NetworkStatistics statistics;
    /**
     * ссылка на сетевой клиент
     */
    private QueuedServerConnector connector;
    /**
     * локальная папка для хранения файла с показаниями сетевого счетчика
     */
    private String dataDir;

    private Logger log;

    /**
     * Конструктор. Инициализирует сохраненными значениями счетчики.
     * 
     * @param client - ссылка на сетевой клиент
     */
    public StatisticsSaver(QueuedServerConnector client) {
        // A connector is required because every rotated period is enqueued to it.
        if (client == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        } else {
            connector = client;
        }

        log = Logger.getLogger("app");
        dataDir =
                PathUtils.getAppHome() + File.separator + "data" + File.separator
                + "network" + File.separator;

        // Must run after dataDir is set. Afterwards statistics is never null.
        load();

    }

    @Override
    public synchronized void update(boolean networkError) {
        // Every status counts toward the total and errors are counted separately. Each update is
        // persisted at once.
        statistics.setNetworkTotal(statistics.getNetworkTotal() + 1);
        if (networkError) {
            statistics.setNetworkError(statistics.getNetworkError() + 1);
        }

        save();
    }

    /**
     * Обнуляет значение счетчика. 
     * Сохраняет файл в папке data
     * Сохранение производится в одной транзакции. То есть в процессе
     * обнуления не могут изменяться значения счетчиков и вызываться save 
     * 
     */
    private synchronized NetworkStatistics rotate() {
        // The old object is handed out for sending while the field gets a new one, so later
        // updates never touch it. Being synchronized with update(), no increment falls between the
        // two.
        NetworkStatistics res = statistics;

        res.setTo(new Date());
        statistics = new NetworkStatistics();
        statistics.setFrom(new Date());

        // Persists the fresh empty counters, so after a restart the period still begins at the
        // rotation time.
        save();
        
        return res;
    }

    /**
     * сохраняет классы статистики в файл data
     */
    private void save() {
        // Called only from synchronized methods. Write errors are swallowed, leaving the previous
        // file contents in place.
        ObjectOutputStream out = null;
        try {
            out =
                    new ObjectOutputStream(new FileOutputStream(  //NOPMD
                            dataDir + "stat.obj"));
            out.writeObject(statistics);
        } catch (Exception e) { //NOPMD
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) { //NOPMD
            }
        }
    }

    /**
     * Загружает сохраненную статистику при запуске
     */
    private void load() {
        create();
        ObjectInputStream in = null;
        try {
            in =
                    new ObjectInputStream(new FileInputStream(    //NOPMD
                            dataDir + "stat.obj"));
            Object obj = in.readObject();
            // A missing or unreadable file, or an object of another type, leads to fresh
            // statistics starting now.
            if (obj instanceof NetworkStatistics) {
                statistics = (NetworkStatistics) obj;
            }
        } catch (Exception e) {  //NOPMD
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {//NOPMD
            }
        }
        if (statistics == null) {
            statistics = new NetworkStatistics();
            statistics.setFrom(new Date());
        }
    }

    private void create() {
        try {
            FileUtil.ensureDirectory(dataDir);
        } catch (FileUtilException e) { //NOPMD
        }
    }

    @Override
    public void run() {
        log.info("*** Start NetworStatistics thread *************************");
        log.info(statistics);
        while (!Thread.currentThread().isInterrupted()) {
            // Rotation is due one calendar day after the period start. If a loaded period is
            // already older than that, delay is not positive and rotation happens immediately.
            Date from = statistics.getFrom();
            Date date = new Date();
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(from);
            calendar.add(Calendar.DATE, 1);
            Date nextDate = calendar.getTime();


            long delay = nextDate.getTime() - date.getTime();

            log.info("Следующий запуск через " + (delay / 1000) + " cекунд");

            try {
                if (delay > 0) {
                    Thread.sleep(delay);
                }

                // An interrupt during the sleep skips rotation and ends the loop.
                send();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        log.info("*** Stop NetworStatistics thread **************************");
    }

    /**
     * Closes the period now and queues its statistics for the server.
     */
    final void send() {
        NetworkStatistics ns = rotate();
        log.info("send: " + ns);
        connector.enqueueNetworkStatistics(ns);
    }

    private static long millisUntilNextDay(final Date date) {
        Date now = new Date();

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        Date nextDate = calendar.getTime();

        return nextDate.getTime() - now.getTime();
    }
}
