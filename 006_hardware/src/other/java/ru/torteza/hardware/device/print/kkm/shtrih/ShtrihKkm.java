/*
 * Drives a fiscal cash register over a serial port through a single Api, turning operations, group
 * operations, money collections and custom data into fiscal or non-fiscal receipts, and producing
 * X, Z and memory-stored reports. Fiscal lines, check opening and closing, and report commands go
 * straight to api. Receipt text is rendered by RenderManager and printed, fed and cut through
 * shtrihPrinter, which is built on the same api. Device details are fetched lazily and cached in
 * kkmInfo and longStatus, which also fill deviceInfo. print(Operation), printGroup and getStatus
 * call validate before their main work, and closeReportZToMem is reused by status polling and by
 * openCheck.
 */
package ru.torteza.hardware.device.print.kkm.shtrih;

import java.io.IOException;
import java.util.Date;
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
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.shtihm.Api;
import ru.torteza.hardware.proto.shtihm.Helper;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.hardware.proto.shtihm.LongStatus;
import ru.torteza.hardware.proto.shtihm.Result;
import ru.torteza.hardware.proto.shtihm.Status;
import ru.torteza.hardware.proto.shtihm.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.system.util.ThreadUtil;

/**
 * Драйвер ККМ Штрих-М. Операции нефискальных сервисов печатаются
 * в нефискальном режиме, если он поддерживается.
 */
public class ShtrihKkm extends BaseKkm {

    /**
     * The one protocol channel for the port; shtrihPrinter is built on it in the constructor, and
     * open, close and isOpen act on it.
     */
    protected Api api;

    /**
     * Prints rendered receipt text, feeds and cuts. It handles the text part of fiscal checks and
     * the whole of each non-fiscal receipt.
     */
    private ShtrihPrinter shtrihPrinter;

    /**
     * Shared "print" logger. The constructor turns additivity off, so messages reach only this
     * logger's own appenders and are not passed on to parent loggers.
     */
    protected Logger log;

    /**
     * Supplies the printed names of the commission and change sale lines, read through the
     * "comission" and "change" keys.
     */
    private ResourceBundle bundle;

    /**
     * Cached result of api.getInfo(). It stays null until a request succeeds, so getKkmInfo asks
     * the device again on each call after a failure.
     */
    private Info kkmInfo;

    /**
     * Cached result of api.getLongStatus(), with the same null-until-success rule as kkmInfo.
     */
    private LongStatus longStatus;

    /**
     * Returned by getInfo(). Vendor and port are set in the constructor, model and protocol by
     * getKkmInfo, and serial, firmware and info by getLongStatus.
     */
    private DeviceInfo deviceInfo;

    private KkmOptions options;

    /**
     * Extra lines to feed after receipt text. It stays 0 unless options give a positive value; the
     * non-fiscal paths always feed 4 lines more than this.
     */
    private int scroll;

    /**
     * Last short status seen by getStatus. A status is logged only when it differs from this one,
     * which keeps frequent polling out of the log.
     */
    private Status lastStatus;

    /**
     * Last extended status seen by getStatus, used the same way as lastStatus to log only changes.
     */
    private LongStatus lastLongStatus;

    // После неисправимой ошибки устройства статус всегда сообщает об ошибке
    private boolean globalError;

    /**
     * Settings that decide whether a Z-report may go to paper when report memory is unsupported or
     * full.
     */
    private KkmControl control;


    /**
     * Rejects a missing port, options or control with IllegalArgumentException, then builds api on
     * the port, applies any configured passwords and sets the fixed parts of deviceInfo.
     */
    public ShtrihKkm(SerialPort port, KkmOptions options, KkmControl control) {
        super(DeviceType.ShtrihKkm, port, options);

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

        shtrihPrinter = new ShtrihPrinter(api);

        log = Logger.getLogger("print");
        log.setAdditivity(false);
        // Only an all-digit password is applied, because it is passed as an int: "30" becomes 30,
        // while null or any string with other characters leaves the api default in place. Digits
        // too many for an int make parseInt throw NumberFormatException.
        if (options.getAdminPassword() != null && options.getAdminPassword().matches("^\\d+$")) {
            log.info("Установлен пароль администратора");
            api.setAdministratorPassword(Integer.parseInt(options.getAdminPassword()));
        } else {
            log.info("Используется пароль администратора по-умолчанию");
        }

        // Same digit-only rule as the administrator password above.
        if (options.getOperatorPassword() != null && options.getOperatorPassword().matches("^\\d+$")) {
            log.info("Установлен пароль оператора");
            api.setOperatorPassword(Integer.parseInt(options.getOperatorPassword()));
        } else {
            log.info("Используется пароль оператора по-умолчанию");
        }

        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");

        deviceInfo = new DeviceInfo(DeviceType.ShtrihKkm);
        deviceInfo.setVendor("Штрих-М");
        deviceInfo.setPort(port.getName());


        // A null, zero or negative scroll option leaves scroll at 0, which turns off the extra
        // feed in the fiscal check branches.
        if (options.getScroll() != null && options.getScroll().intValue() > 0) {
            scroll = options.getScroll();
        }
    }

    /**
     * Returns the cached info and asks the device only while nothing is cached. On an error reply
     * it logs and returns null, and the next call asks again; callers check for null before
     * reading the model.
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

                // Combines name and numeric model id, e.g. a name followed by ",id=15".
                deviceInfo.setModel(kkmInfo.getName() + ",id=" + kkmInfo.getModel());
                deviceInfo.setProto(kkmInfo.getProto() + "." + kkmInfo.getSubproto());
            } else {
                log.error("Получена ошибка на запрос информации о ккм: " + yr.getError());
            }
        }

        return kkmInfo;
    }

    /**
     * Same lazy pattern as getKkmInfo for the extended status. On success it also fills
     * deviceInfo's serial, both firmware lines and, in info, the count of free fiscal memory
     * records. It returns null after a failed request.
     */
    private LongStatus getLongStatus() throws IOException {
        if (longStatus == null) {
            Result<LongStatus> yr = api.getLongStatus();
            if (yr.isOk()) {
                longStatus = yr.getData();

                log.info("Расширенный статус:");
                log.info("    Версия ПО фискальной памяти     : " + longStatus.getSoftwareVersionFm());
                log.info("    Сборка ПО фискальной памяти     : " + longStatus.getSoftwareBuildFm());
                log.info("    Дата сборки ПО фискальной памяти: " + longStatus.getSoftwareDateBuildFm());
                log.info("    Версия ПО фискального регистратора     : " + longStatus.getSoftwareVersionFr());
                log.info("    Сборка ПО фискального регистратора     : " + longStatus.getSoftwareBuildFr());
                log.info("    Дата сборки ПО фискального регистратора: " + longStatus.getSoftwareDateBuildFr());
                log.info("    ИНН: " + longStatus.getInn());
                log.info("    Заводской номер: " + longStatus.getNumber());
                log.info("    Количество свободных записей в ФП: " + longStatus.getAvaliableRecordsFm());


                deviceInfo.setSerial(Integer.toString(longStatus.getNumber()));
                deviceInfo.setFirmware("ККТ: " + longStatus.getSoftwareVersionFr() + "/" + longStatus.getSoftwareBuildFr() + " от " + longStatus.getSoftwareDateBuildFr());
                deviceInfo.setFirmware1("ФП: " + longStatus.getSoftwareVersionFm() + "/" + longStatus.getSoftwareBuildFm() + " от " + longStatus.getSoftwareDateBuildFm());
                deviceInfo.setInfo(Integer.toString(longStatus.getAvaliableRecordsFm()));

            } else {
                log.error("Получена ошибка на запрос информации о ккм: " + yr.getError());
            }
        }
        return longStatus;
    }

    /**
     * Prints an X-report. Only when it returns 0 and the model id is 15 are the cut and eject
     * steps run. The ReportResult carries the raw code and an error flag set for any non-zero
     * code; the cut and eject results do not change it.
     */
    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Пробую снять X-отчет");
        int resX = api.reportX();
        m.addRes(resX);

        if (resX == 0) {
            Info info = getKkmInfo();
            if (info != null && info.getModel() == 15) { //Для модели 15 отрезаем и выдаем чек
                log.info("Пробую отрезать чек");
                int res = api.cut(true);
                m.addRes(res);

                log.info("Пробую выдать чек");
                res = api.outCheck(false);
                m.addRes(res);
            }
        }

        return new ReportResult(resX, resX != 0, m.get(resX));
    }

    /**
     * Reads the Z-report data before reportZ runs, and hands it to notifyZReportInfo only when
     * reportZ returns 0. The returned ReportResult reflects resZ alone.
     */
    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Пробую снять Z-отчет");
        ZReportInfo zReport = api.readZReportInfo();

        int resZ = api.reportZ();
        m.addRes(resZ);

        if (resZ == 0) {
            Info info = getKkmInfo();
            if (info != null && info.getModel() == 15) { //Для модели 15 отрезаем и выдаем чек
                log.info("Пробую отрезать чек");
                int res = api.cut(true);
                m.addRes(res);

                log.info("Пробую выдать чек");
                res = api.outCheck(false);
                m.addRes(res);
            }
            notifyZReportInfo(zReport);
        }
        // A new shift is opened after success and also after code 22; any other code leaves the
        // shift as it is. The openSession result does not affect the value returned.
        if (resZ == 0 || resZ == 22) {
            log.info("Пробую снова открыть смену");
            int res = api.openSession();
            m.addRes(res);
        }

        return new ReportResult(resZ, resZ != 0, m.get(resZ));
    }

    /**
     * Prints the reports stored in device memory, with the same model-15 cut and eject after
     * success. No Z-report data is read here, so notifyZReportInfo is not called.
     */
    @Override
    public ReportResult formReportZMem() throws IOException {
        log.info("Пробую снять Z-отчет из памяти");

        int resZ = api.printReportsFromMemory();
        m.addRes(resZ);

        if (resZ == 0) {
            Info info = getKkmInfo();
            if (info != null && info.getModel() == 15) { //Для модели 15 отрезаем и выдаем чек
                log.info("Пробую отрезать чек");
                int res = api.cut(true);
                m.addRes(res);

                log.info("Пробую выдать чек");
                res = api.outCheck(false);
                m.addRes(res);
            }
        }

        return new ReportResult(resZ, resZ != 0, m.get(resZ));
    }

    /**
     * Picks one of four layouts. A non-fiscal service prints through printNotFiscal when
     * supported. Cash only gives one fiscal check. Cash with a non-empty cashless part gives a
     * fiscal check for the cash sum with the text in a non-fiscal block. Anything else, such as a
     * copy or no cash, gives a plain non-fiscal receipt.
     */
    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        // Переключаемся на нефискальный режим
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            // This path returns before validate and before any fiscal command. Boolean.TRUE.equals
            // treats a null flag as fiscal.
            printNotFiscal(operation, data);
            return;
        }

        if (operation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }

        // Resumes a paused print and cancels any document left open before a new check is opened
        // below.
        validate();

        log.info("Печатаю чек продажи");


        SumResult sr = operation.getSumResult();

        // stringCount starts at 5 and grows by 2 for each sale line added, then is passed with the
        // receipt text to shtrihPrinter. Example: goods plus commission gives 5 + 2 + 2 = 9.
        int stringCount = 5;
        int operationCount = 2;

        try {
            // Needs a positive cash sum, no copy flag and an empty cashless part.
            if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && sr.getCashLess().isEmpty()) {
                log.info("Печатаем фискальный чек");
                openCheck(operation);

                // With fiscal departments, goods and commission become separate lines, passed with
                // last argument 1 and 2. Otherwise they are merged into one line with 1.
                if (data.isUseFiscalDepartments()) {
                    if (operation.getSumResult().getOut().getBasicSum() > 0) {
                        log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());
                        int i = api.addOperation(128, operation.getService().getPrintName(), operation.getSumResult().getOut().getBasicSum(), 1000, 1);
                        // Code 166 on the goods line sets globalError. Nothing in this class
                        // clears it, so getStatus reports an error on every later call.
                        if (i == 166) {
                            this.globalError = true;
                            log.info("Ставлю глобальную ошибку");
                        }
                        m.addResEx(i);
                        stringCount += operationCount;
                    }

                    if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                        log.info("Добавляю продажу товара: " + operation.getSumResult().getCommission().getBasicSum());
                        int i = api.addOperation(128, bundle.getString("comission"), operation.getSumResult().getCommission().getBasicSum(), 1000, 2);
                        m.addResEx(i);
                        stringCount += operationCount;
                    }
                } else {
                    // Example: goods 10000 and commission 500 give one line of 10500; a zero total
                    // adds no line.
                    if (operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum() > 0) {
                        log.info("Добавляю продажу товара: " + operation.getSumResult().getOut().getBasicSum());
                        int i = api.addOperation(128, operation.getService().getPrintName(), operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(), 1000, 1);
                        m.addResEx(i);
                        stringCount += operationCount;
                    }
                }

                // A positive change sum is sold as its own line, named from the bundle, and adds 2
                // to stringCount.
                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Добавляю продажу карты сдачи: " + operation.getSumResult().getChange().getBasicSum());
                    int i = api.addOperation(128, bundle.getString("change"), operation.getSumResult().getChange().getBasicSum(), 1000, 1);
                    m.addResEx(i);
                    stringCount += operationCount;
                }

                // Only the first rendered string is printed in this branch; an empty or null
                // render prints an empty string.
                String[] str = RenderManager.renderingOperation(DeviceType.ShtrihKkm, operation, data);
                shtrihPrinter.print(str != null && str.length > 0 ? str[0] : "", stringCount);

                // In the fiscal branches the extra feed runs only when scroll is configured, while
                // the non-fiscal branches always feed 4 plus scroll lines.
                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    shtrihPrinter.scroll(scroll);
                }

                log.info("Закрываю чек");
                int res = api.closeCheck(sr.getCash().getBasicSum(), sr.getCashLess().getBasicSum());
                m.addResEx(res);

                // Half-second pause between closing and ejecting. An interrupt ends the pause
                // early and restores the thread's interrupt flag instead of failing the print.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                api.outCheck(true);
                log.info("Процедура печати завершена");

            } else if (sr.getCash().getBasicSum() > 0 && !operation.isCopy() && !sr.getCashLess().isEmpty()) {
                log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
                openCheck(operation);

                log.info("Добавляю продажу товара: " + sr.getCash());
                int res = api.addOperation(128, operation.getService().getPrintName(), sr.getCash().getBasicSum(), 1000, 1);
                m.addResEx(res);

                log.info("Открываю нефискальный документ");
                res = api.openText();
                m.addRes(res);

                // Rendering here uses the printer template rather than the fiscal one. A second
                // rendered string, if present and not blank, is printed after the check as a
                // separate receipt.
                String[] str = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, data);
                shtrihPrinter.print(str != null && str.length > 0 ? str[0] : "");

                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    shtrihPrinter.scroll(scroll);
                }

                log.info("Закрываю нефискальный документ");
                res = api.closeText();
                m.addRes(res);

                log.info("Закрываю чек");
                // Closed with the cash sum and 0 for cashless, matching the single cash line added
                // above.
                res = api.closeCheck(sr.getCash().getBasicSum(), 0);
                m.addRes(res);

                api.outCheck(true);
                log.info("Процедура печати завершена");

                // The 3 s pause follows the eject of the check. The second receipt gets 4 plus
                // scroll lines of feed and a partial cut.
                if (str != null && str.length > 1 && !str[1].trim().isEmpty()) {
                    ThreadUtil.sleep(3000);
                    log.info("Печатаю второй чек: " + str[1].trim());
                    shtrihPrinter.print(str[1].trim());
                    shtrihPrinter.scroll(4 + scroll);
                    shtrihPrinter.partialCut();
                }

            } else {
                // Copies and operations without a positive cash sum print only text: feed 4 plus
                // scroll lines, wait 1 s, then a partial cut. stringCount is still 5 here because
                // no sale lines were added.
                log.info("Печатаем нефискальный чек");
                String[] str = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, data);
                log.info("Посылаю на печать");
                shtrihPrinter.print(str != null && str.length > 0 ? str[0] : "", stringCount);

                log.info("Прокручиваю строк: " + (4 + scroll));
                shtrihPrinter.scroll(4 + scroll);

                ThreadUtil.sleep(1000);

                log.info("Отрезаю");
                shtrihPrinter.partialCut();

                log.info("Печать завершена");
            }
        } catch (IOException ex) {
            // IOExceptions are reported against the operation with their message and rethrown as
            // they are.
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            // Any other exception is also reported against the operation and rethrown as an
            // IOException.
            log.error("Не удалось распечатать чек", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw new IOException(ex);
        }
    }

    /**
     * Prints each rendered string as its own receipt, waiting 3 s before every receipt after the
     * first. Null or blank strings are skipped, though the pause before them still runs. Each
     * printed receipt gets 4 plus scroll lines of feed, a 1 s pause and a partial cut.
     */
    @Override
    public void print(MoneyCollection moneyCollection, RenderData data) throws IOException {

        RenderFactory.createMoneyCollectionRender(DeviceType.ShtrihKkm, data.getRenderName());
        String[] res = RenderManager.renderingMoneyCollection(DeviceType.ShtrihPrinter, moneyCollection, data);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i != 0) {
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if (str != null && !str.trim().isEmpty()) {
                    shtrihPrinter.print(str);

                    shtrihPrinter.scroll(4 + scroll);

                    ThreadUtil.sleep(1000);

                    shtrihPrinter.partialCut();
                }
            }
        }
    }

    /**
     * Builds a PrinterStatus from a fresh short status and the check-number reply, then applies
     * globalError. The extended status is read only to log changes and does not affect the result.
     */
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

            // Mode 3 makes the poll close the shift itself. If storing in memory fails, the stored
            // reports are printed and the shift is closed on paper. The status is then read again
            // so the flags below reflect the state after closing; if that read fails, the older
            // status is used.
            if (ss.getMode() == 3) {
                //Пытаемся снять отчет в память
                if (closeReportZToMem().getResult() != 0) {
                    //Если не получилось, печатаем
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


            // Paper near end is set when the bit with value 2 in flags is clear: flags 6 gives
            // false, flags 4 gives true. Submodes 1 and 2 are treated as paper end.
            status.setPaperNearEnd((ss.getFlags() & 2) == 0);
            status.setPaperEnd(ss.getSubMode() == 1 || ss.getSubMode() == 2);
            // Modes 3, 5 and 6 mark the device offline, and so does a null reply from checkNumber.
            if (ss.getMode() == 3 || ss.getMode() == 5 || ss.getMode() == 6) {
                status.setOnline(false);
            }
            if (api.checkNumber() == null) {
                status.setOnline(false);
            }
        } else {
            // A failed short-status request sets only the error flag; the paper and online fields
            // keep the values a new PrinterStatus starts with.
            log.error("Ошибка при запросе статуса: " + m.get(yr));
            status.setError(true);
        }


        Result<LongStatus> ls = api.getLongStatus();
        if (ls.isOk()) {
            if (lastLongStatus == null || !lastLongStatus.equals(ls.getData())) {
                log.info(ls.getData());
                lastLongStatus = ls.getData();
            }
        }

        // Code 113, logged as a cutter error, sets the error flag regardless of the short status.
        Result<Short> res = api.checkNumber();
        if (res.getError() == 113) {
            log.info("Блокирую ФР по ошибке отрезчика");
            status.setError(true);
        }

        // Once print has set globalError through code 166, every later status carries the error.
        if (globalError) {
            status.setError(globalError);
        }


        return status;
    }

    /**
     * Returns 0 on an error reply or an IOException, so 0 cannot be told apart from a real check
     * number 0.
     */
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
        // Reads the port's state directly; this class keeps no open flag of its own.
        return api.getPort().isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        // The fields that getKkmInfo and getLongStatus fill stay unset until those requests
        // succeed, for example through init().
        return deviceInfo;
    }

    /**
     * Открываем чек. Если смена превысила 24 часа, закрываем её
     * отчетом в память и пробуем открыть чек заново
     */
    private void openCheck(Operation operation) throws IOException, Exception {
        log.info("Пробую открыть чек");
        // The retry below passes the same 0.
        int res = api.openCheck(0);

        m.addRes(res);

        // Code 78, logged as a shift longer than 24 hours, closes the shift into memory and
        // retries once. Any other non-zero code is passed to notifyError with the operation.
        if (res != 0) {
            if (res == 78) {
                log.info("Смена превысила 24 часа");
                int res2 = closeReportZToMem().getResult();

                m.addRes(res2);

                // Without a successful close no retry is made, and the original code 78 stays as
                // the outcome.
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
     * Makes the device ready for a new document. It resumes printing when the submode is 3 and
     * cancels the open document when the mode is 8. A failed status request does nothing.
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

            // Mode is masked to its low 8 bits before it is compared with 8.
            if ((ss.getMode() & 0xff) == 8) {
                log.info("Открыт документ. Закрываю");
                log.info("Результат 'отмены чека': " + api.cancelCheck());
            }
        }
    }

    @Override
    public void init() throws IOException {
        getKkmInfo();
        getLongStatus();
    }

    /**
     * Code 115 gets the current mode and submode appended to the message, e.g. "[mode=4.0]". Other
     * codes, or a failed status request, send the message without the suffix.
     */
    private void notifyError(Operation op, String procedure, int result) throws IOException {
        String add = "";
        if (result == 115) {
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

    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {
        if (operation == null) {
            throw new IllegalArgumentException("Нуждаюсь в Operation");
        }

        // Переключаемся на нефискальный режим
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, data);
            return;
        }

        // As in print(Operation), resumes a paused print and cancels any open document before
        // openCheck.
        validate();

        log.info("Печатаю чек продажи");

        SumResult sr = operation.getSumResult();

        int stringCount = 5;
        int operationCount = 2;

        try {
            //Группавая печать работает только для сумм наличности
            if (sr.getCash().getBasicSum() > 0) {
                openCheck(operation);

                // Each child's outcome sum becomes its own line and adds 2 to stringCount; e.g.
                // three children plus commission give 5 + 3 * 2 + 2 = 13. A null or empty child
                // list adds no goods lines.
                if (operation.getChildOperations() != null && !operation.getChildOperations().isEmpty()) {
                    log.info("Печатаю табличную часть документа");
                    for (ChildOperation co : operation.getChildOperations()) {
                        log.info("Обрабатываю подуслугу: " + co);
                        int i = api.addOperation(128, co.getService().getPrintName(), co.getSumOutcome().getBasicSum(), 1000, 1);
                        m.addResEx(i);
                        stringCount += operationCount;
                    }
                }


                if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                    log.info("Добавляю продажу комиссии: " + operation.getSumResult().getCommission().getBasicSum());
                    int i = api.addOperation(128, bundle.getString("comission"), operation.getSumResult().getCommission().getBasicSum(), 1000, 2);
                    m.addResEx(i);
                    stringCount += operationCount;
                }

                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Добавляю продажу карты сдачи: " + operation.getSumResult().getChange().getBasicSum());
                    int i = api.addOperation(128, bundle.getString("change"), operation.getSumResult().getChange().getBasicSum(), 1000, 1);
                    m.addResEx(i);
                    stringCount += operationCount;
                }

                String[] str = RenderManager.renderingGroupOperation(DeviceType.ShtrihPrinter, operation, data);
                shtrihPrinter.print(str != null && str.length > 0 ? str[0] : "", stringCount);

                if (scroll > 0) {
                    log.info("Прокручиваю строк: " + scroll);
                    shtrihPrinter.scroll(scroll);
                }

                log.info("Закрываю чек");
                // The cashless sum is passed as well, although the branch is chosen by the cash
                // sum alone.
                int res = api.closeCheck(sr.getCash().getBasicSum(), sr.getCashLess().getBasicSum());
                m.addResEx(res);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                api.outCheck(true);
                log.info("Процедура печати завершена");

            } else {
                // Without cash, the text comes from renderingOperation rather than the group
                // renderer, and the feed is always 4 plus scroll lines before the 1 s pause and
                // partial cut.
                String[] str = RenderManager.renderingOperation(DeviceType.ShtrihPrinter, operation, data);
                shtrihPrinter.print(str != null && str.length > 0 ? str[0] : "", stringCount);

                shtrihPrinter.scroll(4 + scroll);

                ThreadUtil.sleep(1000);

                shtrihPrinter.partialCut();
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw new IOException(ex);
        }
    }

    /**
     * Closes the shift by storing the Z-report in device memory, and returns the code that decided
     * the outcome. The report data is read first and passed to notifyZReportInfo only after a
     * close succeeds.
     */
    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Закрываю отчет в память");
        ZReportInfo zReport = api.readZReportInfo();
        int res = api.putReportToMemory();

        m.addRes(res);

        if (res == 55) { //Отчеты в память не поддерживаются
            log.info("Печать Z-отчетов в память не поддерживается.");

            // If control forbids paper, code 55 is returned as a failure and the shift stays open.
            if (control.isPrintZreportWhileBufferIsNotSupported()) {
                log.info("Настройка позволяет печатать отчеты на бумагу");
                log.info("Печатаю Z-отчет на бумагу");
                int resZ = api.reportZ();

                m.addRes(resZ);

                log.info("Ждем статуса 4.0");
                // Blocks until the device reports mode 4, submode 0, as the log says, before
                // success is judged from resZ.
                Helper.waitUntil(api, 4, 0);
                log.info("Готово");

                if (resZ == 0) {
                    notifyZReportInfo(zReport);
                }

                return new ReportResult(resZ, resZ != 0, m.get(resZ));
            } else {
                return new ReportResult(res, res != 0, m.get(res));
            }

        } else if (res == 75) { //Буффер переполнен
            // When memory is full and control allows it, the stored reports are printed and the
            // shift is then stored again. Only the second putReportToMemory result decides
            // success.
            log.info("Буффер Z-отчетов переполнен");

            // Настройка определяет, печатать ли Z-отчеты при переполненном буфере
            if (control.isPrintZreportWhileBufferIsFull()) {

                log.info("Настройка позволяет печатать отчеты на бумагу");
                log.info("Снимаю отчеты из памяти");
                int resZ = api.printReportsFromMemory();

                m.addRes(resZ);

                log.info("Ждем статуса 4.0");
                Helper.waitUntil(api, 4, 0);
                log.info("Готово, снимаю Z-отчеты в память");

                resZ = api.putReportToMemory();

                m.addRes(resZ);
                log.info("Ждем статуса 4.0");
                Helper.waitUntil(api, 4, 0);
                log.info("Готово");

                if (resZ == 0) {
                    notifyZReportInfo(zReport);
                }
                return new ReportResult(resZ, resZ != 0, m.get(resZ));
            } else {
                return new ReportResult(res, res != 0, m.get(res));
            }

        } else if (res == 0) {
            // After a successful store the device clock is compared with local time. A difference
            // over 5 minutes (300000 ms) sets time, date and date confirmation: 6 minutes apart
            // triggers it, 4 minutes does not.
            log.info("Ожидаем статуса 4.0");
            Helper.waitUntil(api, 4, 0);

            Date date = new Date();

            log.info("Локальное время: " + date);

            Result<LongStatus> ls = api.getLongStatus();
            if (ls.isOk()) {
                log.info("Время ккм: " + ls.getData().getDate());

                if (Math.abs(ls.getData().getDate().getTime() - date.getTime()) > 5 * 60 * 1000) {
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

            notifyZReportInfo(zReport);
            return new ReportResult(res, res != 0, m.get(res));
        } else {
            // Any other code is returned as it is, with no recovery step.
            log.info("Не могу обработать ошибку");
            return new ReportResult(res, res != 0, m.get(res));
        }
    }

    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        // shortReport true sends 0 and false sends 1; the password string is passed to api as
        // given.
        int res = api.fpReportByDateRange(start, finish, shortReport ? 0 : 1, password);

        return new ReportResult(res, res != 0, m.get(res));
    }

    @Override
    public void print(CustomData customData, RenderData renderData) throws IOException {
        String[] res = RenderManager.renderingCustomData(DeviceType.ShtrihPrinter, customData, renderData);
        if (res != null && res.length > 0) {
            shtrihPrinter.print(res[0]);

            shtrihPrinter.scroll(4 + scroll);

            shtrihPrinter.fullCut();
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
            log.info("Время ккм: " + ls.getData().getDate());

            if (Math.abs(ls.getData().getDate().getTime() - date.getTime()) > 3 * 60 * 1000) {
                log.info("Время отличается более чем на 3 минуты.");

                //Отстающее время ФР исправляется при закрытии смены
                if (date.getTime() - ls.getData().getDate().getTime() > 0) {
                    log.info("Время ФР отстает. Сменим при закрытии смены");
                }
                //При разнице во времени больше 2х часов терминал не блокируем
                else if (date.getTime() - ls.getData().getDate().getTime() < -2 * 60 * 60 * 1000) {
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
        log.info("Корректировка времени. Закрываем смену");
        ZReportInfo zReport = api.readZReportInfo();
        int res = api.putReportToMemory();

        m.addRes(res);

        if (res == 55) { //Отчеты в память не поддерживаются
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
        } else if (res == 75) { //Буффер переполнен
            log.info("Буффер Z-отчетов переполнен");

            // Настройка определяет, печатать ли Z-отчеты при переполненном буфере
            if (control.isPrintZreportWhileBufferIsFull()) {
                log.info("Настройка позволяет печатать отчеты на бумагу");
                log.info("Снимаю отчеты из памяти");
                int resZ = api.printReportsFromMemory();

                m.addRes(resZ);

                log.info("Ждем статуса 4.0");
                Helper.waitUntil(api, 4, 0);
                log.info("Готово, снимаю Z-отчеты в память");

                resZ = api.putReportToMemory();

                m.addRes(resZ);
                log.info("Ждем статуса 4.0");
                Helper.waitUntil(api, 4, 0);
                log.info("Готово");

                if (resZ == 0) {
                    notifyZReportInfo(zReport);
                    correctFrTime();
                }
            }
        } else if (res == 0) {
            log.info("Ожидаем статуса 4.0");
            Helper.waitUntil(api, 4, 0);
            notifyZReportInfo(zReport);
            correctFrTime();
        }
    }

    /**
     * Sets the device clock to local time when they differ by more than 3 minutes. A failed status
     * request only logs.
     */
    private void correctFrTime() throws IOException, InterruptedException {
        Date date = new Date();

        log.info("Локальное время: " + date);

        Result<LongStatus> ls = api.getLongStatus();
        if (ls.isOk()) {
            log.info("Время ккм: " + ls.getData().getDate());

            // When the FR clock is ahead by d ms, waiting d + 10 s puts local time at least 10 s
            // past the FR reading taken above, so the clock set next is not earlier than that
            // reading. Example: 4 min ahead gives 240000 + 10000 = 250000 ms. No wait runs when
            // the FR clock is behind.
            long sleepTime = Math.abs(ls.getData().getDate().getTime() - date.getTime());
            if (sleepTime > 3 * 60 * 1000) {
                log.info("Время отличается более чем на 3 минуты. Устанавливаю дату ФР");
                // Ждем разницу во времени плюс 10 секунд
                if (ls.getData().getDate().getTime() > date.getTime()) {
                    Thread.sleep(sleepTime + 10 * 1000);
                }
                // Local time is read again after any wait, so the value sent is the current one.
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
