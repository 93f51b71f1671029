/*
 * Device-info provider for the proximity reader. One DeviceInfo gets its type and vendor at
 * construction and is returned on every call, so all callers share that single mutable instance.
 */
package ru.torteza.hardware.device.rosan;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoProvider;
import ru.torteza.hardware.device.DeviceType;

public final class RosanReader implements DeviceInfoProvider  {
    /**
     * Default install path, read or changed only through the private accessors below.
     */
    private String mppkPath = "C:\\Program Files\\NCT\\MPPK";
    private final DeviceInfo info = new DeviceInfo(DeviceType.RosanProximityReader);

    public RosanReader() {
        info.setVendor("Розан");
    }

    private String getMppkPath() {
        return mppkPath;
    }

    private void setMppkPath(String MPPKPath) {
        this.mppkPath = MPPKPath;
    }  
    
    
    @Override
    public final DeviceInfo getDeviceInfo() {
        return info;
    }    
}
