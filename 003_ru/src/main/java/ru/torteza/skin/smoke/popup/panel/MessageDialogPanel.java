/*
 * Dialog popup built from the "Dialog" layout, with a message label, an optional title shown only
 * for error dialogs, and up to three button slots: a single slot buttonOne and a pair button1 and
 * button2. createButton fills the slots in call order. When a second button is requested while
 * buttonOne is in use, it moves the first button's listeners, case property and text to button1,
 * so the pair is shown side by side. resetButtons hides every slot, removes listeners and zeroes
 * the counter so the dialog can be reused.
 */
package ru.torteza.skin.smoke.popup.panel;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.syvovio.gui.Controller;
import org.syvovio.gui.Widget;
import org.syvovio.gui.WidgetFactory;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.popup.dialog.DialogPanel;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.TextFormatter;
import ru.torteza.skin.smoke.utils.WidgetLocalizer;

public final class MessageDialogPanel extends Controller implements DialogPanel {
    private Button buttonOne;
    private Button button1;
    private Button button2;

    private Panel dialogWidget;
    private Label titleLabel;

    private JLabel messageLabel;
    private JPanel panel;
    /**
     * Counts the createButton calls since the last reset that took a slot; a value of 0 makes the
     * next call use the first slot.
     */
    private int buttonsShown = 0;

    public MessageDialogPanel(DialogType type) throws Exception {
        this.dialogWidget = (Panel) WidgetFactory.getInstance().constructWidget("Dialog", "Dialog", new MapDataModel(), null);
        this.panel = (JPanel) this.dialogWidget.getWidget();

        this.titleLabel = (Label) Widget.findOptionWidgetInParent("titleLabel", dialogWidget);
        if (titleLabel != null) {
            // The title is visible only for Error dialogs and hidden for any other type.
            this.titleLabel.getWidget().setVisible(type == DialogType.Error);
        }

        this.messageLabel = (JLabel) Widget.findComponentInParent("messageLabel", dialogWidget);

        //--- buttons
        this.buttonOne = Button.findOptionWidgetInParent("buttonOne", dialogWidget);
        if (this.buttonOne != null)
            this.buttonOne.getWidget().setVisible(false);
        this.button1 = Button.findOptionWidgetInParent("button1", dialogWidget);
        if (this.button1 != null)
            this.button1.getWidget().setVisible(false);
        this.button2 = Button.findOptionWidgetInParent("button2", dialogWidget);
        if (this.button2 != null)
            this.button2.getWidget().setVisible(false);
    }

    public final ClickButton createButton(String text) {
        // The text is wrapped as centred HTML, then upper-cased in the bundle locale when
        // upper-case buttons are configured; a null from the wrapper is left as it is.
        String fText = TextFormatter.wrapHtmlAligned(text, "center");
        if(fText !=null && AppDefaults.getInstance().isUpperCaseButton())
            fText = fText.toUpperCase(MessageBundles.getLocale());
        // Without both button1 and button2 children, the caller gets a new button that is not part
        // of the dialog, even if buttonOne exists.
        if (this.dialogWidget.getChildWidgetByName("button1") == null
                && this.dialogWidget.getChildWidgetByName("button2") == null)
            return new ClickButton();
        try {
            // The first call uses buttonOne when it exists, as a single button.
            if (this.buttonsShown == 0 && this.buttonOne != null) {
                this.buttonOne.setProperty("text", fText);
                this.buttonOne.getWidget().setVisible(true);
                this.buttonOne.getWidget().setEnabled(true);
                this.buttonsShown++;
                return (ClickButton) this.buttonOne.getWidget();
            } else {
                // buttonOne !=null
                if (this.buttonOne != null) {
                    // On a later call, the first button moves from buttonOne to button1; its
                    // listeners are copied, so handlers such as hot keys registered on the
                    // buttonOne returned earlier still fire on button1.
                    ClickButton buttonOneButton = ((ClickButton) this.buttonOne.getWidget());
                    ClickButton button1Button = ((ClickButton) this.button1.getWidget());
                    //перкинем бину для hot Key
                    if (buttonOneButton.getActionListeners() != null) {
                        for (ActionListener al : buttonOneButton.getActionListeners()) {
                            button1Button.addActionListener(al);
                        }
                    }
                    // The "case" client property moves with the listeners.
                    button1Button.putClientProperty("case",buttonOneButton.getClientProperty("case"));

                    //заменяем текст
                    String buttonOneStr = this.buttonOne.getProperty("text") != null ?
                            (String) this.buttonOne.getProperty("text") : null;
                    // The text is read back from buttonOne's property, which is already formatted,
                    // so it is not formatted again.
                    this.button1.setProperty("text", buttonOneStr);
                    this.buttonOne.getWidget().setVisible(false);
                    this.buttonOne.getWidget().setEnabled(false);
                    this.button1.getWidget().setVisible(true);
                    this.button1.getWidget().setEnabled(true);
                
                } else {
                    //buttonOne == null
                    if (this.buttonsShown == 0) {
                        this.button1.setProperty("text", fText);
                        this.buttonsShown++;
                        this.button1.getWidget().setVisible(true);
                        this.button1.getWidget().setEnabled(true);
                        return  (ClickButton) this.button1.getWidget();
                    }
                }

                // Example: with all three slots present, two calls end with the first button in
                // button1 (with its listeners) and the second in button2.
                if (this.button2 != null) {
                    this.buttonsShown++;
                    this.button2.setProperty("text", fText);
                    this.button2.getWidget().setVisible(true);
                    this.button2.getWidget().setEnabled(true);
                    return (ClickButton) this.button2.getWidget();
                }
            }
        } catch (Exception e) {
            // Errors are reported, and the method falls through to return a new button outside the
            // dialog, as it does when no slot is free.
            ProblemNotifier.notifyError(e);
        }

        return new ClickButton();
    }

    public final void setMessage(String message) {
        if (this.titleLabel != null) {
            // The title is re-localized on every call, independently of the message.
            WidgetLocalizer.localize(this.titleLabel);
        }
        if (this.messageLabel != null) {
            // A null message becomes empty text; the message is upper-cased in the bundle locale
            // and centred as HTML.
            String s = message == null ? "" : message.toUpperCase(MessageBundles.getLocale());
            this.messageLabel.setText(TextFormatter.wrapHtmlAligned(s, "center"));
        }
    }

    public final JPanel getPanel() {
        return panel;
    }

    public final void resetButtons() {
        // Zeroing the counter makes the next createButton start again with the first slot.
        this.buttonsShown = 0;
        if (this.buttonOne != null) {
            this.buttonOne.getWidget().setVisible(false);
            this.buttonOne.getWidget().setEnabled(false);
            // Each slot is also deselected, so it shows no leftover selected state when reused.
            this.buttonOne.setSelected(false);
            ClickButton buttonOneButton = ((ClickButton) this.buttonOne.getWidget());
            // Listeners are removed from every button slot.
            for(ActionListener al : buttonOneButton.getActionListeners())
                buttonOneButton.removeActionListener(al);
        }
        if (this.button1 != null) {
            this.button1.getWidget().setVisible(false);
            this.button1.getWidget().setEnabled(false);
            this.button1.setSelected(false);
            ClickButton button1Button = ((ClickButton) this.button1.getWidget());
            for(ActionListener al : button1Button.getActionListeners())
                button1Button.removeActionListener(al);
        }
        if (this.button2 != null) {
            this.button2.getWidget().setVisible(false);
            this.button2.getWidget().setEnabled(false);
            this.button2.setSelected(false);
            ClickButton button2Button = ((ClickButton) this.button2.getWidget());
            for(ActionListener al : button2Button.getActionListeners())
                button2Button.removeActionListener(al);
        }
    }
}
