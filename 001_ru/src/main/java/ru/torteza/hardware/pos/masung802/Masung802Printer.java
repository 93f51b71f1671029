/*
 * Drives a Masung EP802-TU receipt printer over a serial or USB port, adding QR printing, status
 * and identity queries to the generic POS printer base. Status reads go through a
 * MasungStatusReader that shares this printer's port. QR text is sent inside the command framing
 * of the static writeText. Each identity field comes from its own one-command query in
 * readInfoField. The same object is returned as the printer, status provider and info view.
 */
package ru.torteza.hardware.pos.masung802;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosStatusReader;
import ru.torteza.hardware.pos.generic.AbstractPosPrinter;
import ru.torteza.hdw.dev.printer.pos.ImagePrinter;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PrinterConfig;
import ru.torteza.hdw.dev.printer.pos.PrinterInfo;
import ru.torteza.hdw.dev.printer.pos.QrCodePrinter;
import ru.torteza.hdw.dev.printer.pos.StatusProvider;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.OutputPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Masung802Printer extends AbstractPosPrinter implements QrCodePrinter, PrinterInfo {

    protected final BidirectionPort port;
    protected final Logger logger;
    private final PosStatusReader statusReader;
    
    public Masung802Printer(SerialPort port, PrinterConfig ck, Logger logger) {
        this(port, ck, "masung802", logger);
    }

    public Masung802Printer(UsbPort port, PrinterConfig ck, Logger logger) {
        this(port, ck, "masung802", logger);
    }

    /**
     * Both public constructors end here with the fixed name "masung802". The 2000 ms timeout is
     * set on the shared port after the status reader is built, so it also governs the reader's
     * later byte reads and the info queries.
     */
    public Masung802Printer(BidirectionPort port, PrinterConfig ck, String name, Logger logger) {
        super(port, ck, name, logger);
        this.port = port;
        this.logger = logger;
        statusReader = new MasungStatusReader(port, logger);
        port.setTimeout(2000);
    }

    @Override
    public PosPrinterState readStatus() throws IOException {
    	return statusReader.readState();
    }
    
    @Override
    public int getSupportedImageCount() {
    	return 1;
    }
    
	@Override
	public void printQrCode(String t) throws IOException {
		// QR content goes out through writeText, so the printer receives the raw text between the
		// opening and closing command sequences.
		writeText(port, t);
	}


	@Override
	public QrCodePrinter asPrinter() {
		return this;
	}


	@Override
	public StatusProvider asStatusProvider() {
		return this;
	}


	@Override
	protected void printImageUnsupported(File f) throws WrongImageException, IOException, InterruptedException {
		logger.info("Not supported");
	}

	@Override
	protected void printImage(File f, int s) throws IOException, WrongImageException, InterruptedException {
		ImagePrinter.print(port, f, s, logger);
	}

	public static void writeText(OutputPort p, String s) throws IOException {
		p.write((byte)0x13, (byte)0x50, (byte)0x48, (byte)4, (byte)2); 
		// getBytes() without a charset uses the JVM's default encoding, so non-ASCII text depends
		// on that setting. The following zero byte ends the text before the closing sequence.
		p.write(s.getBytes()); 
		p.write(new byte[]{0}); 
		p.write((byte)0x13, (byte)0x50, (byte)0x48, (byte)5); 
	}

	@Override
	public PrinterInfo asInfo() {
		return this;
	}

	@Override
	public int getErrorCode() throws IOException {
		// No error code is queried from this model, so callers always get 0.
		return 0;
	}

	@Override
	public String getManufacturer() throws IOException {
		return readInfoField(0x04);
	}

	@Override
	public String getFirmwareVersion() throws IOException {
		// Sends three separate queries, for fields 5, 1 and 2, and joins the trimmed replies with
		// single spaces. An empty reply still leaves its separator.
		return readInfoField(0x05) + " " + readInfoField(0x01) + " " + readInfoField(0x02); 
	}

	@Override
	public String getModelName() throws IOException {
		return readInfoField(0x03);
	}


	// GS I n: reads a printer information field
	private String readInfoField(int i) throws IOException {
		port.write((byte)0x1D, (byte)0x49, (byte)i);
		// The reply is decoded and trimmed, so padding spaces or line ends around the field are
		// dropped.
		return ByteUtil.Text.decode(port.tryRead(20)).trim();
	}
	
}
