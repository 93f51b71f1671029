/*
 * Swing button handler that sends a single numeric field's value to the ScreenListener as an
 * action of the type fixed at construction. Each click disables the clicked button and packs the
 * field's clear, modified and formatted values into an InputElement keyed by the field id. The
 * button is handed to a SimpleCancelListener passed with the action. The listener, field and model
 * setters must all be called before a click, because the field and model are dereferenced without
 * checks.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SimpleCancelListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InputField;

public class NumericActionListener implements ActionListener
{
    private String type;
    private ScreenListener listener;
    private InputField field;
    private InputFieldModel model;

    public NumericActionListener(String type)
    {
        this.type = type;
    }

    public void setField(InputField field)
    {
        this.field = field;
    }

    public void setListener(ScreenListener listener)
    {
        this.listener = listener;
    }

    public void setModel(InputFieldModel model)
    {
        this.model = model;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The event source is assumed to be a JButton; any other source fails the cast.
        JButton button = (JButton) e.getSource();
        if (listener != null) {
            // Disabled before the call so a second click cannot raise a duplicate action. When no
            // listener is set, nothing happens and the button stays enabled.
            button.setEnabled(false);
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            InputElement ie = new InputElement(field.getId(), field.getTitle(), null, model.getClearValue(),
                                               field.getModificator().modify(model.getValue()), field.getDataFormatter().format(model.getValue()), 0);

            ie.setFlags(field.getFlags());
            data.put(field.getId(), ie);
            if (ActionType.isNext(type)) {
                // Only next actions get the "#invalid" marker. It is set when the validator
                // rejects the value and a non-empty fail regex exists, but the regex itself is not
                // matched here.
                if (!field.getValidator().validate(model.getValue()) && field.getFailRegex() != null && !field.getFailRegex().isEmpty()) {
                    data.put("#invalid", "true");
                }
            }

            listener.onAction(type, data, new SimpleCancelListener(button));
        }
    }
}
