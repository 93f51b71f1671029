/*
 * Talks to a fiscal register over a serial port using framed request and reply messages. execute
 * has formMessage build a frame: STX, the four-character password, a rolling sequence byte, the
 * command as two hex characters, fields each led by a separator, and a checksum. It flushes the
 * port, sends the frame with writeData, and waits in readData for a reply whose checksum and
 * echoed sequence byte match, then splits that reply into fields. attempts bounds retries for both
 * writing and reading, and each step sets its own port timeout before using the port.
 */
package ru.torteza.hardware.device.print.kkm.iskra;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class IskraConnection {
  private static final byte STX = 0x02; // Начало сообщения
  private static final byte ETX = 0x03; // Конец сообщения
  private static final byte ACK = 0x06; // Подтверждение получения сообщения без ошибок
  private static final byte CAN = 0x18; // Сброс
  private static final byte NAK = 0x15; // Повторить передачу
  private static final byte SPL = 0x1c; // Разделитель поля

  /**
   * Upper bound on bytes read between STX and ETX of a reply; reaching it ends the current attempt
   * with an error.
   */
  private static final int MAX_LEN = 512;
  private static final int DEFAULT_TIMEOUT = 800;

  private final SerialPort port;
  /**
   * Sequence byte placed at index 5 of each request and expected back at index 1 of the reply; it
   * is advanced before each use.
   */
  private byte nextByte = 33;
  private int attempts = 5;
  private SimpleDateFormat date;
  private SimpleDateFormat time;
  private Logger log;
  private boolean debugIO;
  private String password;

  public IskraConnection(SerialPort port, String password) {
    this.port = port;
    if (password != null && !password.isEmpty() && !password.matches("[a-zA-Z0-9]{4}"))
      throw new IllegalArgumentException("Пароль должен состоять из 4 символов. Допустимые символы a..z, A..Z, 0-9. Передано:" + password + ".");
    // Both the default and any accepted password are four bytes, which keeps the sequence byte at
    // index 5 of the frame, where readData looks for it.
    this.password = password == null || password.isEmpty() ? "AERF" : password;
    date = new SimpleDateFormat("ddMMyy");
    time = new SimpleDateFormat("HHmm");
    log = Logger.getLogger("print");
    // With additivity off, messages logged here are not passed on to the appenders of parent
    // loggers.
    log.setAdditivity(false);
  }

  public void setAttempts(int attempts) {
    // An out-of-range value throws and leaves the previous count in place.
    if (attempts >= 1 && attempts <= 20) this.attempts = attempts;
    else throw new IllegalArgumentException("Количество попыток должно быть в промежутке от 1 до 20");
  }

  public void setDebugIO(boolean debugIO) {
    this.debugIO = debugIO;
  }

  /**
   * Returns the byte runs between consecutive SPL bytes of the reply, dropping the header before
   * the first separator and the ETX and checksum after the last. Example: STX, seq, '0', '0', SPL,
   * 'A', 'B', SPL, ETX and four checksum bytes give one field "AB".
   */
  public synchronized List<byte[]> execute(int cmd, List<byte[]> fields, boolean addTimeStamp, Integer readTimeout) throws IOException {
    IOException ex = null;
    byte[] message = formMessage((byte) (cmd & 0xFF), fields, addTimeStamp);
    debugIO(">>message", message);
    port.flush(Flush.RxTx);
    writeData(message);
    // A null timeout falls back to DEFAULT_TIMEOUT.
    List<Byte> data = readData(message, readTimeout != null ? readTimeout : DEFAULT_TIMEOUT);
    List<byte[]> result = new LinkedList<byte[]>();
    int lastIndex = -1;
    for (int i = 0; i < data.size(); i++) {
      if (data.get(i) == SPL) {
        if (lastIndex > 0)
          result.add(ByteUtils.convert(data.subList(lastIndex + 1, i)));
        lastIndex = i;
      }
    }
    return result;
  }

  private void writeData(byte[] data) throws IOException {
    IOException ex = null;
    // readData calls this between its own reads, so readData sets its read timeout again at the
    // start of each attempt.
    port.setTimeout(500);
    for (int i = 0; i < attempts; i++) {
      try {
        port.write(data);
        return;
      } catch (IOException _ex) {
        ex = _ex;
      }
    }
    throw new IOException("Не удалось записать команду в порт за " + attempts + " попыток", ex);
  }

  /**
   * Each loop pass is one attempt: find STX, read up to ETX, take four checksum bytes, then
   * validate. A bad checksum asks the device to resend with NAK, while a short reply, a foreign
   * sequence byte or a checksum rejection resends the request; each of these uses up an attempt.
   */
  private List<Byte> readData(byte[] data, int timeout) throws IOException {
    IOException ex = null;
    for (int i = 0; i < attempts; i++) {
      try {
        port.setTimeout(timeout);
        int cnt = 0;
        for (; ; ) {
          try {
            if (port.readByte() == STX) break;
          } catch (IOException _ex) {
            // On a read timeout the device is polled; if it reports busy, NAK is sent and the
            // search goes on, otherwise the timeout ends this attempt.
            if (commandExec()) {
              log.info("Команда выполняется. Ждем...");
              port.write(NAK);
            } else {
              log.info("Нет ответа от ккм. Сбой");
              throw _ex;
            }
          }
          // Timeouts and non-STX bytes are counted alike, so the search gives up after ten reads.
          if (++cnt == 10)
            throw new IOException("Начало сообшения не найдено в потоке из " + cnt + " байт");
        }
        List<Byte> answer = new LinkedList<Byte>();
        answer.add(STX);
        cnt = 0;
        for (; ; ) {
          int rb = port.readByte();
          if (rb == ETX) break;
          answer.add((byte) (rb & 0xFF));
          cnt++;
          if (cnt == MAX_LEN)
            throw new IOException("Конец сообшения не найден в потоке из " + cnt + " байт");
        }
        answer.add(ETX);
        ByteUtils.add(answer, port.read(4));
        debugIO("rawout>>", answer);
        if (!checkCrc(answer)) {
          log.info("Неверное значение CRC");
          port.write(NAK);
          continue;
        }
        // Nine bytes is STX, ETX and four checksum bytes plus three more, which the sequence-byte
        // and status checks below need.
        if (answer.size() < 9) {
          log.info("Слишком короткий ответ");
          writeData(data);
          continue;
        }
        // data[5] is the request's sequence byte and answer.get(1) the reply's; a mismatch means
        // the reply belongs to another request.
        if (data[5] != answer.get(1)) {
          log.info("Отличительный байт не совпадает");
          // A short timeout with a large read drains stale input before the request is resent.
          port.setTimeout(5);
	        port.read(1024);
          writeData(data);
          continue;
        }
        // A reply of 0x20 followed by two '0' characters is treated as the device rejecting the
        // request's checksum.
        if (answer.get(1) == 0x20 && answer.get(2) == 0x30 && answer.get(3) == 0x30) {
          log.info("Контрольная сумма записанных данных неверна. Посылаю повторно");
          writeData(data);
          continue;
        }
        return answer;
      } catch (IOException _ex) {
        ex = _ex;
      }
    }
    throw new IOException("Не удалось прочитать ответ за " + attempts + " попыток", ex);
  }

  /**
   * Reads hex byte pairs in reverse order: "3412" becomes "1234", which is 4660. At most ten
   * characters, so at most five bytes; empty or non-hex text makes Long.parseLong throw
   * NumberFormatException.
   */
  public long parceHexField(String str) {
    if (str == null) throw new IllegalArgumentException("Строка не задана");
    if (str.length() > 10) throw new IllegalArgumentException("Длина строки должна быть не более 10 байт");
    if (str.length() % 2 == 1) throw new IllegalArgumentException("Длина строки должна быть четным числом");
    StringBuilder sb = new StringBuilder();
    for (int i = str.length(); i > 0; i -= 2) {
      sb.append(str.substring(i - 2, i));
    }
    return Long.parseLong(sb.toString(), 16);
  }

  /**
   * Unlike parceHexField, this keeps the pairs in written order: "FF01" gives bytes -1 and 1.
   */
  public byte[] getBytesFromHexField(String str) {
    if (str == null) throw new IllegalArgumentException("Строка не задана");
    if (str.length() > 10) throw new IllegalArgumentException("Длина строки должна быть не более 10 байт");
    if (str.length() % 2 == 1) throw new IllegalArgumentException("Длина строки должна быть четным числом");
    List<Byte> bytes = new LinkedList<Byte>();
    for (int i = 0; i < str.length(); i += 2) {
      // values 0x80..0xFF do not fit Byte.parseByte, parse as int and narrow
      bytes.add((byte) Integer.parseInt(str.substring(i, i + 2), 16));
    }
    return ByteUtils.convert(bytes);
  }

  /**
   * Sends 0x10 0x30 and reads one status byte; only when bits 1 and 4 are set and bits 0 and 7 are
   * clear does bit 3 decide the result. Example: 0x1A gives true, 0x12 false, 0x13 false.
   */
  private boolean commandExec() throws IOException {
    port.write((byte) 0x10, (byte) 0x30);
    int res = port.readByte();
    if ((res & 0x93) == 18) return (res & 8) > 0;
    else return false;
  }

  private void addCrc(List<Byte> data) {
    // Sums every byte from STX through ETX; the short wraps modulo 65536, and getHexField's bytes
    // for that sum are appended as the checksum.
    short bcc = 0;
    for (Byte b : data) {
      bcc += b & 0xFF;
    }
    ByteUtils.add(data, IskraFieldFormatter.getHexField(bcc));
  }

  /**
   * Recomputes the same sum over all but the last four bytes and compares those four with the
   * first four bytes getHexField yields for it.
   */
  private boolean checkCrc(List<Byte> data) {
    short bcc = 0;
    for (int i = 0; i < data.size() - 4; i++) {
      bcc += data.get(i) & 0xFF;
    }
    byte[] bcc2 = IskraFieldFormatter.getHexField(bcc);
    int l = data.size();
    return data.get(l - 4) == bcc2[0] && data.get(l - 3) == bcc2[1] && data.get(l - 2) == bcc2[2] && data.get(l - 1) == bcc2[3];
  }

  private void debugIO(String name, byte[] message) {
    if (debugIO) {
      log.info("========================");
      log.info(name);
      for (int i = 0; i < message.length; i++) {
        // One line per byte: its index, its unsigned decimal value, the byte as a character and
        // its hex form.
        log.info(String.format("%02d   %02d   %c  0x%02x", i, message[i] & 0xFF, message[i] & 0xFF, message[i] & 0xFF));
      }
    }
  }

  private void debugIO(String name, List<Byte> message) {
    if (debugIO) {
      log.info("========================");
      log.info(name);
      for (int i = 0; i < message.size(); i++) {
        log.info(String.format("%02d   %02d   %c  0x%02x", i, message.get(i) & 0xFF, message.get(i) & 0xFF, message.get(i) & 0xFF));
      }
    }
  }

  /**
   * Values run from 34 up to 251 and then wrap: after 250 comes 251, and the next call gives 32.
   * The & 0xFF keeps the comparison unsigned once the byte goes negative.
   */
  private byte getRandomByte() {
    if ((nextByte & 0xFF) > 250) nextByte = 32;
    else nextByte++;
    return nextByte;
  }

  private byte[] formMessage(byte cmd, List<byte[]> fields, boolean addTimeStamp) {
    List<Byte> bytes = new LinkedList<Byte>();
    bytes.add(STX);
    ByteUtils.add(bytes, password.getBytes());
    bytes.add(getRandomByte());
    // String.format prints a negative Byte as its unsigned value under %X, so command 0xA0 becomes
    // "A0".
    ByteUtils.add(bytes, String.format("%02X", cmd).getBytes());
    if (addTimeStamp) {
      // Date and time come from one Date, so both fields describe the same moment.
      Date d = new Date();
      bytes.add(SPL);
      ByteUtils.add(bytes, date.format(d).getBytes());
      bytes.add(SPL);
      ByteUtils.add(bytes, time.format(d).getBytes());
    }
    if (fields != null) {
      for (byte[] field : fields) {
        bytes.add(SPL);
        ByteUtils.add(bytes, field);
      }
    }
    // A separator follows the last field too, so each frame ends SPL, ETX before the checksum.
    bytes.add(SPL);
    bytes.add(ETX);
    addCrc(bytes);
    return ByteUtils.convert(bytes);
  }

}
