/*
 * Requests a named input form from the UI and returns the entered fields as a map. inputForm
 * clears the stored map and passes the form name, initial values and a listener to onInputForm. It
 * then returns whatever map the listener stored by the time runAndWait returns. The listener
 * records NEXT on data, EXIT on cancel and BACK on back, which getActionType reads afterwards.
 */
package ru.torteza.cards.v2.module;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class InputFormHelper extends UIHelper
{
    private Map<String,String> op;
    private ActionType actionType = ActionType.EXIT;

    public InputFormHelper(UserInterfaceEventListener uiListener, Logger log)
    {
        super(uiListener,log);
    }

    public synchronized Map<String, String> inputForm(final String form)
    {
        // Without initial values, an empty map is passed rather than null.
        return inputForm(form, new HashMap<String,String>());
    }

    public synchronized Map<String, String> inputForm(final String form, final Map<String, String> initData)
    {
        op = null;
        final Runnable notifier = getNotifier();
        runAndWait("FormRequest", "Form confirm", new Runnable() {
            public void run(){
                log.debug("User interface form:" + form);
                uiListener.onInputForm(form, initData, new InputFormListener()
                {
                    public void onData(Map<String, String> data)
                    {
                        op = data;
                        actionType = ActionType.NEXT;
                        notifier.run();
                    }

                    public void onCancel()
                    {
                        op = null;
                        actionType = ActionType.EXIT;
                        notifier.run();
                    }

                    public void onBack()
                    {
                        op = null;
                        actionType = ActionType.BACK;
                        notifier.run();
                    }
                });
            }
        });
        // Logs only the field names, not the entered values.
        log.debug("Form: "+(op != null ? op.keySet() : "null"));
        return op;
    }

    public ActionType getActionType()
    {
        return actionType;
    }
}
