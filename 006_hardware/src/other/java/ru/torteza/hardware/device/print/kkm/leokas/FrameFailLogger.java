/*
 * Supplies a dedicated log4j logger that writes raw request and response frames to a daily rolling
 * file. It is configured on the first getLogger call and reused afterwards.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import ru.torteza.system.util.PathUtils;

class FrameFailLogger {
    private static Logger log = null;
    private static final String CURRENT = "/log/add/leoframes/current.log";

    public static Logger getLogger() {
        if (log == null) {
            log = Logger.getLogger("leoframes");
            // With additivity off, frame dumps reach only this file and not parent appenders.
            log.setAdditivity(false);
            log.setLevel(Level.ALL);
            DailyRollingFileAppender appender = new DailyRollingFileAppender();
            appender.setEncoding("UTF-8");
            appender.setLayout(new PatternLayout("%d{dd.MM.yyyy HH:mm:ss,SSS} %5p [%t] %m%n"));
            appender.setFile(PathUtils.getPath(CURRENT));
            // Rolled files get a dot and a date suffix; the current day keeps the CURRENT path.
            appender.setDatePattern("'.'yyyy-MM-dd");
            appender.activateOptions();
            log.addAppender(appender);
        }
        return log;
    }
}
