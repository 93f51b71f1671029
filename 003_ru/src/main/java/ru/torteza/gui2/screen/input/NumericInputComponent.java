/*
 * Numeric input on a label, backed by a NumericFieldModel built from the field's unit and decimal
 * counts, read-only flag, filter and the keyboard's extra character. Each model change is copied
 * to the label and reported to the listener. isValid runs the field's validator and shows a
 * warning only for non-empty invalid text, while putData writes an entry every time. Focus, focus
 * loss and warning display are left to subclasses.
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

    public NumericInputComponent(JLabel component, final NumericField field,
            Object value, final InputComponentListener listener) {
        this.field = field;
        this.listener = listener;
        this.component = component;

        // A press records user activity before calling getFocus, which each subclass defines.
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                UserAction.getInstance().update();
                getFocus();
            }
        });

        model = new NumericFieldModel(field.getUnitCount(),
                field.getDecimalCount(), field.isReadOnly(), field.getFilter(),
                field.getKeyboard().getExtraCharacter());
        model.addListener(new FieldListener() {
            @Override
            public void onChange(String value) {
                NumericInputComponent.this.component.setText(value);
                NumericInputComponent.this.listener.onChange();
            }
        });
        // Set after the listener is attached, so the initial value reaches the label by the same
        // path as later edits.
        model.setValue(field.getValue());
    }

    @Override
    public boolean isValid() {
        boolean valid = field.getValidator().validate(model.getValue());
        // Empty text never shows a warning even when the validator rejects it, so an untouched
        // field is not flagged, yet the rejection is still returned.
        setWarning(!model.getValue().isEmpty() && !valid);
        return valid;
    }

    @Override
    public String getHelp() {
        return field.getHelp();
    }

    @Override
    public void putData(Map<String, Object> data) {
        // Always written, even when empty. It holds the raw value, the modificator's form of it,
        // and the label's text as shown; an empty value gives an empty text, not a title placeholder.
        InputElement ie = new InputElement(field.getId(), field.getTitle(),
                null, model.getValue(),
                field.getModificator().modify(model.getValue()),
                model.getValue().isEmpty() ? "" : component.getText(), 0);
        ie.setFlags(field.getFlags());
        data.put(field.getId(), ie);
    }

    @Override
    public void update(Map<String, Object> data) {
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    public InputFieldModel getModel() {
        return model;
    }

    @Override
    public String toString() {
        return "NumericInputComponent{" + "field=" + field + '}';
    }

}
