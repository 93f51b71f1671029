/*
 * Drives a fiscal cash register over a serial port through two channels: TreasurerApi switches
 * modes, runs fiscal-document and report commands, reads and writes device tables and queries
 * state, while TreasurerPrinter prints free text, scrolls and cuts. Receipt, X-report and Z-memory
 * paths first leave the current mode through exitMode, which cancels an open document and retries
 * while the device answers 102, then select the mode they need; the log names 1 registration, 2 X
 * report, 3 Z report, 4 programming and 5 fiscal memory. Error codes go to processError, which
 * tries one recovery per code and returns a code that callers use to decide whether to retry.
 * Receipts become either a fiscal document (printComplex, printCashOnly, printTablePart) or plain
 * slips, chosen by the cash and cashless sums. init sets model, which exitMode passes on every
 * call; before init it is 0.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KKMUtil;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tablelogger.Loggable;
import ru.torteza.hardware.device.print.kkm.treasurer.msg.TreasurerResultException;
import ru.torteza.hardware.device.print.kkm.treasurer.msg.m;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ThreadUtil;

/**
 * The device mode is shared state between calls: each public operation leaves the register in
 * whatever mode its last step selected, so later operations begin by exiting it.
 */
public class TreasurerKkm extends BaseKkm implements Loggable {

    private TreasurerApi api;
    private Logger log;
    private DeviceInfo deviceInfo;
    private TreasurerPrinter printer;
    /**
     * Last status returned by getStatus; used only to decide whether a status is logged as new.
     */
    private PrinterStatus lastStatus;
    private ResourceBundle bundle;
    /**
     * Extra lines fed before each cut on top of a base of 4; stays 0 unless the options give a
     * positive value.
     */
    private int scroll;

    /**
     * Model id read in init and handed to Helper.setPresenterParams on every exitMode; stays 0
     * when the type query fails.
     */
    private int model;

    /**
     * Previous short and long states; getStatus logs a state and re-evaluates globalError only
     * when the new one differs from these.
     */
    private TreasurerShortState lastshortState;
    private TreasurerLongState lastLongState;
    /**
     * Set in getStatus from the short state's mode and submode and kept until the short state
     * changes, so a blocking state keeps reporting an error across polls that return the same
     * state.
     */
    private boolean globalError;



    /**
     * The super call already receives the port before the null checks run, so the checks guard
     * this constructor's own use of port and options. Passwords are applied only when they consist
     * of digits alone: an admin password "1234" becomes 1234 for setFpPassword, while null or
     * "12a4" leaves the api's password unchanged and is logged.
     */
    public TreasurerKkm(SerialPort port, KkmOptions kkmOptions, KkmControl kkmControl) {
        super(DeviceType.TreasurerKkm, port, kkmOptions);
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        if (kkmOptions == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
        }
        if (kkmControl == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmControl");
        }

        api = new TreasurerApi(port);
        printer = new TreasurerPrinter(port,kkmOptions.getWidth());

        deviceInfo = new DeviceInfo(DeviceType.TreasurerKkm);
        deviceInfo.setPort(port.getName());
        deviceInfo.setVendor("PAYKiosk");

        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        log = Logger.getLogger("print");
        if (kkmOptions.getScroll() != null && kkmOptions.getScroll() > 0) {
            scroll = kkmOptions.getScroll();
        }
        if (kkmOptions.getAdminPassword() != null && kkmOptions.getAdminPassword().matches("^\\d+$")) {
            api.setFpPassword(kkmOptions.getAdminPassword().isEmpty() ? 0 : Integer.parseInt(kkmOptions.getAdminPassword()));
        } else {
            log.info("Пароль доступа к ФП оставлен без изменений");
        }
        if (kkmOptions.getOperatorPassword() != null && kkmOptions.getOperatorPassword().matches("^\\d+$")) {
            api.setPassword(kkmOptions.getOperatorPassword().isEmpty() ? 0 : Integer.parseInt(kkmOptions.getOperatorPassword()));
        } else {
            log.info("Пароль оператора оставлен без изменений");
        }


    }

    /**
     * Steps run in order; a TreasurerResultException raised anywhere in the try block ends the
     * sequence and becomes an error ReportResult carrying its code and message, so later steps do
     * not run.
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
            return new ReportResult(0,false,m.getMessage(0));
        } catch (TreasurerResultException ex) {
            return new ReportResult(ex.getErrorCode(),true,ex.getMessage());
        }
    }

    /**
     * Closes the shift into memory first, then prints what is stored there; the returned result is
     * that of the closing step, and the outcome of formReportZMem is not part of it.
     */
    @Override
    public ReportResult formReportZ() throws IOException {
        ReportResult report = closeReportZToMem();
        formReportZMem();
        return report;
    }

    /**
     * Uses the plain api.exitMode rather than exitMode(true), so no open document is cancelled and
     * no busy retry is made here. The Z-report info is read before reportZ and passed to
     * notifyZReportInfo only after reportZ succeeded.
     */
    @Override
    public ReportResult closeReportZToMem() throws IOException {
        try {
            log.info("Закрываю смену в память. Выхожу из режима");
            m.addResEx(api.exitMode());
            log.info("Ставлю режим снятия Z-отчетов");
            m.addResEx(api.selectMode((byte) 3));
            ZReportInfo zReport = api.readZReportInfo();
            log.info("Снимаю Z отчет в память");
            m.addResEx(api.reportZ());
            notifyZReportInfo(zReport);
            return new ReportResult(0,false,m.getMessage(0));
        } catch (TreasurerResultException ex) {
            return new ReportResult(ex.getErrorCode(),true,ex.getMessage());
        }
    }

    /**
     * Works with raw result codes instead of exceptions: the exitMode code is recorded and then
     * overwritten, the report is requested only if selecting mode 5 with the given password
     * returns 0, and the last code sets the error flag and message. shortReport true sends 0 to
     * fiscalReportByDateRange, false sends 1.
     */
    @Override
    public ReportResult formReportDateRange(java.util.Date beginDate, java.util.Date endDate, boolean shortReport,String password) throws IOException {
        log.info("Формирую отчет по диапазону дат, от " + beginDate + ", до " + endDate + ", short=" + shortReport);
        log.info("Выхожу из режима");
        int res = api.exitMode();
        m.addRes(res);
        log.info("Выбираю режим работы с фискальной памятью");
        res = api.selectMode((byte) 5,password);
        m.addRes(res);
        if (res == 0) {
            log.info("Формирую отчет");
            res = api.fiscalReportByDateRange(beginDate,endDate,shortReport ? 0 : 1);
            m.addRes(res);
        }
        log.info("Процедура закончена");
        return new ReportResult(res,res != 0,m.getMessage(res));
    }

    /**
     * Prints the Z reports held in memory in mode 3, waits through Helper.waitUntil, then clears
     * the report buffer; an exception in any step before the clear returns an error result.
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
            Helper.waitUntil(api, 3, 0);
            log.info("Очищаю буфер последних документов");
            m.addRes(api.clearReportsBuffer());
            return new ReportResult(0,false,m.getMessage(0));
        } catch (TreasurerResultException ex) {
            return new ReportResult(ex.getErrorCode(),true,ex.getMessage());
        }
    }

    /**
     * Only the first rendered string is printed, trimmed; a null, empty or blank first string
     * prints nothing and only logs. The cut here goes through api.cutPaper, while other paths cut
     * through the printer object.
     */
    @Override
    public void print(CustomData customData, RenderData renderData) throws IOException {
        String[] lines = RenderManager.renderingCustomData(DeviceType.TreasurerKkm,customData, renderData);
        log.info("Печатаю текст:");
        if (lines != null && lines.length > 0 && !lines[0].trim().isEmpty()) {
            printer.print(lines[0].trim());
            log.info("Прокручиваю строк: " + scroll);
            printer.scroll(4 + scroll);
            log.info("Отрезаю");
            m.addRes(api.cutPaper((byte) 0));
        } else {
            log.error("Нечего печатать");
        }
    }


    /**
     * Operations marked not fiscal go to printNotFiscal when that mode is supported and skip the
     * register. IOExceptions are reported to the operation and rethrown; any other exception,
     * including the one notifyError throws, is only logged, so a failed fiscal step ends printing
     * without reaching the caller.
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
            // Up to two rounds: exit the current mode, then select registration mode 1. A result
            // of 0 or 30 ends the loop; other codes go through processError before the second
            // round. A non-zero exitMode result aborts at once through notifyError.
            for (int i = 0; i < 2; i++) {
                res = exitMode(true);
                if (res != 0) {
                    notifyError(operation, "exitMode", res);
                }
                log.info("Выбираем режим регистрации");
                res = api.selectMode((byte) 1);
                m.addRes(res);
                if (res == 0 || res == 30) {
                    break;
                } else {
                    processError(res, true);
                }
            }
            // Reached when both rounds failed; notifyError always throws, so nothing is printed.
            if (res != 0 && res != 30) {
                notifyError(operation, "selectMode", res);
            }

            SumResult sumResult = operation.getSumResult();
            log.info("Суммы: " + sumResult);

            int paymentTool = operation.getPaymentTool();
            // paymentTool 2 or 3 counts as bank card and is the only case in which a cashless-only
            // sum gets a fiscal document.
            boolean isBankCard = (paymentTool == 2)
                    || (paymentTool == 3);

            // Branch order matters: cash with no cashless sum gives a cash document, cashless
            // alone with a bank card gives a cashless document, and cash together with a cashless
            // sum gives a document for the cash part only. Copies always fall through to the plain
            // branch, as does cashless without a bank card.
            if (sumResult.getCash().getBasicSum() > 0 && sumResult.getCashLess().isEmpty() && !operation.isCopy()) {
                printComplex(operation, data, false);
            } else if (sumResult.getCash().isEmpty() && !sumResult.getCashLess().isEmpty() && !operation.isCopy() && isBankCard) {
                printComplex(operation, data, true);
            } else if (sumResult.getCash().getBasicSum() > 0 && !sumResult.getCashLess().isEmpty() && !operation.isCopy()) {
                printCashOnly(operation, data);
            } else {
                log.info("Нет наличности. Печатаю обычный документ");

                log.info("Печатаю текст: " + data.getRenderName());
                // This branch renders for TreasurerPrinter rather than TreasurerKkm and prints
                // each rendered string as its own slip with a partial cut, pausing 2 s between
                // slips but not after the last; three strings, for example, take two pauses.
                String[] lines = RenderManager.renderingOperation(DeviceType.TreasurerPrinter, operation, data);
                log.info(Arrays.toString(lines));

                if (lines != null) {
                    for (int j = 0; j < lines.length; j++) {
                        String line = lines[j];
                        printer.print(line);
                        printer.scroll(4 + scroll);
                        printer.partialCut();
                        ThreadUtil.sleep(j == lines.length - 1 ? 0L : 2000L);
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
     * Each rendered string becomes a separate slip with a full cut. The 3 s pause comes before
     * every string after the first, including blank ones that are then skipped, so a blank entry
     * still costs its pause.
     */
    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: " + moneyCollection);
        log.info("Посылаю на печать");
        String res[] = RenderManager.renderingMoneyCollection(DeviceType.TreasurerKkm, moneyCollection, renderData);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i != 0) {
                    ThreadUtil.sleep(3000L);
                }
                String line = res[i];
                if (line == null || line.trim().isEmpty()) {
                    continue;
                }
                printer.print(line);

                log.info("Прокручиваю строк: " + (4 + scroll));
                printer.scroll(4 + scroll);
                log.info("Отрезаю");
                printer.fullCut();
            }
        }
        log.info("Печать завершена");
    }

    /**
     * Builds the status from the short state (paper end, work flag, printer connection), the
     * long-state flags and globalError, then probes the register by exiting the mode and selecting
     * registration mode 1, which changes the device mode on each poll while it reports working.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus status = new PrinterStatus();
        TreasurerShortState shortState = api.getShortState();
        // Mode checks run only when the short state changed since the last poll; otherwise
        // globalError keeps its previous value.
        if (lastshortState == null || !lastshortState.equals(shortState)) {
            log.info("Short state: " + shortState);
            lastshortState = shortState;
            globalError = false;
            // Mode 7 with submode 14, logged as a block after an EKLZ error, marks a persistent
            // error.
            if (shortState.getMode() == 7 &&
                    shortState.getSubmode() == 14) {
                log.info("Блокировка при ошибке ЭКЛЗ");
                globalError = true;
            }

            // For mode 5 submode 1, logged as a block from a wrong fiscal-memory password, mode 5
            // is selected without a password; its result does not change globalError.
            if (shortState.getMode() == 5 && shortState.getSubmode() == 1) {
                log.info("Блокировка изза ошибки пароля доступа к ФП");
                globalError = true;
                log.info("Пробую разблокировать стандартными паролями");
                m.addRes(api.selectMode((byte) 5));
            }
        }
        status.setPaperEnd(shortState.isPaperEnd());
        status.setError(!shortState.isWork());
        status.setOnline(shortState.isPrinterConnected());
        TreasurerLongState longState = api.getLongState();
        if (lastLongState == null || !lastLongState.equals(longState)) {
            log.info("Long state: " + longState);
            lastLongState = longState;
        }
        // Bit 0x20 of the long-state flags forces the error flag.
        if ((longState.getFlags() & 0x20) > 0) {
            status.setError(true);
        }
        if (globalError) {
            status.setError(globalError);
        }

        // Only while the status is working: exitMode without logging, then select mode 1. A 136
        // from selectMode runs processError, which for 136 closes the shift into memory; if that
        // returns 103, logged as a full report buffer, the status reports paper end. A 0xb1
        // reports the printer offline.
        if (status.isWork()) {
            int res = exitMode(false);
            m.addRes(res);
            if (res == 0) {

                res = api.selectMode((byte) 1);
                m.addRes(res);
                if (res == 136) {
                    res = processError(res, false);
                    if (res == 103) {
                        log.info("Буффер отчетов переполнен[136->103]");
                        status.setPaperEnd(true);
                    }
                } else if (res == 0xb1) {
                    status.setOnline(false);
                }
            }
        }


        // lastStatus is null on the first call, so the first status is always logged as new; later
        // ones only when PrinterStatus.equals reports a change.
        if (!status.equals(lastStatus)) {
            log.info("Получен новый статус: " + status);
            lastStatus = status;
        }

        return status;
    }

    /**
     * Not read from the device: a fresh random value from 0 to 15999, which always fits in a
     * short.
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
     * Reflects the serial port state only, not whether the register answers.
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
     * Logs identity data and fills deviceInfo, then in programming mode 4 brings several fields of
     * tables 2 and 22 to fixed values, and finally leaves the register in registration mode 1.
     * model is reset to 0 first, so a failed type query leaves it at 0 for exitMode.
     */
    @Override
    public void init() throws IOException {
        TreasurerLongState longState = api.getLongState();
        log.info("-----------------------------------------------------------");
        log.info("Порт: " + api.getPort());
        log.info("-----------------------------------------------------------");
        log.info("Версия ПО: " + longState.getSoftwareVersion());
        log.info("Заводской номер: " + longState.getFactoryNumber());
        log.info("Номер ККМ: " + longState.getKkmNumber());
        log.info("Флаги: " + longState.getFlags());
        log.info("Время ККМ: " + longState.getDate());
        TreasurerResult<TreasurerType> type = api.getKkmType();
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
        } else {
            log.error("Ошибка при получении информации о ккм: " + m.getMessage(type));
        }
        log.info("-----------------------------------------------------------");
        log.info("Версия ПО:");

        // Version queries 1 to 3 are kept for deviceInfo; 4 and 5 are only logged.
        TreasurerVersion softwareVersion = api.getVersion((byte) 1);
        TreasurerVersion memVersion = api.getVersion((byte) 2);
        TreasurerVersion boot = api.getVersion((byte) 3);

        log.info("    Процессор с внутренним ПО ККМ: " + softwareVersion);
        log.info("    Процессор управления фискальной памятью: " + memVersion);
        log.info("    Bootblock центрального процессора ККМ: " + boot);
        log.info("    Процессор управления принтером: " + api.getVersion((byte) 4));
        log.info("    Bootblock процессора принтера: " + api.getVersion((byte) 5));

        log.info("-----------------------------------------------------------");
        deviceInfo.setSerial(longState.getFactoryNumber());
        deviceInfo.setFirmware("ККТ: " + softwareVersion);
        deviceInfo.setFirmware1("ФП: " + memVersion);
        deviceInfo.setFirmware2("Boot: " + boot);


        log.info("-----------------------------------------------------------");
        // The remaining shift count goes into deviceInfo's info text only when the query succeeds.
        TreasurerResult<Integer> rest = api.getRestSessions();
        if (rest.getError() == 0) {
            log.info("Количество оставшихся смен: " + rest.getData());
            deviceInfo.setInfo(rest.getData().toString());
        } else {
            log.info("Ошибка при запросе оставщихся смен: " + m.getMessage(rest.getError()));
        }
        log.info("-----------------------------------------------------------");

        log.info("Проверяем таблицы ФР");
        api.exitMode();
        api.selectMode((byte) 4);

        // Each table field is written only when its read succeeds and the first byte differs from
        // the wanted value, so repeated init calls leave matching fields untouched. writeTable
        // results are logged, not checked.
        TreasurerResult<byte[]> res = api.readTable(2, 1, 0x22);
        if (0 == res.getError()) {
            log.info("Множитель: " + res.getData()[0]);
            if (res.getData()[0] != 3) {
                log.info("Устанавливаю значение множителя в 3, результат=" + api.writeTable(2, 1, 0x22, new byte[]{3}));
            }
        }

        res = api.readTable(2, 1, 0x33);
        if (0 == res.getError()) {
            log.info("Печатать текст командой 'Печать строки': " + res.getData()[0]);
            if (res.getData()[0] != 1) {
                log.info("Устанавливаю печатать текст командой 'Печать строки' в 1, результат=" + api.writeTable(2, 1, 0x33, new byte[]{1}));
            }
        }

        res = api.readTable(2, 1, 0x37);
        if (0 == res.getError()) {
            // The byte's hex digits are read as a decimal number: 0x48, for example, is formatted
            // as "48" and logged as width 48. The value is only logged.
            int width = Integer.parseInt(String.format("%x", res.getData()[0]));
            log.info("Максимальная ширина печати, символов: " + width);
        }


        res = api.readTable(2, 1, 0x3d);
        if (0 == res.getError()) {
            log.info("Проверяю 'Проверять время': " + res.getData()[0]);
            if (res.getData()[0] != 0) {
                log.info("Устанавливаю 'Проверять время' в 0, результат=" + api.writeTable(2, 1, 0x3d, new byte[]{0}));
            }
        }

        res = api.readTable(2, 1, 0x62);
        if (0 == res.getError()) {
            log.info("Снятие Z-отчета в буфер: " + res.getData()[0]);
            if (res.getData()[0] != 0x02) {
                log.info("Устанавливаю снятие Z-отчета в 2, результат=" + api.writeTable(2, 1, 0x62, new byte[]{0x02}));
            }
        }


        // Table 22 field 2 is set to 3, which the log calls taking a Z report every 24 hours.
        res = api.readTable(22, 1, 0x02);
        if (0 == res.getError()) {
            log.info("Порядок снятия Z-отчетов: " + res.getData()[0]);
            if (res.getData()[0] != 3) {
                log.info("Устанавливаю порядок снятия Z-отчета в 3(каждые 24 часа), результат=" + api.writeTable(22, 1, 0x02, new byte[]{0x03}));
            }
        }
        log.info("Выставляю выравнивание по левому краю");
        // Alignment is set while still in programming mode, before exiting to mode 1.
        m.addRes(api.setAlignment(0));
        api.exitMode();

        api.selectMode((byte) 1);
        log.info("Завершили процедуру инициализации");
    }


    /**
     * Maps a device error code to one recovery step and returns that step's code, 0 meaning the
     * step succeeded; codes with no handler return -1. Callers treat 0 as leave to retry their own
     * command. 155 and 137 both cancel the current document.
     */
    private int processError(int error, boolean logActions) throws IOException {
        if (logActions) {
            log.info("Пытаюсь устранить ошибку: " + error);
        }
        if (error == 155) {
            log.info("Отменяю чек");
            int res = api.cancelCheck();
            m.addRes(res);
            return res;
        }
        // 136 closes the shift into memory; only if that succeeds is the device clock compared
        // with the computer and, when they differ by more than 180000 ms (3 min), set to the
        // computer's date and time. The returned code is the closing result, not the time-setting
        // ones.
        if (error == 136) {
            int result = closeReportZToMem().getResult();
            log.info("Продолжаем работать");
            if (result == 0) {
                log.info("Проверяю время ФР");
                Date now = new Date();
                Date fiscalTime = api.getLongState().getDate();
                log.info("Время компьютера: " + now + ", время ФР: " + fiscalTime);
                if (Math.abs(now.getTime() - fiscalTime.getTime()) > 180000L) {
                    log.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                    int dateRes = api.setDate(now);
                    m.addRes(dateRes);
                    log.info("Устанавливаю время");
                    dateRes = api.setTime(now);
                    m.addRes(dateRes);
                    log.info("Время успешно установлено");
                } else {
                    log.info("Коррекция времени не требуется");
                }
            } else {
                log.info("Ошибка при закрытии смены в память. Не проверяю время ФР");
            }
            return result;
        } else if ((error == 137) ||
                (error == 155)) {
            log.info("Выполняю отмену предыдущего документа");
            int res = api.cancelCheck();
            m.addRes(res);
            return res;
        } else if ((error == 31) ||
                (error == 21)) {
            processError(136, logActions);
            log.info("Пробую установить время");
            Date now = new Date();
            int res = api.setDate(now);
            m.addRes(res);
            res = api.setTime(now);
            m.addRes(res);
            return res;
        } else if (error == 157) {
            log.info("Пробую войти в режим работы с фискальной памятью");
            int res = api.selectMode((byte) 5);
            m.addRes(res);
            return res;
        } else {
            log.info("Обработчик для данного кода ошибки отсутствует: " + error);
            return -1;
        }

    }

    /**
     * Cancels a document left open (mode 1 submode 4) before leaving the mode; if that cancel
     * fails, its code goes to processError and is returned without an exit attempt. The exit then
     * retries while the answer is 102, at most 10 times with 1 s sleeps, so a device busy longer
     * than about 10 s hands 102 to processError. A remaining error gets one recovery and, if that
     * succeeded, one more exit whose code is returned. logActions false drops the progress logs
     * and the recording of loop codes, as getStatus uses it.
     */
    private int exitMode(boolean logActions) throws IOException {
        // Called on every exit with the model read in init.
        Helper.setPresenterParams(api, model, 0);
        if (logActions) {
            log.info("Выходим из режима");
        }

        TreasurerShortState currentState = api.getShortState();
        int res = 0;
        if (logActions) {
            log.info("Текущий режим: " + currentState);
        }
        if (currentState.getMode() == 1 && currentState.getSubmode() == 4) {
            log.info("Открыт предыдущий документ. Пробую отменить");
            res = api.cancelCheck();
            m.addRes(res);
            if (res != 0) {
                processError(res, logActions);
                return res;
            }
        }
        // Retry while the device reports it is busy (code 102)
        int i = 0;
        while (i < 10) {
            res = api.exitMode();
            if (logActions) {
                m.addRes(res);
            }
            if (res == 102) {
                log.info("Текущий режим: " + api.getShortState() + ", сплю 1 сек");
                try {
                    Thread.sleep(1000);
                    i++;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new IOException(ex);
                }
            } else {
                break;
            }
        }

        if (res != 0) {
            int processError = processError(res, logActions);
            if (processError == 0) {
                log.info("Повторно выходим из режима");
                res = api.exitMode();
                m.addRes(res);
            }
        }


        return res;
    }

    /**
     * Tries to open the document up to three times. 30 is treated as success and reported as 0;
     * another non-zero code is retried only when processError reports a successful recovery,
     * otherwise it is returned at once. After three failed rounds the last code is returned.
     */
    private int openCheck(Operation operation, byte docType, byte checkType) throws IOException, Exception {
        int res = 0;
        for (int i = 0; i < 3; i++) {
            log.info("Открываю чек");
            res = api.openCheck(docType, checkType);

            m.addRes(res);
            if (res == 30) {
                return 0;
            }
            if (res == 0) {
                return res;
            }
            if (processError(res, true) == 0) {
                continue;
            }
            return res;
        }
        return res;
    }

    /**
     * Always throws after reporting, so a caller's statements after a failed step are skipped; the
     * throw is a plain Exception, which print and printGroup catch and only log.
     */
    private void notifyError(Operation op, String procedure, int result) throws Exception {
        notifyOperationError(op, procedure, m.getMessage(result));
        throw new Exception("Can't print document,proc=" + procedure + ",res=" + result);
    }

    /**
     * Only logs; nothing is written to the device.
     */
    @Override
    public void setDefaultValues() {
        log.info("Настройки 'по-умолчанию' отсуствуют");
    }

    /**
     * Matches print(Operation) in mode setup and error handling but chooses the path differently:
     * any cash gives a cash fiscal document regardless of a cashless sum or copy flag, and a
     * cashless sum with paymentTool 2 or 3 gives a cashless one. Otherwise only the first rendered
     * string is printed, or an empty string when there is none, followed by a full cut.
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
                if (res != 0) {
                    notifyError(operation, "exitMode", res);
                }

                log.info("Выбираем режим регистрации");
                res = api.selectMode((byte) 1);
                m.addRes(res);
                if (res == 0 || res == 30) {
                    break;
                } else {
                    processError(res, true);
                }
            }

            if (res != 0 && res != 30) {
                notifyError(operation, "selectMode", res);
            }

            int paymentTool = operation.getPaymentTool();
            boolean isBankCard = (paymentTool == 2)
                    || (paymentTool == 3);

            if (operation.getSumResult().getCash().getBasicSum() > 0) {
                printComplex(operation, data, false);
            } else if (!operation.getSumResult().getCashLess().isEmpty() && isBankCard) {
                printComplex(operation, data, true);
            } else {
                log.info("Нет наличности. Печатаю обычный документ");

                log.info("Печатаю текст:");
                String[] lines = RenderManager.renderingGroupOperation(DeviceType.TreasurerPrinter, operation, data);

                printer.print((lines != null && lines.length > 0) ? lines[0] : "");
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

    /**
     * Reported as an online register type whatever model init found.
     */
    @Override
    public PrinterType getType() {
        return PrinterType.KkmOnline;
    }



    /**
     * Returns true only when the device clock is ahead of the computer by more than 3 minutes and
     * by at most 2 hours; a lagging device clock is left for the next shift close, and a lead over
     * 2 hours is not acted on. A device 10 minutes ahead gives now minus fiscal time of -600000
     * ms: over 180000 in size, not positive and not below -7200000, so true.
     */
    @Override
    public boolean isNeedCorrectTime() throws IOException {
        Date now = new Date();
        Date fiscalTime = api.getLongState().getDate();
        log.info("Время компьютера: " + now + ", время ФР: " + fiscalTime);
        if (Math.abs(now.getTime() - fiscalTime.getTime()) > 180000L) {
            log.info("Время отличается более чем на 3 минуты.");
            if (now.getTime() - fiscalTime.getTime() > 0) {
                log.info("Время ФР отстает. Сменим при закрытии смены");
                return false;
            } else if (now.getTime() - fiscalTime.getTime() < -7200000L) {
                log.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the shift into memory and continues when the result is 0 or 0x8F. When the clocks
     * differ by more than 3 minutes it sleeps for the difference plus 10 s, then sets the device
     * to the computer time after the sleep, which is at least 10 s later than the device time read
     * before sleeping. A device 10 minutes ahead means a 610 s sleep, blocking the calling thread
     * throughout.
     */
    @Override
    public void correctTime() throws IOException, InterruptedException {
        log.info("Корректировка времени. Закрываем смену");
        int result = closeReportZToMem().getResult();
        log.info("Продолжаем работать. Res " + result);
        if (result == 0 || result == 0x8F) {
            log.info("Проверяю время ФР");
            Date now = new Date();
            Date fiscalTime = api.getLongState().getDate();
            log.info("Время компьютера: " + now + ", время ФР: " + fiscalTime);
            long sleepTime = Math.abs(now.getTime() - fiscalTime.getTime());

            if (sleepTime > 180000L) {//более 3 минут
                log.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                Thread.sleep(sleepTime + 10_000);
                now = new Date();
                int dateRes = api.setDate(now);
                m.addRes(dateRes);
                log.info("Устанавливаю время");
                dateRes = api.setTime(now);
                m.addRes(dateRes);
                log.info("Время успешно установлено");
            } else {
                log.info("Коррекция времени не требуется");
            }
        } else {
            log.info("Ошибка при закрытии смены в память. Не проверяю время ФР");
        }

    }

    /**
     * Step order inside one fiscal document: open, first rendered line, blank lines, comm-service
     * item (in the table part for group operations), buyer address, table part, change-card item,
     * payment, close. Rendered lines after the first are printed after closing, as separate slips.
     */
    private void printComplex(Operation operation, RenderData data, boolean isCashless) throws Exception {
        log.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");
        String address = operation.geteCheckAddress();
        // Document type 0 and check type 1 are used for both cash and cashless documents; a failed
        // open aborts through notifyError.
        int res = openCheck(operation, (byte) 0, (byte) 1);
        m.addRes(res);
        if (res != 0) {
            notifyError(operation, "openCheck", res);
        }

        String[] lines = RenderManager.renderingOperation(DeviceType.TreasurerKkm, operation, data);
        log.info("Печатаю текст:");
        // The first rendered string is printed through the printer object while the document is
        // open; a blank first string is skipped.
        if (lines != null && lines.length > 0 && !lines[0].trim().isEmpty()) {
            printer.print(lines[0].trim());

        }
        // Scroll lines here are single-space api.printText calls rather than printer.scroll.
        if (scroll > 0) {
            log.info("Прокручиваю строк: " + scroll);
            for (int i = 0; i < scroll; i++) {
                api.printText(" ");
            }
        }
        Sum commService = operation.getSumResult().getCommService();
        // Skipped for group operations because printTablePart adds the comm-service item for them,
        // which keeps it from appearing twice.
        if (commService != null && !(operation instanceof GroupOperation)) {
            String commServiceName = AppDefaults.getInstance().getProperty("sms.comm", bundle.getString("sms.comm"));
            log.info("Добавляю товар(услуга): " + commServiceName);
            res = api.addOperation((byte) 0, commService.getBasicSum(), 1000, commService.getBasicSum(), (byte) 0, 0, (byte) 1, (byte) 4, (byte) 4, (byte) 0, 0, commServiceName);
            m.addRes(res);
        }
        if (address != null) {
            log.info("Добавляю телефон/адрес покупателя");
            int formRes = api.formPosition((byte) 0);
            m.addRes(formRes);
            // The buyer address is encoded in cp866 and wrapped as TLV tag 1008 after
            // formPosition; neither result stops the document.
            int reqRes = api.addReqesit((byte) 0, 1, 0, TreasurerU.toTlv(1008, address.getBytes("cp866")));
            m.addRes(reqRes);
        }
        printTablePart(operation, data);

        // A positive change sum adds its own item named by the bundle key "change"; unlike the
        // items before it, a failure here aborts.
        int sumChange = KKMUtil.getSumChange(operation);
        if (sumChange > 0) {
            log.info("Добавляю продажу карты сдачи");
            res = api.addOperation((byte) 0, sumChange, 1000, sumChange, (byte) 0, 0, (byte) 1, (byte) 4, (byte) 1, (byte) 0, 0, bundle.getString("change"));
            m.addRes(res);
            if (res != 0) {
                notifyError(operation, "addOperation", res);
            }
        }


        if (operation.getSumResult().getCash().getBasicSum() > 0) {
            int cash = operation.getSumResult().getCash().getBasicSum();
            // With paybackType 2 the change amount is taken off the cash payment: cash 10000 with
            // change 1500 pays 8500.
            if (operation.getPaybackType() == 2) {
                cash -= operation.getChange().getSum().getBasicSum();
            }
            log.info("Вносим наличные деньги: " + (cash));
            res = api.calculationCheck((byte) 0, (byte) 1, cash);
            m.addRes(res);
            if (res != 0) {
                notifyError(operation, "calculationCheck", res);
            }
        } else if (operation.getSumResult().getCashLess().getBasicSum() > 0 && isCashless) {
            int cash = operation.getSumResult().getCashLess().getBasicSum();
            log.info("Вносим безналичные деньги: " + cash);
            res = api.calculationCheck((byte) 0, (byte) 2, cash);
            m.addRes(res);
            if (res != 0) {
                notifyError(operation, "calculationCheck", res);
            }
        }
        log.info("Закрываем документ");
        // The closing argument is 1 for cashless and 2 for cash documents.
        res = api.closeCheck((byte) 0, (byte) (isCashless ? 1 : 2), 0);
        m.addRes(res);
        if (res != 0) {
            notifyError(operation, "closeCheck", res);
        }

        // Rendered strings after the first are printed after the document closes, each as a
        // separate slip with a partial cut; blank ones are skipped, and the 2 s pause follows each
        // printed slip except one at the last index.
        if (lines != null) {
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].trim().isEmpty()) {
                    continue;
                }
                String line = lines[i].trim();
                log.info("Печатаю следующий чек: " + line);
                printer.print(line);

                printer.scroll(4 + scroll);
                printer.partialCut();
                ThreadUtil.sleep(i == lines.length - 1 ? 0L : 2000L);
            }
        }
    }

    /**
     * Builds a fiscal document for the cash part only: one item for the cash sum under the service
     * print name, a cash payment of the same sum, and a close with argument 1. The cashless sum,
     * commission and change are not registered; the surrounding layout matches printComplex.
     */
    private void printCashOnly(Operation operation, RenderData data) throws Exception {
        log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
        String address = operation.geteCheckAddress();


        int res = openCheck(operation, (byte) 0, (byte) 1);
        m.addRes(res);
        if (res != 0) {
            notifyError(operation, "openCheck", res);
        }

        String[] lines = RenderManager.renderingOperation(DeviceType.TreasurerKkm, operation, data);
        log.info("Печатаю текст:");
        if (lines != null && lines.length > 0 && !lines[0].trim().isEmpty()) {
            printer.print(lines[0].trim());
        }
        if (scroll > 0) {
            log.info("Прокручиваю строк: " + scroll);
            for (int i = 0; i < scroll; i++) {
                api.printText(" ");
            }
        }

        if (address != null) {
            log.info("Добавляю телефон/адрес покупателя");
            int formRes = api.formPosition((byte) 0);
            m.addRes(formRes);

            int reqRes = api.addReqesit((byte) 0, 1, 0, TreasurerU.toTlv(1008, address.getBytes("cp866")));
            m.addRes(reqRes);
        }


        if (operation.getSumResult().getCash().getBasicSum() > 0) {
            log.info("Печатаю строку");
            log.info("Добавляю товар(услуга)");
            int sum = operation.getSumResult().getCash().getBasicSum();
            res = api.addOperation((byte) 0, sum, 1000, sum, (byte) 0, 0, (byte) 1, (byte) 4, (byte) 4, (byte) 0, 0, operation.getService().getPrintName());
            m.addRes(res);
        }


        // The payment equals the item sum, so no change is subtracted here as it is in
        // printComplex.
        if (operation.getSumResult().getCash().getBasicSum() > 0) {
            log.info("Вносим наличные деньги: " + operation.getSumResult().getCash());
            res = api.calculationCheck((byte) 0, (byte) 1, operation.getSumResult().getCash().getBasicSum());
            m.addRes(res);
            if (res != 0) {
                notifyError(operation, "calculationCheck", res);
            }
        }

        log.info("Закрываем документ");
        res = api.closeCheck((byte) 0, (byte) 1, 0);
        m.addRes(res);
        if (res != 0) {
            notifyError(operation, "closeCheck", res);
        }

        if (lines != null) {
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].trim().isEmpty()) {
                    continue;
                }
                String line = lines[i].trim();
                log.info("Печатаю следующий чек: " + line);
                printer.print(line);

                printer.scroll(4 + scroll);
                printer.partialCut();
                ThreadUtil.sleep(i == lines.length - 1 ? 0L : 2000L);
            }
        }
    }

    /**
     * Adds the item lines of an open document; item results are recorded but never stop the
     * document.
     */
    private void printTablePart(Operation operation, RenderData data) throws IOException {
        if (operation instanceof GroupOperation) {
            int res;
            GroupOperation group = (GroupOperation) operation;
            // commDep replaces the 1 passed in the same argument by other items, so with fiscal
            // departments a group's commission is sent with 2.
            int commDep = 1;
            if (data.isUseFiscalDepartments()) {
                commDep = 2;
            }
            if (group.getChildOperations() != null && !group.getChildOperations().isEmpty()) {
                log.info("Печатаю табличную часть документа");
                // Each child operation becomes one item of its outcome sum under the child's
                // service print name.
                for (ChildOperation co : group.getChildOperations()) {
                    log.info("Обрабатываю подуслугу: " + co);
                    int sum = co.getSumOutcome().getBasicSum();
                    res = api.addOperation((byte) 0, sum, 1000, sum, (byte) 0, 0, (byte) 1, (byte) 4, (byte) 4, (byte) 0, 0, co.getService().getPrintName());
                    m.addRes(res);
                }
            }

            Sum commService = operation.getSumResult().getCommService();
            if (commService != null) {
                String commServiceName = AppDefaults.getInstance().getProperty("sms.comm", bundle.getString("sms.comm"));
                log.info("Добавляю товар(услуга): " + commServiceName);
                res = api.addOperation((byte) 0, commService.getBasicSum(), 1000, commService.getBasicSum(), (byte) 0, 0, (byte) 1, (byte) 4, (byte) 4, (byte) 0, 0, commServiceName);
                m.addRes(res);
            }

            if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                log.info("Добавляю комиссию");
                log.info("Добавляю товар(услуга)");
                int sum = operation.getSumResult().getCommission().getBasicSum();
                res = api.addOperation((byte) 0, sum, 1000, sum, (byte) 0, 0, (byte) commDep, (byte) 4, (byte) 4, (byte) 0, 0, bundle.getString("comission"));
                m.addRes(res);
            }

        } else {
            // With fiscal departments the payout and commission are separate items, the commission
            // with 2 instead of 1 in that argument; without them a single item carries their
            // total, so payout 5000 and commission 200 give one item of 5200.
            if (data.isUseFiscalDepartments()) {
                int res;
                if (operation.getSumResult().getOut().getBasicSum() > 0) {
                    log.info("Печатаю строку");
                    log.info("Добавляю товар(услуга)");
                    int sum = operation.getSumResult().getOut().getBasicSum();
                    res = api.addOperation((byte) 0, sum, 1000, sum, (byte) 0, 0, (byte) 1, (byte) 4, (byte) 4, (byte) 0, 0, operation.getService().getPrintName());
                    m.addRes(res);
                }
                if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                    log.info("Печатаю строку");
                    log.info("Добавляю товар(услуга)");
                    int sum = operation.getSumResult().getCommission().getBasicSum();
                    res = api.addOperation((byte) 0, sum, 1000, sum, (byte) 0, 0, (byte) 2, (byte) 4, (byte) 4, (byte) 0, 0, bundle.getString("comission"));
                    m.addRes(res);
                }
            } else {
                if ((operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum()) > 0) {
                    log.info("Печатаю строку");
                    log.info("Добавляю товар(услуга)");
                    int sum = operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum();
                    int res = api.addOperation((byte) 0, sum, 1000, sum,
                            (byte) 0, 0, (byte) 1, (byte) 4, (byte) 4, (byte) 0, 0,
                            operation.getService().getPrintName());
                    m.addRes(res);
                }
            }

        }
    }

    /**
     * Loads the bundle named after this class's package plus ".tables".
     */
    @Override
    public ResourceBundle getTables() {
        return ResourceBundle.getBundle(TreasurerKkm.class.getPackage().getName() + ".tables");
    }

    /**
     * Leaves the register in programming mode 4 after reading, so later operations begin by
     * exiting it. A non-zero read code becomes an IOException.
     */
    @Override
    public byte[] getTableValue(int table, int row, int field) throws IOException {
        api.exitMode();
        log.debug("Выбираю режим программирования");
        api.selectMode((byte) 4);
        TreasurerResult<byte[]> res = api.readTable(table, row, field);
        if (res.getError() == 0) {
            return res.getData();
        }
        throw new IOException("Reading table finished with code: " + res.getError());
    }
}
