/*
 * Derives a PosStatus from parallel-port lines alone: not selected or an error line gives state
 * -7, otherwise paper out gives 1, else 0; flags are always 0.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.io.parallel.ParallelPort;

public class LptStateExtractor implements StateExtractor {

	private final ParallelPort port;

	public LptStateExtractor(ParallelPort port) {
		if (port == null) {
			throw new NullPointerException("ParallelPort is null");
		}
		this.port = port;
	}

	@Override
	public PosStatus getState() throws IOException {
		int state = 0;
		if (!port.isSelected() || port.isError()) {
			state = -7;
		} else {
			if (port.isPaperOut()) {
				state = 1;
			}
		}
		return new PosStatus(state, 0);
	}

}
