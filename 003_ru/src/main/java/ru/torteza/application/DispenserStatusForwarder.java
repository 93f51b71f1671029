/*
 * Turns dispenser present-status updates into server device-status records. A record is queued
 * only when the status differs from the previous one, and it carries the Dispenser class code and
 * the state taken from the status.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.present.PresentStatus;
import ru.torteza.hardware.device.present.PresentStatusListener;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.QueuedServerConnector;

public final class DispenserStatusForwarder implements PresentStatusListener {
    private QueuedServerConnector client;
    private PresentStatus lastStatus;

    public DispenserStatusForwarder(QueuedServerConnector client) {
        super();

        if(client == null) throw new NullPointerException("ClientInterface");

        this.client = client;
    }

    @Override
    public final void update(PresentStatus status) {
        if(lastStatus == null || !lastStatus.equals(status)) {
            // The status is stored before it is queued. If enqueueDeviceStatus throws, an
            // identical update that follows is treated as already sent and is not queued again.
            lastStatus = status;

            client.enqueueDeviceStatus(
                    new DeviceStatus(
                            DeviceClass.Dispenser.getCode(),
                            status.getState()
                    ));
        }
    }
}
