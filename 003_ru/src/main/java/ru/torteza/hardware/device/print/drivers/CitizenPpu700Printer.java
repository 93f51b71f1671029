/*
 * Reads printer state as four separately requested status bytes and maps their bits onto a
 * PrinterStatus. It also fetches three identity strings, each with its own request command,
 * through one shared reply parser. getStatus sets a 1500 ms timeout and asks for bytes 1 to 4 in
 * order through readStatusByte, so each request is answered before the next is sent. The identity
 * getters set a 400 ms timeout, send their command and pass the reply to readResponseBytes,
 * falling back to the superclass value on any IOException.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public final class CitizenPpu700Printer extends BidirectionalPrinter {
  public CitizenPpu700Printer(BidirectionPort port) {
    super(port);
  }

  /**
   * Starts from a fresh PrinterStatus and only ever raises flags, so a bit seen in one byte is
   * never cleared by a later byte. Example: byte 4 = 0x1E has 0x0C set and 0x20 clear, so only
   * paper near end is raised.
   */
  @Override
  public final PrinterStatus getStatus() throws IOException {
    port.setTimeout(1500);
    PrinterStatus status = new PrinterStatus();
    List<Byte> bytes = new LinkedList<Byte>();
    //Читаем первый байт
    int val = readStatusByte((byte) 1);
    // The raw bytes are kept only for the error log written when the result is not ready.
    bytes.add((byte) val);
    log.debug("status 1=" + val);
    if ((val & 0x08) > 0) {
       status.setOnline(false);
    }
    //Читаем второй байт
    val = readStatusByte((byte) 2);
    bytes.add((byte) val);
    log.debug("status 2=" + val);
    if ((val & 0x04) > 0) {
      status.setError(true);
    }
    if ((val & 0x08) > 0) {
      status.setError(true);
    }
    if ((val & 0x40) > 0) {
      status.setError(true);
    }
    //Читаем третий байт
    val = readStatusByte((byte) 3);
    bytes.add((byte) val);
    log.debug("status 3=" + val);
    if ((val & 0x04) > 0) {
      status.setError(true);
    }
    if ((val & 0x08) > 0) {
      status.setError(true);
    }
    if ((val & 0x20) > 0) {
      status.setError(true);
    }
    if ((val & 0x40) > 0) {
      status.setError(true);
    }
    //Читаем четвертый байт
    val = readStatusByte((byte) 4);
    bytes.add((byte) val);
    log.debug("status 4=" + val);
    if ((val & 0x0C) > 0) {
      status.setPaperNearEnd(true);
    }
    if ((val & 0x20) > 0) {
      status.setPaperEnd(true);
    }
    if (!status.isReady()) {
      log.error("status bytes: " + ByteUtils2.formatList(bytes));
    }
    return status;
  }


  /**
   * Sends the 0x10 0x04 n status request and accepts the reply only if OR-ing it with 0x6C gives
   * exactly 0x7E, meaning bits 1 and 4 are set and bits 0 and 7 are clear. Example: 0x12 passes,
   * while 0x13 gives 0x7F and is retried. After three bad replies it throws with the last value,
   * and a port IOException propagates at once.
   */
  private int readStatusByte(byte number) throws IOException {
    int val = 0;
    for (int i = 0; i < 3; i++) {
      port.write(new byte[]{16, 4, number});
      val = port.readByte();
      if ((val | 0x6c) != 0x7e) {
        continue;
      }
      return val;
    }
    throw new IOException("Неверный формат ответа. Номер байта " + number + ""
        + Integer.toHexString(val));
  }

  @Override
  public final String getFirmware() {
    try {
      port.setTimeout(400);
      port.write(new byte[]{0x1d, 0x49, 0x42});
      // The reply is decoded with the platform default charset and trimmed.
      return new String(readResponseBytes()).trim();
    } catch (IOException e) {
      return super.getFirmware();
    }
  }

  @Override
  public final String getModel() {
    try {
      port.setTimeout(400);
      port.write(new byte[]{0x1d, 0x49, 0x43});
      return new String(readResponseBytes()).trim();
    } catch (IOException ex) {
      log.debug("getModel fail", ex);
      return super.getModel();
    }
  }

  @Override
  public final String getName() {
    try {
      port.setTimeout(400);
      port.write(new byte[]{0x1d, 0x49, 0x41});
      return new String(readResponseBytes()).trim();
    } catch (IOException e) {
      return super.getName();
    }
  }

  /**
   * Skips bytes until the '_' marker, then collects bytes up to a zero terminator, which is left
   * out of the result. The outer counter covers both skipped bytes and started strings: a string
   * that reaches 40 bytes without a terminator is dropped and the marker search resumes, and after
   * 10 outer passes the method throws.
   */
  private byte[] readResponseBytes() throws IOException {
    byte[] buf;
    for (int i = 0; i < 10; i++) {
      if (port.readByte() != '_') {
        continue;
      }
      //Начало строки
      List<Byte> list = new LinkedList<Byte>();
      for (int j = 0; j < 40; j++) {
        buf = port.read(1);
        if (buf[0] == 0) {
          return ByteUtils.listToBytes(list);
        } else {
          list.add(buf[0]);
        }
      }
    }
    throw new IOException("Wrong answer");
  }
}
