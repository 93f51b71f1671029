package ru.torteza.hdw.dev.barcode;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

/**
 * Serial device settings plus the barcode scanner options.
 */
public final class BarcodeConfiguration extends SerialDevConfig
{

    private final BarcodeScannerOptions options;

    /**
     * Options are stored as passed and are not checked for null.
     */
    public BarcodeConfiguration(boolean enable, String type, SerialPort port, BarcodeScannerOptions options)
    {
        super(enable, type, port);
        this.options = options;
    }

    private BarcodeScannerOptions getOptions()
    {
        return options;
    }

    @Override
    public final String toString()
    {
        return "BarcodeConfiguration{" +
                "type=" + getType() +
                ",port=" + getPort() +
                "options=" + options +
                '}';
    }

}
