/*
 * Reports software faults, warnings and other events both to a log and as Event objects queued on
 * a QueuedServerConnector. Instance methods do the work. Static helpers forward to the instance
 * set by install and do nothing when none is installed. The "once" helpers drop any message whose
 * hashCode has been seen before, for the life of the process. The throttled helpers drop a message
 * repeated within a timeout, measured in seconds from the installed TimeSource.
 */
package ru.torteza.system.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.application.SafeReboot;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;

public class FaultReporter {
    private static FaultReporter instance;
    private static TimeSource timeSource;
    /**
     * Shared by the fault, event and warning "once" helpers, so a text reported once through one
     * of them is skipped by the others too. Messages with the same String hashCode count as the
     * same message.
     */
    private static final Set<Integer> reportedHashes;
    /**
     * Maps a message hash to the seconds value of its last allowed report, for the throttled
     * helpers.
     */
    private static final Map<Integer, Long> lastReportTimes;
    private Logger logger;
    private QueuedServerConnector server;

    static {
        timeSource = new SystemTimeSource2();
        reportedHashes = new HashSet<Integer>();
        lastReportTimes = new HashMap<Integer, Long>();
    }

    /**
     * Leaves logger and server unset; the two-argument constructor calls it first and then assigns
     * both.
     */
    public FaultReporter() {
    }

    /**
     * Replaces both the instance used by the static helpers and the time source used for
     * throttling.
     */
    public static void install(FaultReporter instance, TimeSource timeMarker) {
        FaultReporter.instance = instance;
        timeSource = timeMarker;
    }

    public void reportException(Throwable ex) {
        // Logs the throwable with its stack trace; the queued event carries only its message,
        // which may be null.
        this.logger.error(ex, ex);
        this.server.enqueueEvent(new Event(EventType.SoftwareFault, ex.getMessage()));
    }

    public void reportFault(String message) {
        this.logger.error(message);
        this.server.enqueueEvent(new Event(EventType.SoftwareFault, message));
    }

    protected void sendEvent(EventType eventType, String message) {
        this.server.enqueueEvent(new Event(eventType, message));
    }

    public void reportWarning(String message) {
        this.logger.warn(message);
        this.server.enqueueEvent(new Event(EventType.Warning, message));
    }

    protected void requestRestart(String cause) {
        this.logger.error("Software fault, needs restart. Cause: " + cause);
        // The event is queued before the restart is triggered.
        this.server.enqueueEvent(new Event(EventType.SoftwareFault, "Reboot requested: " + cause));
        SafeReboot.getInstance().restart(cause);
    }

    private static void reportExceptionNow(Throwable ex) {
        if (instance != null) {
            instance.reportException(ex);
        }
    }

    private static void reportFaultNow(String message) {
        if (instance != null) {
            instance.reportFault(message);
        }
    }

    private static void sendEventNow(EventType eventType, String message) {
        if (instance != null) {
            instance.sendEvent(eventType, message);
        }
    }

    private static void reportWarningNow(String message) {
        if (instance != null) {
            instance.reportWarning(message);
        }
    }

    private static void requestRestartNow(String cause) {
        if (instance != null) {
            instance.requestRestart(cause);
        }
    }

    public static void reportFaultOnce(String message) {
        int mHash;
        if (message == null) {
            return;
        }
        if (reportedHashes.contains(mHash = message.hashCode())) {
            return;
        }
        reportedHashes.add(mHash);
        FaultReporter.reportFaultNow(message);
    }

    public static void reportEventOnce(EventType eventType, String message) {
        int mHash;
        if (message == null) {
            return;
        }
        if (reportedHashes.contains(mHash = message.hashCode())) {
            return;
        }
        reportedHashes.add(mHash);
        String s = message;
        EventType type = eventType;
        // Builds the event directly from the instance rather than through sendEventNow; with no
        // instance the hash is still recorded, so the message stays suppressed later.
        if (instance != null)
            instance.sendEvent(type, s);
    }

    private static void reportWarningOnce(String message) {
        int mHash;
        if (message == null) {
            return;
        }
        if (reportedHashes.contains(mHash = message.hashCode())) {
            return;
        }
        reportedHashes.add(mHash);
        FaultReporter.reportWarningNow(message);
    }

    private static void reportFaultThrottled(String message, int timeout) {
        if (FaultReporter.shouldReport(message, timeout)) {
            FaultReporter.reportFaultNow(message);
        }
    }

    private static void reportWarningThrottled(String message, int timeout) {
        if (FaultReporter.shouldReport(message, timeout)) {
            FaultReporter.reportWarningNow(message);
        }
    }

    /**
     * Returns true when the same message was not reported within the given timeout.
     */
    private static boolean shouldReport(String message, int timeout) {
        if (message == null) {
            return false;
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout must be positive");
        }
        long current = timeSource.getSeconds();
        int mHash = message.hashCode();
        Long mark;
        if ((mark = lastReportTimes.get(mHash)) != null && current - mark < timeout) {
            return false;
        }
        lastReportTimes.put(mHash, current);
        return true;
    }

    /**
     * Both arguments are required; a null server or log throws NullPointerException before any
     * field is set.
     */
    public FaultReporter(QueuedServerConnector server, Logger log) {
        this();
        if (server == null) {
            throw new NullPointerException("ClientInterface is not set");
        }
        if (log == null) {
            throw new NullPointerException("Log is not set");
        }
        this.server = server;
        this.logger = log;
    }
}
