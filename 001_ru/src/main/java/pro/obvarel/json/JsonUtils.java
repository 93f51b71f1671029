package pro.obvarel.json;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.function.Function;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Dates and times go as ISO-8601 text (2024-05-01, 23:55, 2024-05-01T23:55); a whole number
     * read into an Object stays whole (a stored event goes out as it was made).
     *
     * @param pretty indented output, for files a person may read
     */
    public static JsonMapper createMapper(boolean pretty) {
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .registerTypeAdapter(LocalDate.class, isoText(LocalDate::parse))
                .registerTypeAdapter(LocalTime.class, isoText(LocalTime::parse))
                .registerTypeAdapter(LocalDateTime.class, isoText(LocalDateTime::parse));
        if (pretty) builder.setPrettyPrinting();
        return new JsonMapper(builder.create());
    }

    private static <T> TypeAdapter<T> isoText(Function<String, T> parse) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) out.nullValue();
                else out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return parse.apply(in.nextString());
            }
        };
    }
}
