package ru.torteza.hdw.dev.printer.pos;

import java.io.IOException;

/**
 * Печать двумерных штрих-кодов
 */
public interface BarcodeApi {

    /**
     * Each type is a separate bit so they can combine in getSupportedTypes. For example, 5 means
     * QR code plus Data Matrix.
     */
    public static final int TYPE_QRCODE = 1;
    public static final int TYPE_PDF417 = 2;
    public static final int TYPE_DATA_MATRIX = 4;

    /**
     * @return возвращает bit-маску возможностей принтера по печати
     *    штрих-кодов разных типов. Если соответствующий bit выставлен в 1, значит
     *                            тип поддерживается
     */
    public int getSupportedTypes();

    /**
     * Command for printing barcode.
     * @param data parsed data
     * @throws IOException if occurs io exception
     */
    public void printBarcode(String data) throws IOException;

}
