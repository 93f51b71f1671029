/*
 * Drives a fiscal cash register over a serial port. Fiscal commands go through the Api object:
 * reports, shift opening, receipt open, item and close, clock setting and table access. Plain text
 * slips, line feeds and paper cuts go through an RpSystemPrinter built on the same Api. Every
 * receipt print first runs validate, which reads the device state and repairs an unopened or
 * expired shift, a clock mismatch or a dangling receipt before anything is printed. The cash and
 * cashless sums of the operation then choose the route: a full fiscal receipt, a fiscal receipt
 * for the cash part only, or a non-fiscal slip. Device result codes are handed to Err.addRes and
 * turned into text by Err.get for logs and report results.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KKMUtil;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tablelogger.Loggable;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.ThreadUtil;

/**
 * One Api and one RpSystemPrinter are created per instance and shared by every method, so both the
 * fiscal and plain printing paths use the same port connection.
 */
public class RpSystemKkm extends BaseKkm implements Loggable {

  protected Api api;
  protected Logger log;
  private final ResourceBundle bundle;
  private final RpSystemPrinter rpSystemPrinter;

  /**
   * Extra line feeds. They are added to the fixed 4-line feed before each cut, and when above zero
   * they are fed alone after the slip in the fiscal paths. The value defaults to 0.
   */
  private int scroll;

  public RpSystemKkm(SerialPort port, KkmOptions options) {
    super(DeviceType.RpSystemKkm, port, options);
    this.api = new Api(port);
    this.rpSystemPrinter = new RpSystemPrinter(api);
    // Supplies the receipt item names under the keys "change" and "comission" that printComplex
    // and printTablePart print.
    this.bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
    this.log = Logger.getLogger("print");
  }

  @Override
  public ReportResult formReportX() throws IOException {
    log.info("Пробую снять X-отчет");
    // The port is opened here and closed below, so the X report works whether or not the caller
    // opened the port first.
    api.open();
    int resX = api.reportX();
    Err.addRes(resX);
    api.close();
    // A nonzero code marks the report as failed. For example, code 0 gives a result with the error
    // flag false and the Err.get text for 0.
    return new ReportResult(resX, resX != 0, Err.get(resX));
  }

  @Override
  public ReportResult formReportZ() throws IOException {
    log.info("Пробую снять Z-отчет");
    api.open();
    int resZ = api.reportZ();
    // Code 0 and code 61 both lead to opening a new shift right away. The returned result still
    // carries only resZ, so a failed reopening shows up only through Err.addRes.
    if (resZ == 0 || resZ == 61) {
      // открываем смену
      log.info("Пробую снова открыть смену");
      int res = api.openSession();
      Err.addRes(res);
    }
    api.close();
    return new ReportResult(resZ, resZ != 0, Err.get(resZ));
  }

  @Override
  public ReportResult formReportZMem() throws IOException {
    log.info("Пробую снять Z-отчет в память");
    api.open();
    // Must stay paired with the write of 1 below, which runs in a finally block so the setting
    // is restored on any throw.
    api.writeTable(3, 23, 1, 1, 0); //запрещаем распечатку только z-отчета
    int resZ;
    try {
      resZ = api.reportZ();
      Err.addRes(resZ);

      api.open();
      if (resZ == 0 || resZ == 61) {
        log.info("Пробую снова открыть смену");
        int res = api.openSession();
        Err.addRes(res);
      }
    } finally {
      api.writeTable(3, 23, 1, 1, 1); //устанавливаем значение обратно
    }
    api.close();
    return new ReportResult(resZ, resZ != 0, Err.get(resZ));
  }


  @Override
  public ReportResult closeReportZToMem() throws IOException {
    // Closing the shift into memory is the same sequence as formReportZMem, printing suppressed
    // and shift reopened.
    return formReportZMem();
  }

  @Override
  public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
    // Date-range reports always fail here, so callers must handle the IOException.
    throw new IOException("Not supported yet.");
  }

  @Override
  public void setDefaultValues() throws IOException {
    log.info("Настройки по умолчанию отсутствуют");
  }

  @Override
  public boolean isNeedCorrectTime() throws IOException {
    Date date = new Date();
    log.info("Локальное время: " + date);
    api.open();
    Result<LongStatus> ls = api.getLongStatus();
    if (ls.isOk()) {
      log.info("Время ккм: " + ls.getData().getDate());
      // Example: device clock 10:00:00 and local clock 10:02:30 differ by 150000 ms, which is not
      // above the 180000 ms (3 minute) limit, so no correction is needed.
      long sleepTime = Math.abs(ls.getData().getDate().getTime() - date.getTime());
      return sleepTime > 1000 * 60 * 3;
    }
    log.error("Ошибка при получении статуса: " + Err.get(ls));
    // A failed status read answers false, so correctTime is not triggered by a device that cannot
    // report its clock.
    return false;
  }

  @Override
  public void correctTime() throws IOException {
    log.info("Корректировка времени. Закрываем смену");
    api.open();
    api.writeTable(3, 23, 1, 1, 0); //запрещаем распечатку только z-отчета
    try {
      // The Z report result is not checked; the clock is set whether or not the shift closed.
      api.reportZ();
    } finally {
      api.writeTable(3, 23, 1, 1, 1); //устанавливаем значение обратно
    }
    ThreadUtil.sleep(1000);
    // One Date value feeds the time, date and date commit calls, so all three carry the same
    // instant.
    Date date = new Date();
    log.info("Устанавливаю время: " + api.seTime(date));
    log.info("Устанавливаю дату: " + api.setDate(date));
    log.info("Подтверждаю дату: " + api.dateCommit(date));
  }

  @Override
  public void print(Operation operation, RenderData renderData) throws IOException {
    validate();
    // Services flagged as not fiscal skip every fiscal route below once the device state has been
    // validated.
    if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
      printNotFiscal(operation, renderData);
      return;
    }
    if (operation == null) {
      throw new IllegalArgumentException("Нуждаюсь в Operation");
    }
    log.info("Печатаю чек продажи");
    SumResult sr = operation.getSumResult();
    try {
      int paymentTool = operation.getPaymentTool();
      // Only payment tools 2 and 3 count as bank card. A cashless sum paid with any other tool
      // falls through to the non-fiscal slip.
      boolean isBankCard = paymentTool == 2 || paymentTool == 3;
      // Route choice for non-copies: cash 500 with no cashless sum prints a full cash receipt; no
      // cash with a cashless sum by card prints a cashless receipt; cash plus cashless prints a
      // fiscal receipt for the cash part only. Copies always print the plain slip.
      if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && sr.getCashLess().isEmpty()) { //only cash
        printComplex(operation, renderData, false);
      } else if (sr.getCash().isEmpty() && !operation.isCopy() && !sr.getCashLess().isEmpty() && isBankCard) {//only cashless
        printComplex(operation, renderData, true);
      } else if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && !sr.getCashLess().isEmpty()) { //cash and cashless
        printCashOnly(operation, renderData);
      } else {
        log.info("Печатаем нефискальный чек");
        // Only the first rendered string is printed, and a null or empty render prints an empty
        // slip before the feed and cut.
        String[] str = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, renderData);
        log.info("Посылаю на печать");
        rpSystemPrinter.print((str != null && str.length > 0) ? str[0] : "", 5);
        log.info("Прокручиваю строк: " + (4 + scroll));
        rpSystemPrinter.scroll(4 + scroll);
        ThreadUtil.sleep(1000);
        log.info("Отрезаю");
        rpSystemPrinter.partialCut();
        log.info("Печать завершена");
      }
    } catch (IOException ex) {
      log.error("Ошибка ввода/вывода при печати чека", ex);
      notifyOperationError(operation, null, ex.getMessage());
      throw ex;
    } catch (Exception ex) {
      log.error("Не удалось распечатать чек", ex);
    }
  }

  @Override
  public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
    validate();
    if (operation == null) {
      throw new IllegalArgumentException("Нуждаюсь в Operation");
    }
    api.open();
    log.info("Печатаю чек продажи");
    SumResult sr = operation.getSumResult();
    int paymentTool = operation.getPaymentTool();
    boolean isBankCard = paymentTool == 2 || paymentTool == 3;
    try {
      // Unlike print, there is no copy check here, and any cash above zero takes the full cash
      // receipt even when a cashless sum is also present.
      if (sr.getCash().getBasicSum() > 0) {
        printComplex(operation, renderData, false);
      } else if (!sr.getCashLess().isEmpty() && isBankCard) {
        printComplex(operation, renderData, true);
      } else {
        // The slip is rendered with the RpSystemKkm layout, whereas print renders its plain slip
        // with the ShtrihPrinter layout.
        String[] str = RenderManager.renderingOperation(DeviceType.RpSystemKkm, operation, renderData);

        rpSystemPrinter.print((str != null && str.length > 0) ? str[0] : "", 5);


        rpSystemPrinter.scroll(4 + scroll);
        ThreadUtil.sleep(1000);
        rpSystemPrinter.partialCut();
      }
    } catch (IOException ex) {
      log.error("Ошибка ввода/вывода при печати чека", ex);
      notifyOperationError(operation, null, ex.getMessage());
      throw ex;
    } catch (Exception ex) {
      log.error("Не удалось распечатать чек", ex);
    }
    // Reached after normal completion or a swallowed non-I/O exception, but skipped when an
    // IOException is rethrown.
    api.close();
  }

  @Override
  public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
    // Rendering happens before validate, so a render failure stops the call before any device
    // recovery runs.
    String[] res = RenderManager.renderingMoneyCollection(DeviceType.ShtrihPrinter, moneyCollection, renderData);
    validate();
    if (res != null && res.length > 0) {
      log.info("Всего чеков " + res.length);
      for (int i = 0; i < res.length; i++) {
        // The 3 second pause runs before the blank check, so a blank entry after the first still
        // costs a pause while printing nothing.
        if (i != 0) {
          ThreadUtil.sleep(3000);
        }
        String str = res[i];
        if (str == null || str.trim().isEmpty()) {
          continue;
        }
        rpSystemPrinter.print(str);
        rpSystemPrinter.scroll(4 + scroll);
        ThreadUtil.sleep(1000);
        rpSystemPrinter.partialCut();
      }
    }
  }

  @Override
  public void print(CustomData customData, RenderData renderData) throws IOException {
    String[] res = RenderManager.renderingCustomData(DeviceType.ShtrihPrinter, customData, renderData);
    validate();
    if (res != null && res.length > 0) {
      rpSystemPrinter.print(res[0]);
      rpSystemPrinter.scroll(4 + scroll);
      // Custom data gets a full cut and no pause before it, unlike the other slips, which use a
      // partial cut after one second.
      rpSystemPrinter.fullCut();
    } else {
      log.error("Нечего печатать");
    }
  }

  @Override
  public PrinterStatus getStatus() throws IOException {
    return rpSystemPrinter.getStatus();
  }

  @Override
  public short nextCheckNumber() {
    try {
      R operationRegistry = api.getOperationRegistry(16);
      // Reads the first two bytes of register 16 as an unsigned little-endian number. For example,
      // bytes 0x2A 0x01 give 298. The cast to short turns values above 32767 negative, and an I/O
      // failure gives 0.
      return (short) ByteUtils.readUint16LE(operationRegistry.getData(), 0);
    } catch (IOException ex) {
      return 0;
    }
  }

  @Override
  public PrinterType getType() {
    return PrinterType.KkmOnline;
  }

  @Override
  public void init() throws IOException {
    // The status is read without calling api.open first, and the data is used without checking
    // isOk.
    Result<LongStatus> info = api.getLongStatus();
    LongStatus data = info.getData();
    log.info("Информация о ККМ:");
    log.info("    Модель: РП-Система-1ФА");
    log.info("    Порт: " + api.getPort().asStr());
    log.info("    Версия прошивки: " + data.getSoftwareVersionFr() + "." + data.getSoftwareBuildFr());
    log.info("    Заводской номер ККТ: " + data.getNumber());
    log.info("    Время ККТ: " + data.getDate().toString());
    log.info("    Срок действия ФН: " + data.getShortStatus().getFnEndDate().toString());
    log.info("    Фаза жизни ФН: " + data.getShortStatus().getFnLifeState());
    log.info("    Состояние ККТ: " + data.getShortStatus().getState());
  }

  @Override
  public void open() throws IOException {
    api.open();
  }

  @Override
  public void close() {
    api.close();
  }

  @Override
  public boolean isOpen() {
    return api.getPort().isOpen();
  }

  @Override
  public DeviceInfo getInfo() {
    DeviceInfo deviceInfo = new DeviceInfo(DeviceType.RpSystemKkm);
    String firmware = "n/a";
    // When the status read throws, firmware stays "n/a"; the port name is filled in either way.
    try {
      api.open();
      Result<LongStatus> res = api.getLongStatus();
      firmware = res.getData().getSoftwareVersionFr() + "." + res.getData().getSoftwareBuildFr();
    } catch (IOException e) {
    }
    deviceInfo.setPort(api.getPort().asStr());
    deviceInfo.setFirmware(firmware);
    return deviceInfo;
  }

  /**
   * Opens a fiscal receipt and, for three known refusal codes, runs a recovery step and calls
   * itself again. It retries only after that step reports 0, and throws when the step fails. Any
   * other nonzero code goes to notifyError without a retry.
   */
  private void openCheck(Operation operation) throws IOException {
    api.open();
    int res;
    log.info("Пробую открыть чек");
    res = api.openCheck(0);
    Err.addRes(res);
    if (res != 0) {
      switch (res) {
        // Code 22 closes the shift into memory, which also reopens it, before retrying.
        case 22: {
          log.info("Смена превысила 24 часа");
          int res2 = closeReportZToMem().getResult();
          Err.addRes(res2);
          if (res2 == 0) {
            log.info("Смена успешно закрыта в память.");
            openCheck(operation);
          } else {
            throw new IOException("Невозможно закрыть смену, код ошибки: " + res2);
          }
          break;
        }
        case 61: {
          log.error("Смена не открыта, пробую открыть смену");
          int res1 = api.openSession();
          Err.addRes(res1);
          if (res1 == 0) {
            log.info("Открытие смены прошло успешно, пробую открыть чек");
            openCheck(operation);
          } else {
            // When opening the shift returns 60, the shift is closed into memory and the receipt
            // retried, as for code 22.
            if (res1 == 60) {
              log.info("Смена превысила 24 часа");
              int res4 = closeReportZToMem().getResult();
              Err.addRes(res4);
              if (res4 == 0) {
                log.info("Смена успешно закрыта в память.");
                openCheck(operation);
              } else {
                throw new IOException("Невозможно закрыть смену, код ошибки: " + res4);
              }
            } else {
              throw new IOException("Невозможно открыть смену, код ошибки: " + res1);
            }
          }
          break;
        }
        // Code 74 cancels the unfinished receipt and retries.
        case 74: {
          log.error("Найден незакрытй чек. Аннулирую.");
          int res3 = api.cancelCheck();
          Err.addRes(res3);
          if (res3 == 0) {
            log.info("Незаконченный чек аннулирован");
            openCheck(operation);
          } else {
            throw new IOException("Невозможно открыть смену, код ошибки: " + res3);
          }
          break;
        }
        default: {
          notifyError(operation, "openCheck", res);
        }
      }
    }
  }

  private void notifyError(Operation op, String procedure, int result) throws IOException {
    String add = "";
    // Only code 115 adds the device state and fiscal storage flags to the error text. When that
    // status read fails, the plain Err.get text is sent.
    if (result == 115) {
      Result<LongStatus> yr = api.getLongStatus();
      if (yr.isOk()) {
        add = "[FrSTate=" + yr.getData().getShortStatus().getState() + " FnFlags=" + yr.getData().getShortStatus().getFnFlags() + "]";
      } else {
        log.error("Ошибка при запросе статуса: " + yr.getData());
      }

    }
    notifyOperationError(op, procedure, Err.get(result) + add);
  }

  /**
   * Every handled state recurses after its recovery step, so this returns only once the device
   * reports a state outside these cases, and throws if the same state is reported again after its
   * recovery step. A failed status read and unlisted states pass without any action.
   */
  private void validate() throws IOException {
    validate(-1);
  }

  /**
   * previousState is the state whose recovery step ran just before this read. Only that one
   * preceding state is compared, and the recovery step's own result is not checked: the next read
   * decides whether recovery worked.
   */
  private void validate(int previousState) throws IOException {
    Result<LongStatus> longStatus = api.getLongStatus();
    if (longStatus.isOk()) {
      ShortStatus shortStatus = longStatus.getData().getShortStatus();
      int state = shortStatus.getState();
      log.info("Статус устройства: " + shortStatus);
      if (state == previousState) {
        throw new IOException("Device state unchanged after recovery: " + state);
      }
      switch (state) {
        case 0:
        case 4: {
          log.error("Смена не открыта, пробую открыть смену");
          int res1 = api.openSession();
          Err.addRes(res1);
          // Example: state 4 opens the shift, and the next read returning a state outside the
          // handled ones ends validation. A second read of 4 throws.
          validate(state);
          break;
        }
        case 3: {
          log.info("Смена превысила 24 часа");
          // Closing the shift into memory also reopens it, so a following read normally shows a
          // state outside the listed cases.
          int res4 = closeReportZToMem().getResult();
          Err.addRes(res4);
          validate(state);
          break;
        }
        case 6: {
          // correctTime closes the shift itself, so the next read may report the unopened shift
          // and trigger openSession.
          correctTime();
          validate(state);
          break;
        }
        case 8:
        case 24:
        case 40:
        case 56: {
          log.info("Найден незакрытый чек. Анулирую.");
          int res = api.cancelCheck();
          Err.addRes(res);
          validate(state);
          break;
        }
        // State 255 throws at once with no recovery attempt, and stops the print.
        case 255:
          log.error("Фатальная ошибка устройства.");
          throw new IOException("Device Fatal Error");
      }
    }
  }

  /**
   * Prints the rendered slip first, then a fiscal receipt built from the table part plus an
   * optional change-card line. isCashless chooses which payment sum closes the receipt.
   */
  private void printComplex(Operation operation, RenderData renderData, boolean isCashless) throws IOException {
    String[] str = RenderManager.renderingOperation(DeviceType.RpSystemKkm, operation, renderData);

    rpSystemPrinter.print((str != null && str.length > 0) ? str[0] : "", 5);
    if (scroll > 0) {
      log.info("Прокручиваю строк: " + scroll);
      rpSystemPrinter.scroll(scroll);
    }

    int res;
    SumResult sr = operation.getSumResult();
    log.info("Печатаем фискальный чек");
    // openCheck must come before printTablePart and closeCheck, since item lines and closing act
    // on the receipt it opens.
    openCheck(operation);
    printTablePart(operation, renderData);

    int sumChange = KKMUtil.getSumChange(operation);
    //add change
    if (sumChange > 0) {
      log.info("Добавляю продажу карты сдачи: " + sumChange);
      // The change-card sale is an extra item on the same receipt, added only when KKMUtil reports
      // a positive change sum.
      res = api.addOperation(128,
        bundle.getString("change"),
        sumChange, 1000);
      Err.addRes(res);
    }


    log.info("Закрываю чек");
    if (isCashless) {
      // Cashless close passes 0 cash and the whole cashless sum.
      res = api.closeCheck(
        0,
        sr.getCashLess().getBasicSum());
    } else {
      int cash = sr.getCash().getBasicSum();
      // For payback type 2 the change is taken out of the cash paid. For example, cash 1000 with
      // change 200 closes with 800 cash and 0 cashless.
      if (operation.getPaybackType() == 2) {
        cash = cash - operation.getChange().getSum().getBasicSum();
      }
      res = api.closeCheck(cash, 0);
    }
    Err.addRes(res);
    log.info("Процедура печати завершена");
  }


  /**
   * Used when both cash and cashless sums are present. The fiscal receipt holds one item and one
   * payment, both equal to the cash sum, and the cashless part appears only on the plain slips.
   */
  private void printCashOnly(Operation operation, RenderData renderData) throws IOException {
    SumResult sr = operation.getSumResult();
    String[] str = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, renderData);

    rpSystemPrinter.print((str != null && str.length > 0) ? str[0] : "");
    if (scroll > 0) {
      log.info("Прокручиваю строк: " + scroll);
      rpSystemPrinter.scroll(scroll);
    }
    int res;
    log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
    openCheck(operation);
    log.info("Добавляю продажу товара: " + sr.getCash());
    res = api.addOperation(128,
      operation.getService().getPrintName(),
      sr.getCash().getBasicSum(), 1000);
    Err.addRes(res);
    log.info("Закрываю чек");
    res = api.closeCheck(
      sr.getCash().getBasicSum(),
      0);
    Err.addRes(res);
    log.info("Процедура печати завершена");

    // A second rendered string, when not blank, is printed as a separate slip 3 seconds after the
    // fiscal receipt, with its own feed and partial cut.
    if (str != null && str.length > 1) {
      if (!str[1].trim().isEmpty()) {
        ThreadUtil.sleep(3000);
        log.info("Печатаю второй чек: " + str[1].trim());
        rpSystemPrinter.print(str[1].trim());
        rpSystemPrinter.scroll(4 + scroll);
        rpSystemPrinter.partialCut();
      }
    }
  }

  /**
   * Adds the receipt's item lines in one of three layouts: one line per child service for group
   * operations, separate service and commission lines when fiscal departments are used, or a
   * single combined line otherwise.
   */
  private void printTablePart(Operation operation, RenderData renderData) throws IOException {
    int res;
    if (operation instanceof GroupOperation) {
      GroupOperation group = (GroupOperation) operation;
      if (group.getChildOperations() != null && !group.getChildOperations().isEmpty()) {
        log.info("Печатаю табличную часть документа");
        for (ChildOperation co : group.getChildOperations()) {
          log.info("Обрабатываю подуслугу: " + co);
          res = api.addOperation(128,
            co.getService().getPrintName(),
            co.getSumOutcome().getBasicSum(), 1000);
          Err.addRes(res);
        }
      }
      // For group operations the commission becomes its own line after the child services, and
      // only when above zero.
      if (operation.getSumResult().getCommission().getBasicSum() > 0) {
        log.info("Добавляю продажу комисии: " + operation.getSumResult().getChange().getBasicSum());
        res = api.addOperation(128,
          bundle.getString("comission"),
          operation.getSumResult().getCommission().getBasicSum(), 1000);
        Err.addRes(res);
      }
    } else if (renderData.isUseFiscalDepartments()) {
      // With fiscal departments the service and commission lines are each skipped when their sum
      // is zero.
      if (operation.getSumResult().getOut().getBasicSum() > 0) {
        log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());
        res = api.addOperation(128,
          operation.getService().getPrintName(),
          operation.getSumResult().getOut().getBasicSum(), 1000);
        Err.addRes(res);
      }
      if (operation.getSumResult().getCommission().getBasicSum() > 0) {
        log.info("Добавляю продажу товара: " + operation.getSumResult().getChange().getBasicSum());
        res = api.addOperation(128,
          bundle.getString("comission"),
          operation.getSumResult().getCommission().getBasicSum(), 1000);
        Err.addRes(res);
      }
    } else if (operation.getSumResult().getOut().getBasicSum()
      + operation.getSumResult().getCommission().getBasicSum() > 0) {
      // Example: service sum 1000 and commission 50 give one line of 1050 under the service print
      // name.
      log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());
      res = api.addOperation(128,
        operation.getService().getPrintName(),
        operation.getSumResult().getOut().getBasicSum()
          + operation.getSumResult().getCommission().getBasicSum(), 1000);
      Err.addRes(res);
    }
  }

  @Override
  public ResourceBundle getTables() {
    // The bundle name is built from this class's package, so a tables resource must sit beside the
    // class.
    return ResourceBundle.getBundle(RpSystemKkm.class.getPackage().getName() + ".tables");
  }

  @Override
  public byte[] getTableValue(int table, int row, int field) throws IOException {
    R res = api.readTable(table, row, field);
    // Any nonzero code throws with that code in the message, so callers never get partial data.
    if (res.getCode() == 0) {
      byte[] data = res.getData();
      // The first byte of the response data is dropped. For example, data of three bytes returns
      // its last two.
      return Arrays.copyOfRange(data, 1, data.length);
    }
    throw new IOException("Reading table finished with code: " + res.getCode());
  }

}
