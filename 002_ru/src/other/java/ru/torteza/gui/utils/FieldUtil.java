/*
 * Picks a field's help text: the Any entry first, otherwise the Terminal entry. A null map gives
 * null.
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
