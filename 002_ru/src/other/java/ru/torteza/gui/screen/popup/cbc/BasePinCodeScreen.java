/*
 * Drives a PIN entry popup. Digits typed on a digital on-screen keyboard go into a text model, and
 * the model's listeners update the activate button, a masked display label and an error label.
 * Pressing activate or close disables that button and reports to the PanelListener, passing the
 * typed code or null. init must be called before each showing so the code is cleared.
 */
package ru.torteza.gui.screen.popup.cbc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui2.keyboard.listener.SimpleKeyboardListener;
import ru.torteza.gui2.screen.textfield.TextFieldModel;
import ru.torteza.gui2.screen.textfield.ValidateUpdaterListener;
import ru.torteza.gui2.screen.textfield.ViewUpdaterListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.input.model.field.text.VoidFilter;

public class BasePinCodeScreen implements CustomPanel {

    protected PinCodePanel panel;
    protected TextFieldModel model;
    protected PanelListener listener;

    /**
     * Leaves panel and model null, so a subclass must assign both before init or getPanel is
     * called.
     */
    public BasePinCodeScreen() {
    }

    public BasePinCodeScreen(PinCodePanel panel) {
        if (panel == null) {
            throw new IllegalArgumentException("Нуждаюсь в PinCodePanel");
        }
        this.panel = panel;
        panel.getActivateButton().addActionListener(new LocalActivateListener());
        panel.getCloseButton().addActionListener(new LocalCloseListener());


        model = new TextFieldModel(16, null, null, false, new VoidFilter());
        // Every listener added below reacts to changes in the model; the activate button and the
        // error label each get their own PinCodeValidator.
        model.addListener(new ValidateUpdaterListener(panel.getActivateButton(), new PinCodeValidator()));

        RegexFormatter formatter = new RegexFormatter();
        // The mask holds four groups of four placeholders, matching the 16-character length that
        // ErrorShower checks.
        formatter.setDefaultMask("****-****-****-****");
        formatter.setByStep(true);
        model.addListener(new ViewUpdaterListener(panel.getViewLabel(), formatter));
        model.addListener(new ErrorShower(panel.getFailLabel(), new PinCodeValidator()));

        panel.getKeyboard().init(new Keyboard(KeyboardType.Digital));
        panel.getKeyboard().addKeyboardListener(new SimpleKeyboardListener(model));
    }

    public void init(Locale locale) {
        // Clears any code left over from the last showing; the close button is re-enabled because
        // a previous close press disabled it.
        model.setValue("");
        panel.getCloseButton().setEnabled(true);
        panel.init(locale);
    }

    @Override
    public JPanel getPanel() {
        return panel.getPanel();
    }

    @Override
    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    public class LocalActivateListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            JButton btn = (JButton) e.getSource();
            // Disabling the pressed button stops a repeat press from reporting twice; activation
            // reports the model's current value.
            btn.setEnabled(false);
            if (listener != null) {
                listener.onUserAction(model.getValue());
            }
        }
    }

    public class LocalCloseListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            JButton btn = (JButton) e.getSource();
            btn.setEnabled(false);

            if (listener != null) {
                // Null tells the listener that the popup was closed rather than a code submitted.
                listener.onUserAction(null);
            }
        }
    }
}
