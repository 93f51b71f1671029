/*
 * Partial PrinterApi base whose image loading and image printing do nothing, so subclasses may
 * omit them.
 */
package ru.torteza.hardware.device.print.posprinter.api;

import java.io.File;
import java.io.IOException;

public abstract class BasePrinterApi implements PrinterApi {

    @Override
    public void printImage(String id, int height) throws IOException {
    }

    @Override
    public void loadImage(File file) throws IOException {
    }
}
