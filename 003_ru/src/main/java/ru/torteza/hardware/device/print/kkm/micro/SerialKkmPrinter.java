/*
 * Adapts a serial-port cash register to the KkmDriver interface by turning each call into
 * MicroKkmDriver commands and logging each result code with its text from a message bundle.
 * printOperation opens a receipt, registers the payment, change and commission as sales in
 * separate departments, records cash and cashless tender, adds two comment lines and closes the
 * receipt. printMoney writes a table of cash units into a text document. When a document fails to
 * open, handleError runs a recovery chosen by the code, then the open is retried once; connect
 * opens the driver and cancel closes it.
 */
package ru.torteza.hardware.device.print.kkm.micro;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.hardware.device.print.kkm.KkmListener;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;

public final class SerialKkmPrinter implements KkmDriver {
  private SerialPort port;
  private MicroKkmDriver driver;
  private Logger logger;
  /**
   * Filled by addListener; being a HashSet, registering the same listener twice stores it once.
   */
  private Set<KkmListener> listeners;
  private KkmOptions options;

  /**
   * Rejects a null port before building the driver over it; log output goes to the shared "print"
   * category.
   */
  public SerialKkmPrinter(SerialPort port, KkmOptions options) {
    if (port == null)
      throw new IllegalArgumentException("Нуждаюсь в SerialPort");
    this.port = port;
    this.driver = new MicroKkmDriver(port);
    this.logger = Logger.getLogger("print");
    this.listeners = new HashSet<KkmListener>();
  }

  @Override
  public final ReportResult openShift() throws IOException {
    logger.info("Пробую снять X-отчет");
    int res = driver.printXReport();
    ReportResult reportResult = new ReportResult(res, res != 0, getErrorMessage(res));
    logger.info("Снятие X-отчета завершилось результатом: " + reportResult);
    return reportResult;
  }

  @Override
  public final ReportResult closeShift() throws IOException {
    logger.info("Пробую снять Z-отчет");
    int res = driver.printZReport();
    ReportResult reportResult = new ReportResult(res, res != 0, getErrorMessage(res));
    logger.info("Снятие Z-отчета завершилось результатом: " + reportResult);
    return reportResult;
  }

  @Override
  public final ReportResult cancelCheck() throws IOException {
    logger.info("Пробую снять Z-отчеты из памяти");
    int res = 0;
    // Requests Z reports from memory while each call returns 0, at most 20 times; for example
    // three zeros followed by 0xD7 stop the loop after the fourth call.
    for (int i = 0; i < 20 && res == 0; i++) {
      res = driver.printZMemoryFull();
      logger.info("Снимаю отчет № " + i + ", res=" + res);
    }
    // 0xD7 - Печать всех отчетов из памяти завершена
    if (res == 0xD7) {
      logger.info("Распечатаны все отчеты из памяти");
      return new ReportResult(0, false, getErrorMessage(0));
    } else {
      ReportResult reportResult = new ReportResult(res, res != 0, getErrorMessage(res));
      logger.info("Печать Z-отчетов завершилась результатом: " + reportResult);
      return reportResult;
    }
  }

  @Override
  public final void printOperation(Operation operation, RenderData renderData) throws IOException {
    logger.info("~~~~ Печатаю операцию ~~~~ : " + operation);
    if (operation == null)
      return;

    // Открываю
    logger.info("Открываю чек");
    int res = driver.openReceipt();
    logResult(res);
    // handleError first deals with the reported state, then openReceipt is tried once more; a
    // second failure abandons printing.
    if (res != 0) {
      handleError(res);
      logger.info("Повторно открываю чек");
      res = driver.openReceipt();
      logResult(res);
      if (res != 0) {
        logger.error("Невозможно распечатать чек");
        return;
      }
    }

    // Item names come from the keys purchase, change and comission; a missing key makes getString
    // throw MissingResourceException.
    ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");

    SumResult sumResult;
    // Заношу сумму платежа
    if (!(sumResult = operation.getSumResult()).getOut().isEmpty()) {
      logger.info("Добавляю покупку - пополнение л/с");
      res = driver.sell(2/*отдел*/, sumResult.getOut().getBasicSum(), 1000, (byte)1/*товар*/,
                        (byte) 1, (byte) 2, bundle.getString("purchase"));
      logResult(res);
      if (res != 0) {
        logger.info("Невозможно распечатать чек");
        return;
      }
    }
    // Заношу сумму сдачи
    if (!sumResult.getChange().isEmpty()) {
      logger.info("Добавляю покупку - карта сдачи");
      res = driver.sell(3/*отдел*/, sumResult.getChange().getBasicSum(), 1000, (byte)1/*товар*/,
                        (byte) 1, (byte) 2, bundle.getString("change"));
      logResult(res);
      if (res != 0) {
        logger.info("Невозможно распечатать чек");
        return;
      }
    }
    // Заношу сумму комиссии
    if (!sumResult.getCommission().isEmpty()) {
      logger.info("Добавляю покупку - комиссия");
      // Unlike the two lines above, commission is passed as item type 2 (service) and with 1 as
      // the last byte argument.
      res = driver.sell(4/*отдел*/, sumResult.getCommission().getBasicSum(), 1000, (byte)2/*услуга*/,
                        (byte) 1, (byte) 1, bundle.getString("comission"));
      logResult(res);
      if (res != 0) {
        logger.info("Невозможно распечатать чек");
        return;
      }
    }

    Sum cash;
    // Вношу наличные
    if ((cash = operation.getSumResult().getCash()) != null && !cash.isEmpty()) {
      logger.info("Вношу наличные деньги: " + cash);
      res = driver.cashIn((byte) 0, cash.getBasicSum(), 0);
      logResult(res);
      if (res != 0) {
        logger.info("Невозможно распечатать чек");
        return;
      }
    }

    Sum cashless;
    // Вношу карты
    if ((cashless = operation.getSumResult().getCashLess()) != null && !cashless.isEmpty()) {
      logger.info("Вношу карты сдачи: " + cashless);
      res = driver.cashIn((byte) 1, cashless.getBasicSum(), 0);
      logResult(res);
      if (res != 0) {
        logger.info("Невозможно распечатать чек");
        return;
      }
    }

    // Комментарий
    logger.info("Добавляю комментарий");
    // Comment results are only logged, so a failure here does not stop the receipt from being
    // closed.
    res = driver.addComment(operation.getService().getPrintName());
    logResult(res);

    logger.info("Добавляю введенный номер(id1)");
    // The second comment is the "id1" entry of the operation's views map.
    res = driver.addComment(operation.getViews().get("id1"));
    logResult(res);

    // Закрываю
    logger.info("Закрываю чек");
    res = driver.closeReceipt();
    logResult(res);

    logger.info("Процедура печати завершена");
    logger.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
  }

  @Override
  public final void printMoney(MoneyCollection collection, RenderData renderData)
    throws IOException {
    logger.info("Необходимо напечатать инкассацию: " + collection);
    int res;
    // Открываю
    logger.info("Открываю чек комментариев");
    // Same recovery and single retry as the receipt in printOperation, but for a text document.
    res = driver.openTextDocument();
    logResult(res);
    if (res != 0) {
      handleError(res);
      logger.info("Повторно открываем чек комментариев");
      res = driver.openTextDocument();
      logResult(res);
      if (res != 0) {
        logger.error("Невозможно распечатать чек комментариев");
        return;
      }
    }

    // printComment results are not checked; only the open and close codes are logged.
    driver.printComment("--------------------------");
    Keeper keeper = collection.getKeeper();
    Map<CashUnit,Integer> mo = keeper.getCashUnits();
    // The TreeSet orders the units by CashUnit's natural ordering, so rows come out sorted rather
    // than in map order.
    SortedSet<CashUnit> oset = new TreeSet<CashUnit>(mo.keySet());
    for (CashUnit unit : oset) {
      int count = mo.get(unit);
      // The row total is nominal times count, e.g. a nominal of 100 with count 3 gives 300.
      Sum sum = unit.getNominal().mul(count);
      String nom = NumberFormat.getNumberInstance().format(unit.getNominal().getSum());
      String tot = NumberFormat.getNumberInstance().format(sum.getSum());
      // Each field is right-aligned, so 100, 3 and 300 print as "  100|    3|       300".
      driver.printComment(String.format("%5s|%5s|%10s", nom, count, tot));
    }
    driver.printComment("--------------------------");

    // Закрываю
    logger.info("Закрываю чек");
    res = driver.closeTextDocument();
    logResult(res);

  }

  @Override
  public final PrinterStatus getRenderer() throws IOException {
    int status = driver.getPrinterStatus();
    PrinterStatus ps = new PrinterStatus();
    // bit0 - paper out, bit1 - paper near out, any higher bit - error
    ps.setPaperEnd((status & 1) > 0);
    ps.setPaperNearEnd((status & 2) > 0);
    ps.setError(status >= 4);
    return ps;
  }

  @Override
  public final short getStatusCode() {
    try {
      // Reports the last check number from the device, or -1 when reading it throws.
      return (short) driver.getLastCheckNumber();
    } catch (IOException e) {
      return -1;
    }
  }

  @Override
  public final void connect() throws IOException {
    driver.open();
  }

  @Override
  public final void cancel() {
    driver.close();
  }

  @Override
  public final boolean isOnline() {
    // Online only means the serial port is open; the device itself is not queried.
    return port.isOpen();
  }

  @Override
  public final DeviceInfo getDeviceInfo() {
    return null;
  }

  /**
   * Code 0xFE cancels and then closes the receipt, 0xFD closes the text document, 0xD3 prints a Z
   * report to memory, and 0xF9 restarts the session through disconnect; any other code is left
   * alone.
   */
  private void handleError(int res) throws IOException {
    if (res == 0xFE) {
      logger.info("Отменяю чек");
      logResult(driver.cancelReceipt());
      logger.info("Закрываю чек");
      logResult(driver.closeReceipt());
    } else if (res == 0xFD) {
      logger.info("Закрываю чек комментариев");
      logResult(driver.closeTextDocument());
    } else if (res == 0xD3) {
      logger.info("Закрываю z-отчет в память");
      logResult(driver.printZMemory());
    } else if (res == 0xF9) {
      disconnect();
    }
  }

  private void logResult(int res) {
    // Codes print as two uppercase hex digits, e.g. 215 logs as code=0xD7.
    logger.info("Результат: code=" + String.format("0x%02X", res) + ", message=" + getErrorMessage(res));
  }

  private static String getErrorMessage(int error) {
    ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.helpmicro.messages");
    try {
      // The key is the same two-digit hex form; any failure, such as a missing key, falls back to
      // the "undefined" entry.
      return bundle.getString(String.format("0x%02X", error));
    } catch (Throwable e) {
      return bundle.getString("undefined");
    }
  }

  @Override
  public PrinterType getPrinterType() {
    return PrinterType.Kkm;
  }

  @Override
  public void printCustom(CustomData data, RenderData renderData) throws IOException {
  }

  @Override
  public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
    // A group is printed as one ordinary operation, through the same receipt steps.
    printOperation(operation, renderData);
  }

  @Override
  public void waitForReady() throws IOException, InterruptedException {
  }

  @Override
  public boolean isShiftOpen() throws IOException {
    // Always answers false without asking the device.
    return false;
  }

  @Override
  public void disconnect() throws IOException {
    // Clears the driver buffers, opens a new session, beeps once and opens a shift, in that order;
    // handleError calls this on code 0xF9.
    driver.resetBuffers();
    driver.openSession();
    driver.beep((short) 1, (short) 0);
    driver.openShift();
  }

  @Override
  public void addListener(KkmListener kkmListener) {
    listeners.add(kkmListener);
  }

  @Override
  public void resetDevice() {
    logger.info("Настройки 'по-умолчанию' отсуствуют");
  }

  @Override
  public ReportResult printXReport() throws IOException {
    // Returns code 0 with the flag set and no message, without sending anything to the device;
    // requestReportByDate below does the same.
    return new ReportResult(0, true, null);
  }

  @Override
  public ReportResult requestReportByDate(Date start, Date finish, boolean shortReport,
                                             String password) throws IOException {
    return new ReportResult(0, true, null);
  }
}
