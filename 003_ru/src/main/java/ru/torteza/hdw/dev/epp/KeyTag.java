/*
 * Key roles PIN, MAC and ENCRYPT; toString gives these names rather than the constant names.
 */
package ru.torteza.hdw.dev.epp;

public enum KeyTag {

    PinKey("PIN"), MacKey("MAC"), EncryptKey("ENCRYPT");
    private final String name;

    KeyTag(String value) {
        this.name = value;
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
