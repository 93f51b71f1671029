/*
 * Reports hardware information to the server through a ClientInterface and suppresses repeats.
 * Device info is copied field by field into the server-side DeviceInfo type and sent only when it
 * differs, by equals, from the last one sent. Device states become a DeviceStatus and are
 * deduplicated the same way against the last state. Problems are logged and sent as warning events
 * on every call, with no deduplication.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Работа с информацией об оборудовании.
 * 
 * 
 */
public class DeviceInfoHandlingSender implements DeviceInfoListener,
        DeviceStateListener, DeviceProblemListener {

    private ClientInterface client;
    private DeviceInfo last;
    private DeviceState lastState;
    private Logger log;

    public DeviceInfoHandlingSender(ClientInterface client) {
        if (client == null) {
            throw new NullPointerException("Client interface is needed");
        }

        this.client = client;

        log = Logger.getLogger("app");
    }

    public void onDeviceInfo(DeviceInfo deviceInfo) {
        // The last value is stored only after send returns, so if send throws, the same info
        // counts as new on the next call.
        if (deviceInfo != null && (last == null || !last.equals(deviceInfo))) {
            ru.torteza.hardware.device.DeviceInfo sdi =
                    new ru.torteza.hardware.device.DeviceInfo(deviceInfo.getDeviceClass(),
                    deviceInfo.getDeviceType());

            sdi.setFirmware(deviceInfo.getFirmware());
            sdi.setFirmware1(deviceInfo.getFirmware1());
            sdi.setFirmware2(deviceInfo.getFirmware2());
            sdi.setInfo(deviceInfo.getInfo());
            sdi.setModel(deviceInfo.getModel());
            sdi.setPort(deviceInfo.getPort());
            sdi.setProto(deviceInfo.getProto());
            sdi.setSerial(deviceInfo.getSerial());
            sdi.setVendor(deviceInfo.getVendor());

            client.send(sdi);

            last = deviceInfo;
        }
    }

    public void onState(DeviceState deviceState) {
        if (deviceState != null && (lastState == null || !lastState.equals(
                deviceState))) {
            DeviceStatus status = new DeviceStatus(deviceState.getDeviceClass(),
                    deviceState.getState(), deviceState.getFlags());

            client.sendStatus(status);

            lastState = deviceState;
        }
    }

    public void onProblem(DeviceId deviceId, String problem) {
        // The text is the device id and the problem joined by one space, so id D and problem jam
        // give "D jam"; the same text goes to the log and to a Warning event.
        log.error("" + deviceId + " " + problem);
        client.sendEvent(new Event(EventType.Warning, "" + deviceId.toString()
                + " " + problem));
    }
}
