/*
 * Switches the three relay outputs of a Karat2 board to reset a modem. resetModem opens the port,
 * writes the complement of the RLC mask, holds for ten seconds, writes the mask itself, and closes
 * the port in every case. Device info with vendor and port name is built once at construction.
 */
package ru.torteza.hardware.device.watchdog.karat;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;

public class Karat2WatchDog extends BaseWatchDog {

    private final DeviceInfo info;
    private final Karat2Api api;
    private final Logger log = Logger.getLogger("watchdog");

    public Karat2WatchDog(SerialPort port) {
        log.setAdditivity(false);
        api = new Karat2Api(port);

        info = new DeviceInfo(DeviceType.Karat2);
        //todo из настроек или порта ???
        info.setVendor("Karat2");
        info.setPort(port.getName());
    }

    @Override
    public void resetModem() throws IOException {
        try {
            api.open();
            // биты RLC1, RLC2 и RLC3 сброшены, остальные - 1
            api.modifyRelayMask(~(Karat2Api.RLC1_ON | Karat2Api.RLC2_ON | Karat2Api.RLC3_ON));
            try {
                Thread.sleep(10_000L);
                // установлены только биты RLC1, RLC2 и RLC3
                api.modifyRelayMask(Karat2Api.RLC1_ON | Karat2Api.RLC2_ON | Karat2Api.RLC3_ON);
            } catch (InterruptedException ex) {
                // An interrupt skips the second write, so the relays keep the first mask. The
                // interrupt flag is restored and the port still closes.
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            // An IOException from open or from either write reaches the caller unchanged, after
            // finally has closed the port.
            throw e;
        } finally {
            api.close();
        }
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }
}
