/*
 * A process-wide singleton that picks the Linux or Windows ShellApi once, from OsDetector, and
 * turns each maintenance request into a shell call followed by a wait. Most commands go through
 * executeProcess, which hands the started Process to the injected ProcessExecutor and maps
 * interruption, timeout and execution failure to result codes or OsException. An IOException from
 * starting a process is wrapped in OsException. setExecutor must be called before commands can
 * wait: without an executor every wait yields ERR_ERROR, and the void methods drop that code.
 */
package ru.torteza.system.util.os;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.ProcessExecutor;

public class OsApi {

    /**
     * Result codes returned by setLocalTime, startUnitellerSetup and executeProcess; any other
     * code from the executor or the Windows native call is passed through as is.
     */
    public static final int OK = 0;
    public static final int ERR_ACCESS_DENIED = 1;
    public static final int ERR_TIMEOUT = 2;
    public static final int ERR_ERROR = 3;

    /**
     * Declared volatile so the unlocked read in getInstance sees a fully constructed instance.
     */
    private static volatile OsApi instance;

    private ProcessExecutor executor;
    private ShellApi shellApi;

    private OsApi() {
        if (SystemProp.getTerminalDir() == null) {
            throw new IllegalArgumentException("Не найдено системное свойство terminal.dir");
        }
        String dir = SystemProp.getTerminalDir();

        // Only detector values 1 and 2 select an implementation; for any other value shellApi
        // remains null.
        switch (OsDetector.current()) {
            case 1: {
                shellApi = new LinuxShellApi(dir);
            }
            break;
            case 2: {
                shellApi = new WindowsShellApi(dir);
            }
            break;
        }
    }

    public void setExecutor(ProcessExecutor executor) {
        this.executor = executor;
    }

    /**
     * Builds the single instance lazily on the first call; the second null check inside the lock
     * keeps two threads that both saw null from each creating one.
     */
    public static OsApi getInstance() {
        if (instance == null) {
            synchronized (OsApi.class) {
                if (instance == null) {
                    instance = new OsApi();
                }
            }
        }
        return instance;
    }

    public void rebootModem(String params) throws OsException {
        try {
            executeProcess(shellApi.rebootModem(params));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public void initWatchdog(String params) throws OsException {
        try {
            executeProcess(shellApi.initWatchdog(params));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public void startVpn() throws OsException {
        try {
            executeProcess(shellApi.startVpn());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public void stopVpn() throws OsException {
        try {
            executeProcess(shellApi.stopVpn());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public void scheduleDiskCheck() throws OsException {
        try {
            executeProcess(shellApi.sheduleDiskCheck());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public void runExternal(int serviceId) throws OsException {
        try {
            executeProcess(shellApi.runExternal(serviceId));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public int setLocalTime(Date date) {
        // Linux returns a Process or the IOException, and Windows returns an Integer from its
        // native call; a Linux IOException, for example, falls through to the final ERR_ERROR.
        Object obj = shellApi.setLocalTime(date);

        if (obj == null) {
            return ERR_ERROR;
        }
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        if (obj instanceof Process) {
            try {
                return executeProcess((Process) obj);
            } catch (OsException ex) {
                return ERR_ERROR;
            }
        }
        return ERR_ERROR;
    }

    public boolean setTimeZone(int timeZone) {
        return shellApi.setTimeZone(timeZone);
    }

    public void openControlPanel() throws OsException {
        try {
            executeProcess(shellApi.openContolPanel());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    private int executeProcess(Process proc) throws OsException {
        // With no executor set, reports ERR_ERROR without waiting on or touching the process.
        if (proc == null || executor == null) {
            return ERR_ERROR;
        }
        try {
            return executor.executeProcess(proc, 60);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return ERR_TIMEOUT;
        } catch (ExecutionException | TimeoutException ex) {
            // Kills the process that failed or overran before reporting the error, so it is not
            // left running.
            proc.destroy();
            throw new OsException(ex);
        }
    }

    public void generatePrecessList() throws OsException {
        try {
            executeProcess(shellApi.generateProcessList());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public void openControlGSM() throws OsException {
        try {
            executeProcess(shellApi.openContolGSM());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public void startCMSetup(String login, String password) throws OsException {
        try {
            // login and password are forwarded by position as the implementation's first and
            // second arguments.
            executeProcess(shellApi.startCMSetup(login, password));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public int startUnitellerSetup(String pointPath, String unitellerPath, int pointId) throws OsException {
        try {
            // Unlike most commands, this returns the executor's code; on Windows the shell call
            // always throws, which surfaces here as OsException.
            return executeProcess(shellApi.startUnitellerSetup(pointPath, unitellerPath, pointId));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public void runScript(String path, String[] params) throws OsException {
        // Rejects a blank path before any process is started; on Windows the shell call itself
        // then throws.
        if (path == null || path.trim().isEmpty()) {
            throw new OsException("Need path");
        }
        try {
            executeProcess(shellApi.runScript(path, params));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public void sharingNetwork(boolean enabled) throws OsException {
        try {
            // The started Process is not passed to executeProcess, so this returns without waiting
            // for the script to finish.
            shellApi.sharingNetwork(enabled);
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }
}
