/*
 * Bidirectional driver that decodes four status replies into a PrinterStatus and asks the printer
 * for its vendor, model and firmware strings. Each status request is resent until its reply passes
 * a bit-pattern check. Each identification request reads a framed reply through getStrAnswer. When
 * an identification exchange fails with an IOException, the superclass value is returned instead.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.BidirectionPort;

public class CitizenPpu700Api_bd extends GenericPrinterApi2_bd {
  public CitizenPpu700Api_bd(BidirectionPort bidirectionPort) {
    super(bidirectionPort);
  }

  @Override
  public PrinterStatus getStatus() throws IOException {
    port.setTimeout(1500);
    PrinterStatus status = new PrinterStatus();
    List<Byte> bts = new LinkedList<Byte>();
    int data = getLocalStatusByOne((byte) 0x01);
    bts.add((byte) data);
    log.debug("status 1=" + data);
    // In reply 1, bit 0x08 means offline. Replies 2 and 3 flag errors on the bits checked below,
    // and reply 4 maps 0x0c to near end and 0x20 to paper end.
    if ((data & 0x08) > 0) {
      status.setOnline(false);
    }
    data = getLocalStatusByOne((byte) 0x02);
    bts.add((byte) data);
    log.debug("status 2=" + data);
    if ((data & 0x04) > 0) {
      status.setError(true);
    }
    if ((data & 0x08) > 0) {
      status.setError(true);
    }
    if ((data & 0x40) > 0) {
      status.setError(true);
    }
    data = getLocalStatusByOne((byte) 0x03);
    bts.add((byte) data);
    log.debug("status 3=" + data);
    if ((data & 0x04) > 0) {
      status.setError(true);
    }
    if ((data & 0x08) > 0) {
      status.setError(true);
    }
    if ((data & 0x20) > 0) {
      status.setError(true);
    }
    if ((data & 0x40) > 0) {
      status.setError(true);
    }
    data = getLocalStatusByOne((byte) 0x04);
    bts.add((byte) data);
    log.debug("status 4=" + data);
    if ((data & 0x0c) > 0) {
      status.setPaperNearEnd(true);
    }
    if ((data & 0x20) > 0) {
      status.setPaperEnd(true);
    }
    // The raw bytes are logged only when isWork reports the printer as not working.
    if (!status.isWork()) {
      log.error("status bytes: " + ByteUtils.toString(bts));
    }
    return status;
  }

  private int getLocalStatusByOne(byte n) throws IOException {
    int res = 0;
    for (int i = 0; i < 3; i++) {
      port.write(new byte[]{0x10, 0x04, n});
      res = (int) port.readByte();
      // A valid reply has bits 0x02 and 0x10 set and bits 0x01 and 0x80 clear. For example, 0x16 |
      // 0x6c = 0x7e passes and 0x13 | 0x6c = 0x7f fails. After three bad replies an IOException
      // carries the last value.
      if ((res | 0x6c) == 0x7e) {
        return res;
      }
    }
    throw new IOException("Неверный формат ответа. Номер байта " + n + "" + Integer.toHexString(res));
  }

  @Override
  public String getVendor() {
    try {
      port.setTimeout(400);
      port.write(new byte[]{0x1d, 0x49, 0x42});
      return new String(getStrAnswer()).trim();
    } catch (IOException ignore) {
    }
    return super.getVendor();
  }

  @Override
  public String getModel() {
    try {
      port.setTimeout(400);
      port.write(new byte[]{0x1d, 0x49, 0x43});
      return new String(getStrAnswer()).trim();
    } catch (IOException ex) {
      log.debug("getModel fail", ex);
    }
    return super.getModel();
  }

  @Override
  public String getFirmware() {
    try {
      port.setTimeout(400);
      port.write(new byte[]{0x1d, 0x49, 0x41});
      return new String(getStrAnswer()).trim();
    } catch (IOException ignore) {
    }
    return super.getFirmware();
  }

  private byte[] getStrAnswer() throws IOException {
    // Skips up to 10 bytes looking for the 0x5f start byte; each header found also uses up one of
    // those 10 tries.
    for (int i = 0;; i++) {
      if (i == 10) {
        throw new IOException("Wrong answer");
      }
      if (port.readByte() == 0x5f) {
        List<Byte> res = new LinkedList<Byte>();
        for (int j = 0;; j++) {
          if (j == 40) {
            break;
          }
          byte[] b = port.read(1);
          // A zero byte ends the string and is dropped. After 40 bytes with no zero, the collected
          // bytes are discarded and the header search resumes.
          if (b[0] == 0) {
            return ru.torteza.io.util.ByteUtils.listToBytes(res);
          }
          res.add(b[0]);
        }
      }
    }
  }
}
