package ru.torteza.gui.utils.menu;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.gui.utils.menu.compare.HotkeyItemComparator;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

/**
 * Обходит меню и сортирует пункты меню по их горячим клавишам<br>
 * 
 */
public class HotKeyVisitor extends HotVisitor {
/**
 * Создание нового HotKeyVisitor
 * 
 * 
 * @param count количество горячих клавиш во всем меню
 * @param addToMaxCount если true, то в горячие пункты добавляются и дефолтные<br>
 * если false, то оно заполняются только горячими
 * 
 */
	public HotKeyVisitor(int count, boolean addToMaxCount) {
		super(count, addToMaxCount);
	}

	private List<ComplexMenuItem> items = new LinkedList<ComplexMenuItem>();

	@Override
	public boolean onHotItem(int count, MenuItem mi, MenuItemState mis) {

		// In the hot pass only items with a hotkey position are accepted. Returning false here
		// keeps the base class from counting the item, so it does not use up a slot.
		if (isHotState()) {
			if (mi.getHotkeyPosition() != null) {
				items.add(new ComplexMenuItem(mi, mis));
				return true;
			} else
				return false;
		} else {
			// After onEnd switches to the non-hot pass, every item offered is accepted and
			// counted.
			items.add(new ComplexMenuItem(mi, mis));
			return true;
		}
	}
	
/**
 * Возвращает массив отсортированных горячих пунктов меню
 * @return массив отсортированных горячих пунктов меню
 */
	public ComplexMenuItem[] getSortedItems() {
		ComplexMenuItem[] si = items.toArray(new ComplexMenuItem[items.size()]);
		// Sorting works on a copy, so items keeps the order in which items were visited.
		Arrays.sort(si, new HotkeyItemComparator());
		return si;
	}

}
