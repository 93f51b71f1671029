/*
 * Static registry that turns a phone number into an operator id, per country. configure sets the
 * resource directory. update scans it for three-digit country folders, builds a handler for each
 * from its params.properties chain of identifiers, and publishes the whole map at once under key 0
 * for the default country. getOperator checks length, digits and prefix, strips the prefix, and
 * asks the identifiers in chain order; an optional filter set can hide operators.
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

import ru.torteza.input.model.utils.FileUtil;

public class IdentifyService {
    public final static short UNKNOWN = -1;
    public final static short ERROR_RESOURCES = -2;
    private final static Logger log = LoggerFactory.getLogger("pay");
    public final static short MCC_RU = 250;
    public final static short MCC_KZ = 401;
    public final static short MCC_DEFAULT = 0;

    /**
     * Keyed by the folder number, plus 0 for the default. It is null until update runs, and
     * getOperator needs it.
     */
    private static Map<Short, CountryHandler> handlers;
    /**
     * A null filter lets every operator through.
     */
    private static Set<Short> operators;
    private static File dir;


    public static void configure(File dir) {
        if (dir == null) {
            throw new NullPointerException("Dir is null");
        }
        IdentifyService.dir = dir;
    }

    public static void update() {
        checkInit();

        log.info("Update mobile identity resources");
        short defMcc = getDefaultMcc();
        log.info("Default MCC: {}", defMcc);

        Map<Short, CountryHandler> nh = new TreeMap<>();
        if (dir.isDirectory()) {
            // A folder that fails to load is logged and left out; the other folders still load.
            for (File f : dir.listFiles(new LocalFileFilter())) {
                try {
                    log.info("Process: {}", f.getPath());
                    CountryHandler ch = loadCountry(f);
                    nh.put(Short.parseShort(f.getName()), ch);
                }
                catch (IOException | RuntimeException ex) {
                    log.info("Error on loading", ex);
                }
            }
        }

        if (!nh.isEmpty()) {
            if (defMcc > 0 && nh.get(defMcc) != null) {
                log.info("Set default MCC to: {}", defMcc);
                nh.put((short) 0, nh.get(defMcc));
            }
            else {
                // The TreeMap gives the smallest folder number here, because key 0 is not in the
                // map yet. With folders 250 and 401 and no usable default, key 0 gets 250's
                // handler.
                short dm = nh.keySet().iterator().next();
                log.info("Set default MCC to: {}", dm);
                nh.put((short) 0, nh.get(dm));
            }
        }
        else {
            log.error("Resources is not found");
        }
        // The new map replaces the old one in a single assignment, so a lookup sees either the old
        // set of handlers or the new one.
        handlers = nh;
        log.info("Done");
    }

    public static void setFilter(Set<Short> operators) {
        checkInit();
        log.info("New service filter: {}", operators);
        IdentifyService.operators = operators;
    }

    public static short getOperator(short mnc, String number) {
        checkInit();
        if (number == null) {
            throw new NullPointerException("Number is null");
        }

        // Key 0 selects the default country's handler.
        CountryHandler ch = handlers.get(mnc);
        if (ch != null) {
            if (number.length() != ch.getLength()) {
                log.info("Wrong length");
                return UNKNOWN;
            }

            if (!number.matches("\\d+")) {
                log.info("Wrong content, must be only digits");
                return UNKNOWN;
            }

            if (number.charAt(0) != ch.getPrefix()) {
                log.info("Wrong prefix, must be {}", ch.getPrefix());
                return UNKNOWN;
            }

            // The expected length includes the prefix. With length 10 and prefix '9', "9161234567"
            // reaches the identifiers as "161234567".
            number = number.substring(1);
            for (MobileIdentifier mi : ch.getIdentifiers()) {
                short prov = mi.getOperator(number);
                if (prov >= 0) {
                    // The first identifier with a non-negative answer decides. An operator outside
                    // the filter gives -1, and later identifiers are not tried.
                    return operators == null || operators.contains(prov) ? prov : (short) -1;
                }
            }
        }
        else {
            log.error("Country handler is not found");
        }
        return UNKNOWN;
    }

    public static short getOperator(String number) {
        return getOperator((short) 0, number);
    }

    private static CountryHandler loadCountry(File path) throws IOException {
        Properties prop = new Properties();
        try (InputStream br = new FileInputStream(new File(path, "params.properties"))) {
            prop.load(br);
        }

        // Missing keys fall back to a length of 10 and a prefix of '9'. A missing chain fails the
        // whole country, because split is called on null.
        int len = Integer.parseInt(prop.getProperty("number.length", "10").trim());
        log.info("   number length: {}", len);
        char prefix = prop.getProperty("number.prefix", "9").charAt(0);
        log.info("   number prefix: {}", prefix);

        List<MobileIdentifier> mis = new LinkedList<>();
        // Ids are not trimmed. An identifier that fails to create or load is logged and skipped,
        // so the chain may end up shorter, or empty.
        for (String id : prop.getProperty("chain").split(",")) {
            try {
                MobileIdentifier mi =
                        MobileIdentifierFactory.create(id, path);
                log.info("      Try to load: {}", id);
                mi.load();
                log.info("      Done");
                mis.add(mi);
            }
            catch (Exception ex) {
                log.error("Error on create mobile identifier", ex);
            }
        }
        return new CountryHandler(len, prefix, mis);
    }

    private static short getDefaultMcc() {
        Properties prop = new Properties();
        InputStream br = null;
        try {
            br = new FileInputStream(new File(dir, "params.properties"));
            prop.load(br);
            return Short.parseShort(prop.getProperty("default", "0").trim());
        }
        catch (Exception ex) {
            return 0;
        }
        finally {
            FileUtil.close(br);
        }
    }


    private static void checkInit() {
        if (dir == null) {
            throw new IllegalStateException("Service is not inited");
        }
    }

    private static final class LocalFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Accepts only directories whose names are exactly three digits, so the name always
            // parses as a short in update.
            return pathname.isDirectory() && pathname.getName().matches("\\d{3}");
        }
    }

}
