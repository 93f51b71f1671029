/*
 * Check box input whose text is the field title. Its initial state comes from a passed
 * InputElement, and each action on the box reports onChange. putData writes an entry under the
 * field id on every call: an element built from the field when the box is checked, null when it is
 * not. isValid is always true, and update, onLostFocus and setWarning do nothing.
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

        // A press counts as user activity and reports this input as selected.
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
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

        // Starts unchecked, and only a non-empty value can check it. Any value other than "0"
        // checks it, for example "1" or "yes"; "0" leaves it unchecked.
        component.setSelected(false);
        if (value instanceof InputElement) {
            InputElement ie = (InputElement) value;
            if (ie.getValue() != null && !ie.getValue().isEmpty()) {
                component.setSelected(!"0".equals(ie.getValue()));
            }
        }

    }

    public boolean isValid() {
        return true;
    }

    public String getHelp() {
        return field.getHelp();
    }

    public void putData(Map<String, Object> data) {
        if (component.isSelected()) {
            // The stored value and title both come from the field's configured value rather than
            // from the box state, and no title id is set.
            InputElement ie = new InputElement(field.getId(), field.getTitle(), null, field.getValue(), field.getValue(), field.getText(), 0);
            ie.setFlags(field.getFlags());
            data.put(field.getId(), ie);
        } else {
            // Writing null instead of skipping the key means an unchecked box replaces any older
            // value stored under this id.
            data.put(field.getId(), null);
        }
    }

    public void update(Map<String, Object> data) {

    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * Reports selection with a null model and keyboard, because there is no text model to type
     * into.
     */
    public void getFocus() {
        listener.onSelect(this, null, null);
    }

    public void onLostFocus() {

    }

    @Override
    public String toString() {
        return "CheckBoxInputComponent{" +
                "field=" + field +
                '}';
    }

    @Override
    public void setWarning(boolean warning) {

    }
}
