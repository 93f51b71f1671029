/*
 * Numeric text input shown as a label. A NumericFieldModel built from the field's digit counts,
 * read-only flag, filter and keyboard extra character holds the text, and each model change is
 * copied to the label and reported. isValid runs the field's validator on the model text and sets
 * the warning to match. putData writes an element on every call, and focus handling and warning
 * display are left to subclasses.
 */
package ru.torteza.gui2.screen.input;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.gui2.screen.textfield.NumericFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.numeric.NumericField;

public abstract class NumericInputComponent implements InputComponent {

    protected NumericField field;
    protected JLabel component;
    protected InputFieldModel model;
    protected InputComponentListener listener;

    public NumericInputComponent(JLabel component, NumericField field, Object value, InputComponentListener listener) {
        this.field = field;
        this.listener = listener;
        this.component = component;

        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                UserAction.getInstance().update();
                getFocus();
            }
        });

        model = new NumericFieldModel(field.getUnitCount(), field.getDecimalCount(),
                field.isReadOnly(), field.getFilter(), field.getKeyboard().getExtraCharacter());
        // Added before setValue, so the field's initial value reaches the label and fires onChange
        // during construction.
        model.addListener(new FieldListener() {
            public void onChange(String src) {
                component.setText(src);
                listener.onChange();
            }
        });

        model.setValue(field.getValue());
    }

    public boolean isValid() {
        boolean valid = field.getValidator().validate(model.getValue());
        // A warning is set only for non-empty invalid text, so empty text can be invalid without a
        // warning. This calls the subclass setWarning, so validation also repaints.
        setWarning(!model.getValue().isEmpty() && !valid);
        return valid;
    }


    @Override
    public void putData(Map<String, Object> data) {
        // Written even when the value is invalid: it stores the raw model text, the modificator's
        // output for it and the label's current text.
        InputElement ie = new InputElement(field.getId(), field.getTitle(), null, model.getValue(), field.getModificator().modify(model.getValue()), component.getText(), 0);
        ie.setFlags(field.getFlags());
        data.put(field.getId(), ie);
    }

    @Override
    public void update(Map<String, Object> data) {
    }

    public JComponent getComponent() {
        return component;
    }

    public InputFieldModel getModel() {
        return model;
    }

    public String getHelp() {
        return field.getHelp();
    }

    @Override
    public String toString() {
        return "NumericInputComponent{" +
                "field=" + field +
                '}';
    }

}
