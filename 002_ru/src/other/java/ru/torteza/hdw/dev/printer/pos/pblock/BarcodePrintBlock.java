/*
 * Prints one two-dimensional barcode on a POS printer, using either the printer's own barcode
 * command or a rendered image. print first asks the printer's BarcodeApi whether it supports this
 * type, and if so it sends the raw value directly. Otherwise it renders the barcode with
 * BarcodeGenerator into a file at a fixed barcode path and prints that file through the ImageApi
 * at the stored size. Rendering and image errors are logged, not thrown.
 */
package ru.torteza.hdw.dev.printer.pos.pblock;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.PrnUtils;
import ru.torteza.hdw.dev.printer.pos.BarcodeApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.hdw.dev.printer.pos.img.BarcodeException;
import ru.torteza.hdw.dev.printer.pos.img.BarcodeGenerator;

public class BarcodePrintBlock implements PrintBlock {

    /**
     * Size values are bit flags, so SIZE_DOUBLE is 1 | 2 = 3 and doubles both width and height.
     */
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_DOUBLE_WIDTH = 1 << 0;
    public static final int SIZE_DOUBLE_HEIGHT = 1 << 1;
    public static final int SIZE_DOUBLE = SIZE_DOUBLE_WIDTH | SIZE_DOUBLE_HEIGHT;
    public static final String TYPE_QRCODE = "qrcode";
    public static final String TYPE_PDF417 = "pdf417";
    public static final String TYPE_DATA_MATRIX = "dm";
    private final static String NAME = "barcodesrc.png";
    private final String value;
    private final String type;
    private final Map<String, String> params;
    private final int size;
    private final Logger log;

    public BarcodePrintBlock(String type, String value, int size, Map<String, String> params, Logger log) {
        this.size = size;
        this.value = value;
        this.type = type;
        this.params = params;
        this.log = log;
    }

    @Override
    public void print(PosPrinterApi api) throws IOException, InterruptedException {
        BarcodeApi barcodeApi = api.getBarcodeApi();
        // The native path is taken only when the type maps to a nonzero flag that the printer
        // reports. For example, pdf417 maps to 2, and supported types 3 gives 3 & 2 = 2, so the
        // printer draws the barcode itself. An unknown type maps to 0 and always falls through to
        // the image path.
        if (barcodeApi != null && (barcodeApi.getSupportedTypes() & getTypeByStr(type)) != 0) {
            barcodeApi.printBarcode(value);
        } else {
            ImageApi imageApi = api.getImageApi();
            if (imageApi != null) {
                try {
                    if (TYPE_PDF417.equals(type)) {
                        BarcodeGenerator.generatePDF417(PrnUtils.getBarcodePath(NAME), value, params);
                    } else if (TYPE_QRCODE.equals(type)) {
                        BarcodeGenerator.generateQRCode(PrnUtils.getBarcodePath(NAME), value, params);
                    } else if (TYPE_DATA_MATRIX.equals(type)) {
                        BarcodeGenerator.generateDataMatrix(PrnUtils.getBarcodePath(NAME), value, params);
                    } else {
                        throw new BarcodeException("Wrong barcode type: " + type);
                    }
                    // The image is read back from the same fixed path it was just written to, so
                    // the generation step must come before this call.
                    imageApi.printImage(PrnUtils.getBarcodePath(NAME), size);
                } catch (WrongImageException | BarcodeException ex) {
                    log.error("Error on process image", ex);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "BarcodePrintBlock{" + "value=" + value + ", type=" + type + ", name=" + NAME + ", size=" + size + '}';
    }

    // Bit flag of the barcode type as reported by BarcodeApi.getSupportedTypes()
    private int getTypeByStr(String type) {
        if (TYPE_PDF417.equals(type)) {
            return 2;
        } else if (TYPE_QRCODE.equals(type)) {
            return 1;
        } else if (TYPE_DATA_MATRIX.equals(type)) {
            return 4;
        }
        return 0;
    }

}
