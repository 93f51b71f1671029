/*
 * Finds device files for a port type by listing /dev/<value>/by-id and keeping entries whose names
 * match any of that type's regular expressions, and returns their absolute paths. The enum has one
 * constant, Input, with a single case-insensitive name pattern. Null means nothing was found,
 * whether the directory is absent or unreadable or no names match.
 */
package ru.torteza.configurator.utils;

import java.io.File;
import java.io.FilenameFilter;

public class PSU {

    /**
     * Private so that no instances are made; the class only holds the enum and the static scan.
     */
    private PSU() {
    }

    public enum OthPortType {

        /**
         * (?i) makes the match ignore case, and the leading and trailing .* are needed because
         * String.matches must match the whole file name.
         */
        Input("input", new String[]{"(?i).*newland.*"});
        /**
         * Сущность устройства
         */
        private final String value;
        /**
         * Фильтр поиска COM порта по имени
         */
        private final String[] regexNameFilters;

        private OthPortType(String value, String[] nameFilter) {
            this.value = value;
            this.regexNameFilters = nameFilter;
        }

        /**
         * Возвращает тип устройства
         *
         * @return тип устройства
         */
        public final String getValue() {
            return value;
        }

        /**
         * @return the regexNameFilters
         */
        public final String[] getRegexNameFilters() {
            return regexNameFilters;
        }
    }

    public static String[] scan(final OthPortType portType) {
        // Input, for example, gives /dev/input/by-id.
        File mappedDevicesDir = new File("/dev/" + portType.value + "/by-id");
        File[] devices = null;
        if (mappedDevicesDir.exists() && mappedDevicesDir.isDirectory() && mappedDevicesDir.canRead()) {
            // listFiles also returns null on an I/O error, which the null check below treats the
            // same as no match.
            devices = mappedDevicesDir.listFiles(new FilenameFilter() {
                @Override
                public final boolean accept(File dir, String name) {
                    for (String regex : portType.getRegexNameFilters()) {
                        if (name.matches(regex)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // Null is returned rather than an empty array, so callers must check for null.
        if (devices == null || devices.length == 0) {
            return null;
        }
        String[] result = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            result[i] = devices[i].getAbsolutePath();
        }
        return result;
    }
}
