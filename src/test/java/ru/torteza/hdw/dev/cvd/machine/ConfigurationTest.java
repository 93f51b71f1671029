package ru.torteza.hdw.dev.cvd.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cvd.DispenseOperation;

class ConfigurationTest {

    private static Configuration load(String text) {
        return new Yaml(new Constructor(Configuration.class, new LoaderOptions())).load(text);
    }

    @Test
    void emulatorMachineLoadsAndEveryDeviceNeedsACardType() throws CreatingException {
        Configuration config = load("type: emulator\n"
                + "capacity: {main: 100, reject: 20}\n"
                + "dispensing: {userExtractDurationSec: 30, timeoutAction: Capture}\n"
                + "devices:\n"
                + "- cardType: {type: troika}\n"
                + "  emulator:\n"
                + "    cardCount: 5\n"
                + "    testCases:\n"
                + "    - {pauseSec: 0, barcode: '123', states: [CardIssued, CardTaken]}\n");
        config.validate();
        EmulatorConfig.TestCase testCase = config.getDevices().get(0).getEmulator().getTestCases()[0];
        assertEquals(5, config.getDevices().get(0).getEmulator().getCardCount());
        assertEquals(true, testCase.contains(DispenseOperation.State.CardTaken));

        Configuration noCardType = load("type: emulator\ncapacity: {main: 1, reject: 1}\n"
                + "dispensing: {userExtractDurationSec: 1}\ndevices:\n- port: COM1\n");
        assertThrows(CreatingException.class, noCardType::validate);
    }
}
