/*
 * Holds a card reader's serial settings (enable flag, driver type, port) plus optional reader
 * options. The three-argument constructor leaves the options null, so callers of
 * getCardReaderOptions must allow for that.
 */
package ru.torteza.hdw.dev.crd;

import ru.torteza.hdw.base.SerialDevConfiguration;
import ru.torteza.io.serial.SerialPort;

/**
 *
  xml model:
 <cardreader enable="true|false">
   <driver>String</driver>
   <port>String</port>
 </cardreader>

 */
public class CrdConfiguration extends SerialDevConfiguration {

    private CardReaderOptions crdOptions;

    
    public CrdConfiguration(boolean enable, String type, SerialPort port) {
        super(enable, type, port);
    }

    public CrdConfiguration(boolean enable, String type, SerialPort port, CardReaderOptions crdOptions) {
        super(enable, type, port);
        this.crdOptions = crdOptions;
    }

    public CardReaderOptions getCardReaderOptions() {
        return crdOptions;
    }

   

    @Override
    public String toString() {
        return "CrdConfiguration{" + "enable=" + isEnable() + "type=" + getType() + "port=" + getPort() + "crdOptions=" + crdOptions + '}';
    }
}
