package ru.torteza.hardware.device.print.posprinter.api;

import java.io.File;
import java.io.IOException;

import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;

/**
 * Принтер призволяет загрузить лого, затем его напечатать.
 */
public interface PrinterApi {
    /**
     * Values passed as imageSize to printImage.
     */
    public static final int IMAGE_SIZE_NORMAL = 0; //Нормальный
    public static final int IMAGE_SIZE_DOUBLE = 3; //Двойной

    /**
     * Инициализация принтера: выставляет ширину печати и отступ из опций.
     */
    void init(PosPrinterOptions options) throws IOException;
    /** Печать текста*/
    void print(String text) throws IOException;
    /** выполнить прокрутку*/
    void scroll(int scroll) throws IOException;

    /**
     * PosPrinter calls the cut methods after scroll and before dispense.
     */
    void fullCut() throws IOException;

    void partialCut() throws IOException;
    /** Выдача чека на заданное число шагов*/
    void dispense(int lineCount) throws IOException;

    void reset() throws IOException;

    void loadImage(File image) throws IOException;

    void printImage(String id, int imageSize) throws IOException;

    PrinterStatus getStatus() throws IOException;

    /**
     * A result of 0 is treated as no device during detection.
     */
    int getModelId() throws IOException;

    /**
     * May return null. PosPrinter then uses a fixed port label.
     */
    Port getConnection();

    String getVendor();
    String getModel();
    String getFirmware();
}
