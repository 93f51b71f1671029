/*
 * Declares an empty public class with no fields or methods.
 */
package ru.torteza.emv.provider.visa;

public class VISATags {

}
