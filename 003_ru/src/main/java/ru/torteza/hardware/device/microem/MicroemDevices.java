/*
 * Declares an empty final class with no fields, methods or constructors of its own.
 */
package ru.torteza.hardware.device.microem;

public final class MicroemDevices {}
