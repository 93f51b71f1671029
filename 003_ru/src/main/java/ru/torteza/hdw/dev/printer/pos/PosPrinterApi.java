/*
 * Device-level operations that PosPrinter drives: connection lifecycle, initialisation, text
 * output, paper movement, cutting with CUT_FULL or CUT_PARTIAL, status, and optional feature APIs.
 * PosPrinter treats a null info, image, statistics or security API as unsupported.
 */
package ru.torteza.hdw.dev.printer.pos;

import java.io.IOException;

public interface PosPrinterApi {
	
	final static int CUT_FULL = 0;
	
	final static int CUT_PARTIAL = 1;
	
	void open() throws IOException;
	
	void disconnect();
	
	void initPrinter() throws IOException;
	
	void reset() throws IOException;
	
	String getPort();
	
	void setEncoding(String name) throws IOException;

	void printText(String text) throws IOException;
	
	void scroll(int lines) throws IOException;
	
	void cut(int mode) throws IOException;
	
	void eject(int mode) throws IOException;
	
	PosStatus getStatusApi() throws IOException;
	
	PrinterInfoApi getPrinterInfoApi();
	
	ImageApi getImageApi();

	RawPrinterApi getRawApi();

	PrinterReader getStatisticApi();

	FontApi getFontApi();

	Task2 getSecurityApi();
}
