/*
 * Drives a LeoKas fiscal register over a serial port by sending commands through a LeoKasDevice
 * protocol object. Sales are printed as fiscal receipts built from the operation's sums, service,
 * dealer and input fields. Copies and zero-cash operations are printed as plain rendered text
 * instead. Shift and report methods map onto protocol report codes and wrap the device result code
 * into a ReportResult. Most public operations first read the status flags and log in the operator
 * when flag 32 is missing, so they can be called on a freshly opened port.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.render2.mc.MoneyCollectionRender;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.input.model.InputElement;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLang;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.ThreadUtil;

public final class LeokasKkm extends AbstractKkmDevice {

    private final Logger log = Logger.getLogger("print");

    private final SerialPort port;
    private final LeoKasDevice protocol;
    private final DeviceInfo deviceInfo;
    private final ResourceBundle messages =
            ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.leokas.constant_messages");
    /**
     * Latched by setErrorStatus and folded into the error bit of getRenderer; nothing shown here
     * clears it again.
     */
    private boolean statusError = false;

    /**
     * Used both as the pause after closing the port and between status polls after a restart.
     */
    private static final long RESTART_DELAY_MS = 30000L;
    private static final int MAX_RETRIES = 10;

    public LeokasKkm(SerialPort port, KkmOptions options) {
        super(DeviceType.LeokasKkm, port, options);
        this.port = port;
        protocol = new LeoKasDevice(port);
        deviceInfo = new DeviceInfo(DeviceType.LeokasKkm);
        deviceInfo.setVendor("LeoKas");
        deviceInfo.setPort(port.getName());
    }

    /**
     * Fiscal path order: status fix-ups, then readModel, then reference text lines, then bank
     * details and commission items, then custom text, payment and readVersion. Any nonzero code
     * from a checkResult step aborts the rest.
     */
    @Override
    public final void printOperation(Operation opr, RenderData render) throws IOException {
        PrinterStatusFlags status = protocol.readStatus();
        log.info("Current status: " + status.describe());
        // Each status branch only logs the device result code, so a failing fix-up does not stop
        // the receipt.
        if (status.hasFlag8()) {
            final int result = protocol.readReceiptInfo();
            log.info("Cancel check: " + LeoMessages.resultMessage(result));
        }
        if (!status.hasFlag32()) {
            final int result = protocol.login(1, 1);
            log.info("Reg operator=" + LeoMessages.resultMessage(result));
        }
        if (!status.hasFlag2()) {
            final int result = protocol.readState();
            log.info("Open shift: " + LeoMessages.resultMessage(result));
        }
        log.info("Печатаю чек продажи");
        SumResult sumResult = opr.getSumResult();
        try {
            // When there is no cash sum or the operation is a copy, the rendered text goes out as
            // a plain document and the fiscal commands are skipped.
            if (sumResult.getCash().getBasicSum() <= 0 || opr.isCopy()) {//Если это копия печатаем и выходим без фисака
                printRenderedReceipt(opr, render);
                return;
            }
            log.info("Open receipt");
            //проверка ошибок
            checkResult(protocol.readModel());

            // Only tested against zero below; the amount actually sent comes from the cash sum.
            int sum1 = opr.getSumResult().getOut().getBasicSum();

            Service service = opr.getService();
            Dealer dealer = opr.getDealer();
            Map<String, InputElement> inputElements = opr.getInputElements();

            Map<String, ServiceLang> langs = service.getLangs();
            log.debug("Доступные локали сервиса: " + langs);
            // Keeps the first two characters of the locale string, so "uk_UA" becomes "uk". A
            // string shorter than two characters throws, and the generic catch turns that into an
            // IOException.
            String loc = opr.getLocale().toString().substring(0, 2);
            log.debug("Локаль операции: " + loc);

            String serviceName;
            // Falls back to the service's default name when no translation exists for that
            // language.
            ServiceLang srvLang = langs.get(loc);
            if (srvLang != null) {
                serviceName = srvLang.getName();
            } else {
                serviceName = opr.getService().getName();
            }

            String refNumber;
            InputElement element;
            // The entered cheque number is used only when the field is present and non-empty and
            // the complexformat property is on; otherwise the operation's check number is printed.
            if ((element = inputElements.get("cheque_number")) != null && !element.getValue().isEmpty()
                    && AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) {
                refNumber = element.getValue();
            } else {
                refNumber = Integer.toString(opr.getCheckNumber());
            }

            // Inserts a default entry into the operation's own input map, so the type 9 line below
            // always has a value.
            if (inputElements.get("fp_transaction_id") == null) {
                inputElements.put("fp_transaction_id", new InputElement("fp_transaction_id", "fp_transaction_id", "0001110"));
            }

            String id1 = opr.getViews().get("id1");

            log.debug("Recipient( Type: 7, Data: " + refNumber + ")");
            // Each printText call sends one labelled line with a numeric type code; the order here
            // fixes the line order on the receipt.
            checkResult(protocol.printText(7, refNumber));

            log.debug("Recipient( Type: 8, Data: " + localize("recipient_operator_system") + ")");
            checkResult(protocol.printText(8, localize("recipient_operator_system")));

            log.debug("Recipient( Type: 9, Data: " + inputElements.get("fp_transaction_id").getValue() + ")");
            checkResult(protocol.printText(9, inputElements.get("fp_transaction_id").getValue()));

            log.debug("Recipient( Type: 12, Data: " + localize("service_name") + ")");
            checkResult(protocol.printText(12, localize("service_name")));

            log.debug("Recipient( Type: 2, Data: " + serviceName + ")");
            checkResult(protocol.printText(2, serviceName));

            log.debug("Recipient( Type: 3, Data: " + id1 + ")");
            checkResult(protocol.printText(3, id1));

            long rs;
            // An unparsable or missing account number becomes 0 rather than failing the receipt;
            // the BIK below is handled the same way.
            try {
                rs = Long.parseLong(service.getBankRs());
            } catch (Exception ex) {
                log.error("bankRs not available. Set bankRs=0");
                rs = 0;
            }
            int mfo;
            try {
                mfo = Integer.parseInt(service.getBankBik());
            } catch (Exception ex) {
                log.error("bankBik not available. Set bankBik=0");
                mfo = 0;
            }
            String bankName = service.getBankName();
            String inn = dealer.getInn();
            String dn = dealer.getName();
            int comm = opr.getSumResult().getCommission().getBasicSum();

            // The goods item carries cash minus commission. For example, cash 10000 with
            // commission 500 sends 9500.
            if (sum1 > 0) {
                log.info("Add goods: " + (sum1 - comm));
                log.debug(String.format("BProd(%d, %d, %d, %d, %d, %s, %s, %s )", 1100, sumResult.getCash().getBasicSum() - comm, 0, rs, mfo, bankName, inn, dn));
                checkResult(protocol.sendBankDetails(1100, sumResult.getCash().getBasicSum() - comm, 0, rs, mfo, bankName, inn, dn));
            }
            // Commission is added as a separate item only when positive, labelled with the
            // Ukrainian "commission" text.
            if (comm > 0) {
                log.info("Add comission: " + comm);
                log.debug(String.format("NProd(%d, %d, %d, %d, %d, %s, %s)", 1101, 1000, comm, 0, 0, "грн", localize("commission")));
                checkResult(protocol.addGood(1101, 1000, comm, 0, 0, "грн", localize("commission")));
            }

            //Печатаем текст
            printCustomTextInReceipt(opr, render);

            log.info("Add cash");
            //проверка ошибок    
            checkResult(protocol.payment(PaymentTool.Cash, sumResult.getCash().getBasicSum()));

            log.info("Close receipt");
            //проверка ошибок
            checkResult(protocol.readVersion());

            log.info("Done");
        } catch (NumberFormatException ex) {
            log.error("Invalid property in service", ex);
            throw new IOException(ex.getMessage(), ex);
        } catch (IOException ex) {
            log.error("I/O Error", ex);
            notifyError(opr, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Error on print receipt", ex);
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public final void printGroup(GroupOperation opr, RenderData render) throws IOException {
    }

    @Override
    public final void printMoney(MoneyCollection mc, RenderData render) throws IOException {
        // Renders the collection with the named template and prints it as a plain, non-fiscal
        // document.
        MoneyCollectionRender report = RenderFactory.createMoneyCollectionRender(DeviceType.LeokasKkm, render.getRenderName());
        printCustomText(report.process(mc, render));
    }

    @Override
    public final void printCustom(CustomData data, RenderData render) throws IOException {
    }

    /**
     * Runs the same status fix-ups as the start of printOperation: readReceiptInfo on flag 8,
     * login on missing flag 32, readState on missing flag 2.
     */
    private void logStatus() throws IOException {
        PrinterStatusFlags status = protocol.readStatus();
        log.info("Current status: " + status.describe());
        if (status.hasFlag8()) {
            final int result = protocol.readReceiptInfo();
            log.info("Cancel check: " + LeoMessages.resultMessage(result));
        }
        if (!status.hasFlag32()) {
            final int result = protocol.login(1, 1);
            log.info("Reg operator=" + LeoMessages.resultMessage(result));
        }
        if (!status.hasFlag2()) {
            final int result = protocol.readState();
            log.info("Open shift: " + LeoMessages.resultMessage(result));
        }
    }

    /**
     * Builds the status from a fresh flag read. The error bit is set when either the latched
     * statusError or flag 1 is set, and flags 8192 and 4096 fill the last two fields.
     */
    @Override
    public final PrinterStatus getRenderer() throws IOException {
        PrinterStatusFlags flags = protocol.readStatus();
        return new PrinterStatus(true, statusError || flags.hasFlag1(), flags.hasFlag8192(), flags.hasFlag4096());
    }

    @Override
    public final short getStatusCode() {
        return 0;
    }

    @Override
    public final PrinterType getPrinterType() {
        return PrinterType.Kkm;
    }

    @Override
    public final void connect() throws IOException {
        protocol.openPort();
    }

    /**
     * Cancels pending work, closes the port, waits 30 s, reopens it and polls status up to
     * MAX_RETRIES times, 30 s apart. In the worst case that is about 30 + 9 × 30 = 300 s before
     * the last failure is rethrown.
     */
    @Override
    public final void disconnect() throws IOException {
        log.info("Execute restart");
        //в том числе на отменяем все незакрытые печатные операции
        protocol.cancelOperation();
        //Выключаем КЛ
        protocol.closePort();
        ThreadUtil.sleep(RESTART_DELAY_MS);
        //Пытаемся получить статус
        protocol.openPort();
        int i = 0;
        // break leaves the loop on the first successful status read; on the final failed attempt
        // (i == 9) the IOException propagates.
        while (i < MAX_RETRIES) {
            try {
                PrinterStatusFlags status = protocol.readStatus();
                log.info("Status after restart: " + status);
                break;
            } catch (IOException e) {
                log.debug("Attempt: " + i);
                if (i == MAX_RETRIES - 1) {
                    throw e;
                }
                ThreadUtil.sleep(RESTART_DELAY_MS);
            }
            i++;
        }
        log.info("Restart executed.");
        // Reads the status again after reconnecting. On flag 1 it logs in if needed and issues a
        // ZReportToMem, on flag 8 it calls readReceiptInfo, and on flag 16 it calls readCounters.
        // Each result is only logged.
        PrinterStatusFlags status = protocol.readStatus();
        log.info("Current status: " + status.describe());
        if (status.hasFlag1()) {
            if (!status.hasFlag32()) {
                int result = protocol.login(1, 1);
                log.info("Reg operator=" + LeoMessages.resultMessage(result));
            }
            int result = protocol.printReport(ReportType.ZReportToMem);
            log.info("Close report z to mem: " + LeoMessages.resultMessage(result));
        }
        if (status.hasFlag8()) {
            int result = protocol.readReceiptInfo();
            log.info("Cancel receipt: " + LeoMessages.resultMessage(result));
        }
        if (status.hasFlag16()) {
            int result = protocol.readCounters();
            log.info("Close doc: " + LeoMessages.resultMessage(result));
        }
    }

    @Override
    public final void cancel() {
        protocol.closePort();
    }


    @Override
    public final boolean isOnline() {
        return port.isOpen();
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Открыть кассовую смену
     *
     * @return - результат
     * @throws java.io.IOException
     */
    @Override
    public final ReportResult openShift() throws IOException {
        // A zero result code counts as success; any other code sets the error flag.
        final int result = protocol.printReport(ReportType.X);
        return new ReportResult(result, result != 0, LeoMessages.resultMessage(result));
    }

    /**
     * Закрыть кассовую смену
     *
     * @return - результат
     * @throws java.io.IOException
     */
    @Override
    public final ReportResult closeShift() throws IOException {
        // Runs printXReport first and calls cancelCheck only when that report succeeded; otherwise
        // the first failing result is returned.
        ReportResult result = printXReport();
        if (!result.isError()) {
            result = cancelCheck();
        }
        return result;
    }

    /**
     * Аннулировать чек
     *
     * @return - результат аннулирования чека
     * @throws java.io.IOException
     */
    @Override
    public final ReportResult cancelCheck() throws IOException {
        int result;
        // Repeats the ZReportFromMem request while the device answers 0 and stops at the first
        // nonzero code. That code counts as success only when it equals 286.
        while ((result = protocol.printReport(ReportType.ZReportFromMem)) == 0) {}
        return new ReportResult(result, result != 286, LeoMessages.resultMessage(result));
    }

    /**
     * Распечатать X-отчет
     *
     * @return - результат печати отчета
     * @throws java.io.IOException
     */
    @Override
    public final ReportResult printXReport() throws IOException {
        PrinterStatusFlags status;
        int result;
        // The login result is overwritten below, so only the report code decides success.
        if (!(status = protocol.readStatus()).hasFlag32()) {
            result = protocol.login(1, 1);
        }

        result = protocol.printReport(ReportType.ZReportToMem);
        return new ReportResult(result, result != 0, LeoMessages.resultMessage(result));
    }

    public final List<LeoFile> listBinFiles() throws IOException {
        return protocol.listFiles("*.BIN");
    }

    /**
     * Hands the transfer to the protocol, which stores the named device file under destPath; size
     * is passed through unchanged.
     */
    public final File downloadFile(String fileName, String destPath, int size) throws IOException {
        return protocol.downloadFile(fileName, destPath, size);
    }

    public final void setErrorStatus() {
        log.info("Error status was setted.");
        statusError = true;
    }

    @Override
    public final ReportResult requestReportByDate(Date startDate, Date lastDate, boolean isPrint, String password) throws IOException {
        // Always reports an error with code 0 and sends nothing to the device.
        return new ReportResult(0, true, "Not supported yet.");
    }

    @Override
    public final void resetDevice() throws IOException {
    }

    // true, если время ККМ расходится с текущим более чем на 3 минуты
    @Override
    public final boolean isShiftOpen() throws IOException {
        // Reads row 1 of table 25. Bytes 4, 5 and 6 hold day, 1-based month and year offset from
        // 2000, and bytes 8 to 10 hold hour, minute and second.
        LeoResult kkmTimeResult = protocol.readTableRow(25, 1);
        if (kkmTimeResult.getError() == 0) {
            byte[] dataTime = kkmTimeResult.getData();
            if (kkmTimeResult.getData() != null) {
                // The month is shifted to the calendar's 0-based form. For example, bytes {.., 15,
                // 3, 24, _, 10, 5, 0} give 15 March 2024, 10:05:00 in the default time zone.
                GregorianCalendar timeCalendar = new GregorianCalendar(dataTime[6]+2000, dataTime[5]-1, dataTime[4], dataTime[8], dataTime[9], dataTime[10]);
                Date kkmTime = timeCalendar.getTime();
                log.info("KKM time: " + kkmTime);
                Date currentTime = new Date();
                log.info("Current time: " + currentTime);
                // Tolerance of 180000 ms; a drift of exactly three minutes still counts as in
                // sync.
                long timeDiff = 3 * 60 * 1000L;
                if (Math.abs(currentTime.getTime() - kkmTime.getTime()) > timeDiff) {
                    log.info("Time difference more than 3 minutes. Need correction time");
                    return true;
                } else {
                    log.info("Time correction doesn't need");
                }
            } else {
                throw new IOException("Blank frame! expected DateTime");
            }
        } else {
            throw new IOException("Can't get time. Error code: " + LeoMessages.resultMessage(kkmTimeResult.getError()));
        }
        return false;
    }

    /**
     * Only when status flag 2 is missing, sets the register clock to the host's current hour,
     * minute and second; the date is not sent and the result is only logged.
     */
    @Override
    public final void waitForReady() throws IOException, InterruptedException {
        PrinterStatusFlags status;
        if (!(status = protocol.readStatus()).hasFlag2()) {
            Calendar c = Calendar.getInstance();
            log.info("Correcting time. Current KKM time: " + c.getTime());
            int result = protocol.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
            log.info(String.format("Time correction result: %d (%s)", result, LeoMessages.resultMessage(result)));
        }
    }

    /**
     * Turns a nonzero device code into a generic Exception after logging its text, so
     * printOperation stops at the first failed step.
     */
    private void checkResult(int result) throws Exception {
        log.info("Result: " + LeoMessages.resultMessage(result));
        if (result != 0) {
            throw new Exception("Execution error");
        }
    }

    /**
     * Same cancel, close, wait and poll cycle as the first part of disconnect, without the status
     * fix-ups afterwards.
     */
    private void restartDevice() throws IOException {
        //в том числе на отменяем все незакрытые печатные операции
        protocol.cancelOperation();
        //Выключаем КЛ
        protocol.closePort();
        ThreadUtil.sleep(RESTART_DELAY_MS);
        //Пытаемся получить статус
        protocol.openPort();
        int i = 0;
        while (i < MAX_RETRIES) {
            try {
                PrinterStatusFlags status = protocol.readStatus();
                log.info("Status after restart: " + status);
                break;
            } catch (IOException e) {
                log.debug("Attempt: " + i);
                if (i == MAX_RETRIES - 1) {
                    throw e;
                }
                ThreadUtil.sleep(RESTART_DELAY_MS);
            }
            i++;
        }
    }

    /**
     * Печатает текст в чеке
     * @throws IOException
     */
    private void printCustomTextInReceipt(Operation opr, RenderData render) throws IOException {
        log.info("Print custom text in receipt");
        // Only the first rendered string is printed; a null or empty array prints nothing.
        final String[] str = RenderManager.renderingOperation(DeviceType.LeokasKkm, opr, render);
        
        if (str == null || str.length <= 0) {
            return;
        }

        // The dot does not match line breaks, so each line is cut into pieces of up to 26
        // characters and empty lines are dropped. For example, a 30-character line becomes 26 + 4.
        // Per-line results are logged, not checked.
        final Pattern pattern = Pattern.compile(".{1,26}");
        final Matcher m = pattern.matcher(stripHtml(str[0]));
        while (m.find()) {
            final String prn = m.group(0);
            final int result = protocol.setTitle(prn);
            log.info("Печатаю строку: " + prn + ", res=" + LeoMessages.resultMessage(result));
        }
    }

    private void printRenderedReceipt(Operation opr, RenderData render) throws IOException {
        printCustomText(RenderManager.renderingOperation(DeviceType.LeokasKkm, opr, render));
    }

    /**
     * Wraps the text in a document: login if needed, checkState to open, one setOperatorName per
     * piece, then readCounters to close. Result codes are only logged.
     */
    private void printCustomText(String[] str) throws IOException {
        PrinterStatusFlags status;
        int result;
        log.info("Print custom text");

        if (str == null || str.length <= 0) {
            return;
        }

        if (!(status = protocol.readStatus()).hasFlag32()) {
            result = protocol.login(1, 1);
            log.info("Reg operator=" + LeoMessages.resultMessage(result));
        }

        result = protocol.checkState();
        log.info("Open document: " + LeoMessages.resultMessage(result));

        // Same splitting as the receipt text but 40 characters wide, so a 90-character line prints
        // as 40 + 40 + 10.
        final Pattern pattern = Pattern.compile(".{1,40}");
        final Matcher m = pattern.matcher(stripHtml(str[0]));
        while (m.find()) {
            final String prn = m.group(0);
            result = protocol.setOperatorName(prn);
            log.info("    Print: " + prn + ", res=" + LeoMessages.resultMessage(result));
        }

        result = protocol.readCounters();
        log.info("Close document: " + LeoMessages.resultMessage(result));
    }

    /**
     * Line-break tags become newlines before all other tags are removed, so "a<br><b>x</b>"
     * becomes "a\nx" and then prints as two lines.
     */
    private static String stripHtml(String str) {
        return str.replace("<br>", "\n").replace("<br/>", "\n").replaceAll("<[^<>]+>", "");
    }

    /**
     * Always looks up the Ukrainian variant, so "commission" reads the key "commission.uk". A
     * missing key throws MissingResourceException.
     */
    private String localize(String name) {
        String locale = String.format("%s.%s", name, Locale.forLanguageTag("uk"));
        return messages.getString(locale);
    }
}
