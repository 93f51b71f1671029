/*
 * Round-trips a FinishSessionRequest through the string form of MessageSerializer. It checks that
 * the message and its field come back as their concrete classes with their values. It also checks
 * that the request and field constructors reject null arguments.
 */
package ru.torteza.dynamic.input.model.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.field.impl.SimpleField;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;
import ru.torteza.dynamic.input.model.transport.message.impl.FinishSessionRequest;

class MessageSerializerTest {

    @Test
    void fieldsComeBackAsTheirOwnType() throws Exception {
        FieldBar bar = new FieldBar();
        bar.addField(new SimpleField("account", "Account", "12345"));
        // serialize produces a string, and deserialize reads it back into a TransportMessage of
        // the original class.
        String wire = MessageSerializer.serialize(new FinishSessionRequest(7, "screen-1", bar));

        TransportMessage back = MessageSerializer.deserialize(wire);
        FinishSessionRequest request = assertInstanceOf(FinishSessionRequest.class, back);
        assertEquals(7, request.getSession());
        assertEquals("screen-1", request.getCurrentScreenId());
        // The field comes back as a SimpleField, not just as the general field type, so its code
        // and value can be read through it.
        SimpleField field = assertInstanceOf(SimpleField.class, request.getFieldBar().getFields().get(0));
        assertEquals("account", field.getCode());
        assertEquals("12345", field.getValue());
    }

    @Test
    void requestWithoutFieldsIsRefused() {
        // Both constructors throw WrongArgumentException: the first for a null field bar, the
        // second for a null code.
        assertThrows(WrongArgumentException.class, () -> new FinishSessionRequest(7, "screen-1", null));
        assertThrows(WrongArgumentException.class, () -> new SimpleField(null, "Account", "1"));
    }
}
