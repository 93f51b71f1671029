/*
 * Declares an empty final class with no fields or methods.
 */
package ru.torteza.hardware.device.hopper.support;

public final class HopperPlaceholder {
}
