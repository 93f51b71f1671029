package ru.torteza.gui.utils.menu;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

/**
 * Обходит меню и выбирает пункты меню содержащие значение property совпадающий с propertyRegex<br>
 * 
 */
public class MenuByPropertyVisitor extends MenuVisitorAdapter {
	
	private List<MenuItem> items;
	private String property;
	private String propertyRegex;
	private MenuItemState[] menuItemStates;
	
	public MenuByPropertyVisitor(String property) {
		// Without a regex, any non-blank value of the property matches.
		this(property, null);
	}
	
	/**
	 * Собсна конструктор класса
	 * @param property атрибут свойств {@link Service.getProperties()}
	 * @param propertyRegex значение атрибута совпадающее с синтаксисом regex(например "cashcode*"&"cashcode?)
	 */
	public MenuByPropertyVisitor(String property, String propertyRegex) {
		this.property = property;
		this.propertyRegex = propertyRegex;
		this.items = new LinkedList<MenuItem>();
		try {
			// If the states cannot be loaded, menuItemStates stays null.
			this.menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
		} catch (ReferenceException e) {
		}
	}
	
	/**
	 * Собсна обработчик пункта меню {@link Service.getProperties()}
	 * @param mi - Исследуемый пункт меню
	 */
	@Override
	public boolean onMenuItem(MenuItem mi){
		// Items without a service or without properties are skipped, but the walk continues.
		if (mi == null || mi.getService() == null || mi.getService().getProperties() == null)
			return true;
	
		//Не берем пункты, что недоступны в расписании
		if (MenuUtils.isMenuItemBlockedSchedule(mi))
			return true;

		//Не берем скрытый пункт
		MenuItemState mis;
		if ((mis = StateUtil.getState(mi, menuItemStates)) != null
				&& mis.getButtonStatus() == ButtonStatus.Hidden)
			return true;

		if (mi.getService().getProperties().containsKey(property)){
			
			// Property values are cast to String, so a value of any other type throws
			// ClassCastException.
			String val = mi.getService().getProperties().get(property);
			
			// A blank regex is treated the same as no regex. The whole value must match:
			// "cashcode.*" matches "cashcode-1". "cashcode*" matches "cashcod" and "cashcodee",
			// but not "cashcode-1".
			if (propertyRegex != null && !propertyRegex.trim().isEmpty()){
				if (val != null && val.matches(propertyRegex))
					items.add(mi);
			}
			else if (val != null && !val.trim().isEmpty()) 
				items.add(mi);
		}
		
		// Всегда продолжаем обход всего меню
		return true;
	}
	
	/**
	 * Геттер для списка пунктов меню
	 * @return Собсна вернет список{@link MenuItem} найденных по свойству
	 */
	public List<MenuItem> getItems() {
		return items;
	}
	
}
