package pro.obvarel.daemon.scheduler.task;

import java.time.LocalTime;

/**
 * A job the daemon runs once a day at its start time.
 */
public interface ScheduledTask {

    String getName();

    /**
     * The time of day to run at; null while there is none, and the task does not run.
     */
    LocalTime getStartTime();

    void execute();
}
