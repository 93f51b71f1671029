/*
 * Runs a locker on one background thread: addJob checks and queues open jobs, and the thread takes
 * one or waits up to the poll interval, makes each connector reconnect if needed, opens the job's
 * cells and then reads every board. A board's report becomes its open lines, which are compared
 * with the last ones seen; a change goes to the listeners. setLights runs on the caller's thread.
 */
package ru.torteza.locker2.impl.vc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralriro.model.locker.controller.ControllerLinesState;
import ru.torteza.locker2.CellAddress;
import ru.torteza.locker2.LightSet;
import ru.torteza.locker2.LineState;
import ru.torteza.locker2.Locker;
import ru.torteza.locker2.LockerLight;
import ru.torteza.locker2.LockerListener;
import ru.torteza.locker2.OpenJob;
import ru.torteza.locker2.TortezaLockerException;
import ru.torteza.locker2.impl.LockerConfig;

/**
 * A locker made of boards. One thread runs the open jobs one after another and, while no job
 * waits, reads the lines of every board, telling the listeners when a board's open lines change.
 */
public class LockerImpl implements Locker {

    private static final Logger log = LoggerFactory.getLogger(LockerImpl.class);
    /**
     * Capacity of the job queue; addJob refuses a job once 16 wait.
     */
    private static final int MAX_JOBS = 16;

    private final int lineCount;
    private final BoardSet boards;
    private final LockerConfig config;
    private final boolean inverted;
    private final BlockingQueue<OpenJob> jobs = new LinkedBlockingQueue<>(MAX_JOBS);
    private final List<LockerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Open lines last reported per board index; only readLines reads and writes it.
     */
    private final Map<Integer, Set<Integer>> lastOpen = new HashMap<>();
    /**
     * Volatile because addJob reads it without the lock that start and stop hold.
     */
    private volatile Thread thread;

    /**
     * @param lineCount lines on each board
     * @param inverted  the boards report their closed lines instead of their open ones
     */
    public LockerImpl(int lineCount, BoardSet boards, LockerConfig config, boolean inverted) {
        if (lineCount <= 0) throw new IllegalArgumentException("Line count must be positive: " + lineCount);
        if (boards == null) throw new IllegalArgumentException("BoardSet is null");
        if (config == null) throw new IllegalArgumentException("LockerConfig is null");
        this.lineCount = lineCount;
        this.boards = boards;
        this.config = config;
        this.inverted = inverted;
    }

    @Override
    public void addListener(LockerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addJob(OpenJob job) throws TortezaLockerException {
        if (thread == null) throw new TortezaLockerException("Locker is not started");
        for (CellAddress cell : job.getCells()) {
            // CellAddress rules out negatives, so only upper bounds are checked; with 2 boards of
            // 24 lines, 2:0 or 0:24 refuses the whole job.
            if (cell.getBoard() >= boards.getBoardCount() || cell.getLine() >= lineCount) {
                throw new TortezaLockerException("No such cell: " + cell);
            }
        }
        if (!jobs.offer(job)) throw new TortezaLockerException("Too many jobs");
    }

    @Override
    public void setLights(LightSet lights) {
        Map<Integer, Set<Integer>> byBoard = new TreeMap<>();
        // Every board gets a set, empty when no light is on it, so each board is told to put out
        // all its unlisted lines.
        for (int b = 0; b < boards.getBoardCount(); b++) byBoard.put(b, new TreeSet<>());
        for (LockerLight light : lights.getLights()) {
            Set<Integer> lines = byBoard.get(light.getBlock());
            if (lines != null) lines.add(light.getNumber());
            else log.warn("No board for light {}", light);
        }
        for (Map.Entry<Integer, Set<Integer>> e : byBoard.entrySet()) {
            boards.getController(e.getKey()).setLines(e.getValue());
        }
    }

    @Override
    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "locker");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        if (thread == null) return;
        // stop does not wait; the thread ends at its next interrupt check or wait.
        thread.interrupt();
        thread = null;
    }

    private void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Returns null after the poll interval with no job, so boards are read at least
                // that often and right after each job.
                OpenJob job = jobs.poll(config.getPollIntervalMs(), TimeUnit.MILLISECONDS);
                try {
                    for (Connector connector : boards.getConnectors()) connector.ensureConnected();
                    if (job != null) execute(job);
                    readLines();
                } catch (RuntimeException e) {
                    log.error("Locker cycle failed", e);
                }
            }
        } catch (InterruptedException e) {
            log.info("Locker stopped");
        }
    }

    /**
     * Opens the cells of the job board by board; a cell whose board did not open it is CLOSED.
     */
    void execute(OpenJob job) {
        log.info("Execute {}", job);
        Map<Integer, Set<Integer>> byBoard = new TreeMap<>();
        for (CellAddress cell : job.getCells()) {
            // Groups lines by board so each board gets one openLines call: cells 0:3, 0:5 and 1:2
            // give {0=[3, 5], 1=[2]}.
            byBoard.computeIfAbsent(cell.getBoard(), b -> new TreeSet<>()).add(cell.getLine());
        }
        Map<CellAddress, LineState> result = new TreeMap<>();
        for (Map.Entry<Integer, Set<Integer>> e : byBoard.entrySet()) {
            Set<Integer> opened = boards.getController(e.getKey()).openLines(e.getValue());
            for (int line : e.getValue()) {
                // A null from the board marks all its cells CLOSED.
                boolean open = opened != null && opened.contains(line);
                result.put(new CellAddress(e.getKey(), line), open ? LineState.OPEN : LineState.CLOSED);
            }
        }
        log.info("Result {}", result);
        job.getListener().onResult(result);
    }

    /**
     * Reads every board and tells the listeners of each board whose open lines changed.
     */
    void readLines() {
        for (int b = 0; b < boards.getBoardCount(); b++) {
            Set<Integer> reported = boards.getController(b).readStatus();
            // A failed read keeps the board's last state, so no change is reported.
            if (reported == null) continue;
            Set<Integer> open = new TreeSet<>();
            for (int line = 0; line < lineCount; line++) {
                // With inverted set a line is open when not reported: 4 lines, reported {1}, give
                // {0, 2, 3}; reported lines at or past lineCount are ignored.
                if (reported.contains(line) != inverted) open.add(line);
            }
            // put returns the earlier set, null on a board's first read, so the first successful
            // read is always reported, even with no open lines.
            if (open.equals(lastOpen.put(b, open))) continue;
            ControllerLinesState state = new ControllerLinesState(UUID.randomUUID(), b, open);
            for (LockerListener listener : listeners) listener.onStateChanged(state);
        }
    }
}
