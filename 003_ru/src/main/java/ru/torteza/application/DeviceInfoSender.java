/*
 * Forwards device status reports to the server queue, dropping any report equal to the one last
 * forwarded so that unchanged status is not resent.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.print.queue.DeviceInfoListener2;
import ru.torteza.srv.connector.QueuedServerConnector;

public final class DeviceInfoSender implements DeviceInfoListener2 {

    private QueuedServerConnector connector;
    private DeviceInfo lastDeviceInfo;

    /**
     * конструктор, инициализирует интерфейс с сервером
     * 
     * @param clientInterface интерфейс для сервера
     */
    public DeviceInfoSender(final QueuedServerConnector clientInterface) {
        // Rejecting null here lets onDeviceInfo use the connector without checks.
        if (clientInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }
        connector = clientInterface;
    }

    @Override
    public void onDeviceInfo(final DeviceInfo msg) {
        // The first report always passes because nothing has been remembered yet; after that,
        // equals decides, so a repeat of the same state is skipped.
        if (lastDeviceInfo == null || !lastDeviceInfo.equals(msg)) {
            connector.enqueueDeviceInfo(msg);
            lastDeviceInfo = msg;
        }
    }

}
