/*
 * Declares an empty final utility class with no members.
 */
package ru.torteza.hdw.util;

public final class HdwUtils {

}
