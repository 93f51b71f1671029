/*
 * Checks that the scheduler runs a daily task exactly once when its start time falls inside the
 * window handed to runDue, and neither before nor again in a later window.
 */
package pro.obvarel.daemon.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import pro.obvarel.daemon.scheduler.task.ScheduledTask;

class SchedulerTest {

    @Test
    void taskRunsOnceWhenItsStartTimeFallsBetweenTwoLooks() {
        AtomicInteger runs = new AtomicInteger();
        // The test never waits for real time; it hands runDue explicit from/to times instead.
        Scheduler scheduler = new Scheduler(1000);
        scheduler.add(new ScheduledTask() {
            public String getName() { return "day-close"; }
            public LocalTime getStartTime() { return LocalTime.of(0, 0); }
            public void execute() { runs.incrementAndGet(); }
        });
        LocalDateTime evening = LocalDateTime.of(2026, 12, 14, 23, 59, 40);
        // The first window, 23:59:40 to 23:59:50, ends before midnight, so the midnight task must
        // not run yet.
        scheduler.runDue(evening, evening.plusSeconds(10));
        assertEquals(0, runs.get());
        // The second window, 23:59:50 to 00:00:20, crosses midnight, the task's start time, so it
        // runs once.
        scheduler.runDue(evening.plusSeconds(10), evening.plusSeconds(40));
        assertEquals(1, runs.get());
        // The third window starts after midnight has passed, so the count must stay at one.
        scheduler.runDue(evening.plusSeconds(40), evening.plusSeconds(70));
        assertEquals(1, runs.get());
    }
}
