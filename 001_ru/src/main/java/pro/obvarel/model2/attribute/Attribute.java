package pro.obvarel.model2.attribute;

import java.util.Objects;

/**
 * A value that identifies something to an outside system (a point code, an integration code).
 */
public class Attribute {

    private final String value;

    public Attribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Attribute && Objects.equals(value, ((Attribute) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "Attribute(" + value + ")";
    }
}
