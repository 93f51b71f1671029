/*
 * Three key sets: letters only, digits only, or any character.
 */
package ru.torteza.input.model.field.text;

public enum KeyboardType {
    Letter, Digital, Any
}
