/*
 * Exercises the cdmstub dispenser through serial detection, factory lookup by kind and type, and
 * payouts through PayoutDispatcher. Each payout test starts the first driver thread, refills the
 * boxes and waits up to five seconds for isOk. It then registers the dispenser and interrupts the
 * thread in finally. The coin payout takes the full sum and leaves the boxes empty, and two
 * dispensers with one coin each are needed to pay twice that coin.
 */
package ru.torteza.hardware.cdm.cdmstub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.api.DeviceFactory2;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDevice;
import ru.torteza.hdw.dev.cpd.CashDispenser;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.payout.PayoutDispatcher;
import ru.torteza.payout.PayoutListener;
import ru.torteza.payout.PayoutRequest;
import ru.torteza.payout.PayoutResult;
import ru.torteza.storage.io.VoidSerializator;

class CdmStubDispenserTest {

    private static final Denomination TEN = new Denomination(1, Denomination.TYPE_COIN, 1000, "RUB");
    private static final Denomination FIFTY = new Denomination(2, Denomination.TYPE_COIN, 5000, "RUB");

    @Test
    void configuredCdmStubIsDetectedAndBuiltWithItsBoxes() throws Exception {
        SerialPort port = new SerialPort("COM1");
        // On COM1 detectType returns null without throwing, while on COM7 it throws
        // NoSuchDeviceException, so detection depends on the port.
        assertNull(DeviceFactory2.createSerialDevice(DeviceType.CdmStub, port).detectType(true));
        assertThrows(NoSuchDeviceException.class,
                () -> DeviceFactory2.createSerialDevice(DeviceType.CdmStub, new SerialPort("COM7")).detectType(true));

        CashDispenserDevice dev = HardwareLookup.lookupCdd("cdm", "cdmstub")
                .create(port, new VoidSerializator(), LoggerFactory.getLogger("test"));
        // The cdm type builds two boxes, matching the two that the payout tests refill.
        assertEquals(2, dev.getCpdDevice().getCashBoxes().getBoxes().length);
        // The bill stand-in keeps a reject and a jam box after its two boxes.
        assertEquals(4, HardwareLookup.lookupCdd("bdm", "cdmstub").create(port, new VoidSerializator(),
                LoggerFactory.getLogger("test")).getCpdDevice().getCashBoxes().getBoxes().length);
    }

    @Test
    void theKioskPaysASumFromTheStandInsBoxes() throws Exception {
        CashDispenserDevice drv = HardwareLookup.lookupCdd("cdm", "cdmstub")
                .create(new SerialPort("COM1"), new VoidSerializator(), LoggerFactory.getLogger("test"));
        drv.getThreads().get(0).start();
        try {
            CashDispenser disp = drv.getCpdDevice();
            // 3 x 1000 + 2 x 5000 = 13000, the sum asked for below, so paying it has to take every
            // coin from both boxes.
            disp.getCashBoxes().getBoxes()[0].refill(TEN, 3);
            disp.getCashBoxes().getBoxes()[1].refill(FIFTY, 2);
            // Up to 100 waits of 50 ms; the loop stops as soon as the device reports ok, and the
            // test goes on either way.
            for (int i = 0; i < 100 && !disp.isOk(); i++) Thread.sleep(50);
            PayoutDispatcher.registerDevice(disp);

            CompletableFuture<PayoutResult> done = new CompletableFuture<>();
            // execute reports through the listener, so the result is handed to a future the test
            // can wait on with a timeout.
            PayoutDispatcher.distribute(new PayoutRequest(new Sum(13000, "RUB"), "greedy")).execute(new PayoutListener() {
                public void onStart() { }
                public void onResult(PayoutResult result) { done.complete(result); }
            });
            assertEquals(new Sum(13000, "RUB"), done.get(10, TimeUnit.SECONDS).getDispencedSum());
            // A total count of 0 confirms that all five coins left the boxes.
            assertEquals(0, disp.getCashBoxes().getTotal().getTotalCount());
        } finally {
            drv.getThreads().get(0).interrupt();
        }
    }

    @Test
    void twoDispensersOfEqualPriorityBothPay() throws Exception {
        // Each dispenser gets a single 1000 coin, so the 2000 asked for below can only be
        // confirmed with both of them taking part.
        Denomination ten = new Denomination(1, Denomination.TYPE_COIN, 1000, "EUR");
        CashDispenserDevice[] drvs = new CashDispenserDevice[2];
        for (int d = 0; d < 2; d++) {
            drvs[d] = HardwareLookup.lookupCdd("cdm", "cdmstub")
                    .create(new SerialPort("COM1"), new VoidSerializator(), LoggerFactory.getLogger("test"));
            drvs[d].getThreads().get(0).start();
        }
        try {
            for (CashDispenserDevice drv : drvs) {
                CashDispenser disp = drv.getCpdDevice();
                disp.getCashBoxes().getBoxes()[0].refill(ten, 1);
                for (int i = 0; i < 100 && !disp.isOk(); i++) Thread.sleep(50);
                PayoutDispatcher.registerDevice(disp);
            }
            assertEquals(new Sum(2000, "EUR"),
                    PayoutDispatcher.distribute(new PayoutRequest(new Sum(2000, "EUR"), "greedy")).getConfirmed());
        } finally {
            // Every driver thread started above is interrupted, including when an assertion fails.
            for (CashDispenserDevice drv : drvs) drv.getThreads().get(0).interrupt();
        }
    }
}
