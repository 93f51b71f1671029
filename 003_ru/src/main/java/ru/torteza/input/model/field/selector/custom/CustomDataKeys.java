/*
 * Holds the same tag key and tag values that the serializer writes and the deserializer compares
 * as literals.
 */
package ru.torteza.input.model.field.selector.custom;

final class CustomDataKeys {
    private static String classTagKey = "@cls";
    private static String redirectTagValue = "cd-redirect";
    private static String sequenceTagValue = "cd-sequence";
}
