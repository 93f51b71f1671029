/*
 * Collects JVM crash logs, as chosen by CrashLogFilter, from the application home, the user home
 * and the working directory. It returns them oldest first. Each directory is scanned without
 * recursion.
 */
package ru.torteza.system.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;

public final class CrashLogFiles {

    public static List<File> getCrashLogs() {
        // A directory named by two sources with the same path is stored once, so it is scanned
        // once.
        Set<File> fileSet = new HashSet<>();
        fileSet.add(new File(PathUtils.getAppHome()));
        fileSet.add(new File(SystemProperties.getUserHome()));
        fileSet.add(new File(SystemProperties.getUserDir()));
        
        final List<File> res = new LinkedList<>();
        
        for (File file : fileSet) {
            Logger.getLogger("app").debug("AppUtils.getFiles: " + file);
            
            File[] list = file.listFiles(new CrashLogFilter());
            // listFiles gives null for a missing directory or an I/O error, and that directory
            // then adds nothing.
            res.addAll(list == null ? new ArrayList<File>() : Arrays.asList(list));
        }
        
        // Sorting is needed because the set's iteration order is unspecified. Ascending
        // lastModified puts the oldest file first.
        Collections.sort(res, new LastModifiedComparator());
        
        return res;
    }
    
    private static List<File> getCrashLogsIn(final File path) {
        Logger.getLogger("app").debug("AppUtils.getFiles: " + path);
        
        File[] list = path.listFiles(new CrashLogFilter());
        return list == null ? new ArrayList<File>() : Arrays.asList(list);
    }
    
    //
    // Comparator
    //
    final static class LastModifiedComparator implements Comparator {

        /**
         * This is a raw Comparator, so every element must be a File or the cast throws
         * ClassCastException.
         */
        @Override
        public final int compare(final Object o1, final Object o2) {
            return compareModified((File) o1, (File) o2);
        }
        
        private static int compareModified(final File file01, final File file02) {
            return Long.valueOf(file01.lastModified())
                    .compareTo(Long.valueOf(file02.lastModified()));
        }
    }
}
