/*
 * Process-wide singleton that finds which mobile provider serves a number. Creating it starts a
 * daemon thread that loads capacity.xml through CapacityXmlLoader and then fills config and
 * extraButtons, so lookups return null until that finishes. A lookup first asks
 * DefectorFileManager for the number's own provider. Failing that, it scans the loaded ranges, and
 * in both cases it accepts only providers found among the mobile services in the current menu.
 */
package ru.torteza.module.input.mobile;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.SearchMobileVisitor;
import ru.torteza.input.model.screen.ExtraButton;
import ru.torteza.provider.ProviderType;
import ru.torteza.system.util.PathUtils;

public final class MobileCapacities {
    
    private CapacityConfig config;
    private Map<Integer, ExtraButton> extraButtons;
    private static MobileCapacities instance = new MobileCapacities();
    private Logger logger = Logger.getLogger("pay");
    /**
     * Read once in the constructor; when true, findProvider always returns null.
     */
    private final boolean bdpnEnabled;

    public static MobileCapacities getInstance() {
        
        return instance;
    }

    private MobileCapacities() {
        
        Thread thread = new Thread(new CapacityLoader());
        thread.setDaemon(true);
        thread.start();
        // Only the exact string "1" enables this mode; any other value leaves it off.
        bdpnEnabled = "1".equals(AppDefaults.getInstance().getStringValue("provider.mobile.bdpn.server"));
    }

    public final Integer findProvider(String number) {

        if (bdpnEnabled) {
            return null;
        }

        // Also covers a config created by the loader before setRanges runs, and a load that left
        // ranges null.
        if (config == null || config.getRanges() == null) {
            
            return null;
        }
        
        // The length must match exactly: with the default of 10, "9001234567" passes and
        // "79001234567" returns null.
        if (number == null || number.length() != config.getNumberLength()) {

            return null;
        }
        
        SearchMobileVisitor smv = new SearchMobileVisitor(ProviderType.Mobile);
        MenuUtils.processMenu(smv);
        // Candidates are collected fresh on each call by walking the menu with a visitor for
        // mobile providers.
        Set<Integer> services = smv.getCandidates();

        // A result from this lookup wins over the ranges, but only if that provider is also among
        // the candidates.
        Integer prov = DefectorFileManager.getInstance().findDefectorId(number);

        // если номер дефектор и в окружении
        if (prov != null && services.contains(prov)) {
            return prov;
        } else {

            // The number is passed as both bounds, so a range matches when begin <= number <= end.
            // The first match in file order is returned.
            for (NumberRange range : config.getRanges()) {

                // если сервис номера присутствует в неймспейсе
                // и номер в диапазоне
                if (services.contains(range.getService())
                        && range.covers(number, number)) {
                    return range.getService();
                }
            }
        }
        
        return null;
    }

    public final Map<Integer, ExtraButton> getExtraButtons() {
        return extraButtons;
    }

    final class CapacityLoader implements Runnable {

        @Override
        public final void run() {

            logger.info("Try to load number capacities");
            
            
            // загружаем емкости
            CapacityXmlLoader updater = new CapacityXmlLoader(PathUtils.getAppHome()+"/capacity.xml");
            updater.load();

            // настраиваем список экстра-кнопок
            extraButtons = updater.getExtraButtons();
            // настраиваем рейнжи
            config = new CapacityConfig();
            config.setRanges(updater.getRanges());
            // A missing or non-numeric length attribute falls back to 10 digits.
            config.setNumberLength(updater.getLength() == null ? 10 : updater.getLength().intValue());
            
            logger.info("Load success");            
        }
    }

    public final boolean isBdpnEnabled() {
        return bdpnEnabled;
    }
}
