/*
 * A final class with no members, so it offers nothing to call.
 */
package ru.torteza.hardware.device.print.image;

public final class PrnImageUtil {

}
