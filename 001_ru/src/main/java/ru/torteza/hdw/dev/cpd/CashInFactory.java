/*
 * Builds DeviceComponents for a cash-in driver from a properties description. A ServiceLoader pass
 * at class initialization collects every ImplementationFactory and keys it by its description's
 * type. createFromFile reads a properties file and hands it to createFromProperties.
 * createFromProperties checks the type and active flags and then delegates to the matching
 * factory's create together with the storage serializator. Any I/O failure, missing factory or
 * inactive driver comes back as a CreatingException.
 */
package ru.torteza.hdw.dev.cpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.CreatingException;
import ru.torteza.storage.io.Serializator;

public class CashInFactory
{
    private static final Logger logger = LoggerFactory.getLogger(
            CashInFactory.class.getCanonicalName());

    /**
     * Filled once, during class initialization, so factories on the class path later are not seen;
     * two factories with the same type leave only the one the loader yields last.
     */
    private static Map<String, ImplementationFactory> factories = loadFactories();

    public static DeviceComponents createFromFile(File f, Serializator io)
            throws CreatingException
    {
        InputStream stream;
        try {
            stream = null;
            try {
                stream = new FileInputStream(f);
                Properties properties = new Properties();
                properties.load(stream);

                return createFromProperties(properties, io);
            } finally {
                // The stream is closed whether loading or creation succeeds or throws, and an
                // IOException from close is wrapped like any other.
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException e) {
            throw new CreatingException(e);
        }
    }

    private static boolean isActive(Properties properties)
    {
        String active = properties.getProperty("active", "true");
        // Only a case-insensitive "true" counts as active, and a missing key defaults to it;
        // values such as "yes" or "1" make the driver inactive.
        return "true".equalsIgnoreCase(active);
    }

    public static DeviceComponents createFromProperties(Properties params, Serializator io)
            throws CreatingException
    {
        String type = params.getProperty("type");
        if (type == null || type.isEmpty()) {
            throw new CreatingException("Property 'type' is not found or empty");
        }
        if (!isActive(params)) {
            throw new CreatingException("Driver is not active");
        }

        // Emptiness is checked before trimming, so a type of "  " passes the check, trims to ""
        // and then fails as a factory that is not found.
        return getFactory(type.trim()).create(params, io);
    }

    private static ImplementationFactory getFactory(String type)
            throws CreatingException
    {
        ImplementationFactory fact = factories.get(type);
        if (fact == null) {
            throw new CreatingException("Factory for '" +
                    type + "' is not found");
        }
        return fact;
    }

    private static Map<String, ImplementationFactory> loadFactories()
    {
        Map<String, ImplementationFactory> map =
                new TreeMap<String, ImplementationFactory>();
        ServiceLoader<ImplementationFactory> sl =
                ServiceLoader.load(ImplementationFactory.class);
        for (ImplementationFactory fact : sl) {
            map.put(fact.getDeviceDescription().getType(), fact);
        }
        return map;
    }
}
