package ru.torteza.application;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.application.maintenance.UnreadableFileFinder;
import ru.torteza.application.sysinfo.SystemInfoCollector;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.control.CashManager;
import ru.torteza.command.CommandStore;
import ru.torteza.hardware.device.modem.at.AtModem;
import ru.torteza.hardware.device.modem.init.ModemInitializer;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.ReportRequest;
import ru.torteza.hardware.mod.gsm.Factory;
import ru.torteza.hdw.dev.modem.ModemDevice;
import ru.torteza.hdw.dev.modem.ModemOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.api.command.Command;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.command.CommandResultType;
import ru.torteza.srv.api.command.CommandType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.DataFiles;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;
import ru.torteza.system.util.os.OsController;

/**
 * Runs the commands the server sent (ServerSyncTask keeps them in the CommandStore) one at a time
 * and queues a CommandResult with each command's id for the server. A command leaves the store
 * before its result is queued, so a reboot it causes does not run it again. A type this terminal
 * does not carry out is answered with Error, an unknown type or missing parameters with BadParams.
 * Parameters of two values are separated by ';'. The firmware update answers when the first cash
 * device reports its end.
 */
public final class CommandLauncher implements Runnable {

    /** Pause between two looks into the store. */
    static final long PERIOD = 10 * 1000L;

    private final Logger log = Logger.getLogger("app");
    private final CommandStore commandStore;
    private final QueuedServerConnector connector;
    private final PrintQueue printQueue;
    private final ProcessExecutor executor;
    private final SerialPort modemPort;
    private final StatisticsSaver netStatistics;

    /**
     * The modem's port (null without a modem) serves the USSD and SMS commands.
     */
    public CommandLauncher(CommandStore commandStore, QueuedServerConnector connector, PrintQueue printQueue,
            ProcessExecutor executor, SerialPort modemPort, StatisticsSaver netStatistics) {
        this.commandStore = commandStore;
        this.connector = connector;
        this.printQueue = printQueue;
        this.executor = executor;
        this.modemPort = modemPort;
        this.netStatistics = netStatistics;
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
            commandStore.removeCommand(cmd);
            // No result yet: the command's listener queues it later.
            if (result != null) {
                enqueue(result);
            }
        }
    }

    private void enqueue(CommandResult result) {
        log.info("Результат команды: " + result + ", " + result.getComment());
        connector.enqueueCommandResult(result);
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
            case PrintZReportsMem: {
                if (printQueue == null) {
                    return new CommandResult(cmd.getId(), CommandResultType.Error, "Нет очереди печати");
                }
                ReportResult report = printQueue.executeReport(new ReportRequest(KkmOperation.FormReportZMem));
                return new CommandResult(cmd.getId(), report.isError() ? CommandResultType.Error : CommandResultType.Ok,
                        report.getMessage());
            }
            case UpdateFirmware: {
                String[] p = params(cmd);
                CashManager manager = CashManager.getInstance();
                if (p[0].isEmpty()) {
                    return new CommandResult(cmd.getId(), CommandResultType.BadParams, "Не задана папка прошивки");
                }
                if (manager == null) {
                    return new CommandResult(cmd.getId(), CommandResultType.Error, "Нет менеджера наличности");
                }
                File folder = new File(p[0]).isAbsolute() ? new File(p[0]) : new File(PathUtils.getAppHome(), p[0]);
                manager.updateFirmware(folder, p.length > 1 ? p[1] : null, new FirmwareResult(cmd.getId()));
                return null;
            }
            case SendEcardData:
                new EcardDataUploader().run();
                return ok(cmd);
            case SendNetStat:
                netStatistics.send();
                return ok(cmd);
            case ExecuteUSSD: {
                String ussd = cmd.getParams();
                if (ussd == null || ussd.trim().isEmpty()) {
                    return new CommandResult(cmd.getId(), CommandResultType.BadParams, "Не задан USSD запрос");
                }
                if (modemPort == null) {
                    return new CommandResult(cmd.getId(), CommandResultType.Error, "Модем не настроен");
                }
                return new CommandResult(cmd.getId(), CommandResultType.Ok, requestUssd(ussd.trim()));
            }
            case SendSms:
                if (modemPort == null) {
                    return new CommandResult(cmd.getId(), CommandResultType.Error, "Модем не настроен");
                }
                syncSms();
                return ok(cmd);
            case Processes:
                OsController.getInstance().listProcesses();
                return ok(cmd);
            case InstallUniteller: {
                String[] p = params(cmd);
                if (p.length < 2) {
                    return new CommandResult(cmd.getId(), CommandResultType.BadParams, "Нужны папки точки и Uniteller");
                }
                int code = OsController.getInstance().installUniteller(p[0], p[1],
                        ReferenceManager.getInstance().getPoint().getId());
                return code == 0 ? ok(cmd) : new CommandResult(cmd.getId(), CommandResultType.Error, "exit code " + code);
            }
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

    private static String[] params(Command cmd) {
        String[] p = (cmd.getParams() == null ? "" : cmd.getParams()).split(";", -1);
        for (int i = 0; i < p.length; i++) {
            p[i] = p[i].trim();
        }
        return p;
    }

    /**
     * The modem's USSD request as BalanceChecker asks it: the ppp links dropped, the modem
     * initialised, a request starting with "atd" sent raw.
     */
    private String requestUssd(String ussd) throws Exception {
        ConnectionManager links = ManagerFactory.getInstance().getManager();
        synchronized (links) {
            log.info("Останавливаю ppp соединения: " + links.disconnectAll());
            AtModem api = new AtModem(modemPort);
            try {
                api.open();
                new ModemInitializer(api).initialize();
                boolean pdu = ModemHelper.isPDURequire(api.getManufacturer());
                return ussd.toLowerCase().startsWith("atd") ? api.executeRaw(ussd, pdu) : api.execute(ussd, pdu);
            } finally {
                api.close();
            }
        }
    }

    /** The GSM modem's SMS sync, its vendor read first (getInfo), with the ppp links dropped. */
    private void syncSms() throws Exception {
        ConnectionManager links = ManagerFactory.getInstance().getManager();
        synchronized (links) {
            log.info("Останавливаю ppp соединения: " + links.disconnectAll());
            AppConfiguration config = AppConfiguration.getInstance();
            ModemDevice modem = new Factory().create(modemPort, new ModemOptions(config.isUssdCheck(), config.getUssdRequest()),
                    org.slf4j.LoggerFactory.getLogger("modem"));
            try {
                modem.open();
                modem.getInfo();
                modem.getSmsService().sync();
            } finally {
                modem.close();
            }
        }
    }

    /** Queues the firmware update's result once, from the first device that reports it. */
    final class FirmwareResult implements MessageListener {
        private final int id;
        private final AtomicBoolean answered = new AtomicBoolean();

        FirmwareResult(int id) {
            this.id = id;
        }

        @Override
        public void onSuccess(String message) {
            if (answered.compareAndSet(false, true)) {
                enqueue(new CommandResult(id, CommandResultType.Ok, message));
            }
        }

        @Override
        public void onFailure(String message) {
            if (answered.compareAndSet(false, true)) {
                enqueue(new CommandResult(id, CommandResultType.Error, message));
            }
        }
    }
}
