package pro.obvarel.validation.json;

/**
 * An object read from JSON that checks its own values (gson fills fields without constructors).
 */
public interface Validatable {

    void validate() throws ObjectNotValidException;
}
