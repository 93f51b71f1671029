package ru.torteza.gui.utils.menu;

import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;

/**
 * Collects up to maxCount items: first those flagged as hot keys, then, if addToMaxCount is set,
 * ordinary items to fill the remaining slots.
 */
public abstract class HotVisitor extends MenuVisitorAdapter {

    private int count;
    private int maxCount;
    private boolean addToMaxCount;
    private MenuItemState[] menuItemStates;
    private boolean hotState;
    private boolean incHidden;


    /**
     * @param maxCount      сколько горячих
     * @param addToMaxCount дополнять ли до maxCount периодическими кнопками
     */
    public HotVisitor(int maxCount, boolean addToMaxCount) {
        this.maxCount = maxCount;
        this.addToMaxCount = addToMaxCount;
        hotState = true;
        try {
            // On failure menuItemStates stays null and is passed to StateUtil.getState as is.
            menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
        } catch (ReferenceException e) {
        }
    }

    public HotVisitor(int maxCount, boolean addToMaxCount, boolean incHidden) {
        this(maxCount, addToMaxCount);
        this.incHidden = incHidden;
    }

    @Override
    public boolean onMenuItem(MenuItem mi) {
        // Only items whose hot-key flag matches the current pass are handled; hidden items are
        // skipped without counting.
        if (mi.isHotKey() != hotState) return true;
        MenuItemState mis = StateUtil.getState(mi, menuItemStates);
        if (mis != null && mis.getButtonStatus() == ButtonStatus.Hidden) {
            return true;
        }
        if (onHotItem(count, mi, mis))
            ++count;
        // Tested with ==, so a maxCount of zero or below never ends the walk early.
        if (count == maxCount)
            return false;
        return true;
    }

    /**
     * Вызывается при обработке элемента меню <code>mi</code>
     *
     * @param index индекс обработанного элемента меню (я не обрабатываю невидимые)
     * @param mi    обрабатываемый элемент меню
     * @param mis   состояние элемента меню
     * @return если true, то index увеличится иначе нет
     */
    public abstract boolean onHotItem(int index, MenuItem mi, MenuItemState mis);

    @Override
    public boolean onEnd() {
        // Clearing hotState and returning true starts the fill pass with ordinary items.
        if (hotState && addToMaxCount && count < maxCount){
            hotState = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean processGroup(ServiceType st) {
        // Groups whose name starts with "#" or that are hidden are left out unless incHidden is
        // set.
        return incHidden || (!st.getName().startsWith("#") && !st.getHidden());
    }

    public boolean isHotState() {
        return hotState;
    }
}
