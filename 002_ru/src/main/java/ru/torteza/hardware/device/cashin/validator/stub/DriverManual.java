/*
 * Simulates a cash validator with no hardware: notes are injected by calling the inner
 * DriverControl returned from getDriverControl. Each note path looks up the id in sumMap, asks
 * cashStorage whether the cash is permitted, notifies listeners with a unit carrying the negated
 * id and then adds the unit with the positive id to storage. The key is read once at construction
 * and gates two of the three note paths. run() reports Init then Ok, and the remaining control
 * callbacks only forward status changes.
 */
package ru.torteza.hardware.device.cashin.validator.stub;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.DriverControl;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;

public class DriverManual extends BaseCashValidator {
    private final DriverControl control;
    /**
     * Stub device type; vendor and port are set to "N/A" in the constructor because there is no
     * physical connection.
     */
    private final DeviceInfo info = new DeviceInfo(DeviceType.ValidatorStubManual);
    /**
     * Read once from system properties; onNote and onFroudNote act only when it equals a fixed
     * constant, so changing the property later has no effect on this instance.
     */
    private final String key;
    private final Map<Integer, Sum> sumMap;


    public DriverManual() {
        super("cashin");
        info.setVendor("N/A");
        info.setPort("N/A");

        key = SystemProp.getCashinStubKey();

        control = new LocalDriverControl();

        // Only ids 1 to 4 have values; any other id gives null from get and the note is ignored.
        // For example, id 3 maps to Sum(100.0).
        sumMap = new HashMap<>();
        sumMap.put(1, new Sum(10.0));
        sumMap.put(2, new Sum(50.0));
        sumMap.put(3, new Sum(100.0));
        sumMap.put(4, new Sum(500.0));
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return info;
    }

    @Override
    public void run() {
        logger.info("onRecover");
        // Reports Init and then Ok in that order, so listeners see the stub pass through
        // initialisation straight to ready.
        notifyStatus(ValidatorStatus.Init);
        notifyStatus(ValidatorStatus.Ok);
    }

    public DriverControl getDriverControl() {
        return control;
    }

    class LocalDriverControl implements DriverControl {


        @Override
        public void onNote(int id) {
            // Both conditions must hold; calling equals on the literal means a null key simply
            // fails the check instead of throwing.
            if (enabled && "dYksJPW8GVLu762Zldyp".equals(key)) {

                Sum s = sumMap.get(id);
                logger.info("On protected note: " + id);
                // The unit is checked before anything is announced. For id 2, listeners receive
                // CashUnit(-2, 50.0, 3) and storage then receives CashUnit(2, 50.0, 3).
                if (s != null && cashStorage.cashPermit(new CashUnit(id, s, 3))) {
                    notifyListeners(new CashUnit(-id, s, 3));
                    cashStorage.addCash(new CashUnit(id, s, 3));
                }
            }
        }


        @Override
        public void onProtectedNote(int id) {
            // Unlike onNote and onFroudNote, this path checks only enabled and not the key.
            if (enabled) {
                Sum s = sumMap.get(id);
                logger.info("On note: " + id);
                if (s != null && cashStorage.cashPermit(new CashUnit(id, s, 3))) {
                    notifyListeners(new CashUnit(-id, s, 3));
                    cashStorage.addCash(new CashUnit(id, s, 3));
                }
            }
        }

        @Override
        public void onFroudNote(int id) {
            if (enabled && "dYksJPW8GVLu762Zldyp".equals(key)) {
                Sum s = sumMap.get(id);
                logger.info("On froud note: " + id);
                if (s != null && cashStorage.cashPermit(new CashUnit(id, s, 3))) {
                    notifyListeners(new CashUnit(-id, s, 3));
                    cashStorage.addCash(new CashUnit(id, s, 3));
                    // Same flow as the other note paths, but a CommonReject statistics event is
                    // also raised after the cash is stored.
                    notifyStatistics(Event.CommonReject);
                }
            }
        }

        @Override
        public void onStackOut() {
            logger.info("onStackOut");
            DriverManual.this.notifyStatus(ValidatorStatus.StackOut);
        }

        @Override
        public void onJamm() {
            logger.info("onJamm");
            DriverManual.this.notifyStatus(ValidatorStatus.JammInStack);
        }

        @Override
        public void onRecover() {
            logger.info("onRecover");
            DriverManual.this.notifyStatus(ValidatorStatus.Ok);
        }
    }

    @Override
    public String toString() {
        return "ValidatorStubManual{}";
    }
}
