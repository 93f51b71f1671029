/*
 * Sends length-prefixed command frames over a serial port and returns the raw reply. queryByte and
 * queryBytes build the payload, and sendFrame adds a length byte and a command byte. sendWithRetry
 * then flushes the port, writes the frame and reads the answer while holding the object's lock, so
 * calls from several threads cannot interleave.
 */
package ru.torteza.hardware.device.cashin.coin;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public final class SerialCommander
{
  private SerialPort port;
  private Logger logger;
  public static final byte[] HEADER = { 1, 0 };
  
  private static byte CMD_ADDRESS_BYTE = 46;
  private static byte CMD_CHECK_BYTE = 88;
  private static final int RETRY_LIMIT = 1;
  private static final int TIMEOUT_MS = 1000;
  
  public SerialCommander(SerialPort port, Logger logger)
  {
    if (port == null) {
      throw new IllegalArgumentException("Port must be not null");
    }
    if (logger == null) {
      throw new IllegalArgumentException("Logger must be not null");
    }
    this.port = port;
    this.logger = logger;
  }
  
  public final void open()
    throws IOException
  {
    this.port.open();
  }
  
  public final void close()
  {
    this.port.close();
  }
  
  public final byte queryByte(int param)
    throws IOException
  {
    // the argument is not sent; the request byte is always 10
    byte[] data = { (byte)10 };
    return sendFrame((byte)133, data, true)[0];
  }
  
  public final byte[] queryBytes(int... params)
    throws IOException
  {
    byte[] data = new byte[params.length];
    for (int i = 0; i < data.length; i++) {
      // Each int is cut to its low 8 bits, so 300 becomes 44.
      data[i] = ((byte)params[i]);
    }
    return sendFrame((byte)136, data, true);
  }
  
  private byte[] sendFrame(byte cmd, byte[] data, boolean readAnswer)
    throws IOException
  {
    // The frame layout is [payload length + 1, command, payload...], so queryBytes(5, 7) sends {3,
    // command, 5, 7}.
    byte[] frame = new byte[data.length + 2];
    frame[0] = ((byte)(data.length + 1));
    frame[1] = cmd;
    for (int i = 2; i < data.length + 2; i++) {
      frame[i] = data[(i - 2)];
    }
    // readAnswer is passed as true here, so every frame waits for a reply.
    return sendWithRetry(frame, true);
  }
  
  private synchronized byte[] sendWithRetry(byte[] data, boolean readAnswer)
    throws IOException
  {
    Exception lastException = null;
    int i = 0;
    // i starts at 0 and becomes 1 after a failure, so one attempt is made before the failure is
    // rethrown inside a new IOException.
    while (i <= 0) {
      try
      {
        // Flushing both directions first discards bytes left from an earlier exchange before this
        // frame is written.
        this.port.flush(Flush.RxTx);
        this.logger.debug("Попытка №" + i);
        this.logger.debug("Пишем в порт " + ByteUtils.bytesToHexSpaced(data));
        this.port.write(data);
        if (!readAnswer) {
          return null;
        }
        this.logger.debug("Читаем ответ");
        byte[] result = this.port.read();
        this.logger.debug("Ответ " + ByteUtils.bytesToHexSpaced(result));
        
        return result;
      }
      catch (IOException ex)
      {
        lastException = ex;
        this.logger.error(ex, ex);
        i++;
      }
    }
    this.logger.error(lastException, lastException);
    throw new IOException("Невозможно послать пакет!" + this.port + "  !", lastException);
  }
}
