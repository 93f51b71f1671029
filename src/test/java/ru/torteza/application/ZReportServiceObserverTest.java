package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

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

/**
 * J32: on the interval the point's settings give, the service Z-report of the payments counted
 * since the last one is stored with the contents of the cash boxes, and a new period starts with
 * the totals carried over.
 */
class ZReportServiceObserverTest {

    @Test
    void paymentsOfThePeriodAreStoredOnTheInterval(@TempDir Path dir) throws Exception {
        String terminalDir = System.getProperty("terminal.dir");
        System.setProperty("terminal.dir", dir.toString());
        Thread observer = null;
        try {
            Point point = new Point();
            point.setAttributes(Map.of("zreport-service-interval", "100"));
            ReferenceManager.getInstance().setPoint(point);
            ServiceZReportStorage storage = ServiceZReportStorage.getInstance();
            List<ServiceZReportSnapshot> stored = storage.getSnapshots();
            int before = stored.size();
            Sum totalBefore = storage.getCurrentSnapshot().getCashBoxAllMoneyCollectionSum();
            Keeper payment = new Keeper();
            payment.addCash(new CashUnit(1, new Sum(10000), CashUnit.NOTE), 2);
            storage.getCurrentSnapshot().addZCashSum(payment); // as the payment module counts a payment
            CashBox bills = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
            CashBox coins = new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor);

            observer = new Thread(new ZReportServiceObserver(new MoneyCollector(bills), new MoneyCollector(coins)));
            observer.start();
            long end = System.currentTimeMillis() + 5000;
            while (storage.getSnapshots().size() == before && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            observer.interrupt();
            observer.join(2000);

            ServiceZReportSnapshot report = storage.getSnapshots().get(before);
            assertSame(bills.getKeeper(), report.getCashKeeper());
            assertEquals(totalBefore.add(new Sum(20000)), report.getCashBoxAllMoneyCollectionSum());
            assertEquals(0, storage.getCurrentSnapshot().getAllCurrentCount(), "a new period");
            assertEquals(report.getCashBoxAllMoneyCollectionSum(), storage.getCurrentSnapshot().getCashBoxAllMoneyCollectionSum());
            bills.close();
            coins.close();
        } finally {
            if (observer != null) {
                observer.interrupt();
            }
            if (terminalDir == null) {
                System.clearProperty("terminal.dir");
            } else {
                System.setProperty("terminal.dir", terminalDir);
            }
        }
    }

    @Test
    void aSnapshotHourThatIsNoNumberDoesNotStopTheReports(@TempDir Path dir) throws Exception {
        String terminalDir = System.getProperty("terminal.dir");
        System.setProperty("terminal.dir", dir.toString());
        Thread observer = null;
        try {
            Point point = new Point();
            point.setAttributes(Map.of("zreport-service-interval", "100", "zreport-service-time-snap", "03:00"));
            ReferenceManager.getInstance().setPoint(point);
            ServiceZReportStorage storage = ServiceZReportStorage.getInstance();
            int before = storage.getSnapshots().size();
            Keeper payment = new Keeper();
            payment.addCash(new CashUnit(1, new Sum(10000), CashUnit.NOTE), 1);
            storage.getCurrentSnapshot().addZCashSum(payment);
            CashBox bills = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
            CashBox coins = new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor);

            observer = new Thread(new ZReportServiceObserver(new MoneyCollector(bills), new MoneyCollector(coins)));
            observer.start();
            long end = System.currentTimeMillis() + 5000;
            while (storage.getSnapshots().size() == before && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            observer.interrupt();
            observer.join(2000);

            assertTrue(storage.getSnapshots().size() > before, "the report of the interval is still stored");
            bills.close();
            coins.close();
        } finally {
            if (observer != null) {
                observer.interrupt();
            }
            if (terminalDir == null) {
                System.clearProperty("terminal.dir");
            } else {
                System.setProperty("terminal.dir", terminalDir);
            }
        }
    }

    @Test
    void changePaidOutIsTakenOffThePeriodsSums(@TempDir Path dir) {
        String terminalDir = System.getProperty("terminal.dir");
        System.setProperty("terminal.dir", dir.toString());
        try {
            ServiceZReportSnapshot period = new ServiceZReportStorage().new ServiceZReportSnapshot();
            Keeper payment = new Keeper();
            payment.addCash(new CashUnit(1, new Sum(10000), CashUnit.NOTE), 3);
            payment.addCash(new CashUnit(2, new Sum(1000), CashUnit.COIN), 2);
            period.addZCashSum(payment);
            Keeper change = new Keeper();
            change.addCash(new CashUnit(1, new Sum(10000), CashUnit.NOTE), 1);
            change.addCash(new CashUnit(2, new Sum(1000), CashUnit.COIN), 1);
            period.mulZCashSum(change); // as the payout modules count the change given
            Map<String, Object> report = period.toMap();
            assertEquals(new Sum(20000), report.get("cashboxCurrentMCS"));
            assertEquals(new Sum(1000), report.get("coinboxCurrentMCS"));
            assertEquals(3, report.get("cashunitcount"));
        } finally {
            if (terminalDir == null) {
                System.clearProperty("terminal.dir");
            } else {
                System.setProperty("terminal.dir", terminalDir);
            }
        }
    }
}
