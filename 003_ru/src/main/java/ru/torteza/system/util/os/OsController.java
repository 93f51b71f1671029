/*
 * Singleton that runs operating-system actions through a ShellApi chosen by OsType.detectOs and
 * waits for each launched process through an injected ProcessExecutor. Most public methods follow
 * one pattern: get a Process from shellApi, pass it to awaitProcess and wrap any IOException in
 * OsException. setExecutor must be called first, because without an executor every wait reports
 * failure. setTime and setTimeZone return status values instead of throwing.
 */
package ru.torteza.system.util.os;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.system.util.OsType;
import ru.torteza.system.util.ProcessExecutor;

public class OsController {

    /**
     * awaitProcess and setTime produce codes 2 and 3 themselves; any other result is whatever
     * ProcessExecutor.execute returns.
     */
    private static int RESULT_SUCCESS = 0;
    private static int RESULT_RUNNING = 1;
    private static int RESULT_INTERRUPTED = 2;
    private static int RESULT_FAILED = 3;
    
    private static volatile OsController instance;
    
    /**
     * Set through setExecutor; while it is null, awaitProcess returns RESULT_FAILED without
     * waiting on the process.
     */
    private ProcessExecutor executor;
    
    /**
     * Stays null when detectOs returns neither 1 nor 2, so every later call that uses it throws
     * NullPointerException.
     */
    private ShellApi shellApi;

    private OsController() {
        // The terminal directory is required because both ShellApi implementations build every
        // script path from it.
        if(SystemProperties.getTerminalDir() == null) {
            throw new IllegalArgumentException("Не найдено системное свойство terminal.dir");
        }
        String dir = SystemProperties.getTerminalDir();
        
        switch(OsType.detectOs()) {
            case 1:
                shellApi = new LinuxShellApi(dir);
                break;
            case 2:
                shellApi = new WindowsShellApi(dir);
                break;
            default:
                break;
        }
    }

    public final void setExecutor(ProcessExecutor executor) {
        this.executor = executor;
    }

    /**
     * Double-checked locking; instance is volatile, so a thread that sees it non-null also sees
     * the fully built object. The first call runs the constructor and may throw
     * IllegalArgumentException.
     */
    public static OsController getInstance() {
        if(instance == null) {
            synchronized (OsController.class) {
                if(instance == null) {
                    instance = new OsController();
                }
            }
        }
        return instance;
    }

    public final void rebootModem(String params) throws OsException {
        try {
            // The status from awaitProcess is discarded here and in the other void methods, so
            // callers learn of failure only through OsException.
            awaitProcess(shellApi.rebootModem(params));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public final void initWatchdog(String params) throws OsException {
        try {
            awaitProcess(shellApi.initWatchdog(params));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public final void startVpn() throws OsException {
        try {
            awaitProcess(shellApi.startVpn());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public final void stopVpn() throws OsException {
        try {
            awaitProcess(shellApi.stopVpn());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public final void checkDisk() throws OsException {
        try {
            awaitProcess(shellApi.checkDisk());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    private void runExternal(int serviceId) throws OsException {
        try {
            awaitProcess(shellApi.runExternal(serviceId));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    /**
     * Maps each shape ShellApi.setTime can return: null gives 3, an Integer from the Windows
     * native call is returned unchanged, a Process is awaited, and an IOException or anything else
     * gives 3.
     */
    public final int setTime(Date date) {
        Object obj = shellApi.setTime(date);
        if(obj == null) {
            return RESULT_FAILED;
        }
        else if(obj instanceof Integer) {
            return (int)obj;
        }
        else if(obj instanceof Process) {
            try {
                return awaitProcess((Process)obj);
            } catch (OsException e) {
                return RESULT_FAILED;
            }
        }
        return RESULT_FAILED;
    }

    public final boolean setTimeZone(int timeZone) {
        return shellApi.setTimeZone(timeZone);
    }

    public final void openControlPanel() throws OsException {
        try {
            awaitProcess(shellApi.openControlPanel());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    /**
     * Hands the process and the value 60 to the executor. An interrupt restores the thread's
     * interrupt flag and returns 2, while an execution failure or timeout destroys the process
     * before rethrowing it as OsException.
     */
    private int awaitProcess(Process proc) throws OsException {
        if(proc == null || executor == null) {
            return RESULT_FAILED;
        }
        try {
            return executor.execute(proc, 60);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RESULT_INTERRUPTED;
        }
        catch (ExecutionException | TimeoutException ex) {
            proc.destroy();
            throw new OsException(ex);
        }
    }

    public final void listProcesses() throws OsException {
        try {
            awaitProcess(shellApi.listProcesses());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    /**
     * Runs the same open-control-panel command as openControlPanel.
     */
    public final void openControlPanelDialog() throws OsException {
        try {
            awaitProcess(shellApi.openControlPanel());
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public final void runCoffeeMachineSetup(String login, String password) throws OsException {
        try {
            // login and password are passed by position as the userId and userlogin arguments.
            awaitProcess(shellApi.runCoffeeMachineSetup(login, password));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    /**
     * Unlike most actions, this returns the awaited status code to the caller.
     */
    public final int installUniteller(String pointPath, String unitellerPath, int pointId) throws OsException {
        try {
            return awaitProcess(shellApi.installUniteller(pointPath, unitellerPath, pointId));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public final void runCommand(String path, String[] params) throws OsException {
        if(path == null || path.trim().isEmpty()) {
            throw new OsException("Need path");
        }
        try {
            awaitProcess(shellApi.runCommand(path, params));
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }

    public final void setFiscalShare(boolean enabled) throws OsException {
        try {
            // The process is started but not awaited, so no status or timeout applies.
            shellApi.setFiscalShare(enabled);
        } catch (IOException ex) {
            throw new OsException(ex);
        }
    }
}
