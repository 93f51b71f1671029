/*
 * Passes validator status updates to a MoneyCollectionController. While paused, it queues them and
 * replays them in arrival order on resume. lastStatus always records the newest status, even while
 * paused, so isStackPresent follows the device regardless of the pause. Every method synchronizes
 * on this object.
 */
package ru.torteza.application.collection;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;

public final class PausableStatusListener implements ValidatorStatusListener {

    private final List<ValidatorStatus> pendingUpdates = new ArrayList<ValidatorStatus>();
    private final MoneyCollectionController observer;
    
    private ValidatorStatus lastStatus;
    private boolean paused;

    public PausableStatusListener(MoneyCollectionController observer) {
        this.observer = observer;
    }



    public final synchronized void update(ValidatorStatus status) {
        lastStatus = status;
        if (paused) {
            pendingUpdates.add(status);
        } else {
            observer.update(status);
        }
    }

    public final synchronized boolean isStackPresent() {
        // Also true before any status has arrived, because lastStatus is then null.
        return lastStatus != ValidatorStatus.StackOut;
    }

    public final synchronized void pause() {
        paused = true;
    }

    public final synchronized void resume() {
            paused = false;
        if (!pendingUpdates.isEmpty()) {
            for (ValidatorStatus status : pendingUpdates) {
                // With paused already false, each replayed status goes straight to the observer.
                // The nested synchronized call re-enters the same lock.
                update(status);
            }
            pendingUpdates.clear();
        }
    }
}
