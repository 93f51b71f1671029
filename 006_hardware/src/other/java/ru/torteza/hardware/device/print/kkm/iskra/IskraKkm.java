/*
 * Drives a fiscal cash register over a serial port. Fiscal receipts and reports go through
 * IskraApi, while copies, money collections and custom data print as plain text through
 * IskraPrinter. Device status arrives through a listener registered on the API and is cached in
 * three fields, so getStatus and validateState ping first to refresh them before reading. init
 * runs after open: it checks document flags, section names and payment instruments and rewrites
 * any that differ. Z-report numbers closed to memory are kept in a list, saved by Java
 * serialization to the file at path, and formReportZMem prints them and removes them.
 */
package ru.torteza.hardware.device.print.kkm.iskra;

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
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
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
 * Each method reports device results as int codes, where 0 means success, and turns them into text
 * through the messages bundle.
 */
public class IskraKkm extends BaseKkm {

    private SerialPort port;
    private IskraApi api;
    private IskraPrinter printer;
    private Logger log;
    private ResourceBundle bundle;
    private DeviceInfo deviceInfo;
    /**
     * Bit mask pushed by LocalApiListener on every API status reply; getStatus maps several of its
     * bits to a hardware error.
     */
    private int constantStatus;
    /**
     * Status bits from the last API reply: validateState treats any of the low three bits as an
     * unfinished document, and init treats bit 2048 as an open shift.
     */
    private int currentStatus;
    /**
     * Stays null until the first status callback; getStatus reads bytes 0, 1 and 3, so it needs a
     * ping to have delivered at least four bytes.
     */
    private byte[] printerStatus;
    /**
     * Every formatting tag maps to an empty string and Br maps to a newline, so rendered receipts
     * reach the register as plain lines.
     */
    private Map<Tags, String> tags;
    /**
     * File that holds the serialized Short[] of report numbers closed to memory.
     */
    private String path;
    /**
     * Null when the file could not be read as a Short[]; non-null, even if empty, switches
     * formReportZMem to replaying this list.
     */
    private List<Short> numbers;
    /**
     * Firmware string taken in init; getStatus compares it to decide whether paper-near-end counts
     * as an error.
     */
    private String software;
    /**
     * Set only by processError on code 55 and never reset here, so after that getStatus reports an
     * error on every call.
     */
    private boolean globalError;
    private KkmOptions options;

    /**
     * options is dereferenced straight away, so it must be non-null as well as port.
     */
    public IskraKkm(SerialPort port, String path, KkmOptions options) {
        super(DeviceType.IskraKkm, port, options);

        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.path = path;
        this.options = options;
        api = new IskraApi(port, options.getAdminPassword());
        // The listener is attached before any command is sent, so the first ping already fills the
        // status fields.
        api.addListener(new LocalApiListener());
        
        printer = new IskraPrinter(port, options.getAdminPassword());
        log = Logger.getLogger("print");
        // Turning off additivity keeps the print log out of the parent loggers' appenders.
        log.setAdditivity(false);
        bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.kkm");
        deviceInfo = new DeviceInfo(DeviceType.IskraKkm);
        deviceInfo.setVendor("Искра");
        deviceInfo.setPort(port.getName());
        tags = new EnumMap<Tags, String>(Tags.class);
        tags.put(Tags.BoldBegin, "");
        tags.put(Tags.BoldEnd, "");
        tags.put(Tags.UnderLineBegin, "");
        tags.put(Tags.UnderLineEnd, "");
        tags.put(Tags.AlignCenter, "");
        tags.put(Tags.AlignLeft, "");
        tags.put(Tags.AlignRight, "");
        tags.put(Tags.SmallBegin, "");
        tags.put(Tags.SmallEnd, "");
        tags.put(Tags.Br, "\n");
        // Loaded last because getNumbers reads path, which must be assigned first.
        numbers = getNumbers();
    }

    @Override
    public ReportResult formReportX() throws IOException {
        log.info("Формирую X-отчет");
        int res = api.reportX();
        addRes(res);
        // The error flag of the result is simply res != 0, and the text comes from getMessage.
        return new ReportResult(res, res != 0, getMessage(res));
    }

    @Override
    public ReportResult formReportZ() throws IOException {
        log.info("Формирую Z-отчет");
        int res = api.reportZ();
        addRes(res);
        ReportResult rr = new ReportResult(res, res != 0, getMessage(res));
        // Resource counters are fetched and logged only after a successful Z-report.
        if (res == 0) {
            log.info("Информация о номерах документов: " + api.getResources());
        }

        return rr;
    }

    @Override
    public ReportResult formReportZMem() throws IOException {
        // Replays the stored numbers in order. At the first failure it returns that code and
        // leaves the failed number and the ones after it in the list. After each success the
        // number is removed and the file rewritten, so a later call resumes where this one
        // stopped.
        if (numbers != null) {
            log.info("Имеются номера отчетов: " + numbers);
            for (Iterator<Short> it = numbers.iterator(); it.hasNext();) {
                Short n = it.next();
                log.info("Печатаю отчет: " + n);
                int res = api.printReportsFromMemory(n);
                addRes(res);
                if (res != 0) {
                    return new ReportResult(res, res != 0, getMessage(res));
                }
                log.info("Печать отчета завершилась успешно, удаляю номер из списка");
                it.remove();
                log.info("Пытаюсь записать информацию на диск");
                updateData();
            }
            return new ReportResult(0, false, getMessage(0));
        } else {
            Resources resources = api.getResources();
            if (resources.getError() == 0) {
                log.info("Номер последней закрытой смены: " + resources.getzReportLastNumber());
                // Prints up to five of the latest reports, going down and never below 1: last
                // number 12 prints 12, 11, 10, 9, 8; last number 3 prints 3, 2, 1; last number 0
                // prints nothing.
                for (int i = resources.getzReportLastNumber(); i > resources.getzReportLastNumber() - 5 && i > 0; i--) {
                    log.info("Печатаю отчет : " + i);
                    int res = api.printReportsFromMemory((short) i);
                    addRes(res);
                    if (res != 0) {
                        return new ReportResult(res, res != 0, getMessage(res));
                    }
                }
                log.info("Пытаюсь записать информацию на диск");
                // Saving an empty list makes numbers non-null, here and on the next load from the
                // file, so later calls take the first branch and succeed without printing until
                // closeReportZToMem adds a number.
                numbers = new LinkedList<Short>();
                updateData();
                return new ReportResult(0, false, getMessage(0));
            } else {
                // When the resources query itself fails, its error code becomes the report result.
                return new ReportResult(resources.getError(), resources.getError() != 0, getMessage(resources.getError()));
            }

        }
    }

    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        // Services flagged not-fiscal bypass the fiscal receipt entirely when the device supports
        // that mode.
        if (isSupportedNotFiscalMode() && Boolean.TRUE.equals(operation.getService().isNotFiscal())) {
            printNotFiscal(operation, data);
            return;
        }

        log.info("Begin------------------------------------------------------");
        try {
            // Pings to refresh status and cancels any document the register still has open, so
            // openCheck starts clean.
            validateState();

            SumResult sr = operation.getSumResult();
            // Presenter mode 1 retracts the previous receipt and mode 2 ejects it; the two calls
            // differ only in their first argument. Any other value, or null, leaves the presenter
            // alone.
            if (options != null && options.getPresenterMode() != null) {
                if (options.getPresenterMode() == 1) {
                    log.info("Забираем предыдущий чек");
                    int res = api.managementPresenter((short) 0, (short) 0, (short) 1);
                    addRes(res);
                } else if (options.getPresenterMode() == 2/*
                         * выплюнуть
                         */) {
                    log.info("Выплевываем предыдущий чек");
                    int res = api.managementPresenter((short) 1, (short) 0, (short) 1);
                    addRes(res);
                }
            }

            // A fiscal receipt is opened only for a positive cash sum on an operation that is not
            // a copy; everything else goes through the plain printer branch below.
            if (sr.getCash().getBasicSum() > 0 && !operation.isCopy()) {
                int res = openCheck(operation, (byte) 0);
                addRes(res);
                // notifyError always throws, so any non-zero code aborts the rest of the receipt.
                // The generic catch at the end then logs the exception and does not rethrow it.
                if (res != 0) {
                    notifyError(operation, "openCheck", res);
                }

                // With fiscal departments the service sum goes to section 1 and the commission to
                // section 2, which init names. Without them both are merged into one section-1
                // line, for example out 10000 plus commission 300 gives a single line of 10300.
                if (data.isUseFiscalDepartments()) {
                    if (operation.getSumResult().getOut().getBasicSum() > 0) {
                        log.info("Добавляю товар(услуга)");
                        res = api.addOperation(operation.getService().getPrintName(), operation.getService().getId(), operation.getSumResult().getOut().getBasicSum(), 1000, (byte) 1);
                        addRes(res);
                        if (res != 0) {
                            notifyError(operation, "addOperation", res);
                        }
                    }
                    if (operation.getSumResult().getCommission().getBasicSum() > 0) {
                        log.info("Добавляю товар(комиссия)");
                        res = api.addOperation(bundle.getString("comission"), 0, operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) 2);
                        addRes(res);
                        if (res != 0) {
                            notifyError(operation, "addOperation", res);
                        }
                    }
                } else {
                    if (operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum() > 0) {
                        log.info("Добавляю товар(услуга+комиссия)");
                        res = api.addOperation(operation.getService().getPrintName(), operation.getService().getId(), operation.getSumResult().getOut().getBasicSum() + operation.getSumResult().getCommission().getBasicSum(), 1000, (byte) 1);
                        addRes(res);
                        if (res != 0) {
                            notifyError(operation, "addOperation", res);
                        }
                    }
                }

                // A positive change amount becomes its own section-1 line, named from the bundle's
                // change text.
                if (operation.getSumResult().getChange().getBasicSum() > 0) {
                    log.info("Добавляю товар(карта сдачи)");
                    res = api.addOperation(bundle.getString("change"), 0, operation.getSumResult().getChange().getBasicSum(), 1000, (byte) 1);
                    addRes(res);
                    if (res != 0) {
                        notifyError(operation, "addOperation", res);
                    }
                }

                log.info("Рассчитываю итог чека");
                res = api.calcTotal();
                addRes(res);
                if (res != 0) {
                    notifyError(operation, "calcTotal", res);
                }

                // Cash and cashless sums are paid with types 0 and 1 respectively, each only when
                // its sum is positive.
                if (sr.getCash().getBasicSum() > 0) {
                    log.info("Вносим наличные деньги: " + sr.getCash());
                    res = api.addCash((byte) 0, sr.getCash().getBasicSum(), "");
                    addRes(res);
                    if (res != 0) {
                        notifyError(operation, "addCash", res);
                    }
                }
                if (sr.getCashLess().getBasicSum() > 0) {
                    log.info("Вносим безналичные деньги: " + sr.getCashLess());
                    res = api.addCash((byte) 1, sr.getCashLess().getBasicSum(), "");
                    addRes(res);
                    if (res != 0) {
                        notifyError(operation, "addCashless", res);
                    }
                }
                // Only the first rendered string is used; a null or empty render prints no text
                // lines but the receipt is still closed.
                String[] str = RenderManager.renderingOperation(DeviceType.IskraKkm, operation, data);
                String text = str != null && str.length > 0 ? str[0] : "";
                if (text != null && !text.isEmpty()) {

                    for (Tags tag : Tags.values()) {
                        String d = tags.get(tag);
                        text = text.replace(tag.getString(), d == null ? "" : d);
                    }
                    // Since '.' does not match a newline, each text line is cut into pieces of at
                    // most 40 characters. For example a 95-character line gives 40, 40 and 15, and
                    // only the shorter last piece is trimmed. Empty lines produce no match, and
                    // the addString results are only logged, not checked.
                    Matcher m = Pattern.compile(".{1,40}").matcher(text);
                    while (m.find()) {
                        String prn = m.group(0);
                        log.info("Печатаю строку " + prn);
                        if (prn.length() < 40) {
                            prn = prn.trim();
                        }
                        res = api.addString(prn);
                        log.info("Результат печати строки: " + res);
                    }
                }

                // The optional scroll is done by printing that many blank lines inside the receipt
                // before it is closed.
                if (options != null && options.getScroll() != null && options.getScroll() > 0) {
                    log.info("Прокручиваю строк: " + options.getScroll());
                    for (int i = 0; i < options.getScroll(); i++) {
                        api.addString(" ");
                    }
                }
                
                log.info("Закрываем документ");
                res = api.closeCheck();
                addRes(res);
                if (res != 0) {
                    notifyError(operation, "closeCheck", res);
                }
            } else {
                // The copy and zero-cash path prints the render for the plain printer type, then
                // feeds 4 lines and cuts.
                String[] str = RenderManager.renderingOperation(DeviceType.IskraPrinter,operation, data);
                printer.print(str!=null&&str.length>0?str[0]:"");
                printer.scroll(4);
                printer.fullCut();
            }

        } catch (IOException ex) {
            log.error("Ошибка ввода/вывода при печати чека", ex);
            notifyOperationError(operation, null, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Не удалось распечатать чек", ex);
        } finally {
            log.info("End--------------------------------------------------------");
        }

    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData data) throws IOException {
        printer.init(new PosPrinterOptions());
        String[] res = RenderManager.renderingMoneyCollection(DeviceType.IskraKkm, moneyCollection, data);
        if (res != null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if (i != 0) 
                {
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if (str != null && !str.trim().isEmpty()) {
                    printer.print(str);
                    printer.fullCut();
                }
            }
        }
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // The ping refreshes the three status fields through the listener before any bit is read.
        // A fresh PrinterStatus is built on every call, so only the flags set below are reported.
        api.ping();
        PrinterStatus ps = new PrinterStatus();
        if ((constantStatus & 1) > 0) {
            //Признак ошибки ОЗУ 
            ps.setError(true);
        }
        if ((constantStatus & 2) > 0) {
            //Признак ошибки ПЗУ 
            ps.setError(true);
        }
        if ((constantStatus & 2) > 0) {
            //Признак ошибки настроечных таблиц 
            ps.setError(true);
        }
        if ((constantStatus & 32) > 0) {
            //Признак потери программы в ФП или неисправности ФП 
            ps.setError(true);
        }
        if ((currentStatus & 128) > 0) {
            //Исчерпан ресурс ФП 
            ps.setError(true);
        }
        if ((currentStatus & 512) > 0) {
            //Ошибка ФП 
            ps.setError(true);
        }
        if ((printerStatus[0] & 8) > 0) {
            ps.setOnline(false);
        }
        // Paper-near-end is always reported, and for the one firmware string compared here it is
        // also raised as an error.
        if ((printerStatus[3] & 8) > 0) {
            ps.setPaperNearEnd(true);
            if("1.2LPC21 01-08-04".equals(software)) {
                ps.setError(true);
            }
        }
        if ((printerStatus[3] & 64) > 0) {
            ps.setPaperEnd(true);
        }
        if ((printerStatus[1] & 64) > 0) {
            ps.setError(true);
        }
        if (globalError) {
            ps.setError(true);
        }
        return ps;
    }

    @Override
    public short nextCheckNumber() {
        try {
            Documents doc = api.getDocuments();
            // Addition binds tighter than '&', so this is (checkNo + 1) & 0xffff. For example, 41
            // gives 42, 65535 wraps to 0, and 32767 becomes -32768 after the short cast. A failed
            // query also returns 0.
            return (short) (doc.getCheckNo() + 1 & 0xffff);
        } catch (IOException ex) {
            return 0;
        }
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void init() throws IOException {
        validateState();
        log.info("Файл для сохранения смен: " + path);
        log.info("Список закрытых в память смен: " + numbers);

        log.info("Открываю сессию: " + getMessage(api.beginSession()));

        // Words 0 and 1 are flag masks and word 2 is a separate value; the array is changed in
        // place and written back below.
        short[] res = api.getDocumentParams();
        log.info("Параметры документов: " + Arrays.toString(res));
        boolean change = false;
        // Bits 2, 4, 32, 64 and 256 of word 0 are forced on, each only if it is missing, so a
        // correctly set device stays untouched.
        if ((res[0] & 2) == 0) {
            log.info("Устанавливаю флаг: Не вставлять пустую строку между продажами");
            res[0] |= 2;
            change = true;
        }
        if ((res[0] & 4) == 0) {
            log.info("Устанавливаю флаг: Не печатать нулевые счетчики в z-отчете");
            res[0] |= 4;
            change = true;
        }
        if ((res[0] & 32) == 0) {
            log.info("Устанавливаю флаг: Не печатать документ о ресурсах");
            res[0] |= 32;
            change = true;
        }
        if ((res[0] & 64) == 0) {
            log.info("Устанавливаю флаг: Не печатать количество если оно равно 1");
            res[0] |= 64;
            change = true;
        }
        if ((res[0] & 256) == 0) {
            log.info("Устанавливаю флаг: Открытие смены первым фискальным документом");
            res[0] |= 256;
            change = true;
        }

        // In word 1, bits 1 and 256 are forced on and bit 2048 is cleared.
        if ((res[1] & 1) == 0) {
            log.info("Устанавливаю флаг: Автоматическая инкассация при закрытии смены");
            res[1] |= 1;
            change = true;
        }
        if ((res[1] & 256) == 0) {
            log.info("Устанавливаю флаг: Печать z-отчета по отделам");
            res[1] |= 256;
            change = true;
        }
        if ((res[1] & 2048) != 0) {
            log.info("Снимаю флаг: Печать чек открытия смены");
            res[1] &= ~2048;
            change = true;
        }

        // Any non-zero third word forces a rewrite, because setDocumentParams below always writes
        // 0 there.
        if (res[2] != 0) {
            log.info("Меняю межстрочный отступ");
            change = true;
        }

        boolean needSections = false;
        Map<Integer, String> sections = api.getSections();
        log.info("Проверяю название отделов: " + sections);
        // Sections 1 and 2 must carry exactly these names, which print uses for service and
        // commission; a null map also triggers reprogramming.
        if (sections == null || !"ОПЕРАЦИИ".equals(sections.get(1)) || !"КОМИССИЯ".equals(sections.get(2))) {
            log.info("Нуждаюсь в программировании названий отделов");
            needSections = true;
        }
        boolean needInstruments = false;
        log.info("Проверяю параметры платежных инструментов отделов: " + sections);

        PaymentInstrument pi00 = api.getPaymentInstrument(0);
        log.info("Платежный инструмент 0: " + pi00);
        // Instrument 0 must have this name, change enabled (1) and mask 7; instrument 1 this name,
        // change disabled (0) and mask 7.
        if (!"НАЛИЧНЫЕ:".equals(pi00.getName()) || pi00.getSdacha() != 1 || pi00.getMask() != 7) {
            log.info("Требуется коррекция инструмента");
            needInstruments = true;
        }

        PaymentInstrument pi01 = api.getPaymentInstrument(1);
        log.info("Платежный инструмент 1: " + pi01);
        if (!"КАРТА СДАЧИ:".equals(pi01.getName()) || pi01.getSdacha() != 0 || pi01.getMask() != 7) {
            log.info("Требуется коррекция инструмента");
            needInstruments = true;
        }

        if (change || needSections || needInstruments) {
            // If the shift is open, it is closed to memory before any settings are written.
            if ((currentStatus & 2048) > 0) {
                log.info("Смена открыта. Закрываю смену в память");
                int r = api.putReportToMemory();
                addRes(r);
            }
            if (change) {
                log.info("Записываю новые параметры документов");
                int r = api.setDocumentParams(res[0], res[1], (short) 0);
                addRes(r);
            }
            if (needSections) {
                log.info("Записываю новые названия отделов");
                Map<Integer, String> prog = new HashMap<Integer, String>();
                prog.put(1, "ОПЕРАЦИИ");
                prog.put(2, "КОМИССИЯ");
                int r = api.setSections(prog);
                addRes(r);
            }
            if (needInstruments) {
                log.info("Записываю новые параметры платежных инструментов, инструмент с кодом 0(наличные)");
                // Fresh instruments are built with every field set rather than editing the ones
                // read back.
                pi00 = new PaymentInstrument();
                pi00.setId(0);
                pi00.setName("НАЛИЧНЫЕ:");
                pi00.setTwoLines(0);        //одна строка
                pi00.setSdacha(1);  //есть сдача
                pi00.setCurrency(0);//руб коп
                pi00.setMask(0x07);
                pi00.setCourse(100); //курс к рублю
                int r = api.setPaymentInstrument(pi00);
                addRes(r);
                log.info("Инструмент с кодом 1(карта сдачи)");
                pi01 = new PaymentInstrument();
                pi01.setId(1);
                pi01.setName("КАРТА СДАЧИ:");
                pi01.setTwoLines(0);        //одна строка
                pi01.setSdacha(0);  //нет сдачи
                pi01.setCurrency(0);//руб коп
                pi01.setMask(0x07);
                pi01.setCourse(100); //курс к рублю
                r = api.setPaymentInstrument(pi01);
                addRes(r);
            }
        }
        // Model and firmware fill deviceInfo, and the serial combines the register's and the
        // fiscal memory's as "kkm=.../mem=...".
        Information information = api.getInformation();
        log.info("Информация о ККМ:");
        log.info("    Модель: " + information.getModel());
        log.info("    Версия ПО: " + information.getSoftware());
        log.info("    Регистрационный номер: " + information.getRegisrationNumber());
        log.info("    Серийный номер ККМ: " + information.getKkmSerial());
        log.info("    Серийный номер ФП: " + information.getMemSerial());
        log.info("    ИНН: " + information.getInn());

        deviceInfo.setModel(information.getModel());
        deviceInfo.setFirmware(information.getSoftware());
        deviceInfo.setSerial("kkm=" + information.getKkmSerial() + "/mem=" + information.getMemSerial());

        software = information.getSoftware();

        // A failed resources query only logs its code here and does not stop init.
        Resources resources = api.getResources();
        if (resources.getError() == 0) {
            log.info("Информация о ресурсах:");
            log.info("    Количество оставшихся регистраций: " + resources.getRegistrationRest());
            log.info("    Номер последнего Z-отчета: " + resources.getzReportLastNumber());
            log.info("    Количество доступных Z-отчетов: " + resources.getzReportRest());
        } else {
            log.error("Невозможно получить информацию о ресурсах");
            addRes(resources.getError());
        }

    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public boolean isOpen() {
        // Reports the serial port's state, not the device session.
        return port.isOpen();
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    /**
     * Only logs the code and its text; it never throws, so callers must check the code themselves.
     */
    private void addRes(int result) {
        log.info("Результат: " + result + ", message=" + getMessage(result));
    }

    /**
     * Looks the code up as its decimal string, for example 21 becomes key "21"; any lookup failure
     * falls back to the "undefined" entry.
     */
    private String getMessage(int error) {
        ResourceBundle b = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.iskra.messages");
        try {
            return b.getString(String.format("%d", error));
        } catch (Throwable ex) {
            return b.getString("undefined");
        }
    }

    /**
     * Always throws after notifying, so every call ends the caller's sequence.
     */
    private void notifyError(Operation op, String procedure, int result) throws Exception {
        notifyOperationError(op, procedure, getMessage(result));
        throw new Exception("Can't print document,proc=" + procedure + ",res=" + result);
    }

    /**
     * Tries one recovery step per known code and returns 0 only when that step succeeds. Code 21
     * closes a Z-report to memory, recording its number; 7 begins a session; and 37 opens a shift.
     * Code 55 sets globalError and is returned unchanged, as is any other code.
     */
    private int processError(int error) throws IOException {
        log.info("Пытаюсь устранить ошибку: " + error);
        if (error == 21) {
            return closeReportZToMem().getResult();
        } else if (error == 7) {
            log.info("Пробую выполнить команду 'начало сеанса'");
            int res = api.beginSession();
            addRes(res);
            return res;
        } else if (error == 37) {
            log.info("Пробую выполнить команду 'Открыть смену'");
            int res = api.openShift();
            addRes(res);
            return res;
        } else if (error == 55) {
            log.info("Установлена глобальная ошибка ФРа");
            globalError = true;
        }
        return error;
    }

    /**
     * Copies each status value into the outer instance only when it changed, logging the new
     * value. printerStatus keeps the array reference passed in.
     */
    private class LocalApiListener implements IskraApiListener {

        @Override
        public void onStatus(int constantStatus, int currentStatus, byte[] printerStatus) {
            
            if (IskraKkm.this.constantStatus != constantStatus) {
                IskraKkm.this.log.info("Постоянный статус ККМ =" + constantStatus);
                IskraKkm.this.constantStatus = constantStatus;
            }
            if (IskraKkm.this.currentStatus != currentStatus) {
                IskraKkm.this.log.info("Текущий статус ККМ =" + currentStatus);
                IskraKkm.this.currentStatus = currentStatus;
            }
            if (!Arrays.equals(printerStatus, IskraKkm.this.printerStatus)) {
                IskraKkm.this.log.info("Текущий статус принтера =" + Arrays.toString(printerStatus));
                IskraKkm.this.printerStatus = printerStatus;
            }
        }
    }

    /**
     * A ping refreshes currentStatus; if any of the low three bits is set, the open document is
     * cancelled and the result of that call is not checked.
     */
    private void validateState() throws IOException {
        api.ping();
        if ((currentStatus & 7) > 0) {
            api.cancelCheck();
        }
    }

    /**
     * Makes up to three attempts. A success returns 0, and a failure that processError cannot
     * clear returns the recovery code. A failure that recovery clears leads to another attempt.
     * After three rounds, the value returned is whatever the last processError call returned.
     */
    private int openCheck(Operation operation, byte type) throws IOException {
        int res = 0;
        for (int i = 0; i < 3; i++) {
            log.info("Открываю документ");
            res = api.openCheck(type);
            addRes(res);
            if (res == 0) {
                return res;
            } else {
                res = processError(res);
                if (res != 0) {
                    return res;
                }
            }
        }
        return res;
    }

    @Override
    public void setDefaultValues() {
        log.info("Настройки 'по-умолчанию' отсуствуют");
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        print(operation, renderData);
    }

    @Override
    public ReportResult closeReportZToMem() throws IOException {
        log.info("Снимаю Z-отчет в память");
        int res = api.putReportToMemory();
        addRes(res);
        Resources resources = api.getResources();
        log.info("Информация о номерах документов: " + resources);
        if (resources.getError() == 0) {
            addNumber((short) resources.getzReportLastNumber());
        }

        return new ReportResult(res, res != 0, getMessage(res));
    }

    /**
     * Returns null when the file is missing or unreadable, or holds something other than a
     * Short[]. The LinkedList copy lets formReportZMem remove entries through its iterator.
     */
    private List<Short> getNumbers() {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(path));
            Object obj = ois.readObject();
            if (!(obj instanceof Short[])) {
                return null;
            }
            List<Short> data = new LinkedList<Short>();
            data.addAll(Arrays.asList((Short[]) obj));
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    //сделаем вид
                }
            }
        }
    }

    /**
     * The list is created on first use. Numbers of zero or below are rejected and duplicates are
     * ignored, with the Short unboxed for a value comparison. Each new number is saved at once.
     */
    private void addNumber(short number) {
        log.info("Пробую добавить смену в память: " + number);
        if (numbers == null) {
            numbers = new LinkedList<Short>();
        }
        if (number > 0) {
            for (Short val : numbers) {
                if (val == number) {
                    log.info("Номер такого отчета уже есть в смене");
                    return;
                }
            }
            numbers.add(number);
            updateData();
        } else {
            log.info("Номер смены неверен");
        }

    }

    /**
     * Overwrites the file with the whole list as a Short[]. Failures are only logged, so the
     * in-memory list can then differ from the file until the next successful save.
     */
    private void updateData() {
        ObjectOutputStream oos = null;
        try {
            FileUtil.checkFile(path);
            oos = new ObjectOutputStream(new FileOutputStream(path));
            oos.writeObject(numbers.toArray(new Short[numbers.size()]));
            log.info("Обновленный список успещно сохранен");
        } catch (Exception ex) {
            log.error("Ошибка при сохранении данных", ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    //сделаем вид
                }
            }
        }
    }

    @Override
    public PrinterType getType() {
        return PrinterType.Kkm;
    }

    @Override
    public ReportResult formReportDateRange(Date start, Date finish, boolean shortReport, String password) throws IOException {
        // A short report passes mode 5 and a full one mode 4.
        int res = api.fiscalReportByDateRange(start, finish, shortReport?5:4);
        return new ReportResult(res, res != 0, getMessage(res));
    }

    @Override
    public void print(CustomData data, RenderData renderData) throws IOException {
        // Only the first rendered string is printed, then the paper is fed 4 lines plus the
        // configured scroll: a scroll of 3 feeds 7, and null feeds 4.
        String [] str = RenderManager.renderingCustomData(DeviceType.IskraKkm, data, renderData);
        if (str != null && str.length > 0) {
            printer.init(new PosPrinterOptions());
            printer.print(str[0]);
            printer.scroll(4 + (options.getScroll() == null ? 0 : options.getScroll()));
            printer.fullCut();
        } else {
            log.info("Нечего печатать");
        }
    }

    @Override
    public boolean isNeedCorrectTime() throws IOException {
        return false;
    }

    @Override
    public void correctTime() throws IOException, InterruptedException {
    }

}
