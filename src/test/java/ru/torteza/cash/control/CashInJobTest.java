/*
 * Tests the cash-in path through CashDeviceManager with a fake acceptor that calls the cashStorage
 * it inherits from CashDeviceBase: first the permit, then the stacking. The first test enables a
 * session with a maximum and a set of allowed notes, then inserts notes. It checks the screen
 * listener, the headroom the manager passes back through processSum, the bill box count and the
 * keeper that disable returns. The second test checks that a null or empty maximum puts no limit
 * on a sum permit. Each test creates and closes its own pair of file-backed cash boxes in a JUnit
 * temporary folder.
 */
package ru.torteza.cash.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.device.CashDeviceBase;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;

/** J14: bills inserted into an acceptor reach the session keeper, the cash box and the sum screen. */
class CashInJobTest {

    /** The acceptor as the manager sees it: it asks for a permit, then stacks the bill. */
    static class FakeAcceptor extends CashDeviceBase {
        /**
         * Every sum the manager passes to processSum, in the order it arrives; the test reads the
         * first and the last entries.
         */
        final List<Sum> headroom = new ArrayList<>();

        /**
         * Returns false without stacking when the permit is refused, so a refused note never
         * reaches addCash.
         */
        boolean insert(CashUnit unit) {
            if (!cashStorage.cashPermit(unit)) {
                return false;
            }
            cashStorage.addCash(unit);
            return true;
        }

        boolean askSum(Sum sum) {
            return cashStorage.sumPermit(sum);
        }

        @Override public void enable(Set<CashUnit> notes, Set<CashUnit> coins) {}
        @Override public void disable() {}
        @Override public void processSum(Sum sum) { headroom.add(sum); }
        @Override public void updateFirmware(File dir, String file, MessageListener listener) {}
    }

    @Test
    void acceptedBillsAddToTheSessionSumUpToTheMaximum(@TempDir Path dir) {
        // Sums are in hundredths: the 100 note is 10000, and the assertion messages read 100000 as
        // 1000.
        CashUnit r100 = new CashUnit(1, new Sum(10000), CashUnit.NOTE);
        CashUnit r500 = new CashUnit(2, new Sum(50000), CashUnit.NOTE);
        CashUnit r5000 = new CashUnit(5, new Sum(500000), CashUnit.NOTE);
        CashBox bills = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        CashBox coins = new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor);
        // A one-element array lets the lambda change the count; it counts calls of the manager's
        // third constructor argument.
        int[] unlisted = {0};
        CashDeviceManager manager = new CashDeviceManager(bills, coins, () -> unlisted[0]++);
        FakeAcceptor acceptor = new FakeAcceptor();
        manager.addAcceptor(acceptor);
        List<Sum> shown = new ArrayList<>();
        KeeperListener screen = new KeeperListener() {
            @Override public void update(Keeper keeper, Sum added) { shown.add(keeper.getSum()); }
            @Override public void notifyNoMoreNeed() {}
        };

        // The maximum is 1000 and only the 100 and 500 notes are allowed; the first headroom
        // reported is the whole 1000.
        manager.enable(null, new Sum(100000), Set.of(r100, r500), null, screen, 1, false);
        assertEquals(new Sum(100000), acceptor.headroom.get(0));

        assertTrue(acceptor.insert(r500));
        assertTrue(acceptor.insert(r500));
        // 500 + 500 already fills the 1000, so any further note is refused, this one because of
        // the sum.
        assertFalse(acceptor.insert(r100), "1100 is over the 1000 asked");
        assertFalse(acceptor.insert(r5000), "a note not in the allowed list");
        // Only the 5000 note, which is outside the allowed set, raised the counter; the refusal
        // over the sum did not.
        assertEquals(1, unlisted[0]);

        assertEquals(new Sum(100000), shown.get(shown.size() - 1));
        // Headroom is the maximum minus the session sum: 1000 - 1000 = 0.
        assertEquals(new Sum(0), acceptor.headroom.get(acceptor.headroom.size() - 1));
        // The cash box keeper counts stacked units per CashUnit, so two 500 notes give 2.
        assertEquals(Integer.valueOf(2), bills.getKeeper().getCashUnits().get(r500));

        // disable returns the finished session's keeper and leaves the manager with an empty one.
        Keeper session = manager.disable();
        assertEquals(new Sum(100000), session.getSum());
        assertTrue(manager.getKeeper().getSum().isEmpty());
        assertFalse(acceptor.insert(r100), "a disabled manager takes nothing");
        bills.close();
        coins.close();
    }

    @Test
    void withoutAMaximumAnAcceptorIsPermittedAnySum(@TempDir Path dir) {
        CashBox bills = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        CashBox coins = new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor);
        CashDeviceManager manager = new CashDeviceManager(bills, coins, () -> { });
        FakeAcceptor acceptor = new FakeAcceptor();
        manager.addAcceptor(acceptor);
        KeeperListener screen = new KeeperListener() {
            @Override public void update(Keeper keeper, Sum added) {}
            @Override public void notifyNoMoreNeed() {}
        };

        // A null maximum, and at the second enable an empty Sum, each leave the sum permit
        // unlimited.
        manager.enable(null, null, null, null, screen, 1, false);
        assertTrue(acceptor.askSum(new Sum(50000)));
        manager.disable();
        manager.enable(null, new Sum(), null, null, screen, 1, false);
        assertTrue(acceptor.askSum(new Sum(50000)));
        manager.disable();
        bills.close();
        coins.close();
    }
}
