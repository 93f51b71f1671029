/*
 * Reports updater progress to the server as a short update status code. Lifecycle callbacks map to
 * codes through process, which sends only when the code changes; some callbacks also send text
 * events. A remote status without bit 2 resets a finished or failed update to 0. A successful
 * update ends with ManagerPL exit and a SafeReboot restart.
 */
package ru.torteza.application;

import ru.torteza.module.utils.managerpl.ManagerPL;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateSize;

public class SystemUpdateListener implements StateListener, RemoteStatusObserver {
    private ClientInterface client;
    /**
     * Starts null, which update treats like a finished state, so the first remote status without
     * bit 2 sends 0.
     */
    private Short currentStatus; // 0 - no update, 1 - update started, 2 - update complete, 3 - update error

    public SystemUpdateListener(ClientInterface client) {
        if (client == null) {
            // A null client throws NullPointerException.
            throw new NullPointerException("ClientInterface");
        }
        this.client = client;
    }

    @Override
    public void update(int remoteStatus) {
        // Acts only when bit 2 is clear and the state is null, 2 or 3; a running update (1) or an
        // idle state (0) is left alone.
        if ((remoteStatus & 2) == 0) {
            if (currentStatus == null || currentStatus == 2 || currentStatus == 3) {
                process((short) 0);
            }
        }
    }

    @Override
    public void onStart() {
        process((short) 1);
    }

    @Override
    public void onSkip() {
        // A skipped update is reported as complete (2), the same as a success.
        process((short) 2);
    }

    @Override
    public void onConfirm(UpdateSize updateSize) {
        // Size is shown in whole kB by integer division, so 5000 bytes reads as 4 kB.
        client.sendEvent(new Event(EventType.Update,
                "Confirm update: size=" + updateSize.getSize()/1024 + " kB, count=" + updateSize.getCount()));
    }

    @Override
    public void onProgress(String fileName, int total, int progress) {

    }

    @Override
    public void onSuccess(UpdateMetric updateMetric) {
        process((short) 2);
        // Duration is divided by 1000 to give seconds, so 2500 shows "2.50". Speed is kB per
        // second, so 10240 bytes in 2000 gives "5.00".
        String duration = String.format("%.2f", updateMetric.getDuration() * 1.0 / 1000);
        String speed = String.format("%.2f", updateMetric.getSize()*1.0/1024 * 1000 / updateMetric.getDuration());
        client.sendEvent(new Event(EventType.Update,
                "Update success: size=" + updateMetric.getSize()/1024 + " kB, count=" + updateMetric.getCount() + ", duration=" + duration + " s, speed=" + speed + " kBps"));
        // The status and event are sent before ManagerPL exit and the restart.
        ManagerPL.getInstance().onExit();
        SafeReboot.getInstance().restart(17);
    }

    @Override
    public void onCancel() {
        process((short) 3);
    }

    @Override
    public void onLocalError(Exception ex, UpdateMetric updateMetric) {
        process((short) 3);
        client.sendEvent(new Event(EventType.UpdateFault, "Update error: " + ex.getMessage()));
    }

    @Override
    public void onGlobalError(Exception ex) {
        process((short) 3);
        client.sendEvent(new Event(EventType.UpdateFault, "Update failure: " + ex.getMessage()));
    }

    /**
     * Synchronized so concurrent callbacks compare and set currentStatus one at a time. Repeated
     * codes send nothing: two local errors send status 3 once but two fault events.
     */
    private synchronized void process(short status) {
        if (currentStatus == null || currentStatus != status) {
            currentStatus = status;
            client.sendUpdateStatus(new UpdateState(status, (short) 0));
        }
    }


}
