/*
 * Rebuilds CustomData subtypes from JSON objects. It reads the tag under "@cls", then builds
 * either a redirect from "service" and optional "params", or a sequence from "screenSequence".
 * This is the reverse of what CustomDataSerializer writes.
 */
package ru.torteza.input.model.field.selector.custom;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import ru.torteza.input.model.field.ScreenSequence;

final class CustomDataDeserializer extends JsonDeserializer<CustomData> {

    @SuppressWarnings("unchecked")
    private static CustomData readCustomData(JsonParser jp) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectCodec oc = jp.getCodec();
        JsonNode node = oc.readTree(jp);
        JsonNode classTagNode;
        // A missing "@cls" tag skips both branches, and the method returns null.
        if ((classTagNode = node.get("@cls")) != null) {
            if ("cd-redirect".equals(classTagNode.asText())) {
                // The int is narrowed to short, so large values wrap. For example, 70000 becomes
                // 70000 - 65536 = 4464.
                short service = (short) node.get("service").asInt();
                JsonNode paramsNode;
                if ((paramsNode = node.get("params")) != null) {
                    // The array text is parsed again by a new default ObjectMapper into a raw
                    // List. Element types are not checked at this point.
                    List<String> params = objectMapper.readValue(paramsNode.toString(), List.class);
                    return new RedirectCustomData(service, params);
                } else {
                    // When "params" is absent, the service-only constructor is used. This matches
                    // the serializer, which leaves "params" out when it is null.
                    return new RedirectCustomData(service);
                }
            } else if ("cd-sequence".equals(classTagNode.asText())) {
                String sequenceStr = node.get("screenSequence").toString();
                ScreenSequence screenSequence = objectMapper.readValue(sequenceStr, ScreenSequence.class);
                return new SequenceCustomData(screenSequence);
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored"})
    @Override
    public CustomData deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectCodec oc = jp.getCodec();
        JsonNode node = oc.readTree(jp);
        JsonNode classTagNode;
        if ((classTagNode = node.get("@cls")) != null) {
            if ("cd-redirect".equals(classTagNode.asText())) {
                short service = (short) node.get("service").asInt();
                JsonNode paramsNode;
                if ((paramsNode = node.get("params")) != null) {
                    List<String> params = objectMapper.readValue(paramsNode.toString(), List.class);
                    return new RedirectCustomData(service, params);
                } else {
                    return new RedirectCustomData(service);
                }
            } else if ("cd-sequence".equals(classTagNode.asText())) {
                // The nested object is turned back into text and bound by a new default mapper,
                // not by the parser's own codec. Settings on the calling mapper do not apply here.
                String sequenceStr = node.get("screenSequence").toString();
                ScreenSequence screenSequence = objectMapper.readValue(sequenceStr, ScreenSequence.class);
                return new SequenceCustomData(screenSequence);
            }
        }
        // An unknown tag value gives null instead of an exception.
        return null;
    }
}
