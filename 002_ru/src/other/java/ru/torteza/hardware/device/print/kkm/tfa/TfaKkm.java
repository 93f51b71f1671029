/*
 * Drives a fiscal cash register over a serial port through TfaApi. It reports device state, opens
 * and closes sessions, prints reports, and turns payment operations into fiscal receipts followed
 * by plain text slips. The constructor builds the api wrapper and the device info. init reads
 * firmware, serial numbers, the registered tax mode and the payment agent flag into fields that
 * print and printGroup later check and write into receipts. The receipt paths share openCheck,
 * printText and printTablePart. Device error codes go to processError, which either tries a
 * recovery the caller then retries after, or hands the code to processByType, whose Disable case
 * sets a flag that makes getStatus keep reporting an error.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KKMUtil;
import ru.torteza.hardware.device.print.kkm.KkmOnline;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.CheckResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.FSState;
import ru.torteza.hardware.device.print.kkm.tfa.answer.FSValidity;
import ru.torteza.hardware.device.print.kkm.tfa.answer.RegistrationParams;
import ru.torteza.hardware.device.print.kkm.tfa.answer.SessionResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaReportResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaState;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TlvReqAnswer;
import ru.torteza.hardware.device.print.kkm.tfa.msg.ErrorHandler;
import ru.torteza.hardware.device.print.kkm.tfa.msg.TfaResultException;
import ru.torteza.hardware.device.print.kkm.tfa.msg.m;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.fiscal.TaxParams;
import ru.torteza.reference.point.Dealer;
import ru.torteza.system.util.ThreadUtil;

/**
 * Register driver whose fiscal calls all go through one TfaApi on the serial port passed in. The
 * fields below carry state between calls: tax settings read by init, the last status seen by
 * getStatus, and the error flags.
 */
public class TfaKkm extends BaseKkm implements KkmOnline {

    /**
     * Tax rate id passed to every goods line. The constructor sets it from configuration, and
     * print and printGroup overwrite it with getNds before each receipt.
     */
    private int nds;
    private TfaApi api;
    private Logger log;
    private DeviceInfo deviceInfo;
    /**
     * Last status returned by getStatus. It is kept only so a status is logged when it differs
     * from the previous one.
     */
    private PrinterStatus lastStatus;
    private ResourceBundle bundle;
    /**
     * Extra line feeds added to every scroll before a cut, and fed on their own after the first
     * text of a receipt. It stays 0 unless the options give a positive value.
     */
    private int scroll;
    /**
     * Last raw device state. A new state is logged, and seeing one clears globalError.
     */
    private TfaState lastState;
    /**
     * When true, getStatus reports an error whatever the device says. getStatus resets it to false
     * whenever the device state changes.
     */
    private boolean globalError;


    /**
     * Sticky error set by init when the last fiscal document is over 30 days old, and by
     * processByType for Disable-type errors. Nothing in this class sets it back to false, so
     * getStatus reports an error from then on.
     */
    private boolean forceError = false;
    /**
     * Tax mode code from the registration parameters, filled by init. It is 0 until init reads it
     * successfully, and print refuses to run unless TfaU.isTaxModeCorrect accepts it.
     */
    private int taxMode;
    /**
     * Payment agent flag from the registration parameters, filled by init. When it is non-zero,
     * agent data is added to every fiscal receipt.
     */
    private int paMode;


    /**
     * super is called first, so the null checks below run only after the base class has received
     * the port and options. A null port or null options then fails here with
     * IllegalArgumentException.
     */
    public TfaKkm(SerialPort port, KkmOptions options) {
        super(DeviceType.TfaKkm, port, options);
        //Валидация
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        if (options == null)
            throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
        // The only channel to the device. open, close, isOpen and every fiscal call use this one
        // instance.
        api = new TfaApi(port);
        deviceInfo = new DeviceInfo(DeviceType.TfaKkm);
        deviceInfo.setPort(port.getName());
        deviceInfo.setVendor("TDKasbi");
        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");

        log = Logger.getLogger("print");
        // A null or non-positive scroll option leaves scroll at 0, so every cut feeds the base 4
        // lines.
        if (options.getScroll() != null && options.getScroll() > 0) {
            scroll = options.getScroll();
        }

        // Starting VAT id from the key kkm.nds.id, default 6. It applies only until print or
        // printGroup recomputes it through getNds.
        nds = AppDefaults.getInstance().getIntegerValue("kkm.nds.id",6);
        log.info("VAT id: " + nds);
    }

    /**
     * Settlement status report in two steps: start the report, then generate it. Each result code
     * is passed to m before the next step. The document number, fiscal flag and
     * unconfirmed-document data from the answer are only logged. Success returns code 0 with the
     * message for 0.
     */
    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Снятие отчета о состоянии расчетов");
        try {
            int res = -1;
            TfaResult<TfaReportResult> tr;
            log.info("Начинаю формирование отчета");
            res = api.startSettlementStatusReport();
            m.addResEx(res);
            log.info("Формирую отчет");
            tr = api.generateSettlementStatusReport();
            m.addResEx(tr.getErrorCode());
            log.info("Номер ФД: " + tr.getResult().getNumberFD());
            log.info("Фискальный признак: " + tr.getResult().getFiscalFlag());
            log.info("Количество неподтверждённых документов: " + tr.getResult().getUnconfirmedDocCount());
            log.info("Дата первого неподтверждённого документа: " + tr.getResult().getFirstUnconfirmedDocDate());
            return new ReportResult(0, false, m.getMessage(0));
        } catch (TfaResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }

    }

    /**
     * Z report that is printed: closes the session with needPrinting set to true.
     */
    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Закрытие смены с печатью отчета");
        return closeZreport(true);
    }

    /**
     * Reports from memory are not supported. The method always returns code -1 with the error flag
     * set, without talking to the device.
     */
    @Override
    public ReportResult formReportZMem() throws IOException {
        return new ReportResult(-1, true, "Данная ККТ не поддерживает снятие Z-отчетов из памяти");
    }

    /**
     * Closes the session with needPrinting set to false. Printing the report is the only
     * difference from formReportZ.
     */
    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Закрытие смены без печати отчета");
        return closeZreport(false);
    }

    /**
     * Shared session close. needPrinting is passed only to startCloseSession, and closeSession
     * then completes the close. The closed session number, document number and fiscal flag are
     * logged. A TfaResultException is turned into a failed result as in formReportX.
     */
    private ReportResult closeZreport(boolean needPrinting) throws IOException {
        try {
            int res = -1;
            TfaResult<SessionResult> tr;
            log.info("Начинаю формирование отчета");
            res = api.startCloseSession(needPrinting);
            m.addResEx(res);
            log.info("Формирую отчет");
            tr = api.closeSession();
            m.addResEx(tr.getErrorCode());
            log.info("Номер закрытой смены: " + tr.getResult().getNumber());
            log.info("Номер ФД: " + tr.getResult().getNumberFD());
            log.info("Фискальный признак: " + tr.getResult().getFiscalFlag());
            return new ReportResult(0, false, m.getMessage(0));
        } catch (TfaResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Date range reports are not supported. The method returns code -1 with the error flag set,
     * whatever the arguments.
     */
    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport,
                                            String password) throws IOException {
        return new ReportResult(-1, true, "Данная ККТ не поддерживает формирование отчётов по диапазону дат");
    }

    @Override
    public void setDefaultValues() throws IOException {
        log.info("Настройки 'по-умолчанию' отсуствуют");

    }

    /**
     * Returns true only when the register clock is ahead of the computer by more than 3 minutes
     * and by at most 2 hours. Worked cases: ahead by 5 min gives a difference of -300000 ms, which
     * has a magnitude over 180000 and is at least -7200000, so the result is true. Ahead by 3 h
     * gives -10800000, which is logged and gives false. Behind by 5 min gives a positive
     * difference and false. A failed date read also gives false.
     */
    @Override
    public boolean isNeedCorrectTime() throws IOException {
        Date now = new Date();
        Date fr = null;
        TfaResult<Date> date = api.getDate();
        if (date.getErrorCode() == 0) {
            fr = date.getResult();
            log.info("Время компьютера: " + now + ", время ККТ: " + fr);
            // 1000 * 60 * 3 = 180000 ms. A difference of exactly 3 minutes does not count.
            if (Math.abs(now.getTime() - fr.getTime()) > 1000 * 60 * 3) {
                log.info("Время отличается более чем на 3 минуты.");
                // A positive difference means the register clock is behind. It is only logged
                // here, because correctTime deals with it when the session is closed.
                if (now.getTime() - fr.getTime() > 0) {
                    log.info("Время ККТ отстает. Сменим при закрытии смены");
                } else {
                    // -2 * 1000 * 60 * 60 = -7200000 ms, so a register clock up to 2 hours ahead
                    // returns true and one further ahead is only logged.
                    if (now.getTime() - fr.getTime() >= -2 * 1000 * 60 * 60) {
                        return true;
                    } else {
                        log.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
                    }
                }
            }
        } else {
            log.info("Ошибка при получении даты от ККТ: " + m.getMessage(date.getErrorCode()));
        }
        return false;
    }

    /**
     * Each result code is passed to m. An error in the close or the date read leaves the clock
     * untouched, and a date read that fails is skipped without any further log line.
     */
    @Override
    public void correctTime() throws IOException, InterruptedException {
        long sleepTime;
        log.info("Корректировка времени. Закрываем смену");
        // The session is closed before the clock is read. The date is checked and set only
        // when the close returns 0.
        int res = api.startCloseSession(false);
        m.addRes(res);
        if (res == 0) {
            res = api.closeSession().getErrorCode();
            m.addRes(res);
        }
        if (res == 0) {
            log.info("Проверяю время ККТ");
            Date now = new Date();
            TfaResult<Date> r = api.getDate();
            m.addRes(r.getErrorCode());
            if (r.getErrorCode() == 0) {
                Date fr = r.getResult();
                log.info("Время компьютера: " + now + ", время ККТ: " + fr);
                // The difference is taken as an absolute value, so a register clock ahead and a
                // register clock behind are both corrected by the same path.
                sleepTime = Math.abs(now.getTime() - fr.getTime());
                if (sleepTime > 1000 * 60 * 3) {
                    log.info("Время отличается более чем на 3 минуты. Устанавливаю дату и время ККТ");
                    // The wait grows with the difference. For a 5 minute gap it sleeps 300000 +
                    // 10000 = 310000 ms, then writes the computer's current time, not the time
                    // read before the wait.
                    Thread.sleep(sleepTime + 10000);
                    now = new Date();
                    res = api.setDate(now);
                    m.addRes(res);
                    log.info("Дата и время успешно установлены");
                } else {
                    log.info("Коррекция времени не требуется");
                }
            }
        } else {
            log.info("Ошибка при закрытии смены. Не проверяю время ККТ");
        }

    }

    /**
     * Chooses how one operation is printed from its cash sum, its cashless sum, its payment tool
     * and its copy flag. Operations marked not fiscal go to printNotFiscal when that mode is
     * supported, and the tax checks are skipped for them.
     */
    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        // Boolean.TRUE.equals treats a null isNotFiscal as false, so such an operation takes the
        // fiscal path.
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, data);
            return;
        }
        // Runs before anything is sent. A rejected taxMode or paMode, including the 0 left when
        // init could not read registration parameters, throws IOException without calling
        // notifyOperationError.
        if (!TfaU.isTaxModeCorrect(taxMode)) {
            throw new IOException("Указано более одного режима налогооблажения. Печать невозможна. Код налогообложения: " + taxMode);
        }
        if (!TfaU.isPaModeCorrect(paMode)) {
            throw new IOException("Указано более одного признака платежного агента. Печать невозможна. Признак ПА: " + paMode);
        }

        nds = getNds();

        log.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        // Cash actually kept. With payback type 2 the change is taken off, so 1000 paid with 200
        // change leaves 800.
        int sumCash = operation.getSumResult().getCash().getBasicSum();
        if (operation.getPaybackType() == 2) {
            sumCash -= operation.getChange().getSum().getBasicSum();
        }
        int sumCashLess = operation.getSumResult().getCashLess().getBasicSum();
        int paymentTool = operation.getPaymentTool();
        // Only payment tools 2 and 3 allow a cashless fiscal receipt here. Any other tool with a
        // cashless-only sum falls through to plain text.
        boolean isBankCard = (paymentTool == 2 || paymentTool == 3);
        try {
            log.info("Суммы: " + operation.getSumResult());
            // Cash only and not a copy: a fiscal receipt for the cash sum.
            if (sumCash > 0 && sumCashLess == 0 && !operation.isCopy()) {
                printComplex(operation, data, false);
            } else if (sumCash == 0 && sumCashLess > 0 && !operation.isCopy() && isBankCard) {
                printComplex(operation, data, true);
            } else if (sumCash > 0 && sumCashLess != 0 && !operation.isCopy()) {
                printCashOnly(operation, data);
            } else {
                log.info("Нет наличности. Печатаю обычный документ");
                log.info("Печатаю текст: " + data.getRenderName());
                String[] str = RenderManager.renderingOperation(DeviceType.TfaPrinter, operation, data);
                log.info(Arrays.toString(str));
                if (str != null) {
                    for (int i = 0; i < str.length; i++) {
                        printText(str[i]);
                        api.scroll(4 + scroll);
                        api.cut();
                        ThreadUtil.sleep(i == str.length - 1 ? 0L : 2000L);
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
     * Group version of print with the same not-fiscal routing and tax checks, but a simpler choice
     * of path. It has no cash-only split, and the cashless test uses isEmpty instead of comparing
     * sums.
     */
    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, data);
            return;
        }
        if (!TfaU.isTaxModeCorrect(taxMode)) {
            throw new IOException("Указано более одного режима налогооблажения. Печать невозможна. Код: " + taxMode);
        }
        if (!TfaU.isPaModeCorrect(paMode)) {
            throw new IOException("Указано более одного признака платежного агента. Печать невозможна. Признак ПА: " + paMode);
        }

        nds = getNds();

        log.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        int sumCash = operation.getSumResult().getCash().getBasicSum();
        if (operation.getPaybackType() == 2) {
            sumCash -= operation.getChange().getSum().getBasicSum();
        }
        int paymentTool = operation.getPaymentTool();
        boolean isBankCard = (paymentTool == 2 || paymentTool == 3);
        try {
            log.info("Суммы: " + operation.getSumResult());
            // Any positive cash sum gives a cash fiscal receipt, even when a cashless sum is
            // present as well.
            if (sumCash > 0) {
                printComplex(operation, data, false);
            } else if (!operation.getSumResult().getCashLess().isEmpty() && isBankCard) {
                printComplex(operation, data, true);
            } else {
                log.info("Нет наличности. Печатаю обычный документ");
                log.info("Печатаю текст: " + data.getRenderName());
                String[] str = RenderManager.renderingOperation(DeviceType.TfaPrinter, operation, data);
                log.info(Arrays.toString(str));
                if (str != null) {
                    for (int i = 0; i < str.length; i++) {
                        printText(str[i]);
                        api.scroll(4 + scroll);
                        api.cut();
                        ThreadUtil.sleep(i == str.length - 1 ? 0L : 2000L);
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
     * Each rendered collection string is printed as its own slip, fed 4 + scroll lines and cut.
     * Blank or null strings are skipped. Device result codes are not checked here.
     */
    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: " + moneyCollection);
        log.info("Посылаю на печать");
        String[] res = RenderManager.renderingMoneyCollection(DeviceType.TfaKkm, moneyCollection, renderData);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                // The 3 second pause comes before every string except the first, so it happens
                // even when the string that follows turns out blank and is skipped.
                if (i != 0) {
                    ThreadUtil.sleep(3000L);
                }
                String str = res[i];
                // Skipping blank strings avoids feeding and cutting an empty slip.
                if (str != null && !str.trim().isEmpty()) {
                    printText(str);
                    log.info("Прокручиваю строк: " + (4 + scroll));
                    api.scroll(4 + scroll);
                    log.info("Отрезаю");
                    api.cut();
                }
            }
        }
        log.info("Печать завершена");
    }

    /**
     * Only the first rendered string is printed. Any further strings are ignored, and an empty or
     * blank first string is just logged as an error.
     */
    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {
        String[] str = RenderManager.renderingCustomData(DeviceType.TfaKkm, data, renderData);
        log.info("Печатаю текст:");
        // str[0] is not checked for null. A non-empty array whose first element is null would
        // throw NullPointerException here.
        if (str != null && str.length > 0 && !str[0].trim().isEmpty()) {
            printText(str[0].trim());
            log.info("Прокручиваю строк: " + scroll);
            api.scroll(4 + scroll);
            log.info("Отрезаю");
            m.addRes(api.cut());
        } else {
            log.error("Нечего печатать");
        }
    }

    /**
     * Builds a fresh PrinterStatus from the device state. If the state request fails, the status
     * keeps its default values apart from the global error override below.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus ps = new PrinterStatus();
        TfaResult<TfaState> status = api.getStatus();
        if (status.getErrorCode() == 0) {
            TfaState state = status.getResult();
            state.getPrinterStatus();
            ps.setOnline(state.isPrinterConnected());
            // forceError is ORed in, so a Disable-type error or a stale last document keeps the
            // terminal in error even while the device reports no error.
            ps.setError(state.isPrinterError() || forceError);
            ps.setPaperEnd(state.isPaperEnd());
            // State changes are detected with equals on TfaState. Only a change is logged, stored
            // and allowed to clear globalError.
            if (lastState == null || !lastState.equals(state)) {
                log.info("State: " + state);
                lastState = state;
                // Only globalError is cleared here. forceError is kept, so that override stays in
                // force.
                globalError = false;

                if ((state.isCriticalError())) {
                    log.info("Блокировка при критической ошибке ККТ");
                }
            }
        } else {
            log.error("Ошбика при получении статуса принтера: " + m.getMessage(status.getErrorCode()));
        }
        // globalError overrides the error flag even when the state request failed and the other
        // fields hold their defaults.
        if (globalError) {
            ps.setError(globalError);
        }
        // Only a change from the last returned status is logged, to keep repeated polls out of the
        // log.
        if (!ps.equals(lastStatus)) {
            log.info("Получен новый статус: " + ps);
            lastStatus = ps;
        }
        return ps;
    }

    /**
     * Not read from the device: it returns a random value from 0 to 15999, so two calls may repeat
     * a number.
     */
    @Override
    public short nextCheckNumber() {
        Random rnd = new Random();
        return (short) rnd.nextInt(16000);
    }

    @Override
    public PrinterType getType() {
        return PrinterType.KkmOnline;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    /**
     * Each query is checked on its own, so one failing request is logged and the rest still run.
     * Values that could not be read stay "-" or empty in deviceInfo. init also fills taxMode and
     * paMode, and can set forceError.
     */
    @Override
    public void init() throws IOException {
        log.info("-----------------------------------------------------------");
        log.info("Порт: " + api.getPort());
        log.info("-----------------------------------------------------------");
        String softVerKKT = "-";
        TfaResult<String> strRes = api.getSoftwareVersion();
        if (strRes.getErrorCode() == 0) {
            softVerKKT = strRes.getResult();
            log.info("Версия ПО: " + softVerKKT);
        } else {
            log.error("Ошибка при получении версии ПО ККТ: " + m.getMessage(strRes.getErrorCode()));
        }

        String serial = "";
        TfaResult<TfaState> stRes = api.getStatus();
        if (stRes.getErrorCode() == 0) {
            TfaState st = stRes.getResult();
            serial = st.getFactoryNamber();
            log.info("Заводской номер ККТ: " + serial);
            log.info("Время ККТ: " + st.getDate());
            log.info("Наличие критических ошибок ККТ: " + st.isCriticalError());
            // A printer status of 0 is logged as OK. Any other value is logged with its raw code.
            if (st.getPrinterStatus() == 0) {
                log.info("Статус ПУ: OK");
            } else {
                log.info("Статус ПУ: ERROR (" + st.getPrinterStatus() + ")");
            }
        } else {
            log.error("Ошибка при получении статуса ККТ: " + m.getMessage(stRes.getErrorCode()));
        }

        strRes = api.getModel();
        if (strRes.getErrorCode() == 0) {
            log.info("Модель: " + strRes.getResult());
        } else {
            log.error("Ошибка при получении модели ККТ: " + m.getMessage(strRes.getErrorCode()));
        }

        log.info("-----------------------------------------------------------");
        String softVerFS = "-";
        strRes = api.getFSSoftwareVersion();
        if (strRes.getErrorCode() == 0) {
            softVerFS = strRes.getResult();
            log.info("Версия ПО ФН: " + softVerFS);
        } else {
            log.error("Ошибка при получении версии ПО ФН: " + m.getMessage(strRes.getErrorCode()));
        }
        strRes = api.getFSFactoryNamber();
        if (strRes.getErrorCode() == 0) {
            log.info("Заводской номер ФН: " + strRes.getResult());
        } else {
            log.error("Ошибка при получении заводского номер ФН: " + m.getMessage(strRes.getErrorCode()));
        }
        TfaResult<FSValidity> valRes = api.getFSValidity();
        if (valRes.getErrorCode() == 0) {
            FSValidity fsv = valRes.getResult();
            log.info("Срок действия ФН: " + fsv.getValidity());
            log.info("Доступно перерегистраций: " + fsv.getAvaliableReregistration());
            log.info("Проведено перерегистраций: " + fsv.getCarriedOutReregistration());
        } else {
            log.error("Ошибка при получении срока действия ФН: " + m.getMessage(valRes.getErrorCode()));
        }
        // Updated even when the queries failed, so a failed status read leaves an empty serial and
        // a failed firmware read leaves "-".
        deviceInfo.setSerial(serial);
        deviceInfo.setFirmware("ККТ: " + softVerKKT);
        deviceInfo.setFirmware1("ФН: " + softVerFS);


        // If this request fails, taxMode and paMode keep their earlier values (0 on first use),
        // and print will depend on what TfaU accepts for those values.
        TfaResult<RegistrationParams> regRes = api.getRegistrationParams();
        if (regRes.getErrorCode() == 0) {
            taxMode = regRes.getResult().getTaxMode();
            log.info("Код режима налогообложения: " + taxMode);
            paMode = regRes.getResult().getPaymentAgentMode();
            log.info("Признак платежного агента: " + paMode);
        }

        TfaResult<FSState> fsState = api.getFSState();
        if (fsState.getErrorCode() == 0) {
            Date lastDocDate = fsState.getResult().getLastDocDate();
            // A last document more than 30 days old raises a problem notice and sets forceError,
            // so getStatus reports an error from then on. For example, a document sent 31 days ago
            // gives a date that is before now once 30 days are added.
            if (DateUtils.addDays(lastDocDate, 30).before(new Date())) {
                String mess = "Последний фискальный документ был отправлено более 30 дней назад.";
                log.error(mess);
                ProblemNotifier.notifyProblem(mess);
                forceError = true;
            }
        } else {
            log.error("Ошибка при получении даты последнего отправленного ФД: " + m.getMessage(fsState.getErrorCode()));
        }
        log.info("-----------------------------------------------------------");
        log.info("Завершили процедуру инициализации");
    }

    @Override
    public void close() {
        api.close();
    }

    /**
     * Reports the port state directly rather than asking the device.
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
     * Tries to recover from a device error code and returns the code of the recovery. Callers
     * retry their command only on 0. Codes without a case fall to processByType and return -1,
     * which stops any retry.
     */
    private int processError(int error) throws IOException {
        log.info("Пытаюсь устранить ошибку: " + error);
        int res = -1;
        switch (error) {
            // Closes the session without printing. The start result is only passed to m, and the
            // outcome comes from closeSession alone.
            case 22:
                m.addRes(api.startCloseSession(false));
                res = api.closeSession().getErrorCode();
                m.addRes(res);
                return res;
            // Codes 1 and 2 share one recovery based on the FS state: open a session if none is
            // open, or else cancel an unfinished document.
            case 1:
            case 2:
                TfaResult<FSState> r = api.getFSState();
                log.info("state: " + r.getResult());
                res = r.getErrorCode();
                m.addRes(res);
                if (res == 0) {
                    FSState st = r.getResult();
                    // Opens the session without printing. The second step runs only if the first
                    // returned 0.
                    if (!st.isOpenSession()) {
                        res = api.startOpenSession(false);
                        m.addRes(res);
                        if (res == 0) {
                            res = api.openSession().getErrorCode();
                            m.addRes(res);
                        }
                    } else if (st.getCurrentDoc() != 0) {
                        res = api.cancelCurrentFD();
                        m.addRes(res);
                    }
                }
                return res;
            // Sets the register clock to the computer's time. This result is not passed to m.
            case 49:
                Date now = new Date();
                res = api.setDate(now);
                return res;
            // processByType only logs, notifies or disables. res stays -1, so the failed command
            // is not retried.
            default:
                processByType(error);
        }
        return res;
    }


    /**
     * Looks up how ErrorHandler classes the code and acts on it. A null handle type does nothing
     * at all, not even logging.
     */
    private void processByType(int error) {
        ErrorHandler.HandleType handleType = ErrorHandler.getHandleType(error);
        final String message = String.format("Ошибка ККМ %d: %s", error, m.getMessage(error));
        if (null != handleType) {
            switch (handleType) {
                case Log:
                    log.error(message);
                    break;
                case Notify:
                    log.error(message);
                    ProblemNotifier.notifyProblem(message);
                    break;
                // Disable also sets forceError, which getStatus reports as an error from then on.
                case Disable:
                    log.error(message);
                    ProblemNotifier.notifyProblem(message);
                    forceError = true;
                    break;
            }
        }
    }

    /**
     * Reports the device error against the operation and then always throws. This aborts
     * printComplex or printCashOnly at the current step, and the catch in print or printGroup only
     * logs it.
     */
    private void notifyError(Operation op, String procedure, int result) throws Exception {
        notifyOperationError(op, procedure, m.getMessage(result));
        throw new Exception("Can't print document,proc=" + procedure + ",res=" + result);
    }

    /**
     * Up to 3 attempts. It returns on success, or as soon as processError cannot recover. When
     * every recovery returns 0 and every open still fails, the third failing code is returned.
     */
    private int openCheck() throws IOException {
        int res = 0;
        for (int i = 0; i < 3; i++) {
            log.info("Открываю чек");
            res = api.openCheck();
            m.addRes(res);
            // processError runs only for a non-zero res, because || stops at the first true
            // operand.
            if (res == 0 || processError(res) != 0) {
                return res;
            }
        }
        return res;
    }

    /**
     * Returns 0 for null or blank text, otherwise the result of the last step. A failure stops the
     * rest of the text.
     */
    private int printText(String text) throws IOException {
        int res = 0;
        if (text != null && !text.trim().isEmpty()) {
            // Each <br> starts a new line. "<br>a" gives an empty segment and then "a", so a blank
            // line is fed before the text. Trailing empty segments are dropped by split.
            String str1[] = text.trim().split("<br>");
            for (String string : str1) {
                if (!string.isEmpty()) {
                    res = api.printText(0, 0, string);
                } else {
                    res = api.scroll(1);
                }
                m.addRes(res);
                // On failure, processError is tried once. If it returns 0 the same segment is sent
                // once more, and a second failure ends printing with that code.
                if (res != 0) {
                    if (processError(res) == 0) {
                        if (!string.isEmpty()) {
                            res = api.printText(0, 0, string);
                        } else {
                            res = api.scroll(1);
                        }
                        m.addRes(res);
                        if (res != 0) {
                            return res;
                        }
                    } else {
                        return res;
                    }
                }
            }
        }
        return res;
    }

    /**
     * @param number - число z-отчетов
     */
    @Override
    public ReportResult printLastZreports(final int number) {
        // Finds the newest Z reports by walking document numbers down from the last one and asking
        // for each document's TLV data. It collects up to number matches, newest first, then
        // prints copies in that order. A number of 0 or less finds none and returns the no-reports
        // message. An IOException gives code -2.
        try {
            log.info("Требуется печать последних " + number + " Z -отчетов");
            log.info("  Запрашиваю статус ФН");
            TfaResult<FSState> fsState = api.getFSState();
            long lastFdNum = fsState.getResult().getLastFDNumber();
            log.info("  Текущий номер документа: " + lastFdNum);
            log.info("  Смена " + (fsState.getResult().isOpenSession() ? "открыта" : "закрыта"));

            List<Long> zreports = new ArrayList<>();
            // Documents whose request fails are skipped. The walk stops at number 1 or once enough
            // reports are found, so it can cost one request for each document in the FS.
            for (long num = lastFdNum; num > 0 && zreports.size() < number; num--) {
                final TfaResult<TlvReqAnswer> doc = api.requestFdTlv(num);
                // A document counts as a Z report only when its type matches FdType.Zreport.
                if (doc.getErrorCode() == 0) {
                    if (doc.getResult().getTypeFd() == FdType.Zreport.getCode()) {
                        zreports.add(num);
                    }
                }
            }

            log.info("  Найдено z-отчетов: " + zreports.size() + " " + zreports.toString());
            // Finding no reports is returned as success (code 0, no error flag), not as a failure.
            if (zreports.isEmpty()) {
                return new ReportResult(0, false, "Нет ни одного z-отчета");
            }

            log.info("  Печатаю копии");
            // Copies are printed one after another. The first non-zero result stops the loop and
            // is returned as an error, even if some copies were already printed.
            Iterator<Long> iterator = zreports.iterator();
            while (iterator.hasNext()) {
                final Long zrep = iterator.next();
                final int res = api.printFD(zrep);
                if (res != 0) {
                    return new ReportResult(res, true, m.getMessage(res));
                }
            }

            return new ReportResult(0, false, m.getMessage(0));
        } catch (IOException ex) {
            return new ReportResult(-2, true, "Ошибка при обмене данными: " + ex.getMessage());
        }
    }

    /**
     * One fiscal receipt in a fixed order: open, header text, goods lines, change line, agent
     * data, payment, close, then the remaining rendered strings as plain slips. Any device error
     * passed to notifyError throws and leaves the later steps undone. isCashless picks the
     * cashless payment and total.
     */
    private void printComplex(Operation operation, RenderData data,
                              boolean isCashless) throws Exception {
        String[] str;
        log.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");
        String mail = operation.geteCheckAddress();
        // The cash sum is worked out here the same way as in print (payback type 2 takes off the
        // change), so the payment entered matches the cash kept.
        int res, sumChange = KKMUtil.getSumChange(operation);
        int sumCash = operation.getSumResult().getCash().getBasicSum();
        if (operation.getPaybackType() == 2) {
            sumCash -= operation.getChange().getSum().getBasicSum();
        }
        int sumCashLess = operation.getSumResult().getCashLess().getBasicSum();
        Dealer dealer = operation.getDealer();
        Dealer provider = operation.getService().getOperator();
        Dealer operator = operation.getService().getProvider();

        // openCheck already ran its retries through processError, so a non-zero res here is final.
        res = openCheck();
        m.addRes(res);

        if (res != 0) {
            notifyError(operation, "openCheck", res);
        }
        str = RenderManager.renderingOperation(DeviceType.TfaKkm, operation, data);
        log.info("Печатаю текст:");
        // The first rendered string is printed inside the open document. The other strings are
        // printed only after the close.
        if (str != null && str.length > 0 && !str[0].trim().isEmpty()) {
            printText(str[0].trim());
        }
        // Scrolls only when a scroll setting exists, with no base 4 lines, because the document is
        // still open.
        if (scroll > 0) {
            log.info("Прокручиваю строк: " + scroll);
            api.scroll(scroll);
        }
        // Goods lines are added without aborting on errors: their result codes are passed to m and
        // not checked here.
        printTablePart(operation, data);
        // A positive change sum becomes its own goods line, using the bundle label "change" and
        // the current nds.
        if (sumChange > 0) {
            log.info("Добавляю товар(услуга): " + bundle.getString("change") + " : " + sumChange);
            res = api.addOperation(bundle.getString("change"), sumChange, 1, nds, 1);
            m.addRes(res);
            if (res != 0) {
                notifyError(operation, "addOperation", res);
            }
        }
        // Agent data is added only for a non-zero paMode, from the dealer and the service's Dealer
        // objects. A null dealer here would throw NullPointerException.
        if (paMode != 0) {
            log.info("Добавляю данные агента");
            res = api.addAgentInfo(paMode,
                    dealer.getSupport(),
                    "Оплата",
                    provider.getSupport(),
                    provider.getName(),
                    provider.getInn(),
                    provider.getAddress(),
                    operator.getSupport()
            );
            m.addRes(res);
            if (res != 0) {
                notifyError(operation, "addPaymentData", res);
            }
        }
        // Cash takes priority. The cashless payment is entered only when there is no cash and the
        // caller asked for cashless.
        if (sumCash > 0) {
            log.info("Вносим наличные деньги: " + sumCash);
            res = api.addPaymentData(taxMode, sumCash, 0, mail);
            m.addRes(res);
            if (res != 0) {
                notifyError(operation, "addPaymentData", res);
            }
        } else if (sumCashLess > 0 && isCashless) {
            log.info("Вносим безналичные деньги: " + sumCashLess);
            res = api.addPaymentData(taxMode, 0, sumCashLess, mail);
            m.addRes(res);
            if (res != 0) {
                notifyError(operation, "addPaymentData", res);
            }
        }
        log.info("Закрываем документ");
        // The total given to the close matches the path: the cashless sum for bank card receipts
        // and the net cash for cash receipts.
        TfaResult<CheckResult> closeCheck = api.closeCheck(1, isCashless ? sumCashLess : sumCash,
                null);
        res = closeCheck.getErrorCode();
        m.addRes(res);
        if (res != 0) {
            notifyError(operation, "addPaymentData", res);
        }
        log.info("Номер чека за смену: " + closeCheck.getResult().getNumber());
        log.info("Номер ФД: " + closeCheck.getResult().getNumberFD());
        log.info("Фискальный признак: " + closeCheck.getResult().getFiscalFlag());

        // Strings after the first are printed as separate plain slips, fed 4 + scroll lines and
        // cut. Blank strings are skipped, and the pause is 2 s except after the last index.
        if (str != null) {
            for (int i = 1; i < str.length; i++) {
                if (!str[i].trim().isEmpty()) {
                    String string = str[i].trim();
                    log.info("Печатаю следующий чек: " + string);
                    printText(string);
                    api.scroll(4 + scroll);
                    api.cut();
                    ThreadUtil.sleep(i == str.length - 1 ? 0L : 2000L);
                }
            }
        }
    }

    /**
     * Fiscal receipt for the cash part of a mixed payment. It always has a single goods line under
     * the service print name, valued at the net cash, and no table part or change line. Any
     * cashless part is left out of the receipt.
     */
    private void printCashOnly(Operation operation, RenderData data) throws Exception {
        String[] str;
        log.info("Сумма наличности и сумма карты сдачи больше нуля. " +
                 "Печатаю фискальный документ только на сумму наличности. Открываю документ");

        String name = operation.getService().getPrintName();
        String mail = operation.geteCheckAddress();
        int res, sumCash = operation.getSumResult().getCash().getBasicSum();
        if (operation.getPaybackType() == 2) {
            sumCash -= operation.getChange().getSum().getBasicSum();
        }
        Dealer dealer = operation.getDealer();
        Dealer provider = operation.getService().getOperator();
        Dealer operator = operation.getService().getProvider();

        res = openCheck();
        m.addRes(res);

        if (res != 0) {
            notifyError(operation, "openCheck", res);
        }
        str = RenderManager.renderingOperation(DeviceType.TfaKkm, operation, data);
        log.info("Печатаю текст:");
        if (str != null && str.length > 0 && !str[0].trim().isEmpty()) {
            printText(str[0].trim());
        }
        if (scroll > 0) {
            log.info("Прокручиваю строк: " + scroll);
            api.scroll(scroll);
        }
        // The goods line carries the net cash, for example 800 when 1000 was paid with 200 change,
        // so the line total and the payment match.
        log.info("Добавляю товар(услуга)");
        res = api.addOperation(name, sumCash, 1, nds, 4);
        m.addRes(res);
        if (res != 0) {
            notifyError(operation, "addOperation", res);
        }
        // Unlike printComplex, the payment here is entered before the agent data.
        log.info("Вносим наличные деньги");
        res = api.addPaymentData(taxMode, sumCash, 0, mail);
        m.addRes(res);
        if (res != 0) {
            notifyError(operation, "addPaymentData", res);
        }
        if (paMode != 0) {
            log.info("Добавляю данные агента");
            res = api.addAgentInfo(paMode,
                    dealer.getSupport(),
                    "Оплата",
                    provider.getSupport(),
                    provider.getName(),
                    provider.getInn(),
                    provider.getAddress(),
                    operator.getSupport()
            );
            m.addRes(res);
            if (res != 0) {
                notifyError(operation, "addPaymentData", res);
            }
        }
        log.info("Закрываем документ");
        // The close total is the same net cash used for the goods line and the payment.
        TfaResult<CheckResult> closeCheck = api.closeCheck(1, sumCash, null);
        res = closeCheck.getErrorCode();
        m.addRes(res);
        if (res != 0) {
            notifyError(operation, "addPaymentData", res);
        }
        log.info("Номер чека за смену: " + closeCheck.getResult().getNumber());
        log.info("Номер ФД: " + closeCheck.getResult().getNumberFD());
        log.info("Фискальный признак: " + closeCheck.getResult().getFiscalFlag());
        if (str != null) {
            for (int i = 1; i < str.length; i++) {
                if (!str[i].trim().isEmpty()) {
                    String string = str[i].trim();
                    log.info("Печатаю следующий чек: " + string);
                    printText(string);
                    api.scroll(4 + scroll);
                    api.cut();
                    ThreadUtil.sleep(i == str.length - 1 ? 0L : 2000L);
                }
            }
        }
    }

    /**
     * Adds the goods lines for printComplex, from the child operations of a group or from the
     * single operation. Result codes are passed to m but never cause an abort.
     */
    private void printTablePart(Operation operation, RenderData data) throws IOException {
        int res, sumOut = operation.getSumResult().getOut().getBasicSum();
        int sumComm = operation.getSumResult().getCommission().getBasicSum();
        String name;
        if (operation instanceof GroupOperation) {
            GroupOperation group = (GroupOperation) operation;
            // A group with no children adds nothing, even if the group's own sums are positive.
            if (group.getChildOperations() == null || group.getChildOperations().isEmpty()) {
                return;
            }
            log.info("Печатаю табличную часть документа");
            // With fiscal departments, each child's outcome and commission become two separate
            // lines.
            if (data.isUseFiscalDepartments()) {
                for (ChildOperation co : group.getChildOperations()) {
                    log.info("Обрабатываю подуслугу: " + co);
                    sumOut = co.getSumOutcome().getBasicSum();
                    sumComm = co.getCommission() != null ? co.getCommission().getBasicSum() : 0;
                    name = co.getService().getPrintName();
                    log.info("Печатаю название сервиса: " + name);
                    if (sumOut > 0) {
                        res = api.addOperation(name, sumOut, 1, nds, 4);
                        m.addRes(res);
                    }
                    if (sumComm > 0) {
                        // Commission lines use rate id 6, the value getNds returns for a dealer
                        // that is not a VAT payer, and not the current nds.
                        res = api.addOperation(bundle.getString("comission"), sumComm, 1, 6, 4);
                        m.addRes(res);
                    }
                }
            } else if (sumOut + sumComm > 0) {
                for (ChildOperation co : group.getChildOperations()) {
                    log.info("Обрабатываю подуслугу: " + co);
                    sumOut = co.getSumOutcome().getBasicSum();
                    sumComm = co.getCommission() != null ? co.getCommission().getBasicSum() : 0;
                    name = co.getService().getPrintName();
                    log.info("Печатаю название сервиса: " + name);
                    if (sumOut > 0) {
                        res = api.addOperation(name, sumOut + sumComm, 1, nds, 4);
                        m.addRes(res);
                    }
                }
            }
        } else {
            name = operation.getService().getPrintName();
            if (data.isUseFiscalDepartments()) {
                if (sumOut > 0) {
                    log.info("Добавляю товар(услуга)");
                    res = api.addOperation(name, sumOut, 1, nds, 4);
                    m.addRes(res);
                }
                if (sumComm > 0) {
                    log.info("Добавляю товар(услуга)");
                    res = api.addOperation(bundle.getString("comission"), sumComm, 1, 6, 4);
                    m.addRes(res);
                }
            } else if (sumOut + sumComm > 0) {
                log.info("Добавляю товар(услуга): " + name + " : " + (sumOut + sumComm));
                res = api.addOperation(name, sumOut + sumComm, 1, nds, 4);
                m.addRes(res);
            }
        }
    }


    /**
     * Picks the VAT id for goods lines. It returns 6 when the dealer is not a VAT payer, otherwise
     * the dealer's tax rate id, and falls back to the configured kkm.nds.id (default 6) when the
     * rate is null or the dealer data cannot be read.
     */
    private int getNds() {
        int paramsNds =  AppDefaults.getInstance().getIntegerValue("kkm.nds.id",6);
        try {
            TaxParams taxParams = ReferenceManager.getInstance().getDealer().getTaxParams();
            // The VAT flag is checked before the rate, so a stored rate id is ignored for a dealer
            // without VAT.
            if (!taxParams.isVat()) {
                return 6; /*БЕЗ НДС*/
            }
            Short nds =  taxParams.getIdTaxRate();
            // A null rate id means no rate was set, and the configured default is used instead.
            return nds == null ? paramsNds : nds;
        } catch (NullPointerException|ReferenceException nullPointerException) {
            return paramsNds;
        }
    }

}
