/*
 * Builds status for a parallel-port printer from the port's lines alone: selected maps to online,
 * error to error, and paper-out to paper end. The status is logged at info level before it is
 * returned.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.parallel.ParallelPort;

public final class SwecoinParallelPrinter
    extends SwecoinPrinterBase<ParallelPort> {

  public SwecoinParallelPrinter(ParallelPort parallelPort) {
    super(parallelPort);
  }

  @Override
  public final PrinterStatus getStatus() throws IOException {
    PrinterStatus status = new PrinterStatus();
    status.setOnline(port.isSelected());
    status.setError(port.isError());
    status.setPaperEnd(port.isPaperOut());
    log.info("{}", status);
    return status;
  }

}
