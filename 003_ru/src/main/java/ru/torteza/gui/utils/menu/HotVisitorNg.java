package ru.torteza.gui.utils.menu;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.utils.menu.compare.GroupComparable;
import ru.torteza.gui.utils.menu.compare.HotComparable;
import ru.torteza.gui.utils.menu.compare.HotkeyItemComparatorNg;
import ru.torteza.gui.utils.menu.compare.HotkeyItemComparatorNgRates;
import ru.torteza.gui.utils.menu.compare.MenuItemComparable;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;

/**
 * Обходит меню 
 * @see MenuUtils
 * 
 */
public class HotVisitorNg extends MenuVisitorAdapter {

	/**
	 * One budget, maxCount, is shared by MenuGroupKey entries, hotkey items, groups and counted
	 * reserve items.
	 */
	private int count;
	private int maxCount;
	private boolean addToMaxCount;
	private MenuItemState[] menuItemStates;

	private boolean hotState;
	private boolean incHidden;
	private boolean noBlockedSchedule;
	/**
	 * Использовать ли поле рейтинг для назначения дополнительных горячих клавиш
	 */
	private boolean useHotkeyRates;
	/**
	 * Параметр задания горячих клавиш у меню
	 */
	private Short autoassignFreeHotkeys;
	/**
	 * Указывает на задание горячих клавиш из пунктов MenuGroupKey
	 */
	private boolean assignHotkeysFromMGKs;
	/**
	 * Список для сортировки элементов перед назначением горячих клавиш
	 */
	private List<ComplexMenuItem> items;
	/**
	 * Список пунктов с рейтингом для дополнительной сортировки при необходимости
	 */
	private List<ComplexMenuItem> itemsHotkeyRated;
	private List<ServiceType> types;
	/**
	 * Список горячих кнопок, проставленных к службам
	 */
	private List<MenuUtils.SMI> itemsFromMenuGroupKeys;
	/**
	 * Список пунктов меню, попадающих в горячее
	 */
	private List<ComplexMenuItem> menuItemsFromMenuGroupKeys;
	/**
	 * Список горячих кнопок к классам
	 */
	private List<ServiceType> typesFromMenuGroupKeys;
	/**
	 * Список пунктов без горячих клавиш
	 */
	private List<ComplexMenuItem> reserveItems;
	/**
	 * Список пунктов, имеющих горячую клавишу 
	 */
	private List<ComplexMenuItem> menuItemsFromHotKeys;
	/**
	 * Формат вывода даты
	 */
	private final static SimpleDateFormat dayFormat = new SimpleDateFormat("ddMMyyyy");

/**
 * Создание нового HotVisitor
 * 
 * @param maxCount количество горячих клавиш во всем меню
 * @param addToMaxCount если true, то в горячие пункты добавляются и дефолтные<br>
 * если false, то оно заполняются только горячими
 */
	public HotVisitorNg(int maxCount, boolean addToMaxCount) {
		this.maxCount = maxCount;
		this.addToMaxCount = addToMaxCount;
		this.hotState = true;
		this.useHotkeyRates = false;
		// 0 selects the random mode in onMenuItem and getSortedItems. A null value from the menu
		// is also mapped to 0 below.
		this.autoassignFreeHotkeys = 0;
		this.assignHotkeysFromMGKs = false;
		this.items = new LinkedList<ComplexMenuItem>();
		this.itemsHotkeyRated = new LinkedList<ComplexMenuItem>();
		this.itemsFromMenuGroupKeys = new LinkedList<MenuUtils.SMI>();
		this.menuItemsFromMenuGroupKeys = new LinkedList<ComplexMenuItem>();
		this.types = new LinkedList<ServiceType>();
		this.typesFromMenuGroupKeys = new LinkedList<ServiceType>();
		this.reserveItems = new LinkedList<ComplexMenuItem>();
		this.menuItemsFromHotKeys = new LinkedList<ComplexMenuItem>();

		try {
			this.menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
		} catch (ReferenceException e) {
		}

		//Использовать рейтинг при заполнении пунктов
		try{
			// Bit 0 of the menu flags turns on rate-based filling.
			this.useHotkeyRates = (ReferenceManager.getInstance().getMenu().getFlags() & 1) > 0;
		}
		catch (ReferenceException e) {
		}

		//Назначение горячих клавиш
		try{
			this.autoassignFreeHotkeys = ReferenceManager.getInstance().getMenu().getAutoassignFreeHotkeys();
			if (autoassignFreeHotkeys == null){
				autoassignFreeHotkeys = 0;
			}
		}
		catch (ReferenceException e) {
		}
	}

/**
 * Создание нового HotVisitor
 * 
 * @param maxCount количество горячих клавиш во всем меню
 * @param addToMaxCount если true, то в горячие пункты добавляются и дефолтные<br>
 * если false, то оно заполняются только горячими
 * @param incHidden если true, то обрабатываются пункты, помеченные как скрытые
 */
	public HotVisitorNg(int maxCount, boolean addToMaxCount, boolean incHidden) {
		this(maxCount, addToMaxCount);
		this.incHidden = incHidden;
	}

/**
 * Создание нового HotVisitor
 * 
 * @param maxCount количество горячих клавиш во всем меню
 * @param addToMaxCount если true, то в горячие пункты добавляются и дефолтные<br>
 * если false, то оно заполняются только горячими
 * @param incHidden если true, то обрабатываются пункты, помеченные как скрытые
 * @param noBlockedSchedule если true, то оставляем только пункты меню не из недоступного расписания
 */
	public HotVisitorNg(int maxCount, boolean addToMaxCount, boolean incHidden, boolean noBlockedSchedule) {
		this(maxCount, addToMaxCount, incHidden);
		this.noBlockedSchedule = noBlockedSchedule;
	}


/**	
 * Наполнение списков для сортировки, в зависимости от настроечных параметров.
 * Обработка одного пункта меню. 
 * <p>В горячем состоянии обрабатываются только пункты с назначенной горячей клавишей
 * <p>Скрытые пункты пропускаются; при достижении maxCount обход прекращается
 * @return если true, продолжает обход меню
 */
	@Override
	public boolean onMenuItem(MenuItem mi) {

		// The budget may already be full from MenuGroupKey entries set before the walk.
		if (count >= maxCount)
			return false;

		//Пропускаем пункты, что не имеют характеристики горячих клавиш, если идет обработка на поиск назначенных кнопок
		if (hotState && mi.getHotkeyPosition() == null)
			return true;

		//Не берем в меню те пункты, что недоступны в расписании, если стоит соответствующий флаг
		if (noBlockedSchedule && MenuUtils.isMenuItemBlockedSchedule(mi))
			return true;

		//Не берем скрытый пункт
		MenuItemState mis;
		if ((mis = StateUtil.getState(mi, menuItemStates)) != null
				&& mis.getButtonStatus() == ButtonStatus.Hidden)
			return true;

		//В горячем меню кнопки указаны и предыдущие назначенные кнопки не заняты, переходим к следующему item
		if (hotState && !(serviceInMenuItemList(mi.getService(), menuItemsFromHotKeys))){
			// The same ComplexMenuItem goes into both lists. menuItemsFromHotKeys is used to check
			// that each service gets only one hotkey item.
			ComplexMenuItem cmi = new ComplexMenuItem(mi, mis);
			menuItemsFromHotKeys.add(cmi);
			items.add(cmi);
			count++;
			// The walk stops as soon as the shared budget is full.
			if (count == maxCount) {
				return false;
			}
			return true;
		}

		//Кнопки назначены случайно, проставляем в начало объекты, что не указаны в хотгруппах и не указаны в зарезервированных пунктах
		if (autoassignFreeHotkeys == 0){
			// This is reached in the non-hot pass. It is also reached in the hot pass by an item
			// whose service already has a hotkey item. Services covered by a hot group or already
			// taken are not added again.
			if (!serviceInHotGroup(mi.getService()) && !serviceInMenuItemList(mi.getService(), items) && !serviceInMenuItemList(mi.getService(), menuItemsFromMenuGroupKeys)){
				items.add(new ComplexMenuItem(mi, mis));
				count++;
			}
			if (count == maxCount) {
				return false;
			}
			return true;
		}

		//Кнопки проставлены, сортировка по рейтингу НЕ требуется
		if (!useHotkeyRates){
			//Закидываем первые пункты
			if (reserveItems.size() < maxCount && !serviceInHotGroup(mi.getService()) && !serviceInMenuItemList(mi.getService(), reserveItems) && !serviceInMenuItemList(mi.getService(), items) && !serviceInMenuItemList(mi.getService(), menuItemsFromMenuGroupKeys)){
				// Reserve items count toward maxCount only in this non-rated mode. The reserve
				// never holds more than maxCount entries.
				reserveItems.add(new ComplexMenuItem(mi, mis));
				count++;
			}
			if (count == maxCount) {
				return false;
			}
			return true;
		}

		//Кнопки проставлены, сортировка по рейтингу требуется
		if(mi.getHotkeyPosition() == null && mi.getRate() != null && mi.getRate().intValue() != 0){
			//Закидываем пункты с рейтингом
			if (!serviceInHotGroup(mi.getService()) && !serviceInMenuItemList(mi.getService(), items) && !serviceInMenuItemList(mi.getService(), menuItemsFromMenuGroupKeys) && !serviceInMenuItemList(mi.getService(), itemsHotkeyRated)){
				// Rated items are not counted here. They are limited later by
				// getRateSortedLimitedMenuItems.
				itemsHotkeyRated.add(new ComplexMenuItem(mi, mis));
			}
		}
		else {
			//Закидываем пункты в резерв
			if (reserveItems.size() < maxCount && !serviceInHotGroup(mi.getService()) && !serviceInMenuItemList(mi.getService(), reserveItems) && !serviceInMenuItemList(mi.getService(), items) && !serviceInMenuItemList(mi.getService(), menuItemsFromMenuGroupKeys)){
				// In rate mode, reserve items are not counted either.
				reserveItems.add(new ComplexMenuItem(mi, mis));
			}
		}

		// In rate mode this method never stops the walk. Selection happens in getSortedItems.
		return true;
	}

	@Override
	public boolean onGroup(ServiceType st) {
		// Groups are collected only in the hot pass, and they count against the same budget as
		// items.
		if (hotState && st.getHotkeyPosition() != null){
			if (count >= maxCount) {
				return false;
			}
			types.add(st);
			count++;
			if (count == maxCount) {
				return false;
			}
		}
		return true;
	}

/**
 * Workaround на неполное заполнение в случае, 
 * если в списке не хватает горячих пунктов меню
 * 
 * @return если true, то процесс обработки продолжается
 */
	@Override
	public boolean onEnd() {
		//Если нужно дозаполнить колонку, переходим к обработке остальных пунктов
		if (addToMaxCount && count < maxCount) {
			hotState = false;
			return true;
		} else
			return false;
	}
/**
 * @return если true, возвращает в группу 
 * исключает группы, начинающиеся с #, а также скрытые, если incHidden=false
 */
	@Override
	public boolean processGroup(ServiceType st) {
		// A null group name is allowed here and is not treated as a "#" group.
		if (!incHidden && ((st.getName() != null && st.getName().startsWith("#")) || st.getHidden()))
			return false;
		return true;
	}

	/**
	 * Установка параметра назначения кнопок из пунктов с MenuGroupKey
	 * 
	 * @param menuGroupKeyMenuItemList пункты меню и группы с позициями горячих клавиш
	 */
	public void setMenuGroupKeyMenuItems(List<MenuUtils.SMI> menuGroupKeyMenuItemList) {

		assignHotkeysFromMGKs = true;

		for (MenuUtils.SMI smi : menuGroupKeyMenuItemList){
			if (smi.getObject() instanceof MenuItem){
				MenuItem mi = (MenuItem) smi.getObject();
				MenuItemState mis;
				// Hidden MenuGroupKey items are skipped and not counted.
				if ((mis = StateUtil.getState(mi, menuItemStates)) != null
						&& mis.getButtonStatus() == ButtonStatus.Hidden)
					continue;
 
				menuItemsFromMenuGroupKeys.add(new ComplexMenuItem(mi, mis));
				// The SMI is rebuilt around a ComplexMenuItem because getSortedItems and
				// convertSMItoHC look for ComplexMenuItem, not MenuItem.
				itemsFromMenuGroupKeys.add(new MenuUtils.SMI(new ComplexMenuItem(mi, mis), smi.getHotkeyPos()));
				count++;  

			}
			else if (smi.getObject() instanceof ServiceType){
				ServiceType st = (ServiceType) smi.getObject();
				// Groups go through the same "#" and hidden filter as during the walk.
				if (!processGroup(st)) {
					continue;
				}

				typesFromMenuGroupKeys.add(st);
				itemsFromMenuGroupKeys.add(smi);
				count++;
			}
			// onMenuItem excludes services in menuItemsFromMenuGroupKeys, and count keeps these
			// entries, only if this method runs before the walk.
			if (count == maxCount) {
				break;
			}

		}     
		// сортируем по позиции
		Collections.sort(itemsFromMenuGroupKeys);      
	}

	/**
	 * Возвращает массив отсортированных горячих пунктов меню
	 * @return массив отсортированных горячих пунктов меню
	 */
	public List<HotComparable> getSortedItems() {
		// In random mode, items and groups are sorted by HotkeyItemComparatorNg. MenuGroupKey
		// entries are then put in front, in position order.
		List<HotComparable> list = new LinkedList<HotComparable>();

		//Случайно, без проведения анализа
		if (autoassignFreeHotkeys == 0){
			for (ComplexMenuItem cmi : items) {
				list.add(new MenuItemComparable(cmi));
			}
			for (ServiceType st : types) {
				list.add(new GroupComparable(st));
			}
			//Сортируем по порядку
			Collections.sort(list, new HotkeyItemComparatorNg());

			//То, что из MenuGroupKey - наверх
			List<HotComparable> hotListMGK = new LinkedList<HotComparable>();
			for (MenuUtils.SMI smi : itemsFromMenuGroupKeys) {
				if (smi.getObject() instanceof ComplexMenuItem) {
					hotListMGK.add(new MenuItemComparable((ComplexMenuItem)smi.getObject()));
				} else if (smi.getObject() instanceof ServiceType) {
					hotListMGK.add(new GroupComparable((ServiceType)smi.getObject()));
				}
			}
			// Inserting at index 0 keeps the MenuGroupKey entries ahead of everything else and in
			// their sorted order.
			list.addAll(0, hotListMGK);
		}
		//Используем оба алгоритма
		else {
			// Positions run from 1 to maxCount. MenuGroupKey entries and hotkey items keep their
			// own positions. The free positions are filled first by rated items, then by reserve
			// items.
			List<MenuUtils.SMI> listForSort = new LinkedList<MenuUtils.SMI>(); 
			List<HotComparable> tmpListForSortItems = new LinkedList<HotComparable>(); 

			//Начальная инициализация
			listForSort.addAll(itemsFromMenuGroupKeys);
			for (ComplexMenuItem cmi : items) {
				tmpListForSortItems.add(new MenuItemComparable(cmi));
			}
			for (ServiceType st : types) {
				tmpListForSortItems.add(new GroupComparable(st));
			}
			//Сортируем по порядку
			Collections.sort(tmpListForSortItems, new HotkeyItemComparatorNg());
			//Конвертим
			convertAndAddHCtoSMI(tmpListForSortItems, listForSort, true);


			int itemsLimit;
			//Если после соответствующей сортировки массив не заполнен, заполняем в зависимости от рейтинга
			if ((itemsLimit = maxCount - listForSort.size()) > 0){
				//Получаем рейтинговые
				convertAndAddHCtoSMI(getRateSortedLimitedMenuItems(itemsLimit), listForSort, false);
			}

			//Если после соответствующей сортировки массив не заполнен, заполняем обычными пунктами меню
			if ((itemsLimit = maxCount - listForSort.size()) > 0){
				//Получаем стаб
				convertAndAddHCtoSMI(getStubLimitedMenuItems(itemsLimit), listForSort, false);
			}

			//Сортируем по позиции
			Collections.sort(listForSort);
			list = convertSMItoHC(listForSort);
		}

		return list;
	}

	private List<HotComparable> convertSMItoHC(List<MenuUtils.SMI> from){
		List<HotComparable> to = new LinkedList<HotComparable>();
		for(MenuUtils.SMI smi : from){
			if (smi.getObject() instanceof ComplexMenuItem) {
				to.add(new MenuItemComparable((ComplexMenuItem)smi.getObject()));
			} else if (smi.getObject() instanceof ServiceType) {
				to.add(new GroupComparable((ServiceType)smi.getObject()));
			}
		}

		return to;
	}

	private void convertAndAddHCtoSMI(List<HotComparable> from, List<MenuUtils.SMI> to, boolean incHotPosition){
		List<Integer> freePlacesList = getFreePlaces(to);

		for(HotComparable hc : from){
			if (hc instanceof MenuItemComparable){
				ComplexMenuItem cmi = ((MenuItemComparable)hc).getItem();
				// When incHotPosition is true, every entry must have a hotkey position. Otherwise,
				// from must not hold more entries than there are free places. Free places are
				// taken in ascending order and are computed once, before the loop.
				to.add(new MenuUtils.SMI(cmi, Short.valueOf(incHotPosition ? cmi.getMenuItem().getHotkeyPosition().shortValue() : freePlacesList.remove(0).shortValue())));
			}
			else if (hc instanceof GroupComparable){
				ServiceType st = ((GroupComparable)hc).getServiceType();
				to.add(new MenuUtils.SMI(st, Short.valueOf(incHotPosition ? st.getHotkeyPosition().shortValue() : freePlacesList.remove(0).shortValue())));
			}
		}
	}

	/**
	 * Returns the positions from 1 to maxCount that smis does not use, in ascending order. For
	 * example, maxCount 5 with 2 and 4 in use gives [1, 3, 5]. Used positions outside that range
	 * are ignored.
	 */
	private List<Integer> getFreePlaces(List<MenuUtils.SMI> smis){
		List<Integer> places = new LinkedList<Integer>();
		for (int i = 0; i < maxCount; i++){
			places.add(i+1);
		}

		for(MenuUtils.SMI smi : smis){
			if (places.contains(smi.getHotkeyPos().intValue())){
				// Integer.valueOf makes this a removal by value. remove(int) would remove by index
				// instead.
				places.remove(Integer.valueOf(smi.getHotkeyPos().intValue()));
			}
		}

		return places;
	}

	private List<HotComparable> getRateSortedLimitedMenuItems(int itemsLimit){

		List<HotComparable> addList = new LinkedList<HotComparable>();
		for (ComplexMenuItem cmi : itemsHotkeyRated){
			if (!serviceInHotGroup(cmi.getMenuItem().getService()))  
				addList.add(new MenuItemComparable(cmi));
		}

		Collections.sort(addList, new HotkeyItemComparatorNgRates());

		// When the list is longer than itemsLimit, only the first itemsLimit entries in rate order
		// are returned.
		return (addList.size() <= itemsLimit ? addList : addList.subList(0, itemsLimit));

	}

	private List<HotComparable> getStubLimitedMenuItems(int itemsLimit){

		List<HotComparable> addList = new LinkedList<HotComparable>();

		for (ComplexMenuItem cmi : reserveItems){
			Service srv = cmi.getMenuItem().getService();
			// A service can be both reserved and rated. The reserve copy is dropped here so the
			// service is never placed twice, even if the rated copy was cut by the limit.
			if (!serviceInHotGroup(srv) && !serviceInMenuItemList(srv, items) && !serviceInMenuItemList(srv, menuItemsFromMenuGroupKeys) && !serviceInMenuItemList(srv, itemsHotkeyRated))
				addList.add(new MenuItemComparable(cmi));
		}

		return (addList.size() <= itemsLimit ? addList : addList.subList(0, itemsLimit));
	}

	/**
	 * Проверяет есть ли компонент в списке пунктов со специальными значениями на кнопках
	 */
	private boolean serviceInHotGroup(Service srvID){

		// Groups from the walk and groups from MenuGroupKey are both searched, including all
		// nested subgroups.
		for (ServiceType st : types) {
			for (MenuItem mi : st.getMenuItems()) {
				if (mi.getService().getId() == srvID.getId()) {
					return true;
				}
			}

			if (serviceInHotSubGroup(st.getTypes(),srvID)) {
				return true;
			}
		}

		for (ServiceType st : typesFromMenuGroupKeys) {
			for (MenuItem mi : st.getMenuItems()) {
				if (mi.getService().getId() == srvID.getId()) {
					return true;
				}
			}

			if (serviceInHotSubGroup(st.getTypes(),srvID)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Проверка наличия пунктов меню в подгруппах
	 */
	private boolean serviceInHotSubGroup(ServiceType[] sts, Service srvID) {
		for (ServiceType st : sts) {
			for (MenuItem mi : st.getMenuItems()) {
				if (mi.getService().getId() == srvID.getId())
					return true;
			}
			if (serviceInHotSubGroup(st.getTypes(),srvID))
				return true;
		}
		return false;
	}


	/**
	 * Проверяет есть ли компонент в списке меню итемов
	 */
	private boolean serviceInMenuItemList(Service srv, List<ComplexMenuItem> itemsList){
		// Services are compared by id, so two menu items for the same service count as one.
		for (ComplexMenuItem cmi : itemsList) {
			if (cmi.getMenuItem().getService().getId() == srv.getId())
				return true;
		}

		return false;
	}


}
