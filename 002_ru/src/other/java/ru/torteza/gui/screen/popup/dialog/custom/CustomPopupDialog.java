/*
 * Popup dialog that wraps any CustomPanel and closes once with whatever data the panel reports.
 * The panel gets a LocalPanelListener at construction, so each onUserAction feeds
 * fireActionPerformed. On its first run, fireActionPerformed passes null to the shell's showPopup
 * and then calls onClose on every listener. show must come before any close, because closing uses
 * the shell that show stores; show also records the show time and registers the dialog with
 * DialogTimer. processDefaultActon closes the same way, using the default action given to the
 * constructor.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.shell.Shell;

public class CustomPopupDialog implements DialogInterface, PopupScreen {

    private int timeout;
    private Set<CustomDialogListener> listeners;
    private CustomPanel dialogPanel;

    protected long showTime;
    protected boolean complete;
    //это шелл в котором показывается 
    protected Shell shell;
    
    /**
     * Data sent to listeners by processDefaultActon; it is null with the two-argument constructor.
     */
    private Object defaultAction;
    /**
     * Returned by isUseUserAction; false unless the four-argument constructor sets it.
     */
    private boolean useUserAction;
    
    public CustomPopupDialog(CustomPanel panel, int timeout) {
        
        if (panel == null)
            throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
        // Zero or negative timeouts are rejected, so 15 is accepted and 0 throws.
        if (timeout <= 0)
            throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
        this.dialogPanel = panel;
        this.timeout = timeout;
        
        listeners = new HashSet<CustomDialogListener>();
        panel.setListener(new LocalPanelListener());
    }
    
    public CustomPopupDialog(CustomPanel panel, int timeout, Object defaultAction) {
        this(panel, timeout, defaultAction, false);
    }
    
    public CustomPopupDialog(CustomPanel panel, int timeout, Object defaultAction, boolean useUserAction) {
        
        if (panel == null)
            throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
        if (timeout <= 0)
            throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
        this.dialogPanel = panel;
        this.timeout = timeout;
        
        listeners = new HashSet<CustomDialogListener>();
        panel.setListener(new LocalPanelListener());
        this.defaultAction = defaultAction;
        this.useUserAction = useUserAction;
    }
        
    public void addListener(CustomDialogListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    private void fireActionPerformed(Object data) {
        // Any user action or default action after the first is ignored until setComplete(false) is
        // called.
        if (!complete) {
            complete = true;
            shell.showPopup(null);
            for (CustomDialogListener listener : listeners)
                listener.onClose(data);
        }
    }
    
    public void setComplete(boolean complete) {
        this.complete = complete;
    }
    
    public JPanel getPanel() {
        return dialogPanel.getPanel();
    }

    public long getShowTime() {
        return showTime;
    }

    @Override
    public int getTimeOut() {
        return timeout;
    }

    @Override
    public void show(Shell shell) {
        if (shell == null)
            throw new IllegalArgumentException("Нуждаюсь в Shell");
        this.shell = shell;
        showTime = System.currentTimeMillis();
        DialogTimer.getInstance().addDialog(this);
        shell.showPopup(this);
    }

    @Override
    public void processDefaultActon() {
        fireActionPerformed(defaultAction);
    }

    @Override
    public boolean isUseUserAction() {
        return useUserAction;
    }

    private class LocalPanelListener implements PanelListener {

        @Override
        public void onUserAction(Object data) {
            fireActionPerformed(data);
        }
    }
}
