/*
 * Writes a CustomData as a flat JSON object. The object is tagged under "@cls" with "cd-redirect"
 * or "cd-sequence", followed by that subtype's fields. CustomDataDeserializer reads the same
 * layout back.
 */
package ru.torteza.input.model.field.selector.custom;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

final class CustomDataSerializer extends JsonSerializer<CustomData> {

    private static void writeCustomData(CustomData customData, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStartObject();
        if (customData.isRedirect()) {
            jsonGenerator.writeStringField("@cls", "cd-redirect");
            RedirectCustomData rcd = (RedirectCustomData) customData;
            // The service is written as a JSON number from its short value. The deserializer reads
            // it back with asInt and narrows it to short again.
            jsonGenerator.writeNumberField("service", rcd.getService().shortValue());
            if (rcd.getParams() != null) {
                jsonGenerator.writeObjectField("params", rcd.getParams());
            }
        } else if (customData.isSequence()) {
            jsonGenerator.writeStringField("@cls", "cd-sequence");
            SequenceCustomData scd = (SequenceCustomData) customData;
            jsonGenerator.writeObjectField("screenSequence", scd.getScreenSequence());
        }
        jsonGenerator.writeEndObject();
    }

    @Override
    public void serialize(CustomData value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // The object start and end are always written. A CustomData that is neither subtype
        // therefore becomes {}, and the deserializer maps that back to null because it has no
        // "@cls".
        jgen.writeStartObject();
        if (value.isRedirect()) {
            jgen.writeStringField("@cls", "cd-redirect");
            RedirectCustomData rcd = (RedirectCustomData) value;
            jgen.writeNumberField("service", rcd.getService().shortValue());
            // A null params list leaves the field out entirely instead of writing a JSON null.
            if (rcd.getParams() != null) {
                jgen.writeObjectField("params", rcd.getParams());
            }
        } else if (value.isSequence()) {
            jgen.writeStringField("@cls", "cd-sequence");
            SequenceCustomData scd = (SequenceCustomData) value;
            // The sequence is handed to the generator's codec, so its shape depends on how that
            // codec serializes ScreenSequence.
            jgen.writeObjectField("screenSequence", scd.getScreenSequence());
        }
        jgen.writeEndObject();
    }
}
