/*
 * Asks the UI to pick one entry from a titled map and returns the chosen object. select clears the
 * stored choice, and the listener it passes stores the selection, or null on cancel, before
 * running the notifier.
 */
package ru.torteza.cards.v2.module;

import java.util.Map;

import org.apache.log4j.Logger;

public class SelectItemHelper extends UIHelper
{
    private Object op;

    public SelectItemHelper(UserInterfaceEventListener uiListener, Logger log)
    {
        super(uiListener,log);
    }

    public synchronized Object select(final String title, final Map<String,Object> list){
        op = null;
        final Runnable notifier = getNotifier();
        runAndWait("SelectRequest", "Select confirm", new Runnable() {
            public void run(){
                log.debug("User interface select:" + title);
                uiListener.onSelectItem(title,list,new SelectItemListener() {
                    public void onSelect(Object selectionObject){
                        op = selectionObject;
                        log.debug("Selected: " + op);
                        notifier.run();
                    }

                    public void onCancel(){
                        op = null;
                        notifier.run();
                    }
                });
            }
        });
        // Null means cancel or no answer, and cannot be told apart from a null selection.
        return op;
    }
}
