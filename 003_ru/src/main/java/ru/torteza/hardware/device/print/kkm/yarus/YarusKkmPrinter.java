/*
 * Drives a fiscal cash register over a serial port through one KkmDriver, with a CheckPrinter on
 * the same driver for plain text blocks. Sale printing runs in a fixed order: checkState, open a
 * check, add items, print the first rendered block, pay, then lock the keyboard. Any extra
 * rendered blocks print afterwards as separate cut slips. Shift, memory and date-range reports
 * return a ReportResult built from the driver's integer result. Status polling can run these
 * reports itself. Device info, the extended status, the supportMemory flag and the sticky
 * globalError flag are cached in fields and shared by all of these methods.
 */
package ru.torteza.hardware.device.print.kkm.yarus;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.shtihm.KkmDriver;
import ru.torteza.hardware.proto.shtihm.LongStatus;
import ru.torteza.hardware.proto.shtihm.OperationResult2;
import ru.torteza.hardware.proto.shtihm.ResultMessages;
import ru.torteza.hardware.proto.shtihm.ShtrihInfo;
import ru.torteza.hardware.proto.shtihm.Status;
import ru.torteza.hardware.proto.shtihm.StatusWaiter;
import ru.torteza.hardware.proto.shtihm.StrihResultException;
import ru.torteza.hardware.proto.shtihm.TableData;
import ru.torteza.hardware.proto.shtihm.TableLoader;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.ThreadUtil;

public final class YarusKkmPrinter extends AbstractKkmDevice {
  private KkmDriver connection;
  /**
   * Wraps the same connection; each text block is sent with setModel, fed with setMode(lines), and
   * optionally cut.
   */
  private CheckPrinter buffer;
  private Logger log;
  private ResourceBundle bundle;
  /**
   * Cached after the first successful query; a failed query leaves it null, so the next call asks
   * the device again.
   */
  private ShtrihInfo kkmInfo;
  private LongStatus extStatus;
  /**
   * Null means not yet known; it becomes FALSE once printZReportToMemory returns 0x37, and then
   * printXReport and waitForReady skip that command. No code here sets it back to TRUE.
   */
  private Boolean supportMemory;
  private DeviceInfo deviceInfo;
  private KkmOptions options;
  /**
   * Extra lines fed after a text block; stays 0 unless options give a positive scroll. Stand-alone
   * slips feed 4 + feedLines, so a scroll of 3 feeds 7 lines.
   */
  private int feedLines;
  /**
   * Kept only to compare with each new reading, so a status is logged only when it changes.
   */
  private Status lastStatus;
  private LongStatus lastExtStatus;
  /**
   * Set when sellItem returns 166 in printOperation and never cleared in this class, so every
   * later getRenderer call reports an error.
   */
  private boolean globalError;
  private KkmStatusQuery control;

  /**
   * @param port
   *            последовательный порт
   * @param options
   *            опции кассы
   * @param control
   *            контроллер ККМ
   */
  public YarusKkmPrinter(SerialPort port, KkmOptions options,
      KkmStatusQuery control) {
    super(DeviceType.YarusKkm, port, options);
    if (port == null) {
      throw new IllegalArgumentException("Нуждаюсь в SerialPort");
    }
    if (options == null) {
      throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
    }
    if (control == null) {
      throw new IllegalArgumentException("Нуждаюсь в KkmControl");
    }
    connection = new KkmDriver(port);
    buffer = new CheckPrinter(connection);
    log = Logger.getLogger("print");
    log.setAdditivity(false);
    // A password is applied only if it is all digits; "0030" becomes 30, while null, empty or
    // "12a" keep the driver default. A digit string beyond int range makes Integer.parseInt throw
    // NumberFormatException.
    if (options.getAdminPassword() != null
        && options.getAdminPassword().matches("^\\d+$")) {
      log.info("Установлен пароль администратора");
      connection.setAdminPassword(Integer.parseInt(options.getAdminPassword()));
    } else {
      log.info("Используется пароль администратора по-умолчанию");
    }
    if (options.getOperatorPassword() != null
        && options.getOperatorPassword().matches("^\\d+$")) {
      log.info("Установлен пароль оператора");
      connection.setOperatorPassword(Integer.parseInt(options
          .getOperatorPassword()));
    } else {
      log.info("Используется пароль оператора по-умолчанию");
    }
    // Supplies the receipt item names read later under the keys "comission", "keeper" and
    // "change".
    bundle = ResourceBundle
        .getBundle("ru.torteza.hardware.device.print.kkm.kkm");
    deviceInfo = new DeviceInfo(DeviceType.YarusKkm);
    deviceInfo.setVendor("Ярус");
    deviceInfo.setPort(port.getName());
    if (options.getScroll() != null && options.getScroll().intValue() > 0) {
      feedLines = options.getScroll();
    }
  }

  /**
   * Queries the device once and reuses the result. The first success also fills the model and
   * protocol in deviceInfo; for example, proto 1 with subproto 5 gives "1.5". A failure is only
   * logged and returns null.
   */
  private ShtrihInfo loadKkmInfo() throws IOException {
    if (kkmInfo == null) {
      OperationResult2<ShtrihInfo> yr;
      if ((yr = connection.getDeviceInfo()).isSuccess()) {
        kkmInfo = yr.getData();
        log.info("Информация о ККМ:");
        log.info("    Модель: " + kkmInfo.getModel());
        log.info("    Название: " + kkmInfo.getName());
        log.info("    Протокол: " + kkmInfo.getProto() + "." + kkmInfo.getSubproto());
        log.info("    Тип: " + kkmInfo.getType() + "." + kkmInfo.getSubtype());
        deviceInfo.setModel(kkmInfo.getName() + ",id=" + kkmInfo.getModel());
        deviceInfo.setProto(kkmInfo.getProto() + "." + kkmInfo.getSubproto());
      } else {
        log.error("Получена ошибка на запрос информации о ккм: " + yr.getError());
      }
    }
    return kkmInfo;
  }

  /**
   * Caches the extended status the same way as loadKkmInfo. The first success fills the serial,
   * both firmware strings and, in the info field, the count of free fiscal-memory records.
   */
  private LongStatus loadExtStatus() throws IOException {
    if (extStatus == null) {
      OperationResult2<LongStatus> yr;
      if ((yr = connection.getFirmwareInfo()).isSuccess()) {
        extStatus = yr.getData();
        log.info("Расширенный статус:");
        log.info("    Версия ПО фискальной памяти     : "
            + extStatus.getSoftwareVersionFm());
        log.info("    Сборка ПО фискальной памяти     : "
            + extStatus.getSoftwareBuildFm());
        log.info("    Дата сборки ПО фискальной памяти: "
            + extStatus.getSoftwareDateBuildFm());
        log.info("    Версия ПО фискального регистратора     : "
            + extStatus.getSoftwareVersionFr());
        log.info("    Сборка ПО фискального регистратора     : "
            + extStatus.getSoftwareBuildFr());
        log.info("    Дата сборки ПО фискального регистратора: "
            + extStatus.getSoftwareDateBuildFr());
        log.info("    ИНН: " + extStatus.getTaxNumber());
        log.info("    Заводской номер: " + extStatus.getNumber());
        log.info("    Количество свободных записей в ФП: "
            + extStatus.getAvaliableRecordsFm());
        deviceInfo.setSerial(Integer.toString(extStatus.getNumber()));
        deviceInfo.setFirmware("ККТ: " + extStatus.getSoftwareVersionFr()
            + "/" + extStatus.getSoftwareBuildFr() + " от "
            + extStatus.getSoftwareDateBuildFr());
        deviceInfo.setFirmware1("ФП: " + extStatus.getSoftwareVersionFm()
            + "/" + extStatus.getSoftwareBuildFm() + " от "
            + extStatus.getSoftwareDateBuildFm());
        deviceInfo.setInfo(Integer.toString(extStatus.getAvaliableRecordsFm()));
      } else {
        log.error("Получена ошибка на запрос информации о ккм: " + yr.getError());
      }
    }
    return extStatus;
  }

  @Override
  public ReportResult openShift() throws IOException {
    // Prints printDayReport. Only when it returns 0 on a model 15 device does it also cut the
    // paper and call setKeyboardLock(false). loadKkmInfo is called twice, but after one success
    // the second call hits the cache.
    log.info("Пробую снять X-отчет");
    int resX;
    ResultMessages.logResult(resX = connection.printDayReport());
    // If the device info cannot be read, loadKkmInfo returns null and the cut step is skipped
    // instead of failing.
    if (resX == 0 && loadKkmInfo() != null && loadKkmInfo().getModel() == 15) {
      log.info("Пробую отрезать чек");
      int res;
      ResultMessages.logResult(res = connection.cutPaper(true));
      log.info("Пробую выдать чек");
      ResultMessages.logResult(res = connection.setKeyboardLock(false));
    }
    return new ReportResult(resX, resX != 0, ResultMessages
        .getMessage(resX));
  }

  /**
   * The result reflects only printDayReportToMemory. The reopen, counter and cashIncome results are
   * only logged.
   */
  @Override
  public ReportResult closeShift() throws IOException {
    // The steps run in a fixed order: the memory day report, the model 15 cut, readShiftState when
    // the result is 0 or 22, then the counter-based cashIncome. That last step runs whatever the
    // report result was.
    log.info("Пробую снять Z-отчет");
    int resZ;
    ResultMessages.logResult(resZ = connection.printDayReportToMemory());
    if (resZ == 0 && loadKkmInfo() != null && loadKkmInfo().getModel() == 15) {
      log.info("Пробую отрезать чек");
      int res;
      ResultMessages.logResult(res = connection.cutPaper(true));
      log.info("Пробую выдать чек");
      ResultMessages.logResult(res = connection.setKeyboardLock(false));
    }
    // Result 22 leads to the readShiftState (open shift) step just like 0.
    if (resZ == 0 || resZ == 22) {
      log.info("Пробую снова открыть смену");
      int res;
      ResultMessages.logResult(res = connection.readShiftState());
    }
    log.info("Пробую обнулить наличные средства");
    OperationResult2<Integer> yr;
    // Counter 0xF1 is read, and its value goes unchanged to cashIncome; a reading of 150000 is
    // logged as 150000 копеек and sent as cashIncome(150000). If the read fails, no cashIncome is
    // sent.
    if ((yr = connection.readCounter(0xF1)).isSuccess()) {
      log.info("Делаю выплату денег: " + yr.getData() + " копеек");
      int res;
      ResultMessages.logResult(res = connection.cashIncome(yr.getData().intValue()));
    }
    return new ReportResult(resZ, resZ != 0, ResultMessages
        .getMessage(resZ));
  }

  @Override
  public ReportResult cancelCheck() throws IOException {
    // Same shape as openShift, but the report command is printEklzReport.
    log.info("Пробую снять Z-отчет из памяти");
    int resZ;
    ResultMessages.logResult(resZ = connection.printEklzReport());
    if (resZ == 0 && loadKkmInfo() != null && loadKkmInfo().getModel() == 15) {
      log.info("Пробую отрезать чек");
      int res;
      ResultMessages.logResult(res = connection.cutPaper(true));
      log.info("Пробую выдать чек");
      ResultMessages.logResult(res = connection.setKeyboardLock(false));
    }
    return new ReportResult(resZ, resZ != 0, ResultMessages
        .getMessage(resZ));
  }

  @Override
  public void printOperation(Operation operation, RenderData data)
      throws IOException {
    // A null operation is rejected before anything is sent to the device.
    if (operation == null) {
      throw new IllegalArgumentException("Нуждаюсь в Operation");
    }
    // When connected, services marked not fiscal go to print and never open a fiscal check.
    if (isConnected()
        && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
      print(operation, data);
      return;
    }
    // Clears any pending print-continue state or open document on the device before a new check is
    // started.
    checkState();
    log.info("Печатаю чек продажи");
    SumResult sr = operation.getSumResult();
    try {
      // This first branch needs cash, no copy and no cashless part, and it prints a full fiscal
      // check. Cash with a cashless part takes the next branch. Copies and cashless-only sums fall
      // through to text-only printing.
      if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && sr.getCashLess().isEmpty()) {
        openCheck(operation);
        // With fiscal departments, the outgoing sum and the commission become two items, the
        // commission with last argument 2. Otherwise they are merged into one item; out 10000 plus
        // commission 300 gives one item of 10300.
        if (data.isUseFiscalDepartments()) {
          if (operation.getSumResult().getOut().getBasicSum() > 0) {
            log.info("Добавляю продажу товара: "
                + operation.getSumResult().getOut().getBasicSum());
            int res;
            // The 166 result is recorded in globalError before checkResult sees the code, so the
            // flag is set even if the sale then leaves through the exception handler.
            if ((res = connection.sellItem(
                128,
                operation.getService().getPrintName(),
                operation.getSumResult().getOut().getBasicSum(),
                1000, 1)) == 166) {
              globalError = true;
              log.info("Ставлю глобальную ошибку");
            }
            ResultMessages.checkResult(res);
          }
          if (operation.getSumResult().getCommission().getBasicSum() > 0) {
            log.info("Добавляю продажу товара: "
                + operation.getSumResult().getCommission().getBasicSum());
            int res;
            ResultMessages.checkResult(res = connection.sellItem(128, bundle
                .getString("comission"), operation.getSumResult()
                .getCommission().getBasicSum(), 1000, 2));
          }
        } else if (operation.getSumResult().getOut().getBasicSum()
            + operation.getSumResult().getCommission()
                .getBasicSum() > 0) {
          log.info("Добавляю продажу товара: "
              + operation.getSumResult().getOut().getBasicSum());
          int res;
          ResultMessages.checkResult(res = connection
              .sellItem(128, operation.getService()
                  .getPrintName(),
                  operation.getSumResult().getOut()
                      .getBasicSum()
                      + operation.getSumResult()
                          .getCommission()
                          .getBasicSum(), 1000, 1));
        }
        // The change sum is sold as its own item under the "keeper" bundle name, so it adds to the
        // check total paid below.
        if (operation.getSumResult().getChange().getBasicSum() > 0) {
          log.info("Добавляю продажу карты сдачи: "
              + operation.getSumResult().getChange()
                  .getBasicSum());
          int res;
          ResultMessages.checkResult(res = connection.sellItem(128,
              bundle.getString("keeper"), operation
                  .getSumResult().getChange()
                  .getBasicSum(), 1000, 1));
        }
        log.info("Открываю нефискальный документ");
        int res;
        // This result and the one from printFiscalDetail go through logResult, not checkResult,
        // unlike the sellItem and payWithCash results.
        ResultMessages.logResult(res = connection.printFiscalSummary());
        // Only the first rendered block is printed inside the open check, before payment. An empty
        // string is sent when rendering gives nothing.
        String[] str = RenderManager.renderingOperation(DeviceType.YarusKkm,
            operation, data);
        buffer.setModel(str != null && str.length > 0 ? str[0] : "");
        // With no scroll configured, no feed is sent between the text and the payment.
        if (feedLines > 0) {
          log.info("Прокручиваю строк: " + feedLines);
          buffer.setMode(feedLines);
        }
        log.info("Закрываю нефискальный документ");
        ResultMessages.logResult(res = connection.printFiscalDetail());
        log.info("Закрываю чек");
        // Pays with the cash sum and the cashless basic sum; in this branch the cashless part is
        // empty.
        ResultMessages.checkResult(res = connection.payWithCash(sr.getCash()
            .getBasicSum(), sr.getCashLess().getBasicSum()));
        // The keyboard is locked after every fiscal check here, while the model 15 report paths
        // call setKeyboardLock(false) after cutting.
        connection.setKeyboardLock(true);
        log.info("Процедура печати завершена");
        // A second non-blank block prints 3 seconds after the check as its own slip, fed 4 +
        // feedLines lines and cut. Any blocks after the second are not printed in this branch.
        if (str != null && str.length > 1 && !str[1].trim().isEmpty()) {
          ThreadUtil.sleep(3000L);
          log.info("Печатаю второй чек: " + str[1].trim());
          buffer.setModel(str[1].trim());
          buffer.setMode(4 + feedLines);
          buffer.cut();
        }
        return;
      } else if (sr.getCash().getBasicSum() > 0 && !operation.isCopy()
          && !sr.getCashLess().isEmpty()) {
        // This branch adds only one item for the cash sum and pays it with a cashless amount of 0.
        // Commission and change are not added as separate items here.
        log.info("Сумма наличности и сумма карты сдачи больше нуля. "
            + "Печатаю фискальный документ только на "
            + "сумму наличности. Открываю документ");
        openCheck(operation);
        log.info("Добавляю продажу товара: " + sr.getCash());
        int res;
        ResultMessages.checkResult(res = connection.sellItem(128, operation
            .getService().getPrintName(), sr.getCash()
            .getBasicSum(), 1000, 1));
        log.info("Открываю нефискальный документ");
        ResultMessages.logResult(res = connection.printFiscalSummary());
        String[] str = RenderManager.renderingOperation(DeviceType.YarusKkm,
            operation, data);
        buffer.setModel(str != null && str.length > 0 ? str[0] : "");
        if (feedLines > 0) {
          log.info("Прокручиваю строк: " + feedLines);
          buffer.setMode(feedLines);
        }
        log.info("Закрываю нефискальный документ");
        ResultMessages.logResult(res = connection.printFiscalDetail());
        log.info("Закрываю чек");
        ResultMessages.checkResult(res = connection.payWithCash(sr.getCash()
            .getBasicSum(), 0));
        connection.setKeyboardLock(true);
        log.info("Процедура печати завершена");
        if (str != null && str.length > 1 && !str[1].trim().isEmpty()) {
          ThreadUtil.sleep(3000L);
          log.info("Печатаю второй чек: " + str[1].trim());
          buffer.setModel(str[1].trim());
          buffer.setMode(4 + feedLines);
          buffer.cut();
        }
        return;
      }
      // Here every rendered block is printed as a separate cut slip, with 2 seconds between slips
      // and none after the last. Three blocks sleep 2000, 2000 and 0 ms.
      String[] str;
      if ((str = RenderManager.renderingOperation(DeviceType.YarusKkm,
          operation, data)) != null) {
        for (int i = 0; i < str.length; i++) {
          String string = str[i];
          buffer.setModel(string);
          buffer.setMode(4 + feedLines);
          buffer.cut();
          ThreadUtil.sleep(i == str.length - 1 ? 0 : 2000);
        }
      }
    } catch (IOException ex) {
      log.error("Ошибка ввода/вывода при печати чека", ex);
      notifyError(operation, null, ex.getMessage());
      throw ex;
    } catch (StrihResultException ex) {
      reportError(operation, "addOperation", ex.getErrorCode());
    } catch (Exception ex) {
      log.error(
          "Не удалось распечатать чек", ex);
    }
  }

  @Override
  public void printMoney(MoneyCollection moneyCollection, RenderData data)
      throws IOException {
    String[] res;
    // Blocks after the first wait 3 seconds before printing, even when they are null or blank and
    // get skipped. With blocks "A", "" and "B", the method waits 3 s, skips the blank one, waits 3
    // s again, then prints B.
    if ((res = RenderManager.renderingMoneyCollection(DeviceType.YarusKkm,
        moneyCollection, data)) != null && res.length > 0) {
      log.info("Всего чеков " + res.length);
      for (int i = 0; i < res.length; i++) {
        if (i != 0) {
          ThreadUtil.sleep(3000L);
        }
        String str;
        if ((str = res[i]) != null && !str.trim().isEmpty()) {
          buffer.setModel(str);
          buffer.setMode(4 + feedLines);
          buffer.cut();
        }
      }
    }
  }

  @Override
  public PrinterStatus getRenderer() throws IOException {
    // Uses the same pre-cleanup as printing, so polling can also finish a pending print or close
    // an open document.
    checkState();
    PrinterStatus status = new PrinterStatus();
    OperationResult2<Status> yr;
    if ((yr = connection.getStatus()).isSuccess()) {
      Status ss = yr.getData();
      if (lastStatus == null || !lastStatus.equals(ss)) {
        log.info("Получен статус: " + ss);
        lastStatus = ss;
      }
      // In mode 3 a memory report is tried first. If its result is not 0, including the 0x37 that
      // printXReport returns without sending anything once supportMemory is FALSE, it falls back
      // to cancelCheck and then closeShift. The status is then read again.
      if (ss.getMode() == 3) {
        if (printXReport().getResult() != 0) {
          log.info("Не удалось снять отчет в память");
          log.info("Печатаю отчеты из памяти");
          cancelCheck();
          log.info("Закрываю текущую смену");
          closeShift();
        } else {
          log.info("Отчет в память снят успешно");
        }
        if ((yr = connection.getStatus()).isSuccess()) {
          ss = yr.getData();
        }
      }
      // Flag bit 0x02 clear means paper near end; for example, flags 0x00 gives near end and 0x02
      // does not. Submode 1 or 2 sets paper end.
      status.setPaperNearEnd((ss.getFlags() & 0x02) == 0);
      status.setPaperEnd(ss.getSubmode() == 1 || ss.getSubmode() == 2);
      // This test uses the re-read status, so the device counts as offline only if mode 3 remains
      // after the reports. If the re-read failed, the earlier mode 3 reading is used.
      if (ss.getMode() == 3 || ss.getMode() == 5 || ss.getMode() == 6) {
        status.setOnline(false);
      }
      connection.getLastCheckNumber();
    } else {
      log.error("Ошибка при запросе статуса: " + ResultMessages.getMessage(yr));
      status.setError(true);
    }
    OperationResult2<LongStatus> ls;
    // The extended status is logged only when it differs from the last one that was logged.
    if ((ls = connection.getFirmwareInfo()).isSuccess()
        && (lastExtStatus == null || !lastExtStatus.equals(ls.getData()))) {
      log.info(ls.getData());
      lastExtStatus = ls.getData();
    }
    OperationResult2<Short> res;
    // A getLastCheckNumber error of 113 marks the status as an error, on top of any status-query
    // failure.
    if ((res = connection.getLastCheckNumber()).getError() == 113) {
      log.info("Блокирую ФР по ошибке отрезчика");
      status.setError(true);
    }
    if (globalError) {
      status.setError(globalError);
    }
    return status;
  }

  /**
   * Returns the last check number. A failed query or an IOException both return 0, the same value
   * as a real check number 0.
   */
  @Override
  public short getStatusCode() {
    try {
      OperationResult2<Short> cn;
      if ((cn = connection.getLastCheckNumber()).isSuccess()) {
        return cn.getData().shortValue();
      } else {
        log.error("Ошибка при запросе номера чека: " + ResultMessages.getMessage(cn));
      }
    } catch (IOException e1) {
      log.error("Ошибка при получении номера чека");
    }
    return 0;
  }

  @Override
  public void connect() throws IOException {
    connection.open();
  }

  @Override
  public void cancel() {
    connection.close();
  }

  @Override
  public boolean isOnline() {
    // Reports only whether the driver's port is open, without asking the device.
    return connection.getPort().isOpen();
  }

  @Override
  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  /**
   * Returns normally unless the retry after 0x4e fails its checkResult. Any other nonzero code
   * from setPrintMode(0) is passed to reportError without throwing, so the caller goes on adding
   * items.
   */
  private void openCheck(Operation operation) throws IOException, StrihResultException {
    log.info("Пробую открыть чек");
    int res;
    ResultMessages.logResult(res = connection.setPrintMode(0));
    if (res != 0) {
      // смена длится более 24 часов: закрываем её в память и открываем чек заново
      if (res == 0x4e) {
        log.info("Смена превысила 24 часа");
        int res2;
        ResultMessages.logResult(res2 = printXReport().getResult());
        // If the memory report fails, setPrintMode is not retried and the method still returns
        // normally.
        if (res2 != 0) {
          log.error("ФР не поддерживает снятие отчетов в память");
        } else {
          log.info("Смена успешно закрыта в память. Пробуем открыть заново");
          ResultMessages.checkResult(res = connection.setPrintMode(0));
        }
      } else {
        reportError(operation, "openCheck", res);
      }
    }
  }

  /**
   * Sends nothing if the status query fails. A submode of 3 calls connection.printXReport, which
   * is the driver's own method and not this class's printXReport.
   */
  private void checkState() throws IOException {
    OperationResult2<Status> yr;
    if ((yr = connection.getStatus()).isSuccess()) {
      Status ss = yr.getData();
      log.debug("Статус: " + ss);
      if (ss.getSubmode() == 3) {
        log.info("Требуется команда продолжения печати");
        log.info("Результат 'продолжение печати': "
            + connection.printXReport());
      }
      // Only the low 8 bits of the mode are compared, so a mode of 0x108 would match too.
      if ((ss.getMode() & 0xFF) == 8) {
        log.info("Открыт документ. Закрываю");
        log.info("Результат 'отмены чека': " + connection.printSectionReport());
      }
    }
  }

  @Override
  public void disconnect() throws IOException {
    // These two calls fill the cached info and deviceInfo before the table write. The port is not
    // closed here.
    loadKkmInfo();
    loadExtStatus();
    log.info("Модифицирую таблицы ККМа:");
    log.info("Обнуление наличности: ");
    int res;
    // Writes the single byte 0x01 into table 1, row 1, field 2. The result is only logged.
    ResultMessages.logResult(res = connection.writeTableField(0x01, 0x01, 0x02, new byte[] { 0x01 }));
  }

  private void reportError(Operation op, String procedure, int result)
      throws IOException {
    String add = "";
    // For result 0x73 a fresh status is read and appended to the message as mode and submode, for
    // example "[mode=4.0]". If that read fails, nothing is appended.
    if (result == 0x73) {
      OperationResult2<Status> yr;
      if ((yr = connection.getStatus()).isSuccess()) {
        add = "[mode=" + yr.getData().getMode() + "." + yr.getData().getSubmode() + "]";
      } else {
        log.error("Ошибка при запросе статуса: " + ResultMessages.getMessage(yr));
      }
    }
    notifyError(op, procedure, ResultMessages.getMessage(result) + add);
  }

  @Override
  public void resetDevice() throws IOException {
    List<TableData> data;
    // With no rows loaded, nothing is sent, including printDayReportToMemory.
    if ((data = TableLoader.loadRows()) != null && !data.isEmpty()) {
      log.info("Закрываю смену");
      int res;
      // The day report runs before the table writes, and its result is only logged, so the writes
      // go ahead even if it fails.
      ResultMessages.logResult(res = connection.printDayReportToMemory());
      log.info("Прошиваю таблицы ФРа");
      for (TableData td : data) {
        log.info("Записываю данные: " + td.getName() + ", значение=" + td.getValue());
        KkmDriver driver = this.connection;
        int idTable = td.getIdTable();
        int idRow = td.getIdRow();
        int idField = td.getIdField();
        int value = td.getValue();
        int field = idField;
        int row = idRow;
        int table = idTable;
        // Each value must fit one unsigned byte; 255 is sent as the byte 0xFF. A value such as 300
        // throws partway through the loop, after the earlier rows were already written.
        if (value >= 0 && value <= 0xFF) {
          ResultMessages.logResult(res = driver.writeTableField(table, row, field, new byte[] { (byte) value }));
        } else {
          throw new IllegalArgumentException(
              "Значение поля должно быть от 0 до 255");
        }
      }
    }
  }

  @Override
  public void printGroup(GroupOperation operation, RenderData data)
      throws IOException {
    // Guarded the same way as printOperation, but any cash amount opens a fiscal check, even with
    // a cashless part. Cashless-only groups print as text.
    if (operation == null) {
      throw new IllegalArgumentException("Нуждаюсь в Operation");
    }
    if (isConnected()
        && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
      print((Operation) operation, data);
      return;
    }
    checkState();
    log.info("Печатаю чек продажи");
    SumResult sr = operation.getSumResult();
    try {
      if (sr.getCash().getBasicSum() > 0) {
        openCheck(operation);
        // With no child operations, no per-service items are added; only the commission and change
        // items below can follow.
        if (operation.getChildOperations() == null
            || operation.getChildOperations().isEmpty()) {
        } else {
          log.info("Печатаю табличную часть документа");
          // Each child becomes one item priced at its own outgoing sum, so with two children of
          // 5000 and 7000 two items are added.
          for (ChildOperation co : operation.getChildOperations()) {
            log.info("Обрабатываю подуслугу: " + co);
            int res;
            ResultMessages.checkResult(res = connection.sellItem(128, co
                .getService().getPrintName(), co
                .getSumOutcome().getBasicSum(), 1000, 1));
          }
        }
        if (operation.getSumResult().getCommission().getBasicSum() > 0) {
          log.info("Добавляю продажу комиссии: "
              + operation.getSumResult().getCommission().getBasicSum());
          int res;
          ResultMessages.checkResult(res = connection.sellItem(128, bundle
              .getString("comission"), operation.getSumResult()
              .getCommission().getBasicSum(), 1000, 2));
        }
        if (operation.getSumResult().getChange().getBasicSum() > 0) {
          log.info("Добавляю продажу карты сдачи: "
              + operation.getSumResult().getChange().getBasicSum());
          int res;
          // The change item here uses the "change" bundle key, while printOperation uses "keeper"
          // for the same sum.
          ResultMessages.checkResult(res = connection.sellItem(128, bundle
              .getString("change"), operation.getSumResult()
              .getChange().getBasicSum(), 1000, 1));
        }
        // Unlike printOperation, no printFiscalSummary or printFiscalDetail brackets the text, and
        // only the first group block is printed.
        String[] str = RenderManager.renderingGroupOperation(
            DeviceType.YarusKkm, operation, data);
        buffer.setModel(str != null && str.length > 0 ? str[0] : "");
        if (feedLines > 0) {
          log.info("Прокручиваю строк: " + feedLines);
          buffer.setMode(feedLines);
        }
        log.info("Закрываю чек");
        int res;
        ResultMessages.checkResult(res = connection.payWithCash(sr.getCash()
            .getBasicSum(), sr.getCashLess().getBasicSum()));
        try {
          // An interrupt during this 500 ms pause is restored on the thread, and the keyboard is
          // still locked afterwards.
          Thread.sleep(500L);
        } catch (InterruptedException e1) {
          Thread.currentThread().interrupt();
        }
        connection.setKeyboardLock(true);
        log.info("Процедура печати завершена");
        return;
      }
      // When there is no cash, only the first rendered block is printed, with a 1 second pause
      // between the feed and the cut.
      String[] str = RenderManager.renderingOperation(DeviceType.YarusKkm,
          operation, data);
      buffer.setModel(str != null && str.length > 0 ? str[0] : "");
      buffer.setMode(4 + feedLines);
      ThreadUtil.sleep(1000L);
      buffer.cut();
      return;
    } catch (IOException ex) {
      log.error("Ошибка ввода/вывода при печати чека", ex);
      notifyError(operation, null, ex.getMessage());
      throw ex;
    } catch (StrihResultException ex) {
      reportError(operation, "addOperation", ex.getErrorCode());
    } catch (Exception ex) {
      log.error(
          "Не удалось распечатать чек", ex);
    }
  }

  @Override
  public ReportResult printXReport() throws IOException {
    // Once supportMemory is FALSE, it returns result 0x37 with the error flag false and sends
    // nothing. getRenderer treats that nonzero result as a failed report.
    if (supportMemory != null && !supportMemory.booleanValue()) {
      log.info("ФР не поддерживает снятие отчетов в память[supportMemory=false]");
      return new ReportResult(0x37, false, null);
    }

    log.info("Закрываю отчет в память");
    int res;
    ResultMessages.logResult(res = connection.printZReportToMemory());
    if (res == 0x37) {
      supportMemory = Boolean.FALSE;
    }
    log.info("Ожидаем статуса 4.0");
    // The method waits for mode 4, submode 0 before reading the clock, so the time is compared
    // only after the report finishes.
    StatusWaiter.waitReady(connection, 4, 0);
    Date date = new Date();
    log.info("Локальное время: " + date);
    OperationResult2<LongStatus> ls;
    if ((ls = connection.getFirmwareInfo()).isSuccess()) {
      log.info("Время ккм: " + ls.getData().getDate());
      // The device clock is reset from local time only if the two differ by more than 300000 ms (5
      // minutes). A 4 minute gap leaves it alone. The returned result still reflects only
      // printZReportToMemory.
      if (Math.abs(ls.getData().getDate().getTime() - date.getTime()) > 300000L) {
        log.info("Время отличается более чем на 5 минут, корректирую");
        log.info("Устанавливаю время: "
            + connection.setTime6(date));
        log.info("Устанавливаю дату: "
            + connection.setDate(date));
        log.info("Подтверждаю дату: "
            + connection.setFiscalDate(date));
      } else {
        log.info("Корректировка времени не требуется");
      }
    } else {
      log.error("Ошибка при получении статуса: "
          + ResultMessages.getMessage(ls));
    }

    return new ReportResult(res, res != 0, ResultMessages.getMessage(res));
  }

  @Override
  public ReportResult requestReportByDate(Date start, Date finish,
      boolean shortReport, String password) throws IOException {
    // A short report passes 0 and a full report passes 1; the password is handed to the driver
    // unchanged.
    int res = connection.printFpReportByDateRange(start, finish,
        shortReport ? 0 : 1, password);
    return new ReportResult(res, res != 0, ResultMessages.getMessage(res));
  }

  @Override
  public void printCustom(CustomData customData, RenderData renderData)
      throws IOException {
    String[] res;
    // Only the first rendered block is printed. A null or empty result is logged, and nothing is
    // sent.
    if ((res = RenderManager.renderingCustomData(DeviceType.YarusKkm, customData,
        renderData)) != null
        && res.length > 0) {
      buffer.setModel(res[0]);
      buffer.setMode(4 + feedLines);
      buffer.cut();
    } else {
      log.error("Нечего печатать");
    }
  }

  @Override
  public PrinterType getPrinterType() {
    return PrinterType.Kkm;
  }

  @Override
  public boolean isShiftOpen() throws IOException {
    // Returns true only when the device clock is more than 3 minutes ahead of local time and at
    // most 2 hours ahead. With local 12:00 and device 12:10, the difference is -600000 ms, so it
    // returns true. A device clock behind local time, a larger lead, or a failed query returns
    // false.
    Date date = new Date();
    log.info("Локальное время: " + date);
    OperationResult2<LongStatus> ls;
    if ((ls = connection.getFirmwareInfo()).isSuccess()) {
      log.info("Время ккм: " + ls.getData().getDate());
      if (Math.abs(ls.getData().getDate().getTime() - date.getTime()) > 180000L) {
        log.info("Время отличается более чем на 3 минуты.");
        if (date.getTime() - ls.getData().getDate().getTime() > 0L) {
          log.info("Время ФР отстает. Сменим при закрытии смены");
        } else {
          if (date.getTime() - ls.getData().getDate().getTime() >= -7200000L) {
            return true;
          } else {
            log.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
          }
        }
      } else {
        log.info("Корректировка времени не требуется");
      }
    } else {
      log.error("Ошибка при получении статуса: " + ResultMessages.getMessage(ls));
    }
    return false;
  }

  @Override
  public void waitForReady() throws IOException, InterruptedException {
    // Runs the same memory report and status wait as printXReport, but resets the clock when the
    // gap exceeds 3 minutes, and only after sleeping out that gap.
    if (supportMemory == null || supportMemory.booleanValue()) {
      log.info("Закрываю отчет в память");
      int res;
      ResultMessages.logResult(res = connection.printZReportToMemory());
      if (res == 0x37) {
        supportMemory = Boolean.FALSE;
      }
      log.info("Ожидаем статуса 4.0");
      StatusWaiter.waitReady(connection, 4, 0);
      Date date = new Date();
      log.info("Локальное время: " + date);
      OperationResult2<LongStatus> ls;
      if ((ls = connection.getFirmwareInfo()).isSuccess()) {
        log.info("Время ккм: " + ls.getData().getDate());
        long sleepTime;
        if ((sleepTime = Math.abs(ls.getData().getDate().getTime() - date.getTime())) > 180000L) {
          log.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
          // The thread sleeps for the whole gap plus 10 seconds before setting the time; a 240000
          // ms gap sleeps 250000 ms. An interrupt here ends the method with InterruptedException
          // before the time is set.
          Thread.sleep(sleepTime + 10000L);
          date = new Date();
          log.info("Устанавливаю время: "
              + connection.setTime6(date));
          log.info("Устанавливаю дату: "
              + connection.setDate(date));
          log.info("Подтверждаю дату: "
              + connection.setFiscalDate(date));
        } else {
          log.info("Корректировка времени не требуется");
        }
      } else {
        log
            .error("Ошибка при получении статуса: "
                + ResultMessages.getMessage(ls));
      }
    } else {
      log.info("ФР не поддерживает снятие отчетов в память[supportMemory=false]");
    }
  }
}
