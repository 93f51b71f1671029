package ru.torteza.hdw.dev.printer.pos.block;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.PrinterResources;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;

/**
 * Служебный класс для печати картинки
 */
public final class ImagePrintBlock implements PrintBlock {

    /** Имя файла для печати */
    private final String name;

    /** Размер */
    private final int size;

    /** Логгер */
    private final Logger logger;

    /**
     * Конструктор
     *
     * @param name - имя образа.
     * @param size - размер итогового изображения.
     * @param log - логгер
     */
    public ImagePrintBlock(final String name, final int size, final Logger log) {
        this.name = name;
        this.size = size;
        this.logger = log;
    }

    @Override
    public final void print(final PosPrinterApi api) throws IOException {
        // Nothing is printed when the printer has no image API.
        if (api.getImageApi() != null) {
            try {
                // Every exception, including IOException, is logged and dropped, so a missing logo
                // does not stop the rest of the receipt.
                api.getImageApi().loadImageWithMode(PrinterResources.getLogoTemplateFile(name), size);
            } catch (Exception e) {
                logger.error("Error on print image", e);
            }
        }
    }

    @Override
    public final String toString() {
        return "ImagePrintBlock{" + "name=" + name + ", size=" + size + '}';
    }
}
