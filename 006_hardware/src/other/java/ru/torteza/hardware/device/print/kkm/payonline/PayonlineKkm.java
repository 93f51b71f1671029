/*
 * Drives a PAYONLINE fiscal register over a serial port. The constructor wraps the port in an Api
 * that carries the fiscal commands, and in a PayonlinePrinter that prints free text, scrolls and
 * cuts paper. Sale printing first runs validate to bring the device into a usable shift state,
 * then picks a fiscal or non-fiscal path from the operation's cash and cashless sums. Fiscal paths
 * open a check, add sale lines, print the rendered text and close the check with payment amounts.
 * Shift closing (Z reports), status polling and clock correction share the same Api and re-read
 * device status as they go.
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
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KKMUtil;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tablelogger.Loggable;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.payonline.Api;
import ru.torteza.hardware.proto.payonline.Helper;
import ru.torteza.hardware.proto.payonline.LongStatus;
import ru.torteza.hardware.proto.payonline.R;
import ru.torteza.hardware.proto.payonline.Result;
import ru.torteza.hardware.proto.payonline.Status;
import ru.torteza.hardware.proto.payonline.StrihResultException;
import ru.torteza.hardware.proto.payonline.m;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ThreadUtil;

public class PayonlineKkm extends BaseKkm implements Loggable {

    /**
     * Protocol connection built on the serial port in the constructor; every command and status
     * query goes through it, and the printer wrapper uses the same instance.
     */
    protected Api api;
    /**
     * Handles text output, scrolling and cuts; it shares api, so text and fiscal commands reach
     * one device.
     */
    private PayonlinePrinter payonlinePrinter;
    protected Logger log;
    private ResourceBundle bundle;
    /**
     * Cached result of the info query; it stays null after a failed query, so the next getKkmInfo
     * call asks again.
     */
    private Info kkmInfo;
    /**
     * Same caching as kkmInfo for the extended status; getStatus and the time methods query a
     * fresh long status instead of using this field.
     */
    private LongStatus longStatus;
    private DeviceInfo deviceInfo;
    private KkmOptions options;
    private int scroll;//количество строк, которые нужно прокрутить для отрезки чека
    /**
     * Last short status logged by getStatus, kept so that only changed statuses are written to the
     * log.
     */
    private Status lastStatus;
    /**
     * Long-status counterpart of lastStatus, used the same way.
     */
    private LongStatus lastLongStatus;
    /**
     * Set when adding a sale line returns 0xa6; nothing in this class clears it, so getStatus
     * reports an error for the rest of this object's life.
     */
    private boolean globalError;
    /**
     * Source of the setting that decides whether correctTime may print a Z report on paper.
     */
    private KkmControl control;

    /**
     * Rejects a null port, options or control before building anything, then applies passwords,
     * loads the message bundle and prepares deviceInfo with vendor and port name.
     */
    public PayonlineKkm(SerialPort port, KkmOptions options, KkmControl control) {
        super(DeviceType.PayonlineKkm, port, options);
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        if (options == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
        }
        if (control == null) {
            throw new IllegalArgumentException("Нуждаюсь в KkmControl");
        }
        this.options = options;
        api = new Api(port);
        this.control = control;
        payonlinePrinter = new PayonlinePrinter(api);
        log = Logger.getLogger("print");
        log.setAdditivity(false);

        // A password is applied only when it is made of digits alone; otherwise none is set and
        // the log notes the default. A digit string beyond int range makes parseInt throw
        // NumberFormatException out of the constructor.
        if (options.getAdminPassword() != null && options.getAdminPassword().matches("^\\d+$")) {
            log.info("Установлен пароль администратора: " + options.getAdminPassword());
            api.setAdministratorPassword(Integer.parseInt(options.getAdminPassword()));
        } else {
            log.info("Используется пароль администратора по-умолчанию");
        }
        if (options.getOperatorPassword() != null && options.getOperatorPassword().matches("^\\d+$")) {
            log.info("Установлен пароль оператора: " + options.getOperatorPassword());
            api.setOperatorPassword(Integer.parseInt(options.getOperatorPassword()));
        } else {
            log.info("Используется пароль оператора по-умолчанию");
        }
        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        deviceInfo = new DeviceInfo(DeviceType.PayonlineKkm);
        deviceInfo.setVendor("PAYONLINE-01-фа");
        deviceInfo.setPort(port.getName());
        // A null or non-positive scroll option leaves scroll at 0, so cuts then use only the fixed
        // extra lines the print methods add.
        if (options.getScroll() != null && options.getScroll() > 0) {
            scroll = options.getScroll();
        }
    }

    /**
     * Queries device info once and copies model and protocol into deviceInfo, which getInfo
     * returns; on an error result it logs and returns the still-null cache.
     */
    private Info getKkmInfo() throws IOException {
        if (kkmInfo == null) {
            Result<Info> yr = api.getInfo();
            if (yr.isOk()) {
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
     * Follows the same lazy pattern as getKkmInfo for the extended status, filling the serial
     * number and the firmware text (version, build and build date) in deviceInfo.
     */
    private LongStatus getLongStatus() throws IOException {
        if (longStatus == null) {
            Result<LongStatus> yr = api.getLongStatus();
            if (yr.isOk()) {
                longStatus = yr.getData();
                log.info("Расширенный статус:");
                log.info("    Версия ПО фискального регистратора     : " + longStatus.getSoftwareVersionFr());
                log.info("    Сборка ПО фискального регистратора     : " + longStatus.getSoftwareBuildFr());
                log.info("    Дата сборки ПО фискального регистратора: " + longStatus.getSoftwareDateBuildFr());
                log.info("    ИНН: " + longStatus.getInn());
                log.info("    Заводской номер: " + longStatus.getNumber());
                deviceInfo.setSerial(Integer.toString(longStatus.getNumber()));
                deviceInfo.setFirmware("ККТ: " + longStatus.getSoftwareVersionFr() + "/"
                        + longStatus.getSoftwareBuildFr() + " от " + longStatus.getSoftwareDateBuildFr());
            } else {
                log.error("Получена ошибка на запрос информации о ккм: " + yr.getError());
            }
        }
        return longStatus;
    }

    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Пробую снять X-отчет");
        int resX = api.reportX();
        m.addRes(resX);
        return new ReportResult(resX, resX != 0, m.get(resX));
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Пробую снять Z-отчет");
        ZReportInfo zReport = api.readZReportInfo();
        int resZ = api.reportZ();
        m.addRes(resZ);
        if (resZ == 0) {
            notifyZReportInfo(zReport);
        }
        if (resZ == 0 || resZ == 22) {
            log.info("Пробую снова открыть смену");
            int res = api.openSession();
            m.addRes(res);
        }
        return new ReportResult(resZ, resZ != 0, m.get(resZ));
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        log.info("Попытка снять Z-отчет из памяти");
        log.info("Не поддерживается");
        return formReportZ();
    }

    /**
     * Печать чека операции на ккм.
     *
     * @param operation Операция(продажа и т.д.) для печати на ккм
     * @param data Шаблон и опции для рендера
     * @throws IOException
     */
    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        // The null check comes first; when the device supports non-fiscal mode and the service is
        // flagged non-fiscal, validate and the fiscal paths are skipped entirely.
        if (operation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, data);
            return;
        }

        // Runs outside the try block, so its I/O errors reach the caller without
        // notifyOperationError.
        validate();
        log.info("Печатаю чек продажи");
        SumResult sr = operation.getSumResult();
        try {
            // Copies always take the last branch. Cash only (e.g. cash 500, no cashless) gives a
            // fiscal cash check. Zero cash with cashless sums and payment tool 2 or 3 gives a
            // fiscal card check. Cash plus cashless (e.g. cash 300 and a change card) fiscalises
            // only the cash. Everything else, including zero sums or cashless with another tool,
            // prints the text as a non-fiscal receipt.
            int paymentTool = operation.getPaymentTool();
            boolean isBankCard = paymentTool == 2 || paymentTool == 3;
//            если оплата наличными то
            if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && sr.getCashLess().isEmpty()) {
                printComplex(operation, data, false);
            } //            если оплата картой
            else if (sr.getCash().getBasicSum() == 0 && !operation.isCopy() && !sr.getCashLess().isEmpty() && isBankCard) {
                printComplex(operation, data, true);
            } else if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && !sr.getCashLess().isEmpty()) {
                printCashOnly(operation, data);
            } else {
                log.info("Печатаем нефискальный чек");
                // The non-fiscal path prints only the first rendered part, then scrolls four lines
                // plus the configured scroll and waits a second before the partial cut.
                int stringCount = 5;
                String str[] = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, data);
                log.info("Посылаю на печать");
                payonlinePrinter.print(str != null && str.length > 0 ? str[0] : "", stringCount);
                log.info("Прокручиваю строк: " + (4 + scroll));
                payonlinePrinter.scroll(4 + scroll);
                ThreadUtil.sleep(1000);
                log.info("Отрезаю");
                payonlinePrinter.partialCut();
                log.info("Печать завершена");

            }
        } catch (IOException ex) {
            // I/O failures are reported to listeners and rethrown to the caller.
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            // Any other exception is only logged and reported, so the caller sees a normal return.
            log.error("Не удалось распечатать чек", ex);
            notifyOperationError(operation, null, ex.getMessage());
        }
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData data) throws IOException {
        RenderFactory.createMoneyCollectionRender(DeviceType.ShtrihKkm, data.getRenderName());
        //формируем текст. В квитке может быть несколько чеков
        String res[] = RenderManager.renderingMoneyCollection(DeviceType.ShtrihPrinter, moneyCollection, data);
        // A null or empty render result prints nothing.
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            //печатаем каждый чек с паузой между ними
            for (int i = 0; i < res.length; i++) {
                if (i != 0) {
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if (str != null && !str.trim().isEmpty()) {
                    payonlinePrinter.print(str);
                    payonlinePrinter.scroll(4 + scroll);
                    ThreadUtil.sleep(1000);
                    payonlinePrinter.partialCut();
                }
            }
        }
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        validate();
        PrinterStatus status = new PrinterStatus();
        Result<Status> yr = api.getShortStatus();
        if (yr.isOk()) {
            Status ss = yr.getData();
            if (lastStatus == null || !lastStatus.equals(ss)) {
                log.info("Получен статус: " + ss);
                lastStatus = ss;
            }
            // Mode 3 (shift over 24 hours, per validate's log) is closed here through
            // closeReportZToMem; if that returns non-zero, formReportZMem and formReportZ are run.
            // The short status is then read again so the flags below describe the state after
            // closing; if that read fails, the old snapshot is kept.
            if (ss.getMode() == 3) {
                if (closeReportZToMem().getResult() != 0) {
                    log.info("Не удалось снять отчет в память");
                    log.info("Печатаю отчеты из памяти");
                    formReportZMem();
                    log.info("Закрываю текущую смену");
                    formReportZ();
                } else {
                    log.info("Отчет в память снят успешно");
                }
                //перечитываем статус
                yr = api.getShortStatus();
                if (yr.isOk()) {
                    ss = yr.getData();
                }
            }
            // Paper near end is reported when bit value 2 of the flags is clear, and paper end
            // when the sub-mode is 1 or 2; e.g. flags 0 with sub-mode 2 sets both.
            status.setPaperNearEnd((ss.getFlags() & 2) == 0);
            status.setPaperEnd(ss.getSubMode() == 1 || ss.getSubMode() == 2);
            // Modes 3, 5 and 6, or a null check-number result, mark the device offline; nothing
            // here sets online to true, so in other cases the value PrinterStatus starts with
            // stands.
            if (ss.getMode() == 3 || ss.getMode() == 5 || ss.getMode() == 6) {
                status.setOnline(false);
            }
            if (api.checkNumber() == null) {
                status.setOnline(false);
            }
        } else {
            // A failed short status only marks an error; the long-status and cutter checks below
            // still run.
            log.error("Ошибка при запросе статуса: " + m.get(yr));
            status.setError(true);
        }
        // The long status is read on every poll but logged only when it differs from the previous
        // one.
        Result<LongStatus> ls = api.getLongStatus();
        if (ls.isOk() && (lastLongStatus == null || !lastLongStatus.equals(ls.getData()))) {
            log.info("Длинный статус: " + ls.getData());
            lastLongStatus = ls.getData();
        }
        // A fresh check-number request returning error 113 (a cutter error, per the log) marks the
        // device in error for this poll.
        Result<Short> res = api.checkNumber();
        if (res.getError() == 113) {
            log.info("Блокирую ФР по ошибке отрезчика");
            status.setError(true);
        }
        // Adds the sticky error set by printTablePart to any error found above.
        if (globalError) {
            status.setError(globalError);
        }
        return status;
    }

    @Override
    public short nextCheckNumber() {
        try {
            Result<Short> cn = api.checkNumber();
            if (cn.isOk()) {
                return cn.getData();
            } else {
                log.error("Ошибка при запросе номера чека: " + m.get(cn));
            }

        } catch (IOException ex) {
            log.error("Ошибка при получении номера чека");
        }
        return 0;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean isOpen() {
        // Reports the port state, not whether the device answers.
        return api.getPort().isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    @Override
    public void init() throws IOException {
        getKkmInfo();
        getLongStatus();

        log.info("Количество неотправленных фискальных документов: " + api.getUnsentDocs());
    }

    /**
     * Builds the operation error text from the result code. For code 0x73 it appends the current
     * mode and sub-mode from a fresh short status, e.g. "[mode=4.0]"; if that read fails, nothing
     * is appended.
     */
    private void notifyError(Operation op, String procedure, int result) throws IOException {
        String add = "";
        if (result == 0x73) {
            Result<Status> yr = api.getShortStatus();
            if (yr.isOk()) {
                add = "[mode=" + yr.getData().getMode() + "." + yr.getData().getSubMode() + "]";
            } else {
                log.error("Ошибка при запросе статуса: " + yr.getData());
            }
        }
        notifyOperationError(op, procedure, m.get(result) + add);
    }

    @Override
    public void setDefaultValues() {
        log.info("Настройки 'по-умолчанию' отсуствуют");
    }

    /**
     * Печать чека групповой операции на ккм.
     *
     * @param operation Операция(продажа и т.д.) для печати на ккм
     * @param data Шаблон и опции для рендера
     * @throws IOException
     */
    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {
        // Uses the same front checks as print, but the payment choice below differs.
        if (operation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, data);
            return;
        }

        validate();
        log.info("Печатаю чек продажи");
        SumResult sr = operation.getSumResult();
        int stringCount = 5;

        int paymentTool = operation.getPaymentTool();
        boolean isBankCard = paymentTool == 2 || paymentTool == 3;

        // Unlike print, any cash above zero gives a cash check regardless of cashless sums or
        // copies. The card case needs the cash Sum to report empty rather than zero. Every other
        // case prints the first rendered part non-fiscally.
        try {
            //если оплата наличными то
            if (sr.getCash().getBasicSum() > 0) {
                printComplex(operation, data, false);

            } //если оплата картой то
            else if (!sr.getCashLess().isEmpty() && sr.getCash().isEmpty() && isBankCard) {
                printComplex(operation, data, true);
            } else {
                String str[] = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, data);
                payonlinePrinter.print(str != null && str.length > 0 ? str[0] : "", stringCount);
                payonlinePrinter.scroll(4 + scroll);
                ThreadUtil.sleep(1000);
                payonlinePrinter.partialCut();
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
            notifyOperationError(operation, null, ex.getMessage());
        }
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Закрываю отчет в память");
        if (setNotPrinting() != 0) {
            log.info("Печать Z-отчетов в память не поддерживается.");
            log.info("Печатаю Z-отчет на бумагу");
        }

        int resZ = api.reportZ();
        m.addRes(resZ);
        log.info("Ждем статуса 4.0");
        Helper.waitUntil(api, 4, 0);
        log.info("Готово");
        ZReportInfo zReport = api.readZReportInfo();
        if (resZ == 0) {
            notifyZReportInfo(zReport);
        }
        return new ReportResult(resZ, resZ != 0, m.get(resZ));
    }

    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        throw new IOException("formReportDateRange not supported in new version");
    }

    @Override
    public void print(CustomData customData, RenderData renderData) throws IOException {
        //формируем текст.
        String res[] = RenderManager.renderingCustomData(DeviceType.ShtrihPrinter, customData, renderData);
        if (res != null && res.length > 0) {
            payonlinePrinter.print(res[0]);
            payonlinePrinter.scroll(4 + scroll);
            payonlinePrinter.fullCut();
        } else {
            log.error("Нечего печатать");
        }
    }

    @Override
    public PrinterType getType() {
        return PrinterType.KkmOnline;
    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        Date date = new Date();
        log.info("Локальное время: " + date);
        Result<LongStatus> ls = api.getLongStatus();
        if (ls.isOk()) {
            log.info("Время ккм: " + ls.getData().getDate());
            if (Math.abs(ls.getData().getDate().getTime() - date.getTime()) > 3 * 60 * 1000) {
                log.info("Время отличается более чем на 3 минуты.");
                if ((date.getTime() - ls.getData().getDate().getTime()) > 0) {
                    log.info("Время ФР отстает. Сменим при закрытии смены");
                } else {
                    if ((date.getTime() - ls.getData().getDate().getTime()) < -2 * 60 * 60 * 1000) {
                        log.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                log.info("Корректировка времени не требуется");
            }
        } else {
            log.error("Ошибка при получении статуса: " + m.get(ls));
        }
        return false;
    }

    @Override
    public void correctTime() throws IOException, InterruptedException {
        log.info("Корректировка времени. Закрываем смену");
        ZReportInfo zReport = api.readZReportInfo();

        log.info("Печать Z-отчетов в память не поддерживается.");
        if (control.isPrintZreportWhileBufferIsNotSupported()) {
            log.info("Настройка позволяет печатать отчеты на бумагу");
            log.info("Печатаю Z-отчет на бумагу");
            int resZ = api.reportZ();
            m.addRes(resZ);
            log.info("Ждем статуса 4.0");
            Helper.waitUntil(api, 4, 0);
            log.info("Готово");

            if (resZ == 0) {
                notifyZReportInfo(zReport);
                correctFrTime();
            }
        }
    }

    private void correctFrTime() throws IOException {
        Date date = new Date();
        log.info("Локальное время: " + date);
        Result<LongStatus> ls = api.getLongStatus();
        if (ls.isOk()) {
            log.info("Время ккм: " + ls.getData().getDate());
            // Re-measures the difference itself rather than relying on isNeedCorrectTime, and does
            // nothing within 3 minutes; e.g. a device 5 minutes ahead sleeps 310 seconds before
            // writing.
            long sleepTime = Math.abs(ls.getData().getDate().getTime() - date.getTime());
            if (sleepTime > 3 * 60 * 1000) {
                log.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                // When the device clock is ahead, this waits out the measured difference plus 10 s
                // before writing the new time. Time, date and date commit are then sent in that order.
                if (ls.getData().getDate().getTime() > date.getTime()) {
                    ThreadUtil.sleep(sleepTime + 10000);
                }
                // Takes a new local time after the possible sleep, so the written value is
                // current.
                date = new Date();
                log.info("Устанавливаю время: " + api.seTime(date));
                log.info("Устанавливаю дату: " + api.setDate(date));
                log.info("Подтверждаю дату: " + api.dateCommit(date));
            } else {
                log.info("Корректировка времени не требуется");
            }
        } else {
            log.error("Ошибка при получении статуса: " + m.get(ls));
        }
    }

    /**
     * Opens the check, adds the optional buyer address, adds the sale lines, prints the rendered
     * text, closes with payments, then prints extra parts as separate slips. stringCount starts at
     * 5 and grows by 2 per added line (e.g. two child services plus commission give 11) and is
     * passed with the text to the printer.
     */
    private void printComplex(Operation operation, RenderData data, boolean isCashLess) throws Exception {
        log.info("Печатаем фискальный чек");
        int stringCount = 5;

        SumResult sr = operation.getSumResult();
        int operationCount = getOperationHeight();

        openCheck(operation);
        String address = operation.geteCheckAddress();
        // The address is sent as a requisite whenever it is non-null, an empty string included.
        if (address != null) {
            log.info("Добавляю телефон/адрес покупателя");
            m.addRes(api.addReqesit(address));
        }
        stringCount += printTablePart(operation, data);
        // A service commission and a change card each add one more sale line after the table part.
        Sum commService = operation.getSumResult().getCommService();
        if (commService != null) {
            String commServiceName = AppDefaults.getInstance().getProperty("sms.comm", bundle.getString("sms.comm"));
            log.info("Добавляю продажу товара: " + commServiceName);
            int res = api.addOperation(128, commServiceName, commService.getBasicSum(), 1000, 1);
            m.addResEx(res);
            stringCount += operationCount;
        }

        int sumChange = KKMUtil.getSumChange(operation);
        if (sumChange > 0) {
            log.info("Добавляю продажу карты сдачи: " + sumChange);
            int res = api.addOperation(128, bundle.getString("change"), sumChange, 1000, 1);
            m.addResEx(res);
            stringCount += operationCount;
        }

        String str[] = RenderManager.renderingOperation(DeviceType.ShtrihKkm, operation, data);
        // Only the first rendered part goes into the fiscal check; the configured scroll is
        // applied only when positive, with no fixed extra lines here.
        payonlinePrinter.print(str != null && str.length > 0 ? str[0] : "", stringCount);
        if (scroll > 0) {
            log.info("Прокручиваю строк: " + scroll);
            payonlinePrinter.scroll(scroll);
        }
        log.info("Закрываю чек");
        int cash = sr.getCash().getBasicSum();
        // With payback type 2, the change amount is taken off the cash passed to closeCheck, e.g.
        // cash 1000 and change 150 close as 850 cash. Card checks pass only the cashless sum, as
        // the third amount.
        if (operation.getPaybackType() == 2) {
            cash -= operation.getChange().getSum().getBasicSum();
        }
        int res;
        if (!isCashLess) {
            res = api.closeCheck(cash, sr.getCashLess().getBasicSum(), 0);

        } else {
            res = api.closeCheck(0, 0, sr.getCashLess().getBasicSum());
        }
        m.addResEx(res);

        // Later rendered parts are printed after the check is closed, each after a three-second
        // pause; blank parts are skipped without a pause.
        if (str != null) {
            //остальные части печатаются отдельными чеками
            for (int i = 1; i < str.length; i++) {
                if (!str[i].trim().isEmpty()) {
                    ThreadUtil.sleep(3000);
                    String string = str[i].trim();
                    log.info("Печатаю следующий чек: " + string);
                    payonlinePrinter.print(string);
                    payonlinePrinter.scroll(4 + scroll);
                    payonlinePrinter.partialCut();
                }
            }
        }
        // If interrupted, the final half-second pause restores the interrupt flag instead of
        // failing the print.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        log.info("Процедура печати завершена");
    }

    /**
     * Adds the sale lines for a check and returns the printed lines they take, 2 per line. Group
     * operations get one line per child service plus a commission line. Single operations get
     * separate sale and commission lines when fiscal departments are used; otherwise they get one
     * combined line, e.g. out 500 and commission 20 become one line of 520.
     */
    private int printTablePart(Operation operation, RenderData data) throws IOException, StrihResultException {
        int stringCount = 0;
        int operationCount = getOperationHeight();
        if (operation instanceof GroupOperation) {
            GroupOperation group = (GroupOperation) operation;
            if (group.getChildOperations() != null && !group.getChildOperations().isEmpty()) {
                log.info("Печатаю табличную часть документа");
                for (ChildOperation co : group.getChildOperations()) {
                    log.info("Обрабатываю подуслугу: " + co);
                    int res = api.addOperation(128, co.getService().getPrintName(), co.getSumOutcome().getBasicSum(), 1000, 1);
                    m.addResEx(res);
                    stringCount += operationCount;
                }
            }
            //комиссия
            if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                log.info("Добавляю продажу комиссии: " + operation.getSumResult().getChange().getBasicSum());
                int res = api.addOperation(128, bundle.getString("comission"), operation.getSumResult().getCommission().getBasicSum(), 1000, 2);
                m.addResEx(res);
                stringCount += operationCount;
            }

        } else {

            if (data.isUseFiscalDepartments()) {
                if (operation.getSumResult().getOut().getBasicSum() > 0) {
                    log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());
                    int res = api.addOperation(128, operation.getService().getPrintName(), operation.getSumResult().getOut().getBasicSum(), 1000, 1);

                    // Code 0xa6 sets the sticky globalError before the result reaches m.addResEx,
                    // so the flag is set whatever that call does.
                    if (res == 0xa6) {
                        //блокирую ФР
                        globalError = true;
                        log.info("Ставлю глобальную ошибку");
                    }
                    m.addResEx(res);
                    stringCount += operationCount;
                }
                if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                    log.info("Добавляю продажу товара: " + operation.getSumResult().getChange().getBasicSum());
                    int res = api.addOperation(128, bundle.getString("comission"), operation.getSumResult().getCommission().getBasicSum(), 1000, 2);
                    m.addResEx(res);
                    stringCount += operationCount;
                }
            } else {
                if (operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum() > 0) {
                    log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());

                    int res = api.addOperation(128, operation.getService().getPrintName(),
                            operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(), 1000, 1);
                    m.addResEx(res);
                    stringCount += operationCount;
                }
            }
        }
        return stringCount;
    }

    /**
     * Tries once to open a check and retries once in two cases. Codes 0x4e and 0x16 (shift over 24
     * hours, per the log) first close the shift to memory. Code 2 (wrong fiscal storage state)
     * turns off printing and opens a shift. Any other failure is reported through notifyError, and
     * the method itself does not throw for it.
     */
    private void openCheck(Operation operation) throws IOException, Exception {
        log.info("Пробую открыть чек");
        int res = api.openCheck(0);
        m.addRes(res);
        if (res != 0) {
            if (res == 0x4e || res == 0x16) {
                log.info("Смена превысила 24 часа");
                int res2 = closeReportZToMem().getResult();
                m.addRes(res2);
                if (res2 == 0) {
                    log.info("Смена успешно закрыта в память. Пробуем открыть заново");
                    res = api.openCheck(0);
                    m.addResEx(res);
                } else {
                    log.error("ФР не поддерживает снятие отчетов в память");
                }
            } else if (res == 2) {
                //неверное состояние фн: открываем смену и пробуем открыть чек снова
                log.error("Неверное состояние фн, Пробуем открыть смену");
                // The setNotPrinting result is ignored; if opening the shift fails, no retry or
                // notification follows.
                setNotPrinting();
                res = api.openSession();
                if (res == 0) {
                    log.info("Открытие смены прошло успешно, пробую открыть чек");
                    res = api.openCheck(0);
                    m.addResEx(res);
                    log.debug("Код ошибки открытия смены: " + res);
                }
            } else {
                notifyError(operation, "openCheck", res);
            }
        }
    }

    /**
     * Works from one short-status snapshot in a fixed order: continue printing on sub-mode 3,
     * cancel a document open in mode 8, close the shift in mode 3, open one in mode 4. The
     * snapshot is not re-read, so a shift closed here is reopened only on a later call. A failed
     * status read leaves the device untouched.
     */
    private void validate() throws IOException {
        Result<Status> yr = api.getShortStatus();
        if (yr.isOk()) {
            Status ss = yr.getData();
            log.debug("Статус: " + ss);
            if (ss.getSubMode() == 3) {
                log.info("Требуется команда продолжения печати");
                log.info("Результат 'продолжение печати': " + api.continuePrint());
            }
            // Masks the mode to its low byte before comparing with 8; the other mode checks
            // compare the raw value.
            if ((ss.getMode() & 0xff) == 8) {
                log.info("Открыт документ. Закрываю");
                log.info("Результат 'отмены чека': " + api.cancelCheck());
            }
            if (ss.getMode() == 3) {
                log.info("Смена открыта более 24 часов.");
                closeReportZToMem();
            }
            if (ss.getMode() == 4) {
                log.info("Смена закрыта. Открываю смену.");

                setNotPrinting();
                log.info("Результат 'открытия смены' :" + api.openSession());

            }

        }
    }

    /**
     * Fiscalises only the cash: it adds one sale line for the cash sum, prints the rendered text
     * inside a non-fiscal text block opened and closed within the check, and closes the check with
     * cash only. Cash 300 plus a 200 change card gives a 300 check. The text here is printed
     * without a line count.
     */
    private void printCashOnly(Operation operation, RenderData data) throws Exception {
        log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");

        SumResult sr = operation.getSumResult();

        openCheck(operation);

        log.info("Добавляю продажу товара: " + sr.getCash());
        int res = api.addOperation(128, operation.getService().getPrintName(), sr.getCash().getBasicSum(), 1000, 1);

        m.addResEx(res);

        log.info("Открываю нефискальный документ");
        res = api.openText();
        m.addRes(res);
        String str[] = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, data);

        payonlinePrinter.print(str != null && str.length > 0 ? str[0] : "");
        if (scroll > 0) {
            log.info("Прокручиваю строк: " + scroll);
            payonlinePrinter.scroll(scroll);
        }
        log.info("Закрываю нефискальный документ");
        res = api.closeText();
        m.addRes(res);
        //закрываем чек на сумму наличности
        log.info("Закрываю чек");
        res = api.closeCheck(sr.getCash().getBasicSum(), 0, 0);
        m.addRes(res);
        if (str != null) {
            //остальные части печатаются отдельными чеками
            for (int i = 1; i < str.length; i++) {
                if (!str[i].trim().isEmpty()) {
                    ThreadUtil.sleep(3000);
                    String string = str[i].trim();
                    log.info("Печатаю следующий чек: " + string);
                    payonlinePrinter.print(string);
                    payonlinePrinter.scroll(4 + scroll);
                    payonlinePrinter.partialCut();
                }
            }
        }

        log.info("Процедура печати завершена");
    }

    @Override
    public ResourceBundle getTables() {
        // Loads the table-description bundle named after this class's package plus ".tables".
        return ResourceBundle.getBundle(PayonlineKkm.class.getPackage().getName() + ".tables");
    }

    @Override
    public byte[] getTableValue(int table, int row, int field) throws IOException {
        R res = api.readTable(table, row, field);
        if (res.getCode() == 0) {
            return res.getData();
        } else {
            throw new IOException("Reading table finished with code: " + res.getCode());
        }
    }

    /**
     * Writes value 1 to table 17, row 1, field 7 and returns the device code; closeReportZToMem
     * treats any non-zero code as unsupported.
     */
    private int setNotPrinting() throws IOException {
        return api.writeTable(17, 1, 7, 1);
    }

    /**
     * Fixed count of printed lines per added sale line, used to grow the stringCount passed to the
     * printer.
     */
    private int getOperationHeight() {
        return 2;
    }

}
