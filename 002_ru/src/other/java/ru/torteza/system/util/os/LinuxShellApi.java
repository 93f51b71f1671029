/*
 * Runs terminal maintenance commands on Linux by launching the script.sh dispatcher under the
 * configured terminal directory, passing one verb per action, plus a few direct binaries. Most
 * methods return the started Process without waiting for it, and OsApi decides whether to wait.
 * Commands built as one string are split on whitespace by Runtime.exec, while the array forms keep
 * each element as one argument.
 */
package ru.torteza.system.util.os;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LinuxShellApi implements ShellApi {

    /**
     * Root directory under which bin/ and COFFEE_MACHINE/ are resolved; it is never null or empty
     * after construction.
     */
    private String dir;

    LinuxShellApi(String dir) {
        if (dir == null || dir.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в директории");
        }
        this.dir = dir;
    }

    @Override
    public Process startVpn() throws IOException {
        return Runtime.getRuntime().exec(dir + "/bin/script.sh start-vpn");
    }

    @Override
    public Process stopVpn() throws IOException {
        return Runtime.getRuntime().exec(dir + "/bin/script.sh stop-vpn");
    }

    @Override
    public Process rebootModem(String params) throws IOException {
        // params is appended into a single command string, so a value such as "a b" reaches the
        // script as two separate arguments.
        return Runtime.getRuntime().exec(dir + "/bin/script.sh reboot-modem " + params);
    }

    @Override
    public Process initWatchdog(String params) throws IOException {
        return Runtime.getRuntime().exec(dir + "/bin/script.sh init-watchdog " + params);
    }

    @Override
    public Object setLocalTime(Date date) {
        // The pattern gives an eight-digit date, a space, then a 24-hour time, so the script
        // receives the date and the time as two arguments after set-time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        try {
            return Runtime.getRuntime().exec(dir + "/bin/script.sh set-time " + format.format(date));
        } catch (IOException ex) {
            // The exception is returned instead of thrown; OsApi.setLocalTime treats anything
            // other than a Process or Integer as ERR_ERROR.
            return ex;
        }
    }

    @Override
    public boolean setTimeZone(int timeZone) {
        try {
            // Returns true as soon as sudo is launched, without reading the exit status; any
            // Throwable while starting maps to false.
            Runtime.getRuntime().exec(new String[]{"sudo", dir + "/bin/chmtu", String.valueOf(timeZone)});
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public Process sheduleDiskCheck() throws IOException {
        return Runtime.getRuntime().exec(dir + "/bin/script.sh check-disk");
    }

    @Override
    public Process openContolPanel() throws IOException {
        return Runtime.getRuntime().exec(dir + "/bin/script.sh open-control-panel");
    }

    @Override
    public Process runExternal(int serviceId) throws IOException {
        return Runtime.getRuntime().exec(dir + "/bin/script.sh run-external " + serviceId);
    }

    @Override
    public Process generateProcessList() throws IOException {
        return Runtime.getRuntime().exec(dir + "/bin/script.sh process-list");
    }

    @Override
    public Process startCMSetup(String userId, String userlogin) throws IOException {
        return Runtime.getRuntime().exec(new String[]{dir + "/COFFEE_MACHINE/CMSetup", userId, userlogin});
    }

    @Override
    public Process startUnitellerSetup(String pointPath, String unitellerPath, int pointId) throws IOException {
        // The script receives unitellerPath before pointPath, the reverse of this method's
        // parameter order.
        return Runtime.getRuntime().exec(new String[]{dir + "/bin/script.sh", "uniteller_install", unitellerPath, pointPath, String.valueOf(pointId)});
    }


    @Override
    public Process openContolGSM() throws IOException {
        return Runtime.getRuntime().exec(dir + "/bin/script.sh open-control-gsm");
    }

    @Override
    public Process sharingNetwork(boolean enabled) throws IOException {
        // For example, enabled true gives the command "fiscalshare enable".
        return Runtime.getRuntime().exec(dir + "/bin/script.sh fiscalshare " + (enabled ? "enable" : "disable"));
    }

    @Override
    public Process runScript(String path, String[] params) throws IOException {
        String cmd = path;
        // Null or whitespace-only params are skipped, so path "/x.sh" with params {"a", " ", null,
        // "b"} becomes "/x.sh a b"; a null params array runs path alone.
        for (int i = 0; params != null && i < params.length; i++) {
            if (params[i] == null || params[i].trim().isEmpty()) {
                continue;
            }
            cmd = cmd + " " + params[i];
        }
        return Runtime.getRuntime().exec(cmd);
    }
}
