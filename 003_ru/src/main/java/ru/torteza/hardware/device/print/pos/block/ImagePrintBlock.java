/*
 * Print block that passes an image file name and its size bits to the printer's reserveFile.
 */
package ru.torteza.hardware.device.print.pos.block;

import java.io.IOException;

import ru.torteza.hardware.device.print.connection.PrinterApi;

public final class ImagePrintBlock implements PrintBlock {

	private static int SIZE_NORMAL = 0b00;
	private static int SIZE_DOUBLE_WIDTH = 0b01;
	private static int SIZE_DOUBLE_HEIGHT = 0b10;
	private static int SIZE_DOUBLE = 0b11;
	private final String name;
	/**
	 * Bit 0 doubles the width and bit 1 doubles the height, so 0b11 doubles both, as
	 * TemplateParser sets it.
	 */
	private final int size;

	public ImagePrintBlock(String name, int size) {
		this.name = name;
		this.size = size;
	}

	@Override
	public void print(PrinterApi printer) throws IOException {
		printer.reserveFile(name, size);
	}

	@Override
	public String toString() {
		return "ImagePrintBlock{" + "name=" + name + ", size=" + size + '}';
	}
	
}
