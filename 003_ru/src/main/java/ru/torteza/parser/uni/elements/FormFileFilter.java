/*
 * Accepts regular files named forms.xml in any letter case, or one to four digits or 'x'
 * characters followed by .xml, such as "12.xml" or "x.xml" but not "12345.xml".
 */
package ru.torteza.parser.uni.elements;

import java.io.File;
import java.io.FileFilter;

final class FormFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        final String name = file.getName();
        if (!file.isFile()) {
            return false;
        }

        if ("forms.xml".equalsIgnoreCase(name)) {
            return true;
        }

        return name.matches("[0-9x]{1,4}\\.xml");
    }
}
