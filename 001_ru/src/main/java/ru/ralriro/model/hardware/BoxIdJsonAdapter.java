/*
 * Gson adapter that reads and writes a BoxId as one colon-separated string of device class, device
 * number and box number, in that order.
 */
package ru.ralriro.model.hardware;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class BoxIdJsonAdapter implements JsonDeserializer<BoxId>, JsonSerializer<BoxId> {

    @Override
    public BoxId deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
        String boxIdText = json.getAsString();
        // Each part must be one or two decimal digits. So "3:0:12" becomes BoxId(3, 0, 12), while
        // "3:0", "100:0:1" and "-1:0:0" are rejected with JsonParseException.
        if (!boxIdText.matches("\\d{1,2}:\\d{1,2}:\\d{1,2}")) {
            throw new JsonParseException("Wrong string format: " + boxIdText);
        } else {
            String[] parts = boxIdText.split(":");
            return new BoxId(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
    }

    @Override
    public JsonElement serialize(BoxId id, Type type, JsonSerializationContext ctx) {
        // Written with plain %d, so only values from 0 to 99 produce text the reader above accepts
        // back.
        return new JsonPrimitive(String.format("%d:%d:%d", id.getDeviceClass(), id.getDeviceNumber(), id.getBoxNumber()));
    }
}
