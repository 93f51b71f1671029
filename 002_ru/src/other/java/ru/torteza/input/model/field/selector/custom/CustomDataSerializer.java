/*
 * Writes a CustomData value as one JSON object whose "@cls" field marks it as a redirect or a
 * sequence, followed by that kind's own fields.
 */
package ru.torteza.input.model.field.selector.custom;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

// Сериализатор кастомных данных
class CustomDataSerializer extends JsonSerializer<CustomData> {
    @Override
    public void serialize(CustomData data, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        // Redirect is checked first, so data that reports both flags is written as a redirect, and
        // data that reports neither becomes an empty object with no "@cls".
        if (data.isRedirect()) {
            jsonGenerator.writeStringField("@cls", "cd-redirect");
            RedirectCustomData rcd = (RedirectCustomData) data;
            jsonGenerator.writeNumberField("service", rcd.getService());
            // A null params is left out of the object instead of being written as JSON null.
            if (rcd.getParams() != null) {
                jsonGenerator.writeObjectField("params", rcd.getParams());
            }
        } else if (data.isSequence()) {
            jsonGenerator.writeStringField("@cls", "cd-sequence");
            SequenceCustomData scd = (SequenceCustomData) data;
            jsonGenerator.writeObjectField("screenSequence", scd.getScreenSequence());
        }
        jsonGenerator.writeEndObject();
    }
}
