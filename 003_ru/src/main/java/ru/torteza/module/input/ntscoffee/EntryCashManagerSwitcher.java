/*
 * Switches the cash manager on and off as the module type changes, but only while the root menu
 * uses a coffee layout. It also receives keeper callbacks. A non-empty lost change is logged and
 * reported as a problem. The no-more-money notice shows a timed dialog through a CoffeeWaitContext
 * and plays a reject sound.
 */
package ru.torteza.module.input.ntscoffee;

import i18n.LocalizedMessages;

import java.util.Collections;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.control.CashManager;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.sound.SoundPlayer;

public class EntryCashManagerSwitcher implements KeeperListener, ModuleTypeListener {

    private Logger log = Logger.getLogger("pay");

    /**
     * Starts at 0 and is updated only while a coffee layout is active, so a switch to type 2
     * disables cash only if type 1 was seen before it.
     */
    private int lastModule;
    private CoffeeWaitContext coffeeContext;

    public EntryCashManagerSwitcher(AppContext context) {
        coffeeContext = new CoffeeWaitContext(context);
    }
    
    @Override
    public void update(Keeper keeper, Sum lostChange) {
        // A null or empty lost change is ignored; anything else is logged and also passed to
        // ProblemNotifier.
        if(lostChange != null && !lostChange.isEmpty()) {
            log.error("Entry accept bill "+lostChange);
            ProblemNotifier.notifyProblem("Entry accept bill "+lostChange);
        }
    }

    @Override
    public void notifyNoMoreNeed() {
        log.info("Show no need money dialog.");
        // The dialog offers one Ok case and times out after the
        // Entry.cashmanager.no-need-more.timeout setting, which defaults to 10.
        DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Custom,
                        LocalizedMessages.get("Module.entry.cashmanager.no-need-more"),
                        AppDefaults.getInstance().getIntegerValue("Entry.cashmanager.no-need-more.timeout", 10),
                        DC.cases(1), UserCase.Ok);
        coffeeContext.showDialog(dlg);
        log.info("Play money_reject.mp3");
        SoundPlayer.getInstance().play("money_reject.mp3");
    }

    @Override
    public void onChange(int moduleType) {
        // With exactly one menu type, that type's screen code is used; otherwise the menu's own
        // code is. Any exception, or a null menu, leaves the code null, and then nothing below
        // runs.
        String rootLayer = null;
        try {
            Menu root;
            if((root = ReferenceManager.getInstance().getMenu()) != null) {
                log.debug("root.size=" + (root.getTypes() == null ? null : root.getTypes().length));
                if ((root.getTypes() != null)&&(root.getTypes().length==1))
                    rootLayer = root.getTypes()[0].getScreenType().getCode();
                else
                    rootLayer = root.getScreenType().getCode();
            }
        } catch (Exception e) {
            
        }

        if("coffeemat".equals(rootLayer) || "coffeemat2".equals(rootLayer) || "coffeemat-l2r6".equals(rootLayer)) {
            log.info("Module type " + moduleType);
            // For example, type 1 followed by 2 disables cash, but 2 followed by 2, or 3 followed
            // by 2, does nothing.
            if(2==moduleType && 1==lastModule) {
                log.info("Disable CM");
                CashManager.getInstance().disable();
            } else {
                if(1==moduleType) {
                    log.info("Enable CM");
                    // Each switch to type 1 enables cash with a limit of Sum(15000) and two empty
                    // sets, and passes this switcher as one of the arguments.
                    CashManager.getInstance().enable(
                        null, new Sum(15000), Collections.EMPTY_SET, Collections.EMPTY_SET, this, 65535, true);
                }
            }
            // Every type seen on a coffee layout is recorded, including types that triggered no
            // action.
            lastModule = moduleType;
        }
    }
	
}
