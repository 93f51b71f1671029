/*
 * Adapts a ru.torteza.hardware.proto.shtihm.Api printer protocol to the BasePrinterApi interface
 * for plain-text receipt printing. print() maps each formatting tag through the tags table, cuts
 * the text into lines of at most 40 characters and sends them one by one. init() holds the receipt
 * with outCheck(true), and each cut releases it with outCheck(false) after a 700 ms pause, so
 * printing is expected to run between init() and a cut. Model information is fetched on the first
 * non-empty print and decides whether blank padding lines are added.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.io.Port;
import ru.torteza.system.util.ThreadUtil;

public class LeoPrinter extends BasePrinterApi {

    private ru.torteza.hardware.proto.shtihm.Api api;
    private Logger log;
    /**
     * Output strings for formatting tags. Every tag maps to an empty string except Br, which
     * becomes a newline, so the printer receives plain text.
     */
    protected Map<Tags, String> tags;

    private Info info;

    public LeoPrinter(ru.torteza.hardware.proto.shtihm.Api api) {
        if (api == null)
            throw new IllegalArgumentException("Нуждаюсь в Api");
        this.api = api;
        this.log = Logger.getLogger("print");
        this.log.setAdditivity(false);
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
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
        log.info("Захватить чек: " + api.outCheck(true));
    }

    @Override
    public void print(String text) throws IOException {
        print(text, 0);
    }

    @Override
    public String getFirmware() {
        return "n/a"; //todo прочитать
    }

    /**
     * total is the number of lines the caller counts as already used. Negative values are
     * rejected, and null or empty text returns before any device call.
     */
    public void print(String text, int total) throws IOException {
        if (total < 0)
            throw new IllegalArgumentException("Total не должно быть отрицательным");
        if (text == null || text.isEmpty())
            return;
        // Info is fetched from the device once and kept for this object's lifetime.
        if (info == null) {
            info = (Info) api.getInfo().getData();
        }
        // A tag missing from the map is replaced by an empty string rather than left in the text.
        for (Tags tag : Tags.values()) {
            String data = tags.get(tag);
            text = text.replace(tag.getString(), data == null ? "" : data);
        }
        Matcher m = Pattern.compile(".{1,40}").matcher(text);
        int i = 0;
        while (m.find()) {
            String prn = m.group(0);
            // Pieces shorter than 40 characters, such as line ends or short lines, are trimmed;
            // full-width pieces keep their leading and trailing spaces.
            if (prn.length() < 40) {
                prn = prn.trim();
            }
            log.info("Печатаю строку: " + prn + ", res=" + api.printString(prn, false));
            i++;
        }

        log.info("Всего напечатано строк: " + i);
        //Для модели 15 доматываем ленту пустыми строками до 22 строк с учетом total
        if (info != null && info.getModel() == 15) {
            log.info("Прокручиваю на " + (22 - i - total));
            for (int j = 0; j < 22 - i - total; j++)
                api.printString("          ", false);
        }
    }

    @Override
    public void scroll(int scroll) throws IOException {
        log.info("Прокручиваю на " + scroll);
        // A zero or negative count feeds nothing.
        if (scroll > 0)
            for (int j = 0; j < scroll; j++)
                api.printString("          ", false);
    }

    /**
     * Both cut methods wait 700 ms after cutting and then release the receipt held since init();
     * only the cut mode differs.
     */
    @Override
    public void fullCut() throws IOException {
        api.cut(true);
        ThreadUtil.sleep(700L);
        log.info("Выдача чека завершилась с результатом: " + api.outCheck(false));
    }

    @Override
    public void partialCut() throws IOException {
        api.cut(false);
        ThreadUtil.sleep(700L);
        log.info("Выдача чека завершилась с результатом: " + api.outCheck(false));
    }


    @Override
    public String getModel() {
        return "n/a";
    }

    @Override
    public void reset() throws IOException {
    }

    /**
     * A clear 0x02 bit in the status flags is read as paper near end, and a clear 0x80 bit as
     * paper end. A failed request sets only the error flag and leaves the paper fields at their
     * defaults.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        ru.torteza.hardware.proto.shtihm.Result<ru.torteza.hardware.proto.shtihm.Status> yr = api.getShortStatus();
        PrinterStatus printerStatus = new PrinterStatus();
        if (yr.isOk()) {
            ru.torteza.hardware.proto.shtihm.Status status = yr.getData();
            printerStatus.setPaperNearEnd((status.getFlags() & 0x02) == 0);
            printerStatus.setPaperEnd((status.getFlags() & 0x80) == 0);
        } else {
            log.error("Получена ошибка при запросе статуса: " + yr.isOk());
            printerStatus.setError(true);
        }
        return printerStatus;
    }

    @Override
    public void dispense(int steps) throws IOException {
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }


    @Override
    public Port getConnection() {
        return api.getPort();
    }

    @Override
    public String getVendor() {
        return "Штрих-М";
    }
}
