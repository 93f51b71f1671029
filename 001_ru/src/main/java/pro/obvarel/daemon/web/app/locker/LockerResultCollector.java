/*
 * A one-shot bridge that hands the locker's callback result to a request thread waiting for it.
 */
package pro.obvarel.daemon.web.app.locker;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import ru.torteza.locker2.CellAddress;
import ru.torteza.locker2.LineState;
import ru.torteza.locker2.OpenJob;

/**
 * Lets a request thread wait for the result of an open job.
 */
public class LockerResultCollector implements OpenJob.Listener {

    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile and written before countDown, so awaitResult reads the stored map; a second
     * onResult overwrites it without releasing anything again.
     */
    private volatile Map<CellAddress, LineState> result;

    @Override
    public void onResult(Map<CellAddress, LineState> result) {
        this.result = result;
        done.countDown();
    }

    public Map<CellAddress, LineState> awaitResult() throws InterruptedException {
        done.await();
        return result;
    }
}
