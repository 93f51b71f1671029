package pro.obvarel.validation.json;

/**
 * An object read from JSON whose values break its rules.
 */
public class ObjectNotValidException extends Exception {

    public ObjectNotValidException(String message) {
        super(message);
    }
}
