/*
 * Builds a date component from a field that has a value format but no title format. It checks that
 * putData stores an InputElement under the field id, and that its value is the date formatted by
 * the field's own formatter.
 */
package ru.torteza.gui2.screen.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.date.DateField;
import ru.torteza.input.model.field.text.Keyboard;

/**
 * A date field given a value format but no title format still hands its date over.
 */
class DateInputComponentTest {

    @Test
    void dateWithoutTitleFormatIsCollected() {
        DateField field = new DateField();
        field.setId("date");
        field.setFormat("dd.MM.yyyy");
        // The epoch is formatted by the same formatter on both sides, so the time zone cannot
        // change the expected text.
        field.setValue(new Date(0));
        DateInputComponent component = new DateInputComponent(new JLabel(), field, null, new InputComponentListener() {
            @Override
            public void onSelect(InputComponent source, InputFieldModel model, Keyboard keyboard) {
            }

            @Override
            public void onChange() {
            }
        });
        Map<String, Object> data = new HashMap<String, Object>();
        component.putData(data);
        // The expected text comes from getFormater rather than a fixed string, so the assertion
        // does not depend on the format's output.
        assertEquals(field.getFormater().format(new Date(0)), ((InputElement) data.get("date")).getValue());
    }
}
