/*
 * Builds the hopper driver that matches a DeviceType and runs it on the given serial port.
 */
package ru.torteza.hardware.device.hopper;

import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.payout2.SmartHopperDevice2;
import ru.torteza.hardware.device.hopper.sch2.Sch2Hopper2;
import ru.torteza.io.serial.SerialPort;

public final class HopperFactory {

    public static BaseHopper create(DeviceType deviceType, SerialPort port, 
            CashBox coinBox, CashBox flowDownCoinBox, PayoutChecker payoutChecker ,
            DeviceInfoConsumer infoListener, HopperStateListener stateListener) {
        // A null type or port yields null rather than an exception, and so does any device type
        // without a case below, so callers must check the result.
        if (null == deviceType || null == port) {
            return null;
        }

        switch (deviceType) {
            case SmartHopper:
                // The SmartHopper driver takes both coin boxes. The SCH2 driver receives only
                // coinBox, so flowDownCoinBox goes unused for that type.
                return new SmartHopperDevice2(port, coinBox, flowDownCoinBox, payoutChecker, infoListener, stateListener);
            case SCH2Hopper:
                return new Sch2Hopper2(port, coinBox, payoutChecker, infoListener, stateListener);
            default:
                return null;
        }
    }
}
