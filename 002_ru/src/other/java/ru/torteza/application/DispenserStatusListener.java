/*
 * Passes dispenser status changes to the server as a DeviceStatus tagged with the dispenser device
 * class code, sending only when the status differs by equals from the previous one.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.present.Status;
import ru.torteza.hardware.device.present.StatusListener;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Диспетченрский обработчик состояния диспенсера
 *
 *
 */
public class DispenserStatusListener implements StatusListener {

    private ClientInterface client;
    private Status lastStatus;

    /**
     * Конструктор
     *
     * @param client интерфейс к серверу
     */
    public DispenserStatusListener(ClientInterface client) {
        if (client == null) {
            throw new NullPointerException("ClientInterface");
        }
        this.client = client;
    }

    public void onStatus(Status status) {
        // A null status is rejected with an exception rather than ignored.
        if (status == null) {
            throw new NullPointerException("Status");
        }

        if (lastStatus == null || !lastStatus.equals(status)) {
            // The status is remembered before sending, so if sendStatus throws, the same status is
            // not sent again on a repeat call.
            lastStatus = status;

            DeviceStatus deviceStatus = new DeviceStatus(DeviceClass.Dispenser.
                    getCode(), status.getState());

            client.sendStatus(deviceStatus);
        }
    }
}
