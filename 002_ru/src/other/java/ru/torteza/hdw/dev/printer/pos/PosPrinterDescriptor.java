/*
 * Immutable description of an ESC/POS printer model: a feature bitmask of supported port types,
 * the allowed and default print width, the default left margin and scroll, and optional
 * descriptors for fonts A and B.
 */
package ru.torteza.hdw.dev.printer.pos;

import ru.torteza.hdw.dev.printer.pos.fonts.FontDescriptor;

/**
 * Дескриптор ESC/POS принтера, содержащий описание
 * особенностей принтера при печате.
 */
public class PosPrinterDescriptor {

    /**
     * Возможность принтера работать с интерфейсом RS232
     */
    public static final int FEATURE_SERIAL_SUPPORT = 1;

    /**
     * Возможность работы принтера по интерфейсу USB
     */
    public static final int FEATURE_USB_SUPPORT = 2;

    /**
     * Возможность принтера по работе с параллельным портом
     */
    public static final int FEATURE_PARALLEL_SUPPORT = 4;

    /**
     * Обобщенное значение параметра features, указыающего что принтер
     * содержит возможности для поиска любого порта
     */
    public static final int FEATURE_ANY_PORT = FEATURE_SERIAL_SUPPORT |
            FEATURE_USB_SUPPORT | FEATURE_PARALLEL_SUPPORT;

    /**
     * Combined value 3, covering serial and USB but not parallel.
     */
    public static final int FEATURE_USB_AND_SERIAL = FEATURE_USB_SUPPORT | FEATURE_SERIAL_SUPPORT;

    /**
     * Bitmask built from the FEATURE_ constants and tested through isFeatureSupport.
     */
    private final int features;
    private final int defWidth;
    private final int minWidth;
    private final int maxWidth;
    private final int defLeftMargin;
    private final int defScroll;
    private final FontDescriptor fontA;
    private final FontDescriptor fontB;

    /**
     * This short form leaves both font descriptors null. Arguments come in the order minimum,
     * maximum, then default width.
     */
    public PosPrinterDescriptor(int features, int minWidth, int maxWidth, int defWidth,
                                int defLeftMargin, int defScroll) {
        this(features, minWidth, maxWidth, defWidth, defLeftMargin, defScroll, null, null);
    }

    public PosPrinterDescriptor(int supportCodes, int minWidth, int maxWidth, int defWidth,
                                int defLeftMargin, int defScroll, FontDescriptor fontA, FontDescriptor fontB) {
        // The supportCodes argument becomes the features bitmask; the other values are stored as
        // given.
        this.features = supportCodes;
        this.defWidth = defWidth;
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.defLeftMargin = defLeftMargin;
        this.defScroll = defScroll;
        this.fontA = fontA;
        this.fontB = fontB;
    }

    public int getFeatures() {
        return features;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getDefWidth() {
        return defWidth;
    }

    public int getDefLeftMargin() {
        return defLeftMargin;
    }

    public int getDefScroll() {
        return defScroll;
    }

    /**
     * Returns true when any bit of the argument is set in the mask, so a combined argument means
     * "any of". Features 2 gives true for FEATURE_ANY_PORT (2 & 7 = 2) but false for
     * FEATURE_SERIAL_SUPPORT (2 & 1 = 0). It reads through getFeatures, so a subclass override of
     * that getter changes the answer.
     */
    public final boolean isFeatureSupport(int feature) {
        return (getFeatures() & feature) != 0;
    }

    /**
     * May be null when the six-argument constructor was used.
     */
    public FontDescriptor getFontA() {
        return fontA;
    }

    public FontDescriptor getFontB() {
        return fontB;
    }

    @Override
    public String toString() {
        return "PosPrinterDescriptor{" +
                "features=" + features +
                ", defWidth=" + defWidth +
                ", minWidth=" + minWidth +
                ", maxWidth=" + maxWidth +
                ", defLeftMargin=" + defLeftMargin +
                ", defScroll=" + defScroll +
                ", fontA=" + fontA +
                ", fontB=" + fontB +
                '}';
    }
}
