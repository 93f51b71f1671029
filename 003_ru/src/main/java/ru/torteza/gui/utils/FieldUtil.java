/*
 * Picks a help text from a map keyed by software type: the Any entry first, else Terminal, else
 * null; a null map also gives null.
 */
package ru.torteza.gui.utils;

import java.util.Map;

import ru.torteza.input.model.advanced.configuration.SoftwareType;

public class FieldUtil {

    public static String getHelp(Map<SoftwareType, String> helps) {
        if (helps == null) {
            return null;
        }
        String help = helps.get(SoftwareType.Any);
        if (help == null) {
            help = helps.get(SoftwareType.Terminal);
        }
        return help;
    }
}
