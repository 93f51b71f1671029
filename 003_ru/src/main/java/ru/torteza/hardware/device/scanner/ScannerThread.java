/*
 * Base for scanners whose reading loop runs as a Runnable on its own thread.
 */
package ru.torteza.hardware.device.scanner;

public abstract class ScannerThread extends ScannerBase implements Runnable {

}
