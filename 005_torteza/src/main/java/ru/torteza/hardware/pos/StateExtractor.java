/*
 * Contract for reading a device's current state as a PosStatus.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import ru.torteza.hdw.dev.printer.pos.PosStatus;

public interface StateExtractor {
	PosStatus getState() throws IOException;
}
