/*
 * Drives a fiscal cash register over a serial port, using KkmProtocol for fiscal commands and
 * KkmPrinter for plain text printing. Each protocol call returns an integer result code, where 0
 * means success; the code is logged, turned into a message from a resource bundle, and then either
 * wrapped in a ReportResult or raised as a print error. An inner StatusListener copies the status
 * words from each protocol response into fields that getRenderer, prepareForPrint and disconnect
 * read later. Numbers of shifts closed into memory are kept in a list saved to a file by Java
 * serialization; printXReport fills this list and cancelCheck empties it. disconnect checks and
 * reprograms the document flags, section names and payment instruments, then reads the device
 * information.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.kkm.AbstractKkmDevice;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.ThreadUtil;

/**
 * The protocol and textPrinter share the same SerialPort, so fiscal commands and plain text
 * printing go over one connection.
 */
public final class IskraKkmDevice extends AbstractKkmDevice{
    private SerialPort port;
    private KkmProtocol protocol;
    private KkmPrinter textPrinter;

    private Logger log;
    private ResourceBundle messages;
    private DeviceInfo deviceInfo;

    /**
     * Constant status word from the last response that differed from the previous one; only
     * StatusListener writes it, and getRenderer tests its bits.
     */
    private int constantStatus;
    /**
     * Current status word written by StatusListener; getRenderer, prepareForPrint (lowest three
     * bits) and disconnect (0x800) test its bits.
     */
    private int currentStatus;
    /**
     * Printer status bytes as received by StatusListener; getRenderer reads bytes 0, 1 and 3.
     */
    private byte[] printerStatus;
    /**
     * Replacement text for each rendering tag; printOperation replaces any tag missing from this
     * map with an empty string.
     */
    private Map<Tags, String> tagReplacements;
    private String filePath;
    /**
     * Null means no stored list was read, which makes cancelCheck fall back to printing the last
     * reports on the device; an empty list means a stored list exists but has no pending numbers.
     */
    private List<Short> closedShifts;
    /**
     * Set by disconnect from the device information; getRenderer compares it with one firmware
     * string.
     */
    private String firmwareVersion;
    /**
     * Set to true only by recoverError for result 55; nothing in this class clears it, so from
     * then on getRenderer always reports an error.
     */
    private boolean globalError;
    private KkmOptions options;

    /**
     * Конструктор
     *
     * @param port     порт подключения  кассового аппарата
     * @param path     путь к файлу, содержащему номера закрытых смен
     * @param settings дополнительные настройки подключения кассового аппарата
     */
    public IskraKkmDevice(SerialPort port, String path, KkmOptions settings) {
        // The parent constructor receives the port before the null check below runs.
        super(DeviceType.IskraKkm, port,settings);
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.filePath = path;
        this.options = settings;
        // The listener is registered before any command is sent, so every response that goes
        // through this protocol object updates the status fields.
        protocol = new KkmProtocol(port,settings.getAdminPassword());
        protocol.addListener(new StatusListener());

        // Uses the same port and admin password as the protocol; it prints rendered text outside
        // the fiscal receipt commands.
        textPrinter = new KkmPrinter(port,settings.getAdminPassword());
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        messages = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");

        deviceInfo = new DeviceInfo(DeviceType.IskraKkm);
        deviceInfo.setVendor("Искра");
        deviceInfo.setPort(port.getName());

        // Formatting tags become empty because the fiscal text path prints plain lines; Br becomes
        // a newline, which later splits lines because the regex dot does not match line
        // terminators.
        tagReplacements = new EnumMap<Tags, String>(Tags.class);
        tagReplacements.put(Tags.BoldBegin, "");
        tagReplacements.put(Tags.BoldEnd, "");
        tagReplacements.put(Tags.UnderLineBegin, "");
        tagReplacements.put(Tags.UnderLineEnd, "");
        tagReplacements.put(Tags.AlignCenter, "");
        tagReplacements.put(Tags.AlignLeft, "");
        tagReplacements.put(Tags.AlignRight, "");
        tagReplacements.put(Tags.SmallBegin, "");
        tagReplacements.put(Tags.SmallEnd, "");

        tagReplacements.put(Tags.Br, "\n");

        // The stored list is loaded once, at construction; a missing or unreadable file leaves it
        // null.
        closedShifts = readClosedShifts();
    }

    /**
     * Формирование X-отчета
     *
     * @return ReportResult формирования X-отчета
     * @throws IOException в случае ошибки обмена с ККМ
     */
    @Override
    public final ReportResult openShift() throws IOException {
        // Sends cutPaper and wraps its code: the ReportResult carries the code, an error flag that
        // is true for any nonzero code, and the bundle message.
        log.info("Формирую X-отчет");
        int res = protocol.cutPaper();
        logResult(res);
        return new ReportResult(res, res != 0, getErrorMessage(res));
    }

    /**
     * Закрытие смены кассового аппарата
     *
     * @return ReportResult о закрытии смены ККМ
     * @throws IOException в случае ошибки обмена с ККМ
     */
    @Override
    public final ReportResult closeShift() throws IOException {
        log.info("Формирую Z-отчет");
        int res = protocol.printDuplicate();
        logResult(res);
        ReportResult result = new ReportResult(res, res != 0, getErrorMessage(res));
        // Resources are read and logged only on success; that read does not affect the returned
        // result.
        if (res == 0) {
            log.info("Информация о номерах документов: " + protocol.readResources());
        }
        return result;
    }

    /**
     * Печать отчетов по номерам закрытых смен
     *
     * @return ReportResult печати отчетов
     * @throws IOException в случае ошибки обмена с ККМ
     */
    @Override
    public final ReportResult cancelCheck() throws IOException {
        // With a stored list, only the listed numbers are printed; without one, the last five
        // report numbers reported by the device are printed instead.
        if (closedShifts != null) {
            //	    Если есть записанные о закрытых сменах
            log.info("Имеются номера отчетов: " + closedShifts);
            // An iterator is used so that printed numbers can be removed while looping. The file
            // is rewritten after each success, so a failure keeps the unprinted numbers: with [12,
            // 13, 14], if 13 fails, the list becomes [13, 14] and the code for 13 is returned.
            Iterator<Short> iterator = closedShifts.iterator();
            while (iterator.hasNext()) {
                Short number = iterator.next();
                log.info("Печатаю отчет: " + number);
                int res = protocol.printReportByNumber(number);
                logResult(res);
                if (res == 0) {
                    log.info("Печать отчета завершилась успешно, удаляю номер из списка");
                    iterator.remove();
                    log.info("Пытаюсь записать информацию на диск");
                    saveClosedShifts();
                } else {
                    return new ReportResult(res, res != 0, getErrorMessage(res));
                }
            }
            // Also reached when the stored list is empty, which returns success without printing
            // anything.
            return new ReportResult(0, false, getErrorMessage(0));
        }
        // Если нет записей о закрытых сменах
        Resources resources = protocol.readResources();
        if (resources.error == 0) {
            log.info("Номер последней закрытой смены: " + resources.getZReportLastNumber());
            // Counts down from the last report number for five numbers and skips those of 0 or
            // below: a last number of 10 prints 10 to 6, and a last number of 3 prints 3, 2, 1.
            for (int i = resources.getZReportLastNumber(); i > resources.getZReportLastNumber() - 5; i--) {
                if (i > 0) {
                    log.info("Печатаю отчет : " + i);
                    int res = protocol.printReportByNumber((short) i);
                    logResult(res);
                    if (res != 0) {
                        return new ReportResult(res, res != 0, getErrorMessage(res));
                    }
                }
            }
            log.info("Пытаюсь записать информацию на диск");
            // After the fallback, the list is empty rather than null, so later calls take the
            // stored-list branch and print only numbers added afterwards by printXReport.
            closedShifts = new LinkedList<Short>();
            saveClosedShifts();
            return new ReportResult(0, false, getErrorMessage(0));
        } else {
            return new ReportResult(resources.error, resources.error != 0, getErrorMessage(resources.error));
        }
    }

    /**
     * Печать чека по операции
     *
     * @param operation операция для печати
     * @throws IOException в случае ошибки обмена с ККМ
     */
    @Override
    public final void printOperation(Operation operation, RenderData renderData) throws IOException {
        // Non-fiscal services go through the inherited print only while connected; every other
        // case, including when disconnected, takes the fiscal path below.
        if(isConnected()
                &&operation.getService().isNotFiscal()){
            print(operation,renderData);
        }else{
            log.info("Begin------------------------------------------------------");


            try {
                prepareForPrint();
                int res = 0;
                SumResult sumResult = operation.getSumResult();
                // Presenter mode 1 sends setFunctions with 0 as its first argument and mode 2 with
                // 1; a null or any other mode sends nothing.
                if (options!=null&&options.getPresenterMode() != null) {
                    if (options.getPresenterMode() == 1) {
                        log.info("Забираем предыдущий чек");
                        res = protocol.setFunctions((short) 0, (short) 0, (short) 1);
                        logResult(res);
                    } else if (options.getPresenterMode() == 2) {
                        log.info("Выплевываем предыдущий чек");
                        res = protocol.setFunctions((short) 1, (short) 0, (short) 1);
                        logResult(res);
                    }
                }
                // A fiscal receipt is opened only when there is cash and the operation is not a
                // copy; otherwise the else branch prints rendered text through textPrinter with no
                // fiscal document.
                if (sumResult.getCash().getBasicSum() > 0&&!operation.isCopy()) {
                    res = openDocument((byte) 0);
                    logResult(res);
                    if (res != 0) {
                        // throwPrintError notifies and throws a plain Exception, which the catch
                        // block below only logs, so callers of printOperation see no exception for
                        // a nonzero device result.
                        throwPrintError(operation, "openCheck", res);
                    }
                    // With fiscal departments, the service amount and the commission are sold as
                    // two items (last argument 1 and 2); otherwise their sum is sold as one item
                    // with 1. For example, out 100 and commission 5 give items of 100 and 5, or
                    // one item of 105.
                    if (renderData.isUseFiscalDepartments()) {
                        if (operation.getSumResult().getOut().getBasicSum() > 0) {
                            log.info("Добавляю товар(услуга)");
                            res = protocol.sellItem(operation.getService().getPrintName(), operation.getService().getId(), operation.getSumResult().getOut().getBasicSum(), 1000, (byte) 1);
                            logResult(res);
                            if (res != 0) {
                                throwPrintError(operation, "addOperation", res);
                            }
                        }
                        if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                            log.info("Добавляю товар(комиссия)");
                            res = protocol.sellItem(messages.getString("comission"), 0, operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) 2);
                            logResult(res);
                            if (res != 0) {
                                throwPrintError(operation, "addOperation", res);
                            }
                        }
                    } else {
                        if (operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum() > 0) {
                            log.info("Добавляю товар(услуга+комиссия)");
                            res = protocol.sellItem(operation.getService().getPrintName(), operation.getService().getId(), operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) 1);
                            logResult(res);
                            if (res != 0) {
                                throwPrintError(operation, "addOperation", res);
                            }
                        }
                    }

                    // The change amount is sold as one more item named from the messages bundle
                    // key "change", with last argument 1.
                    if (operation.getSumResult().getChange().getBasicSum() > 0) {
                        log.info("Добавляю товар(карта сдачи)");
                        res = protocol.sellItem(messages.getString("change"), 0, operation.getSumResult().getChange().getBasicSum(), 1000, (byte) 1);
                        logResult(res);
                        if (res != 0) {
                            throwPrintError(operation, "addOperation", res);
                        }
                    }
                    log.info("Рассчитываю итог чека");
                    // The receipt total is computed before any payment is added; payments below
                    // use type 0 for cash and 1 for cashless.
                    res = protocol.closeReceipt();
                    logResult(res);
                    if (res != 0) {
                        throwPrintError(operation, "calcTotal", res);
                    }

                    if (sumResult.getCash().getBasicSum() > 0) {
                        log.info("Вносим наличные деньги: " + sumResult.getCash());
                        res = protocol.addPayment((byte) 0, sumResult.getCash().getBasicSum(), "");
                        logResult(res);
                        if (res != 0) {
                            throwPrintError(operation, "addCash", res);
                        }
                    }
                    if (sumResult.getCashLess().getBasicSum() > 0) {
                        log.info("Вносим безналичные деньги: " + sumResult.getCashLess());
                        res = protocol.addPayment((byte) 1, sumResult.getCashLess().getBasicSum(), "");
                        logResult(res);
                        if (res != 0) {
                            throwPrintError(operation, "addCashless", res);
                        }
                    }

                    // Печать квитанции
                    //		    - получить строку

                    String[] str;
                    // Only the first rendered string is used; a null or empty array yields "", and
                    // then no text is printed.
                    String text = (str = RenderManager.renderingOperation(DeviceType.IskraKkm, operation, renderData)) != null && str.length > 0 ? str[0] : "";
                    if (text != null && !text.isEmpty()) {
                        //		    - заменить теги на их замены для ККМ
                        for (Tags tag : Tags.values()) {
                            String esc = tagReplacements.get(tag);
                            text = text.replace(tag.getString(), esc == null ? "" : esc);
                        }

                        //          - разбить на строки по 40 символов
                        Matcher m = Pattern.compile(".{1,40}").matcher(text);
                        String prn;
                        while (m.find()) {
                            prn = m.group(0);
                            log.info("Печатаю строку " + prn);
                            //              - напечатать
                            if (prn.length() < 40) {
                                prn = prn.trim();
                            }
                            res = protocol.printText(prn);
                            log.info("Результат печати строки: " + res);
                        }
                    }
                    // Прокрутка бумаги
                    if (options!=null&&options.getScroll() != null && options.getScroll() > 0) {
                        log.info("Прокручиваю строк: " + options.getScroll());
                        for (int i = 0; i < options.getScroll(); i++) {
                            protocol.printText(" ");
                        }
                    }
                    log.info("Закрываем документ");
                    // A nonzero result from finishing the document is reported as "closeCheck"
                    // through throwPrintError.
                    res = protocol.finishDocument();
                    logResult(res);
                    if (res != 0) throwPrintError(operation, "closeCheck", res);
                } else {
                    // Renders with the IskraPrinter device type and prints through textPrinter in
                    // mode 4 followed by cut.
                    String[] str = RenderManager.renderingOperation(DeviceType.IskraPrinter, operation, renderData);
                    textPrinter.setModel(str != null && str.length > 0 ? str[0] : "");
                    textPrinter.setMode(4);
                    textPrinter.cut();
                }
            } catch (IOException ioe) {
                log.error("Ошибка ввода/вывода при печати чека", ioe);
                notifyError(operation, null, ioe.getMessage());
                throw ioe;
            } catch (Exception e) {
                log.error("Не удалось распечатать чек", e);
            } finally {
                log.info("End--------------------------------------------------------");
            }

        }
    }

    /**
     * Печать инкассации
     *
     * @param note данные инкассации
     * @throws IOException в случае ошибки обмена
     */
    @Override
    public final void printMoney(MoneyCollection note, RenderData renderData) throws IOException {
        // Resets textPrinter to default PrintOptions on each call, replacing any configuration set
        // earlier.
        textPrinter.setConfig(new PrintOptions());
        String[] res;
        if ((res = RenderManager.renderingMoneyCollection(DeviceType.IskraKkm, note, renderData)) != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            String str;
            for (int i = 0; i < res.length; i++) {
                // Waits 3 seconds before each receipt after the first, even when that entry is
                // blank and then skipped.
                if (i != 0) {
                    ThreadUtil.sleep(3000);
                }
                str = res[i];
                if (str != null && !str.trim().isEmpty()) {
                    textPrinter.setModel(str);
                    textPrinter.cut();
                }
            }
        }

    }

    /**
     * Класс статуса кассы
     *
     * @return класс статуса кассы
     * @throws IOException в случае ошибки обмена с ККМ
     */
    @Override
    public final PrinterStatus getRenderer() throws IOException {
        // After closeDocument is sent, the fields decoded below are the values StatusListener last
        // stored.
        protocol.closeDocument();
        PrinterStatus status = new PrinterStatus();
        // Разбор битов статусов ККМ и принтера
        if ((constantStatus & 1) > 0) {
            status.setError(true);
        }
        if ((constantStatus & 2) > 0) {
            status.setError(true);
        }
        if ((constantStatus & 2) > 0) {
            status.setError(true);
        }
        if ((constantStatus & 32) > 0) {
            status.setError(true);
        }
        if ((currentStatus & 128) > 0) {
            status.setError(true);
        }
        if ((currentStatus & 512) > 0) {
            status.setError(true);
        }
        // Printer byte 0 bit 8 marks the device offline, byte 3 bit 8 means paper near end, byte 3
        // bit 64 means paper end, and byte 1 bit 64 marks an error.
        if ((printerStatus[0] & 8) > 0) {
            status.setOnline(false); // Нет связи с принтером
        }
        if ((printerStatus[3] & 8) > 0) {
            status.setPaperNearEnd(true);
            // For this one firmware string, which disconnect stored, paper near end is also
            // reported as an error.
            if ("1.2LPC21 01-08-04".equals(firmwareVersion)) {
                status.setError(true);
            }
        }
        if ((printerStatus[3] & 64) > 0) {
            status.setPaperEnd(true);
        }
        if ((printerStatus[1] & 64) > 0) {
            status.setError(true);
        }
        if (globalError) {
            status.setError(true); // Глобальная ошибка ФР
        }
        return status;
    }

    /**
     * Номер следующего документа
     *
     * @return номер последнего документа +1, 0 в случае ошибки
     */
    @Override
    public final short getStatusCode() {
        try {
            // The returned value is the last check number plus one, e.g. 41 gives 42; an
            // IOException gives 0, and other exceptions propagate.
            Documents doc = protocol.readDocuments();
            return (short) (doc.getCheckNo() + 1);
        } catch (IOException ioe) {
            return 0;
        }
    }

    /**
     * Подключение ККМ
     *
     * @throws IOException в случае ошибки обмена с ККМ
     */
    @Override
    public final void connect() throws IOException {
        // Only opens the protocol; the device configuration is checked in disconnect.
        protocol.open();
    }

    /**
     * Проверка и настройка параметров ККМ
     *
     * @throws IOException в случае ошибки обмена с ККМ
     */
    @Override
    public final void disconnect() throws IOException {
        // The open document is closed first, and then the session command's result is only logged.
        prepareForPrint();
        log.info("Файл для сохранения смен: " + filePath);
        log.info("Список закрытых в память смен: " + closedShifts);
        // 1. Начало сеанса
        int stopRes = protocol.cancelCheck();
        log.info("Открываю сессию: " + getErrorMessage(stopRes));

        // 2. Чтение параметров документов
        short[] params = protocol.readPrinterParams();
        // params[0] and params[1] are flag words; each required flag that is missing is set (0x800
        // in params[1] is cleared) and changeDocs is marked, but nothing is written yet. For
        // example, params[0] = 0x0002 becomes 0x0166.
        log.info("Параметры документов: " + Arrays.toString(params));
        boolean changeDocs = false;
        if ((params[0] & 0x02) == 0) {
            log.info("Устанавливаю флаг: Не вставлять пустую строку между продажами");
            params[0] |= 0x02;
            changeDocs = true;
        }
        if ((params[0] & 0x04) == 0) {
            log.info("Устанавливаю флаг: Не печатать нулевые счетчики в z-отчете");
            params[0] |= 0x04;
            changeDocs = true;
        }
        if ((params[0] & 0x20) == 0) {
            log.info("Устанавливаю флаг: Не печатать документ о ресурсах");
            params[0] |= 0x20;
            changeDocs = true;
        }
        if ((params[0] & 0x40) == 0) {
            log.info("Устанавливаю флаг: Не печатать количество если оно равно 1");
            params[0] |= 0x40;
            changeDocs = true;
        }
        if ((params[0] & 0x100) == 0) {
            log.info("Устанавливаю флаг: Открытие смены первым фискальным документом");
            params[0] |= 0x100;
            changeDocs = true;
        }
        if ((params[1] & 0x01) == 0) {
            log.info("Устанавливаю флаг: Автоматическая инкассация при закрытии смены");
            params[1] |= 0x01;
            changeDocs = true;
        }
        if ((params[1] & 0x100) == 0) {
            log.info("Устанавливаю флаг: Печать z-отчета по отделам");
            params[1] |= 0x100;
            changeDocs = true;
        }
        if ((params[1] & 0x800) != 0) {
            log.info("Снимаю флаг: Печать чек открытия смены");
            params[1] &= ~0x800;    //Печать чек открытия смены
            changeDocs = true;
        }
        // A nonzero params[2] only marks the change; writePrinterParams below always writes 0 as
        // the third value.
        if (params[2] != 0) {
            log.info("Меняю межстрочный отступ");
            changeDocs = true;
        }
        // 3. Получение названий отделов
        boolean changeSections = false;
        Map<Integer, String> sections = protocol.readSections();
        log.info("Проверяю название отделов: " + sections);
        // Reprograms when the sections are null or keys 1 and 2 do not hold the expected names.
        if (sections == null || !"ОПЕРАЦИИ".equals(sections.get(1)) || !"КОМИССИЯ".equals(sections.get(2))) {
            log.info("Нуждаюсь в программировании названий отделов");
            changeSections = true;
        }
        // 4. Получение названий инструментов
        PaymentInstrument instrument;
        boolean changeInstruments = false;
        log.info("Проверяю параметры платежных инструментов отделов: " + sections);
        instrument = protocol.readReceiptItem(0);
        log.info("Платежный инструмент 0: " + instrument);
        // Instrument 0 must be "НАЛИЧНЫЕ:" with change 1 and mask 7, and instrument 1 must be
        // "КАРТА СДАЧИ:" with change 0 and mask 7; any mismatch rewrites both.
        if (!"НАЛИЧНЫЕ:".equals(instrument.getName()) || instrument.getChange() != 1 || instrument.getMask() != 7) {
            log.info("Требуется коррекция инструмента");
            changeInstruments = true;
        }
        instrument = protocol.readReceiptItem(1);
        log.info("Платежный инструмент 1: " + instrument);
        if (!"КАРТА СДАЧИ:".equals(instrument.getName()) || instrument.getChange() != 0 || instrument.getMask() != 7) {
            log.info("Требуется коррекция инструмента");
            changeInstruments = true;
        }

        // Writes happen only when something differs, so repeated calls on a configured device send
        // no write commands.
        if (changeDocs || changeSections || changeInstruments) {
            // 4. Если текущая смена открыта - закрываем смену в память
            if ((currentStatus & 0x800) > 0) {
                log.info("Смена открыта. Закрываю смену в память");
                int res = protocol.stopPrinting();
                logResult(res);
            }
            // 5. Запись параметров ккм
            if (changeDocs) {
                log.info("Записываю новые параметры документов");
                int res = protocol.writePrinterParams(params[0], params[1], (short) 0);
                logResult(res);
            }
            if (changeSections) {
                log.info("Записываю новые названия отделов");
                // Both section names are written together even if only one differed.
                Map<Integer, String> prog = new HashMap<Integer, String>();
                prog.put(1, "ОПЕРАЦИИ");
                prog.put(2, "КОМИССИЯ");
                int res = protocol.writeSections(prog);
                logResult(res);
            }
            if (changeInstruments) {
                log.info("Записываю новые параметры платежных инструментов, инструмент с кодом 0(наличные)");
                instrument = new PaymentInstrument();
                instrument.setId(0);
                instrument.setName("НАЛИЧНЫЕ:");
                instrument.setTwoLines(0);
                instrument.setChange(1);
                instrument.setCurrency(0);
                instrument.setMask(0x07);
                instrument.setCourse(100);
                int res = protocol.printReceiptItem(instrument);
                logResult(res);
                log.info("Инструмент с кодом 1(карта сдачи)");
                instrument = new PaymentInstrument();
                instrument.setId(1);
                instrument.setName("КАРТА СДАЧИ:");
                instrument.setTwoLines(0);
                instrument.setChange(0);
                instrument.setCurrency(0);
                instrument.setMask(0x07);
                instrument.setCourse(100);
                res = protocol.printReceiptItem(instrument);
                logResult(res);
            }
        }

        //6. Получение информации о ККМ
        DeviceInformation info = protocol.readInformation();
        // Device information is read on every call; the serial number is stored as "kkm=<kkm
        // serial>/mem=<memory serial>", and the software version also goes to firmwareVersion for
        // getRenderer.
        log.info("Информация о ККМ:");
        log.info("    Модель: " + info.getModel());
        log.info("    Версия ПО: " + info.getSoftware());
        log.info("    Регистрационный номер: " + info.getRegistrationNumber());
        log.info("    Серийный номер ККМ: " + info.getKkmSerial());
        log.info("    Серийный номер ФП: " + info.getMemSerial());
        log.info("    ИНН: " + info.getInn());
        deviceInfo.setModel(info.getModel());
        deviceInfo.setFirmware(info.getSoftware());
        deviceInfo.setSerial("kkm=" + info.getKkmSerial() + "/mem=" + info.getMemSerial());
        firmwareVersion = info.getSoftware();
        Resources resources = protocol.readResources();
        // A nonzero resource code is only logged, and the method does not throw for it.
        if (resources.error == 0) {
            log.info("Информация о ресурсах:");
            log.info("    Количество оставшихся регистраций: " + resources.getRegistrationRest());
            log.info("    Номер последнего Z-отчета: " + resources.getZReportLastNumber());
            log.info("    Количество доступных Z-отчетов: " + resources.getZReportRest());
        } else {
            log.error("Невозможно получить информацию о ресурсах");
            logResult(resources.error);
        }
    }

    /**
     * Закрытие ККМ
     */
    @Override
    public final void cancel() {
        protocol.close();
    }

    /**
     * Статус подключения ККМ
     *
     * @return true если порт ККМ открыт, false в противном случае
     */
    @Override
    public final boolean isOnline() {
        // Reflects only whether the serial port is open, not whether the device answers.
        return port.isOpen();
    }

    /**
     * Получение информации об устройстве
     *
     * @return информация об устройстве
     */
    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    private void logResult(int res) {
        log.info("Результат: " + res + ", message=" + getErrorMessage(res));
    }

    private static String getErrorMessage(int errorCode) {
        // The bundle is loaded on every call, and the decimal code is the key, e.g. 37 looks up
        // "37"; any failure, including a missing key, falls back to "undefined".
        ResourceBundle messages = java.util.ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.iskra.messages");
        try {
            return messages.getString(String.format("%d", errorCode));
        } catch (Throwable e) {
            return messages.getString("undefined");
        }
    }

    private void throwPrintError(Operation operation, String proc, int res) throws Exception {
        // Listeners are notified with the procedure name and message before the checked Exception
        // is thrown.
        notifyError(operation, proc, getErrorMessage(res));
        throw new Exception("Can't print document,proc=" + proc + ",res=" + res);
    }

    private int recoverError(int res) throws IOException {
        // Runs a recovery that depends on the code and returns the new result; openDocument
        // retries after 0 and stops on anything else.
        log.info("Пытаюсь устранить ошибку: " + res);
        if (res == 21) {
            // Code 21 runs printXReport, which also records the last report number in
            // closedShifts.
            return printXReport().getResult();
        }
        if (res == 7) {
            log.info("Пробую выполнить команду 'начало сеанса'");
            res = protocol.cancelCheck();
            logResult(res);
            return res;
        }
        if (res == 37) {
            log.info("Пробую выполнить команду 'Открыть смену'");
            res = protocol.openShift();
            logResult(res);
            return res;
        }
        // Code 55 sets the global error flag and is returned unchanged, so openDocument gives up.
        if (res == 55) {//Глобальная ошибка
            log.info("Установлена глобальная ошибка ФРа");
            globalError = true;
        }
        return res;
    }

    private void prepareForPrint() throws IOException {
        // Closes any open document, then calls printSummary when any of the lowest three current
        // status bits is set.
        protocol.closeDocument();
        if ((currentStatus & 7) > 0) {
            protocol.printSummary();
        }
    }

    private int openDocument(byte type) throws IOException {
        int res = 0;
        int i = 0;
        // At most three attempts: success returns 0 at once, and an unrecoverable code returns at
        // once; a successful recovery leads to another attempt.
        do {
            log.info("Открываю документ");
            res = protocol.cashOperation((byte) 0x00);
            logResult(res);
            if (res != 0) {
                res = recoverError(res);
                if (res != 0) {
                    return res;
                }
            } else {
                return res;
            }
            i++;
        } while (i < 3);
        return res;
    }

    @Override
    public final void resetDevice() {
        // No default settings exist; the call only logs.
        log.info("Настройки 'по-умолчанию' отсуствуют");
    }

    @Override
    public final void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        // Group operations are printed as a single operation through printOperation.
        printOperation(operation,renderData);
    }

    @Override
    public final ReportResult printXReport() throws IOException {
        // After stopPrinting, the last report number is recorded through addToShift when resources
        // are read without error; the returned result reflects only stopPrinting.
        log.info("Снимаю Z-отчет в память");
        int res = protocol.stopPrinting();
        logResult(res);
        Resources resources = protocol.readResources();
        log.info("Информация о номерах документов: " + resources);
        if (resources.error == 0) {
            addToShift((short) resources.getZReportLastNumber());
        }
        return new ReportResult(res, res != 0, getErrorMessage(res));
    }

    @Override
    public final ReportResult requestReportByDate(Date begin, Date end, boolean isShort, String password) throws IOException {
        // A short report sends mode 0x05, and a full one sends 0x04.
        int res = protocol.requestReportByDate(begin, end, isShort ? 0x05 : 0x04);
        return new ReportResult(res, res != 0, getErrorMessage(res));
    }

    @Override
    public final void printCustom(CustomData data, RenderData renderData) throws IOException {
        String[] str;
        if ((str = RenderManager.renderingCustomData(DeviceType.IskraKkm, data, renderData)) != null && str.length > 0) {
            textPrinter.setConfig(new PrintOptions());
            textPrinter.setModel(str[0]);
            // The mode is 4 plus the scroll option; a null scroll gives mode 4.
            textPrinter.setMode(4+ (options.getScroll()==null?0:options.getScroll()));
            textPrinter.cut();
        } else {
            log.info("Нечего печатать");
        }
    }

    @Override
    public final boolean isShiftOpen() throws IOException {
        // Always returns false, with no device query.
        return false;
    }

    /**
     * Returns immediately, with no wait.
     */
    @Override
    public final void waitForReady() throws IOException, InterruptedException {

    }

    /**
     * Запоминает изменения статусов ККМ и принтера
     */
    final class StatusListener implements ResponseListener {
        /**
         * Called by the protocol for each response. Each field is updated and logged only when it
         * changes, so the log shows transitions; printerStatus is compared by content, and the
         * received array itself is stored.
         */
        @Override
        public final void onResponse(int constantStatus, int currentStatus, byte[] printerStatus) {
            if (IskraKkmDevice.this.constantStatus != constantStatus) {
                log.info("Постоянный статус ККМ =" + constantStatus);
                IskraKkmDevice.this.constantStatus = constantStatus;
            }
            if (IskraKkmDevice.this.currentStatus != currentStatus) {
                log.info("Текущий статус ККМ =" + currentStatus);
                IskraKkmDevice.this.currentStatus = currentStatus;
            }
            if (!Arrays.equals(printerStatus, IskraKkmDevice.this.printerStatus)) {
                log.info("Текущий статус принтера =" + Arrays.toString(printerStatus));
                IskraKkmDevice.this.printerStatus = printerStatus;
            }
        }
    }

    private List<Short> readClosedShifts() {
        // Any exception, such as a missing file or bad content, is ignored and null is returned.
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(filePath));
            Object o;
            // Only a Short[] is accepted, and any other object gives null. It is copied into a
            // LinkedList because Arrays.asList is fixed-size, and cancelCheck removes numbers
            // through the iterator.
            if ((o = in.readObject()) instanceof Short[]) {
                List<Short> result = new LinkedList<Short>();
                result.addAll(Arrays.asList((Short[]) o));
                return result;
            }
        } catch (Exception ignored) {

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    private void addToShift(short n) {
        log.info("Пробую добавить смену в память: " + n);
        // Creates the list lazily, so a null list becomes stored once a number is added.
        if (closedShifts == null) {
            closedShifts = new LinkedList<Short>();
        }
        // Numbers of 0 or below are rejected. Duplicates are found by value, since the primitive n
        // makes s unbox; a new number is appended and the file is rewritten.
        if (n > 0) {
            for (Short s : closedShifts) {
                if (s == n) {
                    log.info("Номер такого отчета уже есть в смене");
                    return;
                }
            }
            closedShifts.add(n);
            saveClosedShifts();
        } else {
            log.info("Номер смены неверен");
        }
    }

    private void saveClosedShifts() {
        ObjectOutputStream out = null;
        try {
            // The whole list is rewritten as a Short[], the form readClosedShifts accepts. Errors
            // are only logged, and the list in memory stays as it is.
            FileUtil.ensureFile(filePath);
            out = new ObjectOutputStream(new FileOutputStream(filePath));
            out.writeObject(closedShifts.toArray(new Short[closedShifts.size()]));
            log.info("Обновленный список успещно сохранен");
        } catch (Exception ex) {
            log.error("Ошибка при сохранении данных", ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public final PrinterType getPrinterType() {
        // Always reports the Kkm printer type.
        return PrinterType.Kkm;
    }
}
