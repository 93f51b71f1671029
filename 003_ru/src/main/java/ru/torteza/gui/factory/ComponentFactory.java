/*
 * Lazily creates the single application-wide component factory and wraps it in a
 * CachedComponentFactory. The skin class comes from the reference menu first, then from GUI
 * options, then from a fixed class name. Each source is tried only if the previous one threw.
 * loadPreferences runs once, right after a factory is obtained.
 */
package ru.torteza.gui.factory;

import org.apache.log4j.Logger;

import ru.torteza.gui.GuiOptions;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;

public class ComponentFactory {

    private static final Logger log = Logger.getLogger("start");
    private static AbstractComponentFactory factory;

    /**
     * Returns null if every source fails. The field then stays null, so the next call retries the
     * whole chain.
     */
    public synchronized static AbstractComponentFactory getInstance() {
        if (factory == null) {
            try {
                final Menu menu;
                String className = null;
                if ((menu = ReferenceManager.getInstance().getMenu()) != null) {
                    className = menu.getIclass();
                }
                // A null class name, a missing class or a class that is not an
                // AbstractComponentFactory all throw here. In the last case getSkinByClassName
                // returns null and the wrapper rejects it. Any of these falls through to the next
                // source.
                factory = new CachedComponentFactory(getSkinByClassName(className));
            } catch (Throwable t) {
                try {
                    log.info("Специализированный скин не указан, загружаю основной");
                    factory = new CachedComponentFactory(getSkinByClassName(GuiOptions.getSkinFactory()));
                } catch (Throwable tt) {
                    try {
                        log.info("Специализированный скин не указан, загружаю основной");
                        // Only Exception is caught at this last step, so an Error from loading
                        // this class propagates to the caller.
                        factory = new CachedComponentFactory(getSkinByClassName("ru.torteza.skin.bluesphere2.factory.BsComponentFactory"));
                    } catch (Exception ex) {
                        log.error("Ошибка при загрузке основного скина", ex);
                    }
                }
            }
            if (factory != null) {
                factory.loadPreferences();
            }
        }
        return factory;
    }

    private static AbstractComponentFactory getSkinByClassName(String className) throws Exception {
        log.info("Класс скина: " + className);
        // The class needs an accessible no-argument constructor for newInstance to succeed.
        Object f = Class.forName(className).newInstance();
        if (f instanceof AbstractComponentFactory) {
            return (AbstractComponentFactory) f;
        } else {
            return null;
        }
    }
}
