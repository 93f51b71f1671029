/*
 * Runs terminal maintenance commands on Windows through cscript.exe and the script.js dispatcher
 * under the terminal directory, passing each argument as its own array element. Time and time-zone
 * changes go instead to native methods from the winlogic library, which is loaded when the class
 * is first initialized. Script runs, network sharing and Uniteller setup are rejected with
 * IOException.
 */
package ru.torteza.system.util.os;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WindowsShellApi implements ShellApi {

    static {
        // Runs once on class initialization; if the library cannot be found, the load throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("winlogic");
    }

    /**
     * Root directory under which bin/script.js and COFFEE_MACHINE are resolved; it is never null
     * or empty after construction.
     */
    private String dir;

    public WindowsShellApi(String dir) {
        if (dir == null || dir.isEmpty()) {
            throw new IllegalArgumentException("Нуждаюсь в директории");
        }
        this.dir = dir;
    }

    @Override
    public Process startVpn() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/bin/script.js", "start-vpn"});
    }

    @Override
    public Process stopVpn() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/bin/script.js", "stop-vpn"});
    }

    @Override
    public Process sheduleDiskCheck() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/bin/script.js", "check-disk"});
    }

    @Override
    public Process rebootModem(String params) throws IOException {
        // params stays a single argument even if it contains spaces.
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/bin/script.js", "reboot-modem", params});
    }

    @Override
    public Process initWatchdog(String params) throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/bin/script.js", "init-watchdog", params});
    }

    @Override
    public Object setLocalTime(Date date) {
        // Splits the date into fields using the default time zone and locale.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Calendar months start at 0, so March (2) is sent as 3; the int result is boxed to an
        // Integer, which OsApi returns as the result code.
        return setLocalTimeNative(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    @Override
    public boolean setTimeZone(int timeZone) {
        return setTimeZoneNative(timeZone);
    }

    @Override
    public Process openContolPanel() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/bin/script.js", "open-control-panel"});
    }

    @Override
    public Process runExternal(int serviceId) throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/bin/script.js", "run-external", Integer.toString(serviceId)});
    }

    @Override
    public Process generateProcessList() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/bin/script.js", "process-list"});
    }

    @Override
    public Process openContolGSM() throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/bin/script.js", "open-control-gsm"});
    }

    @Override
    public Process startCMSetup(String userId, String userlogin) throws IOException {
        return Runtime.getRuntime().exec(new String[]{"cscript.exe", dir + "/COFFEE_MACHINE/CMSetup", userId, userlogin});
    }

    @Override
    public Process runScript(String path, String[] params) throws IOException {
        // Not supported on this platform; OsApi wraps this IOException in OsException.
        throw new IOException("Not supported");
    }

    @Override
    public Process sharingNetwork(boolean enabled) throws IOException {
        throw new IOException("Not supported");
    }

    @Override
    public Process startUnitellerSetup(String pointPath, String unitellerPath, int pointId) throws IOException {
        throw new IOException("Not supported");
    }

    private native void rebootNative() throws IOException;

    private native void powerOffNative() throws IOException;

    /**
     * Receives calendar fields with month 1 to 12 and hour 0 to 23; its int result becomes the
     * setLocalTime code.
     */
    private native int setLocalTimeNative(int year, int month, int day, int hour, int minute, int second);

    private native boolean setTimeZoneNative(int timeZone);
}
