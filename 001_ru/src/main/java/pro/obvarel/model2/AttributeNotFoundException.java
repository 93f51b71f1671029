/*
 * A checked exception that carries only a message and no cause.
 */
package pro.obvarel.model2;

public class AttributeNotFoundException extends Exception {

    public AttributeNotFoundException(String message) {
        super(message);
    }
}
