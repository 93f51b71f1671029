/*
 * Empty final class, used as the result type of getResult, which BaseDispenseOperation always
 * returns as null.
 */
package ru.torteza.hdw.dev.cvd;

public final class CvdEmptyMarker  {}
