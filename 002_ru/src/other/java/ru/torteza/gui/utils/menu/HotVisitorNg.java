/*
 * Chooses up to maxCount menu entries for hot keys and orders them. A first, hot pass takes only
 * items and groups that have a hotkey position; onEnd can start a second pass to fill the
 * remaining slots. Menu-group-key entries, walk entries, rated items and stubs go into separate
 * lists, deduplicated by service id. count tracks slots taken across all of them. getSortedItems
 * merges the lists and, when autoassignFreeHotkeys is nonzero, gives entries without a position
 * the lowest free positions from 1 to maxCount.
 */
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

public class HotVisitorNg extends MenuVisitorAdapter {

    /**
     * Slots taken by hot items, hot groups, menu-group-key entries and, outside rating mode,
     * reserve items; rated items and rating-mode stubs do not add to it.
     */
    private int count;

    private int maxCount;

    private boolean addToMaxCount;

    /**
     * If the reference lookup throws, this stays null and is passed to StateUtil.getState as is.
     */
    private MenuItemState[] menuItemStates;

    /**
     * True in the first pass, which accepts only entries with a hotkey position; onEnd sets it to
     * false for the fill-up pass.
     */
    private boolean hotState;

    private boolean incHidden;

    private boolean noBlockedSchedule;

    private boolean useHotkeyRates;
    /**
     * Nonzero makes onMenuItem collect stubs or rated items and makes getSortedItems assign free
     * positions. The constructor keeps it non-null, so the == 0 tests never unbox null.
     */
    private Short autoassignFreeHotkeys;
    private boolean assignHotkeysFromMGKs;
    
    /**
     * Hot items from the first pass, plus fill-up items when autoassignFreeHotkeys is zero.
     */
    private List<ComplexMenuItem> items;
    /**
     * Rating-mode candidates: items with no hotkey position and a nonzero rate.
     */
    private List<ComplexMenuItem> itemsHotkeyRated;
    private List<ServiceType> types;
    /**
     * Menu-group-key entries with their positions; menu items are wrapped as ComplexMenuItem,
     * while groups are kept as given.
     */
    private List<MenuUtils.SMI> itemsFromMenuGroupKeys;
    private List<ComplexMenuItem> menuItemsFromMenuGroupKeys;
    private List<ServiceType> typesFromMenuGroupKeys;
    /**
     * Stubs that fill leftover slots when autoassignFreeHotkeys is nonzero; capped at maxCount
     * entries.
     */
    private List<ComplexMenuItem> reserveItems;
    private List<ComplexMenuItem> menuItemsFromHotKeys;
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("ddMMyyyy");

    /**
     * @param maxCount      сколько горячих
     * @param addToMaxCount дополнять ли до maxCount периодическими кнопками
     */
    public HotVisitorNg(int maxCount, boolean addToMaxCount) {
        useHotkeyRates = false;
        this.maxCount = maxCount;
        this.addToMaxCount = addToMaxCount;
        hotState = true;
        autoassignFreeHotkeys = 0;
        assignHotkeysFromMGKs = false;
        items = new LinkedList<ComplexMenuItem>();
        itemsHotkeyRated = new LinkedList<ComplexMenuItem>();
        itemsFromMenuGroupKeys = new LinkedList<MenuUtils.SMI>();
        menuItemsFromMenuGroupKeys = new LinkedList<ComplexMenuItem>();
        types = new LinkedList<ServiceType>();
        typesFromMenuGroupKeys = new LinkedList<ServiceType>();
        reserveItems = new LinkedList<ComplexMenuItem>();
        menuItemsFromHotKeys = new LinkedList<ComplexMenuItem>();
        try {
            menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
        } catch (ReferenceException e) {
        }
        try {
            // бит 1 флагов меню включает рейтинги горячих клавиш
            useHotkeyRates = (ReferenceManager.getInstance().getMenu().getFlags() & 1) > 0;
        } catch (ReferenceException e) {
        }

        try {
            autoassignFreeHotkeys = ReferenceManager.getInstance().getMenu().getAutoassignFreeHotkeys();
            if (autoassignFreeHotkeys == null) {
                autoassignFreeHotkeys = 0;
            }
        } catch (ReferenceException e) {
        }

    }

    public HotVisitorNg(int maxCount, boolean addToMaxCount, boolean incHidden) {
        this(maxCount, addToMaxCount);
        this.incHidden = incHidden;
    }

    public HotVisitorNg(int maxCount, boolean addToMaxCount, boolean incHidden, boolean noBlockedSchedule) {
        this(maxCount, addToMaxCount, incHidden);
        this.noBlockedSchedule = noBlockedSchedule;
    }

    
    
    /**
     * Returns false once count reaches maxCount. Items are skipped when they are first-pass items
     * without a position, schedule-blocked or hidden. A first-pass item whose service has no hot
     * key yet is taken. Anything else goes to the branch chosen by autoassignFreeHotkeys and
     * useHotkeyRates.
     */
    @Override
    public boolean onMenuItem(MenuItem mi) {
        // Covers a count already at maxCount, for example when setMenuGroupKeyMenuItems filled
        // every slot.
        if (count >= maxCount) {
            return false;
        }
        //если не "на обхватывающие горячие" то необходимо убедиться, что позиция горячей клавиши != null
        if (hotState && mi.getHotkeyPosition() == null) {
            return true;
        }
        if (noBlockedSchedule && MenuUtils.isMenuItemBlockedSchedule(mi)) {
            return true;
        }
        
        MenuItemState mis = StateUtil.getState(mi, menuItemStates);
        if (null != mis && ButtonStatus.Hidden == mis.getButtonStatus()) {
            return true;
        }
        //если включен режим работы горячих клавиш, когда каждый услуга должна быть только одна,
        // проверяем наличие такой услуги          
        if (hotState && !serviceInMenuItemList(mi.getService(), menuItemsFromHotKeys)) {
            // A hot item whose service already has a hot key falls through. Every later branch
            // then rejects it, because the first item for that service is in items.
            ComplexMenuItem cmi = new ComplexMenuItem(mi, mis);
            menuItemsFromHotKeys.add(cmi);
            items.add(cmi);
            ++count;
            if (count == maxCount) {
                return false;
            }
            return true;
        }

        // Fill-up items go straight into items and take a slot, unless their service is already in
        // a hot group, in items or among the menu-group-key items.
        if (autoassignFreeHotkeys == 0) {
            if (!serviceInHotGroup(mi.getService()) &&
                    !serviceInMenuItemList(mi.getService(), items) &&
                    !serviceInMenuItemList(mi.getService(), menuItemsFromMenuGroupKeys)) {
                items.add(new ComplexMenuItem(mi, mis));
                ++count;
            }
            if (count == maxCount) {
                return false;
            }
            return true;
        } else {
            // Without ratings, stubs do take a slot, so the walk can end early; their positions
            // are assigned in getSortedItems.
            if (!useHotkeyRates) {
                if (reserveItems.size() < maxCount && !serviceInHotGroup(mi.getService()) &&
                        !serviceInMenuItemList(mi.getService(), reserveItems) &&
                        !serviceInMenuItemList(mi.getService(), items) &&
                        !serviceInMenuItemList(mi.getService(), menuItemsFromMenuGroupKeys)) {

                    reserveItems.add(new ComplexMenuItem(mi, mis));
                    ++count;
                }
                if (count == maxCount) {
                    return false;
                }

                return true;

            } else {
                //"списки рэйтинга услуг":
                //в отдельный список попадают услуги, удовлетворяющие условиям "списка рэйтинга услуг"
                if (mi.getHotkeyPosition() == null && mi.getRate() != null && mi.getRate() != 0) {
                    //услуги в итоге не должны быть дубликатами
                    if (!serviceInHotGroup(mi.getService()) &&
                            !serviceInMenuItemList(mi.getService(), items) &&
                            !serviceInMenuItemList(mi.getService(), menuItemsFromMenuGroupKeys) &&
                            !serviceInMenuItemList(mi.getService(), itemsHotkeyRated)) {
                        // Neither rated items nor these stubs raise count, so getSortedItems
                        // applies the limit to them later.
                        itemsHotkeyRated.add(new ComplexMenuItem(mi, mis));
                    }
                    return true;

                } else {
                    //"списки заглушек услуг":
                    //услугами из этого списка будут дополнены списки клавиш,
                    //берутся услуги, не состоящие ни в одном из предыдущих сформированных списков
                    if (reserveItems.size() < maxCount && !serviceInHotGroup(mi.getService()) &&
                            !serviceInMenuItemList(mi.getService(), reserveItems) &&
                            !serviceInMenuItemList(mi.getService(), items) &&
                            !serviceInMenuItemList(mi.getService(), menuItemsFromMenuGroupKeys)) {
                        reserveItems.add(new ComplexMenuItem(mi, mis));
                    }

                    return true;
                }
            }

        }
    }

    /**
     * Only in the first pass does a group with a hotkey position take a slot; the method returns
     * false when the slots are full.
     */
    @Override
    public boolean onGroup(ServiceType st) {
        if (hotState && st.getHotkeyPosition() != null) {
            if (count >= maxCount) {
                return false;
            }
            types.add(st);
            ++count;
            if (count == maxCount)
                return false;
        }
        return true;
    }

    /**
     * The fill-up pass is requested at most once, because hotState is false after the first true
     * result.
     */
    @Override
    public boolean onEnd() {
        if (addToMaxCount && hotState && count < maxCount) {
            hotState = false;
            return true;
        }
        return false;
    }
    
    @Override
    public boolean processGroup(ServiceType st) {
        // Unless incHidden is set, groups named with a leading # or flagged hidden are excluded; a
        // null name counts as having no leading #.
        return incHidden || ((st.getName() == null || !st.getName().startsWith("#")) && !st.getHidden());
    }

    /**
     * Must run before the walk for onMenuItem and serviceInHotGroup to exclude these services.
     * Each accepted entry takes a slot, and hidden items or groups rejected by processGroup are
     * skipped. The parameter hides the field items, so only the argument is read.
     */
    public void setMenuGroupKeyMenuItems(List<MenuUtils.SMI> items) {
        assignHotkeysFromMGKs = true;
        for (MenuUtils.SMI smi : items) {
            if (smi.getObject() instanceof MenuItem) {
                MenuItem mi = (MenuItem) smi.getObject();
                MenuItemState mis = StateUtil.getState(mi, menuItemStates);
                if (null != mis && ButtonStatus.Hidden == mis.getButtonStatus()) {
                    continue;
                }
                menuItemsFromMenuGroupKeys.add(new ComplexMenuItem(mi, mis));
                // The object is rewrapped as a ComplexMenuItem because getSortedItems and
                // convertSMItoHC test for that type; a bare MenuItem would match neither test and
                // would be dropped.
                itemsFromMenuGroupKeys.add(new MenuUtils.SMI(new ComplexMenuItem(mi, mis), smi.getHotkeyPos()));
                ++count;
            } else if (smi.getObject() instanceof ServiceType) {
                ServiceType stp = (ServiceType) smi.getObject();
                if (!processGroup(stp)) {
                    continue;
                }
                typesFromMenuGroupKeys.add(stp);
                itemsFromMenuGroupKeys.add(smi);
                ++count;
            }
            if (count == maxCount) {
                break;
            }
        }
        Collections.sort(itemsFromMenuGroupKeys);
    }

    /**
     * When autoassignFreeHotkeys is zero, walk items and groups are sorted with
     * HotkeyItemComparatorNg and the menu-group-key entries are placed in front. Otherwise all
     * entries become SMIs. Menu-group-key and walk entries keep their own positions, rated items
     * and then stubs fill the free ones, and the result is sorted in SMI order.
     */
    public List<HotComparable> getSortedItems() {
        List<HotComparable> list = new LinkedList<HotComparable>();

        if (autoassignFreeHotkeys == 0) {
            for (ComplexMenuItem cmi : items) {
                list.add(new MenuItemComparable(cmi));
            }
            for (ServiceType st : types) {
                list.add(new GroupComparable(st));
            }
            Collections.sort(list, new HotkeyItemComparatorNg());
            List<HotComparable> hotListMGK = new LinkedList<HotComparable>();
            for (MenuUtils.SMI smi : itemsFromMenuGroupKeys) {
                if (smi.getObject() instanceof ComplexMenuItem) {
                    hotListMGK.add(new MenuItemComparable((ComplexMenuItem) smi.getObject()));
                } else if (smi.getObject() instanceof ServiceType) {
                    hotListMGK.add(new GroupComparable((ServiceType) smi.getObject()));
                }
            }
            list.addAll(0, hotListMGK);
        } else {
            List<MenuUtils.SMI> listForSort = new LinkedList<MenuUtils.SMI>();
            List<HotComparable> tmpListForSortItems = new LinkedList<HotComparable>();
            listForSort.addAll(itemsFromMenuGroupKeys);
            for (ComplexMenuItem cmi : items) {
                tmpListForSortItems.add(new MenuItemComparable(cmi));
            }
            for (ServiceType st : types) {
                tmpListForSortItems.add(new GroupComparable(st));
            }
            Collections.sort(tmpListForSortItems, new HotkeyItemComparatorNg());
            convertAndAddHCtoSMI(tmpListForSortItems, listForSort, true);

            // For example, maxCount 8 with 3 menu-group-key entries and 2 walk entries leaves 3
            // slots for rated items.
            int itemsLimit = maxCount - listForSort.size();
            if (itemsLimit > 0) {
                convertAndAddHCtoSMI(getRateSortedLimitedMenuItems(itemsLimit), listForSort, false);
            }

            // Recomputed after the rated items: with 3 slots and 2 rated items, one stub is added.
            itemsLimit = maxCount - listForSort.size();
            if (itemsLimit > 0) {
                convertAndAddHCtoSMI(getStubLimitedMenuItems(itemsLimit), listForSort, false);
            }

            Collections.sort(listForSort);
            list = convertSMItoHC(listForSort);
        }

        return list;
    }

    /**
     * Unwraps SMIs in list order; any other object type is dropped.
     */
    private List<HotComparable> convertSMItoHC(List<MenuUtils.SMI> from) {
        List<HotComparable> to = new LinkedList<HotComparable>();
        for (MenuUtils.SMI smi : from) {
            if (smi.getObject() instanceof ComplexMenuItem) {
                to.add(new MenuItemComparable((ComplexMenuItem) smi.getObject()));
            } else if (smi.getObject() instanceof ServiceType) {
                to.add(new GroupComparable((ServiceType) smi.getObject()));
            }
        }
        return to;
    }

    /**
     * Free positions are computed once from to before the loop. Without incHotPosition, each entry
     * takes and removes the lowest free position. For example, with maxCount 5 and positions 2 and
     * 4 in use, the free list is [1,3,5], so two items get 1 and 3.
     */
    private void convertAndAddHCtoSMI(List<HotComparable> from, List<MenuUtils.SMI> to, boolean incHotPosition) {
        List<Integer> freePlacesList = getFreePlaces(to);
        for (HotComparable hc : from) {
            if (hc instanceof MenuItemComparable) {
                ComplexMenuItem cmi = ((MenuItemComparable) hc).getItem();
                to.add(new MenuUtils.SMI(cmi, incHotPosition ? cmi.getMenuItem().getHotkeyPosition() :
                        freePlacesList.remove(0).shortValue()));
            } else if (hc instanceof GroupComparable) {
                ServiceType st = ((GroupComparable) hc).getServiceType();
                to.add(new MenuUtils.SMI(st, incHotPosition ? st.getHotkeyPosition() :
                        freePlacesList.remove(0).shortValue()));
            }
        }
    }

    /**
     * Returns the positions 1 to maxCount, in ascending order, that no SMI uses.
     */
    private List<Integer> getFreePlaces(List<MenuUtils.SMI> smis) {
        List<Integer> places = new LinkedList<Integer>();
        for (int i = 0; i < maxCount; ++i) {
            places.add(i + 1);
        }
        for (MenuUtils.SMI smi : smis) {
            if (places.contains((int) smi.getHotkeyPos())) {
                // Boxing to Integer selects List.remove(Object); a plain int would remove by
                // index, so position 4 would drop the fifth element.
                places.remove((Integer) (int) smi.getHotkeyPos());
            }
        }
        return places;
    }

    /**
     * Skips rated items whose service is in a hot group, sorts the rest with
     * HotkeyItemComparatorNgRates and keeps at most itemsLimit from the front.
     */
    private List<HotComparable> getRateSortedLimitedMenuItems(int itemsLimit) {
        List<HotComparable> addList = new LinkedList<HotComparable>();
        for (final ComplexMenuItem cmi : itemsHotkeyRated) {
            if (!serviceInHotGroup(cmi.getMenuItem().getService())) {
                addList.add(new MenuItemComparable(cmi));
            }
        }
        Collections.sort(addList, new HotkeyItemComparatorNgRates());
        if (addList.size() <= itemsLimit) {
            return addList;
        }
        return addList.subList(0, itemsLimit);
    }

    private List<HotComparable> getStubLimitedMenuItems(int itemsLimit) {
        List<HotComparable> addList = new LinkedList<HotComparable>();
        for (ComplexMenuItem cmi : reserveItems) {
            Service srv = cmi.getMenuItem().getService();
            // Rating-mode stubs are stored without checking itemsHotkeyRated. This test uses the
            // whole rated list, not only the rated items that were kept.
            if (!serviceInHotGroup(srv) &&
                    !serviceInMenuItemList(srv, items) &&
                    !serviceInMenuItemList(srv, menuItemsFromMenuGroupKeys) &&
                    !serviceInMenuItemList(srv, itemsHotkeyRated)) {
                addList.add(new MenuItemComparable(cmi));
            }
        }
        if (addList.size() <= itemsLimit) {
            return addList;
        }
        return addList.subList(0, itemsLimit);
    }


    /**
     * Matches by service id against items in walk groups and menu-group-key groups, including
     * nested subgroups at any depth.
     */
    private boolean serviceInHotGroup(Service srvID) {
        for (ServiceType st : types) {
            for (MenuItem mi : st.getMenuItems()) {
                if (mi.getService().getId() == srvID.getId()) {
                    return true;
                }
            }
            if (serviceInHotSubGroup(st.getTypes(), srvID)) {
                return true;
            }
        }
        for (ServiceType st : typesFromMenuGroupKeys) {
            for (MenuItem mi : st.getMenuItems()) {
                if (mi.getService().getId() == srvID.getId()) {
                    return true;
                }
            }
            if (serviceInHotSubGroup(st.getTypes(), srvID)) {
                return true;
            }
        }
        return false;
    }

    private boolean serviceInHotSubGroup(ServiceType[] sts, Service srvID) {
        for (ServiceType st : sts) {
            for (MenuItem mi : st.getMenuItems()) {
                if (mi.getService().getId() == srvID.getId()) {
                    return true;
                }
            }
            if (serviceInHotSubGroup(st.getTypes(), srvID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares service ids, so two menu items for the same service count as a duplicate.
     */
    private boolean serviceInMenuItemList(Service srv, List<ComplexMenuItem> itemsList) {
        for (ComplexMenuItem cmi : itemsList) {
            if (cmi.getMenuItem().getService().getId() == srv.getId()) {
                return true;
            }
        }
        return false;
    }


}
