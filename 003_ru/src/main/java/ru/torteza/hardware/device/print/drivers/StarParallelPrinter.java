/*
 * Builds status for a parallel-port printer from the port's status lines alone, writing no bytes:
 * selected maps to online, error to error, and paper-out to paper end.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.parallel.ParallelPort;

public final class StarParallelPrinter
    extends StarPrinterBase<ParallelPort> {

  public StarParallelPrinter(ParallelPort parallelPort) {
    super(parallelPort);
  }

  @Override
  public final PrinterStatus getStatus() throws IOException {
    PrinterStatus status = new PrinterStatus();
    status.setOnline(port.isSelected());
    status.setError(port.isError());
    status.setPaperEnd(port.isPaperOut());
    return status;
  }

}
