/*
 * Orders form files by name in descending, case-sensitive string order, so "forms.xml" comes
 * before "2.xml", and "2.xml" before "10.xml".
 */
package ru.torteza.parser.uni.elements;

import java.io.File;
import java.util.Comparator;

final class FormFileComparator implements Comparator<File> {
    private static int compareReversed(File f1, File f2) {
        return f2.getName().compareTo(f1.getName());
    }

    @Override
    public final int compare(File o1, File o2) {
        return compareReversed(o1, o2);
    }
}
