/*
 * Checks the B2 text and numeric components on fields whose validator, modificator, filter and
 * formatter are all the pass-through kinds. With no input and after focus has left, the element
 * handed over has an empty value title, even though the field's title is Name.
 */
package ru.torteza.gui2.screen.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InputField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.text.EmptyValidator;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;

/**
 * A field left empty shows its title once focus leaves, but hands over an empty display text.
 */
class InputComponentB2Test {

    /**
     * One listener that does nothing serves both tests, since neither selection nor changes are
     * checked.
     */
    private static final InputComponentListener LISTENER = new InputComponentListener() {
        @Override
        public void onSelect(InputComponent source, InputFieldModel model, Keyboard keyboard) {
        }

        @Override
        public void onChange() {
        }
    };

    /**
     * Sets the same id, title, keyboard and pass-through helpers on any field type and returns it
     * with its own type, so type-specific setters can follow.
     */
    private static <T extends InputField> T field(T field) {
        field.setId("f");
        field.setTitle("Name");
        field.setKeyboard(new Keyboard());
        field.setValidator(new EmptyValidator());
        field.setModificator(new VoidModificator());
        field.setFilter(new VoidFilter());
        field.setDataFormatter(new VoidFormatter());
        return field;
    }

    /**
     * onLostFocus runs before putData, so the title would already be on show; the element is then
     * read back under the id f set in field.
     */
    private static String displayText(InputComponent component) {
        component.onLostFocus();
        Map<String, Object> data = new HashMap<String, Object>();
        component.putData(data);
        return ((InputElement) data.get("f")).getValueTitle();
    }

    @Test
    void emptyTextFieldHandsOverNoTitle() {
        TextField text = field(new TextField());
        // The maximum length is the only text-specific setting made before building the component.
        text.setMaxLength(10);
        assertEquals("", displayText(new TextInputComponentB2(new JLabel(), text, null, LISTENER, null, null, "red")));
    }

    @Test
    void emptyNumericFieldHandsOverNoTitle() {
        NumericField numeric = field(new NumericField());
        // The unit count is the only numeric-specific setting made before building the component.
        numeric.setUnitCount(5);
        assertEquals("", displayText(new NumericInputComponentB2(new JLabel(), numeric, null, LISTENER, null, null, "red")));
    }
}
