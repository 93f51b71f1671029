/*
 * Drives the locker over one fake board with no connectors. Checks per-cell open results, one
 * listener report for the lines seen, refusal of jobs before start and for an unknown cell, and
 * that a failing listener does not halt job processing.
 */
package ru.torteza.locker2.impl.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.ralriro.model.locker.controller.ControllerLinesState;
import ru.torteza.locker2.CellAddress;
import ru.torteza.locker2.LineState;
import ru.torteza.locker2.OpenJob;
import ru.torteza.locker2.TortezaLockerException;
import ru.torteza.locker2.impl.LockerConfig;

class LockerImplTest {

    /** A board that opens only its even lines and reports the lines it opened. */
    static class Board implements Controller {
        /**
         * Lines opened so far; each openLines call returns all of them, not only the ones asked
         * for.
         */
        final Set<Integer> open = new TreeSet<>();
        public int getBoardId() { return 7; }
        public Set<Integer> openLines(Set<Integer> lines) {
            for (int l : lines) if (l % 2 == 0) open.add(l);
            return new TreeSet<>(open);
        }
        public Set<Integer> readStatus() { return new TreeSet<>(open); }
        public boolean isAlive() { return true; }
        public void setLines(Set<Integer> lines) { }
    }

    private final Board board = new Board();
    private final LockerImpl locker = new LockerImpl(4, new BoardSet(new Connector[0], new Controller[]{board}),
            new LockerConfig(1000), false);

    @Test
    void openJobReportsEachCellAndStateChangesOnce() {
        List<ControllerLinesState> states = new CopyOnWriteArrayList<>();
        locker.addListener(states::add);
        // A one-slot array lets the callback lambda hand its result back; execute has run the job
        // by the time it returns, since the map is checked right after.
        Map<CellAddress, LineState>[] result = new Map[1];
        locker.execute(new OpenJob(null, Set.of(new CellAddress(0, 1), new CellAddress(0, 2)), r -> result[0] = r));
        assertEquals(Map.of(new CellAddress(0, 1), LineState.CLOSED, new CellAddress(0, 2), LineState.OPEN), result[0]);

        locker.readLines();
        locker.readLines();
        assertEquals(1, states.size());
        assertEquals(Set.of(2), states.get(0).getOpenLines());
    }

    @Test
    void jobsAreRefusedBeforeStartAndForUnknownCells() {
        OpenJob job = new OpenJob(null, Set.of(new CellAddress(0, 4)), r -> { });
        // Before start the job is refused outright; after start the same job for cell 0,4 is still
        // refused.
        assertThrows(TortezaLockerException.class, () -> locker.addJob(job));
        locker.start();
        try {
            assertThrows(TortezaLockerException.class, () -> locker.addJob(job));
        } finally {
            // Stopped in finally so the started locker is stopped even when the assertion fails.
            locker.stop();
        }
    }

    @Test
    void aListenerThatFailsDoesNotStopTheJobs() throws Exception {
        LockerImpl running = new LockerImpl(4, new BoardSet(new Connector[0], new Controller[]{board}),
                new LockerConfig(10), false);
        CountDownLatch told = new CountDownLatch(1);
        // The listener counts down and then throws; the job added below must still finish, so the
        // exception must not reach job processing.
        running.addListener(state -> {
            told.countDown();
            throw new IllegalStateException("listener failed");
        });
        CountDownLatch done = new CountDownLatch(1);
        running.start();
        try {
            // Waits up to five seconds for the running locker to report lines by itself, before
            // any job is added.
            assertTrue(told.await(5, TimeUnit.SECONDS));
            running.addJob(new OpenJob(null, Set.of(new CellAddress(0, 2)), r -> done.countDown()));
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            running.stop();
        }
    }
}
