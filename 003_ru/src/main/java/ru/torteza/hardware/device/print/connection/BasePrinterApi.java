package ru.torteza.hardware.device.print.connection;

import java.io.File;
import java.io.IOException;

/**
 * Базовый API принтеров с пустыми операциями над файлами
 */
public abstract class BasePrinterApi implements PrinterApi {

    /**
     * Does nothing. Subclasses with file storage override this and sendFile.
     */
    @Override
    public void reserveFile(String filename, int size) throws IOException {
    }

    @Override
    public void sendFile(File file) throws IOException {
    }
}
