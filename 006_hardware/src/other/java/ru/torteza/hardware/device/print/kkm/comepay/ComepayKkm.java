/*
 * Drives a Comepay fiscal cash register over a serial port: X, Z and date-range reports, fiscal
 * receipts, plain text slips, money collection slips and status. Fiscal commands go through the
 * ComepayApi field. Plain text goes through a ComepayPrinter that builds its own ComepayApi on the
 * same port, so both objects write to one device in turn. Each device command returns an integer
 * code where 0 means success. addRes logs the code with its message, and report methods return it
 * wrapped in a ReportResult. open opens the port through the api, and init reads model, firmware
 * and session counters into deviceInfo.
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
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

public class ComepayKkm extends BaseKkm {

    private final ComepayApi    api;
    private final Logger        log           = Logger.getLogger("print");
    private final DeviceInfo    deviceInfo;
    private final ComepayPrinter printer;
    private final int scroll;

    public ComepayKkm(SerialPort port, KkmOptions options) {
        super(DeviceType.ComepayKkm, port, options);
        this.api = new ComepayApi(port);
        this.printer = new ComepayPrinter(port);
        this.deviceInfo = new DeviceInfo(DeviceType.ComepayKkm);
        deviceInfo.setPort(port.getName());
        deviceInfo.setVendor("Comepay");
        // Number of blank lines fed before each cut; it is forced to 0 when options or its scroll
        // value is null, or the value is not positive.
        scroll = options !=null && options.getScroll()!=null && options.getScroll()>0 ? options.getScroll() :0;
    }

    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Снимаю X-отчет");
        int res = api.reportX();
        addRes(res);
        // The second argument is true for any nonzero code, marking the report as failed; code 0
        // gives false.
        return new ReportResult(res, res != 0, ComepayUtil.getMessage(res));
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Снимаю Z-отчет");
        int res = api.reportZ();
        addRes(res);
        // Z-report details are read and published only after the device confirms the report with
        // code 0.
        if (res == 0) {
            notifyZReportInfo(api.readZReportInfo());
        }
        return new ReportResult(res, res != 0, ComepayUtil.getMessage(res));
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        log.info("Распечатать Z-отчеты из памяти");
        int res = api.printReportZFromMem();
        addRes(res);
        return new ReportResult(res, res != 0, ComepayUtil.getMessage(res));
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Закрываю Z-отчет в памяти");
        int res = api.putReportZToMem();
        addRes(res);
        if (res == 0) {
            notifyZReportInfo(api.readZReportInfo());
        }
        return new ReportResult(res, res != 0, ComepayUtil.getMessage(res));
    }

    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        log.info("Формирую отчет по диапазону дат, от " + start + ", до " + finish + ", short=" + shortReport);
        // A short report is sent as mode 0 and a full one as mode 1; the password argument is not
        // passed to the device.
        int res = api.reportByDateRange(start, finish, shortReport ? 0 : 1);
        addRes(res);
        return new ReportResult(res, res != 0, ComepayUtil.getMessage(res));
    }

    @Override
    public void setDefaultValues() throws IOException {
    }

    @Override
    public void print(Operation operation, RenderData renderData) throws IOException {

        // The non-fiscal path is taken only when the base class reports the mode as supported and
        // the service flag is exactly TRUE; a null flag falls through to the fiscal path.
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, renderData);
        } else {
            log.info("Begin------------------------------------------------------");
            long start = System.currentTimeMillis();
            try {
                String[] str;
                // Only a non-copy operation with cash above zero gets a fiscal receipt; cashless
                // operations and copies go to the plain text branch.
                if (operation.getSumResult().getCash().getBasicSum() > 0 && !operation.isCopy()) {
                    //операция с наличными
                    //Отображаемый текст на ККМ
                    str = RenderManager.renderingOperation(DeviceType.ComepayKkm, operation, renderData);
                    log.info("Открываю документ");
                    int res = api.openCheck(0);
                    addRes(res);
                    // On failure, fixError tries one recovery and, if it returns 0, the check is
                    // opened a second time. A second failure is run through fixError again, but
                    // that result is only logged, so res stays nonzero.
                    if (res != 0) {
                        res = fixError(res);
                        if (res == 0) {
                            log.info("Повторно открываю документ");
                            res = api.openCheck(0);
                            addRes(res);
                            if (res != 0) {
                                addRes(fixError(res));
                            }
                        }
                    }
                    // notifyError reports the error and throws a plain Exception, which the
                    // generic catch below logs without rethrowing, so nothing further is printed
                    // and print returns normally.
                    if (res != 0) {
                        notifyError(operation, "openCheck", res);
                    }
                    //Начало печати чека
                    str[0] = str[0].replace("<br>", "\n"); //замена тега на символ переноса
                    // The first rendered text goes onto the fiscal receipt in pieces of at most 40
                    // characters. The dot does not match a newline, so each line is split
                    // separately and empty lines produce nothing; a 95-character line gives 40, 40
                    // and 15. Attribute results are logged but not checked.
                    Matcher m = Pattern.compile(".{1,40}").matcher(str[0]);
                    while (m.find()) {
                        String prn = m.group(0);
                        res = api.printAttribute(255, prn);
                        log.info("Печатаю строку: " + prn + ", результат=" + res);
                    }
                    if (operation.getSumResult().getOut().getBasicSum() > 0) {
                        log.info("Добавляю покупку");
                        // The purchase item is the paid-out sum plus commission, so out 10000 and
                        // commission 500 give an item of 10500; the 1000 and 1 arguments are
                        // passed as they stand.
                        res = api.addOperation(128, operation.getService().getName(), operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(), 1000, 1);
                        addRes(res);
                    }
                    
                    if (operation.getSumResult().getChange().getBasicSum() > 0) {
                        log.info("Карту сдачи");
                        // Change above zero is booked as a second item with the same flag 128 and
                        // the wallet top-up label.
                        res = api.addOperation(128, "Пополнение кошелька", operation.getSumResult().getChange().getBasicSum(), 1000, 1);
                        addRes(res);
                    }
                    log.info("Закрываю чек");
                    // The check is closed with the cash, cashless and commission sums from the
                    // same SumResult used for the items.
                    res = api.closeCheck(operation.getSumResult().getCash().getBasicSum(), operation.getSumResult().getCashLess().getBasicSum(), operation.getSumResult().getCommission().getBasicSum());
                    addRes(res);
                    log.info("Прокручиваю");
                    int i;
                    // Feeds scroll blank lines through the fiscal api before the cut.
                    for (i = 0; i < scroll; i++) {
                        api.printString("");
                    }
                    log.info("Отрезаю");
                    res = api.cut(0); //0 - полный, 1 - частичный
                    addRes(res);
                    if (str != null) {
                        //закрыл предыдущий документ, печатаю следующий 
                        for (i = 1; i < str.length; i++) {
                            if (!str[i].trim().isEmpty()) {
                                String string = str[i].trim();
                                log.info("Печатаю следующий чек: " + string);
                                printer.print(string);
                                printer.scroll(scroll);
                                printer.fullCut();
                                ThreadUtil.sleep(i == str.length - 1 ? 0 : 2000);
                            }
                        }
                    }
                    
                } else {
                    //операция бесналичная или копия чека.
                    //Отображаемый текст на ККМ
                    log.info("Нет наличности. Печатаю обычный документ");
                    log.info("Печатаю текст:");
                    // Here rendering uses the ComepayPrinter device type, and every element,
                    // including the first, becomes a separate plain slip that is fed and cut.
                    str = RenderManager.renderingOperation(DeviceType.ComepayPrinter, operation, renderData);
                    if (str != null) {
                        for (int i = 0; i < str.length; i++) {
                            if (!str[i].trim().isEmpty()) {
                                String string = str[i].trim();
                                log.info("Печатаю чек: " + string);
                                printer.print(string);
                                printer.scroll(scroll);
                                printer.fullCut();
                                ThreadUtil.sleep(i == str.length - 1 ? 0 : 2000);
                            }
                        }
                    }
                }

            } catch (IOException ex) {
                log.error("Ошибка ввода/вывода при печати чека", ex);
                notifyOperationError(operation, null, ex.getMessage());
                // I/O failures are reported against the operation and rethrown to the caller,
                // whereas any other exception is only logged.
                throw ex;
            } catch (Exception ex) {
                log.error("Не удалось распечатать чек", ex);
            } finally {
                // Elapsed time is logged whether printing succeeded, threw, or was stopped by
                // notifyError.
                log.info("****** Время печати чека: " + (System.currentTimeMillis() - start) + " ms");
            }
        }
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        print(operation, renderData);
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: " + moneyCollection);
        log.info("Посылаю на печать");
        String[] res = RenderManager.renderingMoneyCollection(DeviceType.ComepayKkm, moneyCollection, renderData);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i != 0) //перед каждым чеком кроме первого ставлю паузу
                {
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                // A null or blank entry is skipped, but the 3 s pause before it has already
                // happened.
                if (str != null && !str.trim().isEmpty()) {
                    printer.print(str);
                    log.info("Прокручиваю строк: " + scroll);
                    printer.scroll(scroll);
                    log.info("Отрезаю");
                    printer.fullCut();
                }
            }
        }
        log.info("Печать завершена");
    }

    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {
        String[] str = RenderManager.renderingCustomData(DeviceType.ComepayKkm, data, renderData);
        log.info("Печатаю текст:");
        // Only the first rendered element is printed; further elements are ignored, and an empty
        // result is only logged as an error.
        if (str != null && str.length > 0 && !str[0].trim().isEmpty()) {
            printer.print(str[0].trim());
            log.info("Прокручиваю строк: " + scroll);
            printer.scroll(scroll);
            log.info("Отрезаю");
            printer.fullCut();
        } else {
            log.error("Нечего печатать");
        }
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus ps = new PrinterStatus();
        Result<ComepayState> state = api.getState();

        if (state.getError() == 0) {
            ComepayState st = state.getData();
            // Any nonzero lock flag, a password lock, a timed-out session or full memory marks an
            // error. Bit 0x20 of the flags gives paper end and bit 0x10 gives offline. If the
            // state query fails, only online is set to false.
            ps.setError(st.isLockedByPassword() || st.isSessionTimedOut() || st.isMemoryOver() || st.getLockFlags() != 0);
            ps.setPaperEnd((st.getLockFlags() & 0x20) > 0);
            ps.setOnline((st.getLockFlags() & 0x10) == 0);
        } else {
            ps.setOnline(false);
        }
        return ps;
    }

    @Override
    public short nextCheckNumber() {
        // Returns a random value in 0..15999 instead of reading a counter from the device, so
        // values can repeat between calls.
        Random rnd = new Random();
        return (short) rnd.nextInt(16000);
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void init() throws IOException {
        log.info("-----------------------------------------------------------");
        log.info("Порт: " + api.getPort());
        Result<ComepayType> res = api.getType();
        // Model and firmware are filled only when the type query returned data; firmware is the
        // software and hardware versions joined by a slash.
        if (res.getData() != null) {
            deviceInfo.setModel(res.getData().getDeviceName());
            deviceInfo.setFirmware(res.getData().getSoftwareVersion() + "/" + res.getData().getHardwareVersion());
            log.info("Наименование устройства:          " + res.getData().getDeviceName());
            log.info("Версия программного обеспечения:  " + res.getData().getSoftwareVersion());
            log.info("Версия аппаратного обеспечения:   " + res.getData().getHardwareVersion());
        }
        Result<ComepayState> st = api.getState();
        if (st.getData() != null) {
            log.info("Флаги блокировки:                 " + st.getData().getLockFlags());
            log.info("Продолжительность текущей смены:  " + st.getData().getSessionDuration());
            log.info("Кол-во закрытых смен:             " + st.getData().getUsedSession());
            log.info("ЭКЛЗ близка к заполнению:         " + st.getData().isEklzNearEnd());
            // Info holds 3000 minus the count of closed sessions, so 120 closed sessions give
            // "2880".
            deviceInfo.setInfo(Integer.toString(3000 - st.getData().getUsedSession()));
        }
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
        return deviceInfo;
    }

    private void addRes(int result) {
        // Only logs the code and its text and changes no control flow, so callers must check the
        // code themselves.
        log.info("Результат: " + result + ", message=" + ComepayUtil.getMessage(result));
    }

    //пробую исправить ошибку, если ошибка исправлена, возвращает 0
    private int fixError(int error) throws IOException {
        log.info("Необходимо исправить ошибку: " + error);
        // Only codes 74 and 78 are handled, which the log texts describe as an already open check
        // and a session over 24 hours. The first cancels the open check. The second closes a
        // Z-report to memory and publishes its info on success. Any other code is returned
        // unchanged, so the caller treats it as not fixed.
        if (error == 74) {
            log.info("Чек уже открыт. Аннулирую предыдущий чек");
            int res = api.cancelCheck();
            addRes(res);
            return res;
        } else if (error == 78) {
            log.info("Смена превысила 24 часа. Снимаю z-отчет в память");
            int res = api.putReportZToMem();
            if (res == 0) {
                notifyZReportInfo(api.readZReportInfo());
            }
            addRes(res);
            return res;
        }
        return error;
    }

    private void notifyError(Operation op, String procedure, int result) throws Exception {
        // The thrown message carries the procedure name and raw code; in print it ends the receipt
        // through the generic catch.
        notifyOperationError(op, procedure, ComepayUtil.getMessage(result));
        throw new Exception("Can't print dicument, proc=" + procedure + ",res=" + result);
    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        return false;
    }

    @Override
    public void correctTime() throws IOException, InterruptedException {
    }

}
