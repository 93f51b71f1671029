/*
 * Drives a fiscal cash register over a serial port, turning operations, group operations, cash
 * collections and free text into fiscal receipts, shift reports and plain printouts. Device
 * commands go through a TreasurerKkmDriver protocol object, and rendered text goes through a
 * TreasurerPrinter built on the same port. Most flows first call exitMode to clear any open
 * document, then switch the device into a numbered mode, with recoverFromError mapping selected
 * result codes to corrective commands. disconnect reads model data, stores the model id that
 * exitMode later passes on, and rewrites several device table fields; getRenderer polls status and
 * caches the last short state, long state and printer status.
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
import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.hardware.device.print.kkm.KkmUtils;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tablelogger.KkmTableSource;
import ru.torteza.hardware.device.print.kkm.treasurer.msg.TreasurerMessages;
import ru.torteza.hardware.device.print.kkm.treasurer.msg.TreasurerResultException;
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
 * Also serves as a KkmTableSource: getResourceBundle names the table descriptions and readField
 * returns the raw bytes of one table field.
 */
public class TreasurerKkmDriver2 extends AbstractKkmDevice implements KkmTableSource {

    /**
     * Fiscal commands, mode switches, status reads and table access all go through this object,
     * which wraps the same SerialPort as linePrinter.
     */
    private TreasurerKkmDriver protocol;
    private Logger logger;
    private DeviceInfo deviceInfo;
    /**
     * Receives rendered text via setModel. In the fiscal flows the first block is handed to it
     * while a receipt is open, and the remaining blocks after the receipt is closed.
     */
    private TreasurerPrinter linePrinter;
    /**
     * Last status returned by getRenderer, kept so that a new status is logged once, when it
     * changes.
     */
    private PrinterStatus printStatus;
    private ResourceBundle messages;
    /**
     * Extra feed lines; stays 0 unless the configured scroll is positive. It is added to 4 in the
     * setMode argument, so scroll 2 gives 6, and inside fiscal receipts it is sent as that many
     * single-space printLine calls.
     */
    private int feedLines;
    /**
     * Model id read in disconnect and passed to PrinterControl.syncConfigTable on every exitMode.
     * It is 0 until disconnect reads the model, and disconnect resets it to 0 when that read
     * fails.
     */
    private int modelId;
    /**
     * Last short and long states seen by getRenderer. Comparing against them decides whether a
     * state is logged and, for the short state, whether blocked is recomputed.
     */
    private TreasurerState shortState;
    private TreasurerLongState longState;
    /**
     * Set by getRenderer when the short state shows mode 7 submode 14 or mode 5 submode 1. It
     * keeps forcing the error flag until a different short state arrives.
     */
    private boolean blocked;

    /**
     * The three arguments are validated only after the super call, so super receives them
     * unchecked. control is only checked for null here.
     */
    public TreasurerKkmDriver2(SerialPort communicator, KkmOptions config, KkmStatusQuery control) {
        super(DeviceType.TreasurerKkm, communicator, config);
        if (communicator == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        if (config == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
        }
        if (control == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmControl");
        }
        this.protocol = new TreasurerKkmDriver(communicator);
        this.linePrinter = new TreasurerPrinter(communicator, config.getWidth());
        this.deviceInfo = new DeviceInfo(DeviceType.TreasurerKkm);
        this.deviceInfo.setPort(communicator.getName());
        this.deviceInfo.setVendor("PAYKiosk");
        this.messages = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        this.logger = Logger.getLogger("print");
        if (config.getScroll() != null && config.getScroll() > 0) {
            this.feedLines = config.getScroll();
        }
        // A password is applied only when it is all digits, and the pattern needs at least one
        // digit. A null, empty or non-numeric value leaves the driver's password unchanged and is
        // logged. A digit string beyond int range, such as eleven nines, makes Integer.parseInt
        // throw NumberFormatException out of the constructor.
        if (config.getAdminPassword() != null && config.getAdminPassword().matches("^\\d+$")) {
            protocol.setAdminPassword(
                    config.getAdminPassword().isEmpty() ? 0 : Integer.parseInt(config.getAdminPassword()));
        } else {
            logger.info("Пароль доступа к ФП оставлен без изменений");
        }
        if (config.getOperatorPassword() != null && config.getOperatorPassword().matches("^\\d+$")) {
            protocol.setOperatorPassword(
                    config.getOperatorPassword().isEmpty() ? 0 : Integer.parseInt(config.getOperatorPassword()));
        } else {
            logger.info("Пароль оператора оставлен без изменений");
        }

    }

    /**
     * Exits the current mode, switches to mode 2 (logged as the X report mode) and prints the
     * daily report. A failing step surfaces as TreasurerResultException, whose code and message
     * become an error ReportResult; IOException still propagates.
     */
    @Override
    public final ReportResult openShift() throws IOException {
        logger.info("Снятие X-отчета. Выхожу из режима");
        try {
            TreasurerMessages.checkResult(exitMode(true));
            logger.info("Переключаю ФР в режим снятия X отчета");
            TreasurerMessages.checkResult(protocol.switchMode((byte) 2));
            logger.info("Снимаю X-отчет");
            TreasurerMessages.checkResult(protocol.printDailyReport());
            return new ReportResult(0, false, TreasurerMessages.getMessage(0));
        } catch (TreasurerResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Runs printXReport, which takes the shift report into the device's memory, then cancelCheck,
     * which prints the buffered report and clears the document buffer. Only the first result is
     * returned. cancelCheck runs even when the first step failed, and its result is dropped.
     */
    @Override
    public final ReportResult closeShift() throws IOException {
        ReportResult report = printXReport();
        cancelCheck();
        return report;
    }

    /**
     * Confirms any pending document, switches to mode 3, reads the Z report info and then sends
     * printShiftReport. The info is read before the report command, so notifyReport gets the
     * values as they stood before it. Used by closeShift, waitForReady and by recoverFromError for
     * code 136.
     */
    @Override
    public final ReportResult printXReport() throws IOException {
        try {
            logger.info("Закрываю смену в память. Выхожу из режима");
            TreasurerMessages.checkResult(protocol.confirmDocument());
            logger.info("Ставлю режим снятия Z-отчетов");
            TreasurerMessages.checkResult(protocol.switchMode((byte) 3));
            ZReportInfo zReport = protocol.readZReportInfo();
            logger.info("Снимаю Z отчет в память");
            TreasurerMessages.checkResult(protocol.printShiftReport());
            notifyReport(zReport);
            return new ReportResult(0, false, TreasurerMessages.getMessage(0));
        } catch (TreasurerResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Unlike the other report methods, failures here are only logged. confirmDocument's code is
     * overwritten, the period report runs only if selecting mode 5 with the given password
     * returned 0, and the ReportResult carries whichever code came last.
     */
    @Override
    public final ReportResult requestReportByDate(Date from, Date to, boolean shortMode, String password) throws IOException {
        logger.info("Формирую отчет по диапазону дат, от " + from + ", до " + to + ", short=" + shortMode);
        logger.info("Выхожу из режима");
        int res;
        TreasurerMessages.logResult(res = protocol.confirmDocument());
        logger.info("Выбираю режим работы с фискальной памятью");
        TreasurerMessages.logResult(res = protocol.selectMode((byte) 5, password));
        if (res == 0) {
            logger.info("Формирую отчет");
            // shortMode true is sent as 0 and false as 1.
            TreasurerMessages.logResult(res = protocol.printReportForPeriod(from, to, shortMode ? 0 : 1));
        }
        logger.info("Процедура закончена");
        return new ReportResult(res, res != 0, TreasurerMessages.getMessage(res));
    }

    /**
     * Prints the Z report held in the device buffer from mode 3, then waits through
     * PrinterControl.waitForIdle before clearing the buffer of last documents. The clearing result
     * is only logged, so a failure there still yields a success ReportResult.
     */
    @Override
    public final ReportResult cancelCheck() throws IOException {
        try {
            logger.info("Снятие Z-отчета из памяти. Выхожу из режима");
            TreasurerMessages.checkResult(exitMode(true));
            logger.info("Переключаю ФР в режим снятия Z отчета");
            TreasurerMessages.checkResult(protocol.switchMode((byte) 3));
            logger.info("Снимаю Z-отчет из памяти");
            TreasurerMessages.checkResult(protocol.printBufferedZReport());
            PrinterControl.waitForIdle(protocol, 3, 0);
            logger.info("Очищаю буфер последних документов");
            TreasurerMessages.logResult(protocol.cancelReceipt());
            return new ReportResult(0, false, TreasurerMessages.getMessage(0));
        } catch (TreasurerResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Only the first rendered block is printed, and any further blocks are ignored. A null or
     * empty result, or a blank first block, is logged as an error and nothing is sent. The cut
     * goes through protocol.cutPaper, not linePrinter.cut.
     */
    @Override
    public final void printCustom(CustomData data, RenderData rdata) throws IOException {
        String[] chs = RenderManager.renderingCustomData(DeviceType.TreasurerKkm, data, rdata);
        logger.info("Печатаю текст:");
        if (chs == null || chs.length <= 0 || chs[0].trim().isEmpty()) {
            logger.error("Нечего печатать");
        } else {
            linePrinter.setModel(chs[0].trim());
            logger.info("Прокручиваю строк: " + feedLines);
            linePrinter.setMode(1 + 3 + feedLines);
            logger.info("Отрезаю");
            TreasurerMessages.logResult(protocol.cutPaper((byte) 0));
        }
    }

    /**
     * Prints one operation through the inherited non-fiscal path, as a fiscal receipt, or as plain
     * text, and logs the time taken on the fiscal path.
     */
    @Override
    public final void printOperation(Operation operation, RenderData rdata) throws IOException {
        // Non-fiscal services take the inherited print path only while connected. When not
        // connected, the fiscal flow below runs, including for non-fiscal services.
        if (isConnected() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            print(operation, rdata);
        } else {
            int res = 0;
            logger.info("Begin------------------------------------------------------");
            long start = System.currentTimeMillis();
            try {
                // Makes up to two attempts. Each exits the current mode and requests mode 1,
                // treating 30 as success, and recoverFromError is tried on the switch code before
                // the next attempt. An exitMode failure throws from failOperation at once.
                for (int i = 0; i < 2; i++) {
                    if ((res = exitMode(true)) != 0) {
                        failOperation(operation, "exitMode", res);
                    }
                    logger.info("Выбираем режим регистрации");
                    TreasurerMessages.logResult(res = protocol.switchMode((byte) 1));
                    if (res == 0 || res == 30) {
                        break;
                    }
                    recoverFromError(res, true);
                }
                // If both attempts fail, the operation is reported and aborted. failOperation's
                // Exception is caught below and only logged, so the caller does not see it.
                if (res != 0 && res != 30) {
                    failOperation(operation, "selectMode", res);
                }
                SumResult sumResult = operation.getSumResult();
                logger.info("Суммы: " + sumResult);
                int paymentTool = operation.getPaymentTool();
                // Only payment tools 2 and 3 may produce a cashless-only fiscal receipt.
                boolean isBankCard = paymentTool == 2 || paymentTool == 3;
                // Branches for non-copies: cash only gives a cash fiscal receipt; cashless only
                // with a bank card gives a cashless fiscal receipt; cash plus cashless gives a
                // receipt for the cash part alone. Copies and every other mix fall through to
                // plain text. Example: cash 500 with empty cashless takes the first branch.
                if (sumResult.getCash().getBasicSum() > 0 && sumResult.getCashLess().isEmpty() && !operation.isCopy()) {
                    //печатаем стандартную операцию
                    printFiscalCheck(operation, rdata, false);
                    return;
                } else if (sumResult.getCash().isEmpty() && !sumResult.getCashLess().isEmpty() && !operation.isCopy() && isBankCard) {
                    //платеж только безналом
                    printFiscalCheck(operation, rdata, true);
                    return;
                } else if (sumResult.getCash().getBasicSum() > 0 && !sumResult.getCashLess().isEmpty() && !operation
                        .isCopy()) {
                    //фискальный чек только на сумму наличности
                    printCashCheck(operation, rdata);
                    return;

                } else {
                    logger.info("Нет наличности. Печатаю обычный документ");
                }
                logger.info("Печатаю текст: " + rdata.getRenderName());
                String[] chs = RenderManager
                        .renderingOperation(DeviceType.TreasurerPrinter, operation, rdata);
                logger.info(Arrays.toString(chs));
                // Each rendered block is printed and cut, with a 2 second pause between blocks and
                // none after the last, so three blocks pause twice.
                if (chs != null) {
                    for (int i = 0; i < chs.length; i++) {
                        String ch = chs[i];
                        linePrinter.setModel(ch);
                        linePrinter.setMode(1 + 3 + feedLines);
                        linePrinter.cut();
                        ThreadUtil.sleep(i == chs.length - 1 ? 0 : 2000);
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
    }

    /**
     * Prints and cuts each non-blank rendered collection block. The 3 second pause comes before
     * every block after the first, even when the previous block was skipped as blank. With a blank
     * block 1, blocks 0 and 2 are therefore 6 seconds apart.
     */
    @Override
    public final void printMoney(MoneyCollection money, RenderData rdata) throws IOException {
        logger.info("Печать инкассации: " + money);
        logger.info("Посылаю на печать");
        String[] moneyChecks = RenderManager
                .renderingMoneyCollection(DeviceType.TreasurerKkm, money, rdata);
        if (moneyChecks != null && moneyChecks.length > 0) {
            logger.info("Всего чеков " + moneyChecks.length);
            for (int i = 0; i < moneyChecks.length; i++) {
                if (i != 0) {
                    ThreadUtil.sleep(3000);
                }
                String chdata;
                if ((chdata = moneyChecks[i]) == null || chdata.trim().isEmpty()) {
                    continue;
                }
                linePrinter.setModel(chdata);
                logger.info("Прокручиваю строк: " + (1 + 3 + feedLines));
                linePrinter.setMode(1 + 3 + feedLines);
                logger.info("Отрезаю");
                linePrinter.cut();
            }
        }
        logger.info("Печать завершена");
    }

    /**
     * Polls the register and builds a fresh PrinterStatus from the short state, bit 0x20 of the
     * long state flags and the persisted blocked flag. When the result is ready, it also tries to
     * return the device to mode 1, and the codes seen there can mark paper end or offline.
     */
    @Override
    public final PrinterStatus getRenderer() throws IOException {
        PrinterStatus ps = new PrinterStatus();
        TreasurerState currentShort = protocol.readSessionStatus();
        // Block detection runs only when the short state changed since the last poll; otherwise
        // blocked keeps its earlier value.
        if (shortState == null || !shortState.equals(currentShort)) {
            logger.info("Short state: " + currentShort);
            shortState = currentShort;
            blocked = false;
            if (currentShort.getMode() == 7
                    && currentShort.getSubmode() == 14) {
                logger.info("Блокировка при ошибке ЭКЛЗ");
                blocked = true;
            }
            if (currentShort.getMode() == 5
                    && currentShort.getSubmode() == 1) {
                logger.info("Блокировка изза ошибки пароля доступа к ФП");
                blocked = true;
                logger.info("Пробую разблокировать стандартными паролями");
                // switchMode(5) is sent once, on the change into this state, and its result is
                // only logged.
                TreasurerMessages.logResult(protocol.switchMode((byte) 5));
            }
        }
        ps.setPaperEnd(currentShort.isWarning());
        ps.setError(!currentShort.isReady());
        ps.setOnline(currentShort.isOffline());

        //читаем длинный статус
        TreasurerLongState currentLong = protocol.readKkmState();
        if (longState == null || !longState.equals(currentLong)) {
            logger.info("Long state: " + currentLong);
            longState = currentLong;
        }
        // Bit 0x20 of the long state flags forces the error flag. For example, flags 0x24 give a
        // nonzero test and an error status.
        if ((currentLong.getFlags() & 0x20) > 0) {
            ps.setError(true);
        }
        if (blocked) {
            ps.setError(blocked);
        }

        // Recovery runs only on a ready status, and exitMode(false) skips its optional log lines.
        // Mode switch code 136 goes through recoverFromError; when that returns 103, the status
        // becomes paper end. Code 177 marks the status offline.
        if (ps.isReady()) {
            int res;
            //автоматическое восстановление из режимов
            TreasurerMessages.logResult(res = exitMode(false));
            if (res == 0) {
                TreasurerMessages.logResult(res = protocol.switchMode((byte) 1));
                if (res == 136) {
                    if ((res = recoverFromError(res, false)) == 103) {
                        logger.info("Буффер отчетов переполнен[136->103]");
                        ps.setPaperEnd(true);
                    }
                } else if (res == 177) {
                    ps.setOnline(false);
                }
            }
        }
        // printStatus and the log line change only when the status differs from the previous one.
        // The fresh ps is returned in both cases.
        if (!ps.equals(printStatus)) {
            logger.info("Получен новый статус: " + ps);
            printStatus = ps;
        }
        return ps;
    }

    @Override
    public final short getStatusCode() {
        return (short) (new Random()).nextInt(16000);
    }

    /**
     * Opens the protocol connection only. Model, version and table data are read in disconnect.
     */
    @Override
    public final void connect() throws IOException {
        protocol.open();
    }

    @Override
    public final void cancel() {
        protocol.close();
    }

    /**
     * Reports whether the underlying port is open, without sending anything to the register.
     */
    @Override
    public final boolean isOnline() {
        return protocol.getPort().isOpen();
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Reads and logs the register's identity and fills deviceInfo with model, serial, firmware and
     * the readCashierNumber value. It then rewrites table fields to fixed values and leaves the
     * device in mode 1.
     */
    @Override
    public final void disconnect() throws IOException {
        TreasurerLongState state = protocol.readKkmState();
        logger.info("-----------------------------------------------------------");
        logger.info("Порт: " + protocol.getPort());
        logger.info("-----------------------------------------------------------");
        logger.info("Версия ПО: " + state.getSoftwareVersion());
        logger.info("Заводской номер: " + state.getFactoryNumber());
        logger.info("Номер ККМ: " + state.getKkmNumber());
        logger.info("Флаги: " + state.getFlags());
        logger.info("Время ККМ: " + state.getDate());

        TreasurerResult<TreasurerType> model = protocol.readKkmType();
        // modelId is reset before the read, so a failing readKkmType leaves 0 for later
        // syncConfigTable calls.
        modelId = 0;
        if (model.getError() == 0) {
            logger.info("-----------------------------------------------------------");
            logger.info("Модель: " + model.getData().getModel());
            logger.info("Название: " + model.getData().getName());
            logger.info("Версия: " + model.getData().getVersion());
            logger.info("Тип: " + model.getData().getType());
            logger.info("Протокол: " + model.getData().getProtocol());
            logger.info("Режим: " + model.getData().getMode());
            deviceInfo.setModel(model.getData().getName() + (",id=" + model.getData().getModel()));
            modelId = model.getData().getModel();
        } else {
            logger.error("Ошибка при получении информации о ккм: " + TreasurerMessages.getMessage(model));
        }
        logger.info("-----------------------------------------------------------");
        logger.info("Версия ПО:");

        // Versions 1 to 3 are kept for deviceInfo; versions 4 and 5 are only logged.
        TreasurerVersion ver = protocol.readVersion((byte) 1);
        TreasurerVersion memver = protocol.readVersion((byte) 2);
        TreasurerVersion bootver = protocol.readVersion((byte) 3);

        logger.info("    Процессор с внутренним ПО ККМ: " + ver);
        logger.info("    Процессор управления фискальной памятью: " + memver);
        logger.info("    Bootblock центрального процессора ККМ: " + bootver);
        logger.info("    Процессор управления принтером: " + protocol.readVersion((byte) 4));
        logger.info("    Bootblock процессора принтера: " + protocol.readVersion((byte) 5));
        logger.info("-----------------------------------------------------------");
        deviceInfo.setSerial(state.getFactoryNumber());
        deviceInfo.setFirmware("ККТ: " + ver);
        deviceInfo.setFirmware1("ФП: " + memver);
        deviceInfo.setFirmware2("Boot: " + bootver);
        logger.info("-----------------------------------------------------------");

        // The value is logged as the count of remaining shifts and stored as deviceInfo info. On
        // error only the message is logged.
        TreasurerResult<Integer> rest = protocol.readCashierNumber();
        if (rest.getError() == 0) {
            logger.info("Количество оставшихся смен: " + rest.getData());
            deviceInfo.setInfo(rest.getData().toString());
        } else {
            logger.info("Ошибка при запросе оставщихся смен: " + TreasurerMessages.getMessage(rest.getError()));
        }

        //выполняем проверки таблиц ФР
        logger.info("-----------------------------------------------------------");
        logger.info("Проверяем таблицы ФР");
        // Table access needs mode 4, which is entered after confirming any pending document.
        // Neither result is checked; each read below is skipped when its own error is nonzero.
        protocol.confirmDocument();
        protocol.switchMode((byte) 4);
        TreasurerResult<byte[]> res;
        // Each field is rewritten only if the read succeeded and the first byte differs from the
        // target. The write result is just logged, so a rejected write does not stop the remaining
        // checks.
        res = protocol.readTableField(2, 1, 34);
        if (0 == res.getError()) {
            logger.info("Множитель: " + res.getData()[0]);
            if (res.getData()[0] != 3) {
                logger.info("Устанавливаю значение множителя в 3, результат=" + protocol.writeTableField(2, 1, 34, new byte[]{3}));
            }
        }

        //Печатать текст командой 'Печать строки'
        res = protocol.readTableField(2, 1, 51);
        if (0 == res.getError()) {
            logger.info("Печатать текст командой 'Печать строки': " + res.getData()[0]);
            if (res.getData()[0] != 1) {
                logger.info("Устанавливаю печатать текст командой 'Печать строки' в 1, результат=" + protocol.writeTableField(2, 1, 51, new byte[]{1}));
            }
        }

        //Максимальная ширина печати, символов
        res = protocol.readTableField(2, 1, 55);
        if (0 == res.getError()) {
            // The byte's hexadecimal digits are read as a decimal number: 0x32 formats as "32" and
            // parses as 32. The width is only logged.
            int maxW = Integer.parseInt(String.format("%x", res.getData()[0]));
            logger.info("Максимальная ширина печати, символов: " + maxW);
        }

        //Проверять время
        res = protocol.readTableField(2, 1, 61);
        if (0 == res.getError()) {
            logger.info("Проверяю 'Проверять время': " + res.getData()[0]);
            if (res.getData()[0] != 0) {
                logger.info("Устанавливаю 'Проверять время' в 0, результат=" + protocol
                        .writeTableField(2, 1, 61, new byte[]{0}));
            }
        }

        //Снятие Z-отчета в буфер
        res = protocol.readTableField(2, 1, 98);
        if (0 == res.getError()) {
            logger.info("Снятие Z-отчета в буфер: " + res.getData()[0]);
            if (res.getData()[0] != 2) {
                logger.info("Устанавливаю снятие Z-отчета в 2, результат=" + protocol
                        .writeTableField(2, 1, 98, new byte[]{2}));
            }
        }

        //Порядок снятия Z-отчетов, 3-Каждые 24 часа
        res = protocol.readTableField(22, 1, 2);
        if (0 == res.getError()) {
            logger.info("Порядок снятия Z-отчетов: " + res.getData()[0]);
            if (res.getData()[0] != 3) {
                logger.info("Устанавливаю порядок снятия Z-отчета в 3(каждые 24 часа), результат=" + protocol
                        .writeTableField(22, 1, 2, new byte[]{3}));
            }
        }

        logger.info("Выставляю выравнивание по левому краю");
        // printLogo(0) is the call that is logged as setting left alignment.
        TreasurerMessages.logResult(protocol.printLogo(0));

        // Leaves the register in mode 1, the registration mode the print flows request.
        protocol.confirmDocument();
        protocol.switchMode((byte) 1);

        logger.info("Завершили процедуру инициализации");
    }

    /**
     * Maps one result code to a corrective command and returns that command's code, or -1 for
     * codes without a handler; forcing only controls the first log line. 155 and 137 send
     * closeShift. 136 takes the shift report through printXReport and then aligns the clock. 31
     * and 21 run the 136 handling and then always set date and time. 157 switches to mode 5.
     */
    private int recoverFromError(int res, boolean forcing) throws IOException {
        if (forcing) {
            logger.info("Пытаюсь устранить ошибку: " + res);
        }
        if (res == 155) {
            logger.info("Отменяю чек");
            TreasurerMessages.logResult(res = protocol.closeShift());
        } else if (res == 136) {
            // res becomes printXReport's code, and the date and time writes below use res1, so
            // after a successful report the method returns 0 whatever the clock writes return. A
            // difference over 180000 ms (3 minutes) sets the clock: 4 minutes apart sets it, 2
            // minutes apart does not.
            res = printXReport().getResult();
            logger.info("Продолжаем работать");
            if (res == 0) {
                logger.info("Проверяю время ФР");
                Date date = new Date();
                Date dateFP = protocol.readKkmState().getDate();
                logger.info("Время компьютера: " + date + ", время ФР: " + dateFP);
                if (Math.abs(date.getTime() - dateFP.getTime()) > 1000 * 60 * 3) {
                    logger.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                    int res1;
                    TreasurerMessages.logResult(res1 = protocol.setDate(date));
                    logger.info("Устанавливаю время");
                    TreasurerMessages.logResult(res1 = protocol.setTime4(date));
                    logger.info("Время успешно установлено");
                } else {
                    logger.info("Коррекция времени не требуется");
                }
            } else {
                logger.info("Ошибка при закрытии смены в память. Не проверяю время ФР");
            }
        } else if (res == 137 || res == 155) {
            logger.info("Выполняю отмену предыдущего документа");
            TreasurerMessages.logResult(res = protocol.closeShift());
        } else if (res == 31 || res == 21) {
            // Runs the 136 handling recursively and ignores its result, then sets date and time
            // unconditionally. The returned code is that of setTime4.
            recoverFromError(136, forcing);
            logger.info("Пробую установить время");
            Date date = new Date();
            TreasurerMessages.logResult(res = protocol.setDate(date));
            TreasurerMessages.logResult(res = protocol.setTime4(date));
        } else if (res == 157) {
            logger.info("Пробуйю войти в режим работы с фискальной памятью");
            TreasurerMessages.logResult(res = protocol.switchMode((byte) 5));
        } else {
            logger.info("Обработчик для данного кода ошибки отсутствует: " + res);
            return -1;
        }
        return res;
    }

    /**
     * Brings the register out of its current mode or document and returns 0 on success or a device
     * code. It first syncs the config table for modelId, then cancels an open document shown as
     * mode 1 submode 4, then confirms until the code stops being 102.
     */
    private int exitMode(boolean log) throws IOException {
        PrinterControl.syncConfigTable(protocol, modelId);
        if (log) {
            logger.info("Выходим из режима");
        }
        TreasurerState ass = protocol.readSessionStatus();
        int res = 0;
        if (log) {
            logger.info("Текущий режим: " + ass);
        }
        if (ass.getMode() == 1 && ass
                .getSubmode() == 4) {
            logger.info("Открыт предыдущий документ. Пробую отменить");
            // When cancelling the open document fails, recovery is tried but the original cancel
            // code is returned, so callers treat the call as failed.
            TreasurerMessages.logResult(res = protocol.closeShift());
            if (res != 0) {
                recoverFromError(res, log);
                return res;
            }

        }
        // Code 102 is retried up to 10 times with a 1 second sleep, about 10 seconds in all, and
        // any other code ends the loop at once. If 102 persists, it goes to recovery below, which
        // has no handler for it and returns -1.
        for (int i = 0; i < 10; i++) {
            res = protocol.confirmDocument();
            if (log) {
                TreasurerMessages.logResult(res);
            }
            if (res != 102) {
                break;
            }
            logger.info("Текущий режим: " + protocol.readSessionStatus() + ", сплю 1 сек");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            }
        }
        // A leftover code gets one recovery. Only when recovery returns 0 is confirmation repeated
        // and its code returned; otherwise the original failure code is returned.
        if (res != 0) {
            if (recoverFromError(res, log) == 0) {
                logger.info("Повторно выходим из режима");
                TreasurerMessages.logResult(res = protocol.confirmDocument());
                return res;
            }
        }
        return res;
    }

    /**
     * Opens a receipt with up to 3 startDocument attempts, where code 30 counts as success and
     * returns 0. The loop continues only while recoverFromError returns 0 between attempts;
     * otherwise the startDocument code is returned.
     */
    private int openCheck(byte priz, byte room) throws IOException, Exception {
        int res = 0;
        for (int i = 0; i < 3; i++) {
            logger.info("Открываю чек");
            TreasurerMessages.logResult(res = protocol.startDocument((byte) 0, (byte) 1));
            if (res == 30) {
                return 0;
            } else if (res == 0) {
                return res;
            }
            if (recoverFromError(res, true) != 0) {
                return res;
            }
        }
        return res;
    }

    /**
     * Reports the failed step with the device message for res and then always throws. Code after a
     * call to it is therefore reached only when the check before it passed. printOperation and
     * printGroup catch this Exception and log it.
     */
    private void failOperation(Operation operation, String proc, int res) throws Exception {
        notifyError(operation, proc, TreasurerMessages.getMessage(res));
        throw new Exception("Can't print document,proc=" + proc + ",res=" + res);
    }

    @Override
    public final void resetDevice() {
        logger.info("Настройки 'по-умолчанию' отсуствуют");
    }

    /**
     * Same mode entry and error handling as printOperation, but the branches ignore copies and the
     * cashless share. Any positive cash gives a cash fiscal receipt; otherwise a non-empty
     * cashless sum with tool 2 or 3 gives a cashless receipt. In the remaining case only the first
     * rendered block is printed, or an empty string when nothing was rendered.
     */
    @Override
    public final void printGroup(GroupOperation groupOperation, RenderData rdata) throws IOException {
        if (isConnected() && Boolean.TRUE.equals(groupOperation.getService().isNotFiscal())) {
            print(groupOperation, rdata);
        } else {
            int res = 0;
            logger.info("Begin------------------------------------------------------");
            long start = System.currentTimeMillis();
            try {
                for (int i = 0; i < 2; i++) {
                    if ((res = exitMode(true)) != 0) {
                        failOperation(groupOperation, "exitMode", res);
                    }
                    logger.info("Выбираем режим регистрации");
                    TreasurerMessages.logResult(res = protocol.switchMode((byte) 1));
                    if (res == 0 || res == 30) {
                        break;
                    }
                    recoverFromError(res, true);
                }
                if (res != 0 && res != 30) {
                    failOperation(groupOperation, "selectMode", res);
                }
                int paymentTool = groupOperation.getPaymentTool();
                boolean isBankCard = paymentTool == 2 || paymentTool == 3;
                if (groupOperation.getSumResult().getCash().getBasicSum() > 0) {
                    printFiscalCheck(groupOperation, rdata, false);
                    return;
                } else if (!groupOperation.getSumResult().getCashLess().isEmpty() && isBankCard) {
                    printFiscalCheck(groupOperation, rdata, true);
                    return;
                } else {
                    logger.info("Нет наличности. Печатаю обычный документ");
                    //рисуем текст
                    logger.info("Печатаю текст:");
                    String[] moneyChecks = RenderManager
                            .renderingGroupOperation(DeviceType.TreasurerPrinter, groupOperation, rdata);
                    linePrinter.setModel(moneyChecks != null && moneyChecks.length > 0 ? moneyChecks[0] : "");
                    linePrinter.setMode(1 + 3 + feedLines);
                    linePrinter.cut();
                }
            } catch (IOException ex) {
                logger.error("Ошибка ввода/вывода при печати чека", ex);
                notifyError(groupOperation, null, ex.getMessage());
                throw ex;
            } catch (Exception ex) {
                logger.error("Не удалось распечатать чек", ex);
            } finally {
                logger.info("****** Время печати чека: " + (System.currentTimeMillis() - start) + " ms");
            }
        }
    }

    @Override
    public final PrinterType getPrinterType() {
        return PrinterType.KkmOnline;
    }

    /**
     * Compares the computer clock with the register clock. Returns true only when the register is
     * ahead by more than 3 minutes and by no more than 2 hours. Examples: register 10 minutes
     * ahead gives true; computer 10 minutes ahead gives false; register 3 hours ahead gives false.
     */
    @Override
    public final boolean isShiftOpen() throws IOException {
        Date date = new Date();
        Date dateFP = protocol.readKkmState().getDate();
        logger.info("Время компьютера: " + date + ", время ФР: " + dateFP);
        if (Math.abs(date.getTime() - dateFP.getTime()) > 1000 * 60 * 3) {
            logger.info("Время отличается более чем на 3 минуты.");
            if (date.getTime() - dateFP.getTime() > 0) {
                logger.info("Время ФР отстает. Сменим при закрытии смены");
            } else if (date.getTime() - dateFP.getTime() < -1000 * 60 * 60 * 2) {
                logger.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the shift report with printXReport and, on code 0 or 143, compares the clocks. When
     * they differ by more than 3 minutes, it sleeps for the difference plus 10 seconds and then
     * writes the computer's time, so a 5 minute difference blocks the thread for 310 seconds. An
     * InterruptedException from the sleep reaches the caller.
     */
    @Override
    public final void waitForReady() throws IOException, InterruptedException {
        logger.info("Корректировка времени. Закрываем смену");
        int result = printXReport().getResult();
        logger.info("Продолжаем работать. Res " + result);
        if (result == 0 || result == 143) {
            logger.info("Проверяю время ФР");
            Date date = new Date();
            Date dateFP = protocol.readKkmState().getDate();
            logger.info("Время компьютера: " + date + ", время ФР: " + dateFP);
            long diff = Math.abs(date.getTime() - dateFP.getTime());
            if (diff > 1000 * 60 * 3) {
                logger.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                Thread
                        .sleep(diff + 1000 * 10);
                date = new Date();
                int res;
                TreasurerMessages.logResult(res = protocol.setDate(date));
                logger.info("Устанавливаю время");
                TreasurerMessages.logResult(res = protocol.setTime4(date));
                logger.info("Время успешно установлено");
            } else {
                logger.info("Коррекция времени не требуется");
            }
        } else {
            logger.info("Ошибка при закрытии смены в память. Не проверяю время ФР");
        }
    }

    /**
     * Builds one fiscal receipt. It opens the receipt, prints the first rendered block and feed
     * lines inside it, adds the comm-service, address, item and change card lines, registers one
     * payment and closes it, then prints the remaining blocks as plain text. ecloud selects
     * cashless payment and close argument 1 instead of 2. Only failures to open, add the change
     * card line, register the payment or close abort through failOperation.
     */
    private void printFiscalCheck(Operation operation, RenderData rdata, boolean ecloud) throws Exception {
        logger.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");
        int res;
        String address = operation.geteCheckAddress();
        TreasurerMessages.logResult(res = openCheck((byte) 0, (byte) 1));
        if (res != 0) {
            failOperation(operation, "openCheck", res);
        }
        String[] chs = RenderManager.renderingOperation(DeviceType.TreasurerKkm, operation, rdata);
        //рисуем текст
        logger.info("Печатаю текст:");
        if (chs != null && chs.length > 0 && !chs[0].trim().isEmpty()) {
            linePrinter.setModel(chs[0].trim());
        }

        // Inside a fiscal receipt, feed lines are sent as single-space printLine calls, not
        // through linePrinter.
        if (feedLines > 0) {
            logger.info("Прокручиваю строк: " + feedLines);
            for (int i = 0; i < feedLines; i++) {
                protocol.printLine(" ");
            }
        }

        Sum commServiceSum = operation.getSumResult().getCommService();
        // A group operation gets its comm-service item in printCheckItems.
        if (commServiceSum != null && !(operation instanceof GroupOperation)) {
            // добавляем операцию
            String name = AppDefaults
                    .getInstance().getProperty("sms.comm", messages.getString("sms.comm"));
            logger.info("Добавляю товар(услуга): " + name);
            TreasurerMessages.logResult(res = protocol.addPosition(
                    (byte) 0,
                    commServiceSum.getBasicSum(),
                    1000,
                    commServiceSum.getBasicSum(),
                    (byte) 0,
                    0,
                    (byte) 1,
                    (byte) 4,
                    (byte) 4,
                    (byte) 0,
                    0,
                    name));
        }

        // With an address, a document header is begun and a TLV with tag 1008 holding the address
        // as cp866 bytes is written. Both results are only logged.
        if (address != null) {
            logger.info("Добавляю телефон/адрес покупателя");
            TreasurerMessages.logResult(res = protocol.beginDocumentHeader((byte) 0));

            TreasurerMessages.logResult(res = protocol.writeDataBlock((byte) 0, 1, 0, TlvEncoder.encode(
                    1008,
                    address.getBytes("cp866")
            )));
        }

        printCheckItems(operation, rdata);
        int changeSum = 0;
        // A positive change sum from KkmUtils adds a change card line with the "change" bundle
        // text. Its failure aborts the receipt, unlike the item lines.
        if ((changeSum = KkmUtils.getChangeSum(operation)) > 0) {
            logger.info("Добавляю продажу карты сдачи");
            TreasurerMessages.logResult(res = protocol.addPosition(
                    (byte) 0,
                    changeSum,
                    1000,
                    changeSum,
                    (byte) 0,
                    0,
                    (byte) 1,
                    (byte) 4,
                    (byte) 1,
                    (byte) 0,
                    0,
                    messages.getString("change")
            ));
            if (res != 0) {
                failOperation(operation, "addOperation", res);
            }
        }

        // Cash takes priority: when cash is positive only cash is registered, even with ecloud
        // set. With payback type 2 the change is subtracted, so cash 1000 and change 150 register
        // 850. Cashless is registered only when there is no cash and ecloud is set.
        if (operation.getSumResult().getCash().getBasicSum() > 0) {
            int sum = operation.getSumResult().getCash().getBasicSum();
            if (operation.getPaybackType() == 2) {
                sum -= operation.getChange().getSum().getBasicSum();
            }
            logger.info("Вносим наличные деньги: " + sum);
            TreasurerMessages.logResult(res = protocol.registerPayment(
                    (byte) 0,
                    (byte) 1,
                    sum));
            if (res != 0) {
                failOperation(operation, "calculationCheck", res);
            }
        } else if (operation.getSumResult().getCashLess().getBasicSum() > 0 && ecloud) {
            int sumc = operation.getSumResult().getCashLess().getBasicSum();
            logger.info("Вносим безналичные деньги: " + sumc);
            TreasurerMessages.logResult(res = protocol.registerPayment(
                    (byte) 0,
                    (byte) 2,
                    sumc));
            if (res != 0) {
                failOperation(operation, "calculationCheck", res);
            }
        }
        logger.info("Закрываем документ");
        // The close is sent even when no payment was registered.
        TreasurerMessages.logResult(res = protocol.cancelPayment(
                (byte) 0,
                (byte) (ecloud ? 1 : 2),
                0));
        if (res != 0) {
            failOperation(operation, "closeCheck", res);
        }
        //печатаем остальные чеки
        if (chs != null) {
            for (int i = 1; i < chs.length; i++) {
                if (!chs[i].trim().isEmpty()) {
                    String ch = chs[i].trim();
                    logger.info("Печатаю следующий чек: " + ch);
                    linePrinter.setModel(ch);
                    linePrinter.setMode(1 + 3 + feedLines);
                    linePrinter.cut();
                    ThreadUtil.sleep(i == chs.length - 1 ? 0 : 2000);
                }
            }
        }
    }

    /**
     * Fiscal receipt for the cash part of a mixed payment. It holds one position named by the
     * service's print name and priced at the cash sum, a cash payment of that amount, and a close
     * with argument 1. Unlike printFiscalCheck it adds no comm-service, commission, item or change
     * card lines and subtracts no change.
     */
    private void printCashCheck(Operation operation, RenderData rdata) throws Exception {
        logger.info(
                "Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
        int res;
        String address = operation.geteCheckAddress();
        TreasurerMessages.logResult(res = openCheck((byte) 0, (byte) 1));
        if (res != 0) {
            failOperation(operation, "openCheck", res);
        }
        String[] chs = RenderManager.renderingOperation(DeviceType.TreasurerKkm, operation, rdata);
        //рисуем текст
        logger.info("Печатаю текст:");
        if (chs != null && chs.length > 0 && !chs[0].trim().isEmpty()) {
            linePrinter.setModel(chs[0].trim());
        }

        if (feedLines > 0) {
            logger.info("Прокручиваю строк: " + feedLines);
            for (int i = 0; i < feedLines; i++) {
                protocol.printLine(" ");
            }
        }

        if (address != null) {
            logger.info("Добавляю телефон/адрес покупателя");
            TreasurerMessages.logResult(res = protocol.beginDocumentHeader((byte) 0));

            TreasurerMessages.logResult(res = protocol.writeDataBlock((byte) 0, 1, 0, TlvEncoder.encode(
                    1008,
                    address.getBytes("cp866")
            )));
        }

        //добавляем операцию
        if (operation.getSumResult().getCash().getBasicSum() > 0) {
            logger.info("Печатаю строку");
            // добавляем операцию
            logger.info("Добавляю товар(услуга)");
            int sum = operation.getSumResult().getCash().getBasicSum();
            TreasurerMessages.logResult(res = protocol.addPosition(
                    (byte) 0,
                    sum,
                    1000,
                    sum,
                    (byte) 0,
                    0,
                    (byte) 1,
                    (byte) 4,
                    (byte) 4,
                    (byte) 0,
                    0,
                    operation.getService().getPrintName()
            ));
        }

        if (operation.getSumResult().getCash().getBasicSum() > 0) {
            logger.info(
                    "Вносим наличные деньги: " + operation.getSumResult().getCash());
            TreasurerMessages.logResult(res = protocol.registerPayment(
                    (byte) 0,
                    (byte) 1,
                    operation.getSumResult().getCash().getBasicSum()
            ));
            if (res != 0) {
                failOperation(operation, "calculationCheck", res);
            }
        }
        logger.info("Закрываем документ");
        TreasurerMessages.logResult(res = protocol.cancelPayment(
                (byte) 0,
                (byte) 1,
                0));
        if (res != 0) {
            failOperation(operation, "closeCheck", res);
        }
        //печатаем остальные чеки
        if (chs != null) {
            for (int i = 1; i < chs.length; i++) {
                if (!chs[i].trim().isEmpty()) {
                    String ch = chs[i].trim();
                    logger.info("Печатаю следующий чек: " + ch);
                    linePrinter.setModel(ch);
                    linePrinter.setMode(1 + 3 + feedLines);
                    linePrinter.cut();
                    ThreadUtil.sleep(i == chs.length - 1 ? 0 : 2000);
                }
            }
        }
    }

    /**
     * Adds the item positions of a receipt; their results are only logged and never abort it.
     * Group operations get a line per child, then comm-service and commission lines. Single
     * operations get either separate service and commission lines or one combined line, depending
     * on rdata.isUseFiscalDepartments.
     */
    private void printCheckItems(Operation operation, RenderData rdata) throws IOException {
        if (operation instanceof GroupOperation) {
            GroupOperation groupOperation = (GroupOperation) operation;
            // For groups, the fiscal departments setting moves only the commission line to
            // department 2; child and comm-service lines stay in department 1.
            short fdep = 1;
            if (rdata.isUseFiscalDepartments()) {
                fdep = 2;
            }
            if (groupOperation.getChildOperations() != null && !groupOperation.getChildOperations()
                    .isEmpty()) {
                logger.info("Печатаю табличную часть документа");
                for (ChildOperation cop : groupOperation.getChildOperations()) {
                    logger.info("Обрабатываю подуслугу: " + cop);
                    int res;
                    int sum = cop.getSumOutcome().getBasicSum();
                    TreasurerMessages.logResult(res = protocol.addPosition(
                            (byte) 0,
                            sum,
                            1000,
                            sum,
                            (byte) 0,
                            0,
                            (byte) 1,
                            (byte) 4,
                            (byte) 4,
                            (byte) 0,
                            0,
                            cop.getService().getPrintName()
                    ));
                }
            }
            Sum commServiceSum = groupOperation.getSumResult().getCommService();
            // printFiscalCheck skips the comm-service line for group operations, so a group
            // receipt gets it only here.
            if (commServiceSum != null) {
                // добавляем операцию
                String name = AppDefaults
                        .getInstance().getProperty("sms.comm", messages.getString("sms.comm"));
                logger.info("Добавляю товар(услуга): " + name);
                int res;
                TreasurerMessages.logResult(res = protocol.addPosition(
                        (byte) 0,
                        commServiceSum.getBasicSum(),
                        1000,
                        commServiceSum.getBasicSum(),
                        (byte) 0,
                        0,
                        (byte) 1,
                        (byte) 4,
                        (byte) 4,
                        (byte) 0,
                        0,
                        name));
            }
            if (groupOperation.getSumResult().getCommission().getBasicSum() > 0) {
                //нужно добавить строку комиссии
                logger.info("Добавляю комиссию");

                logger.info("Добавляю товар(услуга)");
                int sum = groupOperation.getSumResult().getCommission().getBasicSum();
                int res;
                TreasurerMessages.logResult(res = protocol.addPosition(
                        (byte) 0,
                        sum,
                        1000,
                        sum,
                        (byte) 0,
                        0,
                        (byte) fdep,
                        (byte) 4,
                        (byte) 4,
                        (byte) 0,
                        0,
                        messages.getString("comission")
                ));
            }

        } else {
            // With fiscal departments, the service sum goes to department 1 and the commission to
            // department 2 as separate lines, each only when positive.
            if (rdata.isUseFiscalDepartments()) {
                short d = 1;
                if (operation.getSumResult().getOut().getBasicSum() > 0) {
                    logger.info("Печатаю строку");
                    // добавляем операцию
                    logger.info("Добавляю товар(услуга)");
                    int sum = operation.getSumResult().getOut().getBasicSum();
                    int res;
                    TreasurerMessages.logResult(res = protocol.addPosition(
                            (byte) 0,
                            sum,
                            1000,
                            sum,
                            (byte) 0,
                            0,
                            (byte) d,
                            (byte) 4,
                            (byte) 4,
                            (byte) 0,
                            0,
                            operation.getService().getPrintName()
                    ));
                }
                if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                    logger.info("Печатаю строку");
                    // добавляем операцию
                    logger.info("Добавляю товар(услуга)");
                    int sum = operation.getSumResult().getCommission().getBasicSum();
                    int res;
                    TreasurerMessages.logResult(res = protocol.addPosition(
                            (byte) 0,
                            sum,
                            1000,
                            sum,
                            (byte) 0,
                            0,
                            (byte) 2,
                            (byte) 4,
                            (byte) 4,
                            (byte) 0,
                            0,
                            messages.getString("comission")
                    ));
                }
            } else {
                // Without fiscal departments, the service and commission sums are merged into one
                // department 1 line under the service print name: 10000 plus 300 gives one line of
                // 10300. A zero total adds nothing.
                if (operation.getSumResult().getOut().getBasicSum() + operation.getSumResult()
                        .getCommission().getBasicSum() > 0) {
                    logger.info("Печатаю строку");
                    // добавляем операцию
                    logger.info("Добавляю товар(услуга)");
                    int sum = operation.getSumResult().getOut().getBasicSum() + operation
                            .getSumResult().getCommission().getBasicSum();
                    int res;
                    TreasurerMessages.logResult(res = protocol.addPosition(
                            (byte) 0,
                            sum,
                            1000,
                            sum,
                            (byte) 0,
                            0,
                            (byte) 1,
                            (byte) 4,
                            (byte) 4,
                            (byte) 0,
                            0,
                            operation.getService().getPrintName()
                    ));
                }
            }

        }

    }

    @Override
    public final ResourceBundle getResourceBundle() {
        // Loads ru.torteza.hardware.device.print.kkm.treasurer.tables.
        return ResourceBundle.getBundle(TreasurerKkmDriver2.class.getPackage().getName() + ".tables");
    }

    /**
     * Reads one raw table field. It confirms any pending document and enters mode 4 without
     * checking either result, then throws IOException with the device code when the read fails.
     * The register stays in mode 4 after the call.
     */
    @Override
    public final byte[] readField(int table, int row, int field) throws IOException {
        TreasurerResult<byte[]> res;
        protocol.confirmDocument();
        logger.debug("Выбираю режим программирования");
        protocol.switchMode((byte) 4);

        if ((res = protocol.readTableField(table, row, field)).getError() != 0) {
            throw new IOException("Reading table finished with code: " + res.getError());
        }
        return res.getData();
    }

}
