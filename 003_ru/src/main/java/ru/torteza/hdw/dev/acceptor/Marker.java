/*
 * Declares an empty final class with no fields or methods.
 */
package ru.torteza.hdw.dev.acceptor;

public final class Marker {

}
