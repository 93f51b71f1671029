/*
 * Drives a fiscal cash register over a serial port: it opens and closes fiscal checks with sale
 * lines, takes X, Z and memory Z reports, keeps the device clock in step, and reports printer
 * status to the caller. Protocol commands go through an Api bound to the port, and free-form slips
 * go through a YarusPrinter that shares the same Api. Device info and the extended status are
 * fetched lazily, then cached and copied into a DeviceInfo. A sticky error flag and a tri-state
 * flag for memory-report support carry state between calls. Fiscal print paths first run
 * validate() to recover the device from a paused or half-open state.
 */
package ru.torteza.hardware.device.print.kkm.yarus;

import java.io.IOException;
import java.util.Date;
import java.util.List;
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
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.shtihm.Api;
import ru.torteza.hardware.proto.shtihm.Helper;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.hardware.proto.shtihm.LongStatus;
import ru.torteza.hardware.proto.shtihm.Result;
import ru.torteza.hardware.proto.shtihm.Status;
import ru.torteza.hardware.proto.shtihm.StrihResultException;
import ru.torteza.hardware.proto.shtihm.TableData;
import ru.torteza.hardware.proto.shtihm.TableLoader;
import ru.torteza.hardware.proto.shtihm.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.ThreadUtil;

public class YarusKkm extends BaseKkm {

    /**
     * Command channel to the device; every fiscal command and every YarusPrinter call goes through
     * this one instance.
     */
    private Api api;
    private YarusPrinter yarusPrinter;
    private Logger log;
    private ResourceBundle bundle;
    /**
     * Cached on the first successful getKkmInfo(); stays null after a failed request, so the next
     * call asks the device again.
     */
    private Info kkmInfo;
    /**
     * Cached on the first successful getLongStatus(); getStatus() and the time methods bypass this
     * cache and query the device afresh.
     */
    private LongStatus longStatus;
    /**
     * Tri-state: null until the device has been asked, false once putReportToMemory returned 55.
     * No shown code ever sets it to true.
     */
    private Boolean supportMemory;
    private DeviceInfo deviceInfo;
    private KkmOptions options;

    /**
     * Extra lines fed after each rendered slip; stays 0 unless the options give a positive value.
     */
    private int scroll;

    /**
     * Last short and long status that were logged, kept only so that a status is logged when it
     * changes rather than on every poll.
     */
    private Status lastStatus;
    private LongStatus lastLongStatus;
    /**
     * Set when adding a sale line returns 166. Nothing in this class clears it, so from then on
     * getStatus() reports an error until a new instance is created.
     */
    private boolean globalError;
    private KkmControl control;


    /**
     * @param port      дескриптор SerialPort - нельзя null
     * @param options   опции печати - нельзя null
     * @param control   интерфейс управления - нельзя null
     */
    public YarusKkm(SerialPort port, KkmOptions options, KkmControl control) {
        super(DeviceType.YarusKkm, port, options);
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
        this.control = control;
        api = new Api(port);
        yarusPrinter = new YarusPrinter(api);
        // Disabling additivity keeps "print" messages out of the parent loggers' appenders under
        // log4j.
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        // A password is applied only if it is all digits, so "12a" or "" falls back to the device
        // default. A digit string beyond int range makes parseInt throw NumberFormatException out
        // of the constructor.
        if (options.getAdminPassword() != null
                && options.getAdminPassword().matches("^\\d+$")) {
            log.info("Установлен пароль администратора");
            api.setAdministratorPassword(Integer.parseInt(options
                    .getAdminPassword()));
        } else {
            log.info("Используется пароль администратора по-умолчанию");
        }
        if (options.getOperatorPassword() != null
                && options.getOperatorPassword().matches("^\\d+$")) {
            log.info("Установлен пароль оператора");
            api.setOperatorPassword(Integer.parseInt(options
                    .getOperatorPassword()));
        } else {
            log.info("Используется пароль оператора по-умолчанию");
        }
        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        deviceInfo = new DeviceInfo(DeviceType.YarusKkm);
        deviceInfo.setVendor("Ярус");
        deviceInfo.setPort(port.getName());
        // A null, zero or negative scroll option leaves scroll at 0, so no extra feed is added
        // after the first slip.
        if (options.getScroll() != null && options.getScroll() > 0) {
            scroll = options.getScroll();
        }
    }

    /**
     * Returns the cached Info, or null if the device reports an error. A successful first fetch
     * also fills the model and protocol of deviceInfo, so getInfo() is complete only after this
     * has run.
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
                log.error("Получена ошибка на запрос информации о ккм: "
                        + yr.getError());
            }
        }
        return kkmInfo;
    }

    /**
     * Same lazy pattern as getKkmInfo(). On success it fills the serial number, both firmware
     * strings and the free fiscal-memory record count into deviceInfo.
     */
    private LongStatus getLongStatus() throws IOException {
        if (longStatus == null) {
            Result<LongStatus> yr = api.getLongStatus();
            if (yr.isOk()) {
                longStatus = yr.getData();
                log.info("Расширенный статус:");
                log.info("    Версия ПО фискальной памяти     : "
                        + longStatus.getSoftwareVersionFm());
                log.info("    Сборка ПО фискальной памяти     : "
                        + longStatus.getSoftwareBuildFm());
                log.info("    Дата сборки ПО фискальной памяти: "
                        + longStatus.getSoftwareDateBuildFm());
                log.info("    Версия ПО фискального регистратора     : "
                        + longStatus.getSoftwareVersionFr());
                log.info("    Сборка ПО фискального регистратора     : "
                        + longStatus.getSoftwareBuildFr());
                log.info("    Дата сборки ПО фискального регистратора: "
                        + longStatus.getSoftwareDateBuildFr());
                log.info("    ИНН: " + longStatus.getInn());
                log.info("    Заводской номер: "
                        + longStatus.getNumber());
                log.info("    Количество свободных записей в ФП: "
                        + longStatus.getAvaliableRecordsFm());

                deviceInfo.setSerial(Integer.toString(longStatus.getNumber()));
                deviceInfo.setFirmware("ККТ: "
                        + longStatus.getSoftwareVersionFr() + "/"
                        + longStatus.getSoftwareBuildFr() + " от "
                        + longStatus.getSoftwareDateBuildFr());
                deviceInfo.setFirmware1("ФП: "
                        + longStatus.getSoftwareVersionFm() + "/"
                        + longStatus.getSoftwareBuildFm() + " от "
                        + longStatus.getSoftwareDateBuildFm());
                deviceInfo.setInfo(Integer.toString(longStatus.getAvaliableRecordsFm()));
            } else {
                log.error("Получена ошибка на запрос информации о ккм: "
                        + yr.getError());
            }
        }
        return longStatus;
    }

    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Пробую снять X-отчет");
        int resX = api.reportX();
        m.addRes(resX);
        // Only model 15 gets the extra cut and hand-out after a successful report. The cut and
        // hand-out results do not affect the returned ReportResult.
        if (resX == 0 && getKkmInfo() != null && getKkmInfo().getModel() == 15) {
            log.info("Пробую отрезать чек");
            int res = api.cut(true);
            m.addRes(res);
            log.info("Пробую выдать чек");
            res = api.outCheck(false);
            m.addRes(res);
        }
        // ReportResult carries the raw code, an error flag that is set for any non-zero code, and
        // the text for that code.
        return new ReportResult(resX, resX != 0, m.get(resX));
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Пробую снять Z-отчет");
        int resZ = api.reportZ();
        m.addRes(resZ);
        if (resZ == 0 && getKkmInfo() != null && getKkmInfo().getModel() == 15) {
            log.info("Пробую отрезать чек");
            int res = api.cut(true);
            m.addRes(res);
            log.info("Пробую выдать чек");
            res = api.outCheck(false);
            m.addRes(res);
        }
        // A new session is opened when the Z report returns 0 or 22. Any other code leaves the
        // session as the report left it.
        if (resZ == 0 || resZ == 22) {
            log.info("Пробую снова открыть смену");
            int res = api.openSession();
            m.addRes(res);
        }

        // Cash withdrawal runs whatever the Z report returned: it reads register 241 and pays out
        // its whole value. The log line gives that value in kopecks, for example 150000 for 1500
        // roubles.
        log.info("Пробую обнулить наличные средства");
        Result<Integer> yr = api.getCashReg(241);
        if (yr.isOk()) {
            log.info("Делаю выплату денег: " + yr.getData() + " копеек");
            int res = api.cashOut(yr.getData());
            m.addRes(res);
        }
        // Only the Z report code is returned; failures of the reopen or the payout are not
        // reflected.
        return new ReportResult(resZ, resZ != 0, m.get(resZ));
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        log.info("Пробую снять Z-отчет из памяти");
        int resZ = api.printReportsFromMemory();
        m.addRes(resZ);
        if (resZ == 0 && getKkmInfo() != null && getKkmInfo().getModel() == 15) {
            log.info("Пробую отрезать чек");
            int res = api.cut(true);
            m.addRes(res);
            log.info("Пробую выдать чек");
            res = api.outCheck(false);
            m.addRes(res);
        }
        return new ReportResult(resZ, resZ != 0, m.get(resZ));
    }

    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        if (operation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, data); return;
        }
        // Must run before openCheck so that a paused print or an already open document does not
        // make opening the check fail.
        validate();
        log.info("Печатаю чек продажи");
        SumResult sr = operation.getSumResult();
        try {
            if (sr.getCash().getBasicSum() > 0 && !operation.isCopy()
                    && sr.getCashLess().isEmpty()) {
                openCheck(operation);
                // With fiscal departments on, the service sum and the commission become separate
                // lines, the commission with final argument 2. Otherwise they are merged into one
                // line: out 10000 plus commission 500 gives a single line of 10500.
                if (data.isUseFiscalDepartments()) {
                    if (operation.getSumResult().getOut().getBasicSum() > 0) {
                        log.info("Добавляю продажу товара: "
                                + operation.getSumResult().getOut()
                                .getBasicSum());
                        int i = api.addOperation(128,
                                operation.getService().getPrintName(),
                                operation.getSumResult().getOut().getBasicSum(),
                                1000, 1);
                        // Code 166 is remembered in globalError, so later getStatus() calls report
                        // the device as faulty.
                        if (i == 166) {
                            globalError = true;
                            log.info("Ставлю глобальную ошибку");
                        }
                        m.addResEx(i);
                    }
                    if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                        log.info("Добавляю продажу товара: "
                                + operation.getSumResult().getCommission()
                                .getBasicSum());
                        int i = api.addOperation(128,
                                bundle.getString("comission"),
                                operation.getSumResult().getCommission()
                                        .getBasicSum(), 1000, 2);
                        m.addResEx(i);
                    }
                } else {
                    if (operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum() > 0) {
                        log.info("Добавляю продажу товара: "
                                + operation.getSumResult().getOut()
                                .getBasicSum());
                        int i = api.addOperation(128,
                                operation.getService().getPrintName(),
                                operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(),
                                1000, 1);

                        m.addResEx(i);
                    }
                }

                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Добавляю продажу карты сдачи: "
                            + operation.getSumResult().getChange()
                            .getBasicSum());
                    int i = api.addOperation(128,
                            bundle.getString("keeper"), operation.getSumResult()
                                    .getChange().getBasicSum(), 1000, 1);
                    m.addResEx(i);
                }
                // The rendered receipt is printed inside a non-fiscal text block that is opened
                // and closed before the check is closed, so it comes out on the same paper as the
                // fiscal check.
                log.info("Открываю нефискальный документ");
                int res = api.openText();
                m.addRes(res);
                String[] str = RenderManager.renderingOperation(DeviceType.YarusKkm, operation, data);
                // Only the first rendered string goes into the check; an empty or null render
                // still prints an empty string.
                yarusPrinter.print(str != null && str.length > 0 ? str[0] : "");
                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    yarusPrinter.scroll(scroll);
                }
                log.info("Закрываю нефискальный документ");
                res = api.closeText();
                m.addRes(res);
                log.info("Закрываю чек");
                // The check is closed with both the cash and cashless totals from the SumResult.
                res = api.closeCheck(sr.getCash().getBasicSum(), sr
                        .getCashLess().getBasicSum());
                m.addResEx(res);
                api.outCheck(true);
                log.info("Процедура печати завершена");
                // A non-blank second rendered string is printed as a separate slip after a
                // 3-second pause, then fed 4 plus scroll lines and partly cut.
                if (str != null && str.length > 1 && !str[1].trim().isEmpty()) {
                    ThreadUtil.sleep(3000L);
                    log.info("Печатаю второй чек: " + str[1].trim());
                    yarusPrinter.print(str[1].trim());
                    yarusPrinter.scroll(4 + scroll);
                    yarusPrinter.partialCut();
                }
            } else if (sr.getCash().getBasicSum() > 0 && !operation.isCopy()
                    && !sr.getCashLess().isEmpty()) {
                // Only the cash part becomes a sale line, and the check is closed with cashless 0.
                // So for cash 5000 and cashless 2000, the fiscal document shows 5000.
                log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
                openCheck(operation);
                log.info("Добавляю продажу товара: " + sr.getCash());
                int res = api.addOperation(128,
                        operation.getService().getPrintName(),
                        sr.getCash().getBasicSum(), 1000, 1);
                m.addResEx(res);
                log.info("Открываю нефискальный документ");
                res = api.openText();
                m.addRes(res);
                String[] str = RenderManager.renderingOperation(DeviceType.YarusKkm, operation, data);
                yarusPrinter.print(str != null && str.length > 0 ? str[0] : "");
                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    yarusPrinter.scroll(scroll);
                }
                log.info("Закрываю нефискальный документ");
                res = api.closeText();
                m.addRes(res);
                log.info("Закрываю чек");
                res = api.closeCheck(sr.getCash().getBasicSum(), 0);
                m.addResEx(res);
                api.outCheck(true);
                log.info("Процедура печати завершена");
                if (str != null && str.length > 1 && !str[1].trim().isEmpty()) {
                    ThreadUtil.sleep(3000L);
                    log.info("Печатаю второй чек: " + str[1].trim());
                    yarusPrinter.print(str[1].trim());
                    yarusPrinter.scroll(4 + scroll);
                    yarusPrinter.partialCut();
                }
            } else {
                // Copies and operations without cash produce no fiscal document. Each rendered
                // string is printed, fed and cut, with a 2-second pause between slips and none
                // after the last.
                String[] str = RenderManager.renderingOperation(DeviceType.YarusKkm, operation, data);
                if (str != null) {
                    for (int i = 0; i < str.length; i++) {
                        String string = str[i];
                        yarusPrinter.print(string);
                        yarusPrinter.scroll(4 + scroll);
                        yarusPrinter.partialCut();
                        ThreadUtil.sleep(i == str.length - 1 ? 0L : 2000L);
                    }
                }
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (StrihResultException ex) {
            notifyError(operation, "addOperation", ex.getErrorCode());
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        }
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData data) throws IOException {
        String[] res = RenderManager.renderingMoneyCollection(DeviceType.YarusKkm, moneyCollection, data);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i!=0) ThreadUtil.sleep(3000L);
                String str = res[i];
                if (str != null && !str.trim().isEmpty()) {
                    yarusPrinter.print(str);
                    yarusPrinter.scroll(4 + scroll);
                    yarusPrinter.partialCut();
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
            // In mode 3 the shift is closed into memory. If that fails, memory reports are printed
            // and a regular Z report closes the shift. The status is then read again so the flags
            // below describe the device after the closing.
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
                yr = api.getShortStatus();
                if (yr.isOk()) {
                    ss = yr.getData();
                }
            }
            // Paper near end is reported when bit 0x02 of the flags is clear. Paper end is
            // reported for sub-modes 1 and 2.
            status.setPaperNearEnd((ss.getFlags() & 0x02) == 0);
            status.setPaperEnd(ss.getSubMode() == 1 || ss.getSubMode() == 2);
            // Modes 3, 5 and 6 count as offline. If the re-read after closing failed, ss still
            // holds the earlier status.
            if (ss.getMode() == 3 || ss.getMode() == 5 || ss.getMode() == 6) {
                status.setOnline(false);
            }
            if (api.checkNumber() == null) {
                status.setOnline(false);
            }
        } else {
            log.error("Ошибка при запросе статуса: " + m.get(yr));
            status.setError(true);
        }
        Result<LongStatus> ls = api.getLongStatus();
        if (ls.isOk() && (lastLongStatus == null || !lastLongStatus.equals(ls.getData()))) {
            log.info(ls.getData());
            lastLongStatus = ls.getData();
        }

        Result<Short> res = api.checkNumber();
        // Result 113 on a check-number request is treated as a cutter error and blocks the
        // register through the error flag.
        if (res.getError() == 113) {
            log.info("Блокирую ФР по ошибке отрезчика");
            status.setError(true);
        }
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
        // Reflects the serial port state directly, not a device reply.
        return api.getPort().isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    /**
     * Opens a fiscal check. On code 78, which the log reads as a shift older than 24 hours, it
     * closes the shift into memory and retries once. Any other non-zero code is sent to
     * notifyError and the method returns normally, so the caller keeps adding lines.
     */
    private void openCheck(Operation operation) throws IOException,
            StrihResultException {
        log.info("Пробую открыть чек");
        int res = api.openCheck(0);
        m.addRes(res);
        if (res != 0) {
            if (res == 78) {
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
            } else {
                notifyError(operation, "openCheck", res);
            }
        }
    }

    /**
     * Recovery before fiscal work. Sub-mode 3 gets a continue-print command, and a mode whose low
     * byte is 8 (an open document) gets its check cancelled. If the status request itself fails,
     * nothing is done.
     */
    private void validate() throws IOException {
        Result<Status> yr = api.getShortStatus();
        if (yr.isOk()) {
            Status ss = yr.getData();
            log.debug("Статус: " + ss);
            if (ss.getSubMode() == 3) {
                log.info("Требуется команда продолжения печати");
                log.info("Результат 'продолжение печати': "
                        + api.continuePrint());
            }
            if ((ss.getMode() & 0xFF) == 8) {
                log.info("Открыт документ. Закрываю");
                log.info("Результат 'отмены чека': " + api.cancelCheck());
            }
        }
    }

    @Override
    public void init() throws IOException {
        getKkmInfo();
        getLongStatus();
        log.info("Модифицирую таблицы ККМа:");
        log.info("Обнуление наличности: ");
        int res = api.writeTable(1, 1, 2, new byte[]{1});
        m.addRes(res);
    }

    /**
     * Passes the error text for the result code to listeners. For code 115 it appends the current
     * mode and sub-mode, for example "[mode=8.0]", when the status can be read.
     */
    private void notifyError(Operation op, String procedure, int result) throws IOException {
        String add = "";
        if (result == 115) {
            Result<Status> yr = api.getShortStatus();
            if (yr.isOk()) {
                add = "[mode=" + yr.getData().getMode() + "." + yr.getData().getSubMode() + "]";
            } else {
                log.error("Ошибка при запросе статуса: " + m.get(yr));
            }
        }
        notifyOperationError(op, procedure, m.get(result) + add);
    }

    @Override
    public void setDefaultValues() throws IOException {
        List<TableData> data = TableLoader.getTableData();
        if (data != null && !data.isEmpty()) {
            log.info("Закрываю смену");
            int res = api.reportZ();
            m.addRes(res);
            log.info("Прошиваю таблицы ФРа");
            for (TableData td : data) {
                log.info("Записываю данные: " + td.getName() + ", значение=" + td.getValue());
                res = api.writeTable(td.getIdTable(), td.getIdRow(), td.getIdField(),
                        td.getValue());
                m.addRes(res);
            }
        }
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {
        if (operation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, data); return;
        }
        validate();
        log.info("Печатаю чек продажи");
        SumResult sr = operation.getSumResult();
        try {
            if (sr.getCash().getBasicSum() > 0) {
                openCheck(operation);
                if (operation.getChildOperations() != null && !operation.getChildOperations().isEmpty()) {//товарная часть документа
                    log.info("Печатаю табличную часть документа");
                    for (ChildOperation co : operation.getChildOperations()) {
                        log.info("Обрабатываю подуслугу: " + co);
                        int i = api.addOperation(128,
                                co.getService().getPrintName(),
                                co.getSumOutcome().getBasicSum(),
                                1000, 1);
                        m.addResEx(i);
                    }
                }
                if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                    log.info("Добавляю продажу комисии: "
                            + operation.getSumResult().getCommission()
                            .getBasicSum());
                    int i = api.addOperation(128,
                            bundle.getString("comission"),
                            operation.getSumResult().getCommission()
                                    .getBasicSum(), 1000, 2);
                    m.addResEx(i);
                }

                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Добавляю продажу карты сдачи: "
                            + operation.getSumResult().getChange()
                            .getBasicSum());
                    int i = api.addOperation(128,
                            bundle.getString("change"), operation.getSumResult()
                                    .getChange().getBasicSum(), 1000, 1);
                    m.addResEx(i);
                }

                String[] str = RenderManager.renderingGroupOperation(DeviceType.YarusKkm, operation, data);
                yarusPrinter.print(str != null && str.length > 0 ? str[0] : "");
                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    yarusPrinter.scroll(scroll);
                }
                log.info("Закрываю чек");
                int res = api.closeCheck(sr.getCash().getBasicSum(), sr
                        .getCashLess().getBasicSum());
                m.addResEx(res);
                // A 500 ms pause separates closing the check from handing it out. If interrupted,
                // the thread's interrupt flag is set again and printing goes on.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                api.outCheck(true);
                log.info("Процедура печати завершена");
            } else {
                // Without cash, the group is rendered as a plain operation and only its first
                // string is printed, with a 1-second pause before the cut.
                String[] str = RenderManager.renderingOperation(DeviceType.YarusKkm, operation, data);
                yarusPrinter.print(str != null && str.length > 0 ? str[0] : "");
                yarusPrinter.scroll(4 + scroll);
                ThreadUtil.sleep(1000L);
                yarusPrinter.partialCut();
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (StrihResultException ex) {
            notifyError(operation, "addOperation", ex.getErrorCode());
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        }
    }


    @Override
    public ReportResult closeReportZToMem() throws IOException {
        if (supportMemory != null && !supportMemory) {
            log.info("ФР не поддерживает снятие отчетов в память[supportMemory=false]");
            return new ReportResult(55, false ,null);
        }
        log.info("Закрываю отчет в память");
        int res = api.putReportToMemory();
        m.addRes(res);
        if (res == 55) {
            supportMemory = false;
        }
        log.info("Ожидаем статуса 4.0");
        Helper.waitUntil(api ,4 ,0);

        Date date = new Date();
        log.info("Локальное время: " + date);
        Result<LongStatus> ls = api.getLongStatus();
        if (ls.isOk()) {
            log.info("Время ккм: " +  ls.getData().getDate());
            if (Math.abs(ls.getData().getDate().getTime() - date.getTime()) > 300000L) {
                log.info("Время отличается более чем на 5 минут, корректирую");
                log.info("Устанавливаю время: " + api.seTime(date));
                log.info("Устанавливаю дату: " + api.setDate(date));
                log.info("Подтверждаю дату: " + api.dateCommit(date));
            } else {
                log.info("Корректировка времени не требуется");
            }
        } else {
            log.error("Ошибка при получении статуса: " + m.get(ls));
        }
        return new ReportResult(res, res != 0, m.get(res));
    }

    /**
     * A short report maps to type 0 and a full report to type 1. The password is passed through
     * unchanged.
     */
    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        int res = api.fpReportByDateRange(start, finish, shortReport ? 0 : 1, password);
        return new ReportResult(res, res != 0, m.get(res));
    }

    @Override
    public void print(CustomData customData, RenderData renderData) throws IOException {
        String[] res = RenderManager.renderingCustomData(DeviceType.YarusKkm, customData, renderData);
        if (res != null && res.length > 0) {
            yarusPrinter.print(res[0]);
            yarusPrinter.scroll(4 + scroll);
            yarusPrinter.fullCut();
        } else {
            log.error("Нечего печатать");
        }
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        Date date = new Date();
        log.info("Локальное время: " + date);
        Result<LongStatus> ls = api.getLongStatus();
        if (ls.isOk()) {
            log.info("Время ккм: " +  ls.getData().getDate());
            if (Math.abs(ls.getData().getDate().getTime() - date.getTime()) > 180000L) {
                log.info("Время отличается более чем на 3 минуты.");
                if (date.getTime()-ls.getData().getDate().getTime() > 0) {
                    log.info("Время ФР отстает. Сменим при закрытии смены");
                } else if (date.getTime()-ls.getData().getDate().getTime() < -1000*60*60*2) {
                    log.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
                } else {
                    return true;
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
        if (supportMemory != null && !supportMemory) {
            log.info("ФР не поддерживает снятие отчетов в память[supportMemory=false]");
        } else {
            log.info("Закрываю отчет в память");
            int res = api.putReportToMemory();
            m.addRes(res);
            if (res == 55) {
                supportMemory = false;
            }
            log.info("Ожидаем статуса 4.0");
            Helper.waitUntil(api, 4, 0);
            Date date = new Date();
            log.info("Локальное время: " + date);
            Result<LongStatus> ls = api.getLongStatus();
            if (ls.isOk()) {
                log.info("Время ккм: " +  ls.getData().getDate());
                long sleepTime = Math.abs(ls.getData().getDate().getTime() - date.getTime());
                if (sleepTime > 180000L) {
                    log.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");

                    Thread.sleep(sleepTime + 10000L);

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
    }

}
