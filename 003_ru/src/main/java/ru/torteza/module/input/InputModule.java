/*
 * Contract for an input module that is started with an environment and a parent to return to, and
 * that supplies a scanner listener and a sum screen description.
 */
package ru.torteza.module.input;

import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Module;
import ru.torteza.module.Restorable;

public interface InputModule extends Module, Restorable {
    void start(Environment env, Restorable parent) throws DescriptionException, ModuleInitException;

    ScanDataListener getBarcodeScannerListener();

    SumScreenDescription createSSD(Environment env);
}
