/*
 * Printer implementation that delegates device work to a PosPrinterApi, shaped by PosPrtOptions.
 * init fills a DeviceInfo from the optional info API, resets the printer and uploads a logo when
 * an image API exists. print normalises the text and splits it into parts at cut markers. Each
 * part goes to the protected print, which parses template blocks and lets each block drive the
 * API, then scrolls, cuts and ejects. Statistic and security APIs are used only when the API
 * returns them.
 */
package ru.torteza.hdw.dev.printer.pos;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.KkmModule;
import ru.torteza.hdw.dev.printer.Printer;
import ru.torteza.hdw.dev.printer.PrnUtils;
import ru.torteza.hdw.dev.printer.pos.pblock.PrintBlock;
import ru.torteza.hdw.dev.printer.pos.pblock.TemplateParser;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.ByteUtil;

/**
 * Универсальный драйвер для принтеров поддерживающих ESC/POS.
 */
public class PosPrinter implements Printer {

    private static final String DRIVER_VERSION = "2.0.1";

    private final String type;
    private final PosPrinterApi api;
    private final PosPrtOptions options;
    private Logger log;

    /**
     * All four arguments are required; any null throws NullPointerException before a field is
     * assigned.
     */
    public PosPrinter(String type, PosPrinterApi api, PosPrtOptions options, Logger log) {

        if (type == null) {
            throw new NullPointerException("Type is null");
        }
        if (api == null) {
            throw new NullPointerException("PosPrinterApi is null");
        }
        if (options == null) {
            throw new NullPointerException("PosPrtOptions is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }

        this.type = type;
        this.api = api;
        this.options = options;
        this.log = log;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public DeviceInfo init() throws IOException {
        log.info("-----------------------------------------------------------");

        DeviceInfo di = new DeviceInfo((short) 0, type);
        di.setPort(api.getPortAsStr());
        di.setDriver(DRIVER_VERSION);

        //Вывод дополнительной информации, если она предоставляется принтером
        InfoApi ia = api.getInfoApi();
        // getInfoApi may return null; vendor, model and firmware then stay unset in the
        // DeviceInfo.
        if (ia != null) {
            log.info("Printer provides info api, request info");

            int id = ia.getModelId();
            log.info("    Device Id: " + id + " " + String.format("(0x%02x)", id));

            String vendor = ia.getVendor();
            log.info("    Vendor: " + vendor);
            di.setVendor(vendor);

            String model = ia.getModel();
            log.info("    Model: " + model);
            di.setModel(model + ", " + ByteUtil.toString(new int[]{id}));

            String firmware = ia.getFirmware();
            log.info("    Firmware: " + firmware);
            di.setFirmware(firmware);
        }

        //Ресет принтера
        try {
            // A failed reset is only logged, and init continues; only IOException is caught here.
            log.info("Try to reset printer");
            api.reset();
            log.info("Success!");
        } catch (IOException ex) {
            log.info("Error: " + ex.getMessage());
        }

        log.info("Print width : " + options.getWidth());
        log.info("Left margin : " + options.getLeftMargin());
        log.info("Paper scroll : " + options.getScroll());
        log.info("Eject : " + options.getEject());
        log.info("Encoding : " + options.getEncode());
        di.setInfo("width:" + options.getWidth() + ", margin:" + options.getLeftMargin() +
                ", scroll:" + options.getScroll() + ", eject:" + options.getEject() +
                ", enc:" + options.getEncode());

        // Загрузка логотипа
        ImageApi ima = api.getImageApi();
        if (ima != null) {
            log.info("Printer support image api, load image");

            File f = PrnUtils.getLogoPath("logo.png");
            // A missing or unreadable logo file skips the upload, and any exception from loadImage
            // is logged without failing init.
            if (f.canRead()) {
                try {
                    ima.loadImage(f);
                    log.info("Success!");
                } catch (Exception ex) {
                    log.error("Error on loading: " + ex.getMessage());
                }
            } else {
                log.info("Logo file is not found, skip load. Search path: " + f.getAbsolutePath());
            }
        }

        return di;
    }

    @Override
    public void close() {
        api.close();
    }

    @Override
    public KkmModule getKkmModule() {
        // No fiscal module here; this always returns null.
        return null;
    }

    @Override
    public void print(String text) throws IOException {
        if (text == null) {
            throw new NullPointerException("Text is null");
        }
        String pt = text;
        // Applies every character substitution from PosPrinterUtils.getReplaceMap before any
        // markup handling.
        for (Map.Entry<Character, Character> e : PosPrinterUtils.getReplaceMap().entrySet()) {
            pt = pt.replace(e.getKey(), e.getValue());
        }

        StatisticApi statisticApi = api.getStatisticApi();
        //Включить логирование статистики принтера, если принтер поддерживает statistic api
        statLogging(statisticApi);

        // Order matters: each <!br> marker and the line break after it are removed before the
        // remaining line breaks become <br>. So "x<!br>\ny" becomes "xy" while "x\ny" becomes
        // "x<br>y", and "a\nb<cut/>c" then splits into "a<br>b" and "c".
        String[] docs = pt
                .replace("<!br><br>", "")
                .replace("<!br>\r\n", "")
                .replace("<!br>\n", "")
                .replace("\r\n", "<br>")
                .replace("\n", "<br>")
                .split("<cut/>");

        int docsLen = docs.length;

        // String.split drops trailing empty strings, so text made only of <cut/> yields no parts,
        // and neither security nor printing runs. An empty text yields one empty part, which the
        // loop skips.
        if (docsLen > 0) {
            //Если принтер поддерживает SecurityApi, то печатаем защиту
            SecurityApi securityApi = api.getSecurityApi();
            if (securityApi != null) {
                log.info("Printer supports security api, process it");
                securityApi.process();
            }

            // first flips after the first element even when it is blank, so "<cut/>abc" still
            // waits 5 seconds before printing "abc".
            boolean first = true;
            try {
                for (String str : docs) {
                    if (!str.trim().isEmpty()) {
                        if (!first) {
                            Thread.sleep(5000);
                        }
                        print(str, 0);
                    }
                    if (first) {
                        first = false;
                    }
                }
                // After all parts: a one-second pause, then a second statistics dump.
                Thread.sleep(1000);
                statLogging(statisticApi);
            } catch (InterruptedException ex) {
                // Interruption abandons the remaining parts and restores the thread's interrupt
                // flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void statLogging(StatisticApi statisticApi) throws IOException {
        if (statisticApi != null) {
            log.info("Printer statistics:");
            log.info("    Paper length : " + statisticApi.getPrintedLength());
            log.info("    Cuts number  : " + statisticApi.getCutsNumber());
            log.info("    Retracting   : " + statisticApi.getRetrackingNumber());
            log.info("    Power up     : " + statisticApi.getPowerUpNumber());
        }
    }

    /**
     * Runs once per non-empty part in this order: api.init, template blocks in parse order,
     * optional scroll, cut with cutType (0 from the public print), optional eject.
     */
    protected void print(String text, int cutType) throws IOException,
            InterruptedException {

        log.info("Init printer: " + options);
        api.init();

        log.info("Process text (len=" + text.length() + "): " + text);
        List<PrintBlock> pbs = TemplateParser.parce(text, log);
        log.info("Blocks count: " + pbs.size());

        for (PrintBlock pb : pbs) {
            log.info("Print block: " + pb);
            pb.print(api);
        }
        if (options.getScroll() > 0) {
            log.info("Make scroll: " + options.getScroll());
            api.scroll(options.getScroll());
        }

        // Long texts wait before the cut at half a millisecond per character: 3000 characters
        // sleep 1500 ms, and 1000 or fewer skip the wait.
        if (text.length() > 1000) {
            int sleep = (int) (text.length() * 0.5);
            log.info("Sleep: " + sleep + " ms");
            Thread.sleep(sleep);
        }
        log.info("Cut");
        api.cut(cutType);

        if (options.getEject() > 0) {
            log.info("Eject document " + options.getEject());
            api.eject(options.getEject());
        }

        log.info("Print done");
    }

    @Override
    public DeviceState requestState() throws IOException {
        DeviceState ds = api.getStatus();

        //check enabled PNE sensor in options
        if (!options.isUsePneSensor()) {
            // With the sensor disabled, bit 0 of the flags is cleared and the other bits are kept,
            // so flags 5 become 4. Class and state are copied unchanged.
            ds = new DeviceState(ds.getDeviceClass(), ds.getState(), ds.getFlags() & ~1);
        }

        return ds;
    }

    @Override
    public short getPrinterClass() {
        return 0;
    }
}
