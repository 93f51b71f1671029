/*
 * Launches each terminal operation as a child process, mostly as one action of
 * baseDir/bin/script.sh, and returns the Process without waiting for it. Callers such as
 * OsController decide whether and how long to wait.
 */
package ru.torteza.system.util.os;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LinuxShellApi implements ShellApi {

    private String baseDir;

    /**
     * Package-private, so instances are made inside this package; a null or empty directory is
     * rejected.
     */
    LinuxShellApi(String dir) {
        if (dir == null || dir.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в директории");
        }
        this.baseDir = dir;
    }

    @Override
    public final Process startVpn() throws IOException {
        // exec(String) splits the command on whitespace, so a baseDir or params value that
        // contains spaces becomes several arguments.
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh start-vpn");
    }

    @Override
    public final Process stopVpn() throws IOException {
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh stop-vpn");
    }

    @Override
    public final Process rebootModem(String params) throws IOException {
        // params is appended as-is and may carry several space-separated arguments to the script.
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh reboot-modem " + params);
    }

    @Override
    public final Process initWatchdog(String params) throws IOException {
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh init-watchdog " + params);
    }

    @Override
    public final Object setTime(Date date) {
        // The formatted value yields two arguments after set-time, the date as yyyyMMdd and the
        // time as HH:mm:ss, because exec splits on the space.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        try {
            return Runtime.getRuntime().exec(baseDir + "/bin/script.sh set-time " + format.format(date));
        } catch (IOException ex) {
            // The exception is returned rather than thrown; OsController.setTime treats any result
            // that is neither a Process nor an Integer as failure.
            return ex;
        }
    }

    @Override
    public final boolean setTimeZone(int timeZone) {
        try {
            // The array form keeps each argument whole; true means only that the process started,
            // since its exit status is not read, and any Throwable gives false.
            Runtime.getRuntime().exec(new String[]{"sudo", baseDir + "/bin/chmtu", timeZone + ""});
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public final Process checkDisk() throws IOException {
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh check-disk");
    }

    @Override
    public final Process openControlPanel() throws IOException {
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh open-control-panel");
    }

    @Override
    public final Process runExternal(int serviceId) throws IOException {
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh run-external " + serviceId);
    }

    @Override
    public final Process listProcesses() throws IOException {
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh process-list");
    }

    @Override
    public final Process runCoffeeMachineSetup(String userId, String userlogin) throws IOException {
        return Runtime.getRuntime().exec(new String[]{baseDir + "/COFFEE_MACHINE/CMSetup", userId, userlogin});
    }

    @Override
    public final Process installUniteller(String pointPath, String unitellerPath, int pointId) throws IOException {
        return Runtime.getRuntime().exec(new String[]{
                baseDir + "/bin/script.sh", "uniteller_install", unitellerPath, pointPath, Integer.toString(pointId)});
    }

    @Override
    public final Process openControlGsm() throws IOException {
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh open-control-gsm");
    }

    @Override
    public final Process setFiscalShare(boolean enabled) throws IOException {
        return Runtime.getRuntime().exec(baseDir + "/bin/script.sh fiscalshare " + (enabled ? "enable" : "disable"));
    }

    @Override
    public final Process runCommand(String path, String[] params) throws IOException {
        String cmd = path;
        for (int i = 0; params != null && i < params.length; i++) {
            // Null or blank entries are skipped, and a null params array yields the bare path.
            if (params[i] != null && !params[i].trim().isEmpty()) {
                cmd = cmd + " " + params[i];
            }
        }

        return Runtime.getRuntime().exec(cmd);
    }
}
