/*
 * Collects menu items during a HotVisitor walk and hands them back sorted by HotkeyItemComparator.
 * In the hot pass only items with a hotkey position are kept, and only they count toward maxCount.
 * Once HotVisitor.onEnd has cleared hot state, every item HotVisitor passes on is kept.
 */
package ru.torteza.gui.utils.menu;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.gui.utils.menu.compare.HotkeyItemComparator;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

public class HotKeyVisitor extends HotVisitor {

    private List<ComplexMenuItem> items;

    public HotKeyVisitor(int count, boolean addToMaxCount) {
        super(count, addToMaxCount);
        items = new LinkedList<ComplexMenuItem>();
    }

    @Override
    public boolean onHotItem(int index, MenuItem mi, MenuItemState mis) {
        // Returning false leaves HotVisitor's count unchanged, so a hot item without a position
        // uses no slot.
        if (isHotState()){
            // заполняем массив для горячих клавиш
            if (mi.getHotkeyPosition() != null ){
                items.add(new ComplexMenuItem( mi, mis));
                return true;
            }
            // технически мы ее сначала обрабатываем, но потом игнорим
            return false;
        }
        // для периодического поиска
        items.add(new ComplexMenuItem(mi, mis));
        return true;
    }

    // должен потом вызываться
    public ComplexMenuItem[] getSortedItems(){
        // Sorts an array copy; the list itself keeps visit order.
        ComplexMenuItem [] si = new ComplexMenuItem[items.size()];
        si = items.toArray(si);
        Arrays.sort(si, new HotkeyItemComparator());
        return si;
    }

}
