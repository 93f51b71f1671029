/*
 * Final class with no fields, methods or constructors, so it has no behaviour.
 */
package ru.torteza.hdw.dev.printer.pos.img;

public final class ImageUtil {
}
