/*
 * Starts or stops the VPN through OsApi when bit 4 of the remote status changes. update records
 * the new state and raises changed; a daemon thread started by the constructor polls that flag
 * every 30 seconds and runs the command. A change is therefore applied up to 30 seconds late, and
 * several changes between polls send only the latest state.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.system.util.os.OsApi;

public class VpnObserver implements RemoteStatusObserver {
    private boolean vpn;
    private Logger log;
    /**
     * Cleared before the command runs, so a change that arrives during the command is handled on a
     * later pass.
     */
    private boolean changed;

    /**
     * Each instance starts its own polling thread; it is a daemon, so it does not keep the JVM
     * alive.
     */
    public VpnObserver() {
        log = Logger.getLogger("app");
        Thread th = new Thread(new Checker());
        th.setDaemon(true);
        th.start();
    }

    @Override
    public void update(int remoteStatus) {
        // vpn starts false, so an initial status without bit 4 sends no command.
        if (vpn != ((remoteStatus & 4) > 0)) {
            vpn = ((remoteStatus & 4) > 0);
            log.info("Новый статус VPN: " + vpn);
            changed = true;
        }
    }

    private class Checker implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                if (changed) {
                    log.info("Посылаю команду управления VPN");
                    changed = false;
                    try {
                        if (vpn) {
                            OsApi.getInstance().startVpn();
                        } else {
                            OsApi.getInstance().stopVpn();
                        }
                        log.info("Команда успешно выполнена");
                    } catch (Exception ex) {
                        log.error("Ошибка при работе с VPN", ex);
                    }
                }
                ThreadUtil.sleep(30 * 1000);
            }
        }
    }
}
