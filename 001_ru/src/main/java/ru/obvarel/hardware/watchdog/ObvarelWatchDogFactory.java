/*
 * Builds watchdog devices from a YAML file by matching each entry's type against factories found
 * through ServiceLoader. The factory map is filled once when the class loads. loadDevices parses
 * the file into Configuration, numbers the entries and asks the matching factory to create each
 * device.
 */
package ru.obvarel.hardware.watchdog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import ru.torteza.hdw.CreatingException;

public class ObvarelWatchDogFactory {

    /**
     * Built once when the class loads. In the TreeMap, a later factory with the same device
     * type replaces an earlier one.
     */
    private static Map<String, ImplementationFactory> factories =
            loadFactories();

    private static final Logger log = LoggerFactory.getLogger("ru.obvarel.hardware.watchdog.ObvarelWatchDogFactory");

    public static List<ThreadedDevice> loadDevices(File configFile) throws CreatingException {
        Yaml yaml = new Yaml(new Constructor(Configuration.class, new LoaderOptions()));
        List<ThreadedDevice> devices = new LinkedList<>();
        try (FileInputStream in = new FileInputStream(configFile)) {
            Configuration loadedConfig = yaml.load(in);
            // An empty file, or one without a devices list, yields an empty list rather than an
            // error.
            if (loadedConfig == null || loadedConfig.getDevices() == null) {
                return devices;
            }
            int i = 0;
            for (WatchDogConfiguration conf : loadedConfig.getDevices()) {
                // The number is the entry's position and overwrites any number given in the file,
                // so three entries get 0, 1 and 2.
                conf.setNumber(i);
                // TreeMap rejects a null key, so an entry without a type throws
                // NullPointerException here, which is not wrapped in CreatingException.
                ImplementationFactory factory = factories.get(conf.getType());
                if (factory == null) {
                    // One unknown type aborts the whole load, and devices already created for
                    // earlier entries are not returned.
                    throw new CreatingException("Factory for type '" + conf.getType() + "' is not found");
                }
                devices.add(factory.create(conf));
                i++;
            }
        } catch (IOException | PatternSyntaxException ex) {
            throw new CreatingException(ex);
        }

        return devices;
    }

    private static Map<String, ImplementationFactory> loadFactories() {
        Map<String, ImplementationFactory> factories = new TreeMap<>();
        for (ImplementationFactory factory : ServiceLoader.load(ImplementationFactory.class)) {
            factories.put(factory.getDeviceDescription().getType(), factory);
        }
        return factories;
    }
}
