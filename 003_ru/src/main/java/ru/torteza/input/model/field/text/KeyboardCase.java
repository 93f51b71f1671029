/*
 * Three letter-case modes: lower only, upper only, or both mixed.
 */
package ru.torteza.input.model.field.text;

public enum KeyboardCase {
    Lower, Upper, Mixed
}
