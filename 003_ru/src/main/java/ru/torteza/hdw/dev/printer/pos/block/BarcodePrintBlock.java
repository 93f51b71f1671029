/*
 * Prints one barcode block on a POS printer through whichever interface the printer offers. A QR
 * code goes straight to the raw interface as its value text when that interface exists. Every
 * other case, and a QR code with no raw interface, is first rendered to an image file by the
 * barcode writer. That image is then loaded through the image interface at the given size. With
 * neither interface available, nothing is printed.
 */
package ru.torteza.hdw.dev.printer.pos.block;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.PrinterResources;
import ru.torteza.hdw.dev.printer.pos.RawPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.img.BarcodeException;
import ru.torteza.hdw.dev.printer.pos.img.BarcodeWriter;

/**
 * Служебный класс для печати штрих-кода
 */
public final class BarcodePrintBlock implements PrintBlock {

    /** Код типа - нет */
    private static int NONE_CODE = 0;

    /** Код типа - QR-код */
    private static int QRCODE_CODE = 1;

    /** Код типа - PDF */
    private static int PDF417_CODE = 2;

    private static int DM_CODE = 3;

    /** Тип - QR-код */
    private static String TYPE_QRCODE = "qrcode";

    /** Тип - PDF */
    private static String TYPE_PDF417 = "pdf417";

    /** Тип - Datamatrix */
    private static String TYPE_DATAMATRIX = "dm";

    /** Имя файла для печати */
    private static final String IMAGE_FILE_NAME = "barcodesrc.png";

    /** Значение */
    private final String value;

    /** Тип */
    private final String type;

    /** Параметры */
    private final Map<String, String> params;

    /** Размер */
    private final int size;

    /** Логгер */
    private final Logger logger;

    /**
     * Конструктор
     *
     * @param type - тип штрих-кода.
     * @param value - значение, закодированное в штрих-коде.
     * @param size - размер итогового изображения.
     * @param params - настройки штрих-кода.
     * @param log - логгер.
     */
    public BarcodePrintBlock(
            final String type,
            final String value,
            final int size,
            final Map<String, String> params,
            final Logger log) {
        // Arguments are stored unchecked; a null or unknown type reaches the logged type error
        // when an image interface exists.
        this.size = size;
        this.value = value;
        this.type = type;
        this.params = params;
        this.logger = log;
    }

    @Override
    public final void print(final PosPrinterApi api) throws IOException, InterruptedException {
        // The type code is masked with 1. qrcode maps to 1 and passes the mask. pdf417 maps to 2
        // and dm to 4, so both give 0 and take the image route, as does an unknown type with code
        // 0.
        RawPrinterApi rawApi;
        // средствами принтера печатается только QR-код
        if ((rawApi = api.getRawApi()) != null && ((1 & toTypeCode(type)) != 0)) {
            // The value is sent as it is and the method returns, so no image is made for this
            // block.
            rawApi.writeRaw(value);
            return;
        }
        ImageApi imageApi;
        if ((imageApi = api.getImageApi()) != null) {
            try {
                // Every type writes to the same file name, and the load below reads that file
                // back, so generation has to finish before the load.
                if (TYPE_PDF417.equals(type)) {
                    BarcodeWriter.generatePdf417(
                            PrinterResources.getBarcodeFile(IMAGE_FILE_NAME), value, params);
                } else if (TYPE_QRCODE.equals(type)) {
                    BarcodeWriter.generateQr(PrinterResources.getBarcodeFile(IMAGE_FILE_NAME), value, params);
                } else if (TYPE_DATAMATRIX.equals(type)) {
                    BarcodeWriter.generateDataMatrix(PrinterResources.getBarcodeFile(IMAGE_FILE_NAME), value, params);
                } else {
                    throw new BarcodeException("Wrong barcode type: " + type);
                }
                // size is passed through unchanged; from the template parser it is 0 for normal, 1
                // for double width, 2 for double height or 3 for double size.
                imageApi.loadImageWithMode(PrinterResources.getBarcodeFile(IMAGE_FILE_NAME), size);
            } catch (WrongImageException | BarcodeException e) {
                // Only image and barcode errors are logged and swallowed, so the remaining blocks
                // still print; an IOException from the printer propagates to the caller.
                logger.error("Error on process image", e);
            }
        }
    }

    @Override
    public final String toString() {
        return "BarcodePrintBlock{" + "value="
                + value + ", type="
                + type + ", name="
                + IMAGE_FILE_NAME + ", size="
                + size + '}';
    }

    /**
     * print tests only the lowest bit of this code, which is why dm's 4 sends it to the image
     * route.
     */
    private static int toTypeCode(final String type) {
        if (TYPE_PDF417.equals(type)) {
            return PDF417_CODE;
        } else if (TYPE_QRCODE.equals(type)) {
            return QRCODE_CODE;
        } else if (TYPE_DATAMATRIX.equals(type)) {
            return 4;
        } else {
            return NONE_CODE;
        }
    }
}
