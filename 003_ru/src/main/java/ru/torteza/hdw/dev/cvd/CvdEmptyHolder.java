/*
 * Empty final class with no fields or methods; it carries no state.
 */
package ru.torteza.hdw.dev.cvd;

public final class CvdEmptyHolder  {}
