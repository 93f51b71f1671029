/*
 * Turns bit 4 of an interface mask into a VPN on/off state and hands changes to a daemon thread,
 * which every 30 seconds starts or stops the VPN through OsController. The two flags are the only
 * state shared between update and that thread.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.net.IntListener;
import ru.torteza.system.util.os.OsController;

public final class VpnController implements IntListener {

    private Logger log = Logger.getLogger("app");


    private boolean vpnActive;
    private boolean commandPending;

    public VpnController() {
        Thread sender = new Thread(new CommandSender());
        sender.setDaemon(true);
        sender.start();
    }

    public final void update(int mask) {
        // Only a change of bit 4 marks a command pending; repeated masks with the same bit do
        // nothing.
        if (this.vpnActive != (mask & 4) > 0) {
            this.vpnActive = (mask & 4) > 0;

            log.info("Новый статус VPN: " + vpnActive);
            commandPending = true;
        }
    }

    final class CommandSender implements Runnable {

        private CommandSender() {
        }

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                if (commandPending) {
                    log.info("Посылаю команду управления VPN");
                    // Cleared before the command runs, so a change arriving meanwhile triggers
                    // another command on the next round.
                    commandPending = false;
                    try {
                        if (vpnActive) {
                            OsController.getInstance().startVpn();
                        } else {
                            OsController.getInstance().stopVpn();
                        }
                        log.info("Команда успешно выполнена");
                    } catch (Exception e) {
                        log.error("Ошибка при работе с VPN", e);
                    }
                }
                // Changes are applied up to 30 seconds late, and a failed command is not retried
                // until the state changes again.
                ThreadUtil.sleep(30 * 1000);
            }
        }
    }
}
