/*
 * Turns a selection in a selector into a "Next" screen action. It builds an ordered map from the
 * chosen item: the selector's own InputElement, then the item's data elements, nested data and
 * sum, then any custom data. It disables the button while the action runs, and the
 * SimpleCancelListener holds that button.
 */
package ru.torteza.gui2.screen.listener;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;

public class SelectorNextListener implements SelectorListener
{
    protected SelectorField selectorField;
    protected ScreenListener listener;
    
    public void setListener(ScreenListener listener)
    {
        this.listener = listener;
    }
    public void setSelectorField(SelectorField selectorField)
    {
        this.selectorField = selectorField;
    }
    
    
    public void onSelect(ComboBoxItem item, JButton button)
    {
        // Nothing happens when either the item or the button is null.
        if(item != null && button != null)
        {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            SelectorItem si = item.getItem();
            
            
            // The item's value serves as both the raw and the processed value, and its title
            // becomes the display text.
            InputElement ie = new InputElement(selectorField.getId(), selectorField.getTitle(), null, item.getValue(), item.getValue(), item.getTitle(), 0);
            ie.setFlags(selectorField.getFlags());
            // The selector's entry goes in first, so later merges and custom data with the same
            // key replace it.
            data.put(selectorField.getId() , ie);
            if(si.getData() != null) {
                Data d = si.getData();
                StoreHelper.mergeData(data, d.getElements());
                
                if(d.getNestedData() != null)
                {
                    data.put(d.getNestedData().getId(), d.getNestedData().getData());
                }
                
                if(d.getSum() != null)
                {
                    data.put("#sum", d.getSum());
                }
            }

            // Custom data is added last and overrides any earlier key.
            if(si.getCustomData() != null)
            {
                data.putAll(si.getCustomData());
            }
            
            if(listener != null)
            {
                // The button is disabled only when there is a listener to receive the action.
                button.setEnabled(false);
                listener.onAction("Next", data, new SimpleCancelListener(button));
            }
        }
    }

}
