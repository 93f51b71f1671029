/*
 * Pin code popup that builds the "CBCDialog" layout, keeps its labels, two buttons and a digital
 * keyboard, and exposes them to the caller that handles the entry. init must follow construction
 * to set the locale and fill the invitation, failure text and button captions.
 */
package ru.torteza.skin.smoke.popup.panel;

import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Controller;
import org.syvovio.gui.Widget;
import org.syvovio.gui.WidgetFactory;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.cbc.PinCodePanel;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.skin.smoke.content.keyboard.DigitalKeyboard;
import ru.torteza.skin.smoke.locale.MessageBundles;

public final class CbcPinCodePanel extends Controller implements PinCodePanel {
    private JPanel panel;
    /**
     * These labels start as empty JLabels and are replaced by the components found in the layout;
     * viewLabel gets no text here and is only exposed through getViewLabel.
     */
    private JLabel failLabel = new JLabel();
    private DigitalKeyboard keyboardPanel;
    private ClickButton activateButton;
    private ClickButton closeButton;
    private JLabel invitationLabel = new JLabel();
    private JLabel viewLabel = new JLabel();

    public CbcPinCodePanel() {
        // A failure while building or looking up is reported rather than thrown, so the
        // constructor always returns, and any field not yet assigned keeps its initial value, null
        // for the buttons and keyboard.
        try {
            Panel mainWidgetPanel = (Panel) WidgetFactory.getInstance().constructWidget("CBCDialog", "CBCDialog", new MapDataModel(), null);
            this.panel = (JPanel) mainWidgetPanel.getWidget();
            this.failLabel = (JLabel) Widget.findComponentInParent("failLabel", mainWidgetPanel);
            this.invitationLabel = (JLabel) Widget.findComponentInParent("invitationLabel", mainWidgetPanel);
            this.viewLabel = (JLabel) Widget.findComponentInParent("viewLabel", mainWidgetPanel);
            this.activateButton = (ClickButton) Widget.findComponentInParent("activateButton", mainWidgetPanel);
            this.closeButton = (ClickButton) Widget.findComponentInParent("closeButton", mainWidgetPanel);
            this.keyboardPanel = new DigitalKeyboard(mainWidgetPanel);
        } catch (Exception e) {
            ProblemNotifier.notifyError(e);
        }
    }

    public final void init(Locale locale) {
        // The locale is set first so that every message below comes from the new locale.
        MessageBundles.setLocale(locale);
        invitationLabel.setText(MessageBundles.getMessage("Popup.pincode.invitation"));
        failLabel.setText(MessageBundles.getMessage("Popup.pincode.fail"));
        // Button captions are upper-cased in the bundle locale when the configuration asks for
        // upper-case buttons; otherwise they appear as in the bundle.
        activateButton.setText((AppDefaults.getInstance().isUpperCaseButton() ?
                MessageBundles.getMessage("button.activate").toUpperCase(
                        MessageBundles.getLocale()) : MessageBundles.getMessage("button.activate")));
        closeButton.setText((AppDefaults.getInstance().isUpperCaseButton()
                ? MessageBundles.getMessage("button.close").toUpperCase(
                MessageBundles.getLocale()) : MessageBundles.getMessage("button.close")));

    }

    public final ClickButton getActivateButton() {
        return activateButton;
    }

    public final ClickButton getCloseButton() {
        return closeButton;
    }

    public final JLabel getViewLabel() {
        return viewLabel;
    }

    public final JLabel getFailLabel() {
        return failLabel;
    }

    private DigitalKeyboard getKeyboardPanel() {
        return keyboardPanel;
    }

    public final JPanel getPanel() {
        return panel;
    }

    /**
     * The keyboard is exposed only as a GuiKeyboard, through the private getter.
     */
    public final GuiKeyboard getKeyboard() {
        return this.getKeyboardPanel();
    }
}
