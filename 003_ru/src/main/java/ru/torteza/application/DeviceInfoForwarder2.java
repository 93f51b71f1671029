/*
 * Forwards device info to the server queue but skips any report equal to the one sent last, so
 * repeated identical reports are queued only once.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.srv.connector.QueuedServerConnector;

public final class DeviceInfoForwarder2 implements DeviceInfoConsumer {
    private QueuedServerConnector client;
    private DeviceInfo lastDeviceInfo;

    public DeviceInfoForwarder2(QueuedServerConnector client) {
        if(client == null) throw new NullPointerException("Client interface is needed");

        this.client = client;
    }

    @Override
    public final void accept(DeviceInfo info) {
        // The first report is always queued, and later ones only when they differ from the last.
        // For example, A, A, B queues A then B, and A, B, A queues all three, because only the
        // previous report is compared.
        if(lastDeviceInfo == null || !lastDeviceInfo.equals(info)) {
            client.enqueueDeviceInfo(info);

            lastDeviceInfo = info;
        }
    }
}
