package ru.torteza.module;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;

/**
 * Таймауты модулей с учётом параметров точки.
 */
public final class ModuleRegistrar extends ModuleTimeouts {
    private final DefaultModuleTimeouts fallback = new DefaultModuleTimeouts();

    /**
     * Для модулей типа 1 и 3 таймаут берётся из параметров точки, если он в допустимых пределах,
     * иначе используется таймаут по умолчанию.
     * @param type - тип для которого берется таймаут
     * @return requested timeout
     */
    @Override
    public final int getTimeout(int type) {
        // A ReferenceException is ignored, so unavailable point options fall back to the default
        // timeouts.
        PointOptions po = null;
        try {
            po = ReferenceManager.getInstance().getPointOptions();
        } catch (ReferenceException ignore) {
        }

        if (po != null) {
            // For type 1 the bounds are exclusive: 21 to 179 seconds are accepted, 20 and 180 are
            // not. Type 3 accepts 30 to 1300 inclusive, and only when the property is enabled.
            if (type == 1 && po.getGuiMenuTimeout() > 20 && po.getGuiMenuTimeout() < 180) {
                return po.getGuiMenuTimeout();
            } else {
                if (type == 3) {
                    boolean useServerTimeout = AppDefaults.getInstance().getBooleanProperty("Module.payment.useServerTimeout", false);
                    if (useServerTimeout && po.getGuiProcessTimeout() >= 30 && po.getGuiProcessTimeout() <= 1300) {
                        return po.getGuiProcessTimeout();
                    }
                }
            }
        }

        return fallback.getTimeout(type);
    }

}
