package ru.torteza.hardware.device.print.kkm;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.io.serial.SerialPort;

/**
 * The kiosk's printer factory builds each fiscal register's driver on a serial port; the drivers
 * load their receipt line names and message texts from the kkm bundles when they are built.
 */
class KkmDriversFromFactoryTest {

    private static final KkmStatusQuery CONTROL = new KkmStatusQuery() {
        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean hasError() {
            return false;
        }
    };

    @ParameterizedTest
    @EnumSource(value = DeviceType.class, names = {"ShtrihKkm", "ShtrihFrkKkm", "YarusKkm", "AtolKkm", "IskraKkm",
            "ComepayKkm", "TfaKkm", "TreasurerKkm", "PayonlineKkm", "HelpMicroKkm", "LeokasKkm", "RpSystemKkm"})
    void eachFiscalRegisterDriverIsBuilt(DeviceType type) {
        assertNotNull(PrinterFactory.createKkmPrinter(type, new SerialPort("ttyS9"), false, new KkmOptions(), CONTROL));
    }
}
