/*
 * Drives a Comepay fiscal register with ComepayKkmDriver commands and prints non-fiscal text with
 * ComepayPrinter, and both are built on the same SerialPort. Each report method sends one driver
 * command, logs the numeric result with ComepayUtils.errorMessage and wraps it in a ReportResult
 * that is marked failed for any non-zero code. printOperation is the main path. An operation with
 * a positive cash sum that is not a copy becomes a fiscal receipt made of rendered text lines,
 * sale lines and a payment, followed by plain slips; otherwise the non-empty rendered blocks go
 * out as plain slips only. disconnect reads device name, versions and status counters into the
 * DeviceInfo that getDeviceInfo returns.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

/**
 * Fiscal device on one serial port. Fiscal commands go through the driver, and plain slips go
 * through printer on the same port.
 */
public final class ComepayKkmDevice extends AbstractKkmDevice {

    private final ComepayKkmDriver commands;
    /**
     * Logger.getLogger returns one instance per name, so once a FrameProtocol exists, the
     * additivity-off setting it makes on "print" also applies to these messages.
     */
    private final Logger log = Logger.getLogger("print");
    private final DeviceInfo info;
    private final ComepayPrinter printer;
    /**
     * Number of feed steps sent after each fiscal receipt, and the value passed to printer.setMode
     * for every slip; it is never negative.
     */
    private final int feedLines;

    public ComepayKkmDevice(SerialPort port, KkmOptions options) {
        super(DeviceType.ComepayKkm, port, options);
        commands = new ComepayKkmDriver(port);
        printer = new ComepayPrinter(port);
        info = new DeviceInfo(DeviceType.ComepayKkm);
        info.setPort(port.getName());
        info.setVendor("Comepay");

        // A missing options object, a null scroll or a value of zero or less gives 0, so no
        // feeding happens; a scroll of 3 gives three feed steps.
        feedLines = (options == null || options.getScroll() == null || options.getScroll() <= 0) ? 0 : options.getScroll();
    }

    @Override
    public final ReportResult openShift() throws IOException {
        log.info("Снимаю X-отчет");
        // Sends getReceiptStatus; the returned code alone decides the result, with 0 as success
        // and anything else marking the ReportResult failed with the matching message.
        int res = commands.getReceiptStatus();
        logResult(res);
        return new ReportResult(res, res != 0, ComepayUtils.errorMessage(res));
    }

    @Override
    public final ReportResult closeShift() throws IOException {
        log.info("Снимаю Z-отчет");
        // Z-report data is read only when the command returned 0, and is handed to listeners
        // through notifyReport.
        int res = commands.getPrinterStatus();
        logResult(res);
        if (res == 0) {
            notifyReport(commands.readZReport());
        }
        return new ReportResult(res, res != 0, ComepayUtils.errorMessage(res));
    }

    @Override
    public final ReportResult cancelCheck() throws IOException {
        log.info("Распечатать Z-отчеты из памяти");
        int res = commands.getDocumentStatus();
        logResult(res);
        return new ReportResult(res, res != 0, ComepayUtils.errorMessage(res));
    }

    @Override
    public final ReportResult printXReport() throws IOException {
        log.info("Закрываю Z-отчет в памяти");
        // Uses the same command and Z-report read that fixError sends for error code 78.
        int res = commands.getPrinterStatusAlt();
        logResult(res);
        if (res == 0) {
            notifyReport(commands.readZReport());
        }
        return new ReportResult(res, res != 0, ComepayUtils.errorMessage(res));
    }

    @Override
    public final ReportResult requestReportByDate(Date start, Date finish, boolean shortReport, String password) throws IOException {
        log.info("Формирую отчет по диапазону дат, от " + start + ", до " + finish + ", short=" + shortReport);
        // A short report is sent as 0 and a full one as 1.
        int res = commands.printFiscalReport(start, finish, (shortReport ? 0 : 1));
        logResult(res);
        return new ReportResult(res, res != 0, ComepayUtils.errorMessage(res));
    }

    @Override
    public final void resetDevice() throws IOException {
    }

    @Override
    public final void printOperation(Operation operation, RenderData renderData) throws IOException {
        // Non-fiscal services skip the fiscal sequence and go to print only while the device
        // reports a connection; when it is not connected they fall into the path below.
        if (isConnected() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            print(operation, renderData);
        } else {
            log.info("Begin------------------------------------------------------");
            long start = System.currentTimeMillis();
            try {
                // A fiscal receipt is built only when cash was inserted and the operation is not a
                // copy; zero cash or a copy goes to the plain-slip branch. Element 0 of the
                // rendered array is the receipt text and any later elements are separate slips.
                if (operation.getSumResult().getCash().getBasicSum() > 0 && !operation.isCopy()) {
                    String[] str = RenderManager.renderingOperation(DeviceType.ComepayKkm, operation, renderData);
                    int res;
                    log.info("Открываю документ");
                    // Opening the document is tried at most twice: a first failure is passed to
                    // fixError, and the open is repeated only if that returns 0.
                    res = commands.printLastDocument(0);
                    logResult(res);
                    if (res != 0) {
                        res = fixError(res);
                        if (res == 0) {
                            log.info("Повторно открываю документ");
                            res = commands.printLastDocument(0);
                            logResult(res);
                            if (res != 0) {
                                fixError(res);
                                logResult(res);
                            }
                        }
                    }
                    // failPrint throws a plain Exception. The catch below logs it and passes it
                    // on to the caller as an I/O error.
                    if (res != 0) {
                        failPrint(operation, "openCheck", res);
                    }
                    // Rendered text marks breaks with <br>; turning them into newlines lets the
                    // pattern below split on them, because . does not match a line terminator.
                    str[0] = str[0].replace("<br>", "\n");
                    // Each match is one printed line of at most 40 characters: a 90-character line
                    // yields chunks of 40, 40 and 10, and an empty line yields nothing.
                    Matcher m = Pattern.compile(".{1,40}").matcher(str[0]);

                    while (m.find()) {
                        String prn = m.group(0);
                        // Each chunk is sent with 255 as the first argument; the result is only
                        // logged, so a failed line does not stop the receipt.
                        res = commands.printAttribute(255, prn);
                        log.info("Печатаю строку: " + prn + ", результат=" + res);
                    }

                    if (operation.getSumResult().getOut().getBasicSum() > 0) {
                        log.info("Добавляю покупку");
                        // The sale amount is the paid-out sum plus commission; for example, out
                        // 10000 and commission 500 register 10500. The values 128, 1000 and 1 are
                        // passed unchanged on every sale line.
                        res = commands.registerSale(128, operation.getService().getName(), operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(), 1000, 1);
                        logResult(res);
                    }

                    if (operation.getSumResult().getChange().getBasicSum() > 0) {
                        log.info("Карту сдачи");
                        // A positive change sum is registered as a second sale line under a fixed
                        // title.
                        res = commands.registerSale(128, "Пополнение кошелька", operation.getSumResult().getChange().getBasicSum(), 1000, 1);
                        logResult(res);
                    }

                    log.info("Закрываю чек");
                    // Closing passes the cash, cashless and commission sums; the result is logged
                    // but does not make the method fail.
                    res = commands.recordPayment(operation.getSumResult().getCash().getBasicSum(), operation.getSumResult().getCashLess().getBasicSum(), operation.getSumResult().getCommission().getBasicSum());
                    logResult(res);

                    log.info("Прокручиваю");
                    for (int i = 0; i < feedLines; i++) {
                        // Each empty setTitle call counts as one feed step, so a feedLines of 0
                        // skips this loop.
                        commands.setTitle("");
                    }

                    log.info("Отрезаю");
                    // setMode(0) is the command logged as the cut, and it is sent after the feed
                    // steps.
                    res = commands.setMode(0);
                    logResult(res);


                    if (str != null) {
                        // Slips from index 1 onward go through the plain printer after the fiscal
                        // document; blank ones are skipped.
                        for (int i = 1; i < str.length; i++) {
                            if (!str[i].trim().isEmpty()) {
                                String string = str[i].trim();
                                log.info("Печатаю следующий чек: " + string);
                                printer.setModel(string);
                                printer.setMode(feedLines);
                                printer.cut();
                                // A 2-second pause follows each printed slip unless it is the last
                                // array element; with three slips the method waits after the first
                                // two only.
                                ThreadUtil.sleep((i == str.length - 1 ? 0 : 2000));
                            }
                        }
                    }

                } else { // без наличных: обычный документ вместо фискального чека
                    log.info("Нет наличности. Печатаю обычный документ");
                    log.info("Печатаю текст:");
                    String[] str;
                    // This branch renders for the plain printer type and sends every non-empty
                    // block from index 0, with no fiscal commands.
                    if ((str = RenderManager.renderingOperation(DeviceType.ComepayPrinter, operation, renderData)) != null) {
                        for (int i = 0; i < str.length; i++) {
                            if (!str[i].trim().isEmpty()) {
                                String string = str[i].trim();
                                log.info("Печатаю чек: " + string);
                                printer.setModel(string);
                                printer.setMode(feedLines);
                                printer.cut();
                                ThreadUtil.sleep((i == str.length - 1 ? 0 : 2000));
                            }
                        }
                    }
                }

            } catch (IOException ex) {
                log.error("Ошибка ввода/вывода при печати чека", ex);
                // I/O errors reach the caller as they are. Any other exception is logged and
                // passed on as an I/O error.
                notifyError(operation, null, ex.getMessage());
                throw ex;

            } catch (Exception ex) {
                log.error("Не удалось распечатать чек", ex);
                throw new IOException(ex.getMessage(), ex);
            } finally {
                log.info("****** Время печати чека: " + (System.currentTimeMillis() - start) + " ms");
            }
        }
    }

    @Override
    public final void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        printOperation(operation, renderData);
    }

    @Override
    public final void printMoney(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: " + moneyCollection);
        log.info("Посылаю на печать");
        String[] res;
        // Nothing is printed when rendering returns null or an empty array.
        if ((res = RenderManager.renderingMoneyCollection(DeviceType.ComepayKkm, moneyCollection, renderData)) != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i != 0) {
                    // The 3-second pause comes before every element after the first, including
                    // elements that turn out blank and print nothing.
                    ThreadUtil.sleep(3000L);
                }
                String str;
                if ((str = res[i]) != null && !str.trim().isEmpty()) {
                    printer.setModel(str);
                    log.info("Прокручиваю строк: " + feedLines);
                    printer.setMode(feedLines);
                    log.info("Отрезаю");
                    printer.cut();
                }
            }
        }
        log.info("Печать завершена");
    }

    @Override
    public final void printCustom(CustomData data, RenderData renderData) throws IOException {
        // Only the first rendered block is printed; later blocks are ignored, and a missing or
        // blank first block is only logged.
        String[] str = RenderManager.renderingCustomData(DeviceType.ComepayKkm, data, renderData);
        log.info("Печатаю текст:");
        if (str != null && str.length > 0 && !str[0].trim().isEmpty()) {
            printer.setModel(str[0].trim());
            log.info("Прокручиваю строк: " + feedLines);
            printer.setMode(feedLines);
            log.info("Отрезаю");
            printer.cut();
        } else {
            log.error("Нечего печатать");
        }
    }

    @Override
    public final PrinterStatus getRenderer() throws IOException {
        PrinterStatus ps = new PrinterStatus();
        // A non-zero error code from the status read sets only the online flag, to false, and
        // leaves the other fields as PrinterStatus creates them.
        Result<ComepayState> state = commands.readStatus();

        if (state.getError() == 0) {
            ComepayState st = state.getData();
            // Any non-zero lock flag counts as an error. For flags 0x30, error is true, paper end
            // is true because bit 0x20 is set, and online is false because bit 0x10 is set.
            ps.setError(st.isLockedByPassword() || st.isSessionTimedOut() || st.isMemoryOver() || st.getLockFlags() != 0);
            ps.setPaperEnd((st.getLockFlags() & 0x20) > 0);
            ps.setOnline((st.getLockFlags() & 0x10) == 0);
        } else {
            ps.setOnline(false);
        }

        return ps;
    }

    @Override
    public final short getStatusCode() {
        Random rnd;
        return (short) (rnd = new Random()).nextInt(16000);
    }

    @Override
    public final PrinterType getPrinterType() {
        return PrinterType.Kkm;
    }

    @Override
    public final void connect() throws IOException {
        // Opens the driver; isOnline then reports whether the port is open.
        commands.open();
    }

    @Override
    public final void disconnect() throws IOException {
        log.info("-----------------------------------------------------------");

        log.info("Порт: " + commands.getPort());

        Result<ComepayType> res;
        // Model and firmware are filled in only when device info came back; firmware is the
        // software and hardware versions joined by a slash.
        if ((res = commands.readDeviceInfo()).getData() != null) {
            info.setModel(res.getData().getDeviceName());
            info.setFirmware(res.getData().getSoftwareVersion() + "/" + res.getData().getHardwareVersion());
            log.info("Наименование устройства:          " + res.getData().getDeviceName());
            log.info("Версия программного обеспечения:  " + res.getData().getSoftwareVersion());
            log.info("Версия аппаратного обеспечения:   " + res.getData().getHardwareVersion());
        }

        Result<ComepayState> st;

        if ((st = commands.readStatus()).getData() != null) {
            log.info("Флаги блокировки:                 " + st.getData().getLockFlags());
            log.info("Продолжительность текущей смены:  " + st.getData().getSessionDuration());
            log.info("Кол-во закрытых смен:             " + st.getData().getUsedSession());
            log.info("ЭКЛЗ близка к заполнению:         " + st.getData().isEklzNearEnd());

            // The info text is 3000 minus the closed-shift count, so 120 closed shifts give
            // "2880".
            info.setInfo(Integer.toString(3000 - st.getData().getUsedSession()));
        }
    }

    @Override
    public final void cancel() {
        // Closes the driver without the reads and logging that disconnect performs.
        commands.close();
    }

    @Override
    public final boolean isOnline() {
        return commands.getPort().isOpen();
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return info;
    }

    private void logResult(int result) {
        log.info("Результат: " + result + ", message=" + ComepayUtils.errorMessage(result));
    }

    /**
     * Code 74 sends closeDocument, and code 78 sends getPrinterStatusAlt and reads a Z-report on
     * success; for these two the recovery command's code is returned. Any other code comes back
     * unchanged, so the caller still treats the open as failed.
     */
    private int fixError(int error) throws IOException {
        log.info("Необходимо исправить ошибку: " + error);
        int res;
        if (error == 74) {
            log.info("Чек уже открыт. Аннулирую предыдущий чек");
            res = commands.closeDocument();
            logResult(res);
            return res;
        } else if (error == 78) {
            log.info("Смена превысила 24 часа. Снимаю z-отчет в память");
            if ((res = commands.getPrinterStatusAlt()) == 0) {
                notifyReport(commands.readZReport());
            }
            logResult(res);
            return res;
        } else {
            return error;
        }
    }

    /**
     * Listeners get the error first, then the thrown Exception aborts the fiscal sequence before
     * any receipt text is printed.
     */
    private void failPrint(Operation op, String procedure, int result) throws Exception {
        notifyError(op, procedure, ComepayUtils.errorMessage(result));
        throw new Exception("Can't print dicument, proc=" + procedure + ",res=" + result);
    }

    @Override
    public final boolean isShiftOpen() throws IOException {
        return false;
    }

    @Override
    public final void waitForReady() throws IOException, InterruptedException {
    }
}
