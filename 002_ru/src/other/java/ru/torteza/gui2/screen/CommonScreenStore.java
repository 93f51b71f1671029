package ru.torteza.gui2.screen;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.reference.menu.MenuItem;

/**
 * Хранилище созданных экранов
 *
 */
public class CommonScreenStore {
    /**
     * Screens are cached for the life of the process under the key "type_decor". A null decor
     * gives a key like "sum_null", which is distinct from "sum_".
     */
    private static final Map<String, CommonScreen> SCREENS = new HashMap<String, CommonScreen>();
    private static final Logger log = Logger.getLogger("gui");

    /**
     * Получить экран нужного типа
     *
     * @param type тип экрана
     * @return экран, либо null в случае, если нет такого типа
     */
    public static CommonScreen getScreen(String type) {
        return getScreen(type, null);
    }

    /**
     * Получить экран нужного типа, стиля
     *
     * @param type  тип экрана
     * @param decor стиль экрана
     * @return экран, либо null в случае, если нет такого типа
     */
    public static CommonScreen getScreen(String type, String decor) {
        // Type is required; decor may be null. Instances are shared, so every caller asking for
        // the same type and decor gets the same screen object.
        if (type == null || type.isEmpty()) return null;

        CommonScreen cs = SCREENS.get(type + "_" + decor);
        if (cs != null) return cs;

        cs = ComponentFactory.getInstance().create(type, decor);
        // A null from the factory is not cached, so a later call tries again.
        if (cs != null) SCREENS.put(type + "_" + decor, cs);

        return cs;
    }

    /**
     * Получить экран суммы
     *
     * @param sd                     - описание экрана суммы
     * @param mi                     - пункт меню
     * @param updateScreenDescription - флаг, необходимо ли записать выбранные тип и стиль в описание экрана
     * @return экран суммы
     */
    public static CommonScreen getSumScreen(final SumScreenDescription sd, final MenuItem mi, final boolean updateScreenDescription) {
        return getSumScreen(sd, mi, "sum", updateScreenDescription);
    }

    /**
     * Получить экран суммы с указанием типа базового экрана
     *
     * @param sd                     - описание экрана суммы
     * @param mi                     - пункт меню
     * @param baseScreenType          - тип экрана, который должен быть использован по умолчанию
     * @param updateScreenDescription - флаг, необходимо ли записать выбранные тип и стиль в описание экрана
     * @return экран суммы
     */
    public static CommonScreen getSumScreen(final SumScreenDescription sd, final MenuItem mi, String baseScreenType, final boolean updateScreenDescription) {
        // sd must not be null, because it is read here before any check.
        log.info("SumScreenDescription: " + sd.getType() + "/" + sd.getDecor());
        log.info("MenuItem: " + (mi != null ? mi.getScreenType() + "/" + mi.getDecor() : "null"));
        log.info("baseScreenType: " + baseScreenType);

        if (baseScreenType == null || baseScreenType.isEmpty()) baseScreenType = "sum"; // В случае некорректного задания базового типа экрана, задаем его стандартное значение
        String type = sd.getType();
        String decor = sd.getDecor();

        // The menu item counts if it sets a type or a decor. It is used only when sd has no decor
        // and sd's type is empty or equals the base type. Example with base "sum": sd type null or
        // "sum" and no decor means the menu item wins; sd type "sum_big" means sd wins.
        if (mi != null && (isValid(mi.getScreenType()) || isValid(mi.getDecor()))) {
            // тип в SumScreenDescription должен быть не задан или совпадать с базовым, а стиль - не задан. В противном случае приоритет за SumScreenDescription
            boolean canUseMISettings = (!isValid(type) || baseScreenType.equals(type)) && !isValid(decor);

            CommonScreen cs = null;

            // пробуем использовать настройки пункта меню
            if (canUseMISettings) {
                // A menu item with only a decor keeps the base type. Example: base "sum" and item
                // decor "dark" give screen "sum"/"dark".
                type = mi.getScreenType() != null ? mi.getScreenType() : baseScreenType;
                decor = mi.getDecor();

                cs = CommonScreenStore.getScreen(type, decor);
            }

            // Если не получилось использовать настройки пункта меню,
            // проводим попытку создания экрана с типом экрана и стилем, указанными в описании экрана суммы
            if (cs == null) {
                // This fallback also covers the case where the factory could not build the menu
                // item's screen.
                type = sd.getType();
                decor = sd.getDecor();
                cs = CommonScreenStore.getScreen(type, decor);
            }

            log.info("getSumScreen: " + type + "/" + decor);

            // The chosen type and decor are written back even if that lookup returned null.
            if (updateScreenDescription) {
                sd.setType(type);
                sd.setDecor(decor);
            }

            return cs;
        } else
            // пункт меню не содержит настроек экрана, используем настройки описания экрана суммы
            return getScreen(type, decor);
    }

    private static boolean isValid(String src) {
        return src != null && !src.isEmpty();
    }
}
