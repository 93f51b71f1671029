/*
 * Drives a fiscal cash register over a serial port: it builds fiscal receipts, runs shift reports,
 * polls device status and configures the device. Commands go through the `connection` driver,
 * which answers with integer result codes. MessageUtil.checkResult turns a nonzero code into a
 * result exception, while long free text goes through `printer`, a second object on the same port.
 * Most operations first call exitMode to leave the current device mode, then select a numbered
 * mode, and recoverError maps known result codes to recovery commands. disconnect reads model and
 * firmware data and rewrites device tables, and the modelId it stores is used by exitMode on every
 * later call.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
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
import ru.torteza.hardware.device.print.kkm.atol.msg.AtolResultException;
import ru.torteza.hardware.device.print.kkm.atol.msg.MessageUtil;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ThreadUtil;

/**
 * Поддержка ККМ Атол
 */
public final class AtolKkmPrinter extends AbstractKkmDevice {

    /**
     * Driver for the command/response exchange; every fiscal step and mode switch goes through it,
     * and the code treats a result of 0 as success.
     */
    private AtolKkmDriver connection;
    private Logger logger;
    private DeviceInfo deviceInfo;
    /**
     * Second writer on the same serial port, built with the configured width; used for rendered
     * free text, feeding and cutting rather than fiscal commands.
     */
    private AtolPrinter printer;
    /**
     * First processor version read by disconnect, also copied into deviceInfo.
     */
    private AtolVersion firmware;
    /**
     * Status returned by the previous getRenderer call, kept only so that a status is logged when
     * it differs from the last one.
     */
    private PrinterStatus lastStatus;
    private ResourceBundle bundle;
    private KkmOptions options;
    /**
     * Extra lines fed after rendered text; stays 0 unless the configured scroll is a positive
     * number.
     */
    private int feedLines;
    /**
     * Model number read by disconnect; it is 0 until then or when the model query fails. It
     * selects the table settings in exitMode and disconnect.
     */
    private int modelId;
    /**
     * Short state from the previous poll; the block checks in getRenderer run only when a new
     * state differs from it.
     */
    private AtolState lastShortState;
    private AtolLongState lastLongState;
    /**
     * Set by getRenderer from the short state's mode and submode and kept as is while that state
     * stays the same; when true it forces the error flag in each status.
     */
    private boolean blocked;
    /**
     * Passed to the Z-report handler from recoverError and waitForReady.
     */
    private KkmStatusQuery control;

    /**
     * Rejects a null port, options or status query with IllegalArgumentException. Driver and
     * printer both wrap the same port. A password reaches the driver only when it consists of
     * digits only, with at least one digit. A null or non-numeric value keeps the driver's own
     * password and is only logged. Example: "0030" is parsed to 30, while "12a" is ignored.
     */
    public AtolKkmPrinter(SerialPort serialPort, KkmOptions options, KkmStatusQuery control) {
        super(DeviceType.AtolKkm, serialPort, options);
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        if (options == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
        }
        if (control == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmControl");
        }
        this.control = control;
        this.connection = new AtolKkmDriver(serialPort);
        this.printer = new AtolPrinter(serialPort, options.getWidth());
        this.deviceInfo = new DeviceInfo(DeviceType.AtolKkm);
        this.deviceInfo.setPort(serialPort.getName());
        this.deviceInfo.setVendor("ExampleVendor");

        // The bundle supplies the receipt line texts read later under the keys comission and
        // change.
        this.bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        this.logger = Logger.getLogger("print");

        if (options.getScroll() != null && options.getScroll() > 0) {
            this.feedLines = options.getScroll();
        }
        if (options.getAdminPassword() == null || !options.getAdminPassword().matches("^\\d+$")) {
            logger.info("Пароль доступа к ФП оставлен без изменений");
        } else {
            connection.setFiscalPassword(options.getAdminPassword().isEmpty() ? 0 : Integer.parseInt(options.getAdminPassword()));
        }
        if (options.getOperatorPassword() == null || !options.getOperatorPassword().matches("^\\d+$")) {
            logger.info("Пароль оператора оставлен без изменений");
        } else {
            connection.setOperatorPassword(options.getOperatorPassword().isEmpty() ? 0 : Integer.parseInt(options.getOperatorPassword()));
        }
    }

    /**
     * Prints an X report: it leaves the current mode, selects mode 2 (logged as X-report mode) and
     * prints. A nonzero result at any of these three steps ends the chain through the result
     * exception, and that code and its message are returned as a failed ReportResult. An
     * IOException from the port propagates.
     */
    @Override
    public final ReportResult openShift() throws IOException {
        logger.info("Снятие X-отчета. Выхожу из режима");
        try {            
            MessageUtil.checkResult(exitMode(true));
            logger.info("Переключаю ФР в режим снятия X отчета");
            MessageUtil.checkResult(connection.selectMode((byte) 0x02));
            logger.info("Снимаю X-отчет");
            MessageUtil.checkResult(connection.printXReport());            
            return new ReportResult(0, false, MessageUtil.getMessage(0));            
        } catch (AtolResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Prints a Z report after leaving the current mode and selecting mode 3, and reads the report
     * data before printing. finishDocument results 0, 122 and 170 are all accepted and only
     * logged; any other code fails the call. notifyReport runs only when printZReport returns 0,
     * and a nonzero print result is then still turned into a failed ReportResult.
     */
    @Override
    public final ReportResult closeShift() throws IOException {
        try {
            logger.info("Снятие Z-отчета. Выхожу из режима");
            MessageUtil.checkResult(exitMode(true));
            logger.info("Переключаю ФР в режим снятия Z отчета");
            MessageUtil.checkResult(connection.selectMode((byte) 0x03));
            ZReportInfo zreport = connection.getZReportInfo();
            logger.info("Снимаю Z-отчет из памяти. Одновременно отключаем снятие отчетов в память");            
            int res;
            if (((res = connection.finishDocument()) == 0) || (res == 122) || (res == 170)) {                
                MessageUtil.logResult(res);
                logger.info("Снимаю Z-отчет");
                
                res = connection.printZReport();
                if(res == 0) notifyReport(zreport);
                
                MessageUtil.checkResult(res);                
            } else {
                MessageUtil.checkResult(res);
            }
            return new ReportResult(0, false, MessageUtil.getMessage(0));            
        } catch (AtolResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Following its log messages, this closes the shift into memory. It feeds paper, selects mode
     * 3, reads the report data, calls cancelDocument (logged as enabling deferred reports) and
     * prints the Z report, then notifies listeners with the data read beforehand. Unlike
     * closeShift it does not go through exitMode, so no table flags are set and no open document
     * is closed first.
     */
    @Override
    public final ReportResult printXReport() throws IOException {
        try {
            logger.info("Закрываю смену в память. Выхожу из режима");            
            MessageUtil.checkResult(connection.feedPaper());
            logger.info("Ставлю режим снятия Z-отчетов");
            MessageUtil.checkResult(connection.selectMode((byte) 0x03));
            ZReportInfo zreport = connection.getZReportInfo();
            logger.info("Включаю режим формирования отложенных отчетов");
            MessageUtil.checkResult(connection.cancelDocument());

            logger.info("Снимаю Z отчет в память");
            MessageUtil.checkResult(connection.printZReport());
            notifyReport(zreport);
            return new ReportResult(0, false, MessageUtil.getMessage(0));
        } catch (AtolResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Never throws the result exception: each step's code is only logged. The period report is
     * sent only when selecting mode 5 with the given admin password returns 0. The returned
     * ReportResult carries the last code obtained, so a failed mode switch is reported with its
     * own code. The feedPaper result is overwritten and never reported.
     */
    @Override
    public final ReportResult requestReportByDate(Date dateStart, Date dateFinish, boolean shortReport, String adminPassword) throws IOException {
        logger.info("Формирую отчет по диапазону дат, от " + dateStart + ", до " + dateFinish + ", short=" + shortReport);
        int res;
        logger.info("Выхожу из режима");
        MessageUtil.logResult(res = connection.feedPaper());

        logger.info("Выбираю режим работы с фискальной памятью");
        MessageUtil.logResult(res = connection.selectModeWithPassword((byte) 0x05, adminPassword));
        if (res == 0) {
            logger.info("Формирую отчет");
            MessageUtil.logResult(res = connection.sendReportPeriod(dateStart, dateFinish));
        }

        logger.info("Процедура закончена");
        return new ReportResult(res, res != 0, MessageUtil.getMessage(res));
    }

    /**
     * Leaves the current mode, selects mode 3 and calls finishDocument, which the log describes as
     * taking the Z report out of memory. Unlike closeShift, any nonzero finishDocument code fails
     * the call, and no report data is read or notified.
     */
    @Override
    public final ReportResult cancelCheck() throws IOException {
        try {
        logger.info("Снятие Z-отчета из памяти. Выхожу из режима");
        MessageUtil.checkResult(exitMode(true));
        logger.info("Переключаю ФР в режим снятия Z отчета");
        MessageUtil.checkResult(connection.selectMode((byte) 0x03));
        logger.info("Снимаю Z-отчет из памяти");
        MessageUtil.checkResult(connection.finishDocument());
        return new ReportResult(0, false, MessageUtil.getMessage(0));        
        } catch (AtolResultException ex) {                                              
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }          
    }

    /**
     * Only the first rendered string is printed; later strings are ignored. Nothing is sent when
     * rendering gives null, an empty array or a blank first string. The feed is 4 + feedLines
     * lines, for example 7 with a scroll of 3. The cut goes through the driver's cutReceipt, and
     * its result is only logged.
     */
    @Override
    public final void printCustom(CustomData customData, RenderData renderData)
            throws IOException {

        String lines[] = RenderManager.renderingCustomData(DeviceType.AtolKkm, customData, renderData);
        logger.info("Печатаю текст:");
        if ((lines != null) && (lines.length > 0) && !lines[0].trim().isEmpty()) {
            printer.setModel(lines[0].trim());
            logger.info("Прокручиваю строк: " + feedLines);
            printer.setMode(4 + feedLines);
            logger.info("Отрезаю");
            MessageUtil.logResult(connection.cutReceipt((byte) 0x00));
        } else {
            logger.error("Нечего печатать");
        }

    }

    /**
     * Prints one operation. Non-fiscal services go to the inherited print path when connected.
     * Otherwise the device is first brought into mode 1, logged as registration. The receipt form
     * then depends on the sums. Originals paid only in cash get a full fiscal receipt. Cash with a
     * cashless part registers the cash sum only. Everything else, including copies, prints plain
     * rendered text.
     */
    @Override
    public final void printOperation(Operation operation, RenderData data) throws IOException {
        if (isConnected() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            this.print(operation, data);
            return;
        }

        int res = 0;
        logger.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        try {            
            // At most two tries. An exitMode failure aborts at once. Every rejected mode
            // selection, including the second, is passed to recoverError. Codes 0 and 30 both
            // count as success, and any other code left after the loop fails the operation.
            for (int i = 0; i < 2; i++) {
                if ((res = exitMode(true)) != 0) {
                    failOperation(operation, "exitMode", res);
                }    
                logger.info("Выбираем режим регистрации");             
                MessageUtil.logResult(res = connection.selectMode((byte) 0x01));
                if (res == 0 || res == 30) {
                    break;
                }
                recoverError(res, true);
            }
                        
            if ((res != 0) && (res != 30)) {
                failOperation(operation, "selectMode", res);
            }
            logger.info("Суммы: " + operation.getSumResult());
            // Full fiscal branch: it needs a positive cash sum, no cashless sum and an original.
            // The document opens with flags 0x08, whereas the mixed-payment branch below uses
            // 0x00.
            if ((operation.getSumResult().getCash().getBasicSum() > 0) && operation.getSumResult().getCashLess().isEmpty() && !operation.isCopy()) {
                logger.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");                                
                MessageUtil.logResult(res = openCheck((byte) 0x08, (byte) 0x01));
                if (res != 0) {
                    failOperation(operation, "openCheck", res);
                }
                
                // lines[0] is printed while the fiscal document is open; lines[1] onward are
                // printed as separate cut receipts after the document is closed.
                String lines[] = RenderManager.renderingOperation(DeviceType.AtolKkm, operation, data);
                logger.info("Печатаю текст:");
                if ((lines != null) && (lines.length > 0) && !lines[0].trim().isEmpty()) {
                    printer.setModel(lines[0].trim());
                }
                // Feed lines are sent as printText calls so that they land inside the open
                // document; their results are ignored.
                if (feedLines > 0) {
                    logger.info("Прокручиваю строк: " + feedLines);
                    for (int i = 0; i < feedLines; i++) {
                        connection.printText(" ");
                    }
                }

                // With fiscal departments, the output sum and the commission are registered as
                // separate sales, the commission with last argument 2 instead of 1, and a zero
                // part is skipped. Without departments both are added into one sale; for example,
                // 10000 + 300 gives a single addSale of 10300. Results of these sales are only
                // logged and never abort the receipt.
                if (data.isUseFiscalDepartments()) {
                    if (operation.getSumResult().getOut().getBasicSum() > 0) {
                        logger.info("Печатаю строку");
                        MessageUtil.logResult(res = connection.printText(operation.getService().getPrintName()));
                        logger.info("Добавляю товар(услуга)");
                        MessageUtil.logResult(res = connection.addSale((byte) 0x00, operation.getSumResult().getOut().getBasicSum(), 1000, (byte) 0x01));
                    }
                    if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                        logger.info("Печатаю строку");
                        MessageUtil.logResult(res = connection.printText(bundle.getString("comission")));
                        logger.info("Добавляю товар(услуга)");
                        MessageUtil.logResult(res = connection.addSale((byte) 0x00, operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) 0x02));
                    }

                } else if ((operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum()) > 0) {
                    logger.info("Печатаю строку");
                    MessageUtil.logResult(res = connection.printText(operation.getService().getPrintName()));
                    logger.info("Добавляю товар(услуга)");
                    MessageUtil.logResult(res = connection.addSale((byte) 0x00, operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) 0x01));
                }
                // The change sum is registered as one more sale, and unlike the sales above, a
                // nonzero result here aborts the operation.
                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    logger.info("Печатаю строку");
                    MessageUtil.logResult(res = connection.printText(bundle.getString("change")));
                    MessageUtil.logResult(res = connection.addSale((byte) 0x00, operation.getSumResult().getChange().getBasicSum(), 1000, (byte) 0x01));
                    if (res != 0) {
                        failOperation(operation, "addOperation", res);
                    }
                }
                // Each positive payment sum is added, and a rejected payment aborts the operation
                // before the document is closed.
                if (operation.getSumResult().getCash().getBasicSum() > 0) {
                    logger.info("Вносим наличные деньги: " + operation.getSumResult().getCash());
                    MessageUtil.logResult(res = connection.addPayment((byte) 0, (byte) 1, operation.getSumResult().getCash().getBasicSum()));
                    if (res != 0) {
                        failOperation(operation, "calculationCheck", res);
                    }
                }
                if (operation.getSumResult().getCashLess().getBasicSum() > 0) {
                    logger.info("Вносим безналичные деньги: " + operation.getSumResult().getCashLess());
                    MessageUtil.logResult(res = connection.addPayment((byte) 0, (byte) 1, operation.getSumResult().getCashLess().getBasicSum()));
                    if (res != 0) {
                        failOperation(operation, "calculationCheck", res);
                    }
                }

                logger.info("Закрываем документ");
                // resetPayment with a zero amount is logged as closing the document; a failure
                // here aborts before the extra receipts are printed.
                MessageUtil.logResult(res = connection.resetPayment((byte) 0, (byte) 1, 0));
                if (res != 0) {
                    failOperation(operation, "closeCheck", res);
                }
                

                // Each non-blank further string becomes its own cut receipt with a feed of 4 +
                // feedLines lines. A 2000 ms pause follows each printed string except the last
                // array element, so with three strings the only pause comes after lines[1].
                if (lines != null) {
                    for (int i = 1; i < lines.length; i++) {
                        if (!lines[i].trim().isEmpty()) {
                            String line = lines[i].trim();
                            logger.info("Печатаю следующий чек: " + line);
                            printer.setModel(line);
                            printer.setMode(4 + feedLines);
                            printer.cut();
                            ThreadUtil.sleep((i == (lines.length - 1)) ? 0 : 2000);
                        }
                    }
                }
            } else if (operation.getSumResult().getCash().getBasicSum() > 0 && !operation.getSumResult().getCashLess().isEmpty() && !operation.isCopy()) {
                logger.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");                                
                MessageUtil.logResult(res = openCheck((byte) 0x00, (byte) 0x01));
                if (res != 0) {
                    failOperation(operation, "openCheck", res);
                }
                
                String lines[] = RenderManager.renderingOperation(DeviceType.AtolKkm, operation, data);
                logger.info("Печатаю текст:");
                if ((lines != null) && (lines.length > 0) && !lines[0].trim().isEmpty()) {
                    printer.setModel(lines[0].trim());
                }
                if (feedLines > 0) {
                    logger.info("Прокручиваю строк: " + feedLines);
                    for (int i = 0; i < feedLines; i++) {
                        connection.printText(" ");
                    }
                }
                
                if (operation.getSumResult().getCash().getBasicSum() > 0) {
                    logger.info("Печатаю строку");
                    MessageUtil.logResult(res = connection.printText(operation.getService().getPrintName()));
                    logger.info("Добавляю товар(услуга)");
                    MessageUtil.logResult(res = connection.addSale((byte) 0x00, operation.getSumResult().getCash().getBasicSum(), 1000, (byte) 0x01));
                }
                if (operation.getSumResult().getCash().getBasicSum() > 0) {
                    logger.info("Вносим наличные деньги: " + operation.getSumResult().getCash());
                    MessageUtil.logResult(res = connection.addPayment((byte) 0, (byte) 1, operation.getSumResult().getCash().getBasicSum()));
                    if (res != 0) {
                        failOperation(operation, "calculationCheck", res);
                    }
                }
                logger.info("Закрываем документ");
                MessageUtil.logResult(res = connection.resetPayment((byte) 0, (byte) 1, 0));
                if (res != 0) {
                    failOperation(operation, "closeCheck", res);
                }
                

                if (lines != null) {
                    for (int i = 1; i < lines.length; i++) {
                        if (!lines[i].trim().isEmpty()) {
                            String line = lines[i].trim();
                            logger.info("Печатаю следующий чек: " + line);
                            printer.setModel(line);
                            printer.setMode(4 + feedLines);
                            printer.cut();
                            ThreadUtil.sleep((i == (lines.length - 1)) ? 0 : 2000);
                        }
                    }
                }
            } else {
                logger.info("Нет наличности. Печатаю обычный документ");
                logger.info("Печатаю текст: " + data.getRenderName());                
                String lines[] = RenderManager.renderingOperation(DeviceType.AtolPrinter, operation, data);
                logger.info(Arrays.toString(lines));
                if (lines != null) {
                    for (int i = 0; i < lines.length; i++) {
                        String line = lines[i];
                        printer.setModel(line);
                        printer.setMode(4 + feedLines);
                        printer.cut();
                        ThreadUtil.sleep((i == (lines.length - 1)) ? 0 : 2000);
                    }                    
                }
            }

        } catch (IOException ex) {
            logger.error("Ошибка ввода/вывода при печати чека", ex);
            notifyError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            logger.error("Не удалось распечатать чек", ex);
        } finally {
            logger.info("****** Время печати чека: " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Each rendered string is one receipt: non-blank strings are printed, fed 4 + feedLines lines
     * and cut, while null or blank ones are skipped. A 3000 ms pause comes before every string
     * after the first, skipped ones included, so four strings add 9 s of pauses. No fiscal command
     * or mode change is sent.
     */
    @Override
    public final void printMoney(MoneyCollection moneyCollection, RenderData renderData)
            throws IOException {
        logger.info("Печать инкассации: " + moneyCollection);

        String lines[];
        logger.info("Посылаю на печать");

        if (((lines = RenderManager.renderingMoneyCollection(DeviceType.AtolKkm, moneyCollection, renderData)) != null) && (lines.length > 0)) {
            logger.info("Всего чеков " + lines.length);
            for (int i = 0; i < lines.length; i++) {
                String line;
                if (i != 0) {
                    ThreadUtil.sleep(3000);
                }
                if (((line = lines[i]) != null) && !line.trim().isEmpty()) {
                    printer.setModel(line);
                    logger.info("Прокручиваю строк: " + (4 + feedLines));
                    printer.setMode(4 + feedLines);
                    logger.info("Отрезаю");
                    printer.cut();
                }
            }
        }
        logger.info("Печать завершена");
    }

    /**
     * Builds the current status from two device queries. When that status is ready, it also tries
     * to move the device into mode 1, so polling can change the device mode and may run recovery,
     * including the Z-report handling in recoverError. A new status object is returned on every
     * call.
     */
    @Override
    public final PrinterStatus getRenderer() throws IOException {
        PrinterStatus status = new PrinterStatus();
        
        AtolState shortState = connection.readStatus();
        // Block detection runs again only when the short state changes, so blocked keeps its value
        // between identical polls. Mode 7 submode 14 and mode 5 submode 1 set it. For the latter,
        // selecting mode 5 is tried once per change, and its result is only logged.
        if (lastShortState == null || !lastShortState.equals(shortState)) {
            logger.info("Short state: " + shortState);    
            lastShortState = shortState;                        
            blocked = false;
            if (shortState.getMode() == 0x7 && shortState.getSubmode() == 14) {
                logger.info("Блокировка при ошибке ЭКЛЗ");
                blocked = true;
            }
            if (shortState.getMode() == 5 && shortState.getSubmode() == 1) {
                logger.info("Блокировка изза ошибки пароля доступа к ФП");
                blocked = true;
                logger.info("Пробую разблокировать стандартными паролями");
                MessageUtil.logResult(connection.selectMode((byte)5));
            }
        }
        // Paper end, error and online come straight from the short state bits.
        status.setPaperEnd(shortState.isBit0Set());
        status.setError(!shortState.isStatusOk());
        status.setOnline(shortState.isBit1Clear());
        
        AtolLongState longState = connection.readShiftState();        
        if (lastLongState == null || !lastLongState.equals(longState)) {
            logger.info("Long state: " + longState);
            lastLongState = longState;
        }
        // Flag 0x20 in the long state forces the error flag, as does a stored block.
        if ((longState.getFlags() & 0x20) > 0) {
            status.setError(true);
        }                            
        if(blocked) {
            status.setError(blocked);
        }
        
        // Only a ready status triggers the mode probe. A selectMode result of 0x88 goes to
        // recoverError, and a recovery result of 0x67 is reported as paper end (the log calls it a
        // full report buffer). A result of 0xB1 marks the device offline. exitMode runs with
        // logging off, but its open-document and wait messages still log.
        if(status.isReady()) {
            int res;
            MessageUtil.logResult(res = exitMode(false));            
            if(res == 0) {
                MessageUtil.logResult(res = connection.selectMode((byte) 0x01));
                if(res == 0x88) {                    
                    if((res = recoverError(res, false)) == 0x67) {
                        logger.info("Буффер отчетов переполнен[136->103]");
                        status.setPaperEnd(true);
                    }
                }
                else if(res == 0xB1) {                    
                    status.setOnline(false);
                }
            }                        
        }
        
        // Equality only decides logging; the new object is returned either way.
        if(!status.equals(lastStatus)) {
            logger.info("Получен новый статус: " + status);
            lastStatus = status;
        }                        
        return status;
    }

    /**
     * Returns a new pseudo-random value from 0 to 15999 on each call; no device state is read.
     */
    @Override
    public final short getStatusCode() {
        Random rnd;
        return (short) (rnd = new Random()).nextInt(16000);
    }

    /**
     * Opens only the driver's connection; model detection and table setup happen in disconnect.
     */
    @Override
    public final void connect() throws IOException {
        connection.open();
    }

    /**
     * Closes the driver connection; this method does not touch the printer object on the same
     * port.
     */
    @Override
    public final void cancel() {
        connection.close();
    }

    /**
     * Reports only whether the driver's port is open, not whether the device answers.
     */
    @Override
    public final boolean isOnline() {
        return connection.getPort().isOpen();
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Queries the device's identity, stores it in deviceInfo and modelId, and rewrites device
     * table values. Printing before this call runs with modelId 0, both in exitMode's table flags
     * and in the width settings here.
     */
    @Override
    public final void disconnect() throws IOException {
        AtolResult<AtolType> type;
        AtolLongState longState = connection.readShiftState();

        logger.info("-----------------------------------------------------------");
        logger.info("Порт: " + connection.getPort());
        logger.info("-----------------------------------------------------------");
        logger.info("Версия ПО: " + longState.getSoftwareVersion());
        logger.info("Заводской номер: " + longState.getFactoryNumber());
        logger.info("Номер ККМ: " + longState.getKkmNumber());
        logger.info("Флаги: " + longState.getFlags());
        logger.info("Время ККМ: " + longState.getDate());
        type = connection.readModel();
        // Reset first so that a failed model query leaves 0 rather than a value from an earlier
        // call.
        modelId = 0;
        if (type.getErrorCode() == 0) {
            logger.info("-----------------------------------------------------------");
            logger.info("Модель: " + type.getData().getModel());
            logger.info("Название: " + type.getData().getName());
            logger.info("Версия: " + type.getData().getVersion());
            logger.info("Тип: " + type.getData().getType());
            logger.info("Протокол: " + type.getData().getProto());
            logger.info("Режим: " + type.getData().getMode());

            deviceInfo.setModel(type.getData().getName() + ",id=" + type.getData().getModel());
            modelId = type.getData().getModel();
        } else {
            logger.error("Ошибка при получении информации о ккм: " + MessageUtil.getMessage(type));
        }

        logger.info("-----------------------------------------------------------");
        logger.info("Версия ПО:");
        // Versions are read for selectors 1 to 5. Only the first three are kept in deviceInfo; the
        // other two are only logged.
        firmware = connection.readVersion((byte) 0x01);
        AtolVersion mem = connection.readVersion((byte) 0x02);
        AtolVersion boot = connection.readVersion((byte) 0x03);

        logger.info("    Процессор с внутренним ПО ККМ: " + firmware);
        logger.info("    Процессор управления фискальной памятью: " + mem);
        logger.info("    Bootblock центрального процессора ККМ: " + boot);


        logger.info("    Процессор управления принтером: " + connection.readVersion((byte) 0x04));
        logger.info("    Bootblock процессора принтера: " + connection.readVersion((byte) 0x05));
        logger.info("-----------------------------------------------------------");
        deviceInfo.setSerial(longState.getFactoryNumber());
        
        deviceInfo.setFirmware("ККТ: " + firmware);
        deviceInfo.setFirmware1("ФП: " + mem);
        deviceInfo.setFirmware2("Boot: " + boot);

        // Models 39 and 46 get a driver line width of 48 characters; other models keep the
        // driver's own width.
        if (modelId == 39 || modelId == 46) {
            logger.info("Установлена ширину печати: 48");
            this.connection.setLineWidth(48);
        }

        logger.info("-----------------------------------------------------------");
        AtolResult<Integer> rest;
        // The remaining-shift counter goes into deviceInfo's info text only when the query
        // succeeds.
        if ((rest = connection.readCounter()).getErrorCode() == 0) {
            logger.info("Количество оставшихся смен: " + rest.getData());
            deviceInfo.setInfo(rest.getData().toString());
        } else {
            logger.info("Ошибка при запросе оставщихся смен: " + MessageUtil.getMessage(rest.getErrorCode()));
        }
        logger.info("-----------------------------------------------------------");

        // Tables are accessed in mode 4, entered after a feedPaper call that other methods log as
        // leaving the mode. Each field in table 2, row 1 is rewritten only when it differs from
        // the wanted value: 3 for field 34, 1 for 51 and 0 for 61, while field 55 depends on the
        // model. A failed read skips that field, and write results are only logged.
        logger.info("Проверяем таблицы ФР");
        connection.feedPaper();
        connection.selectMode((byte)4);
        AtolResult<byte[]> res;
        res = connection.readTable(2, 1, 34);
        if (0 == res.getErrorCode()) {
            logger.info("Множитель: " + res.getData()[0]);
            if (res.getData()[0] != 3) {
                logger.info("Устанавливаю значение множителя в 3, результат=" + connection.writeTable(2, 1, 34, new byte[]{3}));
            }
        }

        res = connection.readTable(2, 1, 51);
        if (0 == res.getErrorCode()) {
            logger.info("Печатать текст командой 'Печать строки': " + res.getData()[0]);
            if (res.getData()[0] != 1) {
                logger.info("Устанавливаю печатать текст командой 'Печать строки' в 1, результат=" + connection.writeTable(2, 1, 51, new byte[]{1}));
            }
        }

        res = connection.readTable(2, 1, 55);
        if (0 == res.getErrorCode()) {
            // the table stores the width as BCD
            int width = Integer.parseInt(String.format("%x", res.getData()[0]));
            logger.info("Максимальная ширина печати, символов: " + width);
            // Written values use the same encoding: 86 is 0x56, read back as 56, and 114 is 0x72,
            // read back as 72. Models other than the six listed keep their width.
            if (modelId == 37 || modelId == 41 || modelId == 38 || modelId == 45) {
                if (width != 56) {
                    logger.info("Устанавливаю ширину печати 56 символов, результат=" + connection.writeTable(2, 1, 55, new byte[]{86}));
                }
            } else if (modelId == 39 || modelId == 46) {
                if (width != 72) {
                    logger.info("Устанавливаю ширину печати 72 символов, результат=" + connection.writeTable(2, 1, 55, new byte[]{114}));
                }
            }
        }

        res = connection.readTable(2, 1, 61);
        if (0 == res.getErrorCode()) {
            logger.info("Проверяю 'Проверять время': " + res.getData()[0]);
            if (res.getData()[0] != 0) {
                logger.info("Устанавливаю 'Проверять время' в 0, результат=" + connection.writeTable(2, 1, 61, new byte[]{0}));
            }
        }
        // printStub(0) is logged as setting left alignment. Afterwards another feed and a
        // selection of mode 1 leave the device in that mode, and their results are ignored.
        logger.info("Выставляю выравнивание по левому краю");
        MessageUtil.logResult(connection.printStub(0));
        connection.feedPaper();
        connection.selectMode((byte) 1);

        logger.info("Завершили процедуру инициализации");
    }
    
    /**
     * Runs one recovery action chosen by the result code and returns that action's result, not the
     * input code; -1 means no handler matched. Callers treat 0 as recovered. The log flag only
     * controls the opening message and is passed on to the nested call.
     */
    private int recoverError(int res, boolean log) throws IOException {
        if(log) {
            logger.info("Пытаюсь устранить ошибку: " + res);
        }
        // Codes 0x9b and, further down, 0x89 close the open check and return that command's
        // result.
        if (res == 0x9b) {
            logger.info("Отменяю чек");            
            MessageUtil.logResult(res = connection.closeCheck());            
            return res;
        }
        
        // Code 0x88 hands off to the Z-report handler. Only when the handler returns 0 is the
        // device clock compared with the computer clock. A gap above 180000 ms (3 minutes) sets
        // both date and time to the computer's; for example, 4 minutes behind triggers it and 2
        // minutes does not. Those results are only logged, and the handler's result is returned.
        if (res == 0x88) {
            int result = AtolZReports.handleZReport(connection, control, this);
            
            logger.info("Продолжаем работать");
            
            if(result == 0) {        
                logger.info("Проверяю время ФР");
                Date now = new Date();
                Date kkmTime = connection.readShiftState().getDate();        
                logger.info("Время компьютера: " + now + ", время ФР: " + kkmTime);

                if (Math.abs(now.getTime() - kkmTime.getTime()) > 180000) {
                    logger.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                    int res1;
                    MessageUtil.logResult(res1 = connection.setDate(now));
                    logger.info("Устанавливаю время");
                    MessageUtil.logResult(res1 = connection.setTime2(now));
                    logger.info("Время успешно установлено");
                }
                else {
                    logger.info("Коррекция времени не требуется");
                }
            }
            else {
                logger.info("Ошибка при закрытии смены в память. Не проверяю время ФР");
            }
            
            return result;
        }
        
        if(res == 0x89 || res == 0x9B) {
            logger.info("Выполняю отмену предыдущего документа");
            MessageUtil.logResult(res = connection.closeCheck());
            return res;
        }
        
        
        // Codes 0x1F and 0x15 first run the 0x88 recovery and ignore its result, then set date and
        // time unconditionally; the setTime2 result is returned.
        if ((res == 0x1F) || (res == 0x15)) {
            this.recoverError(0x88, log);            
            
            logger.info("Пробую установить время");            
            Date now = new Date();        
            MessageUtil.logResult(res = connection.setDate(now));
            MessageUtil.logResult(res = connection.setTime2(now));
            
            return res;
        }
        
        // Code 0x9D tries to enter mode 5 and returns that result.
        if(res == 0x9D) {
            logger.info("Пробуйю войти в режим работы с фискальной памятью");            
            MessageUtil.logResult(res = connection.selectMode((byte) 0x05));
            return res;
        }
        logger.info("Обработчик для данного кода ошибки отсутствует: " + res);
        
        return -1;
    }

    /**
     * Tries to leave the current device mode and returns the last result code, 0 on success.
     * setTableFlags is called with 0 for the stored model on every call. An open document (mode 1,
     * submode 4) is closed first. If that close fails, recoverError runs and the failed code is
     * returned without any feed.
     */
    private int exitMode(boolean log) throws IOException {                
        AtolZReports.setTableFlags(connection, modelId, 0);
        if (log) {            
            logger.info("Выходим из режима");                        
        }
        AtolState state = connection.readStatus();
        int res = 0;
        if (log) {            
            logger.info("Текущий режим: " + state);                        
        }
        if (state.getMode() == 1 && state.getSubmode() == 4) {
            logger.info("Открыт предыдущий документ. Пробую отменить");
            MessageUtil.logResult(res = connection.closeCheck());
            if (res != 0) {
                this.recoverError(res, log);
                return res;
            }            
        }
        // feedPaper is retried while it returns 0x66, with a 1 s sleep after each such result, so
        // up to ten tries and about 10 s. Any other code ends the loop. An interrupt restores the
        // thread's interrupt flag and surfaces as an IOException.
        for (int i = 0; i < 10; i++) {
            res = connection.feedPaper();
            if (log) {
                MessageUtil.logResult(res);
            }
            if (res != 0x66) {
                break;
            }
            logger.info("Текущий режим: " + connection.readStatus() + ", сплю 1 сек");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            }
        }
        
        // A remaining error gets one recovery. Only when that returns 0 is feedPaper tried again,
        // and its result replaces the original code; otherwise the original code is returned.
        if (res != 0 && this.recoverError(res, log) == 0) {
            logger.info("Повторно выходим из режима");
            MessageUtil.logResult(res = connection.feedPaper());
        }
        return res;
    }

    /**
     * Opens a fiscal document in up to three tries, and a result of 0x1e counts as success and
     * returns 0. Other nonzero results go to recoverError. A recovery returning 0 leads to another
     * try; anything else returns the open result at once. After three tries that were each
     * recovered, the last open result is returned.
     */
    private int openCheck(byte flags1, byte flags2) throws IOException, Exception{        
        int res = 0;
        for (int i = 0; i < 3; i++) {
            logger.info("Открываю чек");
            MessageUtil.logResult(res = connection.beginDocument(flags1, (byte) 0x01));
            if (res == 0x1e) {
                return 0;
            }
            if (res != 0) {                
                int recover = recoverError(res, true);
                if(recover == 0) {
                    continue;
                }                
                return res;
            } else {
                return res;
            }
        }
        return res;        
    }

    /**
     * Reports the failed step name and the code's message to listeners, then always throws a plain
     * Exception naming both, for example "Can't print document,proc=closeCheck,res=12"; the print
     * methods' catch blocks log it.
     */
    private void failOperation(Operation op, String proc, int res) throws Exception {
        this.notifyError(op, proc, MessageUtil.getMessage(res));
        throw new Exception(new StringBuilder().append("Can't print document,proc=").append(proc)
                .append(",res=").append(res).toString());
    }
    

    /**
     * Only logs; no device command is sent.
     */
    @Override
    public final void resetDevice() {
        logger.info("Настройки 'по-умолчанию' отсуствуют");
    }

    /**
     * Prints a group operation with the same non-fiscal shortcut, the same two-try entry into mode
     * 1 and the same exception handling as printOperation, so failOperation failures are logged
     * rather than thrown. Here only the cash sum chooses the branch, and copies or cashless sums
     * do not change it.
     */
    @Override
    public final void printGroup(GroupOperation operation, RenderData data) throws IOException {
        if (isConnected() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            this.print(operation, data);
            return;
        }         
        int res = 0;
                        
        logger.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        try {                        
            for (int i = 0; i < 2; i++) {
                if ((res = exitMode(true)) != 0) {
                    failOperation(operation, "exitMode", res);
                }    
                logger.info("Выбираем режим регистрации");             
                MessageUtil.logResult(res = connection.selectMode((byte) 0x01));
                if (res == 0 || res == 30) {
                    break;
                }
                recoverError(res, true);
            }
                        
            if ((res != 0) && (res != 30)) {
                failOperation(operation, "selectMode", res);
            }            
            if (operation.getSumResult().getCash().getBasicSum() > 0) {
                logger.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");                                
                MessageUtil.logResult(res = openCheck((byte) 0x00, (byte) 0x01));
                if (res != 0) {
                    failOperation(operation, "openCheck", res);
                }
                
                
                // lines[0] is printed while the fiscal document is open. At most one more string,
                // lines[1], is printed after the document closes; further strings are ignored.
                String lines[] = RenderManager.renderingGroupOperation(DeviceType.AtolKkm, operation, data);
                logger.info("Печатаю текст:");
                if ((lines != null) && (lines.length > 0) && !lines[0].trim().isEmpty()) {
                    printer.setModel(lines[0].trim());
                }
                if (feedLines > 0) {
                    logger.info("Прокручиваю строк: " + feedLines);
                    for (int i = 0; i < feedLines; i++) {
                        connection.printText(" ");
                    }
                }
                // The commission's department argument is 2 when fiscal departments are used,
                // otherwise 1; child sales always use 1.
                int commDep = 1;
                if (data.isUseFiscalDepartments()) {
                    commDep = 2;
                }

                // Each child operation becomes one sale of its outcome sum under its service name.
                // Child sale results are only logged, so a rejected item does not stop the
                // receipt.
                if (operation.getChildOperations() != null && !operation.getChildOperations().isEmpty()) {
                    logger.info("Печатаю табличную часть документа");
                    for (ChildOperation co : operation.getChildOperations()) {
                        logger.info("Обрабатываю подуслугу: " + co);
                        logger.info("Печатаю название сервиса: " + co.getService().getPrintName());
                        MessageUtil.logResult(res = connection.printText(co.getService().getPrintName()));
                        MessageUtil.logResult(res = connection.addSale((byte) 0x00, co.getSumOutcome().getBasicSum(), 1000, (byte) 0x01));
                    }
                }
                if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                    logger.info("Добавляю коммисию");
                    MessageUtil.logResult(res = connection.printText(bundle.getString("comission")));
                    logger.info("Добавляю товар(услуга)");                    
                    MessageUtil.logResult(res = connection.addSale((byte) 0x00, operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) commDep));
                }

                // Of the sales, only the change sale aborts the operation when rejected.
                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    logger.info("Добавляю карту сдачи");
                    MessageUtil.logResult(res = connection.printText(bundle.getString("change")));
                    MessageUtil.logResult(res = connection.addSale((byte) 0, operation.getSumResult().getChange().getBasicSum(), 1000, (byte) 1));
                    if (res != 0) {
                        failOperation(operation, "addOperation", res);
                    }
                }

                if (operation.getSumResult().getCash().getBasicSum() > 0) {
                    logger.info("Вносим наличные деньги: " + operation.getSumResult().getCash());
                    MessageUtil.logResult(res = connection.addPayment((byte) 0, (byte) 1, operation.getSumResult().getCash().getBasicSum()));
                    if (res != 0) {
                        failOperation(operation, "calculationCheck", res);
                    }
                }
                if (operation.getSumResult().getCashLess().getBasicSum() > 0) {
                    logger.info("Вносим безналичные деньги: " + operation.getSumResult().getCashLess());
                    MessageUtil.logResult(res = connection.addPayment((byte) 0, (byte) 1, operation.getSumResult().getCashLess().getBasicSum()));
                    if (res != 0) {
                        failOperation(operation, "calculationCheck", res);
                    }
                }

                
                

                logger.info("Закрываем документ");
                MessageUtil.logResult(res = connection.resetPayment((byte) 0, (byte) 1, 0));
                if (res != 0) {
                    failOperation(operation, "closeCheck", res);
                }
                
                // The second receipt is printed only when it exists and is not blank, with no
                // pause.
                if ((lines != null) && (lines.length > 1) && !lines[1].trim().isEmpty()) {
                    logger.info("Печатаю второй чек: " + lines[1].trim());
                    printer.setModel(lines[1].trim());
                    printer.setMode(4 + feedLines);
                    printer.cut();
                }
            } else {
                logger.info("Нет наличности. Печатаю обычный документ");
                logger.info("Печатаю текст:");
                String lines[] = RenderManager.renderingGroupOperation(DeviceType.AtolPrinter, operation, data);                                
                printer.setModel((lines != null) && (lines.length > 0) ? lines[0] : "");
                printer.setMode(4 + feedLines);
                printer.cut();
            }

        } catch (IOException ex) {
            logger.error("Ошибка ввода/вывода при печати чека", ex);
            this.notifyError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            logger.error("Не удалось распечатать чек", ex);
        } finally {
            logger.info("****** Время печати чека: " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Override
    public final PrinterType getPrinterType() {
        return PrinterType.Kkm;
    }

    /**
     * Returns true only when the device clock is ahead of the computer clock by more than 180000
     * ms (3 minutes) and by no more than 7200000 ms (2 hours). Example: 10 minutes ahead gives
     * true, while 3 minutes behind or 3 hours ahead give false. Only the date from the long state
     * is used; no shift flag is read.
     */
    @Override
    public final boolean isShiftOpen() throws IOException {        
        Date now = new Date();
        Date kkmTime = connection.readShiftState().getDate();        
        logger.info("Время компьютера: " + now + ", время ФР: " + kkmTime);
        
        if (Math.abs(now.getTime() - kkmTime.getTime()) > 180000) {
            logger.info("Время отличается более чем на 3 минуты.");
            
            if(now.getTime() - kkmTime.getTime() > 0) {
                logger.info("Время ФР отстает. Сменим при закрытии смены");
            }
            else if(now.getTime() - kkmTime.getTime() < (-7200000)) {
                logger.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
            }
            else {
                return true;
            }
        }
        
        return false;        
    }

    /**
     * Closes the shift through the Z-report handler, then checks the device clock when the handler
     * returns 0 or 0x8f. For a gap above 3 minutes, the thread sleeps for the gap plus 10 s before
     * setting date and time. A 10 minute gap, for example, blocks for 610 s, whichever clock is
     * ahead. An InterruptedException from the sleep propagates to the caller.
     */
    @Override
    public final void waitForReady() throws IOException, InterruptedException {
        logger.info("Корректировка времени. Закрываем смену");

        int result = AtolZReports.handleZReport(connection, control, this);
        
        logger.info("Продолжаем работать. Res " + result);
        
        if(result == 0 || result == 0x8f) {        
            logger.info("Проверяю время ФР");
            Date now = new Date();
            Date kkmTime = connection.readShiftState().getDate();        
            logger.info("Время компьютера: " + now + ", время ФР: " + kkmTime);

            long sleepTime;
            if ((sleepTime = Math.abs(now.getTime() - kkmTime.getTime())) > 180000) {
                logger.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                Thread.sleep(sleepTime + 10000);

                now = new Date();
                int res1;
                MessageUtil.logResult(res1 = connection.setDate(now));
                logger.info("Устанавливаю время");
                MessageUtil.logResult(res1 = connection.setTime2(now));
                logger.info("Время успешно установлено");
            }  
            else {
                logger.info("Коррекция времени не требуется");
            }
        }
        else {
            logger.info("Ошибка при закрытии смены в память. Не проверяю время ФР");
        }
    }
}
