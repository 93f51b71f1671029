/*
 * Runs one command exchange with a cash register over a serial port, using a byte-stuffed STX/ETX
 * frame closed by an XOR checksum. executeCommand builds the frame once, then on each attempt
 * flushes the port, sends the frame through an ENQ/ACK handshake in sendData, and receives the
 * reply in readAnswer through the device's own ENQ/ACK handshake. The reply is cut down to its
 * body and unmasked before it is returned, and a failed attempt reopens the port. All three steps
 * share one port and its timeout setting, so the exchange method is synchronized.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public final class AtolProtocol {
  private static final byte ENQ = 0x05;
  private static final byte ACK = 0x06;
  private static final byte STX = 0x02;
  private static final byte ETX = 0x03;
  private static final byte EOT = 0x04;
  private static final byte NAK = 0x15;
  private static final byte DLE = 0x10;
  private static final int SESSION_TIMEOUT = 1500;
  private static final int STX_TIMEOUT = 2000;
  private static final int ACK_TIMEOUT = 500;
  private static final int READ_WAIT_TIMEOUT = 500;
  private static final int DEFAULT_TIMEOUT = 10000;
  private static final int BYTE_TIMEOUT = 500;
  private static final int POLL_TIMEOUT = 500;
  private static final int LONG_TIMEOUT = 1000;
  private SerialPort port;
  private Logger log;
  /**
   * Number of attempts at receiving the reply frame in readAnswer, and at sending the frame after
   * the session handshake in sendData.
   */
  private int readRetries = 5;
  /**
   * Number of full exchanges that executeCommand tries before giving up; each failed exchange
   * reopens the port.
   */
  private int writeRetries = 3;

  public AtolProtocol(SerialPort serialPort) {
    if (serialPort == null) {
      throw new IllegalArgumentException("Нуждаюсь в ком-порте");
    }
    this.port = serialPort;
    // With additivity off, these entries do not reach parent log4j appenders, so protocol traces
    // go only to the appenders of the print logger.
    log = Logger.getLogger("print");
    log.setAdditivity(false);
  }

  public byte[] executeCommand(int cmd, byte[] password, byte[] data, Integer timeout) throws IOException {
    return executeCommand(cmd, password, data, timeout, true);
  }

  // Выполняет команду: cmd - код команды, password - пароль ККМ (2 байта или пустой), data - данные команды.
  // Возвращает ответ ККМ без STX, ETX, CRC и без маскирующих DLE.
  private synchronized byte[] executeCommand(int cmd, byte[] password, byte[] data, Integer timeout, boolean readAnswer) throws IOException {
    // A 2-byte password goes before the command code, and an empty one sends only the code. A null
    // password or any other length is rejected before any I/O.
    if (password == null || (password.length != 2 && password.length != 0)) {
      throw new IllegalArgumentException("Пароль должен состоять из 2 байт");
    }
    Exception eOuter = null;
    long time = System.currentTimeMillis();
    // формируем кадр команды сразу, с маскированием DLE/ETX
    byte[] bCmd = buildFrame((byte) cmd, password, data);
    for (int i = 0; i < writeRetries; i++) {
      try {
        log.debug("Цикл обмена: " + i);

        // Flushing both directions first drops leftovers of an earlier failed exchange, so they
        // are not read as this reply.
        port.flush(Flush.RxTx);
        sendData(bCmd);
        // A null timeout means DEFAULT_TIMEOUT, 10000 ms, for the reply wait.
        byte[] answ = readAnswer(timeout == null ? DEFAULT_TIMEOUT : timeout);
        // The raw frame is STX, masked body, ETX, CRC, so copying from index 1 to length-2 keeps
        // only the masked body. For example, STX 45 10 10 ETX crc becomes 45 10 10, which then
        // unmasks to 45 10.
        answ = unmaskData(Arrays.copyOfRange(answ, 1, answ.length - 2));
        log.debug("*** Время обработки команды+ " +cmd + "(" + String.format("0x%02x", cmd) +"): " + (System.currentTimeMillis() - time) + " ms");
        return answ;
      } catch (IOException ex) {
        log.error("Ошибка при обмене: " + ex.getMessage());
        eOuter = ex;
        port.reopen();
      }
    }
    // If writeRetries is 0 or less, the loop never runs and the thrown IOException wraps null.
    throw new IOException(eOuter);
  }

  public void setReadRetries(int readRetries) {
    this.readRetries = readRetries;
  }

  public void setWriteRetries(int writeRetries) {
    this.writeRetries = writeRetries;
  }

  // Внутри данных байты DLE и ETX передаются с предшествующим DLE, чтобы ETX не был принят за конец сообщения.
  // Здесь маскирующие DLE удаляются.
  private static byte[] unmaskData(byte[] data) {
    List<Byte> result = new LinkedList<Byte>();
    // A DLE counts as an escape only when it is followed by DLE or ETX; then the following byte is
    // kept and skipped over, so DLE DLE yields one DLE. A lone DLE, or one at the very end, is
    // kept as data.
    for (int i = 0; i < data.length; i++) {
      if (data[i] == DLE && i < data.length - 1 && (data[i + 1] == DLE || data[i + 1] == ETX)) {
        result.add(data[i + 1]);
        i++;
      } else {
        result.add(data[i]);
      }
    }
    byte[] answ = new byte[result.size()];
    for (int i = 0; i < result.size(); i++) {
      answ[i] = result.get(i);
    }
    return answ;
  }

  // Читает ответ ККМ: ждет ENQ, отвечает ACK, принимает кадр STX..ETX+CRC, проверяет CRC и ждет EOT.
  private byte[] readAnswer(int timeout) throws IOException {
    Exception eOuter = null;
    log.debug("Ожидаем ENQ");
    // The caller's timeout is used both as the port read timeout and as a wall-clock budget
    // counted from timeStart. At most 20 bytes are read while looking for ENQ.
    port.setTimeout(timeout);
    int ans = 0;
    long timeStart = System.currentTimeMillis();
    for (int i = 0; i < 20; i++) {
      ans = port.readByte();
      if (ans == ENQ) {
        log.debug("<<ENQ");
        break;
      } else {
        log.debug("<< мусор=" + String.format("0x%02x", ans));
        if (System.currentTimeMillis() - timeStart > timeout) {
          break;
        }
      }
    }

    // Reaching the byte limit or the time budget without an ENQ leaves ans unequal to ENQ, which
    // fails this read.
    if (ans != ENQ) {
      throw new IOException("Ожидался ENQ, получен " + ans);
    }
    log.debug(">>ACK");
    port.write(ACK);
    // Each retry starts again by waiting for STX, including a retry after a NAK sent below.
    for (int i = 0; i < readRetries; i++) {
      try {
        port.setTimeout(STX_TIMEOUT);
        List<Byte> readBuf;
        for (int j = 0; j < 100; j++) {
          ans = port.readByte();
          if (ans == STX) {
            break;
          }
          log.debug("<< мусор=" + String.format("0x%02x", ans));
          // timeStart is not reset per retry, so garbage scanning stops once the whole read, the
          // ENQ wait included, has run past the timeout.
          if (System.currentTimeMillis() - timeStart > timeout) {
            break;
          }
        }
        if (ans != STX) {
          throw new IOException("Ожидался STX, получен " + ans);
        }
        readBuf = new LinkedList<Byte>();
        // STX уже прочитан, добавляем его в начало кадра
        readBuf.add(STX);
        boolean flagPrevDLE = false;
        // читаем до ETX, не замаскированного DLE
        for (int j = 0; j < 100; j++) {
          // flagPrevDLE marks that the previous byte was an escaping DLE, so the byte after it is
          // data even if it is ETX: DLE ETX continues, while DLE DLE ETX ends at that ETX. At most
          // 100 bytes are read here, and the next byte is then taken as the CRC either way.
          byte[] tmpBuf = port.read(1);
          readBuf.add(tmpBuf[0]);
          if (tmpBuf[0] == ETX && !flagPrevDLE) {
            break;
          }
          if (flagPrevDLE) {
            flagPrevDLE = false;
          } else if (tmpBuf[0] == DLE) {
            flagPrevDLE = true;
          }
        }
        // байт CRC
        byte[] tmpBuf = port.read(1);
        readBuf.add(tmpBuf[0]);
        log.debug("<<" + ByteUtils2.listToHex(readBuf));
        byte[] answOld = new byte[readBuf.size()];
        for (int j = 0; j < readBuf.size(); j++) {
          answOld[j] = readBuf.get(j);
        }

        // A frame needs at least STX, one more byte and the CRC; a shorter one is refused with
        // NAK.
        if (answOld.length < 3) {
          port.write(NAK);
          throw new IOException("Слишком короткий ответ: " + answOld.length);
        }
        // The checksum is checked over the still-masked bytes, which matches buildFrame, since
        // buildFrame also computes it after stuffing.
        if (answOld[answOld.length - 1] != computeCrc(answOld)) {
          port.write(NAK);
          throw new IOException("Контрольная сумма неверна");
        }
        port.write(ACK);
        log.debug("Получаем EOT(0x04)");
        tmpBuf = port.read(1);
        // A byte other than EOT is only logged, because the frame has already been acknowledged
        // and is returned.
        if (tmpBuf[0] != EOT) {
          log.debug("<<" + String.format("0x%02x", tmpBuf[0]));
        } else {
          log.debug("<<EOT, обмен успешно завершен");
        }

        // The frame is returned with STX, ETX and CRC still attached, and executeCommand strips
        // and unmasks them.
        return answOld;
      } catch (IOException ex) {
        eOuter = ex;
        log.debug("Ошибка при обмене данными[чтение ответа], попытка " + i, ex);
      }
    }
    throw new IOException("Результат выполнения команды не прочитан за " + readRetries + " попыток, завершаю сеанс", eOuter);
  }

  // Отправляет кадр в ККМ: ENQ, ожидание ACK, затем данные и ожидание ACK; в конце всегда EOT.
  private void sendData(byte[] data) throws IOException {
    Exception eOuter = null;
    try {
      boolean flagReady = false;
      long timeStart = System.currentTimeMillis();
      // SESSION_TIMEOUT bounds the wait for the device's reply to each ENQ.
      port.setTimeout(SESSION_TIMEOUT);
      // Пытаемся запустить сессию до 30 раз
      for (int i = 0; i < 30; i++) {
        try {
          // Each ENQ attempt starts from empty buffers, so a stale byte is not taken as the reply.
          port.flush(Flush.RxTx);
          log.debug("Начало сеанса обмена. Записываю ENQ");

          port.write(ENQ);
          log.debug(">>ENQ");
          // ответ ККМ
          int answNearKKM;
          answNearKKM = port.readByte();

          // Only ACK opens the session. ENQ, NAK or any other byte is thrown as an IOException and
          // handled by the catch below, the same way as a read failure.
          if (answNearKKM == ENQ) {
            log.debug("<<ENQ");
            throw new IOException("Ожидался ACK, получен ENQ");
          } else if (answNearKKM == NAK) {
            log.debug("<<NAK");
            throw new IOException("Ожидался ACK, получен NAK");
          } else if (answNearKKM != ACK) {
            log.debug("<<" + String.format("0x%02x", answNearKKM));
            throw new IOException("Ожидался ACK, получен " + answNearKKM);
          } else {
            log.debug("<<ASC");
            flagReady = true;
            break;
          }
        } catch (IOException ex) {

          // Pending input is drained in chunks until none is left, so stray bytes cannot answer
          // the next ENQ.
          while(port.avaliable() > 0) {
            int bytesInInBuff = port.avaliable();
            log.info("Вычитываю мусор: " + bytesInInBuff + " байт");
            port.read(bytesInInBuff);
          }

          eOuter = ex;
          log.error("Ошибка при обмене данными [готовность к приему] " + ex.getMessage());
          // Besides the limit of 30 attempts, ENQ retries stop once more than 3000 ms (6 × 500)
          // have passed since the first ENQ.
          if (System.currentTimeMillis() - timeStart > READ_WAIT_TIMEOUT*6) {
            log.info("Слишком долгий ответ");
            break;
          }
        }
      }
      if (!flagReady) {
        log.error("Команда опроса готовности не передана за " + readRetries + " попыток, завершаю сеанс");
        throw new IOException("Команда опроса готовности  не передана за " + readRetries + " попыток, завершаю сеанс", eOuter);
      }
      flagReady = false;
      // The whole frame is rewritten on each of readRetries attempts, until the device answers ACK
      // within POLL_TIMEOUT, 500 ms.
      for (int i = 0; i < readRetries; i++) {
        try {
          port.setTimeout(SESSION_TIMEOUT);
          log.debug(">>" + ByteUtils2.arrayToHex(data));
          port.write(data);

          // Проверяем, приняла ли ККМ переданные данные
          port.setTimeout(POLL_TIMEOUT);
          int tmpBuf;
          tmpBuf = port.readByte();
          if (tmpBuf == ENQ) {
            log.debug("<<ENQ");
            throw new IOException("Ожидался ACK, получен ENQ");
          }
          if (tmpBuf == NAK) {
            log.debug("<<NAK");
            throw new IOException("Ожидался ACK, получен NAK");
          }
          if (tmpBuf != ACK) {
            log.debug("<<" + String.format("0x%02x", tmpBuf));
            throw new IOException("Ожидался ACK, получен " + tmpBuf);
          }
          log.debug("<<ASK");
          flagReady = true;
          break;
        } catch (IOException ex) {
          eOuter = ex;
          log.error("Ошибка при обмене данными[запись команды]", ex);
        }
      }
      if (!flagReady) {
        log.error("Передача данных не завершена за " + readRetries + " попыток, завершаю сеанс");
        throw new IOException("Передача данных не завершена за " + readRetries + " попыток, завершаю сеанс", eOuter);
      }
    } finally {
      // EOT is written whether the session succeeded or failed, which closes it on the device
      // side. A failure here is only logged, so it does not replace an exception already in
      // flight.
      try {
        log.debug(">>EOT");
        port.write(new byte[]{EOT});
      } catch (IOException ex) {
        log.error("Ошибка при записи команды EOT", ex);
      }
    }
  }

  /**
   * Lays out the password (if any), the command code and the data, stuffs every DLE and ETX with a
   * leading DLE, then wraps the result as STX, body, ETX, CRC. For example, an empty password,
   * command 0x45 and no data give STX 45 ETX plus a CRC of 0x45 ^ 0x03 = 0x46.
   */
  private byte[] buildFrame(byte cmd, byte[] password, byte[] data) {
    byte[] answ = new byte[1 + password.length + (data == null ? 0 : data.length)];
    if (password.length > 0) {
      answ[0] = password[0];
      answ[1] = password[1];
    }
    answ[password.length] = cmd;
    if (data != null) {
      System.arraycopy(data, 0, answ, password.length + 1, data.length);
    }
    List<Byte> mustBeSent = new LinkedList<Byte>();
    for (byte aAnsw : answ) {
      if (aAnsw == DLE || aAnsw == ETX) {
        mustBeSent.add(DLE);
        mustBeSent.add(aAnsw);
      } else {
        mustBeSent.add(aAnsw);
      }
    }
    // The three extra slots hold STX, ETX and the CRC.
    byte[] tmp = new byte[mustBeSent.size() + 3];
    tmp[0] = STX;
    for (int i = 0; i < mustBeSent.size(); i++) {
      tmp[i + 1] = mustBeSent.get(i);
    }
    tmp[tmp.length - 2] = ETX;
    tmp[tmp.length - 1] = computeCrc(tmp);
    return tmp;
  }

  /**
   * XORs every byte after the first and before the last, that is, from after STX up to and
   * including ETX, leaving out the CRC slot. The same call therefore fills the last byte in
   * buildFrame and checks it in readAnswer, and an array shorter than 2 bytes is rejected.
   */
  private static byte computeCrc(byte[] data) {
    if (data.length < 2) {
      throw new IllegalArgumentException("Неверные данные для формирования CRC");
    }
    byte result = 0;
    for (int i = 1; i < data.length - 1; i++) {
      result ^= data[i];
    }
    return result;
  }

  private static void logHex(String prefix, byte[] data) {
    if (data == null || data.length == 0) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    if (prefix != null && !prefix.isEmpty()) {
      sb.append(prefix).append(": ");
    }
    for (byte b : data) {
      sb.append(String.format("0x%02x ", b));
    }
  }
}
