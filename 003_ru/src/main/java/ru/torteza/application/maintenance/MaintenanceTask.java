/*
 * Runs the daemon's housekeeping on one thread. After a ten-minute start delay it checks file
 * permissions under the application home once, then runs a cleanup pass at once and again after
 * each sleep sized by TimeUtil.untilMidnight. Each pass queues the free disk space for the server,
 * deletes files older than ninety days from fixed log and upload directories, and zips log files
 * older than two days. Interrupting the thread ends the loop and leaves the interrupt flag set.
 */
package ru.torteza.application.maintenance;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.DaemonVersion;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.TimeUtil;

/**
 * Периодические задачи демона
 * 
 * +периодическая прорверка прав доступа
 * 
 * +Просыпаться с наступлением нового дня и писать в лог, выводить версию программы
 * 
 * +Архивировать логи и удалять старые логи
 * 
 * +Очищать директорию выгрузки данных MPPK
 * 
 * +Периодически сообщать об оставшемся свободном месте терминала
 */
public final class MaintenanceTask implements Runnable {

    /**
     * Milliseconds in one day, 86,400,000; the trailing L makes the product long, so 3 * 30 *
     * DAY_MILLIS = 7,776,000,000 does not overflow int.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private QueuedServerConnector clientInterface;

    private Logger log;

    public MaintenanceTask(final QueuedServerConnector clientInterface) {
        // A null connector is rejected at construction because every cleanup pass sends the
        // free-space figure through it.
        if (null == clientInterface) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }
        this.clientInterface = clientInterface;

        this.log = Logger.getLogger("maintenance");

        // With additivity off, messages of the maintenance logger do not reach the appenders of
        // its parent loggers.
        this.log.setAdditivity(false);
    }

    @Override
    public final void run() {
        try {
            this.log.info("Sleep 10 minutes");
            // Delays the first permission check and cleanup by ten minutes after the task starts.
            Thread.sleep(10 * 60 * 1000L);
            try {
                this.log.info("Check permissions");
                final List<File> files = new UnreadableFileFinder().findUnreadableFiles(
                        new File(PathUtils.getAppHome()));

                this.log.info("Check complete");
                if (files.size() > 0) {
                    this.log.info("Wrong permission: ");
                    for (File f : files) {
                        this.log.info("    " + f.getAbsolutePath());
                    }
                    this.log.info("-");
                    // A non-empty result is also raised through ProblemNotifier, with the whole
                    // list in the message.
                    ProblemNotifier.notifyProblem("Wrong permission: " + files);
                } else {
                    this.log.info("System has no problem");
                }
            } catch (IOException ex) {
                // A failed directory walk is only logged; the task still goes on to cleanup and
                // the daily loop.
                this.log.info("Error on process files", ex);
            }

            runCleanup();

            long interval;
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(interval = TimeUtil.untilMidnight());

                Date dt = new Date();
                // Writes the date and software version into every logger currently known to the
                // log4j repository, so each one records the day change.
                Enumeration en = Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();
                while (en.hasMoreElements()) {
                    Logger l = (Logger) en.nextElement();
                    l.info("New day has come: " + dt + ". Software version: " + DaemonVersion.version);
                }

                runCleanup();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared so callers can see the
            // interruption; the task then returns.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Deletion runs before compression, so archives made in this pass are fresh and are not
     * removed in the same pass; each directory is handled on its own, without recursion.
     */
    private void runCleanup() {
        this.log.info("Process dirs");
        // Считать свободное место
        this.log.info("Send free space");
        final File file = new File(PathUtils.getAppHome());

        // Usable bytes are divided by 1,048,576 to give whole mebibytes; for example 5,368,709,120
        // bytes gives 5120, which is then cast to int for the queue.
        long freeSpace = file.getUsableSpace() / 1048576;
        this.clientInterface.enqueueInteger((int) freeSpace);

        // Удалять рабочие логи оборудования старше 3-х месяцев
        // Удалять отчеты для передачи на сервер старше 3-х месяцев
        this.log.info("Clean");

        deleteOldFiles(PathUtils.getAppHome() + "/log/card/");
        deleteOldFiles(PathUtils.getAppHome() + "/log/add/leoframes/");
        deleteOldFiles(PathUtils.getAppHome() + "/log/add/");
        deleteOldFiles(PathUtils.getAppHome() + "/log/");
        // The upload directory comes from the MPPK path in AppConfiguration and is only cleaned,
        // never compressed.
        deleteOldFiles(AppConfiguration.getInstance().getMppkPath() + File.separator + "PathToUploadData" + File.separator);

        // Архивировать логи
        this.log.info("Compress");
        compressLogs(PathUtils.getAppHome() + "/log/card/");
        compressLogs(PathUtils.getAppHome() + "/log/add/leoframes/");
        compressLogs(PathUtils.getAppHome() + "/log/add/");
        compressLogs(PathUtils.getAppHome() + "/log/");

        this.log.info("Job well done!");
    }

    /**
     * Удалить файлы в каталоге, которые старше 3-оч месяцев
     * 
     * @param path
     *            путь к каталогу
     */
    private static void deleteOldFiles(final String path) {

        // One timestamp taken before the loop serves as now for every file's age.
        final long now = System.currentTimeMillis();
        final File dir = new File(path);
        File[] fs;
        if (dir.isDirectory() && ((fs = dir.listFiles()) != null)) {

            for (File f : fs) {
                // A file is deleted only when it was last modified more than 90 days
                // (7,776,000,000 ms) ago; subdirectories are skipped.
                if ((f != null) && f.isFile() && (3 * 30 * DAY_MILLIS < (now - f.lastModified()))) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Zips each qualifying file into a sibling archive named after it plus .zip and removes the
     * original once copying succeeds; a failure on one file is logged and the remaining files are
     * still processed.
     */
    private void compressLogs(final String dir) {
        byte[] buf = new byte[1000];

        File[] files = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Selects rotated logs such as app.log.3: plain files whose path contains .log.,
                // that are not already .zip archives, and that were last changed more than two
                // days ago.
                if ((pathname.isFile()) && (pathname.getAbsolutePath().contains(".log."))
                        && (!pathname.getAbsolutePath().endsWith(".zip"))
                        && (2 * DAY_MILLIS < (System.currentTimeMillis() - pathname.lastModified()))) {
                    return true;
                }
                return false;
            }
        });

        if ((files != null) && (files.length > 0)) {
            for (File f : files) {
                ZipOutputStream zos = null;
                try {
                    // FileOutputStream overwrites any existing archive with the same name.
                    zos = new ZipOutputStream(new FileOutputStream(f.getAbsolutePath() + ".zip"));
                    zos.setLevel(Deflater.BEST_COMPRESSION);
                    // The archive holds a single entry, the file name with .txt appended; for
                    // example app.log.3 becomes app.log.3.txt.
                    ZipEntry ze = new ZipEntry(f.getName() + ".txt");
                    InputStream in = null;
                    try {
                        zos.putNextEntry(ze);
                        in = new BufferedInputStream(new FileInputStream(f));
                        int read;
                        while ((read = in.read(buf)) >= 0) {
                            zos.write(buf, 0, read);
                        }
                    } catch (IOException ex) {
                        this.log.info("Ошибка при создании архива", ex);
                        // Rethrowing sends control to the outer catch, which skips the delete, so
                        // the original log is kept.
                        throw ex;
                    } finally {
                        IOUtils.closeQuietly(in);
                        try {
                            zos.closeEntry();
                        } catch (Exception e) {

                        }
                    }
                    // Reached only after the whole file has been copied into the entry.
                    f.delete();
                } catch (Exception ex) {
                    this.log.info("Ошибка при создании архива2", ex);
                } finally {
                    // Closing the zip stream finishes the archive and runs on both success and
                    // failure.
                    IOUtils.closeQuietly(zos);
                }
            }
        }
    }
}
