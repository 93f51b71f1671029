package pro.obvarel.json;

import java.time.format.DateTimeParseException;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Turns objects into JSON and back; field names come from the gson annotations of the classes.
 */
public class JsonMapper {

    private final Gson gson;

    JsonMapper(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public <T> T fromJson(String json, Class<T> type) throws JsonSyntaxException {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException | DateTimeParseException e) {
            throw new JsonSyntaxException(e);
        }
    }
}
