/*
 * Handles selections that may belong to another service. It reads '#service-id' from the chosen
 * item's data elements and builds the same data map as its parent. The map also gets a flagged
 * template-id and optional keeper entries. It sends "Next" when the id equals the current service
 * id and "Redirect" otherwise.
 */
package ru.torteza.gui2.screen.listener;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;

import org.apache.log4j.Logger;

import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.selector.SelectorItem;

public class SelectorNextMultyServiceListener extends SelectorNextListener
{
    /**
     * Stays null until setCurrentServiceId is called, and then every selection redirects, because
     * equals never matches null.
     */
    private Integer currentServiceId;
    
    private InputElement keeperLogin;
    private InputElement keeperTemplateName;

	public void setCurrentServiceId(int ncurrentServiceId) {
	    this.currentServiceId = ncurrentServiceId;
	}
    
    public void setKeeperLogin(InputElement keeperLogin) {this.keeperLogin = keeperLogin;}
    
    public void setKeeperTemplateName(InputElement keeperTemplateName) {this.keeperTemplateName = keeperTemplateName;}
    
    public void onSelect(ComboBoxItem item, JButton button)
    {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        if(item != null)
        {
            SelectorItem si = item.getItem();

            // Stays 0 when the item has no data or no non-empty '#service-id' element. Only the
            // first such element counts, and a non-numeric value makes parseInt throw.
            Integer selectedServiceId = 0;
            if(si.getData() != null)
            {
                for(InputElement ie : si.getData().getElements())
                {
                    if("#service-id".equals(ie.getKey()) && ie.getValue() != null && !ie.getValue().isEmpty())
                    {
                        selectedServiceId = Integer.parseInt(ie.getValue());
                        break;
                    }
                }
            }
            // The missing id is only logged. With 0 the flow continues, and it redirects unless
            // the current id is also 0.
            if (0 == selectedServiceId.intValue()) Logger.getLogger("gui").error("Selected item has no #service-id");

            // Unlike the parent, no InputElement for the selector field itself is added.
            if(si.getData() != null)
            {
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
            
            
            if(si.getCustomData() != null)
            {
                data.putAll(si.getCustomData());
            }
            
            
            //mark template-id with fixed flags before passing it forward
            Object obj;
            // The cast assumes that a template-id entry, when present, is an InputElement.
            if((obj = data.get("template-id")) != null)
            {
                InputElement ie = (InputElement)obj;
                ie.setFlags(515);
                data.put("template-id", ie);
            }
            
            // Keeper entries are added after custom data, so they replace any custom values under
            // the same keys.
            if(keeperLogin != null)
            {
                data.put("keeper.login", keeperLogin);
            }
            
            if(keeperTemplateName != null)
            {
                data.put("keeper.template.name", keeperTemplateName);
            }
            
            // The button is disabled here only when a listener is set.
            if(listener != null)
            {
                button.setEnabled(false);
                // For example, with current id 12 and selected id 12 this sends "Next", while
                // selected id 15 sends "Redirect".
                if(selectedServiceId.equals(currentServiceId))
                {
                    listener.onAction("Next", data, new SimpleCancelListener(button));
                }
                else
                {
                    // Only a redirect carries the target id, stored as an Integer, not as an
                    // InputElement.
                    data.put("#service-id", selectedServiceId);
                    listener.onAction("Redirect", data, new SimpleCancelListener(button));
                }
            }

            return;
        }

        // With no item selected, an empty map is sent as "Next".
        button.setEnabled(false);
        listener.onAction("Next", data, new SimpleCancelListener(button));

    }
    
}
