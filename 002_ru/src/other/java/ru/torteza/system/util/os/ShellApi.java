/*
 * Sets the contract for platform-specific system commands: each method starts an external command
 * or a native call and reports what it started, leaving waiting and result mapping to the caller.
 */
package ru.torteza.system.util.os;

import java.io.IOException;
import java.util.Date;

public interface ShellApi {
    Process startVpn() throws IOException;

    Process stopVpn() throws IOException;

    Process sheduleDiskCheck() throws IOException;

    Process rebootModem(String params) throws IOException;

    Process initWatchdog(String params) throws IOException;

    Process openContolPanel() throws IOException;

    Process openContolGSM() throws IOException;

    Process sharingNetwork(boolean enabled) throws IOException;

    Process runExternal(int serviceId) throws IOException;

    // Returns a started Process, an Integer result code, or the exception that occurred
    Object setLocalTime(Date date);

    /**
     * Returns whether the change was made or launched; failures come back as false rather than as
     * an exception.
     */
    boolean setTimeZone(int timeZone);

    Process startCMSetup(String userId, String userlogin) throws IOException;

    Process startUnitellerSetup(String pointPath, String unitellerPath, int pointId) throws IOException;

    Process generateProcessList() throws IOException;

    Process runScript(String path, String[] params) throws IOException;

}
