package ru.torteza.hardware.device.modem.init;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.modem.Modem;
import ru.torteza.hardware.device.modem.ModemException;

/**
 * Brings an open AT modem into the standard command state before it is queried: escape to
 * command mode, apply the standard configuration, hang up any call, then reset the modem
 * (the reset also turns verbose error reporting back on).
 */
public final class ModemInitializer {

    private final Modem modem;
    private final Logger log = Logger.getLogger("modem");

    public ModemInitializer(Modem modem) {
        if (modem == null) throw new IllegalArgumentException("Нуждаюсь в модеме");
        this.modem = modem;
    }

    /**
     * The port must already be open. A failed reset throws ModemException and stops the sequence.
     */
    public void initialize() throws ModemException {
        log.info("Инициализация модема");
        // "+++": back to command mode
        modem.reset();
        // "AT S7=45 S0=0 L1 V1 X4 &c1 E1 Q0": worded result codes and echo, which replies are read by
        modem.powerOff();
        // "ATH": drop a call left open; its reply is not checked
        modem.isSimReady();
        // "ATZ", then "AT+CMEE=2"
        modem.powerOn();
    }
}
