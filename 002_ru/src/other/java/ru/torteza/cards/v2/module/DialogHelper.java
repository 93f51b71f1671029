/*
 * Shows a named dialog through the UI listener and returns the button code it reports. The
 * callback stores the code and runs the notifier, and dialog returns the stored value once
 * runAndWait returns.
 */
package ru.torteza.cards.v2.module;

import java.util.Map;

import org.apache.log4j.Logger;

public class DialogHelper extends UIHelper{

    /**
     * Not referenced here; dialog returns whatever id the UI passes.
     */
    public final static int ACTION_CANCEL = 0;
    public final static int ACTION_OK = 1;

    private int button;

    public DialogHelper(UserInterfaceEventListener uiListener, Logger log){
        super(uiListener,log);
    }

    public synchronized int dialog(final String dialog, final String message, final Map<String,Object> params){
        // -1 is returned both on timeout and when no callback set a code before runAndWait
        // returned.
        button = -1;
        final Runnable notifier = getNotifier();
        runAndWait("ShowDialogRequest", "Dialog confirm", new Runnable() {
            public void run(){
                log.debug("User interface dialog:" + dialog);
                uiListener.onDialog(dialog, message,params, new DialogListener() {
                    public void onResult(int id)
                    {
                        button = id;
                        notifier.run();
                    }

                    public void onTimeout()
                    {
                        button = -1;
                        notifier.run();
                    }
                });
            }
        });
        log.debug("Dialog button: " + button);
        return button;
    }
}
