/*
 * Lists device entries under /dev/<type>/by-id whose names match a port type's regex filters.
 * OthPortType pairs the directory segment with case-insensitive name patterns, and scan turns the
 * matching entries into absolute paths.
 */
package ru.torteza.configurator.utils;

import java.io.File;
import java.io.FilenameFilter;

public class PSU {
    public static enum OthPortType {
        Input("input", new String[]{"(?i).*newland.*"});

        private final String value;
        private final String[] regexNameFilters;

        private OthPortType(String val, String[] regexNameFilters) {
            value = val;
            this.regexNameFilters = regexNameFilters;
        }

        public String getValue() {
            return value;
        }

        public String[] getRegexNameFilters() {
            return regexNameFilters;
        }
    }

    /**
     * Возвращает компорты подходящие под указанный фильтр
     *
     * @param portType тип порта
     * @return массив с понятным именем или NULL
     */
    public static String[] scan(final OthPortType portType) {
        // For Input this is /dev/input/by-id; if the path is missing, is not a directory or cannot
        // be read, files stays null.
        File portDir = new File("/dev/" + portType.value + "/by-id");
        File files[] = null;
        if (portDir.exists() && portDir.isDirectory() && portDir.canRead()) {
            files = portDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // A name is accepted as soon as any one filter matches. String.matches must
                    // match the whole name, so the leading and trailing .* let the keyword appear
                    // anywhere in it.
                    for (String regex : portType.getRegexNameFilters()) {
                        if (name.matches(regex)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // Callers get null, never an empty array, when nothing matches or listFiles fails; paths
        // come back in listFiles order, which is unsorted.
        if (files == null || files.length == 0) {
            return null;
        }

        String[] ports = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            ports[i] = files[i].getAbsolutePath();
        }
        return ports;
    }
}
