/*
 * Adapts a TfaKkmDevice on a serial port to the BasePrinterApi interface. Markup text has its
 * formatting tags removed, is cut into chunks of up to 40 characters and is printed chunk by chunk
 * through the device. reset and cut only query the device status code, and getStatus is built from
 * the device state. Configuration, density and feed do nothing, and the identity getters return
 * fixed values.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.connection.BasePrinterApi;
import ru.torteza.hardware.device.print.kkm.tfa.model.OperationResult2;
import ru.torteza.hardware.device.print.kkm.tfa.model.TfaState;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

public final class TfaPrinter extends BasePrinterApi {

    /** Порт принтера */
    private final SerialPort port;
    /** Принтер */
    private final TfaKkmDevice printer;
    /** Логгер */
    private final Logger log;
    /** Значения тегов для текущей модели принтера */
    private final Map<Tags, String> modelMap;

    /**
     * The port is kept for getPort and also handed to the device wrapper, which performs the
     * exchanges.
     */
    public TfaPrinter(SerialPort port) {
        this.port = port;
        this.printer = new TfaKkmDevice(port);
        this.log = Logger.getLogger("print");
        // Stops "print" messages from reaching parent appenders; Logger.getLogger returns the same
        // logger for the same name, so this also affects other classes logging under "print".
        log.setAdditivity(false);

        // Bold, underline, alignment and small-font tags map to nothing, so they are removed; only
        // a line break turns into a newline.
        this.modelMap = new EnumMap<>(Tags.class);
        modelMap.put(Tags.BoldBegin, "");
        modelMap.put(Tags.BoldEnd, "");
        modelMap.put(Tags.UnderLineBegin, "");
        modelMap.put(Tags.UnderLineEnd, "");
        modelMap.put(Tags.AlignCenter, "");
        modelMap.put(Tags.AlignLeft, "");
        modelMap.put(Tags.AlignRight, "");
        modelMap.put(Tags.SmallBegin, "");
        modelMap.put(Tags.SmallEnd, "");
        modelMap.put(Tags.Br, "\n");
    }

    /**
     * Задает параметры печати.
     *
     * @param config настройки
     */
    @Override
    public void setConfig(PrintOptions config) throws IOException {
    }

    /**
     * Отправляет на печать строку текста txtData.
     *
     * @param txtData строка с текстом для печати
     */
    @Override
    public void setModel(String txtData) throws IOException {
        log.info("Печатаю текст");
        if (null != txtData && !txtData.isEmpty()) {
            //Заменяем значения тегов
            for (Tags tag : Tags.values()) {
                // Tags without a map entry are also replaced with an empty string, so no tag
                // marker reaches the device.
                String replacement = modelMap.get(tag);
                if (null == replacement) {
                    replacement = "";
                }
                txtData = txtData.replace(tag.getString(), replacement);
            }
            // The dot does not match line terminators, so each newline ends a chunk and is itself
            // dropped, and an empty line prints nothing. Example: a 90-character line is sent as
            // 40, 40 and 10 characters.
            Matcher mode = Pattern.compile(".{1,40}").matcher(txtData);
            while (mode.find()) {
                String line = mode.group(0);
                // Each chunk is a separate device call with zero for both leading arguments; the
                // returned code is only logged, and an IOException stops the rest of the text.
                int result = printer.printText(0, 0, line);
                log.info("Печатаю строку: " + line + ", результат=" + result);
            }
        }

        log.info("Закончил печать текста");
    }

    @Override
    public void setMode(int mode) throws IOException {
        // Passes the mode value straight to printLines.
        printer.printLines(mode);
    }

    @Override
    public void reset() throws IOException {
        // Sends a status request and discards the code, so a failed exchange surfaces only as an
        // IOException.
        printer.getStatusCode();
    }

    /**
     * Завершает документ
     */
    @Override
    public void cut() throws IOException {
        printer.getStatusCode();
    }

    /**
     * Задает плотность печати
     *
     * @param value значение плотности
     * @throws IOException
     */
    @Override
    public void setDensity(int value) throws IOException {
    }

    /**
     * Запускает выдачу чека
     */
    @Override
    public void feed() throws IOException {
    }

    /**
     * Считывает статус принтера
     *
     * @return статус
     * @throws IOException в случае ошибки
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        // Each call reads the full device state, and status.getResult() supplies the flags copied
        // below.
        PrinterStatus ps = new PrinterStatus();
        OperationResult2<TfaState> status = printer.readKkmState();
        ps.setError(status.getResult().isPrinterNotOk());
        ps.setOnline(status.getResult().isPrinterNotReady());
        ps.setPaperEnd(status.getResult().isPrinterBusy());
        return ps;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getPort() {
        return port;
    }

    @Override
    public String getFirmware() {
        // These identification strings are fixed; nothing is read from the device.
        return "TDKasbi";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

    @Override
    public String getName() {
        return "n/a";
    }
}
