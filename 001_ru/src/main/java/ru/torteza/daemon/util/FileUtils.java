package ru.torteza.daemon.util;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the file in the directory, which is created when it does not exist
     */
    public static File getFile(String dir, String name) {
        File directory = new File(dir);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Can't create directory " + directory.getAbsolutePath());
        }
        return new File(directory, name);
    }
}
