/*
 * Shows an input form through the UI listener and blocks the caller until the form reports data,
 * cancel or back. The callback stores the entered map and an ActionType in shared fields, then
 * releases the wait, and inputForm returns the map. getActionType tells callers whether a null
 * result came from cancel (EXIT) or back (BACK).
 */
package ru.torteza.cards.v2.module;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class InputFormHelper extends UIHelper {
    public InputFormHelper(final UserInterfaceEventListener uiListener, final Logger log) {
        super(uiListener, log);
    }

    private Map<String, String> result;
    /**
     * Holds the outcome of the latest form; it stays EXIT until a form first reports.
     */
    private ActionType actionType = ActionType.EXIT;

    /**
     * Открыть форму
     * (ожидание заполнения формы, блокирует поток)
     *
     * @param form описание формы
     * @return map (имя, значение), либо null при отмене или возврате
     */
    public synchronized Map<String, String> inputForm(final String form) {
        // Opens the form with an empty map of initial values.
        return inputForm(form, new HashMap<String, String>());
    }

    public synchronized Map<String, String> inputForm(final String form, final Map<String, String> initData) {
        // Cleared first so that a wait ending without a callback, for example on interrupt,
        // returns null rather than the previous form's data.
        result = null;
        final Runnable notifier = getNotifier();

        runAndWait("FormRequest", "Form confirm", new Runnable() {
            @Override
            public void run() {
                log.debug("User interface form:" + form);
                uiListener.onInputForm(form, initData, new InputFormListener() {
                            @Override
                            public void onData(Map<String, String> data) {
                                result = data;
                                actionType = ActionType.NEXT;
                                notifier.run();
                            }

                            @Override
                            public void onCancel() {
                                result = null;
                                actionType = ActionType.EXIT;
                                notifier.run();
                            }

                            @Override
                            public void onBack() {
                                result = null;
                                actionType = ActionType.BACK;
                                notifier.run();
                            }
                        }
                );
            }
        });

        log.debug("Form: " + (result != null ? result.keySet() : "null"));
        return result;
    }

    public ActionType getActionType() {
        return actionType;
    }
}
