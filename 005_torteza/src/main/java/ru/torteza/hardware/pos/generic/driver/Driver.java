/*
 * Declares an empty public class with no fields or methods.
 */
package ru.torteza.hardware.pos.generic.driver;

public class Driver {
}
