/*
 * Wait popup built from the "WaitScreen" layout that shows an upper-cased message over an
 * indeterminate progress bar; construction errors are reported rather than thrown.
 */
package ru.torteza.skin.smoke.popup.panel;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.syvovio.gui.Controller;
import org.syvovio.gui.Widget;
import org.syvovio.gui.WidgetFactory;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.widgets.Panel;
import org.syvovio.gui.widgets.ProgressBar;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.skin.smoke.locale.MessageBundles;

public final class WaitScreenPanel extends Controller implements WaitScreen {
    private JLabel textLabel;
    private JPanel panel;


    public WaitScreenPanel(String text) {
        try {
            Panel mainWidgetPanel = (Panel) WidgetFactory.getInstance().constructWidget("WaitScreen", "WaitScreen", new MapDataModel(), null);
            this.panel = (JPanel) mainWidgetPanel.getWidget();
            this.textLabel = (JLabel) Widget.findComponentInParent("textLabel", mainWidgetPanel);
            // The progress bar is optional and, when present, animates without showing percentage
            // text.
            JProgressBar progressBar = ProgressBar.findOptionComponentInParent("progressBar", mainWidgetPanel);
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
                progressBar.setStringPainted(false);
            }

            // The initial text goes through the same formatting as later updates.
            this.setText(text);
        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }


    public final JPanel getPanel() {
        return panel;
    }

    public final void setText(String text) {
        // text must be non-null; it is upper-cased in the current bundle locale and put inside a
        // centred HTML paragraph.
        this.textLabel.setText("<html><p align='center'>" + text.toUpperCase(MessageBundles.getLocale()));
    }
}
