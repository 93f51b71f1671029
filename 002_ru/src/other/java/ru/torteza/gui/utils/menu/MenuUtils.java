/*
 * Walks the menu tree supplied by ReferenceManager and feeds its groups and items to a
 * MenuVisitor, depth first. The walk honours the visitor's processGroup filter and stops as soon
 * as a hook returns false. The two-argument form can instead resolve a group's menu group keys: it
 * gathers the keyed items and groups with MenuItemByIdExtractor, sorts them by hotkey position and
 * hands them to a HotVisitorNg. Both forms run a second pass when onEnd returns true. The class
 * also holds schedule and hidden-state filters for item lists.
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

public class MenuUtils {
  /**
   * Compares dates by day only: two dates match when their day, month and year strings are equal.
   */
  private final static SimpleDateFormat dayFormat = new SimpleDateFormat("ddMMyyyy");

  /**
   * These statics are shared by all calls and are rewritten by each one; searchInMenuGroupKey
   * switches _processMenu into its key-extraction walk.
   */
  private static Menu m;
  private static Short autoassignFreeHotkeys;
  private static ServiceType serviceTypesToProcessMGK;
  private static boolean searchInMenuGroupKey;

  /**
   * Any exception, including one thrown by the visitor, is swallowed and silently ends the walk.
   */
  public static void processMenu(final MenuVisitor mv) {
    try {
      m = ReferenceManager.getInstance().getMenu();
      // Cleared so that a flag left by an earlier key search cannot divert this walk.
      searchInMenuGroupKey = false;
      if (m != null) {
        _processMenu(m.getTypes(), mv);
        // onEnd is called once, so there are at most two passes over the whole menu.
        if (mv.onEnd()) { // fixme hack
          _processMenu(m.getTypes(), mv);
        }
      }
    } catch (Exception e) {
    }
  }

  public static void processMenu(final MenuVisitor mv, final ServiceType st) {
    try {
      m = ReferenceManager.getInstance().getMenu();
      if (m != null) {
        MenuVisitor mvActual = mv;

        autoassignFreeHotkeys = m.getAutoassignFreeHotkeys();

        // A missing setting is treated as 0, which makes any second pass cover the whole menu.
        if (autoassignFreeHotkeys == null) {
          autoassignFreeHotkeys = 0;
        }

        ServiceType[] stToProc = { st };

        // When st is the menu's only top-level type, it is walked normally even if it has group
        // keys.
        if (st != null && m.getTypes().length == 1 && m.getTypes()[0].equals(st)) { // мат.категория
          searchInMenuGroupKey = false;
          mvActual = mv;          
        } else if (st != null && st.getMenuGroupKeys() != null && !st.getMenuGroupKeys().isEmpty()) {
          serviceTypesToProcessMGK = st;
          searchInMenuGroupKey = true;
          mvActual =
              new MenuItemByIdExtractor(getMGKIds(st.getMenuGroupKeys())); // инициализируем визитор MenuItemByIdExtractor
                                                        // для menuitem и mgk
        }

        if (searchInMenuGroupKey) {

          // Key search walks the whole menu, not just st, so keyed items and groups are found
          // anywhere in the tree.
          _processMenu(m.getTypes(), mvActual);

          List<MenuItem> mItems = ((MenuItemByIdExtractor) mvActual).getMenuItems();
          List<ServiceType> sTypes = ((MenuItemByIdExtractor) mvActual).getServiceTypes();
          List<SMI> smis = new LinkedList<SMI>();
          // Each key is paired with every extracted item or group whose id equals the key's menu
          // item id; an id found both as an item and as a group yields two entries.
          for (MenuGroupKey mgk : serviceTypesToProcessMGK.getMenuGroupKeys()) {
            for (MenuItem mi : mItems) {
              if (mi.getIdMenuItem() == mgk.getIdMenuItem()) {
                smis.add(new SMI(mi, mgk.getHotkeyPosition()));
              }
            }
            for (ServiceType stp : sTypes) {
              if (stp.getId() == mgk.getIdMenuItem()) {
                smis.add(new SMI(stp, mgk.getHotkeyPosition()));
              }
            }
          }
          // Orders by hotkey position ascending, which requires every key's position to be
          // non-null.
          Collections.sort(smis);
          // Only a HotVisitorNg receives the sorted list; for any other visitor, the key search
          // result is dropped.
          if (mv instanceof HotVisitorNg) {
            ((HotVisitorNg) mv).setMenuGroupKeyMenuItems(smis);
          }
        } else {
          _processMenu(stToProc, mvActual);
        }

        // The caller's visitor and the normal walk mode are restored before onEnd, so any second
        // pass is an ordinary walk.
        mvActual = mv;
        searchInMenuGroupKey = false;

        if (mvActual.onEnd()) { // fixme hack
          // With the autoassign setting at 1, the second pass covers only st; otherwise it covers
          // the whole menu.
          if (autoassignFreeHotkeys == 1) {
            _processMenu(stToProc, mvActual);
          } else {
            _processMenu(m.getTypes(), mvActual);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Разбирает меню рекурсивно в глубину
   * 
   * @param types
   * @param mv
   * @return false если метод прерван
   */
  private static boolean _processMenu(ServiceType[] types, MenuVisitor mv) {
    // An empty or null level counts as finished, not as stopped.
    if(types==null || types.length==0)
      return true;
    if (!searchInMenuGroupKey) {
      for (ServiceType st : types) {
        // A group rejected by processGroup is skipped together with all its items and subgroups.
        if (mv.processGroup(st)) {
          if (!mv.onGroup(st)) {
            return false;
          }
          if(st.getMenuItems()!=null){
            for (MenuItem menuItem : st.getMenuItems()) {
              if (!mv.onMenuItem(menuItem)) {
                return false;
              }
            }
          }
          // Subgroups are walked after the group's own items (pre-order), and a false result
          // propagates up to end the whole walk.
          if (!_processMenu(st.getTypes(), mv)) {
            return false;
          }
        }
      }
    } else {
      // The key-extraction walk runs only for a MenuItemByIdExtractor; onGroup's result is ignored
      // and processGroup is not consulted.
      if (mv instanceof MenuItemByIdExtractor) {
        for (ServiceType st : types) {

          mv.onGroup(st);
          if(st.getMenuItems()!=null){
              for (MenuItem menuItem : st.getMenuItems()) {
                if (!mv.onMenuItem(menuItem)) {
                  return false;
                }
              }
              // In this walk, subgroups are descended into only from groups whose item array is
              // non-null.
              if (!_processMenu(st.getTypes(), mv)) {
                return false;
              }
          }
        }
      }
    }
    return true;
  }  

  /**
   * Returns true (blocked) when the item has schedules and none of them covers the current hour;
   * an item without schedules is never blocked.
   */
  public static boolean isMenuItemBlockedSchedule(MenuItem mi) {
    if (mi == null || mi.getSchedules() == null)
      return false;
    GregorianCalendar cal = new GregorianCalendar();
    // Calendar numbers weekdays from Sunday as 1 to Saturday as 7.
    int day = cal.get(Calendar.DAY_OF_WEEK);
    int hour = cal.get(Calendar.HOUR_OF_DAY);

    int prevDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
    // Sunday (1) wraps to Saturday (7) as the previous day.
    if(prevDay==0)
      prevDay=7;
    Date now = new Date();

    for (MenuItemSchedule mis : mi.getSchedules()) {
      // A schedule applies today if its weekday equals today's or its date falls on today, since
      // && binds tighter than ||.
      if (mis.getDay() != null && mis.getDay() == day || mis.getDate() != null && dayFormat.format(mis.getDate()).equals(dayFormat.format(now))) {
        if (mis.getToHour() != null) {
          // The end hour is exclusive: from 9 to 18 is open at 9:00 through 17:59.
          if (hour >= mis.getFromHour() && hour < mis.getToHour()) {
            return false;
          }
        } else if (mis.getDuratuionHours() != null) {
          // A duration past midnight covers the rest of today: from 22 with 4 hours is open at
          // hours 22 and 23 here.
          if (hour >= mis.getFromHour() && hour < mis.getFromHour() + mis.getDuratuionHours()) {
            return false;
          }
        }
      } else if ( mis.getDay() != null && mis.getDay() == prevDay  &&  mis.getDuratuionHours() != null  && 
          (mis.getFromHour() + mis.getDuratuionHours() > 24) ) {
        // Yesterday's overflow: from 22 with 4 hours gives 22+4-24=2, so the item is open today at
        // hours 0 and 1.
        if( hour < mis.getFromHour() + mis.getDuratuionHours() - 24) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Remove menu items that blocked by schedule
   * @param forcedRemove if flag is false then app take care about menuitem hideUnactive flag.
   * If flag is true then remove without checking.
   */
  public static void clearBlockedSchedule(List<Object> list, boolean forcedRemove) {
    if (list == null)
      return;
    // Removes through the iterator, so the list must support removal; entries that are not menu
    // items are always kept.
    Iterator<Object> iterator = list.iterator();
    while (iterator.hasNext()) {
      Object obj = iterator.next();
      if (obj instanceof MenuItem) {
        MenuItem mi = (MenuItem) obj;
        if (isMenuItemBlockedSchedule((MenuItem) obj)) {
          if(forcedRemove || mi.isHideUnactive() )
            iterator.remove();
        }
      }
    }
  }
  
  public static void clearHidden(List<Object> list, MenuItemState[] menuItemStates) {
    // With no states at all, nothing is removed, groups included.
    if (list == null || menuItemStates==null || menuItemStates.length==0)
      return;
    Iterator<Object> iterator = list.iterator();
    while (iterator.hasNext()) {
      Object obj = iterator.next();
      if (obj instanceof MenuItem) {
        MenuItem mi = (MenuItem) obj;
        MenuItemState mis = StateUtil.getState(mi, menuItemStates);
        if( mis!=null && mis.getButtonStatus() == ButtonStatus.Hidden){
          iterator.remove();
        }
      } else if (obj instanceof ServiceType) {
        ServiceType st = (ServiceType) obj;
        String stName = st.getName();
        // A group is removed when its trimmed name starts with # or it is flagged hidden.
        if( (stName!=null && stName.trim().startsWith("#")) || st.getHidden()){
          iterator.remove();
        }
      }
    }
  }
  
  private static Set<Integer> getMGKIds(List<MenuGroupKey> mgks){
    // Duplicate ids from several keys collapse to one entry.
    Set<Integer> menuItemSet = new HashSet<Integer>();
    for(MenuGroupKey mgk:mgks){
      menuItemSet.add(mgk.getIdMenuItem());
    }
    return menuItemSet;
  }
  
  /**
   * Pairs a menu item or group with its hotkey position; ordering is by position ascending, and a
   * null position on either side throws NullPointerException.
   */
  public static class SMI implements Comparable<SMI>{
    private Object object;
    private Short hotkeyPos;
    
    public SMI(Object obj, Short hotkeyPosition){
      this.object = obj;
      this.hotkeyPos = hotkeyPosition;
    }
    
    public Object getObject(){
      return object;
    }
    
    public Short getHotkeyPos(){
      return hotkeyPos;
    }

    @Override
    public int compareTo(SMI o) {
      return hotkeyPos.compareTo(o.hotkeyPos);
    }
    
  }
  
}
