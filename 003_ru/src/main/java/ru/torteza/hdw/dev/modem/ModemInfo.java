/*
 * Immutable record of a modem's base device information together with its IMEI and IMSI, stored as
 * long numbers. The constructor sets all three values once. The getters are private, so outside
 * the class the values show up only through toString.
 */
package ru.torteza.hdw.dev.modem;

import ru.torteza.hdw.handling.DeviceInfo;

public final class ModemInfo {

    /**
     * Ссылка на базовую информацию об устройстве
     */
    private final DeviceInfo deviceInfo;
    private final long imei;
    private final long imsi;

    public ModemInfo(
            DeviceInfo deviceInfo,
            long imei, long imsi) {
        this.deviceInfo = deviceInfo;
        this.imei = imei;
        this.imsi = imsi;
    }

    private DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    private long getImei() {
        return imei;
    }

    private long getImsi() {
        return imsi;
    }

    @Override
    public final String toString() {
        return "ModemInfo{" +
                "deviceInfo=" + deviceInfo +
                ", imei=" + imei +
                ", imsi=" + imsi +
                '}';
    }
}
