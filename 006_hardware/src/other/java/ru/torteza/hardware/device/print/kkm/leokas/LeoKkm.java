/*
 * Drives a fiscal cash register over a serial port through an Api wrapper. It prints fiscal sale
 * receipts, non-fiscal documents and money-collection slips, runs X and Z reports, checks and sets
 * the device clock, and restarts the device. Before a sale, validate() reads the status and fixes
 * the states that would block a new receipt; init() does a full restart followed by a similar
 * cleanup. Device commands return integer result codes: in the sale path check() turns any nonzero
 * code into an exception, while elsewhere codes are only logged through Msg.getResult or wrapped
 * into a ReportResult. The forceError flag lets callers make getStatus() report an error on
 * demand.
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
import ru.torteza.hardware.device.print.kkm.BaseKkm;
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

public class LeoKkm extends BaseKkm {

    /**
     * After a reset the status is queried up to 10 times, with a 30 000 ms pause before the first
     * query and between failed ones; see reset().
     */
    private static final int RESTART_POLL_ATTEMPTS = 10;
    private static final long RESTART_POLL_TIMEOUT = 30 * 1000L;

    private final SerialPort port;
    private final Api api;
    private final Logger log = Logger.getLogger("print");
    private final DeviceInfo deviceInfo;
    private final ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.leokas.constant_messages");
    /**
     * Set by setForceError() and never cleared within this class, so once set, getStatus() reports
     * an error for the rest of this object's life.
     */
    private boolean forceError = false;

    public LeoKkm(SerialPort port, KkmOptions options) {
        super(DeviceType.LeokasKkm, port, options);
        this.port = port;
        this.api = new Api(port);
        this.deviceInfo = new DeviceInfo(DeviceType.LeokasKkm);
        deviceInfo.setVendor("LeoKas");
        deviceInfo.setPort(port.getName());
    }

    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        validate();
        log.info("Печатаю чек продажи");
        SumResult sr = operation.getSumResult();
        try {
            if (sr.getCash().getBasicSum() > 0 && !operation.isCopy()) {
                log.info("Open receipt");
                check(api.openReceipt());
                //fiscal
                int sum = operation.getSumResult().getOut().getBasicSum();
                Service service = operation.getService();
                Dealer dealer = operation.getDealer();
                Map<String, InputElement> inputElements = operation.getInputElements();
                String serviceName;
                Map<String, ServiceLang> langs = service.getLangs();
                log.debug("Доступные локали сервиса: " + langs);
                // Only the first two characters of the operation locale are used as the lookup
                // key. A locale string shorter than two characters throws, and the generic catch
                // below reports it as an IOException.
                String locale = operation.getLocale().toString().substring(0, 2);
                log.debug("Локаль операции: " + locale);
                ServiceLang serviceLang = langs.get(locale);
                if (serviceLang != null) {
                    //Берем специфический нейм сервиса для языка
                    serviceName = serviceLang.getName();
                } else {
                    //Сервис без локализации для этого языка
                    serviceName = operation.getService().getName();
                }

                String chequeNumber;
                InputElement chequeNumberElement = inputElements.get("cheque_number");
                // The number from the cheque_number input is used only when that input is present
                // and non-empty and the printer.cheque.complexformat property is true. In every
                // other case the operation's numeric check number is printed.
                if (chequeNumberElement == null ||
                        chequeNumberElement.getValue().isEmpty() ||
                        !AppDefaults.getInstance().getBooleanProperty("printer.cheque.complexformat", false)) { //Если надо печатать в старом формате
                    chequeNumber = Integer.toString(operation.getCheckNumber());
                } else {
                    chequeNumber = chequeNumberElement.getValue();
                }
                // When no REF value was entered, a fixed default is written into the operation's
                // own input map. The map is modified in place, so later readers of the operation
                // see this value too.
                if (inputElements.get("fp_transaction_id") == null) {
                    inputElements.put("fp_transaction_id", new InputElement("fp_transaction_id", "fp_transaction_id", "0001110"));
                }
                Map<String, String> views = operation.getViews();
                // The payer account is read from the id1 view; when that view is absent, null is
                // passed as the type 3 data.
                String payerName = views.get("id1");

                //Тип реквизита: 7 — номер документа, 8 — наименование оператора
                //               9 — REF №, 12 — Наименование  услуги, 2 — код услуги
                //               3 — номер л/с

                log.debug("Recipient( Type: 7, Data: " + chequeNumber + ")");
                check(api.addRecepientData(7, chequeNumber));
                log.debug("Recipient( Type: 8, Data: " + getConstString("recipient_operator_system") + ")");
                // getConstString reads the uk variant of a bundle key. A missing key throws from
                // ResourceBundle and ends the sale through the generic catch.
                check(api.addRecepientData(8, getConstString("recipient_operator_system")));//Наименование оператора
                log.debug("Recipient( Type: 9, Data: " + inputElements.get("fp_transaction_id").getValue() + ")");
                check(api.addRecepientData(9, inputElements.get("fp_transaction_id").getValue())); //REF №
                log.debug("Recipient( Type: 12, Data: " + getConstString("service_name") + ")");
                check(api.addRecepientData(12, getConstString("service_name")));//Наименование услуги
                log.debug("Recipient( Type: 2, Data: " + serviceName + ")");
                check(api.addRecepientData(2, serviceName));//Код услуги
                log.debug("Recipient( Type: 3, Data: " + payerName + ")");
                check(api.addRecepientData(3, payerName)); //Номер л/с

                //Банковские реквизиты
                long bankRs;
                // A missing or non-numeric account number does not abort the receipt: it falls
                // back to 0, and the BIK below is handled the same way.
                try {
                    bankRs = Long.parseLong(service.getBankRs());
                } catch (Exception ex) {
                    log.error("bankRs not available. Set bankRs=0");
                    bankRs = 0;
                }
                int bankBik;
                try {
                    bankBik = Integer.parseInt(service.getBankBik());
                } catch (Exception ex) {
                    log.error("bankBik not available. Set bankBik=0");
                    bankBik = 0;
                }
                String bankName = service.getBankName();
                String inn = dealer.getInn();
                String name = dealer.getName();
                int comm = operation.getSumResult().getCommission().getBasicSum();

                // Example: cash 10000 and commission 500 give a goods line of 9500 under code 1100
                // and a commission line of 500 under code 1101, followed by a cash payment of the
                // full 10000.
                if (sum > 0) {
                    log.info("Add goods: " + sum);
                    log.debug(String.format("BProd(%d, %d, %d, %d, %d, %s, %s, %s )", 1100, sr.getCash().getBasicSum() - comm, 0, bankRs, bankBik, bankName, inn, name));
                    check(api.addOperation(1100L, sr.getCash().getBasicSum() - comm, 0, bankRs, bankBik, bankName, inn, name));
                }
                if (comm > 0) { //Комиссия
                    log.info("Add comission: " + comm);
                    log.debug(String.format("NProd(%d, %d, %d, %d, %d, %s, %s)", 1101, 1000, comm, 0, 0, "грн", getConstString("commission")));
                    check(api.addOperation(1101L, 1000, comm, 0, 0, "грн", getConstString("commission")));
                }
                // The rendered text is printed inside the open fiscal receipt, before payment. Its
                // per-line results are logged but not checked, so a failed line does not stop the
                // sale.
                printFiscalText(operation, data);

                log.info("Add cash");
                check(api.payment(PaymentTool.Cash, sr.getCash().getBasicSum()));

                log.info("Close receipt");
                check(api.closeReceipt());
                log.info("Done");
            } else {
                // Copies and zero-cash operations print only the rendered text, with no fiscal
                // registration.
                printNonFiscalText(operation, data);
            }
        } catch (NumberFormatException ex) {
            log.error("Invalid property in service", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw new IOException(ex);
        } catch (IOException ex) {
            log.error("I/O Error", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Error on print receipt", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw new IOException(ex);
        }
    }

    /**
     * Group operations are accepted, but nothing is sent to the device.
     */
    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData data) throws IOException {
        // Renders the collection with the renderer named in data and prints it as a non-fiscal
        // document. No validate() runs first, though printNonFiscalText still registers the
        // operator if needed.
        MoneyCollectionRender mcr = RenderFactory.createMoneyCollectionRender(DeviceType.LeokasKkm, data.getRenderName());
        printNonFiscalText(mcr.process(moneyCollection, data));
    }

    /**
     * Custom data is accepted, but nothing is sent to the device.
     */
    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {

    }

    /**
     * Every corrective command is chosen from one status snapshot read at the start. The results
     * are only logged, so a failed correction first shows up at the first check() in print().
     */
    private void validate() throws IOException {
        Status status = api.getStatus();
        log.info("Current status: " + status.asStr());
        if (status.isFiscDocOpen()) {
            log.info("Cancel check: " + Msg.getResult(api.cancelReceipt()));
        }
        if (!status.isOperatorReg()) {
            log.info("Reg operator=" + Msg.getResult(api.regUser(1, 1)));
        }
        if (!status.isShiftOpen()) {
            log.info("Open shift: " + Msg.getResult(api.openShift()));
        }
    }

    /**
     * Online is always reported as true. The error flag combines the device lock state with
     * forceError.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        Status st = api.getStatus();
        return new PrinterStatus(true, //onLine
                forceError || st.isLocked(),
                st.isPaperEnd(),
                st.isPaperNearEnd());
    }

    /**
     * Заглушка: номер следующего чека не считывается из кассы.
     *
     * @return всегда 0
     */
    @Override
    public short nextCheckNumber() {
        return 0;
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    /**
     * Restarts the device, then clears the states that would block later work. A locked device
     * gets a Z report closed to memory, with the operator registered first if needed, and any open
     * fiscal receipt or document is cancelled or closed. All these decisions use the single status
     * read right after the restart, and the command results are only logged.
     */
    @Override
    public void init() throws IOException {
        log.info("Execute restart");
        reset();
        log.info("Restart executed.");

        Status status = api.getStatus();
        log.info("Current status: " + status.asStr());
        if (status.isLocked()) {
            if (!status.isOperatorReg()) {
                log.info("Reg operator=" + Msg.getResult(api.regUser(1, 1)));
            }
            log.info("Close report z to mem: " + Msg.getResult(api.printReport(ReportType.ZReportToMem)));
        }
        if (status.isFiscDocOpen()) {
            log.info("Cancel receipt: " + Msg.getResult(api.cancelReceipt()));
        }
        if (status.isDocOpen()) {
            log.info("Close doc: " + Msg.getResult(api.closeDoc()));
        }

    }

    @Override
    public void close() {
        api.close();
    }

    /**
     * Reads the state of the serial port directly rather than asking the device.
     */
    @Override
    public boolean isOpen() {
        return port.isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    @Override
    public ReportResult formReportX() throws IOException {
        int res = api.printReport(ReportType.X);
        return new ReportResult(res, res != 0, Msg.getResult(res));
    }

    /**
     * The Z report is printed from memory only after closing it to memory succeeded; a failed
     * close is returned as it is.
     */
    @Override
    public ReportResult formReportZ() throws IOException {
        ReportResult result = closeReportZToMem();
        if (!result.isError()) {
            return formReportZMem();
        }
        return result;
    }

    /**
     * Repeats the print-from-memory command for as long as it returns 0, with no retry limit or
     * pause, and returns the first nonzero result. Only 286 counts as success; any other code
     * marks the result as an error.
     */
    @Override
    public ReportResult formReportZMem() throws IOException {
        int res;
        do {
            res = api.printReport(ReportType.ZReportFromMem);
        } while (res == 0);
        return new ReportResult(res, res != 286, Msg.getResult(res));
    }

    /**
     * Registers the operator when needed, ignoring that command's result, then closes the Z report
     * to memory; here 0 means success.
     */
    @Override
    public ReportResult closeReportZToMem() throws IOException {
        Status status = api.getStatus();
        if (!status.isOperatorReg()) {
            api.regUser(1, 1);
        }
        //todo проверить закрыта ли смена и исполнить только если нет
        int res = api.printReport(ReportType.ZReportToMem);
        return new ReportResult(res, res != 0, Msg.getResult(res));
    }

    /**
     * Lists the .BIN files stored on the device through the Api wrapper.
     */
    public List<LeoFile> getReportFiles() throws IOException {
        return api.getFiles("*.BIN");
    }

    public File copyReport(String fileName, String destPath, int size) throws IOException {
        return api.copy(fileName, destPath, size);
    }

    public void setForceError() {
        log.info("Error status was setted.");
        forceError = true;
    }

    /**
     * Returns an error result without contacting the device.
     */
    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        return new ReportResult(0, true, "Not supported yet.");
    }

    @Override
    public void setDefaultValues() throws IOException {
    }

    /**
     * Builds the device time from the readTable result bytes. Index 6 is the year offset from
     * 2000, index 5 is the 1-based month (hence the minus one for Calendar), index 4 is the day,
     * and indexes 8, 9 and 10 are hour, minute and second.
     */
    @Override
    public boolean isNeedCorrectTime() throws IOException {
        Result res = api.readTable(0x19, 1);
        if (res.getError() != 0) {
            throw new IOException("Can't get time. Error code: " + Msg.getResult(res.getError()));
        }
        byte[] data = res.getData();
        if (res.getData() == null)
            throw new IOException("Blank frame! expected DateTime");
        Date kkmTime = new GregorianCalendar(data[6] + 2000, data[5] - 1, data[4], data[8], data[9], data[10]).getTime();
        log.info("KKM time: " + kkmTime);
        Date currentTime = new Date();
        log.info("Current time: " + currentTime);
        // Correction is needed when the clocks differ by more than 180 000 ms in either direction.
        // For example, a device clock 4 minutes behind gives 240 000 ms and returns true, while
        // exactly 3 minutes returns false.
        if (Math.abs(currentTime.getTime() - kkmTime.getTime()) > 3 * 60 * 1000L) { //Если больше, чем 3 минуты
            log.info("Time difference more than 3 minutes. Need correction time");
            return true;
        }
        log.info("Time correction doesn't need");
        return false;
    }

    /**
     * Only hour, minute and second from the host clock are sent, and only while the shift is
     * closed. With an open shift nothing happens and no error is raised; the device result is
     * logged, not thrown.
     */
    @Override
    public void correctTime() throws IOException, InterruptedException {
        Status status = api.getStatus();
        if (!status.isShiftOpen()) {
            Calendar cal = Calendar.getInstance();
            log.info("Correcting time. Current KKM time: " + cal.getTime());
            int result = api.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            log.info(String.format("Time correction result: %d (%s)", result, Msg.getResult(result)));
        }
    }

    /**
     * Any nonzero device result becomes a plain Exception, which print() catches and rethrows
     * as an IOException.
     */
    private void check(int res) throws Exception {
        log.info("Result: " + Msg.getResult(res));
        if (res != 0) {
            //todo выделить под этот тип ошибки нормальный класс, что бы верхние уровне могли анализировать
            throw new Exception("Execution error");
        }
    }

    /**
     * Sends the reset command, reopens the connection after a 30 s pause, then polls the status
     * until one query succeeds. Each failed query is followed by another 30 s pause and the tenth
     * failure is rethrown, so a device that never answers blocks for roughly 300 s before init()
     * fails.
     */
    private void reset() throws IOException {
        api.reset();
        api.close();
        ThreadUtil.sleep(RESTART_POLL_TIMEOUT);
        api.open();
        for (int i = 0; i < RESTART_POLL_ATTEMPTS; i++) {
            try {
                Status status = api.getStatus();
                log.info("Status after restart: " + status);
                break;
            } catch (IOException ex) {
                log.debug("Attempt: " + i);
                if (i == RESTART_POLL_ATTEMPTS - 1)
                    throw ex;
            }
            ThreadUtil.sleep(RESTART_POLL_TIMEOUT);
        }
    }

    /**
     * Only the first rendered string is printed. Because '.' does not match line breaks, each line
     * produced by clear() is cut separately into pieces of at most 26 characters; for example, a
     * 60-character line prints as 26, 26 and 8. Empty lines produce nothing.
     */
    private void printFiscalText(Operation operation, RenderData data) throws IOException {
        log.info("Print custom text in receipt");
        String[] str = RenderManager.renderingOperation(DeviceType.LeokasKkm, operation, data);
        if (str != null && str.length > 0) {
            Matcher m = Pattern.compile(".{1,26}").matcher(clear(str[0]));
            while (m.find()) {
                String prn = m.group(0);
                log.info("Печатаю строку: " + prn + ", res=" + Msg.getResult(api.printLine44(prn)));
            }
        }
    }

    private void printNonFiscalText(Operation operation, RenderData data) throws IOException {
        printNonFiscalText(RenderManager.renderingOperation(DeviceType.LeokasKkm, operation, data));
    }

    /**
     * Prints inside an openDoc/closeDoc pair, using 40-character pieces split the same way as in
     * printFiscalText. The device results are only logged, and nothing is sent when the rendered
     * array is null or empty.
     */
    private void printNonFiscalText(String[] str) throws IOException {
        log.info("Print custom text");
        if (str != null && str.length > 0) {
            Status status = api.getStatus();
            if (!status.isOperatorReg()) {
                log.info("Reg operator=" + Msg.getResult(api.regUser(1, 1)));
            }

            log.info("Open document: " + Msg.getResult(api.openDoc()));

            Matcher m = Pattern.compile(".{1,40}").matcher(clear(str[0]));
            while (m.find()) {
                String prn = m.group(0);
                log.info("    Print: " + prn + ", res=" + Msg.getResult(api.printLine(prn)));
            }

            log.info("Close document: " + Msg.getResult(api.closeDoc()));
        }
    }

    /**
     * Line-break tags become newlines before the generic tag strip runs; otherwise they would be
     * removed without leaving a break. Any other <...> markup is dropped, and its text content is
     * kept.
     */
    private String clear(String str) {
        return str.replace("<br>", "\n").replace("<br/>", "\n")
                .replaceAll("<[^<>]+>", "");
    }

    /**
     * Builds keys such as commission.uk, since the uk locale renders as uk. The lookup always uses
     * the uk variant, whatever the operation locale.
     */
    private String getConstString(String name) {
        return bundle.getString(String.format("%s.%s", name, Locale.forLanguageTag("uk")));
    }
}
