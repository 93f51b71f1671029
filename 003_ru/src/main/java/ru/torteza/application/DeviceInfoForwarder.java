/*
 * Converts device info from the hardware-handling layer into the hardware device DeviceInfo type
 * and queues it to the server. Each text field is copied with null replaced by n/a. The update
 * flag is copied as is, and the update list is sent in its toString form only when present.
 */
package ru.torteza.application;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Пересылает информацию об устройствах на сервер
 */
public final class DeviceInfoForwarder implements DeviceInfoListener {
    /** Соединение с сервером, куда шлем информацию об устройствах */
    private QueuedServerConnector client;

    public DeviceInfoForwarder(QueuedServerConnector client) {
        if(client == null)
            throw new NullPointerException("ClientInterface is null");
        this.client = client;
    }

    @Override
    public void onDeviceInfo(DeviceInfo deviceInfo) {
        // Device class and type pass through unchanged; only the string fields below go through
        // valueOrNa.
        ru.torteza.hardware.device.DeviceInfo di =
                new ru.torteza.hardware.device.DeviceInfo(deviceInfo.getDeviceClass(), deviceInfo.getDeviceType());
        di.setFirmware(valueOrNa(deviceInfo.getFirmware()));
        di.setFirmware1(valueOrNa(deviceInfo.getFirmware1()));
        di.setFirmware2(valueOrNa(deviceInfo.getFirmware2()));
        di.setPort(valueOrNa(deviceInfo.getPort()));
        di.setInfo(valueOrNa(deviceInfo.getInfo()));
        di.setModel(valueOrNa(deviceInfo.getModel()));
        di.setProto(valueOrNa(deviceInfo.getProto()));
        di.setVendor(valueOrNa(deviceInfo.getVendor()));
        di.setSerial(valueOrNa(deviceInfo.getSerial()));
        di.setHasUpdate(deviceInfo.isHasUpdate());
        // With no update list, setUpdateInfo is not called at all, and the target object keeps
        // whatever value it already holds.
        if(deviceInfo.getUpdateList() != null)
            di.setUpdateInfo(deviceInfo.getUpdateList().toString());
        client.enqueueDeviceInfo(di);
    }

    private static String valueOrNa(String value) {
        return value == null ? "n/a" : value;
    }
}
