/*
 * Forwards device info to the server through a ClientInterface, skipping null values and any value
 * equal to the last one sent, so only changes reach the server; the last value is updated only
 * after send returns.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Работа с информацией об оборудовании.
 * 
 * 
 */
public class DeviceInfoSender implements DeviceInfoListener {

    private ClientInterface client;

    private DeviceInfo last;

    public DeviceInfoSender(ClientInterface client) {
        if (client == null) {
            throw new NullPointerException("Client interface is needed");
        }

        this.client = client;
    }

    public void onDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo != null && (last == null || ! last.equals(deviceInfo))) {
            client.send(deviceInfo);

            last = deviceInfo;
        }
    }
}
