package pro.obvarel.daemon.scheduler;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.scheduler.task.ScheduledTask;

/**
 * Runs each task once a day when its start time comes: a thread looks at the clock every
 * interval and runs the tasks whose start time fell since the last look. The start time is asked
 * anew each time, so a changed setting takes effect at once.
 */
public class Scheduler implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(Scheduler.class);

    private final List<ScheduledTask> tasks = new CopyOnWriteArrayList<>();
    private final long intervalMs;

    public Scheduler(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void add(ScheduledTask task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        LocalDateTime last = LocalDateTime.now();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(intervalMs);
                LocalDateTime now = LocalDateTime.now();
                runDue(last, now);
                last = now;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the tasks whose start time lies after from and not after to.
     */
    void runDue(LocalDateTime from, LocalDateTime to) {
        for (ScheduledTask task : tasks) {
            try {
                LocalTime start = task.getStartTime();
                if (start == null) continue;
                LocalDateTime at = to.toLocalDate().atTime(start);
                if (at.isAfter(to)) at = at.minusDays(1);
                if (!at.isAfter(from)) continue;
                log.info("Run task {} (start {})", task.getName(), start);
                task.execute();
            } catch (RuntimeException e) {
                log.error("Task {} failed", task.getName(), e);
            }
        }
    }
}
