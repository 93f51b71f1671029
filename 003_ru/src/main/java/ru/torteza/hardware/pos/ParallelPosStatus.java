/*
 * Derives a POS status from the parallel port's signal lines instead of sending the printer a
 * query.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.io.parallel.ParallelPort;

public final class ParallelPosStatus implements PosStatusProvider {
    private final ParallelPort port;

    public ParallelPosStatus(ParallelPort port) {
        if (port == null)
            throw new NullPointerException("ParallelPort is null");
        this.port = port;
    }

    @Override
    public final PosStatus getStatus() throws IOException {
        // The code is 0 when ready and -7 when the printer is deselected or reports an error; that
        // case is checked before paper-out, so 1 means paper-out alone.
        int status = 0;
        if (!port.isSelected() || port.isError()) {
            status = -7;
        } else if (port.isPaperOut()) {
            status = 1;
        }
        return new PosStatus(status, 0);
    }
}
