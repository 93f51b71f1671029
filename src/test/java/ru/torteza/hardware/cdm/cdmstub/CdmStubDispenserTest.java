package ru.torteza.hardware.cdm.cdmstub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.api.DeviceFactory2;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDescriptor;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDevice;
import ru.torteza.hdw.dev.cashdisp.OperationDispenseResult;
import ru.torteza.hdw.dev.cashdisp.OperationListener;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.dev.cashdisp.boxed.BoxDispense;
import ru.torteza.hdw.dev.cpd.CashDispenser;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.cash.CashStore;
import ru.torteza.storage.io.VoidSerializator;

class CdmStubDispenserTest {

    private static final Denomination TEN = new Denomination(1, Denomination.TYPE_COIN, 1000, "RUB");

    @Test
    void configuredCdmStubIsDetectedAndBuiltWithItsBoxes() throws Exception {
        SerialPort port = new SerialPort("COM1");
        assertNull(DeviceFactory2.createSerialDevice(DeviceType.CdmStub, port).detectType(true));
        assertThrows(NoSuchDeviceException.class,
                () -> DeviceFactory2.createSerialDevice(DeviceType.CdmStub, new SerialPort("COM7")).detectType(true));

        CashDispenserDevice dev = HardwareLookup.lookupCdd("cdm", "cdmstub")
                .create(port, new VoidSerializator(), LoggerFactory.getLogger("test"));
        CashStore store = dev.getCpdDevice().getCashBoxes();
        assertEquals(2, store.getBoxes().length);
        store.getBoxes()[1].refill(TEN, 30);
        // The stand-in never reports a state, so the dispenser is not working and refuses to pay.
        assertThrows(PayoutException.class,
                () -> dev.getCpdDevice().addListener(new PayoutBySetOperation(new DenominationSet(TEN, 5), new Result())));
        assertEquals(30, store.getBoxes()[1].getCounts().get(TEN));
        // The bill stand-in keeps a reject and a jam box after its two boxes.
        assertEquals(4, HardwareLookup.lookupCdd("bdm", "cdmstub").create(port, new VoidSerializator(),
                LoggerFactory.getLogger("test")).getCpdDevice().getCashBoxes().getBoxes().length);
    }

    @Test
    void payoutTakesFromTheBoxesInTurnUpToTheDispenseLimit() throws Exception {
        Answering drv = new Answering();
        drv.getThreads().get(0).start();
        try {
            CashDispenser disp = drv.getCpdDevice();
            disp.getCashBoxes().getBoxes()[0].refill(TEN, 30);
            disp.getCashBoxes().getBoxes()[1].refill(TEN, 30);
            for (int i = 0; i < 100 && !disp.isOk(); i++) Thread.sleep(50);

            assertThrows(PayoutException.class,
                    () -> disp.addListener(new PayoutBySetOperation(new DenominationSet(TEN, 41), new Result())));
            Result done = new Result();
            disp.addListener(new PayoutBySetOperation(new DenominationSet(TEN, 35), done));
            assertEquals(35, done.get(10, TimeUnit.SECONDS).getTotals().getTotalCount());
            assertTrue(disp.getCashBoxes().getBoxes()[0].getCounts().getOrDefault(TEN, 0) == 0);
            assertEquals(25, disp.getCashBoxes().getBoxes()[1].getCounts().get(TEN));
            assertEquals(25, disp.getCashBoxes().getTotal().getTotalCount());
        } finally {
            drv.getThreads().get(0).interrupt();
        }
    }

    private static final class Result extends CompletableFuture<OperationDispenseResult> implements OperationListener {
        public void onSums(List<Sum> sums) { }
        public void onResult(OperationDispenseResult result) { complete(result); }
        public void onBegin() { completeExceptionally(new AssertionError("empty payout")); }
        public void onEnd() { completeExceptionally(new AssertionError("failed")); }
    }

    /** The coin stand-in on a device that answers: its state is 0 and each box gives all asked of it. */
    private static final class Answering extends ru.torteza.hardware.cdm.cdmstub.driver.Driver {
        Answering() {
            super("cdmstub", new SerialPort("COM1"), new VoidSerializator(), new CashDispenserDescriptor(2000, 0, 2, 40),
                    LoggerFactory.getLogger("test"));
        }

        @Override
        protected void checkState() {
            setStateCode(0);
        }

        @Override
        protected BoxDispense[] makeDispense(int[] counts) {
            BoxDispense[] res = new BoxDispense[counts.length];
            for (int i = 0; i < counts.length; i++) res[i] = new BoxDispense(counts[i], counts[i], 0, 0);
            return res;
        }
    }
}
