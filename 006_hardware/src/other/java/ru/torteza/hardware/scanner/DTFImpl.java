/*
 * Provides one shared filter that decides whether a device type may be used, based on two lists
 * read once from resources/params.properties under the application home. The private constructor
 * loads the file and parses both keys, and isDeviceAllowed then checks the deny list before the
 * allow list.
 */
package ru.torteza.hardware.scanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.system.util.PathUtils;

public class DTFImpl implements DeviceTypeFilter {
    private static final DTFImpl INSTANCE = new DTFImpl();
    private final List<DeviceType> allowed;
    private final List<DeviceType> notAllowed;
    private Properties defaults = new Properties();

    public static DTFImpl getInstance() {
        return INSTANCE;
    }

    private DTFImpl() {
        // Any failure to read the file is swallowed; defaults stay empty, so both lists remain
        // null and every non-null type is allowed.
        try {
            try (InputStreamReader isr = new InputStreamReader(new FileInputStream(PathUtils.getAppHome() + File.separator +
                    "resources" + File.separator + "params.properties"), "utf-8")) {
                defaults.load(isr);
            }
        } catch (Throwable ex) {
        }
        allowed = getTypeList("hardware.allowed");
        notAllowed = getTypeList("hardware.notallowed");
    }

    @Override
    public boolean isDeviceAllowed(DeviceType dt) {
        if (dt == null)
            return false;
        if (notAllowed != null && notAllowed.contains(dt))
            return false;
        // Only a non-empty allow list restricts. If every listed name is unknown, the list is
        // empty and all types not denied pass.
        if (allowed != null && !allowed.isEmpty()) {
            if (allowed.contains(dt))
                return true;
            else
                return false;
        }
        return true;
    }

    private List<DeviceType> getTypeList(String key) {
        List<DeviceType> result = null;
        String prop = defaults.getProperty(key);
        if (prop != null && !prop.isEmpty()) {
            result = new LinkedList<>();
            // Entries may be separated by a comma, a semicolon or a single space. Names that are
            // not DeviceType constants, including empty tokens from doubled separators such as "A,
            // B", are skipped.
            for (String dts : prop.split(",|;| ")) {
                try {
                    result.add(DeviceType.valueOf(dts));
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }
}
