/*
 * Raw access: a status code, unprocessed text output, and flag bits 1, 2 and 4 that combine with
 * OR.
 */
package ru.torteza.hdw.dev.printer.pos;

import java.io.IOException;

public interface RawPrinterApi {
	
	static final int FLAG_BOLD = 1;
	
	static final int FLAG_UNDERLINE = 2;
	
	static final int FLAG_REVERSE = 4;
	
	int getStatus();
	
	void writeRaw(String rawText) throws IOException;
	
}
