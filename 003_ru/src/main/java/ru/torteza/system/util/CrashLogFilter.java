/*
 * Accepts only regular files whose path ends in hs_err_pid, one to five digits and .log. For
 * example, hs_err_pid4321.log is accepted and hs_err_pid123456.log is not.
 */
package ru.torteza.system.util;

import java.io.File;
import java.io.FileFilter;

final class CrashLogFilter implements FileFilter {

    @Override
    public final boolean accept(final File pathname) {
        if (pathname.isFile() == false) {
            return false;
        }

        String path = pathname.getAbsolutePath();

        // java crash file
        return (path.matches(".*hs_err_pid\\d{1,5}\\.log"));
    }
}
