/*
 * Platform operations the terminal can launch; most return the started Process for the caller to
 * await. setTime returns an Object whose type depends on the implementation, setTimeZone returns a
 * boolean, and an unsupported operation may throw IOException.
 */
package ru.torteza.system.util.os;

import java.io.IOException;
import java.util.Date;

public interface ShellApi {

    Process startVpn() throws IOException;

    Process stopVpn() throws IOException;

    Process checkDisk() throws IOException;

    Process rebootModem(String params) throws IOException;

    Process initWatchdog(String params) throws IOException;

    Process openControlPanel() throws IOException;

    Process openControlGsm() throws IOException;

    Process setFiscalShare(boolean enabled) throws IOException;

    Process runExternal(int serviceId) throws IOException;

    /**
     * Linux returns a Process or the IOException, and Windows returns a boxed Integer status.
     */
    Object setTime(Date date);

    boolean setTimeZone(int timeZone);

    Process runCoffeeMachineSetup(String userId, String userlogin) throws IOException;

    Process installUniteller(String pointPath, String unitellerPath, int pointId) throws IOException;

    Process listProcesses() throws IOException;

    Process runCommand(String path, String[] args) throws IOException;
}
