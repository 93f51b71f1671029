/*
 * Holds the settings for a serial barcode scanner: the enable flag, driver type and port kept by
 * SerialDevConfig, plus scanner options fixed at construction and a changeable flag for whether
 * scans go to the core. BarcodeConfigurator builds one from an XML element with default options.
 */
package ru.torteza.hdw.dev.barcode;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

public final class BarcodeConfiguration extends SerialDevConfig
{

    /**
     * Assigned once in the constructor and never replaced afterwards.
     */
    private final BarcodeScannerOptions options;

    /**
     * Whether the scanner's codes go to the core (true unless a caller keeps the scanner to itself).
     */
    private boolean attachToCore = true;

    public BarcodeConfiguration(boolean enable, String type, SerialPort port, BarcodeScannerOptions options)
    {
        super(enable, type, port);
        this.options = options;
    }

    public BarcodeScannerOptions getOptions()
    {
        return options;
    }

    public boolean isAttachToCore()
    {
        return attachToCore;
    }

    public void setAttachToCore(boolean attachToCore)
    {
        this.attachToCore = attachToCore;
    }

    @Override
    public final String toString()
    {
        // Reports type, port and options only; the enable flag and attachToCore are left out.
        return "BarcodeConfiguration{" +
                "type=" + getType() +
                ",port=" + getPort() +
                "options=" + options +
                '}';
    }

}
