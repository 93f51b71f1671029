/*
 * Print block for a run of literal template text, sent to the printer through setModel.
 */
package ru.torteza.hardware.device.print.pos.block;

import java.io.IOException;

import ru.torteza.hardware.device.print.connection.PrinterApi;

public final class TextPrintBlock implements PrintBlock {

	private final String text;

	public TextPrintBlock(String text) {
		this.text = text;
	}

	@Override
	public void print(PrinterApi printer) throws IOException {
		// Null and empty text are skipped, so the empty pieces between adjacent tags send nothing
		// to the printer.
		if(text != null && !text.isEmpty()) {
			printer.setModel(text);
		}
	}
	
	@Override
	public String toString() {
		return "TextPrintBlock{" + "text=" + text + '}';
	}

}
