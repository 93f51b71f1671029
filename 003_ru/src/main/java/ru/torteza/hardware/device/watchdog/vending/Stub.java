/*
 * Avangard-typed watchdog that touches no hardware: reset does nothing, readStatus and setSwitch
 * return Result code 0 and every switch reports on, while listeners can still be added through
 * EventDispatcher.
 */
package ru.torteza.hardware.device.watchdog.vending;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.hardware.device.watchdog.Result;
import ru.torteza.hardware.device.watchdog.WatchDogIo;

public final class Stub extends EventDispatcher implements WatchDogIo {
    @Override
    public final void reset() throws IOException {
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return new DeviceInfo(DeviceType.Avangard);
    }

    @Override
    public final Result readStatus() throws IOException {
        return new Result(0x0);
    }

    @Override
    public final boolean isSwitchOn(int section) throws IOException {
        // The section argument is ignored.
        return true;
    }

    @Override
    public final Result setSwitch(int section) throws IOException {
        return new Result(0x0);
    }
}
