/*
 * Walks the reference menu as a tree of service types and their menu items, feeding a MenuVisitor
 * depth-first. processMenu(mv) walks all top-level types and walks them again if onEnd returns
 * true. processMenu(mv, st) walks one type; when that type has menu group keys, it first collects
 * the keyed items and types with a MenuItemByIdExtractor and passes them, sorted by hotkey
 * position, to a HotVisitorNg before a possible second pass. The menu and the walk mode are kept
 * in static fields, so walks must not overlap. Schedule and state helpers filter item lists.
 */
package ru.torteza.gui.utils.menu;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuGroupKey;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemSchedule;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;

/**
 * Процедуры по обработке пунктов меню
 *
 */
public class MenuUtils {

	/**
	 * Compares dates by day only: two instants give the same "ddMMyyyy" text when they fall on the
	 * same calendar day.
	 */
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat("ddMMyyyy");
	
	private static Menu menu;

	private static Short autoassignFreeHotkeys;

	private static ServiceType serviceTypesToProcessMGK;

	/**
	 * Set only while the group-key walk runs, and reset before the final pass.
	 */
	private static boolean searchInMenuGroupKey;

    public static void processMenu(MenuVisitor mv) {
    	// Any exception ends the walk silently, so the visitor may hold partial results.
    	try {
    	    menu =  ReferenceManager.getInstance().getMenu();
    	    searchInMenuGroupKey = false;
    	    if (menu != null) {
    	    	_processMenu(menu.getTypes(), mv);
    	    	// When onEnd returns true, the same visitor walks the whole menu a second time.
    	    	if(mv.onEnd())
    	    		_processMenu(menu.getTypes(), mv);
    	    }
    	} catch (Exception e) {
    	}
    }
    
    public static void processMenu(MenuVisitor mv, ServiceType st) {
    	try {
    		if((menu =  ReferenceManager.getInstance().getMenu()) == null){
    			return;
    		}

    		MenuVisitor mvActual = mv;

    		// A missing setting counts as 0. The value 1 limits the second pass to the given type,
    		// and any other value walks the whole menu.
    		autoassignFreeHotkeys = menu.getAutoassignFreeHotkeys();
    		if(autoassignFreeHotkeys == null) {
    			autoassignFreeHotkeys = 0;
    		}

    		ServiceType[] stToProc = new ServiceType[] {st};

    		// A menu whose only top-level type is st ignores its group keys and walks st directly.
    		if (st != null && menu.getTypes().length == 1 && menu.getTypes()[0].equals(st)) {
    			searchInMenuGroupKey = false;
    		} else if (st != null && st.getMenuGroupKeys() != null && !st.getMenuGroupKeys().isEmpty()) {
    			serviceTypesToProcessMGK = st;
    			searchInMenuGroupKey = true;
    			mvActual = new MenuItemByIdExtractor(getMGKIds(st.getMenuGroupKeys()));
    		}

    		if (searchInMenuGroupKey) {
    			_processMenu(menu.getTypes(), mvActual);
    			List<MenuItem> mItems = ((MenuItemByIdExtractor) mvActual).getMenuItems();
    			List<ServiceType> sTypes = ((MenuItemByIdExtractor) mvActual).getServiceTypes();
    			List<SMI> smis = new LinkedList<MenuUtils.SMI>();

    			// Each group key is paired with the items and types whose id equals its menu item
    			// id. The stable sort then orders them by hotkey position and keeps group-key
    			// order for equal positions.
    			for(MenuGroupKey mgk : serviceTypesToProcessMGK.getMenuGroupKeys()) {
    				for(MenuItem mi : mItems) {
    					if(mi.getIdMenuItem() == mgk.getIdMenuItem()) {
    						smis.add(new SMI(mi, mgk.getHotkeyPosition()));
    					}
    				}
    				for(ServiceType stype : sTypes) {
    					if(stype.getId() == mgk.getIdMenuItem()) {
    						smis.add(new SMI(stype, mgk.getHotkeyPosition()));
    					}
    				}
    			}
    			Collections.sort(smis);

    			if (mv instanceof HotVisitorNg) {
    				((HotVisitorNg) mv).setMenuGroupKeyMenuItems(smis);	
    			}

    		} else {
    			_processMenu(stToProc, mvActual);
    		}

    		// The final pass uses the caller's visitor in normal mode, and runs only if onEnd
    		// returns true.
    		mvActual = mv;
    		searchInMenuGroupKey = false;
    		if (!mvActual.onEnd()) {
    			return;
    		}

    		if (autoassignFreeHotkeys == 1) {
    			_processMenu(stToProc, mvActual);
    		} else {
    			_processMenu(menu.getTypes(), mvActual);
    		}
    		
    	} catch (Exception e) {
    	}
    }

    private static boolean _processMenu(ServiceType[] types, MenuVisitor mv) {
    	if (types == null || types.length == 0) {
    		return true;
    	}

    	// In normal mode processGroup filters a type, a false from onGroup or onMenuItem aborts
    	// the whole walk, and child types are visited after the type's own items.
    	if (!searchInMenuGroupKey) {
    		for(ServiceType st : types) {
    			if(mv.processGroup(st)) {
    				if (!mv.onGroup(st)) {
    					return false;
    				}
    				if(st.getMenuItems() != null) {
    					for(MenuItem mi : st.getMenuItems()) {
    						if (!mv.onMenuItem(mi)) {
    							return false;
    						}		
    					}
    				}
    				if (!_processMenu(st.getTypes(),mv)) {
    					return false;
    				}
    			}
    		}
    		return true;
    	}

    	// Group-key mode walks only for the extractor: there is no processGroup filter, onGroup's
    	// result is ignored, and child types are visited only when the type has items. Any other
    	// visitor sees nothing.
    	if(mv instanceof MenuItemByIdExtractor) {
    		for(ServiceType st : types) {
    			mv.onGroup(st);

    			if(st.getMenuItems() != null) {
    				for(MenuItem mi : st.getMenuItems()) {
    					if (!mv.onMenuItem(mi)) {
    						return false;
    					}
    				}
    				if (!_processMenu(st.getTypes(),mv)) {
    					return false;
    				}
    			}
    		}
    	}
    	return true;
    }
    
    /**
     * Определить задано ли расписание для меню
     * @param mi для проверки
     * @return true если для пункта меню работа запрещена
     */
    public static boolean isMenuItemBlockedSchedule(MenuItem mi){
    	// Without schedules an item is never blocked. Otherwise it is blocked unless one entry
    	// covers the current hour, so an empty list blocks.
    	if(mi == null || mi.getSchedules()==null)
    		return false;

    	GregorianCalendar cal = new GregorianCalendar();
    	int day = cal.get(Calendar.DAY_OF_WEEK);
    	int hour = cal.get(Calendar.HOUR_OF_DAY);
    	// Calendar numbers Sunday as 1, so on Sunday the previous day wraps to 7 (Saturday);
    	// schedule days are compared in this same numbering.
    	int prevDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
    	if(prevDay==0)
    		prevDay = 7;
    	
    	Date now = new Date();
    	for(MenuItemSchedule mis : mi.getSchedules()){
    		if((mis.getDay() != null && mis.getDay() == day)||(mis.getDate() != null && dayFormat.format(mis.getDate()).equals(dayFormat.format(now)))){
	            // An end hour takes precedence over a duration: from 9 to 18 opens hours 9 through
	            // 17.
	            if (mis.getToHour() != null) {
	                if (hour >= mis.getFromHour() && hour < mis.getToHour()) {
	                    return false;
	                }
	            } else if (mis.getDuratuionHours() != null &&
	                    hour >= mis.getFromHour() &&
	                    hour < (mis.getFromHour() + mis.getDuratuionHours())) {
	                return false;
	            }
    		} else if ((mis.getDay() != null) && (mis.getDay() == prevDay) && (mis.getDuratuionHours() != null) && ((mis.getFromHour() + mis.getDuratuionHours()) > 24) &&
    				(hour < (mis.getFromHour() + mis.getDuratuionHours() - 24))){

    			// A previous-day window running past midnight keeps the item open early today:
    			// starting at 22 for 5 hours it ends at 27, so hours 0 to 2 are open.
    			return false;
    		}
    	}
    	return true;
    }

	public static void clearBlockedSchedule(List<Object> list, boolean forcedRemove) {
		if (list == null) {
			return;
		}
		
		Iterator<Object> it = list.iterator();
		
		while (it.hasNext()) {
			Object obj = it.next();
			
			if (obj instanceof MenuItem) {
				MenuItem mi = (MenuItem) obj;
				// Only MenuItem entries are checked. An item closed by its schedule is removed
				// when removal is forced or when it hides while inactive, and the list must
				// support Iterator.remove.
				if (MenuUtils.isMenuItemBlockedSchedule((MenuItem) obj) && (forcedRemove || mi.isHideUnactive())) {
					it.remove();
				}
			}
		}
	}
	
	public static void clearHidden(List<Object> list, MenuItemState[] menuItemStates) {
		if (list == null || menuItemStates == null || menuItemStates.length == 0) {
			return;
		}
		
		Iterator<Object> it = list.iterator();
		
		while (it.hasNext()) {
			Object obj = it.next();
			
			if (obj instanceof MenuItem) {
				MenuItem mi = (MenuItem) obj;
				MenuItemState mis;
				if ((mis = StateUtil.getState(mi, menuItemStates)) != null && mis.getButtonStatus() == ButtonStatus.Hidden) {
					it.remove();
				}
			} else if (obj instanceof ServiceType) {
				ServiceType st = (ServiceType) obj;
				String stName;
				// By operator precedence this reads as (name starting with "#" after trimming) or
				// hidden, so a hidden type is removed even with a null name.
				if ((stName = st.getName()) != null && stName.trim().startsWith("#") || st.getHidden()) {
					it.remove();
				}
			}
		}
	}


    private static Set<Integer> getMGKIds(List<MenuGroupKey> mgks) {
    	  Set<Integer> menuItemSet = new HashSet<Integer>();
    	  for(MenuGroupKey mgk : mgks) {
    		  menuItemSet.add(mgk.getIdMenuItem());
    	  }
    	  return menuItemSet;
    }

    /**
     * Pairs a menu item or service type with its group-key hotkey position. Ordering is ascending
     * by position, which must not be null for compareTo.
     */
    public static class SMI implements Comparable<SMI> {
    	
    	private Object object;
    	
    	private Short hotkeyPos;
    	
		public SMI(Object obj, Short hotkeyPosition) {
    		object = obj;
    		hotkeyPos = hotkeyPosition;
    	}

		public Object getObject() {
			return object;
		}

		public Short getHotkeyPos() {
			return hotkeyPos;
		}

		@Override
		public int compareTo(SMI o) {
			return this.hotkeyPos.compareTo(o.hotkeyPos);
		}
    }
}
