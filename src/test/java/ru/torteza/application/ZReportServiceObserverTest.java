/*
 * Checks ZReportServiceObserver, which closes the current service Z-report period of
 * ServiceZReportStorage into a stored snapshot and opens a new one. It does this on the interval
 * set in the point's attributes. The storage is a shared singleton, so tests count snapshots
 * before acting and look only at what was added. terminal.dir points into each test's temp folder
 * and is restored after every test. The third test works on a standalone snapshot to check how
 * change paid out lowers the period's sums.
 */
package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.ServiceZReportStorage.ServiceZReportSnapshot;
import ru.torteza.application.collection.MoneyCollector;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * J32: on the interval the point's settings give, the service Z-report of the payments counted
 * since the last one is stored with the contents of the cash boxes, and a new period starts with
 * the totals carried over.
 */
class ZReportServiceObserverTest {

    /**
     * Read when the test instance is built, before any test sets the property. It may be null.
     */
    private final String terminalDir = System.getProperty("terminal.dir");

    @AfterEach
    void restoreTerminalDir() {
        // Runs after each test, so the property is put back even when an assert fails.
        HeadlessSkin.restore("terminal.dir", terminalDir);
    }

    /**
     * Counts a payment of the given 100.00 notes, runs the observer on the point's settings until
     * it stores a report (5 s at most), and gives the index that report takes.
     */
    private static int storeAReport(Path dir, Map<String, String> settings, int notes, CashBox bills)
            throws Exception {
        // The observer reads its settings from the point held by ReferenceManager, so a point with
        // the given attributes is set before the observer starts.
        Point point = new Point();
        point.setAttributes(settings);
        ReferenceManager.getInstance().setPoint(point);
        ServiceZReportStorage storage = ServiceZReportStorage.getInstance();
        int before = storage.getSnapshots().size();
        Keeper payment = new Keeper();
        payment.addCash(new CashUnit(1, new Sum(10000), CashUnit.NOTE), notes);
        // Adds notes × 10000 to the open period. For example, 2 notes add 20000.
        storage.getCurrentSnapshot().addZCashSum(payment); // as the payment module counts a payment
        // An empty coin box in its own file, so only the bill box carries money into the report.
        CashBox coins = new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor);

        Thread observer = new Thread(new ZReportServiceObserver(new MoneyCollector(bills), new MoneyCollector(coins)));
        observer.start();
        try {
            long end = System.currentTimeMillis() + 5000;
            // The list growing past the count taken before means a report was stored.
            while (storage.getSnapshots().size() == before && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } finally {
            observer.interrupt();
            observer.join(2000);
            coins.close();
        }
        // The count taken before the run is the index the new snapshot takes. If no report came,
        // get at this index fails in the caller.
        return before;
    }

    @Test
    void paymentsOfThePeriodAreStoredOnTheInterval(@TempDir Path dir) throws Exception {
        System.setProperty("terminal.dir", dir.toString());
        ServiceZReportStorage storage = ServiceZReportStorage.getInstance();
        // The carried total of collections so far, which may be nonzero from earlier tests on the
        // singleton.
        Sum totalBefore = storage.getCurrentSnapshot().getCashBoxAllMoneyCollectionSum();
        CashBox bills = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        int before = storeAReport(dir, Map.of("zreport-service-interval", "100"), 2, bills);

        ServiceZReportSnapshot report = storage.getSnapshots().get(before);
        // The report holds the bill box's own keeper object, not a copy.
        assertSame(bills.getKeeper(), report.getCashKeeper());
        // Old total plus two 100.00 notes: totalBefore + 20000.
        assertEquals(totalBefore.add(new Sum(20000)), report.getCashBoxAllMoneyCollectionSum());
        assertEquals(0, storage.getCurrentSnapshot().getAllCurrentCount(), "a new period");
        // The new period starts from the total just reported.
        assertEquals(report.getCashBoxAllMoneyCollectionSum(), storage.getCurrentSnapshot().getCashBoxAllMoneyCollectionSum());
        bills.close();
    }

    @Test
    void aSnapshotHourThatIsNoNumberDoesNotStopTheReports(@TempDir Path dir) throws Exception {
        System.setProperty("terminal.dir", dir.toString());
        CashBox bills = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        // "03:00" is not a plain hour number. The report for the interval must still be stored.
        int before = storeAReport(dir,
                Map.of("zreport-service-interval", "100", "zreport-service-time-snap", "03:00"), 1, bills);

        assertTrue(ServiceZReportStorage.getInstance().getSnapshots().size() > before,
                "the report of the interval is still stored");
        bills.close();
    }

    @Test
    void changePaidOutIsTakenOffThePeriodsSums(@TempDir Path dir) {
        System.setProperty("terminal.dir", dir.toString());
        // A snapshot of a fresh storage rather than the singleton, so no observer or earlier test
        // touches its sums.
        ServiceZReportSnapshot period = new ServiceZReportStorage().new ServiceZReportSnapshot();
        Keeper payment = new Keeper();
        payment.addCash(new CashUnit(1, new Sum(10000), CashUnit.NOTE), 3);
        payment.addCash(new CashUnit(2, new Sum(1000), CashUnit.COIN), 2);
        period.addZCashSum(payment);
        Keeper change = new Keeper();
        change.addCash(new CashUnit(1, new Sum(10000), CashUnit.NOTE), 1);
        change.addCash(new CashUnit(2, new Sum(1000), CashUnit.COIN), 1);
        // The asserted sums show this call takes the change off the period's payments.
        period.mulZCashSum(change); // as the payout modules count the change given
        Map<String, Object> report = period.toMap();
        // Notes: 3 × 10000 − 10000 = 20000. Coins: 2 × 1000 − 1000 = 1000.
        assertEquals(new Sum(20000), report.get("cashboxCurrentMCS"));
        assertEquals(new Sum(1000), report.get("coinboxCurrentMCS"));
        // Units: (3 + 2) − (1 + 1) = 3.
        assertEquals(3, report.get("cashunitcount"));
    }
}
