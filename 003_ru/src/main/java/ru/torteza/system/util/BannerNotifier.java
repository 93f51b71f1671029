/*
 * Relays navigation changes to the Shell it was built with. Module-type and service-id callbacks
 * become notifyServiceOpen calls. The static default instance is only stored and returned here,
 * and it stays null until setDefaultInstance is called.
 */
package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.utils.managerpl.ServiceIdListener;

public class BannerNotifier implements ModuleTypeListener, ServiceIdListener {

    private Logger log = Logger.getLogger("gui");
    private Shell shell;
    
    private static BannerNotifier notifier; 

    public BannerNotifier(Shell shell) {
        if (shell == null) {
            throw new IllegalArgumentException("Shell not set");
        }
        this.shell = shell; 
    }

    public static void setDefaultInstance(BannerNotifier notifier) {
        BannerNotifier.notifier = notifier;
    }

    public static BannerNotifier getDefaultInstance() {
        return notifier;
    }
    

    @Override
    public void onChange(int moduleType) {
        // Only types 1 and 2 are logged as a return to the menu and passed on, with null as the
        // service id. Every other type is ignored.
        if (moduleType == 1 || moduleType == 2) {
            log.info("Перешли в меню.");
            shell.notifyServiceOpen(null);
        }
    }

    @Override
    public void onServiceIdChange(int idService) {
        log.info("Перешли в сервис. idService="+idService);
        // Every service id change is forwarded without filtering.
        shell.notifyServiceOpen(idService);
    }
    
}
