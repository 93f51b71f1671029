package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.control.CashDeviceManager;
import ru.torteza.cash.control.CashManager;
import ru.torteza.cash.device.CashDeviceBase;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.command.CommandStore;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.srv.api.command.Command;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.command.CommandResultType;
import ru.torteza.srv.api.command.CommandType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.queue.QueueStore;
import ru.torteza.system.util.ProcessExecutor;

class CommandLauncherTest {

    @TempDir
    Path dir;

    private static Command command(int id, CommandType type, String params) throws Exception {
        Command c = new Command();
        for (Object[] f : new Object[][] {{"id", id}, {"type", type}, {"params", params}}) {
            Field field = Command.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(c, f[1]);
        }
        return c;
    }

    /** Each stored command runs once, leaves the store, and its result waits in the queue for the server. */
    @Test
    void runsStoredCommandsAndQueuesTheirResults() throws Exception {
        CommandStore store = new CommandStore(dir.resolve("commands.obj").toString());
        store.addCommands(new Command[] {command(1, CommandType.ExecuteCmd, "true"),
                command(2, CommandType.ExecuteCmd, "false"), command(3, null, null), command(4, CommandType.SendScreenShot, "x")});
        QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
        new CommandLauncher(store, new QueuedServerConnector(new StubConnector(), queue, false), null,
                new ProcessExecutor(), null, null).runPending();

        assertEquals(0, store.getCommands().length);
        Map<Integer, CommandResultType> results = new HashMap<>();
        for (CommandResult r : queue.getCommandResults()) {
            results.put(r.getId(), r.getResultType());
        }
        assertEquals(Map.of(1, CommandResultType.Ok, 2, CommandResultType.Error, 3, CommandResultType.BadParams,
                4, CommandResultType.Error), results);
    }

    /** An UpdateFirmware command reaches the cash manager's devices; the first device's answer is its result. */
    @Test
    void firmwareUpdateResultIsQueuedWhenTheDeviceAnswers() throws Exception {
        CashBox bills = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        CashBox coins = new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor);
        CashDeviceManager manager = new CashDeviceManager(bills, coins, null);
        MessageListener[] listener = new MessageListener[1];
        manager.addAcceptor(new CashDeviceBase() {
            @Override public void enable(java.util.Set<CashUnit> notes, java.util.Set<CashUnit> coins) {}
            @Override public void disable() {}
            @Override public void processSum(Sum sum) {}
            @Override public void updateFirmware(File folder, String model, MessageListener l) {
                listener[0] = l;
                l.onSuccess(folder + " " + model);
            }
        });
        CashManager.setInstance(manager);
        try {
            CommandStore store = new CommandStore(dir.resolve("commands.obj").toString());
            store.addCommands(new Command[] {command(7, CommandType.UpdateFirmware, dir + "/fw; sm")});
            QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
            new CommandLauncher(store, new QueuedServerConnector(new StubConnector(), queue, false), null,
                    new ProcessExecutor(), null, null).runPending();
            listener[0].onFailure("a second answer is not queued");

            CommandResult[] results = queue.getCommandResults();
            assertEquals(1, results.length);
            assertEquals(7, results[0].getId());
            assertEquals(CommandResultType.Ok, results[0].getResultType());
            assertEquals(dir + "/fw sm", results[0].getComment());
        } finally {
            CashManager.setInstance(null);
            bills.close();
            coins.close();
        }
    }
}
