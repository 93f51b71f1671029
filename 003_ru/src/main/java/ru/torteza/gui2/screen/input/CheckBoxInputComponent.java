/*
 * Check-box input whose on/off state becomes an entry carrying the field's fixed value. The
 * initial value checks the box unless it is "0"; a null, empty or non-InputElement value leaves it
 * cleared. Toggling is reported to the listener as a change, and a press reports focus without a
 * model or keyboard.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.checkbox.CheckBoxField;

public class CheckBoxInputComponent implements InputComponent {

    private CheckBoxField field;
    private JCheckBox component;
    private InputComponentListener listener;

    public CheckBoxInputComponent(JCheckBox component, CheckBoxField field, Object value, InputComponentListener listener) {
        this.component = component;
        this.field = field;
        this.listener = listener;

        // A press records user activity and reports this component as selected; the toggle itself
        // reaches the listener through the action listener below.
        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent evt) {
                UserAction.getInstance().update();
                getFocus();
            }
        });

        component.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                CheckBoxInputComponent.this.listener.onChange();
            }
        });

        component.setText(field.getTitle());
        component.setSelected(false);

        InputElement ie;
        if (value instanceof InputElement
                && (ie = (InputElement) value).getValue() != null
                && !ie.getValue().isEmpty()) {
            // Any non-empty value other than "0" checks the box, so "1" or "yes" both check it.
            component.setSelected(!"0".equals(ie.getValue()));
        }
    }

    @Override
    public boolean isValid() {
        // Both states are acceptable, so there is nothing to reject.
        return true;
    }

    @Override
    public String getHelp() {
        return field.getHelp();
    }

    @Override
    public void putData(Map<String, Object> data) {
        // When checked, the entry holds the field's value twice and its text; when cleared, the id
        // maps to null, so an earlier entry is overwritten rather than kept.
        if (component.isSelected()) {
            InputElement ie = new InputElement(field.getId(), field.getTitle(), null,
                    field.getValue(), field.getValue(), field.getText(), 0);
            ie.setFlags(field.getFlags());
            data.put(field.getId(), ie);
        } else {
            data.put(field.getId(), null);
        }
    }

    @Override
    public void update(Map<String, Object> data) {
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public void getFocus() {
        // No model or keyboard is passed, since the box takes no typed text.
        listener.onSelect(this, null, null);
    }

    @Override
    public void onLostFocus() {
    }

    @Override
    public String toString() {
        return "CheckBoxInputComponent{" + "field=" + field + '}';
    }

    @Override
    public void setWarning(boolean warning) {
    }

}
