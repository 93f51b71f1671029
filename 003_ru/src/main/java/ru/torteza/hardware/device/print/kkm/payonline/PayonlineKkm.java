/*
 * Drives a fiscal register over a serial port through PayonlineKkmDriver. For each operation it
 * either builds a fiscal receipt or prints rendered text through PayOnlinePrinter, which wraps the
 * same driver. A fiscal receipt opens a document, adds goods lines, prints the rendered text and
 * closes with cash or cashless totals. Before printing and during status polls,
 * checkPrintContinuation and getRenderer read the device mode and send continuation, report or
 * shift commands. A sticky globalError flag, set when adding goods returns 166, keeps status polls
 * reporting an error. Clock checks in isShiftOpen, waitForReady and correctClock compare device
 * time with local time and reset it after a Z report.
 */
package ru.torteza.hardware.device.print.kkm.payonline;

import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.hardware.device.print.kkm.KkmUtils;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tablelogger.KkmTableSource;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.payonline.CommandResult2;
import ru.torteza.hardware.proto.payonline.DeviceStatus2;
import ru.torteza.hardware.proto.payonline.LongStatus;
import ru.torteza.hardware.proto.payonline.OperationResult2;
import ru.torteza.hardware.proto.payonline.PayonlineKkmDriver;
import ru.torteza.hardware.proto.payonline.ReadyWaiter;
import ru.torteza.hardware.proto.payonline.ResultMessages;
import ru.torteza.hardware.proto.payonline.StrihResultException;
import ru.torteza.hardware.proto.shtihm.ShtrihInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ThreadUtil;

/**
 * Fiscal register driver over a serial port. Receipts are either registered fiscally through the
 * protocol or printed as plain text through printer. Status polling also triggers shift recovery
 * actions.
 */
public class PayonlineKkm extends AbstractKkmDevice implements KkmTableSource {

    /**
     * Command channel for every device call in this class; the printer field is built on this same
     * instance, so text printing and fiscal commands share one serial connection.
     */
    private PayonlineKkmDriver protocol;
    private PayOnlinePrinter printer;
    private Logger logger;
    private ResourceBundle bundle;
    /**
     * Cached device identity, null until the first successful readDeviceInfo; a failed read leaves
     * it null so the next getKkmInfo call asks the device again.
     */
    private ShtrihInfo kkmInfo;
    /**
     * Cached firmware status with the same lazy pattern as kkmInfo; it is filled only from
     * getFirmwareStatus, while getRenderer and the clock methods read fresh status each time.
     */
    private LongStatus firmwareStatus;
    private DeviceInfo deviceInfo;
    private KkmOptions options;
    /**
     * Extra feed lines taken from the scroll option; stays 0 unless the option is positive. Most
     * slip paths feed 4 + stringFeed lines before cutting, while fiscal and mixed receipts feed
     * stringFeed alone after the first chunk, and only when it is above zero.
     */
    private int stringFeed;
    /**
     * Last short status seen by getRenderer, kept only so a status is logged when it changes
     * rather than on every poll.
     */
    private DeviceStatus2 lastStatus;
    /**
     * Last long status seen by getRenderer, used the same way as lastStatus to log only changes.
     */
    private LongStatus lastLongStatus;
    /**
     * Set to true when adding a goods line returns code 166; no code in this class sets it back to
     * false, so from then on every getRenderer result carries the error flag.
     */
    private boolean globalError;
    /**
     * External switch read by waitForReady; the Z report and clock correction there run only while
     * it reports available.
     */
    private KkmStatusQuery control;

    /**
     * Takes the port, options and status query, and throws IllegalArgumentException if any of them
     * is null. Passwords reach the driver only when they are made entirely of digits. For example,
     * "0030" sets 30, while "12a", an empty string or null keeps the driver's default. A digit
     * string beyond the int range makes Integer.parseInt throw NumberFormatException out of the
     * constructor.
     */
    public PayonlineKkm(SerialPort port, KkmOptions opts, KkmStatusQuery control) {
        super(DeviceType.PayonlineKkm, port, opts);
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        if (opts == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
        }

        if (control == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmControl");
        }
        
        // The driver is created before the printer below, because PayOnlinePrinter is constructed
        // around it.
        this.protocol = new PayonlineKkmDriver(port);
        this.control = control;            
        this.printer = new PayOnlinePrinter(protocol);
        // The "print" logger is taken with additivity off, so its events go only to appenders
        // attached to that logger and do not also reach the root logger's appenders.
        this.logger = Logger.getLogger("print");
        this.logger.setAdditivity(false);

        if (opts.getAdminPassword() != null && opts.getAdminPassword().matches("^\\d+$")) {
            logger.info("Установлен пароль администратора");
            protocol.setAdminPassword(Integer.parseInt(opts.getAdminPassword()));
        } else {
            logger.info("Используется пароль администратора по-умолчанию");
        }

        if (opts.getOperatorPassword() != null && opts.getOperatorPassword().matches("^\\d+$")) {
            logger.info("Установлен пароль оператора");
            protocol.setOperatorPassword(Integer.parseInt(opts.getOperatorPassword()));
        } else {
            logger.info("Используется пароль оператора по-умолчанию");
        }

        // Supplies the line labels "comission", "change" and "sms.comm" used when fiscal receipts
        // add goods lines.
        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        // Vendor and port are known at construction; model, protocol, serial and firmware are
        // filled in later by getKkmInfo and getFirmwareStatus.
        deviceInfo = new DeviceInfo(DeviceType.PayonlineKkm);
        deviceInfo.setVendor("PAYONLINE-01-фа");
        deviceInfo.setPort(port.getName());

        // A null, zero or negative scroll option leaves stringFeed at 0, so feeds fall back to
        // their base counts.
        if (opts.getScroll() != null && opts.getScroll() > 0) {
            stringFeed = opts.getScroll();
        }
    }



    /**
     * Reads the device identity once and logs it. It also writes model as "name,id=model" and
     * protocol as "proto.subproto" into deviceInfo. On a failed read it logs the error and returns
     * null (or the earlier cached value, if any). An IOException from the driver propagates to the
     * caller.
     */
    private ShtrihInfo getKkmInfo() throws IOException {
        if (kkmInfo == null) {
            OperationResult2<ShtrihInfo> kkm;
            if ((kkm = protocol.readDeviceInfo()).isSuccess()) {
                kkmInfo = kkm.getData();
                logger.info("Информация о ККМ:");
                logger.info("    Модель: " + kkmInfo.getModel());
                logger.info("    Название: " + kkmInfo.getName());
                logger.info("    Протокол: " + kkmInfo.getProto() + "." + kkmInfo.getSubproto());
                logger.info("    Тип: " + kkmInfo.getType() + "." + kkmInfo.getSubtype());
                deviceInfo.setModel(kkmInfo.getName() + ",id=" + kkmInfo.getModel());
                deviceInfo.setProto(kkmInfo.getProto() + "." + kkmInfo.getSubproto());
            } else {
                logger.error("Получена ошибка на запрос информации о ккм: " + kkm.getError());
            }
        }
        return kkmInfo;
    }

    /**
     * Reads the long status once, logs version, build, build date, INN and serial number, and
     * copies the serial and a combined firmware string into deviceInfo. A failed read is logged
     * and returns null, and the next call retries.
     */
    private LongStatus getFirmwareStatus() throws IOException {
        if (this.firmwareStatus == null) {
            OperationResult2<LongStatus> result;
            if ((result = this.protocol.readFnInfo()).isSuccess()) {
                this.firmwareStatus = result.getData();
                logger.info("Расширенный статус:");
                logger.info("    Версия ПО фискального регистратора     : "
                                    + this.firmwareStatus.getSoftwareVersion());
                logger.info("    Сборка ПО фискального регистратора     : "
                                    + this.firmwareStatus.getBuildFr());
                logger.info("    Дата сборки ПО фискального регистратора: "
                                    + this.firmwareStatus.getSoftwareDateBuild());
                logger.info("    ИНН: " + this.firmwareStatus.getInn());
                logger.info("    Заводской номер: " + this.firmwareStatus.getNumber());
                this.deviceInfo.setSerial(Integer.toString(this.firmwareStatus.getNumber()));
                this.deviceInfo.setFirmware("ККТ: " + this.firmwareStatus.getSoftwareVersion()
                                                            + "/" + this.firmwareStatus.getBuildFr()
                                                            + " от " + this.firmwareStatus.getSoftwareDateBuild());
            } else {
                logger.error("Получена ошибка на запрос информации о ккм: " + result.getError());
            }
        }
        return this.firmwareStatus;
    }

    /**
     * Sends the driver's printXReport command and wraps the raw code. The failure flag is set for
     * any non-zero code, and the message comes from ResultMessages.
     */
    @Override
    public final ReportResult openShift() throws IOException {
        logger.info("Пробую снять X-отчет");
        int out = protocol.printXReport();
        ResultMessages.logResult(out);
        return new ReportResult(out, out != 0, ResultMessages.getErrorMessage(out));
    }

    /**
     * Sends the driver's printZReport. Code 0 notifies listeners with a null ZReportInfo. Code 0
     * or 22 is followed by printDuplicateReceipt, which the log calls reopening the shift, and its
     * code is only logged. The returned result reflects only the Z command, so code 22 is still
     * reported as a failure even though the follow-up ran.
     */
    @Override
    public final ReportResult closeShift() throws IOException {
        logger.info("Пробую снять Z-отчет");
        int out = protocol.printZReport();
        ResultMessages.logResult(out);
        if (out == 0) {
            notifyReport((ZReportInfo) null);
        }
        if (out == 0 || out == 22) {
            logger.info("Пробую снова открыть смену");
            ResultMessages.logResult(protocol.printDuplicateReceipt());
        }
        return new ReportResult(out, out != 0, ResultMessages.getErrorMessage(out));
    }

    /**
     * Logs that the operation is unsupported and delegates to closeShift, so every call sends a Z
     * report and possibly the follow-up command.
     */
    @Override
    public final ReportResult cancelCheck() throws IOException {
        logger.info("Попытка снять Z-отчет из памяти");
        logger.info("Не поддерживается");
        return closeShift();
    }

    /**
     * Routes an operation to the fiscal path when the device is disconnected or the service is not
     * flagged non-fiscal (a null flag counts as fiscal); otherwise it falls through to the
     * inherited print. Inside the fiscal path, IOExceptions are reported through notifyError and
     * rethrown. Any other exception is reported and swallowed, so the caller sees a normal return.
     */
    @Override
    public final void printOperation(Operation operation, RenderData renderData)
                                                                                    throws IOException {
        String[] str;
        if (!this.isConnected()
                    || !Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            if (operation == null) {
                throw new IllegalArgumentException("Нуждаюсь в Operation");
            }

            // Settles device state first, covering pending continuation, an open document, an
            // overdue or closed shift, so the new document starts from a usable mode.
            checkPrintContinuation();
            this.logger.info("Печатаю чек продажи");
            SumResult sr = operation.getSumResult();

            try {
                // Payment tools 2 and 3 count as bank card; only then may a cash-free sale become
                // a cashless fiscal receipt.
                int paymentTool;
                boolean isBankCard = (paymentTool = operation.getPaymentTool()) == 2
                                                     || paymentTool == 3;

                // Four cases in order. Cash only, not a copy, gives a fiscal cash receipt. No
                // cash, cashless present, bank card, not a copy, gives a fiscal cashless receipt.
                // Cash plus cashless, not a copy, gives a mixed receipt. Everything else,
                // including every copy, prints as plain text. For example, no cash with cashless
                // under payment tool 1 prints as plain text.
                if (sr.getCash().getBasicSum() > 0 && !operation.isCopy()
                            && sr.getCashLess().isEmpty()) {
                    printFiscalCheck(operation, renderData, false);
                } else if (sr.getCash().getBasicSum() == 0 && !operation.isCopy()
                                   && !sr.getCashLess().isEmpty() && isBankCard) {
                    printFiscalCheck(operation, renderData, true);
                } else if (sr.getCash().getBasicSum() > 0 && !operation.isCopy()
                                   && !sr.getCashLess().isEmpty()) {
                    printMixedCheck(operation, renderData);
                } else {
                    // Plain-text path: renders with the ShtrihPrinter renderer and prints only the
                    // first chunk with a line count of 5. It feeds 4 + stringFeed lines (7 when
                    // scroll is 3) and waits one second before cutting.
                    this.logger.info("Печатаем нефискальный чек");

                    str = RenderManager
                                      .renderingOperation(DeviceType.ShtrihPrinter,
                                                          operation, renderData);
                    this.logger.info("Посылаю на печать");
                    this.printer
                                .printText(str != null && str.length > 0 ? str[0] : "", 5);
                    this.logger.info("Прокручиваю строк: " + (4 + this.stringFeed));
                    printer.setMode(4 + this.stringFeed);
                    ThreadUtil.sleep(1000L);
                    this.logger.info("Отрезаю");
                    printer.cut();
                    this.logger.info("Печать завершена");
                }
            } catch (IOException ex) {
                this.logger.error("Ошибка ввода/вывода при печати чека", ex);
                notifyError(operation, null, ex.getMessage());
                throw ex;
            } catch (Exception ex) {
                this.logger.error("Не удалось распечатать чек", ex);
                notifyError(operation, null, ex.getMessage());
            }
        } else {
            print(operation, renderData);
        }
    }

    /**
     * Prints each non-blank rendered chunk as its own slip. Each slip gets the text, 4 +
     * stringFeed feed lines, a one-second pause and a cut. A three-second pause precedes every
     * chunk after the first, even when the chunk before it was blank and skipped. A null or empty
     * render prints nothing.
     */
    @Override
    public final void printMoney(MoneyCollection moneyCollection, RenderData renderData)
                                                                                          throws IOException {
        RenderFactory.createMoneyCollectionRender(DeviceType.ShtrihKkm,
                                                  renderData.getRenderName());
        String[] str;
        if ((str = RenderManager.renderingMoneyCollection(DeviceType.ShtrihPrinter,
                                                          moneyCollection, renderData)) != null
                    && str.length > 0) {
            logger.info("Всего чеков " + str.length);

            for (int i = 0; i < str.length; ++i) {
                if (i != 0) {
                    ThreadUtil.sleep(3000L);
                }

                if ((str[i]) != null && !str[i].trim().isEmpty()) {
                    printer.setModel(str[i]);
                    printer.setMode(4 + this.stringFeed);
                    ThreadUtil.sleep(1000L);
                    printer.cut();
                }
            }
        }
    }

    /**
     * Polls the device and builds a PrinterStatus from the short status, the long status, the
     * operator-number error code and globalError. It runs checkPrintContinuation first, so a poll
     * can itself send continuation, report and shift commands. A failed short-status read sets the
     * error flag but still goes on to the long status and operator-number checks.
     */
    @Override
    public final PrinterStatus getRenderer() throws IOException {
        this.checkPrintContinuation();

        PrinterStatus printerStatus = new PrinterStatus();
        OperationResult2<DeviceStatus2> result;
        if ((result = this.protocol.readKkmInfo()).isSuccess()) {
            DeviceStatus2 status = result.getData();
            if (this.lastStatus == null || !this.lastStatus.equals(status)) {
                this.logger.info("Получен статус: " + status);
                this.lastStatus = status;
            }

            // In mode 3 this class's printXReport is tried, and it sends a Z report. If it returns
            // non-zero, cancelCheck and then closeShift follow, and each of those sends
            // printZReport again. So one poll can send that command up to three times.
            if (status.getMode() == 3) {
                if (this.printXReport().getResult() != 0) {
                    logger.info("Не удалось снять отчет в память");
                    logger.info("Печатаю отчеты из памяти");
                    this.cancelCheck();
                    logger.info("Закрываю текущую смену");
                    this.closeShift();
                } else {
                    this.logger.info("Отчет в память снят успешно");
                }

                // Status is read again so the paper and online flags below reflect the device
                // after recovery; if this read fails, the pre-recovery status is used.
                if ((result = this.protocol.readKkmInfo()).isSuccess()) {
                    status = result.getData();
                }
            }

            // Paper-near-end is true when the flags bit with value 2 is clear. For example, flags
            // 6 has that bit set and gives false, while flags 4 gives true. Sub-modes 1 and 2 mean
            // paper end.
            printerStatus.setPaperNearEnd((status.getFlags() & 2) == 0);
            printerStatus.setPaperEnd(status.getSubMode() == 1 || status.getSubMode() == 2);
            // Modes 3, 5 and 6 mark the printer offline; any other mode leaves the online flag as
            // the new PrinterStatus holds it.
            if (status.getMode() == 3 || status.getMode() == 5
                        || status.getMode() == 6) {
                printerStatus.setOnline(false);
            }

            // The result of this call is discarded; the operator-number read that matters for the
            // status is the one further down.
            this.protocol.readOperatorNumber();
        } else {
            this.logger.error("Ошибка при запросе статуса: "
                                      + ResultMessages.getErrorMessage(result));
            printerStatus.setError(true);
        }

        // A failed long-status read is ignored here; the long status only feeds the change-only
        // log line.
        OperationResult2<LongStatus> longResult;
        if ((longResult = this.protocol.readFnInfo()).isSuccess()) {
            if (this.lastLongStatus == null
                        || !this.lastLongStatus.equals(longResult.getData())) {
                this.logger.info("Длинный статус: " + longResult.getData());
                this.lastLongStatus = longResult.getData();
            }
        }

        OperationResult2<Short> numberResult;
        // Error code 113 from the operator-number read marks the printer as failed; the log names
        // it a cutter error. Other codes, including success, leave the flag untouched.
        if ((numberResult = this.protocol.readOperatorNumber()).getError() == 113) {
            logger.info("Блокирую ФР по ошибке отрезчика");
            printerStatus.setError(true);
        }

        // Once globalError is set, every later poll reports an error regardless of what the device
        // answered.
        if (this.globalError) {
            printerStatus.setError(this.globalError);
        }

        return printerStatus;
    }

    /**
     * Returns the value read by readOperatorNumber. A failed read or an IOException is logged and
     * yields 0, so callers cannot tell a failure from a real value of 0.
     */
    @Override
    public final short getStatusCode() {
        try {
            OperationResult2<Short> result;
            if ((result = this.protocol.readOperatorNumber()).isSuccess()) {
                return result.getData();
            }

            this.logger.error("Ошибка при запросе номера чека: "
                                      + ResultMessages.getErrorMessage(result));
        } catch (IOException ex) {
            this.logger.error("Ошибка при получении номера чека");
        }

        return 0;
    }

    /**
     * Opens the driver's port; it does not read identity info, which happens in disconnect.
     */
    @Override
    public final void connect() throws IOException {
        this.protocol.open();
    }

    /**
     * Closes the driver; this, not disconnect, is the method here that calls close.
     */
    @Override
    public final void cancel() {
        this.protocol.close();
    }

    /**
     * Reports only whether the serial port is open, not whether the device answers commands.
     */
    @Override
    public final boolean isOnline() {
        return this.protocol.getPort().isOpen();
    }

    /**
     * Returns the shared DeviceInfo instance; its model, protocol, serial and firmware stay unset
     * until getKkmInfo and getFirmwareStatus have succeeded.
     */
    @Override
    public final DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * Registers only the cash part fiscally: one goods line for the cash sum under the service's
     * print name, then a close with that cash amount and zero for the other two totals. The first
     * rendered chunk is printed between getSessionState and getSessionCount, which the logs call
     * opening and closing a non-fiscal document. Only addGoods errors throw. The other codes are
     * just logged, so a failed close still goes on to the remaining slips.
     */
    private void printMixedCheck(Operation operation, RenderData renderData)
                                                                            throws Exception {
        logger.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю "
                            + "фискальный документ только на сумму наличности. Открываю документ");
        SumResult sr = operation.getSumResult();
        openCheck(operation);
        logger.info("Добавляю продажу товара: " + sr.getCash());
        int out;
        ResultMessages.throwOnError(out = this.protocol.addGoods(128, operation
                                                                                       .getService()
                                                                                       .getPrintName(), sr.getCash()
                                                                                                          .getBasicSum(),
                                                                 1000, 1));
        logger.info("Открываю нефискальный документ");
        ResultMessages.logResult(out = this.protocol.getSessionState());
        String[] str;
        str = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation,
                                               renderData);
        // Only the first rendered chunk goes in the receipt. The rest are printed below as
        // separate slips after the check is closed.
        this.printer.setModel(str != null && str.length > 0 ? str[0] : "");
        // Here the feed is stringFeed alone and is skipped when it is 0, unlike the 4 + stringFeed
        // used before cuts.
        if (this.stringFeed > 0) {
            logger.info("Прокручиваю строк: " + this.stringFeed);
            this.printer.setMode(this.stringFeed);
        }

        logger.info("Закрываю нефискальный документ");
        ResultMessages.logResult(out = this.protocol.getSessionCount());
        logger.info("Закрываю чек");
        ResultMessages
                      .logResult(out = this.protocol.closeCheck(sr.getCash()
                                                                  .getBasicSum(), 0,
                                                                0));
        // Each later non-blank chunk is trimmed and printed as its own slip after a three-second
        // pause, with 4 + stringFeed feed lines and a cut.
        if (str != null) {
            for (int i = 1; i < str.length; ++i) {
                if (!str[i].trim().isEmpty()) {
                    ThreadUtil.sleep(3000L);
                    String chunk = str[i].trim();
                    logger.info("Печатаю следующий чек: " + chunk);
                    this.printer.setModel(chunk);
                    this.printer.setMode(4 + this.stringFeed);
                    this.printer.cut();
                }
            }
        }

        logger.info("Процедура печати завершена");
    }

    /**
     * Builds a full fiscal receipt. It opens the document, optionally sends the customer address,
     * and adds goods lines for the sale, commission, extra commission service and change card. It
     * then prints the first rendered chunk, closes with cash or cashless totals and prints the
     * remaining chunks as slips. Any addGoods or close error throws out to the caller, where
     * printOperation or printGroup reports it.
     */
    private void printFiscalCheck(Operation operation, RenderData renderData,
                                  boolean isCashless) throws Exception {
        logger.info("Печатаем фискальный чек");
        SumResult sr = operation.getSumResult();
        openCheck(operation);
        String address;
        // A non-null e-check address is sent as TLV tag 1008, encoded in windows-1251; its result
        // is only logged, so a rejected address does not stop the receipt.
        if ((address = operation.geteCheckAddress()) != null) {
            logger.info("Добавляю телефон/адрес покупателя");
            ResultMessages
                          .logResult(this.protocol.sendTlv(1008, address.getBytes("cp1251")));
        }

        // Tracks the line count passed to printText: each goods line adds 2, and 5 is added after
        // the main lines. For example, a group with two children and a commission gives 2+2+2 = 6,
        // then 11, then 13 with a change card line.
        int stringCount = 0;
        // A group operation gets one goods line per child, using the child's print name and
        // outcome sum, plus a separate commission line when commission is positive. A null or
        // empty child list adds only the commission line.
        if (operation instanceof GroupOperation) {
            GroupOperation gOperation;
            if ((gOperation = (GroupOperation) operation).getChildOperations() != null
                        && !gOperation.getChildOperations().isEmpty()) {
                logger.info("Печатаю табличную часть документа");

                for (ChildOperation child : gOperation.getChildOperations()) {
                    logger.info("Обрабатываю подуслугу: " + child);

                    int res;
                    ResultMessages.throwOnError(res = this.protocol.addGoods(128, child
                                                                                            .getService()
                                                                                            .getPrintName(), child
                                                                                                                  .getSumOutcome()
                                                                                                                  .getBasicSum(),
                                                                             1000,
                                                                             1));

                    stringCount += 2;
                }
            }

            if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                logger.info("Добавляю продажу комисии: "
                                    + operation.getSumResult().getChange().getBasicSum());
                int res;
                ResultMessages
                              .throwOnError(res = this.protocol
                                                           .addGoods(128, this.bundle
                                                                                     .getString("comission"), operation
                                                                                                                      .getSumResult()
                                                                                                                      .getCommission()
                                                                                                                      .getBasicSum(),
                                                                     1000, 2));
                stringCount += 2;
            }
        } else if (renderData.isUseFiscalDepartments()) {
            if (operation.getSumResult().getOut().getBasicSum() > 0) {
                logger.info("Добавляю продажу товара: "
                                    + operation.getSumResult().getOut().getBasicSum());
                int res;
                // Code 166 sets the sticky globalError before throwOnError raises, so the error
                // remains visible in later getRenderer polls after this receipt fails.
                if ((res = this.protocol.addGoods(128, operation.getService()
                                                                .getPrintName(), operation
                                                                                          .getSumResult()
                                                                                          .getOut()
                                                                                          .getBasicSum(),
                                                  1000, 1)) == 166) {
                    this.globalError = true;
                    logger.info("Ставлю глобальную ошибку");
                }

                ResultMessages.throwOnError(res);
                stringCount = 2;
            }

            if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                logger.info("Добавляю продажу товара: "
                                    + operation.getSumResult().getChange().getBasicSum());
                int res;
                ResultMessages
                              .throwOnError(res = this.protocol
                                                           .addGoods(128, this.bundle
                                                                                     .getString("comission"), operation
                                                                                                                      .getSumResult()
                                                                                                                      .getCommission()
                                                                                                                      .getBasicSum(),
                                                                     1000, 2));
                stringCount += 2;
            }
        } else if (operation.getSumResult().getOut().getBasicSum()
                           + operation.getSumResult().getCommission().getBasicSum() > 0) {
            logger.info("Добавляю продажу товара: "
                                + operation.getSumResult().getOut().getBasicSum());
            int res;
            ResultMessages
                          .throwOnError(res = this.protocol.addGoods(128, operation
                                                                                          .getService()
                                                                                          .getPrintName(), operation
                                                                                                                       .getSumResult()
                                                                                                                       .getOut()
                                                                                                                       .getBasicSum()
                                                                                     + operation
                                                                                               .getSumResult()
                                                                                               .getCommission()
                                                                                               .getBasicSum(),
                                                                     1000, 1));
            stringCount = 2;
        }

        stringCount += 5;
        Sum commService;
        // A non-null extra commission service adds its own line. Its label comes from the
        // "sms.comm" application property, falling back to the bundle text of the same key.
        if ((commService = operation.getSumResult().getCommService()) != null) {
            String commServiceName = AppDefaults.getInstance().getProperty("sms.comm",
                                                                    this.bundle.getString("sms.comm"));
            logger.info("Добавляю продажу товара: " + commServiceName);
            int res;
            ResultMessages.throwOnError(res = this.protocol.addGoods(128, commServiceName, commService
                                                                                                .getBasicSum(), 1000, 1));

            stringCount += 2;
        }

        int sumChange;
        // A positive change-card sum from KkmUtils is sold as a further goods line under the
        // bundle's "change" label.
        if ((sumChange = KkmUtils.getChangeSum(operation)) > 0) {
            logger.info("Добавляю продажу карты сдачи: " + sumChange);
            int res;
            ResultMessages.throwOnError(res = this.protocol.addGoods(128, this.bundle
                                                                                       .getString("change"), sumChange, 1000, 1));
            stringCount += 2;
        }

        String[] str;
        // Fiscal receipts render with the ShtrihKkm renderer, while plain-text paths use
        // ShtrihPrinter.
        str = RenderManager.renderingOperation(DeviceType.ShtrihKkm, operation,
                                               renderData);
        printer.printText(str != null && str.length > 0 ? str[0] : "", stringCount);
        if (stringFeed > 0) {
            logger.info("Прокручиваю строк: " + stringFeed);
            printer.setMode(stringFeed);
        }

        logger.info("Закрываю чек");
        // Cash paid is reduced by the change amount when the payback type is 2. For example, cash
        // 10000 with change 1500 closes with 8500.
        int cash = sr.getCash().getBasicSum();
        if (operation.getPaybackType() == 2) {
            cash -= operation.getChange().getSum().getBasicSum();
        }

        int res;
        // A cash receipt closes with cash and cashless in the first two amounts. A cashless
        // receipt puts the whole cashless sum in the third amount and zero in the first two.
        if (!isCashless) {
            res = this.protocol.closeCheck(cash, sr.getCashLess()
                                                          .getBasicSum(), 0);
        } else {
            res = this.protocol.closeCheck(0, 0, sr.getCashLess()
                                                          .getBasicSum());
        }

        // A close error throws here, before the extra slips, so those slips print only after a
        // successful close.
        ResultMessages.throwOnError(res);
        if (str != null) {
            for (int i = 1; i < str.length; ++i) {
                if (!str[i].trim().isEmpty()) {
                    ThreadUtil.sleep(3000L);
                    String chunk = str[i].trim();
                    logger.info("Печатаю следующий чек: " + chunk);
                    printer.setModel(chunk);
                    printer.setMode(4 + stringFeed);
                    printer.cut();
                }
            }
        }

        // A short pause after printing; if the thread is interrupted, the interrupt flag is
        // restored rather than lost.
        try {
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        logger.info("Процедура печати завершена");
    }

    /**
     * Runs the same goods-line logic as the main part of printFiscalCheck and returns the
     * resulting line count without the base 5. It sends real addGoods commands, so calling it adds
     * lines to whatever document is open, and code 166 sets globalError just as the receipt path
     * does.
     */
    private int countCheckLines(Operation operation, RenderData renderData)
                                                                           throws IOException, StrihResultException {
        int stringCount = 0;
        if (operation instanceof GroupOperation) {
            GroupOperation group;
            if ((group = (GroupOperation) operation).getChildOperations() != null
                        && !group.getChildOperations().isEmpty()) {
                logger.info("Печатаю табличную часть документа");

                for (ChildOperation co : group.getChildOperations()) {
                    logger.info("Обрабатываю подуслугу: " + co);

                    int res;
                    ResultMessages.throwOnError(res = this.protocol.addGoods(128, co
                                                                                           .getService()
                                                                                           .getPrintName(), co
                                                                                                                 .getSumOutcome()
                                                                                                                 .getBasicSum(),
                                                                             1000,
                                                                             1));

                    stringCount += 2;
                }
            }

            if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                logger.info("Добавляю продажу комисии: "
                                    + operation.getSumResult().getChange().getBasicSum());
                int res;
                ResultMessages.throwOnError(res = this.protocol.addGoods(128, this.bundle
                                                                                         .getString("comission"), operation
                                                                                                                          .getSumResult()
                                                                                                                          .getCommission()
                                                                                                                          .getBasicSum(),
                                                                         1000, 2));

                stringCount += 2;
            }
        } else if (renderData.isUseFiscalDepartments()) {
            if (operation.getSumResult().getOut().getBasicSum() > 0) {
                logger.info("Добавляю продажу товара: "
                                    + operation.getSumResult().getOut().getBasicSum());
                int res;
                if ((res = this.protocol.addGoods(128, operation.getService()
                                                                .getPrintName(), operation
                                                                                          .getSumResult()
                                                                                          .getOut()
                                                                                          .getBasicSum(),
                                                  1000, 1)) == 166) {
                    this.globalError = true;
                    logger.info("Ставлю глобальную ошибку");
                }

                ResultMessages.throwOnError(res);
                stringCount = 2;
            }

            if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                logger.info("Добавляю продажу товара: "
                                    + operation.getSumResult().getChange().getBasicSum());
                int res;
                ResultMessages.throwOnError(res = this.protocol.addGoods(128, this.bundle
                                                                                         .getString("comission"), operation
                                                                                                                          .getSumResult()
                                                                                                                          .getCommission()
                                                                                                                          .getBasicSum(),
                                                                         1000, 2));

                stringCount += 2;
            }
        } else if (operation.getSumResult().getOut().getBasicSum()
                           + operation.getSumResult().getCommission().getBasicSum() > 0) {
            logger.info("Добавляю продажу товара: "
                                + operation.getSumResult().getOut().getBasicSum());
            int res;
            ResultMessages.throwOnError(res = this.protocol.addGoods(128, operation
                                                                                      .getService()
                                                                                      .getPrintName(), operation
                                                                                                                   .getSumResult()
                                                                                                                   .getOut()
                                                                                                                   .getBasicSum()
                                                                                 + operation
                                                                                           .getSumResult()
                                                                                           .getCommission()
                                                                                           .getBasicSum(),
                                                                     1000, 1));
            stringCount = 2;
        }

        return stringCount;
    }

    /**
     * Starts a document with startDocument(0) and tries to recover from known refusal codes. Codes
     * 78 and 22 run printXReport and retry once; if that report fails, the method returns without
     * throwing. Code 2 calls readOperatingMode and printDuplicateReceipt, and retries only when
     * that returns 0. Any other non-zero code is reported through handleProcedureError, which
     * notifies listeners but does not throw.
     */
    private void openCheck(Operation operation) throws IOException, Exception {
        logger.info("Пробую открыть чек");
        int result;
        ResultMessages.logResult(result = this.protocol.startDocument(0));
        if (result != 0) {
            if (result == 78 || result == 22) {
                logger.info("Смена превысила 24 часа");
                ResultMessages.logResult(result = printXReport().getResult());
                if (result != 0) {
                    logger.error("ФР не поддерживает снятие отчетов в память");
                    return;
                }

                logger.info("Смена успешно закрыта в память. Пробуем открыть заново");
                // The retry throws on error, so a second refusal after a successful report stops
                // the receipt.
                ResultMessages.throwOnError(result = this.protocol.startDocument(0));
            } else if (result == 2) {
                logger.error("Неверное состояние фн, Пробуем открыть смену");
                readOperatingMode();
                if ((result = this.protocol.printDuplicateReceipt()) == 0) {
                    logger.info("Открытие смены прошло успешно, пробую открыть чек");
                    ResultMessages.throwOnError(result = this.protocol.startDocument(0));
                    logger.debug("Код ошибки открытия смены: " + result);
                }
            } else {
                handleProcedureError(operation, "openCheck", result);
            }
        }
    }

    /**
     * Reads the short status and, if the read succeeds, applies each check on its own, not as
     * else-if. Sub-mode 3 triggers getReceiptStatus, which the log calls continuing printing. A
     * low mode byte of 8 triggers getLastDocNumber, which the log calls cancelling the check. Mode
     * 3 runs printXReport, and mode 4 runs readOperatingMode followed by printDuplicateReceipt. A
     * failed status read does nothing.
     */
    private void checkPrintContinuation() throws IOException {
        OperationResult2<DeviceStatus2> result;
        DeviceStatus2 ret;
        if ((result = this.protocol.readKkmInfo()).isSuccess()) {
            ret = result.getData();
            this.logger.debug("Статус: " + ret);
            if (ret.getSubMode() == 3) {
                this.logger.info("Требуется команда продолжения печати");
                this.logger.info("Результат 'продолжение печати': "
                                         + this.protocol.getReceiptStatus());
            }

            // Masking with 255 compares only the low byte of the mode, so a mode value carrying
            // higher bits still matches 8.
            if ((ret.getMode() & 255) == 8) {
                this.logger.info("Открыт документ. Закрываю");
                this.logger.info("Результат 'отмены чека': " + this.protocol
                                                                                 .getLastDocNumber());
            }

            if (ret.getMode() == 3) {
                logger.info("Смена открыта более 24 часов.");
                printXReport();
            }

            if (ret.getMode() == 4) {
                this.logger.info("Смена закрыта. Открываю смену.");
                this.readOperatingMode();
                this.logger.info("Результат 'открытия смены' :"
                                         + this.protocol.printDuplicateReceipt());
            }
        }

    }

    /**
     * Fills the cached identity and firmware info, which the device is actually asked for only
     * while each cache is still empty. It then logs the value returned by getDeviceMode; the port
     * is left open.
     */
    @Override
    public final void disconnect() throws IOException {
        this.getKkmInfo();
        this.getFirmwareStatus();
        this.logger.info("Количество неотправленных фискальных документов: "
                                 + this.protocol.getDeviceMode());
    }

    /**
     * Reports a failed procedure to listeners with the message for its code. For code 115 it
     * appends the current mode as "[mode=M.S]", for example "[mode=4.0]". If that status read
     * fails, the suffix stays empty and the read error is logged.
     */
    private void handleProcedureError(Operation op, String procedure, int err)
                                                                           throws IOException {

        String add = "";
        if (err == 115) {
            OperationResult2<DeviceStatus2> result;
            if ((result = this.protocol.readKkmInfo()).isSuccess()) {
                add = "[mode=" + result.getData().getMode() + "."
                              + result.getData().getSubMode() + "]";
            } else {
                this.logger.error("Ошибка при запросе статуса: "
                                          + ResultMessages.getErrorMessage(result));
            }
        }

        this.notifyError(op, procedure, ResultMessages.getErrorMessage(err) + add);
    }

    /**
     * Has no device action; it only logs that no default settings exist.
     */
    @Override
    public final void resetDevice() {
        this.logger.info("Настройки 'по-умолчанию' отсуствуют");
    }

    /**
     * Unlike printOperation, this throws IllegalArgumentException on a null group first. It takes
     * the non-fiscal path only when the device is connected and the service is flagged non-fiscal.
     * Any positive cash gives a fiscal cash receipt, even alongside cashless, and copies are not
     * checked. No cash, cashless present and a bank card give a cashless receipt. Anything else
     * prints the first rendered chunk as plain text.
     */
    @Override
    public final void printGroup(GroupOperation groupOperation, RenderData renderData)
                                                                                      throws IOException {
        if (groupOperation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }

        if (this.isConnected()
                    && Boolean.TRUE.equals(groupOperation.getService().isNotFiscal())) {
            print((Operation) groupOperation, renderData);
        } else {
            this.checkPrintContinuation();
            this.logger.info("Печатаю чек продажи");
            SumResult sr = groupOperation.getSumResult();
            int paymentTool;
            boolean isBankCard = (paymentTool = groupOperation.getPaymentTool()) == 2
                                                 || paymentTool == 3;

            try {
                // There is no mixed branch here. Cash plus cashless goes to printFiscalCheck with
                // isCashless false, which closes with both amounts in one check.
                if (sr.getCash().getBasicSum() > 0) {
                    this.printFiscalCheck(groupOperation, renderData, false);
                } else {
                    String[] str;
                    if (!sr.getCashLess().isEmpty() && sr.getCash().isEmpty()
                                && isBankCard) {
                        this.printFiscalCheck(groupOperation, renderData, true);
                    } else {
                        str = RenderManager
                                           .renderingOperation(DeviceType.ShtrihPrinter,
                                                               groupOperation,
                                                               renderData);
                        this.printer
                                    .printText(str != null && str.length > 0 ? str[0] : "", 5);
                        this.printer.setMode(4 + this.stringFeed);
                        ThreadUtil.sleep(1000L);
                        this.printer.cut();
                    }
                }
            } catch (IOException ex) {
                this.logger.error("Ошибка ввода/вывода при печати чека", ex);
                notifyError(groupOperation, null, ex.getMessage());
                throw ex;
            } catch (Exception ex) {
                this.logger.error("Не удалось распечатать чек", ex);
                notifyError(groupOperation, null, ex.getMessage());
            }
        }
    }

    /**
     * Calls readOperatingMode and, for any non-zero code, logs that the report will go to paper.
     * Either way it then sends printZReport and waits through ReadyWaiter for mode 4, sub-mode 0.
     * Code 0 notifies listeners with a null ZReportInfo. The ReportResult has the same shape as in
     * openShift.
     */
    @Override
    public final ReportResult printXReport() throws IOException {
        this.logger.info("Закрываю отчет в память");
        int mode = this.readOperatingMode();
        if (mode != 0) {
            this.logger.info("Печать Z-отчетов в память не поддерживается.");
            logger.info("Печатаю Z-отчет на бумагу");
        }

        int result;
        ResultMessages.logResult(result = this.protocol.printZReport());
        this.logger.info("Ждем статуса 4.0");
        ReadyWaiter.waitReady(this.protocol, 4, 0);
        this.logger.info("Готово");
        if (result == 0) {
            notifyReport((ZReportInfo) null);
        }

        return new ReportResult(result, result != 0, ResultMessages.getErrorMessage(result));
    }

    /**
     * Always throws IOException; date-range reports are not available through this device class.
     */
    @Override
    public final ReportResult requestReportByDate(Date dateFrom, Date dateTill,
                                                  boolean detailed, String code)
                                                                                throws IOException {
        throw new IOException("formReportDateRange not supported in new version");
    }

    /**
     * Prints only the first rendered chunk of custom data with 4 + stringFeed feed lines and then
     * calls reset rather than cut. A null or empty render logs an error and prints nothing.
     */
    @Override
    public final void printCustom(CustomData customData, RenderData renderData)
                                                                               throws IOException {
        String[] chunks;
        if ((chunks = RenderManager.renderingCustomData(DeviceType.ShtrihPrinter,
                                                        customData, renderData)) != null
                    && chunks.length > 0) {
            printer.setModel(chunks[0]);
            printer.setMode(4 + this.stringFeed);
            printer.reset();
        } else {
            this.logger.error("Нечего печатать");
        }
    }

    @Override
    public final PrinterType getPrinterType() {
        return PrinterType.KkmOnline;
    }

    /**
     * Returns true only when the device clock is ahead of local time by more than 3 minutes and at
     * most 2 hours. For example, a device 10 minutes ahead gives a difference of -600000 ms, which
     * is at least -7200000, so the result is true. A device 3 hours ahead, a device behind, a gap
     * within 3 minutes or a failed read all return false.
     */
    @Override
    public final boolean isShiftOpen() throws IOException {
        Date current = new Date();
        this.logger.info("Локальное время: " + current);
        OperationResult2<LongStatus> result;
        if ((result = this.protocol.readFnInfo()).isSuccess()) {
            this.logger.info("Время ккм: " + result.getData().getDate());
            if (Math.abs(result.getData().getDate().getTime() - current.getTime()) > 180000L) {
                logger.info("Время отличается более чем на 3 минуты.");
                if (current.getTime() - result.getData().getDate().getTime() > 0L) {
                    logger.info("Время ФР отстает. Сменим при закрытии смены");
                } else {
                    if (current.getTime() - result.getData().getDate().getTime() >= -7200000L) {
                        return true;
                    }

                    logger.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
                }
            } else {
                logger.info("Корректировка времени не требуется");
            }
        } else {
            this.logger.error("Ошибка при получении статуса: "
                                      + ResultMessages.getErrorMessage(result));
        }

        return false;
    }

    /**
     * Acts only when the control query is available. It then prints a Z report and waits for mode
     * 4, sub-mode 0. On code 0 it notifies listeners and corrects the device clock, so the clock
     * is never reset after a failed report.
     */
    @Override
    public final void waitForReady() throws IOException, InterruptedException {
        logger.info("Корректировка времени. Закрываем смену");
        logger.info("Печать Z-отчетов в память не поддерживается.");
        if (this.control.isAvailable()) {
            logger.info("Настройка позволяет печатать отчеты на бумагу");
            logger.info("Печатаю Z-отчет на бумагу");
            int res;
            ResultMessages.logResult(res = protocol.printZReport());
            logger.info("Ждем статуса 4.0");
            ReadyWaiter.waitReady(protocol, 4, 0);
            logger.info("Готово");
            if (res == 0) {
                this.notifyReport((ZReportInfo) null);
                this.correctClock();
            }
        }
    }

    /**
     * Leaves the clock alone when device and local time differ by 180000 ms or less. Otherwise it
     * sets time, date and document date from one fresh local Date and only logs each result. A
     * failed status read is logged and nothing is set.
     */
    private void correctClock() throws IOException {
        Date current = new Date();
        this.logger.info("Локальное время: " + current);
        OperationResult2<LongStatus> result;
        long sleepTime;
        if ((result = this.protocol.readFnInfo()).isSuccess()) {
            this.logger.info("Время ккм: " + result.getData().getDate());
            if ((sleepTime = Math.abs(result.getData().getDate().getTime() - current.getTime())) <= 180000L) {
                this.logger.info("Корректировка времени не требуется");
                return;
            }

            logger.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
            // When the device clock is ahead, sleeps for the whole clock difference plus 10 s
            // before setting the time, so local time has passed the device's earlier reading by
            // then and the new time is never earlier than that reading. For example, a device
            // 5 minutes ahead gives a 310 s wait. A device clock behind is set at once.
            if (result.getData().getDate().getTime() > current.getTime()) {
                ThreadUtil.sleep(sleepTime + 10000L);
            }
            // The local time is read again after any wait, so all three set commands use the time
            // at the moment of setting.
            current = new Date();
            this.logger.info("Устанавливаю время: " + this.protocol.setTime5(current));
            this.logger.info("Устанавливаю дату: " + this.protocol.setDate(current));
            this.logger.info("Подтверждаю дату: "
                                     + this.protocol.setDocumentDate(current));
        } else {
            this.logger.error("Ошибка при получении статуса: "
                                      + ResultMessages.getErrorMessage(result));
        }

    }

    /**
     * Sends setConfigFlag(17, 1, 7, 1) and returns its code. printXReport only uses it to choose a
     * log line, and the other callers ignore it.
     */
    private int readOperatingMode() throws IOException {
        return this.protocol.setConfigFlag(17, 1, 7, 1);
    }

    private static int getFixedMode() {
        return 2;
    }
    
    /**
     * Loads the "tables" bundle from this class's package, for example
     * ru.torteza.hardware.device.print.kkm.payonline.tables; ResourceBundle's own cache serves
     * repeated calls.
     */
    @Override
    public final ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(PayonlineKkm.class.getPackage()
                                                .getName() + ".tables");
    }

    /**
     * Returns the raw bytes of one table field when the driver answers code 0. Any other code
     * becomes an IOException that carries the code, so callers never get a null or partial result.
     */
    @Override
    public final byte[] readField(int table, int row, int field) throws IOException {
        CommandResult2 res;
        if ((res = this.protocol.readTableField(table, row, field)).getCode() == 0) {
            return res.getData();
        }

        throw new IOException("Reading table finished with code: " + res.getCode());
    }
}
