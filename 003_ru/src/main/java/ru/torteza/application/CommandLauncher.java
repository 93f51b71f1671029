package ru.torteza.application;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.application.maintenance.UnreadableFileFinder;
import ru.torteza.application.sysinfo.SystemInfoCollector;
import ru.torteza.command.CommandStore;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.srv.api.command.Command;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.command.CommandResultType;
import ru.torteza.srv.api.command.CommandType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.DataFiles;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;

/**
 * Runs the commands the server sent (ServerSyncTask keeps them in the CommandStore) one at a time
 * and queues a CommandResult with each command's id for the server. A command leaves the store
 * before its result is queued, so a reboot it causes does not run it again. A type this terminal
 * does not carry out is answered with Error, an unknown type or missing parameters with BadParams.
 */
public final class CommandLauncher implements Runnable {

    /** Pause between two looks into the store. */
    static final long PERIOD = 10 * 1000L;

    private final Logger log = Logger.getLogger("app");
    private final CommandStore commandStore;
    private final QueuedServerConnector connector;
    private final PrintQueue printQueue;
    private final ProcessExecutor executor;

    /**
     * The modem's port is taken for the USSD command, which the terminal does not carry out here.
     */
    public CommandLauncher(CommandStore commandStore, QueuedServerConnector connector, PrintQueue printQueue,
            ProcessExecutor executor, SerialPort modemPort) {
        this.commandStore = commandStore;
        this.connector = connector;
        this.printQueue = printQueue;
        this.executor = executor;
    }

    @Override
    public final void run() {
        log.info("Thread Start");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                runPending();
                Thread.sleep(PERIOD);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (Throwable ex) {
                log.error("Ошибка при выполнении команд сервера", ex);
            }
        }
        log.info("Thread Stop");
    }

    /**
     * Runs every command now in the store.
     */
    final void runPending() {
        for (Command cmd : commandStore.getCommands()) {
            log.info("Выполняю команду сервера: " + cmd);
            CommandResult result = execute(cmd);
            log.info("Результат команды: " + result + ", " + result.getComment());
            commandStore.removeCommand(cmd);
            connector.enqueueCommandResult(result);
        }
    }

    private CommandResult execute(Command cmd) {
        // A type the server names and this build does not know is read as null.
        CommandType type = cmd.getType();
        if (type == null) {
            return new CommandResult(cmd.getId(), CommandResultType.BadParams, "Неизвестная команда");
        }
        try {
            switch (type) {
            case Reboot:
                // The flag file tells the next start that the server asked for the reboot.
                DataFiles.createDataFile("_flag_cmdreboot");
                SafeReboot.getInstance().reboot();
                return ok(cmd);
            case PowerOff:
                SafeReboot.getInstance().poweroff();
                return ok(cmd);
            case ExecuteCmd: {
                String line = cmd.getParams();
                if (line == null || line.trim().isEmpty()) {
                    return new CommandResult(cmd.getId(), CommandResultType.BadParams, "Не задана команда");
                }
                int code = executor.execute(line, 120);
                return code == 0 ? ok(cmd) : new CommandResult(cmd.getId(), CommandResultType.Error, "exit code " + code);
            }
            case CheckDisk: {
                List<File> files = new UnreadableFileFinder().findUnreadableFiles(new File(PathUtils.getAppHome()));
                return new CommandResult(cmd.getId(), CommandResultType.Ok,
                        files.isEmpty() ? "System has no problem" : "Wrong permission: " + files);
            }
            case ClearUpdate:
                FileUtils.deleteDirectory(new File(PathUtils.getAppHome(), "update"));
                return ok(cmd);
            case SendHardwareInfo:
                // ServerSyncTask sends the queued system info with its next pass.
                connector.getQueue().setSystemInfo(SystemInfoCollector.collectSystemInfo());
                return ok(cmd);
            case CreateZReport:
                if (printQueue == null) {
                    return new CommandResult(cmd.getId(), CommandResultType.Error, "Нет очереди печати");
                }
                printQueue.enqueueReport(new ReportRequest(KkmOperation.FormReportZ));
                return ok(cmd);
            default:
                return new CommandResult(cmd.getId(), CommandResultType.Error, "Команда не поддерживается: " + type);
            }
        } catch (Exception ex) {
            log.error("Ошибка выполнения команды " + cmd, ex);
            return new CommandResult(cmd.getId(), CommandResultType.Error, String.valueOf(ex.getMessage()));
        }
    }

    private static CommandResult ok(Command cmd) {
        return new CommandResult(cmd.getId(), CommandResultType.Ok);
    }
}
