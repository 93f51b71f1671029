package pro.obvarel.json;

import com.google.gson.GsonBuilder;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * @param pretty indented output, for files a person may read
     */
    public static JsonMapper createMapper(boolean pretty) {
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        if (pretty) builder.setPrettyPrinting();
        return new JsonMapper(builder.create());
    }
}
