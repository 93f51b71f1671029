/*
 * Reads status in two steps over a bidirectional port with a 1000 ms timeout. The first reply
 * decides online and fault state, and the second sets paper-near-end.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public class Swecoin2000Api_bd extends Swecoin2000Api<BidirectionPort>
{

  public Swecoin2000Api_bd(BidirectionPort bidirectionPort)
  {
    super(bidirectionPort);
  }

 @Override
  public PrinterStatus getStatus() throws IOException
  {
    PrinterStatus result = new PrinterStatus();

    port.setTimeout(1000);
    port.write((byte)0x1b, (byte)0x05, (byte)1);
    int res = port.readByte();

    log.debug(""+res);

    // A 0x15 reply means offline and is followed by a second byte: 0x03 marks paper end, and
    // anything else marks an error. A first reply other than 0x15 or 0x06 throws.
    if (res == 0x15){
      result.setOnline(false);
      res = port.readByte();
      log.debug(""+res);
      if (res == 0x03){
        result.setPaperEnd(true);
      } else {
        result.setError(true);
      }
    } else if (res != 0x06){
      throw new IOException("Неверный ответ на запрос статуса");
    }

    port.write((byte) 0x1b, (byte) 0x05, (byte) 0x02);
    res = port.readByte();

    log.debug(""+res);

    // Any positive reply byte means paper near end, and zero leaves the flag false.
    result.setPaperNearEnd(res>0);
    
    return result;

  }


}
