/*
 * Collects every menu item whose service barcode prefix, used as a regular expression, matches the
 * whole barcode. onMenuItem returns true for every item, and getItems returns the matches in visit
 * order.
 */
package ru.torteza.gui.utils.menu;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.reference.menu.MenuItem;

public class MenuByBarcodeVisitor extends MenuVisitorAdapter{
    private List<MenuItem> items;
    private String barcode;

    public MenuByBarcodeVisitor(String barcode) {
        if (barcode == null)
            throw new NullPointerException();
        this.barcode = barcode;
        this.items = new ArrayList<MenuItem>();

    }

    @Override
    public boolean onMenuItem(MenuItem mi) {
        String barcodePrefix = mi.getService().getBarcodePrefix();
        if (barcodePrefix != null && !barcodePrefix.trim().isEmpty()) {
            try {
                // A prefix that is not a valid pattern throws here, and that item is skipped.
                if (barcode.matches(barcodePrefix))
                    items.add(mi);
            } catch (Exception e){

            }
        }
        return true;
    }

    public List<MenuItem> getItems() {
        return items;
    }
}
