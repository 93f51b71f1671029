/*
 * Queries a printer on a two-way port in two steps under a one-second timeout. Bytes 27, 5, 1
 * return a readiness reply, and 27, 5, 2 return a byte that sets paper near end.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public final class SwecoinBidirectionalPrinter
    extends SwecoinPrinterBase<BidirectionPort> {

  public SwecoinBidirectionalPrinter(BidirectionPort bidirectionPort) {
    super(bidirectionPort);
  }

  @Override
  public final PrinterStatus getStatus()
      throws IOException {
    PrinterStatus result = new PrinterStatus();
    port.setTimeout(1000);//1s

    //послали запрос принтеру
    port.write((byte)27, (byte)5, (byte)1);

    //считали ответ на запрос
    int res = port.readByte();
    log.debug("" + res);

    // A reply of 6 leaves the flags unchanged. A reply of 21 marks the printer offline and reads a
    // second byte, where 3 means paper end and any other value means an error. Any other first
    // byte throws IOException before the second query is sent.
    switch (res) {

      case 21:
        result.setOnline(false);
        //принтер не готов
        //считали еще байт
        res = port.readByte();
        log.debug("" + res);
        switch (res) {
          case 3:
            result.setPaperEnd(true);
            break;
          case 2:
          default:
            result.setError(true);
            break;
        }
        break;
      case 6:
        break;
      default:
        throw new IOException("Неверный ответ на запрос статуса");
    }
    port.write((byte)27, (byte)05, (byte)2);
    res = port.readByte();
    log.debug("" + res);
    // Any positive reply, for example 1, sets paper near end; zero or less leaves it false.
    result.setPaperNearEnd(res > 0);
    return result;
  }

}
