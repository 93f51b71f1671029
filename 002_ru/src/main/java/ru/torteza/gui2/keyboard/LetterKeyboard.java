/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package ru.torteza.gui2.keyboard;

public class LetterKeyboard {
}
