/*
 * Callback that receives device information, registered through PrintQueue.setDeviceInfoListener.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.DeviceInfo;

public interface DeviceInfoListener2 {

    void onDeviceInfo(DeviceInfo deviceInfo);
}
