/*
 * Keeps a static cache of screens created by ComponentFactory, so a repeated request for the same
 * type and decor returns the same instance. getSumScreen chooses between the menu item's screen
 * settings and the sum description's own settings, and falls back to the description. It can write
 * the chosen pair back into the description.
 */
package ru.torteza.gui2.screen;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.reference.menu.MenuItem;

public class CommonScreenStore {
    /**
     * The key is type + "_" + decor. A null decor becomes the text "null", so ("pay", null) is
     * stored as "pay_null".
     */
    private static final Map<String, CommonScreen> SCREENS = new HashMap<String, CommonScreen>();
    private static final Logger log = Logger.getLogger("gui");

    public static CommonScreen getScreen(final String type) {
        return getScreen(type, null);
    }


    //todo дополнительно возожность задавать obtainDynamicScreen по id sd.getType() т.к. ключи для map dynamic screen формируем по этим же полям
    public static CommonScreen getScreen(final String type, final String decor) {
        if (type == null || type.isEmpty())
            return null;
        CommonScreen cs = SCREENS.get(type + "_" + decor);
        if (cs != null)
            return cs;
        cs = ComponentFactory.getInstance().create(type, decor);
        // Only non-null screens are cached, so a failed creation is tried again on the next call.
        if (cs != null)
            SCREENS.put(type + "_" + decor, cs);
        return cs;
    }

    public static CommonScreen getSumScreen(final SumScreenDescription sd, final MenuItem mi, boolean updateScreenDescription) {
        return getSumScreen(sd, mi, "sum", updateScreenDescription);
    }

    /**
     * См. {@link #getSumScreen(ru.torteza.input.model.screen.description.SumScreenDescription, ru.torteza.reference.menu.MenuItem, boolean)}
     *
     * @param baseScreenType - дефольный тип скрина, "sum" если null или пустая строка
     */
    public static CommonScreen getSumScreen(final SumScreenDescription sd, final MenuItem mi, String baseScreenType, boolean updateScreenDescription) {
        // sd must not be null, because it is dereferenced at once.
        log.info("SumScreenDescription: " + sd.getType() + "/" + sd.getDecor());
        log.info("MenuItem: " + (mi != null ? (mi.getScreenType() + "/" + mi.getDecor()) : "null"));
        log.info("baseScreenType: " + baseScreenType);
        if (baseScreenType == null || baseScreenType.isEmpty())
            baseScreenType = "sum";
        String type = sd.getType(),
                decor = sd.getDecor(); //todo может где-то вначале формировать итоговый type по type и decor, а при получении для окна сразу же pair<type,decor>
        // With no menu item, or one that has neither a screen type nor a decor, the description
        // alone decides.
        if (mi == null || !(isValid(mi.getScreenType()) || isValid(mi.getDecor())))
            return getScreen(type, decor);
        // Menu settings apply only when the description's type is empty or equals the base type
        // and its decor is empty. For example, base "sum" with sd ("sum", null) gives true, and sd
        // ("sum", "blue") gives false.
        boolean canUseMISettings = !(isValid(type) && !baseScreenType.equals(type)) && !isValid(decor);
        CommonScreen cs = null;
        if (canUseMISettings) {
            // A missing menu screen type falls back to the base type. The menu decor is used as
            // is, even when it is null.
            type = mi.getScreenType() != null ? mi.getScreenType() : baseScreenType;
            decor = mi.getDecor();
            cs = getScreen(type, decor);
        }
        // Used when the menu settings were not allowed or did not produce a screen.
        if (cs == null) {
            type = sd.getType();
            decor = sd.getDecor();
            cs = getScreen(type, decor);
        }
        log.info("getSumScreen: " + type + "/" + decor);
        // The description gets the type and decor that were actually used for the lookup.
        if (updateScreenDescription) {
            sd.setType(type);
            sd.setDecor(decor);
        }
        return cs;
    }

    private static boolean isValid(String src) {
        if (src == null || src.isEmpty())
            return false;
        return true;
    }

}
