/*
 * One daemon thread checks the tracked dialogs about once a second and runs a dialog's default
 * action when its timeout has passed. Dialogs that use user action expire when
 * UserAction.isElapsed reports their timeout. Other dialogs expire once timeout seconds have
 * passed since their non-zero showTime. Expired dialogs are removed at once and their default
 * action is posted to the event queue. addDialog and process both synchronize on the single
 * instance.
 */
package ru.torteza.gui.screen.popup.dialog;

import java.awt.EventQueue;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.gui.useraction.UserAction;

public class DialogTimer {

    private List<DialogInterface> dialogs = new LinkedList<DialogInterface>();

    /**
     * Created eagerly, so the scanner thread starts when the class loads.
     */
    private static DialogTimer instance = new DialogTimer();

    private DialogTimer() {
        Thread thread = new Thread(new Scanner(), "DialogTimer");
        // As a daemon, the thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    // Only one dialog is tracked: previously tracked ones get their default action
    public synchronized void addDialog(DialogInterface dialog){
        if (dialog != null) {
            if(!dialogs.isEmpty()){
                for (DialogInterface d : dialogs) {
                    // Adding a dialog that is already tracked does not trigger its own default
                    // action. Other dialogs' default actions run on the caller's thread, not
                    // through the event queue.
                    if(!d.equals(dialog)){
                        d.processDefaultActon();
                    }
                }
                dialogs.clear();
            }
            dialogs.add(dialog);
        }
    }

    public static DialogTimer getInstance() {
        return instance;
    }

    private synchronized void process() {
        long current = System.currentTimeMillis();
        for (Iterator<DialogInterface> iterator = dialogs.iterator(); iterator.hasNext();) {
            final DialogInterface dialog = iterator.next();
            if (dialog.isUseUserAction()) {
                UserAction ua = UserAction.getInstance();
                if (ua.isElapsed(dialog.getTimeOut())) {
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            dialog.processDefaultActon();
                        }
                    });
                    // Removal happens now, not in the posted task, so the next scan cannot queue
                    // the same default action again.
                    iterator.remove();
                }
            } else {
                long showTime;
                // For example, with a timeout of 30 and a showTime of 10000, the dialog expires on
                // the first scan where the current time is at least 40000.
                if (((showTime = dialog.getShowTime()) != 0) && ((current - showTime) >= (dialog.getTimeOut() * 1000))) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            dialog.processDefaultActon();
                        }
                    });
                    iterator.remove();
                }
            }
        }
    }

    private class Scanner implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                process();
                try {
                    Thread.sleep(1000l);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes the loop condition end the thread.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

}
