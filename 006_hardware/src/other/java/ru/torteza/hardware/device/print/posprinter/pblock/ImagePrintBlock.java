/*
 * Print block that sends an existing image, identified by name, to the printer at one of the size
 * flags, holding only the two constructor values.
 */
package ru.torteza.hardware.device.print.posprinter.pblock;

import java.io.IOException;

import ru.torteza.hardware.device.print.posprinter.api.PrinterApi;

public class ImagePrintBlock implements PrintBlock {

    /**
     * TemplateParser uses these flags for both images and barcodes; a combined value such as 3
     * means double width and height.
     */
    public static final int SIZE_NORMAL = 0x00;
    public static final int SIZE_DOUBLE_WIDTH = 0x01;
    public static final int SIZE_DOUBLE_HEIGHT = 0x02;
    public static final int SIZE_DOUBLE = SIZE_DOUBLE_WIDTH | SIZE_DOUBLE_HEIGHT;

    private final String name;
    private final int size;

    public ImagePrintBlock(String name, int size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public void print(PrinterApi api) throws IOException {
        api.printImage(name, size);
    }

    @Override
    public String toString() {
        return "ImagePrintBlock{" + "name=" + name + ", size=" + size + '}';
    }

}
