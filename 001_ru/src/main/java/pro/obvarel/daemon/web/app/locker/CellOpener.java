/*
 * Turns a door's controller and line numbers into a cell address, queues a one-cell open job on
 * the locker controller and blocks the calling thread on a collector until the job reports line
 * states. Every failure path yields false rather than an exception, so callers only ever see
 * opened or not.
 */
package pro.obvarel.daemon.web.app.locker;

import java.util.Collections;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.model.point.postamat.door.PostamatDoorDto;

import ru.torteza.locker2.CellAddress;
import ru.torteza.locker2.LineState;
import ru.torteza.locker2.LockerController;
import ru.torteza.locker2.OpenJob;
import ru.torteza.locker2.TortezaLockerException;

/**
 * Opens the cell of one door and waits for the outcome.
 */
public class CellOpener {

    private static final Logger log = LoggerFactory.getLogger(CellOpener.class);

    private final LockerController locker;

    public CellOpener(LockerController locker) {
        this.locker = locker;
    }

    /**
     * @return true when the door's line opened; false for a door without contacts or a locker error
     */
    public boolean open(UUID sessionId, PostamatDoorDto door) {
        if (door == null || door.getDoorContacts() == null) return false;
        CellAddress cell = new CellAddress(door.getDoorContacts().getControllerNumber(), door.getDoorContacts().getLineNumber());
        LockerResultCollector collector = new LockerResultCollector();
        try {
            locker.addJob(new OpenJob(sessionId, Collections.singleton(cell), collector));
            // Blocks until the job calls the collector; a result map without this cell counts as
            // not opened.
            return collector.awaitResult().get(cell) == LineState.OPEN;
        } catch (TortezaLockerException e) {
            log.error("Locker error", e);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
