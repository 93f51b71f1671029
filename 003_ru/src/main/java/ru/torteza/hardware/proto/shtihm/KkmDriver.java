package ru.torteza.hardware.proto.shtihm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.TextUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ArrayConcat;

/**
 * Драйвер для работы через протокол Штрих-М
 */
public final class KkmDriver implements SerialDevice {

  private SerialPort port;
  /**
   * Keyed by the preferred flag of detectType. true holds 4800/9600 and false the remaining
   * speeds. getSerialParams lists true first.
   */
  private Map<Boolean, SerialParams[]> portParams;
  private ShtrihCommandSender channel;
  private byte[] operatorPassword;
  private byte[] adminPassword;
  private Logger log;
  /**
   * Model-dependent values stay null until loadModelInfo gets a successful device info answer.
   */
  private Boolean legacyModel;
  private List<Integer> legacyModelIds;
  private Integer lineLength;
  private Map<Integer, Integer> lineLengthByModel;

  /**
   * Конструктор
   *
   * @param port Порт для соединения с устройством
   */
  public KkmDriver(SerialPort port) {
    // A null port is rejected before any field is set.
    if (port != null) {
      this.port = port;
      channel = new ShtrihCommandSender(port);
    } else {
      throw new IllegalArgumentException("Нуждаюсь в SerialPort");
    }

    portParams = new HashMap<Boolean, SerialParams[]>();
    portParams.put(true, new SerialParams[]{
      new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
      new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
    });
    portParams.put(false, new SerialParams[]{
      new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
      new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
      new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
      new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
      new SerialParams(2400, DataBits.Eight, StopBits.One, Parity.None)
    });

    setAdminPassword(30);
    setOperatorPassword(30);
    legacyModelIds = new LinkedList<Integer>();
    legacyModelIds.add(0x06);
    lineLengthByModel = new HashMap<Integer, Integer>();
    lineLengthByModel.put(0x06, 32);
    lineLengthByModel.put(0x07, 40);

    log = Logger.getLogger("print");
    // With additivity off, "print" messages go only to this logger's own appenders, not to parent
    // ones.
    log.setAdditivity(false);
  }

  public final void setOperatorPassword(int password) {
    operatorPassword = passwordBytes(password);
  }

  public final void setAdminPassword(int password) {
    adminPassword = passwordBytes(password);
  }

  @Override
  public final SerialParams[] getSerialParams() {
    return ArrayConcat.concatenate(portParams.get(true), portParams.get(false));
  }

  @Override
  public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
    DeviceType result = DeviceType.YarusKkm;

    channel.setAttempts(3);
    channel.setRetryTimeout(100);

    for (SerialParams exp : portParams.get(preferred)) {
      log.info("Используем параметры: " + exp);
      try {
        //Переключить на параметры для обнаружения
        port.putParams(exp);

        //Проверка доступности устройства
        open();

        //Проверка наличия устройства
        OperationResult2<ShtrihInfo> infoRes = getDeviceInfo();
        if (infoRes.isSuccess()) {
          switch (infoRes.getData().getModel()) {
            case 4: {
              result = DeviceType.ShtrihFrkKkm;
              break;
            }
            case 243:
            case 248:
            case 249: {
              result = DeviceType.YarusKkm;
              break;
            }
            case 250:
            case 255: {
              //Эти модели не подходят, пробуем следующие параметры
              continue;
            }
            default: {
              result = DeviceType.ShtrihKkm;
            }
          }

        } else {
          return null;
        }

      } catch (IOException e) {
        continue;
      } finally {
        // Runs on every exit from the try, including continue and return, so the port is never
        // left open by detection.
        close();
      }

      return result;
    }
    throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является "
            + DeviceType.ShtrihKkm);
  }

  /**
   * Изменить время
   *
   * @param date Время
   * @return Код результата
   */
  public final int setTime6(Date date) throws IOException {
    // Uses the JVM default time zone. Hours come from the 24-hour field and are sent as hour,
    // minute, second.
    Calendar cal = new GregorianCalendar();
    cal.setTime(date);

    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    int second = cal.get(Calendar.SECOND);

    return channel.execute(0x21, adminPassword,
            new byte[]{(byte) hour, (byte) minute, (byte) second})
            .getCode();
  }

  /**
   * Изменить дату
   *
   * @param date Новая дата
   * @return Код результата операции
   */
  public final int setDate(Date date) throws IOException {
    Calendar cal = new GregorianCalendar();
    cal.setTime(date);

    int day = cal.get(Calendar.DAY_OF_MONTH);
    int month = cal.get(Calendar.MONTH);
    // Only two year digits are sent, for example 2024 → 24. Calendar months are zero-based, hence
    // the +1 below (March → 2 → 3).
    int year = cal.get(Calendar.YEAR) % 100;

    return channel.execute(0x22, adminPassword,
    new byte[]{(byte) day, (byte) (month + 1), (byte) year})
    .getCode();
  }

  /**
   * Печать отчета ЭКЛЗ
   *
   * @param fromDate    Дата начала
   * @param toDate      Дата окончания
   * @param reportType  Тип отчета
   * @return Код результата операции
   */
  private int readEklzReport(Date fromDate, Date toDate, int reportType) throws IOException {
    // Both dates are required. The payload is type, then from day/month/year, then to
    // day/month/year, each year as two digits.
    if ((fromDate == null) || (toDate == null)) {
      throw new IllegalArgumentException("Период не указан");
    }
    Calendar cal = new GregorianCalendar();
    cal.setTime(fromDate);
    int fd = cal.get(Calendar.DAY_OF_MONTH);
    int fm = cal.get(Calendar.MONTH) + 1;
    int fy = cal.get(Calendar.YEAR) % 100;
    cal.setTime(toDate);
    int td = cal.get(Calendar.DAY_OF_MONTH);
    int tm = cal.get(Calendar.MONTH) + 1;
    int ty = cal.get(Calendar.YEAR) % 100;

    log.debug("eklzReportByDateRange: " + td);
    return channel.execute(0xA2, adminPassword, new byte[]{(byte) reportType,
      (byte) fd, (byte) fm, (byte) fy,
      (byte) td, (byte) tm, (byte) ty
    }).getCode();
  }

  /**
   * Печать ФП отчета
   *
   * @param start       Дата начала
   * @param end         Дата окончания
   * @param reportType  Тип отчета
   * @param password    Пароль оператора.
   * @return Код результата операции, 1000 если пароль не задан или не числовой
   */
  public final int printFpReportByDateRange(
    Date start, Date end, int reportType, String password)
    throws IOException {

    // The password is never logged, only masked.
    log.info("FP report by range with password: ***");

    // The password is checked before the dates, so a bad password returns 1000 even when the
    // period is null.
    if ((password == null)
      || ("".equals(password))
      || !password.matches("^\\d+$")
    ) {
      return 1000;
    }

    if ((start == null) || (end == null)) {
      throw new IllegalArgumentException("Период не указан");
    }

    Calendar cal = new GregorianCalendar();
    cal.setTime(start);
    int fd = cal.get(Calendar.DAY_OF_MONTH);
    int fm = cal.get(Calendar.MONTH) + 1;
    int fy = cal.get(Calendar.YEAR) % 100;
    cal.setTime(end);
    int td = cal.get(Calendar.DAY_OF_MONTH);
    int tm = cal.get(Calendar.MONTH) + 1;
    int ty = cal.get(Calendar.YEAR) % 100;

    log.debug("fpReportByDateRange: " + td);

    // The regex admits only digits, but parseInt still throws NumberFormatException above
    // Integer.MAX_VALUE, for example "3000000000".
    byte[] pass = passwordBytes(Integer.parseInt(password));

    return channel.execute(0x66, pass, new byte[]{(byte) reportType,
      (byte) fd, (byte) fm, (byte) fy,
      (byte) td, (byte) tm, (byte) ty
    }).getCode();
  }

  /**
   * Установить фискальную дату
   *
   * @param date Новая дата
   * @return Код результата операции
   */
  public final int setFiscalDate(Date date) throws IOException {
    Calendar cal = new GregorianCalendar();
    cal.setTime(date);

    int day = cal.get(Calendar.DAY_OF_MONTH);
    int month = cal.get(Calendar.MONTH);
    int year = cal.get(Calendar.YEAR) % 100;

    return channel.execute(0x23, adminPassword,
      new byte[]{(byte) day, (byte) (month + 1), (byte) year}).getCode();
  }

  /**
   * Служебное внесение
   *
   * @param sum Сумма
   * @return Код результата операции
   */
  public final int cashIncome(int sum) throws IOException {
    byte[] request = new byte[5];

    // The sum is sent as 5 little-endian bytes with the top byte zero. For example, 150000 → F0 49
    // 02 00 00, and -1 → FF FF FF FF 00.
    request[0] = (byte) sum;
    request[1] = (byte) (sum >> 8);
    request[2] = (byte) (sum >> 16);
    request[3] = (byte) (sum >>> 24);
    request[4] = (byte) 0;

    return channel
      .execute(0x51, adminPassword, request)
      .getCode();
  }

  /**
   * Чтение текущего значения денежного счетчика
   *
   * @param num Номер счетчика (не используется)
   * @return OperationResult2 - unsigned 32 bit as int
   */
  public final OperationResult2<Integer> readCounter(int num) throws IOException {
    // Register 0xF1 is always read, whatever num is.
    CommandResult2 res = channel.execute(0x1A, adminPassword, new byte[]{(byte) 0xF1});

    OperationResult2<Integer> nresult = new OperationResult2<Integer>(res.getCode());

    if (res.getCode() == 0) {
      // Byte 0 is skipped. Bytes 1–4 are little-endian, for example 10 27 00 00 → 10000. Counts
      // above Integer.MAX_VALUE come back negative.
      byte[] b1 = res.getData();
      int result = (b1[1] & 0xFF)
        + ((b1[2] & 0xFF) << 8)
        + ((b1[3] & 0xFF) << 16)
        + ((b1[4] & 0xFF) << 24);

      nresult = new OperationResult2<Integer>(res.getCode(), result);
    }

    return nresult;
  }

  /**
   * Получить порт
   */
  public final SerialPort getPort() {
    return port;
  }

  /**
   * Тип устройства
   */
  @Override
  public final DeviceType getType() {
    return DeviceType.ShtrihKkm;
  }

  /**
   * Открыть порт
   */
  @Override
  public final void open() throws IOException {
    port.open();
  }

  /**
   * Закрыть порт
   */
  @Override
  public final void close() {
    port.close();
  }

  /**
   * Получить информацию об устройстве
   *
   * @return Данные об устройстве
   */
  public final OperationResult2<ShtrihInfo> getDeviceInfo() throws IOException {
    // This query sends no password and no data.
    CommandResult2 res = channel.execute(0xFC, null, null);

    if (res.getCode() != 0) {
      return new OperationResult2<ShtrihInfo>(res.getCode());
    }
    byte[] data = res.getData();

    //Проверка на корректность данных
    if ((data == null) || (data.length < 8)) {
      throw new IOException("Нет описания устройства");
    }

    //Преобразовать данные
    ShtrihInfo si = new ShtrihInfo();
    si.setType(data[0] & 0xff);
    si.setSubtype(data[1] & 0xff);
    si.setProto(data[2] & 0xff);
    si.setSubproto(data[3] & 0xff);
    si.setModel(data[4] & 0xff);
    si.setLang(data[5] & 0xff);
    try {
      si.setName(new String(data, 6, data.length - 6, "cp1251"));
    } catch (UnsupportedEncodingException e) {
      si.setName("n/a");
    }

    return new OperationResult2<ShtrihInfo>(res.getCode(), si);
  }

  /**
   * Получить короткий статус устройства
   *
   * @return Короткий статус
   */
  public final OperationResult2<Status> getStatus() throws IOException {
    CommandResult2 res = channel.execute(0x10, operatorPassword, null);
    Status result = new Status();

    if (res.getCode() != 0) {
      return new OperationResult2<Status>(res.getCode());
    }

    //Проверка данных
    if ((res.getData() == null) || (res.getData().length < 14)) {
      throw new IOException("Данные ответа неверны");
    }
    byte[] data = res.getData();

    //Раскодирование данных
    result.setFlags((data[1] & 0xFF) + ((data[2] << 8) & 0xFF00));
    result.setMode(data[3] & 0xFF);
    result.setSubmode(data[4] & 0xFF);
    result.setErrFm(data[8] & 0xFF);
    result.setErrEklz(data[9] & 0xFF);

    return new OperationResult2<Status>(res.getCode(), result);
  }

  /**
   * Получить длинный статус устройства
   *
   * @return Статус устройства
   */
  public final OperationResult2<LongStatus> getFirmwareInfo() throws IOException {
    CommandResult2 res = channel.execute(0x11, operatorPassword, null);

    if (res.getCode() != 0) {
      return new OperationResult2<LongStatus>(res.getCode());
    }

    //Проверка данных
    if ((res.getData() == null) || (res.getData().length < 46)) {
      throw new IOException("Данные ответа неверны");
    }
    byte[] data = res.getData();

    //Раскодирование данных
    LongStatus result = new LongStatus();
    try {
      result.setSoftwareVersionFr(
        (new String(data, 1, 1, "cp1251")) + "." + (new String(data, 2, 1, "cp1251"))
      );
    } catch (UnsupportedEncodingException e) {
      result.setSoftwareVersionFr("n/a");
    }
    result.setSoftwareBuildFr((data[3] & 0xFF) + ((data[4] & 0xFF) << 8));
    // Each of bytes 5–7 becomes a zero-padded two-digit number. For example, 5, 3, 21 gives
    // "05.03.21".
    result.setSoftwareDateBuildFr(
      String.format("%02d", (data[5] & 0xFF)) + "."
        + String.format("%02d", (data[6] & 0xFF)) + "."
        + String.format("%02d", (data[7] & 0xFF)));
    try {
      // FM version is two single cp1251 characters joined by a dot, like the FR version at bytes
      // 1–2.
      result.setSoftwareVersionFm((new String(data, 16, 1, "cp1251"))
        + "." + (new String(data, 17, 1, "cp1251")));
    } catch (UnsupportedEncodingException e) {
      result.setSoftwareVersionFm("n/a");
    }
    result.setSoftwareBuildFm((data[18] & 0xFF) + ((data[19] & 0xFF) << 8));
    result.setSoftwareDateBuildFm(
      String.format("%02d", (data[20] & 0xFF)) + "."
        + String.format("%02d", (data[21] & 0xFF)) + "."
        + String.format("%02d", (data[22] & 0xFF)));

    result.setCheckNumber((data[9] & 0xFF) + ((data[10] & 0xFF) << 8));
    try {
      Calendar cal = new GregorianCalendar();
      // Bytes are signed and unmasked here. Calendar is lenient by default, so out-of-range fields
      // roll over instead of throwing. Any Throwable leaves the date unset.
      cal.set(Calendar.YEAR, data[25] + 2000);
      cal.set(Calendar.MONTH, data[24] - 1);
      cal.set(Calendar.DAY_OF_MONTH, data[23]);
      cal.set(Calendar.HOUR_OF_DAY, data[26]);
      cal.set(Calendar.MINUTE, data[27]);
      cal.set(Calendar.SECOND, data[28]);

      result.setDate(cal.getTime());
    } catch (Throwable e) {
      //некорректная дата игнорируется
    }
    result.setNumber((data[30] & 0xFF)
      + ((data[31] & 0xFF) << 8)
      + ((data[32] & 0xFF) << 16)
      + ((data[33] & 0xFF) << 24));
    result.setAvaliableRecordsFm((data[36] & 0xFF) + ((data[37] & 0xFF) << 8));
    result.setTaxNumber(ByteUtils.readUnsignedLE(data, 40, 6));
    Status ss = new Status();
    // Short status is decoded from bytes 11–14 with the same flag masking as in getStatus.
    ss.setFlags((data[11] & 0xFF) + ((data[12] << 8) & 0xFF00));
    ss.setMode(data[13] & 0xFF);
    ss.setSubmode(data[14] & 0xFF);

    result.setShortStatus(ss);

    return new OperationResult2<LongStatus>(res.getCode(), result);
  }

  /**
   * Распечатать дневной отчет
   *
   * @return Код результата команды
   */
  public final int printDayReport() throws IOException {
    return channel.executeWithTimeouts(0x40, adminPassword, null, 2000, 10000).getCode();
  }

  /**
   * Распечатать дневной отчет в память
   *
   * @return Код результата операции
   */
  public final int printDayReportToMemory() throws IOException {
    return channel.executeWithTimeouts(0x41, adminPassword, null, 2000, 10000).getCode();
  }

  /**
   * Распечатать Z-отчет в память.
   * Таймаут ответа берется из настройки kkm.zreport.to.memory.answer.timeout (секунды)
   *
   * @return Код результата операции
   * @throws IOException
   */
  public final int printZReportToMemory() throws IOException {
    AppDefaults appDefaults = AppDefaults.getInstance();
    int timout = appDefaults.getIntegerValue(
      "kkm.zreport.to.memory.answer.timeout", 10);
    return channel
      .executeWithTimeouts(0xC6, adminPassword, null, 2000, timout * 1000)
      .getCode();
  }

  /**
   * Распечатать отчет ЭКЛЗ
   *
   * @return Код результата
   */
  public final int printEklzReport() throws IOException {
    return channel.executeWithTimeouts(0xC7, adminPassword, null, 2000, 10000).getCode();
  }

  /**
   * Аннулировать док-т
   *
   * @return Код результата операции
   */
  private int cancelReceipt() throws IOException {
    return channel.execute(0x13, operatorPassword, null).getCode();
  }

  /**
   * Проверить, является ли модель устройства старой.
   *
   * @return true если старая модель
   */
  private boolean isLegacyModel() throws IOException {
    if (legacyModel == null) {
      loadModelInfo();
    }
    return legacyModel;
  }

  /**
   * Отрезать чек
   *
   * @param fullCut Полная отрезка
   * @return Код результата операции
   */
  public final int cutPaper(boolean fullCut) throws IOException {
    // Full cut is sent as 0, partial cut as 1.
    byte cutType = (byte) (fullCut ? 0 : 1);
    return channel.execute(0x25, operatorPassword, new byte[]{cutType}).getCode();
  }

  /**
   * Получить длину строки для печати
   *
   * @return Длина строки
   */
  private int getLineLength() throws IOException {
    if (lineLength == null) {
      loadModelInfo();
    }
    return lineLength;
  }

  /**
   * Опрос состояния смены
   *
   * @return Код результата операции
   */
  public final int readShiftState() throws IOException {
    return channel.execute(0xE0, adminPassword, null).getCode();
  }

  /**
   * Открыть или закрыть дровер
   *
   * @param open Статус шухлядки
   * @return Код результата операции
   */
  private int setDrawer(boolean open) throws IOException {
    // Open is sent as 1, closed as 0.
    byte param = (byte) (open ? 1 : 0);
    return channel.execute(0xF0, operatorPassword, new byte[]{param}).getCode();
  }

  /**
   * Блокировка/разблокировка клавиатуры
   *
   * @param lock true - заблокировать
   * @return Код результата операции
   * @throws IOException
   */
  public final int setKeyboardLock(boolean lock) throws IOException {
    if (lock) {
      return channel.execute(0xF1, operatorPassword, new byte[]{1}).getCode();
    } else {
      //Разблокировка
      CommandResult2 res = channel.execute(0xF1, operatorPassword, new byte[]{2});
      if (res.getCode() != 0) {
        return channel.execute(0xF1, operatorPassword, new byte[]{0}).getCode();
      }
      return res.getCode();
    }
  }

  /**
   * Прокрутка чековой ленты на указанное число строк.
   *
   * @param count Количество строк
   * @return Код результата операции
   */
  public final int feedLines(int count) throws IOException {
    // The range check keeps count within one unsigned byte.
    if (count < 0 || count > 0xFF) {
      throw new IllegalArgumentException("Количество должно быть в интервале от 0 до 255");
    }
    // The first byte is fixed at 2, followed by the line count.
    return channel.execute(0x29, operatorPassword, new byte[]{(byte) 2, (byte) count}).getCode();
  }

  /**
   * Печать строки
   *
   * @param str  Строка
   * @param bold Жирный шрифт (не используется)
   * @return Код результата операции
   */
  public final int printLine(String str, boolean bold) throws IOException {

    if (str == null) {
      return 0;
    }

    // Every line is padded or cut to 40 characters, whatever the model's line length.
    String aligned = TextUtils.align(str, 40);

    // The request is sized by char count. cp1251 is single-byte, so it matches the encoded length.
    // Unmappable characters become '?'.
    byte[] request = new byte[1 + aligned.length()];
    request[0] = (byte) 2;//тип передачи - 2
    byte[] bytes = aligned.getBytes("cp1251");
    System.arraycopy(bytes, 0, request, 1, bytes.length);

    return channel.execute(0x17, operatorPassword, request).getCode();
  }

  /**
   * Печать однострочного текста с использованием шрифта
   *
   * @param l    Строка
   * @param font Номер шрифта
   * @return Код результата
   */
  private int printLineWithFont(String l, int font) throws IOException {
    if (l == null) {
      return 0;
    }

    // Font printing aligns to 60 characters. Byte 1 carries the font number.
    String aligned = TextUtils.align(l, 60);

    byte[] request = new byte[2 + aligned.length()];

    request[0] = (byte) 2;//тип передачи - 2
    request[1] = (byte) font;//номер шрифта
    byte[] bytes = aligned.getBytes("cp1251");
    System.arraycopy(bytes, 0, request, 2, bytes.length);
    return channel.execute(0x2f, operatorPassword, request).getCode();
  }

  /**
   * Открыть нефискальный документ
   *
   * @return Код результата операции
   */
  public final int printFiscalSummary() throws IOException {
    return channel.execute(0xE2, operatorPassword, null).getCode();
  }

  /**
   * Закрыть нефискальный документ
   *
   * @return Код результата операции
   */
  public final int printFiscalDetail() throws IOException {
    return channel.execute(0xE3, operatorPassword, null).getCode();
  }

  /**
   * Напечатать X отчёт
   *
   * @return Код результата операции
   */
  public final int printXReport() throws IOException {
    return channel.execute(0xB0, operatorPassword, null).getCode();
  }

  /**
   * Напечатать отчет по секциям
   *
   * @return Код результата операции
   */
  public final int printSectionReport() throws IOException {
    return channel.execute(0x88, operatorPassword, null).getCode();
  }

  /**
   * Получить номер последнего чека
   *
   * @return Номер последнего чека
   */
  public final OperationResult2<Short> getLastCheckNumber() throws IOException {
    CommandResult2 res = readFieldTable(0x98);

    if (res.getCode() == 0) {
      byte[] data = res.getData();
      // The answer must be exactly three bytes. Any other length returns the success code with no
      // data.
      if ((data == null) || (data.length != 3)) {
        return new OperationResult2<Short>(res.getCode());
      } else {
        return new OperationResult2<Short>(
          res.getCode(),
          (short) ((data[1] & 0xFF) + ((data[2] << 8) & 0xFF00) + 1));
      }
    } else {
      return new OperationResult2<Short>(res.getCode());
    }
  }

  /**
   * Прочитать данные ячейки таблицы
   *
   * @param recordNumber Номер записи (не используется, всегда читается 0x98)
   * @return Содержимое поля записи
   */
  private CommandResult2 readFieldTable(int recordNumber) throws IOException {
    return channel.execute(0x1B, operatorPassword, new byte[]{(byte) 0x98});
  }

  /**
   * Выполнить команду 0x24
   *
   * @return Код результата операции
   */
  private int executeCommand24() throws IOException {
    return channel.execute(0x24, operatorPassword, null).getCode();
  }

  /**
   * Прочитать данные конкретного поля таблицы
   *
   * @param tableId Выбранная таблица
   * @param rowId   Номер строки в таблице
   * @param fieldId Номер поля в строке
   * @return Значение прочитанного поля
   */
  private CommandResult2 readTableField(int tableId, int rowId, int fieldId)
    throws IOException {

    if ((tableId < 0) || (tableId > 255)) {
      throw new IllegalArgumentException(
        "Значение идентификатора таблицы должно быть от 0 до 255");
    }
    if ((rowId < 0) || (rowId > 65536)) {
      throw new IllegalArgumentException(
        "Значение идентификатора ряда должно быть от 0 до 65536");
    }
    if ((fieldId < 0) || (fieldId > 255)) {
      throw new IllegalArgumentException(
        "Значение идентификатора поля должно быть от 0 до 255");
    }

    byte[] param = new byte[4];
    param[0] = (byte) tableId;
    // The row goes out as two little-endian bytes, for example 300 → 2C 01. 65536 passes the check
    // and goes out as 00 00.
    param[1] = (byte) rowId;
    param[2] = (byte) (rowId >> 8);
    param[3] = (byte) fieldId;

    return channel.execute(0x1F, adminPassword, param);
  }

  /**
   * Записать значение поля таблицы
   *
   * @param idTable Выбранная таблица
   * @param idRow   Номер строки в таблице
   * @param idField Номер поля в строке
   * @param value   Значение записываемого поля (используется первый байт)
   * @return Код результата операции
   */
  public final int writeTableField(int idTable, int idRow, int idField, byte[] value)
    throws IOException {
    if ((idTable < 0) || (idTable > 255)) {
      throw new IllegalArgumentException(
        "Значение идентификатора таблицы должно быть от 0 до 255");
    }
    if ((idRow < 0) || (idRow > 65536)) {
      throw new IllegalArgumentException(
        "Значение идентификатора ряда должно быть от 0 до 65536");
    }
    if ((idField < 0) || (idField > 255)) {
      throw new IllegalArgumentException(
        "Значение идентификатора поля должно быть от 0 до 255");
    }

    byte[] param = new byte[5];
    param[0] = (byte) idTable;
    param[1] = (byte) idRow;
    param[2] = (byte) (idRow >> 8);
    param[3] = (byte) idField;
    // Only value[0] is sent. A null value throws NullPointerException, and an empty one throws
    // IndexOutOfBoundsException.
    System.arraycopy(value, 0, param, 4, 1);

    return channel.execute(0x1E, adminPassword, param).getCode();
  }

  /**
   * Записать однобайтовое значение поля таблицы
   *
   * @param idTable Выбранная таблица
   * @param idRow   Номер строки в таблице
   * @param idField Номер поля в строке
   * @param value   Значение записываемого поля
   * @return Код результата операции
   */
  public final int writeTableByte(int idTable, int idRow, int idField, int value)
    throws IOException {
    // The range check keeps the byte cast lossless.
    if ((value < 0) || (value > 255)) {
      throw new IllegalArgumentException("Значение поля должно быть от 0 до 255");
    }
    byte[] val = new byte[1];
    val[0] = (byte) value;
    return writeTableField(idTable, idRow, idField, val);
  }

  /**
   * Установить режим печати
   *
   * @param type Режим печати (не используется, всегда передается 0)
   * @return Код результата операции
   */
  public final int setPrintMode(int type) throws IOException {
    return channel.execute(0x8D, operatorPassword, new byte[]{(byte) 0}).getCode();
  }

  /**
   * Оплата чека наличными и по карте
   *
   * @param cash         Сумма наличными
   * @param cashbackcard Сумма по карте
   * @return Код результата операции
   */
  public final int payWithCash(int cash, int cashbackcard)
    throws IOException {

    // Layout: cash at 0–4, card sum at 5–9, zeros at 10–25, 40 text bytes at 26–65. A new array is
    // already zero-filled, so the explicit zeros only spell out the layout.
    byte[] param = new byte[66];

    //Заполняем сумму
    param[0] = (byte) cash;
    param[1] = (byte) (cash >> 8);
    param[2] = (byte) (cash >> 16);
    param[3] = (byte) (cash >>> 24);
    param[4] = (byte) 0;
    param[5] = (byte) cashbackcard;
    param[6] = (byte) (cashbackcard >> 8);
    param[7] = (byte) (cashbackcard >> 16);
    param[8] = (byte) (cashbackcard >>> 24);
    param[9] = (byte) 0;
    param[10] = (byte) 0;
    param[11] = (byte) 0;
    param[12] = (byte) 0;
    param[13] = (byte) 0;
    param[14] = (byte) 0;
    param[15] = (byte) 0;
    param[16] = (byte) 0;
    param[17] = (byte) 0;
    param[18] = (byte) 0;
    param[19] = (byte) 0;
    param[20] = (byte) 0;
    param[21] = (byte) 0;
    param[22] = (byte) 0;
    param[23] = (byte) 0;
    param[24] = (byte) 0;
    param[25] = (byte) 0;

    //Пустая строка текста
    System.arraycopy(TextUtils.align("", 40).getBytes("cp1251"), 0, param, 26, 40);

    return channel.execute(0x85, operatorPassword, param).getCode();
  }

  /**
   * Продажа
   *
   * @param type    Тип операции
   * @param name    Имя, до 40 символов, обрезается
   * @param price   Цена
   * @param count   Количество
   * @param section Номер секции, 0 .. 16
   * @return Код результата операции
   */
  public final int sellItem(int type, String name, int price, int count, int section)
    throws IOException {

    if ((section < 0) || (section > 16)) {
      throw new IllegalArgumentException("Неверный номер отдела");
    }

    // Null or empty names are replaced by a fixed placeholder before alignment.
    if ((name == null) || name.isEmpty()) {
      name = "н/у";//not specified
    }

    name = TextUtils.align(name, 40);

    byte[] nm = null;
    try {
      nm = name.getBytes("cp1251");
    } catch (Exception e) {
    }

    // If encoding fails, nm stays null and only the 15 fixed bytes are sent, with no name text.
    byte[] param = new byte[15 + (nm == null ? 0 : nm.length)];

    // Count takes the first five bytes, little-endian, with the fifth byte zero.
    param[0] = (byte) count;
    param[1] = (byte) (count >> 8);
    param[2] = (byte) (count >> 16);
    param[3] = (byte) (count >>> 24);
    param[4] = 0x00;

    // Price takes 5 bytes at offsets 5–9, little-endian, with the fifth byte zero. Section goes at
    // 10, and bytes 11–14 stay zero.
    param[5] = (byte) price;
    param[6] = (byte) (price >> 8);
    param[7] = (byte) (price >> 16);
    param[8] = (byte) (price >>> 24);
    param[9] = (byte) 0x00;

    param[10] = (byte) section;

    param[11] = (byte) 0x00;
    param[12] = (byte) 0x00;
    param[13] = (byte) 0x00;
    param[14] = (byte) 0x00;

    if (nm != null) {
      System.arraycopy(nm, 0, param, 15, nm.length);
    }

    return channel.execute(type, operatorPassword, param).getCode();
  }

  /**
   * Считать модель устройства и определить по ней признак старой модели
   * и длину строки печати
   */
  private void loadModelInfo() throws IOException {
    OperationResult2<ShtrihInfo> info = getDeviceInfo();
    if (info.getError() == 0) {
      // Both fields are set only on a zero result code. Otherwise they stay null, and the next
      // getter call queries the device again.
      legacyModel = !legacyModelIds.contains(info.getData().getModel());
      // Models missing from the map fall back to 40. For example, 0x06 gives 32 and 0x07 gives 40.
      lineLength = lineLengthByModel.get(info.getData().getModel());
      if (lineLength == null) {
        lineLength = 40;
      }
    }
  }

  /**
   * Узнать количество шрифтов
   *
   * @return Количество шрифтов
   */
  private int getFontCount() throws IOException {

    CommandResult2 res = channel.execute(0x26, adminPassword, new byte[]{(byte) 1});
    if (res.getCode() == 0) {
      return res.getData()[4];
    }
    return 0;
  }

  /**
   * Считать данные для заданного шрифта
   *
   * @param font Номер шрифта
   * @return Данные о шрифте
   */
  private FontData readFontDescriptor(int font) throws IOException {

    CommandResult2 res = channel.execute(0x26, adminPassword, new byte[]{(byte) font});
    if (res.getCode() == 0) {
      // The first two bytes are read as an unsigned little-endian 16-bit value, then bytes 2 and 3
      // as signed bytes.
      return new FontData(font,
              ByteUtils.readUint16LE(res.getData(), 0),
              res.getData()[2],
              res.getData()[3]);
    } else {
      return null;
    }
  }

  /**
   * Сформировать дату
   */
  private static Date makeDate(int day, int month, int year) {

    Calendar cl = Calendar.getInstance();
    cl.set(Calendar.YEAR, year + 2000);
    // The month is used as given, that is zero-based. Hour, minute, second and millisecond keep
    // the current time.
    cl.set(Calendar.MONTH, month);
    cl.set(Calendar.DAY_OF_MONTH, day);

    return cl.getTime();
  }

  /**
   * Сформировать дату
   */
  private static Date makeDateTime(
    int day, int month, int year, int hour, int minute, int second) {

    Calendar cl = Calendar.getInstance();
    cl.set(Calendar.YEAR, year + 2000);
    cl.set(Calendar.MONTH, month);
    cl.set(Calendar.DAY_OF_MONTH, day);
    cl.set(Calendar.HOUR_OF_DAY, hour);
    cl.set(Calendar.MINUTE, minute);
    cl.set(Calendar.SECOND, second);

    return cl.getTime();
  }

  /**
   * Кодировать пароль
   *
   * @param passwordInt Пароль
   * @return массив байт
   */
  private static byte[] passwordBytes(int passwordInt) {
    // Little-endian four-byte encoding, for example 30 → 1E 00 00 00.
    byte[] pass = new byte[4];
    pass[0] = (byte) passwordInt;
    pass[1] = (byte) (passwordInt >> 8);
    pass[2] = (byte) (passwordInt >> 16);
    pass[3] = (byte) (passwordInt >>> 24);
    return pass;
  }

  public static ZReportInfo getZReportInfo() {
    return null;
  }

  private static int bytesToInt(byte[] bint) {
    int res = 0;
    for (int i = 0; i < bint.length; i++) {
      // Little-endian accumulation, for example {0x10, 0x27} → 10000.
      res += (bint[i] & 0xffL) << (8 * i);
    }
    return res;
  }

}
