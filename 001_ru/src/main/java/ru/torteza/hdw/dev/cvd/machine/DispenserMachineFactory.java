/*
 * Builds a DispenserMachine from a YAML configuration file. The file is loaded into a
 * Configuration and validated, then each device entry becomes one card dispenser through
 * CardDispenserRegistry. An entry with a barcode section also gets its own external barcode
 * reader, whose event source and optional validation regex are handed to that dispenser. The
 * top-level type, capacity and dispensing settings are shared by all dispensers, with a per-device
 * type taking precedence. Read errors and an invalid regex are wrapped in CreatingException.
 */
package ru.torteza.hdw.dev.cvd.machine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.barcode.BarcodeConfiguration;
import ru.torteza.hdw.dev.barcode.BarcodeDevice;
import ru.torteza.hdw.dev.barcode.BarcodeDevices;
import ru.torteza.hdw.dev.barcode.BarcodeEventSource;
import ru.torteza.hdw.dev.cvd.CardDispenserRegistry;
import ru.torteza.hdw.dev.cvd.CardType;
import ru.torteza.hdw.dev.cvd.DispenserConfiguration;

public final class DispenserMachineFactory {

    private final static Logger log = LoggerFactory.getLogger("ru.torteza.hdw.dev.cvd.machine.DispenserMachineFactory");

    public static DispenserMachine create(File configFile, File countersFile) throws CreatingException {
        // The Constructor is bound to Configuration, so the root of the YAML document is mapped
        // onto that class.
        Yaml yaml = new Yaml(new Constructor(Configuration.class, new LoaderOptions()));
        try (FileInputStream fileInputStream = new FileInputStream(configFile)) {
            Configuration configuration = yaml.load(fileInputStream);
            // Runs before any reader or dispenser is created.
            configuration.validate();
            // Barcode readers are added only for entries that have a barcode section, so this list
            // can be shorter than the dispenser list.
            List barcodeScanners = new LinkedList<>();
            List cardDispensers = new LinkedList<>();
            // Index of the dispenser in the devices list, starting at 0.
            int i = 0;
            for (DispenserConfig dConfig : configuration.getDevices()) {
                log.info("Process dispenser #{}", i);
                String regex = null;
                BarcodeDevice extBarcodeReader = null;
                BarcodeEventSource extBarcodeScanner = null;
                BarcodeConfig barcode = dConfig.getBarcode();
                if (barcode != null) {
                    BarcodeConfiguration barcodeConfiguration = barcode.getExtBarcodeScanner();
                    log.info("Create barcode scanner: {}", barcode);
                    barcodeConfiguration.setAttachToCore(false);
                    extBarcodeReader = BarcodeDevices.createDevice(barcodeConfiguration.getType(),
                            barcodeConfiguration.getPort(), barcodeConfiguration.getOptions(), log);
                    // The dispenser gets the event source of its own reader, so it sees only scans
                    // from that reader; without a barcode section it gets null.
                    extBarcodeScanner = extBarcodeReader.getEventSource();
                    barcodeScanners.add(extBarcodeReader);
                    regex = barcode.getValidateRegex();
                    // The compiled Pattern is not kept: the raw string is passed to the dispenser,
                    // and compiling it here only makes a bad pattern fail before any dispenser is
                    // created.
                    if(regex != null) {
                        // Fails with PatternSyntaxException on an invalid pattern
                        Pattern.compile(regex);
                    }
                }

                CardType autoCardType = dConfig.getCardType();
                log.info("Card type: {}", autoCardType);
                // The device's own type is used when set, otherwise the top-level type; either one
                // is trimmed, so if both are null the trim throws NullPointerException, which is
                // not caught here.
                cardDispensers.add(CardDispenserRegistry.create(
                        new DispenserConfiguration(
                                dConfig.getType() != null ? dConfig.getType().trim() : configuration.getType().trim(),
                                dConfig.getPort(),
                                i,
                                dConfig.getCardType(),
                                configuration.getCapacity(),
                                configuration.getDispensing(),
                                extBarcodeScanner,
                                regex,
                                dConfig.getEmulator())));

                log.info("\n\n");
                i++;
            }
            log.info("Success");
            return new DispenserMachine(cardDispensers, barcodeScanners, countersFile);
        } catch (IOException | PatternSyntaxException e) {
            // PatternSyntaxException is unchecked; catching it here reports a bad regex as
            // CreatingException, the same way as a file read error.
            throw new CreatingException(e);
        }
    }
}
