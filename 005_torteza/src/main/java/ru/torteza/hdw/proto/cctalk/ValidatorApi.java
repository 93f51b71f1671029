/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package ru.torteza.hdw.proto.cctalk;

public class ValidatorApi {
}
