package ru.torteza.hdw.dev.idr;

/**
 * A client identifier read by a device: a barcode or a smart card's UID.
 */
public class Identifier {

    public enum Type {Barcode, SmartCard}

    private final Type type;
    private final String value;

    public Identifier(Type type, String value) {
        if (type == null) throw new IllegalArgumentException("Type is null");
        if (value == null) throw new IllegalArgumentException("Value is null");
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Identifier{type=" + type + ", value='" + value + "'}";
    }
}
