package ru.torteza.app.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;

/**
 * J29: the lock screen shows while the terminal state is not 0; device reports and payment locks
 * set it, in the engine's order of precedence.
 */
class StateEngineTest {

    @Test
    void deviceFaultsAndLocksSetTheTerminalState(@TempDir Path dir) throws Exception {
        // The reference manager is one per process and keeps the terminal directory it first saw.
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", dir.toString());
        }
        ReferenceManager refs = ReferenceManager.getInstance();
        refs.setDealer(new Dealer());
        refs.setPoint(new Point());
        refs.setPointOptions(new PointOptions());
        Menu menu = new Menu();
        menu.setTypes(new ServiceType[0]);
        refs.setMenu(menu);
        QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
        CashBox bills = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        CashBox coins = new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor);
        StateEngine engine = new StateEngine(queue, bills, coins,
                new QueuedServerConnector(new StubConnector(), queue, false));
        assertEquals(0, engine.getState().getStatus());

        engine.getPrinterListener().update(DeviceClass.FiscalPrinter, new PrinterStatus(true, false, true, false));
        assertEquals(5, engine.getState().getStatus(), "a fiscal printer without paper locks");
        assertEquals(1, engine.getState().getInfo() & 1);
        engine.getPrinterListener().update(DeviceClass.FiscalPrinter, new PrinterStatus(true, false, false, false));
        assertEquals(0, engine.getState().getStatus());

        engine.getCashinListener().update(ValidatorStatus.JammInHead);
        assertEquals(0, engine.getState().getStatus(), "a jam only warns");
        assertEquals(0x10, engine.getState().getInfo());
        engine.getCashinListener().update(ValidatorStatus.OpticCanalError);
        assertEquals(1, engine.getState().getStatus(), "a broken bill acceptor locks");
        engine.getCashinListener().update(ValidatorStatus.Ok);

        engine.getLockListener().addLock(14);
        assertEquals(14, engine.getState().getStatus(), "the Z-report lock");
        engine.getBatteryListener().onBatteryPower();
        assertEquals(8, engine.getState().getStatus(), "running on battery comes first");
        engine.getBatteryListener().onExternalPower();
        engine.getLockListener().removeLock(14);
        assertEquals(0, engine.getState().getStatus());
        bills.close();
        coins.close();
    }
}
