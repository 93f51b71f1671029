/*
 * Drives a serial receipt printer with text formatting switched off: the constructor maps every
 * bold, underline, alignment and small-font tag to null. Text goes out line by line with CR LF and
 * short pauses, and status is a one-byte query. Model id is fixed at 0, and scroll and reset do
 * nothing.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;

public class Av268Api_com extends GenericPrinterApi2<SerialPort> {

    public Av268Api_com(SerialPort serialPort) {
        super(serialPort);
        tags.put(Tags.BoldBegin, null);
        tags.put(Tags.BoldEnd, null);
        tags.put(Tags.UnderLineBegin, null);
        tags.put(Tags.UnderLineEnd, null);
        tags.put(Tags.AlignCenter, null);
        tags.put(Tags.AlignLeft, null);
        tags.put(Tags.AlignRight, null);
        tags.put(Tags.SmallBegin, null);
        tags.put(Tags.SmallEnd, null);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus status = new PrinterStatus();
        port.setTimeout(1000);
        byte[] req = new byte[] { 0x1b, 0x76 };
        port.write(req);
        int res = port.readByte();
        // Bit 0 of the reply is ignored and any other set bit flags an error. For example, 0x01
        // gives no error and 0x05 gives an error.
        status.setError((res & 0xfe) != 0x00 );
        return status;
    }

    @Override
    public int getModelId() throws IOException {
        // Always 0, which UsbPrinterApi.look treats as an unidentified printer.
        return 0;
    }

    @Override
    public void scroll(int scroll) throws IOException {
    }

    @Override
    public void fullCut() throws IOException {
        port.setTimeout(2000);
        log.info("Cut paper");
        port.write((byte) 0x0d, (byte) 0x0a, (byte) 0x1b, (byte) 0x69);
    }

    @Override
    public void partialCut() throws IOException {
        // Partial cut reuses the full cut, so both send the same bytes with a 2-second timeout.
        fullCut();
    }

    @Override
    public void init(PrintOptions options) throws IOException {
        port.setTimeout(500);
        port.write(tags.get(Tags.AlignLeft));
        port.write(tags.get(Tags.BoldEnd));
        port.write(tags.get(Tags.UnderLineEnd));
    }

    @Override
    public void print(String text) throws IOException {
        log.debug("Start print, replace tags");
        text = processTags(text);
        log.debug("Send data");
        port.setTimeout(200);
        try {
            // ".+" matches each run of characters between line terminators, so empty lines,
            // including those made by consecutive newlines, are never sent.
            Matcher m = Pattern.compile(".+").matcher(text);

            while (m.find()) {
                log.info("Print line: " + m.group(0));
                port.write(m.group(0).getBytes(encoding));
                port.write((byte)0x0d, (byte)0x0a);
                // Pauses 30 ms after each line and 100 ms after the last. An interrupt skips the
                // remaining lines and restores the thread's interrupt flag.
                Thread.sleep(30);
            }
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        log.debug("Stop print");
    }

    @Override
    public String getVendor() {
        return "Sysfuture";
    }

    @Override
    public String getModel() {
        return "";
    }

    @Override
    public void reset() throws IOException {
    }
}
