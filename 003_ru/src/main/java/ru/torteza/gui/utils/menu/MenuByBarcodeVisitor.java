package ru.torteza.gui.utils.menu;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.reference.menu.MenuItem;

/**
 * Обходит меню и выбирает пункты меню, у которых шаблон штрихкода {@link Service.getBarcodePrefix} совпадает с заданным barcode<br>
 * 
 */
public class MenuByBarcodeVisitor extends MenuVisitorAdapter {
	
	private List<MenuItem> items;
	private String barcode;
	
	/**
	 * Собсна конструктор класса
	 * @param barcode штрихкод, проверяемый по {@link Service.getBarcodePrefix}
	 */
	public MenuByBarcodeVisitor(String barcode) {
		// A null barcode is rejected up front so that onMenuItem can call matches on it.
		if (barcode == null){
			throw new NullPointerException();
		}
		this.barcode = barcode;
		this.items = new ArrayList<MenuItem>();
	}
	
	/**
	 * Собсна обработчик пункта меню {@link Service.getBarcodePrefix()}
	 * @param mi - Исследуемый пункт меню
	 */
	@Override
	public boolean onMenuItem(MenuItem mi){
		
		String bcs = mi.getService().getBarcodePrefix();
		if (bcs != null && !bcs.trim().isEmpty()) {
			// An invalid pattern only skips this item, and the walk goes on.
			try{
				// String.matches must match the whole barcode. A pattern meant as a plain prefix
				// therefore needs to end with ".*".
				if (barcode.matches(bcs)) {
					items.add(mi);
				}
			}catch(Exception e){
				// если пришел кривой регекс
			}
		}
		
		// Всегда продолжаем обход всего меню
		return true;
	}
	
	/**
	 * Геттер для списка пунктов меню
	 * @return Собсна вернет список{@link MenuItem} пунктов меню найденных по штрихкоду
	 */
	public List<MenuItem> getItems() {
		return items;
	}
	
}
