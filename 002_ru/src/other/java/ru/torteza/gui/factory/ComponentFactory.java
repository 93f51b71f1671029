package ru.torteza.gui.factory;

import org.apache.log4j.Logger;

import ru.torteza.gui.GuiOptions;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;

/**
 * Фабрика создания экранов скина
 */
public class ComponentFactory {
	final private static Logger log = Logger.getLogger("start");
	/**
	 * экземпляр фабрики для создания экранов основного скина
	 */
	static private AbstractComponentFactory factory = null;

	/**
	 * Built once and kept. If every attempt fails, null is returned and the next call tries again.
	 */
	public synchronized static AbstractComponentFactory getInstance() {
		if (factory == null) {
			try {
				String guiClass = null; // класс скина из меню
				Menu menu = ReferenceManager.getInstance().getMenu();
				
				if (menu != null) {
					guiClass = menu.getIclass();
				}
				// With no menu the name is null, and Class.forName then throws. A class that is
				// not an AbstractComponentFactory yields null, and the wrapper constructor then
				// throws. Either way the next fallback is tried.
				factory = new CachedComponentFactory(getSkinByClassName(guiClass));
			} catch (Throwable ex) {
				try {
					log.info("Специализированный скин не указан, загружаю основной");
					factory = new CachedComponentFactory(getSkinByClassName(GuiOptions.getSkinFactory()));
				} catch (Throwable ex1) {
					try {
						log.info("Специализированный скин не указан, загружаю основной");
						factory = new CachedComponentFactory(getSkinByClassName("ru.torteza.skin.bluesphere2.factory.BsComponentFactory"));
					} catch (Exception ex2) {
						log.error("Ошибка при загрузке основного скина", ex2);
					}
				}
			}
			if(factory != null){
				// Runs once, only after a factory has been created.
				factory.loadPreferences();
			}
		}
		return factory;
	}

	/**
	 * Метод возвращает класс скина по имени класса
	 * 
	 * @param name
	 * полное имя класса (вместе с пакетом) (String)
	 * @return (AbstractComponentFactory) экземпляр класса запрошенного скина
	 */
	private static AbstractComponentFactory getSkinByClassName(String name) throws Exception {
		log.info("Класс скина: " + name);
		Object obj = Class.forName(name).newInstance();
		if (obj instanceof AbstractComponentFactory) {
			return (AbstractComponentFactory) obj;
		}
		return null;
	}
}
