/*
 * Windows counterpart of the shell actions. Most operations run cscript.exe on
 * baseDir/bin/script.js with the action name as a separate argument, while time and time-zone
 * changes call native methods of the winlogic library. runCommand, setFiscalShare and
 * installUniteller always throw IOException.
 */
package ru.torteza.system.util.os;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WindowsShellApi implements ShellApi {

    static {
        // Loaded once at class initialization; a missing library makes class loading fail with
        // UnsatisfiedLinkError, so constructing this class on a machine without it throws.
        System.loadLibrary("winlogic");
    }

    private String baseDir;

    public WindowsShellApi(String dir) {
        if (dir == null || dir.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в директории");
        }
        this.baseDir = dir;
    }

    @Override
    public final Process startVpn() throws IOException {
        // The array form passes each element as one argument, so a baseDir with spaces stays
        // whole, unlike the Linux string commands.
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/bin/script.js", "start-vpn"});
    }

    @Override
    public final Process stopVpn() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/bin/script.js", "stop-vpn"});
    }

    @Override
    public final Process checkDisk() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/bin/script.js", "check-disk"});
    }

    @Override
    public final Process rebootModem(String params) throws IOException {
        // A null params becomes a null array element, which makes process creation throw
        // NullPointerException.
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/bin/script.js", "reboot-modem", params});
    }

    @Override
    public final Process initWatchdog(String params) throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/bin/script.js", "init-watchdog", params});
    }

    @Override
    public final Object setTime(Date date) {
        // Uses the default time zone, so the fields passed on are the local wall-clock values of
        // date.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Calendar months start at 0, so January is sent as 1; the native int comes back boxed as
        // an Integer, which OsController.setTime returns unchanged as its status.
        return setLocalTimeNative(cal.get(Calendar.YEAR),
                1 + cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
        );
    }

    @Override
    public final boolean setTimeZone(int timeZone) {
        return setTimeZoneNative(timeZone);
    }

    private native void rebootNative() throws IOException;

    private native void powerOffNative() throws IOException;

    private native int setLocalTimeNative(int year, int month, int day, int hour, int minute, int second);

    private native boolean setTimeZoneNative(int timeZone);

    @Override
    public final Process openControlPanel() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/bin/script.js", "open-control-panel"});
    }

    @Override
    public final Process runExternal(int serviceId) throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/bin/script.js", "run-external", Integer.toString(serviceId)});
    }

    @Override
    public final Process listProcesses() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/bin/script.js", "process-list"});
    }

    @Override
    public final Process openControlGsm() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/bin/script.js", "open-control-gsm"});
    }

    @Override
    public final Process runCoffeeMachineSetup(String userId, String userlogin) throws IOException {
        // The CMSetup path is given to cscript.exe as the script to run, followed by both user
        // arguments.
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", baseDir + "/COFFEE_MACHINE/CMSetup", userId, userlogin});
    }

    @Override
    public final Process runCommand(String path, String[] params) throws IOException {
        // OsController wraps this IOException in OsException, so callers see the same error type
        // as for a failed launch.
        throw new IOException("Not supported");
    }

    @Override
    public final Process setFiscalShare(boolean enabled) throws IOException {
        throw new IOException("Not supported");
    }

    @Override
    public final Process installUniteller(String pointPath, String unitellerPath, int pointId) throws IOException {
        throw new IOException("Not supported");
    }
}
