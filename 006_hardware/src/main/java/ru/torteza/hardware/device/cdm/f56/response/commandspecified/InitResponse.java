/*
 * Parses an init reply by copying its sensor-level block, starting at the given offset, into a
 * SensorLevelInfo.
 */
package ru.torteza.hardware.device.cdm.f56.response.commandspecified;

import ru.torteza.hardware.device.cdm.f56.response.data.SensorLevelInfo;

public class InitResponse implements CommandResponse {
    private SensorLevelInfo sensorLevels;
    @Override
    public void init(byte[] data, int pos) {
        sensorLevels = new SensorLevelInfo(data, pos);
    }

    /**
     * Returns null until init has run.
     */
    public SensorLevelInfo getSensorLevels() {
        return sensorLevels;
    }
}
