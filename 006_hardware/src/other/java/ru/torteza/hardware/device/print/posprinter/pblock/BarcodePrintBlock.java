/*
 * Print block that renders a barcode into an image file and then prints that file. TemplateParser
 * creates these from barcode tags. print first writes the image through BarcodeGenerator at
 * PrnUtils.getPath(name), then calls printImage with the bare name, so both calls must resolve to
 * the same file. Every instance writes the same static file name, so each barcode replaces the
 * previous image before it is printed.
 */
package ru.torteza.hardware.device.print.posprinter.pblock;

import com.google.zxing.WriterException;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.posprinter.PrnUtils;
import ru.torteza.hardware.device.print.posprinter.api.PrinterApi;
import ru.torteza.hardware.device.print.posprinter.img.BarcodeGenerator;

public class BarcodePrintBlock implements PrintBlock {

    /**
     * Size values are bit flags passed unchanged to printImage; SIZE_DOUBLE is 0x01 | 0x02 = 0x03.
     */
    public static final int SIZE_NORMAL = 0x00;
    public static final int SIZE_DOUBLE_WIDTH = 0x01;
    public static final int SIZE_DOUBLE_HEIGHT = 0x02;
    public static final int SIZE_DOUBLE = SIZE_DOUBLE_WIDTH | SIZE_DOUBLE_HEIGHT;

    public static final String TYPE_QRCODE = "qrcode";
    public static final String TYPE_PDF417 = "pdf417";
    public static final String TYPE_ITF = "itf";
    public static final String TYPE_CODE128 = "code128";

    private static final String name = "barcodesrc.png";
    private final String value;
    private final String type;
    private final int size;
    private final Map<String, String> params;
    private final Logger log;
    
    public BarcodePrintBlock(String type, String value, int size, Map<String, String> params, Logger log) {
        this.size = size;
        this.value = value;
        this.type = type;
        this.params = params;
        this.log = log;
    }
    
    @Override
    public void print(PrinterApi api) throws IOException {
        try {
            if(TYPE_PDF417.equals(type)) {
                BarcodeGenerator.generatePDF417(PrnUtils.getPath(name), value);
            } else if(TYPE_ITF.equals(type)) {
                BarcodeGenerator.generateITF(PrnUtils.getPath(name), value);
            } else if(TYPE_CODE128.equals(type)) {
                BarcodeGenerator.generateCode128(PrnUtils.getPath(name), value, params);
            } else {
                BarcodeGenerator.generateQRCode(PrnUtils.getPath(name), value, params);
            }
            api.printImage(name, size);
        } catch(WriterException ex) {
            log.error("Error on process image", ex);
        }
    }
    

    @Override
    public String toString() {
        return "BarcodePrintBlock{"
                + "value=" + value
                + ", type=" + type
                + ", name=" + name 
                + ", size=" + size 
                + '}';
    }
    
}
