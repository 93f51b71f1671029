package ru.torteza.hdw.dev.cvd.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import ru.torteza.hdw.dev.barcode.BarcodeConfiguration;

class BarcodeConfigYamlTest {

    @Test
    void scannerLoadsAsEnableTypePortOptions() {
        Configuration configuration = new Yaml(new Constructor(Configuration.class, new LoaderOptions())).load(
                "type: emulator\ndevices:\n- barcode:\n    extBarcodeScanner: [true, scanner, null, {}]\n    validateRegex: '\\d+'\n");
        BarcodeConfiguration scanner = configuration.getDevices().get(0).getBarcode().getExtBarcodeScanner();
        assertEquals("scanner", scanner.getType());
        assertEquals('\n', scanner.getOptions().getStop());
        assertTrue(scanner.isEnable() && scanner.isAttachToCore());
    }
}
