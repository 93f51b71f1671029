/*
 * Drives a fiscal cash register on a serial port, using AtolApi for protocol commands such as
 * modes, checks, reports and tables, and AtolPrinter for plain text, feed and cuts. The
 * constructor builds both from the port and options. init reads device data, records the model and
 * adjusts settings tables. The print methods leave the current mode through exitMode, enter
 * registration mode and open a check. They then register items and payments, close the check and
 * print any extra slips. getStatus polls short and long state and probes registration mode, and
 * processError maps device result codes to recovery steps for exitMode, openCheck and the print
 * loops.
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
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.atol.msg.AtolResultException;
import ru.torteza.hardware.device.print.kkm.atol.msg.m;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ThreadUtil;

public class AtolKkm extends BaseKkm {

    private AtolApi api;
    private Logger log;
    private DeviceInfo deviceInfo;
    private AtolPrinter printer;
    private AtolVersion softwareVersion;
    private PrinterStatus lastStatus;
    private ResourceBundle bundle;
    private KkmOptions options;
    /**
     * Extra feed lines added after printed text. It stays 0 unless the options give a positive
     * value, and every feed uses 4 + scroll.
     */
    private int scroll;
    /**
     * Model id read in init from getKkmType, and 0 if that read fails or before init runs.
     * exitMode passes it to Helper.setPresenterParams, and init uses it to choose print widths.
     */
    private int model;
    /**
     * The last short and long states seen by getStatus, kept only so that a state is logged when
     * it changes.
     */
    private AtolShortState lastshortState;
    private AtolLongState lastLongState;
    /**
     * Blocking flag set by getStatus when a changed short state shows one of the two blocking
     * mode/submode pairs. It is reset only when the short state changes, so it stays set across
     * polls while the state stays the same.
     */
    private boolean globalError;

    private KkmControl control;

    /**
     * The arguments are checked after the super call, so a null port, options or control fails
     * here with IllegalArgumentException before any field is built.
     */
    public AtolKkm(SerialPort port, KkmOptions options, KkmControl control) {
        super(DeviceType.AtolKkm, port, options);
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        if (options == null)
            throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
        if (control == null)
            throw new IllegalArgumentException("Нуждаюсь в KkmControl");

        this.options = options;
        this.control = control;

        api = new AtolApi(port);
        printer = new AtolPrinter(port, options.getWidth());
        deviceInfo = new DeviceInfo(DeviceType.AtolKkm);
        deviceInfo.setPort(port.getName());
        deviceInfo.setVendor("PAYKiosk");

        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        log = Logger.getLogger("print");
        // A null, zero or negative scroll option leaves scroll at 0.
        if (options.getScroll() != null && options.getScroll() > 0)
            scroll = options.getScroll();

        // A password reaches the api only if it is made of digits and is parsed as a decimal int,
        // so "0012" becomes 12. Any other value, null included, leaves the api's own password in
        // place and is logged.
        if (options.getAdminPassword() != null && options.getAdminPassword().matches("^\\d+$"))
            api.setFpPassword(options.getAdminPassword().isEmpty() ? 0 : Integer.parseInt(options.getAdminPassword()));
        else
            log.info("Пароль доступа к ФП оставлен без изменений");
        if (options.getOperatorPassword() != null && options.getOperatorPassword().matches("^\\d+$"))
            api.setPassword(options.getOperatorPassword().isEmpty() ? 0 : Integer.parseInt(options.getOperatorPassword()));
        else
            log.info("Пароль оператора оставлен без изменений");
    }

    /**
     * Leaves the current mode, selects mode 2 (named the X-report mode in the log) and prints the
     * X report. Each step's result goes through m.addResEx. An AtolResultException from the block
     * becomes an error ReportResult with its code and message, and no other failure result is
     * returned.
     */
    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Снятие X-отчета. Выхожу из режима");
        try {
            m.addResEx(exitMode(true));
            log.info("Переключаю ФР в режим снятия X отчета");
            m.addResEx(api.selectMode((byte) 2));
            log.info("Снимаю X-отчет");
            m.addResEx(api.reportX());
            return new ReportResult(0, false, m.getMessage(0));
        } catch (AtolResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        // The Z-report info is read before printing so that it describes the shift being closed.
        // notifyZReportInfo receives it only when reportZ returns 0.
        try {
            log.info("Снятие Z-отчета. Выхожу из режима");
            m.addResEx(exitMode(true));
            log.info("Переключаю ФР в режим снятия Z отчета");
            m.addResEx(api.selectMode((byte) 3));
            ZReportInfo zReport = api.readZReportInfo();
            log.info("Снимаю Z-отчет из памяти. Одновременно отключаем снятие отчетов в память");
            // Deferred reports are printed from memory first. Codes 0, 122 and 170 are accepted so
            // that the Z report still goes ahead. Any other code goes straight to m.addResEx and
            // the Z report is not attempted.
            int res = api.printReportsFromMemory();
            if (res == 0x00 || res == 122 || res == 170) {
                m.addRes(res);
                log.info("Снимаю Z-отчет");
                res = api.reportZ();
                if (res == 0)
                    notifyZReportInfo(zReport);
                m.addResEx(res);
            } else
                m.addResEx(res);
            return new ReportResult(0, false, m.getMessage(0));
        } catch (AtolResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Closes the shift into the device's memory, not on paper. It calls api.exitMode directly, so
     * unlike exitMode(true) it cancels no open check and retries nothing. The Z info is read
     * before reportZ and sent after reportZ has passed m.addResEx.
     */
    @Override
    public ReportResult closeReportZToMem() throws IOException {
        try {
            log.info("Закрываю смену в память. Выхожу из режима");
            m.addResEx(api.exitMode());
            log.info("Ставлю режим снятия Z-отчетов");
            m.addResEx(api.selectMode((byte) 3));
            ZReportInfo zReport = api.readZReportInfo();
            log.info("Включаю режим формирования отложенных отчетов");
            m.addResEx(api.putReportsToMemory());
            log.info("Снимаю Z отчет в память");
            m.addResEx(api.reportZ());
            notifyZReportInfo(zReport);
            return new ReportResult(0, false, m.getMessage(0));
        } catch (AtolResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Works on raw result codes, not exceptions. The password goes with mode 5, named the
     * fiscal-memory mode in the log. If selecting it fails, the report is skipped and that code is
     * returned. shortReport true sends 0 and false sends 1. The returned ReportResult carries the
     * last code and marks any nonzero code as an error.
     */
    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        log.info("Формирую отчет по диапазону дат, от " + start + ", до " + finish + ", short=" + shortReport);
        log.info("Выхожу из режима");
        int res = api.exitMode();
        m.addRes(res);

        log.info("Выбираю режим работы с фискальной памятью");
        res = api.selectMode((byte) 5, password);
        m.addRes(res);
        if (0 == res) {
            log.info("Формирую отчет");
            res = api.fiscalReportByDateRange(start, finish, shortReport ? 0 : 1);
            m.addRes(res);
        }
        log.info("Процедура закончена");
        return new ReportResult(res, res != 0, m.getMessage(res));
    }

    /**
     * Same path as the X report, but in mode 3 it prints the deferred reports kept in memory.
     */
    @Override
    public ReportResult formReportZMem() throws IOException {
        try {
            log.info("Снятие Z-отчета из памяти. Выхожу из режима");
            m.addResEx(exitMode(true));
            log.info("Переключаю ФР в режим снятия Z отчета");
            m.addResEx(api.selectMode((byte) 3));
            log.info("Снимаю Z-отчет из памяти");
            m.addResEx(api.printReportsFromMemory());
            return new ReportResult(0, false, m.getMessage(0));
        } catch (AtolResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Only the first rendered string is printed, and a null, empty or blank first string only logs
     * an error. With scroll 2 the paper feeds 6 lines before the cut through api.cutPaper.
     */
    @Override
    public void print(CustomData customData, RenderData renderData) throws IOException {
        String[] lines = RenderManager.renderingCustomData(DeviceType.AtolKkm, customData, renderData);

        log.info("Печатаю текст:");
        if (lines != null && lines.length > 0 && !lines[0].trim().isEmpty()) {
            printer.print(lines[0].trim());
            log.info("Прокручиваю строк: " + scroll);
            printer.scroll(4 + scroll);
            log.info("Отрезаю");
            m.addRes(api.cutPaper((byte) 0));
        } else
            log.error("Нечего печатать");
    }

    /**
     * A service marked not fiscal goes to printNotFiscal when the device supports that mode.
     * Otherwise one of three paths runs: a cash-only, non-copy check; a check for the cash part
     * when cashless payment is also present; or a plain printed document. notifyError reports and
     * then throws. That exception is caught by the catch(Exception) below and only logged, so such
     * failures return normally. IOException is reported and rethrown.
     */
    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, data);
            return;
        }

        int res = 0;

        log.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        try {
            // Up to two attempts. A nonzero exitMode result aborts through notifyError. selectMode
            // 1 succeeds on 0 or 0x1e, and any other code goes to processError before the second
            // attempt.
            for (int i = 0; i < 2; i++) {
                res = exitMode(true);
                if (res != 0)
                    notifyError(operation, "exitMode", res);
                log.info("Выбираем режим регистрации");
                res = api.selectMode((byte) 1);
                m.addRes(res);
                if (res == 0 || res == 0x1e)
                    break;
                processError(res, true);
            }

            // If both attempts end with a code other than 0 or 0x1e, printing stops here.
            if (res != 0 && res != 0x1e)
                notifyError(operation, "selectMode", res);

            log.info("Суммы: " + operation.getSumResult());
            // This branch needs cash above zero, an empty cashless sum and an original, not a
            // copy. It opens the check with type 0x08, while the mixed-payment branch below uses
            // type 0.
            if (operation.getSumResult().getCash().getBasicSum() > 0 && operation.getSumResult().getCashLess().isEmpty() && !operation.isCopy()) {
                log.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");
                res = openCheck(operation, (byte) 0x08, (byte) 1);
                m.addRes(res);
                if (res != 0)
                    notifyError(operation, "openCheck", res);

                // lines[0] is printed inside the open fiscal check. Any later strings are printed
                // as separate slips after the check is closed.
                String[] lines = RenderManager.renderingOperation(DeviceType.AtolKkm, operation, data);

                log.info("Печатаю текст:");
                if (lines != null && lines.length > 0 && !lines[0].trim().isEmpty())
                    printer.print(lines[0].trim());

                // Inside the check the extra feed is made with blank printText calls instead of
                // printer.scroll.
                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    for (int j = 0; j < scroll; j++)
                        api.printText(" ");
                }

                // With fiscal departments, the outgoing sum is registered in department 1 and the
                // commission in department 2. Without them, both form one item in department 1, so
                // out 100 plus commission 5 gives a single item of 105.
                if (data.isUseFiscalDepartments()) {
                    if (operation.getSumResult().getOut().getBasicSum() > 0) {
                        log.info("Печатаю строку");
                        res = api.printText(operation.getService().getPrintName());
                        m.addRes(res);
                        log.info("Добавляю товар(услуга)");
                        res = api.addOperation((byte) 0, operation.getSumResult().getOut().getBasicSum(), 1000, (byte) 1);
                        m.addRes(res);
                    }
                    if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                        log.info("Печатаю строку");
                        res = api.printText(bundle.getString("comission"));
                        m.addRes(res);
                        log.info("Добавляю товар(услуга)");
                        res = api.addOperation((byte) 0, operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) 2);
                        m.addRes(res);
                    }
                } else {
                    if ((operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum()) > 0) {
                        log.info("Печатаю строку");
                        res = api.printText(operation.getService().getPrintName());
                        m.addRes(res);
                        log.info("Добавляю товар(услуга)");
                        res = api.addOperation((byte) 0, operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) 1);
                        m.addRes(res);
                    }
                }

                // Change is registered as its own item in department 1 under the bundle's "change"
                // text. A nonzero result aborts, unlike the service and commission items, whose
                // codes are only passed to m.addRes.
                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Печатаю строку");
                    res = api.printText(bundle.getString("change"));
                    m.addRes(res);
                    res = api.addOperation((byte) 0, operation.getSumResult().getChange().getBasicSum(), 1000, (byte) 1);
                    m.addRes(res);
                    if (res != 0)
                        notifyError(operation, "addOperation", res);
                }

                // Cash and cashless payments each make a separate calculationCheck call with the
                // same type bytes, and either one aborts the print on a nonzero result.
                if (operation.getSumResult().getCash().getBasicSum() > 0) {
                    log.info("Вносим наличные деньги: " + operation.getSumResult().getCash());
                    res = api.calculationCheck((byte) 0, (byte) 1, operation.getSumResult().getCash().getBasicSum());
                    m.addRes(res);
                    if (res != 0)
                        notifyError(operation, "calculationCheck", res);
                }
                if (operation.getSumResult().getCashLess().getBasicSum() > 0) {
                    log.info("Вносим безналичные деньги: " + operation.getSumResult().getCashLess());
                    res = api.calculationCheck((byte) 0, (byte) 1, operation.getSumResult().getCashLess().getBasicSum());
                    m.addRes(res);
                    if (res != 0)
                        notifyError(operation, "calculationCheck", res);
                }
                log.info("Закрываем документ");
                res = api.closeCheck((byte) 0, (byte) 1, 0);
                m.addRes(res);
                if (res != 0)
                    notifyError(operation, "closeCheck", res);

                // Each non-blank later string becomes its own slip with feed and partial cut.
                // There is a 2 s pause between slips and none after the last string.
                if (lines != null) {
                    for (int j = 1; j < lines.length; j++) {
                        if (!lines[j].trim().isEmpty()) {
                            String text = lines[j].trim();
                            log.info("Печатаю следующий чек: " + text);
                            printer.print(text);
                            printer.scroll(4 + scroll);
                            printer.partialCut();
                            ThreadUtil.sleep(j == lines.length - 1 ? 0 : 2000);
                        }
                    }
                }
            } else if (operation.getSumResult().getCash().getBasicSum() > 0 && !operation.getSumResult().getCashLess().isEmpty() && !operation.isCopy()) {
                log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
                res = openCheck(operation, (byte) 0, (byte) 1);
                m.addRes(res);
                if (res != 0)
                    notifyError(operation, "openCheck", res);

                String[] lines = RenderManager.renderingOperation(DeviceType.AtolKkm, operation, data);

                log.info("Печатаю текст:");
                if (lines != null && lines.length > 0 && !lines[0].trim().isEmpty())
                    printer.print(lines[0].trim());

                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    for (int j = 0; j < scroll; j++)
                        api.printText(" ");
                }

                if (operation.getSumResult().getCash().getBasicSum() > 0) {
                    log.info("Печатаю строку");
                    res = api.printText(operation.getService().getPrintName());
                    m.addRes(res);

                    log.info("Добавляю товар(услуга)");
                    res = api.addOperation((byte) 0, operation.getSumResult().getCash().getBasicSum(), 1000, (byte) 1);
                    m.addRes(res);
                }

                if (operation.getSumResult().getCash().getBasicSum() > 0) {
                    log.info("Вносим наличные деньги: " + operation.getSumResult().getCash());
                    res = api.calculationCheck((byte) 0, (byte) 1, operation.getSumResult().getCash().getBasicSum());
                    m.addRes(res);
                    if (res != 0)
                        notifyError(operation, "calculationCheck", res);
                }

                log.info("Закрываем документ");
                res = api.closeCheck((byte) 0, (byte) 1, 0);
                m.addRes(res);
                if (res != 0)
                    notifyError(operation, "closeCheck", res);

                if (lines != null) {
                    for (int j = 1; j < lines.length; j++) {
                        if (!lines[j].trim().isEmpty()) {
                            String text = lines[j].trim();
                            log.info("Печатаю следующий чек: " + text);
                            printer.print(text);
                            printer.scroll(4 + scroll);
                            printer.partialCut();
                            ThreadUtil.sleep(j == lines.length - 1 ? 0 : 2000);
                        }
                    }
                }
            } else {
                // No fiscal check is opened. The operation is rendered for DeviceType.AtolPrinter
                // and every string is printed, blanks included, each followed by feed, a partial
                // cut and a 2 s pause except after the last.
                log.info("Нет наличности. Печатаю обычный документ");
                log.info("Печатаю текст: " + data.getRenderName());

                String[] lines = RenderManager.renderingOperation(DeviceType.AtolPrinter, operation, data);
                log.info(Arrays.toString(lines));

                if (lines != null) {
                    for (int j = 0; j < lines.length; j++) {
                        String text = lines[j];
                        printer.print(text);
                        printer.scroll(4 + scroll);
                        printer.partialCut();
                        ThreadUtil.sleep(j == lines.length - 1 ? 0 : 2000);
                    }
                }
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        } finally {
            log.info("****** Время печати чека: " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Prints each rendered money-collection receipt with feed and a full cut. The 3 s pause comes
     * before every receipt after the first, even when a null or blank receipt is then skipped.
     */
    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: " + moneyCollection);
        log.info("Посылаю на печать");

        String[] res = RenderManager.renderingMoneyCollection(DeviceType.AtolKkm, moneyCollection, renderData);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i != 0)
                    ThreadUtil.sleep(3000);
                String str = res[i];
                if (str != null && !str.trim().isEmpty()) {
                    printer.print(str);
                    log.info("Прокручиваю строк: " + (4 + scroll));
                    printer.scroll(4 + scroll);
                    log.info("Отрезаю");
                    printer.fullCut();
                }
            }
        }
        log.info("Печать завершена");
    }

    /**
     * Builds a PrinterStatus from the short state (paper, work, connection) and the long state
     * flags. When the status still reports work, it also probes registration mode. This probe can
     * run recovery through processError, which may close the shift into memory.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus status = new PrinterStatus();
        AtolShortState shortState = api.getShortState();
        // The blocking checks run only when the short state differs from the last one seen, and
        // globalError is recomputed only then.
        if (lastshortState == null || !lastshortState.equals(shortState)) {
            log.info("Short state: " + shortState);
            lastshortState = shortState;
            globalError = false;

            if (shortState.getMode() == 7 && shortState.getSubmode() == 14) {
                log.info("Блокировка при ошибке ЭКЛЗ");
                globalError = true;
            }

            if (shortState.getMode() == 5 && shortState.getSubmode() == 1) {
                log.info("Блокировка изза ошибки пароля доступа к ФП");
                globalError = true;
                log.info("Пробую разблокировать стандартными паролями");
                // While blocked in mode 5 submode 1, mode 5 is selected again without a password,
                // and only the result is passed to m.addRes.
                m.addRes(api.selectMode((byte) 5));
            }
        }
        status.setPaperEnd(shortState.isPaperEnd());
        status.setError(!shortState.isWork());
        status.setOnline(shortState.isPrinterConnected());

        AtolLongState longState = api.getLongState();
        if (lastLongState == null || !lastLongState.equals(longState)) {
            log.info("Long state: " + longState);
            lastLongState = longState;
        }

        // Long-state flag bit 0x20 forces the error state, as does a latched globalError.
        if ((longState.getFlags() & 0x20) > 0)
            status.setError(true);

        if (globalError)
            status.setError(globalError);

        // exitMode(false) keeps routine polling out of the log. Registration mode is tried only
        // after a clean exit.
        if (status.isWork()) {
            int res = exitMode(false);
            m.addRes(res);

            if (res == 0) {
                res = api.selectMode((byte) 1);
                m.addRes(res);
                // For 0x88 (136) processError runs the day-report recovery. A 103 result marks
                // paper end so that the device is treated as unusable, and 0xB1 marks it offline.
                if (res == 0x88) {
                    res = processError(res, false);
                    if (res == 103) {
                        log.info("Буффер отчетов переполнен[136->103]");
                        status.setPaperEnd(true);
                    }
                } else if (res == 0xB1) {
                    status.setOnline(false);
                }
            }
        }

        // The new status replaces lastStatus and is logged only when it differs from the previous
        // one.
        if (!status.equals(lastStatus)) {
            log.info("Получен новый статус: " + status);
            lastStatus = status;
        }
        return status;
    }

    /**
     * Returns a random value from 0 to 15999, which fits in a short. Numbers are not sequential
     * and may repeat.
     */
    @Override
    public short nextCheckNumber() {
        Random rnd = new Random();
        return (short) rnd.nextInt(16000);
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }

    /**
     * Reports the state of the api's port, not of a separate connection flag here.
     */
    @Override
    public boolean isOpen() {
        return api.getPort().isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    /**
     * Order matters: the model is known before widths are set, and the tables are read and written
     * in mode 4. The device is then put back into mode 1, which the print paths also select.
     * Version, type and remaining-shift reads only log and fill deviceInfo when they fail.
     */
    @Override
    public void init() throws IOException {
        AtolLongState longState = api.getLongState();
        log.info("-----------------------------------------------------------");
        log.info("Порт: " + api.getPort());
        log.info("-----------------------------------------------------------");
        log.info("Версия ПО: " + longState.getSoftwareVersion());
        log.info("Заводской номер: " + longState.getFactoryNumber());
        log.info("Номер ККМ: " + longState.getKkmNumber());
        log.info("Флаги: " + longState.getFlags());
        log.info("Время ККМ: " + longState.getDate());

        AtolResult<AtolType> type = api.getKkmType();

        // Reset before reading the type, so a failed read leaves model at 0 and the model-specific
        // width steps are skipped.
        model = 0;

        if (type.getError() == 0) {
            log.info("-----------------------------------------------------------");
            log.info("Модель: " + type.getData().getModel());
            log.info("Название: " + type.getData().getName());
            log.info("Версия: " + type.getData().getVersion());
            log.info("Тип: " + type.getData().getType());
            log.info("Протокол: " + type.getData().getProto());
            log.info("Режим: " + type.getData().getMode());
            deviceInfo.setModel(type.getData().getName() + ",id=" + type.getData().getModel());

            model = type.getData().getModel();
        } else
            log.error("Ошибка при получении информации о ккм: " + m.getMessage(type));

        log.info("-----------------------------------------------------------");
        log.info("Версия ПО:");

        softwareVersion = api.getVersion((byte) 1);
        AtolVersion mem = api.getVersion((byte) 2);
        AtolVersion boot = api.getVersion((byte) 3);

        log.info("    Процессор с внутренним ПО ККМ: " + softwareVersion);
        log.info("    Процессор управления фискальной памятью: " + mem);
        log.info("    Bootblock центрального процессора ККМ: " + boot);
        log.info("    Процессор управления принтером: " + api.getVersion((byte) 4));
        log.info("    Bootblock процессора принтера: " + api.getVersion((byte) 5));

        log.info("-----------------------------------------------------------");
        deviceInfo.setSerial(longState.getFactoryNumber());
        deviceInfo.setFirmware("ККТ: " + softwareVersion);
        deviceInfo.setFirmware1("ФП: " + mem);
        deviceInfo.setFirmware2("Boot: " + boot);

        // Models 39 and 46 get an api line length of 48 before the tables are checked.
        if (model == 39 || model == 46) {
            log.info("Установлена ширину печати: 48");
            api.setMaxLen(48);
        }

        log.info("-----------------------------------------------------------");
        AtolResult<Integer> rest = api.getRestSessions();
        if (rest.getError() == 0) {
            log.info("Количество оставшихся смен: " + rest.getData());
            deviceInfo.setInfo(rest.getData().toString());
        } else
            log.info("Ошибка при запросе оставщихся смен: " + m.getMessage(rest.getError()));
        log.info("-----------------------------------------------------------");
        log.info("Проверяем таблицы ФР");
        int res;

        // The tables are read and written in mode 4. The results of these mode switches are not
        // checked.
        api.exitMode();
        api.selectMode((byte) 4);

        // Множитель {2,1,34,3}
        AtolResult<byte[]> res1 = api.readTable(2, 1, 34);
        // Each table field is written only if its read succeeded and the value differs. Write
        // results are only logged.
        if (0 == res1.getError()) {
            log.info("Множитель: " + res1.getData()[0]);
            if (res1.getData()[0] != 3) {
                res = api.writeTable(2, 1, 34, new byte[]{3});
                log.info("Устанавливаю значение множителя в 3, результат=" + res);
            }
        }

        // Печатать текст командой 'Печать строки' {2,1,51,<1>}
        res1 = api.readTable(2, 1, 51);
        if (0 == res1.getError()) {
            log.info("Печатать текст командой 'Печать строки': " + res1.getData()[0]);
            if (res1.getData()[0] != 1) {
                res = api.writeTable(2, 1, 51, new byte[]{1});
                log.info("Устанавливаю печатать текст командой 'Печать строки' в 1, результат=" + res);
            }
        }

        // Максимальная ширина печати, символов {2,1,55,<28>}
        res1 = api.readTable(2, 1, 55);
        if (0 == res1.getError()) {
            // The byte is shown in hex and read back as decimal digits, so 0x56 gives 56 and 0x72
            // gives 72. The writes below use the same form.
            final int width = Integer.parseInt(String.format("%x", res1.getData()[0])); // хексовое значение, конвертиртуем в десятичное
            log.info("Максимальная ширина печати, символов: " + width);
            // Models 37, 38, 41 and 45 get 56 characters, and 39 and 46 get 72. Other models keep
            // the stored width.
            if (model == 37 || model == 41 || model == 38 || model == 45) {
                if (width != 56) {
                    res = api.writeTable(2, 1, 55, new byte[]{0x56});
                    log.info("Устанавливаю ширину печати 56 символов, результат=" + res);
                }
            } else if (model == 39 || model == 46) {//for 39,46
                if (width != 72) {
                    res = api.writeTable(2, 1, 55, new byte[]{0x72});
                    log.info("Устанавливаю ширину печати 72 символов, результат=" + res);
                }
            }
        }

        // Проверять время {2,1,61,<0>}
        res1 = api.readTable(2, 1, 61);
        if (0 == res1.getError()) {
            log.info("Проверяю 'Проверять время': " + res1.getData()[0]);
            if (res1.getData()[0] != 0) {
                res = api.writeTable(2, 1, 61, new byte[]{0});
                log.info("Устанавливаю 'Проверять время' в 0, результат=" + res);
            }
        }

        log.info("Выставляю выравнивание по левому краю");
        m.addRes(api.setAlignment(0));

        api.exitMode();
        api.selectMode((byte) 1);

        log.info("Завершили процедуру инициализации");
    }

    /**
     * Maps a device result code to a recovery step and returns that step's code, with 0 meaning
     * recovered. Codes without a handler return -1. Callers retry only after a 0 result, or in the
     * mode loops they simply try again.
     */
    private int processError(int error, boolean logActions) throws IOException {
        if (logActions) log.info("Пытаюсь устранить ошибку: " + error);
        if (error == 155) {
            log.info("Отменяю чек");
            int res = api.cancelCheck();
            m.addRes(res);
            return res;
        } else if (error == 0x88) {
            //буффер отчетов переполнен. надо закрыть смену в память
            int result = Helper.processDayReport(api, control, this);
            log.info("Продолжаем работать");
            if (result == 0) {
                log.info("Проверяю время ФР");
                Date now = new Date();
                Date fiscalTime = api.getLongState().getDate();
                log.info("Время компьютера: " + now + ", время ФР: " + fiscalTime);
                if (Math.abs(now.getTime() - fiscalTime.getTime()) > 180000) {
                    log.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                    int res = api.setDate(now);
                    m.addRes(res);
                    log.info("Устанавливаю время");
                    res = api.setTime(now);
                    m.addRes(res);
                    log.info("Время успешно установлено");
                } else {
                    log.info("Коррекция времени не требуется");
                }
            } else
                log.info("Ошибка при закрытии смены в память. Не проверяю время ФР");
            return result;
        } else if (error == 0x89 || error == 155) {
            log.info("Выполняю отмену предыдущего документа");
            int res = api.cancelCheck();
            m.addRes(res);
            return res;
        } else if (error == 0x1F || error == 0x15) {
            processError(0x88, logActions);
            log.info("Пробую установить время");
            Date now = new Date();
            int res = api.setDate(now);
            m.addRes(res);
            res = api.setTime(now);
            m.addRes(res);
            return res;
        } else if (error == 0x9D) {
            log.info("Пробуйю войти в режим работы с фискальной памятью");
            int res = api.selectMode((byte) 5);
            m.addRes(res);
            return res;
        } else {
            log.info("Обработчик для данного кода ошибки отсутствует: " + error);
        }
        return -1;
    }

    /**
     * Leaves the current mode and returns the last exit code, with 0 meaning success. Presenter
     * parameters depend on the model read in init. An open document (mode 1, submode 4) is
     * cancelled first. A failed cancel returns the cancel code right after processError runs, and
     * no exit is tried.
     */
    private int exitMode(boolean logActions) throws IOException {
        Helper.setPresenterParams(api, model, 0);
        if (logActions)
            log.info("Выходим из режима");
        AtolShortState currentState = api.getShortState();
        int res = 0;
        if (logActions)
            log.info("Текущий режим: " + currentState);
        if (currentState.getMode() == 1 && currentState.getSubmode() == 4) {
            log.info("Открыт предыдущий документ. Пробую отменить");
            res = api.cancelCheck();
            m.addRes(res);
            if (res != 0) {
                processError(res, logActions);
                return res;
            }
        }
        // retry while the device answers 0x66, at most 10 times
        for (int i = 0; i < 10; i++) {
            res = api.exitMode();
            if (logActions)
                m.addRes(res);
            if (res != 0x66)
                break;
            else {
                log.info("Текущий режим: " + api.getShortState() + ", сплю 1 сек");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new IOException(ex);
                }
            }
        }

        // Any other nonzero code gets one recovery attempt, and only a 0 recovery result leads to
        // a single further exit whose code is returned.
        if (res != 0) {
            if (0 == processError(res, logActions)) {
                log.info("Повторно выходим из режима");
                res = api.exitMode();
                m.addRes(res);
            }
        }
        return res;
    }

    /**
     * The byte options parameter hides the options field inside this method. The loop makes up to
     * 3 attempts, and 0x1e counts as success and returns 0. A nonzero recovery result returns the
     * open code at once. After three failed tries the last code is returned.
     */
    private int openCheck(Operation operation, byte checkType, byte options) throws IOException, Exception {
        int res = 0;
        for (int i = 0; i < 3; i++) {
            log.info("Открываю чек");
            res = api.openCheck(checkType, options);
            m.addRes(res);
            if (res == 0x1e)
                return 0;
            else if (res == 0)
                return res;
            else {
                if (processError(res, true) != 0)
                    return res;
            }

        }

        return res;
    }

    /**
     * Always throws after reporting, so each call is the end of a print path, and the caller's
     * catch(Exception) logs the message with the procedure and code.
     */
    private void notifyError(Operation op, String procedure, int result) throws Exception {
        notifyOperationError(op, procedure, m.getMessage(result));
        throw new Exception("Can't print document,proc=" + procedure + ",res=" + result);
    }

    @Override
    public void setDefaultValues() {
        log.info("Настройки 'по-умолчанию' отсуствуют");
    }

    /**
     * Same mode setup and error handling as print(Operation). A positive cash sum leads to a
     * fiscal check of type 0, with no copy or cashless test. Child services are registered in
     * department 1 with their outcome sums. Commission goes to department 2 when fiscal
     * departments are used, else to 1.
     */
    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscalGroup(operation, data);
            return;
        }

        int res = 0;

        log.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        try {
            for (int i = 0; i < 2; i++) {
                res = exitMode(true);
                if (res != 0)
                    notifyError(operation, "exitMode", res);
                log.info("Выбираем режим регистрации");
                res = api.selectMode((byte) 1);
                m.addRes(res);
                if (res == 0 || res == 0x1e)
                    break;
                processError(res, true);
            }

            if (res != 0 && res != 0x1e)
                notifyError(operation, "selectMode", res);

            if (operation.getSumResult().getCash().getBasicSum() > 0) {
                log.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");
                res = openCheck(operation, (byte) 0, (byte) 1);
                m.addRes(res);
                if (res != 0)
                    notifyError(operation, "openCheck", res);

                String[] lines = RenderManager.renderingGroupOperation(DeviceType.AtolKkm, operation, data);

                log.info("Печатаю текст:");
                if (lines != null && lines.length > 0 && !lines[0].trim().isEmpty())
                    printer.print(lines[0].trim());

                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    for (int j = 0; j < scroll; j++)
                        api.printText(" ");
                }
                int commDep = 1;
                if (data.isUseFiscalDepartments())
                    commDep = 2;
                if (operation.getChildOperations() != null && !operation.getChildOperations().isEmpty()) {
                    log.info("Печатаю табличную часть документа");
                    for (ChildOperation co : operation.getChildOperations()) {
                        log.info("Обрабатываю подуслугу: " + co);
                        log.info("Печатаю название сервиса: " + co.getService().getPrintName());
                        res = api.printText(co.getService().getPrintName());
                        m.addRes(res);
                        res = api.addOperation((byte) 0, co.getSumOutcome().getBasicSum(), 1000, (byte) 1);
                        m.addRes(res);
                    }
                }

                if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                    log.info("Добавляю комиссию");
                    res = api.printText(bundle.getString("comission"));
                    m.addRes(res);
                    log.info("Добавляю товар(услуга)");
                    res = api.addOperation((byte) 0, operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) commDep);
                    m.addRes(res);
                }

                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Добавляю карту сдачи");
                    res = api.printText(bundle.getString("change"));
                    m.addRes(res);
                    res = api.addOperation((byte) 0, operation.getSumResult().getChange().getBasicSum(), 1000, (byte) 1);
                    m.addRes(res);
                    if (res != 0)
                        notifyError(operation, "addOperation", res);
                }

                if (operation.getSumResult().getCash().getBasicSum() > 0) {
                    log.info("Вносим наличные деньги: " + operation.getSumResult().getCash());
                    res = api.calculationCheck((byte) 0, (byte) 1, operation.getSumResult().getCash().getBasicSum());
                    m.addRes(res);
                    if (res != 0)
                        notifyError(operation, "calculationCheck", res);
                }
                if (operation.getSumResult().getCashLess().getBasicSum() > 0) {
                    log.info("Вносим безналичные деньги: " + operation.getSumResult().getCashLess());
                    res = api.calculationCheck((byte) 0, (byte) 1, operation.getSumResult().getCashLess().getBasicSum());
                    m.addRes(res);
                    if (res != 0)
                        notifyError(operation, "calculationCheck", res);
                }
                log.info("Закрываем документ");
                res = api.closeCheck((byte) 0, (byte) 1, 0);
                m.addRes(res);
                if (res != 0)
                    notifyError(operation, "closeCheck", res);

                // Only lines[1] is printed after the check, with a full cut. Any further strings
                // are not printed on this path.
                if (lines != null && lines.length > 1 && !lines[1].trim().isEmpty()) {
                    log.info("Печатаю второй чек: " + lines[1].trim());
                    printer.print(lines[1].trim());
                    printer.scroll(4 + scroll);
                    printer.fullCut();
                }
            } else {
                log.info("Нет наличности. Печатаю обычный документ");
                log.info("Печатаю текст:");

                // lines[0] is printed here, or an empty string when rendering returns nothing.
                String[] lines = RenderManager.renderingGroupOperation(DeviceType.AtolPrinter, operation, data);
                printer.print(lines != null && lines.length > 0 ? lines[0] : "");
                printer.scroll(4 + scroll);
                printer.fullCut();
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        } finally {
            log.info("****** Время печати чека: " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }


    /**
     * Returns true only when the device clock runs ahead of the host by more than 3 minutes but by
     * less than 2 hours. For a device 10 minutes ahead the difference is -600000 ms, which is
     * below -180000 but not below -7200000, so the result is true. A device clock that runs behind
     * is left for the next shift close.
     */
    @Override
    public boolean isNeedCorrectTime() throws IOException {
        Date now = new Date();
        Date fiscalTime = api.getLongState().getDate();
        log.info("Время компьютера: " + now + ", время ФР: " + fiscalTime);
        if (Math.abs(now.getTime() - fiscalTime.getTime()) > 180000) {
            log.info("Время отличается более чем на 3 минуты.");
            if (now.getTime() - fiscalTime.getTime() > 0) {
                log.info("Время ФР отстает. Сменим при закрытии смены");
            } else if (now.getTime() - fiscalTime.getTime() < -2 * 3600000) {
                //разница более 2х часов. не могу блокировать терминал
                log.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The day report is closed first, and the clock step runs on 0 or 0x8F. When the gap exceeds 3
     * minutes, the method sleeps for the gap plus 10 s, for example 610000 ms for a 10-minute gap.
     * It then sets the date and time from a new host reading, so for a device that runs ahead the
     * new time is later than the device's earlier reading.
     */
    @Override
    public void correctTime() throws IOException, InterruptedException {
        log.info("Корректировка времени. Закрываем смену");
        int result = Helper.processDayReport(api, control, this);
        log.info("Продолжаем работать. Res " + result);
        if (result == 0 || result == 0x8F) {
            log.info("Проверяю время ФР");
            Date now = new Date();
            Date fiscalTime = api.getLongState().getDate();
            log.info("Время компьютера: " + now + ", время ФР: " + fiscalTime);
            long sleepTime = Math.abs(now.getTime() - fiscalTime.getTime());
            if (sleepTime > 180000) {
                log.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                Thread.sleep(sleepTime + 10000);
                now = new Date();
                int res = api.setDate(now);
                m.addRes(res);
                log.info("Устанавливаю время");
                res = api.setTime(now);
                m.addRes(res);
                log.info("Время успешно установлено");
            } else
                log.info("Коррекция времени не требуется");
        } else
            log.info("Ошибка при закрытии смены в память. Не проверяю время ФР");
    }

}
