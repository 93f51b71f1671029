/*
 * Abstract root for concrete hoppers: a Hopper, through HopperBase, that is also Runnable.
 */
package ru.torteza.hardware.device.hopper;

public abstract class BaseHopper extends HopperBase implements Runnable {
}
