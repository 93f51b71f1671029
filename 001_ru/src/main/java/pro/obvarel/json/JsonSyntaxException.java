package pro.obvarel.json;

/**
 * Text that is no JSON, or JSON that does not fit the requested class.
 */
public class JsonSyntaxException extends Exception {

    public JsonSyntaxException(String message) {
        super(message);
    }

    public JsonSyntaxException(Throwable cause) {
        super(cause);
    }
}
