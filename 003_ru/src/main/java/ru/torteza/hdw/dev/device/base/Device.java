/*
 * Empty abstract base type for devices; it declares no members and no constructor beyond the
 * default.
 */
package ru.torteza.hdw.dev.device.base;

public abstract class Device{
}
