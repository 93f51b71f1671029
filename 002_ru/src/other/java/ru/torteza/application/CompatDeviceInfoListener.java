/*
 * Converts a DeviceInfo from the hdw.handling package into the hardware.device DeviceInfo type and
 * sends it through the client. Each null string field becomes "n/a", and the update list is sent
 * as its toString text.
 */
package ru.torteza.application;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Преобразует DeviceInfo в формат старой версии и отправляет на сервер.
 * 
 */
public class CompatDeviceInfoListener implements DeviceInfoListener {

    /**
     * Protected so that subclasses can use the same client; onDeviceInfo is final, so they cannot
     * change the conversion.
     */
    protected final ClientInterface client;
    
    public CompatDeviceInfoListener(ClientInterface client) {
        if (client == null) {
            throw new NullPointerException("ClientInterface is null");
        }
        
        this.client = client;
    }
    
    @Override
    public final void onDeviceInfo(DeviceInfo info) {
        ru.torteza.hardware.device.DeviceInfo di = new ru.torteza.hardware.device.DeviceInfo(info.getDeviceClass(), info.getDeviceType());
        di.setFirmware(getNotNull(info.getFirmware()));
        di.setFirmware1(getNotNull(info.getFirmware1()));
        di.setFirmware2(getNotNull(info.getFirmware2()));
        di.setPort(getNotNull(info.getPort()));
        di.setInfo(getNotNull(info.getInfo()));
        di.setModel(getNotNull(info.getModel()));
        di.setProto(getNotNull(info.getProto()));
        di.setVendor(getNotNull(info.getVendor()));
        di.setSerial(getNotNull(info.getSerial()));
        di.setHasUpdate(info.isHasUpdate());
        // Without an update list, setUpdateInfo is not called and the field keeps its default
        // value.
        if (info.getUpdateList() != null) {
            di.setUpdateInfo(info.getUpdateList().toString());
        }
        
        client.send(di);
    }
    
    /**
     * Replaces null with the text "n/a" and returns any other value unchanged, including an empty
     * string.
     */
    private String getNotNull(String val) {
        return val == null? "n/a" : val;
    }
}
