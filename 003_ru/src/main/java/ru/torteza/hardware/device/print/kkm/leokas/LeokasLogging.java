/*
 * Supplies a dedicated log4j logger named "leoframes" that writes to its own daily-rolling UTF-8
 * file, whose location is resolved through PathUtils.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import ru.torteza.system.util.PathUtils;

final class LeokasLogging {
    private static final String logFilePath = "/log/add/leoframes/current.log";

    private static Logger logger = null;

    private LeokasLogging() {
    }

    public static Logger getLogger() {
        // Configures the logger only on its first request and reuses it afterwards. Turning
        // additivity off keeps these entries out of parent appenders.
        if (logger == null) {
            logger = Logger.getLogger("leoframes");
            logger.setAdditivity(false);
            logger.setLevel(Level.ALL);
            DailyRollingFileAppender fileAppender = new DailyRollingFileAppender();
            fileAppender.setEncoding("UTF-8");
            fileAppender.setLayout(new PatternLayout("%d{dd.MM.yyyy HH:mm:ss,SSS} %5p [%t] %m%n"));
            fileAppender.setFile(PathUtils.getPath(logFilePath));
            fileAppender.setDatePattern("'.'yyyy-MM-dd");
            fileAppender.activateOptions();
            logger.addAppender(fileAppender);
        }
        return logger;
    }
}
