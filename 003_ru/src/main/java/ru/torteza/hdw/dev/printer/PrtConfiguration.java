/*
 * A configuration that holds exactly one of three printer setups. Each constructor sets the class
 * name and the matching configuration, and leaves the other two null. PrinterFactory reads the
 * class name to decide which getter to use.
 */
package ru.torteza.hdw.dev.printer;

import ru.torteza.hdw.dev.printer.ipp.IppConfiguration;
import ru.torteza.hdw.dev.printer.kkm.KkmConfiguration;
import ru.torteza.hdw.dev.printer.pos.PosPrtConfiguration;

/**
 * Конфигурация принтера.
 * Поддерживаемые типы: ipp, pos, kkm
 */
public final class PrtConfiguration {
    private String prtClass;
    private IppConfiguration ippPrtConfiguration;
    private PosPrtConfiguration posPrtConfiguration;
    private KkmConfiguration kkmPrtConfiguration;

    /**
     * The passed configuration is not checked for null; a null only surfaces when the factory
     * reads it.
     */
    public PrtConfiguration(IppConfiguration config) {
        prtClass = "ipp";
        ippPrtConfiguration = config;
    }

    public PrtConfiguration(PosPrtConfiguration config) {
        prtClass = "pos";
        posPrtConfiguration = config;
    }

    public PrtConfiguration(KkmConfiguration config) {
        prtClass = "kkm";
        kkmPrtConfiguration = config;
    }

    public final String getPrtClass() {
        return prtClass;
    }

    public final IppConfiguration getIppPrtConfiguration() {
        return ippPrtConfiguration;
    }

    public final PosPrtConfiguration getPosPrtConfiguration() {
        return posPrtConfiguration;
    }

    public final KkmConfiguration getKkmPrtConfiguration() {
        return kkmPrtConfiguration;
    }

    @Override
    public final String toString() {
        return "PrtConfiguration{" +
                "prtClass='" + prtClass + '\'' +
                ", ippPrtConfiguration=" + ippPrtConfiguration +
                ", posPrtConfiguration=" + posPrtConfiguration +
                ", kkmPrtConfiguration=" + kkmPrtConfiguration +
                '}';
    }
}
