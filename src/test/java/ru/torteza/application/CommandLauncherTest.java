package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.command.CommandStore;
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
                command(2, CommandType.ExecuteCmd, "false"), command(3, null, null), command(4, CommandType.SendSms, "x")});
        QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
        new CommandLauncher(store, new QueuedServerConnector(new StubConnector(), queue, false), null,
                new ProcessExecutor(), null).runPending();

        assertEquals(0, store.getCommands().length);
        Map<Integer, CommandResultType> results = new HashMap<>();
        for (CommandResult r : queue.getCommandResults()) {
            results.put(r.getId(), r.getResultType());
        }
        assertEquals(Map.of(1, CommandResultType.Ok, 2, CommandResultType.Error, 3, CommandResultType.BadParams,
                4, CommandResultType.Error), results);
    }
}
