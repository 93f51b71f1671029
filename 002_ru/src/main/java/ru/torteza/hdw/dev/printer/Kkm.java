/*
 * Empty final class with no fields or methods; it cannot be subclassed.
 */
package ru.torteza.hdw.dev.printer;

public final class Kkm {

}
