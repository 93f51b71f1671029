package ru.torteza.gui.utils.menu;

import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;

/**
 * Обходит меню 
 * @see MenuUtils
 * 
 */
public abstract class HotVisitor extends MenuVisitorAdapter {

	private int count;
	private int maxCount;
	private boolean addToMaxCount;
	private MenuItemState[] menuItemStates;

	private boolean hotState;
	private boolean incHidden;

/**
 * Создание нового HotVisitor
 * 
 * @param maxCount количество горячих клавиш во всем меню
 * @param addToMaxCount если true, то в горячие пункты добавляются и дефолтные<br>
 * если false, то оно заполняются только горячими
 */
	public HotVisitor(int maxCount, boolean addToMaxCount) {
		this.maxCount = maxCount;
		this.addToMaxCount = addToMaxCount;
		this.hotState = true;
		try {
			// A ReferenceException is swallowed here, leaving menuItemStates null.
			menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
		} catch (ReferenceException e) {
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
	public HotVisitor(int maxCount, boolean addToMaxCount, boolean incHidden) {
		this(maxCount, addToMaxCount);
		this.incHidden = incHidden;
	}
	
/**	
 * Обработка одного пункта меню. 
 * <p> Пункты, не соответствующие текущему состоянию (горячее/не горячее), и скрытые пункты пропускаются
 * <p> Остальные передаются в onHotItem; при достижении maxCount обход прекращается
 *  @see #onHotItem(int, MenuItem, MenuItemState)
 * @return если true, продолжает обход меню
 */
	@Override
	public boolean onMenuItem(MenuItem mi) {
		// The first pass takes only hot items. The pass after onEnd takes only non-hot ones, so no
		// item is offered twice.
		if (mi.isHotKey() != hotState)
			return true;

		MenuItemState mis;
		if ((mis = StateUtil.getState(mi, menuItemStates)) != null
				&& mis.getButtonStatus() == ButtonStatus.Hidden)
			return true;

		// count grows only for items that onHotItem accepts.
		if (onHotItem(count, mi, mis))
			count++;
		// This is an equality check, so a maxCount of 0 or less never stops the walk early. The
		// first increment already moves count past it.
		if (count == maxCount) {
			return false;
		}
		return true;
	}
	
/**
 * @return если true, то процесс обработки продолжается
 * workaround на неполное заполнение в случае, 
 * если в списке не хватает горячих пунктов меню
 */
	@Override
	public boolean onEnd() {
		// Returning true asks for another pass in non-hot mode. count carries over, so the second
		// pass only fills the remaining slots. For example, with maxCount 8 and 5 hot items, up to
		// 3 more are taken.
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
		// Groups named with a leading "#" and hidden groups are skipped only when incHidden is
		// false.
		if (!incHidden && (st.getName().startsWith("#") || st.getHidden()))
			return false;
		return true;
	}

/**
 * @return сначала _true_, onMenuItem обрабатывает горячие пункты,
 * <br> если количество найденных горячих меньше maxCount, состояние меняется на false
 * и обработка осуществляется для негорячих пунктов
 */
	public boolean isHotState() {
		return hotState;
	}

/**
 * Обработка пункта меню
 * @param count количество уже принятых пунктов меню
 * @param mi пункт меню
 * @param mis состояние пункта меню
 * @return возвращает _false_, если пункт меню не подошел и _true_ в противном случае
 */
	abstract public boolean onHotItem(int count, MenuItem mi, MenuItemState mis);


}
