/*
 * Keeps per-country rules in static state for checking a phone number and finding the provider it
 * belongs to. setResourceDir must be called first, because every other entry point throws
 * IllegalStateException until it is set. updateResources scans the resource folder, builds one
 * CountryRule per three-digit subfolder through loadCountryRule and IdentifierFactory, and swaps
 * in the whole map at once. The detect methods read the rule under key 0, check length, digits and
 * prefix, then ask each identifier in chain order, with serviceFilter optionally limiting the
 * codes returned.
 */
package ru.torteza.services.identify;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.input.model.util.FileUtils2;

public final class MobileIdentifyService {

    private static short notFoundCode = -1;

    private static short invalidCode = -2;

    private static final Logger log = LoggerFactory.getLogger("pay");

    private static short minMcc = (short) 250;

    private static short maxMcc = (short) 401;

    private static short defaultMcc = 0;

    /**
     * Keyed by the MCC parsed from each folder name, plus key 0 aliasing the default country's
     * rule; updateResources replaces the map wholesale rather than editing it.
     */
    private static Map<Short, CountryRule> countryRules;

    /**
     * When null, every provider found is returned; otherwise a found code not in the set yields
     * -1.
     */
    private static Set<Short> serviceFilter;

    private static File resourceDir;

    private MobileIdentifyService() {
    }

    public static void setResourceDir(File dir) {
        if (dir == null) {
            throw new NullPointerException("Dir is null");
        }

        resourceDir = dir;
    }

    public static void updateResources() {
        checkInited();

        log.info("Update mobile identity resources");
        // Read before scanning; a missing or unreadable settings file gives 0, which makes the
        // lowest loaded MCC the default.
        short defMcc = readDefaultMcc();
        log.info("Default MCC: {}", Short.valueOf(defMcc));

        // TreeMap keeps MCCs in ascending order, which the fallback choice of default below relies
        // on.
        Map<Short, CountryRule> newCountryRules = new TreeMap();
        if (resourceDir.isDirectory()) {
            File[] dirs;
            // Only subfolders named with exactly three digits are taken, so parseShort below
            // always fits in a short.
            int count = (dirs = resourceDir.listFiles(new MobileIdentifyService.MccDirFilter())).length;

            for (int i = 0; i < count; ++i) {
                File d = dirs[i];

                try {
                    log.info("Process: {}", d.getPath());
                    CountryRule countryRule = loadCountryRule(d);
                    newCountryRules.put(Short.parseShort(d.getName()), countryRule);
                } catch (IOException | RuntimeException ex) {
                    log.info("Error on loading", ex);
                }
            }
        }

        // key 0 holds the rule of the default country
        if (!newCountryRules.isEmpty()) {
            // Example: with folders 250 and 257 and default 257, the rule for 257 goes under key
            // 0; with default 0 or an MCC that did not load, the lowest key, 250, is used instead.
            if (defMcc > 0 && newCountryRules.get(Short.valueOf(defMcc)) != null) {
                log.info("Set default MCC to: {}", Short.valueOf(defMcc));
                newCountryRules.put((short) 0, newCountryRules.get(Short.valueOf(defMcc)));
            } else {
                defMcc = newCountryRules.keySet().iterator().next().shortValue();
                log.info("Set default MCC to: {}", Short.valueOf(defMcc));
                newCountryRules.put((short) 0, newCountryRules.get(Short.valueOf(defMcc)));
            }
        } else {
            // An empty map is still installed, so later lookups find no rule and return -1.
            log.error("Resources is not found");
        }

        countryRules = newCountryRules;
        log.info("Done");
    }

    private static void setServiceFilter(Set<Short> operators) {
        checkInited();
        log.info("New service filter: {}", operators);
        serviceFilter = operators;
    }

    private static short detectProvider(short mcc, String number) {
        checkInited();
        if (number == null) {
            throw new NullPointerException("Number is null");
        } else {
            CountryRule rules = countryRules.get((short) 0);
            if (rules == null) {
                log.error("Country handler is not found");
                return -1;
            } else if (number.length() != rules.getLength()) {
                log.info("Wrong length");
                return -1;
            } else if (!number.matches("\\d+")) {
                log.info("Wrong content, must be only digits");
                return -1;
            } else {
                char cityMask = rules.getPrefix();
                if (number.charAt(0) != cityMask) {
                    log.info("Wrong prefix, must be {}", Character.valueOf(cityMask));
                    return -1;
                } else {
                    // The prefix is stripped before identification; with length 10 and prefix 9,
                    // 9161234567 is passed on as 161234567.
                    number = number.substring(1);
                    for (NumberIdentifier identifier : rules.getIdentifiers()) {
                        short provider = identifier.identify(number);
                        // Identifiers are tried in chain order and the first non-negative code
                        // ends the loop; if the filter excludes that code, -1 is returned without
                        // trying later identifiers.
                        if (provider >= 0) {
                            if (serviceFilter != null && !serviceFilter.contains(Short.valueOf(provider))) {
                                return -1;
                            }

                            return provider;
                        }
                    }

                    return -1;
                }
            }
        }
    }

    private static short detectProviderByNumber(String number) {
        checkInited();
        if (number == null) {
            throw new NullPointerException("Number is null");
        } else {
            CountryRule rules = countryRules.get((short) 0);
            if (rules == null) {
                log.error("Country handler is not found");
                return -1;
            } else if (number.length() != rules.getLength()) {
                log.info("Wrong length");
                return -1;
            } else if (!number.matches("\\d+")) {
                log.info("Wrong content, must be only digits");
                return -1;
            } else {
                char cityMask = rules.getPrefix();
                if (number.charAt(0) != cityMask) {
                    log.info("Wrong prefix, must be {}", Character.valueOf(cityMask));
                    return -1;
                } else {
                    number = number.substring(1);
                    for (NumberIdentifier identifier : rules.getIdentifiers()) {
                        short provider = identifier.identify(number);
                        if (provider >= 0) {
                            if (serviceFilter != null && !serviceFilter.contains(Short.valueOf(provider))) {
                                return -1;
                            }

                            return provider;
                        }
                    }

                    return -1;
                }
            }
        }
    }

    private static CountryRule loadCountryRule(File path) throws IOException {
        Properties prop = new Properties();
        FileInputStream fis = new FileInputStream(new File(path, "params.properties"));
        Throwable primary = null;

        // Hand-written equivalent of try-with-resources: if load fails, a failure while closing is
        // added as suppressed to the load error instead of replacing it.
        try {
            prop.load(fis);
        } catch (Throwable ex) {
            primary = ex;
            throw ex;
        } finally {
            if (primary != null) {
                try {
                    fis.close();
                } catch (Throwable closeEx) {
                    primary.addSuppressed(closeEx);
                }
            } else {
                fis.close();
            }

        }

        // Defaults are 10 digits and prefix 9 when the keys are absent; an empty number.prefix
        // makes charAt(0) throw, which updateResources catches before skipping the folder.
        int numberLength = Integer.parseInt(prop.getProperty("number.length", "10").trim());
        log.info("   number length: {}", Integer.valueOf(numberLength));
        char cityMask = prop.getProperty("number.prefix", "9").charAt(0);
        log.info("   number prefix: {}", Character.valueOf(cityMask));
        List<NumberIdentifier> identifiers = new LinkedList();
        String[] chain;
        // Entries are not trimmed, so "bdpn, range" yields a second entry with a leading space,
        // which IdentifierFactory rejects.
        int count = (chain = prop.getProperty("chain").split(",")).length;

        for (int i = 0; i < count; ++i) {
            String id = chain[i];

            try {
                NumberIdentifier identifier = IdentifierFactory.create(id, path);
                log.info("      Try to load: {}", id);
                identifier.load();
                log.info("      Done");
                identifiers.add(identifier);
            } catch (Exception ex) {
                log.error("Error on create mobile identifier", ex);
            }
        }

        return new CountryRule(numberLength, cityMask, identifiers);
    }

    private static short readDefaultMcc() {
        short value = 0;
        Properties prop = new Properties();
        InputStream fis = null;

        try {
            fis = new FileInputStream(new File(resourceDir, "params.properties"));
            prop.load(fis);
            value = Short.parseShort(prop.getProperty("default", "0").trim());
        } catch (Exception ex) {
            // missing or malformed settings: fall back to 0
            value = 0;
        } finally {
            FileUtils2.closeQuietly(fis);
        }

        return value;
    }

    private static void checkInited() {
        if (resourceDir == null) {
            throw new IllegalStateException("Service is not inited");
        }
    }

    static final class MccDirFilter implements FileFilter {
        @Override
        public final boolean accept(File pathname) {
            // Accepts only directories whose name is exactly three digits, so 250 passes while 25,
            // 2500 or a plain file named 250 do not.
            return !pathname.isDirectory() || !pathname.getName().matches("\\d{3}") ? false : true;
        }
    }
}
