/*
 * Drives a fiscal cash register over a serial port through a TfaKkmDevice protocol object, mapping
 * the generic AbstractKkmDevice calls onto its commands: shift reports, clock checks, fiscal
 * receipts, plain-text printing, status polling and device identification. printOperation and
 * printGroup choose between printPayment, printCashAndCard and plain text. The fiscal paths run a
 * fixed sequence: openCheck, header text, positions, optional change and agent data, payment,
 * finalisation, then any further rendered receipts. disconnect reads registration data into
 * taxSystemCode and paymentAgentFlag, which the print paths validate before any fiscal document.
 * Device results are int codes where 0 means success, and handleError tries to clear a few known
 * codes so openCheck and printText can retry.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmResultReader;
import ru.torteza.hardware.device.print.kkm.KkmUtils;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.tfa.model.CheckResult;
import ru.torteza.hardware.device.print.kkm.tfa.model.FSState;
import ru.torteza.hardware.device.print.kkm.tfa.model.FSValidity;
import ru.torteza.hardware.device.print.kkm.tfa.model.FdParams;
import ru.torteza.hardware.device.print.kkm.tfa.model.OperationResult2;
import ru.torteza.hardware.device.print.kkm.tfa.model.RegistrationParams;
import ru.torteza.hardware.device.print.kkm.tfa.model.SessionResult;
import ru.torteza.hardware.device.print.kkm.tfa.model.TfaState;
import ru.torteza.hardware.device.print.kkm.tfa.msg.ErrorHandler;
import ru.torteza.hardware.device.print.kkm.tfa.msg.TfaMessages;
import ru.torteza.hardware.device.print.kkm.tfa.msg.TfaResultException;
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
 * Also implements KkmResultReader through readResult, which finds the most recent Z reports stored
 * on the device and prints copies of them.
 */
public final class TfaKkmDevice2 extends AbstractKkmDevice implements KkmResultReader {
    /**
     * Starts from the kkm.nds.id setting, or 6 if that is unset. getVatCode replaces it at the
     * start of every fiscal printOperation or printGroup call, and it is passed as the VAT code of
     * service positions.
     */
    private int vatId; // "Код ставки НДС"
    /**
     * Every device exchange in this class goes through this object, which returns either a numeric
     * code or an OperationResult2 that carries one.
     */
    private TfaKkmDevice protocol;
    private Logger log;
    private DeviceInfo deviceInfo;
    /**
     * Last status built by getRenderer, kept so that a new status is logged only when it differs
     * from the previous one.
     */
    private PrinterStatus lastStatus;
    private ResourceBundle messages;
    /**
     * Extra feed lines taken from the KkmOptions scroll value. They are added to the fixed 4 lines
     * fed after each full receipt and fed alone after a fiscal header.
     */
    private int feedLines;
    /**
     * Last device state seen by getRenderer; compared with TfaState.equals to detect changes.
     */
    private TfaState lastState;
    private boolean criticalNotified;
    /**
     * Set by disconnect when the last fiscal document is more than 30 days old, and by reportError
     * for codes whose handle type is Disable. Nothing in this class clears it, so from then on
     * getRenderer marks every successful poll as an error.
     */
    private boolean disabled = false;
    /**
     * Filled by disconnect from the registration data. Fiscal printing is refused unless
     * TfaCodec.hasSingleBit accepts it, and the value is passed to every payment command.
     */
    private int taxSystemCode; // Код режима налогообложения
    /**
     * Also filled by disconnect and checked with TfaCodec.hasAtMostOneBit before fiscal printing.
     * A non-zero value makes the fiscal paths send agent and provider data with the receipt.
     */
    private int paymentAgentFlag; // Признак платежного агента

    /**
     * The null checks run only after the superclass constructor has already received port and
     * options. They fail before port.getName is reached or a protocol object is created.
     */
    public TfaKkmDevice2(SerialPort port, KkmOptions options) {
        super(DeviceType.TfaKkm, port, options);
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        if (options == null)
            throw new IllegalArgumentException("Нуждаюсь в KkmOptions");
        this.protocol = new TfaKkmDevice(port);
        this.deviceInfo = new DeviceInfo(DeviceType.TfaKkm);
        this.deviceInfo.setPort(port.getName());
        this.deviceInfo.setVendor("TDKasbi");
        this.messages = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        log = Logger.getLogger("print");
        // Only a positive scroll is taken; null, zero or a negative value leave feedLines at 0, so
        // receipts get just the fixed 4-line feed.
        if (options.getScroll() != null && options.getScroll() > 0) {
            feedLines = options.getScroll();
        }
        vatId = AppDefaults.getInstance().getIntegerValue("kkm.nds.id", 6);
        log.info("VAT id: " + vatId);
    }


    /**
     * Sends readCheckCount and then readCashierInfo, and logs the document number, fiscal flag and
     * unconfirmed-document data of the returned report. TfaMessages.checkResult turns a non-zero
     * code into TfaResultException, which stops the sequence and comes back as an error
     * ReportResult carrying the device code rather than being thrown.
     */
    @Override
    public ReportResult openShift() throws IOException {
        log.info("Снятие отчета о состоянии расчетов");
        try {
            log.info("Начинаю формирование отчета");
            TfaMessages.checkResult(protocol.readCheckCount());
            log.info("Формирую отчет");
            OperationResult2<ru.torteza.hardware.device.print.kkm.tfa.model.ReportResult> tr = protocol.readCashierInfo();
            TfaMessages.checkResult(tr.getErrorCode());
            log.info("Номер ФД: " + tr.getResult().getNumberFD());
            log.info("Фискальный признак: " + tr.getResult().getFiscalFlag());
            log.info("Количество неподтверждённых документов: " + tr.getResult().getUnconfirmedDocCount());
            log.info("Дата первого неподтверждённого документа: " + tr.getResult().getFirstUnconfirmedDocDate());
            return new ReportResult(0, false, TfaMessages.getMessage(0));
        } catch (TfaResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }

    /**
     * Runs the shared sequence with printing on; printXReport runs the same sequence with printing
     * off.
     */
    @Override
    public ReportResult closeShift() throws IOException {
        log.info("Закрытие смены с печатью отчета");
        return closeShift(true);
    }

    /**
     * Reports code -1 as unsupported without contacting the device.
     */
    @Override
    public ReportResult cancelCheck() throws IOException {
        return new ReportResult(-1, true, "Данная ККТ не поддерживает снятие Z-отчетов из памяти");
    }

    @Override
    public ReportResult printXReport() throws IOException {
        log.info("Закрытие смены без печати отчета");
        return closeShift(false);
    }

    /**
     * Sends setPrintEnabled(needPrinting) first and readOfdStatus second, then logs the closed
     * shift number, document number and fiscal flag. A non-zero code from either step ends the
     * sequence and is returned in an error ReportResult.
     */
    private ReportResult closeShift(boolean needPrinting) throws IOException {
        try {
            log.info("Начинаю формирование отчета");
            TfaMessages.checkResult(protocol.setPrintEnabled(needPrinting));
            log.info("Формирую отчет");
            OperationResult2<SessionResult> tr = protocol.readOfdStatus();
            TfaMessages.checkResult(tr.getErrorCode());
            log.info("Номер закрытой смены: " + tr.getResult().getNumber());
            log.info("Номер ФД: " + tr.getResult().getNumberFD());
            log.info("Фискальный признак: " + tr.getResult().getFiscalFlag());
            return new ReportResult(0, false, TfaMessages.getMessage(0));
        } catch (TfaResultException ex) {
            return new ReportResult(ex.getErrorCode(), true, ex.getMessage());
        }
    }


    /**
     * Reports code -1 as unsupported and ignores all arguments.
     */
    @Override
    public ReportResult requestReportByDate(Date start, Date finish, boolean shortReport, String password) throws IOException {
        return new ReportResult(-1, true, "Данная ККТ не поддерживает формирование отчётов по диапазону дат");
    }


    /**
     * Sends nothing to the device and only logs.
     */
    @Override
    public void resetDevice() throws IOException {
        log.info("Настройки 'по-умолчанию' отсуствуют");
    }

    /**
     * Проверка расхождения времени компьютера и ККТ
     * @return true, если время ККТ опережает время компьютера более чем на 3 минуты, но не более чем на 2 часа
     * @throws IOException
     */
    @Override
    public boolean isShiftOpen() throws IOException {
        Date now = new Date();
        OperationResult2<Date> date = protocol.readClock();
        // A failed clock read is logged and gives false. Example with a computer time of 12:00: a
        // device at 12:10 gives -10 minutes, which is within the 2-hour limit, so true. A device
        // at 11:50 is behind, so false. A device at 14:30 gives -150 minutes, beyond the limit, so
        // false.
        if (date.getErrorCode() == 0) {
            Date fr = date.getResult();
            log.info("Время компьютера: " + now + ", время ККТ: " + fr);
            if (Math.abs(now.getTime() - fr.getTime()) > 3 * 60 * 1000) {
                log.info("Время отличается более чем на 3 минуты.");
                if ((now.getTime() - fr.getTime()) > 0)
                    log.info("Время ККТ отстает. Сменим при закрытии смены");
                else {
                    if ((now.getTime() - fr.getTime()) >= -120 * 60000) {
                        return true;
                    } else {
                        log.info("Разница во времени больше 2х часов. Не могу блокировать терминал");
                    }
                }
            }

        } else {
            log.info("Ошибка при получении даты от ККТ: " + TfaMessages.getMessage(date.getErrorCode()));
        }
        return false;
    }

    /**
     * Closes the shift without printing, using the same two commands as closeShift(false), and
     * compares the clocks only if both steps return 0. With a gap over 3 minutes it blocks the
     * calling thread for the gap plus 10 seconds and then writes the computer time to the device.
     * For example, a 5-minute gap gives a 310-second sleep. The setClock result is only logged.
     */
    @Override
    public void waitForReady() throws IOException, InterruptedException {
        log.info("Корректировка времени. Закрываем смену");
        int res = protocol.setPrintEnabled(false);
        TfaMessages.logResult(res);
        if (res == 0) {
            TfaMessages.logResult(res = protocol.readOfdStatus().getErrorCode());
        }
        if (res == 0) {
            log.info("Проверяю время ККТ");
            Date now = new Date();
            OperationResult2<Date> r = protocol.readClock();
            TfaMessages.logResult(r.getErrorCode());
            if (r.getErrorCode() == 0) {
                Date fr = r.getResult();
                log.info("Время компьютера: " + now + ", время ККТ: " + fr);
                long sleepTime;
                if ((sleepTime = Math.abs(now.getTime() - fr.getTime())) > 3 * 60 * 1000) {
                    log.info("Время отличается более чем на 3 минуты. Устанавливаю дату и время ККТ");
                    Thread.sleep(sleepTime + 10 * 1000); // выжидаем величину расхождения плюс 10 секунд
                    now = new Date();
                    res = protocol.setClock(now);
                    TfaMessages.logResult(res);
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
     * Non-fiscal services on a connected device go to print and skip all checks. Otherwise the tax
     * code and agent flag are validated first, so a bad registration throws IOException before
     * anything is sent. vatId is then refreshed, and the net sums pick the path described at the
     * branch below.
     */
    @Override
    public void printOperation(Operation operation, RenderData data) throws IOException {
        if (isConnected() && Boolean.TRUE.equals(operation.getService().isNotFiscal())){
            print(operation, data);
            return;
        }
        if (!TfaCodec.hasSingleBit(taxSystemCode)) {
            throw new IOException("Указано более одного режима налогооблажения. Печать невозможна. Код налогообложения: " + taxSystemCode);
        }
        if (!TfaCodec.hasAtMostOneBit(paymentAgentFlag)) {
            throw new IOException("Указано более одного признака платежного агента. Печать невозможна. Признак ПА: " + paymentAgentFlag);
        }
        vatId = getVatCode();
        log.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        // Cash is taken net of change when paybackType is 2. For example, cash 50000 with change
        // 7000 gives 43000.
        int sumCash = operation.getSumResult().getCash().getBasicSum();
        if (operation.getPaybackType() == 2) {
            sumCash = sumCash - operation.getChange().getSum().getBasicSum();
        }
        int sumCashLess = operation.getSumResult().getCashLess().getBasicSum();
        int paymentTool = operation.getPaymentTool();
        // Only payment tools 2 and 3 count as bank card. A cashless-only payment made with any
        // other tool falls through to plain-text printing.
        boolean isBankCard = (paymentTool == 2 || paymentTool == 3);

        try {
            log.info("Суммы: " + operation.getSumResult());
            // Cash only goes to printPayment as cash, and bank-card cashless only goes to
            // printPayment as cashless. Cash plus any non-zero cashless goes to printCashAndCard.
            // Copies, zero sums and other cases print rendered text with no fiscal document.
            if (sumCash > 0 && sumCashLess == 0 && !operation.isCopy()) {
                printPayment(operation, data, false);
            } else if (sumCash == 0 && sumCashLess > 0 && !operation.isCopy() && isBankCard) {
                printPayment(operation, data, true);
            } else if (sumCash > 0 && sumCashLess != 0 && !operation.isCopy()) {
                printCashAndCard(operation, data);
            } else { // Не оплата. Нечего отправлять в ФН.
                log.info("Нет наличности. Печатаю обычный документ");
                log.info("Печатаю текст: " + data.getRenderName());
                String[] str = RenderManager.renderingOperation(DeviceType.TfaPrinter, operation, data);
                log.info(Arrays.toString(str));
                // Each rendered string is printed as its own receipt and fed 4 + feedLines lines.
                // There is a 2-second pause between receipts and none after the last one.
                if (str != null) {
                    for (int i = 0; i < str.length; i++) {
                        printText(str[i]);
                        protocol.printLines(4 + feedLines);
                        protocol.getStatusCode();
                        ThreadUtil.sleep( (i == str.length - 1) ? 0 : 2000);
                    }
                }
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        } finally {
            log.info("****** Время печати чека: " + (System.currentTimeMillis()-start) + " ms");
        }
    }

    /**
     * Same gate and validation as printOperation. There is no cash-and-card split here: any
     * positive net cash registers the whole document as a cash payment.
     */
    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {
        if (isConnected() && Boolean.TRUE.equals(operation.getService().isNotFiscal())){
            print((Operation) operation, data);
            return;
        }
        if (!TfaCodec.hasSingleBit(taxSystemCode)) {
            throw new IOException("Указано более одного режима налогооблажения. Печать невозможна. Код: " + taxSystemCode);
        }
        if (!TfaCodec.hasAtMostOneBit(paymentAgentFlag)) {
            throw new IOException("Указано более одного признака платежного агента. Печать невозможна. Признак ПА: " + paymentAgentFlag);
        }
        vatId = getVatCode();
        log.info("Begin------------------------------------------------------");
        long start = System.currentTimeMillis();
        int sumCash = operation.getSumResult().getCash().getBasicSum();
        if (operation.getPaybackType() == 2) {
            sumCash = sumCash - operation.getChange().getSum().getBasicSum();
        }
        int paymentTool = operation.getPaymentTool();
        boolean isBankCard = (paymentTool == 2 || paymentTool == 3);

        try {
            log.info("Суммы: " + operation.getSumResult());
            if (sumCash > 0) { // хотя бы часть регистрируем только как наличные
                printPayment(operation, data, false);
            } else if (!operation.getSumResult().getCashLess().isEmpty() && isBankCard) {
                printPayment(operation, data, true);
            } else { // Не оплата. Нечего отправлять в ФН.
                log.info("Нет наличности. Печатаю обычный документ");
                log.info("Печатаю текст: " + data.getRenderName());
                String[] str = RenderManager.renderingOperation(DeviceType.TfaPrinter, operation, data);
                log.info(Arrays.toString(str));
                if (str != null) {
                    for (int i = 0; i < str.length; i++) {
                        printText(str[i]);
                        protocol.printLines(4 + feedLines);
                        protocol.getStatusCode();
                        ThreadUtil.sleep( (i == str.length - 1) ? 0 : 2000);
                    }
                }
            }
        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        } finally {
            log.info("****** Время печати чека: " + (System.currentTimeMillis()-start) + " ms");
        }
    }

    /**
     * Renders for TfaKkm and prints each non-blank string as its own receipt with a 4 + feedLines
     * feed. The 3-second pause comes before every receipt after the first, even one that is blank
     * and then skipped. A null or empty rendering prints nothing.
     */
    @Override
    public void printMoney(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        log.info("Печать инкассации: " + moneyCollection);
        String[] res;
        log.info("Посылаю на печать");
        if ((res = RenderManager.renderingMoneyCollection(DeviceType.TfaKkm, moneyCollection, renderData)) != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i != 0) ThreadUtil.sleep(3000L);
                final String str;
                if ((str = res[i]) != null && !str.trim().isEmpty()) {

                    printText(str);
                    log.info("Прокручиваю строк: " + (4+feedLines));
                    protocol.printLines(4 + feedLines);
                    log.info("Отрезаю");
                    protocol.getStatusCode();
                }
            }
        }
        log.info("Печать завершена");
    }

    /**
     * Only the first rendered string is printed and any further ones are ignored. A missing or
     * blank first string is logged as an error and nothing is sent.
     */
    @Override
    public void printCustom(CustomData customData, RenderData renderData) throws IOException {
        String[] str = RenderManager.renderingCustomData(DeviceType.TfaKkm, customData, renderData);
        log.info("Печатаю текст:");
        if (str != null && str.length > 0 && !str[0].trim().isEmpty()) {
            printText(str[0].trim());
            log.info("Прокручиваю строк: " + feedLines);
            protocol.printLines(4 + feedLines);
            log.info("Отрезаю");
            TfaMessages.logResult(protocol.getStatusCode());
        } else {
            log.error("Нечего печатать");
        }
    }

    /**
     * Polls the device state on each call. When the read fails the error is logged and the status
     * is returned without any field set from the device, so the disabled flag is not applied
     * either.
     */
    @Override
    public PrinterStatus getRenderer() throws IOException {
        PrinterStatus ps = new PrinterStatus();
        OperationResult2<TfaState> status = protocol.readKkmState();
        if (status.getErrorCode() == 0) {
            TfaState state = status.getResult();
            state.getPrinterStatus();
            ps.setOnline(state.isPrinterNotReady());
            ps.setError(state.isPrinterNotOk() || disabled);
            ps.setPaperEnd(state.isPrinterBusy());
            // On a state change the new state is logged and criticalNotified is reset. A critical
            // error is logged at that point, not on every poll.
            if (lastState == null || !lastState.equals(state)) {
                log.info("State: " + state);
                lastState = state;
                criticalNotified = false;
                if (state.isCriticalError()) {
                    log.info("Блокировка при критической ошибке ККТ");
                }
            }
        } else {
            log.error("Ошбика при получении статуса принтера: " + TfaMessages.getMessage(status.getErrorCode()));
        }
        if (!ps.equals(lastStatus)) {
            log.info("Получен новый статус: " + ps);
            lastStatus = ps;
        }
        return ps;
    }

    @Override
    public short getStatusCode() {
        Random rnd = new Random();
        return (short)rnd.nextInt(16000);
    }

    @Override
    public PrinterType getPrinterType() {
        return PrinterType.KkmOnline;
    }

    /**
     * Only opens the protocol channel. Device identity, registration data and the 30-day document
     * check are read in disconnect.
     */
    @Override
    public void connect() throws IOException {
        protocol.open();
    }

    /**
     * Reads, in this order, the firmware version, the device state (factory number, clock,
     * critical error, print unit status), the model, the FS version label, the FS serial and the
     * FS validity. Each failure is logged and skipped so the later reads still run. The device
     * info is then filled with "-" for an unread firmware label and an empty serial when the state
     * read failed.
     */
    @Override
    public void disconnect() throws IOException {
        log.info("-----------------------------------------------------------");
        log.info("Порт: " + protocol.getPort());
        log.info("-----------------------------------------------------------");
        String softVerKKT = "-";
        OperationResult2<String> strRes = protocol.readFirmwareVersion();
        if (strRes.getErrorCode() == 0) {
            softVerKKT = strRes.getResult();
            log.info("Версия ПО: " + softVerKKT);
        } else {
            log.error("Ошибка при получении версии ПО ККТ: " + TfaMessages.getMessage(strRes.getErrorCode()));
        }
        String serial = "";
        OperationResult2<TfaState> stRes = protocol.readKkmState();
        if (stRes.getErrorCode() == 0) {
            TfaState st = stRes.getResult();
            serial = st.getFactoryNumber();
            log.info("Заводской номер ККТ: " + serial);
            log.info("Время ККТ: " + st.getDate());
            log.info("Наличие критических ошибок ККТ: " + st.isCriticalError());
            if (st.getPrinterStatus() == 0) {
                log.info("Статус ПУ: OK");
            } else {
                log.info("Статус ПУ: ERROR (" + st.getPrinterStatus() + ")");
            }
        } else {
            log.error("Ошибка при получении статуса ККТ: " + TfaMessages.getMessage(stRes.getErrorCode()));
        }
        strRes = protocol.readModelName();
        if (strRes.getErrorCode() == 0) {
            log.info("Модель: " + strRes.getResult());
        } else {
            log.error("Ошибка при получении модели ККТ: " + TfaMessages.getMessage(strRes.getErrorCode()));
        }
        log.info("-----------------------------------------------------------");
        String softVerFS = "-";
        strRes = protocol.readOfdName();
        if (strRes.getErrorCode() == 0) {
            softVerFS = strRes.getResult();
            log.info("Версия ПО ФН: " + softVerFS);
        } else {
            log.error("Ошибка при получении версии ПО ФН: " + TfaMessages.getMessage(strRes.getErrorCode()));
        }
        strRes = protocol.readFnSerial();
        if (strRes.getErrorCode() == 0) {
            log.info("Заводской номер ФН: " + strRes.getResult());
        } else {
            log.error("Ошибка при получении заводского номер ФН: " + TfaMessages.getMessage(strRes.getErrorCode()));
        }
       OperationResult2<FSValidity> valRes = protocol.readFsVersion();
        if (valRes.getErrorCode() == 0) {
            FSValidity fsv = valRes.getResult();
            log.info("Срок действия ФН: " + fsv.getValidity());
            log.info("Доступно перерегистраций: " + fsv.getAvailableReregistration());
            log.info("Проведено перерегистраций: " + fsv.getCarriedOutReregistration());
        } else {
            log.error("Ошибка при получении срока действия ФН: " + TfaMessages.getMessage(valRes.getErrorCode()));
        }
        deviceInfo.setSerial(serial);
        deviceInfo.setFirmware("ККТ: " + softVerKKT);
        deviceInfo.setFirmware1("ФН: " + softVerFS);
        // чтение кода режима налогообложения
        OperationResult2<RegistrationParams> regRes = protocol.readRegistrationInfo();
        if (regRes.getErrorCode() == 0) {
            taxSystemCode = regRes.getResult().getTaxationMode();
            log.info("Код режима налогооблажения: " + taxSystemCode);
            paymentAgentFlag = regRes.getResult().getPaymentAgentMode();
            log.info("Признак платежного агента: " + paymentAgentFlag);
        }
        // Проверка даты последнего фискального документа
        OperationResult2<FSState> fsState = protocol.readFsState();
        if (fsState.getErrorCode() == 0) {
            Date lastDocDate = fsState.getResult().getLastDocDate();
            // The device is disabled when 30 days after the last document is strictly before now.
            // For example, a document 31 days old gives a limit of yesterday, so notifyProblem
            // fires and disabled is set.
            Date monthAfter = DateUtils.addDays(lastDocDate, 30);
            if (monthAfter.before(new Date())) {
                String mess = "Последний фискальный документ был отправлено более 30 дней назад.";
                log.error(mess);
                ProblemNotifier.notifyProblem(mess);
                disabled = true;
            }
        } else {
            log.error("Ошибка при получении даты последнего отправленного ФД: " + TfaMessages.getMessage(fsState.getErrorCode()));
        }
        log.info("-----------------------------------------------------------");
        log.info("Завершили процедуру инициализации");
    }

    /**
     * Closes the protocol channel; isOnline reports false afterwards if the port closes with it.
     */
    @Override
    public void cancel() {
        protocol.close();
    }

    /**
     * Reflects only whether the serial port is open, without any exchange with the device.
     */
    @Override
    public boolean isOnline() {
        return protocol.getPort().isOpen();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns 0 when the code counts as cleared, otherwise a device code or -1. For codes 1 and 2
     * the FS state is read. A closed session gets printShiftReport(false) followed by
     * readCounters, and an open session with a non-zero current document gets getLastError. An
     * open session with no current document keeps the 0 from the state read, so it counts as
     * cleared.
     */
    private int handleError(int error) throws IOException {
        log.info("Пытаюсь устранить ошибку: " + error);
        int res = -1;
        switch (error) {
            case 1:
            case 2:
                OperationResult2<FSState> r = protocol.readFsState();
                log.info("state: " + r.getResult());
                TfaMessages.logResult(res = r.getErrorCode());
                if (res == 0) {
                    FSState st = r.getResult();
                    if (!st.getOpenSession()) {
                        TfaMessages.logResult(res = protocol.printShiftReport(false));
                        if (res == 0) {
                            TfaMessages.logResult(res = protocol.readCounters().getErrorCode());
                        }
                    } else if (st.getCurrentDoc() != 0) {
                        TfaMessages.logResult(res = protocol.getLastError());
                    }
                }
                break;
            // Same pair of commands as closeShift(false), but only the result of the second one
            // decides the outcome.
            case 22:
                TfaMessages.logResult(protocol.setPrintEnabled(false));
                TfaMessages.logResult(res = protocol.readOfdStatus().getErrorCode());
                break;
            // Writes the computer time to the device clock, and the result of that write is
            // returned as is.
            case 49:
                Date now = new Date();
                res = protocol.setClock(now);
                break;
            // Unlisted codes are escalated through reportError and give -1, so openCheck and
            // printText stop retrying.
            default:
                reportError(error);
                break;
        }
        return res;
    }

    /**
     * Escalates by handle type: Log only logs, Notify also alerts via ProblemNotifier, and Disable
     * also sets the disabled flag. A code with no handle type is neither logged nor reported.
     */
    private void reportError(int code) {
        ErrorHandler.HandleType type = ErrorHandler.getHandleType(code);
        String s = String.format("Ошибка ККМ %d: %s", code, TfaMessages.getMessage(code));
        if (type != null) {
            switch (type) {
                case Log:
                    log.error(s);
                    break;
                case Notify:
                    log.error(s);
                    ProblemNotifier.notifyProblem(s);
                    break;
                case Disable:
                    log.error(s);
                    ProblemNotifier.notifyProblem(s);
                    disabled = true;
                    break;
            }
        }
    }

    /**
     * Отправить сообщение об ошибке и выбросить исключение
     * @param op операция которую пытались распечатать
     * @param procedure название процедуры в которой возникаи ошибка (для информации)
     * @param result код ошибки от чекового принтера
     * @throws Exception исключение с причиной ошибки
     */
    private void failOperation(Operation op, String procedure, int result) throws Exception {
        notifyError(op, procedure, TfaMessages.getMessage(result));
        // The plain Exception is caught by the generic catch in printOperation or printGroup, so a
        // failed step ends the document there after the notification.
        throw new Exception("Can't print document,proc=" + procedure + ",res=" + result);
    }

    /**
     * Up to three attempts. It stops at the first attempt that returns 0 or whose code handleError
     * can't resolve, and returns that attempt's device code. A resolved code is retried. After
     * three failures it returns the last code.
     */
    private int openCheck() throws IOException {
        int res = 0;
        for (int i = 0; i < 3; i++) {
            log.info("Открываю чек");
            // Each attempt sends protocol.cancelCheck. For example, code 49 is cleared by
            // handleError setting the clock, and then the attempt is repeated.
            TfaMessages.logResult(res = protocol.cancelCheck());
            if (res == 0 || handleError(res) != 0) return res;
        }
        return res;
    }

    /**
     * Splits the trimmed text on "<br>", sending non-empty parts as text and empty parts as a
     * single blank line. "A<br><br>B" gives text A, one fed line, then text B. A trailing "<br>"
     * feeds nothing because split drops trailing empty strings. Null or blank text sends nothing
     * and returns 0.
     */
    private int printText(String text) throws IOException {
        int res = 0;
        if (text != null && !text.trim().isEmpty()) {
            for (final String s : text.trim().split("<br>")){
                if (!s.isEmpty())
                    res = protocol.printText(0, 0, s);
                else
                    res = protocol.printLines(1);
                TfaMessages.logResult(res);
                // A failing part is retried once, and only if handleError clears its code. An
                // uncleared first failure or a failed retry returns that code and leaves the
                // remaining parts unprinted.
                if (res != 0) {
                    if (handleError(res) != 0) return res;
                    if (!s.isEmpty())
                        res = protocol.printText(0, 0, s);
                    else
                        res = protocol.printLines(1);
                    TfaMessages.logResult(res);
                    if (res != 0) return res;
                }
            }
        }
        return res;
    }

    /**
     * Walks document numbers down from the last one, reading each and collecting Z reports newest
     * first until numReports are found or number 1 has been read. For example, with last number
     * 120, numReports 2 and Z reports at 118 and 95, it reads 120 down to 95. A numReports of 0 or
     * less finds nothing.
     */
    @Override
    public ReportResult readResult(int numReports) {
        try {
            log.info("Требуется печать последних " + numReports + " Z -отчетов");
            log.info("  Запрашиваю статус ФН");
            OperationResult2<FSState> fsState = protocol.readFsState();
            long lastFdNum = fsState.getResult().getLastFDNumber();
            log.info("  Текущий номер документа: " + lastFdNum);
            log.info("  Смена " + (fsState.getResult().getOpenSession()?"открыта":"закрыта"));
            List<Long> zreports = new ArrayList<Long>();
            // Ищем Z отчеты
            for(long num=lastFdNum; num>0 && zreports.size()<numReports; num--){
                OperationResult2<FdParams> doc = protocol.readShiftReport(num);
                if (doc.getErrorCode() == 0){
                    if(doc.getResult().getTypeFd() == FdType.Zreport.getCode())
                        zreports.add(num);
                }
            }
            log.info("  Найдено z-отчетов: " + zreports.size() + " " + zreports.toString());
            if (zreports.isEmpty())
                return new ReportResult(0, false, "Нет ни одного z-отчета");
            log.info("  Печатаю копии");
            for(Long zrep: zreports){
                // Copies are requested in the order found, newest first. The first non-zero code
                // stops the loop, so earlier copies are already printed when the error returns.
                int res = protocol.readOfdCheck(zrep);
                if (res!=0){
                    return new ReportResult(res, true, TfaMessages.getMessage(res));
                }
            }
            return new ReportResult(0, false, TfaMessages.getMessage(0));
        } catch (IOException ex) {
            // Exchange failures during the search or the printing come back as code -2 instead of
            // being thrown.
            return new ReportResult(-2, true, "Ошибка при обмене данными: " + ex.getMessage());
        }
    }

    /**
     *
     * @param isCashless указывает оплачено банковской картой или нет
     */
    private void printPayment(Operation operation, RenderData renderData, boolean isCashless) throws Exception{
        log.info("Сумма наличности больше нуля. Печатаю фискальный документ. Открываю документ");
        int res;
        String mail = operation.geteCheckAddress();
        // The change sum from KkmUtils, when positive, is registered as its own position named
        // from the "change" resource and taxed with vatId.
        int sumChange = KkmUtils.getChangeSum(operation);
        int sumCash = operation.getSumResult().getCash().getBasicSum();
        if (operation.getPaybackType() == 2) {
            sumCash -= operation.getChange().getSum().getBasicSum();
        }
        int sumCashLess = operation.getSumResult().getCashLess().getBasicSum();
        // Добавляем данные агента и поставщика
        Dealer dealer = operation.getDealer();
        Dealer provider = operation.getService().getOperator();
        Dealer operator = operation.getService().getProvider();

        TfaMessages.logResult(res = openCheck());
        if (res != 0) {
            failOperation(operation, "openCheck", res);
        }
        String[] str = RenderManager.renderingOperation(DeviceType.TfaKkm, operation, renderData);
        log.info("Печатаю текст:");
        if (str != null && str.length > 0 && !str[0].trim().isEmpty()) {
            printText(str[0].trim());
        }
        // прокрутим строк, если нужно
        if (feedLines > 0) {
            log.info("Прокручиваю строк: " + feedLines);
            protocol.printLines(feedLines);
        }
        printItems(operation, renderData);

        if (sumChange > 0) {
            log.info("Добавляю товар(услуга): " + messages.getString("change") + " : " + sumChange);
            TfaMessages.logResult(res = protocol.addPosition(messages.getString("change"), sumChange, 1, vatId, 1));
            if (res != 0) {
                failOperation(operation, "addOperation", res);
            }
        }
        // Добавляем данные агента и поставщика
        if (paymentAgentFlag != 0) {
            log.info("Добавляю данные агента");
            TfaMessages.logResult(res = protocol.sendAgentInfo(paymentAgentFlag, dealer.getSupport(), "Оплата", provider.getSupport(), provider.getName(), provider.getInn(), provider.getAddress(), operator.getSupport()));
            if (res != 0) {
                failOperation(operation, "addPaymentData", res);
            }
        }
        // Cash takes precedence: when net cash is positive only cash is passed, even if isCashless
        // is true. The cashless sum is used only with zero cash and isCashless set; with neither,
        // no payment command is sent.
        if (sumCash > 0) {
            log.info("Вносим наличные деньги: " + sumCash);
            TfaMessages.logResult(res = protocol.closeCheck(taxSystemCode, sumCash, 0, mail));
            if (res != 0) {
                failOperation(operation, "addPaymentData", res);
            }
        } else if (sumCashLess > 0 && isCashless) {
            log.info("Вносим безналичные деньги: " + sumCashLess);
            TfaMessages.logResult(res = protocol.closeCheck(taxSystemCode, 0, sumCashLess, mail));
            if (res != 0) {
                failOperation(operation, "addPaymentData", res);
            }       
        }
        log.info("Закрываем документ");
        // Finalises the document with the cashless sum when isCashless is set, otherwise with the
        // net cash. The returned CheckResult supplies the shift receipt number, document number
        // and fiscal flag logged below.
        OperationResult2<CheckResult> closeCheck = protocol.startCheck(1, (isCashless ? sumCashLess : sumCash), null);
        TfaMessages.logResult(res = closeCheck.getErrorCode());
        if (res != 0) {
            failOperation(operation, "addPaymentData", res);
        }
        log.info("Номер чека за смену: " + closeCheck.getResult().getNumber());
        log.info("Номер ФД: " + closeCheck.getResult().getNumberFD());
        log.info("Фискальный признак: " + closeCheck.getResult().getFiscalFlag());
        // Rendered strings after the first are separate non-fiscal receipts, printed only after
        // the fiscal document succeeded, with 2 seconds between them.
        if (str != null) {
            for (int i = 1; i < str.length; i++) {
                if (!str[i].trim().isEmpty()) {
                    final String s = str[i].trim();
                    log.info("Печатаю следующий чек: " + s);
                    printText(s);
                    protocol.printLines(4 + feedLines);
                    protocol.getStatusCode();
                    ThreadUtil.sleep( (i == str.length - 1) ? 0 : 2000);
                }
            }
        }
    }

    /**
     * Registers one position under the service print name for the net cash amount only, and pays
     * it in cash. The cashless part never reaches the device. Unlike printPayment there is no
     * printItems call and no change position, and the payment is sent before the agent data.
     */
    private void printCashAndCard(Operation operation, RenderData renderData) throws Exception {
        log.info("Сумма наличности и сумма карты сдачи больше нуля. Печатаю фискальный документ только на сумму наличности. Открываю документ");
        int res;
        String name = operation.getService().getPrintName();
        String mail = operation.geteCheckAddress();
        int sumCash = operation.getSumResult().getCash().getBasicSum();
        if (operation.getPaybackType() == 2) {
            sumCash = sumCash - operation.getChange().getSum().getBasicSum();
        }

        // Добавляем данные агента и поставщика
        Dealer dealer = operation.getDealer();
        Dealer provider = operation.getService().getOperator();
        Dealer operator = operation.getService().getProvider();

        TfaMessages.logResult(res = openCheck());
        if (res != 0) {
            failOperation(operation, "openCheck", res);
        }
        String[] str = RenderManager.renderingOperation(DeviceType.TfaKkm, operation, renderData);
        log.info("Печатаю текст:");
        if (str != null && str.length > 0 && !str[0].trim().isEmpty()) {
            printText(str[0].trim());
        }
        // прокрутим строк, если нужно
        if (feedLines > 0) {
            log.info("Прокручиваю строк: " + feedLines);
            protocol.printLines(feedLines);
        }
        log.info("Добавляю товар(услуга)");
        TfaMessages.logResult(res = protocol.addPosition(name, sumCash, 1, vatId, 4));
        if (res != 0) {
            failOperation(operation, "addOperation", res);
        }
        log.info("Вносим наличные деньги");
        TfaMessages.logResult(res = protocol.closeCheck(taxSystemCode, sumCash, 0, mail));
        if (res != 0) {
            failOperation(operation, "addPaymentData", res);
        }
        // Добавляем данные агента и поставщика
        if (paymentAgentFlag != 0) {
            log.info("Добавляю данные агента");
            TfaMessages.logResult(res = protocol.sendAgentInfo(paymentAgentFlag, dealer.getSupport(), "Оплата", provider.getSupport(), provider.getName(), provider.getInn(), provider.getAddress(), operator.getSupport()));
            if (res != 0) {
                failOperation(operation, "addPaymentData", res);
            }
        }
        log.info("Закрываем документ");
        OperationResult2<CheckResult> closeCheck = protocol.startCheck(1, sumCash, null);
        TfaMessages.logResult(res = closeCheck.getErrorCode());
        if (res != 0) {
            failOperation(operation, "addPaymentData", res);
        }
        log.info("Номер чека за смену: " + closeCheck.getResult().getNumber());
        log.info("Номер ФД: " + closeCheck.getResult().getNumberFD());
        log.info("Фискальный признак: " + closeCheck.getResult().getFiscalFlag());
        if (str != null) {
            for (int i = 1; i < str.length; i++) {
                if (!str[i].trim().isEmpty()) {
                    final String s = str[i].trim();
                    log.info("Печатаю следующий чек: " + s);
                    printText(s);
                    protocol.printLines(4 + feedLines);
                    protocol.getStatusCode();
                    ThreadUtil.sleep( (i == str.length - 1) ? 0 : 2000);
                }
            }
        }
    }

    /**
     * Adds sale positions to the open document. Each position result is only logged, so a rejected
     * position does not stop the document.
     */
    private void printItems(Operation operation, RenderData renderData) throws IOException {
        int sumOut = operation.getSumResult().getOut().getBasicSum();
        int sumComm = operation.getSumResult().getCommission().getBasicSum();
        if (operation instanceof GroupOperation) {
            GroupOperation group = (GroupOperation)operation;
            if (group.getChildOperations() != null && !group.getChildOperations().isEmpty()) {
                log.info("Печатаю табличную часть документа");
                // With fiscal departments, each child operation gets a position for its outcome
                // and a separate commission position, each only when positive. The commission
                // position uses the "comission" resource name and VAT code 6 instead of vatId.
                if (renderData.isUseFiscalDepartments()) {
                    for (ChildOperation co : group.getChildOperations()) {
                        log.info("Обрабатываю подуслугу: " + co);
                        sumOut = co.getSumOutcome().getBasicSum();
                        sumComm = co.getCommission() != null ? co.getCommission().getBasicSum() : 0;
                        String name = co.getService().getPrintName();
                        log.info("Печатаю название сервиса: " + name);
                        int res;
                        if (sumOut > 0) {
                            TfaMessages.logResult(res = protocol.addPosition(name, sumOut, 1, vatId, 4));
                        }
                        if (sumComm > 0) {
                            TfaMessages.logResult(res = protocol.addPosition(messages.getString("comission"), sumComm, 1, 6, 4));
                        }
                    }
                } else {
                    // Without departments the group totals act as a gate. Each child with a
                    // positive outcome then gets one combined position, e.g. outcome 1000 plus
                    // commission 50 gives 1050. A child with zero outcome adds nothing even if it
                    // has a commission.
                    if (sumOut + sumComm > 0) {
                        for (ChildOperation co : group.getChildOperations()) {
                            log.info("Обрабатываю подуслугу: " + co);
                            sumOut = co.getSumOutcome().getBasicSum();
                            sumComm = co.getCommission() != null ? co.getCommission().getBasicSum() : 0;
                            String name = co.getService().getPrintName();
                            log.info("Печатаю название сервиса: " + name);
                            int res;
                            if (sumOut > 0) {
                                TfaMessages.logResult(res = protocol.addPosition(name, sumOut + sumComm, 1, vatId, 4));
                            }
                        }
                    }
                }
            }
        } else {
            // A single operation follows the same two modes using its own outcome and commission
            // totals.
            String name = operation.getService().getPrintName();
            int res;
            if (renderData.isUseFiscalDepartments()) {
                if (sumOut > 0) {
                    log.info("Добавляю товар(услуга)");
                    TfaMessages.logResult(res = protocol.addPosition(name, sumOut, 1, vatId, 4));
                }
                if (sumComm > 0) {
                    log.info("Добавляю товар(услуга)");
                    TfaMessages.logResult(res = protocol.addPosition(messages.getString("comission"), sumComm, 1, 6, 4));
                }
            } else {
                if (sumOut + sumComm > 0) {
                    log.info("Добавляю товар(услуга): " + name + " : " + (sumOut + sumComm));
                    TfaMessages.logResult(res = protocol.addPosition(name, sumOut + sumComm, 1, vatId, 4));
                }
            }
        }
    }

    /**
     * A dealer that is not a VAT payer gives 6. A VAT payer without a rate id gives the kkm.nds.id
     * setting, or 6 if that is unset. Otherwise the rate id is narrowed to short. A
     * NullPointerException or ReferenceException while reading the dealer's tax data also falls
     * back to the setting.
     */
    private static int getVatCode() {
        final int paramsNds = AppDefaults.getInstance().getIntegerValue("kkm.nds.id", 6);
        try {
            TaxParams taxParams = ReferenceManager.getInstance().getDealer().getTaxParams();
            if (!taxParams.isVat()) return 6;
            if (taxParams.getIdTaxRate()==null) {
                return paramsNds;
            } else {
                return taxParams.getIdTaxRate().shortValue();
            }
        } catch (NullPointerException|ReferenceException e) {
            return paramsNds;
        }
    }

    
}
